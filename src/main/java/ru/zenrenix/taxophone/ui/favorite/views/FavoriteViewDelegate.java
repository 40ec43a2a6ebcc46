/*
 * Every handler the presenter installs is kept in a field or set on a view and is read only when a
 * tap, text change or touch arrives, so setup calls may come in any order before use. The place
 * field feeds three channels on each edit: the addressChanges stream, the optional
 * AddressChangeListener, and any handlers added by setTextChangeHandlers. The map's listener and
 * the pin's drag and geocode flags are kept here, so a map made later by showMapView and a pin tap
 * can both use what was set earlier. The action button doubles as the progress indicator by being
 * disabled.
 */
package ru.zenrenix.taxophone.ui.favorite.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import addresses.RideStatus;
import app.favorite.FavoriteSelectionListener;
import app.favorite.FavoriteView;
import base.ActionCallback;
import geo.GeoPoint2;
import geo.SuggestedAddress;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import maps.MapViewFactory;
import recent.RecentAddress;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

/**
 * The favourite-address screen's views (activity_favorite) behind FavoriteView: it shows what the
 * presenter sets and hands taps and texts on to the handlers the presenter installs. The map is
 * the company's map (MapViewFactory), made when it is first shown; a tap on the pin takes the
 * map's centre.
 */
public class FavoriteViewDelegate implements FavoriteView {
    private final Activity activity;
    private final View root;
    private final TopBarView topBar;
    private final LinearLayout list;
    private final LinearLayout suggestions;
    private final View searchFields;
    private final FavoriteAddressEditTextView placeInput;
    private final EditText houseInput;
    private final EditText entranceInput;
    private final EditText commentInput;
    private final TextView coordinates;
    private final FrameLayout mapContainer;
    private final ImageView pin;
    private final Button actionButton;
    /**
     * A PublishSubject emits only to current subscribers, so text typed before the presenter
     * subscribes is not replayed.
     */
    private final PublishSubject<String> addressChanges = PublishSubject.create();
    /**
     * Null until the first showMapView; every map call here checks for that.
     */
    private MapViewBase map;
    /**
     * Kept so a map created after setMapMode still gets its listener.
     */
    private MapViewBase.MapListener mapListener;
    private MapViewTouchableLayer.MapTouchListener mapTouchListener;
    private Function1<? super MotionEvent, Unit> mapTouchHandler;
    private Function1<? super Integer, Unit> recentItemListener;
    private Function1<? super Integer, Unit> suggestionHandler;
    private Function1<? super Integer, Unit> pickupHandler;
    /**
     * When false, the container's touch listener returns true, marking each touch it sees as
     * handled.
     */
    private boolean mapControlsEnabled = true;
    private boolean dragInAction;
    /**
     * Decides whether a point taken from the pin is tagged with the source "map" or with none.
     */
    private boolean canGeocode;
    /**
     * The last title given to setTopBarTitle; empty until then.
     */
    private String title = "";

    public FavoriteViewDelegate(Activity activity) {
        this.activity = activity;
        activity.setContentView(R.layout.activity_favorite);
        root = activity.findViewById(R.id.favorite_root);
        topBar = activity.findViewById(R.id.favorite_top_bar);
        list = activity.findViewById(R.id.favorite_list);
        suggestions = activity.findViewById(R.id.favorite_suggestions);
        searchFields = activity.findViewById(R.id.favorite_search_fields);
        placeInput = activity.findViewById(R.id.favorite_place_input);
        houseInput = activity.findViewById(R.id.favorite_house_input);
        entranceInput = activity.findViewById(R.id.favorite_entrance_input);
        commentInput = activity.findViewById(R.id.favorite_comment_input);
        coordinates = activity.findViewById(R.id.favorite_coordinates);
        mapContainer = activity.findViewById(R.id.favorite_map_container);
        pin = activity.findViewById(R.id.favorite_pin);
        actionButton = activity.findViewById(R.id.favorite_action_button);
        // This watcher is separate from FavoriteAddressEditTextView's own listener and from
        // setTextChangeHandlers, so one edit runs all of them.
        placeInput.addTextChangedListener(new FavoriteAddressEditTextView.TextChanges(text -> {
            addressChanges.onNext(text);
            return Unit.INSTANCE;
        }));
        mapContainer.setOnTouchListener((v, event) -> {
            // The handler runs before the listener; each is skipped while unset.
            if (mapTouchHandler != null) mapTouchHandler.invoke(event);
            if (mapTouchListener != null) mapTouchListener.onMapTouch(event);
            return !mapControlsEnabled;
        });
    }

