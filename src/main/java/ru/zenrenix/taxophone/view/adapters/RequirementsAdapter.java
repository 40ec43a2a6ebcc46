/*
 * Shows a list of order requirements in a RecyclerView, building a row view per value type
 * (checkbox, free text, number with minus/plus buttons, and list, enum or date values) plus up to
 * two link rows. setRequirements stores the list and inserts the link rows for an uncreated order,
 * onCreateViewHolder turns each view type back into a row view, and RequirementViewHolder.bind
 * fills it. Edits write straight into the shared Requirement and list, recolor the row, and reach
 * the OnRequirementActionListener through a debounced subject once setPresenter has subscribed it.
 * The list mode decides whether rows are editable (PARAMS) or read-only.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import config.AppConfig;
import helpers.DateFormatter;
import helpers.AppUtils;
import helpers.FractionFormatter;
import utils.IdFormatUtils;
import helpers.NumberFormats;
import helpers.ScreenUtils;
import formatting.StringUtils;
import locale.LocaleManager;
import logging.AppLogger;
import ordering.OrderManager;
import base.BaseAdapter;
import requirements.BoolRequirementView;
import requirements.ListRequirementView;
import requirements.NumRequirementView;
import requirements.StrRequirementView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthConstants;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.adapters.RequirementsModes.RequirementsListMode;
import ru.zenrenix.taxophone.view.adapters.RequirementsModes.StepDirection;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.DecimalInputFilter;
import ru.zenrenix.taxophone.view.view.base.IntegerInputFilter;
import ru.zenrenix.taxophone.view.view.base.NumberInputWatcher;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView.RequirementsOrder;

/**
 * Holds the state shared by all holders: the list, the mode, the formats and the click subject.
 * The holder is an inner class, so its methods read and write these fields directly.
 */
public class RequirementsAdapter extends BaseAdapter<RequirementsAdapter.RequirementViewHolder> {
  private final DecimalFormat integerFormat = NumberFormats.integerFormat();
  /**
   * Shared by every holder; setFormattedNumberText sets its minimum fraction digits to 0, and that
   * setting stays for every later use in any row.
   */
  private final DecimalFormat fractionFormat = NumberFormats.fractionFormat();
  /**
   * Carries each edited Requirement from the holders to the subscription made in
   * subscribeToClicks; a PublishSubject replays nothing, so items pushed before setPresenter
   * subscribes are lost.
   */
  private final io.reactivex.subjects.PublishSubject<Requirement> clickSubject = io.reactivex.subjects.PublishSubject.create();
  /**
   * Filled by the injection call in the constructor; used to build row views and read resources.
   * Only an Application or AppCompatActivity context gets the locale update, and only an
   * AppCompatActivity gets the window focus reset.
   */
  @javax.inject.Inject
  Context context;
  private OnRequirementActionListener listener;
  /**
   * Null until setListMode; every check compares against PARAMS, STATUS or HISTORY, so a null mode
   * acts as read-only without the status/history alignment.
   */
  private RequirementsListMode listMode;
  /**
   * Read only when setRequirements stores a list, so it must be set before that call; the default
   * lets the link rows be inserted.
   */
  private RequirementsOrder displayOrder = RequirementsOrder.UNCREATED_ORDER;
  /**
   * Shared with the holders, which replace entries at their bound positions as values change.
   */
  private List<Requirement> requirements;
  /**
   * Owns the click subscription; disposing it stops delivery to the listener.
   */
  private io.reactivex.disposables.CompositeDisposable presenter;
  /**
   * Set in onAttachedToRecyclerView so touch handling can scroll through its LinearLayoutManager;
   * stays null until the adapter is attached.
   */
  private RecyclerView recyclerView;

  /**
   * Injection runs here, so the application component must exist before an adapter is built;
   * context is only usable after this call.
   */
  public RequirementsAdapter() {
    TaxophoneApplication.getApplication()
        .getComponent()
        .getAdapterComponent()
        .inject(this);
  }

  /**
   * Applies LocaleManager's locale to the JVM default and to the base context's resources, so text
   * resources loaded afterwards come in that locale. Any other kind of context is left unchanged.
   */
  private void updateLocale() {
    if (context instanceof android.app.Application) {
      android.app.Application app = (android.app.Application) context;

      Locale locale = LocaleManager.getInstance()
          .getLocale();

      Configuration configuration = new Configuration();

      Locale.setDefault(locale);
      configuration.locale = locale;

      DisplayMetrics metrics = app.getBaseContext()
          .getResources()
          .getDisplayMetrics();

      app.getBaseContext()
          .getResources()
          .updateConfiguration(configuration, metrics);
    } else {
      if (context instanceof AppCompatActivity) {
        Activity activity = (Activity) context;

        Locale locale = LocaleManager.getInstance()
            .getLocale();

        Configuration configuration = new Configuration();

        Locale.setDefault(locale);
        configuration.locale = locale;

        DisplayMetrics metrics = activity.getBaseContext()
            .getResources()
            .getDisplayMetrics();

        activity.getBaseContext()
            .getResources()
            .updateConfiguration(configuration, metrics);
      }
    }
  }

  /**
   * Null views and negative positions are ignored; the listener keeps the position given at bind
   * time.
   */
  private void attachTouchListener(View view, int position) {
    if ((view != null) && (position >= 0)) {
      view.setOnTouchListener((v, event) -> RequirementsAdapter.this.onRecyclerTouch(position,
          v,
          event));
    }
  }

  /**
   * Without a presenter nothing is subscribed, and published edits go nowhere.
   */
  private void subscribeToClicks() {
    if (presenter == null) {
      return;
    }

    // debounce drops any edit followed by another within 250 ms, so quick typing reaches the
    // listener once with the final state. Delivery happens on the main thread, and errors go to
    // the logger.
    io.reactivex.disposables.Disposable disposable =
        clickSubject.debounce(250,
            TimeUnit.MILLISECONDS)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(RequirementsAdapter.this::notifyRequirementClick,
                AppLogger.getInstance()::logError);

    presenter.add(disposable);
  }

  public void setListener(OnRequirementActionListener listener) {
    this.listener = listener;
  }

  /**
   * Takes effect at the next setRequirements call, since only that call reads it.
   */
  public void setDisplayOrder(RequirementsOrder order) {
    this.displayOrder = order;
  }

