/*
 * Renders the taxi map on an osmdroid MapView that is inflated only after a delayed start, and
 * draws crew and address markers, a pulsing departure marker and several route polylines on it.
 * Marker lists arrive through showMarkersList, which compares them with the overlays through
 * markerData, then moves each marker along its queue of key points with chained ValueAnimators
 * that can resume after an interruption. Route tracks are drawn either whole or segment by segment
 * from RxJava interval streams, and each stream's disposable must be cleared together with its
 * segment list. Camera work (pinch and double-tap zoom, pin offsets, fitting a route above the
 * bottom panel) shares targetZoom, currentZoom, cameraReady and zoomAnimating, and many methods
 * return quietly while mapView is still null.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import addresses.Address;

import config.AppConfig;

import geo.GeoMath;

import helpers.ArrayUtils;
import helpers.GeoUtils;
import utils.IdFormatUtils;
import helpers.ScreenUtils;

import logging.AppLogger;

import map_models.MapMarker;
import geo.GeoPoint2;
import map_models.MapScreen;
import ru.zenrenix.taxophone.view.view.map.maps.RouteTrack;

import markers.MapComparators;

import ordermodels.Order;

import ordering.OrderManager;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

import app.places.GeoRepository;

import map.MapPreferences;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.GestureHandler;

import session.UserSession;

import settings.AppSettings;

import app.crew.KeyPoint;

/**
 * Overlay order matters here: the four location overlays added first occupy indexes 0 to 3, so
 * later inserts at fixed indexes 1, 2 and 3 stay in range. Track polylines inserted at index 0 are
 * drawn beneath everything else, because osmdroid draws overlays in list order.
 */
public class TaxiMapView extends MapViewBase {
    protected MapView mapView;
    /**
     * Pulse markers started by startRouteRefresh. It is a copy-on-write list, so animator
     * callbacks can remove entries while clearAnimatedMarkers iterates over a snapshot.
     */
    private final CopyOnWriteArrayList<AnimatedMarker> animatedMarkers = new CopyOnWriteArrayList<>();
    /**
     * Zoom accumulated during a pinch; zoomCrossesThreshold also overwrites it with the map's
     * current level.
     */
    private float currentZoom;
    /**
     * Set from outside; while true, routeDrawRouteWithPoints and animateZoomToBounds leave the
     * camera alone.
     */
    private boolean userInteracted;
    /**
     * Centre of the last route passed to routeDrawRouteWithPoints, used by the fit loop and by
     * recentering.
     */
    private LatLng targetCenter;
    /**
     * Whole-route lines for track ids -104, -106 and non-live -107, each paired with the
     * RouteTrack in primaryRoute, secondaryRoute or tertiaryRoute; a non-null value means that
     * line is on the map.
     */
    private Polyline primaryTrackOverlay;
    private Polyline secondaryTrackOverlay;
    private Polyline tertiaryTrackOverlay;
    /**
     * Background line under the animated live route, added once by addAnimTrack.
     */
    private Polyline animTrackOverlay;
    /**
     * Segments drawn by the repeating scheduleRouteSegments cycle; clearPendingSegments removes
     * them.
     */
    private final List<Polyline> primarySegments = new ArrayList<>();
    /**
     * Segments drawn by the one-pass updateRouteTrack animation; clearSecondarySegments and
     * clearRouteSegmentsAndState remove them.
     */
    private final List<Polyline> secondarySegments = new ArrayList<>();
    private org.osmdroid.events.MapListener mapListener;
    /**
     * Shared by the delayed loop of moveToPointWithZoom and by animateZoomToBounds; each writes it
     * before using it.
     */
    private double targetZoom;
    /**
     * Zoom level when the latest double-tap zoom began; stepping stops at 1.125 times this value.
     */
    private double startZoom;
    /**
     * Links each marker overlay to the MapMarker it was built from. Lookups and removals go
     * through this map, so an overlay and its entry must always be removed together.
     */
    private final HashMap<Marker, MapMarker> markerData =
            new HashMap<>(AppSettings.getInstance().getMarkersCapacity());
    /**
     * Tick stream of the current double-tap zoom; it is replaced on each double tap and disposed
     * on detach.
     */
    private io.reactivex.disposables.Disposable zoomDisposable;
    /**
     * Geographic point held fixed for the whole pinch, so the zoom centre doesn't drift;
     * resetPinchState clears it.
     */
    private LatLng lastCenter;
    private GestureHandler pinchHandler;
    /**
     * Handler and runnable of the delayed zoom loop from onZoomPinchTap, kept so that
     * onRouteUpdated and the next call can cancel it.
     */
    private Handler handler;
    private Runnable zoomRunnable;
    /**
     * Width in metres of a 380-pixel stretch at the top of the screen, measured once while it is
     * still 0.
     */
    private int screenWidthInMeters;

    /**
     * The osmdroid configuration is set here, before any MapView exists, because the map itself is
     * inflated later from onViewReady.
     */
    public TaxiMapView(Context context) {
        super(context);
        initOsmConfig();
    }

    /**
     * Builds the id list for the overlay log line. idCount is static state written by buildIdList
     * and read right after it, so it is only meaningful after a call.
     */
    private static class OverlayIds {
        private static int idCount;

        /**
         * Joins the ids of marker overlays in list order; markers without an id appear as NO ID
         * and are not counted. Example: markers 12, one unnamed and -101 give "12,NO ID,-101" with
         * idCount 2. With no map or no overlay list the result is an empty string.
         */
        private static String buildIdList(MapView mapView) {
            StringBuilder sb;

            // Reset first, so a call on a null map still leaves a count of 0.
            idCount = 0;

            if (mapView != null) {
                sb = new StringBuilder();

                if (mapView.getOverlays() != null) {
                    // Iterates a read-only view of the live list, so nothing inside the loop can
                    // change it.
                    for (Overlay overlay : Collections.unmodifiableList(mapView.getOverlays())) {
                        if (overlay instanceof Marker) {
                            final Marker marker = (Marker) overlay;

                            String markerId;

                            if (TextUtils.isEmpty(marker.getId()))
                                markerId = "NO ID";
                            else {
                                idCount++;
                                markerId = marker.getId();
                            }

                            sb.append(markerId).append(",");
                        }
                    }

                    return trimTrailingComma(sb.toString());
                }
                return "";
            } else return "";
        }

        /**
         * Drops the last character, the separator that each append leaves behind; for example
         * "5,7," becomes "5,7". Null or empty input gives an empty string.
         */
        private static String trimTrailingComma(String origString) {
            return TextUtils.isEmpty(origString) ? "" : origString.substring(0, origString.length() - 1);
        }
    }

    /**
     * The osmdroid configuration is a process-wide singleton, so these settings apply to every
     * MapView. The user agent is set to the package name, and both tile queues are raised to 500
     * entries.
     */
    private void initOsmConfig() {
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue(getContext().getPackageName());
        org.osmdroid.config.Configuration.getInstance().setTileDownloadMaxQueueSize((short) 500);
        org.osmdroid.config.Configuration.getInstance().setTileFileSystemMaxQueueSize((short) 500);

        // With no usable cache directory, the library's existing cache location stays in effect.
        final File cacheDir = getOsmCacheDir();
        if (cacheDir != null) {
            org.osmdroid.config.Configuration.getInstance().setOsmdroidTileCache(cacheDir);
        }
    }

    /**
     * On API 29 and above this uses an osmdroid folder inside the app cache directory and creates
     * it when absent; it returns null if the folder can't be created. Below 29 it returns the
     * library's current cache location unchanged.
     */
    private File getOsmCacheDir() {
        if (Build.VERSION.SDK_INT >= 29) {
            final File cacheDir = new File(getContext().getCacheDir(), "osmdroid");
            boolean ok = true;
            if (!cacheDir.exists()) {
                ok = cacheDir.mkdir();
            }
            return ok ? cacheDir : null;
        }
        return org.osmdroid.config.Configuration.getInstance().getOsmdroidTileCache();
    }

