/*
 * A menu screen that lists the special-transport technics stored for the current order and, when
 * they are not available at the chosen time, offers the nearest time they are. updateView
 * subscribes to parameter-change events, shows progress and calls refreshOrder. refreshOrder
 * either loads access data from the JaldaToProvider singleton on an io thread and binds it on the
 * main thread, or resets the stored access. The provider's access and OrderManager's order info
 * are state shared with other screens, read and written here. The listener receives confirm-button
 * and menu-state updates.
 */
package app.jaldato.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import app.timezone.TimeZoneInfo;

import dialogs.AlertDialogs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import menu.MenuState;

import environment.Environment;

import helpers.DateFormatter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToAccess;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.TechListItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.view.adapters.JaldaToAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;

import logging.AppLogger;

import special_transport.JaldaToProvider;

import transitions.RootTransition;

import ordering.OrderManager;

public class JaldaToMenuView extends BaseView implements JaldaToAdapter.TechListener {

	/**
	 * Holds the load and parameter-change subscriptions; clear() in onDetachedFromWindow disposes
	 * them but keeps the container usable if the view is attached again.
	 */
	private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
	private JaldaToListener listener;

	private TextView titleView;
	private TextView workTimeView;
	private Group availableStatusGroup;
	private Button techAvailabilityButton;
	private ProgressBar progressBar;
	private RecyclerView techListRecycler;
	private ConstraintLayout rootView;

	private JaldaToAdapter techAdapter;

	public JaldaToMenuView(Context context) {
		super(context);
		initView();
	}

	/**
	 * Yields an empty string for null access, a missing work type, or an IllegalArgumentException
	 * from the time-zone shift, which is logged.
	 */
	private String formatOrderTime(JaldaToAccess access) {
		if (access == null) {
			return "";
		}
		try {
			Calendar orderCalendar = getOrderCalendar(access);
			WorkType workType = JaldaToProvider.getInstance().getWorkType();
			if (workType == null) {
				return "";
			}
			int timeFormat = workType.getTimeFormat();
			return DateFormatter.format(orderCalendar.getTime(), timeFormat, false);
		} catch (IllegalArgumentException e) {
			AppLogger.getInstance().logException(e);
		}
		return "";
	}

	// Shifts the available time into the order's time zone when the zones differ.
	private Calendar getOrderCalendar(JaldaToAccess access) throws IllegalArgumentException {
		Calendar orderCalendar = access.getAvailableTime();
		TimeZoneInfo localZone = access.getTimeZone();
		TimeZoneInfo localTimeZoneInfo = OrderManager.getInstance().getOrderInfo().getTimeZone();
		if (!localTimeZoneInfo.equals(localZone)) {
			orderCalendar.add(Calendar.MINUTE, localTimeZoneInfo.getUtcOffset() - localZone.getUtcOffset());
		}
		return orderCalendar;
	}