  @Override
  public int getItemCount() {
    // Zero while no list has been set.
    return requirements != null ? requirements.size() : 0;
  }

  /**
   * Requirement rows use their value type's ordinal as view type, and must have a value since the
   * type is read from it. Other rows use their id cast to int, such as -100 or -200 for the
   * inserted link rows; a null entry or missing list gives -1. onCreateViewHolder and the holder
   * constructor decode these numbers.
   */
  @Override
  public int getItemViewType(int position) {
    if (requirements != null) {
      Requirement requirement = requirements.get(position);

      if (requirement != null) {
        if (requirement.isRequirement()) {
          return requirement.getValue()
              .getValueType()
              .ordinal();
        } else {
          return (int) requirement.getRequirementId();
        }
      }
    }

    return -1;
  }

  /**
   * Returns the live list, including inserted link rows and every value written by edits.
   */
  public List<Requirement> getRequirements() {
    return requirements;
  }

  @Override
  public void onBindViewHolder(RequirementViewHolder holder, int position) {
    if (requirements != null) {
      // With recycling off, each holder stays with the row it was bound to, so the watchers and
      // listeners that bind adds are not carried onto another row's data.
      holder.setIsRecyclable(false);
      holder.bind(requirements.get(position),
          position);
    }
  }

  @Override
  public RequirementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Any view type with no value-type mapping, such as -1, -100 or -200, gets a link view.
    final Requirement.ValueType valueType = valueTypeAt(viewType);

    BaseView itemView = null;

    if (valueType != null) {
      switch (valueType) {
        case BOOL:
          itemView = new BoolRequirementView(context);
          break;
        case STR:
          itemView = new StrRequirementView(context);
          break;
        case NUM:
          itemView = new NumRequirementView(context);
          break;
        case NUM_LIST:
        case ENUM:
        case DATE:
        case DATE_TIME:
          itemView = new ListRequirementView(context);
      }
    } else {
      // Refreshes the locale before the link view loads its text resources.
      updateLocale();

      itemView = new LinkToOtherViewView(context);

      ((LinkToOtherViewView) itemView).setDisplayMode(LinkToOtherViewView.DisplayMode.REQUIREMENT);

      // Only the two inserted link ids get text here; any other view type keeps the view's default
      // text.
      if (viewType == -100) {
        ((LinkToOtherViewView) itemView).setTextResource(R.string.finish_order_comment_hint);
      } else if (viewType == -200) {
        ((LinkToOtherViewView) itemView).setTextResource(R.string.menu_select_other_phone_desc);
      }

      ((LinkToOtherViewView) itemView).setArrowColor(R.color.accent);
    }

