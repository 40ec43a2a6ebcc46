/*
 * Drives the order history screen from one displayType field. show sets that field, and
 * refreshDisplay then picks what OrdersHistoryView draws, using the cached orders and
 * OrdersHistoryManager's selected item. Callers set the callbacks and the view, call initialize to
 * build the feedback form and the comment field, and then call start. refreshDisplay uses the view
 * and the feedback objects, so setView has to come before start and initialize before any feedback
 * display. Every network call runs on the io scheduler, comes back on the main thread and is held
 * in one CompositeDisposable that release clears.
 */
package ui.orders_history;

import android.content.Context;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import analytics.AddressSource;
import base.ActionCallback;
import history.OrdersHistoryManager;
import historyoptions.OrderHistoryOptionsDialog;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import logging.AppLogger;
import ordering.OrderManager;
import photos.PhotoSelectionProvider;
import requirements.RequirementsProvider;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.internal.FeedbackRequests;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryFeedbackView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import session.SessionManager;

/**
 * The order history screen's presenter: loads the past orders (OrdersHistoryManager), shows the
 * list, the selected order's details and the feedback form, sends the rating (FeedbackRequests)
 * and deletes an order from the history.
 */
public class OrdersHistoryPresenter implements OrdersHistoryContract {
    private final Context context;
    /**
     * Holds every subscription the presenter starts, so release can cancel them all when the
     * screen goes. Results that arrive after that are dropped.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The shared manager also holds the selected order. Clicks and sent feedback write it,
     * refreshDisplay reads it, and release clears it.
     */
    private final OrdersHistoryManager manager = OrdersHistoryManager.getInstance();
    private Callbacks callbacks;
    private OrdersHistoryView view;
    private OrdersHistoryFeedbackView feedbackView;
    /**
     * Created in initialize. It holds the comment text, which sendFeedback reads and the feedback
     * form shows as its comment title.
     */
    private EditText commentInput;
    private boolean startMode;
    /**
     * Starts on the list. setDisplayType can change it before start.
     */
    private OrdersDisplayType displayType = OrdersDisplayType.ORDERS_LIST;
    /**
     * Empty until loadOrders or sendFeedback delivers the history. This same list object is shown,
     * and deleting an order removes the order from it.
     */
    private List<OrdersHistoryItem> orders = new ArrayList<>();

    public OrdersHistoryPresenter(Context context) {
        this.context = context;
    }

    @Override
    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void setStartMode(boolean startMode) {
        this.startMode = startMode;
    }

    @Override
    public void setDisplayType(OrdersDisplayType displayType) {
        this.displayType = displayType;
    }

    @Override
    public void setView(OrdersHistoryView view) {
        this.view = view;
        // An order click stores the item as selected before switching the display, so the details
        // refreshDisplay draws are that order's.
        view.setListener(new OrdersHistoryView.Listener() {
            @Override
            public void onOrderClicked(OrdersHistoryItem item) {
                manager.setSelectedItem(item);
                show(OrdersDisplayType.ORDER_DETAIL);
            }

            @Override
            public void onOpen(OrdersDisplayType type) {
                show(type);
            }

            @Override
            public void onOptionsClicked(OrdersHistoryItem item) {
                callbacks.showOrderOptions(item);
            }

            @Override
            public void onPhotoClicked(OrdersHistoryItem item, int number) {
                // Loads the photo's address by order id and photo number, then opens it in the
                // media viewer as a still image with no close callback. An error is only logged.
                disposables.add(manager.loadPhotoUrl(item.getOrderId(), number)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(url -> callbacks.openMediaViewer(url, false, null), AppLogger.getInstance()::logException));
            }
        });
    }

    @Override
    public void bindTopBar(TopBarView topBarView, ActionCallback backAction) {
        topBarView.setTitle(context.getString(R.string.orders_history_title));
        topBarView.setButtonsVisibility(true, false);
        // A tap anywhere on the bar runs the back action the host passed in.
        topBarView.setClickListener(v -> backAction.call());
    }

    @Override
    public void initialize() {
        feedbackView = new OrdersHistoryFeedbackView(context);
        commentInput = new EditText(context);
        commentInput.setHint(R.string.order_comment_title);
        // The handlers are Kotlin functions and must return Unit, hence kotlin.Unit.INSTANCE. The
        // comment link opens the comment field as its own display.
        feedbackView.setCommentLinkHandler(() -> {
            show(OrdersDisplayType.ORDER_COMMENT);
            return kotlin.Unit.INSTANCE;
        });
        feedbackView.setSendCommentHandler(() -> {
            sendFeedback();
            return kotlin.Unit.INSTANCE;
        });
    }

    @Override
    public void start() {
        // In start mode the history is not fetched. refreshDisplay then draws whatever display
        // type is set, usually the selected order's details.
        if (!startMode) loadOrders();
        refreshDisplay();
    }

