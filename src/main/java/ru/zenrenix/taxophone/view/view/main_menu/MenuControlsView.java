package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import app.payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The payment choice of the menu: the payment shown is kept as a draft until applied, so leaving
 * by back drops it.
 */
public class MenuControlsView extends BaseView {

    public interface ControlsListener {
        void onCancel();

        void collapseMenu();

        void expandMenu();
    }

    private ControlsListener listener;
    private final TextView paymentView;
    private boolean selectable = true;
    /** The payment type chosen here and not applied yet (PaymentOptions.CASH …); null for none. */
    private String draftPaymentType;

    public MenuControlsView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_controls_view, this, true);
        paymentView = findViewById(R.id.menu_controls_payment);
        findViewById(R.id.menu_controls_apply).setOnClickListener(v -> {
            applyChanges();
            if (listener != null) listener.onCancel();
        });
    }

    public void setListener(ControlsListener listener) {
        this.listener = listener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        paymentView.setEnabled(selectable);
    }

    public void setDraftPaymentType(String paymentType) {
        if (selectable) draftPaymentType = paymentType;
    }

    /** The draft payment becomes the order's. */
    public void applyChanges() {
        if (draftPaymentType != null) PaymentManager.getInstance().getPaymentOptions().setPaymentType(draftPaymentType);
        draftPaymentType = null;
    }

    public void refreshControls() {
        refresh();
    }

    @Override
    public void updateView() {
        String paymentType = draftPaymentType != null ? draftPaymentType
                : PaymentManager.getInstance().getPaymentOptions().getPaymentType();
        paymentView.setText(paymentType);
    }

    /** The top bar's back: the draft is dropped and the menu goes back to its main screen. */
    public void onBackClick() {
        draftPaymentType = null;
        if (listener != null) listener.onCancel();
    }

    /** Back drops a draft first; true when there was one. */
    public boolean onBackPressed() {
        if (draftPaymentType != null) {
            draftPaymentType = null;
            refresh();
            return true;
        }
        return false;
    }
}
