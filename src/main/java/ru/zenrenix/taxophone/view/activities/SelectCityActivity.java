/*
 * Shows the list of cities, lets the user pick one and, when location permission is held, tries to
 * pick the city from the device location. A tap goes through onCityClicked and onCitySelected,
 * which store the city in SessionManager. It then either hands over to company selection, asks
 * about changing company, or confirms the city and restarts the app from InitialActivity. A
 * location fix goes through selectCityByLocation and applyCity, which set and confirm the city
 * only while the static autoSelectMode flag is set, then refresh the list. After a pick, on API 25
 * and later, the home-screen shortcuts are rebuilt from the saved addresses of the current city.
 */
package ru.zenrenix.taxophone.view.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import settings.Settings2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.view.activities.base.OrderActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.adapters.CityListAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import session.SessionManager;

import component.AppComponent;

import ordering.OrderManager;

import cities.City;

import recent.RecentAddress;

import analytics.AddressSource;

import screens.ScreenNames;

import location.LocationProvider;

import helpers.GeoUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.schedulers.Schedulers;

import logging.AppLogger;

import topbar.BackgroundType;

public class SelectCityActivity extends OrderActivity {

    /**
     * Filled by loadCities; the adapter's click value is used as a position in this list, so it
     * must match what the adapter shows.
     */
    private List<City> cities;

    private TextView manualHintView;
    private RecyclerView cityRecycler;
    private CityListAdapter cityAdapter;
    private TopBarView topBar;

    /**
     * Static, so it is shared by every instance: each launcher sets it true, so a city found by
     * location is taken whichever way the screen opens.
     */
    private static boolean autoSelectMode;
    private final boolean manualSelection = false;
    /**
     * Holds the shortcut-loading subscription; onDestroy disposes it and sets the field to null.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    // Applies the first city whose area contains the given location
    private void selectCityByLocation(@NonNull final Location location) {
        // Any match ends the loop on that same iteration, whether or not the city is marked
        // default. With no match this stays null and applyCity does nothing.
        City foundCity = null;
        for (City city : SessionManager.getInstance().getCities(false)) {
            if (GeoUtils.isPointInCity(location.getLatitude(), location.getLongitude(),
                    city.getCenter(), city.getInfo())) {
                if (city.isDefault()) {
                    foundCity = city;
                    break;
                } else foundCity = city;
            }
            if (foundCity != null) {
                foundCity = city;
                break;
            }
        }

        applyCity(foundCity);
    }

    private void loadCities() {
        // Reloads from SessionManager and redraws the whole list, so a city set by applyCity shows
        // up.
        cities = SessionManager.getInstance().getCities(true);

        cityAdapter.setCities(cities);
        cityAdapter.notifyDataSetChanged();
    }

    private void requestLocation2() {
        // Called only from onCreate once permission is known to be held; the fix is delivered to
        // selectCityByLocation.
        requestGoogleLocation(location -> selectCityByLocation(location), true);
    }

    private void trackScreen() {
        AddressSource.getInstance().logScreen(this, ScreenNames.SELECT_CITY,
                getClass(), new Bundle());
    }

    private void onCitySelected(@Nullable City city) {
        // Location updates are stopped only when a last fix exists and lies inside the chosen,
        // enabled city; otherwise they keep running.
        Location location = LocationProvider.getInstance().getLastLocation();
        if (location != null) {
            if (city != null) {
                City.Info info = city.getInfo();
                if (info != null && info.isEnabled()) {
                    if (GeoUtils.isLocationInCity(location, city, false)) {
                        LocationProvider.getInstance().stopUpdates();
                    }
                }
            }
        }

        // A city that is not in the current list ends the method with nothing stored; a null city
        // also fails this check when the list exists.
        List<City> cities = SessionManager.getInstance().getCities(true);
        if (cities != null) {
            if (!cities.contains(city))
                return;
        }

        // The city is stored and marked confirmed before branching, so whichever screen comes next
        // sees it.
        SessionManager.getInstance().setCity(city);
        LocationProvider.getInstance().setCityConfirmed(true);

        // There are three outcomes: forced company choice, a dialog when the city's company
        // differs from the session's while orders exist, or direct confirmation. Example: session
        // company A, city company B and 2 orders give the dialog, and confirming it completes the
        // selection.
        if (SessionManager.getInstance().isCompanySelectionRequired()) {
            SelectVtmActivity.startForced(this);
            finish();
        } else if (city.getCompany() != null
                && SessionManager.getInstance().getCompany() != null
                && !city.getCompany().equals(SessionManager.getInstance().getCompany())
                && OrderManager.getInstance().getOrdersCount() > 0) {
            showChangeVtmDialog(() -> finishWithCity(city));
        } else {
            completeSelection(city);
        }

        // ShortcutManager exists from API 25 (N_MR1), so shortcuts are rebuilt only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
            updateShortcuts();
    }

    private void completeSelection(@NonNull final City city) {
        // Confirms and persists the city before reloading the app component, so InitialActivity
        // starts with the new city.
        SessionManager.getInstance().confirmCity(city);
        SessionManager.getInstance().saveSettings();
        AppComponent.getInstance().reload();

        InitialActivity.start(this);
        finish();
    }

    private void applyCity(City city) {
        if (city != null) {

            // When set, a located city is stored and confirmed at once, without a tap; the list is
            // reloaded either way.
            if (autoSelectMode) {
                SessionManager.getInstance().setCity(city);
                SessionManager.getInstance().confirmCity(city);
            }
            loadCities();

        }
    }

    public static void start(@NonNull final Context context) {
        autoSelectMode = true;
        context.startActivity(new Intent(context, SelectCityActivity.class));
    }

    /**
     * Same launch as start, but first clears the session's city-selection-required flag.
     */
    public static void startWithSettings(@NonNull final Context context) {
        autoSelectMode = true;
        SessionManager.getInstance().setCitySelectionRequired(false);
        context.startActivity(new Intent(context, SelectCityActivity.class));
    }

