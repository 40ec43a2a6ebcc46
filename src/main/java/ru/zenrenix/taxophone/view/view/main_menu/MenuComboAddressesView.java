package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;

import addresses.RideStatus;
import ordering.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The address search of the menu for the departure, the destination or a stop: the text typed
 * becomes that address when the view is finished.
 */
public class MenuComboAddressesView extends BaseView {

    /** Which address the search is for. */
    public enum DisplayType {
        DEPARTURE,
        ARRIVAL,
        STOP
    }

    public enum WorkMode {
        USUAL
    }

    public interface ComboAddressesListener {
        void onEditAllAddress();

        void onClose();
    }

    private ComboAddressesListener listener;
    private DisplayType displayType = DisplayType.ARRIVAL;
    private WorkMode workMode = WorkMode.USUAL;
    private final EditText addressInput;
    private boolean canSendFinishViewEvent = true;
    private boolean returnToTrack;
    private boolean expanded;
    private int screenHeight;

    public MenuComboAddressesView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_combo_addresses_view, this, true);
        addressInput = findViewById(R.id.menu_combo_address_input);
        findViewById(R.id.menu_combo_address_done).setOnClickListener(v -> finishView());
        findViewById(R.id.menu_combo_address_edit_all).setOnClickListener(v -> {
            if (listener != null) listener.onEditAllAddress();
        });
    }

    public void setListener(ComboAddressesListener listener) {
        this.listener = listener;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
        addressInput.setHint(displayType == DisplayType.DEPARTURE ? R.string.menu_address_departure_hint : R.string.menu_address_arrival_hint);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        findViewById(R.id.menu_combo_address_edit_all).setVisibility(expanded ? VISIBLE : GONE);
    }

    /** After finishing, the route list opens again rather than the main screen. */
    public void setReturnToTrack(boolean returnToTrack) {
        this.returnToTrack = returnToTrack;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
        addressInput.setMaxHeight(screenHeight / 3);
    }

    public void setCanSendFinishViewEvent(boolean canSend) {
        canSendFinishViewEvent = canSend;
    }

    public void clearInput() {
        addressInput.setText(null);
    }

    /** Empties the input; with showHint the hint of the address type shows again. */
    public void reset(boolean showHint) {
        clearInput();
        if (showHint) setDisplayType(displayType);
        returnToTrack = false;
    }

    /** The text typed becomes the address searched for, and the search closes. */
    public void finishView() {
        String text = addressInput.getText().toString().trim();
        if (!text.isEmpty()) {
            RideStatus address = new RideStatus();
            address.setTitle(text);
            address.setManual(true);
            OrderManager orderManager = OrderManager.getInstance();
            if (displayType == DisplayType.DEPARTURE) {
                orderManager.setDepartureAddress(address);
            } else if (displayType == DisplayType.ARRIVAL) {
                orderManager.setArrivalAddress(address);
            } else {
                orderManager.updateStopAddress(address);
            }
        }
        hideKeyboard(addressInput);
        if (canSendFinishViewEvent && listener != null) listener.onClose();
    }

    /** Back with text typed clears it first; true when it did. */
    public boolean onBackPressed() {
        if (addressInput.length() > 0) {
            clearInput();
            return true;
        }
        hideKeyboard(addressInput);
        return false;
    }
}
