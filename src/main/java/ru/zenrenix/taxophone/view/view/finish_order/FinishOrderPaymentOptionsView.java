package ru.zenrenix.taxophone.view.view.finish_order;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.payment.PaymentManager;
import clients.ClientInfoProvider;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import viewstate.ViewState;

/**
 * The ride's payment after it ends: the list of ways to pay (in its finish-screen mode), the part
 * paid with bonuses, a code entry and the pay button. What the list asks for goes to the screen
 * through PaymentOptionsListener.
 */
public class FinishOrderPaymentOptionsView extends BaseView implements PaymentOptionsListView.Listener {

    /** What the screen hosting the view does for it. */
    public interface PaymentOptionsListener {
        /** The window shrinks for the keyboard (an amount is typed). */
        void setInputModeResize();

        /** The window pans for the keyboard again. */
        void setInputModePan();

        void onDialogDismissed();

        /** The corporate invoice panel slides in. */
        void showInvoice();

        void onInvoiceBackPressed();

        void showInvoiceAnimated();

        void animateInvoiceOut();

        /** The fare is split: its cost, discount, the bonuses spent and the rest paid otherwise. */
        void requestPaymentWithAmounts(double orderCost, double distance, double bonus, double cash);

        void openFundsFilling();

        void onPaymentMethodSelected(PaymentOptionsListView.PaymentType type);

        void onPayClicked();

        void hideProgressForPayment();

        /** The bonus part opened: the screen shows its top bar for it. */
        void showBonusOptions();

        void onPromoCodeEntered(String code);

        void hideTopBar();
    }

    private PaymentOptionsListener listener;
    private final PaymentOptionsListView listView;
    private final View progressView;
    private final View errorView;
    private final View bonusPanel;
    private final TextView bonusAvailableView;
    private final EditText bonusAmountInput;
    private final View qrHintView;
    private final View payButton;

