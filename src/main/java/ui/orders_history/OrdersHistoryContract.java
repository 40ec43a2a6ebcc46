package ui.orders_history;

import android.view.View;

import analytics.AddressSource;
import base.ActionCallback;
import historyoptions.OrderHistoryOptionsDialog;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/** The order history screen's presenter: the display type shown, the orders, feedback and deletion. */
public interface OrdersHistoryContract {

    /** What the presenter asks of the screen's activity. */
    interface Callbacks {
        View topBarShadow();

        void showNegativeFeedbackCommentDialog();

        void close();

        void hideFeedbackSending();

        void showFeedbackSending();

        void showFeedbackSendError();

        void closeToMainScreen();

        void openMediaViewer(String streamUrl, boolean liveStream, OrdersHistoryActivity.CloseCallback callback);

        void showOrderOptions(OrdersHistoryItem item);

        void onShowKeyboard(View focusedView);

        void onHideKeyboard(View focusedView);

        void onNetworkLost();

        void onNetworkRestored();
    }

    void setCallbacks(Callbacks callbacks);

    /** True: the screen opens on the selected order's details, and leaves from them. */
    void setStartMode(boolean startMode);

    void setDisplayType(OrdersDisplayType displayType);

    void setView(OrdersHistoryView view);

    void bindTopBar(TopBarView topBarView, ActionCallback backAction);

    void initialize();

    void start();

    void release();

    OrdersDisplayType currentDisplayType();

    void refreshDisplay();

    boolean canHandleBack();

    void handleBack();

    void onFeedbackClosed();

    void resendFeedback();

    OrderHistoryOptionsDialog.OptionsListener optionsListener();

    AddressSource screenTracker();
}
