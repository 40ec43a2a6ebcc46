/*
 * Runs the main ordering screen. It ties a map view, a draggable pin, a bottom menu view and
 * floating map buttons to singleton providers for orders, crews, crew types, companies, payments,
 * promo codes and location. Touches on a transparent layer over the map decide when the menu
 * slides away, when the pin rises or lowers and when the map centre may be geocoded; the delayed
 * steps are Handler runnables kept in fields so a later touch can cancel them. Reactive streams
 * started in onCreate, onStart and onResume push crews, road events, order counts, route points
 * and preliminary cost into the views on the main thread. Every subscription is added to one
 * CompositeDisposable that onDestroy clears, and several also keep their own Disposable field so
 * onPause or a re-subscribe can drop just that stream. Creating an order runs as a chain:
 * authorization, order settings, crews, time-zone info and cost, then confirmation, an optional
 * Google Pay step and the crew selection screen.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import addresses.RideStatus;
import app.search.SearchPlace;

import dialogs.AlertDialogs;

import analytics.AddressSource;
import analytics.Analytics;

import auth.AuthProvider;

import cache.CacheCleaner;

import caches.GeocodingCache;
import caches.RoutingCache;

import checks.Checks;

import clients.ClientInfoProvider;

import config.AppConfig;

import companies.TaxiCompaniesProvider;

import company_change.CompanyChangeListener;
import company_change.CompanyChangeMessages;

import company_info.TaxiCompanyInfoProvider;

import company_info_models.TimestampedTaxiCompany;

import company.Company;
import cities.City;

import app.crew.Crew;

import crewtypesdata.CrewTypesData;

import crewtypes.CrewTypesProvider;

import crews.CrewsProvider;

import settings.AppSettings;

import customization_models.Customization;

import dialogs.InsufficientFundsDialog;
import dialogs.InvoiceResultDialog;
import dialogs.OrderConfirmationDialog;
import dialogs.OrderErrorDialog;
import dialogs.RoadEventCreationDialog;
import dialogs.RoadEventViewDialog;
import dialogs.SelectCrewDialog;

import area.AreaUtils;

import guides.GuidesProvider;

import helpers.FileUtils;
import helpers.GeoUtils;
import helpers.UrlOpener;
import utils.IdFormatUtils;
import helpers.ScreenUtils;

import org.reactivestreams.Publisher;

import invoices.InvoiceProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import location.LocationProvider;

import logging.AppLogger;

import menu.SavedAddressType;
import menu.MenuDisplayingType;
import map_models.MapMarker;
import geo.GeoPoint2;
import map_models.MapScreen;
import menu.MenuState;

import map.MapPreferences;

import map_state.MapStateProvider;

import maps.MapViewFactory;

import news.NewsProvider;

import ordermodels.ActiveOrder;
import order_models.SelectedOption;

import ordering.OrderManager;

import payment_requests.PaymentRequestProvider;

import app.payment.PaymentManager;

import promo.PromoCodeProvider;

import promo_models.AppliedCode;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import io.reactivex.subjects.BehaviorSubject;

import referral.ReferralInfo;

import requirements.RequirementsProvider;

import road_event_models.RoadEvent;

import road_events.RoadEventsProvider;

import ru.zenrenix.taxophone.R;
import errors.WrongAuthException;
import ru.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderErrors;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.InvoiceRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentResult;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationTypes;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.view.activities.base.LocationActivity;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.activities.base.OrderDialogActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.ExpandableButtonsView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

import recent.RecentAddress;

import screens.ScreenNames;

import server_time.ServerTimeProvider;

import session.UserSession;

import special_transport.JaldaToProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import com.tbruyelle.rxpermissions2.Permission;

import io.reactivex.functions.Predicate;

import app.timezone.TimeZoneInfo;

import zones.ZoneProvider;

public class MainActivity extends OrderDialogActivity implements MainMenuView2.MainMenuListener, MapViewBase.MapListener,
        MapViewTouchableLayer.MapTouchListener, RoadEventCreationDialog.Listener, CompanyChangeListener,
        SelectCrewDialog.Listener, InvoiceResultDialog.Listener, OrderErrorDialog.Host {
    /**
     * Static so it can be set before the intent reaches an instance that is already running: start
     * writes false, startWithMenuReset writes true, and onNewIntent reads it to decide whether to
     * put the menu back to nothing-selected.
     */
    private static boolean resetMenuOnNewIntent;
    private View newsAvailableIcon;
    /**
     * Keeps a second company-change dialog from opening while one is up; onCompanyChangeAccepted
     * and onCompanyChangeDeclined clear it.
     */
    private boolean companyChangeDialogShown;
    private View waitProgressShadow;
    private ProgressBar waitProgressBar;
    private MapViewBase mapView;
    private TextView waitProgressTitle;
    private MapViewTouchableLayer mapTouchableLayer;
    private TextView waitProgressMessage;
    private MainMenuView2 mainMenuView;
    /**
     * Crew type seen at the last check. checkCrewTypeChange compares the selected type's id with
     * it to decide on the "crew type changed" snackbar, and onResume, onCrewTypeSelected and the
     * check itself refresh it.
     */
    private CrewType lastCrewType;
    private FrameLayout mapViewContainer;
    /**
     * Runs onCrewTypeCheck 150 ms after each company detection. Any pending run is removed before
     * a new one is posted, and onDestroy removes it too.
     */
    private Handler crewTypeCheckHandler;
    private View ordersButton;
    private Runnable crewTypeCheckRunnable;
    private TextView ordersCountView;
    /**
     * Allows only one attribute-error dialog at a time; confirming, cancelling or dismissing that
     * dialog clears it.
     */
    private boolean attrErrorDialogShown;
    private View showCrewsButton;
    /**
     * Allows only one "special transport unavailable" dialog at a time; its dismiss listener
     * clears it.
     */
    private boolean jaldaToDialogShown;
    private TextView crewsCountView;
    /**
     * Set just before requestCurrentLocation is called from onResume or from a granted location
     * permission, and cleared when the initial-location callback runs, so two location requests do
     * not overlap.
     */
    private boolean locationRequestInProgress;
    private ConstraintLayout currentLocationButtonLayout;
    private PinView pinView;
    private Button geocodingFinishButton;
    private SelectCrewDialog selectCrewDialog;
    private View currentLocationClickable;
    private ImageView currentLocationImage;
    /**
     * Created once in onCreate and then reused. It posts restoreMenuAfterMapMove 500 ms after a
     * drag ends; a new touch-down, showPinForMainScreen and onPause remove that post. Touch
     * handling and onPause use it without a null check, so it has to exist before either can run.
     */
    private Handler menuRestoreHandler;
    private Runnable menuRestoreRunnable;
    /**
     * Set by onPause, and by onResume when a departure exists. onMoveToCurrentLocationStarted uses
     * it up, lowering a raised pin once and then clearing the flag.
     */
    private boolean needToCheckPinOnResume;
    /**
     * True between onResume and onPause; while it is false, redrawMap does nothing.
     */
    private boolean mapActive;
    /**
     * Set when a touch-down starts a drag that may geocode. The cancel path and
     * restoreButtonsAfterCancel then bring the map buttons back and clear it.
     */
    private boolean needToRestoreButtons;
    private Disposable ordersCountDisposable;
    private Disposable roadEventsDisposable;
    private Disposable crewsDisposable;
    private Disposable availableCrewsDisposable;
    /**
     * The 1750 ms pin-lowering task posted on touch-up or touch-cancel. Touch-down removes it, and
     * the lowering callbacks null both fields once the pin has settled.
     */
    private Handler pinHandler;
    private Runnable pinRunnable;
    private Disposable preliminaryCostDisposable;
    /**
     * Written by onAddressChanged: true only when an address other than the departure has just
     * become empty.
     */
    private boolean arrivalAddressEmpty;
    /**
     * Set when the available-crews list arrives; the next crews update opens crew selection in the
     * menu once and clears it.
     */
    private boolean needToShowCrews;
    /**
     * Hides the menu and map buttons 150 ms after a touch-down. Touch-up and a crew-marker click
     * cancel it, so a tap shorter than 150 ms leaves the menu in place.
     */
    private Handler mapMoveHandler;
    private Runnable mapMoveRunnable;
    /**
     * During address selection, onGeocodeDelayPassed runs 500 ms after the last map move; each
     * move and each touch-down restarts or cancels it.
     */
    private Handler geocodeHandler;
    private Runnable geocodeRunnable;
    /**
     * Work that has to wait for the first global layout; observeLayout posts it once and then
     * clears it.
     */
    private Runnable pendingLayoutAction;
    /**
     * Posts loadPreliminaryCost 500 ms after a route change. onRouteUpdated cancels the previous
     * post first, so a burst of route changes ends in a single cost request.
     */
    private Handler preliminaryCostHandler;
    private Runnable preliminaryCostRunnable;
    /**
     * Set by the first global layout pass; before that, showPaymentOptions defers its work to
     * pendingLayoutAction.
     */
    private boolean layoutMeasured;
    /**
     * Departure-change stream, started in onStart and disposed in onStop.
     */
    private Disposable departureChangesDisposable;
    /**
     * Debounced route-point stream, started in onResume and disposed in onPause.
     */
    private Disposable routePointsDisposable;
    /**
     * Crew-type change stream; subscribeToCrewTypeChanges keeps only one live subscription.
     */
    private Disposable crewTypeChangesDisposable;
    /**
     * Profile-reload stream used in bus mode. While it is non-null, subscribeToBusCrews does
     * nothing; disposeCrews disposes and nulls it.
     */
    private Disposable busCrewsDisposable;
    /**
     * Runs detectTaxiCompany after a delay; scheduleCompanyDetection removes any earlier pending
     * run before posting a new one.
     */
    private Handler companyDetectionHandler;
    private Runnable companyDetectionRunnable;
    /**
     * Written on a worker thread by the orders-count stream; updateOrdersButton and
     * onCrewsUpdateRequested read it plus orderBundlesCount for the badge and button visibility.
     */
    private int currentOrdersCount;
    private int orderBundlesCount;
    /**
     * Set by onMapReady. onResume moves the map to the company centre or a new location only once
     * this is true, or when isDoubleGisMap() holds.
     */
    private boolean mapReady;
    /**
     * Once onResume or onMapReady has moved the map to a start point, this keeps onMapReady from
     * moving it again.
     */
    private boolean initialPositionSet;
    /**
     * Company reported by onTaxiCompanyDetected while it could not be switched to. While it is
     * non-null, finishGeocoding asks for another detection 1 s later.
     */
    private Company pendingTaxiCompany;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * True while a drag has pushed the menu to the bottom. It keeps moveToBottom from being called
     * again during the same drag and tells the release paths to schedule the restore.
     */
    private boolean menuHiddenByMapMove = false;
    /**
     * Cleared for 2 s after a location-button result so subscribeToCrews does not start while the
     * map jumps; onLocationButtonCooldownFinished sets it again.
     */
    private boolean crewsUpdatesEnabled = true;
    /**
     * onLocationSearchFinished pushes true here in bus mode; the 750 ms debounce in
     * subscribeToCompanyCenter turns a burst into one move to the company centre.
     */
    private final BehaviorSubject<Boolean> companyCenterSubject = BehaviorSubject.create();

    /**
     * Wires the orders button. The click goes on orders_clickable while the visibility changes go
     * on the ordersButton container, and the count badge gets an accent-tinted background. The
     * title is capped at screen width / 2.75 (1080 px gives 392 px) so a long title cannot push
     * the badge out of view.
     */
    private void initOrdersButton() {
        ordersButton = findViewById(R.id.orders_button);
        MainActivity activity = this;
        findViewById(R.id.orders_clickable).setOnClickListener(view1 -> activity.onOrdersButtonClick(view1));
        ordersCountView = (TextView) findViewById(R.id.orders_count);
        tintOrdersCountBackground();
        TextView view = (TextView) findViewById(R.id.orders_title);
        view.setMaxWidth((int) (ScreenUtils.getScreenWidth() / 2.75));
        view.setText(R.string.orders_button_title);
    }

    /**
     * Posted 1 s after order bundles load. It puts the menu back to nothing-selected and turns the
     * confirm button back on, which onJaldaToOrderClick had turned off.
     */
    private void resetMenuAfterBundle() {
        mainMenuView.setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
        mainMenuView.refresh();
        mainMenuView.setConfirmEnabled(true);
    }

    private void hideMenuKeyboard() {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            hideKeyboard(menuView);
        }
    }

    /**
     * Starts one crews stream at most: the null check on crewsDisposable keeps repeat calls from
     * stacking subscriptions, and crewsUpdatesEnabled blocks it during the location-button
     * cooldown. Only errors that pass shouldPropagateError make retryCrewsUpdates re-subscribe, 3
     * s later. disposeCrews has to null the field before a new stream can start.
     */
    private void subscribeToCrews() {
        if (crewsDisposable == null && crewsUpdatesEnabled) {
            MainActivity activity = this;
            Disposable disposable = crewsDisposable = CrewsProvider.getInstance().observeCrews()
                    .retryWhen(errors -> activity.retryCrewsUpdates(errors)).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> activity.onCrewsUpdated(list), AppLogger.getInstance()::logError);
            disposables.add(disposable);
        }
    }

    /**
     * Bus mode: the menu shows BUS_SELECTED, dragging the map picks the departure, and the pin
     * goes to point 0 and is set to GONE.
     */
    private void showBusSelectedState() {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setDisplayingType(MenuDisplayingType.BUS_SELECTED);
        }
        MapViewBase map = mapView;
        if (map != null) {
            SavedAddressType type = SavedAddressType.DEPARTURE;
            map.setAddressTypeToSelectByMoving(type);
            mapView.showAddress(type);
        }
        PinView view = pinView;
        if (view != null) {
            view.setPoint(0);
            pinView.setVisibility(8);
        }
    }

    /**
     * Chooses whether to fade the pin in or out. Bus selection hides it at once with GONE, and the
     * hint shows only to users who are not authorized. In JaldaTo mode or away from the main
     * screen the pin always fades in. On the main screen with the pin disabled it fades out only
     * if it is VISIBLE (0). With the pin enabled it fades in only if it is not visible yet, the
     * map has loaded and bus is not selected.
     */
    private void updatePinVisibility() {
        if (CrewTypesProvider.getInstance().isBusSelected()) {
            pinView.setVisibility(8);
            return;
        }
        PinView view = pinView;
        if (view != null) {
            boolean authorized = AuthProvider.getInstance().isAuthorized();
            boolean visible = true;
            view.setHintVisible(!authorized);
            PinView target;
            if (!JaldaToProvider.getInstance().isJaldaToMode() && isMainScreen()) {
                if (!OrderManager.getInstance().isPinEnabled()) {
                    if (pinView.getVisibility() != 0) {
                        return;
                    }
                    target = pinView;
                    visible = false;
                } else {
                    if (pinView.getVisibility() == 0 || !MapStateProvider.getInstance().isMapLoaded()
                            || CrewTypesProvider.getInstance().isBusSelected()) {
                        return;
                    }
                    target = pinView;
                }
            } else {
                target = pinView;
            }
            PropertyAnimation.animateVisibility(target, visible, null);
        }
    }

    /**
     * Reached only from updateShortcuts after its null check on ShortcutManager. Saved addresses
     * load on the io scheduler, and this empty list is filled on the main thread by
     * setSavedAddressShortcuts.
     */
    private void updateSavedAddressShortcuts() {
        if (OrderManager.getInstance().isSavedAddressesEnabled()
                && !JaldaToProvider.getInstance().isJaldaToMode()) {
            ShortcutManager systemService = getSystemService(ShortcutManager.class);
            List shortcuts = new ArrayList<>();
            MainActivity activity = this;
            Disposable disposable = SavedAddressesProvider.getInstance().getSavedAddresses().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(addresses -> activity.setSavedAddressShortcuts(shortcuts, systemService, addresses),
                            AppLogger.getInstance()::logError);
            disposables.add(disposable);
        }
    }

    /**
     * Last step of the JaldaTo bundle creation chain. onOrderBundlesCreated opens the bundle
     * status screen, and the menu reset is posted 1 s later.
     */
    private void onOrderBundlesLoaded(List list) throws Exception {
        if (mainMenuView != null) {
            MainActivity activity = this;
            new Handler().postDelayed(() -> activity.resetMenuAfterBundle(), 1000L);
        }
        onOrderBundlesCreated();
        mainMenuView.refreshCrewGroups();
    }

    /**
     * Posted 500 ms after onMapReady when isYandexMap() holds; other map providers move at once.
     */
    private void onDelayedMoveToPoint(GeoPoint2 point) {
        moveMapToPoint(point);
    }

    /**
     * Uses the cached ZoneProvider info when the active order already has a time zone, and loads
     * it otherwise. Both branches become a Maybe to fit the onCreateOrderClick chain.
     */
    private Maybe<TimeZoneInfo> loadZoneInfo() {
        return (OrderManager.getInstance().getActiveOrderInfo().getTimeZone() == null ? ZoneProvider.getInstance().loadZoneInfo()
                : Single.just(ZoneProvider.getInstance().getZoneInfo())).toMaybe();
    }

    /**
     * Clones the root constraints, sets the bottom margin (side 4 is ConstraintSet.BOTTOM) of the
     * show-crews button and applies the set back. Only runs when crews may be shown on the map.
     */
    private void setCrewsButtonBottomMargin(int margin) {
        if (isCrewsOnMapEnabled()) {
            ConstraintSet set = new ConstraintSet();
            set.clone(rootLayout);
            set.setMargin(R.id.show_available_crews_button, 4, margin);
            set.applyTo(rootLayout);
        }
    }

    /**
     * Runs on each company-group emission and ignores null. Menu views, the crews button and its
     * count are rebuilt. Tile, geocoding and routing caches are reset so nothing cached before the
     * change is reused. The menu order is reset and measured again, the crews button follows
     * isCrewsOnMapEnabled, and showInitialState picks the first menu state.
     */
    private void onTaxiCompanyGroupChanged(City group) {
        if (group != null) {
            initMenuViews();
            initShowCrewsButton();
            updateCrewsCount();
            CacheableTileProvider.resetCache();
            GeocodingCache.reset();
            RoutingCache.reset();
            MainMenuView2 menuView = mainMenuView;
            if (menuView != null) {
                menuView.onOrderReset();
                mainMenuView.setNeedToMeasureView(true);
                mainMenuView.refresh();
            }
            if (showCrewsButton != null) {
                View view;
                int visibility;
                if (isCrewsOnMapEnabled()) {
                    view = showCrewsButton;
                    visibility = 0;
                } else {
                    view = showCrewsButton;
                    visibility = 8;
                }
                view.setVisibility(visibility);
            }
            ConstraintLayout layout = currentLocationButtonLayout;
            if (layout != null) {
                PropertyAnimation.animateVisibility(layout, true, null);
            }
            showInitialState();
        }
    }

    /**
     * Starts the 150 ms wait between a touch-down and hiding the menu and map buttons.
     * cancelMapMoveStart on touch-up stops it, so quick taps do not hide anything.
     */
    private void scheduleMapMoveStart() {
        mapMoveHandler = new Handler();
        MainActivity activity = this;
        Runnable runnable = mapMoveRunnable = () -> activity.onMapMoveDelayPassed();
        mapMoveHandler.postDelayed(runnable, 150L);
    }

    /**
     * Sorts errors by message. The exact text "special transport unavailable" shows the
     * unavailable dialog and frees the menu. A message starting with "attr error" goes to
     * showAttributeErrorDialog, which shows the part between "^^^" markers. Anything else,
     * including a null message, gets the generic order error.
     */
    private void onOrderBundlesError(Throwable error) throws Exception {
        if (error.getMessage() != null && error.getMessage().equals("special transport unavailable")) {
            showJaldaToUnavailableDialog();
            mainMenuView.refreshCrewGroups();
            mainMenuView.setConfirmEnabled(true);
        } else if (error.getMessage() != null && error.getMessage().startsWith("attr error")) {
            showAttributeErrorDialog(error.getMessage());
        } else {
            showOrderCreationError();
        }
    }

    /**
     * Opens the payment options without toggling; showPaymentOptions stores this as
     * pendingLayoutAction until the first layout has been measured.
     */
    private void openPaymentOptions() {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setState(MenuState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    /**
     * Reloads time-zone info and then lets the menu recompute the work-time display.
     */
    private void refreshZoneInfo() {
        MainActivity activity = this;
        Disposable disposable = ZoneProvider.getInstance().loadZoneInfo().toMaybe().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> activity.onZoneInfoRefreshed(info), AppLogger.getInstance()::logError);
        disposables.add(disposable);
    }

    /**
     * Runs once the pin has faded in for a fixed-route or intercity crew type, or in JaldaTo mode:
     * the menu goes to nothing-selected, the map picks and shows the departure, and the pin goes
     * to point 0.
     */
    private void resetToDepartureSelection() {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
        }
        MapViewBase map = mapView;
        if (map != null) {
            SavedAddressType type = SavedAddressType.DEPARTURE;
            map.setAddressTypeToSelectByMoving(type);
            mapView.showAddress(type);
        }
        PinView view = pinView;
        if (view != null) {
            view.setPoint(0);
        }
    }

    /**
     * Callers check for API 25 first, since ShortcutManager needs it. With saved addresses enabled
     * and JaldaTo mode off the shortcuts are rebuilt; otherwise every dynamic shortcut is removed.
     */
    private void updateShortcuts() {
        ShortcutManager systemService = getSystemService(ShortcutManager.class);
        if (OrderManager.getInstance().isSavedAddressesEnabled()
                && !JaldaToProvider.getInstance().isJaldaToMode()) {
            if (systemService != null) {
                updateSavedAddressShortcuts();
            }
        } else if (systemService != null) {
            systemService.removeAllDynamicShortcuts();
        }
    }

    /**
     * Sends a pending promo or referral code for an authorized client whose profile has loaded. A
     * promo code wins over the referral code. A code that matches the client's own referral code,
     * case ignored, is dropped: entered "abc" with own "ABC" clears both codes. Otherwise a code
     * is sent only when the client can use referrals, or can use promos and has not used one yet,
     * and the code differs from the last applied one. It is marked as sending, then applied after
     * a 3 s timer.
     */
    private void checkReferralCode() {
        AuthProvider authProvider = AuthProvider.getInstance();
        PromoCodeProvider promoProvider = PromoCodeProvider.getInstance();
        if (!authProvider.isAuthorized()) {
            return;
        }
        ClientInfo info = ClientInfoProvider.getInstance().getClientInfo();
        if (info == null) {
            return;
        }
        String enteredCode = PromoCodeProvider.getInstance().getPromoCode();
        if (enteredCode == null || enteredCode.isEmpty()) {
            enteredCode = PromoCodeProvider.getInstance().getReferralCode();
        }
        String clientCode = ClientInfoProvider.getInstance().getClientInfo().getReferralCode();
        if (enteredCode != null && !enteredCode.isEmpty() && clientCode != null && !clientCode.isEmpty()
                && enteredCode.equalsIgnoreCase(clientCode)) {
            PromoCodeProvider.getInstance().clearCodes();
            return;
        }
        boolean canUseReferral = info.canUseReferral();
        boolean canUsePromo = info.canUsePromo();
        boolean promoUsed = promoProvider.isPromoUsed();
        if ((PromoCodeProvider.getInstance().hasPendingCode() || PromoCodeProvider.getInstance().getReferralCode() != null
                && !PromoCodeProvider.getInstance().getReferralCode().isEmpty()) && (canUseReferral || canUsePromo && !promoUsed)) {
            String code;
            if (PromoCodeProvider.getInstance().getPromoCode() != null && !PromoCodeProvider.getInstance().getPromoCode().isEmpty()) {
                code = PromoCodeProvider.getInstance().getPromoCode();
            } else {
                code = PromoCodeProvider.getInstance().getReferralCode();
            }
            String lastAppliedCode = PromoCodeProvider.getInstance().getLastAppliedCode();
            if (code != null && !code.isEmpty() && !code.equals(lastAppliedCode)) {
                PromoCodeProvider.getInstance().markCodeSending();
                String codeToApply = code;
                MainActivity activity = this;
                Disposable disposable = Observable.timer(3000L, TimeUnit.MILLISECONDS)
                        .flatMap(tick -> applyCodeDelayed(promoProvider, codeToApply, tick)).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> activity.onReferralCodeApplied(authProvider, codeToApply, result),
                                AppLogger.getInstance()::logError);
                disposables.add(disposable);
            }
        }
    }

    /**
     * Runs only when the user confirms. Creates the bundle, reloads all bundles, then loads
     * details for the selected bundle. The bundle response and map only order the steps; their
     * values are not used later.
     */
    private void onJaldaToOrderConfirmed(boolean confirmed) {
        if (confirmed) {
            JaldaToProvider provider = JaldaToProvider.getInstance();
            MainActivity activity = this;
            Disposable disposable = provider.createOrderBundle().subscribeOn(Schedulers.io())
                    .flatMap(response -> loadBundlesAfterCreation(provider, response))
                    .flatMap(map -> loadBundleDetails(provider, map)).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> activity.onOrderBundlesLoaded(list), error -> activity.onOrderBundlesError(error));
            disposables.add(disposable);
        }
    }

    /**
     * Runs once the pin has lowered after the geocode delay: the loading state stops and the pin
     * redraws.
     */
    private void refreshPinAfterGeocoding() {
        pinView.stopLoading();
        pinView.refresh();
    }

    /**
     * Returns an empty map when there are no bundles, so the orders-count chain still emits and
     * onOrderBundlesCounted counts 0.
     */
    private Single<Map<OrderBundle, List<BundleItem>>> loadOrderBundlesIfAvailable() {
        if (JaldaToProvider.getInstance().hasOrderBundles()) {
            return JaldaToProvider.getInstance().loadOrderBundles();
        }
        return Single.just(new HashMap<>());
    }

    /**
     * Starts departure editing by map: the menu shows SELECTING_DEPARTURE_ADDRESS, dragging picks
     * the departure, and the pin goes to point 0.
     */
    private void showDepartureSelectionState() {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setDisplayingType(MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS);
        }
        MapViewBase map = mapView;
        if (map != null) {
            SavedAddressType type = SavedAddressType.DEPARTURE;
            map.setAddressTypeToSelectByMoving(type);
            mapView.showAddress(type);
        }
        PinView view = pinView;
        if (view != null) {
            view.setPoint(0);
        }
    }

    /**
     * Copies the saved order into the draft and then opens the menu at the step it was saved on.
     * Only the requirements step (when any requirements exist) and the pre-order step (when time
     * selection is enabled) open a screen of their own; every other step lands on
     * NOTHING_SELECTED. The saved state is cleared at the end so it is not restored twice.
     */
    private void restoreOrderState(OrderState state) {
        if (mainMenuView != null) {
            applyOrderState(state);
            MainMenuView2 menuView;
            MenuState screen;
            if (state.isRequirementsStep()) {
                CrewType type = CrewTypesProvider.getInstance().getCrewType(state.getCrewTypeId());
                List<Requirement> requirements = RequirementsProvider.getInstance().getRequirements(Boolean.FALSE);
                if (requirements != null && !requirements.isEmpty()) {
                    menuView = mainMenuView;
                    if (menuView != null) {
                        screen = MenuState.SELECTING_REQUIREMENTS;
                        menuView.setState(screen);
                    }
                }
            } else if (state.isPreOrderStep()) {
                if (OrderManager.getInstance().isPreOrderTimeSelectionEnabled()) {
                    menuView = mainMenuView;
                    if (menuView != null) {
                        screen = MenuState.SELECTING_PRE_ORDER_TIME;
                        menuView.setState(screen);
                    }
                } else {
                    menuView = mainMenuView;
                    if (menuView != null) {
                        screen = MenuState.NOTHING_SELECTED;
                        menuView.setState(screen);
                    }
                }
            } else if (state.isPaymentStep()) {
                menuView = mainMenuView;
                if (menuView != null) {
                    screen = MenuState.NOTHING_SELECTED;
                    menuView.setState(screen);
                }
            } else if (state.isCommentStep()) {
                menuView = mainMenuView;
                if (menuView != null) {
                    screen = MenuState.NOTHING_SELECTED;
                    menuView.setState(screen);
                }
            } else if (state.isPhoneStep()) {
                menuView = mainMenuView;
                if (menuView != null) {
                    screen = MenuState.NOTHING_SELECTED;
                    menuView.setState(screen);
                }
            } else if (state.isServicesStep()) {
                menuView = mainMenuView;
                if (menuView != null) {
                    screen = MenuState.NOTHING_SELECTED;
                    menuView.setState(screen);
                }
            }
            OrderManager.getInstance().clearOrderState();
        }
    }

    /**
     * The settings flag is ignored; it only makes crews load after order settings, so the cost
     * that follows sees current crews.
     */
    private static MaybeSource<List<Crew>> loadCrewsForOrder(Boolean settingsLoaded) throws Exception {
        return CrewsProvider.getInstance().loadCrews().toMaybe();
    }

    /**
     * Runs 500 ms after the last map move during address selection. The pin hint and
     * geocode-in-progress flag are reset, and a raised pin is lowered, then stops loading and
     * redraws.
     */
    private void onGeocodeDelayPassed() {
        pinView.setHintVisible(!AuthProvider.getInstance().isAuthorized());
        pinView.setGeocodeInProgress(false);
        PinView view = pinView;
        if (view != null && view.isRaised()) {
            MainActivity activity = this;
            pinView.lower(() -> activity.refreshPinAfterGeocoding());
        }
    }

    /**
     * Handles request code 422. A null intent or one with no data URI is ignored; otherwise the
     * URI is parsed on the io scheduler and the menu reloads its state.
     */
    private void handleSavedAddressResult(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        MainActivity activity = this;
        Disposable disposable = OrderManager.getInstance().parseUriRx(data).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> activity.onSavedAddressResolved(result), AppLogger.getInstance()::logError);
        disposables.add(disposable);
    }

    /**
     * Picks the starting menu state. Bus-only companies get the bus state. The pre-screen needs
     * pre-screen enabled, no promo link in progress and JaldaTo mode off. Anything else gets
     * nothing-selected.
     */
    private void showInitialState() {
        if (CrewTypesProvider.getInstance().isBusOnly()) {
            showBusSelectedState();
        } else if (OrderManager.getInstance().isPreScreenEnabled() && !PromoCodeProvider.getInstance().isLinkProcessing()
                && !JaldaToProvider.getInstance().isJaldaToMode()) {
            showPreScreenState();
        } else {
            showNothingSelectedState();
        }
    }

    /**
     * A pending payment request wins: its URL and order id are cleared first so it is handled
     * once, then the payment options open. Next comes a non-empty saved order state. The referral
     * check runs only when neither is there.
     */
    private void restoreStateOnStart() {
        OrderState state = OrderManager.getInstance().getSavedOrderState();
        if (hasPendingPaymentRequest()) {
            PaymentRequestProvider.getInstance().setPaymentUrl(null);
            PaymentRequestProvider.getInstance().setPaymentOrderId(null);
            showPaymentOptions();
        } else if (state != null && !state.isEmpty()) {
            restoreOrderState(state);
        } else {
            checkReferralCode();
        }
    }

    /**
     * The crews list is not used; this step only puts the zone-info load after crews in
     * onCreateOrderClick.
     */
    private MaybeSource<TimeZoneInfo> onCrewsLoadedForOrder(List crews) throws Exception {
        return loadZoneInfo();
    }

    /**
     * On confirm the map goes back to departure selection. If Google Pay is required it starts,
     * and the confirm button stays off until the Google Pay result comes back in onActivityResult;
     * the menu resets after 1 s unless it already shows nothing-selected. Otherwise the pending
     * and payment-lock flags are cleared, dialogs closed and order creation started. Either way
     * the route is cleared. On decline the crew dialog closes and confirm is turned back on.
     */
    private void onOrderCreationConfirmed(boolean confirmed) {
        if (confirmed) {
            resetToDeparture();
            if (isGooglePayRequired()) {
                startGooglePay();
                MainMenuView2 menuView = mainMenuView;
                if (menuView != null) {
                    menuView.setConfirmEnabled(false);
                    if (mainMenuView.getDisplayingType() != MenuDisplayingType.NOTHING_SELECTED) {
                        resetMenuDelayed();
                    }
                }
            } else {
                OrderManager.getInstance().setOrderPending(false);
                OrderManager.getInstance().setPaymentLocked(false);
                dismissAllDialogs();
                startOrderCreation();
            }
            MapViewBase map = mapView;
            if (map != null) {
                map.clearRoute();
            }
        } else {
            DialogFragment dialog = selectCrewDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            mainMenuView.setConfirmEnabled(true);
        }
    }

    /**
     * Reads the shortcut address id and clears it at once, so a shortcut opens only once. Ids of 0
     * or less, saved addresses being disabled, or JaldaTo mode all skip the load. The loaded
     * address arrives 1 s after loading.
     */
    private void openShortcutAddress() {
        long addressId = SavedAddressesProvider.getInstance().getShortcutAddressId();
        SavedAddressesProvider.getInstance().clearShortcutAddressId();
        int enabled = OrderManager.getInstance().isSavedAddressesEnabled()
                && !JaldaToProvider.getInstance().isJaldaToMode() ? 1 : 0;
        if (addressId > 0L && enabled != 0) {
            MainActivity activity = this;
            Disposable disposable = SavedAddressesProvider.getInstance().loadAddress(addressId).subscribeOn(Schedulers.io())
                    .delay(1000L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(address -> activity.onShortcutAddressLoaded(address), AppLogger.getInstance()::logError);
            disposables.add(disposable);
        }
    }

    /**
     * VISIBLE (0) for one or more unread news items, GONE (8) otherwise.
     */
    private void setNewsIconVisible(int unreadCount) {
        View view;
        int visibility;
        if (unreadCount > 0) {
            view = newsAvailableIcon;
            visibility = 0;
        } else {
            view = newsAvailableIcon;
            visibility = 8;
        }
        view.setVisibility(visibility);
    }

    /**
     * Turns the location button on or off. Its parent is drawn at full opacity when enabled and at
     * 0.65 alpha when disabled.
     */
    private void setCurrentLocationButtonEnabled(boolean enabled) {
        View view = currentLocationClickable;
        if (view != null) {
            view.setEnabled(enabled);
            currentLocationClickable.setClickable(enabled);
            currentLocationClickable.setFocusable(enabled);
            View parent = (View) currentLocationClickable.getParent();
            if (parent != null) {
                parent.setAlpha(enabled ? 1.0F : 0.65F);
                parent.setEnabled(!enabled);
                parent.setClickable(!enabled);
                parent.setFocusable(!enabled);
            }
        }
    }

    /**
     * The zone info is not used; this step puts the cost calculation last in onCreateOrderClick.
     */
    private MaybeSource<OrderPreliminaryInfo> onZoneInfoLoaded(TimeZoneInfo info) throws Exception {
        return calculatePreliminaryCost().toMaybe();
    }

    /**
     * After client data loads, reloads the clients' cards; ignoreElement turns the result into a
     * completion signal for reloadPaymentMethods.
     */
    private static CompletableSource loadPaymentMethods(PaymentManager paymentProvider, List list) throws Exception {
        return paymentProvider.loadCardsForClients(true).ignoreElement();
    }

    private void hideMap() {
        MapViewBase map = mapView;
        if (map != null) {
            map.setMapVisible(false);
        }
    }

    /**
     * Moves in two steps, 300 ms apart on the main thread: both steps move to the point without
     * animation while the map picks the departure, and the second one also ends the menu's
     * location-loading state. Geocoding from the current position is turned on first. Total time:
     * 600 ms.
     */
    private void moveMapToPoint(GeoPoint2 point) {
        MapViewBase map = mapView;
        if (map != null) {
            map.setCanGeocodeFromCurrentPosition(true);
            TimeUnit unit = TimeUnit.MILLISECONDS;
            MainActivity activity = this;
            Disposable disposable = Completable.timer(300L, unit).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).doOnComplete(() -> activity.onMoveToPointStarted(point)).delay(300L, unit)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> activity.onMoveToPointFinished(point), AppLogger.getInstance()::logError);
            disposables.add(disposable);
        }
    }

    /**
     * When the menu reports one hidden crew type, keeps only crews whose group id equals that
     * type's id: with type id 7, groups [7, 3, 7] leave two crews. A null or empty list, or no
     * such type, returns the input unchanged.
     */
    private List<Crew> filterCrewsByHiddenType(List<Crew> crews) {
        CrewType type = getSingleHiddenCrewType();
        if (crews != null && !crews.isEmpty() && type != null) {
            List<Crew> filtered = new ArrayList<>();
            for (Crew crew : crews) {
                if (crew != null && crew.getCrewGroupId() == type.getId().intValue()) {
                    filtered.add(crew);
                }
            }
            return filtered;
        }
        return crews;
    }

    /**
     * The cost info is not used; reaching this step means every preparation step succeeded, so the
     * confirmation check runs.
     */
    private void onOrderPrepared(OrderPreliminaryInfo info) throws Exception {
        confirmOrderCreation();
    }

    /**
     * A location result shows its message, and a grant starts a location request unless one is
     * already running. Below API 33, storage results show the storage message; other permissions
     * are ignored.
     */
    private void onPermissionResult(Permission permission) throws Exception {
        if (!permission.name.equals("android.permission.ACCESS_FINE_LOCATION")
                && !permission.name.equals("android.permission.ACCESS_COARSE_LOCATION")) {
            if (Build.VERSION.SDK_INT < 33 && (permission.name.equals("android.permission.WRITE_EXTERNAL_STORAGE")
                    || permission.name.equals("android.permission.READ_EXTERNAL_STORAGE"))) {
                showStoragePermissionMessage(permission);
            }
        } else {
            showLocationPermissionMessage(permission);
            if (permission.granted && !locationRequestInProgress) {
                locationRequestInProgress = true;
                requestCurrentLocation();
            }
        }
    }

    /**
     * Moves with animation, and only for a non-null point that reports itself valid.
     */
    private void centerMapOn(GeoPoint2 point) {
        if (mapView != null && point != null && point.isValid()) {
            mapView.moveTo(point, true);
        }
    }

    /**
     * Runs in onCreate after initMainMenu, so mainMenuView is set. With a location available the
     * menu starts on the pre-screen when that is enabled, otherwise on nothing-selected, and the
     * map refreshes. Without a location, showInitialState decides.
     */
    private void initDisplayingType() {
        if (hasLocation()) {
            if (mapView != null) {
                MainMenuView2 menuView;
                MenuDisplayingType type;
                if (OrderManager.getInstance().isPreScreenEnabled()) {
                    menuView = mainMenuView;
                    type = MenuDisplayingType.PRE_SCREEN;
                } else {
                    menuView = mainMenuView;
                    type = MenuDisplayingType.NOTHING_SELECTED;
                }
                menuView.setDisplayingType(type);
                mapView.refresh();
            }
        } else {
            showInitialState();
        }
    }

    /**
     * Clears the session and returns result code 1 (RESULT_FIRST_USER) to the caller before
     * finishing.
     */
    private void finishApp() {
        clearSession();
        setResult(1);
        finish();
    }

    /**
     * Order creation is reset first. ConfirmationRequiredException asks the user: confirming runs
     * onCreateOrderClick again, which turns the button off again, and cancelling turns it back on.
     * WrongAuthException shows the auth dialog. Any other error shows the order error snackbar.
     */
    private void onOrderPreparationError(Throwable error) throws Exception {
        OrderManager.getInstance().resetOrderCreation();
        if (error instanceof OrderErrors.ConfirmationRequiredException) {
            showOrderConfirmationDialog(new OrderConfirmationDialog.Listener() {
                @Override
                public void onConfirm() {
                    MainActivity.this.onCreateOrderClick();
                }

                @Override
                public void onCancel() {
                    if (MainActivity.this.mainMenuView != null) {
                        MainActivity.this.mainMenuView.setConfirmEnabled(true);
                    }
                }
            });
        } else if (error instanceof WrongAuthException) {
            showWrongAuthDialog();
        } else {
            showOrderCreationError();
        }
    }

    /**
     * Ignores null info. Resets payment state, turns confirm back on (onRouteUpdated turned it
     * off) and refreshes the crew types. If no polling runs yet, polling starts with a 60 s delay,
     * so the first cost is not fetched twice.
     */
    private void onPreliminaryCostLoaded(OrderPreliminaryInfo info) throws Exception {
        if (info != null && mainMenuView != null) {
            PaymentManager.getInstance().resetPaymentState();
            mainMenuView.setConfirmEnabled(true);
            mainMenuView.refreshCrewTypes();
            if (preliminaryCostDisposable == null) {
                subscribeToPreliminaryCost(60L);
            }
            if (pinView != null && OrderManager.getInstance().isPinHintEnabled()) {
                pinView.setHintVisible(true);
            }
        }
    }

    /**
     * True only when the crew-type data holds exactly one type and that type is hidden; no data or
     * any other count gives false.
     */
    private boolean hasSingleHiddenCrewType() {
        CrewTypesData group = CrewTypesProvider.getInstance().getData();
        boolean result = false;
        if (group != null) {
            List<CrewType> types = group.getCrewTypes();
            if (types != null && types.size() == 1) {
                CrewType type = types.get(0);
                if (type != null && type.isHidden()) {
                    result = true;
                }
            }
        }
        return result;
    }

    private void showNothingSelectedState() {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
        }
        MapViewBase map = mapView;
        if (map != null) {
            SavedAddressType type = SavedAddressType.DEPARTURE;
            map.setAddressTypeToSelectByMoving(type);
            mapView.showAddress(type);
        }
        PinView view = pinView;
        if (view != null) {
            view.setPoint(0);
        }
    }

    /**
     * Returns the matching instance from the current group's company list, then from the full
     * company list, and otherwise the argument itself. A null group, or a group with no companies,
     * returns the argument without searching the full list.
     */
    private Company findTaxiCompany(Company company) {
        City group = TaxiCompaniesProvider.getInstance().getCurrentGroup();
        if (group == null) {
            return company;
        }
        List companies = group.getCompanies();
        if (companies != null && !companies.isEmpty()) {
            for (Company candidate : (List<Company>) companies) {
                if (candidate != null && candidate.equals(company)) {
                    return candidate;
                }
            }
            for (Company candidate : TaxiCompaniesProvider.getInstance().getCompanies(false)) {
                if (candidate != null && candidate.equals(company)) {
                    return candidate;
                }
            }
        }
        return company;
    }

    /**
     * Filter step in onCreateOrderClick. When the client's authorization has not been checked yet,
     * an unauthorized client or an expired session opens the auth screen and is filtered out.
     * Otherwise the current authorization state decides. A filtered-out item completes the Maybe
     * empty, and the completion handler in onCreateOrderClick turns confirm back on.
     */
    private boolean checkClientAuthorized(Boolean checked) throws Exception {
        boolean authorized = AuthProvider.getInstance().isAuthorized();
        if (needToCheckAuthorization()) {
            boolean expired = AuthProvider.getInstance().isSessionExpired();
            boolean result = true;
            if (!authorized || expired) {
                AuthActivity.startWithMode(this, true);
            }
            return !authorized || expired ? false : result;
        }
        return authorized;
    }

    /**
     * Logs the failure and turns confirm back on, since onRouteUpdated turned it off while waiting
     * for the cost.
     */
    private void onPreliminaryCostError(Throwable error) throws Exception {
        AppLogger.getInstance().logError(error);
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setConfirmEnabled(true);
        }
    }

    /**
     * Always false below API 23. Below 33 it asks for location and both storage permissions; from
     * 33 on the storage check is on READ_EXTERNAL_STORAGE alone. Example: API 30 with location
     * granted but write storage denied gives true, provided isPermissionRequestAllowed allows it.
     */
    private boolean needToRequestPermissions() {
        int sdk = Build.VERSION.SDK_INT;
        boolean result = false;
        if (sdk >= 23) {
            int fineGranted = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0
                    ? 1 : 0;
            int coarseGranted = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION")
                    == 0 ? 1 : 0;
            int writeGranted = sdk < 33 && ContextCompat.checkSelfPermission(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE") != 0 ? 0 : 1;
            int readGranted = sdk < 33 && ContextCompat.checkSelfPermission(this,
                    "android.permission.READ_EXTERNAL_STORAGE") != 0 ? 0 : 1;
            int newReadGranted = sdk >= 33 && ContextCompat.checkSelfPermission(this,
                    "android.permission.READ_EXTERNAL_STORAGE") != 0 ? 0 : 1;
            if (isPermissionRequestAllowed() && (fineGranted == 0 || coarseGranted == 0 || writeGranted == 0
                    || readGranted == 0 || newReadGranted == 0)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Does nothing when the pin is disabled. It acts only on departure selection, nothing-selected
     * or the pre-screen; on any other menu state it drops the pending saved address and returns.
     * The target is the draft's departure when a location is known, otherwise the given location,
     * which is then marked used and geocoded from. With neither, the target stays null and the
     * final move does nothing.
     */
    private void moveMapToCurrentLocation(Location location) {
        if (!OrderManager.getInstance().isPinEnabled()) {
            return;
        }
        if (mapView != null) {
            MainMenuView2 menuView = mainMenuView;
            if (menuView != null) {
                MenuDisplayingType displayingType = menuView.getDisplayingType();
                MenuDisplayingType departureType = MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS;
                GeoPoint2 point = null;
                if (displayingType != departureType && mainMenuView.getDisplayingType() != MenuDisplayingType.NOTHING_SELECTED
                        && mainMenuView.getDisplayingType() != MenuDisplayingType.PRE_SCREEN) {
                    SavedAddressesProvider.getInstance().setPendingAddress(null);
                    return;
                }
                RideStatus departure = OrderManager.getInstance().getActiveOrderInfo().getDeparture();
                boolean fromLocation = false;
                if (departure != null && hasLocation()) {
                    point = new GeoPoint2(departure);
                } else if (location != null) {
                    point = new GeoPoint2(location);
                    LocationProvider.getInstance().setHasNewLocation(false);
                    fromLocation = true;
                }
                TimeUnit unit = TimeUnit.MILLISECONDS;
                MainActivity activity = this;
                GeoPoint2 target = point;
                boolean geocodeFromLocation = fromLocation;
                Disposable disposable = Completable.timer(300L, unit).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete(() -> activity.onMoveToCurrentLocationStarted(departure)).delay(300L, unit)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> activity.onMoveToCurrentLocationFinished(target, geocodeFromLocation, location),
                                AppLogger.getInstance()::logError);
                disposables.add(disposable);
            }
        }
    }

    /**
     * After the caller's listener runs, the map's bottom padding follows the menu's child-view
     * height so map content stays clear of the expanded or collapsed menu.
     */
    private AnimationTypes.OnFinishListener wrapAnimationListener(AnimationTypes.OnFinishListener listener) {
        MainActivity activity = this;
        return () -> activity.onAnimationFinished(listener);
    }

    /**
     * Turns the settings load (a Completable) into a Maybe holding true, so the next step in
     * onCreateOrderClick runs only after it completes.
     */
    private static MaybeSource<Boolean> loadOrderSettings(Boolean authorized) throws Exception {
        return OrderManager.getInstance().loadOrderSettings().toSingleDefault(Boolean.TRUE).toMaybe();
    }

    private void onPreliminaryCostUpdated(OrderPreliminaryInfo info) throws Exception {
        if (info != null) {
            MainMenuView2 menuView = mainMenuView;
            if (menuView != null) {
                menuView.refreshCrewTypes();
            }
        }
    }

    /**
     * Same as (current orders enabled and orders exist) or any order bundle exists, so bundles
     * show the button even when current orders are disabled.
     */
    private boolean isOrdersButtonVisible() {
        OrderManager orderManager = OrderManager.getInstance();
        return orderManager.isCurrentOrdersEnabled() && orderManager.hasOrders() || JaldaToProvider.getInstance().hasOrderBundles();
    }

    /**
     * Dragging picks the departure on nothing-selected and the pre-screen; every other displaying
     * type, null included, picks the arrival. Nothing happens when the map is missing.
     */
    private void updateAddressTypeToSelect() {
        MainMenuView2 menuView = mainMenuView;
        MapViewBase map;
        SavedAddressType type;
        if (menuView != null && (menuView.getDisplayingType() == MenuDisplayingType.NOTHING_SELECTED
                || mainMenuView.getDisplayingType() == MenuDisplayingType.PRE_SCREEN)) {
            map = mapView;
            if (map == null) {
                return;
            }
            type = SavedAddressType.DEPARTURE;
        } else {
            map = mapView;
            if (map == null) {
                return;
            }
            type = SavedAddressType.ARRIVAL;
        }
        map.setAddressTypeToSelectByMoving(type);
    }

    /**
     * Both buttons clear the stored funds-filling request so it does not come back; only "fill
     * funds" opens the funds screen.
     */
    private InsufficientFundsDialog.Listener createFundsFillingListener() {
        return new InsufficientFundsDialog.Listener() {
            @Override
            public void onFillFunds() {
                OrderManager.getInstance().setFundsFillingRequest(null);
                FundsFillingActivity.start(MainActivity.this, null);
            }

            @Override
            public void onCancel() {
                OrderManager.getInstance().setFundsFillingRequest(null);
            }
        };
    }

    /**
     * Keeps addresses for the current company, sorts them and adds up to 5 titled ones as
     * shortcuts keyed by address id: 7 titled addresses give the first 5 after sorting. Existing
     * dynamic shortcuts are removed before the new set goes in; an empty address list only removes
     * them.
     */
    private void setSavedAddressShortcuts(List shortcuts, ShortcutManager manager, List addresses) throws Exception {
        if (addresses != null && !addresses.isEmpty()) {
            Company company = TaxiCompaniesProvider.getInstance().getCurrentCompany();
            List filtered = SavedAddressesProvider.getInstance().filterByCompany(addresses, company);
            Collections.sort(filtered, new RecentAddress.SavedAddressComparator());
            for (RecentAddress address : (List<RecentAddress>) filtered) {
                String name = address.getTitle();
                if (name != null && !name.isEmpty() && shortcuts.size() < 5) {
                    shortcuts.add(new ShortcutInfo.Builder(this, "" + address.getId()).setShortLabel(name)
                            .setIcon(Icon.createWithResource(this, R.drawable.ic_bookmark))
                            .setIntent(createFavoriteIntent(address.getId())).build());
                }
            }
            manager.removeAllDynamicShortcuts();
            manager.setDynamicShortcuts(shortcuts);
        } else {
            manager.removeAllDynamicShortcuts();
        }
    }

    /**
     * Retry handler for cost polling: an error that passes shouldPropagateError triggers a
     * re-subscription 3 s later.
     */
    private Publisher retryCostUpdates(Flowable errors) throws Exception {
        MainActivity activity = this;
        return errors.filter((Predicate<Throwable>) error -> activity.shouldPropagateError(error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Clears the pending flag, puts the map back to departure selection, logs the order click,
     * allows bundles again, opens the bundle status screen, marks bundle creation finished and
     * clears the route.
     */
    private void onOrderBundlesCreated() {
        OrderManager.getInstance().setOrderPending(false);
        resetToDeparture();
        logCreateOrderClick();
        JaldaToProvider.getInstance().setBundleAllowed(true);
        BundlesStatusActivity.start(this);
        JaldaToProvider.getInstance().setBundleCreating(false);
        MapViewBase map = mapView;
        if (map != null) {
            map.clearRoute();
        }
    }

    /**
     * After a new intent, an unset displaying type becomes nothing-selected, unless a payment
     * request is pending, in which case the payment flow sets the state.
     */
    private void ensureDisplayingType() {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null && menuView.getDisplayingType() == null && !hasPendingPaymentRequest()) {
            mainMenuView.setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
        }
    }

    /**
     * Listener for the order error dialog. Restore re-applies a saved order state when there is
     * one. Retry resets order creation, turns off the extra check and runs the payment-first
     * creation chain again.
     */
    @Override
    public OrderErrorDialog.Listener createOrderErrorListener() {
        return new OrderErrorDialog.Listener() {
            @Override
            public void showMessage(int messageRes) {
                MainActivity.this.showMessage(messageRes);
            }

            @Override
            public void onRestoreState() {
                OrderState state = OrderManager.getInstance().getSavedOrderState();
                if (state != null && !state.isEmpty()) {
                    MainActivity.this.restoreOrderState(state);
                }
            }

            @Override
            public void onRetry() {
                OrderManager.getInstance().resetOrderCreation();
                OrderManager.getInstance().setCheckRequired(false);
                MainActivity.this.createOrderWithPayment();
            }
        };
    }

    /**
     * Runs 150 ms after a touch-down that may geocode: the menu goes to the bottom and the map
     * buttons scale out.
     */
    private void onMapMoveDelayPassed() {
        hideMenuForMapMove();
        hideMapButtons();
    }

    private void onSelectCrewCancelled() {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setConfirmEnabled(true);
        }
    }

    /**
     * The pair holds the previous and new crew type ids; a new id of -100 stands for the session's
     * default crew type. Only a switch from a bus type to a non-bus type clears the draft's
     * places, updates the pin and refreshes the menu.
     */
    private void onCrewTypeChanged(Pair<Integer, Integer> change) {
        if (change != null) {
            ClientInfo info = ClientInfoProvider.getInstance().getClientInfo();
            CrewType previousType = CrewTypesProvider.getInstance().getCrewType(change.first.intValue());
            CrewType newType;
            if (change.second.intValue() == -100) {
                newType = UserSession.getInstance().getDefaultCrewType();
            } else {
                newType = CrewTypesProvider.getInstance().getCrewType(change.second.intValue());
            }
            if (previousType != null && newType != null && previousType.isBus() && !newType.isBus()) {
                OrderManager.getInstance().getActiveOrderInfo().clearPlaces();
                updatePinVisibility();
                MainMenuView2 menuView = mainMenuView;
                if (menuView != null) {
                    menuView.refresh();
                }
            }
        }
    }

    /**
     * Sets, saves and flags the company as changed, then notifies listeners; a null company is
     * ignored.
     */
    private void selectTaxiCompany(Company company) {
        if (company != null) {
            TaxiCompaniesProvider.getInstance().setCurrentCompany(company);
            TaxiCompaniesProvider.getInstance().saveCompany(company);
            TaxiCompaniesProvider.getInstance().setCompanyChanged(true);
            TaxiCompaniesProvider.getInstance().notifyCompanyChanged(company);
        }
    }

    /**
     * Height of the menu's additional button group plus the crew-type view, with no extra margin;
     * it sets the translation of the location button and the bottom margin of the crews button.
     */
    private int getCurrentLocationButtonOffset() {
        return AnimationUtils.sumHeights(AnimationUtils.measureHeight(mainMenuView.getTabsAndButtonView()
                .getAdditionalGroup()), mainMenuView.getCrewTypeViewHeight(), 0);
    }

    private void raisePinIfLowered() {
        PinView view = pinView;
        if (view != null && !view.isRaised()) {
            pinView.raise(false);
        }
    }

    private void onSelectCrewFinished() {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setConfirmEnabled(true);
            menuView.setState(MenuState.NOTHING_SELECTED);
        }
    }

    /**
     * Only positive ids are crew markers. A new dialog replaces the selectCrewDialog field even
     * when the crew cannot be found, but it is shown only for a crew CrewsProvider knows.
     */
    private void showSelectCrewDialog(int crewId) {
        if (crewId > 0) {
            (selectCrewDialog = new SelectCrewDialog()).setListener(this);
            if (CrewsProvider.getInstance().getCrew(crewId) != null) {
                selectCrewDialog.setCrew(CrewsProvider.getInstance().getCrew(crewId));
                selectCrewDialog.show(getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
            }
        }
    }

    /**
     * For an authorized user, the unread count is debounced by 500 ms before the icon is updated;
     * anyone else has the icon hidden with GONE.
     */
    private void subscribeToNewsCount() {
        if (AuthProvider.getInstance().isAuthorized()) {
            MainActivity activity = this;
            Disposable disposable = NewsProvider.getInstance().observeUnreadCount().debounce(500L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(count -> activity.setNewsIconVisible(count.intValue()), AppLogger.getInstance()::logError);
            disposables.add(disposable);
        } else {
            newsAvailableIcon.setVisibility(8);
        }
    }

    private LocationActivity.LocationConsumer createLocationButtonCallback() {
        MainActivity activity = this;
        return location -> activity.onCurrentLocationReceived(location);
    }

    /**
     * The timer tick is only there to hold the send back by 3 s; the code is then applied and
     * passed on as an Observable.
     */
    private static ObservableSource<AppliedCode> applyCodeDelayed(PromoCodeProvider promoProvider, String code, Long tick)
            throws Exception {
        return promoProvider.applyCode(code).toObservable();
    }

    private void onInvoiceRequestSuccess(Boolean result) throws Exception {
        hideWaitProgress();
        InvoiceResultDialog.Result dialogResult = InvoiceResultDialog.Result.REQUEST_SUCCESS;
        InvoiceResultDialog dialog = new InvoiceResultDialog(dialogResult);
        dialog.setListener(this);
        dialog.showDialog(getSupportFragmentManager(), null, this);
    }

    /**
     * -1 marks a marker that is not a road event. Every loaded event whose id matches opens its
     * own view dialog.
     */
    private void showRoadEventDialog(MapMarker marker) {
        if (marker != null && marker.getRoadEventId() != -1L) {
            List<RoadEvent> events = RoadEventsProvider.getInstance().getEvents();
            if (!events.isEmpty()) {
                for (RoadEvent event : events) {
                    if (event != null && event.getId() == marker.getRoadEventId()) {
                        RoadEventViewDialog dialog = new RoadEventViewDialog();
                        dialog.setRoadEvent(event);
                        dialog.showDialog(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
                    }
                }
            }
        }
    }

    /**
     * Tints the shared badge background with the accent colour and sets it on the orders count
     * view; postInvalidate asks for a redraw.
     */
    private void tintOrdersCountBackground() {
        GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(this,
                R.drawable.requirements_count_background);
        if (drawable != null) {
            drawable.setColor(ContextCompat.getColor(this, R.color.accent));
            ordersCountView.setBackground(drawable);
            ordersCountView.postInvalidate();
        }
    }

    private LocationActivity.LocationConsumer createInitialLocationCallback() {
        MainActivity activity = this;
        return location -> activity.onInitialLocationReceived(location);
    }

    /**
     * After the code is accepted, the stored codes are cleared, the applied code is remembered so
     * checkReferralCode does not send it again, and the snackbar and analytics follow.
     */
    private void onReferralCodeApplied(AuthProvider authProvider, String code, AppliedCode result) throws Exception {
        PromoCodeProvider.getInstance().clearCodes();
        PromoCodeProvider.getInstance().setAppliedCode(code);
        showCodeAppliedSnackbar();
        logCodeApplied(result.getType());
    }

    /**
     * A NoEmailException shows the "no mail" result; any other failure shows the generic request
     * error. The error is logged either way.
     */
    private void onInvoiceRequestError(Throwable error) throws Exception {
        hideWaitProgress();
        InvoiceResultDialog.Result dialogResult = error instanceof InvoiceProvider.NoEmailException
                ? InvoiceResultDialog.Result.NO_MAIL_ERROR : InvoiceResultDialog.Result.REQUEST_ERROR;
        InvoiceResultDialog dialog = new InvoiceResultDialog(dialogResult);
        dialog.setListener(this);
        dialog.showDialog(getSupportFragmentManager(), null, this);
        AppLogger.getInstance().logError(error);
    }

    /**
     * Ends map address editing, from the finish button or from back during address editing. The
     * map draws the route and stops geocoding from its position. If crews are shown, the menu
     * expands once the pin is raised. The pin switches to point 4 or shows time, map buttons and
     * the location button come back, and a pending company triggers detection again after 1 s.
     */
    private void finishGeocoding() {
        if (mapView != null) {
            OrderManager.getInstance().onGeocodingFinished();
            mapView.drawRoute();
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.setMarkersDisplayingType(MapScreen.MAIN_SCREEN_CREWS);
            redrawMap();
        }
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null && menuView.isCrewsShown()) {
            if (!pinView.isRaised()) {
                MainActivity activity = this;
                pinView.raise(true, () -> activity.onPinRaisedForCrews());
            } else {
                mainMenuView.onExpandedRequested();
            }
        }
        if (pinView != null) {
            if (!MapPreferences.getInstance().canShowTimeInPin(true)) {
                pinView.setPoint(4);
            } else {
                pinView.setNeedToShowTimeInPin(true);
            }
            pinView.refresh();
        }
        showPinForMainScreen();
        PropertyAnimation.animateVisibility(geocodingFinishButton, false, null);
        if (!OrderManager.getInstance().isPinEnabled()) {
            PropertyAnimation.animateVisibility(pinView, false, null);
        }
        if (OrderManager.getInstance().isPinEnabled()) {
            MainActivity activity = this;
            PropertyAnimation.animateVisibility(currentLocationButtonLayout, true,
                    () -> activity.restoreCurrentLocationButton());
        } else {
            PropertyAnimation.animateTranslation(currentLocationButtonLayout, getCurrentLocationButtonOffset());
            currentLocationButtonLayout.setVisibility(4);
        }
        setCrewsButtonBottomMargin(getCurrentLocationButtonOffset());
        restoreMapButtons();
        MapStateProvider.getInstance().setCrewsShown(false);
        if (isCrewsOnMapEnabled() && !JaldaToProvider.getInstance().isJaldaToMode()) {
            PropertyAnimation.animateVisibility(showCrewsButton, true, null);
        }
        if (pendingTaxiCompany != null) {
            scheduleCompanyDetection(1000L);
        }
    }

    /**
     * Shows the pre-screen: dragging picks the departure, which the map shows, and the pin goes to
     * point 0.
     */
    private void showPreScreenState() {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setDisplayingType(MenuDisplayingType.PRE_SCREEN);
        }
        MapViewBase map = mapView;
        if (map != null) {
            SavedAddressType type = SavedAddressType.DEPARTURE;
            map.setAddressTypeToSelectByMoving(type);
            mapView.showAddress(type);
        }
        PinView view = pinView;
        if (view != null) {
            view.setPoint(0);
        }
    }

    /**
     * Active orders plus order bundles, bundles counting only when there are any.
     */
    private int getActiveOrdersCount() {
        return OrderManager.getInstance().getActiveOrdersCount()
                + (JaldaToProvider.getInstance().hasOrderBundles() ? JaldaToProvider.getInstance().getOrderBundlesCount() : 0);
    }

    /**
     * Runs the caller's listener, then sets the map padding to the menu's new height.
     */
    private void onAnimationFinished(AnimationTypes.OnFinishListener listener) {
        if (listener != null) {
            listener.onFinish();
        }
        MapViewBase map = mapView;
        if (map != null) {
            MainMenuView2 menuView = mainMenuView;
            if (menuView != null) {
                map.setBottomPadding(menuView.getChildViewsHeight());
            }
        }
    }

    /**
     * Acts only on "referral" or "promo" results: it drops the stored referral info so
     * applyStoredReferralCode does not send it again, then shows the snackbar and logs.
     */
    private void onStoredReferralCodeApplied(AppliedCode result) throws Exception {
        if (result != null && (result.getType().equals("referral") || result.getType().equals("promo"))) {
            AppConfig.getInstance().clearReferralInfo();
            showCodeAppliedSnackbar();
            logCodeApplied(result.getType());
        }
    }

    /**
     * Compares positions rounded to 6 decimals so small float differences still match. Markers at
     * exactly 0 latitude or longitude are skipped. On a match the stored stop index is the list
     * index minus one: a match at index 2 stores 1.
     */
    private void selectStopByMarker(MapMarker marker) {
        if (marker != null && marker.getPosition() != null && marker.getPosition().latitude != 0.0
                && marker.getPosition().longitude != 0.0) {
            LatLng position = new LatLng(IdFormatUtils.round(marker.getPosition().latitude, 6),
                    IdFormatUtils.round(marker.getPosition().longitude, 6));
            List<RideStatus> stops = OrderManager.getInstance().getStopAddresses();
            if (stops != null && !stops.isEmpty()) {
                int size = stops.size();
                for (int index = 0; index < size; index++) {
                    RideStatus stop = stops.get(index);
                    if (stop != null) {
                        RideStatus rounded = new RideStatus(stop);
                        rounded.setLatitude(IdFormatUtils.round(rounded.getLatitude(), 6));
                        rounded.setLongitude(IdFormatUtils.round(rounded.getLongitude(), 6));
                        if (position.longitude == rounded.getLongitude() && position.latitude == rounded.getLatitude()) {
                            OrderManager orderManager = OrderManager.getInstance();
                            index--;
                            orderManager.setStopIndex(index);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * A fixed-price crew type, or cost calculation not being allowed, yields an empty info object
     * without a request; otherwise OrderManager calculates.
     */
    private Single<OrderPreliminaryInfo> calculatePreliminaryCost() {
        if (OrderManager.getInstance().isFixedPrice(CrewTypesProvider.getInstance().getSelectedCrewType())) {
            return Single.just(new OrderPreliminaryInfo());
        }
        if (OrderManager.getInstance().isCostCalculationAllowed()) {
            return OrderManager.getInstance().calculatePreliminaryCost();
        }
        return Single.just(new OrderPreliminaryInfo());
    }

    /**
     * Runs 2 s after a location-button result: crews updates are allowed again, and crews and road
     * events restart.
     */
    private void onLocationButtonCooldownFinished() {
        crewsUpdatesEnabled = true;
        updateCrews();
        subscribeToRoadEvents();
    }

    /**
     * First step of moveMapToPoint: dragging picks the departure and the map jumps to the point
     * without animation.
     */
    private void onMoveToPointStarted(GeoPoint2 point) throws Exception {
        MapViewBase map = mapView;
        if (map != null) {
            map.setAddressTypeToSelectByMoving(SavedAddressType.DEPARTURE);
            mapView.moveTo(point, false);
        }
    }

    /**
     * The flag is ignored. A valid company centre wins; otherwise the last known point is used,
     * and nothing happens when there is neither.
     */
    private void moveToCompanyCenter(boolean changed) {
        Company company = TaxiCompaniesProvider.getInstance().getCurrentCompany();
        if (company != null && company.getCenter() != null && company.getCenter().isValid()) {
            centerMapOn(new GeoPoint2(company.getCenter().getLatitude(), company.getCenter().getLongitude()));
            return;
        }
        GeoPoint2 point = LocationProvider.getInstance().getLastPoint();
        if (point != null) {
            centerMapOn(point);
        }
    }

    /**
     * Stop editing: the menu reuses SELECTING_ARRIVAL_ADDRESS, dragging picks an arrival-type
     * address, and the pin goes to point 2.
     */
    private void showStopSelectionState() {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS);
        }
        MapViewBase map = mapView;
        if (map != null) {
            SavedAddressType type = SavedAddressType.ARRIVAL;
            map.setAddressTypeToSelectByMoving(type);
            mapView.showAddress(type);
        }
        PinView view = pinView;
        if (view != null) {
            view.setPoint(2);
        }
    }

    /**
     * For marker -101 it returns the last address index once there are at least 2 addresses: 4
     * addresses give 3. For -103 it searches the middle points and returns the match's index minus
     * one: with [departure, s1, s2, arrival], s2 gives 1. Anything else, or no match, gives 0.
     */
    private int getArrivalIndexForMarker(MapMarker marker) {
        int result = 0;
        if (marker != null) {
            Integer markerId = marker.getId();
            if (markerId != null) {
                OrderManager orderManager = OrderManager.getInstance();
                if (markerId.intValue() == -101) {
                    int pointsCount = orderManager.getActiveOrderInfo().getAddresses().size();
                    if (pointsCount >= 2) {
                        result = pointsCount - 1;
                    }
                } else if (markerId.intValue() == -103) {
                    List<RideStatus> points = orderManager.getActiveOrderInfo().getAddresses();
                    if (points != null && points.size() > 2) {
                        int last = points.size() - 1;
                        for (int index = 1; index < last; index++) {
                            RideStatus point = points.get(index);
                            if (point != null && GeoUtils.isSamePoint(new LatLng(point.getLatitude(), point.getLongitude()),
                                    marker.getPosition())) {
                                return index - 1;
                            }
                        }
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Location-button result. Crews and road events stop and crewsUpdatesEnabled is cleared, so
     * nothing reloads while the map jumps. Map state, pin time and the geocoded address are reset,
     * and the map shows the location and geocodes it. The button comes back at once; crews and
     * road events resume 2 s later.
     */
    private void onCurrentLocationReceived(Location location) {
        crewsUpdatesEnabled = false;
        disposeCrews();
        disposeRoadEvents();
        MapStateProvider.getInstance().reset();
        MapStateProvider.getInstance().setMapTouchReleased(true);
        PinView view = pinView;
        if (view != null) {
            view.resetTime();
        }
        MapViewBase map = mapView;
        if (map != null) {
            map.stopAnimation();
            mapView.showCurrentLocation(location);
        }
        OrderManager.getInstance().setGeocodedAddress(null);
        LocationProvider.getInstance().setHasNewLocation(false);
        GeoPoint2 point = new GeoPoint2();
        point.setLatitude(location.getLatitude());
        point.setLongitude(location.getLongitude());
        MapViewBase targetMap = mapView;
        if (targetMap != null) {
            targetMap.setNeedToAnimateAfterGeocoding(false);
            showMapDelayed();
            mapView.geocodePoint(point);
        }
        setCurrentLocationButtonEnabled(true);
        MainActivity activity = this;
        new Handler().postDelayed(() -> activity.onLocationButtonCooldownFinished(), 2000L);
    }

    /**
     * Second step of moveMapToPoint: the map repeats the move and the menu's location loading
     * ends.
     */
    private void onMoveToPointFinished(GeoPoint2 point) throws Exception {
        MapViewBase map = mapView;
        if (map != null) {
            map.setAddressTypeToSelectByMoving(SavedAddressType.DEPARTURE);
            mapView.moveTo(point, false);
        }
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setLocationLoading(false);
        }
    }

    /**
     * Runs once departure changes have been quiet for 500 ms. Stop addresses are saved. For a
     * non-empty departure, a company whose area covers it may trigger a switch, and the route is
     * redrawn.
     */
    private void onDepartureAddressChanged(boolean changed) {
        OrderManager.getInstance().saveStopAddresses();
        RideStatus departure = OrderManager.getInstance().getDepartureAddressValue();
        if (departure != null && !departure.isEmpty()) {
            Company company = LocationProvider.getInstance().findCompany(departure, true);
            if (company != null) {
                onTaxiCompanyDetected(company);
            }
            MapViewBase map = mapView;
            if (map != null) {
                map.clearRoute();
                mapView.drawRoute();
                mapView.refresh();
            }
        }
    }

    /**
     * Shows the text between the first and the last "^^^" in the message, so the message needs
     * both markers: "attr error ^^^Seat needed^^^" shows "Seat needed". The positive button opens
     * the JaldaTo options; every way out clears the flag.
     */
    private void showAttributeErrorDialog(String message) {
        if (!attrErrorDialogShown) {
            attrErrorDialogShown = true;
            String text = message.substring(message.indexOf("^^^") + 3, message.lastIndexOf("^^^"));
            MainActivity activity = this;
            new AlertDialogs.AlertDialogBuilder(this).setTitle(R.string.dialog_alert_title).setMessage(text)
                    .setPositiveButton(R.string.sp_transport_attr_error_pos_btn, () -> activity.onAttributeErrorConfirmed())
                    .setNegativeButton(R.string.app_error_dialog_btn, () -> activity.onAttributeErrorCancelled())
                    .setOnDismissListener(() -> activity.onAttributeErrorDismissed()).setCancelable(false)
                    .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
        }
    }

    /**
     * The menu decides whether exactly one hidden crew type applies; without a menu the answer is
     * null.
     */
    private CrewType getSingleHiddenCrewType() {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            return menuView.getSingleHiddenCrewType();
        }
        return null;
    }

    /**
     * Acts only while the map still waits for a first location: the menu shows loading and, unless
     * a promo link is being processed, the map appears after 1 s and moves. The in-progress flag
     * clears either way, so a later onResume may ask again.
     */
    private void onInitialLocationReceived(Location location) {
        if (MapStateProvider.getInstance().isWaitingForLocation()) {
            MainMenuView2 menuView = mainMenuView;
            if (menuView != null) {
                menuView.setLocationLoading(true);
            }
            if (!PromoCodeProvider.getInstance().isLinkProcessing()) {
                showMapDelayed();
                moveMapToCurrentLocation(location);
            }
        }
        locationRequestInProgress = false;
    }

    private void refreshPinOnResume() {
        pinView.refresh();
    }

    /**
     * Before the first layout has been measured, the work is stored for observeLayout and will
     * only open the options. After that it toggles: if the payment options are already shown the
     * menu goes back to nothing-selected.
     */
    private void showPaymentOptions() {
        if (layoutMeasured) {
            MainMenuView2 menuView = mainMenuView;
            if (menuView != null) {
                if (menuView.getDisplayingType() == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS) {
                    mainMenuView.setState(MenuState.NOTHING_SELECTED);
                } else {
                    mainMenuView.setState(MenuState.SELECTING_PAYMENT_OPTIONS);
                }
            }
        } else {
            MainActivity activity = this;
            pendingLayoutAction = () -> activity.openPaymentOptions();
        }
    }

    private void hideMapButtons() {
        setMapButtonsVisible(false);
    }

    /**
     * When order history closes, the menu returns to the bus or nothing-selected state, a lowered
     * pin is raised, and company detection runs 500 ms later.
     */
    private void onOrdersHistoryClosed() {
        if (mainMenuView != null) {
            MainMenuView2 menuView;
            MenuDisplayingType type;
            if (CrewTypesProvider.getInstance().isBusSelected()) {
                menuView = mainMenuView;
                type = MenuDisplayingType.BUS_SELECTED;
            } else {
                menuView = mainMenuView;
                type = MenuDisplayingType.NOTHING_SELECTED;
            }
            menuView.setDisplayingType(type);
            mainMenuView.refresh();
        }
        PinView view = pinView;
        if (view != null && !view.isRaised()) {
            pinView.raise(false);
        }
        scheduleCompanyDetection(500L);
    }

    /**
     * First step of moveMapToCurrentLocation. After a pause, on the pre-screen during address
     * selection, a raised pin over a valid departure is lowered once; the flag then stays cleared.
     */
    private void onMoveToCurrentLocationStarted(RideStatus departure) throws Exception {
        if (needToCheckPinOnResume && OrderManager.getInstance().isPreScreenEnabled() && isMapAddressSelection()) {
            PinView view = pinView;
            if (view != null && view.isRaised() && departure != null && departure.isValid()) {
                needToCheckPinOnResume = false;
                MainActivity activity = this;
                pinView.lower(() -> activity.refreshPinOnResume());
            }
        }
    }

    private void logOrdersCountError(Throwable error) {
        AppLogger.getInstance().logError(error);
    }

    /**
     * -1 is Snackbar.LENGTH_SHORT; the action opens the payment options.
     */
    private void showCodeAppliedSnackbar() {
        Snackbar snackbar = Snackbar.make(rootLayout, R.string.code_applied_success_msg, -1);
        MainActivity activity = this;
        snackbar.setAction(R.string.code_applied_action_msg, view -> activity.onSnackbarActionClick(view));
        snackbar.show();
    }

    /**
     * Hides every part of the wait overlay with GONE; initWaitProgress, the last step in onCreate,
     * found the views.
     */
    private void hideWaitProgress() {
        waitProgressShadow.setVisibility(8);
        waitProgressBar.setVisibility(8);
        waitProgressTitle.setVisibility(8);
        waitProgressMessage.setVisibility(8);
    }

    /**
     * The menu's 500 ms delayed restore after a drag: it brings back the main position and the
     * buttons, and clears the flag so the next drag hides the menu again.
     */
    private void restoreMenuAfterMapMove() {
        mainMenuView.restoreMainPosition();
        setMapButtonsVisible(true);
        menuHiddenByMapMove = false;
    }

    private void onMoveToCurrentLocationFinished(GeoPoint2 point, boolean geocodeFromLocation, Location location)
            throws Exception {
        if (point != null) {
            mapView.setCanGeocodeFromCurrentPosition(geocodeFromLocation);
            mapView.moveTo(point, true);
            if (location != null) {
                mapView.showCurrentLocation(location);
            }
        }
    }

    /**
     * The flag is set before the null checks, so it stays set even when no dialog was built. The
     * message names the current and the detected company, and both buttons reset the flag through
     * their handlers.
     */
    private void showCompanyChangeDialog(Company company) {
        if (!companyChangeDialogShown) {
            companyChangeDialogShown = true;
            Company currentCompany = TaxiCompaniesProvider.getInstance().getCurrentCompany();
            if (company != null && currentCompany != null) {
                new AlertDialogs.AlertDialogBuilder(this).setTitle(R.string.dialog_alert_title)
                        .setMessage(CompanyChangeMessages.format(currentCompany.getName(), company.getName()))
                        .setPositiveButton(android.R.string.yes, this::onCompanyChangeAccepted)
                        .setNegativeButton(android.R.string.no, this::onCompanyChangeDeclined).setCancelable(false)
                        .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
            }
        }
    }

    /**
     * Must run before the first touch or onPause, since both use this handler without a null
     * check.
     */
    private void initMenuRestoreHandler() {
        menuRestoreHandler = new Handler();
        MainActivity activity = this;
        menuRestoreRunnable = () -> activity.restoreMenuAfterMapMove();
    }

    private void onGeocodingFinishClick(View view) {
        finishGeocoding();
    }

    private void onAttributeErrorConfirmed() {
        openJaldaToOptions();
        attrErrorDialogShown = false;
    }

    private void showWaitProgress() {
        waitProgressShadow.setVisibility(0);
        waitProgressBar.setVisibility(0);
        waitProgressTitle.setVisibility(0);
        waitProgressMessage.setVisibility(0);
    }

    /**
     * Starts GONE; onSelectAddressOnMap fades it in, and clicking ends map editing through
     * finishGeocoding.
     */
    private void initGeocodingFinishButton() {
        geocodingFinishButton.setText(R.string.fragment_referral_code_checked_button);
        geocodingFinishButton.setVisibility(8);
        MainActivity activity = this;
        geocodingFinishButton.setOnClickListener(view -> activity.onGeocodingFinishClick(view));
    }

    /**
     * A pin tap during map address selection restarts departure editing.
     */
    private void onPinClick(View view) {
        if (isMapAddressSelection()) {
            startDepartureSelection();
        } else if (isMapAddressSelection() && mainMenuView != null) {
            finishGeocoding();
        }
    }

    private void onAttributeErrorCancelled() {
        attrErrorDialogShown = false;
    }

    /**
     * Clears the static reset flag, so an instance that is already running keeps its menu state in
     * onNewIntent.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        resetMenuOnNewIntent = false;
        context.startActivity(intent);
    }

    /**
     * The factory may return null, and then the map is skipped. The start position is the last
     * location, and only when both of its coordinates are non-zero. The container is emptied first
     * so a re-created map does not sit on top of the old one.
     */
    private void initMap() {
        if ((mapView = new MapViewFactory().create(this, this)) != null) {
            if (hasLastLocation()) {
                Location location = LocationProvider.getInstance().getLastLocation();
                if (location != null && location.getLongitude() != 0.0 && location.getLatitude() != 0.0) {
                    mapView.setMapInitialPosition(new GeoPoint2(location.getLatitude(), location.getLongitude()));
                }
            }
            ((FrameLayout) findViewById(R.id.main_activity_map_view_container)).removeAllViews();
            setViewById(R.id.main_activity_map_view_container, mapView);
            mapView.refresh();
        }
    }

    /**
     * Retry handler for the available-crews stream: each error that passes shouldPropagateError
     * brings a re-subscription 3 s later.
     */
    private Publisher retryAvailableCrews(Flowable errors) throws Exception {
        MainActivity activity = this;
        return errors.filter((Predicate<Throwable>) error -> activity.shouldPropagateError(error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void onAttributeErrorDismissed() {
        attrErrorDialogShown = false;
    }

    /**
     * Removes any pending detection before posting a new one, so quick calls end in a single
     * detection after the last delay.
     */
    private void scheduleCompanyDetection(long delay) {
        Handler handler = this.companyDetectionHandler;
        if (handler != null) {
            Runnable runnable = this.companyDetectionRunnable;
            if (runnable != null) {
                handler.removeCallbacks(runnable);
            }
        }
        this.companyDetectionHandler = new Handler();
        MainActivity activity = this;
        Runnable runnable = this.companyDetectionRunnable = () -> activity.detectTaxiCompany();
        this.companyDetectionHandler.postDelayed(runnable, delay);
    }

    /**
     * Long-press creates road events, so it is turned on only when road events are enabled.
     */
    private void initMapTouchableLayer() {
        mapViewContainer = (FrameLayout) findViewById(R.id.main_activity_map_view_container);
        mapTouchableLayer.setListener(this);
        mapTouchableLayer.setMapUserInteractionEnabled(true);
        boolean roadEventsEnabled = RoadEventsProvider.getInstance().isEnabled();
        mapTouchableLayer.setLongPressable(roadEventsEnabled);
    }

    /**
     * A fresh available-crews list restarts the crews stream, and the next crews update opens crew
     * selection once.
     */
    private void onAvailableCrewsLoaded(List list) throws Exception {
        disposeCrews();
        subscribeToCrews();
        needToShowCrews = true;
    }

    private void onJaldaToDialogDismissed() {
        jaldaToDialogShown = false;
    }

    /**
     * Reached only for RESULT_OK. Confirm and the pending flag are reset first. The card
     * description is stored whatever the token. The order is created only when payment data holds
     * a non-empty token; otherwise nothing more happens.
     */
    private void onGooglePayResult(Intent intent) {
        mainMenuView.setConfirmEnabled(true);
        OrderManager.getInstance().setOrderPending(false);
        PaymentData paymentData = PaymentData.getFromIntent(intent);
        String token = getPaymentToken(paymentData);
        PaymentManager.getInstance().getPaymentOptions().setCardDescription(getGooglePayCardDescription(paymentData));
        if (paymentData != null && !TextUtils.isEmpty(token)) {
            PaymentManager.getInstance().getPaymentOptions().setGooglePayToken(token);
            OrderManager.getInstance().setPaymentLocked(false);
            startOrderCreation();
        }
    }

    /**
     * The menu must measure itself before its first layout; this activity is its listener.
     */
    private void initMainMenu() {
        (mainMenuView = new MainMenuView2(this)).setNeedToMeasureView(true);
        mainMenuView.setListener(this);
    }

    /**
     * Retry handler for the crews stream: each error that passes shouldPropagateError brings a
     * re-subscription 3 s later.
     */
    private Publisher retryCrewsUpdates(Flowable errors) throws Exception {
        MainActivity activity = this;
        return errors.filter((Predicate<Throwable>) error -> activity.shouldPropagateError(error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * The "code applied" snackbar action opens the payment options.
     */
    private void onSnackbarActionClick(View view) {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setState(MenuState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    /**
     * Puts the map and pin into departure selection, then opens departure editing in the menu.
     */
    private void startDepartureSelection() {
        showDepartureSelectionState();
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.onDepartureEdit();
        }
    }

    /**
     * The payment token is read before the chain runs. The Google Pay transaction is confirmed,
     * the order request is built, and checkOrderCreatingResponse runs on the main thread so it can
     * show dialogs; its exceptions end the chain in onOrderCreationError. The order result then
     * loads with a 3 s retry, and success opens crew selection.
     */
    private void createOrderWithPayment() {
        PaymentManager paymentProvider = PaymentManager.getInstance();
        String paymentToken = PaymentManager.getInstance().getPaymentToken();
        MainActivity activity = this;
        Disposable disposable = paymentProvider.getGpayTransactionObservable()
                .flatMap(transaction -> confirmTransaction(paymentToken, transaction))
                .flatMap(result -> createOrderRequest(result)).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).doOnSuccess(response -> activity.checkOrderCreatingResponse(response))
                .flatMap(response -> activity.loadOrderResult(paymentProvider, response))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(created -> activity.onOrderCreated(created), error -> activity.onOrderCreationError(error));
        disposables.add(disposable);
    }

    /**
     * The pin starts at point 0; tapping it may restart departure editing.
     */
    private void initPin() {
        pinView.setPoint(0);
        MainActivity activity = this;
        pinView.setOnClickListener(view -> activity.onPinClick(view));
    }

    /**
     * Opens crew selection once if available crews just loaded, then redraws the crews on the map.
     */
    private void onCrewsUpdated(List list) throws Exception {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null && needToShowCrews) {
            needToShowCrews = false;
            menuView.showCrewSelection();
        }
        refreshCrewsOnMap();
    }

    /**
     * The transaction value is not used; the confirmation runs only after the transaction emits
     * and uses the token captured earlier.
     */
    private static SingleSource<PaymentResult> confirmTransaction(String paymentToken, GpayTransaction transaction) throws Exception {
        return PaymentManager.getInstance().confirmTransaction(paymentToken);
    }

    /**
     * Stops a pending 150 ms menu hide and forgets the handler, so a stale runnable cannot hide
     * the menu after the finger lifts.
     */
    private void cancelMapMoveStart() {
        Handler handler = this.mapMoveHandler;
        if (handler != null) {
            Runnable runnable = this.mapMoveRunnable;
            if (runnable != null) {
                handler.removeCallbacks(runnable);
                this.mapMoveHandler = null;
                this.mapMoveRunnable = null;
            }
        }
    }

    /**
     * Sets the static flag so a running instance resets its menu to nothing-selected in
     * onNewIntent.
     */
    public static void startWithMenuReset(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        resetMenuOnNewIntent = true;
        context.startActivity(intent);
    }

    /**
     * Runs last in onCreate; show and hide of the wait overlay rely on these four views.
     */
    private void initWaitProgress() {
        waitProgressShadow = findViewById(R.id.wait_progress_shadow);
        waitProgressBar = (ProgressBar) findViewById(R.id.wait_progress_transfer_progress);
        waitProgressTitle = (TextView) findViewById(R.id.wait_progress_transfer_progress_title);
        waitProgressMessage = (TextView) findViewById(R.id.wait_progress_transfer_progress_msg);
        waitProgressTitle.setText(R.string.work_in_progress_title);
        waitProgressMessage.setText(R.string.work_in_progress_msg);
    }

    private void onZoneInfoRefreshed(TimeZoneInfo info) throws Exception {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.updateWorkTime();
        }
    }

    /**
     * The payment result is not used; it only sequences the request after confirmation. The
     * request is subscribed on the io scheduler.
     */
    private static SingleSource<OrderForCreatingResponse> createOrderRequest(PaymentResult result) throws Exception {
        return OrderManager.getInstance().getOrderObservable().subscribeOn(Schedulers.io());
    }

    /**
     * Posted on the main looper so the guides check runs 1 s after start or a new intent.
     */
    private void showGuidesDelayed() {
        MainActivity activity = this;
        new Handler(Looper.getMainLooper()).postDelayed(() -> activity.showGuides(), 1000L);
    }

    /**
     * Must run before initPin, initMapTouchableLayer and the other init steps, which use these
     * views without null checks.
     */
    private void findViews() {
        currentLocationClickable = findViewById(R.id.current_location_button_clickable);
        currentLocationImage = (ImageView) findViewById(R.id.current_location_button_image);
        rootLayout = (ConstraintLayout) findViewById(R.id.main_activity_view_group);
        mapTouchableLayer = (MapViewTouchableLayer) findViewById(R.id.main_activity_map_touchable_layer);
        pinView = (PinView) findViewById(R.id.pre_screen_position_pin);
        geocodingFinishButton = (Button) findViewById(R.id.geocoding_finish);
        newsAvailableIcon = findViewById(R.id.taxi_company_news_available_icon);
    }

    private void onSavedAddressResolved(String result) throws Exception {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.refreshState();
        }
    }

    /**
     * Checks the response codes. 135 applies the response to the order, refreshes the map and
     * throws with the server's description, which leads to the error dialog. 140 and 122 show the
     * insufficient-funds dialog, with true and false for its first argument, and throw. 112 shows
     * the blacklist dialog and throws. Any other code passes the response through unchanged.
     */
    private void checkOrderCreatingResponse(OrderForCreatingResponse response) throws Exception {
        if (response.code == 135) {
            OrderManager.getInstance().applyCreatingResponse(response);
            MapViewBase map = mapView;
            if (map != null) {
                map.refresh();
            }
            throw new OrderForCreatingResponse.OrderCreatingException(response.descr);
        }
        if (response.code == 140) {
            showInsufficientFundsDialog(true, canFillBalance(), createFundsFillingListener());
            throw new OrderForCreatingResponse.InsufficientFundsException();
        }
        if (response.code == 122) {
            showInsufficientFundsDialog(false, canFillBalance(), createFundsFillingListener());
            throw new OrderForCreatingResponse.InsufficientFundsException();
        }
        if (response.code == 112) {
            showBlackListDialog();
            throw new OrderForCreatingResponse.ClientBlockedException();
        }
    }

    /**
     * 8388611 is the START gravity, so an open drawer closes first. During address editing, back
     * ends geocoding. Otherwise any stored back action is dropped and the default back runs.
     */
    private void handleBackPress() {
        DrawerLayout drawer = drawerLayout;
        if (drawer != null && drawer.isDrawerOpen(8388611)) {
            closeDrawer();
        } else {
            MainMenuView2 menuView = mainMenuView;
            if (menuView != null && menuView.isSelectingAddressEdit()) {
                finishGeocoding();
            } else {
                pendingBackAction = null;
                super.onBackPressed();
            }
        }
    }

    /**
     * Needs an authorized user, crew requests enabled or bus selected, JaldaTo mode off, and no
     * such stream running. It reloads the profile, then updates crews once.
     */
    private void subscribeToBusCrews() {
        if (!AuthProvider.getInstance().isAuthorized()) {
            return;
        }
        if (!CrewsProvider.getInstance().isCrewsRequestEnabled() && !CrewTypesProvider.getInstance().isBusSelected()) {
            return;
        }
        if (JaldaToProvider.getInstance().isJaldaToMode()) {
            return;
        }
        if (busCrewsDisposable != null) {
            return;
        }
        MainActivity activity = this;
        Disposable disposable = busCrewsDisposable = AuthProvider.getInstance().loadProfile().ignoreElements()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> activity.updateCrews(), AppLogger.getInstance()::logError);
        disposables.add(disposable);
    }

    /**
     * When a route exists the map fits all points; otherwise it shows just the given address.
     */
    private void showAddressOnMap(SavedAddressType type) {
        GeoPoint2[] routePoints = OrderManager.getInstance().getRoutePoints();
        MapViewBase map = mapView;
        if (map != null) {
            if (routePoints != null && routePoints.length > 0) {
                map.showAllPoints();
            } else {
                map.showAddress(type);
            }
        }
    }

    /**
     * True only for a prepaid order with debt above zero while an auction is available.
     */
    private boolean isPrepaymentRequired() {
        return PaymentManager.getInstance().isPrepaidOrder() && PaymentManager.getInstance().getDebt() > 0.0
                && isAuctionAvailable();
    }

    /**
     * Puts the shortcut address in as stop 0 of the draft, then refreshes the map and the menu and
     * shows the pin if it is enabled.
     */
    private void onShortcutAddressLoaded(RecentAddress address) throws Exception {
        if (address != null) {
            ActiveOrder draft = OrderManager.getInstance().getActiveOrderInfo();
            if (draft != null) {
                draft.setStop(0, new RideStatus(address));
                MapViewBase map = mapView;
                if (map != null) {
                    map.refresh();
                }
                MainMenuView2 menuView = mainMenuView;
                if (menuView != null) {
                    menuView.refresh();
                    PropertyAnimation.animateVisibility(pinView, OrderManager.getInstance().isPinEnabled(), null);
                }
            }
        }
    }

    /**
     * Retry handler for loading the order result: each error that passes shouldPropagateError
     * brings a re-subscription 3 s later.
     */
    private Publisher retryOrderCreation(Flowable errors) throws Exception {
        MainActivity activity = this;
        return errors.filter((Predicate<Throwable>) error -> activity.shouldPropagateError(error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Asks the order-start check and passes its answer to onOrderCreationConfirmed.
     */
    private void confirmOrderCreation() {
        MainActivity activity = this;
        checkOrderStart(confirmed -> activity.onOrderCreationConfirmed(confirmed));
    }

    /**
     * For an authorized user with current orders enabled: fetches orders, stores their count,
     * loads order bundles (an empty map when there are none) and stores their count. Both counts
     * are written on a worker thread before the button updates on the main thread. Each stage
     * retries after 3 s on errors that pass shouldPropagateError.
     */
    private void subscribeToOrdersCount() {
        OrderManager orderManager = OrderManager.getInstance();
        if (!AuthProvider.getInstance().isAuthorized()) {
            return;
        }
        if (!orderManager.isCurrentOrdersEnabled()) {
            return;
        }
        MainActivity activity = this;
        Disposable disposable = ordersCountDisposable = orderManager.fetchOrdersRx().subscribeOn(Schedulers.io())
                .retryWhen(errors -> activity.retryOrdersCount(errors)).doOnNext(list -> activity.onCurrentOrdersLoaded(list))
                .subscribeOn(Schedulers.io()).retryWhen(errors -> activity.retryOrderBundles(errors))
                .flatMapSingle(list -> activity.loadOrderBundles(list)).doOnNext(map -> activity.onOrderBundlesCounted(map))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(map -> activity.updateOrdersButton(map), error -> activity.logOrdersCountError(error));
        disposables.add(disposable);
    }

    /**
     * The 750 ms debounce turns several location-search results into one move to the company
     * centre.
     */
    private void subscribeToCompanyCenter() {
        MainActivity activity = this;
        Disposable disposable = companyCenterSubject.debounce(750L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(changed -> activity.moveToCompanyCenter((boolean) changed));
        disposables.add(disposable);
    }

    /**
     * True only when client info is loaded and its authorization has not been checked yet.
     */
    private boolean needToCheckAuthorization() {
        ClientInfo info = ClientInfoProvider.getInstance().getClientInfo();
        return info != null && !info.isAuthorizationChecked();
    }

    private void refreshPinIfPresent() {
        PinView view = pinView;
        if (view != null) {
            view.refresh();
        }
    }

    /**
     * The creation response is not used here; the payment result loads, retrying after 3 s on
     * errors that pass shouldPropagateError.
     */
    private SingleSource<Boolean> loadOrderResult(PaymentManager paymentProvider, OrderForCreatingResponse response)
            throws Exception {
        MainActivity activity = this;
        return paymentProvider.loadOrderResult().retryWhen(errors -> activity.retryOrderCreation(errors))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Turns confirm back on; the snackbar is shown only while the screen is active.
     */
    private void showOrderCreationError() {
        mainMenuView.setConfirmEnabled(true);
        if (isScreenActive()) {
            showSnackbarById(rootLayout, R.string.available_crews_status_create_order_error_message, true);
        }
    }

    /**
     * For an authorized user with road events enabled, loads events once (retrying after 3 s on
     * errors that pass shouldPropagateError), then follows changes. The field keeps the stream to
     * one; disposeRoadEvents nulls it so a restart is possible.
     */
    private void subscribeToRoadEvents() {
        if (!AuthProvider.getInstance().isAuthorized()) {
            return;
        }
        RoadEventsProvider provider = RoadEventsProvider.getInstance();
        if (!provider.isEnabled()) {
            return;
        }
        if (this.roadEventsDisposable == null) {
            MainActivity activity = this;
            Disposable disposable = this.roadEventsDisposable = provider.loadEvents().ignoreElement()
                    .retryWhen(errors -> activity.retryRoadEvents(errors)).subscribeOn(Schedulers.io())
                    .andThen(provider.observeEvents()).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> activity.onRoadEventsLoaded(list), AppLogger.getInstance()::logError);
            disposables.add(disposable);
        }
    }

    /**
     * A one-shot listener: it removes itself on its first call, marks the layout as measured,
     * posts any deferred action to the main looper, and passes the content height to the menu.
     * onStart adds a new one on every start.
     */
    private void observeLayout() {
        View content = findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int height = content.getHeight();
                MainActivity.this.layoutMeasured = true;
                if (MainActivity.this.pendingLayoutAction != null) {
                    new Handler(Looper.getMainLooper()).post(MainActivity.this.pendingLayoutAction);
                    MainActivity.this.pendingLayoutAction = null;
                }
                if (MainActivity.this.mainMenuView != null) {
                    MainActivity.this.mainMenuView.setScreenHeight(height);
                }
            }
        });
    }

    /**
     * True only when OrderManager treats the selected type as an auction and the type itself is
     * marked as an auction.
     */
    private boolean isAuctionOrder() {
        boolean auctionOrder = OrderManager.getInstance().isAuction(CrewTypesProvider.getInstance().getSelectedCrewType());
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
        return auctionOrder && type != null && type.isAuction();
    }

    private void refreshPinDelayed() {
        pinView.refresh();
    }

    private void onPaidSelectCrewCancelled() {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setConfirmEnabled(true);
        }
    }

    private void logAuctionSelected() {
        Analytics.getInstance().logEvent("on_auction_crewgroup_select", new Bundle());
    }

    /**
     * Started after cancelPreliminaryCost in onRouteUpdated, so only the last route change within
     * 500 ms asks for a cost.
     */
    private void schedulePreliminaryCost() {
        preliminaryCostHandler = new Handler();
        MainActivity activity = this;
        Runnable runnable = preliminaryCostRunnable = () -> activity.loadPreliminaryCost();
        preliminaryCostHandler.postDelayed(runnable, 500L);
    }

    /**
     * Crews on the map also need no prepayment to be required.
     */
    private boolean isCrewsOnMapEnabled() {
        return OrderManager.getInstance().isCrewsOnMapEnabled() && !isPrepaymentRequired();
    }

    private void showPinAfterRaise() {
        PropertyAnimation.animateVisibility(pinView, OrderManager.getInstance().isPinEnabled(), null);
    }

    private void onPaidSelectCrewFinished() {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setState(MenuState.NOTHING_SELECTED);
        }
    }

    private void logCodeApplied(String type) {
        if (type != null && !type.isEmpty()) {
            if (type.equals("referral")) {
                Analytics.getInstance().logReferralApplied();
            } else if (type.equals("promo")) {
                Analytics.getInstance().logPromoApplied();
            }
        }
    }

    /**
     * Disposes and nulls the available-crews stream so subscribeToAvailableCrews can start a new
     * one.
     */
    private void disposeAvailableCrews() {
        Disposable disposable = this.availableCrewsDisposable;
        if (disposable != null) {
            disposable.dispose();
            this.availableCrewsDisposable = null;
        }
    }

    /**
     * Google Pay runs only when it is selected, not yet paid, not already awaited, and both saved
     * addresses and Google Pay are enabled.
     */
    private boolean isGooglePayRequired() {
        return PaymentManager.getInstance().getPaymentOptions().isGpaySelected()
                && !PaymentManager.getInstance().getPaymentOptions().isGooglePayPaid()
                && !PaymentManager.getInstance().isAwaitingGpayPayment()
                && OrderManager.getInstance().isSavedAddressesEnabled() && OrderManager.getInstance().isGooglePayEnabled();
    }

    /**
     * Runs once the pin has lowered at geocoding start: during address selection the pin's
     * geocoding animation begins.
     */
    private void onPinLoweredOnGeocoding() {
        if (isMapAddressSelection()) {
            PinView view = pinView;
            if (view != null) {
                view.startGeocodingAnimation();
            }
        } else if (isMapAddressSelection()) {
            PinView view = pinView;
            if (view != null) {
                MainActivity activity = this;
                view.raise(false, () -> activity.showPinAfterRaise());
            }
        }
    }

    /**
     * Pending and lock flags are cleared, confirm turns back on, the crew dialog closes and the
     * chosen option id is saved. Order creation is reset and crews are told an order exists. Once
     * the route is cleared and the views refreshed, crew selection opens.
     */
    private void onOrderCreated(Boolean created) throws Exception {
        OrderManager.getInstance().setOrderPending(false);
        mainMenuView.setConfirmEnabled(true);
        OrderManager.getInstance().setPaymentLocked(false);
        DialogFragment dialog = selectCrewDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        saveSelectedOptionId();
        OrderManager.getInstance().resetOrderCreation();
        logCreateOrderClick();
        CrewsProvider.getInstance().setOrderCreated(true);
        MapViewBase map = mapView;
        if (map != null) {
            map.clearRoute();
        }
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.refreshViews();
        }
        MainActivity activity = this;
        SelectCrewActivity.start(this, () -> activity.onPaidSelectCrewCancelled(), () -> activity.onPaidSelectCrewFinished());
    }

    /**
     * Analytics event for the create-order action.
     */
    private void logCreateOrderClick() {
        Analytics.getInstance().logEvent("on_create_order_btn_click", new Bundle());
    }

    /**
     * Bursts of departure changes are thinned by dropping items under backpressure and waiting 500
     * ms of quiet before onDepartureAddressChanged runs.
     */
    private void subscribeToDepartureChanges() {
        MainActivity activity = this;
        Disposable disposable = departureChangesDisposable = OrderManager.getInstance().observeDepartureChanges().onBackpressureDrop()
                .debounce(500L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(changed -> activity.onDepartureAddressChanged((boolean) changed), AppLogger.getInstance()::logError);
        disposables.add(disposable);
    }

    /**
     * Permissions are not requested while unseen guides are waiting, or when news will open today
     * for an authorized user (the same check onStart uses). For authorized users a postponed
     * request also blocks it; unauthorized users are always allowed.
     */
    private boolean isPermissionRequestAllowed() {
        if (GuidesProvider.getInstance().isEnabled() && GuidesProvider.getInstance().hasUnseenGuides()) {
            return false;
        }
        if (NewsProvider.getInstance().hasNewNews() && GuidesProvider.getInstance().isNewsShowDate(new Date())
                && AuthProvider.getInstance().isAuthorized()) {
            return false;
        }
        return !AuthProvider.getInstance().isAuthorized() || !AuthProvider.getInstance().isPermissionRequestPostponed();
    }

    /**
     * Needs both fine and coarse location; below API 23 it is true.
     */
    private boolean isLocationPermissionGranted() {
        int sdk = Build.VERSION.SDK_INT;
        boolean result = true;
        if (sdk >= 23) {
            int fineGranted = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0
                    ? 1 : 0;
            int coarseGranted = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION")
                    == 0 ? 1 : 0;
            if (fineGranted == 0 || coarseGranted == 0) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Runs after the pin lowers on the crews screen: geocoding ends, the pin redraws and stops
     * loading, and the delayed-task fields are cleared because the task has run.
     */
    private void onPinRestoredOnCrewsScreen() {
        pinView.setGeocodeInProgress(false);
        pinView.refresh();
        pinView.stopLoading();
        pinHandler = null;
        pinRunnable = null;
    }

    /**
     * Closes the crew dialog if it is showing. Only OrderCreatingException (response code 135)
     * opens the order error dialog, with the pre-order flag taken from the saved state; every
     * error is logged.
     */
    private void onOrderCreationError(Throwable error) throws Exception {
        SelectCrewDialog dialog = selectCrewDialog;
        if (dialog != null && dialog.isShowing()) {
            selectCrewDialog.dismiss();
        }
        if (error instanceof OrderForCreatingResponse.OrderCreatingException) {
            OrderState state = OrderManager.getInstance().getSavedOrderState();
            showOrderErrorDialog(error.getMessage(), state != null && state.isPreOrder(), false,
                    createOrderErrorListener());
        }
        AppLogger.getInstance().logError(error);
    }

    /**
     * Logged only when the pre-screen is enabled.
     */
    private void logPreScreenOpen() {
        if (OrderManager.getInstance().isPreScreenEnabled()) {
            Analytics.getInstance().logEvent("on_pre_screen_open", new Bundle());
        }
    }

    /**
     * Returns while a live subscription exists, so repeated onStart calls keep one stream.
     */
    private void subscribeToCrewTypeChanges() {
        if (crewTypeChangesDisposable != null && !crewTypeChangesDisposable.isDisposed()) {
            return;
        }
        MainActivity activity = this;
        Disposable disposable = crewTypeChangesDisposable = CrewTypesProvider.getInstance().observeCrewTypeChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(change -> activity.onCrewTypeChanged(change), AppLogger.getInstance()::logError);
        disposables.add(disposable);
    }

    /**
     * Needs an authorized user, crews on the map, no destination, JaldaTo mode off, and a selected
     * type that is neither intercity nor fixed-route, with no prepayment required and no auction.
     */
    private boolean isShowCrewsButtonVisible() {
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
        return AuthProvider.getInstance().isAuthorized() && isCrewsOnMapEnabled()
                && OrderManager.getInstance().getActiveOrderInfo().getDestination() == null
                && !JaldaToProvider.getInstance().isJaldaToMode() && type != null
                && !type.isIntercity() && !type.isFixedRoute() && !isPrepaymentRequired() && !isAuctionOrder();
    }

    private boolean hasClientEmail() {
        return !TextUtils.isEmpty(ClientInfoProvider.getInstance().getEmail());
    }

    /**
     * Runs 1750 ms after touch-up while crews are shown: map buttons come back and a raised pin
     * lowers.
     */
    private void lowerPinOnCrewsScreen() {
        if (pinView.isRaised()) {
            restoreMapButtons();
            MainActivity activity = this;
            pinView.lower(() -> activity.onPinRestoredOnCrewsScreen());
        }
    }

    /**
     * Acts only when guides are enabled and some are unseen; the map pauses before the guides
     * screen opens.
     */
    private void showGuides() {
        if (GuidesProvider.getInstance().isEnabled() && GuidesProvider.getInstance().hasUnseenGuides()) {
            synchronized (MainActivity.class) {
                MapViewBase map = mapView;
                if (map != null) {
                    map.pause();
                }
                GuidesActivity.start(this, true);
                Analytics.getInstance().logGuidesShown();
            }
        }
    }

    private void logScreenView() {
        AddressSource.getInstance().logScreen(this, ScreenNames.MAIN, getClass(), new Bundle());
    }

    /**
     * combineLatest emits once all three sources have emitted, then again on every change. Crew
     * types load before the company stream is subscribed, and the values are packed into a map on
     * a worker thread for onStartupDataLoaded.
     */
    private void loadStartupData() {
        MainActivity activity = this;
        Disposable disposable = Flowable.combineLatest(AppSettings.getInstance().observeCustomization(),
                        CrewTypesProvider.getInstance().load().andThen(TaxiCompanyInfoProvider.getInstance().observeTimestampedCompany()),
                        ServerTimeProvider.getInstance().checkServerTime(),
                        (customization, company, timeChecked) -> combineStartupData(customization, company, timeChecked))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(map -> activity.onStartupDataLoaded(map), error -> logStartupError(error));
        disposables.add(disposable);
    }

    /**
     * True when OrderManager allows auctions or the selected type is an auction type.
     */
    private boolean isAuctionAvailable() {
        boolean auctionAvailable = OrderManager.getInstance().isAuctionAvailable();
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
        return auctionAvailable || type != null && type.isAuction();
    }

    private void onPinRestoredAfterMove() {
        pinView.setGeocodeInProgress(false);
        pinView.refresh();
        pinView.stopLoading();
        pinHandler = null;
        pinRunnable = null;
    }

    private Publisher retryOrdersCount(Flowable errors) throws Exception {
        MainActivity activity = this;
        return errors.filter((Predicate<Throwable>) error -> activity.shouldPropagateError(error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void logMainScreenMode() {
        Bundle bundle = new Bundle();
        bundle.putString("mode", OrderManager.getInstance().isFastMode() ? "fast" : "full");
        Analytics.getInstance().logEvent("main_screen_mode", bundle);
    }

    /**
     * Needs an authorized user, crew requests enabled or bus selected, and JaldaTo mode off. The
     * news icon is set from the current company's unread count. With crews on the map the
     * available-crews stream starts; otherwise the plain crews stream starts.
     */
    private void updateCrews() {
        if (!AuthProvider.getInstance().isAuthorized()) {
            return;
        }
        if (!CrewsProvider.getInstance().isCrewsRequestEnabled() && !CrewTypesProvider.getInstance().isBusSelected()) {
            return;
        }
        if (JaldaToProvider.getInstance().isJaldaToMode()) {
            return;
        }
        String companyId = TaxiCompaniesProvider.getInstance().getCurrentCompanyId();
        setNewsIconVisible((int) NewsProvider.getInstance().getUnreadCount(companyId));
        if (isCrewsOnMapEnabled()) {
            subscribeToAvailableCrews();
        } else {
            subscribeToCrews();
        }
    }

    private boolean canFillBalance() {
        ClientInfo info = ClientInfoProvider.getInstance().getClientInfo();
        return info != null && info.canFillBalance();
    }

    private boolean hasPendingPaymentRequest() {
        return PaymentRequestProvider.getInstance().hasPaymentRequest();
    }

    /**
     * Runs 1750 ms after touch-up during address selection: map buttons come back and a raised pin
     * lowers.
     */
    private void lowerPinAfterMove() {
        if (pinView.isRaised()) {
            restoreMapButtons();
            MainActivity activity = this;
            pinView.lower(() -> activity.onPinRestoredAfterMove());
        }
    }

    /**
     * Null or empty lists count as 0.
     */
    private void onCurrentOrdersLoaded(List list) throws Exception {
        currentOrdersCount = list != null && !list.isEmpty() ? list.size() : 0;
    }

    /**
     * Reloads client data and cards, then toggles the payment options; called from onNewIntent
     * after a pending payment request is cleared.
     */
    private void reloadPaymentMethods() {
        PaymentManager paymentProvider = PaymentManager.getInstance();
        MainActivity activity = this;
        Disposable disposable = ClientInfoProvider.getInstance().loadClientData()
                .flatMapCompletable(list -> loadPaymentMethods(paymentProvider, list)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> activity.showPaymentOptions(), AppLogger.getInstance()::logError);
        disposables.add(disposable);
    }

    /**
     * Each positive menu height sets the map's bottom padding and the location button's margin.
     */
    private void subscribeToMenuHeight() {
        MainActivity activity = this;
        Disposable disposable = mainMenuView.getHeightMeasureSubject().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(height -> activity.onMenuHeightMeasured(height), AppLogger.getInstance()::logError);
        disposables.add(disposable);
    }

    /**
     * Removes the pending cost request and forgets the handler; onDestroy calls it as well.
     */
    private void cancelPreliminaryCost() {
        Handler handler = this.preliminaryCostHandler;
        if (handler != null) {
            Runnable runnable = this.preliminaryCostRunnable;
            if (runnable != null) {
                handler.removeCallbacks(runnable);
                this.preliminaryCostHandler = null;
                this.preliminaryCostRunnable = null;
            }
        }
    }

    /**
     * Runs 1750 ms after a touch cancel on the main screen; buttons come back when the pin is
     * enabled or the drag marked them for restoring.
     */
    private void restoreButtonsAfterCancel() {
        if (OrderManager.getInstance().isPinEnabled() || needToRestoreButtons) {
            needToRestoreButtons = false;
            restoreMapButtons();
        }
    }

    private Publisher retryOrderBundles(Flowable errors) throws Exception {
        MainActivity activity = this;
        return errors.filter((Predicate<Throwable>) error -> activity.shouldPropagateError(error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Removes the map view from its old parent so initMap can add a new one.
     */
    private void detachMapView() {
        if (mapView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mapView.getParent()).removeView(mapView);
        }
    }

    /**
     * Route points are debounced by 1500 ms before the crews redraw, so quick edits redraw once.
     */
    private void subscribeToRoutePoints() {
        MainActivity activity = this;
        Disposable disposable = routePointsDisposable = OrderManager.getInstance().getRouteObservable().debounce(1500L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(points -> activity.onRoutePointsChanged(points), AppLogger.getInstance()::logError);
        disposables.add(disposable);
    }

    /**
     * Each pending code is sent in order on the io scheduler, and the list of results is ignored.
     */
    private void sendPendingPromoCodes() {
        PromoCodeProvider promoProvider = PromoCodeProvider.getInstance();
        List<String> codes = promoProvider.getPendingCodes();
        if (codes != null && !codes.isEmpty()) {
            Disposable disposable = Flowable.just(codes).flatMap(list -> sendPromoCodes(promoProvider, list))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> ignoreResult(list), AppLogger.getInstance()::logError);
            disposables.add(disposable);
        }
    }

    private boolean isDoubleGisMap() {
        return MapPreferences.getInstance().getMapProvider() == MapPreferences.MapProvider.DOUBLE_GIS_VECTOR;
    }

    /**
     * Runs after the pin lowers from a touch cancel: geocoding ends, the pin redraws and the
     * delayed-task fields are cleared.
     */
    private void onPinRestoredAfterCancel() {
        pinView.setGeocodeInProgress(false);
        pinView.refresh();
        pinView.stopLoading();
        pinHandler = null;
        pinRunnable = null;
    }

    /**
     * The orders list is not used; bundles load after it, on the io scheduler.
     */
    private SingleSource<Map<OrderBundle, List<BundleItem>>> loadOrderBundles(List list) throws Exception {
        return loadOrderBundlesIfAvailable().subscribeOn(Schedulers.io());
    }

    /**
     * Does nothing without location permission. It first tries the map move (null lets it use the
     * draft's departure). A known location only clears the menu's loading state; without one a new
     * request is sent with the initial-location callback.
     */
    private void requestCurrentLocation() {
        if (!isLocationPermissionGranted()) {
            return;
        }
        boolean locationAvailable = hasLocation();
        moveMapToCurrentLocation(null);
        if (locationAvailable) {
            MainMenuView2 menuView = mainMenuView;
            if (menuView != null) {
                menuView.setLocationLoading(false);
            }
        } else {
            requestLocation(createInitialLocationCallback(), true);
        }
    }

    private void subscribeToTaxiCompanyGroup() {
        MainActivity activity = this;
        Disposable disposable = TaxiCompaniesProvider.getInstance().observeGroup().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(group -> activity.onTaxiCompanyGroupChanged(group), AppLogger.getInstance()::logError);
        disposables.add(disposable);
    }

    /**
     * Builds a Location from the draft's departure and checks every company in every group. The
     * last company whose area contains the point wins: with overlapping A then B, B is reported.
     * No draft, no departure or no match reports nothing.
     */
    private void detectTaxiCompany() {
        ActiveOrder draft = OrderManager.getInstance().getActiveOrderInfo();
        if (draft == null) {
            return;
        }
        RideStatus departure = draft.getDeparture();
        if (departure == null) {
            return;
        }
        Location location = new Location("");
        location.setLatitude(departure.getLatitude());
        location.setLongitude(departure.getLongitude());
        List<City> groups = TaxiCompaniesProvider.getInstance().getGroups();
        Company found = null;
        for (City group : groups) {
            if (group != null && group.getCompanies() != null) {
                for (Company company : group.getCompanies()) {
                    if (company != null && AreaUtils.isInside(location, company, true)) {
                        found = company;
                    }
                }
            }
        }
        if (found != null) {
            onTaxiCompanyDetected(found);
        }
    }

    private boolean isYandexMap() {
        return MapPreferences.getInstance().getMapProvider() == MapPreferences.MapProvider.YANDEX;
    }

    /**
     * Runs 1750 ms after a touch cancel during address selection; a raised pin lowers.
     */
    private void lowerPinAfterCancel() {
        if (pinView.isRaised()) {
            MainActivity activity = this;
            pinView.lower(() -> activity.onPinRestoredAfterCancel());
        }
    }

    /**
     * Null or empty maps count as 0 bundles.
     */
    private void onOrderBundlesCounted(Map map) throws Exception {
        orderBundlesCount = map != null && !map.isEmpty() ? map.size() : 0;
    }

    private void subscribeToPermissions() {
        MainActivity activity = this;
        Disposable disposable = observePermissionResults().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(permission -> activity.onPermissionResult(permission), AppLogger.getInstance()::logError);
        disposables.add(disposable);
    }

    /**
     * Shows the map 1 s later on the main thread, giving a moved map time to settle.
     */
    private void showMapDelayed() {
        MainActivity activity = this;
        Disposable disposable = Completable.timer(1000L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> activity.showMap(), AppLogger.getInstance()::logError);
        disposables.add(disposable);
    }

    /**
     * Shows the snackbar when the passed type's id differs from the last one seen. The stored
     * value is then the provider's current selection, not the argument.
     */
    private void checkCrewTypeChange(CrewType type) {
        if (type != null) {
            CrewType previousType = lastCrewType;
            if (previousType != null && !previousType.getId().equals(type.getId())) {
                showCrewTypeChangedSnackbar(rootLayout);
            }
        }
        lastCrewType = CrewTypesProvider.getInstance().getSelectedCrewType();
    }

    /**
     * Sends each code through sendCode one after another and collects the results into one list.
     */
    private static Publisher<List<AppliedCode>> sendPromoCodes(PromoCodeProvider promoProvider, List<String> codes) throws Exception {
        return Flowable.fromIterable(codes).subscribeOn(Schedulers.io()).map(promoProvider::sendCode).toList().toFlowable();
    }

    private void onCrewTypeCheck() {
        checkCrewTypeChange(CrewTypesProvider.getInstance().getSelectedCrewType());
    }

    /**
     * The map argument is ignored. The button is VISIBLE when bundles exist or current orders plus
     * bundles give more than 0; otherwise it is GONE. The badge shows the same sum.
     */
    private void updateOrdersButton(Map map) throws Exception {
        int count = currentOrdersCount + orderBundlesCount;
        boolean hasBundles = JaldaToProvider.getInstance().hasOrderBundles();
        int visibility = 0;
        View view;
        if (hasBundles) {
            view = ordersButton;
        } else {
            view = ordersButton;
            if (count <= 0) {
                visibility = 8;
            }
        }
        view.setVisibility(visibility);
        setCountText(count, ordersCountView);
    }

    /**
     * The cost is calculated on the io scheduler; success and failure both turn confirm back on.
     */
    private void loadPreliminaryCost() {
        MainActivity activity = this;
        Disposable disposable = OrderManager.getInstance().calculatePreliminaryCost().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> activity.onPreliminaryCostLoaded(info), error -> activity.onPreliminaryCostError(error));
        disposables.add(disposable);
    }

    /**
     * Nulls both fields after disposing so later subscribe calls are not blocked.
     */
    private void disposeCrews() {
        Disposable crews = crewsDisposable;
        if (crews != null) {
            crews.dispose();
            crewsDisposable = null;
        }
        Disposable busCrews = this.busCrewsDisposable;
        if (busCrews != null) {
            busCrews.dispose();
            this.busCrewsDisposable = null;
        }
    }

    /**
     * When the server-time check passed and both customization and company are present, an Ok
     * status only asks the user to turn on automatic time when it is off. A failed or missing time
     * check, or a status other than Ok, shows the customization error. A passed check with one
     * value missing does nothing and waits for the next emission.
     */
    private void handleStartupData(Customization customization, TimestampedTaxiCompany company, Boolean timeChecked) {
        boolean hasCustomization = Checks.isNotNull(customization);
        boolean hasCompany = Checks.isNotNull(company);
        if (timeChecked != null && timeChecked) {
            if (!hasCustomization || !hasCompany) {
                return;
            }
            if (customization.getStatus() == Customization.Status.Ok) {
                if (!ServerTimeProvider.getInstance().isAutomaticTimeEnabled(getApplicationContext())) {
                    showAutoTimeDialog();
                }
                return;
            }
        }
        showCustomizationError(this);
    }

    /**
     * Result sink for sendPendingPromoCodes.
     */
    private static void ignoreResult(List list) throws Exception {}

    private void refreshPinAfterLaunch() {
        pinView.refresh();
    }

    /**
     * Retry handler for the road-events load: each error that passes shouldPropagateError brings a
     * re-subscription 3 s later.
     */
    private Publisher retryRoadEvents(Flowable errors) throws Exception {
        MainActivity activity = this;
        return errors.filter((Predicate<Throwable>) error -> activity.shouldPropagateError(error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * onResume starts polling with no delay, and a loaded cost starts it with a 60 s delay. Bursts
     * are dropped under backpressure. onRouteUpdated disposes and nulls the field so a fresh poll
     * can start.
     */
    private void subscribeToPreliminaryCost(long delay) {
        MainActivity activity = this;
        Disposable disposable = preliminaryCostDisposable = OrderManager.getInstance().preliminaryPollRx(delay)
                .retryWhen(errors -> activity.retryCostUpdates(errors)).onBackpressureDrop().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> activity.onPreliminaryCostUpdated(info), AppLogger.getInstance()::logError);
        disposables.add(disposable);
    }

    /**
     * Disposes and nulls the orders-count stream in onPause; onResume subscribes again.
     */
    private void disposeOrdersCount() {
        Disposable disposable = this.ordersCountDisposable;
        if (disposable != null) {
            disposable.dispose();
            this.ordersCountDisposable = null;
        }
    }

    private boolean hasLastLocation() {
        return LocationProvider.getInstance().getLastLocation() != null;
    }

    /**
     * Completion sink for cleanUpCaches.
     */
    private static void ignoreCompletion() throws Exception {}

    /**
     * Runs 2 s after onCreate while a promo link is processed: on the pre-screen during address
     * selection with a departure set, the pin lowers and redraws.
     */
    private void checkPinAfterLaunch() {
        if (isMapAddressSelection() && OrderManager.getInstance().isPreScreenEnabled()
                && OrderManager.getInstance().getDepartureAddressValue() != null) {
            MainActivity activity = this;
            pinView.lower(() -> activity.refreshPinAfterLaunch());
        }
    }

    /**
     * Marks road events as loaded and refreshes the map so markers appear.
     */
    private void onRoadEventsLoaded(List list) throws Exception {
        RoadEventsProvider.getInstance().setLoaded(true);
        MapViewBase map = mapView;
        if (map != null) {
            map.refresh();
        }
    }

    /**
     * A state saved for another company is discarded without being applied. Otherwise only
     * non-empty fields overwrite the draft. Payment takes the stored type, then cash, bonuses, or
     * a card when a card id is present, in that order. The saved state is cleared afterwards.
     */
    private void applyOrderState(OrderState state) {
        if (state != null && !state.isEmpty()) {
            String companyId = TaxiCompaniesProvider.getInstance().getCurrentCompanyId();
            if (companyId != null && !companyId.equals(state.getCompanyId())) {
                OrderManager.getInstance().clearOrderState();
                return;
            }
            ActiveOrder draft = OrderManager.getInstance().getActiveOrderInfo();
            PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
            if (state.getPoints() != null && !state.getPoints().isEmpty()) {
                draft.setAddresses(state.getPoints());
            }
            if (state.getCrewTypeId() != 0) {
                CrewType type = CrewTypesProvider.getInstance().getCrewType(state.getCrewTypeId());
                if (type != null) {
                    CrewTypesProvider.getInstance().setSelectedCrewType(type);
                }
            }
            if (state.getServices() != null && !state.getServices().isEmpty()) {
                draft.setServices(state.getServices());
            }
            if (state.getPhones() != null && !state.getPhones().isEmpty()) {
                draft.setPassengerPhone(state.getPhones());
            }
            if (state.getComments() != null && !state.getComments().isEmpty()) {
                draft.setDriverComment(state.getComments());
            }
            if (state.getRequirements() != null && !state.getRequirements().isEmpty() && state.getCrewTypeId() != 0) {
                CrewType type = CrewTypesProvider.getInstance().getCrewType(state.getCrewTypeId());
                RequirementsProvider.getInstance().setSelected(state.getRequirements());
            }
            if (state.getPreOrderTime() != null) {
                draft.setPreOrderTime(state.getPreOrderTime());
            }
            options.setPaymentType(state.getPaymentType());
            if (state.isCashPayment()) {
                options.selectCash();
            } else if (state.isBonusPayment()) {
                options.setUseBonuses(true);
            } else if (state.isCardPayment() && state.getCardId() != null && !state.getCardId().isEmpty()) {
                options.selectCard(state.getCardId());
            }
            OrderManager.getInstance().clearOrderState();
        }
    }

    private void disposeRoadEvents() {
        Disposable disposable = this.roadEventsDisposable;
        if (disposable != null) {
            disposable.dispose();
            this.roadEventsDisposable = null;
        }
    }

    /**
     * Stops crew updates on the map and in the provider and marks crews for reload after a
     * crew-type change.
     */
    private void resetCrewMarkers() {
        MapViewBase map = mapView;
        if (map != null) {
            map.stopCrewsUpdates();
        }
        CrewsProvider.getInstance().stopUpdates();
        CrewTypesProvider.getInstance().setNeedToReloadCrews(true);
    }

    /**
     * Runs 1 s after order creation starts: the menu is back on nothing-selected.
     */
    private void resetMenuDisplaying() throws Exception {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
            mainMenuView.refresh();
        }
    }

    private void refreshPinOnDrawerClosed() {
        pinView.refresh();
    }

    /**
     * The keys here must match the ones onStartupDataLoaded reads back.
     */
    private static HashMap combineStartupData(Customization customization, TimestampedTaxiCompany company,
                                              Boolean timeChecked) throws Exception {
        HashMap map = new HashMap<>();
        map.put("customization", customization);
        map.put("taxiCompanyTimestamped", company);
        map.put("serverTimeCheckSucceed", timeChecked);
        return map;
    }

    /**
     * When crews are on the map and payment comes before the order, the payment chain runs.
     * Otherwise the crew dialog closes, the route clears, the views refresh, creation is reset and
     * logged, crew selection opens, and the menu resets 1 s later.
     */
    protected void startOrderCreation() {
        dismissAllDialogs();
        OrderManager orderManager = OrderManager.getInstance();
        if (isCrewsOnMapEnabled() && orderManager.isPaymentBeforeOrder()) {
            createOrderWithPayment();
        } else {
            DialogFragment dialog = selectCrewDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            MapViewBase map = mapView;
            if (map != null) {
                map.clearRoute();
            }
            MainMenuView2 menuView = mainMenuView;
            if (menuView != null) {
                menuView.refreshViews();
            }
            OrderManager.getInstance().resetOrderCreation();
            logCreateOrderClick();
            MainActivity activity = this;
            SelectCrewActivity.start(this, () -> activity.onSelectCrewCancelled(), () -> activity.onSelectCrewFinished());
            resetMenuDelayed();
        }
    }

    /**
     * Shows the available-crews count, only counting the hidden type's crews when it is the single
     * type. Padding is smallest_margin under 10 crews and micro_margin from 10 on, based on the
     * unfiltered count: 12 crews with 3 of the hidden type show "3" with micro padding. A null
     * list shows "0".
     */
    private void updateCrewsCount() {
        if (isCrewsOnMapEnabled()) {
            List<Crew> crews = CrewsProvider.getInstance().getAvailableCrews();
            if (crews != null) {
                if (hasSingleHiddenCrewType()) {
                    List<Crew> filtered = filterCrewsByHiddenType(crews);
                    crewsCountView.setText(String.valueOf(filtered.size()));
                } else {
                    crewsCountView.setText(String.valueOf(crews.size()));
                }
                Resources resources;
                int dimension;
                if (crews.size() < 10) {
                    resources = getResources();
                    dimension = R.dimen.smallest_margin;
                } else {
                    resources = getResources();
                    dimension = R.dimen.micro_margin;
                }
                int padding = (int) resources.getDimension(dimension);
                crewsCountView.setPadding(padding, 0, padding, 0);
            } else {
                crewsCountView.setText("0");
            }
        }
    }

    /**
     * Runs in onCreate: clears app caches, then expired map tiles, on the io scheduler; failures
     * are only logged.
     */
    private void cleanUpCaches() {
        Disposable disposable = CacheCleaner.getInstance().cleanUp().subscribeOn(Schedulers.io())
                .andThen(CacheableTileProvider.clearExpiredTiles()).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(() -> ignoreCompletion(), AppLogger.getInstance()::logError);
        disposables.add(disposable);
    }

    /**
     * Runs 250 ms after the crews button is tapped during address selection; a lowered pin is
     * raised.
     */
    private void raisePinAfterCrewsClick() {
        PinView view = pinView;
        if (view != null && !view.isRaised()) {
            pinView.raise(false);
        }
    }

    /**
     * When funds filling closes, the menu goes back to nothing-selected.
     */
    private void onFundsFillingClosed() {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setState(MenuState.NOTHING_SELECTED);
        }
    }

    /**
     * Unpacks the combined startup values by the keys combineStartupData uses, then refreshes the
     * menu.
     */
    private void onStartupDataLoaded(HashMap map) throws Exception {
        handleStartupData((Customization) map.get("customization"), (TimestampedTaxiCompany) map.get("taxiCompanyTimestamped"),
                (Boolean) map.get("serverTimeCheckSucceed"));
        mainMenuView.refresh();
    }

    /**
     * Saves the chosen option id only when an option exists and its id is positive.
     */
    private void saveSelectedOptionId() {
        SelectedOption option = OrderManager.getInstance().getSelectedOption();
        if (option != null && option.getId() > 0L) {
            OrderManager.getInstance().saveOrderSetting(String.valueOf(option.getId()));
        }
    }

    /**
     * Places the location button just above the menu; requestLayout applies the new margin.
     */
    private void setCurrentLocationButtonMargin(int bottomMargin) {
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) currentLocationButtonLayout.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.bottomMargin = bottomMargin;
            currentLocationButtonLayout.setLayoutParams(layoutParams);
            currentLocationButtonLayout.requestLayout();
        }
    }

    /**
     * The menu reset waits 1 s, while the crews-shown flag clears at once.
     */
    private void resetMenuDelayed() {
        MainActivity activity = this;
        Disposable disposable = Completable.timer(1000L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> activity.resetMenuDisplaying(), AppLogger.getInstance()::logError);
        disposables.add(disposable);
        MapStateProvider.getInstance().setCrewsShown(false);
    }

    /**
     * Acts only while the crews button should be visible. During address selection a lowered pin
     * is raised 250 ms after crew selection opens.
     */
    private void onShowCrewsClick(View view) {
        if (mainMenuView != null && isShowCrewsButtonVisible()) {
            mainMenuView.showCrewSelection();
            if (isMapAddressSelection()) {
                MainActivity activity = this;
                new Handler().postDelayed(() -> activity.raisePinAfterCrewsClick(), 250L);
            }
        }
    }

    private void onPinRaisedForCrews() {
        mainMenuView.onExpandedRequested();
    }

    private static void logStartupError(Throwable error) throws Exception {
        AppLogger.getInstance().logError(error);
    }

    /**
     * Off the address selection, with crews hidden and the pin disabled, the button is INVISIBLE
     * (4) when the crews button is visible (so it keeps its space) and GONE (8) otherwise; in
     * every other case it is VISIBLE.
     */
    private void updateCurrentLocationButtonVisibility() {
        if (currentLocationButtonLayout != null) {
            int visible = !isMapAddressSelection() && !isCrewsShown() && !OrderManager.getInstance().isPinEnabled() ? 0 : 1;
            currentLocationButtonLayout.setVisibility(visible == 0 ? isShowCrewsButtonVisible() ? 4 : 8 : 0);
        }
    }

    /**
     * The crews button starts disabled and is enabled by the first refreshCrewsOnMap. It is
     * INVISIBLE rather than GONE when it should not show.
     */
    private void initShowCrewsButton() {
        (showCrewsButton = findViewById(R.id.show_available_crews_button)).setEnabled(false);
        showCrewsButton.setVisibility(!isShowCrewsButtonVisible() ? 4 : 0);
        crewsCountView = (TextView) findViewById(R.id.crews_count);
        MainActivity activity = this;
        findViewById(R.id.crews_clickable).setOnClickListener(view -> activity.onShowCrewsClick(view));
        Drawable drawable = BitmapUtils.getTintedDrawable(R.drawable.ic_crews, R.color.map_buttons_color);
        ((ImageView) findViewById(R.id.crews_img)).setImageDrawable(drawable);
    }

    /**
     * Gives a 25 ms vibration, turns on geocoding from the current position, raises the pin and
     * asks for a location. The button stays off until onCurrentLocationReceived turns it back on.
     */
    private void onCurrentLocationClick(View view) {
        Vibrator systemService = (Vibrator) getSystemService("vibrator");
        if (systemService != null) {
            systemService.vibrate(25L);
        }
        MapViewBase map = mapView;
        if (map != null) {
            map.setCanGeocodeFromCurrentPosition(true);
        }
        requestLocation(createLocationButtonCallback(), true);
        PinView pin = pinView;
        if (pin != null && !pin.isRaised()) {
            pinView.raise(true);
        }
        setCurrentLocationButtonEnabled(false);
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setLocationLoading(true);
        }
    }

    private void restoreCurrentLocationButton() {
        PropertyAnimation.animateTranslation(currentLocationButtonLayout, getCurrentLocationButtonOffset());
    }

    /**
     * Ignores zero heights. The location button sits small_margin above the menu: a 600 px menu
     * with a 16 px margin gives 616 px.
     */
    private void onMenuHeightMeasured(Integer height) throws Exception {
        if (mapView != null && height.intValue() > 0) {
            mapView.setBottomPadding(height);
            int margin = (int) getResources().getDimension(R.dimen.small_margin);
            setCurrentLocationButtonMargin(height.intValue() + margin);
        }
    }

    /**
     * Shows the wait overlay until the request succeeds or fails; each result hides it and opens a
     * result dialog.
     */
    private void requestInvoice(InvoiceRequest request) {
        showWaitProgress();
        MainActivity activity = this;
        Disposable disposable = InvoiceProvider.getInstance().requestInvoice(request).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> activity.onInvoiceRequestSuccess(result), error -> activity.onInvoiceRequestError(error));
        disposables.add(disposable);
    }

    /**
     * With no draft, the map moves to the last point. With a draft that has no departure, it also
     * moves when no location is expected: on API 23+ permission is missing or the provider is off,
     * below 23 the provider is off, and no location has arrived yet.
     */
    private void moveToLastKnownLocationIfNeeded() {
        if (mapView == null) {
            return;
        }
        GeoPoint2 point = LocationProvider.getInstance().getLastPoint();
        ActiveOrder draft = OrderManager.getInstance().getActiveOrderInfo();
        if (draft == null) {
            moveMapToPoint(point);
            return;
        }
        RideStatus departure = draft.getDeparture();
        if ((departure == null || departure.isEmpty())
                && (Build.VERSION.SDK_INT >= 23 ? (!hasLocationPermission() || !isProviderEnabled2())
                && !MapStateProvider.getInstance().isLocationReceived()
                : !isProviderEnabled2() && !MapStateProvider.getInstance().isLocationReceived())) {
            moveMapToPoint(point);
        }
    }

    /**
     * The pin is raised when there is no departure or no map address selection. The menu view is
     * attached only once. The buttons are rebuilt, and the saved-address picks for departure and
     * arrival are cleared.
     */
    private void initMenuViews() {
        updateMenuHeader();
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();
        if (OrderManager.getInstance().getActiveOrderInfo().getDeparture() == null || !isMapAddressSelection()) {
            pinView.raise(false, null);
        }
        if (!ViewCompat.isAttachedToWindow(mainMenuView)) {
            setViewById(R.id.main_activity_view_container, mainMenuView);
        }
        initOrdersButton();
        initShowCrewsButton();
        updateOrdersButtonVisibility();
        initCurrentLocationButton();
        provider.setSelectedDeparture(null);
        provider.setSelectedArrival(null);
    }

    /**
     * Saves order history first so the current orders screen sees it.
     */
    private void onOrdersButtonClick(View view) {
        OrderManager.getInstance().saveOrderHistory();
        CurrentOrdersActivity.start(this, getOrderMode());
    }

    /**
     * Runs once the pin has been raised for the main screen: it fades out again if the pin is
     * disabled, then crews redraw.
     */
    private void onPinShownForMainScreen() {
        if (!OrderManager.getInstance().isPinEnabled()) {
            PropertyAnimation.animateVisibility(pinView, false, null);
        }
        refreshCrewsOnMap();
    }

    /**
     * On the main screen crews redraw for new route points, but not while the menu is animating.
     */
    private void onRoutePointsChanged(GeoPoint2[] points) throws Exception {
        if (isMainScreen()) {
            MainMenuView2 menuView = mainMenuView;
            if (menuView != null && !menuView.isAnimationRunning()) {
                refreshCrewsOnMap();
            }
        }
    }

    /**
     * Touches go to the map container beneath the touch layer so the map itself pans and zooms.
     */
    private void dispatchMapTouch(MotionEvent event) {
        mapViewContainer.dispatchTouchEvent(event);
    }

    /**
     * Redraws route and markers, updates the crews count, enables the crews button the first time,
     * and shows the pin hint.
     */
    private void refreshCrewsOnMap() {
        redrawMap();
        updateCrewsCount();
        if (!showCrewsButton.isEnabled()) {
            showCrewsButton.setEnabled(true);
        }
        PinView view = pinView;
        if (view != null) {
            view.setHintVisible(true);
        }
    }

    /**
     * The button starts VISIBLE, and its icon is tinted with the map buttons colour.
     */
    private void initCurrentLocationButton() {
        ConstraintLayout layout = currentLocationButtonLayout =
                (ConstraintLayout) findViewById(R.id.find_current_location_button);
        currentLocationButtonLayout.setVisibility(0);
        MainActivity activity = this;
        currentLocationClickable.setOnClickListener(view -> activity.onCurrentLocationClick(view));
        Drawable drawable = BitmapUtils.getTintedDrawable(R.drawable.icon_pointer_active, R.color.map_buttons_color);
        currentLocationImage.setImageDrawable(drawable);
    }

    /**
     * The creation response is not used; all bundles reload on the io scheduler after creation.
     */
    private static SingleSource<Map<OrderBundle, List<BundleItem>>> loadBundlesAfterCreation(JaldaToProvider provider,
                                                         CreateOrderBundleResponse response) throws Exception {
        return provider.loadOrderBundles().subscribeOn(Schedulers.io());
    }

    private void refreshPinAfterHide() {
        pinView.refresh();
    }

    /**
     * Runs from showMapDelayed 1 s after a move.
     */
    private void showMap() throws Exception {
        MapViewBase map = mapView;
        if (map != null) {
            map.setMapVisible(true);
        }
    }

    /**
     * Sends the referral code stored in app config only for an authorized client who has not
     * entered a promo code, can use promos, has not used a referral, has no referral code of their
     * own, and has not applied a code yet; the stored info must be valid.
     */
    private void applyStoredReferralCode() {
        if (!AuthProvider.getInstance().isAuthorized()) {
            return;
        }
        ClientInfo info = ClientInfoProvider.getInstance().getClientInfo();
        if (info == null) {
            return;
        }
        String enteredCode = PromoCodeProvider.getInstance().getPromoCode();
        ReferralInfo referralCode = AppConfig.getInstance().getReferralInfo();
        boolean referralApplied = PromoCodeProvider.getInstance().isCodeApplied();
        boolean canUsePromo = info.canUsePromo();
        if ((enteredCode == null || enteredCode.isEmpty()) && canUsePromo && !info.isReferralUsed()
                && (info.getReferralCode() == null || info.getReferralCode().isEmpty()) && referralCode != null
                && referralCode.isValid() && !referralApplied) {
            MainActivity activity = this;
            Disposable disposable = PromoCodeProvider.getInstance().applyCode(referralCode.getCode())
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> activity.onStoredReferralCodeApplied(result), AppLogger.getInstance()::logError);
            disposables.add(disposable);
        }
    }

    /**
     * Does nothing while the activity is paused (mapActive false) or the map is missing.
     */
    private void redrawMap() {
        MapViewBase map = mapView;
        if (map != null && mapActive) {
            map.drawRoute();
            mapView.refresh();
        }
    }

    /**
     * Needs both the map and the menu: dragging picks the departure, which the map shows, the menu
     * goes to nothing-selected and the pin to point 0.
     */
    private void resetToDeparture() {
        MapViewBase map = mapView;
        if (map != null && mainMenuView != null) {
            SavedAddressType type = SavedAddressType.DEPARTURE;
            map.setAddressTypeToSelectByMoving(type);
            mapView.showAddress(type);
            mainMenuView.setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
            pinView.setPoint(0);
        }
    }

    /**
     * The bundles map is not used; details load for the bundle id the provider has selected.
     */
    private static SingleSource<List<JaldaToOrder>> loadBundleDetails(JaldaToProvider provider, Map map) throws Exception {
        return provider.loadBundleDetails(provider.getSelectedBundleId()).subscribeOn(Schedulers.io());
    }

    /**
     * Runs 1750 ms after the main screen shows during address selection: a raised pin lowers and
     * the map redraws.
     */
    private void hidePinAfterDelay() {
        PinView view = pinView;
        if (view != null && view.isRaised()) {
            MainActivity activity = this;
            pinView.lower(() -> activity.refreshPinAfterHide());
            redrawMap();
        }
    }

    /**
     * For an authorized user only, with at most one stream; each list restarts the crews stream
     * through onAvailableCrewsLoaded.
     */
    private void subscribeToAvailableCrews() {
        if (AuthProvider.getInstance().isAuthorized() && availableCrewsDisposable == null) {
            MainActivity activity = this;
            Disposable disposable = availableCrewsDisposable = CrewsProvider.getInstance().observeAvailableCrews()
                    .retryWhen(errors -> activity.retryAvailableCrews(errors)).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> activity.onAvailableCrewsLoaded(list), AppLogger.getInstance()::logError);
            disposables.add(disposable);
        }
    }

    /**
     * Arrival editing: dragging picks the arrival, which the map shows, and the pin goes to point
     * 1.
     */
    private void showArrivalSelectionState() {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS);
        }
        MapViewBase map = mapView;
        if (map != null) {
            SavedAddressType type = SavedAddressType.ARRIVAL;
            map.setAddressTypeToSelectByMoving(type);
            mapView.showAddress(type);
        }
        PinView view = pinView;
        if (view != null) {
            view.setPoint(1);
        }
    }

    /**
     * Visibility follows isOrdersButtonVisible, and the badge counts active orders plus bundles.
     */
    private void updateOrdersButtonVisibility() {
        ordersButton.setVisibility(isOrdersButtonVisible() ? 0 : 8);
        setCountText(getActiveOrdersCount(), ordersCountView);
    }

    /**
     * Needs the touch layer, map and pin. A back gesture is passed to onBackPressed and ignored
     * touches are dropped. Action 0 is ACTION_DOWN, 1 is ACTION_UP and 3 is ACTION_CANCEL;
     * secondary pointers are left out by the multi-touch checks.
     */
    @Override
    public void onMapTouch(MotionEvent event) {
        MapViewTouchableLayer layer = mapTouchableLayer;
        if (layer != null && mapView != null && pinView != null) {
            if (layer.isBackGesture(event)) {
                onBackPressed();
                return;
            }
            if (mapTouchableLayer.isIgnoredTouch(event)) {
                return;
            }
            if (event.getAction() == 0 && !mapTouchableLayer.isMultiTouchDown()) {
                // A new drag cancels the pending menu restore and pin lowering from the previous
                // drag, so they cannot fire in the middle of this one.
                Handler handler = menuRestoreHandler;
                if (handler != null) {
                    Runnable runnable = menuRestoreRunnable;
                    if (runnable != null) {
                        handler.removeCallbacks(runnable);
                    }
                }
                Handler pinDelayHandler = this.pinHandler;
                if (pinDelayHandler != null) {
                    Runnable runnable = this.pinRunnable;
                    if (runnable != null) {
                        pinDelayHandler.removeCallbacks(runnable);
                    }
                }
                MapViewBase map = mapView;
                if (map != null) {
                    map.stopAnimation();
                    map.onMapTouchStarted();
                }
                MapStateProvider.getInstance().setMapTouchReleased(false);
                MapStateProvider.getInstance().setFirstLaunch(false);
                pinView.setGeocodeInProgress(true);
                cancelGeocodeDelay();
                MapViewBase geocodingMap;
                // On the main screen, geocoding from the map position is allowed only once the map
                // has loaded and geocoding is permitted. Only then is the menu hidden, after the
                // 150 ms wait.
                if (isMainScreen()) {
                    if (!MapStateProvider.getInstance().isMapLoaded()
                            || !MapStateProvider.getInstance().isGeocodingAllowed()) {
                        MapViewBase targetMap = mapView;
                        if (targetMap != null) {
                            targetMap.setCanGeocodeFromMapPosition(false);
                        }
                    } else {
                        needToRestoreButtons = true;
                        geocodingMap = mapView;
                        if (geocodingMap != null) {
                            geocodingMap.setCanGeocodeFromMapPosition(true);
                        }
                        scheduleMapMoveStart();
                    }
                } else if (!isMapAddressSelection()) {
                    // On other screens, the menu hides at once when crews are shown; otherwise
                    // nothing more happens.
                    if (isCrewsShown()) {
                        MapViewBase targetMap = mapView;
                        if (targetMap != null) {
                            targetMap.setCanGeocodeFromMapPosition(true);
                            pinView.resetTime();
                            hideMenuForMapMove();
                        }
                    }
                } else {
                    geocodingMap = mapView;
                    if (geocodingMap != null) {
                        needToRestoreButtons = true;
                        geocodingMap.setCanGeocodeFromMapPosition(true);
                    }
                    scheduleMapMoveStart();
                }
            } else if (event.getAction() == 1 && !mapTouchableLayer.isMultiTouchUp()) {
                MapStateProvider.getInstance().setMapTouchReleased(true);
                cancelMapMoveStart();
                Handler pinDelayHandler = this.pinHandler;
                if (pinDelayHandler != null) {
                    Runnable runnable = this.pinRunnable;
                    if (runnable != null) {
                        pinDelayHandler.removeCallbacks(runnable);
                        this.pinHandler = null;
                        this.pinRunnable = null;
                    }
                }
                Runnable runnable;
                if (isCrewsShown()) {
                    this.pinHandler = new Handler();
                    MainActivity activity = this;
                    runnable = () -> activity.lowerPinOnCrewsScreen();
                    this.pinRunnable = runnable;
                    this.pinHandler.postDelayed(runnable, 1750L);
                } else if (!isMapAddressSelection()) {
                    if (isMainScreen() && mainMenuView != null && menuHiddenByMapMove) {
                        menuRestoreHandler.removeCallbacks(menuRestoreRunnable);
                        menuRestoreHandler.postDelayed(menuRestoreRunnable, 500L);
                    }
                } else {
                    if (mainMenuView != null && menuHiddenByMapMove) {
                        menuRestoreHandler.removeCallbacks(menuRestoreRunnable);
                        menuRestoreHandler.postDelayed(menuRestoreRunnable, 500L);
                    }
                    this.pinHandler = new Handler();
                    MainActivity activity = this;
                    runnable = () -> activity.lowerPinAfterMove();
                    this.pinRunnable = runnable;
                    this.pinHandler.postDelayed(runnable, 1750L);
                }
            } else if (event.getAction() == 3) {
                Handler pinDelayHandler = this.pinHandler;
                if (pinDelayHandler != null) {
                    Runnable runnable = this.pinRunnable;
                    if (runnable != null) {
                        pinDelayHandler.removeCallbacks(runnable);
                        this.pinHandler = null;
                        this.pinRunnable = null;
                    }
                }
                if (isMainScreen()) {
                    if (mainMenuView != null && menuHiddenByMapMove) {
                        menuRestoreHandler.removeCallbacks(menuRestoreRunnable);
                        menuRestoreHandler.postDelayed(menuRestoreRunnable, 500L);
                    }
                    MainActivity activity = this;
                    new Handler().postDelayed(() -> activity.restoreButtonsAfterCancel(), 1750L);
                } else if (isMapAddressSelection()) {
                    this.pinHandler = new Handler();
                    MainActivity activity = this;
                    Runnable runnable = this.pinRunnable = () -> activity.lowerPinAfterCancel();
                    this.pinHandler.postDelayed(runnable, 1750L);
                    if (OrderManager.getInstance().isPinEnabled() || needToRestoreButtons) {
                        needToRestoreButtons = false;
                        restoreMapButtons();
                    }
                }
            }
            // Every touch except cancel is passed on to the map.
            if (event.getAction() != 3) {
                dispatchMapTouch(event);
            }
        }
    }

    /**
     * Bus crew types skip this; the location button moves with the tabs by the height of the extra
     * group plus the crew-type view.
     */
    @Override
    public void onTabsShown(ExpandableButtonsView buttonsView) {
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (type != null && !type.isBus()) {
            AnimationUtils.animateTabsShow(buttonsView, currentLocationButtonLayout,
                    AnimationUtils.sumHeights(AnimationUtils.measureHeight(buttonsView.getAdditionalGroup()),
                            mainMenuView.getCrewTypeViewHeight(), 0));
        }
    }

    /**
     * Loading ends and the hint follows the authorization state. During address selection or with
     * crews shown, a raised pin lowers when the menu is not being dragged; otherwise the pin
     * redraws 200 ms later. A departure result reloads zone info. Crews restart through the bus
     * stream, and the pin and location button are updated. Geocoding from the current position
     * stops, and the finish and location buttons turn back on.
     */
    @Override
    public void onGeocodingFinished() {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setLocationLoading(false);
        }
        PinView view = pinView;
        if (view != null) {
            view.setHintVisible(!AuthProvider.getInstance().isAuthorized());
            pinView.setGeocodeInProgress(false);
        }
        if (pinView != null && (isMapAddressSelection() || isCrewsShown())) {
            if (pinView.isRaised() && isMenuIdle()) {
                pinView.setShowPencil(isMapAddressSelection());
                MainActivity activity = this;
                pinView.lower(() -> activity.refreshPinIfPresent());
            } else {
                MainActivity activity = this;
                new Handler().postDelayed(() -> activity.refreshPinDelayed(), 200L);
            }
        }
        if (SavedAddressesProvider.getInstance().getSelectedAddressType() == SavedAddressType.DEPARTURE) {
            refreshZoneInfo();
        }
        disposeCrews();
        disposeAvailableCrews();
        subscribeToBusCrews();
        updatePinVisibility();
        updateCurrentLocationButtonVisibility();
        MapViewBase map = mapView;
        if (map != null) {
            map.setCanGeocodeFromCurrentPosition(false);
        }
        geocodingFinishButton.setEnabled(true);
        if (currentLocationButtonLayout.getVisibility() == 0) {
            setCurrentLocationButtonEnabled(true);
        }
    }

    /**
     * During geocoding the location button is off. In address selection, a raised pin lowers and
     * then starts its geocoding animation; otherwise the animation starts at once.
     */
    @Override
    public void onGeocodingStarted(GeoPoint2 point) {
        if (currentLocationButtonLayout.getVisibility() == 0) {
            setCurrentLocationButtonEnabled(false);
        }
        if (isMapAddressSelection()) {
            PinView view = pinView;
            if (view != null && view.isRaised() && isMenuIdle()) {
                MainActivity activity = this;
                pinView.lower(() -> activity.onPinLoweredOnGeocoding());
            } else {
                PinView pin = pinView;
                if (pin != null) {
                    pin.startGeocodingAnimation();
                }
            }
        }
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setLocationLoading(false);
        }
    }

    /**
     * Positive ids are crews: when crews are on the map and selectable, the 150 ms menu hide is
     * cancelled and the crew dialog opens. -105 opens a road event when they are enabled. -103
     * picks a stop, -101 an arrival (with its index) and -100 the departure; any other id is
     * ignored. Each address pick logs a click event.
     */
    @Override
    public void onMarkerClick(MapMarker marker) {
        if (marker != null && mainMenuView != null) {
            Integer markerId = marker.getId();
            if (markerId != null) {
                if (markerId.intValue() > 0 && isCrewsOnMapEnabled()
                        && OrderManager.getInstance().isCrewSelectable()) {
                    cancelMapMoveStart();
                    showSelectCrewDialog(markerId);
                    Analytics.getInstance().logEvent("on_main_crew_select_on_map", new Bundle());
                    return;
                }
                int intValue = markerId;
                if (intValue != -105) {
                    Analytics analytics;
                    Bundle bundle;
                    String event;
                    if (intValue != -103) {
                        if (intValue != -101) {
                            if (intValue != -100) {
                                return;
                            }
                            onDepartureSelected();
                            mainMenuView.onDepartureEdit();
                            Analytics.getInstance().logDepartureClick();
                            analytics = Analytics.getInstance();
                            bundle = new Bundle();
                            event = "on_departure_marker_click";
                        } else {
                            int index = getArrivalIndexForMarker(marker);
                            OrderManager.getInstance().setStopIndex(index);
                            onArrivalSelected();
                            mainMenuView.onArrivalRequested();
                            Analytics.getInstance().logArrivalClick();
                            analytics = Analytics.getInstance();
                            bundle = new Bundle();
                            event = "on_arrival_marker_click";
                        }
                    } else {
                        selectStopByMarker(marker);
                        mainMenuView.refreshOrderStop();
                        Analytics.getInstance().logStopClick();
                        analytics = Analytics.getInstance();
                        bundle = new Bundle();
                        event = "on_stop_marker_click";
                    }
                    analytics.logEvent(event, bundle);
                } else if (RoadEventsProvider.getInstance().isEnabled()) {
                    showRoadEventDialog(marker);
                }
            }
        }
    }

    /**
     * Only a departure change reloads time-zone info.
     */
    @Override
    public void onDepartureChanged() {
        if (SavedAddressesProvider.getInstance().getSelectedAddressType() == SavedAddressType.DEPARTURE) {
            refreshZoneInfo();
        }
    }

    @Override
    public void openCurrentOrders() {
        OrderManager.getInstance().saveOrderHistory();
        CurrentOrdersActivity.start(this, getOrderMode());
    }

    @Override
    public void onSupportClick() {
        onContactSupport();
    }

    @Override
    public void onMapLoaded() {}

    /**
     * Saves stops, makes dragging pick the departure, puts the menu on nothing-selected and the
     * pin on point 0, then fits the route or the departure and redraws crews.
     */
    @Override
    public void onDepartureReset() {
        if (mainMenuView != null) {
            OrderManager.getInstance().saveStopAddresses();
            mapView.setAddressTypeToSelectByMoving(SavedAddressType.DEPARTURE);
            mapView.refresh();
        }
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
            mainMenuView.refresh();
        }
        PinView view = pinView;
        if (view != null) {
            view.setPoint(0);
        }
        showAddressOnMap(SavedAddressType.DEPARTURE);
        updatePinVisibility();
        updateCurrentLocationButtonVisibility();
        refreshCrewsOnMap();
    }

    /**
     * The button shows only when asked for and the pin is enabled; otherwise it is GONE.
     */
    @Override
    public void setCurrentLocationButtonVisible(boolean visible) {
        boolean shown = visible & OrderManager.getInstance().isPinEnabled();
        currentLocationButtonLayout.setVisibility(shown ? 0 : 8);
    }

    /**
     * Nothing happens without a link; with one, the link opens and the app finishes.
     */
    @Override
    public void onAppUpdateRequested() {
        String link = TaxiCompanyInfoProvider.getInstance().getLink();
        if (!TextUtils.isEmpty(link)) {
            UrlOpener.open(this, link);
            finishApp();
        }
    }

    /**
     * Bus types skip this; the location button moves with the menu expansion, and the wrapped
     * listener updates the map padding when it ends.
     */
    @Override
    public void onMenuExpandAnimation(View view, View view1, View view2, View[] views, int from, int to,
                                      AnimationTypes.OnFinishListener listener) {
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (type != null && !type.isBus()) {
            AnimationUtils.animateMenuExpand(view, view1, view2, views, currentLocationButtonLayout, from, to,
                    AnimationUtils.sumHeights(AnimationUtils.measureHeight(mainMenuView.getTabsAndButtonView()
                            .getAdditionalGroup()), mainMenuView.getCrewTypeViewHeight(), 0),
                    wrapAnimationListener(listener));
        }
    }

    /**
     * Moves the location button back above the menu, sets the crews button margin to match, and
     * scales every visible map button back in.
     */
    @Override
    public void restoreMapButtons() {
        PropertyAnimation.animateTranslation(currentLocationButtonLayout, getCurrentLocationButtonOffset());
        setCrewsButtonBottomMargin(getCurrentLocationButtonOffset());
        setMapButtonsVisible(true);
    }

    @Override
    protected void onBecomeDriverClick() {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setState(MenuState.BECOME_DRIVER);
        }
    }

    /**
     * On the pre-screen during address selection, a raised pin over a valid departure lowers. A
     * collapsed menu comes back 500 ms later.
     */
    @Override
    protected void onDrawerClosed() {
        if (OrderManager.getInstance().isPreScreenEnabled() && isMapAddressSelection()) {
            RideStatus departure = OrderManager.getInstance().getDepartureAddressValue();
            if (pinView.isRaised() && departure != null && departure.isValid()) {
                MainActivity activity = this;
                pinView.lower(() -> activity.refreshPinOnDrawerClosed());
            }
        }
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null && menuView.isMenuCollapsed()) {
            menuRestoreHandler.postDelayed(menuRestoreRunnable, 500L);
        }
    }

    /**
     * Clears the chosen card, since the payment methods changed; when a selection is now required,
     * the payment options open.
     */
    @Override
    public void onPaymentMethodsChanged() {
        super.onPaymentMethodsChanged();
        if (OrderManager.getInstance().getActiveOrderInfo() != null) {
            PaymentManager.getInstance().getPaymentOptions().setCardId(null);
        }
        if (PaymentManager.getInstance().isPaymentSelectionRequired()) {
            MainMenuView2 menuView = mainMenuView;
            if (menuView != null) {
                menuView.setState(MenuState.SELECTING_PAYMENT_OPTIONS);
            }
        }
    }

    /**
     * The pin is raised while the drawer covers the map.
     */
    @Override
    protected void onDrawerOpened() {
        if (!pinView.isRaised()) {
            pinView.raise(false);
        }
    }

    /**
     * Bus types skip this; the location button moves with the collapse, and the map padding
     * follows when it ends.
     */
    @Override
    public void onMenuCollapseAnimation(View view, View view1, View view2, View[] views, int from,
                                        AnimationTypes.OnFinishListener listener) {
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (type != null && !type.isBus()) {
            AnimationUtils.animateMenuCollapse(view, view1, view2, views, currentLocationButtonLayout,
                    mainMenuView.getMenuTabsAndButtonView(), from,
                    AnimationUtils.sumHeights(AnimationUtils.measureHeight(mainMenuView.getTabsAndButtonView()
                            .getAdditionalGroup()), mainMenuView.getCrewTypeViewHeight(), 0),
                    wrapAnimationListener(listener));
        }
    }

    /**
     * The crews button shows only when asked for, crews are on the map, JaldaTo mode is off and
     * isShowCrewsButtonVisible holds; otherwise it is GONE.
     */
    @Override
    public void setShowCrewsButtonVisible(boolean visible) {
        boolean crewsOnMapEnabled = isCrewsOnMapEnabled();
        int hidden = 8;
        if (crewsOnMapEnabled && !JaldaToProvider.getInstance().isJaldaToMode()) {
            View view = showCrewsButton;
            if (view != null) {
                view.setVisibility(visible && isShowCrewsButtonVisible() ? 0 : hidden);
            }
        } else {
            View view = showCrewsButton;
            if (view != null) {
                view.setVisibility(8);
            }
        }
    }

    /**
     * Returns false and shows the "no mail" result when the client has no email.
     */
    @Override
    public boolean checkClientEmail() {
        if (hasClientEmail()) {
            return true;
        }
        InvoiceResultDialog.Result result = InvoiceResultDialog.Result.NO_MAIL_ERROR;
        InvoiceResultDialog dialog = new InvoiceResultDialog(result);
        dialog.setListener(this);
        dialog.showDialog(getSupportFragmentManager(), null, this);
        return false;
    }

    /**
     * On the main screen the pending menu restore is dropped and a lowered pin is raised. During
     * address selection a raised pin lowers after 1750 ms.
     */
    public void showPinForMainScreen() {
        if (isMainScreen()) {
            menuRestoreHandler.removeCallbacks(menuRestoreRunnable);
            PinView view = pinView;
            if (view != null && !view.isRaised()) {
                MainActivity activity = this;
                pinView.raise(true, () -> activity.onPinShownForMainScreen());
            }
        } else if (isMapAddressSelection()) {
            MainActivity activity = this;
            new Handler().postDelayed(() -> activity.hidePinAfterDelay(), 1750L);
        }
    }

    /**
     * Departure changes give false; clearing a non-departure address gives true: an empty arrival
     * sets the flag.
     */
    @Override
    public void onAddressChanged(SavedAddressType type, String address) {
        arrivalAddressEmpty = type != SavedAddressType.DEPARTURE && TextUtils.isEmpty(address);
    }

    /**
     * The map refreshes for the new type. Fixed-route or intercity types shown on the map bring
     * back the pin, which resets to departure selection, and the location button. Bus types start
     * the bus crews stream; others stop crews. JaldaTo mode hides the crews button and drops crews
     * and auction payment. Otherwise the crews button follows the type, crews reload, and
     * non-auction types drop auction payment. Shortcuts update on API 25 and later.
     */
    @Override
    public void onCrewTypeSelected() {
        PinView view = pinView;
        if (view != null) {
            view.setHintVisible(!AuthProvider.getInstance().isAuthorized());
        }
        MapViewBase map = mapView;
        if (map != null) {
            map.refresh();
        }
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (type != null && !type.isMapHidden() && (type.isFixedRoute() || type.isIntercity())) {
            PinView pin = pinView;
            if (pin != null) {
                MainActivity activity = this;
                PropertyAnimation.animateVisibility(pin, true, () -> activity.resetToDepartureSelection());
            }
            ConstraintLayout layout = currentLocationButtonLayout;
            if (layout != null) {
                PropertyAnimation.animateVisibility(layout, true, null);
            }
            OrderManager.getInstance().saveStopAddresses();
            MapViewBase targetMap = mapView;
            if (targetMap != null) {
                targetMap.refresh();
            }
        }
        if (type != null && type.isBus()) {
            subscribeToBusCrews();
        } else {
            disposeCrews();
        }
        MapViewBase refreshedMap = mapView;
        if (refreshedMap != null) {
            refreshedMap.refresh();
        }
        MainMenuView2 menuView;
        if (JaldaToProvider.getInstance().isJaldaToMode()) {
            PropertyAnimation.animateVisibility(showCrewsButton, false, null);
            OrderManager.getInstance().saveStopAddresses();
            PinView pin = pinView;
            if (pin != null) {
                MainActivity activity = this;
                PropertyAnimation.animateVisibility(pin, true, () -> activity.resetToDepartureSelection());
            }
            ConstraintLayout layout = currentLocationButtonLayout;
            if (layout != null) {
                PropertyAnimation.animateVisibility(layout, true, null);
            }
            disposeCrews();
            disposeAvailableCrews();
            MapViewBase targetMap = mapView;
            if (targetMap != null) {
                targetMap.refresh();
            }
            PaymentManager.getInstance().setAuctionPayment(false);
            PaymentManager.getInstance().setAuctionAmount(0.0);
            menuView = mainMenuView;
            if (menuView != null) {
                menuView.refreshViews();
            }
        } else {
            if (type != null && (type.isFixedRoute() || type.isIntercity()) || !isCrewsOnMapEnabled()
                    || isPrepaymentRequired() || isAuctionOrder() || type == null || type.isBus()) {
                PropertyAnimation.animateVisibility(showCrewsButton, false, null);
            } else {
                PropertyAnimation.animateVisibility(showCrewsButton, true, null);
            }
            disposeCrews();
            disposeAvailableCrews();
            resetCrewMarkers();
            updateCrews();
            if (type == null || !type.isAuction()) {
                PaymentManager.getInstance().setAuctionPayment(false);
                PaymentManager.getInstance().setAuctionAmount(0.0);
                menuView = mainMenuView;
                if (menuView != null) {
                    menuView.refreshViews();
                }
            }
        }
        if (Build.VERSION.SDK_INT >= 25) {
            updateShortcuts();
        }
        lastCrewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        MainMenuView2 currentMenu = mainMenuView;
        if (currentMenu != null && currentMenu.isAuctionReady()) {
            logAuctionSelected();
        }
    }

    /**
     * Only one dialog at a time; "try again" reloads the crew groups and dismissing clears the
     * flag.
     */
    protected void showJaldaToUnavailableDialog() {
        if (!jaldaToDialogShown) {
            jaldaToDialogShown = true;
            MainActivity activity = this;
            new AlertDialogs.AlertDialogBuilder(this).setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.sp_trans_unavailable_msg)
                    .setPositiveButton(R.string.sp_trans_unavailable_try_again_msg, this::retryJaldaTo)
                    .setCancelable(false).setOnDismissListener(() -> activity.onJaldaToDialogDismissed())
                    .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
        }
    }

    /**
     * Left alone while crews are shown; otherwise the button is VISIBLE or GONE according to
     * isShowCrewsButtonVisible.
     */
    @Override
    public void updateShowCrewsButton() {
        if (showCrewsButton != null && !isCrewsShown()) {
            showCrewsButton.setVisibility(isShowCrewsButtonVisible() ? 0 : 8);
        }
    }

    @Override
    protected void onNetworkLost() {
        if (!isNoConnectionViewShown()) {
            showNoConnectionView();
        }
    }

    @Override
    public void onMenuCloseRequested() {
        closeMenu();
    }

    /**
     * A last location with both coordinates non-zero moves the map at once; otherwise a new
     * location is requested through the location-button callback.
     */
    @Override
    public void onMyLocationRequested() {
        Location location = LocationProvider.getInstance().getLastLocation();
        if (location != null && location.getLongitude() != 0.0 && location.getLatitude() != 0.0) {
            if (mapView != null) {
                GeoPoint2 point = new GeoPoint2(location.getLatitude(), location.getLongitude());
                mapView.moveTo(point, true);
            }
        } else {
            requestLocation(createLocationButtonCallback(), true);
        }
    }

    /**
     * Saves stops, makes dragging pick the arrival, puts the pin on point 1 and resets the menu's
     * address views.
     */
    @Override
    public void onArrivalReset() {
        OrderManager.getInstance().saveStopAddresses();
        MapViewBase map = mapView;
        if (map != null) {
            map.setAddressTypeToSelectByMoving(SavedAddressType.ARRIVAL);
            mapView.refresh();
        }
        PinView view = pinView;
        if (view != null) {
            view.setPoint(1);
        }
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.resetAddressesView();
        }
    }

    /**
     * The pin time is reset when crews exist. On the main screen or during address selection the
     * menu moves to the bottom and the buttons scale out once per drag, and any pending restore is
     * dropped. A lowered pin is raised.
     */
    public void hideMenuForMapMove() {
        List<Crew> crews = CrewsProvider.getInstance().getCrews();
        if (crews != null && !crews.isEmpty()) {
            pinView.resetTime();
        }
        if (isMainScreen() || isMapAddressSelection()) {
            if (!menuHiddenByMapMove) {
                mainMenuView.moveToBottom();
                setMapButtonsVisible(false);
            }
            menuHiddenByMapMove = true;
            menuRestoreHandler.removeCallbacks(menuRestoreRunnable);
        }
        if (!pinView.isRaised()) {
            pinView.raise(true);
        }
    }

    /**
     * When order history closes, onOrdersHistoryClosed restores the menu, raises the pin and
     * schedules company detection.
     */
    protected OrdersHistoryActivity.CloseCallback createOrdersHistoryListener() {
        MainActivity activity = this;
        return () -> activity.onOrdersHistoryClosed();
    }

    @Override
    protected void onNetworkRestored() {
        if (isNoConnectionViewShown()) {
            hideNoConnectionView();
        }
    }

    /**
     * Shows the JaldaTo options panel in the menu.
     */
    public void openJaldaToOptions() {
        mainMenuView.setDisplayingType(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
        mainMenuView.refresh();
    }

    @Override
    public void onExitRequested() {
        logoutAndRestart();
    }

    @Override
    public void onRouteChanged() {
        MapViewBase map = mapView;
        if (map != null) {
            map.refresh();
        }
        onRouteUpdated();
    }

    public void retryJaldaTo() {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.refreshCrewGroups();
        }
    }

    /**
     * When auth is needed, the auth screen opens and the menu goes to nothing-selected. An invoice
     * request sends the menu's amount to the client's email only when the map exists, client info
     * is loaded and the amount is positive; otherwise it does nothing. Any other result opens the
     * payment options.
     */
    @Override
    public void onFundsFillingResult(boolean invoiceRequested, boolean authRequired) {
        MainMenuView2 menuView;
        MenuState screen;
        if (authRequired) {
            if (mainMenuView == null) {
                return;
            }
            AuthActivity.startWithMode(this, false);
            menuView = mainMenuView;
            screen = MenuState.NOTHING_SELECTED;
        } else {
            if (invoiceRequested) {
                if (mapView != null) {
                    double invoiceRequestValue = mainMenuView.getInvoiceRequestValue();
                    ClientInfo info = ClientInfoProvider.getInstance().getClientInfo();
                    if (info != null && invoiceRequestValue > 0.0) {
                        requestInvoice(new InvoiceRequest(info.getEmail(), invoiceRequestValue));
                        return;
                    }
                }
                return;
            }
            MainMenuView2 currentMenu = mainMenuView;
            if (currentMenu == null) {
                return;
            }
            menuView = mainMenuView;
            screen = MenuState.SELECTING_PAYMENT_OPTIONS;
        }
        menuView.setState(screen);
    }

    /**
     * Dragging picks the stop, and the map shows it when the stored stop is valid. The location
     * and crews buttons are GONE, and the pin goes to point 2.
     */
    @Override
    public void onStopSelected() {
        MapViewBase map = mapView;
        if (map != null) {
            SavedAddressType type = SavedAddressType.ARRIVAL;
            map.setAddressTypeToSelectByMoving(type);
            mapView.refresh();
            int stopIndex = OrderManager.getInstance().getStopIndex();
            RideStatus stop = OrderManager.getInstance().getActiveOrderInfo().getPoint(stopIndex);
            if (stop != null && stop.isValid()) {
                mapView.showAddress(type);
            }
        }
        ViewGroup group = currentLocationButtonLayout;
        if (group != null) {
            group.setVisibility(8);
        }
        View view = showCrewsButton;
        if (view != null) {
            view.setVisibility(8);
        }
        PinView pin = pinView;
        if (pin != null) {
            pin.setPoint(2);
        }
        redrawMap();
    }

    public void onCompanyChangeDeclined() {
        companyChangeDialogShown = false;
    }

    @Override
    public void onGeocodingCancelled() {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setLocationLoading(false);
        }
    }

    /**
     * Replays the same event as ACTION_DOWN then ACTION_UP to the map so it sees a full tap.
     */
    @Override
    public void onMapTap(MotionEvent event) {
        event.setAction(0);
        dispatchMapTouch(event);
        event.setAction(1);
        dispatchMapTouch(event);
    }

    /**
     * Restarts with the departure serialized to JSON by Gson; the flag clears even when there is
     * no departure.
     */
    public void onCompanyChangeAccepted() {
        RideStatus departure = OrderManager.getInstance().getDepartureAddressValue();
        if (departure != null) {
            restartWithDepartureAddress(new Gson().toJson(departure));
        }
        companyChangeDialogShown = false;
    }

    @Override
    public void showMessage(int messageRes) {
        showSnackbarById(rootLayout, messageRes, false);
    }

    /**
     * Without an email the "no mail" result opens; otherwise only positive amounts request an
     * invoice.
     */
    @Override
    public void onInvoiceRequested(double amount) {
        if (!hasClientEmail()) {
            InvoiceResultDialog.Result result = InvoiceResultDialog.Result.NO_MAIL_ERROR;
            InvoiceResultDialog dialog = new InvoiceResultDialog(result);
            dialog.setListener(this);
            dialog.showDialog(getSupportFragmentManager(), null, this);
            return;
        }
        ClientInfo info = ClientInfoProvider.getInstance().getClientInfo();
        if (info != null && amount > 0.0) {
            requestInvoice(new InvoiceRequest(info.getEmail(), amount));
        }
    }

    /**
     * For an arrival, a stop index of -1 means the last address. An index before the last address
     * means a stop: with 4 addresses, index 1 gives stop selection and -1 gives arrival selection.
     * Then the finish button shows, crews reload in pre-screen markers, the map buttons scale out,
     * the pin is raised without time, and the crews button fades out.
     */
    @Override
    public void onSelectAddressOnMap() {
        SavedAddressType type = SavedAddressesProvider.getInstance().getSelectedAddressType();
        OrderManager orderManager = OrderManager.getInstance();
        if (type != null) {
            switch (type) {
                case DEPARTURE:
                    showDepartureSelectionState();
                    break;
                case ARRIVAL:
                    if ((orderManager.getStopIndex() != -1 ? orderManager.getStopIndex()
                            : orderManager.getActiveOrderInfo().getAddresses().size() - 1)
                            < orderManager.getActiveOrderInfo().getAddresses().size() - 1) {
                        showStopSelectionState();
                        break;
                    }
                    showArrivalSelectionState();
                    break;
                default:
                    break;
            }
        }
        PropertyAnimation.animateVisibility(geocodingFinishButton, true, null);
        if (mapView != null) {
            CrewTypesProvider.getInstance().setNeedToReloadCrews(true);
            mapView.setMarkersDisplayingType(MapScreen.PRE_SCREEN_CREWS);
            mapView.refresh();
        }
        hideMapButtons();
        PinView view = pinView;
        if (view != null) {
            view.setNeedToShowTimeInPin(false);
            pinView.raise(false);
            PropertyAnimation.animateVisibility(pinView, true, null);
        }
        PropertyAnimation.cancel(currentLocationButtonLayout);
        PropertyAnimation.animateVisibility(currentLocationButtonLayout, true, null);
        if (isCrewsOnMapEnabled() && showCrewsButton.getVisibility() == 0) {
            PropertyAnimation.animateVisibility(showCrewsButton, false, null);
        }
    }

    /**
     * Each move during address selection pushes the pin's geocode finish 500 ms further out.
     */
    @Override
    public void onMapMoved() {
        if (isMapAddressSelection()) {
            cancelGeocodeDelay();
            geocodeHandler = new Handler();
            MainActivity activity = this;
            Runnable runnable = geocodeRunnable = () -> activity.onGeocodeDelayPassed();
            geocodeHandler.postDelayed(runnable, 500L);
        }
    }

    /**
     * Re-subscribes so the new event list loads.
     */
    @Override
    public void onRoadEventsChanged() {
        disposeRoadEvents();
        subscribeToRoadEvents();
    }

    @Override
    public void onMenuShown() {
        super.onMenuShown();
    }

    /**
     * Ignores padding of 0 or less.
     */
    @Override
    public void setMapBottomPadding(int padding) {
        MapViewBase map = mapView;
        if (map != null && padding > 0) {
            map.setBottomPadding(padding);
            mapView.refresh();
        }
    }

    /**
     * Only while the screen is active: the location button turns back on, and in bus mode the map
     * is asked to move to the company centre.
     */
    @Override
    protected void onLocationSearchFinished() {
        if (isScreenActive()) {
            setCurrentLocationButtonEnabled(true);
            if (CrewTypesProvider.getInstance().isBusSelected()) {
                companyCenterSubject.onNext(Boolean.TRUE);
            }
        }
    }

    /**
     * Posted so the keyboard hides after the current event finishes.
     */
    @Override
    public void onKeyboardHideRequested() {
        MainActivity activity = this;
        new Handler().post(() -> activity.hideMenuKeyboard());
    }

    /**
     * Removes the pending geocode finish and forgets the handler; touch-down and onDestroy rely on
     * this.
     */
    public void cancelGeocodeDelay() {
        Handler handler = this.geocodeHandler;
        if (handler != null) {
            Runnable runnable = geocodeRunnable;
            if (runnable != null) {
                handler.removeCallbacks(runnable);
                this.geocodeHandler = null;
                geocodeRunnable = null;
            }
        }
    }

    @Override
    public void openAddCard(String source) {
        AddCardActivity.start(this, source);
    }

    /**
     * Only buttons that are currently VISIBLE are scaled; GONE or INVISIBLE ones stay as they are.
     */
    public void setMapButtonsVisible(boolean visible) {
        if (currentLocationButtonLayout.getVisibility() == 0) {
            animateButton(currentLocationButtonLayout, visible);
        }
        if (menuButton.getVisibility() == 0) {
            animateButton(menuButton, visible);
        }
        if (ordersButton.getVisibility() == 0) {
            animateButton(ordersButton, visible);
        }
        if (showCrewsButton.getVisibility() == 0) {
            animateButton(showCrewsButton, visible);
        }
    }

    /**
     * A new order session starts and confirm turns off. Authorization is checked on the main
     * thread, since it may open the auth screen, and the rest runs on the io scheduler: order
     * settings, crews, zone info, cost. Success confirms the order and errors go to
     * onOrderPreparationError. An empty completion, when authorization fails, turns confirm back
     * on.
     */
    @Override
    public void onCreateOrderClick() {
        orderSession = createOrderSession();
        mainMenuView.setConfirmEnabled(false);
        MainActivity activity = this;
        Disposable disposable = AuthProvider.getInstance().checkAuthorization().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).filter(checked -> activity.checkClientAuthorized(checked))
                .observeOn(Schedulers.io()).flatMap(authorized -> loadOrderSettings(authorized))
                .flatMap(settingsLoaded -> loadCrewsForOrder(settingsLoaded))
                .flatMap(crews -> activity.onCrewsLoadedForOrder(crews)).flatMap(info -> activity.onZoneInfoLoaded(info))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> activity.onOrderPrepared(info), error -> activity.onOrderPreparationError(error), () -> {
                    if (activity.mainMenuView != null) {
                        activity.mainMenuView.setConfirmEnabled(true);
                    }
                });
        disposables.add(disposable);
    }

    /**
     * Dragging picks the arrival, and the map shows it when the destination is valid. The location
     * and crews buttons are GONE, and the pin goes to point 1.
     */
    @Override
    public void onArrivalSelected() {
        MapViewBase map = mapView;
        if (map != null) {
            SavedAddressType type = SavedAddressType.ARRIVAL;
            map.setAddressTypeToSelectByMoving(type);
            mapView.refresh();
            RideStatus arrival = OrderManager.getInstance().getDestinationAddress();
            if (arrival != null && arrival.isValid()) {
                mapView.showAddress(type);
            }
        }
        ViewGroup group = currentLocationButtonLayout;
        if (group != null) {
            group.setVisibility(8);
        }
        View view = showCrewsButton;
        if (view != null) {
            view.setVisibility(8);
        }
        PinView pin = pinView;
        if (pin != null) {
            pin.setPoint(1);
        }
        redrawMap();
    }

    @Override
    public void onRetryCreateOrder() {
        onCreateOrderClick();
    }

    /**
     * Dragging picks the departure, and the map shows it when valid. The buttons are GONE and the
     * pin goes to point 0; a lowered pin is raised 500 ms later.
     */
    @Override
    public void onDepartureSelected() {
        MapViewBase map = mapView;
        if (map != null) {
            SavedAddressType type = SavedAddressType.DEPARTURE;
            map.setAddressTypeToSelectByMoving(type);
            mapView.refresh();
            RideStatus departure = OrderManager.getInstance().getDepartureAddressValue();
            if (departure != null && departure.isValid()) {
                mapView.showAddress(type);
            }
        }
        ViewGroup group = currentLocationButtonLayout;
        if (group != null) {
            group.setVisibility(8);
        }
        View view = showCrewsButton;
        if (view != null) {
            view.setVisibility(8);
        }
        PinView pin = pinView;
        if (pin != null) {
            pin.setPoint(0);
        }
        redrawMap();
        MainActivity activity = this;
        new Handler().postDelayed(() -> activity.raisePinIfLowered(), 500L);
    }

    @Override
    protected void onChildScreenClosed() {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setState(MenuState.NOTHING_SELECTED);
        }
    }

    /**
     * True when there is no menu or it is not being dragged; a pin lowering during a drag would
     * fight the gesture.
     */
    public boolean isMenuIdle() {
        MainMenuView2 menuView = mainMenuView;
        return menuView == null || !menuView.isDragStarted();
    }

    @Override
    public void onCloseApp() {
        finishApp();
    }

    @Override
    protected void onOrderDialogClosed() {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setConfirmEnabled(true);
        }
    }

    public boolean isMapAddressSelection() {
        MainMenuView2 menuView = mainMenuView;
        return menuView != null && menuView.isSelectingAddress();
    }

    @Override
    public void openFundsFilling() {
        MainActivity activity = this;
        FundsFillingActivity.start(this, () -> activity.onFundsFillingClosed());
    }

    @Override
    public void onTabsHidden(ExpandableButtonsView buttonsView) {
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (type != null && !type.isBus()) {
            int margin = (int) getResources().getDimension(R.dimen.normal_margin);
            AnimationUtils.animateTabsHide(buttonsView, currentLocationButtonLayout,
                    JaldaToProvider.getInstance().isJaldaToMode(),
                    AnimationUtils.sumHeights(AnimationUtils.measureHeight(buttonsView.getAdditionalGroup()),
                            mainMenuView.getCrewTypeViewHeight(), margin));
        }
    }

    @Override
    public void onPaymentFinished() {
        mainMenuView.setConfirmEnabled(true);
    }

    /**
     * Ignored in JaldaTo mode and without a departure. Polling stops so onPreliminaryCostLoaded
     * can restart it. Confirm turns off for authorized users until the cost arrives, and the cost
     * request is debounced by 500 ms.
     */
    @Override
    public void onRouteUpdated() {
        if (JaldaToProvider.getInstance().isJaldaToMode()) {
            return;
        }
        if (OrderManager.getInstance().getDepartureAddressValue() == null) {
            return;
        }
        Disposable costDisposable = this.preliminaryCostDisposable;
        if (costDisposable != null && !costDisposable.isDisposed()) {
            this.preliminaryCostDisposable.dispose();
            this.preliminaryCostDisposable = null;
        }
        if (AuthProvider.getInstance().isAuthorized()) {
            MainMenuView2 menuView = mainMenuView;
            if (menuView != null) {
                menuView.setConfirmEnabled(false);
            }
        }
        cancelPreliminaryCost();
        schedulePreliminaryCost();
    }

    /**
     * Loading shows and the finish button turns off until onGeocodingFinished.
     */
    @Override
    public void onGeocodingInProgress() {
        mainMenuView.setLocationLoading(true);
        geocodingFinishButton.setEnabled(false);
    }

    /**
     * With the pin enabled, a lowered pin is raised over main-screen crews and its visibility is
     * updated afterwards; otherwise only the visibility is updated.
     */
    @Override
    public void onMenuCollapsed() {
        if (OrderManager.getInstance().isPinEnabled()) {
            PinView view = pinView;
            if (view != null && !view.isRaised()) {
                setMarkersDisplayingType(MapScreen.MAIN_SCREEN_CREWS);
                MainActivity activity = this;
                pinView.raise(true, () -> activity.updatePinVisibility());
            }
        } else {
            updatePinVisibility();
        }
    }

    /**
     * Builds the store link from this package name, opens it only when something can handle it and
     * then finishes on the main looper; otherwise an error snackbar is shown if the screen is
     * active.
     */
    @Override
    public void openPlayMarket() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        Uri uri = Uri.parse(String.format("market://details?id=%s", getPackageName()));
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent);
            MainActivity activity = this;
            new Handler(Looper.getMainLooper()).post(() -> activity.finishApp());
        } else if (isScreenActive()) {
            showSnackbarById(rootLayout, R.string.play_market_not_exists_error_msg, true);
        }
    }

    /**
     * True only when a menu exists and is idle.
     */
    public boolean isMainScreen() {
        MainMenuView2 menuView = mainMenuView;
        return menuView != null && menuView.isIdleState();
    }

    @Override
    public void hideGeocodingFinishButton() {
        geocodingFinishButton.setVisibility(8);
    }

    @Override
    public void onAddressSearchResult(SearchPlace result) {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.showAddressSearchResult(result);
        }
    }

    @Override
    public void openFamily() {
        FamilyActivity.start(this, this::onChildScreenClosed);
    }

    /**
     * Switches the menu to the auction view.
     */
    @Override
    protected void showAuction() {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setDisplayingType(MenuDisplayingType.AUCTION);
            mainMenuView.refresh();
        }
    }

    public boolean isCrewsShown() {
        MainMenuView2 menuView = mainMenuView;
        return menuView != null && menuView.isCrewsShown();
    }

    /**
     * Collapses the bottom sheet, then lets the menu finish its own collapse.
     */
    @Override
    protected void closeMenu() {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.collapseBottomSheet();
            mainMenuView.onCollapseRequested();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK (-1) results are handled, except that any other Google Pay (42) result
        // restores the order button and the pending flag. Request codes 421, 422 and 42 go to card-added,
        // saved-address and Google Pay handling. Code 457 is checked separately and reports a
        // family change through the boolean "change" extra.
        if (resultCode == -1) {
            if (requestCode == 421) {
                PaymentManager.getInstance().reloadCards();
                MainMenuView2 menuView = mainMenuView;
                if (menuView != null) {
                    menuView.refreshViews();
                }
            } else if (requestCode == 422) {
                handleSavedAddressResult(intent);
            } else if (requestCode == GOOGLE_PAY_REQUEST_CODE) {
                onGooglePayResult(intent);
            }
            if (requestCode == 457) {
                Bundle extras = intent.getExtras();
                if (extras != null && extras.getBoolean("change")) {
                    MainMenuView2 menuView = mainMenuView;
                    if (menuView != null) {
                        menuView.refreshViews();
                    }
                }
            }
        } else if (requestCode == GOOGLE_PAY_REQUEST_CODE) {
            MainMenuView2 menuView = mainMenuView;
            if (menuView != null) {
                menuView.setConfirmEnabled(true);
            }
            OrderManager.getInstance().setOrderPending(false);
        }
    }

    /**
     * The menu handles back first; only when it declines does handleBackPress run.
     */
    @Override
    public void onBackPressed() {
        MainMenuView2 menuView = mainMenuView;
        if ((menuView != null && menuView.handleBackPressed() ? 1 : 0) == 0) {
            handleBackPress();
        }
    }

    /**
     * Layout comes first, then a promo link in progress (with a pin check after 2 s). The map is
     * created before findViews, and the views and menu exist before anything that uses them.
     * Startup data, caches, subscriptions and Google Pay setup follow, and the wait overlay is set
     * up last.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setScreenType(MenuActivity.ScreenType.MAIN_ACTIVITY);
        setContentLayout(R.layout.activity_main);
        if (PromoCodeProvider.getInstance().isLinkProcessing()) {
            processPendingReferral();
            MainActivity activity = this;
            new Handler().postDelayed(() -> activity.checkPinAfterLaunch(), 2000L);
        }
        MapStateProvider.getInstance().setFirstLaunch(true);
        initMap();
        findViews();
        initPin();
        initMapTouchableLayer();
        initMainMenu();
        initGeocodingFinishButton();
        initMenuRestoreHandler();
        loadStartupData();
        initDisplayingType();
        cleanUpCaches();
        subscribeToMenuHeight();
        subscribeToTaxiCompanyGroup();
        initGooglePay();
        logPreScreenOpen();
        sendPendingPromoCodes();
        subscribeToCompanyCenter();
        subscribeToNewsCount();
        initWaitProgress();
    }

    /**
     * Clears every subscription, cancels each pending Handler task, releases the menu and map, and
     * clears Glide's memory cache before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        AppLogger.getInstance().debug(MainActivity.class, "onDestroy");
        disposables.clear();
        preliminaryCostDisposable = null;
        cancelPreliminaryCost();
        cancelMapMoveStart();
        cancelGeocodeDelay();
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.release();
        }
        MapViewBase map = mapView;
        if (map != null) {
            map.release();
            mapView = null;
        }
        Handler detectionHandler = this.companyDetectionHandler;
        if (detectionHandler != null) {
            Runnable runnable = this.companyDetectionRunnable;
            if (runnable != null) {
                detectionHandler.removeCallbacks(runnable);
                this.companyDetectionHandler = null;
                this.companyDetectionRunnable = null;
            }
        }
        Handler handler = crewTypeCheckHandler;
        if (handler != null) {
            Runnable runnable = crewTypeCheckRunnable;
            if (runnable != null) {
                handler.removeCallbacks(runnable);
                crewTypeCheckHandler = null;
                crewTypeCheckRunnable = null;
            }
        }
        Glide.get(this).clearMemory();
        super.onDestroy();
    }

    /**
     * Resets the menu when asked to or in JaldaTo mode, and marks a first launch. A promo link in
     * progress is handled again. A map no longer attached is rebuilt. Guides show after 1 s. A
     * pending payment request is cleared and payment methods reload.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (resetMenuOnNewIntent) {
            MainMenuView2 menuView = mainMenuView;
            if (menuView != null) {
                menuView.setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                mainMenuView.refresh();
            }
        }
        if (JaldaToProvider.getInstance().isJaldaToMode()) {
            MainMenuView2 menuView = mainMenuView;
            if (menuView != null) {
                menuView.setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                mainMenuView.refresh();
            }
        }
        MapStateProvider.getInstance().setFirstLaunch(true);
        updateMenuHeader();
        if (PromoCodeProvider.getInstance().isLinkProcessing()) {
            processPendingReferral();
            PinView view = pinView;
            if (view != null) {
                view.refresh();
            }
        }
        MapViewBase map = mapView;
        if (map != null && !map.isAttached()) {
            detachMapView();
            initMap();
        }
        ensureDisplayingType();
        updateAddressTypeToSelect();
        showGuidesDelayed();
        if (hasPendingPaymentRequest()) {
            PaymentRequestProvider.getInstance().setPaymentUrl(null);
            PaymentRequestProvider.getInstance().setPaymentOrderId(null);
            reloadPaymentMethods();
        }
    }

    /**
     * Hides the map, cancels the pending pin task, stops crews and geocoding, and marks the map
     * inactive. The menu restore is removed and the streams for crews, road events, orders count
     * and route points are dropped. After stopping location tracking and hiding the keyboard, the
     * pin is flagged for a check on resume.
     */
    @Override
    protected void onPause() {
        hideMap();
        Handler handler = this.pinHandler;
        if (handler != null) {
            Runnable runnable = this.pinRunnable;
            if (runnable != null) {
                handler.removeCallbacks(runnable);
                this.pinHandler = null;
                this.pinRunnable = null;
            }
        }
        MapViewBase map = mapView;
        if (map != null) {
            map.stopCrewsUpdates();
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            mapActive = false;
        }
        menuRestoreHandler.removeCallbacks(menuRestoreRunnable);
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.onPause();
        }
        disposeCrews();
        disposeAvailableCrews();
        disposeRoadEvents();
        disposeOrdersCount();
        Disposable routeDisposable = routePointsDisposable;
        if (routeDisposable != null) {
            routeDisposable.dispose();
            routePointsDisposable = null;
        }
        CrewsProvider.getInstance().stopUpdates();
        needToCheckPinOnResume = true;
        stopLocationTracking();
        MainMenuView2 currentMenu = mainMenuView;
        if (currentMenu != null) {
            hideKeyboard(currentMenu);
        }
        super.onPause();
    }

    /**
     * Tracking starts and the map is marked active. Markers follow the menu state, and the streams
     * for route points, crews, bus crews, road events and orders count start. With no last
     * location and permission granted, a location request runs. Otherwise the map moves to the
     * company centre or a new location once it is ready. Cost polling starts if none runs, and a
     * newly added card refreshes the menu once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startLocationTracking();
        mapActive = true;
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.refresh();
        }
        if (mapView != null) {
            MapViewBase map;
            MapScreen markersType;
            if (isMapAddressSelection()) {
                map = mapView;
                markersType = MapScreen.PRE_SCREEN_CREWS;
                map.setMarkersDisplayingType(markersType);
            } else if (isMainScreen()) {
                map = mapView;
                markersType = MapScreen.MAIN_SCREEN_CREWS;
                map.setMarkersDisplayingType(markersType);
            }
            subscribeToRoutePoints();
            mapView.refresh();
            CrewsProvider.getInstance().startUpdates();
            subscribeToBusCrews();
            subscribeToRoadEvents();
            subscribeToOrdersCount();
            refreshCrewsOnMap();
        }
        updatePinVisibility();
        updateCurrentLocationButtonVisibility();
        if (OrderManager.getInstance().getActiveOrderInfo().getDeparture() != null) {
            needToCheckPinOnResume = true;
        }
        checkNetworkState();
        updateOrdersButtonVisibility();
        if (!PromoCodeProvider.getInstance().isLinkProcessing() && !OrderManager.getInstance().isOrderInProgress()
                && !OrderManager.getInstance().isSelectionLocked()) {
            LocationProvider locationProvider = LocationProvider.getInstance();
            if (!hasLastLocation() && isLocationPermissionGranted() && !locationRequestInProgress) {
                locationRequestInProgress = true;
                moveToLastKnownLocationIfNeeded();
                requestCurrentLocation();
            } else {
                AppLogger.getInstance().debug(getClass(), "Initial_load", "coords exists");
                GeoPoint2 point;
                if (LocationProvider.getInstance().useCompanyCenter()) {
                    if (mapReady || isDoubleGisMap()) {
                        Company company = TaxiCompaniesProvider.getInstance().getCurrentCompany();
                        if (company != null) {
                            City.Center center = company.getCenter();
                            if (center != null && center.isValid()) {
                                point = new GeoPoint2(center.getLatitude(), center.getLongitude());
                                initialPositionSet = true;
                                locationProvider.setHasNewLocation(false);
                                moveMapToPoint(point);
                            }
                        }
                    }
                } else if (locationProvider.hasNewLocation()) {
                    Location location = locationProvider.getLastLocation();
                    if (location != null) {
                        point = new GeoPoint2(location.getLatitude(), location.getLongitude());
                        if (mapReady || isDoubleGisMap()) {
                            initialPositionSet = true;
                            locationProvider.setHasNewLocation(false);
                            moveMapToPoint(point);
                        }
                    }
                }
            }
        }
        showMapDelayed();
        logScreenView();
        if (preliminaryCostDisposable == null) {
            subscribeToPreliminaryCost(0L);
        }
        hideKeyboard(rootLayout);
        LocationProvider.getInstance().startUpdates();
        lastCrewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (mainMenuView != null && PaymentManager.getInstance().isCardAdded()) {
            mainMenuView.refreshViews();
            PaymentManager.getInstance().setCardAdded(false);
        }
    }

    /**
     * Follows departure changes, shows guides after 1 s, asks for permissions when needed and
     * handles shortcuts on API 25 and later. After restoring state and watching layout, the menu
     * views are built, the map starts with markers for the menu state, news may open, and a stored
     * referral code may be sent. The bus state is left when the selected type is not a bus and
     * allows no bundles. Crew-type changes are watched.
     */
    @Override
    protected void onStart() {
        super.onStart();
        subscribeToDepartureChanges();
        showGuidesDelayed();
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 23 && needToRequestPermissions()) {
            subscribeToPermissions();
        }
        if (sdk >= 25) {
            openShortcutAddress();
            updateShortcuts();
        }
        restoreStateOnStart();
        observeLayout();
        initMenuViews();
        MapViewBase map = mapView;
        if (map != null) {
            map.onStart();
            mapView.startUpdates();
            MapViewBase targetMap;
            MapScreen markersType;
            if (isMainScreen()) {
                targetMap = mapView;
                markersType = MapScreen.MAIN_SCREEN_CREWS;
                targetMap.setMarkersDisplayingType(markersType);
            } else if (isMapAddressSelection()) {
                targetMap = mapView;
                markersType = MapScreen.PRE_SCREEN_CREWS;
                targetMap.setMarkersDisplayingType(markersType);
            }
            if (!OrderManager.getInstance().isPinEnabled()) {
                mapView.drawRoute();
            }
            mapView.refresh();
        }
        if (NewsProvider.getInstance().hasNewNews() && GuidesProvider.getInstance().isNewsShowDate(new Date())
                && AuthProvider.getInstance().isAuthorized()) {
            NewsActivity.start(this, true, 1, -1, true);
        }
        logMainScreenMode();
        applyStoredReferralCode();
        if (mainMenuView != null) {
            CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
            if (type != null) {
                JaldaToProvider.getInstance().setBundleAllowed(type.isBundleAllowed());
            }
            if (mainMenuView.getDisplayingType() == MenuDisplayingType.BUS_SELECTED && type != null && !type.isBus()
                    && !type.isBundleAllowed()) {
                mainMenuView.setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
            }
            mainMenuView.rebuildMenu();
        }
        if (JaldaToProvider.getInstance().isJaldaToMode()) {
            pinView.raise(false);
        }
        subscribeToCrewTypeChanges();
    }

    /**
     * Pauses and stops the map and drops the departure-change stream that onStart created.
     */
    @Override
    protected void onStop() {
        MapViewBase map = mapView;
        if (map != null) {
            map.pause();
            mapView.stopUpdates();
            mapView.onStop();
        }
        Disposable disposable = this.departureChangesDisposable;
        if (disposable != null && !disposable.isDisposed()) {
            this.departureChangesDisposable.dispose();
            this.departureChangesDisposable = null;
        }
        super.onStop();
    }

    /**
     * Nothing-selected unlocks the drawer and returns; every other non-null type locks it. During
     * departure or arrival selection, a changed address flag is cleared and, unless selection is
     * locked, the pin time resets and crews restart.
     */
    @Override
    public void onDisplayingTypeChanged(MenuDisplayingType type) {
        if (type != null) {
            switch (type) {
                case SELECTING_DEPARTURE_ADDRESS:
                case SELECTING_ARRIVAL_ADDRESS:
                    {
                        boolean addressChanged = OrderManager.getInstance().getActiveOrderInfo().isAddressChanged();
                        if (pinView != null && addressChanged) {
                            OrderManager.getInstance().getActiveOrderInfo().setAddressChanged(false);
                            if (!OrderManager.getInstance().isSelectionLocked()) {
                                pinView.resetTime();
                                disposeCrews();
                                disposeAvailableCrews();
                                updateCrews();
                            }
                        }
                        break;
                    }
                case NOTHING_SELECTED:
                    unlockDrawerMenu();
                    return;
                default:
                    break;
            }
            lockDrawerMenu();
        }
    }

    /**
     * Acts only when the selected type has an offer with a non-empty URL; the file is downloaded.
     */
    @Override
    protected void openAgreement() {
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (mainMenuView != null && type != null && type.hasOffer() && type.getOfferUrl() != null
                && !type.getOfferUrl().isEmpty()) {
            String url = type.getOfferUrl();
            if (url != null && !url.isEmpty()) {
                FileUtils.download(this, url, AppLogger.getInstance());
            } else {
                showToast(R.string.download_agreement_error);
            }
        }
    }

    @Override
    public void hidePin() {
        PropertyAnimation.animateVisibility(pinView, false, null);
    }

    @Override
    public void onPaymentSettingsChanged() {
        super.onPaymentSettingsChanged();
    }

    /**
     * Sets which markers the map draws and refreshes it.
     */
    @Override
    public void setMarkersDisplayingType(MapScreen type) {
        MapViewBase map = mapView;
        if (map != null) {
            map.setMarkersDisplayingType(type);
            mapView.refresh();
        }
    }

    @Override
    public void onCardAdded() {
        super.onCardAdded();
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setState(MenuState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    @Override
    public void onMapUpdateRequested() {
        MapViewBase map = mapView;
        if (map != null) {
            map.refresh();
        }
    }

    /**
     * Restarts crews. The orders button is VISIBLE with bundles or a positive count and GONE
     * otherwise, and the crew-type snackbar check runs.
     */
    @Override
    public void onCrewsUpdateRequested() {
        disposeAvailableCrews();
        disposeCrews();
        updateCrews();
        int count = currentOrdersCount + orderBundlesCount;
        boolean hasBundles = JaldaToProvider.getInstance().hasOrderBundles();
        int visible = 0;
        if (hasBundles) {
            ordersButton.setVisibility(0);
        } else {
            ordersButton.setVisibility(count <= 0 ? 8 : visible);
        }
        checkCrewTypeChange(CrewTypesProvider.getInstance().getSelectedCrewType());
    }

    @Override
    public void openAddPaymentMethod() {
        ConstraintLayout layout = rootLayout;
        if (layout != null) {
            hideKeyboard(layout);
        }
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.openPaymentOptions();
        }
    }

    /**
     * Needs road events enabled, an authorized user and at least one event type. The touch point
     * becomes a map position for the creation dialog.
     */
    @Override
    public void onMapLongPress(MotionEvent event) {
        if (RoadEventsProvider.getInstance().isEnabled() && AuthProvider.getInstance().isAuthorized()
                && RoadEventsProvider.getInstance().getEventTypes() != null
                && RoadEventsProvider.getInstance().getEventTypes().size() > 0) {
            GeoPoint2 point = mapView.getPointFromScreen(event.getX(), event.getY());
            RoadEventCreationDialog dialog = new RoadEventCreationDialog();
            dialog.setListener(this);
            dialog.setPosition(point);
            dialog.showDialog(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    @Override
    public void openAddPhone() {
        ConstraintLayout layout = rootLayout;
        if (layout != null) {
            hideKeyboard(layout);
        }
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.setState(MenuState.ADDING_PHONE);
        }
    }

    /**
     * Scaling to 0 hides the button but keeps it VISIBLE, so setMapButtonsVisible can scale it
     * back to 1 later.
     */
    public void animateButton(View view, boolean visible) {
        ViewPropertyAnimator animator = view.animate();
        float scale;
        if (visible) {
            scale = 1.0F;
        } else {
            scale = 0.0F;
        }
        animator.scaleX(scale).scaleY(scale).setDuration(250L);
    }

    @Override
    public void onMarkersChanged() {
        MapViewBase map = mapView;
        if (map != null) {
            map.refresh();
        }
    }

    /**
     * Marks the map loaded. Unless a start position is set or selection is locked, a new location
     * moves the map once; with isYandexMap() the move waits 500 ms.
     */
    @Override
    public void onMapReady() {
        mapReady = true;
        MapStateProvider.getInstance().setMapLoaded(true);
        if (!initialPositionSet && !OrderManager.getInstance().isSelectionLocked()) {
            LocationProvider locationProvider = LocationProvider.getInstance();
            if (locationProvider.hasNewLocation()) {
                locationProvider.setHasNewLocation(false);
                Location location = locationProvider.getLastLocation();
                if (location != null) {
                    GeoPoint2 point = new GeoPoint2(location.getLatitude(), location.getLongitude());
                    initialPositionSet = true;
                    locationProvider.setHasNewLocation(false);
                    if (isYandexMap()) {
                        MainActivity activity = this;
                        new Handler().postDelayed(() -> activity.onDelayedMoveToPoint(point), 500L);
                    } else {
                        moveMapToPoint(point);
                    }
                }
            }
        }
    }

    /**
     * The map padding follows the menu. With the pin enabled, dragging picks the arrival unless
     * the menu is on departure, nothing-selected or the pre-screen. Main-screen markers, route and
     * touch come back. The location and crews buttons show when allowed, and the pin shows time at
     * point 0 or uses point 4. Crews stop in JaldaTo mode and restart otherwise, and the pin fades
     * to match the pin setting.
     */
    @Override
    public void onMainScreenShown() {
        MapViewBase map = mapView;
        if (map != null) {
            MainMenuView2 menuView = mainMenuView;
            if (menuView != null) {
                map.setBottomPadding(menuView.getChildViewsHeight());
            }
        }
        if (OrderManager.getInstance().isPinEnabled()) {
            MapViewBase targetMap;
            SavedAddressType type;
            if (mainMenuView.getDisplayingType() != MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                    && mainMenuView.getDisplayingType() != MenuDisplayingType.NOTHING_SELECTED
                    && mainMenuView.getDisplayingType() != MenuDisplayingType.PRE_SCREEN) {
                targetMap = mapView;
                if (targetMap != null) {
                    type = SavedAddressType.ARRIVAL;
                    targetMap.setAddressTypeToSelectByMoving(type);
                    mapView.showAddress(type);
                }
            } else {
                targetMap = mapView;
                if (targetMap != null) {
                    type = SavedAddressType.DEPARTURE;
                    targetMap.setAddressTypeToSelectByMoving(type);
                    mapView.showAddress(type);
                }
            }
        }
        MapViewBase currentMap = mapView;
        if (currentMap != null) {
            currentMap.setMarkersDisplayingType(MapScreen.MAIN_SCREEN_CREWS);
            mapView.drawRoute();
            mapView.refresh();
            mapTouchableLayer.setMapUserInteractionEnabled(true);
        }
        if (currentLocationButtonLayout != null && MapStateProvider.getInstance().isMapLoaded()
                && !CrewTypesProvider.getInstance().isBusSelected()) {
            PropertyAnimation.animateVisibility(currentLocationButtonLayout, true, null);
        }
        if (showCrewsButton != null && isShowCrewsButtonVisible()) {
            showCrewsButton.setVisibility(0);
        }
        if (pinView != null) {
            if (MapPreferences.getInstance().canShowTimeInPin(true)) {
                pinView.setPoint(0);
                if (JaldaToProvider.getInstance().hasOrderBundles()) {
                    pinView.stopLoading();
                }
            } else {
                pinView.setPoint(4);
            }
            pinView.refresh();
        }
        updatePinVisibility();
        if (TextUtils.isEmpty(ordersCountView.getText())) {
            updateOrdersButtonVisibility();
        }
        updateCurrentLocationButtonVisibility();
        if (JaldaToProvider.getInstance().isJaldaToMode()) {
            disposeCrews();
            disposeAvailableCrews();
        } else {
            updateCrews();
            if (isCrewsOnMapEnabled()) {
                disposeAvailableCrews();
                subscribeToAvailableCrews();
            }
        }
        if (!OrderManager.getInstance().isPinEnabled()) {
            if (pinView.getVisibility() == 0) {
                PropertyAnimation.animateVisibility(pinView, false, null);
            }
        } else if (pinView.getVisibility() != 0 && !CrewTypesProvider.getInstance().isBusSelected()) {
            PropertyAnimation.animateVisibility(pinView, true, null);
        }
    }

    @Override
    public void refreshMenu() {
        mainMenuView.refresh();
    }

    /**
     * When crews are hidden and the company may be switched, it is resolved to the listed
     * instance. A switchable company is selected directly or through the confirmation dialog, and
     * the pin point is refreshed; the current company only refreshes the pin and menu. Otherwise
     * the pin refreshes and the company waits in pendingTaxiCompany. A single hidden crew type is
     * selected, and the crew-type check runs 150 ms later.
     */
    @Override
    public void onTaxiCompanyDetected(Company detectedCompany) {
        if (!isCrewsShown() && canSwitchTaxiCompany(detectedCompany)) {
            Company company = findTaxiCompany(detectedCompany);
            Company switchable = getSwitchableTaxiCompany(company);
            if (switchable != null) {
                // Only another company's types come next: the current one's stay listed.
                CrewTypesProvider.getInstance().resetGroups();
                if (isCompanyChangeConfirmationNeeded(switchable.getName())) {
                    showCompanyChangeDialog(company);
                } else {
                    selectTaxiCompany(switchable);
                }
                MainMenuView2 menuView = mainMenuView;
                if (menuView != null) {
                    menuView.refresh();
                }
                if (!isCrewsShown()) {
                    if (!MapPreferences.getInstance().canShowTimeInPin(true)) {
                        PinView view = pinView;
                        if (view != null) {
                            view.setPoint(4);
                            pinView.refresh();
                        }
                    } else {
                        PinView view = pinView;
                        if (view != null) {
                            view.setPoint(0);
                            pinView.refresh();
                        }
                    }
                }
            } else if (isCurrentTaxiCompany(company)) {
                if (!isCrewsShown()) {
                    if (!MapPreferences.getInstance().canShowTimeInPin(true)) {
                        PinView view = pinView;
                        if (view != null) {
                            view.setPoint(4);
                            pinView.refresh();
                        }
                    } else {
                        PinView view = pinView;
                        if (view != null) {
                            view.setPoint(0);
                            pinView.refresh();
                        }
                    }
                }
                MainMenuView2 menuView = mainMenuView;
                if (menuView != null) {
                    menuView.refresh();
                }
            }
        } else {
            if (!isCrewsShown()) {
                if (!MapPreferences.getInstance().canShowTimeInPin(true)) {
                    PinView view = pinView;
                    if (view != null) {
                        view.setPoint(4);
                        pinView.refresh();
                    }
                } else {
                    PinView view = pinView;
                    if (view != null) {
                        view.setPoint(0);
                        pinView.refresh();
                    }
                }
            }
            this.pendingTaxiCompany = detectedCompany;
        }
        CrewTypesData group = CrewTypesProvider.getInstance().getData();
        if (group != null) {
            List<CrewType> types = group.getCrewTypes();
            if (types != null && types.size() == 1) {
                CrewType type = types.get(0);
                if (type != null && type.isHidden()) {
                    CrewTypesProvider.getInstance().selectHiddenCrewType();
                }
            }
        }
        Handler handler = crewTypeCheckHandler;
        if (handler != null) {
            Runnable runnable = crewTypeCheckRunnable;
            if (runnable != null) {
                handler.removeCallbacks(runnable);
                crewTypeCheckHandler = null;
                crewTypeCheckRunnable = null;
            }
        }
        crewTypeCheckHandler = new Handler();
        MainActivity activity = this;
        Runnable runnable = crewTypeCheckRunnable = () -> activity.onCrewTypeCheck();
        crewTypeCheckHandler.postDelayed(runnable, 150L);
    }

    /**
     * Confirm turns off until the bundle chain finishes or fails.
     */
    @Override
    public void onJaldaToOrderClick() {
        mainMenuView.setConfirmEnabled(false);
        MainActivity activity = this;
        checkJaldaToOrder(confirmed -> activity.onJaldaToOrderConfirmed(confirmed));
    }

    @Override
    protected void onPreOrderChanged() {
        MainMenuView2 menuView = mainMenuView;
        if (menuView != null) {
            menuView.refreshViews();
        }
    }

    /**
     * Switches the menu to arrival selection and refreshes it.
     */
    @Override
    public void showArrivalSelection() {
        mainMenuView.setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS);
        mainMenuView.refresh();
    }
}
