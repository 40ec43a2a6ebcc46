/*
 * Lets the user choose a taxi company for the current city and stores the choice in
 * SessionManager. onCreate reads any company already in the session. loadCompanies then fills the
 * list for the session city, a located city, the default city or all companies, in that order of
 * fallback. A tap on a row, after a short delay, goes through onCompanySelected and selectCompany,
 * which store the company and mark it confirmed; the button then opens TaxiCompanyActivity. The
 * static launchers differ in how they set the forced flag and the session city before opening.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import com.bumptech.glide.Glide;

import app.order.OrderDataCache;

import fl.SelectVtmView;

import helpers.UrlOpener;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.ConnectivityActivity;
import ru.zenrenix.taxophone.view.adapters.VtmAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import session.SessionManager;

import cities.City;
import company.Company;

import location.LocationProvider;

import analytics.AddressSource;

import screens.ScreenNames;

import topbar.BackgroundType;

public class SelectVtmActivity extends ConnectivityActivity implements SelectVtmView {

    /**
     * Starts empty so the isEmpty checks work before loadCompanies replaces it.
     */
    private List<Company> companies = Collections.emptyList();

    private VtmAdapter companyAdapter;
    private Button selectButton;
    private Company selectedCompany;
    /**
     * True once the user has tapped a row; until then the button re-applies the session's company.
     */
    private boolean userPicked;

    private void setupTopBar() {
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setBackButtonVisible(true, false);
        topBar.setClickListener(this::onTopBarBack);
        topBar.setShouldShowTitle(true);
        topBar.setTitle(getString(R.string.nav_item_select_company));
        topBar.applyStyle();
        topBar.setBackgroundType(BackgroundType.WHITE);
        topBar.setBackBackgroundType(BackgroundType.WHITE);

        topBar.update();
    }

    private void selectCompany(final int position) {
        final SessionManager sessionManager = SessionManager.getInstance();

        // position is an index into companies as last loaded.
        selectedCompany = companies.get(position);
        sessionManager.setCompany(selectedCompany);

        // The session city is written only when it is one of the company's cities; otherwise the
        // city fields are left as they are.
        City city = findCityForCompany(position);
        if (city != null) {
            sessionManager.setCompanyCity(city);
            sessionManager.setCity(city);
        }

        sessionManager.setCompanyConfirmed(true);
    }

    private City detectCurrentCity() {
        Location location = LocationProvider.getInstance().getLastLocation();
        // A latitude or longitude of exactly 0 is treated as no fix, falling back to the default
        // city.
        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
            double currentLat = location.getLatitude();
            double currentLng = location.getLongitude();
            List<City> cities = SessionManager.getInstance().getCities(true);
            return LocationProvider.getInstance().findCity(currentLat, currentLng, cities);
        } else {
            return SessionManager.getInstance().getDefaultCity();
        }
    }

    private City findCityForCompany(int position) {
        if (companies == null)
            return null;

        if (companies.get(position) == null) return null;

        List<City> subCities = companies.get(position).getCities();
        if (subCities == null || subCities.isEmpty()) return null;

        City city = null;
        // This is the session's current city; the result is that city when the company lists it,
        // or null.
        City defaultCity = SessionManager.getInstance().getCity();
        for (City cCity : companies.get(position).getCities()) {
            if (cCity.equals(defaultCity)) {
                city = cCity;
                break;
            }
        }

        return city;
    }

    private int findSelectedIndex() {
        // Returns 0 when there is no session company, its name is empty, the list is null or no
        // name matches. Example: session company "Taxi A" and list ["Taxi B", "TAXI A"] give 1,
        // since the match ignores case.
        Company company = SessionManager.getInstance().getCompany();
        if (company == null) {
            return 0;
        }

        String title = company.getName();
        if (TextUtils.isEmpty(title)) {
            return 0;
        }

        if (companies == null)
            return 0;

        final int count = companies.size();
        if (count > 0) {
            for (int index = 0; index < count; index++) {
                Company item = companies.get(index);
                if (item != null && item.getName().equalsIgnoreCase(title))
                    return index;
            }
        }

        return 0;
    }

    private void setupButton() {
        selectButton.setText(R.string.activity_taxi_company_select_button);
        selectButton.setOnClickListener(this::onButtonClick);
    }

    private void setupRecycler() {
        companyAdapter = new VtmAdapter();
        companyAdapter.setOnItemClickListener(this::onCompanyItemClick);
        RecyclerView recycler = findViewById(R.id.select_vtm_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(companyAdapter);
    }

    private void onTopBarBack(View view) {
        onBackPressed();
    }

    private void onButtonClick(View view) {
        if (selectedCompany != null) {
            // When no row was tapped, re-selects the session's company (or the first row) so the
            // city and confirmed flags are written before moving on.
            if (!userPicked && !companies.isEmpty()) {
                selectCompany(findSelectedIndex());
            }

            TaxiCompanyActivity.start(this);

            finish();
        }
    }

    private void onCompanySelected(int position) {
        selectCompany(position);
        selectButton.setEnabled(selectedCompany != null);
        // Reloading refreshes each company's selected flag against the new choice before the list
        // is redrawn.
        loadCompanies();
        companyAdapter.notifyDataSetChanged();
        userPicked = true;
    }

    private void onCompanyItemClick(final int position) {
        // The selection runs 150 ms after the tap, posted to the looper of the thread handling the
        // click.
        new Handler().postDelayed(() -> onCompanySelected(position), 150);
    }

    @Override
    public void openLinkAndFinish() {
        String url = OrderDataCache.getInstance().getLinkUrl();
        // With no link the screen stays open.
        if (!TextUtils.isEmpty(url)) {
            UrlOpener.open(this, url);
            finish();
        }
    }

    private void loadCompanies() {
        final City city = SessionManager.getInstance().getCity();

        if (city == null) {
            City defaultCity = detectCurrentCity();

            // Catches a null result from the location lookup as well.
            if (defaultCity == null)
                defaultCity = SessionManager.getInstance().getDefaultCity();

            if (defaultCity == null) {
                companies = SessionManager.getInstance().getAllCompanies();
            } else {
                companies = SessionManager.getInstance().getCompaniesForCity(defaultCity);
            }
        } else {
            companies = SessionManager.getInstance().getCompaniesForCity(city);
        }

        // An empty list shows the error and leaves the adapter's previous data in place.
        if (!companies.isEmpty()) {
            if (selectedCompany != null) {
                for (Company company : companies) {
                    // Matching here is by exact name, while findSelectedIndex ignores case.
                    final boolean selected = selectedCompany.getName().equals(company.getName());
                    company.setSelected(selected);
                }
            }

            companyAdapter.setVtms(companies);
        } else
            showNoCompaniesError(this);
    }

    private void trackScreen() {
        AddressSource.getInstance().logScreen(this, ScreenNames.SELECT_VTM,
                getClass(), new Bundle());
    }

    public static void start(@NonNull final Context context) {
        // A plain launch; startForced differs only by setting this flag to true.
        SessionManager.getInstance().setCompanySelectionForced(false);
        context.startActivity(new Intent(context, SelectVtmActivity.class));
    }

    public static void startForced(Context context) {
        SessionManager.getInstance().setCompanySelectionForced(true);

        context.startActivity(new Intent(context, SelectVtmActivity.class));
    }

    public static void startWithDefaultCity(@NonNull final Context context) {
        SessionManager.getInstance().setCompanySelectionForced(false);

        // Puts the default city in the session first, so loadCompanies lists that city's
        // companies.
        City city = SessionManager.getInstance().getDefaultCity();
        SessionManager.getInstance().setCity(city);

        context.startActivity(new Intent(context, SelectVtmActivity.class));
    }

    /**
     * Leaves the forced flag as it was.
     */
    public static void startSimple(@NonNull final Context context) {
        context.startActivity(new Intent(context, SelectVtmActivity.class));
    }

    @Override
    public void onEmptyState() {}

    @Override
    public void onRetry() {
        retryConnection();
    }

    @Override
    public void onClose() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // When returning to city selection is allowed, the city screen is opened and this one
        // finished; super.onBackPressed still runs afterwards.
        if (SessionManager.getInstance().canReturnToCitySelection()) {
            SelectCityActivity.start(this);
            finish();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_vtm);
        selectButton = findViewById(R.id.select_vtm_button);

        // A company already in the session enables the button without any tap.
        selectedCompany = SessionManager.getInstance().getCompany();

        selectButton.setEnabled(selectedCompany != null);
        userPicked = false;

        setupTopBar();
        setupButton();
        setupRecycler();
        loadCompanies();
    }

    @Override
    protected void onDestroy() {
        // Frees Glide's in-memory image cache when this screen is destroyed.
        Glide.get(this).clearMemory();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        trackScreen();
        super.onResume();
    }
}
