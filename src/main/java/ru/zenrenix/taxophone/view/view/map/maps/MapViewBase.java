/*
 * Drives a map screen. From the current screen type (markersType) it decides which markers to show
 * and where to point the camera, and it turns pin positions into geocoded addresses that it writes
 * into the order draft, a saved address or an order work copy. updateView runs showMarkersByType
 * and then moveMapByType. Each is a switch over MapScreen that reads order state from
 * OrderManager, OrdersHistoryManager, Settings2 and other singletons, then passes markers to
 * showMarkersList and points to moveMap or routeDrawRouteWithPoints, which subclasses implement.
 * Geocoding runs from pinSubject through a debounced RxJava chain to lookUpAddress and
 * onPositionGeocoded, and onViewReady wires it only when shouldUseGeocoding was set beforehand.
 * updateView does nothing until setMapInitialized has been called and the map reports ready.
 * startUpdates runs a 3-second interval that calls startRouteRefresh until stopUpdates, onStop,
 * detaching or release ends it.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.ArgbEvaluator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import addresses.Address;
import addresses.Coordinates;
import addresses.RideStatus;
import addresses.RideStatusFromPoint;

import cities.City;

import config.AppConfig;

import app.crew.Crew;

import settings.AppSettings;

import session.UserSession;

import environment.Environment;

import app.favorite.FavoriteSelectionListener;


import app.search.GeoQuery;
import app.search.SearchPlace;

import app.places.GeoRepository;

import helpers.DateFormatter;
import helpers.GeoUtils;
import utils.IdFormatUtils;

import history.OrdersHistoryManager;

import location.LocationProvider;

import logging.AppLogger;

import map_models.CrewListTab;
import geo.GeoPoint2;
import ru.zenrenix.taxophone.view.view.map.maps.InitiatingState;
import map_models.MapMarker;
import map_models.MapScreen;
import ru.zenrenix.taxophone.view.view.map.maps.RouteTrack;
import menu.SavedAddressType;

import map.MapPreferences;

import markers.AddressItem;
import markers.MapComparators;

import ordering.OrderManager;

import ordermodels.ActiveOrder;
import ordermodels.Order;
import orders.OrderWorkCopy;

import io.reactivex.Observable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrderHistoryItemDetails;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.view.MarkerIconView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.BaseViewHelper;
import ru.zenrenix.taxophone.view.view.base.TouchTracker;

import service.ServiceStatus;

import session.SessionManager;

import specialpoints.SpecialPoint;

import settings.Settings2;


import io.reactivex.functions.Function;

/**
 * Subclasses supply the provider-specific parts through the abstract methods: camera moves
 * (moveMap, moveToPointWithZoom, routeDrawRouteWithPoints, drawRoute), marker drawing
 * (showMarkersList, clearMap), map state (isMapReady, getCurrentPosition, getPinPosition) and the
 * periodic startRouteRefresh.
 */
public abstract class MapViewBase extends BaseView {
    protected static final TimeInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    /**
     * Read once, when the class is loaded, through the application singleton, so the application
     * instance must exist before MapViewBase is first used; the dimension is truncated to whole
     * pixels.
     */
    public static final int STANDARD_MAP_PADDING = (int) TaxophoneApplication.instance().getResources()
            .getDimension(R.dimen.standard_map_padding);
    public static final int LONG_MAP_PADDING = (int) TaxophoneApplication.instance().getResources()
            .getDimension(R.dimen.long_map_padding);
    /**
     * The screen type before the last setMarkersDisplayingType call; updateRippleRoute animates
     * its move to the departure only when this differs from markersType, i.e. right after a screen
     * change.
     */
    protected MapScreen previousMarkersType;
    protected boolean shouldUseCoordinatesCorrection;
    protected io.reactivex.disposables.Disposable trackAnimationDisposable;
    protected boolean shouldUseGeocoding;
    protected io.reactivex.disposables.Disposable crewAnimationDisposable;
    protected io.reactivex.disposables.Disposable routeDisposable;
    /**
     * Built by subscribeToPinPosition and subscribed to by subscribeToGeocoding; it stays null
     * until the first of these has run, and nothing is geocoded until the second has.
     */
    private Observable<RideStatus> pinPositionObservable;
    /**
     * The live subscription to pinPositionObservable; subscribeToGeocoding creates a new one only
     * when this is null or disposed, so repeated calls do not stack duplicate subscriptions.
     */
    private io.reactivex.disposables.Disposable geocodingDisposable;
    /**
     * Which crew list getAvailableCrews reads; null is read as NEAREST, and the crew screens
     * (main, pre-screen, ripple, ordered crew) reset it to null on each redraw.
     */
    private CrewListTab selectedListTab;
    /**
     * When either this flag or canGeocodeFromMapPosition is true, isPinRequired reports true
     * outside technics and history mode; applyGeocodedAddress clears both once a lookup returns an
     * address.
     */
    protected boolean canGeocodeFromCurrentPosition;
    protected boolean canGeocodeFromMapPosition;
    protected int bottomPadding;
    /**
     * isRouteFilled is true while targetIndex is non-zero and currentIndex equals it;
     * onMapTouchStarted sets both to 1 and setCanGeocodeFromMapPosition(false) sets both to 0.
     */
    protected int targetIndex;
    protected int currentIndex;
    /**
     * The four tracks are cleared together by clearRoute; crewRoute's balanced points, when
     * present, are preferred by getRouteOrDefault and stop setBalancedTrack from storing balanced
     * points on another track.
     */
    protected RouteTrack departureRoute;
    protected RouteTrack arrivalRoute;
    protected RouteTrack driverRoute;
    protected RouteTrack crewRoute;
    /**
     * The last center computed for a camera fit; the route methods assign it even when they then
     * skip the move, and it is null whenever GeoUtils.getCenter found no center.
     */
    protected LatLng centerLatLng;
    /**
     * Passed as the allPointsVisible argument of moveMap when updateDriverLocationRoute has a
     * single point to show.
     */
    protected boolean mapVisible;
    /**
     * Notified of each geocoded address accepted while displayType is FAVORITE_ADDRESS, after it
     * has been stored as the saved address under edit.
     */
    private FavoriteSelectionListener favoriteListener;
    protected MapListener listener;
    /**
     * Set by onStart and passed into each GeoQuery that lookUpAddress builds; onPositionGeocoded
     * compares the request time carried by each result with it.
     */
    protected long startTime;
    protected int animationStep;
    protected boolean isFrozen;
    protected long lastUpdateTime;
    protected boolean hasPendingLayout;
    protected Handler handler;
    protected Runnable pendingRunnable;
    protected GestureDetector gestureDetector;
    /**
     * Set once by setMapInitialized; updateView does nothing until it is true.
     */
    private boolean isStarted;
    protected MotionEvent touchEvent;
    /**
     * Filled by updateAccentColors from onViewReady: the accent color at alpha 40 or 70, and
     * accentColorFaded is that same color at alpha 0.
     */
    protected int accentColorAlpha;
    /**
     * Created in onViewReady, so it is null before the view is ready.
     */
    protected BaseViewHelper viewHelper;
    protected int accentColorFaded;
    /**
     * The order draft edited when displayType is UPDATE_ORDER; geocoded addresses go into it
     * instead of OrderManager, and the ORDER_EDIT camera move reads its selected address.
     */
    private OrderWorkCopy updatedOrderWorkCopy;
    /**
     * Filled lazily by getAnimTrackBackgroundColor; 0 means it has not been computed yet.
     */
    private int animTrackBackgroundColor;
    /**
     * The 3-second route-refresh interval; startUpdates starts one only while this is null, and
     * stopUpdates disposes it and sets it back to null.
     */
    protected io.reactivex.disposables.Disposable updateDisposable;
    protected int pinOffset;
    protected float previousZoom;
    protected boolean isAnimating;
    /**
     * Cleared by unlockInput 1500 ms after scheduleUnlock posts it; cancelPinHandler removes that
     * post without touching the flag.
     */
    protected boolean inputLocked;
    private boolean userInteracted;
    protected Handler unlockHandler;
    /**
     * The provider this view instance was built for; isCurrentMapType compares it with the
     * provider now chosen in MapPreferences.
     */
    protected MapPreferences.MapProvider mapType;
    protected Runnable unlockRunnable;
    /**
     * Chooses where onPositionGeocoded writes a result: the saved address under edit for
     * FAVORITE_ADDRESS, the work copy for UPDATE_ORDER, and the draft in OrderManager for any
     * other value.
     */
    protected DisplayType displayType;
    /**
     * Disposed and reset to null by stopCrewsUpdates, which release also calls.
     */
    protected io.reactivex.disposables.Disposable crewUpdateDisposable;
    /**
     * Which address the pin edits: ARRIVAL targets the stop at OrderManager's stop index,
     * DEPARTURE and DEPARTURE_ENTRANCE_IN_FOCUS the departure; set through
     * setAddressTypeToSelectByMoving and read by the geocoding and camera methods.
     */
    private SavedAddressType addressTypeToSelect;
    /**
     * Compared with the order's departure in updateRippleAnimation; when they differ the refresh
     * interval is stopped and refreshMapViewInternal runs before the interval is started again.
     */
    protected GeoPoint2 lastDeparturePoint;
    /**
     * The 1000 ms re-arm of readyForCallback that scheduleDelayedUpdate posts;
     * cancelDelayedUpdate2 removes it and clears both fields.
     */
    private Runnable pendingUpdateRunnable;
    private Handler pendingUpdateHandler;
    /**
     * Passed as needToResize by showOrderMarkers and showPreliminaryMarkers and cleared right
     * after, so only the first marker list shown after it is set asks for a resize.
     */
    protected boolean needsFirstRefresh;
    protected float currentZoom;
    /**
     * The current screen; both dispatch switches (showMarkersByType and moveMapByType) and most
     * predicates below read it.
     */
    protected MapScreen markersType;
    /**
     * Overrides the favorite-screen pin margin in getPinViewTopMarginPx when it is positive; zero
     * or less falls back to the dimension resource.
     */
    private int pinTopMargin;
    /**
     * Set back to true 500 ms after scheduleClearDelay is called.
     */
    protected boolean needsRedraw = true;
    protected final ArgbEvaluator colorEvaluator = new ArgbEvaluator();
    /**
     * Where the first moveMapByType call points the camera; by default a GeoPoint2 made with the
     * no-argument constructor, until setMapInitialPosition replaces it.
     */
    protected GeoPoint2 mapInitialPosition = new GeoPoint2();
    /**
     * FIRST_INITIATING until the first layout or the first moveMapByType call moves it to
     * AFTER_FIRST_INITIATING; only then do the per-screen camera fits run.
     */
    protected InitiatingState initiatingState = InitiatingState.FIRST_INITIATING;
    /**
     * While true, the fits of the main screen, the history screens, the special-transport track,
     * the crew-and-arrival pair and the preliminary route compute their center but do not move the
     * camera.
     */
    protected boolean isMoveBlocked = false;
    /**
     * One-shot switch: when false, the next accepted geocoding result skips moveMapByType and sets
     * this back to true, so the camera follows the following result again.
     */
    private boolean needToAnimateAfterGeocoding = true;
    /**
     * Pin positions to geocode, fed by geocodePoint; subscribeToPinPosition builds the lookup
     * chain on top of it.
     */
    protected io.reactivex.subjects.PublishSubject<GeoPoint2> pinSubject = io.reactivex.subjects.PublishSubject.create();
    /**
     * Marker taps; subscribeToMarkerEvents filters them with isOrderCrewMarker and forwards them
     * to onMarkerSelected.
     */
    protected io.reactivex.subjects.PublishSubject<MapMarker> markerSubject = io.reactivex.subjects.PublishSubject.create();
    /**
     * Holds the geocoding and marker-event subscriptions; pause and release clear it, which
     * disposes them but leaves the composite able to accept new subscriptions.
     */
    protected final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Cleared by clearRouteAnimations together with the animators.
     */
    protected io.reactivex.disposables.CompositeDisposable markerDisposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Animators that clearRouteAnimations cancels and removes; the copy-on-write list lets that
     * loop iterate while the list is changed elsewhere.
     */
    protected List<ValueAnimator> animators = new CopyOnWriteArrayList<>();
    /**
     * Passed as needToResize by showArrivalMarkers and then cleared; updateMarkersByTypeDeparture
     * and updateRippleAnimation set it back to true.
     */
    private boolean needToUpdateCrews = true;
    protected float minZoom = -1.0F;
    protected float maxZoom = -1.0F;
    /**
     * Gates the automatic camera moves in moveToSelectedAddress and moveToMainScreenRoute;
     * enableGeocoding sets it back to true.
     */
    protected boolean geocodingEnabled = true;
    /**
     * Throttle for marker taps: onMarkerSelected forwards one tap and clears this, and
     * scheduleDelayedUpdate sets it again 1000 ms later.
     */
    private boolean readyForCallback = true;
    protected boolean showRouteStart = true;
    protected boolean shouldAnimate = true;
    protected boolean needCheckAllPointsVisible = true;

    /** The routes the map view draws: the order's, an alternative, the waypoints, the animated one. */
    protected RouteTrack primaryRoute;
    protected RouteTrack secondaryRoute;
    protected RouteTrack tertiaryRoute;
    protected RouteTrack animRoute;
    /** Camera moves are ignored while a zoom sequence runs (false). */
    protected boolean cameraReady = true;
    protected boolean zoomAnimating;
    protected boolean zoomLocked;
    /** -1 zoom in, 1 zoom out, 0 keep: the last step a bounds fit asked for. */
    protected int zoomDirection;
    protected int lastZoomSteps;
    protected boolean pendingCenter;
    /** A track animation may start (one runs at a time). */
    protected boolean segmentsEnabled = true;
    protected boolean routeSegmentsIdle = true;
    protected boolean needsRefresh;
    /** Touch state: fingers down, one-finger panning allowed, a gesture under way. */
    protected int pointerCount;
    protected boolean singleTouchEnabled = true;
    protected boolean gestureActive;
    /** Pinch state: the span the zoom steps are measured from (-1 for a new gesture), the last step's time. */
    protected float initialSpan = -1.0F;
    protected long lastGestureTime;
    /** When the pin last reported a point. */
    protected long lastPinTime;
    protected int verticalPadding = STANDARD_MAP_PADDING;
    protected int horizontalPadding = STANDARD_MAP_PADDING;
    /** The pickup pulse grows between these radii (px). */
    protected int pulseMinRadius;
    protected int pulseMaxRadius;
    protected final android.animation.IntEvaluator pulseEvaluator = new android.animation.IntEvaluator();
    /** One-finger zoom (double tap and drag): its last scale (-1 for none) and whether it zooms now. */
    protected TouchTracker touchTracker;
    protected float lastTrackerScale = -1.0F;
    protected boolean trackerZooming;
    /** A finger is on the map / the last touch ended. */
    protected boolean isTouchStarted;
    protected boolean isTouchFinished = true;
    /** The camera stands where the last fit put it. */
    protected boolean isCameraUpToDate;
    /** Whether highlighted crews are the ones redrawn. */
    protected boolean highlightMode;
    protected boolean zoomThresholdCrossed;
    protected float lastRippleZoom;
    protected io.reactivex.disposables.Disposable cameraTrackingDisposable;
    protected io.reactivex.disposables.Disposable zoomStepDisposable;

    /**
     * Reads the pulse radii in pixels and builds the touch tracker; colors, geocoding and
     * marker-event wiring wait for onViewReady.
     */
    public MapViewBase(Context context) {
        super(context);
        pulseMinRadius = getResources().getDimensionPixelSize(R.dimen.map_pulse_min_radius);
        pulseMaxRadius = getResources().getDimensionPixelSize(R.dimen.map_pulse_max_radius);
        touchTracker = new TouchTracker(context);
    }

    /** A finger touched the map: the camera is the user's now, and its rests are the pin's until an address is found. */
    public void onMapTouchStarted() {
        setUserInteracted(true);
        // Both indexes get the same non-zero value, so isRouteFilled reads true until
        // setCanGeocodeFromMapPosition(false) zeroes them.
        currentIndex = targetIndex = 1;
    }

    protected void onZoomGestureStarted() {
        // Paired with onGestureFinished, which clears zoomAnimating again together with
        // gestureActive.
        zoomAnimating = true;
    }

    /** A gesture moved the camera: the listener hears of each step. */
    protected void onZoomGestureChanged() {
        if (listener != null) {
            listener.onMapMoved();
        }
    }

    protected void onGestureFinished() {
        gestureActive = false;
        zoomAnimating = false;
    }

    /** The current order is finished or aborted. */
    protected boolean isOrderCompleted() {
        // No current order counts as not completed; otherwise the order state is looked up in the
        // set of finished states.
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && Order.getFinishedStates().contains(order.getState());
    }

