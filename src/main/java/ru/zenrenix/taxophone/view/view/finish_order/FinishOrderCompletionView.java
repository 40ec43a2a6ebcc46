/*
 * Drives the end-of-trip screen. It collects a star rating, tag or requirement choices, a
 * free-text comment, attached photos and a favourite or black-list mark for the crew, sends them
 * through OrderManager, and uploads the photos one at a time on an RxJava io thread. It also hosts
 * a tips (award) screen that passes the chosen payment option to CompletionListener. The
 * constructor wires every child view through initViews, but the footer button and rating listener
 * are installed only by updateView, and displayMode decides what a footer tap does. The rating,
 * crewType, commentText, readOnly and the sentPhotos/addedPhotos lists are shared by all these
 * paths, and the photo lists are persisted as JSON so an interrupted upload can be resumed. Once
 * the order already carries feedback, loadFeedbackState restores it and sets readOnly, after which
 * only unsent photos can still go out.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.crew.Crew;
import ordering.OrderManager;
import app.payment.PaymentManager;

import ordermodels.FeedbackChoice;
import ordermodels.Order;

import dialogs.CardAgreementDialog;

import dialogs.AlertDialogs;

import photos.PhotoSelectionProvider;

import callbacks.BundleDetailCallbacks;

import helpers.ScreenUtils;
import helpers.UrlOpener;

import io.reactivex.Flowable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.media_content_provider.models.PhotoListKeeper;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardBinding;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationTypes;
import ru.zenrenix.taxophone.utils.animation_utils.DragHelper;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.view.activities.base.OrderActivity;
import ru.zenrenix.taxophone.view.adapters.FinishOrderChoiceAdapter;
import ru.zenrenix.taxophone.view.adapters.SelectedFileAdapter;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.CommentInputFilter;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order_finish.AwardView;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import settings.AppSettings;

import requirements.RequirementsProvider;

import session.UserSession;

import logging.AppLogger;

import analytics.AddressSource;

import clients.ClientInfoProvider;

import tips.TipsItem;

import topbar.BackgroundType;

/**
 * Several dialog methods cast getContext() straight to AppCompatActivity or FragmentActivity, so
 * the view must be hosted by such an activity or those taps throw ClassCastException.
 */
public class FinishOrderCompletionView extends BaseView implements AwardView.Listener, SelectedFileAdapter.SelectedFileListener, BundleDetailCallbacks, NewOrderStatisticsView.Listener {
    private final boolean initialized = false;
    /**
     * Anchored 8-4-4-4-12 groups of ASCII letters and digits. A tips payment is forwarded only
     * when the selected payment item id matches it; any other id leaves the footer tap without a
     * payment callback.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile("^[A-Za-z0-9]{8}-[A-Za-z0-9]{4}-[A-Za-z0-9]{4}-[A-Za-z0-9]{4}-[A-Za-z0-9]{12}$");

    /**
     * Null until setListener is called, so every callback made before that (including those from
     * the constructor) is silently skipped.
     */
    private CompletionListener listener;
    /**
     * Set on each attach and cleared on detach so the delayed start notification can be cancelled.
     */
    private Runnable pendingRunnable;
    private Handler handler;
    /**
     * Compared by string to "usual", "favourite" and "black"; equals is called on it directly, so
     * it has to be non-null before any rating or crew-button handler runs.
     */
    private String crewType;
    /**
     * Kept trimmed by the text watcher on every keystroke, so it follows the edit field even
     * before the comment is confirmed.
     */
    private String commentText;
    private SelectedFileAdapter filesAdapter;
    private TextView universalButton;
    private View sendBackground;
    private ProgressBar sendProgress;
    private TextView sendTitle;
    private TextView sendMessage;
    private TextView addPhotoText;
    private TextView ratingCommentText;
    private RecyclerView selectedPhotosRecycler;
    private RecyclerView choiceRecycler;
    private RatingBar ratingBar;
    private TopBarView topBar;
    private EditText commentEdit;
    private AwardView awardView;
    /**
     * Whole stars after Math.ceil, 0 to 5; 0 means no rating chosen yet, which canSubmit treats as
     * nothing to send on its own.
     */
    private int rating = 0;
    private View inProgressBackground;
    private ProgressBar transferProgress;
    private DragHelper dragAnimator;
    private NewOrderStatisticsView statisticsView;
    private LinkToOtherOptionView commentLink;
    private LinkToOtherOptionView awardLink;
    private List<View> scrollableViews;
    private FooterButtonView footerButton;
    /**
     * Chooses the footer action in onActionButtonClicked; only showFinishScreen,
     * showCommentScreen, showAwardScreen, showAwardComplete and setDisplayMode change it.
     */
    private DisplayMode displayMode = DisplayMode.FINISH;
    /**
     * Starts at -1, so on the first applyRatingValue call the 3 and 0 branches clear route points
     * (-1 differs from both), the 4–5 branch does too (-1 < 4), but the 1–2 branch does not (it
     * needs a previous value above 2).
     */
    private int previousRating = -1;
    private FinishOrderChoiceAdapter choiceAdapter;
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * The rating last applied to the choice list; onChoiceClicked rebuilds the tag list for this
     * value so the shown items stay in step with the stars.
     */
    private int currentRating = -1;
    /**
     * Read by the choice recycler's touch interceptor; applyRatingValue sets it to true for every
     * rating.
     */
    private boolean recyclerBlocked;
    private View statisticsBackground;
    /**
     * One-shot guard so the keep-in-favourites dialog opens at most once per view instance,
     * however many times the rating drops below five.
     */
    private boolean favoriteDialogShown;
    private List<View> commentHiddenViews;
    /**
     * Paths already uploaded. They are excluded from retries, shown disabled in the photo list and
     * written into the saved JSON by savePhotos.
     */
    private final List<String> sentPhotos = new ArrayList<>();
    private boolean ratingTouched;
    /**
     * Selected photos that reloadPhotos picks out as not in its exclusion list; the adapter
     * highlights them as newly added.
     */
    private final List<String> addedPhotos = new ArrayList<>();
    /**
     * Number sent with the next photo upload; it starts at 1 and resumes after the count of
     * already sent photos when state is restored.
     */
    private int photoNumber = 1;
    private int photoCount;
    /**
     * Set when the order already has feedback or the server accepted it. While true, rating
     * touches, choice taps, comment editing and crew buttons are ignored, and sending only uploads
     * unsent photos.
     */
    private boolean readOnly;

    /**
     * All child views are inflated and wired inside initViews during construction, before any
     * listener can be set.
     */
    public FinishOrderCompletionView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Asks the host to pick a photo (null path, true flag); the analytics event is logged only
     * when a listener exists.
     */
    private void addPhoto(View view) {
        if (listener != null) {
            listener.onAddPhoto(null, true);
            trackAddPhoto();
        }
    }

    private void trackAddDriverToFavorite() {
        AddressSource.getInstance().logEvent("on_add_driver_to_favorite", new Bundle());
    }

    /**
     * Posted with a delay from initChoiceRecycler, so OrderManager receives the initial
     * requirement list half a second after construction rather than at once.
     */
    private static void saveChoices(OrderManager orderManager, List requirements) {
        orderManager.setRequirements(requirements, false);
    }

    private void trackAddPhoto() {
        AddressSource.getInstance().logEvent("on_add_photo", new Bundle());
    }

    /**
     * Toggles the choice at the tapped position. In requirements mode the flag lives on the
     * Requirement object in OrderManager's list; in tag mode OrderManager holds a set of
     * FeedbackChoice entries keyed by title. Both branches rebuild the whole adapter afterwards.
     */
    private void onChoiceClicked(OrderManager orderManager, int position) {
        if (!readOnly) {
            if (orderManager.isRequirementsFeedbackEnabled()) {
                List<Requirement> requirements = orderManager.getRequirementsList(false);
                // The position is used as an index straight into OrderManager's requirement list,
                // so a tap past its end is ignored.
                if (requirements != null && requirements.size() > position) {
                    Requirement requirement = requirements.get(position);

                    if (requirement == null) {
                        return;
                    }

                    // invert the feedback selection state of the requirement
                    requirement.setSelectedFeedback(!requirement.isSelectedFeedback());
                    // Pushes the flipped flag back into OrderManager so the later feedback request
                    // sends the new selection.
                    orderManager.setRequirementSelected(requirement, false);

                    // update recycler view
                    choiceAdapter.setItems(buildRequirementItems(requirements));
                    choiceAdapter.notifyDataSetChanged();
                }

            } else {
                // In tag mode a new FeedbackChoice is built from the tapped item's title; whether
                // it is added or removed depends only on OrderManager.containsFeedback for that
                // object.
                List<FinishOrderChoiceAdapter.ChoiceItem> items = choiceAdapter.getItems();
                if (items == null || items.size() < position) {
                    return;
                }

                FinishOrderChoiceAdapter.ChoiceItem choiceItem = items.get(position);
                FeedbackChoice feedbackChoice = new FeedbackChoice(choiceItem.getTitle());

                if (orderManager.containsFeedback(feedbackChoice, false)) {
                    feedbackChoice.setSelected(false);
                    orderManager.removeFeedback(feedbackChoice, false);
                } else {
                    feedbackChoice.setSelected(true);
                    orderManager.addFeedbackChoice(feedbackChoice, false);
                }

                // update recycler view
                choiceAdapter.setItems(buildFeedbackItems(getFeedbackChoices(currentRating)));
                choiceAdapter.notifyDataSetChanged();
            }
        }
    }

    private void trackStatisticsExpand() {
        AddressSource.getInstance().logEvent("on_statistics_expand", new Bundle());
    }

    /** Opens the award (tips) screen, as a tap on the award link does. */
    public void onTipsClicked(View view) {
        showTipsScreen();
    }

    /**
     * Logs only when the order already holds at least one feedback choice; a null order or an
     * empty list logs nothing.
     */
    private void trackFeedbackChange() {
        Order order = OrderManager.getInstance().getOrder();

        if (order != null) {
            List<FeedbackChoice> choices = order.getFeedbackChoices();

            if (choices != null && !choices.isEmpty()) {
                AddressSource.getInstance().logEvent("on_feedback_change", new Bundle());
            }
        }
    }

    /**
     * Reloads the last confirmed text into the field before switching, so edits abandoned on an
     * earlier visit are discarded.
     */
    private void onCommentClicked(View view) {
        if (!readOnly) {
            commentEdit.setText(commentText);
            showCommentScreen();
        }
    }

    private void trackFeedbackComment() {
        if (commentText != null && !commentText.isEmpty()) {
            AddressSource.getInstance().logEvent("on_feedback_comment", new Bundle());
        }
    }

    /**
     * Posted from loadFeedbackState so the stored stars are set on the bar after construction; a
     * rating listener installed by then will see the change.
     */
    private void applyFeedbackRating(Feedback feedback) {
        ratingBar.setRating(feedback.getRating());
    }

    private void trackOrderFinish() {
        AddressSource.getInstance().logEvent("on_order_finish_finish", new Bundle());
    }

    /**
     * Returns true for every event, so taps on the in-progress overlay never reach the views
     * behind it.
     */
    private static boolean consumeTouch(View view, MotionEvent motionEvent) {
        return true;
    }

    /**
     * A zero rating is not reported.
     */
    private void trackRatingChange() {
        if (rating > 0) {
            AddressSource.getInstance().logEvent("on_rating_change", new Bundle());
        }
    }

    private void onBackClicked(View view) {
        showFinishScreen();
    }

    private void trackTipsScreenEnter() {
        AddressSource.getInstance().logEvent("on_tips_screen_enter", new Bundle());
    }

    /**
     * Unlike onFavoriteConfirmed it does not write the crew type to the order; the value reaches
     * the crew only when feedback is submitted.
     */
    private void onFavoriteChosen() {
        crewType = "favourite";
        updateButtonsForRating();
    }

    /**
     * Retry path for photos once feedback is accepted. Only selected photos missing from
     * sentPhotos are uploaded, progress is saved after each one, and if none remain the listener
     * is told the screen is finished right away.
     */
    private void sendPendingPhotos() {
        photoCount = 0;

        List<String> images = getImagesListToRepeat();

        if (!images.isEmpty()) {
            showSendProgress();
            // Persists the current lists before any upload so the saved record matches what is
            // about to be sent.
            savePhotos();

            // uploadPhoto blocks on the io scheduler; toList waits for every photo, and the first
            // IOException stops the rest and goes to onFeedbackError, while photos already
            // uploaded stay in sentPhotos.
            Disposable disposable = Flowable.fromIterable(images)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .map(photo -> uploadPhoto(photo))
                    .doOnNext(photo -> onPhotoSaved(photo))
                    .toList()
                    .toFlowable()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(result -> onFeedbackSent(result),
                            throwable -> onFeedbackError(throwable));

            disposables.add(disposable);
        } else {
            if (listener != null) {
                listener.onFinished();
            }
        }
    }

