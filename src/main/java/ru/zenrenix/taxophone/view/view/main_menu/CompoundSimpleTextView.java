/*
 * The owner sets the route point's address, role and stop number. updateView builds the row text
 * from them as the role label followed by the address title, using an empty title when the address
 * or its title is missing. Setters only store values, so the text changes on the next updateView.
 * getDraggableView hands the drag handle to whatever starts the row's drag.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import addresses.RideStatus;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * One row of the route list: the point's role (departure, numbered stop, arrival), its address,
 * and the handle that starts dragging the row.
 */
public class CompoundSimpleTextView extends BaseView implements AddressPresentationView {

    /** Where the row stands. */
    public enum DisplayMode {
        TRACK_LIST
    }

    /** The route of an order being made, or of one already created. */
    public enum WorkMode {
        CREATED_ORDER,
        UNCREATED_ORDER
    }

    private final TextView addressText;
    private final View dragHandle;
    private DisplayMode displayMode = DisplayMode.TRACK_LIST;
    private WorkMode workMode = WorkMode.UNCREATED_ORDER;
    private RideStatus address;
    private AddressType addressType = AddressType.DEPARTURE;
    /**
     * Used only for STOP rows, as the argument of the stop label.
     */
    private int stopIndex;

    public CompoundSimpleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_compound_address_view, this, true);
        addressText = findViewById(R.id.compound_address_text);
        dragHandle = findViewById(R.id.compound_address_drag);
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    public void setInitialAddress(RideStatus address) {
        this.address = address;
    }

    @Override
    public void setAddressType(AddressType addressType) {
        this.addressType = addressType;
    }

    public void setStopIndex(int stopIndex) {
        this.stopIndex = stopIndex;
    }

    public View getDraggableView() {
        return dragHandle;
    }

    /**
     * A disabled TextView does not fire its click listener; the 0.4 alpha shows the row as
     * inactive.
     */
    public void setInteractable(boolean interactable) {
        addressText.setEnabled(interactable);
        addressText.setAlpha(interactable ? 1f : 0.4f);
    }

    public void setNotInteractable() {
        setInteractable(false);
    }

    @Override
    public void updateView() {
        // Any type other than departure and arrival, which here is STOP, uses the stop label. With
        // stopIndex 2, the label is formatted with 2.
        String role = addressType == AddressType.DEPARTURE ? getContext().getString(R.string.track_departure)
                : addressType == AddressType.ARRIVAL ? getContext().getString(R.string.track_arrival)
                : getContext().getString(R.string.track_stop, stopIndex);
        // A missing address still gives a row with its role label and an empty title.
        String title = address == null || TextUtils.isEmpty(address.getTitle()) ? "" : address.getTitle();
        addressText.setText(getContext().getString(R.string.track_point, role, title));
    }
}
