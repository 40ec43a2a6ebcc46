/*
 * Builds its presenter by hand in onCreate, giving it each provider singleton before binding, then
 * attaches the view and starts it. From then on, lifecycle events, the back key and keyboard
 * requests pass between the activity and that presenter. The presenter answers through the
 * FavoriteActivityCallbacks methods here, and the screen is closed only through call().
 */
package ru.zenrenix.taxophone.ui.favorite;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Bundle;
import android.view.View;

import analytics.AddressSource;
import app.favorite.BaseMapView;
import app.favorite.FavoriteActivityBinder;
import app.favorite.FavoritePresenter;
import app.favorite.FavoritePresenterBinder;
import app.favorite.FavoriteView;
import app.places.GeoRepository;
import logging.AppLogger;
import markers.AddressItem;
import ordering.OrderManager;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.ui.favorite.views.FavoriteViewDelegate;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import settings.Settings2;

/**
 * The favourite-address screen the main menu opens: the presenter (BaseMapView) and
 * the view (FavoriteViewDelegate) joined through the committed binders. Leaving it publishes the
 * saved addresses as home-screen shortcuts.
 */
public class FavoriteActivity extends BaseActivity implements FavoritePresenter.FavoriteActivityCallbacks {
    /**
     * Public fields that nothing in this class assigns; onCreate reads both right after the binder
     * calls.
     */
    public FavoritePresenter presenter;
    public FavoriteView favoriteView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, FavoriteActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The providers go in before the presenter is bound, so all are in place before start()
        // runs.
        BaseMapView favoritePresenter = new BaseMapView();
        FavoritePresenterBinder.setLocationProvider(favoritePresenter, GeoRepository.getInstance());
        FavoritePresenterBinder.setAddressProvider(favoritePresenter, AddressSource.getInstance());
        FavoritePresenterBinder.setRouteProvider(favoritePresenter, AppLogger.getInstance());
        FavoritePresenterBinder.setTariffProvider(favoritePresenter, OrderManager.getInstance());
        FavoritePresenterBinder.setSavedAddressesProvider(favoritePresenter, SavedAddressesProvider.getInstance());
        FavoritePresenterBinder.setSettingsStorage(favoritePresenter, Settings2.getInstance());
        FavoriteActivityBinder.bindPresenter(this, favoritePresenter);
        FavoriteActivityBinder.bindView(this, new FavoriteViewDelegate(this));
        // Callbacks are set before attachView and start, so anything the presenter reports while
        // starting reaches this activity.
        presenter.setCallbacks(this);
        presenter.attachView(favoriteView);
        presenter.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.resume();
    }

    @Override
    protected void onPause() {
        // Pauses the presenter before the activity's own pause, the reverse of the order in
        // onResume.
        presenter.pause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Shortcuts are rebuilt each time the screen stops, before the presenter's own stop.
        presenter.createShortcuts(getSystemService(ShortcutManager.class));
        presenter.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        presenter.onDestroyView();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key closes the screen only when the presenter calls
        // call().
        presenter.onBackPressed();
    }

    @Override
    public void call() {
        finish();
    }

    @Override
    public void onHideKeyboard(View rootView) {
        hideKeyboard(rootView);
    }

    @Override
    public void onShowKeyboard(View rootView) {
        showKeyboard(rootView);
    }

    /** A suggestion taken ends the typing. */
    @Override
    public void onItemClicked(AddressItem item, String searchedText) {
        // The picked item and text are not used here; only the keyboard is hidden, with the view's
        // root supplying the window.
        hideKeyboard(favoriteView.getBackgroundView());
    }

    @Override
    public void onMapClicked() {
        hideKeyboard(favoriteView.getBackgroundView());
    }

    @Override
    public Intent createOpenMapIntent(long addressId) {
        return createFavoriteIntent(addressId);
    }
}