    @Override
    public Observable<String> getAddressChangeObservable() {
        return addressChanges;
    }

    @Override
    public void setMapTouchHandler(Function1<? super MotionEvent, Unit> handler) {
        mapTouchHandler = handler;
    }

    @Override
    public void fillAddressFields(String place, String house, String entrance, String comment, String flat, String floor,
                                  boolean isPlaceEnabled, boolean isHouseEnabled, boolean isExtraFieldScrollVisible) {
        // setText fires every watcher on these fields, so filling them reports the new texts as
        // edits, including on addressChanges.
        placeInput.setText(place);
        houseInput.setText(house);
        entranceInput.setText(entrance);
        commentInput.setText(comment);
        placeInput.setEnabled(isPlaceEnabled);
        houseInput.setEnabled(isHouseEnabled);
        // One flag shows or hides both the entrance and comment fields.
        entranceInput.setVisibility(isExtraFieldScrollVisible ? View.VISIBLE : View.GONE);
        commentInput.setVisibility(isExtraFieldScrollVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public View getBackgroundView() {
        return root;
    }

    @Override
    public String getAddressText() {
        return placeInput.getText().toString();
    }

    @Override
    public void setTextChangeHandlers(Function1<? super String, Unit> place, Function1<? super String, Unit> house,
                                      Function1<? super String, Unit> entrance, Function1<? super String, Unit> comment) {
        // Each call adds further watchers beside earlier ones, so handlers from two calls both run
        // on every edit.
        placeInput.addTextChangedListener(new FavoriteAddressEditTextView.TextChanges(place));
        houseInput.addTextChangedListener(new FavoriteAddressEditTextView.TextChanges(house));
        entranceInput.addTextChangedListener(new FavoriteAddressEditTextView.TextChanges(entrance));
        commentInput.addTextChangedListener(new FavoriteAddressEditTextView.TextChanges(comment));
    }

    @Override
    public void showSuggestions(List<? extends SuggestedAddress> items) {
        suggestions.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            // Inflated with the container as parent for its layout params but not attached until
            // addView below.
            TextView row = (TextView) LayoutInflater.from(activity).inflate(R.layout.layout_menu_favorite_addresses_view, suggestions, false);
            // Clears any id from the layout so the rows added here do not share one.
            row.setId(View.NO_ID);
            row.setText(items.get(i).getTitle());
            // A final copy of the loop index for the click lambda; a tap on the third row passes
            // 2.
            int index = i;
            row.setOnClickListener(v -> suggestionHandler.invoke(index));
            suggestions.addView(row);
        }
        suggestions.setVisibility(View.VISIBLE);
    }

    @Override
    public void showMapView() {
        // Created once; hideMap only hides the container, so later calls reuse this map.
        if (map == null) {
            map = new MapViewFactory().create(activity, null);
            // Index 0 puts the map beneath any other children already in the container.
            mapContainer.addView(map, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // Uses whatever listener setMapMode stored, which may still be null; setMapMode sets
            // it on the map directly once called.
            map.setListener(mapListener);
        }
        mapContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideMap() {
        mapContainer.setVisibility(View.GONE);
    }

    @Override
    public void showKeyboard() {
        // Focus comes first, because the input method shows only for the focused view.
        placeInput.requestFocus();
        keyboard().showSoftInput(placeInput, 0);
    }

    @Override
    public void hideKeyboard() {
        // Uses the root's window token, so it closes the keyboard whichever field has focus.
        keyboard().hideSoftInputFromWindow(root.getWindowToken(), 0);
    }

    private InputMethodManager keyboard() {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View getMapContainer() {
        return mapContainer;
    }

    @Override
    public void hideProgress() {
        // Progress is shown only as a disabled action button; setSaveButtonEnabled writes the same
        // state, so the later call wins.
        actionButton.setEnabled(true);
    }

    @Override
    public void showProgress() {
        actionButton.setEnabled(false);
    }

    @Override
    public void setScrollEventHandler(Function0<Unit> handler) {
        // Looked up on each call; the handler runs on every scroll change, with no offsets passed
        // on.
        activity.findViewById(R.id.favorite_scroll).setOnScrollChangeListener((v, x, y, oldX, oldY) -> handler.invoke());
    }

    @Override
    public void setOpenSearchClickHandler(Function0<Unit> handler) {
        // A tap on the place field opens the search, while a tap on the coordinates text hides it.
        placeInput.setOnClickListener(v -> handler.invoke());
    }

    @Override
    public void setHideSearchClickHandler(Function0<Unit> handler) {
        coordinates.setOnClickListener(v -> handler.invoke());
    }

    @Override
    public void setAddressChangeListener(FavoriteAddressEditTextView.AddressChangeListener listener) {
        // Hands the listener to the place field itself, apart from the addressChanges stream.
        placeInput.setAddressChangeListener(listener);
    }

    @Override
    public void setMapTouchListener(MapViewTouchableLayer.MapTouchListener listener) {
        mapTouchListener = listener;
    }

    @Override
    public void setSearchViewsVisible(boolean visible) {
        // The search fields and the list are never shown together.
        searchFields.setVisibility(visible ? View.VISIBLE : View.GONE);
        list.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    @Override
    public void hideSearchViews() {
        setSearchViewsVisible(false);
    }

    @Override
    public void showSearchViews() {
        setSearchViewsVisible(true);
    }

    @Override
    public void setCoordinatesText(String lat, String lon) {
        // Example: "10.5" and "20.25" show as "10.5, 20.25"; the strings appear exactly as given.
        coordinates.setText(lat + ", " + lon);
    }

    @Override
    public void setPinVisible(boolean visible) {
        pin.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setDragInAction(boolean inAction) {
        dragInAction = inAction;
        // Half opacity marks a drag in progress; the flag also makes pin taps do nothing.
        pin.setAlpha(inAction ? 0.5f : 1f);
    }

    @Override
    public void setCanGeocodeFromMapPosition(boolean can) {
        canGeocode = can;
    }

    @Override
    public void setRecentItemListener(Function1<? super Integer, Unit> listener) {
        recentItemListener = listener;
    }

    /** The first handler takes the index of a tapped suggestion, the second that of a saved address taken as the pickup. */
    @Override
    public void setSearchHandlers(Function1<? super Integer, Unit> first, Function1<? super Integer, Unit> second) {
        suggestionHandler = first;
        pickupHandler = second;
    }

    @Override
    public void resetSearch() {
        suggestions.removeAllViews();
        suggestions.setVisibility(View.GONE);
    }

    @Override
    public void clearAddressFields() {
        // Resets all four fields to empty, enabled and visible, and blanks the coordinates; the
        // empty place text is also sent through addressChanges and the text handlers.
        fillAddressFields("", "", "", "", "", "", true, true, true);
        coordinates.setText("");
    }

    /** Each row: the title opens the address (the recent-item listener), "to pickup" the second search handler. */
    @Override
    public void showRecentItems(List<? extends RecentAddress> items) {
        // Rebuilt from scratch on each call; the index a click passes is the item's position in
        // this list.
        list.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            View row = LayoutInflater.from(activity).inflate(R.layout.list_item_favorite, list, false);
            ((TextView) row.findViewById(R.id.favorite_item_title)).setText(items.get(i).getTitle());
            int index = i;
            row.findViewById(R.id.favorite_item_title).setOnClickListener(v -> recentItemListener.invoke(index));
            row.findViewById(R.id.favorite_item_pickup).setOnClickListener(v -> pickupHandler.invoke(index));
            list.addView(row);
        }
    }

    @Override
    public void setPinInitial(int pinResId) {
        pin.setImageResource(pinResId);
    }

    @Override
    public void showConfirmDialog(String title, String text, Function0<Unit> onConfirm) {
        // Only OK runs onConfirm; cancel just closes the dialog.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onConfirm.invoke())
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    public void dispatchMapTouch(MotionEvent event) {
        // Touches sent before the map exists are dropped.
        if (map != null) map.dispatchTouchEvent(event);
    }

    @Override
    public void setBackClickHandler(Function0<Unit> handler) {
        topBar.setClickListener(v -> handler.invoke());
    }

    @Override
    public void showTopBar() {
        topBar.setBackButtonVisible(true, false);
        topBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void setAddressPoint(GeoPoint2 point, boolean animate) {
        // Does nothing without a map or a point, and the point is not kept, so a call before
        // showMapView leaves the map where it opens.
        if (map != null && point != null) {
            map.setMapInitialPosition(point);   // where the map opens, if it is not up yet
            map.moveTo(point, animate);
        }
    }

    @Override
    public void setNameEditEnabled(boolean enabled) {
        placeInput.setEnabled(enabled);
    }

    @Override
    public void hideActionButton() {
        setActionButtonVisible(false);
    }

    @Override
    public void setCloseClickHandler(Function0<Unit> handler) {
        // The close handler goes on the top bar's action image, separate from the back handler set
        // on the bar itself.
        topBar.getActionImageView().setOnClickListener(v -> handler.invoke());
    }

    @Override
    public void setActionButtonVisible(boolean visible) {
        actionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setActionButtonText(String text) {
        actionButton.setText(text);
    }

    @Override
    public void setActionButtonClickHandler(Function0<Unit> handler) {
        actionButton.setOnClickListener(v -> handler.invoke());
    }

    @Override
    public void setShowMapClickHandler(Function0<Unit> handler) {
        activity.findViewById(R.id.favorite_show_map).setOnClickListener(v -> handler.invoke());
    }

    /** A tap on the pin selects the point under it, unless the map is still moving. */
    @Override
    public void setMapMode(MapViewBase.MapListener listener, FavoriteSelectionListener selectionListener) {
        mapListener = listener;
        if (map != null) map.setListener(listener);
        // The map is read when the pin is tapped, not now, so a map created after this call is
        // still used.
        pin.setOnClickListener(v -> {
            GeoPoint2 centre = map != null ? map.getCurrentPosition() : null;
            if (centre == null || dragInAction) return;
            RideStatus point = new RideStatus();
            point.setLatitude(centre.getLatitude());
            point.setLongitude(centre.getLongitude());
            // Example: with the map centred at 10.5, 20.25 and no drag, the point gets those
            // coordinates; if isValid rejects it, nothing is reported.
            if (!point.isValid()) return;
            // The "map" source is set only when geocoding from the map position was allowed;
            // otherwise the source is null.
            point.setSource(canGeocode ? "map" : null);
            selectionListener.onSelected(point);
        });
    }

    @Override
    public void setMapControlsEnabled(boolean enabled) {
        // Read only by the container's touch listener.
        mapControlsEnabled = enabled;
    }

    @Override
    public View getSearchFields() {
        return searchFields;
    }

    @Override
    public void updateTitle() {
        // Repaints with the stored title; called alone, it shows the last one set, which is empty
        // at first.
        topBar.setTitle(title);
        topBar.setShouldShowTitle(true);
        topBar.update();
    }

    @Override
    public TopBarView getTopBar() {
        return topBar;
    }

    @Override
    public View getNameEditView() {
        return placeInput;
    }

    @Override
    public void showMessage(ActionCallback callback) {
        Snackbar.make(root, R.string.favorite_saved, Snackbar.LENGTH_SHORT).show();
        // The callback runs right after the snackbar is shown, not when it goes away.
        callback.call();
    }

    @Override
    public void setTopBarTitle(String title) {
        this.title = title;
        updateTitle();
    }

    @Override
    public void setSaveButtonEnabled(boolean enabled) {
        // Same enabled state that showProgress and hideProgress use.
        actionButton.setEnabled(enabled);
    }
}
