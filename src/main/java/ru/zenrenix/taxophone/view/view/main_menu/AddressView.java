/*
 * updateView chooses the RideStatus by displayingType. SUGGESTED uses the address given to
 * setSuggestedDisplayingAddress, DEPARTURE uses the order's departure, and any other type uses the
 * order's destination. The title, or a hint when there is none, fills the address text.
 * setDisplayingType redraws at once. setSuggestedDisplayingAddress only stores the address, so a
 * suggestions row needs a refresh after it.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import addresses.AddressDisplayingType;
import addresses.RideStatus;
import ordering.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * One address row of the menu: the order's departure or arrival address (or its hint while none
 * is set), the departure's entrance and a loading indicator while the address is geocoded.
 */
public class AddressView extends BaseView {
    /** A row of the menu, or an item of a list (no divider). */
    public enum DisplayType {
        ROW,
        LIST
    }

    /**
     * Defaults to DEPARTURE, so a new row shows the departure address or its hint.
     */
    private AddressDisplayingType displayingType = AddressDisplayingType.DEPARTURE;
    /**
     * Read only when displayingType is SUGGESTED.
     */
    private RideStatus suggestedAddress;
    private final TextView addressText;
    private final TextView entranceText;
    private final View loadingIndicator;
    private final View divider;

    public AddressView(Context context) {
        this(context, null);
    }

    public AddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_address_view, this, true);
        addressText = findViewById(R.id.menu_address_text);
        entranceText = findViewById(R.id.menu_address_entrance);
        loadingIndicator = findViewById(R.id.menu_address_loading);
        divider = findViewById(R.id.menu_address_divider);
    }

    public void setDisplayingType(AddressDisplayingType displayingType) {
        this.displayingType = displayingType;
        refresh();
    }

    public void setDisplayType(DisplayType displayType) {
        divider.setVisibility(displayType == DisplayType.LIST ? GONE : VISIBLE);
    }

    /** The address a suggestions row shows. */
    public void setSuggestedDisplayingAddress(RideStatus address) {
        suggestedAddress = address;
    }

    public void setOnAddressClickListener(OnClickListener listener) {
        addressText.setOnClickListener(listener);
    }

    public void setOnEntranceClickListener(OnClickListener listener) {
        entranceText.setOnClickListener(listener);
    }

    public void setLoadingIndicator(boolean loading) {
        loadingIndicator.setVisibility(loading ? VISIBLE : GONE);
    }

    public View[] getDividers() {
        return new View[]{divider};
    }

    @Override
    public void updateView() {
        boolean departure = displayingType == AddressDisplayingType.DEPARTURE;
        OrderManager orderManager = OrderManager.getInstance();
        // Every type other than SUGGESTED and DEPARTURE, ARRIVAL included, reads the order's
        // destination.
        RideStatus address = displayingType == AddressDisplayingType.SUGGESTED ? suggestedAddress
                : departure ? orderManager.getDepartureAddressValue() : orderManager.getDestinationAddress();
        // A present address with an empty title counts as none, so the hint is shown.
        boolean hasAddress = address != null && !TextUtils.isEmpty(address.getTitle());
        addressText.setText(hasAddress ? address.getTitle()
                : getContext().getString(departure ? R.string.menu_address_departure_hint : R.string.menu_address_arrival_hint));
        String entrance = address == null ? null : address.getEntrance();
        // The entrance row appears only on a departure row that has a title.
        entranceText.setVisibility(departure && hasAddress ? VISIBLE : GONE);
        // The text is set even while hidden. An empty entrance shows the bare label, and otherwise
        // the value goes into the formatted label.
        entranceText.setText(TextUtils.isEmpty(entrance) ? getContext().getString(R.string.menu_address_entrance)
                : getContext().getString(R.string.menu_address_entrance_value, entrance));
    }
}