    /** The marker is the current order's crew. */
    protected boolean isOrderCrew(MapMarker marker) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // The marker id is checked for null before it is unboxed for the comparison with the
        // crew's id.
        return marker != null && marker.getId() != null && order != null && order.getCrew() != null
                && order.getCrew().getCrewId() == marker.getId();
    }

    /** Milliseconds per step of a track animation over the points (segments: the track drawn piece by piece). */
    protected long getMoveDelay(int pointCount, boolean segments) {
        // Example: 100 points take 1000 / 100 = 10 ms per step in segment mode, raised to the 16
        // ms floor, and 3000 / 100 = 30 ms otherwise; a point count of 0 is treated as 1, giving
        // 1000 or 3000 ms.
        return Math.max(16L, (segments ? 1000L : 3000L) / Math.max(1, pointCount));
    }

    /** The order's own markers (addresses, stops…), as against the crews and the road events (several under one id, told apart by place). */
    protected boolean isSpecialMarkerId(MapMarker marker) {
        // The id is checked for null first; any negative id other than ROAD_EVENT_ID passes.
        return marker != null && marker.getId() != null && marker.getId() < 0 && marker.getId() != MapMarker.ROAD_EVENT_ID;
    }

    /** Crews of other groups are drawn smaller, except on the history screens. */
    protected boolean isMarkerScalingEnabled() {
        return markersType != MapScreen.ORDERS_HISTORY && markersType != MapScreen.ORDERS_HISTORY_DETAIL;
    }

    /**
     * Posted from moveToChatPosition; moveToCityCenter, moveToMapCenter, moveToDefaultCenter and
     * moveToDeparture make the same call, moveMap with allPointsVisible false.
     */
    private void moveToLocation(GeoPoint2 point) {
        moveMap(point, false);
    }

    /**
     * Camera target for the CHAT screen, in priority order: the order's departure (when it differs
     * from the default position), the last device location, the session city's center, and the
     * default position. Each move is posted to a Handler on the current thread's looper, so it
     * runs after this call returns.
     */
    private void moveToChatPosition() {
        Location location = LocationProvider.getInstance().getLastLocation();
        City city = SessionManager.getInstance().getCity();
        GeoPoint2 defaultPosition = MapPreferences.getInstance().getDefaultPosition();
        GeoPoint2 orderDeparture = getOrderDeparture();
        if (orderDeparture != null && orderDeparture.isValid()) {
            new Handler().post(() -> moveToDeparture(orderDeparture));
            return;
        }
        // A fix with exactly 0.0 latitude or longitude is treated as no location and skipped.
        if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
            GeoPoint2 locationPoint = new GeoPoint2(location);
            new Handler().post(() -> moveToLocation(locationPoint));
            return;
        }
        // Without a session city only the default position is left, and an invalid or missing one
        // means no move at all.
        if (city == null) {
            if (defaultPosition == null || !defaultPosition.isValid()) {
                return;
            }
            new Handler().post(() -> moveToDefaultCenter(defaultPosition));
            return;
        }
        City.Center center = city.getCenter();
        if (center != null && center.isValid()) {
            GeoPoint2 cityCenter = new GeoPoint2(center.getLatitude(), center.getLongitude());
            new Handler().post(() -> moveToCityCenter(cityCenter));
            return;
        }
        // Reached when the city exists but its center is missing or invalid; the default position
        // is moved to from here.
        new Handler().post(() -> moveToMapCenter(defaultPosition));
    }

    private void moveToCityCenter(GeoPoint2 point) {
        moveMap(point, false);
    }

    /**
     * Fallback camera move for screens with no case of their own in moveMapByType. It does nothing
     * while geocoding is off, GeoRepository auto refresh is off or a lookup is active; otherwise
     * it moves with allPointsVisible true to the first of a pending map address, a restored map
     * position, the address under edit, or the device location when no departure is known yet.
     */
    private void moveToSelectedAddress() {
        if (!geocodingEnabled) {
            return;
        }
        if (!GeoRepository.getInstance().isAutoRefresh()) {
            return;
        }
        if (GeoRepository.getInstance().isActive()) {
            return;
        }
        ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrderInfo();
        Order order = OrderManager.getInstance().getCurrentOrder();
        Address orderDeparture = order != null ? order.getDeparture() : null;
        RideStatus pendingAddress = OrderManager.getInstance().getPendingMapAddress();
        SavedAddressType addressType = this.addressTypeToSelect;
        RideStatus selectedAddress;
        // ARRIVAL reads the draft's address at the stop index, and DEPARTURE reads the draft
        // departure; on the favorite screen both read the saved address under edit instead, and
        // any other type selects nothing.
        if (addressType != null && addressType.equals(SavedAddressType.ARRIVAL)) {
            int arrivalIndex = OrderManager.getInstance().getStopIndex();
            if (displayType != DisplayType.FAVORITE_ADDRESS) {
                selectedAddress = activeOrder.getAddress(arrivalIndex);
            } else {
                selectedAddress = SavedAddressesProvider.getInstance().getEditedAddress();
            }
        } else if (addressType == null || !addressType.equals(SavedAddressType.DEPARTURE)) {
            selectedAddress = null;
        } else if (displayType != DisplayType.FAVORITE_ADDRESS) {
            selectedAddress = OrderManager.getInstance().getDepartureAddressValue();
        } else {
            selectedAddress = SavedAddressesProvider.getInstance().getEditedAddress();
        }
        RideStatus mapPositionAddress;
        // The stored map-position address is honoured only after a restore; otherwise it is
        // ignored here.
        if (ServiceStatus.getInstance().isRestored()) {
            mapPositionAddress = OrderManager.getInstance().getMapPositionAddress();
        } else {
            mapPositionAddress = null;
        }
        // Each stored address is consumed: it is cleared right after the move, so later refreshes
        // do not jump back to it.
        if (pendingAddress != null && pendingAddress.isValid()) {
            moveMap(new GeoPoint2(pendingAddress), true);
            OrderManager.getInstance().setPendingMapAddress(null);
        } else if (mapPositionAddress != null && mapPositionAddress.isValid()) {
            moveMap(new GeoPoint2(mapPositionAddress), true);
            OrderManager.getInstance().setMapPositionAddress(null);
        } else if (selectedAddress != null && selectedAddress.isValid()) {
            // The flag is cleared after the move, so the selected address pulls the camera once
            // per request from OrderManager.
            if (OrderManager.getInstance().isNeedMoveToAddress()) {
                moveMap(new GeoPoint2(selectedAddress), true);
                OrderManager.getInstance().setNeedMoveToAddress(false);
            }
        } else if (LocationProvider.getInstance().getLastLocation() != null && activeOrder != null
                && activeOrder.getDeparture() == null && (order == null || orderDeparture == null)) {
            GeoPoint2 locationPoint = new GeoPoint2(LocationProvider.getInstance().getLastLocation());
            setCanGeocodeFromCurrentPosition(true);
            moveMap(locationPoint, true);
        }
    }

    private void moveToMapCenter(GeoPoint2 point) {
        moveMap(point, false);
    }

    /**
     * Camera fit for DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS. With a valid active crew it frames
     * the crew and the departure, taking the current order's departure when the draft has none.
     * Without one it frames all crews plus the draft departure when there is at most one stop
     * address, or the stop addresses plus the route points when there are more. The remaining
     * cases move to a single point.
     */
    private void updateAvailableCrewsRoute() {
        Crew selectedCrew = OrderManager.getInstance().getActiveCrew();
        List<RideStatus> routeAddresses = OrderManager.getInstance().getStopAddresses();
        GeoPoint2 point;
        if (selectedCrew != null && selectedCrew.isValid()) {
            point = new GeoPoint2(selectedCrew);
            RideStatus departure = OrderManager.getInstance().getDepartureAddressValue();
            if (departure == null) {
                Order order = OrderManager.getInstance().getCurrentOrder();
                if (order != null) {
                    Address orderDeparture = order.getDeparture();
                    if (orderDeparture != null && orderDeparture.isValid()) {
                        departure = new RideStatus(orderDeparture);
                    }
                }
            }
            // Without a valid departure, or when no center is found, control falls to the final
            // moveMap with the crew's own position.
            if (departure != null && departure.isValid()) {
                GeoPoint2[] points = {point, new GeoPoint2(departure)};
                LatLng center = GeoUtils.getCenter(points);
                centerLatLng = center;
                if (center != null) {
                    GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                    setCenterPoint(centerPoint);
                    routeDrawRouteWithPoints(centerPoint, points);
                    return;
                }
            }
        } else {
            // At most one stop address: frame the crews. Without crews or without a valid
            // departure nothing moves, because the fit below runs only when the departure is set.
            if (routeAddresses == null || routeAddresses.size() <= 1) {
                List<Crew> crews = AppSettings.getInstance().getCrews();
                if (crews != null && !crews.isEmpty()) {
                    GeoPoint2 departurePoint = null;
                    RideStatus departure = OrderManager.getInstance().getDepartureAddressValue();
                    if (departure != null && departure.isValid()) {
                        departurePoint = new GeoPoint2(departure);
                    }
                    // The departure takes the last slot: e.g. three crews and a departure give an
                    // array of four with the departure at index 3.
                    int count = crews.size() + (departurePoint != null ? 1 : 0);
                    GeoPoint2[] points = new GeoPoint2[count];
                    int size = crews.size();
                    for (int i = 0; i < size; i++) {
                        points[i] = new GeoPoint2(crews.get(i));
                    }
                    if (departurePoint != null) {
                        points[count - 1] = departurePoint;
                    }
                    if (departurePoint != null) {
                        LatLng center = GeoUtils.getCenter(points);
                        centerLatLng = center;
                        if (center != null) {
                            GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                            // The fit is posted, so it runs after this method returns and after
                            // any state changes made in the same pass.
                            new Handler().post(() -> fitRouteToPoints(centerPoint, points));
                            return;
                        }
                        // Reached only when getCenter returns null; the fit then goes through
                        // drawRoute with the default position as the center.
                        GeoPoint2 defaultPosition = MapPreferences.getInstance().getDefaultPosition();
                        new Handler().post(() -> fitTrackToPoints(defaultPosition, points));
                        return;
                    }
                }
                return;
            }
            // Two or more stop addresses: frame them together with the route points, in one array
            // sized for both.
            GeoPoint2[] routeTrack = OrderManager.getInstance().getRoutePoints();
            int trackLength;
            if (routeTrack != null) {
                trackLength = routeTrack.length;
            } else {
                trackLength = 0;
            }
            int size = routeAddresses.size();
            GeoPoint2[] points = new GeoPoint2[routeAddresses.size() + trackLength];
            for (int i = 0; i < size; i++) {
                RideStatus address = routeAddresses.get(i);
                // An invalid stop address is copied and moved onto the city center (or the stored
                // map center); if it is still invalid, or null, its slot stays null.
                if (address != null && !address.isValid()) {
                    address = new RideStatus(address);
                    setCityCenterCoordinates(address);
                }
                if (address != null && address.isValid()) {
                    points[i] = new GeoPoint2(address);
                }
            }
            if (trackLength > 0) {
                for (int i = 0; i < trackLength; i++) {
                    GeoPoint2 trackPoint = routeTrack[i];
                    // Null or invalid route points also leave their slots null, placed after the
                    // stop addresses.
                    if (trackPoint != null && trackPoint.isValid()) {
                        points[i + size] = trackPoint;
                    }
                }
            }
            LatLng center = GeoUtils.getCenter(points);
            centerLatLng = center;
            if (center != null) {
                routeDrawRouteWithPoints(new GeoPoint2(center.latitude, center.longitude), points);
                return;
            }
            // No center could be found: fall back to the draft departure, or to the default
            // position when the departure is missing or invalid.
            RideStatus departure = OrderManager.getInstance().getDepartureAddressValue();
            if (departure == null || !departure.isValid()) {
                GeoPoint2 defaultPosition = MapPreferences.getInstance().getDefaultPosition();
                if (defaultPosition != null && defaultPosition.isValid()) {
                    moveMap(defaultPosition, true);
                }
                return;
            }
            point = new GeoPoint2(departure);
        }
        // Reached with the active crew's position when no departure fit happened, or with the
        // draft departure.
        moveMap(point, true);
    }

    private void moveToDefaultCenter(GeoPoint2 point) {
        moveMap(point, false);
    }

    /**
     * Camera fit for DRIVER_LOCATION. With a current order it takes the driver position (the
     * reported location, else the crew), the device location and the departure, and frames a
     * circle around the driver whose radius is the larger of the driver-to-departure and
     * driver-to-device distances. With a zero radius it frames the departure and device instead.
     * Without an order it does the same from the selected history item, using only the departure
     * distance.
     */
    private void updateDriverLocationRoute() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        GeoPoint2 departurePoint = null;
        if (order != null) {
            Location driverLocation = order.getDriverLocation();
            Crew crew = order.getCrew();
            GeoPoint2 driverPoint;
            // A reported driver location with a zero coordinate counts as missing, and the crew's
            // stored position is used instead.
            if (driverLocation != null && driverLocation.getLatitude() != 0.0 && driverLocation.getLongitude() != 0.0) {
                driverPoint = new GeoPoint2();
                driverPoint.setLatitude(driverLocation.getLatitude());
                driverPoint.setLongitude(driverLocation.getLongitude());
            } else if (crew != null) {
                driverPoint = new GeoPoint2();
                driverPoint.setLatitude(crew.getLatitude());
                driverPoint.setLongitude(crew.getLongitude());
            } else {
                driverPoint = null;
            }
            Location currentLocation = LocationProvider.getInstance().getLastLocation();
            GeoPoint2 currentPoint;
            if (currentLocation != null) {
                currentPoint = new GeoPoint2();
                currentPoint.setLatitude(currentLocation.getLatitude());
                currentPoint.setLongitude(currentLocation.getLongitude());
            } else {
                currentPoint = null;
            }
            Address departureAddress = order.getDeparture();
            if (departureAddress != null) {
                departurePoint = new GeoPoint2();
                departurePoint.setLatitude(departureAddress.getLatitude());
                departurePoint.setLongitude(departureAddress.getLongitude());
            }
            // distanceBetween writes meters into element 0; when a pair is missing or invalid the
            // element stays 0, so that pair cannot raise the radius.
            float[] departureDistance = new float[1];
            if (driverPoint != null && driverPoint.isValid() && departurePoint != null && departurePoint.isValid()) {
                Location.distanceBetween(driverPoint.getLatitude(), driverPoint.getLongitude(),
                        departurePoint.getLatitude(), departurePoint.getLongitude(), departureDistance);
            }
            float[] currentDistance = new float[1];
            if (driverPoint != null && driverPoint.isValid() && currentPoint != null && currentPoint.isValid()) {
                Location.distanceBetween(driverPoint.getLatitude(), driverPoint.getLongitude(),
                        currentPoint.getLatitude(), currentPoint.getLongitude(), currentDistance);
            }
            // Example: a driver 800 m from the departure and 1200 m from the device gives a 1200 m
            // radius.
            double maxDistance = Math.max(departureDistance[0], currentDistance[0]);
            if (maxDistance > 0.0) {
                // Points scattered around the driver so that the camera covers the whole distance
                List<GeoPoint2> points = new ArrayList<>();
                // driverPoint is non-null here, since a positive distance is only computed for a
                // valid driver point.
                if (driverPoint.isValid()) {
                    // Twenty random points at that distance approximate the circle; the driver,
                    // not the mean of the points, is passed as the center of the fit.
                    for (int i = 0; i < 20; i++) {
                        Location pivotLocation = new Location("");
                        pivotLocation.setLatitude(driverPoint.getLatitude());
                        pivotLocation.setLongitude(driverPoint.getLongitude());
                        Location randomLocation = GeoUtils.getRandomPointAtDistance(pivotLocation, maxDistance);
                        if (randomLocation != null) {
                            points.add(new GeoPoint2(randomLocation.getLatitude(), randomLocation.getLongitude()));
                        }
                    }
                }
                if (!points.isEmpty()) {
                    GeoPoint2[] routePoints = points.toArray(new GeoPoint2[points.size()]);
                    if (driverPoint.isValid()) {
                        LatLng center = new LatLng(driverPoint.getLatitude(), driverPoint.getLongitude());
                        centerLatLng = center;
                        GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                        setCenterPoint(centerPoint);
                        routeDrawRouteWithPoints(centerPoint, routePoints);
                    }
                }
            } else {
                // Zero radius (no valid driver, or all distances zero): a single point is moved to
                // directly, and two are framed around their center.
                List<GeoPoint2> points = new ArrayList<>();
                if (departurePoint != null && departurePoint.isValid()) {
                    points.add(departurePoint);
                }
                if (currentPoint != null && currentPoint.isValid()) {
                    points.add(currentPoint);
                }
                if (!points.isEmpty()) {
                    if (points.size() == 1) {
                        GeoPoint2 onlyPoint = points.get(0);
                        if (onlyPoint != null) {
                            // mapVisible decides the allPointsVisible argument of this
                            // single-point move.
                            moveMap(onlyPoint, mapVisible);
                        }
                    } else {
                        GeoPoint2[] routePoints = points.toArray(new GeoPoint2[points.size()]);
                        LatLng center = GeoUtils.getCenter(routePoints);
                        centerLatLng = center;
                        if (center != null) {
                            GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                            setCenterPoint(centerPoint);
                            routeDrawRouteWithPoints(centerPoint, routePoints);
                        }
                    }
                }
            }
        } else {
            // History case: a driver point needs a location with non-zero coordinates and the
            // item's details; without it the radius stays 0 and nothing is framed.
            OrdersHistoryItem item = OrdersHistoryManager.getInstance().getSelectedItem();
            Location driverLocation = OrdersHistoryManager.getInstance().getDriverLocation();
            OrderHistoryItemDetails details = item != null ? item.getHistoryItemDetails() : null;
            GeoPoint2 driverPoint;
            if (driverLocation != null && driverLocation.getLatitude() != 0.0 && driverLocation.getLongitude() != 0.0
                    && details != null) {
                driverPoint = new GeoPoint2();
                driverPoint.setLatitude(driverLocation.getLatitude());
                driverPoint.setLongitude(driverLocation.getLongitude());
            } else {
                driverPoint = null;
            }
            if (item != null) {
                Address departureAddress = item.getDepartureAddress();
                if (departureAddress != null) {
                    departurePoint = new GeoPoint2();
                    departurePoint.setLatitude(departureAddress.getLatitude());
                    departurePoint.setLongitude(departureAddress.getLongitude());
                }
            }
            float[] departureDistance = new float[1];
            if (driverPoint != null && driverPoint.isValid() && departurePoint != null && departurePoint.isValid()) {
                Location.distanceBetween(driverPoint.getLatitude(), driverPoint.getLongitude(),
                        departurePoint.getLatitude(), departurePoint.getLongitude(), departureDistance);
            }
            // Only the departure distance counts here, since the device location is not consulted
            // for history items.
            double maxDistance = departureDistance[0];
            if (maxDistance > 0.0) {
                List<GeoPoint2> points = new ArrayList<>();
                if (driverPoint.isValid()) {
                    for (int i = 0; i < 20; i++) {
                        Location pivotLocation = new Location("");
                        pivotLocation.setLatitude(driverPoint.getLatitude());
                        pivotLocation.setLongitude(driverPoint.getLongitude());
                        Location randomLocation = GeoUtils.getRandomPointAtDistance(pivotLocation, maxDistance);
                        if (randomLocation != null) {
                            points.add(new GeoPoint2(randomLocation.getLatitude(), randomLocation.getLongitude()));
                        }
                    }
                }
                if (!points.isEmpty()) {
                    GeoPoint2[] routePoints = points.toArray(new GeoPoint2[points.size()]);
                    if (driverPoint.isValid()) {
                        LatLng center = new LatLng(driverPoint.getLatitude(), driverPoint.getLongitude());
                        centerLatLng = center;
                        GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                        setCenterPoint(centerPoint);
                        routeDrawRouteWithPoints(centerPoint, routePoints);
                    }
                }
            }
        }
    }

    /**
     * Posted wrapper around routeDrawRouteWithPoints; fitRouteBounds, fitRouteCenter and
     * fitOrderRoute make the same call and are posted from other fits.
     */
    private void fitRouteToPoints(GeoPoint2 center, GeoPoint2[] routePoints) {
        routeDrawRouteWithPoints(center, routePoints);
    }

    /**
     * Camera fit for MAIN_SCREEN_CREWS and for showAllPoints, behind the same three gates as
     * moveToSelectedAddress. Points come from OrderManager's route array; when that is empty and
     * the selected crew type does not hide routes, from the draft addresses of getAddresses; when
     * still empty, from a valid draft departure alone. One point is moved to, several are filtered
     * and framed unless moves are blocked.
     */
    private void moveToMainScreenRoute() {
        if (!geocodingEnabled) {
            return;
        }
        if (!GeoRepository.getInstance().isAutoRefresh()) {
            return;
        }
        if (GeoRepository.getInstance().isActive()) {
            return;
        }
        GeoPoint2[] points = OrderManager.getInstance().getRouteArray();
        CrewType crewType = UserSession.getInstance().getSelectedCrewType();
        // getAddresses returns an empty list on several screens and modes, in which case the
        // departure fallback below takes over.
        if ((crewType == null || !crewType.hidesRoute()) && (points == null || points.length == 0)) {
            List<AddressItem> addresses = getAddresses();
            if (!addresses.isEmpty()) {
                int size = addresses.size();
                points = new GeoPoint2[size];
                for (int i = 0; i < size; i++) {
                    AddressItem item = addresses.get(i);
                    // Slots for null items or addresses stay null; removeNullPointsFiltered drops
                    // them before the fit.
                    if (item != null) {
                        RideStatus address = item.address;
                        if (address != null) {
                            points[i] = new GeoPoint2(address.getLatitude(), item.address.getLongitude());
                        }
                    }
                }
            }
        }
        if (points == null || points.length == 0) {
            RideStatus departure = OrderManager.getInstance().getDepartureAddressValue();
            if (departure != null && departure.isValid()) {
                points = new GeoPoint2[]{new GeoPoint2(departure.getLatitude(), departure.getLongitude())};
            }
        }
        if (points != null) {
            // A single point goes straight to moveMap without the null and validity filtering used
            // for several points.
            if (points.length == 1) {
                moveMap(points[0], true);
            } else {
                GeoPoint2[] validPoints = removeNullPointsFiltered(points);
                LatLng center = GeoUtils.getCenter(validPoints);
                centerLatLng = center;
                if (center != null && !isMoveBlocked) {
                    GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                    setCenterPoint(centerPoint);
                    routeDrawRouteWithPoints(centerPoint, validPoints);
                }
            }
        }
    }

    /**
     * Like the fit wrappers, but through drawRoute with a mutable list built from the array.
     */
    private void fitTrackToPoints(GeoPoint2 center, GeoPoint2[] routePoints) {
        drawRoute(center, new ArrayList<>(Arrays.asList(routePoints)));
    }

    /**
     * Camera move for ORDER_EDIT to the work copy's selected address, where index -1 means the
     * departure. It does nothing without a work copy, with auto refresh off, while a lookup is
     * active, or when the chosen address is missing or invalid.
     */
    private void updateOrderEditRoute() {
        if (!GeoRepository.getInstance().isAutoRefresh()) {
            return;
        }
        if (GeoRepository.getInstance().isActive()) {
            return;
        }
        OrderWorkCopy workCopy = this.updatedOrderWorkCopy;
        if (workCopy != null) {
            int selectedIndex = workCopy.getSelectedAddressIndex();
            GeoPoint2 point;
            if (selectedIndex == -1) {
                RideStatus departure = this.updatedOrderWorkCopy.getDeparture();
                if (departure == null || !departure.isValid()) {
                    return;
                }
                point = new GeoPoint2(departure);
            } else {
                RideStatus address = this.updatedOrderWorkCopy.getAddress(selectedIndex);
                if (address == null || !address.isValid()) {
                    return;
                }
                point = new GeoPoint2(address);
            }
            moveMap(point, true);
        }
    }

    private void fitRouteBounds(GeoPoint2 center, GeoPoint2[] routePoints) {
        routeDrawRouteWithPoints(center, routePoints);
    }

    /**
     * Camera fit for ORDERED_CREW_AND_ARRIVAL_ADDRESS. With a valid crew (unless crew info is
     * hidden) and a valid arrival it frames both around their midpoint; otherwise it moves to the
     * arrival, the crew, or the city center, in that order. Nothing moves once the user has
     * touched the map.
     */
    private void moveToArrivalWithCrew() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        Address arrivalAddress = null;
        Crew crew;
        if (order != null && !OrderManager.getInstance().isCrewInfoHidden()) {
            crew = order.getCrew();
        } else {
            crew = null;
        }
        if (order != null) {
            arrivalAddress = order.getArrivalPoint();
        }
        if (crew != null && crew.isValid() && arrivalAddress != null && arrivalAddress.isValid()) {
            GeoPoint2 midpoint = GeoUtils.getMidpoint(crew.getLatitude(), crew.getLongitude(),
                    arrivalAddress.getLatitude(), arrivalAddress.getLongitude());
            GeoPoint2 midpointPoint = new GeoPoint2(midpoint);
            GeoPoint2[] points = new GeoPoint2[2];
            // The pair is ordered by latitude, the more southern point first.
            if (arrivalAddress.getLatitude() > crew.getLatitude()) {
                points[0] = new GeoPoint2(crew);
                points[1] = new GeoPoint2(arrivalAddress);
            } else {
                points[0] = new GeoPoint2(arrivalAddress);
                points[1] = new GeoPoint2(crew);
            }
            // The two-point fit also yields to isMoveBlocked; the single-point moves below check
            // only userInteracted.
            if (!userInteracted && !isMoveBlocked) {
                LatLng center = new LatLng(midpointPoint.getLatitude(), midpointPoint.getLongitude());
                centerLatLng = center;
                GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                setCenterPoint(centerPoint);
                routeDrawRouteWithPoints(centerPoint, points);
            }
        } else {
            GeoPoint2 point;
            if (arrivalAddress != null && arrivalAddress.isValid()) {
                point = new GeoPoint2(arrivalAddress);
            } else if (crew != null && crew.isValid()) {
                // The crew-only move returns at once, so it bypasses the final userInteracted
                // check below by making its own.
                GeoPoint2 crewPoint = new GeoPoint2(crew);
                if (!userInteracted) {
                    moveMap(crewPoint, true);
                }
                return;
            } else {
                // No arrival and no crew: an empty Address given the city-center coordinates, or
                // the stored map center; if neither is known its coordinates stay as the
                // constructor left them.
                Address defaultAddress = new Address();
                setCityCenterCoordinates(defaultAddress);
                point = new GeoPoint2(defaultAddress);
            }
            if (userInteracted) {
                return;
            }
            moveMap(point, true);
        }
    }

    private void fitRouteCenter(GeoPoint2 center, GeoPoint2[] routePoints) {
        routeDrawRouteWithPoints(center, routePoints);
    }

    /**
     * Camera dispatcher. In FIRST_INITIATING the first branch leaves the initial state and,
     * outside the history screens and for every provider but the second one it tests, moves to
     * mapInitialPosition; for the provider excluded by its first test, such a call does nothing,
     * and onLayout leaves the initial state later. Afterwards every call switches on markersType
     * to the per-screen fit.
     */
    private void moveMapByType() {
        if (initiatingState.equals(InitiatingState.FIRST_INITIATING)
                && MapPreferences.getInstance().getMapProvider() != MapPreferences.MapProvider.YANDEX) {
            initiatingState = InitiatingState.AFTER_FIRST_INITIATING;
            // This provider skips the initial move but still leaves FIRST_INITIATING above.
            if (MapPreferences.getInstance().getMapProvider() != MapPreferences.MapProvider.DOUBLE_GIS_VECTOR) {
                MapScreen screen = this.markersType;
                if (screen != MapScreen.ORDERS_HISTORY && screen != MapScreen.ORDERS_HISTORY_DETAIL) {
                    moveMap(mapInitialPosition, false);
                }
            }
        } else if (initiatingState.equals(InitiatingState.AFTER_FIRST_INITIATING)) {
            MapScreen screen = this.markersType;
            if (screen != null) {
                switch (screen) {
                    case MAIN_SCREEN_CREWS:
                        moveToMainScreenRoute();
                        return;
                    case RIPPLE_ANIMATION:
                        updateRippleRoute();
                        return;
                    case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
                        updateAvailableCrewsRoute();
                        return;
                    case ORDERED_CREW_AND_DEPARTURE_ADDRESS:
                        moveToDepartureWithCrew();
                        return;
                    case ORDERED_CREW_AND_ARRIVAL_ADDRESS:
                        moveToArrivalWithCrew();
                        return;
                    case WORK_ADDRESS_WITH_ASSIGNED_TECH:
                        updateWorkAddressRoute();
                        return;
                    case SPECIAL_TRANSPORT_HISTORY:
                        moveToJaldaToRoute();
                        return;
                    case ORDERS_HISTORY:
                    case ORDERS_HISTORY_DETAIL:
                        moveToOrdersHistoryRoute();
                        return;
                    case CHAT:
                        moveToChatPosition();
                        return;
                    case ORDER_EDIT:
                        updateOrderEditRoute();
                        return;
                    case DRIVER_LOCATION:
                        updateDriverLocationRoute();
                        return;
                    default:
                        break;
                }
            }
            // Reached for screens without a case above, including PRE_SCREEN_CREWS, and for a null
            // markersType.
            moveToSelectedAddress();
        }
    }

    /**
     * Camera fit for ORDERED_CREW_AND_DEPARTURE_ADDRESS. It starts from getOrderTrackPoints, which
     * reserves trailing slots for the crew and/or departure, and frames the result. Without any
     * track it frames the crew and departure around their midpoint or moves to whichever single
     * point exists, ending at the stored MapPreferences coordinates. Nothing moves after the user
     * has touched the map.
     */
    private void moveToDepartureWithCrew() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        Crew crew = null;
        Address departureAddress;
        if (order != null) {
            departureAddress = order.getDeparture();
        } else {
            departureAddress = null;
        }
        if (order != null && !OrderManager.getInstance().isCrewInfoHidden()) {
            crew = order.getCrew();
        }
        if (crew != null && crew.isValid() && departureAddress != null && departureAddress.isValid()) {
            if (!userInteracted) {
                // Two extra slots: e.g. a 5-point track gives an array of 7 whose last two entries
                // become the crew and the departure.
                GeoPoint2[] points = getOrderTrackPoints(2);
                if (points != null) {
                    GeoPoint2 crewPoint = new GeoPoint2(crew);
                    GeoPoint2 departurePoint = new GeoPoint2(departureAddress);
                    points[points.length - 2] = crewPoint;
                    points[points.length - 1] = departurePoint;
                    LatLng center = GeoUtils.getCenter(points);
                    if (center != null) {
                        GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                        LatLng mapCenter = new LatLng(centerPoint.getLatitude(), centerPoint.getLongitude());
                        centerLatLng = mapCenter;
                        GeoPoint2 mapCenterPoint = new GeoPoint2(mapCenter.latitude, mapCenter.longitude);
                        setCenterPoint(mapCenterPoint);
                        routeDrawRouteWithPoints(mapCenterPoint, points);
                    }
                } else {
                    // No track at all: the crew and departure are framed around their geographic
                    // midpoint.
                    GeoPoint2[] crewAndDeparture = {new GeoPoint2(crew), new GeoPoint2(departureAddress)};
                    GeoPoint2 midpoint = GeoUtils.getMidpoint(crew.getLatitude(), crew.getLongitude(),
                            departureAddress.getLatitude(), departureAddress.getLongitude());
                    GeoPoint2 midpointPoint = new GeoPoint2(midpoint);
                    LatLng center = new LatLng(midpointPoint.getLatitude(), midpointPoint.getLongitude());
                    centerLatLng = center;
                    GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                    setCenterPoint(centerPoint);
                    routeDrawRouteWithPoints(centerPoint, crewAndDeparture);
                }
            }
        } else {
            GeoPoint2 point;
            if (crew != null && crew.isValid()) {
                if (userInteracted) {
                    return;
                }
                // Crew without a valid departure: one extra slot for the crew after the tracks;
                // with no tracks the camera moves to the crew alone.
                GeoPoint2[] points = getOrderTrackPoints(1);
                if (points != null) {
                    GeoPoint2 crewPoint = new GeoPoint2(crew);
                    points[points.length - 1] = crewPoint;
                    LatLng center = GeoUtils.getCenter(points);
                    if (center != null) {
                        GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                        LatLng mapCenter = new LatLng(centerPoint.getLatitude(), centerPoint.getLongitude());
                        centerLatLng = mapCenter;
                        GeoPoint2 mapCenterPoint = new GeoPoint2(mapCenter.latitude, mapCenter.longitude);
                        setCenterPoint(mapCenterPoint);
                        routeDrawRouteWithPoints(mapCenterPoint, points);
                    }
                    return;
                }
                point = new GeoPoint2(crew);
            } else if (departureAddress != null && departureAddress.isValid()) {
                if (userInteracted) {
                    return;
                }
                // Departure without a valid crew: the same pattern with the departure in the
                // reserved slot.
                GeoPoint2[] points = getOrderTrackPoints(1);
                if (points != null) {
                    GeoPoint2 departurePoint = new GeoPoint2(departureAddress);
                    points[points.length - 1] = departurePoint;
                    LatLng center = GeoUtils.getCenter(points);
                    if (center != null) {
                        GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                        LatLng mapCenter = new LatLng(centerPoint.getLatitude(), centerPoint.getLongitude());
                        centerLatLng = mapCenter;
                        GeoPoint2 mapCenterPoint = new GeoPoint2(mapCenter.latitude, mapCenter.longitude);
                        setCenterPoint(mapCenterPoint);
                        routeDrawRouteWithPoints(mapCenterPoint, points);
                    }
                    return;
                }
                point = new GeoPoint2(departureAddress);
            } else {
                if (userInteracted) {
                    return;
                }
                // Neither point: the tracks alone are framed when present, with no reserved slot.
                GeoPoint2[] points = getOrderTrackPoints(0);
                if (points != null) {
                    LatLng center = GeoUtils.getCenter(points);
                    if (center != null) {
                        GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                        LatLng mapCenter = new LatLng(centerPoint.getLatitude(), centerPoint.getLongitude());
                        centerLatLng = mapCenter;
                        GeoPoint2 mapCenterPoint = new GeoPoint2(mapCenter.latitude, mapCenter.longitude);
                        setCenterPoint(mapCenterPoint);
                        routeDrawRouteWithPoints(mapCenterPoint, points);
                    }
                    return;
                }
                // No crew, departure or track: the stored MapPreferences coordinates, used without
                // a validity check.
                MapPreferences preferences = MapPreferences.getInstance();
                Location location = new Location("");
                location.setLongitude(preferences.getLongitude());
                location.setLatitude(preferences.getLatitude());
                point = new GeoPoint2(location);
            }
            moveMap(point, true);
        }
    }

    private void fitOrderRoute(GeoPoint2 center, GeoPoint2[] routePoints) {
        routeDrawRouteWithPoints(center, routePoints);
    }

    /**
     * Camera fit for the history screens: the selected item's track followed by its valid
     * departure, its non-null stops and its valid arrival. One point is moved to; several are
     * framed around their center unless moves are blocked. The track is copied into a new list, so
     * the additions do not reach the item's own list.
     */
    private void moveToOrdersHistoryRoute() {
        OrdersHistoryItem item = OrdersHistoryManager.getInstance().getSelectedItem();
        if (item == null) {
            return;
        }
        Address departureAddress = item.getDepartureAddress();
        List<Address> stopsAddress = item.getStopsAddress();
        Address arrivalAddress = item.getArrivalAddress();
        List<GeoPoint2> orderTrack = item.getOrderTrack();
        List<GeoPoint2> points = new ArrayList<>(orderTrack);
        if (departureAddress != null && departureAddress.isValid()) {
            points.add(new GeoPoint2(departureAddress.getLatitude(), departureAddress.getLongitude()));
        }
        if (!stopsAddress.isEmpty()) {
            for (Address stop : stopsAddress) {
                if (stop != null) {
                    points.add(new GeoPoint2(stop.getLatitude(), stop.getLongitude()));
                }
            }
        }
        if (arrivalAddress != null && arrivalAddress.isValid()) {
            points.add(new GeoPoint2(arrivalAddress.getLatitude(), arrivalAddress.getLongitude()));
        }
        if (points.isEmpty()) {
            return;
        }
        int size = points.size();
        GeoPoint2[] pointArray = new GeoPoint2[size];
        points.toArray(pointArray);
        if (size == 1) {
            moveMap(pointArray[0], true);
        } else {
            LatLng center = GeoUtils.getCenter(pointArray);
            centerLatLng = center;
            if (center != null && !isMoveBlocked) {
                GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                setCenterPoint(centerPoint);
                routeDrawRouteWithPoints(centerPoint, pointArray);
            }
        }
    }

    /**
     * Logs the failure and returns an address built from the point itself, for use with
     * onErrorReturn.
     */
    private static RideStatus geocodeErrorFallback(GeoPoint2 point, Throwable throwable) throws Exception {
        AppLogger.getInstance().logError(throwable);
        return new RideStatusFromPoint(point);
    }

    /**
     * Camera fit for RIPPLE_ANIMATION with a current order. The departure falls back to the
     * draft's and, if invalid, is copied onto the city center. An assigned crew that is not
     * approaching yet only moves the camera to the departure. Otherwise the order route is framed
     * when it can be shown; an approaching crew gets the approach track plus a ring around the
     * departure; with the route hidden the camera zooms to the departure or frames the order
     * addresses.
     */
    private void updateRippleRoute() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrderInfo();
        if (order != null) {
            Address departureAddress = order.getDeparture();
            if (departureAddress == null && activeOrder != null) {
                RideStatus departure = activeOrder.getDeparture();
                if (departure != null) {
                    departureAddress = new Address(departure, true);
                }
            }
            GeoPoint2[] routePoints = order.getRoutePoints();
            int crewGroupId = order.getCrewGroupId();
            CrewType crewType = UserSession.getInstance().getCrewType(crewGroupId);
            boolean routeHidden = crewType != null && crewType.hidesRoute();
            boolean crewApproaching = OrderManager.getInstance().isCrewApproaching();
            boolean crewAssigned = OrderManager.getInstance().isCrewAssigned();
            if (departureAddress != null && !departureAddress.isValid()) {
                departureAddress = new Address(departureAddress);
                setCityCenterCoordinates(departureAddress);
            }
            if (crewAssigned && !crewApproaching) {
                if (departureAddress != null && departureAddress.isValid()) {
                    moveMap(new GeoPoint2(departureAddress.getLatitude(), departureAddress.getLongitude()), true);
                }
            } else {
                Handler routeHandler;
                Runnable runnable;
                // The route fit needs a route the crew type does not hide, at least two route
                // points, isRouteSupported true and no approaching crew.
                if (!routeHidden && routePoints != null && routePoints.length > 1 && isRouteSupported()
                        && !crewApproaching) {
                    GeoPoint2[] validPoints = removeNullPointsFiltered(routePoints);
                    LatLng center = GeoUtils.getCenter(validPoints);
                    centerLatLng = center;
                    if (center == null) {
                        return;
                    }
                    GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                    setCenterPoint(centerPoint);
                    routeHandler = new Handler();
                    runnable = () -> fitRouteBounds(centerPoint, validPoints);
                } else {
                    // Either the order route is not visible or the crew is approaching; both paths
                    // return without reaching the posted fit below.
                    if (!OrderManager.getInstance().isOrderRouteVisible() || crewApproaching) {
                        if (crewApproaching) {
                            GeoPoint2[] approachTrack = order.getApproachTrack();
                            if (approachTrack != null && approachTrack.length > 1 && departureAddress != null) {
                                GeoPoint2[] validPoints = removeNullPointsFiltered(approachTrack);
                                LatLng departureLatLng = new LatLng(departureAddress.getLatitude(),
                                        departureAddress.getLongitude());
                                // The radius is the distance from the departure to the crew; the
                                // four points at that radius on bearings 0, 180, 90 and 270 force
                                // the bounds to hold a circle around the departure that reaches
                                // the crew. Example: a crew 600 m away adds points 600 m north,
                                // south, east and west of the departure.
                                double radius = com.google.maps.android.SphericalUtil.computeDistanceBetween(departureLatLng, new LatLng(order.getCrew().getLatitude(),
                                        order.getCrew().getLongitude()));
                                LatLng north = com.google.maps.android.SphericalUtil.computeOffset(departureLatLng, radius, 0.0);
                                LatLng south = com.google.maps.android.SphericalUtil.computeOffset(departureLatLng, radius, 180.0);
                                LatLng east = com.google.maps.android.SphericalUtil.computeOffset(departureLatLng, radius, 90.0);
                                LatLng west = com.google.maps.android.SphericalUtil.computeOffset(departureLatLng, radius, 270.0);
                                List<GeoPoint2> points = new ArrayList<>(Arrays.asList(validPoints));
                                points.add(new GeoPoint2(north.latitude, north.longitude));
                                points.add(new GeoPoint2(south.latitude, south.longitude));
                                points.add(new GeoPoint2(east.latitude, east.longitude));
                                points.add(new GeoPoint2(west.latitude, west.longitude));
                                GeoPoint2[] boundsPoints = new GeoPoint2[points.size()];
                                points.toArray(boundsPoints);
                                LatLng center = GeoUtils.getCenter(boundsPoints);
                                centerLatLng = center;
                                if (center != null) {
                                    GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                                    setCenterPoint(centerPoint);
                                    onRouteUpdated();
                                    // startUpdates does nothing while updateDisposable is set,
                                    // so stopping first is what lets a new timer start here.
                                    stopUpdates();
                                    startUpdates();
                                    new Handler().post(() -> fitOrderRoute(centerPoint, boundsPoints));
                                    return;
                                }
                            }
                            return;
                        }
                        if (departureAddress != null && departureAddress.isValid()) {
                            // Animated only when the screen type has just changed, so repeated
                            // refreshes on the same screen move without animation.
                            moveToPointWithZoom(new GeoPoint2(departureAddress), previousMarkersType != this.markersType);
                        }
                        return;
                    }
                    // Route visible but not usable for the fit: frame the order addresses instead;
                    // null entries stay null and are filtered out, and an empty list ends here.
                    List<Address> addresses = order.getAddresses();
                    int size = addresses.size();
                    GeoPoint2[] points = new GeoPoint2[size];
                    for (int i = 0; i < size; i++) {
                        Address address = addresses.get(i);
                        if (address != null) {
                            points[i] = new GeoPoint2(address.getLatitude(), address.getLongitude());
                        }
                    }
                    if (size <= 0) {
                        return;
                    }
                    GeoPoint2[] validPoints = removeNullPointsFiltered(points);
                    LatLng center = GeoUtils.getCenter(validPoints);
                    centerLatLng = center;
                    if (center == null) {
                        return;
                    }
                    GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                    setCenterPoint(centerPoint);
                    routeHandler = new Handler();
                    runnable = () -> fitRouteCenter(centerPoint, validPoints);
                }
                // Both fit paths post the fit and call onRouteUpdated at once, before the posted
                // fit has run.
                routeHandler.post(runnable);
                onRouteUpdated();
            }
        }
    }

    /**
     * Posted by scheduleClearDelay.
     */
    private void clearDelayFlag() {
        needsRedraw = true;
    }

    /**
     * Markers for WORK_ADDRESS_WITH_ASSIGNED_TECH: the first address of the order bundle, a crew
     * marker for each JaldaTo order whose crew is valid, and the special points when enabled. Each
     * crew is copied into a new Crew before it is checked. showMarkersList is not called when the
     * list ends up empty.
     */
    private void showWorkAddressMarkers() {
        List<MapMarker> markers = new ArrayList<>();
        Address workAddress = getWorkAddress();
        if (workAddress != null) {
            markers.add(new MapMarker(workAddress, true));
        }
        List<JaldaToOrder> specialOrders = Settings2.getInstance().getOrders();
        if (!specialOrders.isEmpty()) {
            for (JaldaToOrder specialOrder : specialOrders) {
                if (specialOrder != null) {
                    Crew crew = specialOrder.getCrew() != null ? new Crew(specialOrder.getCrew()) : null;
                    if (crew != null && crew.isValid()) {
                        MapMarker crewMarker = MapComparators.createJaldaToMarker(crew);
                        if (crewMarker != null) {
                            markers.add(crewMarker);
                        }
                    }
                }
            }
        }
        if (AppConfig.getInstance().isSpecialPointsEnabled()) {
            List<SpecialPoint> specialPoints = AppConfig.getInstance().getSpecialPoints();
            if (!specialPoints.isEmpty()) {
                List<MapMarker> specialPointMarkers = MapComparators.createSpecialPointMarkers(specialPoints);
                if (!specialPointMarkers.isEmpty()) {
                    markers.addAll(specialPointMarkers);
                }
            }
        }
        if (!markers.isEmpty()) {
            showMarkersList(markers, true);
        }
    }

    /**
     * Camera fit for SPECIAL_TRANSPORT_HISTORY from the JaldaTo order's track. A valid bundle
     * address is appended to the track before centering; when the track yields no center, the
     * address alone becomes the center. If the points are not all equal the route is framed,
     * otherwise the camera moves to the address or the center.
     */
    private void moveToJaldaToRoute() {
        Settings2 settings = Settings2.getInstance();
        JaldaToOrder specialOrder = settings.getJaldaToOrder();
        if (specialOrder != null && specialOrder.getTrack() != null) {
            OrderBundle transportInfo = settings.getOrderBundle();
            GeoPoint2[] points = specialOrder.getTrack();
            // The assignment inside the condition stores the track's center, possibly null, into
            // centerLatLng before the test.
            if ((this.centerLatLng = GeoUtils.getCenter(points)) == null) {
                if (transportInfo != null) {
                    Address address = transportInfo.getAddress();
                    if (address != null && address.isValid()) {
                        this.centerLatLng = new LatLng(address.getLatitude(), address.getLongitude());
                    }
                }
            } else if (transportInfo != null) {
                Address address = transportInfo.getAddress();
                if (address != null && address.isValid()) {
                    GeoPoint2 addressPoint = new GeoPoint2(address.getLatitude(), address.getLongitude());
                    // Example: a 12-point track plus the address gives 13 points, the address
                    // last.
                    int count = points.length + 1;
                    GeoPoint2[] allPoints = new GeoPoint2[count];
                    if (points.length > 0) {
                        System.arraycopy(points, 0, allPoints, 0, points.length);
                    }
                    allPoints[count - 1] = addressPoint;
                    this.centerLatLng = GeoUtils.getCenter(allPoints);
                    points = allPoints;
                }
            }
            LatLng center = this.centerLatLng;
            if (center != null && !isMoveBlocked) {
                GeoPoint2 centerPoint = new GeoPoint2(center.latitude, center.longitude);
                setCenterPoint(centerPoint);
                if (hasDistinctPoints(points)) {
                    routeDrawRouteWithPoints(centerPoint, points);
                } else {
                    if (transportInfo != null) {
                        Address address = transportInfo.getAddress();
                        if (address != null && address.isValid()) {
                            moveMap(new GeoPoint2(address.getLatitude(), address.getLongitude()), true);
                            return;
                        }
                    }
                    moveMap(centerPoint, true);
                }
            }
        }
    }

    /**
     * Runs 1000 ms after a forwarded marker tap; cancelDelayedUpdate2 then removes the stored post
     * and sets the flag true again.
     */
    private void clearDelayFlag2() {
        readyForCallback = true;
        cancelDelayedUpdate2();
    }

    /**
     * Camera move for WORK_ADDRESS_WITH_ASSIGNED_TECH: to the JaldaTo order's crew when it is
     * valid, otherwise to a valid bundle address; without a JaldaTo order, to the bundle's first
     * address, which is not checked for validity.
     */
    private void updateWorkAddressRoute() {
        JaldaToOrder specialOrder = Settings2.getInstance().getJaldaToOrder();
        GeoPoint2 point;
        if (specialOrder != null) {
            Crew crew = specialOrder.getCrew() != null ? new Crew(specialOrder.getCrew()) : null;
            Address workAddress = getWorkAddress();
            if (crew == null || !crew.isValid()) {
                if (workAddress != null && workAddress.isValid()) {
                    moveMap(new GeoPoint2(workAddress), true);
                }
                return;
            }
            point = new GeoPoint2(crew);
        } else {
            OrderBundle bundle = Settings2.getInstance().getOrderBundle();
            if (bundle == null) {
                return;
            }
            List<Address> addresses = bundle.getAddresses();
            if (addresses == null || addresses.isEmpty()) {
                return;
            }
            Address workAddress = addresses.get(0);
            point = new GeoPoint2(workAddress);
        }
        moveMap(point, true);
    }

    /**
     * Each tick of the startUpdates interval asks the subclass for a route refresh; the tick count
     * itself is ignored.
     */
    private void onTimerTick(Long tick) throws Exception {
        startRouteRefresh();
    }

    /**
     * Keeps the non-null valid points in their order; returns an empty array, never null, when
     * none remain or the input is null.
     */
    private GeoPoint2[] removeNullPointsFiltered(GeoPoint2[] points) {
        if (points != null) {
            List<GeoPoint2> validPoints = new ArrayList<>();
            for (GeoPoint2 point : points) {
                if (point != null && point.isValid()) {
                    validPoints.add(point);
                }
            }
            if (!validPoints.isEmpty()) {
                return validPoints.toArray(new GeoPoint2[validPoints.size()]);
            }
        }
        return new GeoPoint2[0];
    }

    private void onPositionGeocoded(RideStatus address) throws Exception {
        // A result is applied only when its request time equals startTime, which onStart sets.
        // Any other result leaves the order untouched: it only clears the pending map position
        // address, ends the in-progress flag and allows geocoding from the map position again.
        if (startTime != address.getRequestTime()) {
            OrderManager.getInstance().setMapPositionAddress(null);
            GeoRepository.getInstance().setActive(false);
            setCanGeocodeFromMapPosition(true);
            return;
        }
        DisplayType type = this.displayType;
        // Favorite screen: the address is tagged as coming from the map and stored as the saved
        // address under edit before the listener hears of it.
        if (type == DisplayType.FAVORITE_ADDRESS) {
            address.setSource("map");
            SavedAddressesProvider.getInstance().setEditedAddress(address);
            FavoriteSelectionListener favoriteSelectionListener = this.favoriteListener;
            if (favoriteSelectionListener != null) {
                favoriteSelectionListener.onSelected(address);
            }
        } else if (type == DisplayType.UPDATE_ORDER) {
            // Order edit: an arrival goes into the work copy's selected slot (skipped at index
            // -1); both departure types replace its departure; without a work copy nothing is
            // stored.
            if (updatedOrderWorkCopy != null) {
                if (addressTypeToSelect.equals(SavedAddressType.ARRIVAL)) {
                    int index = updatedOrderWorkCopy.getSelectedAddressIndex();
                    if (index != -1) {
                        updatedOrderWorkCopy.setAddress(address, index);
                    }
                } else if (addressTypeToSelect.equals(SavedAddressType.DEPARTURE)
                        || addressTypeToSelect.equals(SavedAddressType.DEPARTURE_ENTRANCE_IN_FOCUS)) {
                    updatedOrderWorkCopy.setDeparture(address);
                }
            }
        } else {
            // Order creation: an arrival fills the stop at OrderManager's stop index, or the
            // destination when the index is -1; the departure types set the departure.
            OrderManager.getInstance().setMapPositionAddress(null);
            if (addressTypeToSelect.equals(SavedAddressType.ARRIVAL)) {
                int arrivalIndex = OrderManager.getInstance().getStopIndex();
                if (arrivalIndex != -1) {
                    OrderManager.getInstance().getActiveOrderInfo().setStop(arrivalIndex, address);
                } else {
                    OrderManager.getInstance().getActiveOrderInfo().setDestination(address);
                }
            } else if (addressTypeToSelect.equals(SavedAddressType.DEPARTURE)
                    || addressTypeToSelect.equals(SavedAddressType.DEPARTURE_ENTRANCE_IN_FOCUS)) {
                OrderManager.getInstance().setDepartureAddress(address);
                if (listener != null) {
                    // onDepartureChanged is sent only when the point lies in one of the session's
                    // cities, as found by LocationProvider.findCity.
                    City city = LocationProvider.getInstance().findCity(address.getLatitude(), address.getLongitude(), SessionManager.getInstance().getCities(true));
                    if (city != null) {
                        listener.onDepartureChanged();
                    }
                }
            }
        }
        // GeoRepository's active flag is cleared here only when a listener exists; the finished
        // and route-changed calls follow in that order.
        if (listener != null) {
            GeoRepository.getInstance().setActive(false);
            listener.onGeocodingFinished();
            listener.onRouteChanged();
        }
        if (needToAnimateAfterGeocoding) {
            // The camera follows the new address by re-running the current screen's fit.
            moveMapByType();
        } else {
            needToAnimateAfterGeocoding = true;
        }
    }

    /**
     * Error path of the geocoding subscription: logs and clears GeoRepository's active flag, so
     * the camera moves that wait for it can run again.
     */
    private static void onGeocodeError(Throwable error) throws Exception {
        AppLogger.getInstance().logError(error);
        GeoRepository.getInstance().setActive(false);
    }

    /**
     * Binds the fallback point into an RxJava Function for onErrorReturn.
     */
    private Function<Throwable, RideStatus> geocodeErrorHandler(GeoPoint2 point) {
        return error -> geocodeErrorFallback(point, error);
    }

    /**
     * Returns (average, longest) in whole meters over the segments between consecutive points,
     * skipping pairs with a null or invalid end. Example: segments of 100, 100, 100 and 500 m give
     * (200, 500). Fewer than two points, or a total of zero, give (0, 0).
     */
    private Pair<Integer, Integer> calculateRouteDistances(GeoPoint2[] points) {
        Integer zero = 0;
        if (points != null && points.length > 1) {
            List<Integer> distances = new ArrayList<>(points.length);
            long totalDistance = 0L;
            int maxDistance = 0;
            for (int i = 0; i < points.length; i++) {
                int next = i + 1;
                if (next < points.length) {
                    GeoPoint2 point = points[i];
                    GeoPoint2 nextPoint = points[next];
                    if (point != null && point.isValid() && nextPoint != null && nextPoint.isValid()) {
                        // Each segment length is truncated to whole meters before it is summed and
                        // compared.
                        int distance = (int) com.google.maps.android.SphericalUtil.computeDistanceBetween(new LatLng(point.getLatitude(), point.getLongitude()),
                                new LatLng(nextPoint.getLatitude(), nextPoint.getLongitude()));
                        distances.add(distance);
                        totalDistance += (long) distance;
                        if (distance > maxDistance) {
                            maxDistance = distance;
                        }
                    }
                }
            }
            if (totalDistance > 0.0 && !distances.isEmpty()) {
                // Integer division: segments of 100 and 101 m give an average of 100.
                return Pair.create((int) (totalDistance / distances.size()), maxDistance);
            }
        }
        return Pair.create(zero, zero);
    }

    /**
     * The point the camera should prefer: the map's current position, unless a draft exists and
     * addressTypeToSelect names one of its addresses. ARRIVAL gives the draft's address at the
     * stop index (without a validity check) or the current position; the departure types give a
     * valid draft departure or null; other types give the current position.
     */
    private LatLng getCurrentLatLng(boolean useCurrentPosition) {
        if (useCurrentPosition) {
            GeoPoint2 currentPosition = getCurrentPosition();
            return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
        }
        // While a lookup runs, the current position wins regardless of the selected address type.
        if (GeoRepository.getInstance().isActive()) {
            GeoPoint2 currentPosition = getCurrentPosition();
            return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
        }
        ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrderInfo();
        if (activeOrder == null) {
            GeoPoint2 currentPosition = getCurrentPosition();
            return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
        }
        if (addressTypeToSelect != null) {
            ActiveOrder currentActiveOrder = OrderManager.getInstance().getActiveOrderInfo();
            switch (addressTypeToSelect) {
                case ARRIVAL: {
                    RideStatus arrival = currentActiveOrder.getAddress(OrderManager.getInstance().getStopIndex());
                    if (arrival != null) {
                        return new LatLng(arrival.getLatitude(), arrival.getLongitude());
                    }
                    GeoPoint2 currentPosition = getCurrentPosition();
                    return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
                }
                case NONE: {
                    GeoPoint2 currentPosition = getCurrentPosition();
                    return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
                }
                case DEPARTURE_ENTRANCE_IN_FOCUS:
                case DEPARTURE: {
                    RideStatus departure = activeOrder.getDeparture();
                    if (departure != null && departure.isValid()) {
                        return new LatLng(departure.getLatitude(), departure.getLongitude());
                    }
                    return null;
                }
                default:
                    break;
            }
        }
        GeoPoint2 currentPosition = getCurrentPosition();
        return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
    }

    // Splits every segment that is more than twice as long as the average distance
    private List<GeoPoint2> addIntermediatePoints(List<GeoPoint2> points, int averageDistance) {
        // Recurses until a pass adds no midpoint. Example with a 100 m average: a 450 m segment is
        // split into two of 225 m, each of those into two of about 112 m, adding three points.
        // Returns null for null or empty input or a non-positive average.
        if (points != null && !points.isEmpty() && averageDistance > 0) {
            int size = points.size();
            // Only a capacity hint for the expected growth; the list still grows beyond it as
            // needed.
            List<GeoPoint2> result = new ArrayList<>((int) (size * 1.25));
            int index = 0;
            boolean pointAdded = false;
            while (index < size) {
                GeoPoint2 point = points.get(index);
                result.add(point);
                if (++index < size) {
                    GeoPoint2 nextPoint = points.get(index);
                    if (point != null && point.isValid() && nextPoint != null && nextPoint.isValid()) {
                        LatLng from = new LatLng(point.getLatitude(), point.getLongitude());
                        LatLng to = new LatLng(nextPoint.getLatitude(), nextPoint.getLongitude());
                        // A segment of exactly twice the average is not split; the ratio must
                        // exceed 2.
                        if ((double) (int) com.google.maps.android.SphericalUtil.computeDistanceBetween(from, to) / averageDistance > 2.0) {
                            result.add(GeoUtils.getMidpoint(from.latitude, from.longitude, to.latitude, to.longitude));
                            pointAdded = true;
                        }
                    }
                }
            }
            if (pointAdded) {
                return addIntermediatePoints(result, averageDistance);
            }
            return result;
        }
        return null;
    }

    /**
     * Concatenates the order's track (when it has at least two points), its valid intermediate
     * point and its approach track (when it has at least two points), plus extraSlots trailing
     * slots that the caller fills. Returns null without an order, or when all three are absent.
     */
    private GeoPoint2[] getOrderTrackPoints(int extraSlots) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            List<GeoPoint2> points = new ArrayList<>();
            GeoPoint2[] track = order.getTrack(false);
            if (track != null && track.length > 1) {
                points.addAll(Arrays.asList(track));
            }
            GeoPoint2 intermediatePoint = order.getIntermediatePoint();
            if (intermediatePoint != null && intermediatePoint.isValid()) {
                points.add(intermediatePoint);
            }
            GeoPoint2[] approachTrack = order.getApproachTrack();
            if (approachTrack != null && approachTrack.length > 1) {
                points.addAll(Arrays.asList(approachTrack));
            }
            if (!points.isEmpty()) {
                // toArray into a longer array leaves the tail slots null; e.g. four points and two
                // slots give length 6 with the last two entries null.
                return points.toArray(new GeoPoint2[points.size() + extraSlots]);
            }
        }
        return null;
    }

    /**
     * A darker accent (brightness below 127) gets alpha 40 and a lighter one 70; both branches use
     * the same base color from resources.
     */
    private void updateAccentColors() {
        int color;
        int alpha;
        if (BitmapUtils.getBrightness(ContextCompat.getColor(getContext(), R.color.accent)) < 127) {
            color = getResources().getColor(R.color.accent);
            alpha = 40;
        } else {
            color = getResources().getColor(R.color.accent);
            alpha = 70;
        }
        accentColorAlpha = ColorUtils.setAlphaComponent(color, alpha);
        accentColorFaded = ColorUtils.setAlphaComponent(accentColorAlpha, 0);
    }

    /**
     * True when the order has a non-empty track (read with the true flag) and a non-empty approach
     * track; setBalancedTrack then leaves the crew position out.
     */
    private boolean hasBothTracks() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        boolean hasBoth = false;
        if (order != null) {
            GeoPoint2[] track = order.getTrack(true);
            GeoPoint2[] approachTrack = order.getApproachTrack();
            if (track != null && track.length > 0 && approachTrack != null && approachTrack.length > 0) {
                hasBoth = true;
            }
        }
        return hasBoth;
    }

    /**
     * Removes a pending re-arm and sets readyForCallback true immediately, so the next marker tap
     * is forwarded at once; with no stored runnable or handler only the flag changes.
     */
    private void cancelDelayedUpdate2() {
        Runnable runnable = this.pendingUpdateRunnable;
        if (runnable != null) {
            Handler updateHandler = this.pendingUpdateHandler;
            if (updateHandler != null) {
                updateHandler.removeCallbacks(runnable);
                this.pendingUpdateHandler = null;
                this.pendingUpdateRunnable = null;
            }
        }
        readyForCallback = true;
    }

    /**
     * Drops null entries but keeps invalid ones; the input array itself is returned when it is
     * null, empty or all null.
     */
    private GeoPoint2[] removeNullPoints(GeoPoint2[] points) {
        if (points != null && points.length > 0) {
            List<GeoPoint2> allPoints = new ArrayList<>(Arrays.asList(points));
            List<GeoPoint2> nonNullPoints = new ArrayList<>();
            for (GeoPoint2 point : allPoints) {
                if (point != null) {
                    nonNullPoints.add(point);
                }
            }
            if (!nonNullPoints.isEmpty()) {
                points = nonNullPoints.toArray(new GeoPoint2[nonNullPoints.size()]);
            }
        }
        return points;
    }

    /**
     * Re-arms readyForCallback after 1000 ms on the current thread's looper; the handler and
     * runnable are kept so cancelDelayedUpdate2 can remove the post.
     */
    private void scheduleDelayedUpdate() {
        pendingUpdateHandler = new Handler();
        Runnable runnable = pendingUpdateRunnable = this::clearDelayFlag2;
        pendingUpdateHandler.postDelayed(runnable, 1000L);
    }

    /**
     * Draft addresses for the main and pre screens as AddressItems: the departure with 0, the
     * intermediate stops with 2 and the destination with 1 as the second argument. The list is
     * empty on the pre-screen, while GeoRepository is enabled, when addresses are hidden, and in
     * history or technics mode.
     */
    private List<AddressItem> getAddresses() {
        List<AddressItem> addresses = new ArrayList<>();
        if (markersType == MapScreen.PRE_SCREEN_CREWS) {
            return addresses;
        }
        if (GeoRepository.getInstance().isEnabled()) {
            return addresses;
        }
        if (UserSession.getInstance().isAddressHidden()) {
            return addresses;
        }
        if (UserSession.getInstance().isHistoryMode()) {
            return addresses;
        }
        if (UserSession.getInstance().isTechnicsMode()) {
            return addresses;
        }
        OrderManager orderManager = OrderManager.getInstance();
        RideStatus departure = orderManager.getDepartureAddressValue();
        if (departure != null && departure.isValid()) {
            addresses.add(new AddressItem(departure, 0));
        }
        List<RideStatus> routeAddresses = orderManager.getActiveOrderInfo().getAddresses();
        // Stops are the entries strictly between the first and last of the draft's list: a list of
        // four yields the entries at indexes 1 and 2; null stops are skipped, invalid ones kept.
        if (routeAddresses != null && routeAddresses.size() > 2) {
            int lastIndex = routeAddresses.size() - 1;
            for (int i = 1; i < lastIndex; i++) {
                RideStatus stop = routeAddresses.get(i);
                if (stop != null) {
                    addresses.add(new AddressItem(stop, 2));
                }
            }
        }
        RideStatus arrival = orderManager.getActiveOrderInfo().getDestination();
        if (arrival != null && arrival.isValid()) {
            addresses.add(new AddressItem(arrival, 1));
        }
        return addresses;
    }

    /**
     * Crew list for the selected tab; a null tab is set to NEAREST and stays set. A tab not
     * handled here gives null.
     */
    private List<Crew> getAvailableCrews() {
        if (selectedListTab == null) {
            selectedListTab = CrewListTab.NEAREST;
        }
        List<Crew> crews = null;
        AppSettings crewProvider = AppSettings.getInstance();
        if (selectedListTab.equals(CrewListTab.NEAREST)) {
            crews = crewProvider.getNearestCrews();
        } else if (selectedListTab.equals(CrewListTab.MOST_RATED)) {
            crews = crewProvider.getMostRatedCrews();
        } else if (selectedListTab.equals(CrewListTab.FAVOURITE)) {
            crews = crewProvider.getFavouriteCrews();
        }
        return crews;
    }

    /**
     * The session city's center when it is valid, else null.
     */
    private GeoPoint2 getCityCenter() {
        City city = SessionManager.getInstance().getCity();
        if (city != null) {
            City.Center center = city.getCenter();
            if (center != null && center.isValid()) {
                return new GeoPoint2(center.getLatitude(), center.getLongitude());
            }
        }
        return null;
    }

    /**
     * Crew group of the current order, else of the selected crew type, else 0;
     * getSelectedCrewGrewType treats 0 or below as no group.
     */
    private int getCrewGroupFromOrder() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            return order.getCrewGroupId();
        }
        CrewType crewType = UserSession.getInstance().getSelectedCrewType();
        if (crewType != null) {
            return crewType.getId();
        }
        return 0;
    }

    /**
     * The stored MapPreferences coordinates, or null when either of them is exactly 0.
     */
    private GeoPoint2 getMapCenter() {
        MapPreferences preferences = MapPreferences.getInstance();
        double latitude = preferences.getLatitude();
        double longitude = preferences.getLongitude();
        if (latitude != 0.0 && longitude != 0.0) {
            return new GeoPoint2(latitude, longitude);
        }
        return null;
    }

    /**
     * The order's departure, but only when it is valid and differs from the default position; with
     * no default position to compare against the result is null.
     */
    private GeoPoint2 getOrderDeparture() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        GeoPoint2 defaultPosition = MapPreferences.getInstance().getDefaultPosition();
        if (order != null) {
            Address departure = order.getDeparture();
            if (departure != null && defaultPosition != null && departure.isValid()
                    && (departure.getLatitude() != defaultPosition.getLatitude()
                    || departure.getLongitude() != defaultPosition.getLongitude())) {
                return new GeoPoint2(departure);
            }
        }
        return null;
    }

    /**
     * The crew type of the order's group when that group is positive and known to the session,
     * else the selected crew type.
     */
    private CrewType getSelectedCrewGrewType() {
        int crewGroupFromOrder = getCrewGroupFromOrder();
        if (crewGroupFromOrder > 0) {
            CrewType orderCrewType = UserSession.getInstance().getCrewType(crewGroupFromOrder);
            if (orderCrewType != null) {
                return orderCrewType;
            }
        }
        return UserSession.getInstance().getSelectedCrewType();
    }

    /**
     * The first address of the order bundle, or null without a bundle or addresses.
     */
    private Address getWorkAddress() {
        OrderBundle bundle = Settings2.getInstance().getOrderBundle();
        if (bundle == null) {
            return null;
        }
        List<Address> addresses = bundle.getAddresses();
        if (addresses != null && !addresses.isEmpty()) {
            return addresses.get(0);
        }
        return null;
    }

    /**
     * Filter for marker taps: passes any non-null marker while one of the seven listed screens is
     * shown; the marker's own fields are not examined.
     */
    private boolean isOrderCrewMarker(MapMarker marker) {
        return marker != null && (markersType.equals(MapScreen.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS)
                || markersType.equals(MapScreen.MAIN_SCREEN_CREWS)
                || markersType.equals(MapScreen.PRE_SCREEN_CREWS)
                || markersType.equals(MapScreen.WORK_ADDRESS_WITH_ASSIGNED_TECH)
                || markersType.equals(MapScreen.RIPPLE_ANIMATION)
                || markersType.equals(MapScreen.ORDERED_CREW_AND_ARRIVAL_ADDRESS)
                || markersType.equals(MapScreen.ORDERED_CREW_AND_DEPARTURE_ADDRESS));
    }

    /**
     * Markers for RIPPLE_ANIMATION with a current order. The departure always appears; the arrival
     * and stops only before a crew is assigned and only when the original departure was valid.
     * Available crews are added in the crew-selection activity. With a crew assigned, the combined
     * track and approach track are shown as a highlighted route with the crew; otherwise the
     * order's route points.
     */
    private void showOrderMarkers() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        AppSettings crewProvider = AppSettings.getInstance();
        List<Crew> crews = null;
        Address departureAddress;
        if (order != null) {
            departureAddress = order.getDeparture();
        } else {
            departureAddress = null;
        }
        Address arrivalAddress;
        if (order != null) {
            arrivalAddress = order.getArrivalPoint();
        } else {
            arrivalAddress = null;
        }
        boolean crewAssigned = OrderManager.getInstance().isCrewAssigned();
        List<MapMarker> addressMarkers = new ArrayList<>();
        // Validity is read before the copy below, so an invalid departure still hides the arrival
        // and stops after it has been moved onto the city center.
        boolean departureValid = departureAddress != null && departureAddress.isValid();
        if (departureAddress != null) {
            if (!departureAddress.isValid()) {
                departureAddress = new Address(departureAddress);
                setCityCenterCoordinates(departureAddress);
            }
            MapMarker departureMarker = MapComparators.createAddressMarker(
                    new AddressItem(new RideStatus(departureAddress), 0));
            if (departureMarker != null) {
                addressMarkers.add(departureMarker);
            }
        }
        if (arrivalAddress != null && arrivalAddress.isValid() && !crewAssigned && departureValid) {
            MapMarker arrivalMarker = MapComparators.createAddressMarker(
                    new AddressItem(new RideStatus(arrivalAddress), 1));
            if (arrivalMarker != null) {
                addressMarkers.add(arrivalMarker);
            }
        }
        if (order != null && !crewAssigned && departureValid) {
            List<Address> orderAddresses = order.getAddresses();
            if (orderAddresses != null && orderAddresses.size() > 2) {
                int lastIndex = orderAddresses.size() - 1;
                for (int i = 1; i < lastIndex; i++) {
                    Address stop = orderAddresses.get(i);
                    if (stop != null && stop.isValid()) {
                        addressMarkers.add(MapComparators.createAddressMarker(new AddressItem(new RideStatus(stop), 2)));
                    }
                }
            }
        }
        // Crews appear only in SelectCrewActivity with crew selection enabled, filtered to the
        // order's or the selected crew group.
        if (getContext() instanceof SelectCrewActivity && AppSettings.getInstance().isCrewSelectionEnabled()) {
            int crewGroupFromOrder = getCrewGroupFromOrder();
            crews = crewProvider.filterCrews(crewProvider.getCrews(), false, crewGroupFromOrder);
        }
        List<MapMarker> crewMarkers = crews != null
                ? MapComparators.createAvailableCrewMarkers(crews) : new ArrayList<>();
        List<MapMarker> markers = new ArrayList<>();
        markers.addAll(addressMarkers);
        markers.addAll(crewMarkers);
        if (AppConfig.getInstance().isSpecialPointsEnabled()) {
            List<SpecialPoint> specialPoints = AppConfig.getInstance().getSpecialPoints();
            if (!specialPoints.isEmpty()) {
                List<MapMarker> specialPointMarkers = MapComparators.createSpecialPointMarkers(specialPoints);
                if (!specialPointMarkers.isEmpty()) {
                    markers.addAll(specialPointMarkers);
                }
            }
        }
        if (order != null) {
            if (crewAssigned) {
                GeoPoint2[] points = collectOrderPoints(order);
                if (points != null && points.length > 1) {
                    // The route is highlighted only when the created marker is a RouteTrack.
                    MapMarker routeMarker = MapComparators.createRouteMarker(points, -107);
                    if (routeMarker instanceof RouteTrack) {
                        ((RouteTrack) routeMarker).setHighlighted(true);
                    }
                    markers.add(routeMarker);
                }
                Crew assignedCrew = order.getCrew();
                if (assignedCrew != null && assignedCrew.isValid()) {
                    markers.add(MapComparators.createCrewMarker(assignedCrew, false));
                }
            } else {
                GeoPoint2[] points = order.getRoutePoints();
                if (points != null && points.length > 1) {
                    markers.add(MapComparators.createRouteMarker(points, -104));
                }
            }
        }
        if (!markers.isEmpty()) {
            showMarkersList(markers, needsFirstRefresh);
            needsFirstRefresh = false;
        }
    }

    /**
     * True with no order, no state, or the states waiting_confirm and driver_refused;
     * updateMarkersByTypeDeparture then marks the active crew as selected among the crew markers.
     */
    private boolean isOrderStateInactive() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order == null || order.getState() == null || order.getState().equals("waiting_confirm")
                || order.getState().equals("driver_refused");
    }

    /**
     * RIPPLE_ANIMATION markers before an order exists, built from the draft: the departure (city
     * center when invalid), a valid arrival and valid stops, crews in SelectCrewActivity, special
     * points, and the preliminary cost route when it has at least two points.
     */
    private void showPreliminaryMarkers() {
        OrderManager orderManager = OrderManager.getInstance();
        AppSettings crewProvider = AppSettings.getInstance();
        ActiveOrder activeOrder = orderManager.getActiveOrderInfo();
        if (activeOrder != null) {
            RideStatus departure = activeOrder.getDeparture();
            RideStatus arrival = activeOrder.getDestination();
            List<MapMarker> addressMarkers = new ArrayList<>();
            if (departure != null) {
                if (!departure.isValid()) {
                    departure = new RideStatus(departure);
                    setCityCenterCoordinates(departure);
                }
                MapMarker departureMarker = MapComparators.createAddressMarker(new AddressItem(departure, 0));
                if (departureMarker != null) {
                    addressMarkers.add(departureMarker);
                }
            }
            if (arrival != null && arrival.isValid()) {
                MapMarker arrivalMarker = MapComparators.createAddressMarker(new AddressItem(arrival, 1));
                if (arrivalMarker != null) {
                    addressMarkers.add(arrivalMarker);
                }
            }
            List<RideStatus> addresses = activeOrder.getAddresses();
            if (addresses != null && addresses.size() > 2) {
                int lastIndex = addresses.size() - 1;
                for (int i = 1; i < lastIndex; i++) {
                    RideStatus stop = addresses.get(i);
                    if (stop != null && stop.isValid()) {
                        addressMarkers.add(MapComparators.createAddressMarker(new AddressItem(stop, 2)));
                    }
                }
            }
            List<Crew> crews = null;
            if (getContext() instanceof SelectCrewActivity && AppSettings.getInstance().isCrewSelectionEnabled()) {
                int crewGroupFromOrder = getCrewGroupFromOrder();
                crews = crewProvider.filterCrews(crewProvider.getCrews(), false, crewGroupFromOrder);
            }
            List<MapMarker> crewMarkers = crews != null
                    ? MapComparators.createAvailableCrewMarkers(crews) : new ArrayList<>();
            List<MapMarker> markers = new ArrayList<>();
            markers.addAll(addressMarkers);
            markers.addAll(crewMarkers);
            if (AppConfig.getInstance().isSpecialPointsEnabled()) {
                List<SpecialPoint> specialPoints = AppConfig.getInstance().getSpecialPoints();
                if (!specialPoints.isEmpty()) {
                    List<MapMarker> specialPointMarkers = MapComparators.createSpecialPointMarkers(specialPoints);
                    if (!specialPointMarkers.isEmpty()) {
                        markers.addAll(specialPointMarkers);
                    }
                }
            }
            OrderPreliminaryInfo preliminaryInfo = orderManager.getPreliminaryInfo();
            if (preliminaryInfo != null) {
                GeoPoint2[] points = preliminaryInfo.getRoutePoints();
                if (points != null && points.length > 1) {
                    markers.add(MapComparators.createRouteMarker(points, -104));
                }
            }
            if (!markers.isEmpty()) {
                showMarkersList(markers, needsFirstRefresh);
                needsFirstRefresh = false;
            }
        }
    }

    /**
     * Only the device location; the route animations are cleared and the list is passed to
     * showMarkersList even when it is empty.
     */
    private void showChatMarkers() {
        List<MapMarker> markers = new ArrayList<>();
        Location location = LocationProvider.getInstance().getLastLocation();
        if (location != null) {
            MapMarker locationMarker = createLocationMarker(location);
            if (locationMarker != null) {
                markers.add(locationMarker);
            }
        }
        clearRouteAnimations();
        showMarkersList(markers, true);
    }

    /**
     * True once two neighbouring entries differ by equals: [A, A, B] gives true, [A, A, A] false,
     * and fewer than two points false.
     */
    private boolean hasDistinctPoints(GeoPoint2[] points) {
        if (points != null && points.length > 1) {
            GeoPoint2 previous = null;
            for (GeoPoint2 point : points) {
                if (previous != null && !previous.equals(point)) {
                    return true;
                }
                previous = point;
            }
        }
        return false;
    }

    /**
     * Markers for DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS: the departure, the available crews
     * (unless hidden globally, by a preferred crew or by the order) with the active crew last,
     * special points, the preliminary route and arrival while the active crew is invalid, the
     * order's crew, and the intermediate point. It ends by stopping the refresh interval.
     */
    private void updateMarkersByTypeDeparture() {
        needToUpdateCrews = true;
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        GeoPoint2 intermediatePoint = null;
        Address departureAddress;
        if (order != null) {
            departureAddress = order.getDeparture();
        } else {
            departureAddress = null;
        }
        boolean hasPreferredCrew = order != null && order.hasPreferredCrew() && order.getCrew() != null;
        List<Crew> availableCrews;
        if (!AppSettings.getInstance().isCrewsHidden() && !hasPreferredCrew
                && (order == null || !order.hidesAvailableCrews())) {
            availableCrews = getAvailableCrews();
        } else {
            availableCrews = null;
        }
        List<MapMarker> markers = new ArrayList<>();
        // showMarkersList is called first with null and needToResize true, then again with the
        // full list at the end.
        showMarkersList(null, true);
        MapMarker departureMarker;
        // The order's departure is preferred; the draft departure is used only when the order has
        // none.
        if (departureAddress == null) {
            RideStatus departure = orderManager.getDepartureAddressValue();
            if (departure != null) {
                departureMarker = new MapMarker(departure, true);
            } else {
                departureMarker = null;
            }
        } else {
            departureMarker = new MapMarker(departureAddress, true);
        }
        if (departureMarker != null) {
            markers.add(departureMarker);
        }
        List<Crew> crews = new ArrayList<>();
        Crew selectedCrew = orderManager.getActiveCrew();
        if (availableCrews != null) {
            // The active crew is moved to the end: available [A, B, C] with active B give [A, C,
            // B]; with no available crews the active crew is listed alone.
            if (selectedCrew != null && !availableCrews.isEmpty()) {
                for (Crew crew : availableCrews) {
                    if (crew != null && !crew.equals(selectedCrew)) {
                        crews.add(crew);
                    }
                }
                crews.add(selectedCrew);
            } else if (!availableCrews.isEmpty()) {
                crews.addAll(availableCrews);
            } else if (selectedCrew != null) {
                crews.add(selectedCrew);
            }
            // The active crew is passed as the selection only while isOrderStateInactive holds.
            markers.addAll(isOrderStateInactive()
                    ? MapComparators.createCrewMarkers(crews, selectedCrew)
                    : MapComparators.createCrewMarkers(crews, null));
        }
        if (AppConfig.getInstance().isSpecialPointsEnabled()) {
            List<SpecialPoint> specialPoints = AppConfig.getInstance().getSpecialPoints();
            if (!specialPoints.isEmpty()) {
                List<MapMarker> specialPointMarkers = MapComparators.createSpecialPointMarkers(specialPoints);
                if (!specialPointMarkers.isEmpty()) {
                    markers.addAll(specialPointMarkers);
                }
            }
        }
        // This branch applies to an active crew that exists but has no valid position.
        if (selectedCrew != null && !selectedCrew.isValid()) {
            if (OrderManager.getInstance().hasPreliminaryRoute() && OrderManager.getInstance().isRouteDrawingEnabled()) {
                GeoPoint2[] points = OrderManager.getInstance().getRoutePoints();
                if (points == null || points.length == 0) {
                    points = OrderManager.getInstance().getRouteArray();
                }
                CrewType crewType = UserSession.getInstance().getSelectedCrewType();
                if ((crewType == null || !crewType.hidesRoute()) && (points == null || points.length > 1)) {
                    markers.add(MapComparators.createRouteMarker(points, -104));
                }
            }
            Address arrivalAddress;
            if (order != null) {
                arrivalAddress = order.getArrivalPoint();
            } else {
                arrivalAddress = null;
            }
            if (arrivalAddress != null && arrivalAddress.isValid()) {
                MapMarker arrivalMarker = MapComparators.createAddressMarker(
                        new AddressItem(new RideStatus(arrivalAddress), 1));
                if (arrivalMarker != null) {
                    markers.add(arrivalMarker);
                }
            }
        }
        if (order != null && order.getCrew() != null && order.getCrew().isValid()) {
            // The second argument is true only while the order is in the waiting_confirm state.
            markers.add(MapComparators.createCrewMarker(order.getCrew(),
                    order.getState() != null && order.getState().equals("waiting_confirm")));
        }
        if (order != null) {
            intermediatePoint = order.getIntermediatePoint();
        }
        if (intermediatePoint != null && intermediatePoint.isValid()) {
            RideStatus intermediateStatus = new RideStatus();
            intermediateStatus.setLatitude(intermediatePoint.getLatitude());
            intermediateStatus.setLongitude(intermediatePoint.getLongitude());
            MapMarker intermediateMarker = MapComparators.createIntermediateMarker(new AddressItem(intermediateStatus, 2));
            if (intermediateMarker != null) {
                markers.add(intermediateMarker);
            }
        }
        showMarkersList(markers, true);
        stopUpdates();
    }

    /**
     * Markers for DRIVER_LOCATION. For a current order: a crew marker at the reported driver
     * location (keeping the crew's ids) or at the crew's stored position, the device location, and
     * the departure. Without an order: a history crew marker and the departure from the selected
     * history item. Nothing changes when no marker results; otherwise the interval stops before
     * the list is shown.
     */
    private void showDriverLocationMarkers() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        MapMarker departureMarker = null;
        List<MapMarker> markers;
        if (order != null) {
            Location driverLocation = order.getDriverLocation();
            MapMarker driverMarker;
            // A reported location only replaces the coordinates; if the order has no crew, no
            // driver marker is drawn even with a location.
            if (driverLocation != null && driverLocation.getLatitude() != 0.0 && driverLocation.getLongitude() != 0.0) {
                Crew crew = order.getCrew();
                if (crew != null) {
                    Crew driverCrew = new Crew();
                    driverCrew.setLat(driverLocation.getLatitude());
                    driverCrew.setLon(driverLocation.getLongitude());
                    driverCrew.setCrewId(crew.getCrewId());
                    driverCrew.setCrewGroupId(crew.getCrewGroupId());
                    if (driverCrew.isValid()) {
                        driverMarker = MapComparators.createCrewMarker(driverCrew, false);
                    } else {
                        driverMarker = null;
                    }
                } else {
                    driverMarker = null;
                }
            } else {
                Crew crew = order.getCrew();
                if (crew != null && crew.isValid()) {
                    driverMarker = MapComparators.createCrewMarker(crew, false);
                } else {
                    driverMarker = null;
                }
            }
            Location currentLocation = LocationProvider.getInstance().getLastLocation();
            MapMarker locationMarker;
            if (currentLocation != null && currentLocation.getLatitude() != 0.0 && currentLocation.getLongitude() != 0.0) {
                locationMarker = createLocationMarker(currentLocation);
            } else {
                locationMarker = null;
            }
            Address departureAddress = order.getDeparture();
            if (departureAddress != null && departureAddress.isValid()) {
                departureMarker = new MapMarker(departureAddress, true);
            }
            markers = new ArrayList<>();
            if (driverMarker != null) {
                markers.add(driverMarker);
            }
            if (locationMarker != null) {
                markers.add(locationMarker);
            }
            if (departureMarker != null) {
                markers.add(departureMarker);
            }
            if (markers.isEmpty()) {
                return;
            }
        } else {
            OrdersHistoryItem item = OrdersHistoryManager.getInstance().getSelectedItem();
            Location driverLocation = OrdersHistoryManager.getInstance().getDriverLocation();
            if (driverLocation == null) {
                return;
            }
            OrderHistoryItemDetails historyItemDetails;
            if (item != null) {
                historyItemDetails = item.getHistoryItemDetails();
            } else {
                historyItemDetails = null;
            }
            MapMarker driverMarker;
            if (driverLocation.getLatitude() != 0.0 && driverLocation.getLongitude() != 0.0 && historyItemDetails != null) {
                Crew driverCrew = new Crew();
                driverCrew.setCrewGroupId(historyItemDetails.getCrewGroupId());
                driverCrew.setLat(driverLocation.getLatitude());
                driverCrew.setLon(driverLocation.getLongitude());
                // The history crew takes the order id, narrowed to int, as its crew id.
                driverCrew.setCrewId((int) item.getOrderId());
                if (driverCrew.isValid()) {
                    driverMarker = MapComparators.createHistoryCrewMarker(driverCrew);
                } else {
                    driverMarker = null;
                }
            } else {
                driverMarker = null;
            }
            if (item != null) {
                Address departureAddress = item.getDepartureAddress();
                if (departureAddress != null && departureAddress.isValid()) {
                    departureMarker = new MapMarker(departureAddress, true);
                }
            }
            markers = new ArrayList<>();
            if (driverMarker != null) {
                markers.add(driverMarker);
            }
            if (departureMarker != null) {
                markers.add(departureMarker);
            }
            if (markers.isEmpty()) {
                return;
            }
        }
        stopUpdates();
        showMarkersList(markers, true);
    }

    /**
     * Markers for MAIN_SCREEN_CREWS: map crews only outside JaldaTo mode and when the selected
     * crew type shows both crews and routes; the draft addresses; the device location while no
     * address is set and it is meant to be visible; the route array; and special points.
     * needToResize is the session's selected-to-first-place flag, cleared after one use.
     */
    private void updateMainScreenMarkers() {
        selectedListTab = null;
        CrewType crewType = UserSession.getInstance().getSelectedCrewType();
        List<Crew> crews;
        if (!Settings2.getInstance().isJaldaToMode() && crewType != null && !crewType.hidesCrews()
                && !crewType.hidesRoute()) {
            crews = AppSettings.getInstance().getMapCrews();
        } else {
            crews = null;
        }
        List<AddressItem> addresses = getAddresses();
        boolean selectedToFirstPlace = UserSession.getInstance().isSelectedToFirstPlace();
        Crew selectedCrew = OrderManager.getInstance().getActiveOrderInfo().getCrew();
        boolean crewPreselected = OrderManager.getInstance().isCrewPreselected();
        Location location = LocationProvider.getInstance().getLastLocation();
        List<MapMarker> markers;
        if (UserSession.getInstance().isTechnicsMode()) {
            // Technics mode builds special crew markers from the crews alone and leaves the
            // addresses out.
            markers = MapComparators.createSpecialCrewMarkers(crews);
        } else {
            markers = MapComparators.createMarkers(crews, addresses, crewPreselected ? selectedCrew : null,
                    MapPreferences.getInstance().isMarkersLabelEnabled(true));
        }
        if (location != null && addresses.isEmpty() && OrderManager.getInstance().isMyLocationVisible()) {
            MapMarker locationMarker = createLocationMarker(location);
            if (locationMarker != null) {
                markers.add(locationMarker);
            }
        }
        if (crewType != null && !crewType.hidesRoute()) {
            markers.add(MapComparators.createRouteMarker(OrderManager.getInstance().getRouteArray(), -104));
        }
        if (AppConfig.getInstance().isSpecialPointsEnabled()) {
            List<SpecialPoint> specialPoints = AppConfig.getInstance().getSpecialPoints();
            if (!specialPoints.isEmpty()) {
                List<MapMarker> specialPointMarkers = MapComparators.createSpecialPointMarkers(specialPoints);
                if (!specialPointMarkers.isEmpty()) {
                    markers.addAll(specialPointMarkers);
                }
            }
        }
        clearRouteAnimations();
        showMarkersList(markers, selectedToFirstPlace);
        if (selectedToFirstPlace) {
            UserSession.getInstance().setSelectedToFirstPlace(false);
        }
    }

    /**
     * First step of the pin chain, before the debounce, so it runs for every pin point: logs, and
     * with a listener marks GeoRepository active and reports the raw point; the camera moves gated
     * on isActive hold still from then on.
     */
    private void geocodingStartLog(GeoPoint2 point) throws Exception {
        AppLogger.getInstance().debug(getClass(), "geocoding");
        if (listener != null) {
            GeoRepository.getInstance().setActive(true);
            listener.onGeocodingStarted(point);
        }
    }

    /**
     * ORDER_EDIT markers: stops the interval, shows the chat markers and asks the subclass for a
     * full refresh.
     */
    private void updateOrderEditMarkersAndChat() {
        stopUpdates();
        showChatMarkers();
        refreshMapViewInternal();
    }

    /**
     * Runs after the debounce, once a pin position has stayed put for 1000 ms; the point itself is
     * not passed on to the listener.
     */
    private void notifyListenerPoint(GeoPoint2 point) throws Exception {
        MapListener mapListener = this.listener;
        if (mapListener != null) {
            mapListener.onGeocodingInProgress();
        }
    }

    /**
     * Markers for ORDERED_CREW_AND_ARRIVAL_ADDRESS: the order's crew, or the active crew when the
     * order's is missing or invalid; then the order's arrival, else the draft destination, else a
     * city-center placeholder when no crew is shown. With crew info hidden, crew stays null and
     * the active crew is cleared too, so no crew marker appears.
     */
    private void showArrivalMarkers() {
        Crew crew = null;
        selectedListTab = null;
        List<MapMarker> markers = new ArrayList<>();
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        Crew selectedCrew = orderManager.getActiveCrew();
        RideStatus activeArrival = orderManager.getActiveOrderInfo().getDestination();
        Crew orderCrew = order != null ? order.getCrew() : null;
        Address arrivalAddress;
        if (order != null) {
            arrivalAddress = order.getArrivalPoint();
        } else {
            arrivalAddress = null;
        }
        if (orderManager.isCrewInfoHidden()) {
            selectedCrew = null;
        } else {
            crew = orderCrew;
        }
        if (crew != null && crew.isValid()) {
            markers.add(MapComparators.createCrewMarker(crew, false));
        } else if (selectedCrew != null && selectedCrew.isValid()) {
            markers.add(MapComparators.createCrewMarker(selectedCrew, false));
        }
        if (arrivalAddress != null && arrivalAddress.isValid()) {
            markers.add(new MapMarker(arrivalAddress, false));
        } else if (activeArrival == null || !activeArrival.isValid()) {
            if (crew == null || !crew.isValid()) {
                RideStatus defaultAddress = new RideStatus();
                setCityCenterCoordinates(defaultAddress);
                markers.add(new MapMarker(defaultAddress, false));
            }
        } else {
            markers.add(new MapMarker(activeArrival, false));
        }
        if (AppConfig.getInstance().isSpecialPointsEnabled()) {
            List<SpecialPoint> specialPoints = AppConfig.getInstance().getSpecialPoints();
            if (!specialPoints.isEmpty()) {
                List<MapMarker> specialPointMarkers = MapComparators.createSpecialPointMarkers(specialPoints);
                if (!specialPointMarkers.isEmpty()) {
                    markers.addAll(specialPointMarkers);
                }
            }
        }
        if (!markers.isEmpty()) {
            clearRouteAnimations();
            // needToUpdateCrews decides the resize and is cleared, so later refreshes on this
            // screen keep the camera's fit.
            showMarkersList(markers, needToUpdateCrews);
            needToUpdateCrews = false;
        }
        stopUpdates();
    }

    /**
     * Chain filter: on the CHAT screen a settled pin still produces the listener calls but no
     * lookup.
     */
    private boolean shouldContinueGeocoding(GeoPoint2 point) throws Exception {
        return markersType != MapScreen.CHAT;
    }

    /**
     * Markers for ORDERED_CREW_AND_DEPARTURE_ADDRESS: the crew (unless crew info is hidden), the
     * order's departure (city center when invalid) or the draft's, special points, the order track
     * and the approach track as two route markers, and the intermediate point. Shown with
     * needToResize false, then the interval stops.
     */
    private void showOrderedCrewMarkers() {
        GeoPoint2[] approachTrack = null;
        selectedListTab = null;
        List<MapMarker> markers = new ArrayList<>();
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        Crew selectedCrew = orderManager.getActiveCrew();
        ActiveOrder activeOrder = orderManager.getActiveOrderInfo();
        Crew crew;
        if (order != null) {
            crew = order.getCrew();
        } else {
            crew = null;
        }
        Address departureAddress;
        if (order != null) {
            departureAddress = order.getDeparture();
        } else {
            departureAddress = null;
        }
        if (orderManager.isCrewInfoHidden()) {
            selectedCrew = null;
            crew = null;
        }
        if (crew != null && crew.isValid()) {
            markers.add(MapComparators.createCrewMarker(crew, false));
        } else if (selectedCrew != null && selectedCrew.isValid()) {
            markers.add(MapComparators.createCrewMarker(selectedCrew, false));
        }
        if (departureAddress != null) {
            if (!departureAddress.isValid()) {
                departureAddress = new Address(departureAddress);
                setCityCenterCoordinates(departureAddress);
            }
            markers.add(new MapMarker(departureAddress, true));
        } else if (activeOrder != null && activeOrder.getDeparture() != null) {
            RideStatus departure = activeOrder.getDeparture();
            markers.add(new MapMarker(departure, true));
        }
        if (AppConfig.getInstance().isSpecialPointsEnabled()) {
            List<SpecialPoint> specialPoints = AppConfig.getInstance().getSpecialPoints();
            if (!specialPoints.isEmpty()) {
                List<MapMarker> specialPointMarkers = MapComparators.createSpecialPointMarkers(specialPoints);
                if (!specialPointMarkers.isEmpty()) {
                    markers.addAll(specialPointMarkers);
                }
            }
        }
        GeoPoint2[] track;
        if (order != null) {
            track = order.getTrack(false);
        } else {
            track = null;
        }
        if (track != null && track.length > 1) {
            markers.add(MapComparators.createRouteMarker(track, -106));
        }
        GeoPoint2 intermediatePoint;
        if (order != null) {
            intermediatePoint = order.getIntermediatePoint();
        } else {
            intermediatePoint = null;
        }
        if (intermediatePoint != null && intermediatePoint.isValid()) {
            RideStatus intermediateStatus = new RideStatus();
            intermediateStatus.setLatitude(intermediatePoint.getLatitude());
            intermediateStatus.setLongitude(intermediatePoint.getLongitude());
            MapMarker intermediateMarker = MapComparators.createIntermediateMarker(new AddressItem(intermediateStatus, 2));
            if (intermediateMarker != null) {
                markers.add(intermediateMarker);
            }
        }
        if (order != null) {
            approachTrack = order.getApproachTrack();
        }
        if (approachTrack != null && approachTrack.length > 1) {
            markers.add(MapComparators.createRouteMarker(approachTrack, -107));
        }
        if (!markers.isEmpty()) {
            clearRouteAnimations();
            showMarkersList(markers, false);
            needToUpdateCrews = false;
        }
        stopUpdates();
    }

    /**
     * Builds the chain without subscribing. An error that reaches the outer onErrorReturn emits
     * one fallback address and then completes the stream, so pin geocoding stops until a new
     * subscription is made.
     */
    private void subscribeToPinPosition() {
        // For each pin point, geocodingStartLog, notifyListenerPoint, shouldContinueGeocoding and
        // lookUpAddress run in that order, with the 1000 ms step between the start log and the
        // listener notification. The argument passed to geocodeErrorHandler is getPinPosition()
        // evaluated once, when this chain is built, not for each point.
        pinPositionObservable = pinSubject.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnNext(this::geocodingStartLog)
                .debounce(1000L, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnNext(this::notifyListenerPoint)
                .filter(this::shouldContinueGeocoding).flatMapSingle(this::lookUpAddress).onErrorReturn(geocodeErrorHandler(getPinPosition()));
    }

    /**
     * Builds the address from the first search result, after moving an invalid first result onto
     * the queried point; with no usable result, an address made from the point itself. The address
     * carries the query's request time, which onPositionGeocoded checks, and the first result's
     * description as details.
     */
    private static RideStatus createAddressFromResults(GeoPoint2 point, GeoQuery query, java.util.ArrayList results)
            throws Exception {
        if (!results.isEmpty() && results.get(0) != null) {
            SearchPlace result = (SearchPlace) results.get(0);
            if (result != null && !result.isValid()) {
                result.setLatitude(point.getLatitude());
                result.setLongitude(point.getLongitude());
            }
        }
        if (!results.isEmpty() && results.get(0) != null) {
            SearchPlace result = (SearchPlace) results.get(0);
            if (result != null && !result.isValid()) {
                result.setLatitude(point.getLatitude());
                result.setLongitude(point.getLongitude());
            }
        }
        RideStatus address;
        if (!results.isEmpty() && results.get(0) != null) {
            address = new RideStatus((SearchPlace) results.get(0), "map");
        } else {
            address = new RideStatusFromPoint(point);
        }
        address.setRequestTime(query.getRequestTime());
        if (!results.isEmpty() && results.get(0) != null) {
            address.setDetails(((SearchPlace) results.get(0)).getDescription());
        }
        return address;
    }

    /**
     * Markers for the history screens: the valid departure, stops and arrival, where the arrival's
     * second AddressItem argument is 3 on ORDERS_HISTORY and 4 on the detail screen, plus the
     * order track as a route. Nothing is shown when no address is valid, even if a track exists.
     */
    private void showOrdersHistoryMarkers() {
        OrdersHistoryItem item = OrdersHistoryManager.getInstance().getSelectedItem();
        if (item == null) {
            return;
        }
        List<AddressItem> addresses = new ArrayList<>();
        Address departureAddress = item.getDepartureAddress();
        List<Address> stopsAddress = item.getStopsAddress();
        Address arrivalAddress = item.getArrivalAddress();
        if (departureAddress != null && departureAddress.isValid()) {
            addresses.add(new AddressItem(new RideStatus(departureAddress), 0));
        }
        if (!stopsAddress.isEmpty()) {
            for (Address stop : stopsAddress) {
                if (stop != null && stop.isValid()) {
                    RideStatus stopStatus = new RideStatus(stop);
                    addresses.add(new AddressItem(stopStatus, 2));
                }
            }
        }
        if (arrivalAddress != null && arrivalAddress.isValid()) {
            addresses.add(new AddressItem(new RideStatus(arrivalAddress), markersType == MapScreen.ORDERS_HISTORY ? 3 : 4));
        }
        if (!addresses.isEmpty()) {
            Crew selectedCrew = OrderManager.getInstance().getActiveOrderInfo().getCrew();
            List<MapMarker> markers = MapComparators.createMarkers(null, addresses,
                    !OrderManager.getInstance().isCrewPreselected() ? null : selectedCrew, false);
            List<GeoPoint2> orderTrack = item.getOrderTrack();
            if (orderTrack != null && !orderTrack.isEmpty()) {
                GeoPoint2[] points = new GeoPoint2[orderTrack.size()];
                orderTrack.toArray(points);
                markers.add(MapComparators.createRouteMarker(points, -104));
            }
            showMarkersList(markers, true);
        }
    }

    /**
     * Runs on the main thread for each result, before onPositionGeocoded, and so also for results
     * it will discard: for a map-sourced address it pins the coordinates back to the queried
     * point, clears the move-to-address request and both geocode flags (which zeroes the route
     * indexes), and tells the listener.
     */
    private RideStatus applyGeocodedAddress(GeoQuery query, RideStatus address) throws Exception {
        if (address.getSource().equals("map")) {
            address.setLatitude(query.getLatitude());
            address.setLongitude(query.getLongitude());
        }
        OrderManager.getInstance().setNeedMoveToAddress(false);
        setCanGeocodeFromCurrentPosition(false);
        setCanGeocodeFromMapPosition(false);
        MapListener mapListener = this.listener;
        if (mapListener != null) {
            mapListener.onMarkersChanged();
        }
        return address;
    }

    /**
     * Markers for PRE_SCREEN_CREWS. Crews depend only on JaldaTo mode and hidesCrews; getAddresses
     * always returns an empty list on this screen, so the location marker is added whenever a
     * location is known; and a route marker is added with null points.
     */
    private void showPreScreenMarkers() {
        selectedListTab = null;
        CrewType crewType = UserSession.getInstance().getSelectedCrewType();
        List<Crew> crews = !Settings2.getInstance().isJaldaToMode() && crewType != null && !crewType.hidesCrews()
                ? AppSettings.getInstance().getMapCrews() : null;
        List<AddressItem> addresses = getAddresses();
        boolean selectedToFirstPlace = UserSession.getInstance().isSelectedToFirstPlace();
        Crew selectedCrew = OrderManager.getInstance().getActiveOrderInfo().getCrew();
        List<MapMarker> markers = MapComparators.createMarkers(crews, addresses,
                !OrderManager.getInstance().isCrewPreselected() ? null : selectedCrew, true);
        Location location = LocationProvider.getInstance().getLastLocation();
        if (location != null && addresses.isEmpty()) {
            MapMarker locationMarker = createLocationMarker(location);
            if (locationMarker != null) {
                markers.add(locationMarker);
            }
        }
        markers.add(MapComparators.createRouteMarker(null, -104));
        if (AppConfig.getInstance().isSpecialPointsEnabled()) {
            List<SpecialPoint> specialPoints = AppConfig.getInstance().getSpecialPoints();
            if (!specialPoints.isEmpty()) {
                List<MapMarker> specialPointMarkers = MapComparators.createSpecialPointMarkers(specialPoints);
                if (!specialPointMarkers.isEmpty()) {
                    markers.addAll(specialPointMarkers);
                }
            }
        }
        clearRouteAnimations();
        showMarkersList(markers, selectedToFirstPlace);
        if (selectedToFirstPlace) {
            UserSession.getInstance().setSelectedToFirstPlace(false);
        }
    }

    /** Geocodes the point as if the pin had stopped there. */
    public void geocodePoint(GeoPoint2 point) {
        pinSubject.onNext(point);
    }

    /**
     * One nearest-place search per settled pin point, run on the io scheduler with results on the
     * main thread. The query is built with startTime, and createAddressFromResults copies its
     * request time into the address. A failed search becomes an address from the point and skips
     * applyGeocodedAddress, since onErrorReturn sits after both maps.
     */
    private io.reactivex.SingleSource lookUpAddress(GeoPoint2 point) throws Exception {
        GeoQuery query = new GeoQuery(point, startTime);
        return GeoRepository.getInstance().searchNearestAsync(query).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .map(results -> createAddressFromResults(point, query, results))
                .map(address -> applyGeocodedAddress(query, address))
                .onErrorReturn(geocodeErrorHandler(point));
    }

    /**
     * Markers for RIPPLE_ANIMATION: order or preliminary markers, a full refresh when the order's
     * departure differs from lastDeparturePoint, and the route interval, which startUpdates leaves
     * alone if it already runs.
     */
    private void updateRippleAnimation() {
        selectedListTab = null;
        needToUpdateCrews = true;
        if (OrderManager.getInstance().getCurrentOrder() != null) {
            showOrderMarkers();
        } else {
            showPreliminaryMarkers();
        }
        if (lastDeparturePoint != null) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null) {
                Address departureAddress = order.getDeparture();
                if (departureAddress != null && !departureAddress.isValid()) {
                    departureAddress = new Address(departureAddress);
                    setCityCenterCoordinates(departureAddress);
                }
                if (departureAddress != null) {
                    GeoPoint2 departurePoint = new GeoPoint2(departureAddress.getLatitude(), departureAddress.getLongitude());
                    if (!lastDeparturePoint.equals(departurePoint)) {
                        stopUpdates();
                        refreshMapViewInternal();
                    }
                }
            }
        }
        startUpdates();
    }

    /**
     * True when the reference is strictly closer to first than to last; a tie gives false.
     */
    private boolean isCloserToFirst(Coordinates reference, GeoPoint2 first, GeoPoint2 last) {
        return GeoUtils.getDistance(reference.getLatitude(), reference.getLongitude(), first.getLatitude(), first.getLongitude())
                < GeoUtils.getDistance(reference.getLatitude(), reference.getLongitude(), last.getLatitude(), last.getLongitude());
    }

    private static void logGeocodeError(Throwable error) throws Exception {
        AppLogger.getInstance().logError(error);
    }

    /**
     * Markers for SPECIAL_TRANSPORT_HISTORY, shown only when the JaldaTo order has a track: the
     * address and route when the track's points are not all equal, else the address alone; without
     * a track nothing is shown.
     */
    private void showJaldaToMarkers() {
        Settings2 settings = Settings2.getInstance();
        OrderBundle transportInfo = settings.getOrderBundle();
        List<MapMarker> markers = new ArrayList<>();
        Address address;
        MapMarker addressMarker;
        if (transportInfo != null && (address = transportInfo.getAddress()) != null && address.isValid()) {
            addressMarker = new MapMarker(address, true);
            markers.add(addressMarker);
        } else {
            addressMarker = null;
        }
        JaldaToOrder specialOrder = settings.getJaldaToOrder();
        if (specialOrder != null && specialOrder.getTrack() != null) {
            GeoPoint2[] track = specialOrder.getTrack();
            markers.add(MapComparators.createRouteMarker(track, -104));
            if (hasDistinctPoints(track)) {
                showMarkersList(markers, true);
            } else if (addressMarker != null) {
                List<MapMarker> addressOnly = new ArrayList<>();
                addressOnly.add(addressMarker);
                showMarkersList(addressOnly, true);
            }
        }
    }

    /**
     * Taps that arrive before the 1000 ms re-arm are dropped, not queued.
     */
    private void onMarkerSelected(MapMarker marker) throws Exception {
        MapListener mapListener = this.listener;
        if (mapListener != null && readyForCallback) {
            readyForCallback = false;
            mapListener.onMarkerClick(marker);
            scheduleDelayedUpdate();
        }
    }

    private void unlockInput() {
        inputLocked = false;
    }

    /**
     * Starts the 3000 ms interval only when none is stored; onBackpressureDrop discards ticks the
     * main-thread stage cannot take, and errors are logged instead of crashing.
     */
    public void startUpdates() {
        if (updateDisposable == null) {
            updateDisposable = io.reactivex.Flowable.interval(3000L, TimeUnit.MILLISECONDS).onBackpressureDrop().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(this::onTimerTick, AppLogger.getInstance()::logError);
        }
    }

    private void moveToDeparture(GeoPoint2 point) {
        moveMap(point, false);
    }

    @Override
    protected boolean isViewReady() {
        return isMapReady();
    }

    /**
     * Each call replaces the stored handler and runnable; cancelPinHandler removes only the latest
     * post.
     */
    protected void scheduleUnlock() {
        unlockRunnable = this::unlockInput;
        (unlockHandler = new Handler()).postDelayed(unlockRunnable, 1500L);
    }

    /**
     * Cancels the running animators, empties the list and disposes the marker subscriptions; the
     * composite can still take new ones.
     */
    public void clearRouteAnimations() {
        List<ValueAnimator> animatorList = animators;
        if (animatorList != null && !animatorList.isEmpty()) {
            for (ValueAnimator animator : animators) {
                if (animator != null && animator.isRunning()) {
                    animator.cancel();
                }
            }
            animators.clear();
        }
        if (markerDisposables.size() > 0) {
            markerDisposables.clear();
        }
    }

    /**
     * Disposes the interval and forgets it, so a later startUpdates can start a new one.
     */
    public void stopUpdates() {
        io.reactivex.disposables.Disposable disposable = this.updateDisposable;
        if (disposable != null && !disposable.isDisposed()) {
            this.updateDisposable.dispose();
            this.updateDisposable = null;
        }
    }

    public abstract void refreshMapView();

    public abstract void onRouteUpdated();

    /**
     * Full redraw, markers first and then camera, only after setMapInitialized and once the map
     * reports ready.
     */
    @Override
    public void updateView() {
        if (isViewReady() && isStarted) {
            if (markersType != null) {
                AppLogger.getInstance().debug(getClass(), markersType.toString());
            }
            showMarkersByType();
            moveMapByType();
        }
    }

    public abstract GeoPoint2 getPointFromScreen(double x, double y);

    /**
     * Writes the coordinates into the current order's crew object in place; nothing happens
     * without an order or crew.
     */
    protected void updateSelectedPoint(double latitude, double longitude) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            Crew crew = order.getCrew();
            if (crew != null) {
                crew.setLat(latitude);
                crew.setLon(longitude);
            }
        }
    }

    /**
     * Marker dispatcher, the counterpart of moveMapByType; with no screen set it shows the map
     * crews and the device location.
     */
    protected void showMarkersByType() {
        MapScreen screen = this.markersType;
        if (screen != null) {
            switch (screen) {
                case MAIN_SCREEN_CREWS:
                    updateMainScreenMarkers();
                    break;
                case PRE_SCREEN_CREWS:
                    showPreScreenMarkers();
                    break;
                case RIPPLE_ANIMATION:
                    updateRippleAnimation();
                    break;
                case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
                    updateMarkersByTypeDeparture();
                    break;
                case ORDERED_CREW_AND_DEPARTURE_ADDRESS:
                    showOrderedCrewMarkers();
                    break;
                case ORDERED_CREW_AND_ARRIVAL_ADDRESS:
                    showArrivalMarkers();
                    break;
                case WORK_ADDRESS_WITH_ASSIGNED_TECH:
                    showWorkAddressMarkers();
                    break;
                case SPECIAL_TRANSPORT_HISTORY:
                    showJaldaToMarkers();
                    break;
                case ORDERS_HISTORY:
                case ORDERS_HISTORY_DETAIL:
                    showOrdersHistoryMarkers();
                    break;
                case CHAT:
                    showChatMarkers();
                    break;
                case ORDER_EDIT:
                    updateOrderEditMarkersAndChat();
                    break;
                case DRIVER_LOCATION:
                    showDriverLocationMarkers();
                    break;
                default:
                    break;
            }
        } else {
            selectedListTab = null;
            showCurrentLocation(LocationProvider.getInstance().getLastLocation());
        }
    }

    protected abstract void setCenterPoint(GeoPoint2 point);

    /**
     * Overwrites the coordinates with the session city's center, else the stored map center;
     * leaves them unchanged when neither is known.
     */
    protected void setCityCenterCoordinates(Coordinates coordinates) {
        if (coordinates != null) {
            GeoPoint2 cityCenter = getCityCenter();
            if (cityCenter == null) {
                cityCenter = getMapCenter();
                if (cityCenter == null) {
                    return;
                }
            }
            coordinates.setLatitude(cityCenter.getLatitude());
            coordinates.setLongitude(cityCenter.getLongitude());
        }
    }

    /** True when the listener was told (on the pre-screen only). */
    protected boolean notifyListenerPreScreen() {
        MapListener mapListener = this.listener;
        if (mapListener != null && markersType == MapScreen.PRE_SCREEN_CREWS) {
            mapListener.onMainScreenShown();
            return true;
        }
        return false;
    }

    /**
     * Matches by id only; markers with a null id never match.
     */
    protected boolean containsMarker(List<MapMarker> markers, MapMarker item) {
        if (markers != null && item != null) {
            for (MapMarker marker : markers) {
                if (marker != null && marker.getId() != null && marker.getId().equals(item.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    public abstract void onPinMoved(GeoPoint2 point);

    /**
     * crewRoute's balanced points win; otherwise the default track's balanced points, which may
     * themselves be null.
     */
    protected GeoPoint2[] getRouteOrDefault(RouteTrack defaultTrack) {
        RouteTrack track = crewRoute;
        if (track != null && track.getBalancedPoints() != null) {
            return crewRoute.getBalancedPoints();
        }
        if (defaultTrack != null) {
            return defaultTrack.getBalancedPoints();
        }
        return null;
    }

    /**
     * True on the ripple screen with no order, or with an order that has exactly one destination
     * address.
     */
    protected boolean isRippleAnimationState() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            MapScreen screen = this.markersType;
            return screen != null && screen.equals(MapScreen.RIPPLE_ANIMATION);
        }
        List<Address> addresses = order.getDestinationAddresses();
        MapScreen screen = this.markersType;
        return screen != null && screen.equals(MapScreen.RIPPLE_ANIMATION) && addresses != null && addresses.size() == 1;
    }

    /**
     * Sets the marker's scale, then draws the stock icon for the given size unless the marker's
     * crew type has a custom icon. In that case it looks for the crew with the marker's id among
     * the custom-icon crews and returns null when none matches.
     */
    protected Bitmap createMarkerBitmap(int size, float scale, MapMarker marker) {
        if (marker != null) {
            marker.setScale(scale);
            CrewType crewType = UserSession.getInstance().getCrewType(marker.getCrewGroupId());
            if (crewType == null || !crewType.hasCustomIcon()) {
                return BitmapUtils.getScaledBitmap(CrewType.getIconResource(marker.getIconType(size)), scale);
            }
            List<Crew> crews = AppSettings.getInstance().getCustomIconCrews();
            if (crews != null && !crews.isEmpty()) {
                for (Crew crew : crews) {
                    if (crew != null && crew.getCrewId() == marker.getId().intValue()) {
                        return MapComparators.createCrewBitmap(crew, crewType, scale);
                    }
                }
            }
        }
        return null;
    }

    protected boolean isOrderedCrewMode() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return false;
        }
        MapScreen screen = this.markersType;
        return screen == MapScreen.ORDERED_CREW_AND_DEPARTURE_ADDRESS || screen == MapScreen.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
    }

    /**
     * The track (read with the true flag) followed by the approach track when both are non-empty,
     * otherwise the approach track alone, which may be null or empty. Example: a 10-point track
     * and a 4-point approach give 14 points.
     */
    protected GeoPoint2[] collectOrderPoints(Order order) {
        if (order != null) {
            GeoPoint2[] track = order.getTrack(true);
            GeoPoint2[] approachTrack = order.getApproachTrack();
            if (track != null && track.length > 0 && approachTrack != null && approachTrack.length > 0) {
                GeoPoint2[] combined = Arrays.copyOf(track, track.length + approachTrack.length);
                System.arraycopy(approachTrack, 0, combined, track.length, approachTrack.length);
                return combined;
            }
            return approachTrack;
        }
        return null;
    }

    protected boolean isRouteFilled() {
        int target = targetIndex;
        return target != 0 && currentIndex == target;
    }

    /**
     * Balanced points when there are any, else the raw points; null for a null track.
     */
    protected GeoPoint2[] getTrackPoints(RouteTrack track) {
        if (track != null) {
            if (track.getBalancedPoints() != null && track.getBalancedPoints().length > 0) {
                return track.getBalancedPoints();
            }
            return track.getPoints();
        }
        return null;
    }

    /**
     * True while the crew is not approaching, read from OrderManager.
     */
    protected boolean isNotInCurrentOrder() {
        return !OrderManager.getInstance().isCrewApproaching();
    }

    public MapMarker createLocationMarker(Location location) {
        return new MapMarker(location);
    }

    /**
     * False only on the main and ripple screens while no crew is assigned.
     */
    protected boolean shouldShowRouteMarkers() {
        MapScreen screen = this.markersType;
        return screen != MapScreen.MAIN_SCREEN_CREWS && screen != MapScreen.RIPPLE_ANIMATION
                || OrderManager.getInstance().isCrewAssigned();
    }

    /**
     * The tag of the marker's first ImageView when it is an Integer, else null.
     */
    protected Integer getMarkerTag(MapMarker marker) {
        List<ImageView> images;
        Object tag;
        if (marker != null && (images = marker.getImageViews()) != null && images.size() > 0) {
            tag = images.get(0).getTag();
        } else {
            tag = null;
        }
        if (tag instanceof Integer) {
            return (Integer) tag;
        }
        return null;
    }

    // Inserts a midpoint at a random position and repeats until the route has 50 points
    protected GeoPoint2[] insertMiddlePoints(GeoPoint2[] points) {
        // Each call adds one point and recurses, so a route of n points (2 to 49) ends with 50
        // after 50 − n calls; other lengths come back unchanged. With two points the midpoint goes
        // between them; otherwise it follows index when the next point is not the last, or
        // precedes index using the previous point.
        if (points != null && points.length > 1 && points.length < 50) {
            int index = IdFormatUtils.randomInt(1, points.length - 1);
            GeoPoint2 middlePoint = null;
            GeoPoint2[] result = new GeoPoint2[points.length + 1];
            int length = points.length;
            boolean insertAfter = false;
            if (length == 2) {
                GeoPoint2 first = points[0];
                GeoPoint2 second = points[1];
                if (first != null && first.isValid() && second != null && second.isValid()) {
                    middlePoint = GeoUtils.getMidpoint(first.getLatitude(), first.getLongitude(),
                            second.getLatitude(), second.getLongitude());
                }
            } else {
                int nextIndex = index + 1;
                if (nextIndex < points.length - 1) {
                    GeoPoint2 current = points[index];
                    GeoPoint2 next = points[nextIndex];
                    if (current != null && current.isValid() && next != null && next.isValid()) {
                        middlePoint = GeoUtils.getMidpoint(current.getLatitude(), current.getLongitude(),
                                next.getLatitude(), next.getLongitude());
                    }
                    insertAfter = true;
                } else {
                    GeoPoint2 current = points[index];
                    GeoPoint2 previous = points[index - 1];
                    if (current != null && current.isValid() && previous != null && previous.isValid()) {
                        middlePoint = GeoUtils.getMidpoint(current.getLatitude(), current.getLongitude(),
                                previous.getLatitude(), previous.getLongitude());
                    }
                }
            }
            List<GeoPoint2> pointList = new ArrayList<>(Arrays.asList(points));
            if (points.length == 2) {
                pointList.add(1, middlePoint);
            } else {
                pointList.add(insertAfter ? index + 1 : index, middlePoint);
            }
            pointList.toArray(result);
            return insertMiddlePoints(result);
        }
        return points;
    }

    /**
     * Re-enables marker taps at once by cancelling the pending re-arm.
     */
    public void updateViewAfterTimer() {
        cancelDelayedUpdate2();
    }

    /**
     * The first marker whose id equals markerId, skipping null markers and ids; null when none
     * matches or the inputs are empty.
     */
    protected MapMarker findMarkerById(Integer markerId, List<MapMarker> markers) {
        if (markers != null && !markers.isEmpty() && markerId != null) {
            for (MapMarker marker : markers) {
                if (marker == null) {
                    continue;
                }
                Integer id = marker.getId();
                if (id != null && id.equals(markerId)) {
                    return marker;
                }
            }
        }
        return null;
    }

    protected void scheduleClearDelay() {
        // The post is not stored, so it cannot be cancelled; needsRedraw becomes true 500 ms later
        // in any case.
        new Handler().postDelayed(this::clearDelayFlag, 500L);
    }

    /**
     * On the favorite screen: the saved address under edit unless the current position is asked
     * for. For main, pre, chat, order edit, history detail, driver location and a null screen it
     * defers to getCurrentLatLng, except that outside the pre-screen a draft with two or more
     * addresses gives null. The other listed screens give null.
     */
    protected LatLng getPreferredPoint(boolean useCurrentPosition) {
        if (displayType == DisplayType.FAVORITE_ADDRESS) {
            RideStatus editedAddress = SavedAddressesProvider.getInstance().getEditedAddress();
            if (editedAddress != null && !useCurrentPosition) {
                return new LatLng(editedAddress.getLatitude(), editedAddress.getLongitude());
            }
            return getCurrentLatLng(useCurrentPosition);
        }
        MapScreen screen = this.markersType;
        if (screen != MapScreen.SPECIAL_TRANSPORT_HISTORY && screen != MapScreen.ORDERS_HISTORY
                && screen != MapScreen.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS && screen != MapScreen.RIPPLE_ANIMATION
                && screen != MapScreen.ORDERED_CREW_AND_DEPARTURE_ADDRESS && screen != MapScreen.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                && screen != MapScreen.WORK_ADDRESS_WITH_ASSIGNED_TECH) {
            if (screen != MapScreen.PRE_SCREEN_CREWS) {
                ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrderInfo();
                if (activeOrder.getAddresses() != null && activeOrder.getAddresses().size() > 1) {
                    return null;
                }
                return getCurrentLatLng(useCurrentPosition);
            }
            return getCurrentLatLng(useCurrentPosition);
        }
        return null;
    }

    public abstract void onMapRecreated();

    /**
     * setShouldUseGeocoding has to be called before this, because geocoding is wired only here;
     * marker events and colors are wired regardless.
     */
    public void onViewReady() {
        updateAccentColors();
        if (shouldUseGeocoding) {
            subscribeToPinPosition();
            subscribeToGeocoding();
        }
        subscribeToMarkerEvents();
        viewHelper = new BaseViewHelper();
    }

    /** The screen stopped: the route timer and the running animations end. */
    public void onStop() {
        stopUpdates();
        clearRouteAnimations();
    }

    protected abstract void refreshMapViewInternal();

    /**
     * True on the main, pre and departure-with-crews screens when the marker's id equals the draft
     * crew's id; any null along the way gives false.
     */
    protected boolean isCrewMarkerInMode(MapMarker marker) {
        MapScreen screen = this.markersType;
        if (screen != MapScreen.MAIN_SCREEN_CREWS && screen != MapScreen.PRE_SCREEN_CREWS
                && screen != MapScreen.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
            return false;
        }
        if (marker == null) {
            return false;
        }
        ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrderInfo();
        if (activeOrder == null) {
            return false;
        }
        Crew crew = activeOrder.getCrew();
        if (crew == null) {
            return false;
        }
        Integer markerId = marker.getId();
        if (markerId == null) {
            return false;
        }
        return crew.getCrewId() == markerId.intValue();
    }

    /**
     * Clears the map and disposes the geocoding, marker-event and route subscriptions;
     * subscribeToGeocoding can subscribe again afterwards, but marker taps need
     * subscribeToMarkerEvents again.
     */
    public void pause() {
        clearMap();
        io.reactivex.disposables.CompositeDisposable composite = disposables;
        if (composite != null) {
            composite.clear();
        }
        disposeRouteSubscription();
    }

    public void onStart() {
        // Changes the stamp that onPositionGeocoded compares each result's request time against.
        startTime = System.currentTimeMillis();
    }

    /**
     * Matches ids -101 and -100 only; createMarkerView scales these two differently, to 0.5 and
     * 0.65.
     */
    protected boolean isUserLocationMarker(MapMarker marker) {
        if (marker == null) {
            return false;
        }
        Integer markerId = marker.getId();
        if (markerId == null) {
            return false;
        }
        return markerId.intValue() == -101 || markerId.intValue() == -100;
    }

    /**
     * A non-null invalid point leaves the array as it is; a null or empty array gives a
     * one-element array. Example: [B, C] with A gives [A, B, C].
     */
    protected GeoPoint2[] prependPoint(GeoPoint2[] points, GeoPoint2 point) {
        if (point != null && !point.isValid()) {
            return points;
        }
        if (points != null && points.length != 0) {
            GeoPoint2[] result = new GeoPoint2[points.length + 1];
            result[0] = point;
            System.arraycopy(points, 0, result, 1, points.length);
            return result;
        }
        return new GeoPoint2[]{point};
    }

    protected abstract boolean isMapReady();

    public void enableGeocoding() {
        geocodingEnabled = true;
    }

    /**
     * The route color at alpha 90, computed on first use and then reused.
     */
    protected int getAnimTrackBackgroundColor() {
        if (animTrackBackgroundColor == 0) {
            animTrackBackgroundColor = ColorUtils.setAlphaComponent(getResources().getColor(R.color.route_color), 90);
        }
        return animTrackBackgroundColor;
    }

    /**
     * The current order's crew position when the crew exists and is valid, else null.
     */
    protected GeoPoint2 getAssignedCrewPosition() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return null;
        }
        Crew crew = order.getCrew();
        if (crew == null) {
            return null;
        }
        if (!crew.isValid()) {
            return null;
        }
        return new GeoPoint2(crew.getLatitude(), crew.getLongitude());
    }

    public abstract GeoPoint2 getCurrentPosition();

    public abstract float getCurrentZoom();

    protected abstract LatLng getMapCurrentPoint();

    public MapPreferences.MapProvider getMapType() {
        return mapType;
    }

    public MapScreen getMarkersDisplayingType() {
        return markersType;
    }

    protected abstract GeoPoint2 getPinPosition();

    /**
     * The pin's top margin plus its approximate height, each rounded separately. The favorite
     * screen uses pinTopMargin when positive, else its own dimension; every other display type
     * uses the pre-screen dimension.
     */
    protected int getPinViewTopMarginPx() {
        Resources resources = getResources();
        float margin;
        switch (displayType) {
            case FAVORITE_ADDRESS: {
                int topMargin = this.pinTopMargin;
                if (topMargin > 0) {
                    margin = topMargin;
                    break;
                }
                margin = resources.getDimension(R.dimen.favor_screen_position_pin_top_margin);
                break;
            }
            default:
                margin = resources.getDimension(R.dimen.pre_screen_position_pin_top_margin);
                break;
        }
        return Math.round(margin) + Math.round(resources.getDimension(R.dimen.pin_approximate_height));
    }

    protected Bitmap getSelectionBitmap() {
        Drawable drawable = BitmapUtils.getTintedDrawable(R.drawable.ic_selected_crew_background, R.color.accent);
        if (drawable != null) {
            return BitmapUtils.drawableToBitmap(drawable);
        }
        return null;
    }

    /**
     * Midpoint of two fingers in pixels, e.g. (100, 200) and (300, 400) give (200, 300); null
     * unless exactly two pointers are down.
     */
    protected Point getTouchEventMiddlePoint() {
        MotionEvent event = this.touchEvent;
        if (event != null && event.getPointerCount() == 2) {
            Point first = new Point();
            Point second = new Point();
            Point middle = new Point();
            try {
                first.x = (int) touchEvent.getX(0);
                first.y = (int) touchEvent.getY(0);
                second.x = (int) touchEvent.getX(1);
                second.y = (int) touchEvent.getY(1);
                middle.x = (first.x + second.x) / 2;
                middle.y = (first.y + second.y) / 2;
                return middle;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    public OrderWorkCopy getUpdatedOrderWorkCopy() {
        return updatedOrderWorkCopy;
    }

    protected abstract void showMarkersList(List<MapMarker> markers, boolean needToResize);

    /**
     * True when this instance's provider is the one currently chosen in MapPreferences.
     */
    public boolean isCurrentMapType() {
        return MapPreferences.getInstance().getMapProvider() == getMapType();
    }

    public abstract void updateMapOnResume();

    /**
     * Moves to the draft arrival at the stop index for ARRIVAL, or to the draft departure for NONE
     * and the departure types; falls back to the current order's valid departure.
     */
    public void showAddress(SavedAddressType addressType) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        RideStatus address;
        switch (addressType) {
            case ARRIVAL: {
                int arrivalIndex = OrderManager.getInstance().getStopIndex();
                address = OrderManager.getInstance().getActiveOrderInfo().getAddress(arrivalIndex);
                break;
            }
            case NONE:
            case DEPARTURE_ENTRANCE_IN_FOCUS:
            case DEPARTURE:
                address = OrderManager.getInstance().getDepartureAddressValue();
                break;
            default:
                address = null;
                break;
        }
        if (address != null && address.isValid()) {
            moveMap(new GeoPoint2(address), true);
        } else if (order != null && order.getDeparture() != null && order.getDeparture().isValid()) {
            moveMap(new GeoPoint2(order.getDeparture()), true);
        }
    }

    public void setMapInitialized() {
        // Opens the gate in updateView; nothing is redrawn until this has been called.
        isStarted = true;
    }

    protected abstract void drawRoute(GeoPoint2 center, List<GeoPoint2> points);

    /**
     * Whether the route starts near the departure: always true on the main screen, otherwise true
     * when the departure (the order's, or the draft's without an order) is closer to the first
     * point than to the last. False for fewer than two points or no valid departure.
     */
    protected boolean isCloserToOrigin(GeoPoint2[] points) {
        if (points != null && points.length > 1) {
            if (markersType == MapScreen.MAIN_SCREEN_CREWS) {
                return true;
            }
            Order order = OrderManager.getInstance().getCurrentOrder();
            Coordinates reference;
            GeoPoint2 first;
            GeoPoint2 last;
            if (order != null) {
                Address departure = order.getDeparture();
                reference = departure;
                if (reference == null || !departure.isValid()) {
                    return false;
                }
                first = points[0];
                last = points[points.length - 1];
            } else {
                ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrderInfo();
                if (activeOrder == null) {
                    return false;
                }
                RideStatus departure = activeOrder.getDeparture();
                reference = departure;
                if (reference == null || !departure.isValid()) {
                    return false;
                }
                first = points[0];
                last = points[points.length - 1];
            }
            return isCloserToFirst(reference, first, last);
        }
        return false;
    }

    /**
     * Ends the pin subscription; the reference is kept, so a later subscribeToGeocoding sees it
     * disposed and subscribes again.
     */
    public void disposeCurrentGeocoding() {
        io.reactivex.disposables.Disposable disposable = geocodingDisposable;
        if (disposable != null && !disposable.isDisposed()) {
            geocodingDisposable.dispose();
        }
    }

    protected abstract void routeDrawRouteWithPoints(GeoPoint2 center, GeoPoint2[] points);

    /**
     * Frames the preliminary cost route; a null center is passed on to routeDrawRouteWithPoints as
     * it is.
     */
    public void updateLastOrderPoints() {
        OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
        if (preliminaryInfo == null) {
            return;
        }
        GeoPoint2[] points = preliminaryInfo.getRoutePoints();
        if (points != null && points.length > 0 && !isMoveBlocked) {
            LatLng center = GeoUtils.getCenter(points);
            centerLatLng = center;
            routeDrawRouteWithPoints(center != null ? new GeoPoint2(center.latitude, center.longitude) : null, points);
        }
    }

    /**
     * True when the marker's id equals the current order's crew id; false without an order or
     * crew.
     */
    protected boolean isLastRideMatching(MapMarker marker) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return false;
        }
        Crew crew = order.getCrew();
        if (crew == null) {
            return false;
        }
        return marker != null && marker.getId().intValue() == crew.getCrewId();
    }

    /**
     * Values above 100 are folded into 100–199: 250 becomes 50, then 150, giving (int)(80 / 150 ×
     * 30) = 16 without an ordered crew. A value of 100 or less is used as is: 50 gives 80 / 50 ×
     * 30 = 48.
     */
    protected int calculateOffset(int routeOffset, boolean orderedCrew) {
        int baseOffset = orderedCrew ? 50 : 80;
        if (routeOffset > 100) {
            routeOffset -= routeOffset / 100 * 100;
            if (routeOffset < 100) {
                routeOffset += 100;
            }
        }
        return (int) ((double) baseOffset / routeOffset * 30.0);
    }

    /**
     * The present moment, converted to server time, checked against start and end with
     * DateFormatter.isBetween.
     */
    protected boolean isWithinDateRange(Date start, Date end) {
        return DateFormatter.isBetween(Environment.getInstance().toServerTime(new Date()), start, end);
    }

    /**
     * Map crews (outside JaldaTo mode) with the draft addresses, plus a marker at the given
     * location; nothing is shown when both are absent, and route animations are cleared first.
     */
    public void showCurrentLocation(Location location) {
        boolean jaldaToMode = Settings2.getInstance().isJaldaToMode();
        List<Crew> crews;
        if (!jaldaToMode) {
            crews = AppSettings.getInstance().getMapCrews();
        } else {
            crews = null;
        }
        List<MapMarker> markers;
        if (crews != null && !crews.isEmpty()) {
            Crew selectedCrew = OrderManager.getInstance().getActiveOrderInfo().getCrew();
            boolean crewPreselected = OrderManager.getInstance().isCrewPreselected();
            markers = MapComparators.createMarkers(crews, getAddresses(), crewPreselected ? selectedCrew : null, true);
        } else {
            markers = new ArrayList<>();
        }
        if (location != null) {
            markers.add(createLocationMarker(location));
        }
        if (!markers.isEmpty()) {
            clearRouteAnimations();
            showMarkersList(markers, false);
        }
    }

    /**
     * 1 when the point lies above upperLatitude or beyond upperLongitude, -1 when it is below both
     * lower limits, else 0. Example with upper (10, 20) and lower (0, 0): (5, 25) gives 1, (-1,
     * -1) gives -1 and (-1, 5) gives 0.
     */
    protected int compareBounds(double upperLatitude, double lowerLatitude, double upperLongitude, double lowerLongitude,
                                double latitude, double longitude) {
        return !(latitude > upperLatitude) && !(longitude > upperLongitude)
                ? latitude < lowerLatitude && longitude < lowerLongitude ? -1 : 0
                : 1;
    }

    /**
     * With an order: whether its route is visible. Without one: true on the history and
     * special-transport screens, else whether the preliminary route is visible.
     */
    protected boolean isRouteSupported() {
        if (OrderManager.getInstance().getCurrentOrder() != null) {
            return OrderManager.getInstance().isOrderRouteVisible();
        }
        MapScreen screen = this.markersType;
        if (screen != MapScreen.SPECIAL_TRANSPORT_HISTORY && screen != MapScreen.ORDERS_HISTORY
                && screen != MapScreen.ORDERS_HISTORY_DETAIL) {
            return OrderManager.getInstance().isPreliminaryRouteVisible();
        }
        return true;
    }

    /**
     * Compares crewId with the order's crew, or with the active crew when the order has none;
     * false without an order.
     */
    protected boolean isCrewGroupSelected(int crewId) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        boolean selected = false;
        if (order != null) {
            Crew crew = order.getCrew();
            if (crew == null) {
                crew = OrderManager.getInstance().getActiveCrew();
            }
            if (crew != null && crew.getCrewId() == crewId) {
                selected = true;
            }
        }
        return selected;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the refresh interval when the view leaves the window; the subscriptions in
        // disposables are left for pause or release.
        stopUpdates();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The first layout always leaves FIRST_INITIATING, even for the provider that
        // moveMapByType skips; the initial move runs here only when the service was not restored.
        if (initiatingState.equals(InitiatingState.FIRST_INITIATING)) {
            if (!ServiceStatus.getInstance().isRestored()) {
                moveMapByType();
            }
            initiatingState = InitiatingState.AFTER_FIRST_INITIATING;
        }
    }

    /**
     * The pin is needed outside technics and history mode while either geocode flag is set.
     */
    public boolean isPinRequired() {
        boolean technicsMode = UserSession.getInstance().isTechnicsMode();
        boolean historyMode = UserSession.getInstance().isHistoryMode();
        return !technicsMode && !historyMode && (canGeocodeFromCurrentPosition || canGeocodeFromMapPosition);
    }

    /**
     * Same type, icon resource and exact position under Double.compare, so NaN matches NaN while
     * 0.0 and -0.0 differ; null positions never match.
     */
    protected boolean isSameMarker(MapMarker first, MapMarker second) {
        boolean same = false;
        if (first != null && second != null) {
            if (first.getType() != second.getType()) {
                return false;
            }
            if (first.getIconResource() != second.getIconResource()) {
                return false;
            }
            LatLng firstPosition = first.getPosition();
            LatLng secondPosition = second.getPosition();
            if (firstPosition != null && secondPosition != null
                    && Double.compare(firstPosition.latitude, secondPosition.latitude) == 0
                    && Double.compare(firstPosition.longitude, secondPosition.longitude) == 0) {
                same = true;
            }
        }
        return same;
    }

    /**
     * True when the effective crew type is missing or has no custom icon.
     */
    protected boolean isNotTaxiType() {
        CrewType selectedCrewGrewType = getSelectedCrewGrewType();
        return selectedCrewGrewType == null || !selectedCrewGrewType.hasCustomIcon();
    }

    /**
     * Adds midpoints, through addIntermediatePoints, to a route whose longest segment exceeds
     * twice the average; otherwise returns it unchanged. Example: segments of 100, 100, 100 and
     * 500 m average 200, so the 500 m one is split into two of 250 m and one point is added.
     */
    protected GeoPoint2[] simplifyRoute(GeoPoint2[] routePoints) {
        if (routePoints != null && routePoints.length > 1) {
            Pair<Integer, Integer> distances = calculateRouteDistances(routePoints);
            int averageDistance = distances.first.intValue();
            // An average of 0 (from the (0, 0) result) makes the ratio NaN, and the route comes
            // back as it is.
            if ((double) distances.second.intValue() / averageDistance > 2.0) {
                List<GeoPoint2> densePoints = addIntermediatePoints(new ArrayList<>(Arrays.asList(routePoints)), averageDistance);
                if (densePoints != null && !densePoints.isEmpty()) {
                    routePoints = densePoints.toArray(new GeoPoint2[densePoints.size()]);
                }
            }
        }
        return routePoints;
    }

    public abstract void clearMap();

    public void setAddressTypeToSelectByMoving(SavedAddressType addressType) {
        this.addressTypeToSelect = addressType;
    }

    /**
     * Computes balanced points for the track: nulls dropped, grown to 50 points with midpoints
     * when it has 2 to 49, the assigned crew's position put first unless the order has both
     * tracks, then densified. The result is stored only when crewRoute has no balanced points yet
     * and densifying changed the length; otherwise the track keeps what it had.
     */
    protected void setBalancedTrack(RouteTrack track) {
        GeoPoint2[] points = insertMiddlePoints(removeNullPoints(track.getPoints()));
        GeoPoint2 crewPosition;
        if (hasBothTracks()) {
            crewPosition = null;
        } else {
            crewPosition = getAssignedCrewPosition();
        }
        if (crewPosition != null) {
            GeoPoint2[] pointsWithCrew = prependPoint(points, crewPosition);
            RouteTrack currentCrewRoute = crewRoute;
            if (currentCrewRoute == null || currentCrewRoute.getBalancedPoints() == null) {
                GeoPoint2[] simplified = simplifyRoute(pointsWithCrew);
                if (pointsWithCrew != null && simplified != null && pointsWithCrew.length != simplified.length) {
                    track.setBalancedPoints(simplified);
                }
            }
        } else {
            RouteTrack currentCrewRoute = crewRoute;
            if (currentCrewRoute == null || currentCrewRoute.getBalancedPoints() == null) {
                GeoPoint2[] simplified = simplifyRoute(points);
                if (points != null && simplified != null && points.length != simplified.length) {
                    track.setBalancedPoints(simplified);
                }
            }
        }
    }

    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
    }

    public void setCanGeocodeFromCurrentPosition(boolean canGeocodeFromCurrentPosition) {
        this.canGeocodeFromCurrentPosition = canGeocodeFromCurrentPosition;
    }

    public void setCanGeocodeFromMapPosition(boolean canGeocodeFromMapPosition) {
        this.canGeocodeFromMapPosition = canGeocodeFromMapPosition;
        // Clearing the flag also zeroes both route indexes, so isRouteFilled turns false.
        if (!canGeocodeFromMapPosition) currentIndex = targetIndex = 0;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setFavoriteEditListener(FavoriteSelectionListener favoriteListener) {
        this.favoriteListener = favoriteListener;
    }

    public void setListener(MapListener listener) {
        this.listener = listener;
    }

    public void setMapInitialPosition(GeoPoint2 mapInitialPosition) {
        this.mapInitialPosition = mapInitialPosition;
    }

    public void setMapType(MapPreferences.MapProvider mapType) {
        this.mapType = mapType;
    }

    public void setMapVisible(boolean mapVisible) {
        this.mapVisible = mapVisible;
    }

    public void setMarkersDisplayingType(MapScreen type) {
        // The previous type is kept for updateRippleRoute's animation choice; nothing is redrawn
        // until updateView runs.
        previousMarkersType = this.markersType;
        this.markersType = type;
    }

    public void setNeedCheckAllPointVisible(boolean needCheckAllPointsVisible) {
        this.needCheckAllPointsVisible = needCheckAllPointsVisible;
    }

    public void setNeedToAnimateAfterGeocoding(boolean needToAnimateAfterGeocoding) {
        this.needToAnimateAfterGeocoding = needToAnimateAfterGeocoding;
    }

    public void setNeedToUpdateCrews(boolean needToUpdateCrews) {
        this.needToUpdateCrews = needToUpdateCrews;
    }

    public void setPinTopMargin(int pinTopMargin) {
        this.pinTopMargin = pinTopMargin;
    }

    public void setSelectedListTab(CrewListTab selectedListTab) {
        this.selectedListTab = selectedListTab;
    }

    public void setShouldUseCoordinatesCorrection(boolean shouldUseCoordinatesCorrection) {
        this.shouldUseCoordinatesCorrection = shouldUseCoordinatesCorrection;
    }

    public void setShouldUseGeocoding(boolean shouldUseGeocoding) {
        this.shouldUseGeocoding = shouldUseGeocoding;
    }

    public void setUpdatedOrderWorkCopy(OrderWorkCopy updatedOrderWorkCopy) {
        this.updatedOrderWorkCopy = updatedOrderWorkCopy;
    }

    public void setUserInteracted(boolean userInteracted) {
        this.userInteracted = userInteracted;
    }

    public abstract void setZoom(float zoom);

    public void subscribeToGeocoding() {
        // Nothing happens before subscribeToPinPosition has run. The subscription is added to
        // disposables, so pause disposes it.
        if (pinPositionObservable != null) {
            io.reactivex.disposables.Disposable disposable = geocodingDisposable;
            if (disposable == null || disposable.isDisposed()) {
                io.reactivex.disposables.Disposable subscription = geocodingDisposable = pinPositionObservable.subscribe(this::onPositionGeocoded,
                        MapViewBase::onGeocodeError);
                disposables.add(subscription);
            }
        }
    }

    /**
     * Each call adds another subscription to disposables; after pause or release it has to be
     * called again for taps to reach the listener.
     */
    protected void subscribeToMarkerEvents() {
        io.reactivex.disposables.Disposable disposable = markerSubject.filter(this::isOrderCrewMarker).subscribe(this::onMarkerSelected, MapViewBase::logGeocodeError);
        disposables.add(disposable);
    }

    /**
     * Builds the icon view from the marker's layout and images. With scaleImages, the images of
     * markers with positive ids or ids -100 and -103 are scaled to 0.65 and those of id -101 to
     * 0.5; other images keep their size.
     */
    protected MarkerIconView createMarkerView(MapMarker marker, boolean scaleImages) {
        MarkerIconView view = new MarkerIconView(getContext());
        view.setRootViewLayoutResource(marker.getLayoutResource());
        if (scaleImages) {
            List<ImageView> images = marker.getImageViews();
            if (images != null && !images.isEmpty()) {
                for (ImageView image : images) {
                    if (image != null) {
                        if (marker.getId().intValue() > 0 || marker.getId().intValue() == -100
                                || marker.getId().intValue() == -103) {
                            image.setScaleX(0.65F);
                            image.setScaleY(0.65F);
                            continue;
                        }
                        if (marker.getId().intValue() == -101) {
                            image.setScaleX(0.5F);
                            image.setScaleY(0.5F);
                        }
                    }
                }
                view.setImageViewDrawable(images);
            }
        } else {
            view.setImageViewDrawable(marker.getImageViews());
        }
        view.initView();
        view.updateView();
        return view;
    }

    public abstract void moveMap(GeoPoint2 point, boolean allPointsVisible);

    /** Moves the camera to the point at the default zoom; stays still while a lookup runs. */
    public void moveTo(GeoPoint2 point, boolean animated) {
        if (!GeoRepository.getInstance().isActive()) {
            moveToPointWithZoom(point, animated);
        }
    }

    /** Fits the camera to the route of the current screen. */
    public void drawRoute() {
        moveMapByType();
    }

    /** Fits the camera to the draft's route, or to its addresses. */
    public void showAllPoints() {
        moveToMainScreenRoute();
    }

    /** Drops the drawn routes and their animations. */
    public void clearRoute() {
        clearRouteAnimations();
        disposeRouteSubscription();
        departureRoute = null;
        arrivalRoute = null;
        driverRoute = null;
        crewRoute = null;
    }

    /** Stops the camera's running animation, as when the user touches the map. */
    public abstract void stopAnimation();

    /** True while the map is attached to a window. */
    public boolean isAttached() {
        return isActive();
    }

    /** Ends every subscription and timer; the map is not used again. */
    public void release() {
        stopUpdates();
        stopCrewsUpdates();
        disposeRouteSubscription();
        clearRouteAnimations();
        disposables.clear();
    }

    /**
     * Disposes the crew refresh subscription and resets the reference, as stopUpdates does for the
     * route interval.
     */
    public void stopCrewsUpdates() {
        io.reactivex.disposables.Disposable disposable = this.crewUpdateDisposable;
        if (disposable != null && !disposable.isDisposed()) {
            this.crewUpdateDisposable.dispose();
            this.crewUpdateDisposable = null;
        }
    }

    protected abstract void startRouteRefresh();

    /**
     * Removes the pending unlockInput post; inputLocked keeps its current value.
     */
    protected void cancelPinHandler() {
        Handler pinHandler = this.unlockHandler;
        if (pinHandler != null) {
            Runnable runnable = this.unlockRunnable;
            if (runnable != null) {
                pinHandler.removeCallbacks(runnable);
                this.unlockHandler = null;
                this.unlockRunnable = null;
            }
        }
    }

    /**
     * Disposes the route subscription, if any, and resets the reference so a new one can be
     * stored.
     */
    protected void disposeRouteSubscription() {
        io.reactivex.disposables.Disposable disposable = routeDisposable;
        if (disposable != null) {
            disposable.dispose();
            routeDisposable = null;
        }
    }

    public abstract void moveToPointWithZoom(GeoPoint2 point, boolean animated);

    /**
     * Chooses where onPositionGeocoded stores a result; CREATE_ORDER takes the same branch as any
     * value other than FAVORITE_ADDRESS and UPDATE_ORDER.
     */
    public enum DisplayType {
        CREATE_ORDER,
        FAVORITE_ADDRESS,
        UPDATE_ORDER
    }

    /**
     * During geocoding the calls come in this order: onGeocodingStarted as a pin point arrives,
     * onGeocodingInProgress after the 1000 ms step, onMarkersChanged when a lookup returns, then
     * onGeocodingFinished and onRouteChanged once the address is stored.
     */
    public interface MapListener {
        /**
         * Sent only for results whose request time matches startTime, after the address has been
         * stored.
         */
        void onGeocodingFinished();

        void onGeocodingInProgress();

        /**
         * At most one call per 1000 ms, and only on the screens isOrderCrewMarker admits.
         */
        void onMarkerClick(MapMarker marker);

        /** A geocoded address was taken: the markers show it on the next refresh. */
        void onMarkersChanged();

        /**
         * Sent by notifyListenerPreScreen, and only while the pre-screen is shown.
         */
        void onMainScreenShown();

        /**
         * Sent for every pin point, before the debounce, right after GeoRepository has been marked
         * active.
         */
        void onGeocodingStarted(GeoPoint2 point);

        /** The camera moved under the user's gesture. */
        void onMapMoved();

        /**
         * Follows onGeocodingFinished for each accepted result, before the camera moves to the new
         * address.
         */
        void onRouteChanged();

        /** The departure was geocoded to a point in a served city. */
        void onDepartureChanged();

        void onMapReady();

        void onMapLoaded();
    }
}
