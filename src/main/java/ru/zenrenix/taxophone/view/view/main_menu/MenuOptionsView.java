package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import app.payment.PaymentManager;
import clients.ClientInfoProvider;
import ordering.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

/**
 * The pager's order options page: the payment and the comment of the order. A tap on a row asks
 * for its choice; the ways to pay the client has (cash, each card, the account) are listed, and a
 * tap on one picks it for the order.
 */
public class MenuOptionsView extends MenuPageItem {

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
    private final ViewGroup methodsView;
    private boolean shown;

    public MenuOptionsView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_options_view, this, true);
        paymentView = findViewById(R.id.menu_options_payment);
        commentView = findViewById(R.id.menu_options_comment);
        paymentView.setOnClickListener(v -> { if (listener != null) listener.openPaymentOptions(); });
        commentView.setOnClickListener(v -> { if (listener != null) listener.onCommentRequested(); });
        methodsView = findViewById(R.id.menu_options_methods);
        findViewById(R.id.menu_options_bonus).setOnClickListener(v -> { if (listener != null) listener.showBonusSelect(); });
        findViewById(R.id.menu_options_promo).setOnClickListener(v -> { if (listener != null) listener.showCodeInput(); });
        findViewById(R.id.menu_options_invoice).setOnClickListener(v -> { if (listener != null) listener.onInvoiceRequested(); });
    }

    public void setListener(MenuOptionsListener listener) {
        this.listener = listener;
    }

    /** The page came into view: it shows the order's current options. */
    public void onShow() {
        shown = true;
        refresh();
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
        methodsView.removeAllViews();
        PaymentManager payments = PaymentManager.getInstance();
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        if (payments.isCashAllowed()) addMethod(getContext().getString(R.string.statistics_cash_text), PaymentOptions.CASH, null);
        for (PaymentCard card : payments.getCards()) {
            addMethod(getContext().getString(R.string.menu_options_card, card.getMask()), PaymentOptions.CARD, card.getCardId());
        }
        boolean account = client != null && (client.hasAccount() || client.canFillBalance());
        if (account) addMethod(getContext().getString(R.string.menu_options_account), PaymentOptions.ACCOUNT, null);
        findViewById(R.id.menu_options_invoice).setVisibility(account ? VISIBLE : GONE);
    }

    /** A row of a way to pay, marked while it is the order's. */
    private void addMethod(String title, String type, String cardId) {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_payment_method_row, methodsView, false);
        row.setText(title);
        row.setSelected(type.equals(options.getPaymentType()) && (cardId == null || cardId.equals(options.getCardId())));
        row.setOnClickListener(v -> {
            options.setPaymentType(type);
            options.setCardId(cardId);
            refresh();
        });
        methodsView.addView(row);
    }
}