	/**
	 * findViews must run before setTitle and setupRecycler, which use its fields, and the adapter
	 * must exist before the recycler is given it.
	 */
	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_special_transport_list_view, this, true);
		findViews();
		setTitle();
		initAdapter();
		setupRecycler();
	}

	private void initAdapter() {
		techAdapter = new JaldaToAdapter();
		techAdapter.setListener(this);
	}

	/**
	 * Animates the layout changes made after this call inside rootView; skipped while the view is
	 * not shown.
	 */
	private void beginRootTransition() {
		if (isShown()) {
			Transition transition = new RootTransition();
			transition.setDuration(getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));
			transition.setInterpolator(new AccelerateDecelerateInterpolator());
			TransitionManager.beginDelayedTransition(rootView, transition);
		}
	}

	private void showTechAvailabilityMessages() {
		TextView msgTextView = findViewById(R.id.tech_availability_msg);
		msgTextView.setText(R.string.special_transport_create_order_tech_availability_msg);
		TextView comTextView = findViewById(R.id.tech_availability_comment);
		comTextView.setText(R.string.special_transport_create_order_tech_availability_comment);
	}

	/**
	 * The click handler keeps this access and recomputes the shifted time on click.
	 */
	private void showTechAvailabilityButton(JaldaToAccess access) {
		techAvailabilityButton.setText(formatOrderTime(access));
		techAvailabilityButton.setOnClickListener(view -> onTechAvailabilityClicked(access, view));
	}

	private void setupRecycler() {
		techListRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
		techListRecycler.setAdapter(techAdapter);
	}

	private void setTitle() {
		titleView.setText(R.string.special_transport_create_order_header_title);
	}

	private void setTechList(List<TechListItem> list) {
		techAdapter.setItems(list);
		techAdapter.notifyDataSetChanged();
	}

	private void bindOrder(JaldaToAccess access) {
		beginRootTransition();
		setTechList(access.getTechList());
		updateTechAvailability(access);
	}

	/**
	 * The availability group starts hidden until an unavailable order with an availability time is
	 * bound.
	 */
	private void findViews() {
		titleView = findViewById(R.id.view_title);
		workTimeView = findViewById(R.id.work_time);
		rootView = findViewById(R.id.root_view);
		techAvailabilityButton = findViewById(R.id.tech_availability_time);
		progressBar = findViewById(R.id.load_progressbar);
		techListRecycler = findViewById(R.id.tech_list_recycler);
		availableStatusGroup = findViewById(R.id.available_status_view_group);
		availableStatusGroup.setVisibility(GONE);
	}

	/**
	 * The shifted time is applied only within the pre-order limits, both ends inclusive; outside
	 * them the click does nothing. The cached access is then invalidated and reloaded so the list
	 * matches the new time.
	 */
	private void onTechAvailabilityClicked(JaldaToAccess access, View v) {
		try {
			Calendar calendar = getOrderCalendar(access);
			Calendar minDate = MenuSelectPreOrderView.DateLimits.getMinDate();
			Calendar maxDate = MenuSelectPreOrderView.DateLimits.getMaxDate(false);
			if (calendar != null && calendar.compareTo(minDate) >= 0 && calendar.compareTo(maxDate) <= 0) {
				OrderManager.getInstance().getOrderInfo().setOrderTime(calendar.getTime());
				onWorkTimeChanged();
				JaldaToProvider.getInstance().invalidateAccess();
				refreshOrder();
			}
		} catch (IllegalArgumentException e) {
			AppLogger.getInstance().logException(e);
		}
	}

	/**
	 * Hides progress, sets confirm from the loaded availability, then binds the list and status.
	 */
	private void onOrderLoaded(JaldaToAccess access) throws Exception {
		hideProgressAndNotify(access);
		bindOrder(access);
	}

	private void onOrderLoadError(Throwable t) throws Exception {
		AppLogger.getInstance().logException(t);
		// Null access hides progress without touching the confirm state.
		hideProgressAndNotify(null);
		logError(t);
	}

	/**
	 * Each parameter-change emission shows the dialog; its OK button calls onParamsConfirmed.
	 */
	private void onOrderParamsChanged(JaldaToAccess access) throws Exception {
		showParamsChangedDialog();
	}

	private void refreshOrder() {
		if (hasValidOrder()) {
			availableStatusGroup.setVisibility(GONE);
			io.reactivex.disposables.Disposable disposable = JaldaToProvider.getInstance().loadAccess()
					.subscribeOn(io.reactivex.schedulers.Schedulers.io())
					.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
					.subscribe(this::onOrderLoaded, this::onOrderLoadError);
			disposables.add(disposable);
		} else {
			availableStatusGroup.setVisibility(GONE);
			progressBar.setVisibility(GONE);
			setTechList(null); 
			clearOrder();
			if (listener != null) {
				listener.setConfirmEnabled(true);
			}
		}
	}

	/**
	 * False only when access exists, is required, and its tech list is empty.
	 */
	private boolean hasValidOrder() {
		JaldaToProvider settings = JaldaToProvider.getInstance();
		JaldaToAccess access = settings.getAccess();
		return access == null || !settings.isAccessRequired() || !access.getTechList().isEmpty();
	}

	private void hideProgressAndNotify(JaldaToAccess access) {
		if (listener != null && access != null) {
			listener.setConfirmEnabled(access.isAvailable());
		}
		progressBar.setVisibility(GONE);
	}

	private void logError(Throwable throwable) {
		AppLogger.getInstance().logException(throwable);
	}

	private void showProgress() {
		progressBar.setVisibility(VISIBLE);
	}

	/**
	 * Empty when the order has no time or there is no work type; otherwise the order time is
	 * converted into the order's zone before formatting.
	 */
	private String getDateTimeString() {
		Date workTime = OrderManager.getInstance().getOrderInfo().getOrderTime();
		if (workTime == null) {
			return "";
		}
		WorkType workType = JaldaToProvider.getInstance().getWorkType();
		if (workType == null) {
			return "";
		}
		TimeZoneInfo timeZoneInfo = OrderManager.getInstance().getOrderInfo().getTimeZone();
		int timeFormat = workType.getTimeFormat();
		Calendar calendar = Environment.getInstance().toZoneCalendar(workTime, timeZoneInfo);
		return DateFormatter.format(calendar.getTime(), timeFormat, true);
	}

	/**
	 * Marks the stored access available with an empty list and persists it through save().
	 */
	private void clearOrder() {
		JaldaToAccess access = JaldaToProvider.getInstance().getAccess();
		access.setAvailable(true);
		access.setTechList(new ArrayList<>());
		access.save();
	}

	private void updateWorkTimeText() {
		workTimeView.setText(DateFormatter.toDisplayText(getDateTimeString()));
	}

	private void showParamsChangedDialog() {
		if (getContext() instanceof AppCompatActivity) {
			new AlertDialogs.AlertDialogBuilder((AppCompatActivity) getContext())
					.setTitle(R.string.dialog_alert_title)
					.setMessage(R.string.special_transport_params_changed_msg)
					.setPositiveButton(R.string.app_ok, this::onParamsConfirmed)
					.setCancelable(true)
					.show(AlertDialogs.AlertDialogBuilder.defaultTag());
		}
	}

	private void subscribeOrderUpdates() {
		io.reactivex.disposables.Disposable disposable = JaldaToProvider.getInstance().observeParamsChanges()
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(this::onOrderParamsChanged, AppLogger.getInstance()::logException);
		disposables.add(disposable);
	}

	// An unavailable order without an availability time leaves the group as it is.
	private void updateTechAvailability(JaldaToAccess access) {
		if (access != null && !access.isAvailable()) {
			if (!TextUtils.isEmpty(access.getAvailableTimeText())) {
				availableStatusGroup.setVisibility(View.VISIBLE);
				showTechAvailabilityMessages();
				showTechAvailabilityButton(access);
			}
			return;
		}
		availableStatusGroup.setVisibility(GONE);
	}

	/**
	 * Copies the stored access's ISO 8601 order time and work type id back into the order and work
	 * type. A zero id or an unparsed time leaves the current value.
	 */
	private void restoreOrderParams() {
		JaldaToProvider settings = JaldaToProvider.getInstance();
		OrderManager orderManager = OrderManager.getInstance();

		JaldaToAccess info = settings.getAccess();
		if (info == null) {
			return;
		}

		Calendar calendar = null;
		Integer workTypeId = null;

		if (info.getOrderTime() != null) {
			calendar = DateFormatter.getCalendarFromIso8601String(info.getOrderTime());
		}

		if (info.getWorkTypeId() != 0) {
			workTypeId = info.getWorkTypeId();
		}

		if (calendar != null) {
			orderManager.getOrderInfo().setOrderTime(calendar.getTime());
		}

		if (workTypeId != null) {
			settings.getWorkType().setTypeId(workTypeId);
		}
	}

	private void onWorkTimeChanged() {
		updateWorkTimeText();
	}

	/**
	 * The confirm state set below comes from the access held now, before the asynchronous load
	 * ends: enabled with no valid order, disabled with no access, else only if available with a
	 * non-empty list. onOrderLoaded overrides it once the load completes.
	 */
	@Override
	public void updateView() {
		subscribeOrderUpdates();
		showProgress();
		refreshOrder();
		updateWorkTimeText();

		if (listener != null) {
			if (!hasValidOrder()) {
				listener.setConfirmEnabled(true);
			} else {
				JaldaToAccess access = JaldaToProvider.getInstance().getAccess();
				if (access == null) {
					listener.setConfirmEnabled(false);
				} else {
					List<TechListItem> list = access.getTechList();
					listener.setConfirmEnabled(access.isAvailable() && !list.isEmpty());
				}
			}
		}
	}

	/**
	 * Without a listener the selection is dropped; otherwise the menu moves on to choosing a work
	 * time.
	 */
	@Override
	public void onTechSelected(TechListItem item) {
		if (listener != null) {
			listener.onWorkTechSelected(item);
			listener.setState(MenuState.SELECTING_WORK_TIME);
		}
	}

	/**
	 * Returns false when there is no listener or isActive() is false, so the caller can handle
	 * back itself.
	 */
	public boolean onBackPressed() {
		boolean handled = false;

		if (listener != null && isActive()) {
			listener.setState(MenuState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
			handled = true;
		}
		return handled;
	}

	/** The top bar's back: as the back key, back to the request selection. */
	public void onBackClick() {
		onBackPressed();
	}

	public void onParamsConfirmed() {
		restoreOrderParams();
		onWorkTimeChanged();
	}

	public void reload() {
		showProgress();
		refreshOrder();
	}

	/**
	 * The change flag is set even when there is no access or nothing is removed; removal and
	 * reload happen only for a non-null item and a non-empty list.
	 */
	@Override
	public void onTechRemoveRequested(TechListItem techListItem) {
		JaldaToProvider settings = JaldaToProvider.getInstance();
		settings.setTechListChanged(true);
		JaldaToAccess access = settings.getAccess();
		if (access == null) {
			return;
		}
		if (!access.getTechList().isEmpty() && techListItem != null) {
			settings.removeTech(techListItem);
			showProgress();
			refreshOrder();
		}
	}

	/**
	 * Clearing subscriptions first keeps load callbacks from touching the detached views; confirm
	 * is re-enabled so other screens are not left blocked.
	 */
	@Override
	protected void onDetachedFromWindow() {
		disposables.clear();
		setTechList(new ArrayList<>());
		com.bumptech.glide.Glide.get(getContext()).clearMemory();
		if (listener != null) {
			listener.setConfirmEnabled(true);
		}
		super.onDetachedFromWindow();
	}
	
	/**
	 * On regaining focus, confirm follows only the stored access's availability.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		if (hasWindowFocus) {
			JaldaToAccess access = JaldaToProvider.getInstance().getAccess();
			if (access != null && listener != null) {
				List<TechListItem> techList = access.getTechList();
				listener.setConfirmEnabled(access.isAvailable());
			}
		}
	}

	/**
	 * May be null; every use in this class checks for it.
	 */
	public void setListener(JaldaToListener listener) {
		this.listener = listener;
	}

	/**
	 * Callbacks from this view to its host: confirm-button state, the chosen technic, and
	 * menu-state changes.
	 */
	public interface JaldaToListener {
		void setConfirmEnabled(boolean enabled);

		void onWorkTechSelected(TechListItem item);

		void setState(MenuState state);
	}
}
