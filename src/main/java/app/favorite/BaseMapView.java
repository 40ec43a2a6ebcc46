/*
 * Runs the favourite-address screen as a small state machine over FavoriteScreen. showScreen sets
 * the screen field and redraws the view for it, and the handlers wired in attachView read that
 * field to decide what a click means. The text handlers, the map click and a picked suggestion
 * fill the edit state held in fields, and onSaveClicked turns that state into a RecentAddress.
 * Typed address text goes through a debounced search whose results replace the suggestions. The
 * injected fields and setCallbacks must be set before attachView and start.
 */
package app.favorite;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import analytics.AddressSource;
import app.places.GeoRepository;
import app.search.SearchFilter;
import app.search.SearchPlace;
import cities.City;
import geo.GeoPoint2;
import geo.SuggestedAddress;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;
import logging.AppLogger;
import markers.AddressItem;
import menu.SavedAddressType;
import ordering.OrderManager;
import recent.RecentAddress;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import map_models.MapMarker;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import session.SessionManager;
import settings.Settings2;

/**
 * The favourite-address presenter (FavoritePresenterBinder fills its fields): lists the client's
 * saved addresses in the current city, adds, edits and deletes one (kept by
 * SavedAddressesProvider), searches the typed address, takes a point from the map's pin, sends a
 * saved address to the main screen as the pickup and publishes them as home-screen shortcuts.
 */
public class BaseMapView implements FavoritePresenter {
    /**
     * These are filled from outside. appLogger must already be set when attachView runs, because
     * the method reference appLogger::logError there throws a NullPointerException when it is
     * created if appLogger is null.
     */
    GeoRepository geoRepository;
    AddressSource addressSource;
    AppLogger appLogger;
    OrderManager orderManager;
    SavedAddressesProvider savedAddressesProvider;
    Settings2 settings;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private FavoriteView view;
    private FavoriteActivityCallbacks callbacks;
    /**
     * Starts on the list. The action button and the search filter in attachView read this field at
     * the moment they fire.
     */
    private FavoriteScreen screen = FavoriteScreen.ADDRESSES_LIST;
    /**
     * List-view indexes map straight into this list, so showAddresses replaces it together with
     * what the view shows. An index past its end throws.
     */
    private List<RecentAddress> addresses = new ArrayList<>();
    /**
     * This is replaced only by a non-empty search result, so pickSuggestion indexes into the
     * suggestions last shown.
     */
    private List<SuggestedAddress> found = new ArrayList<>();
    /** The saved address edited, null while a new one is added. */
    private RecentAddress edited;
    private GeoPoint2 point;
    private String place = "";
    /** The title of the suggestion taken, not searched again. */
    private String picked;
    private String house = "";
    private String entrance = "";
    private String comment = "";

