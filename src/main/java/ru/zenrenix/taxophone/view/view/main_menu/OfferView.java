/*
 * Edits the entrance of the departure address held by OrderManager. onViewReady copies the stored
 * entrance into the field. finishView writes the trimmed text back, hides the keyboard and, when
 * the finish event is allowed, asks the listener to refresh and apply its pending layout. The top
 * bar's back reloads the stored entrance, which discards the typed text.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;

import addresses.RideStatus;
import ordering.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The entrance input of the departure: finishing puts the entrance typed into the departure
 * address and, unless switched off, reports it and leaves for the menu's main screen.
 */
public class OfferView extends BaseView {

    public interface OfferListener {
        void refreshViews();

        void applyPendingLayout();
    }

    private OfferListener listener;
    private final EditText entranceInput;
    /**
     * When false, finishView still saves the entrance but sends no events to the listener.
     */
    private boolean canSendFinishViewEvent = true;

    public OfferView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_offer_view, this, true);
        entranceInput = findViewById(R.id.menu_entrance_input);
        findViewById(R.id.menu_entrance_done).setOnClickListener(v -> finishView());
    }

    public void setListener(OfferListener listener) {
        this.listener = listener;
    }

    public void setCanSendFinishViewEvent(boolean canSend) {
        canSendFinishViewEvent = canSend;
    }

    @Override
    protected void onViewReady() {
        RideStatus departure = OrderManager.getInstance().getDepartureAddressValue();
        entranceInput.setText(departure == null ? null : departure.getEntrance());
    }

    public void clearOrder() {
        entranceInput.setText(null);
    }

    public void finishView() {
        RideStatus departure = OrderManager.getInstance().getDepartureAddressValue();
        // With no departure address nothing is saved, and the listener events below still fire.
        if (departure != null) departure.setEntrance(entranceInput.getText().toString().trim());
        hideKeyboard(entranceInput);
        if (canSendFinishViewEvent && listener != null) {
            listener.refreshViews();
            listener.applyPendingLayout();
        }
    }

    /** The top bar's back: the entrance typed is dropped. */
    public void onBackClick() {
        hideKeyboard(entranceInput);
        // Reusing onViewReady overwrites the field with the stored entrance.
        onViewReady();
    }

    public boolean onBackPressed() {
        hideKeyboard(entranceInput);
        // This only hides the keyboard; returning false leaves the back press to the caller.
        return false;
    }
}