    public FinishOrderPaymentOptionsView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_finish_order_payment_options_view, this, true);

        listView = findViewById(R.id.finish_order_payment_list);
        progressView = findViewById(R.id.finish_order_payment_progress);
        errorView = findViewById(R.id.finish_order_payment_error);
        bonusPanel = findViewById(R.id.finish_order_bonus_panel);
        bonusAvailableView = findViewById(R.id.finish_order_bonus_available);
        bonusAmountInput = findViewById(R.id.finish_order_bonus_amount);
        qrHintView = findViewById(R.id.finish_order_qr_hint);
        payButton = findViewById(R.id.finish_order_pay_button);

        listView.setViewState(ViewState.FINISH_ORDER_SCREEN);
        listView.setListener(this);
        payButton.setOnClickListener(v -> {
            if (listener != null) listener.onPayClicked();
        });
        findViewById(R.id.finish_order_bonus_apply).setOnClickListener(v -> applyBonusDistribution());
    }

    public void setListener(PaymentOptionsListener listener) {
        this.listener = listener;
    }

    /** The ways to pay are drawn again from the current payment state. */
    @Override
    public void updateView() {
        listView.rebuildOptions();
        listView.refreshViews();
    }

    public void setPayButtonState(boolean enabled) {
        payButton.setEnabled(enabled);
    }

    /** A QR payment is made by scanning the driver's code, so the pay button gives way to a hint. */
    public void setQrMode(boolean qrMode) {
        qrHintView.setVisibility(qrMode ? View.VISIBLE : View.GONE);
        payButton.setVisibility(qrMode ? View.GONE : View.VISIBLE);
    }

    /** The cards are loaded again; the list shows them once they come. */
    public void reloadCards() {
        PaymentManager.getInstance().reloadCards();
        listView.rebuildOptions();
    }

    public void showProgress() {
        errorView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
    }

    /** The client's data is loaded: the list shows the ways to pay with their amounts. */
    public void showPaymentMethods() {
        progressView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        listView.setUserDataLoadComplete(true);
        updateView();
    }

    public void showPaymentMethodsError() {
        progressView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        if (listener != null) listener.hideProgressForPayment();
    }

    public boolean isBonusDistributionShown() {
        return bonusPanel.getVisibility() == View.VISIBLE;
    }

    /** The bonus part in place of the list: up to the client's bonuses, at most what is due. */
    private void showBonusDistribution() {
        bonusAvailableView.setText(getContext().getString(R.string.finish_order_bonus_available,
                PaymentManager.getInstance().formatCost(getMaxBonus())));
        double bonus = PaymentManager.getInstance().getBonusAmount();
        bonusAmountInput.setText(bonus > 0 ? PaymentManager.getInstance().formatShortCost(bonus) : null);

        listView.setVisibility(View.GONE);
        bonusPanel.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.setInputModeResize();
            listener.showBonusOptions();
        }
    }

    public void hideBonusDistribution() {
        hideKeyboard(bonusAmountInput);
        bonusPanel.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        if (listener != null) listener.setInputModePan();
    }

    /** What the ride costs before the discount; 0 while unknown. */
    private static double getOrderCost(PaymentOptions options) {
        Double amount = options.getAmount();
        return amount != null ? amount : 0.0;
    }

    private double getMaxBonus() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        double balance = client != null ? client.getBonusBalance() : 0.0;
        return Math.max(0.0, Math.min(balance, getOrderCost(options) - options.getDiscountAmount()));
    }

    /** The typed bonuses, held within what may be spent, split the fare; the rest is paid otherwise. */
    private void applyBonusDistribution() {
        double bonus;
        try {
            bonus = Double.parseDouble(bonusAmountInput.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            bonus = 0.0;
        }
        bonus = Math.max(0.0, Math.min(bonus, getMaxBonus()));

        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        double cost = getOrderCost(options);
        double discount = options.getDiscountAmount();

        hideBonusDistribution();
        if (listener != null) {
            listener.hideTopBar();
            listener.requestPaymentWithAmounts(cost, discount, bonus, Math.max(0.0, cost - discount - bonus));
        }
    }

    /** A code for the payment, typed in a dialog. */
    private void showCodeEntry() {
        EditText codeInput = new EditText(getContext());
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT);
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.finish_order_code_title)
                .setView(codeInput)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String code = codeInput.getText().toString().trim();
                    if (!code.isEmpty() && listener != null) listener.onPromoCodeEntered(code);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnDismissListener(d -> {
            if (listener != null) listener.onDialogDismissed();
        });
        dialog.show();
    }

    /** This screen has no scroll buttons. */
    @Override
    public void updateScrollButtons(boolean showPreviousButton, boolean showNextButton) {
    }

    @Override
    public void openBonuses() {
        showBonusDistribution();
    }

    @Override
    public void refreshBalance() {
        listView.refreshViews();
    }

    /** The choice is read from PaymentManager when the pay button is pressed. */
    @Override
    public void onPaymentOptionsChanged() {
    }

    @Override
    public void openCodes() {
        showCodeEntry();
    }

    /**
     * The gate's page where the bank authorises a new card, or the app's card form without one;
     * the screen reloads the cards when it returns.
     */
    @Override
    public void openAuthorization(String authorizationPath) {
        if (getContext() instanceof Activity) {
            PaymentManager.getInstance().setCardAuthorizationPending(authorizationPath != null);
            AddCardActivity.start((Activity) getContext(), authorizationPath);
        }
    }

    @Override
    public void onPaymentTypeSelected(PaymentOptionsListView.PaymentType type) {
        if (listener != null) listener.onPaymentMethodSelected(type);
    }

    @Override
    public void openAddFunds() {
        if (listener != null) listener.openFundsFilling();
    }

    /** A company client asks for an invoice for the funds. */
    @Override
    public void openEntityFunds() {
        if (listener != null) listener.showInvoice();
    }

    @Override
    public void openFamilyAccount() {
        FamilyActivity.start(getContext(), this::refresh);
    }
}
