/*
 * Wires an AddressView fixed to ARRIVAL, plus the clear and close buttons, to the Listener while
 * keeping this view's selected state in step. An address tap selects the view and calls onDone.
 * Close deselects it and calls onCloseRequested. Clear leaves the selection as it is and calls
 * onClearRequested.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import addresses.AddressDisplayingType;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The arrival rows under the departure row: the arrival address, with clear and close buttons.
 * A tap on the address asks for the arrival selection.
 */
public class ArrivalAddressViews extends BaseView {

    public interface Listener {
        void onCancel();

        void onDone();

        void onClearRequested();

        void onCloseRequested();
    }

    private Listener listener;
    private final AddressView arrivalAddressView;
    private final View clearButton;
    private final View closeButton;

    public ArrivalAddressViews(Context context) {
        this(context, null);
    }

    public ArrivalAddressViews(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_arrival_address_views, this, true);
        arrivalAddressView = findViewById(R.id.menu_arrival_address_view);
        // Fixed here once, and setDisplayingType also redraws the row.
        arrivalAddressView.setDisplayingType(AddressDisplayingType.ARRIVAL);
        clearButton = findViewById(R.id.menu_arrival_clear);
        closeButton = findViewById(R.id.menu_arrival_close);
        arrivalAddressView.setOnAddressClickListener(v -> {
            // The state is changed before the listener runs, so the listener already sees the view
            // selected.
            setSelected(true);
            if (listener != null) listener.onDone();
        });
        clearButton.setOnClickListener(v -> {
            if (listener != null) listener.onClearRequested();
        });
        closeButton.setOnClickListener(v -> {
            setSelected(false);
            if (listener != null) listener.onCloseRequested();
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void resetSelection() {
        setSelected(false);
    }

    public void setLoadingIndicator(boolean loading) {
        arrivalAddressView.setLoadingIndicator(loading);
    }

    @Override
    public void updateView() {
        // Only the arrival row holds order data, so redrawing it is the whole update.
        arrivalAddressView.refresh();
    }
}
