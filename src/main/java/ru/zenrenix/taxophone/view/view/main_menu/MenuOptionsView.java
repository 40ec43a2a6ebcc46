package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import app.payment.PaymentManager;
import clients.ClientInfoProvider;
import ordering.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;

/**
 * The pager's order options page: the payment and the comment of the order. A tap on a row asks
 * for its choice; the ways to pay the client has (cash, each card, the account) are listed by
 * PaymentOptionsListView, with its bonus and code rows, and a tap on one picks it for the order.
 */
public class MenuOptionsView extends MenuPageItem implements PaymentOptionsListView.Listener {

    public interface MenuOptionsListener {
        void openPaymentOptions();

        void onCommentRequested();

        void showBonusSelect();

        void showCodeInput();

        void onInvoiceRequested();
    }

    private MenuOptionsListener listener;
    private final TextView paymentView;
    private final TextView commentView;
    private final PaymentOptionsListView methodsView;
    private boolean shown;

    public MenuOptionsView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_options_view, this, true);
        paymentView = findViewById(R.id.menu_options_payment);
        commentView = findViewById(R.id.menu_options_comment);
        paymentView.setOnClickListener(v -> { if (listener != null) listener.openPaymentOptions(); });
        commentView.setOnClickListener(v -> { if (listener != null) listener.onCommentRequested(); });
        methodsView = findViewById(R.id.menu_options_methods);
        methodsView.setListener(this);
        findViewById(R.id.menu_options_invoice).setOnClickListener(v -> { if (listener != null) listener.onInvoiceRequested(); });
    }

    public void setListener(MenuOptionsListener listener) {
        this.listener = listener;
    }

    /** The client's cards are loaded as the page is first attached; the list shows them once they come. */
    @Override
    protected void onViewReady() {
        PaymentManager.getInstance().reloadCards();
    }

    /** The page came into view: the ways to pay are listed again, and the list refreshes the page. */
    public void onShow() {
        shown = true;
        methodsView.rebuildOptions();
        methodsView.refreshViews();
    }

    public void onHide() {
        shown = false;
    }

    public boolean isShown() {
        return shown;
    }

    @Override
    public void updateView() {
        String comment = OrderManager.getInstance().getComment();
        commentView.setText(comment == null || comment.isEmpty()
                ? getContext().getString(R.string.menu_button_comment) : comment);
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        boolean account = client != null && (client.hasAccount() || client.canFillBalance());
        findViewById(R.id.menu_options_invoice).setVisibility(account ? VISIBLE : GONE);
    }

    /** The menu has no scroll buttons. */
    @Override
    public void updateScrollButtons(boolean showPreviousButton, boolean showNextButton) {
    }

    @Override
    public void openBonuses() {
        if (listener != null) listener.showBonusSelect();
    }

    @Override
    public void refreshBalance() {
        methodsView.refreshViews();
    }

    /** The choice is read from PaymentManager when the order is placed. */
    @Override
    public void onPaymentOptionsChanged() {
    }

    @Override
    public void openCodes() {
        if (listener != null) listener.showCodeInput();
    }

    /** The menu has no card form to open. */
    @Override
    public void openAuthorization(String authorizationPath) {
    }

    @Override
    public void onPaymentTypeSelected(PaymentOptionsListView.PaymentType type) {
    }

    /** The menu has no top-up to open. */
    @Override
    public void openAddFunds() {
    }

    /** A company client asks for an invoice for the funds. */
    @Override
    public void openEntityFunds() {
        if (listener != null) listener.onInvoiceRequested();
    }

    /** The menu has no family account to open. */
    @Override
    public void openFamilyAccount() {
    }
}
