package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;

/**
 * Paying from an account (the client's own or a company's): the payment row with the account's
 * name, its balance and a button to top it up.
 */
public class CashLessView extends PaymentCardView {
    private final TextView subtitleView;
    private final View addFundsView;
    private final View familyEditView;

    public CashLessView(Context context) {
        super(context);
        subtitleView = findViewById(R.id.payment_card_subtitle);
        addFundsView = findViewById(R.id.payment_card_add_funds);
        familyEditView = findViewById(R.id.payment_card_family_edit);
    }

    public void setSubTitle(String subtitle) {
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(subtitle == null || subtitle.isEmpty() ? GONE : VISIBLE);
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    public void setAddFundsClickListener(View.OnClickListener listener) {
        addFundsView.setVisibility(listener != null ? VISIBLE : GONE);
        addFundsView.setOnClickListener(listener);
    }

    /** The row shows the account's balance, so its funds can be topped up from here. */
    public boolean isFundsEnabled() {
        return amountView.getVisibility() == VISIBLE;
    }

    /** While the balance loads, a progress stands in place of the check mark and no amount shows. */
    public void setProgress(boolean loading) {
        setCardProgress(loading);
        if (loading) {
            amountView.setVisibility(GONE);
        }
    }

    /** The family account's edit button, which runs the action. */
    public void setFamilyEditVisible(boolean visible, Runnable action) {
        familyEditView.setVisibility(visible ? VISIBLE : GONE);
        familyEditView.setOnClickListener(visible && action != null ? v -> action.run() : null);
    }
}