    /**
     * Runs from onViewReady after a 500 ms delay. The layout must be inflated before findViewById,
     * and super.onViewReady and onMapReady come last, so the base class and listener only see a
     * fully configured mapView.
     */
    private void initMapView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_osm, this, true);
        mapView = findViewById(R.id.osm_map_view);
        mapView.setMultiTouchControls(true);
        // The zoom buttons are hidden, so the zoom changes only through gestures and code.
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        // Must run before any other overlay is added: the four location overlays fill the low
        // indexes that later fixed-index inserts rely on.
        addLocationOverlays();
        // Runs before the tile source and zoom levels are set; configureZoomLevels then changes
        // only the zoom and keeps this centre.
        centerOnInitialPoint();
        applyTileSource(mapView);
        configureZoomLevels();
        initMapListener();
        initPinchHandler();
        initGestureDetector();
        initAdditionalListeners();
        super.onViewReady();
        // setMapInitialized runs before the listener is told, so onMapReady handlers can rely on
        // the flag.
        setMapInitialized();
        if (listener != null) {
            listener.onMapReady();
        }
    }

    /** A hook for providers built on this view to add their own map listeners; none here. */
    protected void initAdditionalListeners() {
    }

    /**
     * Adds four location overlays, one of them kept in a local variable, so that indexes 0 to 3
     * exist before startRouteRefresh inserts at 1, showMarkersList at 2 and showSecondaryTrack at
     * 3.
     */
    private void addLocationOverlays() {
        if (mapView != null) {
            List<Overlay> overlays = mapView.getOverlays();
            if (overlays != null) {
                org.osmdroid.views.overlay.mylocation.DirectedLocationOverlay locOverlay = new org.osmdroid.views.overlay.mylocation.DirectedLocationOverlay(getContext());
                overlays.add(locOverlay);
                overlays.add(new org.osmdroid.views.overlay.mylocation.DirectedLocationOverlay(getContext()));
                overlays.add(new org.osmdroid.views.overlay.mylocation.DirectedLocationOverlay(getContext()));
                overlays.add(new org.osmdroid.views.overlay.mylocation.DirectedLocationOverlay(getContext()));
            }
        }
    }

    /**
     * Without an initial position, the map keeps whatever centre it already has.
     */
    private void centerOnInitialPoint() {
        if (mapInitialPosition != null) {
            if (mapView != null) {
                GeoPoint osmPoint = new GeoPoint(
                        mapInitialPosition.getLatitude(),
                        mapInitialPosition.getLongitude()
                );
                mapView.getController().setCenter(osmPoint);
            }
        }
    }

    /**
     * Through the tile provider's cache, this switches off DPI scaling of tiles, clears the
     * protected tile computers and the cached tiles, stops the cache from growing on its own and
     * marks memory as stressed.
     */
    protected void configureTiles() {
        if (mapView != null) {
            mapView.setTilesScaledToDpi(false);

            mapView.getTileProvider()
                    .getTileCache()
                    .getProtectedTileComputers()
                    .clear();

            mapView.getTileProvider()
                    .clearTileCache();

            mapView.getTileProvider()
                    .getTileCache()
                    .setAutoEnsureCapacity(false);

            mapView.getTileProvider()
                    .getTileCache()
                    .setStressedMemory(true);
        }
    }

    /**
     * The zoom limits come from getMinZoomLevel and getMaxZoomLevel, so without configured limits
     * the range is 4 to 21. The starting zoom is always the preference default.
     */
    protected void configureZoomLevels() {
        if (mapView != null) {
            mapView.setMinZoomLevel(getMinZoomLevel());
            mapView.setMaxZoomLevel(getMaxZoomLevel());
            mapView.getController().setZoom(MapPreferences.getInstance().getDefaultZoom());
        }
    }

    /**
     * Overridable, so a subclass can pick another tile source; configureTiles is applied to
     * whichever source was set.
     */
    protected void applyTileSource(MapView mapView) {
        mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.DEFAULT_TILE_SOURCE);
        configureTiles();
    }

    /**
     * Registered once from initMapView and removed by detachMapListeners on stop. Zoom events are
     * ignored; only scrolls feed pinSubject.
     */
    protected void initMapListener() {
        mapListener = new org.osmdroid.events.MapListener() {
            @Override
            public boolean onZoom(org.osmdroid.events.ZoomEvent event) {
                return false;
            }

            @Override
            public boolean onScroll(org.osmdroid.events.ScrollEvent event) {
                if (mapView != null) {
                    GeoPoint2 point = new GeoPoint2();
                    point.setLatitude(mapView.getMapCenter().getLatitude());
                    point.setLongitude(mapView.getMapCenter().getLongitude());

                    // In pin mode the point under the pin is reported instead of the map centre;
                    // offsetByPin with true moves north from the centre to reach it.
                    if (canGeocodeFromMapPosition) {
                        point = offsetByPin(
                                point,
                                mapView.getZoomLevelDouble(),
                                true
                        );
                    }

                    // Pin positions are published only while the route is filled and the point
                    // lies inside the service area. lastPinTime and the point's timestamp share
                    // one value, so consumers can match them.
                    if (isRouteFilled() && point != null) {
                        final LatLng pointToCheck = new LatLng(
                                point.getLatitude(),
                                point.getLongitude()
                        );

                        if (GeoRepository.getInstance().isInsideServiceArea(pointToCheck)) {
                            lastPinTime = System.currentTimeMillis();
                            point.setTimestamp(lastPinTime);
                            pinSubject.onNext(point);
                        }
                    }
                }

                return false;
            }
        };

        if (mapView != null) {
            mapView.addMapListener(mapListener);
        }
    }

    /**
     * Handles two-finger zoom; dispatchTouchEvent forwards events here only while at least two
     * pointers are down.
     */
    private void initPinchHandler() {
        pinchHandler = new GestureHandler(new GestureHandler.Listener() {
            @Override
            public void onPinchStart() {
                // Each new pinch forgets the previous span and centre, and stops any running
                // camera animation so it doesn't fight the gesture.
                resetPinchState();
                stopAnimation();
            }

            @Override
            public void onScale(GestureHandler.Event pinchEvent) {
                if (mapView != null) {
                    try {
                        // Events that arrive less than 20 ms after the last applied one are
                        // dropped, which limits updates to about 50 per second.
                        if (pinchEvent.getTime() - lastGestureTime < 20) {
                            return;
                        }

                        // The first event of a pinch only records the span and the starting zoom;
                        // an initialSpan of -1 marks a fresh gesture.
                        if (initialSpan == -1.0F) {
                            initialSpan = pinchEvent.getScale();
                            currentZoom = (float) mapView.getZoomLevelDouble();
                        }

                        lastGestureTime = pinchEvent.getTime();

                        LatLng pinchPoint = getPreferredPoint(true);
                        LatLng mapCenter = getMapCurrentPoint();
                        // The step is the logarithm, in base π, of the span ratio since the
                        // previous event. Spreading the fingers from 100 to about 314 adds 1.0 to
                        // the zoom, and pinching back by the same ratio subtracts 1.0.
                        float zoomStep = logBase3(pinchEvent.getScale(), initialSpan);
                        currentZoom += zoomStep;

                        // With a preferred point, the zoom is centred on it, held in lastCenter
                        // for the whole gesture; otherwise the point under the fingers is used
                        // with a touch offset.
                        if (pinchPoint != null) {
                            if (lastCenter == null) {
                                lastCenter = pinchPoint;
                            }

                            if (lastCenter != null) {
                                GeoPoint2 zoomCenter = new GeoPoint2();
                                zoomCenter.setLatitude(lastCenter.latitude);
                                zoomCenter.setLongitude(lastCenter.longitude);
                                // Turns the fixed point back into a map centre for the new zoom,
                                // so the point stays under the pin.
                                zoomCenter = offsetByPin(
                                        zoomCenter,
                                        currentZoom - 0.0027F,
                                        false
                                );

                                final GeoPoint originZoom =
                                        new GeoPoint(
                                                zoomCenter.getLatitude(),
                                                zoomCenter.getLongitude()
                                        );

                                if (mapView != null) {
                                    // Steps within ±0.01 are skipped as noise, and steps that
                                    // would leave the allowed range are ignored.
                                    if (canZoomBy(zoomStep) && (zoomStep > 0.01F || zoomStep < -0.01F)) {
                                        mapView.getController().setCenter(originZoom);
                                        mapView.getController().setZoom(currentZoom);
                                    }
                                }
                            }
                        } else {
                            if (mapView != null) {
                                if (lastCenter == null && mapCenter != null) {
                                    lastCenter = mapCenter;
                                }

                                if (lastCenter != null) {
                                    GeoPoint2 zoomCenter = new GeoPoint2();
                                    zoomCenter.setLatitude(lastCenter.latitude);
                                    zoomCenter.setLongitude(lastCenter.longitude);
                                    // Shifts the centre by the distance from the view centre to
                                    // the finger midpoint, so the point between the fingers stays
                                    // in place.
                                    zoomCenter = offsetByTouchPoint(
                                            zoomCenter,
                                            currentZoom - 0.0027F
                                    );

                                    final GeoPoint originZoom =
                                            new GeoPoint(
                                                    zoomCenter.getLatitude(),
                                                    zoomCenter.getLongitude()
                                            );

                                    if (canZoomBy(zoomStep) && (zoomStep > 0.01F || zoomStep < -0.01F)) {
                                        mapView.getController().setCenter(originZoom);
                                        mapView.getController().setZoom(currentZoom);
                                    }
                                }
                            }
                        }

                        // Spans are compared event to event: storing the current span makes the
                        // next step relative to this event, not to the start of the pinch.
                        pendingCenter = false;
                        initialSpan = pinchEvent.getScale();
                    }
                    catch (Throwable throwable) {
                        AppLogger.getInstance().error(throwable);
                    }
                }
            }
        });
    }

    /**
     * Only double taps are handled; the detector sees every event that dispatchTouchEvent
     * receives.
     */
    private void initGestureDetector() {
        gestureDetector = new GestureDetector(
                getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTapEvent(MotionEvent event) {
                        // The preferred point wins. Without one, the tapped location is used, and
                        // zoomToPoint applies the touch offset instead of the pin offset.
                        LatLng doubleTapPoint = getPreferredPoint(false);
                        LatLng clickPoint = getClickPoint();
                        int zoom = MapPreferences
                                .getInstance()
                                .getMaxZoom();

                        // cameraReady stays false until stepZoomTowards finishes, so moveMap calls
                        // are ignored during the zoom.
                        cameraReady = false;
                        zoomToPoint(
                                doubleTapPoint != null ? doubleTapPoint : clickPoint,
                                zoom,
                                doubleTapPoint == null
                        );

                        pendingCenter = false;
                        return true;
                    }
                }
        );
    }

    /**
     * Starts a new stepping stream after disposing any earlier one, so two double taps never zoom
     * at once. Ticks start after 100 ms and repeat every 5 ms; ticks are dropped when the main
     * thread falls behind, and each runs stepZoomTowards on the main thread.
     */
    private void zoomToPoint(LatLng point, float zoom, boolean useTouchOffset) {
        if (zoomDisposable != null && !zoomDisposable.isDisposed()) {
            zoomDisposable.dispose();
        }

        if (mapView != null) {
            // startZoom is taken before the null check on point, so it is refreshed even when no
            // zoom starts.
            startZoom = mapView.getZoomLevelDouble();
        }

        if (point == null) {
            return;
        }

        zoomDisposable = io.reactivex.Flowable.interval(100L, 5L, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(tick -> stepZoomTowards(zoom, point, useTouchOffset, tick));
    }

    // Zooms in by small steps until the requested level or the step limit is reached
    private void stepZoomTowards(float zoom, LatLng point, boolean useTouchOffset, Long tick) throws Exception {
        // Stepping stops once the map reaches 1.125 times the starting level. From 12 the cap is
        // 13.5, reached after about 75 steps of 0.02, roughly 375 ms of 5 ms ticks, even if the
        // requested level is 18.
        if (mapView != null && mapView.getZoomLevelDouble() < startZoom * 1.125) {
            double nextZoom = mapView.getZoomLevelDouble() + 0.02F;
            double requestedZoom = zoom;

            // A further step is taken only while one more 0.02 still stays below the requested
            // level; Math.min caps the final step.
            if (nextZoom < requestedZoom) {
                double stepZoom = (float) mapView.getZoomLevelDouble() + 0.01F;

                GeoPoint2 zoomCenter = new GeoPoint2();
                zoomCenter.setLatitude(point.latitude);
                zoomCenter.setLongitude(point.longitude);

                GeoPoint2 shiftedCenter;
                // The centre offset is computed at 0.01 above the current level, so the chosen
                // point keeps its screen position as the zoom grows.
                if (useTouchOffset) {
                    shiftedCenter = offsetByTouchPoint(zoomCenter, (float) stepZoom - 0.0027F);
                } else {
                    shiftedCenter = offsetByPin(zoomCenter, stepZoom - 0.0027F, false);
                }

                final GeoPoint position = new GeoPoint(
                        shiftedCenter.getLatitude(),
                        shiftedCenter.getLongitude()
                );

                double zoomLevel = mapView.getZoomLevelDouble() + 0.02F;
                mapView.getController().setCenter(position);
                mapView.getController().setZoom((float) Math.min(zoomLevel, requestedZoom));
                return;
            }
        }

        // Reached at either limit; with a map present the stream ends and cameraReady is restored.
        if (mapView != null) {
            zoomDisposable.dispose();
            cameraReady = true;
        }
    }

    /**
     * Marks the next scale event as the first of a new pinch.
     */
    private void resetPinchState() {
        initialSpan = -1.0F;
        lastCenter = null;
    }

    /**
     * The preference maximum when zoom limits are configured, otherwise 21; it also bounds the
     * route-fit loop.
     */
    private double getMaxZoomLevel() {
        if (MapPreferences.getInstance().hasZoomLimits()) {
            return MapPreferences.getInstance().getMaxZoom();
        } else {
            return 21.0;
        }
    }

    /**
     * The preference minimum when zoom limits are configured, otherwise 4; it also bounds the
     * route-fit loop.
     */
    private double getMinZoomLevel() {
        if (MapPreferences.getInstance().hasZoomLimits()) {
            return MapPreferences.getInstance().getMinZoom();
        } else {
            return 4.0;
        }
    }

    /**
     * Returns the logarithm of value/base in base π: a ratio of 1 gives 0, π gives 1, and 1/π
     * gives -1.
     */
    private float logBase3(float value, float base) {
        return (float) (Math.log(value / base) / Math.log(Math.PI));
    }

    /**
     * True when the current zoom plus delta stays within the preference limits, or within the
     * map's own limits when none are configured; false without a map. Example: at 20.8 with limits
     * 4 to 21, a delta of 0.3 is refused.
     */
    private boolean canZoomBy(float delta) {
        if (mapView != null) {
            if (MapPreferences.getInstance().hasZoomLimits()) {
                float min = MapPreferences.getInstance().getMinZoom();
                float max = MapPreferences.getInstance().getMaxZoom();
                float newZoom = (float) mapView.getZoomLevelDouble() + delta;
                return newZoom >= min && newZoom <= max;
            } else {
                float min = (float) mapView.getMinZoomLevel();
                float max = (float) mapView.getMaxZoomLevel();
                float newZoom = (float) mapView.getZoomLevelDouble() + delta;
                return newZoom >= min && newZoom <= max;
            }
        }

        return false;
    }

    /**
     * Defers map creation by 500 ms on a Handler bound to the calling thread's looper.
     * super.onViewReady runs only at the end of initMapView, so the base class isn't told the view
     * is ready until the map exists.
     */
    @Override
    public void onViewReady() {
        Handler handler = new Handler();
        handler.postDelayed(this::initMapView, 500);
    }

    /**
     * Removes every marker tracked in markerData and the three whole-route lines, resets their
     * routes and stops the repeating segment cycle. Pulse markers and the one-pass segments are
     * left to clearAnimatedMarkers and clearRouteSegmentsAndState.
     */
    @Override
    public void clearMap() {
        if (mapView != null) {
            List<Overlay> overlays = mapView.getOverlays();

            // Overlays are removed before markerData is cleared, because the map's keys are the
            // only handle on them.
            for (Marker marker : markerData.keySet()) {
                if (overlays != null && marker != null) {
                    overlays.remove(marker);
                }
            }

            markerData.clear();
            if (overlays != null) {
                if (primaryTrackOverlay != null) {
                    overlays.remove(primaryTrackOverlay);
                    primaryTrackOverlay = null;
                }

                if (secondaryTrackOverlay != null) {
                    overlays.remove(secondaryTrackOverlay);
                    secondaryTrackOverlay = null;
                }

                if (tertiaryTrackOverlay != null) {
                    overlays.remove(tertiaryTrackOverlay);
                    tertiaryTrackOverlay = null;
                }
            }

            primaryRoute = null;
            secondaryRoute = null;
            tertiaryRoute = null;

            clearPendingSegments();
            cancelSegmentAnimation();
            mapView.invalidate();

            AppLogger.getInstance().debug(TaxiMapView.class, "MARKERS",
                    "All markers removed");
        }
    }

    @Override
    public void updateMapOnResume() {
    }

    @Override
    public void onMapRecreated() {
    }

    /**
     * Shows a pulsing marker at the order's departure point; onRouteUpdatePending calls this again
     * when the zoom crosses level 14.
     */
    @Override
    protected void startRouteRefresh() {
        if (mapView != null) {
            Order order = OrderManager.getInstance().getOrder();

            if (order != null) {
                Address startAddress = order.getDeparture();
                // An invalid departure is replaced by a new Address built from it and given city
                // centre coordinates; only that new object is used below.
                if (startAddress != null && !startAddress.isValid()) {
                    startAddress = new Address(startAddress);
                    setCityCenterCoordinates(startAddress);
                }
                if (startAddress != null && startAddress.isValid()) {
                    lastDeparturePoint = new GeoPoint2(startAddress.getLatitude(), startAddress.getLongitude());
                    GeoPoint point = new GeoPoint(
                            startAddress.getLatitude(), startAddress.getLongitude());
                    // Measured only while still 0, so the first value is kept for later refreshes.
                    if (screenWidthInMeters == 0)
                        screenWidthInMeters = (int) getScreenWidthInMeters();
                    AnimatedMarker pulseMarker = createMarkerOverlay(
                            createPulseDrawable(pulseMinRadius, 10),
                            point);
                    animatedMarkers.add(pulseMarker);
                    if (mapView.getOverlays() != null) {
                        // Index 1 places the pulse above the first location overlay and below all
                        // overlays that follow.
                        mapView.getOverlays().add(1, pulseMarker);
                    }
                    mapView.invalidate();

                    if (pulseMarker != null) {
                        animatePulse(pulseMarker);
                    }
                }
            }
        }
    }

    /**
     * Measures the ground distance in metres between two points 190 px left and right of the
     * screen's horizontal centre on its top row, using the current projection. Returns 0 without a
     * map.
     */
    private float getScreenWidthInMeters() {
        float widthInMeters = 0;
        if (mapView != null) {
            Point leftPoint = new Point(
                    ScreenUtils.getScreenWidth() / 2 - 190,
                    0);
            Point rightPoint = new Point(
                    ScreenUtils.getScreenWidth() / 2 + 190,
                    0);
            Projection projection = mapView.getProjection();
            org.osmdroid.api.IGeoPoint leftMapPoint = projection.fromPixels(leftPoint.x, leftPoint.y);
            org.osmdroid.api.IGeoPoint rightMapPoint = projection.fromPixels(rightPoint.x, rightPoint.y);
            float[] results = new float[1];
            Location.distanceBetween(leftMapPoint.getLatitude(),
                    leftMapPoint.getLongitude(),
                    rightMapPoint.getLatitude(),
                    rightMapPoint.getLongitude(),
                    results);
            widthInMeters = results[0];
        }
        return widthInMeters;
    }

    /**
     * Builds a flat, centre-anchored pulse marker without an info window, or returns null without
     * a map. The marker is not added to the overlays here.
     */
    private AnimatedMarker createMarkerOverlay(Drawable icon, GeoPoint point) {
        AnimatedMarker overlay = null;
        if (mapView != null) {
            AnimatedMarker marker = new AnimatedMarker(mapView);
            marker.setInfoWindow(null);
            marker.setFlat(true);
            marker.setIcon(icon);
            marker.setPosition(point);
            marker.setAnchor(0.5f, 0.5f);
            overlay = marker;
        }
        return overlay;
    }

    /**
     * Removes pulse markers from the map and empties the list even when the map is gone. The
     * copy-on-write list lets animator callbacks remove entries during this loop.
     */
    protected void clearAnimatedMarkers() {
        if (mapView != null) {
            if (!animatedMarkers.isEmpty()) {
                for (Marker marker : animatedMarkers) {
                    if (marker != null) {
                        if (mapView.getOverlays() != null)
                            mapView.getOverlays().remove(marker);
                    }
                }
            }
        }
        animatedMarkers.clear();
    }

    /**
     * Counts pointers to route each event: one finger goes to the map for panning, two or more go
     * only to the pinch handler. Once a second finger has touched down, single-finger panning
     * stays off until the next ACTION_DOWN, so lifting one finger of a pinch doesn't start a pan.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        touchEvent = event;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerCount++;
                singleTouchEnabled = false;
                gestureActive = true;
                break;
            case MotionEvent.ACTION_DOWN:
                pointerCount = 1;
                singleTouchEnabled = true;
                gestureActive = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                pointerCount = 0;
                singleTouchEnabled = true;
                gestureActive = true;
                // Lifting the last finger, or a cancel, ends any pinch and stops camera
                // animations.
                resetPinchState();
                stopAnimation();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pointerCount--;
                break;
        }

        // The gesture detector sees every event first, so double taps work whichever branch
        // follows.
        if (gestureDetector != null) gestureDetector.onTouchEvent(event);

        if (gestureActive && pointerCount > 1 && pinchHandler != null) {
            pinchHandler.onTouchEvent(event);
            return true;
        }

        if (singleTouchEnabled && pointerCount == 1) {
            try {
                // A NullPointerException from the map's own touch handling is logged, and the
                // event is reported as not handled.
                return super.dispatchTouchEvent(event);
            } catch (NullPointerException throwable) {
                AppLogger.getInstance().error(throwable);
                return false;
            }
        } else {
            // Events with no pointer counted, and single-pointer events during a gesture, are
            // consumed without reaching the map.
            return true;
        }
    }

    /**
     * Converts a screen point to coordinates after moving it up by the map_road_event_offset
     * dimension, clamping y at 0. Example: with a 40 px offset, y = 30 becomes -10 and then 0.
     * Returns null without a map.
     */
    @Override
    public GeoPoint2 getPointFromScreen(double screenX, double screenY) {
        if (mapView != null) {
            int offset = (int) getContext().getResources()
                    .getDimension(R.dimen.map_road_event_offset);
            screenY -= offset;

            if (mapView != null) {
                org.osmdroid.api.IGeoPoint point = mapView
                        .getProjection()
                        .fromPixels(
                                (int) screenX,
                                (int) Math.max(screenY, 0.0)
                        );

                return new GeoPoint2(point.getLatitude(), point.getLongitude());
            }
        }

        return null;
    }

    /**
     * The geographic point under the finger midpoint; null when no touch is in progress or the
     * projection gives nothing.
     */
    @Override
    protected LatLng getMapCurrentPoint() {
        LatLng point = null;

        Point screenPoint = getTouchEventMiddlePoint();
        if (mapView != null && screenPoint != null) {
            org.osmdroid.api.IGeoPoint geoPoint = mapView
                    .getProjection()
                    .fromPixels(screenPoint.x, screenPoint.y);

            if (geoPoint != null) {
                point = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
            }
        }

        return point;
    }

    /**
     * The map centre, or in pin mode the point under the pin. Without a map it returns null, not
     * an empty point.
     */
    @Override
    public GeoPoint2 getCurrentPosition() {
        GeoPoint2 point = new GeoPoint2();
        if (mapView != null) {
            if (canGeocodeFromMapPosition) {
                org.osmdroid.api.IGeoPoint center = mapView.getMapCenter();
                point.setLatitude(center.getLatitude());
                point.setLongitude(mapView.getMapCenter().getLongitude());
                point = offsetByPin(point, mapView.getZoomLevelDouble(), true);
                return point;
            } else {
                org.osmdroid.api.IGeoPoint center = mapView.getMapCenter();
                point.setLatitude(center.getLatitude());
                point.setLongitude(mapView.getMapCenter().getLongitude());

                return point;
            }
        }
        return null;
    }

    @Override
    public float getCurrentZoom() {
        if (mapView != null) {
            return (float) mapView.getZoomLevelDouble();
        }
        return -1.0F;
    }

    @Override
    protected GeoPoint2 getPinPosition() {
        if (mapView != null) {
            org.osmdroid.api.IGeoPoint center = mapView.getMapCenter();
            GeoPoint2 point = new GeoPoint2(center.getLatitude(), center.getLongitude());

            point = offsetByPin(point, mapView.getZoomLevelDouble(), true);

            return point;
        }
        return null;
    }

    /**
     * Moves a point north or south by the screen distance between the view centre and the pin.
     * That distance is half the view height minus the pin's top margin; it is scaled by the ground
     * resolution in metres per pixel at the point's latitude and zoom, then passed, truncated to
     * int, to GeoMath.pixelsToDegrees. Example: height 1000 and margin 300 give 200 px, and at 2 m
     * per px 400 is passed. switchOffset true moves north (centre to pin), false moves south (pin
     * to centre); longitude never changes.
     */
    protected GeoPoint2 offsetByPin(GeoPoint2 point, double zoom, boolean switchOffset) {
        double factor = TileSystem.GroundResolution(point.getLatitude(), zoom);

        int margin = getPinViewTopMarginPx();
        int pinCenterOffset = getHeight() / 2 - margin;

        double pinOffsetDegrees = GeoMath.pixelsToDegrees(
                (int) (pinCenterOffset * factor),
                point.getLatitude());

        GeoPoint2 result = new GeoPoint2();
        result.setLongitude(point.getLongitude());

        if (switchOffset)
            result.setLatitude(point.getLatitude() - (-pinOffsetDegrees));
        else
            result.setLatitude(point.getLatitude() - (pinOffsetDegrees));

        return result;
    }

    /**
     * Shifts a point by the offset of the finger midpoint from the view centre, converted as in
     * offsetByPin. A midpoint above the centre lowers the latitude, and a midpoint left of the
     * centre raises the longitude. Without a touch the same point object is returned.
     */
    protected GeoPoint2 offsetByTouchPoint(GeoPoint2 point, float zoom) {
        Point touchEventMiddlePoint = getTouchEventMiddlePoint();
        if (touchEventMiddlePoint != null) {
            double factor = TileSystem.GroundResolution(point.getLatitude(), zoom);
            int y = touchEventMiddlePoint.y;
            int x = touchEventMiddlePoint.x;
            int halfHeight = getHeight() / 2;
            int halfWidth = getWidth() / 2;
            double latitudeOffset = GeoMath.pixelsToDegrees((int) ((halfHeight - y) * factor), point.getLatitude());
            double longitudeOffset = GeoMath.pixelsToDegrees((int) ((halfWidth - x) * factor), point.getLongitude());
            GeoPoint2 result = new GeoPoint2();
            result.setLongitude(point.getLongitude() + longitudeOffset);
            result.setLatitude(point.getLatitude() - latitudeOffset);
            return result;
        }
        return point;
    }

    /**
     * Modifies the point in place, moving it south by getCorrectedRouteCenter pixels at the
     * current zoom, so the original point appears centred in the area above the bottom panel.
     */
    @Override
    protected void setCenterPoint(GeoPoint2 point) {
        double offset = pixelsToGeoOffset(point, getCorrectedRouteCenter());
        point.setLatitude(point.getLatitude() - offset);
    }

    /**
     * Converts a pixel distance to degrees at the point's latitude and the map's zoom; 0 without a
     * map, with a null point or for 0 pixels.
     */
    private double pixelsToGeoOffset(GeoPoint2 point, int pixels) {
        double result = 0;
        if (mapView != null) {
            if (point != null && pixels != 0) {
                result = GeoMath.pixelsToDegrees(
                        (int) (pixels * TileSystem.GroundResolution(point.getLatitude(), mapView.getZoomLevelDouble())),
                        point.getLatitude()
                );
            }
        }
        return result;
    }

    /**
     * Half the bottom padding, rounded by integer division. Height 1000 and padding 300 give 500 -
     * 350 = 150 px; centring the map 150 px south of a point puts that point at y 350, the middle
     * of the 700 px above the panel.
     */
    protected int getCorrectedRouteCenter() {
        int viewHeight = getHeight();
        int correctedPanelHeight = bottomPadding;
        int offset = viewHeight / 2 - (viewHeight - correctedPanelHeight) / 2;

        return offset;
    }

    /**
     * Only invalidates; no overlay is rebuilt.
     */
    @Override
    public void refreshMapView() {
        refreshMapViewInternal();
    }

    @Override
    protected void refreshMapViewInternal() {
        if (mapView != null) {
            mapView.invalidate();
        }
    }

    /**
     * Ready as soon as initMapView has assigned mapView, which happens before the base class is
     * told through onViewReady.
     */
    @Override
    protected boolean isMapReady() {
        return mapView != null;
    }

    /**
     * Above zoom 13 the move goes to the delayed onZoomPinchTap loop, and only when
     * isNotInCurrentOrder holds; at 13 or below the map pans with animation at its current zoom.
     * Example: a default zoom of 16 with zoomToDefault true takes the delayed path.
     */
    @Override
    public void moveToPointWithZoom(GeoPoint2 point, boolean zoomToDefault) {
        if (mapView != null) {
            targetZoom = zoomToDefault ?
                    (double) MapPreferences.getInstance().getDefaultZoom() :
                    (float) mapView.getZoomLevelDouble();

            if (targetZoom > 13d) {
                if (isNotInCurrentOrder()) {
                    zoomAnimating = true;
                    onZoomPinchTap(point);
                }
            } else {
                moveMap(point, true);
            }
        }
    }

    /**
     * Replaces handler and zoomRunnable on every call. onRouteUpdated relies on these fields to
     * stop the loop, so a pending runnable from an earlier call is removed before they change.
     */
    private void onZoomPinchTap(GeoPoint2 point) {
        if (handler != null && zoomRunnable != null) {
            handler.removeCallbacks(zoomRunnable);
        }
        handler = new Handler();

        // Each run animates over 250 ms to the point at targetZoom. In the ripple state it then
        // lowers targetZoom by 0.01 and runs again 2 s later; starting from 16, that takes 300
        // rounds, about 10 minutes, before level 13 ends the loop.
        zoomRunnable = new Runnable() {
            @Override
            public void run() {
                if (mapView != null && isNotInCurrentOrder()) {
                    // A map with the pin puts the point under the pin, as moveMap does.
                    GeoPoint2 target = shouldUseGeocoding && !isRippleAnimationState() ? offsetByPin(point, targetZoom, false) : point;
                    GeoPoint origin =
                            new GeoPoint(
                                    target.getLatitude(),
                                    target.getLongitude()
                            );

                    mapView.getController().animateTo(origin, targetZoom, 250L);

                    // The level is checked again here because targetZoom changes between runs.
                    if (targetZoom > 13d && isRippleAnimationState()) {
                        targetZoom = targetZoom - 0.01F;

                        if (handler != null) {
                            handler.postDelayed(this, 2000L);
                        }
                    } else {
                        if (handler != null) {
                            handler.removeCallbacks(this);
                            zoomAnimating = false;
                        }
                    }
                }
            }
        };

        // The first run comes after 2 s; until then the camera does not change.
        handler.postDelayed(zoomRunnable, 2000L);
    }

    /**
     * Stops osmdroid's camera animation without jumping to its end and clears zoomAnimating; a
     * pending onZoomPinchTap loop is not touched here.
     */
    @Override
    public void stopAnimation() {
        if (mapView != null) {
            mapView.getController().stopAnimation(false);
            zoomAnimating = false;
        }
    }

    /**
     * Cancels the delayed zoom loop and drops its handler and runnable, so a later onZoomPinchTap
     * starts fresh.
     */
    @Override
    public void onRouteUpdated() {
        if (handler != null && zoomRunnable != null) {
            handler.removeCallbacks(zoomRunnable);
            handler = null;
            zoomRunnable = null;
        }
    }

    /**
     * Ignored until cameraReady is true, and for null or invalid points; the current zoom is kept.
     */
    @Override
    public void moveMap(GeoPoint2 point, boolean animated) {
        if (cameraReady && mapView != null) {
            if (point != null && point.isValid()) {
                GeoPoint position = null;

                if (displayType == DisplayType.CREATE_ORDER) {
                    // On the order creation screen, animation is used only when the pin is
                    // required.
                    animated = animated && isPinRequired();
                }

                // Изменение центра на пин если не в режиме пробуждения маркеров и на вью адреса отправки
                // (pin mode: the map geocodes its pin, whether or not an address was found since)
                final boolean definePosition = shouldUseGeocoding &&
                        (markersType != MapScreen.RIPPLE_ANIMATION) &&
                        (markersType != MapScreen.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);

                // The point is moved south by the pin distance, so after centring it sits under
                // the pin instead of at the centre.
                if (definePosition) {
                    GeoPoint2 centerWithOffset = offsetByPin(
                            point,
                            mapView.getZoomLevelDouble(),
                            false
                    );

                    position = new GeoPoint(
                            centerWithOffset.getLatitude(),
                            centerWithOffset.getLongitude()
                    );
                } else {
                    position = new GeoPoint(
                            point.getLatitude(),
                            point.getLongitude()
                    );
                }

                org.osmdroid.api.IMapController controller = mapView.getController();

                if (animated) {
                    controller.animateTo(position);
                } else {
                    controller.setCenter(position);
                }
            }
        }
    }

    /**
     * Jumps without animation to the preference maximum.
     */
    public void setMaxZoom() {
        if (mapView != null) {
            float maxZoom = MapPreferences
                    .getInstance()
                    .getMaxZoom();
            mapView.getController().setZoom(maxZoom);
        }
    }

    /**
     * Values outside the preference range are ignored rather than clamped, whether or not zoom
     * limits are enabled.
     */
    @Override
    public void setZoom(float zoom) {
        float minZoom = MapPreferences.getInstance().getMinZoom();
        float maxZoom = MapPreferences.getInstance().getMaxZoom();

        if (mapView != null) {
            if (zoom <= maxZoom && zoom >= minZoom) {
                mapView.getController().setZoom(zoom);
            }
        }
    }

    /**
     * Animates over 750 ms so the pin point sits under the pin at the default zoom; cameraReady
     * stays false for the same 750 ms, so moveMap can't interrupt.
     */
    @Override
    public void onPinMoved(GeoPoint2 pin) {
        if (pin != null) {
            cameraReady = false;
            mapView.getController().stopAnimation(false);
            double defaultZoom = (float) MapPreferences
                    .getInstance()
                    .getDefaultZoom();
            GeoPoint2 centerWithOffset = offsetByPin(pin, defaultZoom, false);
            final GeoPoint position = new GeoPoint(
                    centerWithOffset.getLatitude(),
                    centerWithOffset.getLongitude()
            );
            mapView.getController().animateTo(position, defaultZoom, 750L);
            Handler handler = new Handler();
            handler.postDelayed(this::setCameraReady, 750L);
        }
    }

    private void setCameraReady() {
        cameraReady = true;
    }

    @Override
    public void setUserInteracted(boolean interacted) {
        this.userInteracted = interacted;
    }


    /**
     * Fits the route into the visible area, and updates targetCenter even when nothing else
     * happens. The camera stays put after user interaction, when an extreme point is missing, or
     * when the route already fits, unless zoomLocked forces a fit. A direction of 0 only centres
     * the route above the panel; any other value starts animateZoomToBounds.
     */
    @Override
    protected void routeDrawRouteWithPoints(GeoPoint2 routeCenter,
                                       GeoPoint2[] originalRoutePoints) {
        targetCenter = GeoUtils.computeCenter(originalRoutePoints);

        if (mapView != null && routeCenter != null && !userInteracted) {
            LatLng northern = GeoUtils.findExtreme(originalRoutePoints, GeoUtils.CompassDirection.NORTH);
            LatLng southern = GeoUtils.findExtreme(originalRoutePoints, GeoUtils.CompassDirection.SOUTH);
            LatLng eastern = GeoUtils.findExtreme(originalRoutePoints, GeoUtils.CompassDirection.EAST);
            LatLng western = GeoUtils.findExtreme(originalRoutePoints, GeoUtils.CompassDirection.WEST);
            if (northern == null || southern == null || eastern == null || western == null) {
                return;
            }

            if (isRouteInViewport(originalRoutePoints))
                return;

            zoomDirection = computeZoomForBounds(
                    northern, southern,
                    eastern, western
            );
            // The starting direction is stored, so the loop can stop as soon as the direction
            // changes.
            lastZoomSteps = zoomDirection;

            if (zoomDirection != 0) {
                animateZoomToBounds(northern, southern, eastern, western);
            } else {
                if (targetCenter != null) {
                    GeoPoint2 centerWithOffset = new GeoPoint2(
                            targetCenter.latitude,
                            targetCenter.longitude
                    );
                    setCenterPoint(centerWithOffset);
                    final GeoPoint geoPoint = new GeoPoint(
                            centerWithOffset.getLatitude(),
                            centerWithOffset.getLongitude()
                    );
                    mapView.getController().setCenter(geoPoint);
                }
                AppLogger.getInstance().debug(TaxiMapView.class, "MAP_ZOOM",
                        "zoom ok");
                // zoomLocked is cleared, so the next route is checked against the viewport again.
                zoomLocked = false;
            }
        }
    }

    /**
     * Steps the zoom by 0.05 per pass, about 2 ms apart, and recomputes the direction after every
     * step. Reposting continues while the direction stays the one the fit began with
     * (lastZoomSteps), targetZoom stays strictly between the min and max levels and the user has
     * not interacted.
     */
    public void animateZoomToBounds(LatLng north, LatLng south, LatLng east, LatLng west) {
        zoomAnimating = true;

        final Handler zoomHandler = new Handler();

        zoomHandler.post(new Runnable() {
            @Override
            public void run() {
                // Blocked moves or user interaction end the loop at once, in the recentring branch
                // at the end.
                if (!isMoveBlocked && !userInteracted) {
                    if (mapView != null) {
                        // targetZoom is read again from the map on every pass, so each step adds
                        // to the real level. Example: zooming in from 12.00, the passes set 12.05,
                        // 12.10 and so on.
                        targetZoom = mapView.getZoomLevelDouble();
                        double maxZoom = getMaxZoomLevel();
                        double minZoom = getMinZoomLevel();

                        // -1 means zoom in and 1 zoom out; at the matching bound the level is left
                        // unchanged.
                        if (zoomDirection == -1 && targetZoom < maxZoom) {
                            targetZoom = targetZoom + 0.05F;
                        } else if (zoomDirection == 1 && targetZoom > minZoom) {
                            targetZoom = targetZoom - 0.05F;
                        }

                        if (targetCenter != null) {
                            applyTargetZoom();

                            // Reaching either zoom bound, or a direction other than the one the fit
                            // began with (the route fits, or a step went past it), ends the loop with a
                            // recentre request.
                            if (!(targetZoom >= maxZoom) && !(targetZoom <= minZoom)) {
                                zoomDirection = computeZoomForBounds(
                                        north, south,
                                        east, west
                                );
                                if (zoomDirection == lastZoomSteps) {
                                    zoomHandler.postDelayed(this, 2L);
                                    return;
                                }
                            }

                            // true asks for recentering; only the orders history screen acts on
                            // it.
                            onRouteUpdatePending(zoomHandler, this, true);
                            return;
                        }

                        // Without a target centre, the loop ends without recentring.
                        onRouteUpdatePending(zoomHandler, this, false);
                        return;
                    }
                }

                // After the loop is stopped, the map animates to the route centre.
                if (mapView != null) {
                    onRouteUpdatePending(zoomHandler, this, true);
                    centerOnTarget();
                }
            }
        });
    }

    /**
     * Centres on targetCenter shifted by the bottom-panel offset, then applies targetZoom. The
     * offset is converted at the zoom level from before this step.
     */
    private void applyTargetZoom() {
        if (mapView != null) {
            GeoPoint2 centerWithOffset = new GeoPoint2(
                    targetCenter.latitude,
                    targetCenter.longitude
            );
            setCenterPoint(centerWithOffset);
            final GeoPoint geoPoint = new GeoPoint(
                    centerWithOffset.getLatitude(),
                    centerWithOffset.getLongitude()
            );
            mapView.getController().setCenter(geoPoint);
            mapView.getController().setZoom(targetZoom);
            AppLogger.getInstance().debug(TaxiMapView.class, "MAP_ZOOM",
                    this.describeZoom(targetZoom));
        }
    }

    /**
     * Like applyTargetZoom, but it animates and leaves the zoom alone.
     */
    private void centerOnTarget() {
        if (mapView != null) {
            final GeoPoint2 centerWithOffset = new GeoPoint2(
                    targetCenter.latitude,
                    targetCenter.longitude
            );
            setCenterPoint(centerWithOffset);
            final GeoPoint geoPoint = new GeoPoint(
                    centerWithOffset.getLatitude(),
                    centerWithOffset.getLongitude()
            );
            mapView.getController().animateTo(geoPoint);
        }
    }

    /**
     * Ends a zoom loop: removes pending posts of the runnable, clears zoomAnimating and
     * zoomLocked, recentres only on the orders history screen, and restarts the departure pulse
     * when the zoom crossed level 14.
     */
    private void onRouteUpdatePending(Handler zoomHandler, Runnable zoomRunnable,
                                      boolean centerOnRoute) {
        zoomHandler.removeCallbacksAndMessages(zoomRunnable);
        zoomAnimating = false;
        zoomLocked = false;

        if (centerOnRoute && targetCenter != null &&
                markersType == MapScreen.ORDERS_HISTORY) {
            recenterMap();
        }

        AppLogger.getInstance().debug(TaxiMapView.class, "MAP_ZOOM",
                "zoom ok");
        if (zoomCrossesThreshold()) {
            needsRefresh = true;
            startRouteRefresh();
        }
    }

    /**
     * Does nothing when the map centre already matches targetCenter according to isSameAs.
     */
    private void recenterMap() {
        if (mapView != null) {
            GeoPoint2 newCenter = new GeoPoint2();
            GeoPoint2 targetPosition = new GeoPoint2(
                    targetCenter.latitude,
                    targetCenter.longitude
            );
            newCenter.setLatitude(mapView.getMapCenter().getLatitude());
            newCenter.setLongitude(mapView.getMapCenter().getLongitude());

            if (!newCenter.isSameAs(targetPosition)) {
                // Pin mode (shouldUseGeocoding) is switched off for this one move so the target lands on the map centre
                // rather than under the pin, then the previous value is restored.
                boolean initialState = shouldUseGeocoding;
                shouldUseGeocoding = false;
                moveMap(targetPosition, true);
                shouldUseGeocoding = initialState;
            }
        }
    }

    /**
     * True when the zoom has passed level 14 in either direction since previousZoom. Example: 13.5
     * to 14.2 gives true, while a level of exactly 14 on either side gives false. Also stores the
     * current level in currentZoom.
     */
    private boolean zoomCrossesThreshold() {
        currentZoom = (float) mapView.getZoomLevelDouble();
        return previousZoom < 14f && currentZoom > 14f
                || previousZoom > 14f && currentZoom < 14f;
    }

    /**
     * Builds a box from the four screen corners, with the bottom edge raised by bottomPadding, and
     * checks that every valid route point lies inside it. Null or invalid points are skipped, so a
     * route made only of such points counts as visible. zoomLocked, no map or an empty route gives
     * false. The corners come from the screen size, not the view size.
     */
    private boolean isRouteInViewport(GeoPoint2[] routePoints) {
        if (zoomLocked) {
            return false;
        }

        if (mapView != null && routePoints != null && routePoints.length > 0) {
            Point topLeftPoint = new Point(0, 0);
            Point topRightPoint = new Point(ScreenUtils.getScreenWidth(), 0);
            Point bottomLeftPoint = new Point(0, ScreenUtils.getScreenHeight() - bottomPadding);
            Point bottomRightPoint = new Point(ScreenUtils.getScreenWidth(),
                    ScreenUtils.getScreenHeight() - bottomPadding);

            org.osmdroid.api.IGeoPoint mapTopLeftPoint = mapView.getProjection().fromPixels(topLeftPoint.x,
                    topLeftPoint.y);
            org.osmdroid.api.IGeoPoint mapTopRightPoint = mapView.getProjection().fromPixels(topRightPoint.x,
                    topRightPoint.y);
            org.osmdroid.api.IGeoPoint mapBottomLeftPoint = mapView.getProjection().fromPixels(bottomLeftPoint.x,
                    bottomLeftPoint.y);
            org.osmdroid.api.IGeoPoint mapBottomRightPoint = mapView.getProjection().fromPixels(bottomRightPoint.x,
                    bottomRightPoint.y);

            if (mapTopLeftPoint != null && mapTopRightPoint != null && mapBottomLeftPoint != null && mapBottomRightPoint != null) {
                List<GeoPoint> geoPoints = new ArrayList<>();
                geoPoints.add(new GeoPoint(mapTopLeftPoint));
                geoPoints.add(new GeoPoint(mapTopRightPoint));
                geoPoints.add(new GeoPoint(mapBottomLeftPoint));
                geoPoints.add(new GeoPoint(mapBottomRightPoint));

                // BoundingBox.fromGeoPoints takes the extreme latitudes and longitudes of the four
                // corners.
                BoundingBox boundingBox = BoundingBox.fromGeoPoints(geoPoints);

                for (GeoPoint2 point : routePoints) {
                    if (point == null || !point.isValid())
                        continue;
                    if (!boundingBox.contains(
                            point.getLatitude(),
                            point.getLongitude())) {
                        return false;
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Projects the four extreme points to pixels and gives compareBounds the padded view size, a
     * second reference size and the route's pixel extent. Example: height 1600, bottomPadding 400
     * and verticalPadding 50 give a view height of 1100 and a route height of 1050. Returns 0 when
     * any point or the map is missing; the caller treats -1 as zoom in and 1 as zoom out.
     */
    private int computeZoomForBounds(
            LatLng northern, LatLng southern,
            LatLng eastern, LatLng western
    ) {
        if (northern != null && southern != null &&
                eastern != null && western != null && mapView != null) {
            GeoPoint geoPointNorth = new GeoPoint(
                    northern.latitude,
                    northern.longitude);
            GeoPoint geoPointSouth = new GeoPoint(
                    southern.latitude,
                    southern.longitude);
            GeoPoint geoPointEast = new GeoPoint(
                    eastern.latitude,
                    eastern.longitude);
            GeoPoint geoPointWest = new GeoPoint(
                    western.latitude,
                    western.longitude);

            Point pointNorth = new Point();
            Point pointSouth = new Point();
            Point pointWest = new Point();
            Point pointEast = new Point();

            final Projection projection =
                    mapView.getProjection();

            projection.toPixels(geoPointNorth, pointNorth);
            projection.toPixels(geoPointSouth, pointSouth);
            projection.toPixels(geoPointWest, pointWest);
            projection.toPixels(geoPointEast, pointEast);

            final double viewHeight = Math.max(
                    getHeight() - (bottomPadding + verticalPadding * 2),
                    0.0
            );
            final double viewWidth = Math.max(
                    getWidth() - horizontalPadding * 2,
                    0.0
            );

            final double routeHeight = Math.max(
                    getHeight() - (bottomPadding + verticalPadding + 100),
                    0.0
            );
            final double routeWidth = Math.max(
                    getWidth() - (horizontalPadding),
                    0
            );

            // Screen y grows downward, so south minus north is the route's height; negative values
            // are clamped to 0.
            final double screenRouteHeight = Math.max(
                    pointSouth.y - pointNorth.y,
                    0.0
            );
            final double screenRouteWidth = Math.max(
                    pointEast.x - pointWest.x,
                    0.0
            );

            int result = compareBounds(
                    routeHeight,
                    viewHeight,
                    routeWidth,
                    viewWidth,
                    screenRouteHeight,
                    screenRouteWidth
            );

            return result;
        }

        return 0;
    }

    /**
     * Centres on the given point, then zooms so that the points' bounding box spans the view; any
     * failure is logged.
     */
    @Override
    protected void drawRoute(GeoPoint2 center, List<GeoPoint2> geoPoints) {
        if (mapView != null) {
            try {
                List<GeoPoint> osmPoints = new ArrayList<>();
                for (GeoPoint2 point : geoPoints) {
                    osmPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                }

                final BoundingBox route = BoundingBox.fromGeoPoints(osmPoints);

                mapView.getController().setCenter(new GeoPoint(center.getLatitude(), center.getLongitude()));
                mapView.getController().zoomToSpan(route.getLatitudeSpan(), route.getLongitudeSpan());
            } catch (Throwable throwable) {
                AppLogger.getInstance().error(throwable);
            }
        }
    }

    /**
     * Disposing the double-tap stream stops its ticks from touching the map after the view is
     * detached.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (zoomDisposable != null && !zoomDisposable.isDisposed()) {
            zoomDisposable.dispose();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Clears markers, both segment sets with their streams and the track state, then removes the
     * scroll listener and the tile cache before the base class stops.
     */
    @Override
    public void onStop() {
        clearMap();
        clearPendingSegments();
        cancelSegmentAnimation();
        cancelTrackAnimation();
        clearRouteSegmentsAndState();

        detachMapListeners();

        super.onStop();
    }

    /**
     * Removes the scroll listener and clears the tile cache; the primary line is also removed if
     * one is still set.
     */
    private void detachMapListeners() {
        if (mapView != null) {
            mapView.removeMapListener(mapListener);
            mapView.getTileProvider().clearTileCache();
            if (primaryTrackOverlay != null) {
                if (mapView.getOverlays() != null) {
                    mapView.getOverlays().remove(primaryTrackOverlay);
                }
            }
        }
    }

    /**
     * Syncs the map with a new marker list. A null list, or ar set, clears everything first. Stale
     * markers are removed and route lines refreshed; then the list is sorted by priority, and each
     * visible entry either updates its existing marker or creates one, while invisible RouteTrack
     * entries draw tracks.
     */
    @Override
    protected void showMarkersList(List<MapMarker> tripInfos, boolean ar) {
        AppLogger.getInstance().debug(TaxiMapView.class, "MARKERS",
                "--------------");

        if (tripInfos == null || ar) {
            clearMap();
        }

        if (mapView != null && tripInfos != null) {
            StringBuilder allAddedMarkers = new StringBuilder();
            StringBuilder allUpdatedMarkers = new StringBuilder();

            removeStaleMarkers(tripInfos);
            updateOverlays();

            // Sorts the caller's list itself. Entries are processed in priority order, and that
            // order sets the animation delays below.
            Collections.sort(tripInfos, MapComparators.getPriorityComparator());

            Calendar nextTime = null;
            int markersAdded = 0;
            int markersUpdated = 0;

            for (final MapMarker info : tripInfos) {
                if (info != null && info.isVisible()) {
                    Marker marker = findMarkerFor(info);

                    if (marker != null) {
                        // Positive ids get their alpha from getMarkerScale, so dimming is updated
                        // on every list.
                        if (info.getId() > 0) {
                            marker.setAlpha(getMarkerScale(info));
                        }
                    }
                    if (marker == null) {
                        //Добавляем маркер
                        marker = createMarker(info);
                        if (marker != null) {
                            if (info.getId() < 0) {
                                // A new negative-id marker still at 0,0 takes the entry's
                                // position, because createMarker sets none.
                                if (marker.getPosition() != null) {
                                    if (marker.getPosition().getLatitude() == 0 && marker.getPosition().getLongitude() == 0) {
                                        if (info.getPosition() != null) {
                                            marker.setPosition(new GeoPoint(
                                                    info.getPosition().latitude,
                                                    info.getPosition().longitude
                                            ));
                                        }
                                    }
                                }
                            }

                            List<Overlay> overlays = mapView.getOverlays();
                            if (overlays != null) {
                                // Index 2 keeps markers above the first two location overlays and
                                // the pulse marker.
                                overlays.add(2, marker);
                            }
                            markerData.put(marker, info);
                            if (info.getId() > 0) {
                                marker.setAlpha(getMarkerScale(info));
                            }

                            // The first new marker animates at once; each later one waits for the
                            // gap between its first key point time and the previous marker's.
                            // Example: key points at 10:00:00 and 10:00:03 give a 3000 ms delay. A
                            // negative gap becomes 0.
                            if (nextTime == null) {
                                scheduleMarkerAnimation(marker, 0L);
                                KeyPoint currentPoint = info.getKeyPoints().peek();
                                if (currentPoint != null) {
                                    nextTime = currentPoint.getCalendar();
                                }
                            } else {
                                KeyPoint currentPoint = info.getKeyPoints().peek();
                                if (currentPoint != null) {
                                    Calendar calendar = currentPoint.getCalendar();
                                    long delay = Math.max(
                                            calendar.getTimeInMillis() - nextTime.getTimeInMillis(),
                                            0L
                                    );
                                    scheduleMarkerAnimation(marker, delay);
                                    nextTime = calendar;
                                }
                            }
                            allAddedMarkers.append(marker.getId()).append(",");
                            markersAdded++;
                        }
                    } else {
                        // An existing marker takes the new key points and keeps moving.
                        updateMarkerData(marker, info);
                        animateMarkerMove(marker);
                        allUpdatedMarkers.append(marker.getId()).append(",");
                        markersUpdated++;
                    }
                } else if (info != null && !info.isVisible()) {
                    if (info instanceof RouteTrack) {
                        RouteTrack route = (RouteTrack) info;
                        dispatchTrackUpdate(route);
                    }
                }
            }

            AppLogger.getInstance().debug(TaxiMapView.class, "MARKERS",
                    String.format(Locale.US, "Markers added (%1$d): %2$s",
                            markersAdded,
                            OverlayIds.trimTrailingComma(allAddedMarkers.toString())
                    )
            );

            AppLogger.getInstance().debug(TaxiMapView.class, "MARKERS",
                    String.format(Locale.US, "Markers updated (%1$d): %2$s",
                            markersUpdated,
                            OverlayIds.trimTrailingComma(allUpdatedMarkers.toString())
                    )
            );

            if (mapView.getOverlays() != null) {
                AppLogger.getInstance().debug(TaxiMapView.class, "MARKERS",
                        String.format(Locale.US, "Overlay list size %1$d elements",
                                mapView.getOverlays().size()));
            }

            // buildIdList must run before idCount is read for the log line.
            String allMarkersInList = OverlayIds.buildIdList(mapView);

            AppLogger.getInstance().debug(TaxiMapView.class, "MARKERS",
                    String.format(Locale.US, "Markers in overlay list (%1$d): %2$s", OverlayIds.idCount, allMarkersInList));
        }
    }

    /**
     * Collects marker overlays that no longer match the list and removes them from both the map
     * and markerData. Markers without an id are skipped, and ids that don't parse are logged and
     * skipped. A positive id stays only when isDuplicateMarker confirms an unchanged match and the
     * ripple state still fits; negative ids follow per-id rules.
     */
    private void removeStaleMarkers(List<MapMarker> tripInfos) {
        List<Marker> staleMarkers = new ArrayList<>();

        int markerId;
        StringBuilder allStaleMarkers = new StringBuilder();

        if (tripInfos != null) {
            if (mapView != null && mapView.getOverlays() != null) {
                for (Overlay overlay : Collections.unmodifiableList(mapView.getOverlays())) {
                    if (overlay instanceof Marker) {
                        Marker marker = (Marker) overlay;

                        if (TextUtils.isEmpty(marker.getId()))
                            continue;

                        try {
                            markerId = Integer.parseInt(marker.getId());
                        } catch (NumberFormatException exception) {
                            AppLogger.getInstance().error(exception);
                            continue;
                        }

                        boolean remove = false;

                        // The marker is also rebuilt when the ripple state has changed, so it is
                        // recreated with the right look.
                        if (markerId > 0) {
                            remove = !isDuplicateMarker(
                                    tripInfos,
                                    markerId,
                                    marker,
                                    markerData.get(marker)
                            );
                            if (!remove) {
                                boolean needRebuildMarker = isRippleMarker(markerData.get(marker));
                                if (isRippleAnimationState() != needRebuildMarker)
                                    remove = true;
                            }
                        } else if (markerId < 0) {
                            MapMarker oldInfo = markerData.get(marker);
                            MapMarker newInfo = findMarkerById(markerId, tripInfos);
                            switch (markerId) {
                                // When the route tip flag is set, the marker goes and the flag is
                                // reset; otherwise it goes once isWithinDateRange fails for its
                                // stored dates.
                                case -105: {
                                    if (AppConfig.getInstance().isRouteTipShown()) {
                                        remove = true;
                                        AppConfig.getInstance().setRouteTipShown(false);
                                    } else remove = oldInfo != null &&
                                            !isWithinDateRange(oldInfo.getStartDate(),
                                                    oldInfo.getEndDate());
                                    break;
                                }
                                // Kept only on the five crew and ordered-crew screens listed, and
                                // even there removed when it has changed or its ripple look no
                                // longer fits; every other screen removes it.
                                case -103: {
                                    if (markersType == MapScreen.MAIN_SCREEN_CREWS ||
                                            markersType == MapScreen.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS ||
                                            markersType == MapScreen.RIPPLE_ANIMATION ||
                                            markersType == MapScreen.ORDERED_CREW_AND_DEPARTURE_ADDRESS ||
                                            markersType == MapScreen.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                        if (!isSameMarker(oldInfo, newInfo)) {
                                            staleMarkers.add(marker);
                                        }
                                        boolean needRebuildMarker = isRippleMarker(oldInfo);
                                        if (isRippleAnimationState() != needRebuildMarker)
                                            remove = true;
                                    } else {
                                        remove = true;
                                    }
                                    break;
                                }
                                // Removed when it is absent from the list, or when its new
                                // position differs from the stored one.
                                case -102: {
                                    remove = !containsMarker(tripInfos, oldInfo);
                                    if (oldInfo != null && newInfo != null &&
                                            !GeoUtils.isSame(newInfo.getPosition(), oldInfo.getPosition())) {
                                        remove = true;
                                    }
                                    break;
                                }
                                // On the main crews screen it is removed when changed. On the
                                // pre-screen, and on any screen outside the four listed, it is
                                // always removed. On those four screens the -103 rules apply.
                                case -101: {
                                    if (markersType == MapScreen.MAIN_SCREEN_CREWS) {
                                        remove = !isSameMarker(oldInfo, newInfo);
                                    } else if (markersType == MapScreen.PRE_SCREEN_CREWS ||
                                            markersType != MapScreen.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS &&
                                                    markersType != MapScreen.RIPPLE_ANIMATION &&
                                                    markersType != MapScreen.ORDERED_CREW_AND_DEPARTURE_ADDRESS &&
                                                    markersType != MapScreen.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                        remove = true;
                                    } else {
                                        if (!isSameMarker(oldInfo, newInfo)) {
                                            staleMarkers.add(marker);
                                        }
                                        boolean needRebuildMarker = isRippleMarker(oldInfo);
                                        if (isRippleAnimationState() != needRebuildMarker)
                                            remove = true;
                                    }
                                    break;
                                }
                                // Removed when the marker differs; its state change alone also
                                // drops the overlay. On the main crews screen it also goes when
                                // the marker tags differ or either tag is null; on the four crew
                                // screens the ripple look is checked as well.
                                case -100: {
                                    if (newInfo != null && oldInfo != null &&
                                            oldInfo.getState() != newInfo.getState()) {
                                        staleMarkers.add(marker);
                                    }

                                    if (!isSameMarker(oldInfo, newInfo)) {
                                        remove = true;
                                    } else if (markersType == MapScreen.MAIN_SCREEN_CREWS) {
                                        Integer m = getMarkerTag(newInfo);
                                        Integer pm = getMarkerTag(oldInfo);

                                        remove = !(m != null && pm != null && m.equals(pm));
                                    } else if (markersType == MapScreen.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS ||
                                            markersType == MapScreen.RIPPLE_ANIMATION ||
                                            markersType == MapScreen.ORDERED_CREW_AND_DEPARTURE_ADDRESS ||
                                            markersType == MapScreen.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                        if (!isSameMarker(oldInfo, newInfo)) {
                                            staleMarkers.add(marker);
                                        }
                                        boolean needRebuildMarker = isRippleMarker(oldInfo);
                                        if (isRippleAnimationState() != needRebuildMarker)
                                            remove = true;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }

                        if (remove) {
                            staleMarkers.add(marker);
                        }
                    }
                }
            }

            // Removal happens after the scan, so the overlay list isn't changed while it is being
            // iterated.
            for (Marker marker : staleMarkers) {
                if (mapView.getOverlays() != null) {
                    mapView.getOverlays().remove(marker);

                    markerData.remove(marker);
                    allStaleMarkers.append(marker.getId()).append(",");
                }
            }

            AppLogger.getInstance().debug(TaxiMapView.class, "MARKERS",
                    String.format(Locale.US, "Markers removed (%1$d): %2$s",
                            staleMarkers.size(),
                            OverlayIds.trimTrailingComma(allStaleMarkers.toString())));
        }
    }

    /**
     * Removes whole-route lines that no longer match the order. Routes come from the current
     * order, or from the manager's route array when there is no order.
     */
    private void updateOverlays() {
        if (mapView != null) {
            GeoPoint2[] activeRoute;
            GeoPoint2[] waypoints;

            final OrderManager orderManager = OrderManager.getInstance();
            final Order order = orderManager.getOrder();
            boolean isFixedOnMap;

            if (order != null) {
                activeRoute = order.getRoutePoints();
            } else {
                activeRoute = orderManager.getRouteArray();
            }

            isFixedOnMap = order != null && order.isRouteChanged();

            // Because && binds tighter than ||, the first group needs an existing line and route
            // plus one of: no active route, the same route, a changed route or ordered-crew mode.
            // Driving, arrived, searching, an order with route points, the pre-screen and order
            // editing each trigger removal on their own, even when no line is drawn.
            if (primaryTrackOverlay != null && primaryRoute != null &&
                    ((activeRoute == null || activeRoute.length == 0) ||
                            orderManager.isSameRoute(primaryRoute.getPoints(), activeRoute) ||
                            isFixedOnMap ||
                            isOrderedCrewMode()) ||
                    UserSession.getInstance().isDriving() ||
                    UserSession.getInstance().isArrived() ||
                    UserSession.getInstance().isSearching() ||
                    order != null && order.getRoutePoints() != null && order.getRoutePoints().length > 0 ||
                    markersType == MapScreen.PRE_SCREEN_CREWS ||
                    markersType == MapScreen.ORDER_EDIT) {
                cancelTrackAnimation();
                clearSecondarySegments();

                mapView.getOverlays().remove(primaryTrackOverlay);
                primaryRoute = null;
                primaryTrackOverlay = null;
            }

            if (order != null) {
                waypoints = order.getTrack(false);
            } else {
                waypoints = null;
            }

            isFixedOnMap = order != null && order.isRouteForced();

            // The secondary line goes when the order track is empty, the route is forced, or the
            // track is unchanged.
            if (secondaryRoute != null && secondaryTrackOverlay != null) {
                if ((waypoints == null || waypoints.length == 0 || isFixedOnMap ||
                        orderManager.isSameRoute(secondaryRoute.getPoints(), waypoints))) {
                    mapView.getOverlays().remove(secondaryTrackOverlay);
                    secondaryRoute = null;
                    secondaryTrackOverlay = null;
                }
            }

            if (order != null) {
                waypoints = order.getRoutePoints();
            } else {
                waypoints = null;
            }

            // The tertiary line goes when the order's route is empty or unchanged, and always on
            // the order edit and chat screens.
            if (tertiaryRoute != null && tertiaryTrackOverlay != null) {
                if ((waypoints == null || waypoints.length == 0 ||
                        orderManager.isSameRoute(tertiaryRoute.getPoints(), waypoints)) ||
                        markersType == MapScreen.ORDER_EDIT ||
                        markersType == MapScreen.CHAT) {
                    mapView.getOverlays().remove(tertiaryTrackOverlay);
                    tertiaryRoute = null;
                    tertiaryTrackOverlay = null;
                }
            }

            if (order != null) {
                // With waypoints fixed on the map the animated route is kept unless it matches them
                if (OrderManager.getInstance().isOrderRouteVisible() &&
                        order.getRoutePoints() != null && order.getRoutePoints().length != 0) {
                    // Returns early here, which keeps the segment cycle running.
                    if (animRoute == null ||
                            !orderManager.isSameRoute(animRoute.getPoints(), order.getRoutePoints())) {
                        return;
                    }
                }

                // Reached with an order whose route is hidden or empty, or when animRoute already
                // equals the order route; the cycle is stopped and its background removed.
                clearPendingSegments();
                cancelSegmentAnimation();
                clearSegmentOverlay();

                animRoute = null;
            }
        }
    }

    private void clearSegmentOverlay() {
        if (mapView != null && animTrackOverlay != null) {
            List<Overlay> overlays = mapView.getOverlays();

            if (overlays != null) {
                overlays.remove(animTrackOverlay);
                animTrackOverlay = null;
            }
        }
    }

    /**
     * Adds the background line for a live route once; a second call does nothing while a line
     * exists. Null points are skipped, and the line goes to index 0, beneath the segments.
     */
    private void addAnimTrack(RouteTrack info) {
        if (animTrackOverlay == null && info != null && mapView != null) {
            GeoPoint2[] routePoints = getRouteOrDefault(info);

            if (routePoints != null && routePoints.length > 0) {
                List<GeoPoint> points = new ArrayList<>(routePoints.length);

                for (GeoPoint2 point : routePoints) {
                    if (point != null) {
                        points.add(new GeoPoint(
                                point.getLatitude(),
                                point.getLongitude()
                        ));
                    }
                }

                animTrackOverlay = new Polyline();
                animTrackOverlay.setPoints(points);
                animTrackOverlay.getOutlinePaint().setStrokeWidth(info.getStrokeWidth());
                animTrackOverlay.getOutlinePaint().setColor(getAnimTrackBackgroundColor());
                animTrackOverlay.setInfoWindow(null);

                mapView.getOverlays().add(0, animTrackOverlay);
            }

            if (mapView.getOverlays() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Animates a track once, segment by segment, then shows it as the primary line. An empty
     * track, or a driving, arrived or searching session, instead cancels the animation and removes
     * the segments and the primary line.
     */
    private void updateRouteTrack(RouteTrack track) {
        if (track == null || track.getPoints() == null ||
                track.getPoints() != null && track.getPoints().length == 0 ||
                UserSession.getInstance().isDriving() ||
                UserSession.getInstance().isArrived() ||
                UserSession.getInstance().isSearching()) {
            cancelTrackAnimation();
            clearRouteSegmentsAndState();

            mapView.getOverlays().remove(primaryTrackOverlay);
            primaryRoute = null;
            primaryTrackOverlay = null;

            return;
        }

        // Runs only when no one-pass animation is active (segmentsEnabled) and no live route is
        // animating.
        if (segmentsEnabled && mapView != null && animRoute == null) {
            GeoPoint2[] trackPoints = getTrackPoints(track);
            // The array is reversed in place, so the points start nearer the origin.
            if (!isCloserToOrigin(trackPoints)) {
                ArrayUtils.reverse(trackPoints);
            }

            if (trackPoints == null || trackPoints.length <= 1) {
                return;
            }

            // Long tracks are thinned to about 100 segments: 250 points give a step of 2, with
            // segments at even indexes 0 to 248 and empty odd slots.
            int step = 1;
            final int count = trackPoints.length;

            if (count > 100) {
                step = Math.max(1, count / 100);
            }

            int segmentCount = count * step;

            Polyline[] segments = new Polyline[segmentCount];

            // Each segment covers pointIndex to pointIndex + step inclusive, so neighbours share
            // an end point. copyOfRange pads past the end with nulls, which the null and validity
            // check drops.
            for (int pointIndex = 0; pointIndex < count; pointIndex = pointIndex + step) {
                int nextIndex = pointIndex + step;
                GeoPoint2[] segmentPoints = Arrays.copyOfRange(
                        trackPoints,
                        pointIndex,
                        nextIndex + 1
                );
                if (segmentPoints.length > 0) {
                    List<GeoPoint> path = new ArrayList<>(segmentPoints.length);

                    for (GeoPoint2 point : segmentPoints) {
                        if (point != null && point.isValid()) {
                            path.add(new GeoPoint(
                                    point.getLatitude(),
                                    point.getLongitude()
                            ));
                        }
                    }

                    Polyline segment = new Polyline();
                    segment.setPoints(path);
                    segment.getOutlinePaint().setStrokeWidth(track.getStrokeWidth());
                    segment.getOutlinePaint().setColor(track.getStrokeColor());
                    segment.setInfoWindow(null);
                    // Stored at pointIndex, so the array has gaps whenever step is above 1.
                    segments[pointIndex] = segment;
                }
            }

            if (segmentCount > 0) {
                // Blocks new runs until enableAndShowTrack or cancelTrackAnimation sets it back.
                segmentsEnabled = false;

                final long timerIntervalMs = getMoveDelay(trackPoints.length, true);

                // One tick per point, numbered from 1. Each tick adds the segment at slot count
                // minus tick, so segments appear from the end of the track back to its start, and
                // empty slots add nothing. After the last tick and one more second, the track
                // becomes animRoute and the primary line is shown.
                trackAnimationDisposable = io.reactivex.Flowable.interval(
                                timerIntervalMs,
                                TimeUnit.MILLISECONDS
                        )
                        .take(count)
                        .map(idx -> incrementCounter(idx))
                        .onBackpressureDrop()
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnNext(idx -> addSecondarySegment(count, segments, idx))
                        .filter(idx -> reachedBatchCount(count, idx))
                        .delay(1000L, TimeUnit.MILLISECONDS)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnNext(idx -> applyRouteOnly(track, idx))
                        .subscribe(idx -> enableAndShowTrack(track, idx), AppLogger.getInstance()::error);
            }
        }
    }

    private static Long incrementCounter(Long idx) throws Exception {
        return idx + 1;
    }

    /**
     * Tick 1 maps to the last slot and tick count to slot 0, so the index stays in range. Added
     * segments are tracked in secondarySegments so they can be removed later.
     */
    private void addSecondarySegment(int segments1, Polyline[] segments, Long idx) throws Exception {
        Polyline segment = segments[segments1 - idx.intValue()];

        if (segment != null && mapView.getOverlays() != null) {
            mapView.getOverlays().add(0, segment);
            mapView.invalidate();
            secondarySegments.add(segment);
        }
    }

    /**
     * Lets only the final tick through.
     */
    private static boolean reachedBatchCount(int segments1, Long idx) throws Exception {
        return idx >= segments1;
    }

    /**
     * Marks the track as animRoute, and gives it a balanced track when getRouteOrDefault finds no
     * points.
     */
    private void applyRouteOnly(RouteTrack track, Long idx) throws Exception {
        animRoute = track;
        GeoPoint2[] routePoints = getRouteOrDefault(track);
        if (routePoints == null || routePoints.length == 0) {
            setBalancedTrack(track);
        }
    }

    /**
     * Removes the one-pass segments and forgets animRoute.
     */
    private void clearRouteSegmentsAndState() {
        if (!secondarySegments.isEmpty()) {
            if (mapView != null) {
                List<Overlay> overlays = mapView.getOverlays();

                if (overlays != null) {
                    for (Polyline segment : secondarySegments) {
                        if (segment != null) {
                            overlays.remove(segment);
                        }
                    }
                }

                mapView.invalidate();
            }
        }

        secondarySegments.clear();
        animRoute = null;
    }

    /**
     * Like clearRouteSegmentsAndState, but animRoute is kept.
     */
    private void clearSecondarySegments() {
        if (!secondarySegments.isEmpty()) {
            if (mapView != null) {
                List<Overlay> overlays = mapView.getOverlays();

                if (overlays != null) {
                    for (Polyline segment : secondarySegments) {
                        if (segment != null) {
                            overlays.remove(segment);
                        }
                    }
                }

                mapView.invalidate();
            }
        }

        secondarySegments.clear();
    }

    /**
     * Removes the segments drawn by the repeating cycle; cancelSegmentAnimation stops the cycle
     * itself.
     */
    private void clearPendingSegments() {
        if (!primarySegments.isEmpty()) {
            if (mapView != null) {
                List<Overlay> overlays = mapView.getOverlays();

                if (overlays != null) {
                    for (Polyline marker : primarySegments) {
                        if (marker != null) {
                            overlays.remove(marker);
                        }
                    }
                }

                mapView.invalidate();
            }
        }

        primarySegments.clear();
    }

    /**
     * Draws a live route segment by segment in an endless cycle: after the last segment and one
     * more second, restartRouteSegments clears them and calls this method again. routeSegmentsIdle
     * stays false until cancelSegmentAnimation disposes routeDisposable.
     */
    private void scheduleRouteSegments(RouteTrack trackData) {
        final GeoPoint2[] trackPoints = getRouteOrDefault(trackData);

        if (trackPoints == null || trackPoints.length <= 0 || mapView == null) {
            return;
        }

        routeSegmentsIdle = false;

        int step = 1;
        final int count = trackPoints.length;

        if (count > 100) {
            step = Math.max(1, count / 100);
        }

        int segmentCount = count * step;

        Polyline[] segments = new Polyline[segmentCount];

        for (int pointIndex = 0; pointIndex < count; pointIndex = pointIndex + step) {
            int nextIndex = pointIndex + step;
            GeoPoint2[] segmentPoints = Arrays.copyOfRange(
                    trackPoints,
                    pointIndex,
                    nextIndex + 1
            );
            if (segmentPoints.length > 0) {
                List<GeoPoint> path = new ArrayList<>(segmentPoints.length);

                for (GeoPoint2 point : segmentPoints) {
                    if (point != null && point.isValid()) {
                        path.add(new GeoPoint(
                                point.getLatitude(),
                                point.getLongitude()
                        ));
                    }
                }

                Polyline segment = new Polyline();
                segment.setPoints(path);
                segment.getOutlinePaint().setStrokeWidth(trackData.getStrokeWidth());
                segment.getOutlinePaint().setColor(trackData.getStrokeColor());
                segment.setInfoWindow(null);
                segments[pointIndex] = segment;
            }
        }

        if (segmentCount > 0) {
            final long delayMs = getMoveDelay(trackPoints.length, false);

            // Same tick scheme as updateRouteTrack, with the period from the non-track variant of
            // getMoveDelay.
            routeDisposable = io.reactivex.Flowable.interval(
                            delayMs,
                            TimeUnit.MILLISECONDS
                    )
                    .take(count)
                    .map(idx -> incrementTick(idx))
                    .onBackpressureDrop()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnNext(idx -> addPrimarySegment(count, segments, idx))
                    .filter(idx -> reachedSegmentCount(count, idx))
                    .delay(1000L, TimeUnit.MILLISECONDS)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnNext(idx -> restartRouteSegments(trackData, idx))
                    .subscribe(idx -> ignoreResult(idx), AppLogger.getInstance()::error);
        }
    }

    private static Long incrementTick(Long idx) throws Exception {
        return idx + 1;
    }

    /**
     * Added segments go to primarySegments, so each restart can clear them.
     */
    private void addPrimarySegment(int segments, Polyline[] segments1, Long idx) throws Exception {
        Polyline segment = segments1[segments - idx.intValue()];

        if (segment != null && mapView.getOverlays() != null) {
            mapView.getOverlays().add(0, segment);
            mapView.invalidate();
            primarySegments.add(segment);
        }
    }

    private static boolean reachedSegmentCount(int segments, Long idx) throws Exception {
        return idx >= segments;
    }

    /**
     * Reopens updateRouteTrack and shows the whole track as the primary line.
     */
    private void enableAndShowTrack(RouteTrack trackData, Long idx) throws Exception {
        segmentsEnabled = true;
        showPrimaryTrack(trackData);
    }

    /**
     * Each restart replaces routeDisposable with the stream of the new cycle.
     */
    private void restartRouteSegments(RouteTrack trackData, Long idx) throws Exception {
        animRoute = trackData;
        clearPendingSegments();
        GeoPoint2[] routePoints = getRouteOrDefault(trackData);
        if (routePoints == null || routePoints.length == 0) {
            setBalancedTrack(trackData);
        }
        scheduleRouteSegments(trackData);
    }

    private static void ignoreResult(Long idx) throws Exception {
    }

    /**
     * Disposes the one-pass stream and reopens updateRouteTrack; segments already drawn stay until
     * cleared.
     */
    private void cancelTrackAnimation() {
        if (trackAnimationDisposable != null) {
            trackAnimationDisposable.dispose();
            trackAnimationDisposable = null;
        }
        segmentsEnabled = true;
    }

    /**
     * Disposes the repeating cycle and marks it idle, so handleTrackUpdate can start a new one.
     */
    private void cancelSegmentAnimation() {
        if (routeDisposable != null) {
            routeDisposable.dispose();
            routeDisposable = null;
        }

        routeSegmentsIdle = true;
    }

    /**
     * True when the list holds an entry with this id that needs no rebuild: its position is
     * missing or has a coordinate that is not positive, or its selection is unchanged and it
     * either moves freely or its fixed position rounds, at 5 decimals, to the old one. A selection
     * change, or no entry with the id, gives false, and the marker is then removed.
     */
    private boolean isDuplicateMarker(
            List<MapMarker> tripInfos,
            int markerId,
            Marker oldMarker,
            MapMarker oldMarkerTripInfo
    ) {
        if (tripInfos != null && oldMarker != null
                && oldMarker.getPosition() != null && oldMarkerTripInfo != null) {
            LatLng oldRoundedPosition = new LatLng(
                    IdFormatUtils.round(oldMarker.getPosition().getLatitude(), 5),
                    IdFormatUtils.round(oldMarker.getPosition().getLongitude(), 5)
            );
            for (MapMarker tripInfo : tripInfos) {
                if (tripInfo != null && tripInfo.getId() != null && tripInfo.getId().equals(markerId)) {
                    if (tripInfo.getPosition() != null &&
                            tripInfo.getPosition().latitude > 0 &&
                            tripInfo.getPosition().longitude > 0) {
                        if (tripInfo.isSelected() && !oldMarkerTripInfo.isSelected() ||
                                !tripInfo.isSelected() && oldMarkerTripInfo.isSelected()) {
                            return false;
                        }

                        if (tripInfo.hasFixedPosition()) {
                            LatLng newRoundedPoint = new LatLng(
                                    IdFormatUtils.round(tripInfo.getPosition().latitude, 5),
                                    IdFormatUtils.round(tripInfo.getPosition().longitude, 5)
                            );
                            return newRoundedPoint.equals(oldRoundedPosition);
                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Finds the overlay for an entry, and the first match wins. Positive ids match by id. Negative
     * overlay ids match by id for special entries, and otherwise by position against the stored
     * entry, with the same rule for -102 and the rest. Unnamed or unparsable overlay ids are
     * skipped.
     */
    private Marker findMarkerFor(MapMarker tripInfo) {
        Marker foundMarker = null;
        if (tripInfo != null && mapView != null) {
            int oldMarkerId;
            MapMarker oldMarkerTripInfo;
            if (mapView.getOverlays() != null) {
                for (Overlay overlay : Collections.unmodifiableList(mapView.getOverlays())) {
                    if (overlay instanceof Marker) {
                        final Marker currentMarker = (Marker) overlay;
                        if (TextUtils.isEmpty(currentMarker.getId()))
                            continue;
                        try {
                            oldMarkerId = Integer.parseInt(currentMarker.getId());
                        } catch (NumberFormatException ex) {
                            AppLogger.getInstance().error(ex);
                            continue;
                        }
                        oldMarkerTripInfo = markerData.get(currentMarker);
                        if (oldMarkerId > 0) {
                            if (tripInfo.getId() != null) {
                                if (tripInfo.getId().equals(oldMarkerId)) {
                                    foundMarker = currentMarker;
                                    break;
                                }
                            }
                        } else if (oldMarkerId < 0) {
                            if (isSpecialMarkerId(tripInfo)) {
                                if (tripInfo.getId() != null) {
                                    if (tripInfo.getId().equals(oldMarkerId)) {
                                        foundMarker = currentMarker;
                                        break;
                                    }
                                }
                            } else {
                                if (oldMarkerId == -102) {
                                    if (oldMarkerTripInfo != null) {
                                        if (GeoUtils.isSame(
                                                tripInfo.getPosition(),
                                                oldMarkerTripInfo.getPosition())) {
                                            foundMarker = currentMarker;
                                            break;
                                        }
                                    }
                                } else {
                                    LatLng newPoint = tripInfo.getPosition();
                                    if (oldMarkerTripInfo != null) {
                                        if (GeoUtils.isSame(
                                                newPoint,
                                                oldMarkerTripInfo.getPosition())) {
                                            foundMarker = currentMarker;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return foundMarker;
    }

    /**
     * Builds a flat marker without an info window; the id string and tap listener are set only
     * when the entry has an id. Special ids anchor at 75% of the icon height, so the position sits
     * below the icon's centre, while others anchor at the centre. Errors are logged and give null.
     */
    private Marker createMarker(MapMarker markerData) {
        try {
            if (markerData != null && mapView != null) {
                Marker marker = new Marker(mapView);
                marker.setInfoWindow(null);
                marker.setFlat(true);
                if (markerData.getId() != null) {
                    marker.setId(markerData.getId().toString());
                    marker.setOnMarkerClickListener((clickedMarker, view) -> onMarkerTap(markerData, clickedMarker, view));
                }
                marker.setIcon(createMarkerIcon(markerData));
                if (!isSpecialMarkerId(markerData)) {
                    marker.setAnchor(0.5F, 0.5F);
                } else {
                    marker.setAnchor(0.5F, 0.75F);
                }
                return marker;
            }
        }
        catch(Throwable error) {
            AppLogger.getInstance().error(error);
        }
        
        return null;
    }

    /**
     * Renders the view from createMarkerView, in the ripple look when isRippleMarker says so, into
     * a bitmap.
     */
    private Drawable createMarkerIcon(MapMarker info) {
        final Bitmap bitmap = BitmapUtils.createBitmap(createMarkerView(
                info,
                isRippleMarker(info)
        ));

        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Publishes the tapped entry; returning false leaves the tap unconsumed.
     */
    private boolean onMarkerTap(MapMarker info, Marker marker, MapView mapView) {
        markerSubject.onNext(info);

        return false;
    }

    /**
     * Returns 1, or when dimmed 0.5 for the GOOGLE map type and 0.65 for the others; callers use
     * the value as marker alpha. In ordered-crew mode, crew markers are dimmed once the route is
     * filled; elsewhere, entries outside a selected group and without a fixed position are dimmed.
     */
    protected float getMarkerScale(MapMarker info) {
        float scale = 1.0F;

        if (!isMarkerScalingEnabled()) {
            return scale;
        }

        if (isOrderedCrewMode() && isCrewMarkerInMode(info)) {
            final OrderManager orderManager = OrderManager.getInstance();
            boolean isRouteFilled = isRouteFilled();

            if (isRouteFilled) {
                scale = 0.5F;
                if (mapType != MapPreferences.MapProvider.GOOGLE) {
                    scale = 0.65F;
                }
            }
        } else {
            if (!isCrewGroupSelected(info.getId()) && !info.hasFixedPosition()) {
                scale = 0.5F;
                if (mapType != MapPreferences.MapProvider.GOOGLE) {
                    scale = 0.65f;
                }
            }
        }

        return scale;
    }

    /**
     * Positive ids get the ripple look on the ripple screen while an order route has at least two
     * points and the zoom, truncated to an int, is below 14: 13.9 becomes 13 and qualifies, while
     * 14.0 does not. Ids -100, -101 and -103 always get it on the order history detail screen.
     */
    protected boolean isRippleMarker(MapMarker info) {
        Order order = OrderManager.getInstance().getOrder();

        if (info != null && info.getId() != null && mapView != null) {
            if (info.getId() > 0 && order != null && order.getRoutePoints() != null
                    && order.getRoutePoints().length > 1) {
                if (markersType != null && markersType == MapScreen.RIPPLE_ANIMATION) {
                    if (mapView != null) {
                        return (int) mapView.getZoomLevelDouble() < 14.0F;
                    }
                }
            }

            if ((info.getId() == -100 || info.getId() == -103 || info.getId() == -101)
                    && markersType == MapScreen.ORDERS_HISTORY_DETAIL) {
                return true;
            }
        }

        return false;
    }

    /**
     * The animated radius feeds the tint, and the icon grows 2 px per frame, so its growth follows
     * the frame rate, not time.
     */
    private void updatePulseFrame(AnimatedMarker marker, ValueAnimator animator) {
        int radius = (int) animator.getAnimatedValue();

        int pulseSize = marker.getPulseSize();
        pulseSize += 2;
        marker.setPulseSize(pulseSize);

        marker.setIcon(createPulseDrawable(radius, marker.getPulseSize()));
        marker.setAlpha(0.75f);

        if (mapView != null) {
            mapView.invalidate();
        }
    }

    /**
     * Routes an invisible track entry by id: -107 as a live or static track, -106 as the secondary
     * line, -104 drawn whole on history screens and animated elsewhere. Other ids are ignored.
     */
    public void dispatchTrackUpdate(final RouteTrack trackInfo) {
        if (trackInfo != null) {
            switch (trackInfo.getId()) {
                case -107: {
                    handleTrackUpdate(trackInfo);
                    break;
                }

                case -106: {
                    showSecondaryTrack(trackInfo);
                    break;
                }

                case -104: {
                    if (markersType == MapScreen.SPECIAL_TRANSPORT_HISTORY ||
                            markersType == MapScreen.ORDERS_HISTORY ||
                            markersType == MapScreen.ORDERS_HISTORY_DETAIL) {
                        showPrimaryTrack(trackInfo);
                    } else {
                        updateRouteTrack(trackInfo);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Draws the track whole at index 0, beneath the other overlays, unless a primary line already
     * exists or routes are not supported. primaryRoute is set only when points were drawn, so an
     * empty track can be retried.
     */
    private void showPrimaryTrack(RouteTrack routeData) {
        if (mapView != null && primaryRoute == null && isRouteSupported()) {
            GeoPoint2[] routePoints = routeData.getPoints();
            if (routePoints != null && routePoints.length > 0) {
                if (mapView != null) {
                    List<GeoPoint> points =
                            new ArrayList<>(routePoints.length);

                    for (GeoPoint2 point : routePoints) {
                        if (point != null) {
                            points.add(new GeoPoint(
                                    point.getLatitude(),
                                    point.getLongitude()
                            ));
                        }
                    }

                    primaryTrackOverlay = new Polyline();
                    primaryTrackOverlay.setPoints(points);
                    primaryTrackOverlay.getOutlinePaint().setStrokeWidth(routeData.getStrokeWidth());
                    primaryTrackOverlay.getOutlinePaint().setColor(routeData.getStrokeColor());
                    primaryTrackOverlay.setInfoWindow(null);

                    mapView.getOverlays().add(0, primaryTrackOverlay);
                    primaryRoute = routeData;
                }
            }

            if (mapView != null && mapView.getOverlays() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Same as showPrimaryTrack without the support check, placed at index 3, above the location
     * overlays.
     */
    private void showSecondaryTrack(RouteTrack routeData) {
        if (mapView != null && secondaryRoute == null) {
            GeoPoint2[] routePoints = routeData.getPoints();
            if (routePoints != null && routePoints.length > 0) {
                if (mapView != null) {
                    List<GeoPoint> points =
                            new ArrayList<>(routePoints.length);

                    for (GeoPoint2 point : routePoints) {
                        if (point != null) {
                            points.add(new GeoPoint(
                                    point.getLatitude(),
                                    point.getLongitude()
                            ));
                        }
                    }

                    secondaryTrackOverlay = new Polyline();
                    secondaryTrackOverlay.setPoints(points);
                    secondaryTrackOverlay.getOutlinePaint().setStrokeWidth(routeData.getStrokeWidth());
                    secondaryTrackOverlay.getOutlinePaint().setColor(routeData.getStrokeColor());
                    secondaryTrackOverlay.setInfoWindow(null);

                    mapView.getOverlays().add(3, secondaryTrackOverlay);
                    secondaryRoute = routeData;
                }
            }

            if (mapView != null && mapView.getOverlays() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Same as showPrimaryTrack without the support check, at index 0.
     */
    private void showTertiaryTrack(RouteTrack routeData) {
        if (mapView != null && tertiaryRoute == null) {
            GeoPoint2[] routePoints = routeData.getPoints();
            if (routePoints != null && routePoints.length > 0) {
                if (mapView != null) {
                    List<GeoPoint> points =
                            new ArrayList<>(routePoints.length);

                    for (GeoPoint2 point : routePoints) {
                        if (point != null) {
                            points.add(new GeoPoint(
                                    point.getLatitude(),
                                    point.getLongitude()
                            ));
                        }
                    }

                    tertiaryTrackOverlay = new Polyline();
                    tertiaryTrackOverlay.setPoints(points);
                    tertiaryTrackOverlay.getOutlinePaint().setStrokeWidth(routeData.getStrokeWidth());
                    tertiaryTrackOverlay.getOutlinePaint().setColor(routeData.getStrokeColor());
                    tertiaryTrackOverlay.setInfoWindow(null);

                    mapView.getOverlays().add(0, tertiaryTrackOverlay);
                    tertiaryRoute = routeData;
                }
            }

            if (mapView != null && mapView.getOverlays() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * A live track starts the segment cycle only when none is running; a running cycle keeps its
     * route. A static track draws the tertiary line.
     */
    private void handleTrackUpdate(RouteTrack routeData) {
        if (routeData.isLive()) {
            if (routeSegmentsIdle) {
                clearPendingSegments();
                cancelSegmentAnimation();
                setBalancedTrack(routeData);
                addAnimTrack(routeData);
                scheduleRouteSegments(routeData);
            }
        } else {
            showTertiaryTrack(routeData);
        }
    }

    /**
     * Waits on the io scheduler, then animates on the main thread. The disposable is kept in
     * disposables, so pending starts can be cancelled.
     */
    private void scheduleMarkerAnimation(Marker marker, long delayMs) {
        io.reactivex.disposables.Disposable disposable = io.reactivex.Completable.timer(delayMs, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        () -> animateMarker(marker),
                        AppLogger.getInstance()::error
                );
        disposables.add(disposable);
    }

    private void animateMarker(Marker marker) throws Exception {
        animateMarkerMove(marker);
    }

    /**
     * Only the key points are carried over; the stored entry stays the value in markerData.
     */
    private void updateMarkerData(Marker marker, MapMarker newInfo) {
        MapMarker oldInfo = markerData.get(marker);
        if (oldInfo != null && oldInfo != newInfo) {
            oldInfo.setKeyPoints(newInfo.getKeyPoints());
        }
    }

    private void moveMarker(Marker marker, LatLng position) {
        if (marker != null && position != null) {
            final GeoPoint route = new GeoPoint(position.latitude, position.longitude);

            if (updateMarkerPosition(marker, route)) {
                if (mapView != null) {
                    mapView.invalidate();
                }
            }
        }
    }

    /**
     * True when the position was set, which requires a map.
     */
    private boolean updateMarkerPosition(final Marker marker, final GeoPoint route) {
        if (marker != null && route != null) {
            if (mapView != null) {
                marker.setPosition(route);
                return true;
            }
        }

        return false;
    }

    /**
     * Animates a marker from its current key point to the next queued one. The icon is rebuilt
     * each time, rotated to the heading and, for crew markers in mode, overlaid with the selection
     * bitmap. A key point at the same place only moves the marker and is dropped; otherwise the
     * leg runs for the time left from an interrupted leg, or for the planned duration, and its
     * listener chains the next leg.
     */
    private void animateMarkerMove(Marker marker) {
        final KeyPoint begin = nextMarkerState(marker);

        if (begin == null) {
            return;
        }

        final MapMarker trackInfo = markerData.get(marker);

        if (trackInfo == null) {
            return;
        }

        final Queue<KeyPoint> pathPoints = trackInfo.getKeyPoints();

        if (pathPoints.isEmpty()) {
            return;
        }

        // end is only peeked: it stays queued and becomes the start of the next leg.
        final KeyPoint end = pathPoints.peek();

        if (end != null && end.hasCoordinates()) {
            final long duration;

            float orientationAngle = begin.calcDirectionTo(end);

            // -1 means no direction could be derived, so the bearing between the two points is
            // used instead.
            if (orientationAngle == -1.0F) {
                GeoUtils utils = new GeoUtils();
                orientationAngle = utils.getBearing(begin.toLatLng(), end.toLatLng());
            }

            Bitmap iconBitmap = createMarkerBitmap(
                    MapComparators.getMarkerIconSize(),
                    orientationAngle,
                    trackInfo
            );

            if (isCrewMarkerInMode(trackInfo)) {
                final Bitmap selectionBitmap = getSelectionBitmap();
                if (selectionBitmap != null) {
                    iconBitmap = BitmapUtils.overlay(iconBitmap, selectionBitmap);
                }
            }

            marker.setIcon(new BitmapDrawable(getResources(), iconBitmap));

            if (begin.isSameLocation(end)) {
                moveMarker(marker, trackInfo.getPosition());
                pathPoints.poll();
                return;
            } else {
                // A non-zero actual duration is the time left from an interrupted leg.
                if (begin.getActualDuration() != 0) {
                    duration = begin.getActualDuration();
                } else {
                    duration = begin.getDuration();
                }
            }

            final ValueAnimator markerAnimator = ValueAnimator.ofObject(
                    new GeoUtils.LatLngEvaluator(),
                    begin.toLatLng(),
                    end.toLatLng()
            );

            if (begin.isSameLocation(end)) {
                moveMarker(marker, begin.toLatLng());
                if (trackInfo.getId() == 82) {
                    AppLogger.getInstance().debug(TaxiMapView.class, "MARKERS_ANIM", String.format(Locale.US, "static1 %1$s in %2$d ms", begin.toLatLng().toString(), duration));
                }
                pathPoints.poll();
                scheduleMarkerAnimation(marker, duration);
                return;
            }

            if (trackInfo.getId() == 82) {
                AppLogger.getInstance().debug(TaxiMapView.class, "MARKERS_ANIM", String.format(Locale.US, "dynamic %1$s -> %2$s in %3$d ms %4$d point in queue", begin.toLatLng().toString(), end.toLatLng().toString(), duration, pathPoints.size()));
            }

            markerAnimator.setDuration(duration);
            markerAnimator.setInterpolator(LINEAR_INTERPOLATOR);

            markerAnimator.addUpdateListener(createUpdateListener(marker, begin, trackInfo));

            markerAnimator.addListener(
                    createAnimatorListener(marker, begin, end, duration, markerAnimator, trackInfo, pathPoints)
            );

            // Kept in animators so it can be cancelled from outside.
            animators.add(markerAnimator);

            markerAnimator.start();
        }
    }

    /**
     * Picks the start of the next leg. Negative ids are first snapped to their stored position.
     * With at most one key point left, positive ids are snapped too and null is returned, which
     * ends the animation. Otherwise an interrupted current key point is resumed, or the queue head
     * is removed and used. Example: a queue A, B, C with no current point gives begin A, and
     * animateMarkerMove then peeks B.
     */
    private KeyPoint nextMarkerState(Marker marker) {
        if (marker == null) {
            return null;
        }

        final MapMarker markerInfo = markerData.get(marker);

        if (markerInfo == null) {
            return null;
        }

        Integer markId = markerInfo.getId();

        if (markId == null) {
            return null;
        }

        if (markerInfo.getId() < 0) {
            moveMarker(marker, markerInfo.getPosition());
        }

        final Queue<KeyPoint> points = markerInfo.getKeyPoints();

        if (points.size() <= 1) {
            if (markerInfo.getId() > 0) {
                moveMarker(marker, markerInfo.getPosition());

                if (markerInfo.getId() == 82) {
                    AppLogger.getInstance().debug(TaxiMapView.class, "MARKERS_ANIM", String.format("static0 %s", markerInfo.getPosition().toString()));
                }
            }
            return null;
        }

        final KeyPoint begin = markerInfo.getCurrentKeyPoint();

        if (begin != null && begin.hasCoordinates()) {
            return begin;
        } else {
            return points.poll();
        }
    }

    private ValueAnimator.AnimatorUpdateListener createUpdateListener(
            Marker marker,
            KeyPoint begin,
            MapMarker trackInfo
    ) {
        return animation -> onMarkerAnimationUpdate(begin, trackInfo, marker, animation);
    }

    /**
     * Writes the interpolated position into the start key point, so a cancelled leg resumes from
     * where the marker stands, and mirrors it into the entry's current key point and position
     * before moving the marker.
     */
    private void onMarkerAnimationUpdate(
            KeyPoint idleBegin,
            MapMarker trackInfo,
            Marker marker,
            ValueAnimator animation
    ) {
        if (animation.getAnimatedValue() instanceof LatLng) {
            LatLng position = (LatLng) animation.getAnimatedValue();

            if (position != null) {
                if (idleBegin != null) {
                    idleBegin.setLatLng(position);
                }

                if (trackInfo != null) {
                    trackInfo.setCurrentKeyPoint(idleBegin);
                    if (idleBegin != null && idleBegin.toLatLng() != null) {
                        trackInfo.setPosition(idleBegin.toLatLng());
                    }
                }

                updateSelectedPoint(position.latitude, position.longitude);

                if (updateMarkerPosition(marker, new GeoPoint(position.latitude, position.longitude))) {
                    mapView.invalidate();
                }
            }
        }
    }

    /**
     * Finishes a leg whether it ran out or was cancelled, because cancelling a ValueAnimator also
     * calls onAnimationEnd.
     */
    private Animator.AnimatorListener createAnimatorListener(
            Marker marker,
            KeyPoint begin,
            KeyPoint end,
            long duration,
            ValueAnimator markerAnimator,
            MapMarker trackInfo,
            Queue<KeyPoint> pathPoints
    ) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (trackInfo.getId() == 82) {
                    AppLogger.getInstance().debug(TaxiMapView.class, "MARKERS_ANIM", "animation start");
                }
                // Start time, used to measure how much of the leg ran.
                begin.setTimestamp(System.currentTimeMillis());
                begin.setActualDuration(0L);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                long timeSpent = System.currentTimeMillis() - begin.getTimestamp();

                // The leg ended early: the remaining time is stored, so the next run finishes the
                // leg within it. Example: a 3000 ms leg cut at 1200 ms leaves 1800 ms.
                if (timeSpent < duration) {
                    if (trackInfo.getId() == 82) {
                        AppLogger.getInstance().debug(TaxiMapView.class, "MARKERS_ANIM", "animation canceled");
                    }
                    long timeLeft = Math.max(duration - timeSpent, 0L);
                    begin.setActualDuration(timeLeft);
                    trackInfo.setCurrentKeyPoint(begin);
                } else {
                    if (trackInfo.getId() == 82) {
                        AppLogger.getInstance().debug(TaxiMapView.class, "MARKERS_ANIM", "animation finished");
                    }
                    // With points still queued, the next leg starts at once.
                    if (!pathPoints.isEmpty()) {
                        trackInfo.setCurrentKeyPoint(null);
                        animateMarkerMove(marker);
                    } else {
                        trackInfo.setCurrentKeyPoint(end);
                    }
                }
                animators.remove(markerAnimator);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
    }

    /**
     * Animates the radius from pulseMinRadius to pulseMaxRadius over 6 s with acceleration, after
     * resetting the size to 10. On end or cancel the marker leaves both the list and the map.
     * Nothing starts when the marker has no icon.
     */
    public void animatePulse(AnimatedMarker animatedMarker) {
        Drawable icon = animatedMarker.getIcon();
        animatedMarker.setPulseSize(10);
        if (icon != null) {
            ValueAnimator valueAnimator = new ValueAnimator();
            valueAnimator.setInterpolator(new AccelerateInterpolator());
            valueAnimator.setIntValues(pulseMinRadius, pulseMaxRadius);
            valueAnimator.setEvaluator(pulseEvaluator);
            valueAnimator.addUpdateListener(animation -> updatePulseFrame(animatedMarker, animation));

            valueAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationCancel(Animator animation) {
                    animatedMarkers.remove(animatedMarker);
                    if (mapView != null) {
                        if (mapView.getOverlays() != null) {
                            mapView.getOverlays().remove(animatedMarker);
                        }
                    }
                    invalidate();
                    super.onAnimationCancel(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animatedMarkers.remove(animatedMarker);
                    if (mapView != null) {
                        if (mapView.getOverlays() != null) {
                            mapView.getOverlays().remove(animatedMarker);
                        }
                    }
                    invalidate();
                    super.onAnimationEnd(animation);
                }
            });
            valueAnimator.setDuration(6000L);
            valueAnimator.start();
        }
    }

    /**
     * Passes the radius to BitmapUtils.tint for the round marker and renders a size-by-size
     * bitmap; null when the drawable or the tint is missing.
     */
    private Drawable createPulseDrawable(int radius, int size) {
        Drawable mainDrawable = ContextCompat
                .getDrawable(getContext(), R.drawable.round_marker);
        Drawable icon = null;

        if (mainDrawable != null){
            icon = BitmapUtils.tint(mainDrawable, radius);

            if (icon != null) {
                Bitmap bitmap = BitmapUtils.fromDrawable(icon, size, size);

                return new BitmapDrawable(getResources(), bitmap);
            }
        }

        return null;
    }

    /**
     * Log text for the fit loop; a direction of 0, or any value other than -1 and 1, gives "zoom
     * ok".
     */
    private String describeZoom(double zoomLevel) {
        switch (zoomDirection) {
            case -1:
                return String.format(
                        Locale.ENGLISH,
                        "zoom in %1$.2f center lat. %2$.6f center lon. %3$.6f",
                        zoomLevel,
                        targetCenter.latitude,
                        targetCenter.longitude
                );
            case 1:
                return String.format(
                        Locale.ENGLISH,
                        "zoom out %1$.2f center lat. %2$.6f center lon. %3$.6f",
                        zoomLevel,
                        targetCenter.latitude,
                        targetCenter.longitude
                );
            default:
                return "zoom ok";
        }
    }

    /**
     * Converts the raw position of the last touch event; double tap uses it when no preferred
     * point exists. Returns null without a touch or a map.
     */
    private LatLng getClickPoint() {
        LatLng clickPoint = null;

        if (touchEvent != null) {
            Point touchPoint = new Point();
            touchPoint.x = (int) touchEvent.getX();
            touchPoint.y = (int) touchEvent.getY();

            if (mapView != null) {
                final org.osmdroid.api.IGeoPoint geoPoint = mapView.getProjection()
                        .fromPixels(touchPoint.x, touchPoint.y);

                if (geoPoint != null) {
                    clickPoint = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
                }
            }
        }

        return clickPoint;
    }
}
