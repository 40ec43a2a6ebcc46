package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import addresses.RideStatus;
import app.places.GeoRepository;
import app.search.SearchFilter;
import app.search.SearchPlace;
import cities.City;
import geo.SuggestedAddress;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import menu.SavedAddressType;
import ordering.OrderManager;
import ru.zenrenix.taxophone.ui.favorite.views.FavoriteAddressEditTextView;
import ru.zenrenix.taxophone.view.adapters.AddressSuggestionAdapter;
import session.SessionManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The address search of the menu for the departure, the destination or a stop: the text typed
 * is searched in the city as it changes, and the suggestion tapped, or else the text typed, becomes
 * that address when the view is finished. A stop goes in after the stop the order manager holds.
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

        void applyPendingLayout();
    }

    private ComboAddressesListener listener;
    private DisplayType displayType = DisplayType.ARRIVAL;
    private WorkMode workMode = WorkMode.USUAL;
    private final EditText addressInput;
    private boolean canSendFinishViewEvent = true;
    private boolean returnToTrack;
    private boolean expanded;
    private int screenHeight;
    private final AddressSuggestionAdapter suggestions = new AddressSuggestionAdapter();
    private Disposable search;

    public MenuComboAddressesView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_combo_addresses_view, this, true);
        addressInput = findViewById(R.id.menu_combo_address_input);
        findViewById(R.id.menu_combo_address_done).setOnClickListener(v -> finishView());
        RecyclerView list = findViewById(R.id.menu_combo_address_suggestions);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(suggestions);
        suggestions.setOnItemClickListener(position -> finishView(suggestions.getSuggestions().get(position)));
        addressInput.addTextChangedListener(new FavoriteAddressEditTextView.TextChanges(text -> {
            search(text.trim());
            return kotlin.Unit.INSTANCE;
        }));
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

    /** Expanded, the search takes the whole menu; collapsed, it offers to edit all the route's addresses. */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        findViewById(R.id.menu_combo_address_edit_all).setVisibility(expanded ? GONE : VISIBLE);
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

    /** The places of the city whose address starts with the text are offered. */
    private void search(String text) {
        if (search != null) search.dispose();
        if (text.isEmpty()) {
            suggestions.setSuggestions(new ArrayList<>());
            return;
        }
        City city = SessionManager.getInstance().getCity();
        search = GeoRepository.getInstance().searchPlacesAsync(text, new SearchFilter(city != null ? city.getName() : null),
                        displayType == DisplayType.DEPARTURE ? SavedAddressType.DEPARTURE : SavedAddressType.ARRIVAL, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(places -> {
                    ArrayList<SuggestedAddress> found = new ArrayList<>();
                    for (SearchPlace place : places) found.add(new SuggestedAddress(place));
                    suggestions.setSuggestions(found);
                }, error -> suggestions.setSuggestions(new ArrayList<>()));
    }

    /** The text typed becomes the address searched for, and the search closes. */
    public void finishView() {
        String text = addressInput.getText().toString().trim();
        RideStatus address = null;
        if (!text.isEmpty()) {
            address = new RideStatus();
            address.setTitle(text);
            address.setManual(true);
        }
        finishView(address);
    }

    /** The address (none: the one there stays) goes into the route, and the search closes. */
    private void finishView(RideStatus address) {
        if (address != null) {
            OrderManager orderManager = OrderManager.getInstance();
            if (displayType == DisplayType.DEPARTURE) {
                orderManager.setDepartureAddress(address);
            } else if (displayType == DisplayType.ARRIVAL) {
                orderManager.getActiveOrderInfo().setDestination(address);
            } else {
                java.util.List<RideStatus> route = orderManager.getActiveOrderInfo().getAddresses();
                route.add(route.size() > 1 ? Math.min(orderManager.getStopIndex() + 2, route.size() - 1) : route.size(), address);
                orderManager.getActiveOrderInfo().setAddressChanged(true);
            }
        }
        if (search != null) search.dispose();
        suggestions.setSuggestions(new ArrayList<>());
        hideKeyboard(addressInput);
        if (canSendFinishViewEvent && listener != null) listener.applyPendingLayout();
    }

    /** Back with text typed clears it first; then it closes the search, the address unchanged. */
    public boolean onBackPressed() {
        if (addressInput.length() > 0) {
            clearInput();
            return true;
        }
        finishView(null);
        return true;
    }
}