    /**
     * Unlike onFavoriteChosen this also stores the crew type on the order at once.
     */
    private void onUsualChosen() {
        crewType = "usual";
        updateButtonsForRating();
        saveCrewType();
    }

    /**
     * Marks each requirement whose id matches any stored attribute id, stopping at the first match
     * per requirement. An empty or null attribute list, or no requirements, leaves everything
     * unselected and skips the refresh.
     */
    private void restoreFeedbackSelection(List<Feedback.Attributes> list, List<Requirement> requirements) {
        if (list == null || list.isEmpty() || requirements.isEmpty()) {
            return;
        }

        for (Requirement req : requirements) {
            if (req != null) {
                for (Feedback.Attributes attr : list) {
                    if (attr != null) {
                        if (req.getRequirementId() == attr.getId()) {
                            req.setSelectedFeedback(true);
                            break;
                        }
                    }
                }
            }
        }

        // A no-argument Handler binds to the calling thread's looper; here that is the main
        // thread, since this runs from the constructor.
        Handler h = new Handler();
        h.postDelayed(() -> refreshRequirementChoices(requirements), 500);
    }

    /**
     * Because commentText updates on every change, leaving through the top bar back button still
     * keeps what was typed.
     */
    private void setupCommentWatcher() {
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // not used
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    commentText = s.toString().trim();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // not used
            }
        });
    }

    /**
     * Handles the crew button. Its tag holds the rating set by applyRatingValue: 1–2 drive the
     * black list, 4–5 the favourites list, anything else does nothing. Example: rating 2 with
     * crewType "usual" opens the confirm dialog, while an already "black" crew flips back to
     * "usual" with no dialog.
     */
    private void onCrewTagClicked(View view) {
        if (!readOnly) {
            Object tag = view.getTag();

            // The tag is set only when favourites or the black list is enabled, so with both
            // disabled the tap is ignored.
            if (tag == null) {
                return;
            }

            try {
                int rating = Integer.parseInt(tag.toString());

                switch (rating) {
                    case 1:
                    case 2:
                        if (!crewType.equals("black")) {
                            showBlackListDialog();
                        } else {
                            toggleBlackList();
                        }
                        break;
                    case 4:
                    case 5:
                        if (!crewType.equals("favourite")) {
                            showWhiteListDialog();
                        } else {
                            // When the crew is already a favourite, answering yes keeps it
                            // ("favourite" without saving) and no makes it "usual" and saves at
                            // once.
                            new AlertDialogs.AlertDialogBuilder((AppCompatActivity) getContext())
                                    .setTitle(R.string.finish_order_rating_keep_in_favorites_dialog_title)
                                    .setMessage(R.string.finish_order_rating_keep_in_favorites_dialog_msg)
                                    .setPositiveButton(R.string.app_yes, this::onFavoriteChosen)
                                    .setNegativeButton(R.string.app_no, this::onUsualChosen)
                                    .setCancelable(false)
                                    .show(null);
                        }
                        break;
                }
            } catch (NumberFormatException ex) {
                // A tag that is not an integer is logged and the tap has no other effect.
                AppLogger.getInstance().logException(ex);
            }
        }
    }

    /**
     * Each non-blank trimmed line is mapped to a choice title resource and marks every choice in
     * the current rating's list with that title as selected, then the list is refreshed 200 ms
     * later. Lines that match no title map to 0.
     */
    private void restoreCommentTags(String[] tags) {
        if (tags.length > 0) {
            List<FeedbackChoice> choices = getFeedbackChoices(rating);

            if (choices == null) {
                return;
            }

            for (String tag : tags) {
                if (tag != null && !tag.trim().isEmpty()) {
                    for (FeedbackChoice c : choices) {
                        if (c.getTitleRes() == getChoiceResId(tag.trim())) {
                            c.setSelected(true);
                        }
                    }
                }
            }

            Handler h = new Handler();
            h.postDelayed(() -> refreshFeedbackChoices(choices), 200);
        }
    }

    /**
     * Black-list changes are saved to the order at once, unlike favourite toggles.
     */
    private void toggleBlackList() {
        if (!crewType.equals("black")) {
            crewType = "black";
        } else {
            crewType = "usual";
        }

        saveCrewType();
        updateBlackButton();
    }

    /**
     * The result is cast to CardForGate, so any other CardBinding type throws here. The URL
     * branch needs a non-empty authorization path.
     */
    private void onCardGateLoaded(CardBinding result) throws Exception {
        final CardForGate card = (CardForGate) result;

        // With a non-empty authorization path and needToOpenSBOL set, the path is opened as a URL
        // and PaymentManager is flagged with setGpayRequired(true); nothing is reported to the
        // listener on this branch.
        if (card.needToOpenSBOL() && card.getAuthorizationPath() != null && !card.getAuthorizationPath().isEmpty()) {
            UrlOpener.open(getContext(), card.getAuthorizationPath(), AppLogger.getInstance());
            PaymentManager.getInstance().setGpayRequired(true);
        } else {
            // Otherwise a pending payment first needs the agreement dialog; with none pending the
            // path (possibly null or empty) goes straight to the listener.
            if (PaymentManager.getInstance().isPaymentPending()) {
                showCardAgreementDialog(card.getAuthorizationPath());
            } else if (listener != null) {
                listener.onCardSelected(card.getAuthorizationPath());
            }
        }
    }

    /**
     * Rebuilds photo state from the JSON written by savePhotos. Selection goes to
     * PhotoSelectionProvider first, because the adapter reads its items from there, then sent and
     * added paths are applied before the list is reloaded.
     */
    private void restorePhotos() {
        PhotoListKeeper photoListKeeper = PhotoListKeeper.fromJsonString(OrderManager.getInstance().getFeedbackPhotosJson());

        if (!photoListKeeper.isEmpty()) {
            List<String> selected = photoListKeeper.getSelected();
            List<String> sended = photoListKeeper.getSend();
            List<String> added = photoListKeeper.getAdded();

            if (selected == null || selected.isEmpty()) {
                return;
            }

            PhotoSelectionProvider.getInstance().setSelectedImages(new ArrayList<>(selected));

            if (sended != null && !sended.isEmpty()) {
                sentPhotos.addAll(sended);
                // Continues numbering after the photos already uploaded.
                photoNumber = sended.size() + 1;
                filesAdapter.setDisabledFiles(sentPhotos);
            }

            if (added != null && !added.isEmpty()) {
                addedPhotos.addAll(added);
                filesAdapter.setSelectedFiles(addedPhotos);
            }

            reloadPhotos(new ArrayList<>());
        }
    }

    /**
     * Only changes the in-memory type and the button; the crew object is updated when feedback is
     * submitted.
     */
    private void toggleFavorite() {
        if (!crewType.equals("favourite")) {
            crewType = "favourite";
        } else {
            crewType = "usual";
        }

        updateFavoriteButton();
    }

    /**
     * The listener gets null so it can fall back to its own card handling, and then the error is
     * logged.
     */
    private void onCardGateError(Throwable error) throws Exception {
        if (listener != null) {
            listener.onCardSelected(null);
        }

        AppLogger.getInstance().logException(error);
    }

    /**
     * Leaves at once when there is nothing to send (no stars, no comment, no crew change, no
     * selected requirement) and a listener exists. A low rating with a required but empty comment
     * opens the comment screen after the host's animation instead of sending. Example: 2 stars,
     * empty comment, comment required → comment screen; 4 stars → feedback is sent.
     */
    private void submitFinish() {
        trackOrderFinish();

        if (!canSubmit()) {
            if (listener != null) {
                listener.onFinished();
                return;
            }
        }

        if (shouldSendWithPhotos()) {
            if (listener != null) {
                listener.runAfterAnimation(() -> clickActionButton());
            }
        } else {
            submitFeedback();
        }
    }

    /**
     * Dragging is wired only when OrderManager allows the statistics panel to be dragged.
     */
    private void setupDraggableTouch() {
        if (OrderManager.getInstance().isStatisticsDraggable()) {
            statisticsView.getDraggableView().setOnTouchListener((v, event) -> onDragTouch(v, event));
        }
    }

    private void notifyStart() {
        if (listener != null) {
            listener.onDisplayStarted();
        }
    }

    /**
     * Snapshot of the selected, sent and added lists stored through OrderManager; it is also
     * called from the upload pipeline on the io thread after each photo.
     */
    private void savePhotos() {
        List<String> photos = PhotoSelectionProvider.getInstance().getSelectedImages();

        PhotoListKeeper photoListKeeper = new PhotoListKeeper(photos, sentPhotos, addedPhotos);
        OrderManager.getInstance().saveFeedbackPhotosJson(PhotoListKeeper.toJsonString(photoListKeeper));
    }

    private void setupStatisticsClick() {
        if (OrderManager.getInstance().isStatisticsDraggable()) {
            statisticsBackground.setOnClickListener(v -> onStatisticsClick(v));
        }
    }

    /**
     * Plain listener used when neither favourites nor the black list is enabled. Half stars round
     * up, so 3.5 becomes 4, and the comment line always shows the positive text whatever the
     * value.
     */
    private void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        ratingBar.setRating((float) Math.ceil(rating));
        this.rating = (int) ratingBar.getRating();

        ratingCommentText.setText(R.string.drivers_rating_positive_text);

        applyRatingValue(this.rating);

        // showFavoriteDialog re-checks the stored crew kind and settings, so setting the flag here
        // may still show no dialog.
        if (!favoriteDialogShown && crewType.equals("favourite") && this.rating < 5) {
            favoriteDialogShown = true;
            showFavoriteDialog();
        }
    }

    /**
     * Hiding animates the scale to 0 and sets GONE only when the animation ends; showing makes the
     * view visible first so the scale-up can be seen.
     */
    private void animateVisibility(View view, boolean isVisible) {
        if (isVisible) {
            view.setVisibility(VISIBLE);

            view.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(250);
        } else {
            view.animate()
                    .scaleX(0.0f)
                    .scaleY(0.0f)
                    .setDuration(250)
                    .withEndAction(() -> hideView(view));
        }
    }

    private void setupStatisticsTouch() {
        if (OrderManager.getInstance().isStatisticsDraggable()) {
            statisticsView.setOnTouchListener((v, event) -> forwardDragTouch(v, event));
        }
    }

    /**
     * Used when favourites or the black list is enabled. 5 stars shows the positive text, plus the
     * add-to-favourites line when favourites are on and the crew is a favourite; 4 shows only the
     * positive text; 3 and below, including 0, show the negative text.
     */
    private void onDetailedRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        ratingTouched = true;
        ratingBar.setRating((float) Math.ceil(rating));
        this.rating = (int) ratingBar.getRating();
        String stringRating = "";

        int intRating = this.rating;

        if (intRating == 5) {
            stringRating = getResources().getString(R.string.drivers_rating_positive_text);

            if (AppSettings.getInstance().isFavoriteCrewsEnabled() && crewType.equals("favourite")) {
                stringRating += "\n" + getResources().getString(R.string.add_driver_to_favorites_text);
            }

            ratingCommentText.setText(stringRating);
        } else if (intRating == 4) {
            stringRating = getResources().getString(R.string.drivers_rating_positive_text);
            ratingCommentText.setText(stringRating);
        } else if (intRating < 4) {
            stringRating = getResources().getString(R.string.negative_feedback_text);
            ratingCommentText.setText(stringRating);
        }

        applyRatingValue(intRating);

        if (!favoriteDialogShown && crewType.equals("favourite") && this.rating < 5) {
            favoriteDialogShown = true;
            showFavoriteDialog();
        }
    }

    /**
     * Finds how many answer items of this width plus two side margins fit on the screen, up to
     * eight, and stops at the first count that overflows by more than half an item. Example:
     * screen 1080, item 300, margin 20 gives free space 740, 440, 140 and then -160; 160 > 150, so
     * it stops and scrolls by the 150 px cap.
     */
    private void layoutAnswerItems() {
        final int photoWidth = (int) getResources().getDimension(R.dimen.answer_item_width);
        final int margin = (int) getResources().getDimension(R.dimen.small_margin);
        final int screenWidth = ScreenUtils.getScreenWidth();

        final int maxAnswerItems = 8;

        int freeSpace = 0;

        for (int i = 1; i <= maxAnswerItems; i++) {
            int answersWidth = photoWidth * i + (margin * 2);
            freeSpace = screenWidth - answersWidth;
            if (freeSpace < 0 && Math.abs(freeSpace) > photoWidth * 0.5) {
                break;
            }
        }

        if (freeSpace < 0) {
            // The nudge is the overflow, capped at half an item width.
            final int xPos = Math.abs(freeSpace) > photoWidth * 0.5 ? (int) (photoWidth * 0.5) : Math.abs(freeSpace);
            Handler h = new Handler();
            h.postDelayed(() -> scrollPhotosTo(xPos), 100);
        }
    }

    private boolean canDrag() {
        return true;
    }

    private void onPhotoSaved(String photo) throws Exception {
        savePhotos();
    }

    /**
     * Tips are offered only when the award view has tips, an order exists, the order does not
     * block tips and the client info allows them; it is checked only during construction.
     */
    private boolean isAwardAvailable() {
        if (awardView == null || awardView.getTips() == null) {
            return false;
        }
        
        Order order = OrderManager.getInstance().getOrder();
        if (order == null) {
            return false;
        }
        
        // Проверяем настройку tipsBlocked для конкретного заказа
        if (order.isTipsBlocked()) {
            return false;
        }
        
        // Проверяем общую настройку tipsEnabled из ClientInfo
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isTipsEnabled();
    }

    /**
     * The success string resource id is passed through onAgreementError to the listener's
     * onAgreementChanged before the screen is closed.
     */
    private void onFeedbackSent(List ignored) throws Exception {
        setActionEnabled(true);
        hideSendProgress();

        onAgreementError(R.string.finish_order_send_feedback_success);

        if (listener != null) {
            listener.onFinished();
        }
    }

    /**
     * Requirements mode sends the selected requirement list with the rating and raw comment; tag
     * mode sends the rating with a comment text that has the chosen tags appended.
     */
    private void submitFeedback() {
        if (OrderManager.getInstance().isRequirementsFeedbackEnabled()) {
            submitFeedbackSync();
        } else {
            submitFeedbackAsync();
        }
    }

    /**
     * Writes crewType onto the order's crew and sets that crew back on the order; nothing happens
     * without an order or crew.
     */
    private void saveCrewType() {
        Crew crew = getAvailableCrew();

        if (crew != null) {
            crew.setFavouriteKind(crewType);

            Order order = OrderManager.getInstance().getOrder();

            if (order != null) {
                order.setCrew(crew);
            }
        }
    }

    /**
     * Error path of the photo retry. Inputs come back on, photos already sent are shown disabled,
     * and the dialog offers another retry.
     */
    private void onFeedbackError(Throwable error) throws Exception {
        setActionEnabled(true);
        hideSendProgress();
        AppLogger.getInstance().logException(error);
        showSendErrorDialog();

        filesAdapter.setDisabledFiles(sentPhotos);
        reloadPhotos(new ArrayList<>());
    }

    /**
     * In read-only mode only unsent photos can be sent; otherwise the crew kind, analytics and the
     * feedback request follow, and photos upload only after the request succeeds.
     */
    private void submitFeedbackSync() {
        setActionEnabled(false);
        showSendProgress();

        if (readOnly) {
            if (hasUnsentPhotos()) {
                sendPendingPhotos();
                return;
            } else if (listener != null) {
                listener.onFinished();
            }
            return;
        }

        if (getAvailableCrew() != null) {
            getAvailableCrew().setFavouriteKind(crewType);
        }

        if (crewType.equals("black")) {
            AddressSource.getInstance().trackAddToBlackList();
            trackAddBlackList();
        }

        if (crewType.equals("favourite")) {
            AddressSource.getInstance().trackAddToFavorites();
            trackAddDriverToFavorite();
        }

        trackRatingChange();
        trackFeedbackChange();
        trackFeedbackComment();

        AddressSource.getInstance().trackRating(rating);

        PhotoSelectionProvider provider = PhotoSelectionProvider.getInstance();
        // Cleared so this send uploads every selected photo again from the start, and the cleared
        // state is then saved.
        sentPhotos.clear();

        savePhotos();

        // getFeedbackRequest may resolve to true without a network call. A false result becomes a
        // "feedback_error" failure, and readOnly is switched on once the server accepts, so later
        // retries only resend photos.
        Disposable disposable = getFeedbackRequest()
                .flatMap(result -> buildFeedbackRequestWithPhotos(provider, result))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> onFeedbackSaved(result),
                        throwable -> onFeedbackSaveError(throwable));

        disposables.add(disposable);
    }

    /**
     * Builds adapter items for tag choices; nulls are skipped and a null list gives null, which
     * clears the adapter.
     */
    private List<FinishOrderChoiceAdapter.ChoiceItem> buildFeedbackItems(List<FeedbackChoice> feedback) {
        if (feedback == null) {
            return null;
        }

        final List<FeedbackChoice> savedChoices = OrderManager.getInstance().getFeedbackChoices(false);
        final List<FinishOrderChoiceAdapter.ChoiceItem> items = new ArrayList<>();

        for (FeedbackChoice item : feedback) {
            if (item == null) {
                continue;
            }

            final FinishOrderChoiceAdapter.ChoiceItem choiceItem = new FinishOrderChoiceAdapter.ChoiceItem(
                    getChoiceIcon(item.getTitleRes()),
                    item.getTitleRes());

            // && binds tighter than ||, so an item is checked when OrderManager's stored choices
            // contain it or its own selected flag is set.
            boolean isChecked = savedChoices != null && savedChoices.contains(item) || item.isSelected();

            choiceItem.setSelected(isChecked);
            items.add(choiceItem);
        }

        return items;
    }

    /**
     * Requirement items are rebuilt from the given objects' selected flags; the middle-rating look
     * is turned on only for 3 stars.
     */
    private void refreshRequirementChoices(List requirements) {
        if (choiceAdapter != null) {
            choiceAdapter.setMiddleRating(rating == 3);
            choiceAdapter.setItems(buildRequirementItems(requirements));
            choiceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same flow as submitFeedbackSync, but the request is OrderManager.sendFeedback with the
     * composed comment text, and sentPhotos is not cleared first.
     */
    private void submitFeedbackAsync() {
        setActionEnabled(false);
        showSendProgress();

        if (readOnly) {
            if (hasUnsentPhotos()) {
                sendPendingPhotos();
                return;
            } else if (listener != null) {
                listener.onFinished();
            }
            return;
        }

        if (getAvailableCrew() != null) {
            getAvailableCrew().setFavouriteKind(crewType);
        }

        if (crewType.equals("black")) {
            AddressSource.getInstance().trackAddToBlackList();
            trackAddBlackList();
        }

        if (crewType.equals("favourite")) {
            AddressSource.getInstance().trackAddToFavorites();
            trackAddDriverToFavorite();
        }

        trackRatingChange();
        trackFeedbackChange();
        trackFeedbackComment();

        AddressSource.getInstance().trackRating(rating);

        PhotoSelectionProvider provider = PhotoSelectionProvider.getInstance();
        OrderManager orderManager = OrderManager.getInstance();

        savePhotos();

        Disposable disposable = orderManager.sendFeedback(rating, getCommentText())
                .flatMap(result -> buildFeedbackRequestWithPhotosAsync(provider, result))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> onFeedbackSavedAsync(result),
                        throwable -> onFeedbackSaveErrorAsync(throwable));

        disposables.add(disposable);
    }

    /**
     * Each non-null requirement becomes an item with its feedback image and name, checked from
     * isSelectedFeedback; a null list gives null.
     */
    private List<FinishOrderChoiceAdapter.ChoiceItem> buildRequirementItems(List<Requirement> requirements) {
        if (requirements != null) {
            final List<FinishOrderChoiceAdapter.ChoiceItem> items = new ArrayList<>();

            for (Requirement item : requirements) {
                if (item != null) {
                    FinishOrderChoiceAdapter.ChoiceItem choiceItem = new FinishOrderChoiceAdapter.ChoiceItem(Requirement.getImageForFeedback(item), item.getName());

                    choiceItem.setSelected(item.isSelectedFeedback());
                    items.add(choiceItem);
                }
            }

            return items;
        }

        return null;
    }

    private void refreshFeedbackChoices(List feedback) {
        if (choiceAdapter != null) {
            choiceAdapter.setMiddleRating(rating == 3);
            choiceAdapter.setItems(buildFeedbackItems(feedback));
            choiceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The path goes into sentPhotos only after it is processed without an error, so a failed
     * upload is tried again on retry. photoNumber only moves on after a successful upload, so a retry reuses
     * the same number. Example: two photos sent gives numbers 1 and 2, and the next one is 3.
     */
    private String uploadPhoto(String photo) throws IOException {
        boolean uploaded;

        Order order = OrderManager.getInstance().getOrder();
        PhotoSelectionProvider provider = PhotoSelectionProvider.getInstance();
        double maxSize = provider.getMaxFileSize();
        double photoSize = provider.getFileSize(photo);

        Bitmap bitmap;

        // Files at or above the provider's size limit are decoded scaled down, the rest at full
        // size.
        if (photoSize < maxSize) {
            bitmap = provider.decodeFile(photo);
        } else {
            bitmap = provider.decodeScaledFile(photo);
        }

        String newPhoto = null;

        if (bitmap != null) {
            newPhoto = PhotoSelectionProvider.getInstance().encodeBitmap(bitmap);
            // The bitmap is recycled as soon as it is encoded, so it must not be used after this
            // line.
            bitmap.recycle();
        }

        // When decoding or encoding yields nothing, no upload is attempted and no exception is
        // thrown, so the path is still recorded as sent below.
        if (newPhoto != null && !newPhoto.isEmpty()) {
            // Without an order the upload is sent with id 0.
            uploaded = OrderManager.getInstance().uploadFeedbackPhoto(photoNumber, newPhoto, order != null ? order.getId() : 0L);

            if (uploaded) {
                photoNumber++;
            } else {
                throw new IOException("feedback_photo_error");
            }
        }

        if (!sentPhotos.contains(photo)) {
            sentPhotos.add(photo);
        }

        return photo;
    }

    /**
     * Simulates a tap on the comment link, which runs onCommentClicked and so does nothing in
     * read-only mode.
     */
    private void clickActionButton() {
        commentLink.getClickable().performClick();
    }

    /**
     * Shows the done text, accent colour and tinted done icon for a favourite crew, otherwise the
     * add text and plain icon; icons get fixed bounds from sizeDrawable because
     * setCompoundDrawables needs them.
     */
    private void updateFavoriteButton() {
        if (crewType.equals("favourite")) {
            universalButton.setText(R.string.finish_order_add_crew_button_positive_done_text);
            universalButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));

            Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.ic_favorite_list_done, R.color.favorite_heart_color);

            if (icon != null) {
                icon = sizeDrawable(icon);
                universalButton.setCompoundDrawables(null, icon, null, null);
            }
        } else {
            Drawable icon = BitmapUtils.getDrawable(R.drawable.ic_favorite_list);

            if (icon != null) {
                icon = sizeDrawable(icon);
                universalButton.setCompoundDrawables(null, icon, null, null);
            }

            universalButton.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
            universalButton.setText(R.string.finish_order_add_crew_button_positive_text);
        }
    }

    private static void hideView(View view) {
        view.setVisibility(GONE);
    }

    /**
     * Black-list version of the same button update, without tinting.
     */
    private void updateBlackButton() {
        if (crewType.equals("black")) {
            universalButton.setText(R.string.finish_order_add_crew_button_negative_done_text);
            universalButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));

            Drawable icon = BitmapUtils.getDrawable(R.drawable.ic_black_list_done);

            if (icon != null) {
                icon = sizeDrawable(icon);
                universalButton.setCompoundDrawables(null, icon, null, null);
            }
        } else {
            Drawable icon = BitmapUtils.getDrawable(R.drawable.ic_black_list);

            if (icon != null) {
                icon = sizeDrawable(icon);
                universalButton.setCompoundDrawables(null, icon, null, null);
            }

            universalButton.setText(R.string.finish_order_add_crew_button_negative_text);
            universalButton.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
        }
    }

    /**
     * Maps the eight choice title resources to their icons; any other title gets 0.
     */
    private int getChoiceIcon(int titleRes) {
        switch (titleRes) {
            case R.string.finish_order_choice_0_good_msg:
                return R.drawable.ic_good_driving;
            case R.string.finish_order_choice_0_bad_msg:
                return R.drawable.ic_bad_driving;
            case R.string.finish_order_choice_1_good_msg:
                return R.drawable.ic_good_driver;
            case R.string.finish_order_choice_1_bad_msg:
                return R.drawable.ic_bad_driver;
            case R.string.finish_order_choice_2_good_msg:
                return R.drawable.ic_good_salon;
            case R.string.finish_order_choice_2_bad_msg:
                return R.drawable.ic_bad_salon;
            case R.string.finish_order_choice_3_good_msg:
                return R.drawable.ic_good_music;
            case R.string.finish_order_choice_3_bad_msg:
                return R.drawable.ic_bad_music;
            default:
                return 0;
        }
    }

    /**
     * Scrolls the choice list, not the photo list, horizontally by the given number of pixels.
     */
    private void scrollPhotosTo(int position) {
        choiceRecycler.smoothScrollBy(position, 0);
    }

    /**
     * Appends CommentInputFilter after the field's existing filters instead of replacing them, so
     * filters set in the layout stay in force.
     */
    private void addInputFilter() {
        List<InputFilter> editTextFilters = new ArrayList<>(Arrays.asList(commentEdit.getFilters()));
        InputFilter commentFilter = new CommentInputFilter();

        editTextFilters.add(commentFilter);

        InputFilter[] newFilters = new InputFilter[editTextFilters.size()];
        editTextFilters.toArray(newFilters);
        commentEdit.setFilters(newFilters);
    }

    /**
     * Reverse of the title text used in getCommentText: each localized title has its newlines
     * replaced by spaces before comparing, so a stored tag line matches it exactly. Unknown text
     * gives 0.
     */
    private int getChoiceResId(String choice) {
        if (getContext().getString(R.string.finish_order_choice_0_good_msg).replaceAll("\\n", " ").equals(choice)) {
            return R.string.finish_order_choice_0_good_msg;
        } else if (getContext().getString(R.string.finish_order_choice_1_good_msg).replaceAll("\\n", " ").equals(choice)) {
            return R.string.finish_order_choice_1_good_msg;
        } else if (getContext().getString(R.string.finish_order_choice_2_good_msg).replaceAll("\\n", " ").equals(choice)) {
            return R.string.finish_order_choice_2_good_msg;
        } else if (getContext().getString(R.string.finish_order_choice_3_good_msg).replaceAll("\\n", " ").equals(choice)) {
            return R.string.finish_order_choice_3_good_msg;
        } else if (getContext().getString(R.string.finish_order_choice_0_bad_msg).replaceAll("\\n", " ").equals(choice)) {
            return R.string.finish_order_choice_0_bad_msg;
        } else if (getContext().getString(R.string.finish_order_choice_1_bad_msg).replaceAll("\\n", " ").equals(choice)) {
            return R.string.finish_order_choice_1_bad_msg;
        } else if (getContext().getString(R.string.finish_order_choice_2_bad_msg).replaceAll("\\n", " ").equals(choice)) {
            return R.string.finish_order_choice_2_bad_msg;
        } else if (getContext().getString(R.string.finish_order_choice_3_bad_msg).replaceAll("\\n", " ").equals(choice)) {
            return R.string.finish_order_choice_3_bad_msg;
        } else {
            return 0;
        }
    }

    private void onPhotoUploaded(String photo) throws Exception {
        savePhotos();
    }

    /**
     * Horizontal list stacked from the end and scrolled to the newest photo; the adapter reports
     * removals back through this view's file callbacks.
     */
    private void setupPhotosList() {
        List<Pair<String, String>> items = getFilesAdapterData();

        filesAdapter = new SelectedFileAdapter();
        filesAdapter.setItems(items);

        selectedPhotosRecycler.setAdapter(filesAdapter);

        LinearLayoutManager linearLayoutManager =
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        linearLayoutManager.setStackFromEnd(true);
        selectedPhotosRecycler.setLayoutManager(linearLayoutManager);
        filesAdapter.setListener(this);
        filesAdapter.notifyDataSetChanged();

        selectedPhotosRecycler.scrollToPosition(items.size() - 1);
    }

    /**
     * Null when dragging is off or the statistics view is missing; otherwise the start position is
     * TOP or BOTTOM from the statistics view's current state.
     */
    private DragHelper.DragParams buildDragParams(MotionEvent event) {
        DragHelper.DragParams params = null;

        if (OrderManager.getInstance().isStatisticsDraggable() && statisticsView != null) {
            params = new DragHelper.DragParams(event,
                    statisticsView.getDraggableTop(),
                    statisticsView.getMinSize(),
                    statisticsView.getMaxSize(),
                    statisticsView.getDetailView(),
                    statisticsView.getDraggableView(),
                    statisticsBackground,
                    statisticsView.isTopPosition() ? DragHelper.Position.TOP_POSITION : DragHelper.Position.BOTTOM_POSITION);
        }

        return params;
    }

    /**
     * After the feedback request, true switches to read-only mode and uploads every selected image
     * in turn, saving the lists after each one; false fails with "feedback_error".
     */
    private org.reactivestreams.Publisher<List<String>> buildFeedbackRequestWithPhotos(PhotoSelectionProvider provider, Boolean result) throws Exception {
        if (result) {
            readOnly = true;

            return Flowable.fromIterable(provider.getSelectedImages())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .map(photo -> uploadPhoto(photo))
                    .doOnNext(photo -> onPhotoUploaded(photo))
                    .toList()
                    .toFlowable();
        } else {
            return Flowable.error(new Exception("feedback_error"));
        }
    }

    /**
     * Bounds run from (0, small margin) to (width, 1.3 × width); for example width 24 and margin 8
     * give (0, 8, 24, 31).
     */
    private Drawable sizeDrawable(Drawable drawable) {
        if (drawable != null) {
            int drawableWidth = (int) getResources().getDimension(R.dimen.extra_medium_margin);
            int drawableMargin = (int) getResources().getDimension(R.dimen.small_margin);

            drawable.setBounds(0, drawableMargin, drawableWidth, (int) (drawableWidth * 1.3));
        } else {
            return null;
        }

        return drawable;
    }

    /**
     * 0–2 stars use getReadOnlyStops, 3 uses getPrecomputedStops, 4–5 use
     * getFeedbackChoicesReadOnly, and any other value gives null.
     */
    private List<FeedbackChoice> getFeedbackChoices(int rating) {
        List<FeedbackChoice> choices;

        switch (rating) {
            case 0:
            case 1:
            case 2:
                choices = OrderManager.getInstance().getReadOnlyStops();
                break;
            case 3:
                choices = OrderManager.getInstance().getPrecomputedStops();
                break;
            case 4:
            case 5:
                choices = OrderManager.getInstance().getFeedbackChoicesReadOnly();
                break;
            default:
                choices = null;
                break;
        }

        return choices;
    }

    /**
     * A full success clears sentPhotos, so the next send starts with no photo marked as sent.
     */
    private void onFeedbackSaved(List ignored) throws Exception {
        sentPhotos.clear();
        setActionEnabled(true);
        hideSendProgress();

        onAgreementError(R.string.finish_order_send_feedback_success);

        if (listener != null) {
            listener.onFinished();
        }
    }

    private void setupRatingTouch() {
        ratingBar.setOnTouchListener((v, event) -> onRatingTouch(v, event));
    }

    /**
     * Requirements of the order's crew type, or of the default type without an order, kept only
     * when they apply to this rating; the result is never null.
     */
    private List<Requirement> getRequirementsForRating(int rating) {
        Order order = OrderManager.getInstance().getOrder();
        CrewType crewType
                = order != null
                ? UserSession.getInstance().getCrewType(order.getCrewGroupId())
                : UserSession.getInstance().getDefaultCrewType();

        List<Requirement> requirements = RequirementsProvider.getInstance().getRequirements(crewType);

        if (requirements == null) {
            return new ArrayList<>();
        }

        List<Requirement> result = new ArrayList<>();
        Requirement.Rating feedbackRating = Requirement.Rating.fromInteger(rating);

        for (Requirement requirement : requirements) {
            if (requirement != null && requirement.isUseAttrForRating(feedbackRating)) {
                result.add(requirement);
            }
        }

        return result;
    }

    /**
     * Like the retry error path, but it also shows the photo controls again when photo attachment
     * is enabled.
     */
    private void onFeedbackSaveError(Throwable error) throws Exception {
        setActionEnabled(true);
        hideSendProgress();
        AppLogger.getInstance().logException(error);
        showSendErrorDialog();

        filesAdapter.setDisabledFiles(sentPhotos);
        reloadPhotos(new ArrayList<>());

        showPhotosIfAllowed();
    }

    private void setRatingSelectedDrawable() {
        ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(getContext(), R.drawable.selected_rating_bar));
    }

    /**
     * Returns the selected photos not in exclude. A null or empty exclude gives an empty list, not
     * all photos. Example: selected [a, b, c] and exclude [a] → [b, c].
     */
    private List<String> filterNewPhotos(List<String> exclude) {
        List<String> result = new ArrayList<>();
        List<String> photos = PhotoSelectionProvider.getInstance().getSelectedImages();

        if (exclude == null || exclude.isEmpty() || photos == null || photos.isEmpty()) {
            return result;
        }

        for (String photo : photos) {
            if (photo != null && !photo.isEmpty() && !exclude.contains(photo)) {
                result.add(photo);
            }
        }

        return result;
    }

    private void onPhotoSavedAsync(String photo) throws Exception {
        savePhotos();
    }

    /**
     * With a positive tips amount, the string from PaymentManager.getPaymentToken is used as the
     * format pattern for the amount; otherwise the subtitle is cleared.
     */
    private void updateTipsSubtitle() {
        double tipsAmount = getTipsAmount();

        if (awardView != null) {
            if (tipsAmount > 0) {
                String tipsText = PaymentManager.getInstance().getPaymentToken();

                awardLink.setSubtitle(String.format(tipsText, tipsAmount));
            } else {
                awardLink.setSubtitle(null);
            }
        }
    }

    private void hidePhotoViews() {
        addPhotoText.setVisibility(GONE);
        selectedPhotosRecycler.setVisibility(GONE);
    }

    /**
     * Twin of buildFeedbackRequestWithPhotos for the sendFeedback path.
     */
    private org.reactivestreams.Publisher<List<String>> buildFeedbackRequestWithPhotosAsync(PhotoSelectionProvider provider, Boolean feedbackSent) throws Exception {
        if (feedbackSent) {
            readOnly = true;

            return Flowable.fromIterable(provider.getSelectedImages())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .map(photo -> uploadPhoto(photo))
                    .doOnNext(photo -> onPhotoSavedAsync(photo))
                    .toList()
                    .toFlowable();
        } else {
            return Flowable.error(new Exception("feedback_error"));
        }
    }

    private void setRatingUnselectedDrawable() {
        ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(getContext(), R.drawable.unselected_rating_bar));
    }

    private void hideSendProgress() {
        sendBackground.setVisibility(GONE);
        sendProgress.setVisibility(GONE);
        sendTitle.setVisibility(GONE);
        sendMessage.setVisibility(GONE);
    }

    /**
     * Async twin of onFeedbackSaved.
     */
    private void onFeedbackSavedAsync(List ignored) throws Exception {
        sentPhotos.clear();
        setActionEnabled(true);
        hideSendProgress();

        onAgreementError(R.string.finish_order_send_feedback_success);

        if (listener != null) {
            listener.onFinished();
        }
    }

    private void trackPaymentOptions() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (paymentOptions != null) {
            AddressSource.getInstance().trackPaymentOptions(paymentOptions.getOptions());
        }
    }

    /**
     * Order matters. findViews must run first because every later step uses the fields; the choice
     * and photo adapters and both view lists must exist before showFinishScreen and
     * loadFeedbackState use them.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_activity_completion_view, this, true);

        ratingTouched = false;

        findViews();
        setupAddPhotoInit();
        setupTopBar();
        initChoiceRecycler();
        setRatingUnselectedDrawable();
        initCrewType();
        setupCommentLink();
        setupAwardView();
        setupRatingTouch();
        setupScrollables();
        setupBlockedViews();
        showFinishScreen();
        setupAwardListener();
        setupBackgroundTouch();
        updateTipsSubtitle();
        setupCommentWatcher();
        setupAddPhotoButton();
        setupPhotosList();
        setupDraggableTouch();
        setupStatisticsTouch();
        initTransitions();
        setupStatisticsClick();
        loadFeedbackState();
        addInputFilter();
    }

    /**
     * Async twin of onFeedbackSaveError.
     */
    private void onFeedbackSaveErrorAsync(Throwable error) throws Exception {
        setActionEnabled(true);
        hideSendProgress();
        AppLogger.getInstance().logException(error);
        showSendErrorDialog();

        filesAdapter.setDisabledFiles(sentPhotos);
        reloadPhotos(new ArrayList<>());

        showPhotosIfAllowed();
    }

    /**
     * Only shows the controls; it never hides them, so hiding is left to hidePhotoViews.
     */
    private void showPhotosIfAllowed() {
        boolean isPrepaidComplete = OrderManager.getInstance().isPhotoAttachmentEnabled();

        if (isPrepaidComplete) {
            addPhotoText.setVisibility(VISIBLE);
            selectedPhotosRecycler.setVisibility(VISIBLE);
        }
    }

    private void setupAddPhotoButton() {
        addPhotoText.setText(R.string.order_statistics_add_photo);
        addPhotoText.setOnClickListener(this::addPhoto);
    }

    /**
     * Returning false lets the RatingBar handle the touch. Press switches to the selected
     * drawable, release keeps it unless the bar reads 0, other actions pass through unchanged, and
     * in read-only mode every touch is consumed.
     */
    private boolean onRatingTouch(View view, MotionEvent event) {
        if (!readOnly) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (ratingBar.getRating() == 0) {
                    setRatingUnselectedDrawable();

                    return false;
                }
            } else if (event.getAction() != MotionEvent.ACTION_DOWN) {
                return false;
            }

            setRatingSelectedDrawable();
        } else {
            return true;
        }

        return false;
    }

    /**
     * Skipped when the context is not an AppCompatActivity; yes toggles the black list, no leaves
     * everything as it was.
     */
    private void showBlackListDialog() {
        if (getContext() instanceof AppCompatActivity) {
            new AlertDialogs.AlertDialogBuilder((AppCompatActivity) getContext())
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.add_driver_to_black_dialog_message)
                    .setPositiveButton(R.string.app_yes, this::toggleBlackList)
                    .setNegativeButton(R.string.app_no, null)
                    .setCancelable(true)
                    .show(AlertDialogs.AlertDialogBuilder.getDefaultDismissListener());
        }
    }

    private Crew getAvailableCrew() {
        Order order = OrderManager.getInstance().getOrder();
        return (order != null) ? order.getCrew() : null;
    }

    /**
     * A rejected agreement does nothing, so the flow simply stops there.
     */
    private CardAgreementDialog.ConfirmDialogListener getCardAgreementDialogListener() {
        return new CardAgreementDialog.ConfirmDialogListener() {
            @Override
            public void onAuthorizationRequested(String authPath) {
                if (listener != null) {
                    listener.onCardSelected(authPath);
                }
            }

            @Override
            public void onAgreementChanged(int paymentType) {
                onAgreementError(paymentType);
            }

            @Override
            public void onAgreementRejected() {
            }
        };
    }

    /**
     * Builds the comment sent in tag mode: the typed text, two line separators, then the selected
     * choice titles (newlines turned into spaces) joined by the separator. Example with separator
     * "\n": comment "Late" with titles A and B gives "Late\n\nA\nB"; with no comment it is "A\nB".
     * loadFeedbackState parses this layout back.
     */
    private String getCommentText() {
        String separator = System.getProperty("line.separator");

        String text = "";

        if (commentText != null && !commentText.isEmpty()) {
            text += commentText;

            if (separator != null && !separator.isEmpty()) {
                text += separator;
                text += separator;
            }
        }

        List<FeedbackChoice> feedbacks = OrderManager.getInstance().getFeedbackChoices(false);
        List<String> choicesList = new ArrayList<>();

        if (feedbacks != null && !feedbacks.isEmpty()) {
            for (FeedbackChoice item : feedbacks) {
                if (item != null && item.isSelected()) {
                    choicesList.add(getContext().getString(item.getTitleRes()).replaceAll("\\n", " "));
                }
            }
        }

        if (!choicesList.isEmpty()) {
            String sep = separator != null ? separator : "\n";
            text += TextUtils.join(sep, choicesList);
        }

        return text;
    }

    /**
     * An order that already has feedback, or read-only mode, gives an immediate true so only
     * photos are sent; otherwise the requirement request is built with the raw comment and
     * crewType, using order id 0 without an order.
     */
    private Flowable<Boolean> getFeedbackRequest() {
        Order order = OrderManager.getInstance().getOrder();
        Flowable<Boolean> result;

        if (readOnly || (order != null && order.getFeedback() != null)) {
            result = Flowable.just(Boolean.TRUE);
        } else {
            OrderManager orderManager = OrderManager.getInstance();

            result = orderManager.createFeedbackRequest(orderManager.getRequirementsList(false), rating, commentText,
                    order != null ? order.getId() : 0L, crewType);
        }

        return result;
    }

    /**
     * Pairs stub and file path by index; lists of different sizes give an empty list, and pairs
     * with an empty part are skipped.
     */
    private List<Pair<String, String>> getFilesAdapterData() {
        List<String> uriList = PhotoSelectionProvider.getInstance().getSelectedImagesStubs();
        List<String> filesList = PhotoSelectionProvider.getInstance().getSelectedImages();
        List<Pair<String, String>> resultList = new ArrayList<>();

        if (uriList == null || filesList == null || uriList.size() != filesList.size()) {
            return resultList;
        }

        for (int i = 0, size = filesList.size(); i < size; i++) {
            String uri = uriList.get(i);
            String file = filesList.get(i);

            if (uri != null && !uri.isEmpty() && file != null && !file.isEmpty()) {
                resultList.add(new Pair<>(uri, file));
            }
        }

        return resultList;
    }

    /**
     * Non-empty selected paths not yet in sentPhotos, in selection order.
     */
    private List<String> getImagesListToRepeat() {
        List<String> toSaveImages = PhotoSelectionProvider.getInstance().getSelectedImages();
        List<String> imagesToRepeat = new ArrayList<>();

        if (toSaveImages == null || toSaveImages.isEmpty()) {
            return imagesToRepeat;
        }

        for (String photo : toSaveImages) {
            if (photo != null && !photo.isEmpty()) {
                if (!sentPhotos.contains(photo)) {
                    imagesToRepeat.add(photo);
                }
            }
        }

        return imagesToRepeat;
    }

    private void setupAwardListener() {
        awardView.setListener(this);
        awardView.setListElementsClickable(true);
    }

    private void setupCommentLink() {
        commentLink.setTitle(R.string.order_comment_title);
        commentLink.setSubtitle(null);
        commentLink.setIcon(BitmapUtils.getDrawable(R.drawable.ic_user_comment));
        commentLink.getClickable().setOnClickListener(this::onCommentClicked);
    }

    /**
     * Restores alpha after the fade so a later plain VISIBLE shows the view opaque.
     */
    private static void hideAndResetAlpha(View view) {
        view.setVisibility(INVISIBLE);
        view.setAlpha(1f);
    }

    private void showWhiteListDialog() {
        if (getContext() instanceof AppCompatActivity) {
            new AlertDialogs.AlertDialogBuilder((AppCompatActivity) getContext())
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.add_driver_to_white_dialog_message)
                    .setPositiveButton(R.string.app_yes, this::toggleFavorite)
                    .setNegativeButton(R.string.app_no, null)
                    .setCancelable(true)
                    .show(AlertDialogs.AlertDialogBuilder.getDefaultDismissListener());
        }
    }

    /**
     * Defaults to "usual" and takes the crew's stored kind when the order has a crew.
     */
    private void initCrewType() {
        crewType = "usual";
        Crew crew = getAvailableCrew();

        if (crew != null) {
            crewType = crew.getFavouriteKind();
        }
    }

    private void hideCommentView(View view) {
        view.setVisibility(INVISIBLE);
        view.setAlpha(1f);
        commentEdit.setEnabled(false);
    }

    /**
     * Works only while no tips are recorded for the order. It fades out the finish and comment
     * views, fades in the award view, and switches the title and mode to AWARD only when that 200
     * ms fade ends.
     */
    private void showTipsScreen() {
        if (getTipsAmount() == 0) {

            if (statisticsView.isShown()) {
                for (final View view : scrollableViews) {
                    view.animate()
                            .alpha(0f)
                            .setDuration(200)
                            .withEndAction(() -> hideAndResetAlpha(view))
                            .start();
                }
            }

            if (commentEdit.isShown()) {
                for (final View view : commentHiddenViews) {
                    if (view != null) {
                        view.animate()
                                .alpha(0f)
                                .setDuration(200)
                                .withEndAction(() -> hideCommentView(view))
                                .start();
                    }
                }

                clearCommentFocus(commentEdit);
            }

            if (!awardView.isShown()) {
                awardView.setAlpha(0f);
                awardView.setVisibility(VISIBLE);

                awardView
                        .animate()
                        .alpha(1f)
                        .setDuration(200)
                        .withEndAction(this::showAwardScreen)
                        .start();

                trackTipsScreenEnter();

                awardView.setListElementsClickable(true);
            }
        }
    }

    /**
     * Also blocks rating changes while a send is running.
     */
    private void setActionEnabled(boolean enabled) {
        ratingBar.setEnabled(enabled);
        footerButton.setEnabled(enabled);
    }

    /**
     * Built with rating 0 at construction. In requirements mode the list shows the rating-0
     * requirements and is visible only if there are some; in tag mode it starts hidden until a
     * rating is chosen.
     */
    private void initChoiceRecycler() {
        choiceAdapter = new FinishOrderChoiceAdapter();

        final OrderManager orderManager = OrderManager.getInstance();

        boolean isEmpty;

        if (orderManager.isRequirementsFeedbackEnabled()) {
            final List<Requirement> requirements = getRequirementsForRating(rating);

            isEmpty = requirements.isEmpty();

            Handler handler = new Handler();
            handler.postDelayed(() -> saveChoices(orderManager, requirements), 500);

            choiceAdapter.setItems(buildRequirementItems(requirements));
        } else {
            choiceAdapter.setItems(buildFeedbackItems(orderManager.getPrecomputedStops()));
            isEmpty = true;
        }

        choiceRecycler.setAdapter(choiceAdapter);

        final LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        choiceRecycler.setLayoutManager(manager);
        choiceRecycler.setVisibility(isEmpty ? INVISIBLE : VISIBLE);
        choiceAdapter.setListener(position -> onChoiceClicked(orderManager, position));

        choiceRecycler.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // State 1 is RecyclerView's dragging state; only while dragging is the gesture
                // intercepted, and then only when recyclerBlocked is false.
                return rv.getScrollState() == 1 ? !recyclerBlocked : false;
            }
        });
    }

    /**
     * End of the award fade: sets the title, footer text and a cleared award progress, then marks
     * the mode as AWARD.
     */
    private void showAwardScreen() {
        topBar.setTitle(getContext().getString(R.string.award_screen_title));
        topBar.applyTitle();
        topBar.setVisibility(VISIBLE);
        topBar.setAlpha(1f);
        topBar.refreshViews();

        footerButton.setText(R.string.tips_bnt_title);
        resetAwardState();
        awardView.refreshViews();

        displayMode = DisplayMode.AWARD;
    }

    /**
     * Not cancelable, so the user must answer; the answers come back through
     * getCardAgreementDialogListener.
     */
    private void showCardAgreementDialog(String authPath) {
        CardAgreementDialog dialog = new CardAgreementDialog();

        dialog.setAuthorizationPath(authPath);
        dialog.setCancelable(false);
        dialog.setListener(getCardAgreementDialogListener());
        dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_AGREEMENT_DIALOG_TAG");
    }

    /**
     * Views faded out by the comment and award screens and back in by showFinishScreen; the award
     * link is included only if tips were available at construction.
     */
    private void setupScrollables() {
        final List<View> views = new ArrayList<>();
        views.add(findViewById(R.id.finish_order_scroll));
        views.add(statisticsView);
        if (isAwardAvailable()) {
            views.add(awardLink);
        }
        views.add(commentLink);

        scrollableViews = Collections.unmodifiableList(views);
    }

    private static void hideAndClear(View view) {
        view.setVisibility(INVISIBLE);
        view.setAlpha(1f);
    }

    /**
     * Fades the finish views out and the comment views in. The mode changes at once, but focus and
     * the keyboard arrive 500 ms later.
     */
    private void showCommentScreen() {
        if (statisticsView.isShown()) {
            for (final View view : scrollableViews) {
                view.animate()
                        .alpha(0f)
                        .setDuration(200)
                        .withEndAction(() -> hideAndClear(view))
                        .start();
            }
        }

        if (!commentEdit.isShown()) {
            for (View view : commentHiddenViews) {
                view.setAlpha(0f);
                view.setVisibility(VISIBLE);
                view.animate()
                        .alpha(1f)
                        .setDuration(200)
                        .start();
            }
        }

        footerButton.setText(R.string.fragment_referral_code_checked_button);

        commentEdit.setEnabled(true);
        topBar.setTitle(getContext().getString(R.string.order_comment_title));
        topBar.applyTitle();
        topBar.refreshViews();

        Handler h = new Handler();
        h.postDelayed(this::focusCommentInput, 500);

        displayMode = DisplayMode.COMMENT;
    }

    /**
     * The link is clickable only while no tips are recorded for the order; without tips available
     * it is removed from layout.
     */
    private void setupAwardView() {
        if (isAwardAvailable()) {
            awardLink.setTitle(R.string.finish_order_user_award_hint);
            awardLink.setSubtitle(null);
            awardLink.setIcon(BitmapUtils.getDrawable(R.drawable.ic_award));
            awardLink.setVisibility(VISIBLE);
            awardLink.getClickable().setOnClickListener(this::onTipsClicked);
            awardLink.setClickableState(getTipsAmount() == 0.0);
        } else {
            awardLink.setVisibility(GONE);
        }
    }

    /**
     * Puts the cursor after the existing text.
     */
    private void focusCommentInput() {
        showKeyboard(commentEdit);
        commentEdit.requestFocus();
        commentEdit.setSelection(commentEdit.getText().length());
    }

    /**
     * The comment field gives its focus up and the keyboard goes away.
     */
    private void clearCommentFocus(EditText editText) {
        editText.clearFocus();
        hideKeyboard(editText);
    }

    /**
     * The repeat button calls onRetryClicked, which resends only photos once feedback has been
     * accepted.
     */
    private void showSendErrorDialog() {
        new AlertDialogs.AlertDialogBuilder((AppCompatActivity) getContext())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.feedback_send_failure_msg)
                .setPositiveButton(R.string.chat_msg_send_error_repeat, this::onRetryClicked)
                .setNegativeButton(R.string.app_error_dialog_btn, null)
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.getDefaultDismissListener());
    }

    /**
     * Same as hideCommentView: hide, restore alpha and disable the field.
     */
    private void hideCommentField(View view) {
        view.setVisibility(INVISIBLE);
        view.setAlpha(1f);
        commentEdit.setEnabled(false);
    }

    /**
     * Visible until hideSendProgress runs from a success or error callback.
     */
    private void showSendProgress() {
        sendBackground.setVisibility(VISIBLE);

        sendTitle.setText(R.string.feedback_send_title);
        sendMessage.setText(R.string.feedback_send_msg);

        sendProgress.setVisibility(VISIBLE);
        sendTitle.setVisibility(VISIBLE);
        sendMessage.setVisibility(VISIBLE);
    }

    /**
     * Views shown only on the comment screen; the list cannot be modified later.
     */
    private void setupBlockedViews() {
        final List<View> entries = new ArrayList<View>() {
            {
                add(topBar);
                add(commentEdit);
            }
        };

        commentHiddenViews = Collections.unmodifiableList(entries);
    }

    private void hideAwardView() {
        awardView.setVisibility(GONE);
    }

    /**
     * Restores a submitted feedback and locks the screen. Tag mode parses the text built by
     * getCommentText: "Late\r\n\r\nA\r\nB" with separator "\n" loses its "\r"s, splits at the
     * blank line to give the comment "Late", and every line is then offered as a tag, where blanks
     * and non-titles match nothing. Text with a separator but no blank line is read only as tags.
     */
    private void loadFeedbackState() {
        final OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getOrder();

        if (order == null) {
            return;
        }

        final Feedback feedback = order.getFeedback();

        if (feedback == null) {
            return;
        }

        // Set before any restoring so the restored selections cannot be changed by touches.
        readOnly = true;
        rating = feedback.getRating();

        ratingBar.post(() -> applyFeedbackRating(feedback));

        // The crew button is disabled because readOnly is always true at this point.
        universalButton.setClickable(!readOnly);
        universalButton.setFocusable(!readOnly);
        universalButton.setEnabled(!readOnly);

        if (orderManager.isRequirementsFeedbackEnabled()) {
            commentText = feedback.getComment();

            if (commentText != null && !commentText.isEmpty()) {
                commentLink.setTitle(commentText);
            }

            restoreFeedbackSelection(feedback.getAttributes(), getRequirementsForRating(rating));
        } else {
            final String comment = feedback.getComment();

            if (comment != null && !comment.isEmpty()) {
                final String commentPure = comment.replaceAll("\\r", "");
                final String separator = System.getProperty("line.separator");

                if (separator != null) {
                    final int commentWithTagsIdx = commentPure.indexOf(separator + separator);

                    if (commentWithTagsIdx != -1) {
                        final String commentWithoutTags = commentPure.substring(0, commentWithTagsIdx);

                        if (!commentWithoutTags.isEmpty()) {
                            commentText = commentWithoutTags;
                            commentLink.setTitle(commentWithoutTags);
                        }

                        final String choices = commentPure.substring(commentWithTagsIdx + 1);

                        if (!choices.isEmpty()) {
                            final String[] tags = commentPure.split(separator);
                            restoreCommentTags(tags);
                        }
                    } else if (commentPure.indexOf(separator) != -1) {
                        final String[] tags = commentPure.split(separator);
                        restoreCommentTags(tags);
                    }
                }
            }
        }

        restorePhotos();
    }

    /**
     * Confirmation from showFavoriteDialog: keeps the favourite mark and saves it.
     */
    private void onFavoriteConfirmed() {
        crewType = "favourite";
        updateButtonsForRating();
        saveCrewType();
    }

    /**
     * The local crewType shadows the field and is read from the crew object, so the dialog depends
     * on the stored kind, not on unsaved toggles.
     */
    private void showFavoriteDialog() {
        final String crewType = getAvailableCrew() != null ? getAvailableCrew().getFavouriteKind() : "usual";

        if (!AppSettings.getInstance().isFavoriteCrewsEnabled() || !crewType.equals("favourite") || rating >= 5) {
            return;
        }

        new AlertDialogs.AlertDialogBuilder((AppCompatActivity) getContext())
                .setTitle(R.string.finish_order_rating_keep_in_favorites_dialog_title)
                .setMessage(R.string.finish_order_rating_keep_in_favorites_dialog_msg)
                .setPositiveButton(R.string.app_yes, this::onFavoriteConfirmed)
                .setNegativeButton(R.string.app_no, this::onFavoriteDeclined)
                .setCancelable(false)
                .show(null);
    }

    /**
     * Lets the in-progress overlay swallow touches.
     */
    private void setupBackgroundTouch() {
        inProgressBackground.setOnTouchListener(FinishOrderCompletionView::consumeTouch);
    }

    /**
     * A crew already marked "black" stays black; anything else becomes "usual" and is saved.
     */
    private void onFavoriteDeclined() {
        if (!"black".equals(crewType)) {
            crewType = "usual";
        }

        updateButtonsForRating();
        saveCrewType();
    }

    /**
     * DragHelper is attached to this view once; drag touches reach it through onDragTouch.
     */
    private void initTransitions() {
        dragAnimator = new DragHelper();
        dragAnimator.attach(this);
    }

    private void hideChoiceRecycler() {
        choiceRecycler.setVisibility(INVISIBLE);
    }

    /**
     * The back arrow returns to the finish screen, the same as confirming the comment but without
     * copying the field text.
     */
    private void setupTopBar() {
        topBar.setTitle(getContext().getString(R.string.order_comment_title));
        topBar.setClickListener(this::onBackClicked);
        topBar.setBackButtonVisible(true, false);
        topBar.setShouldShowTitle(true);
        topBar.setBackgroundType(BackgroundType.WHITE);
        topBar.setBackBackgroundType(BackgroundType.WHITE);
        topBar.refreshViews();
    }

    /**
     * Does nothing for an empty list.
     */
    private void scrollToLastPhoto(List<Pair<String, String>> items) {
        if (selectedPhotosRecycler != null) {
            if (items.size() >= 1) {
                selectedPhotosRecycler.smoothScrollToPosition(items.size() - 1);
            }
        }
    }

    /**
     * Hides the payment progress overlay and resets the award view's progress; each part is
     * null-checked.
     */
    private void resetAwardState() {
        if (inProgressBackground != null) {
            inProgressBackground.setVisibility(GONE);
        }

        if (transferProgress != null) {
            transferProgress.setVisibility(GONE);
        }

        if (awardView != null) {
            awardView.resetProgress();
        }
    }

    /**
     * Prepares the crew button: it starts hidden at scale 0 so animateVisibility can grow it, and
     * its taps go to onCrewTagClicked.
     */
    private void setupAddPhotoInit() {
        universalButton.setScaleX(0f);
        universalButton.setScaleY(0f);
        universalButton.setVisibility(GONE);
        universalButton.setOnClickListener(this::onCrewTagClicked);
    }

    /**
     * True when any non-null selected path is missing from sentPhotos.
     */
    private boolean hasUnsentPhotos() {
        List<String> images = PhotoSelectionProvider.getInstance().getSelectedImages();

        if (images != null && !images.isEmpty()) {
            for (String image : images) {
                if (image != null && !sentPhotos.contains(image)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The statistics listener is registered here so expand and collapse callbacks work from the
     * start.
     */
    private void findViews() {
        topBar = (TopBarView) findViewById(R.id.top_bar_view);
        statisticsView = (NewOrderStatisticsView) findViewById(R.id.finish_order_statistics);
        statisticsView.setListener(this);
        commentLink = (LinkToOtherOptionView) findViewById(R.id.finish_order_comment_link);
        awardLink = (LinkToOtherOptionView) findViewById(R.id.finish_order_award_link);
        choiceRecycler = (RecyclerView) findViewById(R.id.choice_recycler);
        ratingBar = (RatingBar) findViewById(R.id.finish_order_rating);
        ratingCommentText = (TextView) findViewById(R.id.finish_order_rating_comment);
        footerButton = (FooterButtonView) findViewById(R.id.finish_order_comment_and_button);
        commentEdit = (EditText) findViewById(R.id.order_comment);
        awardView = (AwardView) findViewById(R.id.finish_order_award_view);
        inProgressBackground = findViewById(R.id.transparent_in_progress_background);
        transferProgress = (ProgressBar) findViewById(R.id.transfer_in_progress);
        universalButton = (TextView) findViewById(R.id.universal_button);
        addPhotoText = (TextView) findViewById(R.id.order_statistics_add_photo);
        selectedPhotosRecycler = (RecyclerView) findViewById(R.id.order_statistics_selected_photos);
        statisticsBackground = findViewById(R.id.finish_order_statistics_background);
        sendProgress = (ProgressBar) findViewById(R.id.statistics_feedback_send_progress);
        sendTitle = (TextView) findViewById(R.id.statistics_feedback_send_title);
        sendMessage = (TextView) findViewById(R.id.statistics_feedback_send_msg);
        sendBackground = findViewById(R.id.statistics_feedback_send_background);
    }

    /**
     * True when any requirement in OrderManager's list is selected for feedback.
     */
    private boolean hasSelectedRequirements() {
        List<Requirement> requirements = OrderManager.getInstance().getRequirementsList(false);
        if (requirements == null || requirements.isEmpty()) {
            return false;
        }

        for (Requirement requirement : requirements) {
            if (requirement != null && requirement.isSelectedFeedback()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Applies a rating to the screen. Each band sets the star drawable, clears route points when
     * entering the band, scrolls the choices to the start and shows or hides the crew button; then
     * the choice list is rebuilt for the rating.
     */
    private void applyRatingValue(int rating) {
        currentRating = rating;

        OrderManager orderManager = OrderManager.getInstance();

        if (AppSettings.getInstance().isFavoriteCrewsEnabled() || AppSettings.getInstance().isBlackListEnabled()) {
            // The crew button's tag carries the rating to onCrewTagClicked; without either feature
            // the tag is never set.
            universalButton.setTag(rating);
        }

        switch (rating) {
            case 3: {
                setRatingSelectedDrawable();

                // Example: moving from 4 to 3 clears route points, a repeated 3 does not.
                if (previousRating != 3) {
                    orderManager.clearRoutePoints(false);
                }

                recyclerBlocked = true;
                choiceRecycler.smoothScrollToPosition(0);

                if (choiceRecycler.getVisibility() != VISIBLE) {
                    choiceRecycler.setAlpha(0f);
                    choiceRecycler.setVisibility(VISIBLE);
                    choiceRecycler.animate()
                            .alpha(1f)
                            .setDuration(200)
                            .start();
                }

                // No crew action is offered for 3 stars.
                if (AppSettings.getInstance().isFavoriteCrewsEnabled() || AppSettings.getInstance().isBlackListEnabled()) {
                    animateVisibility(universalButton, false);
                }

                layoutAnswerItems();
                showPhotosIfAllowed();
                break;
            }
            case 2:
            case 1: {
                setRatingSelectedDrawable();

                if (previousRating > 2) {
                    orderManager.clearRoutePoints(false);
                }

                recyclerBlocked = true;
                choiceRecycler.smoothScrollToPosition(0);

                if (choiceRecycler.getVisibility() != VISIBLE) {
                    choiceRecycler.setAlpha(0f);
                    choiceRecycler.setVisibility(VISIBLE);
                    choiceRecycler.animate()
                            .alpha(1f)
                            .setDuration(200)
                            .start();
                }

                // For 1–2 stars the button becomes a black-list button when that feature is on.
                if (!AppSettings.getInstance().isBlackListEnabled()) {
                    animateVisibility(universalButton, false);
                } else {
                    updateBlackButton();
                    animateVisibility(universalButton, true);
                }

                showPhotosIfAllowed();
                break;
            }
            case 0: {
                setRatingUnselectedDrawable();

                if (previousRating != 0) {
                    orderManager.clearRoutePoints(false);
                }

                recyclerBlocked = true;
                choiceRecycler.smoothScrollToPosition(0);

                // At 0 stars the list stays only in requirements mode with rating-0 requirements;
                // otherwise it fades out and ends INVISIBLE.
                if (!getRequirementsForRating(0).isEmpty() && orderManager.isRequirementsFeedbackEnabled()) {
                    if (choiceRecycler.getVisibility() != VISIBLE) {
                        choiceRecycler.setAlpha(0f);
                        choiceRecycler.setVisibility(VISIBLE);
                        choiceRecycler.animate()
                                .alpha(1f)
                                .setDuration(200)
                                .start();
                    }
                } else {
                    if (choiceRecycler.getVisibility() != INVISIBLE) {
                        choiceRecycler.setVisibility(VISIBLE);
                        choiceRecycler.animate()
                                .alpha(0f)
                                .setDuration(200)
                                .withEndAction(this::hideChoiceRecycler)
                                .start();
                    }
                }

                if (AppSettings.getInstance().isFavoriteCrewsEnabled() || AppSettings.getInstance().isBlackListEnabled()) {
                    animateVisibility(universalButton, false);
                }

                // Without rating-0 requirements, the chosen photos are dropped from the selection
                // as well as hidden.
                if (getRequirementsForRating(0).isEmpty()) {
                    hidePhotoViews();
                    PhotoSelectionProvider.getInstance().clearSelectedImages();
                }

                if (PhotoSelectionProvider.getInstance().getSelectedImages() == null || PhotoSelectionProvider.getInstance().getSelectedImages().isEmpty()) {
                    hidePhotoViews();
                } else {
                    showPhotosIfAllowed();
                }
                break;
            }
            case 4:
            case 5: {
                setRatingSelectedDrawable();

                if (previousRating < 4) {
                    orderManager.clearRoutePoints(false);
                }

                recyclerBlocked = true;
                choiceRecycler.smoothScrollToPosition(0);

                if (choiceRecycler.getVisibility() != VISIBLE) {
                    choiceRecycler.setAlpha(0f);
                    choiceRecycler.setVisibility(VISIBLE);
                    choiceRecycler.animate()
                            .alpha(1f)
                            .setDuration(200)
                            .start();
                }

                // For 4–5 stars the button becomes a favourites button when that feature is on.
                if (!AppSettings.getInstance().isFavoriteCrewsEnabled()) {
                    animateVisibility(universalButton, false);
                } else {
                    updateFavoriteButton();
                    animateVisibility(universalButton, true);
                }

                showPhotosIfAllowed();
                break;
            }
            default:
                break;
        }

        // In requirements mode the new rating's list also replaces OrderManager's requirement
        // list, so selections made for another rating are not kept.
        if (OrderManager.getInstance().isRequirementsFeedbackEnabled()) {
            List<Requirement> requirements = getRequirementsForRating(rating);
            choiceAdapter.setItems(buildRequirementItems(requirements));
            orderManager.setRequirements(requirements, false);
        } else {
            choiceAdapter.setItems(buildFeedbackItems(getFeedbackChoices(rating)));
        }

        // Updated last so each band's clear check above compares with the rating that was shown
        // before.
        previousRating = currentRating;
        choiceAdapter.setMiddleRating(rating == 3);
        choiceAdapter.notifyDataSetChanged();
    }

    /**
     * Example: 0 stars, empty comment, unchanged crew and nothing selected gives false; any single
     * one of these set gives true.
     */
    private boolean canSubmit() {
        return rating > 0 || commentText != null && !commentText.isEmpty() || isCrewTypeChanged() || hasSelectedRequirements();
    }

    /**
     * Until this runs, through updateView, the footer button has no click handler.
     */
    private void setupActionButton() {
        footerButton.setText(R.string.fragment_referral_code_checked_button);
        footerButton.setClickListener(this::onActionButtonClicked);
    }

    /**
     * Counted only with favourites enabled: a move between "usual" and "favourite", or any "black"
     * value. Example: stored "usual" and crewType "favourite" gives true; with favourites off it
     * is always false.
     */
    private boolean isCrewTypeChanged() {
        boolean res = false;
        if (AppSettings.getInstance().isFavoriteCrewsEnabled()) {
            String type;
            if (getAvailableCrew() != null) {
                type = getAvailableCrew().getFavouriteKind();
            } else {
                type = "usual";
            }
            if (type.equals("favourite") && crewType.equals("usual") ||
                    type.equals("usual") && crewType.equals("favourite") ||
                    crewType.equals("black")) {
                res = true;
            }
        }

        return res;
    }

    /**
     * Consumes every touch; with dragging disabled buildDragParams hands DragHelper null.
     */
    private boolean onDragTouch(View view, MotionEvent event) {
        if (canDrag() && event != null) {
            dragAnimator.handleTouch(buildDragParams(event));
        }

        return true;
    }

    /**
     * Re-dispatches touches on the statistics view to its draggable child so dragging works
     * anywhere on the panel.
     */
    private boolean forwardDragTouch(View view, MotionEvent event) {
        if (canDrag() && event != null) {
            statisticsView.getDraggableView().dispatchTouchEvent(event);
        }

        return true;
    }

    /**
     * True only for 1–3 stars when OrderManager requires a comment and none was entered.
     */
    private boolean shouldSendWithPhotos() {
        return rating <= 3 && rating > 0 && OrderManager.getInstance().isCommentRequired() &&
                TextUtils.isEmpty(commentText);
    }

    /**
     * Runs after the collapse animation so the detail view is reset before the collapsed state is
     * applied.
     */
    private void onDetailCollapsed() {
        AnimationTypes.resetView(statisticsView.getDetailView());
        onStatisticsCollapsed();
    }

    /**
     * Animates the detail height from its current value to the minimum while the background fades
     * from 1 to 0, both over 150 ms.
     */
    private void onStatisticsClick(View view) {
        PropertyAnimation detailCollapse = AnimationTypes.createAnimation(statisticsView.getDetailView(),
                AnimationTypes.AnimatedProperty.HEIGHT, statisticsView.getDetailView().getHeight(), statisticsView.getMinSize(), 150);
        detailCollapse.setOnEndListener(this::onDetailCollapsed);
        PropertyAnimation backgroundFade = AnimationTypes.createAnimation(statisticsBackground, AnimationTypes.AnimatedProperty.ALPHA, 1, 0, 150);
        detailCollapse.start();
        backgroundFade.start();
    }

    /**
     * The hint text is set only before the first detailed-rating touch, so calling this again
     * later keeps the rating message.
     */
    private void setupRatingListener() {
        if (!ratingTouched) {
            ratingCommentText.setText(R.string.finish_order_rating_comment);
        }

        RatingBar.OnRatingBarChangeListener listener;

        if (AppSettings.getInstance().isBlackListEnabled() || AppSettings.getInstance().isFavoriteCrewsEnabled()) {
            listener = (v, r, b) -> onDetailedRatingChanged(v, r, b);
        } else {
            listener = (v, r, b) -> onRatingChanged(v, r, b);
        }

        ratingBar.setOnRatingBarChangeListener(listener);
    }

    /**
     * 0–2 stars refresh the black-list button and 4–5 the favourites button; 3 changes neither.
     */
    private void updateButtonsForRating() {
        if (rating < 3) {
            updateBlackButton();
        } else if (rating >= 4) {
            updateFavoriteButton();
        }
    }

    private void trackAddBlackList() {
        AddressSource.getInstance().logEvent("on_add_driver_to_black_list", new Bundle());
    }

    // ======================================================================================
    // Public methods
    // --------------------------------------------------------------------------------------

    @Override
    public void updateView() {
        // Must be called before the footer button responds to taps.
        setupRatingListener();
        setupActionButton();
    }

    public void refreshAwardView() {
        if (awardView != null) {
            awardView.refresh();
        }
    }

    /**
     * Shows the dim background and logs only when dragging is enabled.
     */
    @Override
    public void onStatisticsExpanded() {
        if (OrderManager.getInstance().isStatisticsDraggable()) {
            statisticsBackground.setVisibility(VISIBLE);
            statisticsView.setCollapsed(false);
            trackStatisticsExpand();
        }
    }

    /**
     * Спрятать блок с деталями для чаевых.
     */
    public void hideAwardDetails() {
        if (awardView != null) {
            awardView.hideDetails();
        }
    }

    /**
     * Обработчик нажатия кнопки.
     *
     * @param view View.
     */
    public void onActionButtonClicked(View view) {
        trackPaymentOptions();

        // AWARD mode acts on the selected payment item: the id "google_pay" calls onGooglePay, a
        // card id calls onPaymentWithTipsAndCard and any other id onPaymentWithTips, each only
        // when the id matches UUID_PATTERN (except "google_pay"). With no item selected nothing is
        // paid.
        if (displayMode == DisplayMode.AWARD) {
            AwardView.PaymentItem paymentItem = awardView.getSelectedPaymentItem();

            if (paymentItem != null) {
                if (paymentItem.getId().equals("google_pay")) {
                    if (listener != null) {
                        listener.onGooglePay();
                    }
                } else if (paymentItem.isCard()) {
                    final String token = paymentItem.getId();

                    if (UUID_PATTERN.matcher(token).matches()) {
                        if (listener != null && awardView != null) {
                            listener.onPaymentWithTipsAndCard(awardView.getTipsValue(), paymentItem.getId());
                        }
                    }
                } else {
                    if (UUID_PATTERN.matcher(paymentItem.getId()).matches()) {
                        if (listener != null && awardView != null) {
                            listener.onPaymentWithTips(awardView.getTipsValue(), paymentItem.getId());
                        }
                    }
                }
            }
        } else if (displayMode != DisplayMode.FINISH) {
            commentText = commentEdit.getText().toString();
            showFinishScreen();
        } else {
            submitFinish();
        }

        // Logged for every mode, including taps that do nothing.
        AddressSource.getInstance().trackActionButtonClick();
    }

    /**
     * Clears the chosen tips and the link subtitle.
     */
    public void resetAwardLink() {
        if (awardView != null) {
            awardView.resetTips();
        }

        if (awardLink != null) {
            awardLink.setSubtitle(null);
        }
    }

    /**
     * Removes the selected photo at this index and notifies the adapter of the removal and of the
     * shifted tail. Example: removing index 1 of three gives notifyItemRemoved(1) and a range
     * starting at 1 with the two remaining stubs.
     */
    @Override
    public void onAddFile(int fileNum) {
        if (fileNum < PhotoSelectionProvider.getInstance().getSelectedImages().size()) {
            PhotoSelectionProvider.getInstance().removeSelectedImage(fileNum);
            List<String> items = PhotoSelectionProvider.getInstance().getSelectedImagesStubs();
            filesAdapter.setItems(getFilesAdapterData());
            filesAdapter.notifyItemRemoved(fileNum);
            filesAdapter.notifyItemRangeChanged(fileNum, items.size());
        }
    }

    /**
     * Forwards the value unchanged to the listener's onAgreementChanged.
     */
    @Override
    public void onAgreementError(int paymentType) {
        if (listener != null) {
            listener.onAgreementChanged(paymentType);
        }
    }

    @Override
    public void onCancelled() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * A missing path starts a card binding with an empty CardForGate, finished by onCardGateLoaded
     * or onCardGateError; a present path goes straight to the listener.
     */
    @Override
    public void onCardSelected(String authPath) {
        if (authPath == null || authPath.isEmpty()) {
            CardForGate card = new CardForGate("", "", "", "");

            Disposable disposable = PaymentManager.getInstance().createCardBinding(card)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(result -> onCardGateLoaded(result),
                            e -> onCardGateError(e));

            disposables.add(disposable);
        } else {
            if (listener != null) {
                listener.onCardSelected(authPath);
            }
        }
    }

    /**
     * Passes an existing, readable selected file to the listener with false; indexes past the end
     * and missing files are ignored.
     */
    @Override
    public void onRemoveFile(int fileNum) {
        List<String> files = PhotoSelectionProvider.getInstance().getSelectedImages();

        if (fileNum < files.size()) {
            String photo = files.get(fileNum);

            if (photo != null && !photo.isEmpty()) {
                File file = new File(photo);

                if (listener != null && file.exists() && file.canRead()) {
                    listener.onAddPhoto(photo, false);
                }
            }
        }
    }

    public double getAwardAmount() {
        return awardView != null ? awardView.getAwardAmount() : 0.0;
    }

    /**
     * Returns the first positive tip in the order's tips list whose requirement id matches the
     * crew type's tips requirement; failing that, OrderManager's amount for the order id; without
     * an order, 0.
     */
    public double getTipsAmount() {
        Order order = OrderManager.getInstance().getOrder();
        
        if (order != null) {
            int crewTypeId = order.getCrewGroupId();
            CrewType crewType = UserSession.getInstance().getCrewType(crewTypeId);
            Requirement tipsRequirement = RequirementsProvider.getInstance().getTipsRequirement(crewType);
            
            if (tipsRequirement != null) {
                List<TipsItem> tipsList = order.getTipsList();
                
                if (tipsList != null && !tipsList.isEmpty()) {
                    for (TipsItem tip : tipsList) {
                        if (tip != null && tip.getRequirementId() == tipsRequirement.getRequirementId() && 
                            tip.getAmount() != null && tip.getAmount() > 0) {
                            return tip.getAmount();
                        }
                    }
                }
            }
            
            return OrderManager.getInstance().getTipsAmountForOrder(order.getId());
        }
        
        return 0.0;
    }

    @Override
    public void onStatisticsCollapsed() {
        if (OrderManager.getInstance().isStatisticsDraggable()) {
            statisticsBackground.setVisibility(GONE);
            statisticsView.setCollapsed(true);
        }
    }

    /**
     * Fades the finish views back in when the statistics panel is not shown, with the award link
     * dimmed to 0.45 once tips exist, then hides the comment and award views, restores the footer
     * and sets the subtitle from getTipsTotal.
     */
    public void showFinishScreen() {
        if (!statisticsView.isShown()) {
            for (View view : scrollableViews) {
                if (view != null) {
                    int viewId = view.getId();
                    view.setAlpha(0f);
                    view.setVisibility(VISIBLE);

                    float alpha = 1.0f;

                    if (viewId == R.id.finish_order_award_link && getTipsAmount() != 0) {
                        alpha = 0.45f;
                    }

                    view
                            .animate()
                            .alpha(alpha)
                            .setDuration(200)
                            .start();
                }
            }

            clearCommentFocus(commentEdit);
        }

        if (commentEdit.isShown()) {
            for (final View view : commentHiddenViews) {
                if (view != null) {
                    view
                            .animate()
                            .alpha(0f)
                            .setDuration(200)
                            .withEndAction(() -> hideCommentField(view))
                            .start();
                }
            }

            clearCommentFocus(commentEdit);
        }

        if (awardView.isShown()) {
            awardView.setAlpha(0f);
            awardView.setVisibility(VISIBLE);

            awardView
                    .animate()
                    .alpha(0f)
                    .setDuration(200)
                    .withEndAction(this::hideAwardView)
                    .start();
        }

        // An empty comment shows the default link title.
        if (TextUtils.isEmpty(commentText)) {
            commentLink.setTitle(R.string.order_comment_title);
        } else {
            commentLink.setTitle(commentText);
        }

        footerButton.setEnabled(true);
        footerButton.setClickable(true);
        footerButton.setFocusable(true);
        footerButton.setText(R.string.fragment_referral_code_checked_button);
        awardView.resetProgress();

        if (awardView != null) {
            final double tipsTotal = OrderManager.getInstance().getTipsTotal();

            if (tipsTotal > 0) {
                final String tipsText = PaymentManager.getInstance().getPaymentToken();

                awardLink.setSubtitle(String.format(tipsText, tipsTotal));
            } else {
                awardLink.setSubtitle(null);
            }
        }

        displayMode = DisplayMode.FINISH;
    }

    /**
     * The listener's onDisplayStarted fires one second after attach. onDetachedFromWindow cancels
     * it if it has not run yet.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A new handler per attach; the one-second start notice is posted on it.
        handler = new Handler();
        pendingRunnable = () -> notifyStart();
        handler.postDelayed(pendingRunnable, 1000);
    }

    /**
     * clear disposes running requests and uploads but leaves the container usable, so a view
     * attached again can still send.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (disposables != null) {
            disposables.clear();
        }

        if (pendingRunnable != null && handler != null) {
            handler.removeCallbacks(pendingRunnable);

            pendingRunnable = null;
            handler = null;
        }

        super.onDetachedFromWindow();
    }

    /**
     * Shown fully only when the panel is not at its top position; otherwise it is transparent.
     */
    @Override
    public void updateStatisticsBackground() {
        if (OrderManager.getInstance().isStatisticsDraggable()) {
            statisticsBackground.setAlpha(statisticsView.isTopPosition() ? 0 : 1);
            statisticsBackground.setVisibility(VISIBLE);
        }
    }

    /**
     * Отобразить или убрать layout с прогрессом.
     *
     * @param inProgress Показывать или убрать прогрессбар.
     */
    public void setProgressVisible(boolean inProgress) {
        if (inProgressBackground != null) {
            inProgressBackground.setVisibility(inProgress ? VISIBLE : GONE);
        }

        if (transferProgress != null) {
            transferProgress.setVisibility(inProgress ? VISIBLE : GONE);
        }
    }

    /**
     * Отобразить что заврешилась отправка данных о чаевых.
     */
    public void showAwardComplete() {
        if (awardView != null) {
            awardView.showComplete();
            // The award link stays clickable only while no tips amount is recorded.
            awardLink.setClickableState(getTipsAmount() == 0.0);
        }

        if (footerButton != null) {
            footerButton.setText(R.string.fragment_referral_code_checked_button);
        }

        clearCommentFocus(commentEdit);

        // In this mode the next footer tap takes the COMMENT branch of onActionButtonClicked and
        // returns to the finish screen.
        displayMode = DisplayMode.AWARD_COMPLETE;
    }

    /**
     * Активировать чекбоксы на доступных способах оплаты.
     */
    public void enableAwardListElements() {
        if (awardView != null) {
            awardView.refreshViews();
            awardView.setListElementsClickable(true);
        }
    }

    /**
     * Установить состояние кнопки действия.
     *
     * @param enabled True или false.
     */
    @Override
    public void setActionButtonEnabled(boolean enabled) {
        footerButton.setEnabled(enabled);
        footerButton.setClickable(enabled);
        footerButton.setFocusable(enabled);
    }

    /**
     * Выставить прогресс на основную кнопку.
     *
     * @param inProgress Показывать или не показывать.
     */
    public void setActionButtonInProgress(boolean inProgress) {
        footerButton.setInProgress(inProgress);
    }

    /**
     * Установить состояние поля Чаевые.
     *
     * @param clickable True или false.
     */
    public void setAwardLinkClickable(boolean clickable) {
        awardLink.setClickableState(clickable);
    }

    public void setCurrentHistoryItem(OrdersHistoryItem item) {
        if (statisticsView != null) {
            statisticsView.setCurrentHistoryItem(item);
        }
    }

    /**
     * Установить мод отображения.
     *
     * @param displayMode Мод отображения.
     */
    public void setDisplayMode(DisplayMode displayMode) {
        // Changes only the mode; the views are not switched.
        this.displayMode = displayMode;
    }

    /**
     * Установить сохранённые данные о способе оплаты.
     *
     * @param paymentOptions Данные о способе оплаты.
     */
    public void setLastLoadedPaymentOptions(PaymentOptions paymentOptions) {
        statisticsView.setLastLoadedPaymentOptions(paymentOptions);
    }

    /**
     * Установить состояние кликабельности на списке доступных способов оплаты.
     *
     * @param clickable True или false.
     */
    public void setListElementsClickable(boolean clickable) {
        if (awardView != null) {
            awardView.setListElementsClickable(clickable);
        }
    }

    /**
     * Установить слушателя событий.
     *
     * @param listener Слушатель.
     */
    public void setListener(CompletionListener listener) {
        this.listener = listener;
    }

    public boolean isAwardMode() {
        return displayMode == DisplayMode.AWARD;
    }

    public boolean isNotFinishMode() {
        return displayMode != DisplayMode.FINISH;
    }

    /**
     * Only refreshes the statistics view; nothing is hidden here directly.
     */
    public void hideStatistics() {
        statisticsView.refreshViews();
    }

    /**
     * The argument is an exclusion list: selected photos not in it become addedPhotos, and an
     * empty list marks none. The scroll to the last item is posted 500 ms later.
     */
    public void reloadPhotos(List<String> files) {
        if (filesAdapter != null) {
            List<Pair<String, String>> photos = getFilesAdapterData();

            filesAdapter.setItems(photos);
            addedPhotos.clear();
            addedPhotos.addAll(filterNewPhotos(files));
            filesAdapter.setSelectedFiles(addedPhotos);
            filesAdapter.notifyDataSetChanged();
            Handler h = new Handler();
            h.postDelayed(() -> scrollToLastPhoto(photos), 500);
        }
    }

    /**
     * Read-only means the feedback itself was accepted, so only photos are resent; otherwise the
     * whole feedback is submitted again.
     */
    public void onRetryClicked() {
        if (readOnly) {
            sendPendingPhotos();
        } else {
            submitFeedback();
        }
    }

    /**
     * Like hideStatistics, this only refreshes the statistics view.
     */
    public void hideStatisticsDetails() {
        statisticsView.refreshViews();
    }

    /**
     * Интерфейс слушателя событий.
     */
    public interface CompletionListener {

        /**
         * Старт отображения.
         */
        void onDisplayStarted();

        /**
         * Запуск после окончания анимации.
         */
        void runAfterAnimation(OrderActivity.Action action);

        /**
         * The amount comes from the award view's tips value and the type is the selected payment
         * item id after matching UUID_PATTERN.
         */
        void onPaymentWithTips(double amount, String paymentType);

        /**
         * Called with (null, true) from the add-photo button and with an existing path and false
         * from onRemoveFile.
         */
        void onAddPhoto(String file, boolean ignore);

        /**
         * Receives payment types from the agreement dialog and also the feedback-success string
         * resource id.
         */
        void onAgreementChanged(int paymentMethod);

        void onCancel();

        void onGooglePay();

        /**
         * Gets an authorization path, or null when card binding failed.
         */
        void onCardSelected(String cardId);

        void onPaymentWithTipsAndCard(double tips, String cardToken);

        /**
         * Called when feedback and photos are sent, or when there is nothing left to send.
         */
        void onFinished();
    }

    /**
     * Keep stops code shrinking from removing or renaming these constants.
     */
    @Keep
    public enum DisplayMode {
        /**
         * Мод отображения по умолчанию.
         */
        FINISH,
        /**
         * Мод отображения поля комментария.
         */
        COMMENT,
        /**
         * Мод отображения списка доступных способов оплаты(используется с включёнными чаевыми).
         */
        AWARD,
        /**
         * Мод отображения после того как пользователь произвёл оплату картой.
         */
        AWARD_COMPLETE
    }
}