    @Override
    public void attachView(FavoriteView view) {
        this.view = view;
        view.setBackClickHandler(() -> run(this::onBackPressed));
        view.setCloseClickHandler(() -> run(this::confirmDelete));
        // The ternary runs inside the lambda, so the screen is read on each click. On the list the
        // button starts a new address; on any other screen it saves.
        view.setActionButtonClickHandler(() -> run(screen == FavoriteScreen.ADDRESSES_LIST ? this::onEditStarted : this::onSaveClicked));
        view.setTextChangeHandlers(text -> run(() -> setPlace(text)), text -> run(() -> house = text),
                text -> run(() -> entrance = text), text -> run(() -> comment = text));
        view.setRecentItemListener(index -> run(() -> edit(addresses.get(index))));
        // The first handler takes a search suggestion by its index into found. The second sends a
        // saved address, by its index into addresses, as the pickup.
        view.setSearchHandlers(index -> run(() -> pickSuggestion(index)), index -> run(() -> pickup(addresses.get(index))));
        view.setShowMapClickHandler(() -> run(() -> showScreen(FavoriteScreen.SEARCH_ON_MAP)));
        view.setScrollEventHandler(() -> run(() -> callbacks.onHideKeyboard(view.getBackgroundView())));
        view.setPinInitial(R.drawable.ic_pin_pencil);
        // A map click replaces the edit point with the tapped position, shows its coordinates and
        // returns to the edit screen.
        view.setMapMode(new MapListener(), selected -> {
            callbacks.onMapClicked();
            point = new GeoPoint2(selected.getLatitude(), selected.getLongitude());
            showPoint();
            showScreen(FavoriteScreen.EDIT_ADDRESS);
        });
        view.showTopBar();
        // Text reaches the search only after it has stayed unchanged for 500 ms, is typed off the
        // list screen, has at least three characters and differs from the picked title.
        // switchMapSingle drops an older search when new text arrives. Typing "Par" then "Park"
        // within 500 ms gives one search, for "Park"; "Pa" gives none.
        disposables.add(view.getAddressChangeObservable().debounce(500, TimeUnit.MILLISECONDS)
                .filter(text -> screen != FavoriteScreen.ADDRESSES_LIST && text.length() >= 3 && !text.equals(picked))
                .switchMapSingle(this::search)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showFound, appLogger::logError));
    }

    /** The map tells the presenter it is ready, to show the address; it neither geocodes nor shows markers here. */
    private class MapListener implements MapViewBase.MapListener {
        @Override
        public void onMapReady() {
            BaseMapView.this.onMapReady();
        }

        @Override
        public void onGeocodingFinished() {
        }

        @Override
        public void onGeocodingInProgress() {
        }

        @Override
        public void onMarkerClick(MapMarker marker) {
        }

        @Override
        public void onMarkersChanged() {
        }

        @Override
        public void onMainScreenShown() {
        }

        @Override
        public void onGeocodingStarted(GeoPoint2 point) {
        }

        @Override
        public void onMapMoved() {
        }

        @Override
        public void onRouteChanged() {
        }

        @Override
        public void onDepartureChanged() {
        }

        @Override
        public void onMapLoaded() {
        }
    }

    private void setPlace(String text) {
        place = text;
        if (screen != FavoriteScreen.ADDRESSES_LIST) view.setSaveButtonEnabled(isAddressValid());
    }

    /**
     * Adapts a Runnable to the view's Kotlin function types, which must return Unit.
     */
    private static Unit run(Runnable action) {
        action.run();
        return Unit.INSTANCE;
    }

    @Override
    public void detachView() {
        // Only drops the view. Subscriptions keep running until release, which is why
        // showAddresses, showFound and onMapReady check for null.
        view = null;
    }

    @Override
    public void start() {
        showScreen(FavoriteScreen.ADDRESSES_LIST);
    }

    /** The saved addresses of the current city, into the list. */
    @Override
    public void loadData() {
        // Reads on the io scheduler and delivers on the main thread, where showAddresses touches
        // the view.
        disposables.add(savedAddressesProvider.getSavedAddresses().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showAddresses, appLogger::logError));
    }

    private void showAddresses(List<RecentAddress> saved) {
        addresses = savedAddressesProvider.filterByCity(saved, SessionManager.getInstance().getCity());
        if (view != null) view.showRecentItems(addresses);
    }

    @Override
    public void onPause() {
        if (view != null) callbacks.onHideKeyboard(view.getBackgroundView());
    }

    @Override
    public void pause() {
        onPause();
    }

    @Override
    public void resume() {
        onResume();
    }

    @Override
    public void release() {
        disposables.clear();
    }

    @Override
    public void showScreen(FavoriteScreen favoriteScreen) {
        screen = favoriteScreen;
        boolean list = screen == FavoriteScreen.ADDRESSES_LIST;
        view.setSearchViewsVisible(!list);
        view.setTopBarTitle(text(list ? R.string.favorite_title : R.string.favorite_edit_title));
        // The delete button shows only while an existing address is edited off the list, so edited
        // must be set before showScreen is called.
        view.getTopBar().setButtonsVisibility(true, isEditMode() && !list);
        view.getTopBar().getActionImageView().setImageResource(R.drawable.ic_profile_delete);
        view.setActionButtonText(text(list ? R.string.favorite_add : R.string.favorite_save));
        // On the list the button adds, so it is always enabled there. On the other screens it
        // follows isAddressValid.
        view.setSaveButtonEnabled(list || isAddressValid());
        // Only the map-search screen shows the map and pin; every other screen hides it.
        if (screen == FavoriteScreen.SEARCH_ON_MAP) {
            view.showMapView();
            view.setPinVisible(true);
            view.setAddressPoint(point, false);
        } else {
            view.hideMap();
        }
        // Returning to the list ends any edit: edited is cleared, the search is reset and the
        // addresses are reloaded, so a save or delete shows up.
        if (list) {
            edited = null;
            view.resetSearch();
            loadData();
        }
    }

    private static String text(int id) {
        return TaxophoneApplication.instance().getString(id);
    }

    @Override
    public void onBackPressed() {
        if (screen == FavoriteScreen.ADDRESSES_LIST) onClose(); else showScreen(FavoriteScreen.ADDRESSES_LIST);
    }

    @Override
    public void onResume() {
        if (screen == FavoriteScreen.ADDRESSES_LIST) loadData();
    }

    @Override
    public void onStop() {
        if (view != null) view.hideKeyboard();
    }

    @Override
    public FavoriteScreen getScreen() {
        return screen;
    }

    /** A saved address needs a text and a point. */
    @Override
    public boolean isAddressValid() {
        // For example, place "  " trims to empty and is invalid even with a point, and place
        // "Park" without a point is invalid too.
        return !place.trim().isEmpty() && point != null;
    }

    @Override
    public void onMapReady() {
        if (view != null) view.setAddressPoint(point, false);
    }

    @Override
    public void onDestroyView() {
        release();
        detachView();
    }

    /**
     * At most five shortcuts, the current city's saved addresses with a title, the most recently
     * used first; each opens the app with the address as the pickup.
     */
    @Override
    public void createShortcuts(ShortcutManager manager) {
        // When either flag turns shortcuts off, nothing is published and the existing shortcuts
        // stay as they are.
        if (!orderManager.isShortcutsEnabled() || settings.isShortcutsHidden()) return;
        Context context = TaxophoneApplication.instance();
        disposables.add(savedAddressesProvider.getSavedAddresses().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(saved -> {
                    List<RecentAddress> inCity = savedAddressesProvider.filterByCity(saved, SessionManager.getInstance().getCity());
                    Collections.sort(inCity, new RecentAddress.SavedAddressComparator());
                    List<ShortcutInfo> shortcuts = new ArrayList<>();
                    for (RecentAddress address : inCity) {
                        // Untitled addresses are skipped. Once five are taken the loop keeps going
                        // but adds nothing, so seven titled addresses give the first five in
                        // sorted order.
                        if (address.getTitle() == null || address.getTitle().isEmpty() || shortcuts.size() >= 5) continue;
                        shortcuts.add(new ShortcutInfo.Builder(context, String.valueOf(address.getId()))
                                .setShortLabel(address.getTitle())
                                .setIcon(Icon.createWithResource(context, R.drawable.ic_bookmark))
                                .setIntent(callbacks.createOpenMapIntent(address.getId())).build());
                    }
                    manager.removeAllDynamicShortcuts();
                    manager.setDynamicShortcuts(shortcuts);
                }, appLogger::logError));
    }

    /** Keeps the address (a new one under a new id), then shows the list. */
    @Override
    public void onSaveClicked() {
        if (!isAddressValid()) return;
        setProgressVisible(true);
        // For example, place " Park St " with house "12" gives "Park St, 12", and with a blank
        // house it gives "Park St".
        String title = house.trim().isEmpty() ? place.trim() : place.trim() + ", " + house.trim();
        City city = SessionManager.getInstance().getCity();
        // An edited address keeps its id, while a new one takes the current time in milliseconds.
        // Without a chosen city the city id is 0.
        RecentAddress address = new RecentAddress(edited != null ? edited.getId() : System.currentTimeMillis(), title,
                point.getLatitude(), point.getLongitude(), city != null ? city.getId() : 0, entrance, comment);
        // Progress is hidden either way. On success the list is shown only after the confirmation
        // message; on failure the edit form stays.
        disposables.add(savedAddressesProvider.saveAddress(address).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(saved -> {
                    setProgressVisible(false);
                    view.showMessage(() -> showScreen(FavoriteScreen.ADDRESSES_LIST));
                }, error -> {
                    setProgressVisible(false);
                    appLogger.logError(error);
                }));
    }

    private void confirmDelete() {
        // Only an existing address can be deleted. The local copy keeps the target fixed, since
        // returning to the list sets edited to null.
        if (edited == null) return;
        RecentAddress address = edited;
        view.showConfirmDialog(text(R.string.favorite_delete_title), address.getTitle(), () -> run(() ->
                disposables.add(savedAddressesProvider.deleteAddress(address.getId()).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(saved -> showScreen(FavoriteScreen.ADDRESSES_LIST), appLogger::logError))));
    }

    @Override
    public void onClose() {
        callbacks.call();
    }

    @Override
    public boolean isEditMode() {
        return edited != null;
    }

    @Override
    public boolean isSearchActive() {
        return screen == FavoriteScreen.SEARCH_MANUAL;
    }

    @Override
    public AddressSource getAddressSource() {
        return addressSource;
    }

    @Override
    public void setProgressVisible(boolean visible) {
        if (visible) view.showProgress(); else view.hideProgress();
    }

    @Override
    public void setCallbacks(FavoriteActivityCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** A new address, at the current city's centre until the client moves it. */
    @Override
    public void onEditStarted() {
        City city = SessionManager.getInstance().getCity();
        edited = null;
        // Without a chosen city the point is null, so save stays disabled until a map pick or a
        // suggestion sets one.
        point = city != null ? new GeoPoint2(city.getCenter().getLatitude(), city.getCenter().getLongitude()) : null;
        view.clearAddressFields();
        showPoint();
        showScreen(FavoriteScreen.EDIT_ADDRESS);
        callbacks.onShowKeyboard(view.getNameEditView());
    }

    private void edit(RecentAddress address) {
        point = new GeoPoint2(address.getLatitude(), address.getLongitude());
        view.fillAddressFields(address.getTitle(), "", address.getEntrance(), address.getComment(), "", "", true, true, true);
        edited = address;
        showPoint();
        showScreen(FavoriteScreen.EDIT_ADDRESS);
    }

    private void showPoint() {
        if (point != null) {
            // Locale.US keeps a dot as the decimal separator on any device, so 55.75 prints as
            // "55.750000".
            view.setCoordinatesText(String.format(Locale.US, "%.6f", point.getLatitude()),
                    String.format(Locale.US, "%.6f", point.getLongitude()));
        }
    }

    /** The main screen opens with the saved address as the pickup, as its shortcut does. */
    private void pickup(RecentAddress address) {
        Intent intent = callbacks.createOpenMapIntent(address.getId());
        TaxophoneApplication.instance().startActivity(intent);
        onClose();
    }

    private io.reactivex.Single<List<SearchPlace>> search(String text) {
        City city = SessionManager.getInstance().getCity();
        return geoRepository.searchPlacesAsync(text, new SearchFilter(city != null ? city.getName() : null), SavedAddressType.NONE, null)
                .subscribeOn(Schedulers.io())
                .<List<SearchPlace>>map(places -> places)
                .doOnError(appLogger::logError)
                .onErrorReturnItem(new ArrayList<>());
    }

    private void showFound(List<SearchPlace> places) {
        List<SuggestedAddress> result = new ArrayList<>();
        for (SearchPlace place : places) {
            SuggestedAddress address = new SuggestedAddress();
            address.setTitle(place.getTitle());
            address.setLatitude(place.getLatitude());
            address.setLongitude(place.getLongitude());
            result.add(address);
        }
        // An empty result changes nothing, so the previous suggestions and screen stay. A
        // non-empty one switches to manual search without calling showScreen.
        if (view != null && !result.isEmpty()) {
            found = result;
            screen = FavoriteScreen.SEARCH_MANUAL;
            view.showSuggestions(found);
        }
    }

    private void pickSuggestion(int index) {
        SuggestedAddress address = found.get(index);
        // The callback gets the text still in the address field, before fillAddressFields replaces
        // it with the suggestion's title.
        callbacks.onItemClicked(new AddressItem(address, AddressItem.DEPARTURE), view.getAddressText());
        point = new GeoPoint2(address.getLatitude(), address.getLongitude());
        // Recording the title lets the search filter skip it when the field holds exactly this
        // text.
        picked = address.getTitle();
        view.fillAddressFields(address.getTitle(), "", entrance, comment, "", "", true, true, true);
        view.resetSearch();
        showPoint();
        showScreen(FavoriteScreen.EDIT_ADDRESS);
    }
}