    // Every row fills the list's width and wraps its height.
    itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    return new RequirementViewHolder(itemView, viewType);
  }

  private boolean isSpecialId(int requirementId) {
    return (requirementId == -100) || (requirementId == -200);
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);

    // Kept so touch handling can reach the layout manager.
    this.recyclerView = recyclerView;
  }

  /**
   * Inverse of getItemViewType for requirement rows; these numbers must match ValueType's
   * declaration order, because getItemViewType uses ordinal(). Any other number returns null and
   * produces a link row.
   */
  private Requirement.ValueType valueTypeAt(int position) {
    switch (position) {
      case 0:
        return Requirement.ValueType.BOOL;
      case 1:
        return Requirement.ValueType.NUM;
      case 2:
        return Requirement.ValueType.NUM_LIST;
      case 3:
        return Requirement.ValueType.STR;
      case 4:
        return Requirement.ValueType.ENUM;
      case 5:
        return Requirement.ValueType.DATE;
      case 6:
        return Requirement.ValueType.DATE_TIME;
      default:
        return null;
    }
  }

  /**
   * Read while binding, so rows bound before a change keep the old mode's controls.
   */
  public void setListMode(RequirementsListMode mode) {
    listMode = mode;
  }

  /**
   * Stores the container and subscribes the click stream into it; a null container leaves the
   * stream unsubscribed.
   */
  public void setPresenter(io.reactivex.disposables.CompositeDisposable presenter) {
    this.presenter = presenter;
    subscribeToClicks();
  }

  /**
   * Builds a mask from the configured phone mask, after swapping PHONE_PREFIX for its replacement
   * and parsing it with the underscore/digit slot parser, or from the predefined single-slot mask
   * when none is configured. The phone is inserted at the front and the mask's text returned; null
   * or empty input returns null.
   */
  private String formatPhoneNumber(String phone) {
    String number = null;

    if (!TextUtils.isEmpty(phone)) {
      final String phoneMask = AppConfig.getInstance()
          .getPhoneMask();

      routing.RouteResult mask;

      if (phoneMask == null) {
        mask = routing.MaskFactory.create(app.mask.slots.PredefinedMasks.SINGLE_SLOT);
      } else {
        final app.mask.parser.UnderscoreDigitSlotsParser parser = new app.mask.parser.UnderscoreDigitSlotsParser();

        mask = routing.MaskFactory.create(parser.parse(phoneMask.replace(AuthConstants.PHONE_PREFIX,
            AuthConstants.PHONE_PREFIX_REPLACEMENT)));
      }

      mask.insertFront(phone);
      number = mask.toString();
    }

    return number;
  }

  /**
   * Keeps the caller's list rather than a copy and may insert link rows into it, so the caller
   * sees them too. No notify method is called here.
   */
  public void setRequirements(List<Requirement> requirements) {
    this.requirements = requirements;
    addSpecialRequirements();
  }

  // Adds the link rows for the order comment (-100) and the other phone number (-200)
  private void addSpecialRequirements() {
    if (requirements == null) {
      requirements = new ArrayList<>();
    }

    // Only an uncreated order gets link rows. The contains checks use Requirement's equality to
    // avoid a second copy when the same list is passed again.
    if (displayOrder == RequirementsOrder.UNCREATED_ORDER) {
      if (OrderManager.getInstance()
          .isCommentEnabled()) {
        Requirement linkRequirement = new Requirement();
        linkRequirement.setRequirementId(-100);
        if (!requirements.contains(linkRequirement)) {
          requirements.add(0,
              linkRequirement);
        }
      }

      if (OrderManager.getInstance()
          .isOrderAllowedForFriend()) {
        Requirement phoneLinkRequirement = new Requirement();
        phoneLinkRequirement.setRequirementId(-200);
        if (!requirements.contains(phoneLinkRequirement)) {
          // Keeps the comment row first: with comments on, the phone row goes to index 1, as in
          // [comment, phone, ...]; otherwise it takes index 0.
          requirements.add(OrderManager.getInstance()
                  .isCommentEnabled() ? 1
                  : 0,
              phoneLinkRequirement);
        }
      }
    }
  }

  private static void scrollToPosition(LinearLayoutManager llm, int position) {
    // Offset 0 puts the row's top at the list's top edge.
    llm.scrollToPositionWithOffset(position, 0);
  }

  // Scrolls the touched item to the top after a short delay
  private boolean onRecyclerTouch(int position, View v, MotionEvent event) {
    if (recyclerView != null) {
      LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();

      if (llm != null) {
        // The scroll runs 500 ms after this touch is handled; Handler() binds to the calling
        // thread's looper, here the UI thread that delivers touch events.
        new Handler().postDelayed(() -> scrollToPosition(llm,
            position),
            500);
      }
    }

    // Returning false leaves the event unconsumed, so the field still takes focus and handles the
    // touch itself.
    return false;
  }

  /**
   * Runs on the main thread from the debounced stream; a null listener drops the item.
   */
  private void notifyRequirementClick(Requirement requirement) throws Exception {
    if ((requirement != null) && (listener != null)) {
      listener.onRequirementSelected(requirement);
    }
  }

  private void alignTextRight(EditText editText) {
    if (editText != null) {
      editText.setGravity(Gravity.END);
    }
  }

  /**
   * Requires the view's layout params to be MarginLayoutParams, or the cast throws; requestLayout
   * makes the zero margin take effect.
   */
  private void removeRightMargin(View view) {
    if (view != null) {
      ViewGroup.MarginLayoutParams params =
          (ViewGroup.MarginLayoutParams) view.getLayoutParams();

      params.rightMargin = 0;

      view.setLayoutParams(params);
      view.requestLayout();
    }
  }

  private void removeRightPadding(View view) {
    // Views that are not TextViews keep their padding.
    if (view instanceof TextView) {
      TextView textView = (TextView) view;

      textView.setPadding(textView.getPaddingLeft(),
          textView.getPaddingTop(),
          0,
          textView.getPaddingBottom());
    }
  }

  /**
   * True for the read-only modes whose value views lose their right margin and padding.
   */
  private boolean isStatusOrHistoryMode() {
    return (listMode == RequirementsListMode.STATUS) ||
        (listMode == RequirementsListMode.HISTORY);
  }

  /**
   * Edits are pushed only while a listener is set, and reach it only after setPresenter has
   * subscribed the stream.
   */
  private void publishChange(Requirement requirement) {
    if (listener != null) {
      clickSubject.onNext(requirement);
    }
  }

  /**
   * Receives each edited requirement after debouncing, on the main thread.
   */
  public interface OnRequirementActionListener {
    void onRequirementSelected(Requirement requirement);
  }

  /**
   * Controls other than rootView and nameView are looked up only for the row kind given by the
   * view type; for other kinds they stay null, and the bind methods check them before use.
   */
  public class RequirementViewHolder extends RecyclerView.ViewHolder {
    private final View rootView;
    private final TextView nameView;
    private TextView subTitleView;
    private TextView valueView;
    private ImageView checkboxView;
    private ImageView arrowView;
    private View minusButton;
    private EditText numberEdit;
    private View plusButton;
    private EditText textEdit;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    RequirementViewHolder(View itemView, int viewType) {
      super(itemView);

      // The -100 and -200 view types use the link layout's ids; all others use the requirement
      // layout's ids, with extra controls per value type.
      if (isSpecialId(viewType)) {
        rootView = itemView.findViewById(R.id.link_root);
        nameView = (TextView) itemView.findViewById(R.id.link_view);
        subTitleView = (TextView) itemView.findViewById(R.id.sub_title);
      } else {
        rootView = itemView.findViewById(R.id.root);
        nameView = (TextView) itemView.findViewById(R.id.attr_name);

        if (viewType == Requirement.ValueType.BOOL.ordinal()) {
          checkboxView = (ImageView) itemView.findViewById(R.id.image_view);
        } else {
          if (viewType == Requirement.ValueType.NUM.ordinal()) {
            minusButton = itemView.findViewById(R.id.value_minus);
            numberEdit = (EditText) itemView.findViewById(R.id.number_value);
            plusButton = itemView.findViewById(R.id.value_plus);
          } else if ((viewType == Requirement.ValueType.NUM_LIST.ordinal()) ||
                  (viewType == Requirement.ValueType.ENUM.ordinal()) ||
                  (viewType == Requirement.ValueType.DATE.ordinal()) ||
                  (viewType == Requirement.ValueType.DATE_TIME.ordinal())) {
            valueView = (TextView) itemView.findViewById(R.id.attr_value);
            arrowView = (ImageView) itemView.findViewById(R.id.layout_attr_arrow);
          } else if (viewType == Requirement.ValueType.STR.ordinal()) {
            textEdit = (EditText) itemView.findViewById(R.id.attr_text);
          }
        }
      }
    }

    /**
     * Clears window focus, then turns focusability off and back on: switching it off drops the
     * field's focus and cursor, and switching it on lets a later touch focus the field again.
     */
    private void resetFocus(EditText editText) {
      if (editText == null) {
        return;
      }

      if (context instanceof AppCompatActivity) {
        Window window = ((AppCompatActivity) context).getWindow();

        if (window != null) {
          View decorView = window.getDecorView();

          if (decorView != null) {
            decorView.clearFocus();
          }
        }
      }

      editText.setFocusableInTouchMode(false);
      editText.setFocusable(false);

      editText.setFocusableInTouchMode(true);
      editText.setFocusable(true);
    }

    /**
     * For decimals, when groupSeparator is not '.', the dot in String.valueOf(float) is swapped
     * for it and zeros are padded to the type's fraction length: 1.5 with ',' and length 2 becomes
     * '1,5', then '1,50'. Integers are localized unless the plain number format is on.
     */
    private void setNumberText(Requirement requirement, EditText editText, String groupSeparator) {
      String number;

      final Requirement.Value value = requirement.getValue();

      if (value != null) {
        if (value.isDecimalValue()) {
          String s = String.valueOf((float) value.getDecimalValue());

          if (!TextUtils.isEmpty(s)) {
            // Skipped when the separator is already present or is '.', so no padding happens in
            // that case.
            if (!s.contains(groupSeparator) &&
                    !groupSeparator.equalsIgnoreCase(".")) {
              // replaceAll takes a regex; '[.]' matches a literal dot.
              s = s.replaceAll("[.]",
                  groupSeparator);

              int separatorPos = s.indexOf(groupSeparator);
              int currentFracLen = s.substring(separatorPos + 1)
                  .length();

              int requiredFracLen = value.getTypeNumFracLen();

              if (currentFracLen < value.getTypeNumFracLen()) {
                s += StringUtils.repeat("0",
                    requiredFracLen -
                        currentFracLen);
              }
            }
          }

          number = IdFormatUtils.prepareNumber(s);
        } else {
          long longValue = value.getNumberValue();

          if (AppUtils.isPlainNumberFormat()) {
            number = IdFormatUtils.prepareNumber(String.valueOf(longValue));
          } else {
            number = IdFormatUtils.localizeNumber(IdFormatUtils.prepareNumber(String.valueOf(longValue)));
          }
        }

        editText.setText(number);
      }
    }

    /**
     * Decimals with a fraction, such as 2.25 with two fraction digits, go through
     * FractionFormatter; whole decimals such as 3.0 go through integerFormat as 3. Integer values
     * show a non-zero decimal value cut to long, or else the number value, localized unless the
     * plain format is on.
     */
    private void setFormattedNumberText(Requirement requirement, EditText numberEdit) {
      String formattedString;

      final Requirement.Value value = requirement.getValue();

      if (value != null) {
        if (value.isDecimalValue()) {
          if (requirement.getValue()
              .isDecimalValue()) {
            float decimalValue = (float) value.getDecimalValue();
            String rawDecimalStr = String.valueOf(decimalValue);

            final int fracLen = IdFormatUtils.fractionDigits(decimalValue);

            if (fracLen > 0) {
              fractionFormat.setMinimumFractionDigits(0);
              FractionFormatter fractionFormatter = new FractionFormatter(fractionFormat,
                  fracLen);
              formattedString = fractionFormatter.format(rawDecimalStr,
                  decimalValue);
            } else {
              formattedString = integerFormat.format((int) decimalValue);
            }
          } else {
            formattedString =
                IdFormatUtils.prepareNumber(String.valueOf(requirement.getValue()
                    .getNumberValue()));
          }

          formattedString = IdFormatUtils.prepareNumber(formattedString);
        } else {
          if (value.getDecimalValue() != 0) {
            long longValue = (long) value.getDecimalValue();

            formattedString = IdFormatUtils.prepareNumber(String.valueOf(longValue));
          } else {
            long longValue = value.getNumberValue();

            if (AppUtils.isPlainNumberFormat()) {
              formattedString = IdFormatUtils.prepareNumber(String.valueOf(longValue));
            } else {
              formattedString = IdFormatUtils.localizeNumber(IdFormatUtils.prepareNumber(String.valueOf(longValue)));
            }
          }
        }

        numberEdit.setText(formattedString);
      }
    }

    /**
     * Caps the field at half the screen width minus two step controls and four small margins; a
     * 1080 px screen with 96 px controls and 8 px margins gives 540 - 192 - 32 = 316 px.
     */
    private void limitMaxWidth(EditText editText) {
      int itemControlSize =
          (int) context.getResources()
              .getDimension(R.dimen.attr_number_control_size);

      int maxWidth = (ScreenUtils.getScreenWidth() / 2) -
          (itemControlSize * 2) -
          (int) context.getResources()
              .getDimension(R.dimen.small_margin) * 4;

      editText.setMaxWidth(maxWidth);
    }

    /**
     * On each edit, extractNumber strips spaces and separators, localized input is delocalized,
     * and the result is stored as decimal or integer by the value's type. The list entry at the
     * bound position is then replaced, the name and field are recolored, and the change is
     * published.
     */
    private void addNumberWatcher(Requirement requirement, int position,
        EditText editText) {
      editText.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
          if (requirements != null) {
            String number;

            if (AppUtils.isLocalizedInput()) {
              number = IdFormatUtils.delocalizeNumber(extractNumber(editable));
            } else {
              number = extractNumber(editable);
            }

            if (requirement.getValue()
                .isDecimalValue()) {
              requirement.getValue()
                  .setCurrentValue(IdFormatUtils.parseDecimal(number));
            } else {
              requirement.getValue()
                  .setCurrentValue(IdFormatUtils.parseInteger(number));
            }

            // Writes back at the position captured when the row was bound.
            requirements.set(position,
                requirement);

            int textColor = getTextColor(requirement);
            Typeface typeface = getTypeface(textColor);

            if (nameView.getCurrentTextColor() != textColor) {
              nameView.setTextColor(textColor);
            }

            if (typeface != null) {
              nameView.setTypeface(typeface);
            }

            if (editText.getCurrentTextColor() != textColor) {
              editText.setTextColor(textColor);
            }

            publishChange(requirement);
          }
        }

      });
    }

    /**
     * Clicking or focusing selects the whole text, so typing replaces the shown number instead of
     * appending to it.
     */
    private void setupNumberClicks(EditText numberEdit) {
      numberEdit.setOnClickListener(v -> {
        onNumberClick(numberEdit,
            v);
      });

      numberEdit.setOnFocusChangeListener((v, hasFocus) -> {
        onNumberFocusChange(numberEdit,
            v,
            hasFocus);
      });
    }

    /**
     * Decimal fields get DecimalInputFilter; integer fields get IntegerInputFilter allowing the
     * decimal separator, plus '-' when negatives are allowed. A NumberInputWatcher with the
     * fraction length and bounds is added only when the plain number format is on; otherwise the
     * method returns once the filters are set.
     */
    private void addNumberFilter(Requirement requirement,
        EditText numberEdit,
        String groupSeparator,
        String decimalSeparator) {
      NumberInputWatcher inputWatcher;

      if (requirement.getValue()
          .isDecimalValue()) {
        numberEdit.setFilters(new InputFilter[] {new DecimalInputFilter()});

        if (!AppUtils.isPlainNumberFormat()) {
          return;
        }

        inputWatcher = new NumberInputWatcher(
            numberEdit,
            decimalSeparator,
            groupSeparator,
            requirement.getValue()
                .getTypeNumFracLen(),
            requirement.getValue()
                .getTypeNumMaxValue(),
            requirement.getValue()
                .getTypeNumMinValue()
        );
      } else {
        String allowedNumberChars = requirement.getValue()
            .negativeValuesAllowed() ? "-" + decimalSeparator
            : decimalSeparator;

        IntegerInputFilter integerInputFilter = new IntegerInputFilter();

        integerInputFilter.setAllowedChars(allowedNumberChars);
        numberEdit.setFilters(new InputFilter[] {integerInputFilter});

        if (!AppUtils.isPlainNumberFormat()) {
          return;
        }

        // Integer values get a watcher with zero fraction digits.
        inputWatcher = new NumberInputWatcher(
            numberEdit,
            decimalSeparator,
            groupSeparator,
            0,
            requirement.getValue()
                .getTypeNumMaxValue(),
            requirement.getValue()
                .getTypeNumMinValue()
        );
      }

      numberEdit.addTextChangedListener(inputWatcher);
    }

    /**
     * Each change is trimmed, stored as the string value, written back to the list at the bound
     * position and published. The name is recolored, and its typeface changes only with the color:
     * going from empty to non-empty text in PARAMS mode moves it from the muted light face to the
     * regular one.
     */
    private void addTextWatcher(Requirement requirement, EditText textEdit, int position) {
      textEdit.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          if (requirements != null) {
            String enteredText = s.toString().trim();

            requirement.getValue()
                .setCurrentValue(enteredText);

            requirements.set(position,
                requirement);

            publishChange(requirement);
          }

          int textColor = getTextColor(requirement);
          Typeface typeface = getTypeface(textColor);

          if (nameView.getCurrentTextColor() != textColor) {
            nameView.setTextColor(textColor);

            if (typeface != null) {
              nameView.setTypeface(typeface);
            }
          }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
      });
    }

    /**
     * The layoutListener field makes this run once per holder, so later binds keep the listener
     * tied to the first field passed. Registration follows attachment: added on attach, removed on
     * detach, and added at once if the field is already attached.
     */
    private void addLayoutListener(EditText editText) {
      if (layoutListener != null) {
        return;
      }

      layoutListener = () -> {
        onKeyboardLayout(editText);
      };

      editText.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
          v.getViewTreeObserver()
              .addOnGlobalLayoutListener(layoutListener);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
          v.getViewTreeObserver()
              .removeOnGlobalLayoutListener(layoutListener);
        }
      });

      if (editText.isAttachedToWindow()) {
        editText.getViewTreeObserver()
            .addOnGlobalLayoutListener(layoutListener);
      }
    }

    /**
     * Trims, removes all whitespace and turns commas into dots, so '1 234,5' becomes '1234.5'. A
     * trailing dot is dropped only when something comes before it: '12.' gives '12', but '.' stays
     * '.'.
     */
    private String extractNumber(Editable editable) {
      String number = editable.toString()
          .trim()
          .replaceAll("[\\s]",
              "")
          .replaceAll("[,]",
              ".");

      if (((number.length() > 1) && number.endsWith(".")) || number.endsWith(",")) {
        number = number.substring(0,
            number.length() - 1);
      }

      return number;
    }

    /**
     * Returns the crew name, or an empty string when none is set.
     */
    private String getUserName() {
      String userName = OrderManager.getInstance()
          .getCrewName();

      return userName != null ? userName : "";
    }

    /**
     * Drawn plainly in PARAMS mode and tinted with the disabled color in read-only modes.
     */
    private Drawable getCheckedDrawable() {
      return listMode == RequirementsListMode.PARAMS
          ? BitmapUtils.getDrawable(R.drawable.ic_checkbox_checked)
          : BitmapUtils.getTintedDrawable(R.drawable.ic_checkbox_checked, R.color.secondary_accent_disabled_color);
    }

    /**
     * Reads the order info comment, with an empty string for none.
     */
    private String getCarName() {
      String carName = OrderManager.getInstance()
          .getOrderInfo()
          .getComment();

      return carName != null ? carName : "";
    }

    /**
     * In PARAMS mode a value still unset (false checkbox, empty non-null text, or a numeric, list
     * or date value not changed) gets the muted default color; any other valued row gets the
     * primary color. Rows without a value are primary only in PARAMS with non-empty subtitle data,
     * and a null requirement is muted.
     */
    private int getTextColor(Requirement requirement) {
      Context context = TaxophoneApplication.instance();
      final int textColor;

      if (requirement != null) {
        Requirement.Value value = requirement.getValue();

        if (value != null) {
          Requirement.ValueType valueType = value.getValueType();

          if (listMode == RequirementsListMode.PARAMS &&
              ((valueType == Requirement.ValueType.BOOL && !value.getBooleanValue()) ||
                  (valueType == Requirement.ValueType.STR &&
                      value.getStringValue() != null &&
                      value.getStringValue()
                          .isEmpty()) ||
                  ((valueType == Requirement.ValueType.NUM ||
                      valueType == Requirement.ValueType.NUM_LIST ||
                      valueType == Requirement.ValueType.ENUM ||
                      valueType == Requirement.ValueType.DATE ||
                      valueType == Requirement.ValueType.DATE_TIME) &&
                      !value.isValueChanged()))) {
            textColor = ContextCompat.getColor(context,
                R.color.attrs_default_text_color);
          } else {
            textColor = ContextCompat.getColor(context,
                R.color.primary_text_color);
          }
        } else {
          if (listMode == RequirementsListMode.PARAMS &&
              ((isSpecialCarRequirement(requirement) &&
                  !getCarName().isEmpty()) || (isSpecialUserRequirement(requirement) &&
                  !getUserName().isEmpty()))) {
            textColor = ContextCompat.getColor(context,
                R.color.primary_text_color);
          } else {
            textColor = ContextCompat.getColor(context,
                R.color.attrs_default_text_color);
          }
        }
      } else {
        textColor = ContextCompat.getColor(context,
            R.color.attrs_default_text_color);
      }

      return textColor;
    }

    /**
     * Returns the order phone, or an empty string.
     */
    private String getPhoneText() {
      String phoneText = OrderManager.getInstance()
          .getOrderPhone();

      return phoneText != null ? phoneText : "";
    }

    /**
     * Muted rows get the light sans-serif face and all others the regular one; the test compares
     * against the default color, so it follows getTextColor.
     */
    private Typeface getTypeface(int textColor) {
      String fontName = textColor ==
          ContextCompat.getColor(context, R.color.attrs_default_text_color) ?
          "sans-serif-light" :
          "sans-serif";

      return Typeface.create(fontName,
          Typeface.NORMAL);
    }

    /**
     * Hides the soft keyboard tied to the view's window; a null view or missing service does
     * nothing.
     */
    private void hideKeyboard(View view) {
      if (view != null) {
        InputMethodManager imm =
            (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
          imm.hideSoftInputFromWindow(view.getWindowToken(),
              0);
        }
      }
    }

    /**
     * The -200 row shows the crew name through formatPhoneNumber, followed by a space and the
     * order phone when both are non-empty. The -100 row shows the order info comment. The
     * clickable child is then wired with the row's id.
     */
    private void bindLinkRequirement(Requirement requirement) {
      if (requirement != null) {
        String linkText = null;

        if (requirement.getRequirementId() == -200) {
          String phoneText = getPhoneText();

          linkText = getUserName();

          if (!TextUtils.isEmpty(linkText)) {
            linkText = formatPhoneNumber(linkText);

            if (!TextUtils.isEmpty(linkText) &&
                !TextUtils.isEmpty(phoneText)) {
              linkText += " " + phoneText;
            }
          }

          subTitleView.setText(linkText);
        } else if (requirement.getRequirementId() == -100) {
          linkText = getCarName();

          subTitleView.setText(linkText);
        }

        View serviceButton = rootView.findViewById(R.id.clickable);

        bindItemClick(serviceButton,
            (int) requirement.getRequirementId());
      }
    }

    /**
     * Without a current value the checkbox is hidden but keeps its space.
     */
    private void bindBoolRequirement(Requirement requirement, int position) {
      if (checkboxView != null) {
        if ((requirement.getValue() != null) &&
            (requirement.getValue()
                .getCurrentValue() != null)) {
          updateCheckImage(requirement);
          setCheckClickListener(requirement, position);
        } else {
          checkboxView.setVisibility(View.INVISIBLE);
        }
      }
    }

    private void setCheckClickListener(Requirement requirement, int position) {
      // Only PARAMS mode makes the checkbox clickable.
      if (listMode == RequirementsListMode.PARAMS) {
        checkboxView.setOnClickListener(view -> onCheckClicked(requirement, position, view));
      }
    }

    private void updateCheckImage(Requirement requirement) {
      Drawable drawable = requirement.getValue()
              .getBooleanValue() ? getCheckedDrawable()
              : BitmapUtils.getTintedDrawable(R.drawable.ic_checkbox_unchecked, R.color.accent);

      checkboxView.setImageDrawable(drawable);
    }

    private void setStepClickListener(View view, EditText editText, StepDirection stepDirection,
        Requirement requirement, String groupSeparator) {
      // A step button is wired only when every argument and the value are non-null.
      if ((view != null) &&
          (editText != null) &&
          (stepDirection != null) &&
          (requirement != null) &&
          (requirement.getValue() != null)) {
        view.setOnClickListener(v -> onStepClicked(requirement,
            stepDirection,
            editText,
            groupSeparator,
            v));
      }
    }

    /**
     * The number value is read as epoch milliseconds: 0 or less shows a dash, DATE uses
     * 'dd.MM.yyyy', and DATE_TIME adds 'HH:mm', or 'HH:mm:ss' when seconds are requested. The
     * value text takes the row color, while the typeface goes to the name.
     */
    private void bindDateRequirement(Requirement requirement) {
      if (requirement != null && requirement.getValue() != null) {
        int textColor = getTextColor(requirement);
        Typeface typeface = getTypeface(textColor);

        valueView.setTextColor(textColor);

        if (typeface != null) {
          nameView.setTypeface(typeface);
        }

        Requirement.Value value = requirement.getValue();
        String dateAsString;

        DateFormatter dateTimeHelper = environment.Environment.getFormatter();

        if (value != null) {
          Requirement.ValueType valueType = value.getValueType();

          if (valueType == Requirement.ValueType.DATE) {
            long longValue = value.getNumberValue();

            if (longValue <= 0) {
              valueView.setText("—");
            } else {
              Date date = new Date();

              date.setTime(longValue);
              dateAsString = dateTimeHelper.formatDate(date, "dd.MM.yyyy");

              valueView.setText(dateAsString);
            }
          } else if (valueType == Requirement.ValueType.DATE_TIME) {
            long longValue = value.getNumberValue();

            if (longValue <= 0) {
              valueView.setText("—");
            } else {
              Date date = new Date();

              date.setTime(longValue);

              String formatString;

              if (value.isUseSecondsForDateTime()) {
                formatString = "dd.MM.yyyy HH:mm:ss";
              } else {
                formatString = "dd.MM.yyyy HH:mm";
              }

              dateAsString = dateTimeHelper.formatDate(date, formatString);

              valueView.setText(dateAsString);
            }
          }

          // The arrow shows only when the row can be edited.
          if (listMode == RequirementsListMode.PARAMS) {
            arrowView.setVisibility(View.VISIBLE);
          } else {
            arrowView.setVisibility(View.GONE);
          }
        }

        if (isStatusOrHistoryMode()) {
          removeRightMargin(valueView);
          removeRightPadding(valueView);
        }
      }
    }

    /**
     * NUM_LIST shows a whole number through integerFormat, so 4.0 shows as 4, and any other number
     * through FractionFormatter with the float's fraction digit count, so 2.5 uses one digit. ENUM
     * prefers the translated current value over the raw string and shows a dash when the chosen
     * text is empty.
     */
    private void bindListRequirement(Requirement requirement) {
      if (requirement != null && requirement.getValue() != null) {
        int textColor = getTextColor(requirement);
        Typeface typeface = getTypeface(textColor);

        valueView.setTextColor(textColor);

        if (typeface != null) {
          nameView.setTypeface(typeface);
        }

        Requirement.Value value = requirement.getValue();

        if (value != null) {
          Requirement.ValueType valueType = value.getValueType();

          if (valueType == Requirement.ValueType.NUM_LIST) {
            double doubleValue = value.getDecimalValue();
            int intValue = (int) doubleValue;

            // A zero difference after cutting to int means the value has no fraction.
            if (((double) intValue) - doubleValue == 0) {
              valueView.setText(integerFormat.format(intValue));
            } else {
              String rawDecimalStr = String.valueOf(doubleValue);

              if (!TextUtils.isEmpty(rawDecimalStr)) {
                int fracLen = IdFormatUtils.fractionDigits((float) doubleValue);
                FractionFormatter fractionFormatter =
                    new FractionFormatter(fractionFormat,
                        fracLen);

                String formattedString = fractionFormatter.format(rawDecimalStr,
                    doubleValue);

                valueView.setText(formattedString);
              }
            }
          } else if (valueType == Requirement.ValueType.ENUM) {
            String enumValue = value.getStringValue();

            if (value.getTranslatedCurrentValue() != null) {
              enumValue = value.getTranslatedCurrentValue();
            }

            if (TextUtils.isEmpty(enumValue)) {
              enumValue = "—";
            }

            valueView.setText(enumValue);
          }

          if (listMode == RequirementsListMode.PARAMS) {
            arrowView.setVisibility(View.VISIBLE);
          } else {
            arrowView.setVisibility(View.GONE);
          }
        }

        if (isStatusOrHistoryMode()) {
          removeRightMargin(valueView);
          removeRightPadding(valueView);
        }
      }
    }

    /**
     * Runs once, on the next layout, because the listener removes itself first. If the text wraps
     * past lineCount lines, it is cut near the end of the last allowed line, trimmed and ended
     * with an ellipsis, and the view is fixed at lineCount lines; otherwise it is fixed at its
     * current count.
     */
    private void limitLines(TextView textView, final int lineCount) {
      textView.getViewTreeObserver()
          .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
              textView.getViewTreeObserver()
                  .removeOnGlobalLayoutListener(this);

              if (textView.getLineCount() > lineCount) {
                Layout layout = textView.getLayout();
                int lineEnd = layout.getLineEnd(lineCount - 1);
                String text = textView.getText()
                    .subSequence(0,
                        lineEnd - lineCount)
                    .toString();
                text = text.trim() + "…";

                textView.setText(text);

                textView.setLines(lineCount);
              } else {
                textView.setLines(textView.getLineCount());
              }
            }
          });
    }

    /**
     * Steps are wired only in PARAMS; other modes hide both buttons and disable the field. Filters
     * are set before the stored value is written, so they see it, and the edit watcher is added
     * after, so the initial text neither rewrites the list entry nor publishes.
     */
    private void bindNumRequirement(Requirement requirement, int position) {
      if ((minusButton != null) && (numberEdit != null) && (plusButton != null)) {
        int textColor = getTextColor(requirement);
        Typeface typeface = getTypeface(textColor);

        numberEdit.setTextColor(textColor);

        if (typeface != null) {
          nameView.setTypeface(typeface);
        }

        if (requirement.getValue() != null) {
          String groupSeparator = IdFormatUtils.groupSeparator();
          String decimalSeparator = IdFormatUtils.decimalSeparator();

          if (listMode == RequirementsListMode.PARAMS) {
            setStepClickListener(minusButton,
                numberEdit,
                StepDirection.SUB,
                requirement,
                groupSeparator);
          } else {
            minusButton.setVisibility(View.GONE);
          }

          if (listMode == RequirementsListMode.PARAMS) {
            setStepClickListener(plusButton,
                numberEdit,
                StepDirection.ADD,
                requirement,
                groupSeparator);
          } else {
            plusButton.setVisibility(View.GONE);
          }

          setupNumberClicks(numberEdit);

          // Recomputed on each bind from the current screen width.
          limitMaxWidth(numberEdit);

          addNumberFilter(requirement,
              numberEdit,
              groupSeparator,
              decimalSeparator);

          setFormattedNumberText(requirement,
              numberEdit);

          addNumberWatcher(requirement,
              position,
              numberEdit);

          numberEdit.setEnabled(listMode == RequirementsListMode.PARAMS);

          if (isStatusOrHistoryMode()) {
            alignTextRight(numberEdit);
            removeRightMargin(numberEdit);
            removeRightPadding(numberEdit);
          }
        }

        // A later touch on the field scrolls its row to the top.
        attachTouchListener(numberEdit,
            position);
      }
    }

    /**
     * Identifies the comment link row by its id.
     */
    private boolean isSpecialCarRequirement(Requirement requirement) {
      return requirement.getRequirementId() == -100;
    }

    private boolean isSpecialUserRequirement(Requirement requirement) {
      return requirement.getRequirementId() == -200;
    }

    /**
     * Existing text is written only when non-empty, before the watcher is added, so binding does
     * not publish. The length filter from the type's maximum is set afterward, so it limits later
     * edits only.
     */
    private void bindStrRequirement(Requirement requirement, TextView nameView, EditText textEdit,
        int position) {
      if (requirement != null &&
          (requirement.getValue() != null) &&
          (textEdit != null)) {
        int textColor = getTextColor(requirement);
        Typeface typeface = getTypeface(textColor);

        nameView.setTextColor(textColor);

        if (typeface != null) {
          nameView.setTypeface(typeface);
        }

        String value = requirement.getValue()
            .getStringValue();

        if (!TextUtils.isEmpty(value)) {
          textEdit.setText(value);
        }

        addTextWatcher(requirement,
            textEdit,
            position);

        textEdit.setEnabled(listMode == RequirementsListMode.PARAMS);

        textEdit.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(requirement.getValue()
                .getTypeStrMaxLen())});

        if (isStatusOrHistoryMode()) {
          removeRightMargin(textEdit);
          removeRightPadding(textEdit);
        }

        // Every action is consumed; DONE and NEXT also drop focus and hide the keyboard.
        textEdit.setOnEditorActionListener((v, actionId, event) -> {
          onEditorAction(textEdit,
              v,
              actionId,
              event);

          return true;
        });

        attachTouchListener(textEdit,
            position);
      }
    }

    // The keyboard counts as shown when it hides more than 100dp of the root view
    private boolean isKeyboardShown(View rootView) {
      Rect rect = new Rect();

      rootView.getWindowVisibleDisplayFrame(rect);

      DisplayMetrics metrics = rootView.getResources()
          .getDisplayMetrics();

      // Height of the root view hidden below the visible frame; at density 2.0 the 100 dp
      // threshold is 200 px.
      float heightDiff = rootView.getBottom() - rect.bottom;
      float threshold = 100;

      return heightDiff > (metrics.density * threshold);
    }

    /**
     * Flips the stored boolean, writes the requirement back at its bound position, redraws the
     * checkbox, recolors the name (typeface only when the color changes) and publishes.
     */
    private void onCheckClicked(Requirement requirement, int position, View view) {
      requirement.getValue()
          .setCurrentValue(!requirement.getValue()
                  .getBooleanValue());
      if (requirements != null) {
        requirements.set(position,
            requirement);
      }

      Drawable drawable = requirement.getValue()
              .getBooleanValue() ? getCheckedDrawable()
              : BitmapUtils.getTintedDrawable(R.drawable.ic_checkbox_unchecked, R.color.accent);

      checkboxView.setImageDrawable(drawable);

      int textColor = getTextColor(requirement);
      Typeface typeface = getTypeface(textColor);

      if (nameView.getCurrentTextColor() != textColor) {
        nameView.setTextColor(textColor);

        if (typeface != null) {
          nameView.setTypeface(typeface);
        }
      }

      publishChange(requirement);
    }

    /**
     * Decimals move by the type's increment and must land strictly inside the bounds, or the value
     * is pinned to the max for ADD and the min for SUB: with min 0, max 10 and step 0.5, 9.5 plus
     * a step gives 10.0, not below 10, so 10 is stored. Integers use inclusive bounds: 9 plus 2
     * with max 10 gives 11, pinned to 10.
     */
    private void onStepClicked(Requirement requirement, StepDirection stepDirection,
        EditText editText, String groupSeparator, View view) {
      if (requirement.getValue()
          .isDecimalValue()) {
        double value = requirement.getValue()
            .getDecimalValue();

        double maxValue = requirement.getValue()
            .getTypeNumMaxValue();

        double minValue = requirement.getValue()
            .getTypeNumMinValue();

        double step = requirement.getValue()
            .getTypeNumIncrement();

        float newValue = (float) ((stepDirection == StepDirection.ADD) ? value + step :
            value - step);

        if (newValue < maxValue && newValue > minValue) {
          requirement.getValue()
              .setCurrentValue(newValue);

        } else {
          requirement.getValue()
              .setCurrentValue((stepDirection == StepDirection.ADD) ? maxValue : minValue);
        }

        publishChange(requirement);

        setFormattedNumberText(requirement,
            editText);
      } else {
        long value = requirement.getValue()
            .getNumberValue();

        long maxValue = (long) requirement.getValue()
            .getTypeNumMaxValue();

        long minValue = (long) requirement.getValue()
            .getTypeNumMinValue();

        long step = (long) requirement.getValue()
            .getTypeNumIncrement();

        long newValue = (stepDirection == StepDirection.ADD) ? value + step : value - step;

        if (newValue <= maxValue && newValue >= minValue) {
          requirement.getValue()
              .setCurrentValue(newValue);

          publishChange(requirement);
        } else {
          requirement.getValue()
              .setCurrentValue((stepDirection == StepDirection.ADD) ? maxValue : minValue);
        }

        setNumberText(requirement,
            editText,
            groupSeparator);
      }
    }

    /**
     * Always returns true, so every action is consumed and NEXT does not move focus to another
     * field.
     */
    private boolean onEditorAction(EditText editText, TextView v, int actionId, KeyEvent event) {
      if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
        resetFocus(editText);

        hideKeyboard(v);

        return true;
      }

      return true;
    }

    /**
     * Re-focuses the field and selects all of its text.
     */
    private void onNumberClick(EditText numberEdit, View v) {
      if (numberEdit.getText() != null) {
        numberEdit.clearFocus();

        numberEdit.requestFocus();

        numberEdit.selectAll();
      }
    }

    private void onNumberFocusChange(EditText numberEdit, View view, boolean hasFocus) {
      if (hasFocus && numberEdit.getText() != null) {
        numberEdit.selectAll();
      }
    }

    /**
     * Runs on each global layout of an attached text field; once the keyboard no longer covers
     * over 100 dp, the field loses focus.
     */
    private void onKeyboardLayout(EditText editText) {
      if (!isKeyboardShown(editText.getRootView())) {
        resetFocus(editText);
      }
    }

    /**
     * Colors and names the row, limits the name to the line count from an integer resource, then
     * dispatches by value type; a row without a value is bound as a link row. List, enum and date
     * rows get a row click only in PARAMS mode.
     */
    void bind(Requirement data, int position) {
      int textColor = getTextColor(data);
      Typeface typeface = getTypeface(textColor);

      nameView.setTextColor(textColor);

      if (typeface != null) {
        nameView.setTypeface(typeface);
      }

      // Only link rows have a subtitle view, so requirement rows skip it.
      if (!data.isRequirement()) {
        subTitleView.setTextColor(textColor);

        subTitleView.setTypeface(typeface);
      }

      nameView.setText(data.getName());

      int lineCount =
          context.getResources()
              .getInteger(R.integer.sp_transport_attrs_max_lines);

      limitLines(nameView,
          lineCount);

      if (data.getValue() != null) {
        switch (data.getValue()
            .getValueType()) {
          case STR: {
            bindStrRequirement(data,
                nameView,
                textEdit,
                position);

            // Registered once per holder while the field is attached; onKeyboardLayout clears the
            // field's focus once the keyboard is gone.
            addLayoutListener(textEdit);
            break;
          }
          case BOOL: {
            bindBoolRequirement(data,
                position);

            break;
          }
          case NUM: {
            bindNumRequirement(data,
                position);

            break;
          }
          case NUM_LIST:
          case ENUM: {
            if (listMode == RequirementsListMode.PARAMS) {
              bindItemClick(rootView,
                  position);
            }

            bindListRequirement(data);

            break;
          }
          case DATE:
          case DATE_TIME: {
            if (listMode == RequirementsListMode.PARAMS) {
              bindItemClick(rootView,
                  position);
            }

            bindDateRequirement(data);

            break;
          }
        }
      } else {
        bindLinkRequirement(data);
      }
    }
  }
}
