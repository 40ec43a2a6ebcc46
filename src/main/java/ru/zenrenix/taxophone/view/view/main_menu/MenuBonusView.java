/*
 * Shows the current client's bonus balance and a switch that makes PaymentManager use bonuses to
 * pay, or drops that choice. Each change made by the user is reported through refreshBonus.
 * updateView sets the switch from PaymentManager's bonus amount without counting that as a change
 * made by the user.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.payment.PaymentManager;
import clients.ClientInfoProvider;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/** The client's bonus balance, with the choice to pay the order with it. */
public class MenuBonusView extends BaseView {

    /** Bonuses for an order being made, or for one already created. */
    public enum DisplayMode {
        UNCREATED_ORDER,
        /**
         * The switch can be changed only for an order that has not been created yet.
         */
        CREATED_ORDER
    }

    public interface BonusListener {
        /**
         * Called after each change of the bonus choice and on the top bar's back.
         */
        void refreshBonus();
    }

    private BonusListener listener;
    private DisplayMode displayMode = DisplayMode.UNCREATED_ORDER;
    private final TextView balanceView;
    private final CompoundButton useBonusSwitch;

    public MenuBonusView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_bonus_view, this, true);
        balanceView = findViewById(R.id.menu_bonus_balance);
        useBonusSwitch = findViewById(R.id.menu_bonus_use);
        useBonusSwitch.setOnCheckedChangeListener((button, checked) -> onUseBonusChanged(checked));
    }

    public void setListener(BonusListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        // With a created order the switch still shows the state but can't be toggled.
        useBonusSwitch.setEnabled(displayMode == DisplayMode.UNCREATED_ORDER);
    }

    private void onUseBonusChanged(boolean use) {
        // On asks for the largest bonus amount; off clears the bonus choice rather than setting an
        // amount of zero.
        if (use) {
            PaymentManager.getInstance().setUseMaxBonus(true);
        } else {
            PaymentManager.getInstance().resetBonusSelection();
        }
        if (listener != null) listener.refreshBonus();
    }

    @Override
    public void updateView() {
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        // With no current client the balance shows as 0.
        double balance = client == null ? 0 : client.getBonusBalance();
        balanceView.setText(getContext().getString(R.string.menu_bonus_balance, balance));
        // The listener is removed while the switch is set from PaymentManager. Otherwise
        // setChecked would call onUseBonusChanged, which writes the bonus choice back and fires
        // refreshBonus on every redraw.
        useBonusSwitch.setOnCheckedChangeListener(null);
        // On whenever some bonus amount is applied, even if the client did not ask for the largest
        // amount.
        useBonusSwitch.setChecked(PaymentManager.getInstance().getBonusAmount() > 0);
        useBonusSwitch.setOnCheckedChangeListener((button, checked) -> onUseBonusChanged(checked));
    }

    /** The top bar's back: the bonus choice stays as it is. */
    public void onBackClick() {
        if (listener != null) listener.refreshBonus();
    }

    public boolean onBackPressed() {
        // Never consumes back; the caller handles it.
        return false;
    }
}