    /**
     * Resets the location provider and marks city selection as required before opening.
     */
    public static void startAutoSelect(@NonNull final Context context) {
        autoSelectMode = true;
        LocationProvider.getInstance().reset();
        SessionManager.getInstance().setCitySelectionRequired(true);
        context.startActivity(new Intent(context, SelectCityActivity.class));
    }

    private void setManualHintText() {
        if (manualHintView != null)
            manualHintView.setText(R.string.select_city_manual_hint);
    }

    private void setupTitle() {
        if (topBar != null) {
            topBar.setTitle(getString(R.string.activity_select_city_title));
            topBar.setTitleGravity(Gravity.CENTER_HORIZONTAL);
            topBar.update();
        }
    }

    private void onTopBarBack(View view) {
        onBackPressed();
    }

    /**
     * The result of resolveCity, not the list entry itself, is what onCitySelected receives.
     */
    private void onCityClicked(@NonNull SessionManager sessionManager, final int cityId) {
        City selectedCity = cities.get(cityId);
        City returnedCity = sessionManager.resolveCity(selectedCity);
        onCitySelected(returnedCity);
    }

    private void setupTopBar() {
        topBar.setBackgroundType(BackgroundType.WHITE);
        topBar.setBackBackgroundType(BackgroundType.WHITE);

        topBar.applyStyle();
        topBar.setShouldShowTitle(true);
        // setupTitle then sets centred gravity, so the title ends up centred.
        topBar.setTitleGravity(Gravity.START);
        setupTitle();

        // Without a way back, the back button is hidden and no click listener is set.
        if (SessionManager.getInstance().canGoBack()) {
            topBar.setBackButtonVisible(true, false);
            topBar.setClickListener(this::onTopBarBack);
        } else {
            topBar.setBackButtonVisible(false, false);
        }

        topBar.update();
    }

