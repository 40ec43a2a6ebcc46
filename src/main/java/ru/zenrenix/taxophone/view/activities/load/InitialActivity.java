/*
 * Starts the app: it reads the customization off the main thread and, if its status is Ok, loads
 * the session and the order requirements before routing by the session's state. The loading field
 * holds whichever chain is running, so onDestroy disposes only the latest one. A failure at either
 * step is logged, and routing happens anyway with whatever session state is at hand. route reads
 * the launch intent's extras, passes each on or stores it in its provider, starts the chosen
 * screen and finishes this one.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;

import java.util.Map;

import addresses.RideStatus;
import companies.TaxiCompaniesProvider;
import company.Company;
import customization_models.Customization;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import location.LocationProvider;
import logging.AppLogger;
import ordering.OrderManager;
import push.AppPushSettings;
import requirements.RequirementsProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import session.SessionManager;
import settings.AppSettings;

/**
 * The launcher: loads the app's customization (a refusal shows its dialog) and the session,
 * routes to the first screen (city choice, company choice, sign-in or the main map), hands on
 * the shortcut's FAVORITE_ID and takes the restart's DEPARTURE_STRING.
 */
public class InitialActivity extends BaseActivity {
    /**
     * Keys of launch-intent extras read in route: FAVORITE_ID carries a long, DEPARTURE_STRING a
     * RideStatus as JSON.
     */
    public static final String FAVORITE_ID = "FAVORITE_ID";
    public static final String DEPARTURE_STRING = "DEPARTURE_STRING";
    /**
     * Class names that route sets on the next intent with setClassName, so this class holds no
     * compile-time reference to those screens.
     */
    static final String SELECT_CITY = "ru.zenrenix.taxophone.view.activities.SelectCityActivity";
    static final String SELECT_VTM = "ru.zenrenix.taxophone.view.activities.SelectVtmActivity";
    static final String AUTH = "ru.zenrenix.taxophone.ui.auth.AuthActivity";
    static final String MAIN = "ru.zenrenix.taxophone.view.activities.MainActivity";

    /**
     * First holds the customization's chain, then is replaced by the session load's; onDestroy
     * disposes whichever it holds.
     */
    private Disposable loading;

    public static void start(Context context) {
        Intent intent = new Intent(context, InitialActivity.class);
        // NEW_TASK with CLEAR_TASK drops every activity already in the task, so the launcher
        // starts over as its only screen. NEW_TASK also lets a non-activity context start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The customization is read on the io scheduler and delivered on the main thread, where
        // onCustomization and onLoadError show dialogs and start the next activity.
        loading = AppSettings.getInstance().observeCustomization()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCustomization, this::onLoadError);
    }

    /** A backend that refuses the app keeps it here with the dialog of its refusal. */
    private void onCustomization(Customization customization) {
        if (customization.getStatus() != Customization.Status.Ok) {
            showCustomizationError(this);
            return;
        }
        // The order's requirements are loaded before the main menu builds its pages from them.
        loading = SessionManager.getInstance().load()
                .andThen(Completable.fromAction(() -> RequirementsProvider.getInstance().getRequirements(false))
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()))
                .subscribe(this::route, this::onLoadError);
    }

    private void onLoadError(Throwable error) {
        AppLogger.getInstance().error(error);
        // A failed load still routes, so the user leaves the launcher; whatever the session lacks
        // (city, company or id) then picks an earlier screen.
        route();
    }

    private void route() {
        SessionManager session = SessionManager.getInstance();
        String screen;
        // The checks follow the order of setup, and the first missing piece wins: a city and a
        // company but no session id gives AUTH.
        if (session.getCity() == null) screen = SELECT_CITY;
        else if (session.getCompany() == null) screen = SELECT_VTM;
        else if (session.getSessionId() == null) screen = AUTH;
        else screen = MAIN;
        Intent next = new Intent().setClassName(this, screen);
        Intent intent = getIntent();
        // The id goes both to the next screen and to the saved-addresses provider; getLongExtra
        // yields 0 if the extra holds no long.
        if (intent.hasExtra(FAVORITE_ID)) {
            next.putExtra(FAVORITE_ID, intent.getLongExtra(FAVORITE_ID, 0));
            SavedAddressesProvider.getInstance().setShortcutAddressId(intent.getLongExtra(FAVORITE_ID, 0));
        }
        // The push data is kept in the push settings rather than put on the next intent, so
        // whichever screen opens can read it there.
        if (intent.hasExtra(PushActivity.PUSH_EXTRA)) AppPushSettings.getInstance().setData((Map<String, String>) intent.getSerializableExtra(PushActivity.PUSH_EXTRA));
        // The departure arrives as JSON and is parsed with Gson into a RideStatus before the next
        // screen starts, so its pickup and company are already set when that screen reads them.
        if (intent.hasExtra(DEPARTURE_STRING)) restoreDeparture(new Gson().fromJson(intent.getStringExtra(DEPARTURE_STRING), RideStatus.class));
        startActivity(next);
        // Finishing removes the launcher, so pressing back on the next screen does not return
        // here.
        finish();
    }

    /** The company offer's restart: its pickup is the pickup again, in the company that serves it. */
    private void restoreDeparture(RideStatus departure) {
        // A null company leaves the saved company unchanged; the pickup is set either way.
        Company company = LocationProvider.getInstance().findCompany(departure, true);
        if (company != null) TaxiCompaniesProvider.getInstance().saveCompany(company);
        OrderManager.getInstance().setDepartureAddress(departure);
    }

    @Override
    protected void onDestroy() {
        // Disposing stops a pending load from calling route after the activity is gone.
        loading.dispose();
        super.onDestroy();
    }
}