    private void loadOrders() {
        disposables.add(manager.loadHistory()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    orders = list;
                    // The list can arrive after the user has moved on. It is drawn only while the
                    // list is on screen; otherwise it is kept until the list is shown again.
                    if (displayType == OrdersDisplayType.ORDERS_LIST) view.showOrders(orders);
                }, error -> {
                    AppLogger.getInstance().logException(error);
                    view.showError(context.getString(R.string.orders_history_load_error));
                }));
    }

    @Override
    public void release() {
        disposables.clear();
        // The manager is shared, so the selection would otherwise outlive this screen.
        manager.setSelectedItem(null);
    }

    @Override
    public OrdersDisplayType currentDisplayType() {
        return displayType;
    }

    private void show(OrdersDisplayType type) {
        // Every display change passes through here, so the field and the screen never disagree.
        displayType = type;
        refreshDisplay();
    }

    /** Chat, its map and the route open no screen of their own yet: the details stay. */
    @Override
    public void refreshDisplay() {
        OrdersHistoryItem item = manager.getSelectedItem();
        switch (displayType) {
            case ORDERS_LIST:
                view.showOrders(orders);
                break;
            case ORDER_FEEDBACK:
                // The form is reset only when it holds a different order object from the selected
                // one. Coming back from the comment field to the same order keeps the rating, the
                // picked chips and the typed comment.
                if (feedbackView.getHistoryItem() != item) {
                    OrderManager.getInstance().setOrderDraftId(item.getOrderId());   // the chips picked are kept on its review
                    List<Requirement> chips = RequirementsProvider.getInstance().getRequirements(true);
                    if (chips != null) for (Requirement chip : chips) chip.setSelectedFeedback(false);   // none picked yet
                    feedbackView.resetState();
                    feedbackView.setHistoryItem(item);
                    commentInput.setText(null);
                }
                // Whatever was typed in the comment field becomes the form's comment title each
                // time the form is shown.
                feedbackView.setCommentTitle(commentInput.getText().toString());
                view.showContent(feedbackView);
                break;
            case ORDER_COMMENT:
                view.showContent(commentInput);
                break;
            default:
                view.showOrderDetails(item);
        }
    }

    @Override
    public boolean canHandleBack() {
        return false;
    }

    @Override
    public void handleBack() {
    }

    /** Feedback left unsent is dropped with the form. */
    @Override
    public void onFeedbackClosed() {
        // A form that was sent is kept as it is, so reopening it shows the sent state.
        if (!feedbackView.getFeedbackWasSent()) {
            feedbackView.resetState();
            commentInput.setText(null);
        }
    }

    @Override
    public void resendFeedback() {
        sendFeedback();
    }

    /** A rating of 1 to 3 asks for a comment first. */
    private void sendFeedback() {
        OrdersHistoryItem item = feedbackView.getHistoryItem();
        int rating = feedbackView.getRatingValue();
        String comment = commentInput.getText().toString();
        // Returns without a word when there is no item, no rating (0 or less), or the feedback was
        // already sent. A rating of 3 with a comment of only spaces counts as blank and opens the
        // comment dialog.
        if (item == null || rating <= 0 || feedbackView.getFeedbackWasSent()) return;
        if (rating <= 3 && comment.trim().isEmpty()) {
            callbacks.showNegativeFeedbackCommentDialog();
            return;
        }
        callbacks.showFeedbackSending();
        // The image paths are copied before the background work starts. The list that is uploaded
        // and later given to setSendFiles is then the same one, even if the selection changes in
        // the meantime.
        List<String> photos = new ArrayList<>(PhotoSelectionProvider.getInstance().getSelectedImages());
        // Runs as one background chain: the rating with the chosen requirements, then each photo
        // numbered from 1, scaled and encoded, then a reload of the history. Any failure stops the
        // chain and only shows the send error, and the form stays unsent, so resendFeedback can
        // try again.
        disposables.add(Completable.fromCallable(() -> {
                    FeedbackRequests.send(OrderManager.getInstance().getRequirementsList(true), rating, comment, item.getOrderId(),
                            SessionManager.getInstance().getLogin(), feedbackView.getFavoriteKind());
                    for (int i = 0; i < photos.size(); i++) {
                        FeedbackRequests.sendPhoto(item.getOrderId(), i + 1, PhotoSelectionProvider.getInstance().encodeBitmap(
                                PhotoSelectionProvider.getInstance().decodeScaledFile(photos.get(i))));
                    }
                    return true;
                })
                .andThen(manager.loadHistory())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    orders = list;
                    for (OrdersHistoryItem order : list) {
                        // Replaces the selected item with the reloaded entry that has the same
                        // order id.
                        if (order.getOrderId() == item.getOrderId()) manager.setSelectedItem(order);   // with its feedback and photos
                    }
                    callbacks.hideFeedbackSending();
                    // Marking the form sent blocks a second send and stops onFeedbackClosed from
                    // clearing it.
                    feedbackView.setFeedbackWasSent(true);
                    feedbackView.setSendFiles(photos);
                    show(OrdersDisplayType.ORDER_DETAIL);
                }, error -> {
                    AppLogger.getInstance().logException(error);
                    callbacks.hideFeedbackSending();
                    callbacks.showFeedbackSendError();
                }));
    }

    @Override
    public OrderHistoryOptionsDialog.OptionsListener optionsListener() {
        // After a deletion in start mode the screen showed only this order, so it closes.
        // Otherwise the order is removed from the cached list and the list is shown. Errors are
        // logged and shown as a message.
        return item -> disposables.add(manager.deleteOrder(item)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    if (startMode) {
                        callbacks.close();
                    } else {
                        orders.remove(item);
                        show(OrdersDisplayType.ORDERS_LIST);
                    }
                }, error -> {
                    AppLogger.getInstance().logException(error);
                    view.showError(context.getString(R.string.orders_history_delete_error));
                }));
    }

    @Override
    public AddressSource screenTracker() {
        return AddressSource.getInstance();
    }
}