    /**
     * True when either fine or coarse location is not granted. Before API 23 permissions are
     * granted at install time, so it stays false there.
     */
    private boolean lacksLocationPermission() {
        boolean lacks = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            lacks = !fine || !coarse;
        }
        return lacks;
    }

    private void finishWithCity(@NonNull final City city) {
        completeSelection(city);
    }

    private void setupRecycler() {
        cityAdapter = new CityListAdapter();
        final SessionManager sessionManager = SessionManager.getInstance();
        // The SessionManager instance is captured once and used for every click.
        cityAdapter.setOnItemClickListener(selectedCityId -> onCityClicked(sessionManager, selectedCityId));
        cityRecycler.setLayoutManager(new LinearLayoutManager(this));
        cityRecycler.setAdapter(cityAdapter);
    }

    private void findViews() {
        cityRecycler = findViewById(R.id.select_city_recycler);
        manualHintView = findViewById(R.id.select_city_activity_manual_selection_title);
        topBar = findViewById(R.id.select_city_activity_top_bar);
    }

    private void updateShortcuts() {
        // Shortcuts are touched only when enabled for orders and not hidden in settings; otherwise
        // the existing ones remain.
        if (OrderManager.getInstance().isShortcutsEnabled() && !Settings2.getInstance().isShortcutsHidden()) {
            ShortcutManager shortcutManager = (ShortcutManager) getSystemService(ShortcutManager.class);
            List<ShortcutInfo> shortcuts = new ArrayList<>();

            SavedAddressesProvider addressesProvider = SavedAddressesProvider.getInstance();
            // Saved addresses load on the io scheduler and shortcuts are built on the main thread.
            // Errors go to the logger and leave the shortcuts unchanged.
            Disposable disposable =
                    addressesProvider.getSavedAddresses()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(addresses -> fillShortcuts(addressesProvider, shortcuts,
                                    shortcutManager, addresses),
                                    AppLogger.getInstance()::logError);
            disposables.add(disposable);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private void fillShortcuts(SavedAddressesProvider addressesProvider,
                               List<ShortcutInfo> shortcuts,
                               ShortcutManager shortcutManager,
                               List<RecentAddress> addresses) throws Exception {

        if (addresses != null && !addresses.isEmpty()) {

            final City currentCity = SessionManager.getInstance().getCity();

            List<RecentAddress> cityAddresses = addressesProvider.filterByCity(addresses, currentCity);
            Collections.sort(cityAddresses, new RecentAddress.SavedAddressComparator());

            for (RecentAddress rec : cityAddresses) {
                String shortLabel = rec.getTitle();

                if (shortLabel != null && !shortLabel.isEmpty()) {
                    // Caps the set at five shortcuts; addresses with a null or empty title are
                    // skipped and do not count. Example: seven titled addresses in the city give
                    // shortcuts for the first five in comparator order.
                    if (shortcuts.size() >= 5)
                        break;

                    Intent intent = createFavoriteIntent(rec.getId());
                    // The address id doubles as the shortcut id.
                    ShortcutInfo info =
                            new ShortcutInfo.Builder(this, String.valueOf(rec.getId()))
                                    .setShortLabel(shortLabel)
                                    .setIcon(Icon.createWithResource(this,
                                            R.drawable.ic_bookmark))
                                    .setIntent(intent)
                                    .build();
                    shortcuts.add(info);
                }
            }

            // Old dynamic shortcuts are removed before the new set is published, and an empty or
            // null address list just clears them.
            shortcutManager.removeAllDynamicShortcuts();
            shortcutManager.setDynamicShortcuts(shortcuts);
        } else {
            shortcutManager.removeAllDynamicShortcuts();
        }
    }

    @Override
    public void onBackPressed() {
        // Location updates are stopped before leaving the screen.
        LocationProvider.getInstance().stopUpdates();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_city);

        // Views are looked up first because the setup methods below use these fields;
        // setupRecycler must also run before loadCities, which uses the adapter.
        findViews();

        setManualHintText();
        setupTopBar();
        setupRecycler();

        loadCities();

        // Without permission the list is shown for manual choice only.
        if (!lacksLocationPermission()) {
            requestLocation2();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing cancels a shortcut load still in flight.
        if (disposables != null) {
            disposables.dispose();
            disposables = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        trackScreen();
        super.onResume();
    }
}
