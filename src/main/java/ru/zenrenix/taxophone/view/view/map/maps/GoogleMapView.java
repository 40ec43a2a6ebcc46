/*
 * Shows the app's map on a Google Maps SupportMapFragment: it places crew and address markers and
 * moves them along their key points, draws order tracks as polylines, and drives the camera for
 * route fits, pin-centred moves and custom zoom. Touch input enters through dispatchTouchEvent.
 * While two or more fingers are down it turns off the map's own scrolling and sends events to a
 * pinch detector; with one finger it sends them to a touch tracker. Both turn scale ratios into
 * zoomBy steps. Marker data arrives through showMarkersList, which prunes stale entries in
 * markerData and then chains one ValueAnimator per leg of each marker's KeyPoint queue. Camera
 * methods share the flags cameraReady and isMoveBlocked, which hold off a second move while one is
 * animating. googleMap is null until getMapAsync delivers the map and again after release, which
 * is why so many methods check it first.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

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


import app.places.GeoRepository;

import helpers.ArrayUtils;
import helpers.GeoUtils;
import utils.IdFormatUtils;
import helpers.ScreenUtils;

import logging.AppLogger;

import map.MapPreferences;

import map_models.MapMarker;
import geo.GeoPoint2;
import map_models.MapScreen;
import ru.zenrenix.taxophone.view.view.map.maps.RouteTrack;

import markers.MapComparators;

import ordermodels.Order;

import ordering.OrderManager;

import session.UserSession;

import settings.AppSettings;

import app.crew.KeyPoint;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.MarkerIconView;
import ru.zenrenix.taxophone.view.view.base.GestureHandler;
import ru.zenrenix.taxophone.view.view.base.TouchTracker;

/**
 * Google Maps implementation of MapViewBase. Camera work depends on the shared flags googleMap,
 * cameraReady and isMoveBlocked, so check them before adding a new camera path.
 */
public class GoogleMapView extends MapViewBase {

    static {
        // Loads the native library that implements getWatermark and getCopyrights. It runs once,
        // when the class is first initialised; if the library is missing, that initialisation
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    public GoogleMapView(Context context) {
        super(context);
    }

    /**
     * Set only in onMapReady and cleared only in clearGoogleMap, so it is null before the map
     * arrives and after release; that is what the many null checks below guard against.
     */
    protected GoogleMap googleMap;
    /**
     * Created in onMapReady. It receives events only while dispatchTouchEvent counts two or more
     * pointers.
     */
    private GestureHandler pinchZoomDetector;
    /**
     * Zoom captured when a double-tap zoom starts; stepCameraZoom stops once the camera passes
     * 1.125 times this value.
     */
    private float routeStartZoom;
    /**
     * Each single full line is paired with the RouteTrack it was drawn from (primaryRoute,
     * secondaryRoute, tertiaryRoute); the draw methods refuse to draw again while either the line
     * or its route is set.
     */
    private Polyline primaryTrackLine;
    private Polyline secondaryTrackLine;
    private Polyline thirdTrackLine;
    /**
     * Background line under the repeating live-track animation; removed by removeAnimTrack or
     * clearStaleTracks.
     */
    private Polyline animTrackLine;
    /**
     * Pieces added by each run of drawBalancedRoute; emptied before the next run starts.
     */
    private final List<Polyline> passedSegments = new ArrayList<>();
    /**
     * Pieces added one at a time by drawTrackPolylines; while the list is non-empty that method
     * will not start again.
     */
    private final List<Polyline> routeSegments = new ArrayList<>();
    /**
     * Maps each Google Marker on screen to the MapMarker it shows. findMarker scans it linearly,
     * and markers always leave the map view and this table together.
     */
    private final HashMap<Marker, MapMarker> markerData = new HashMap<>(AppSettings.getInstance().getMarkersCapacity());
    /**
     * Iteration works on a snapshot, so a fade callback that removes a circle while
     * clearPulseCircles is looping does not throw.
     */
    private final CopyOnWriteArrayList<Circle> accuracyCircles = new CopyOnWriteArrayList<>();

    @Override
    public void onViewReady() {
        // Attaches the layout to this view; the fragment below goes into its google_map_container.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_google, this, true);

        // The fragment needs an AppCompatActivity's fragment manager; with any other context no
        // map is requested and googleMap stays null.
        if (getContext() != null && getContext() instanceof AppCompatActivity) {
            SupportMapFragment mapFragment = SupportMapFragment.newInstance();
            ((AppCompatActivity) getContext()).getSupportFragmentManager().beginTransaction()
                    .replace(R.id.google_map_container, mapFragment)
                    .commit();

            // The callback runs on the main thread once the map is ready; all map setup starts
            // from onMapReady.
            mapFragment.getMapAsync(googleMap -> onMapReady(googleMap));
        }
    }

    // region Map Lifecycle

    private void onMapReady(GoogleMap googleMapLocal) {
        // Stored first because every step below reads the field rather than the parameter.
        googleMap = googleMapLocal;

        // Only the satellite provider switches to the hybrid type; other providers keep the normal
        // map type.
        if (MapPreferences.MapProvider.GOOGLE_SATELLITE.equals(MapPreferences.getInstance().getMapProvider())) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        // Empty hook for subclasses. It runs before zoom limits, gestures and listeners are set
        // up.
        onMapConfigured(googleMapLocal);

        applyZoomLimits();

        // The map's own rotate, tilt and zoom gestures stay off; zooming goes through the pinch
        // detector and the touch tracker in dispatchTouchEvent.
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.getUiSettings().setZoomGesturesEnabled(false);

        // Zoom buttons appear only when preferences do not hide map controls.
        if (!MapPreferences.getInstance().isMapControlsHidden()) {
            setupMapControls();
        }

        // Listeners go on before the first move below, so camera events from that move reach them.
        bindMapListeners();
        // A jump without animation to mapInitialPosition. moveMap ignores it if the position is
        // null or invalid, or if cameraReady is false.
        moveMap(mapInitialPosition, false);

        hideWatermarkViews();

        createPinchDetector();

        // Base-class setup runs only now that googleMap is set, and the map is then marked
        // initialised.
        super.onViewReady();
        setMapInitialized();

        // Attaches one-finger zoom and double-tap handling to touchTracker.
        setupCameraListener();

        // listener is told last, after all setup, so its onMapLoaded can use the map straight
        // away.
        if (listener != null) {
            listener.onMapLoaded();
        }
    }

    protected void onMapConfigured(GoogleMap map) {
    }

    /**
     * Applies the configured min and max zoom only when hasZoomLimits is set, then always jumps to
     * the default zoom. Without limits the map keeps its own range, which isZoomAllowed and
     * setZoom then read from googleMap.
     */
    protected void applyZoomLimits() {
        if (MapPreferences.getInstance().hasZoomLimits()) {
            int minZoom = MapPreferences.getInstance().getMinZoom();
            int maxZoom = MapPreferences.getInstance().getMaxZoom();

            if (googleMap != null) {
                googleMap.setMinZoomPreference(minZoom);
                googleMap.setMaxZoomPreference(maxZoom);
            }
        }

        CameraUpdate zoom = CameraUpdateFactory.zoomTo(MapPreferences.getInstance().getDefaultZoom());
        if (googleMap != null) {
            googleMap.moveCamera(zoom);
        }
    }

    protected void bindMapListeners() {
        if (googleMap == null) {
            return;
        }

        // Camera idle publishes the pin position, marker clicks go to markerSubject, and every
        // camera move checks the ripple-screen zoom threshold.
        googleMap.setOnCameraIdleListener(this::reportCameraPosition);

        googleMap.setOnMarkerClickListener(this::handleMarkerClick);

        googleMap.setOnCameraMoveListener(this::handleZoomChange);
    }

    /**
     * Both tags come from native code. Any child view carrying either tag is hidden; if no view
     * has the tag, nothing changes.
     */
    private void hideWatermarkViews() {
        View watermarkView = findViewWithTag(getWatermark());
        if (watermarkView != null) {
            watermarkView.setVisibility(View.GONE);
        }

        View copyrightsView = findViewWithTag(getCopyrights());
        if (copyrightsView != null) {
            copyrightsView.setVisibility(View.GONE);
        }
    }

    /**
     * Implemented in native-lib; the returned string is used only as a view tag.
     */
    private native String getWatermark();

    private native String getCopyrights();

    /**
     * Two-finger zoom. initialSpan is -1 after a gesture ends, so the first scale event only
     * records its value; later events zoom by the log ratio of the new scale to the recorded one.
     */
    private void createPinchDetector() {
        pinchZoomDetector = new GestureHandler(new GestureHandler.Listener() {
            @Override
            public void onScaleEnd() {
                // Reset so that the next gesture's first event becomes a baseline, not a step.
                initialSpan = -1.0F;
                onGestureFinished();
            }

            @Override
            public void onScale(GestureHandler.Event event) {
                if (initialSpan != -1.0F) {
                    // At most one zoom step every 40 ms. The early return also skips the
                    // initialSpan update, so the next accepted step measures from the last applied
                    // scale and no scale change is lost.
                    if (event.getTime() - lastGestureTime < 40L) {
                        return;
                    }
                    lastGestureTime = event.getTime();

                    // The zoom is anchored on the preferred point if there is one, otherwise on
                    // the map point under the fingers' middle; zoomBy with a screen point keeps
                    // that spot fixed on screen.
                    LatLng center = getPreferredPoint(true) != null ? getPreferredPoint(true) : getMapCurrentPoint();
                    if (center != null && googleMap != null) {
                        Point screenPoint = googleMap.getProjection().toScreenLocation(center);
                        // For example, a scale going from 200 to 310 has ratio 1.55 and gives
                        // exactly 1 zoom level.
                        float incrementalZoom = computeZoomDelta(event.getScale(), initialSpan);
                        // Steps smaller than 0.01 levels either way are dropped, as are steps that
                        // would leave the allowed range; the baseline below still advances.
                        if (isZoomAllowed(incrementalZoom) && ((incrementalZoom > 0.01f) || (incrementalZoom < -0.01f))) {
                            CameraUpdate cameraUpdate = CameraUpdateFactory.zoomBy(incrementalZoom, screenPoint);
                            googleMap.moveCamera(cameraUpdate);
                        }
                    } else if (googleMap != null) {
                        // With no anchor point, zoomBy without a focus zooms around the centre of
                        // the map.
                        float incrementalZoom = computeZoomDelta(event.getScale(), initialSpan);
                        if (isZoomAllowed(incrementalZoom) && ((incrementalZoom > 0.01f) || (incrementalZoom < -0.01f))) {
                            CameraUpdate cameraUpdate = CameraUpdateFactory.zoomBy(incrementalZoom);
                            googleMap.moveCamera(cameraUpdate);
                        }
                    }
                    // Cleared after every step that passes the throttle, whether or not the camera
                    // moved.
                    gestureActive = false;
                }
                // Reached only by events that were not throttled.
                initialSpan = event.getScale();
            }
        });
    }

    /**
     * Converts a scale ratio into zoom levels with base 1.55, so each 1.55-fold change in span is
     * one level. A ratio of 2 gives about 1.58 levels, a ratio of 0.5 about -1.58.
     */
    private float computeZoomDelta(float f1, float f2) {
        return (float) (Math.log(f1 / f2) / Math.log(1.5499999523162842));
    }

    /**
     * Checks that the current zoom plus zoomChange stays within the configured limits, or the
     * map's own min and max when none are set; both ends are inclusive. For example, at zoom 17.5
     * with limits 3 to 18, +0.4 is allowed and +0.6 is refused. Without a map the answer is always
     * false.
     */
    private boolean isZoomAllowed(float zoomChange) {
        if (googleMap != null) {
            if (MapPreferences.getInstance().hasZoomLimits()) {
                float minZoomLimit = MapPreferences.getInstance().getMinZoom();
                float maxZoomLimit = MapPreferences.getInstance().getMaxZoom();
                float targetZoom = googleMap.getCameraPosition().zoom + zoomChange;
                return (targetZoom >= minZoomLimit) && (targetZoom <= maxZoomLimit);
            } else {
                float minZoomLimit = googleMap.getMinZoomLevel();
                float maxZoomLimit = googleMap.getMaxZoomLevel();
                float targetZoom = googleMap.getCameraPosition().zoom + zoomChange;
                return (targetZoom >= minZoomLimit) && (targetZoom <= maxZoomLimit);
            }
        }
        return false;
    }

    /**
     * One-finger zoom and double-tap from touchTracker. It mirrors the pinch path, but each step
     * animates over 50 ms and holds cameraReady false until it ends, so a double-tap or moveMap
     * waits for it.
     */
    private void setupCameraListener() {
        touchTracker.setListener(new TouchTracker.Listener() {
            @Override
            public void onScaleEnd() {
                // Reset so that the next gesture's first event becomes a baseline.
                lastTrackerScale = -1.0F;
            }

            @Override
            public void onScale(GestureHandler.Event pinchEvent) {
                // trackerZooming stops dispatchTouchEvent from also feeding these events to
                // gestureDetector.
                trackerZooming = true;
                onZoomGestureStarted();
                onZoomGestureChanged();
                // The first event only records lastTrackerScale. The 75 ms throttle below returns
                // before that update, as on the pinch path.
                if (lastTrackerScale != -1.0F) {
                    // lastGestureTime is shared with the pinch listener, so steps from both paths
                    // count against the same timestamp.
                    if (pinchEvent.getTime() - lastGestureTime < 75L) {
                        return;
                    }
                    lastGestureTime = pinchEvent.getTime();

                    // Passes false to getPreferredPoint, whereas the pinch path passes true.
                    LatLng center = getPreferredPoint(false) != null ? getPreferredPoint(false) : getMapCurrentPoint();
                    if (center != null && googleMap != null) {
                        Point screenPoint = googleMap.getProjection().toScreenLocation(center);
                        float incrementalZoom = computeZoomDelta(pinchEvent.getScale(), lastTrackerScale);
                        if (isZoomAllowed(incrementalZoom) && ((incrementalZoom > 0.01f) || (incrementalZoom < -0.01f))) {
                            // Cleared before the step animates and restored by both callbacks, so
                            // other camera moves are held off for the 50 ms step.
                            cameraReady = false;
                            CameraUpdate cameraUpdate = CameraUpdateFactory.zoomBy(incrementalZoom, screenPoint);
                            if (googleMap != null) {
                                googleMap.animateCamera(cameraUpdate, 50, new GoogleMap.CancelableCallback() {
                                    @Override
                                    public void onCancel() {
                                        zoomAnimating = false;
                                        cameraReady = true;
                                    }

                                    @Override
                                    public void onFinish() {
                                        zoomAnimating = false;
                                        cameraReady = true;
                                    }
                                });
                            }
                        }
                    } else if (googleMap != null) {
                        float incrementalZoom = computeZoomDelta(pinchEvent.getScale(), lastTrackerScale);
                        if (isZoomAllowed(incrementalZoom) && ((incrementalZoom > 0.01f) || (incrementalZoom < -0.01f))) {
                            cameraReady = false;
                            CameraUpdate cameraUpdate = CameraUpdateFactory.zoomBy(incrementalZoom);
                            if (googleMap != null) {
                                googleMap.animateCamera(cameraUpdate, 50, new GoogleMap.CancelableCallback() {
                                    @Override
                                    public void onCancel() {
                                        zoomAnimating = false;
                                        cameraReady = true;
                                    }

                                    @Override
                                    public void onFinish() {
                                        zoomAnimating = false;
                                        cameraReady = true;
                                    }
                                });
                            }
                        }
                    }
                }

                // Reached only by events that were not throttled, whether or not the camera moved.
                lastTrackerScale = pinchEvent.getScale();
            }

            @Override
            public void onDoubleTap() {
                // Ignored while another camera step runs. Zooms smoothly toward the preferred
                // point, or toward the tapped point when there is none, and stops at 1.125 times
                // the starting zoom or at the maximum zoom.
                if (googleMap != null && cameraReady) {
                    MapPreferences mapPreferences = MapPreferences.getInstance();
                    float maxZoom = mapPreferences.hasZoomLimits() ? mapPreferences.getMaxZoom() : googleMap.getMaxZoomLevel();

                    LatLng center = getPreferredPoint(false);
                    boolean useScreenCenter = false;
                    if (center == null) {
                        center = getClickPoint();
                        useScreenCenter = true;
                    }

                    if (center != null) {
                        cameraReady = false;
                        disableMapGestures();
                        // A tap on the map keeps the usual bottomPadding; a preferred point uses
                        // getZoomAnchorPadding, which moves the padded centre up to the pin row.
                        // clampPadding caps either value at the view height.
                        googleMap.setPadding(0, 0, 0, clampPadding(useScreenCenter ? bottomPadding : getZoomAnchorPadding()));
                        // maxZoom is truncated to an int here, so 18.5 becomes 18.
                        startCameraTracking(center, (int) maxZoom);
                        gestureActive = false;
                    }
                }
            }
        });
    }

    /**
     * Ground distance in metres between two screen points 380 px apart, centred horizontally on
     * the top row, read through the current projection. startRouteRefresh uses it as the ripple
     * circle's full radius. Without a map the result is 0.
     */
    private float getScreenWidthInMeters() {
        if (googleMap != null) {
            Point leftPoint = new Point(ScreenUtils.getScreenWidth() / 2 - 190, 0);
            Point rightPoint = new Point(ScreenUtils.getScreenWidth() / 2 + 190, 0);

            LatLng leftMap = googleMap.getProjection().fromScreenLocation(leftPoint);
            LatLng rightMap = googleMap.getProjection().fromScreenLocation(rightPoint);

            float[] res = new float[1];
            // Location.distanceBetween writes the distance in metres into res[0].
            Location.distanceBetween(leftMap.latitude, leftMap.longitude, rightMap.latitude, rightMap.longitude, res);
            float value = res[0];
            return value;
        } else {
            return 0f;
        }
    }

    /**
     * Bottom padding that moves the centre of the padded area up to the pin row. On a full-screen
     * view 1920 px high, with a 72 px status bar and a 400 px pin margin, the padding is 1920 - 72
     * - 800 = 1048. That leaves an 872 px band whose middle is at 436 px, that is 400 + 72/2. The
     * status bar is subtracted only above API 23.
     */
    private int getZoomAnchorPadding() {
        int screenHeight = ScreenUtils.getScreenHeight();
        int pinViewTopMarginPx = getPinViewTopMarginPx();
        return screenHeight - (Build.VERSION.SDK_INT > 23 ? ScreenUtils.getStatusBarHeight() : 0) - pinViewTopMarginPx * 2;
    }

    /**
     * Caps padding at the view's height: 2500 becomes 1800 on an 1800 px view. Smaller values pass
     * through unchanged.
     */
    private int clampPadding(int padding) {
        return Math.min(getHeight(), padding);
    }

    /**
     * Called when a second finger lands or a double-tap zoom starts. It cancels any pending
     * re-enable from scheduleTouchRelease and turns off map scrolling, so only the custom zoom
     * handlers move the camera. Clearing isTouchStarted also stops dispatchTouchEvent from feeding
     * gestureDetector.
     */
    private void disableMapGestures() {
        isTouchStarted = false;
        isTouchFinished = true;
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
            pendingRunnable = null;
        }

        // Skipped when scrolling is already off, so repeated calls do no extra work.
        if (googleMap != null && googleMap.getUiSettings().isScrollGesturesEnabled()) {
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
        }
    }

    // Re-enables scrolling 100 ms after the touch sequence changes
    private void scheduleTouchRelease() {
        // The Handler uses the calling thread's looper. It and the runnable are kept so that
        // disableMapGestures can cancel the release before it runs.
        handler = new Handler();
        pendingRunnable = this::endTouchInteraction;
        handler.postDelayed(pendingRunnable, 100L);
    }

    public void pauseUpdates() {
    }

    @Override
    public void updateMapOnResume() {
    }

    @Override
    public void onMapTouchStarted() {
        onZoomGestureStarted();
        super.onMapTouchStarted();
    }

    /**
     * Removes every ripple circle from the map and empties the list; with no circles it only calls
     * clear.
     */
    protected void clearPulseCircles() {
        if (!accuracyCircles.isEmpty()) {
            for (Circle circle : accuracyCircles) {
                if (circle != null) {
                    circle.remove();
                }
            }
        }
        accuracyCircles.clear();
    }

    @Override
    public void release() {
        // Circles go first. clearGoogleMap runs last because the removal steps before it check
        // googleMap and would skip their map work once it is null.
        clearPulseCircles();

        // Чистим данные с карты
        clearMap();

        clearPassedSegments();
        cancelRouteLoading();
        cancelTrackLoading();
        clearRouteSegments();
        removePrimaryTrack();
        removeSecondaryTrack();
        removeThirdTrack();
        removeAnimTrack();
        clearGoogleMap();
        super.release();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Kept for getClickPoint, which turns the last touch position into a map point for a
        // double-tap.
        touchEvent = motionEvent;
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch schedules scrolling to come back on 100 ms later, which undoes
                // any disabling left over from the previous gesture.
                scheduleTouchRelease();

                pointerCount = 1;
                isTouchStarted = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pointerCount = 0;
                onGestureFinished();

                // Both flags end up set, and the pinch baseline is reset so the next pinch starts
                // fresh.
                isTouchStarted = true;
                isTouchFinished = true;
                initialSpan = -1.0F;
                break;
            // A second finger turns off scrolling at once. disableMapGestures has just cleared
            // isTouchStarted, so the count rises, for example from 1 to 2, and from here events go
            // to the pinch detector.
            case MotionEvent.ACTION_POINTER_DOWN:
                disableMapGestures();
                if (!isTouchStarted) {
                    pointerCount += 1;
                }
                break;
            // pointerCount is left as it is, so the pinch detector keeps receiving events until
            // ACTION_UP or ACTION_CANCEL sets it to 0. The baseline reset makes the next scale
            // event a new baseline.
            case MotionEvent.ACTION_POINTER_UP:
                initialSpan = -1.0F;
                scheduleTouchRelease();
                break;
        }
        // gestureDetector sees events only while isTouchStarted holds and the touch tracker is not
        // zooming.
        if (isTouchStarted && !trackerZooming) {
            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(motionEvent);
            }
        }

        // With two or more pointers, the touch tracker's gesture is cancelled and only the pinch
        // detector gets the event. Its result is returned without passing the event on to the map.
        if (pointerCount > 1 && pinchZoomDetector != null) {
            if (touchTracker != null) {
                touchTracker.cancel();
            }
            return pinchZoomDetector.onTouchEvent(motionEvent);
        } else if (pointerCount < 2 && touchTracker != null) {
            touchTracker.onTouchEvent(motionEvent);
        }

        return super.dispatchTouchEvent(motionEvent);
    }

    public void startCircleFade(Circle circle) {
        // Fades the fill from accentColorAlpha to accentColorFaded over 5.5 s, then removes the
        // circle from the map and from accuracyCircles.
        ValueAnimator valueAnimator = new ValueAnimator();
        // Two colour ints blended by colorEvaluator; the circle starts with accentColorAlpha from
        // buildCircleOptions.
        valueAnimator.setIntValues(accentColorAlpha, accentColorFaded);
        valueAnimator.setEvaluator(colorEvaluator);
        valueAnimator.addUpdateListener(valueAnimator1 -> updateCircleFillColor(circle, valueAnimator1));
        // On Android a cancelled animator also calls onAnimationEnd, so after a cancel both
        // callbacks run their removal.
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animator) {
                accuracyCircles.remove(circle);
                circle.remove();
                super.onAnimationCancel(animator);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (circle != null) {
                    accuracyCircles.remove(circle);
                    circle.remove();
                }
                super.onAnimationEnd(animator);
            }
        });
        valueAnimator.setDuration(5500L);
        valueAnimator.start();
    }

    /**
     * The animated value is a colour int boxed as an Integer.
     */
    private static void updateCircleFillColor(Circle circle, ValueAnimator animator) {
        circle.setFillColor((Integer) animator.getAnimatedValue());
    }

    /**
     * The animator runs from endRadius to startRadius. With startRouteRefresh's arguments (the
     * measured metres, then 0), the circle grows from 0 to that width over 7 s, longer than the
     * 5.5 s fade.
     */
    public void animateCircleRadius(Circle circle, double startRadius, double endRadius) {

        ValueAnimator valueAnimator = ValueAnimator.ofFloat((float) endRadius, (float) startRadius);
        valueAnimator.addUpdateListener(valueAnimator1 -> updateCircleRadius(circle, valueAnimator1));
        valueAnimator.setDuration(7000L);
        valueAnimator.start();
    }

    private static void updateCircleRadius(Circle circle, ValueAnimator animator) {
        circle.setRadius(((Float) animator.getAnimatedValue()).floatValue());
    }

    /**
     * Starts at radius 0 with the accent fill and a transparent stroke. zIndex 4 puts it above the
     * track polylines, which sit at 2 and 3.
     */
    private CircleOptions buildCircleOptions(LatLng latlng) {
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(latlng);
        circleOptions.radius(0d);
        circleOptions.fillColor(accentColorAlpha);
        circleOptions.strokeColor(Color.TRANSPARENT);
        circleOptions.zIndex(4f);
        return circleOptions;
    }

    @Override
    public void stopAnimation() {
        if (googleMap != null) {
            googleMap.stopAnimation();
        }
        // Clearing isMoveBlocked lets fitRoute and animateToPoint run again.
        isMoveBlocked = false;
    }

    @Override
    public void refreshMapView() {
    }

    @Override
    protected void refreshMapViewInternal() {
    }

    @Override
    public void onMapRecreated() {
    }

    /** Stops the camera's stepping loop, so the next move starts a new one. */
    @Override
    public void onRouteUpdated() {
        if (cameraTrackingDisposable != null) {
            cameraTrackingDisposable.dispose();
            cameraTrackingDisposable = null;
        }
    }

    /** Google Maps fits routes with the bottom padding in its bounds, so the centre needs no shift. */
    @Override
    protected void setCenterPoint(GeoPoint2 point) {
    }

    private void setupMapControls() {
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(false);
    }

    /**
     * Jumps without animation. An out-of-range value is ignored, not clamped: with limits 3 to 18,
     * setZoom(19) leaves the camera where it is.
     */
    @Override
    public void setZoom(float zoom) {
        if (googleMap != null) {
            MapPreferences mapPreferences = MapPreferences.getInstance();
            float minZoom = mapPreferences.hasZoomLimits() ? mapPreferences.getMinZoom() : googleMap.getMinZoomLevel();
            float maxZoom = mapPreferences.hasZoomLimits() ? mapPreferences.getMaxZoom() : googleMap.getMaxZoomLevel();

            if (zoom <= maxZoom && zoom >= minZoom) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(zoom);
                googleMap.moveCamera(cameraUpdate);
            }
        }

    }

    @Override
    public void moveToPointWithZoom(GeoPoint2 point, boolean createOrder) {
        if (googleMap != null) {
            // With createOrder the target zoom is the default zoom; otherwise it is the current
            // zoom, for example 15.2 on a map already at 15.2.
            float finZoom = createOrder ? MapPreferences.getInstance().getDefaultZoom() : googleMap.getCameraPosition().zoom;

            // Above zoom 13, the camera moves after 750 ms through animateZoomStep, and isMoveBlocked
            // stops a second call from queuing another run. At 13 or below, it moves directly and
            // isMoveBlocked is cleared.
            if ((finZoom > 13.0f) && !isMoveBlocked) {
                isMoveBlocked = true;
                Handler handler = new Handler();
                handler.postDelayed(() -> moveCameraTo(point, finZoom), 750);
            } else {
                moveMap(point, true);
                isMoveBlocked = false;
            }
        }
    }

    @Override
    protected void routeDrawRouteWithPoints(GeoPoint2 center, GeoPoint2[] points) {
        // Returns early when there are no points, while a fit is already animating (isMoveBlocked), or
        // when every point is already on screen.
        if (points == null || points.length == 0) {
            return;
        }
        if (isMoveBlocked) {
            return;
        }

        if (isInsideVisibleBounds(points)) {
            return;
        }

        // Set before any fit starts. animateCameraUpdate's callbacks clear it, or the branch with
        // no update below does.
        isMoveBlocked = true;

        // Copied into a modifiable list because the size correction below may add points to it.
        List<GeoPoint2> corners = new ArrayList<>(Arrays.asList(points));

        MapPreferences.MapProvider mapType = MapPreferences.getInstance().getMapProvider();
        // The 350 m minimum applies only to the CUSTOM, OSM and DOUBLE_GIS providers, and only
        // while bounds correction is not disabled.
        if (!MapPreferences.getInstance().isBoundsCorrectionDisabled() && (mapType == MapPreferences.MapProvider.CUSTOM || mapType == MapPreferences.MapProvider.OSM || mapType == MapPreferences.MapProvider.DOUBLE_GIS)) {
            LatLng northLatLng = GeoUtils.getExtremePoint(points, GeoUtils.CompassDirection.NORTH);
            LatLng southLatLng = GeoUtils.getExtremePoint(points, GeoUtils.CompassDirection.SOUTH);

            LatLng eastLatLng = GeoUtils.getExtremePoint(points, GeoUtils.CompassDirection.EAST);
            LatLng westLatLng = GeoUtils.getExtremePoint(points, GeoUtils.CompassDirection.WEST);

            // Для CUSTOM, OSM и 2GIS видимая область по меньшей стороне должна быть не менее 350 метров.
            double horizontal = Double.MAX_VALUE;
            double vertical = Double.MAX_VALUE;

            // Определение размеров по вертикали и горизонтали
            if ((northLatLng != null) && (southLatLng != null)) {
                vertical = com.google.maps.android.SphericalUtil.computeDistanceBetween(northLatLng, southLatLng);
            }

            if ((eastLatLng != null) && (westLatLng != null)) {
                horizontal = com.google.maps.android.SphericalUtil.computeDistanceBetween(eastLatLng, westLatLng);
            }

            // Pads the shorter side. For north-south 150 m against east-west 400 m, the correction
            // is (350 - 150) / 2 = 100 m, added as points 100 m north of the northernmost and 100
            // m south of the southernmost point, giving a 350 m span. Equal sides go to the
            // east-west branch; a pair with a missing point keeps Double.MAX_VALUE, so the other
            // side is checked.
            if (vertical < horizontal) {
                if ((northLatLng != null) && (southLatLng != null)) {
                    vertical = com.google.maps.android.SphericalUtil.computeDistanceBetween(northLatLng, southLatLng);
                    if (vertical < 350) {
                        double correctionMeter = (350 - vertical) / 2;
                        LatLng correctedNorthLatLng = com.google.maps.android.SphericalUtil.computeOffset(northLatLng, correctionMeter, 0);
                        LatLng correctedSouthLatLng = com.google.maps.android.SphericalUtil.computeOffset(southLatLng, correctionMeter, 180);

                        corners.add(new GeoPoint2(correctedNorthLatLng.latitude, correctedNorthLatLng.longitude));
                        corners.add(new GeoPoint2(correctedSouthLatLng.latitude, correctedSouthLatLng.longitude));
                    }
                }
            } else {
                if ((eastLatLng != null) && (westLatLng != null)) {
                    horizontal = com.google.maps.android.SphericalUtil.computeDistanceBetween(eastLatLng, westLatLng);
                    if (horizontal < 350) {
                        double correctionMeter = (350 - horizontal) / 2;
                        LatLng correctedEastLatLng = com.google.maps.android.SphericalUtil.computeOffset(eastLatLng, correctionMeter, 90);
                        LatLng correctedWestLatLng = com.google.maps.android.SphericalUtil.computeOffset(westLatLng, correctionMeter, 270);

                        corners.add(new GeoPoint2(correctedEastLatLng.latitude, correctedEastLatLng.longitude));
                        corners.add(new GeoPoint2(correctedWestLatLng.latitude, correctedWestLatLng.longitude));
                    }
                }
            }
        }

        // center is included too, so the fit covers it even when it lies outside points.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (center != null) {
            builder.include(center.toLatLng());
        }

        for (GeoPoint2 point : corners) {
            if (point != null) {
                builder.include(point.toLatLng());
            }
        }

        // LatLngBounds.Builder.build throws IllegalStateException when nothing was included, so
        // center or at least one point must be non-null.
        LatLngBounds bounds = builder.build();

        // updateMapPadding runs before the update is built, so the fit is computed inside the
        // screen's padding.
        if (googleMap != null) {
            // установим параметры отображения
            updateMapPadding();

            CameraUpdate cameraUpdate = null;

            // Crew and ripple screens fit with no extra padding, so only the map padding set above
            // applies. History screens add STANDARD_MAP_PADDING, and the other screens use the screen size
            // with LONG_MAP_PADDING.
            if ((markersType == MapScreen.MAIN_SCREEN_CREWS) || (markersType == MapScreen.RIPPLE_ANIMATION)) {
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 0);

            } else if ((markersType == MapScreen.ORDERS_HISTORY) || (markersType == MapScreen.ORDERS_HISTORY_DETAIL)) {
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, STANDARD_MAP_PADDING);
            } else {
                int width = ScreenUtils.getScreenWidth();
                int height = ScreenUtils.getScreenHeight();

                if ((width != 0) && (height != 0)) {
                    cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, LONG_MAP_PADDING);
                }
            }

            if (cameraUpdate != null) {
                if (googleMap != null) {
                    CameraUpdate finalCameraUpdate = cameraUpdate;
                    Handler handler = new Handler();
                    // Posted to the current thread's looper, so the 250 ms animation starts after
                    // this call returns.
                    handler.post(() -> animateCameraUpdate(finalCameraUpdate));
                }
            } else {
                // No update could be built because the screen size was reported as 0, so the block
                // is lifted here instead of by an animation callback.
                isMoveBlocked = false;
                isCameraUpToDate = true;
            }
        }
    }

    /**
     * Sets padding per screen, with clampPadding keeping values within the view height. For
     * example, with STANDARD_MAP_PADDING 100 on the ripple screen, the sides are 50 when the order has more
     * than one point and 100 otherwise, and the bottom is bottomPadding + 75.
     */
    private void updateMapPadding() {
        if (googleMap == null) {
            return;
        }

        if (markersType == MapScreen.MAIN_SCREEN_CREWS) {
            googleMap.setPadding(STANDARD_MAP_PADDING, STANDARD_MAP_PADDING, STANDARD_MAP_PADDING, clampPadding(bottomPadding + STANDARD_MAP_PADDING));
        } else if (markersType == MapScreen.PRE_SCREEN_CREWS) {
            googleMap.setPadding(STANDARD_MAP_PADDING, STANDARD_MAP_PADDING, STANDARD_MAP_PADDING, STANDARD_MAP_PADDING);
        } else if (markersType == MapScreen.RIPPLE_ANIMATION) {
            GeoPoint2[] orderPoints = OrderManager.getInstance().getRoutePoints();
            if ((orderPoints != null) && (orderPoints.length > 1)) {
                googleMap.setPadding(STANDARD_MAP_PADDING / 2, STANDARD_MAP_PADDING, STANDARD_MAP_PADDING / 2, clampPadding(bottomPadding + (int) (STANDARD_MAP_PADDING * 0.75)));
            } else {
                googleMap.setPadding(STANDARD_MAP_PADDING, STANDARD_MAP_PADDING, STANDARD_MAP_PADDING, clampPadding(bottomPadding + (int) (STANDARD_MAP_PADDING * 0.75)));
            }
        } else if ((markersType == MapScreen.CHAT) || (markersType == MapScreen.DRIVER_LOCATION)) {
            googleMap.setPadding(0, STANDARD_MAP_PADDING, 0, STANDARD_MAP_PADDING);
        } else if (markersType == MapScreen.ORDERS_HISTORY) {
            googleMap.setPadding(0, clampPadding((int) (STANDARD_MAP_PADDING * 2.25)), 0, clampPadding((int) (STANDARD_MAP_PADDING * 2.5)));
        } else if (markersType == MapScreen.ORDERS_HISTORY_DETAIL) {
            googleMap.setPadding(0, 0, 0, 0);
        } else if ((markersType == MapScreen.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) || (markersType == MapScreen.ORDERED_CREW_AND_ARRIVAL_ADDRESS)) {
            googleMap.setPadding(STANDARD_MAP_PADDING / 2, STANDARD_MAP_PADDING, STANDARD_MAP_PADDING / 2, bottomPadding);
        } else {
            googleMap.setPadding(0, STANDARD_MAP_PADDING, 0, bottomPadding);
        }
    }

    @Override
    protected void drawRoute(GeoPoint2 from, List<GeoPoint2> corners) {
        // Unlike routeDrawRouteWithPoints, this has no isMoveBlocked or visibility check, and the
        // padding points are added to the caller's own corners list. from must not be null; it is
        // used without a check.
        if ((corners == null) || corners.isEmpty()) {
            return;
        }
        MapPreferences.MapProvider mapType = MapPreferences.getInstance().getMapProvider();

        if (!MapPreferences.getInstance().isBoundsCorrectionDisabled() && (mapType == MapPreferences.MapProvider.CUSTOM || mapType == MapPreferences.MapProvider.OSM || mapType == MapPreferences.MapProvider.DOUBLE_GIS)) {
            GeoPoint2[] points = corners.toArray(new GeoPoint2[corners.size()]);

            LatLng northLatLng = GeoUtils.getExtremePoint(points, GeoUtils.CompassDirection.NORTH);
            LatLng southLatLng = GeoUtils.getExtremePoint(points, GeoUtils.CompassDirection.SOUTH);

            LatLng eastLatLng = GeoUtils.getExtremePoint(points, GeoUtils.CompassDirection.EAST);
            LatLng westLatLng = GeoUtils.getExtremePoint(points, GeoUtils.CompassDirection.WEST);

            // Для CUSTOM, OSM и 2GIS видимая область по меньшей стороне должна быть не менее 350 метров.
            double horizontal = Double.MAX_VALUE;
            double vertical = Double.MAX_VALUE;

            // Определение размеров по вертикали и горизонтали
            if ((northLatLng != null) && (southLatLng != null)) {
                vertical = com.google.maps.android.SphericalUtil.computeDistanceBetween(northLatLng, southLatLng);
            }

            if ((eastLatLng != null) && (westLatLng != null)) {
                horizontal = com.google.maps.android.SphericalUtil.computeDistanceBetween(eastLatLng, westLatLng);
            }

            if (vertical < horizontal) {
                if ((northLatLng != null) && (southLatLng != null)) {
                    vertical = com.google.maps.android.SphericalUtil.computeDistanceBetween(northLatLng, southLatLng);
                    if (vertical < 350) {
                        double correctionMeter = (350 - vertical) / 2;
                        LatLng correctedNorthLatLng = com.google.maps.android.SphericalUtil.computeOffset(northLatLng, correctionMeter, 0);
                        LatLng correctedSouthLatLng = com.google.maps.android.SphericalUtil.computeOffset(southLatLng, correctionMeter, 180);

                        corners.add(new GeoPoint2(correctedNorthLatLng.latitude, correctedNorthLatLng.longitude));
                        corners.add(new GeoPoint2(correctedSouthLatLng.latitude, correctedSouthLatLng.longitude));
                    }
                }
            } else {
                if ((eastLatLng != null) && (westLatLng != null)) {
                    horizontal = com.google.maps.android.SphericalUtil.computeDistanceBetween(eastLatLng, westLatLng);
                    if (horizontal < 350) {
                        double correctionMeter = (350 - horizontal) / 2;
                        LatLng correctedEastLatLng = com.google.maps.android.SphericalUtil.computeOffset(eastLatLng, correctionMeter, 90);
                        LatLng correctedWestLatLng = com.google.maps.android.SphericalUtil.computeOffset(westLatLng, correctionMeter, 270);

                        corners.add(new GeoPoint2(correctedEastLatLng.latitude, correctedEastLatLng.longitude));
                        corners.add(new GeoPoint2(correctedWestLatLng.latitude, correctedWestLatLng.longitude));
                    }
                }
            }
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(from.toLatLng());
        for (GeoPoint2 coord : corners) {
            builder.include(coord.toLatLng());
        }
        LatLngBounds bounds = builder.build();

        int width = ScreenUtils.getScreenWidth();
        int height = ScreenUtils.getScreenHeight();

        if ((width != 0) && (height != 0)) {
            // The border is 35% of the shorter screen side: 1080 by 1920 gives 378 px on each
            // side.
            int border = (int) (Math.min(width, height) * 0.35);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, border);

            Handler handler = new Handler();
            // Posted for the next turn of the looper and animated with the map's default duration.
            handler.post(() -> animateCameraSimple(cameraUpdate));
        }
    }

    @Override
    protected void showMarkersList(List<MapMarker> eventList, boolean clear) {
        // A null list or clear=true removes every marker first; with a null list nothing else
        // happens.
        if ((eventList == null) || clear) {
            clearMarkers();
        }

        if ((googleMap != null) && (eventList != null)) {
            // Time of the first key point of the previous newly added marker; used to stagger the
            // first moves of markers added in this call.
            Calendar prevKeyPointFinish = null;

            // Pruning runs before sorting and adding, so markers that must be rebuilt are gone
            // before findMarker looks for them.
            removeStaleMarkers(eventList);
            clearStaleTracks();
            // Sorts the caller's list in place by priority; markers are added in that order.
            Collections.sort(eventList, MapComparators.getPriorityComparator());
            for (MapMarker data : eventList) {
                if ((data != null) && data.isMarker()) {
                    // An existing marker is reused when findMarker matches it by id or, for some
                    // negative ids, by position.
                    Marker marker = findMarker(data);

                    if ((marker != null) && (data.getId() > 0)) {
                        marker.setAlpha(computeMarkerAlpha(data));
                    }

                    if (marker == null) {
                        marker = googleMap.addMarker(buildMarkerOptions(data));

                        if (marker != null) {
                            if (data.getId() > 0) {
                                marker.setAlpha(computeMarkerAlpha(data));
                            }

                            // Negative-id markers get zIndex 5, above markers left at the default
                            // zIndex 0.
                            if (data.getId() < 0) {
                                marker.setZIndex(5);
                            }

                            // Registered before the first move is scheduled, because
                            // animateMarkerMove looks the data up through markerData.
                            markerData.put(marker, data);

                            // Special markers are anchored at 75% of their height, all others at
                            // their centre.
                            if (isSpecialMarkerId(data)) {
                                marker.setAnchor(0.5f, 0.75f);
                            } else {
                                marker.setAnchor(0.5f, 0.5f);
                            }

                            // The first new marker starts moving at once. Each later one waits for
                            // the gap between its first key point time and the previous one's:
                            // 10:00:00 then 10:00:03 gives 3000 ms, and a negative gap starts at
                            // once. If the first marker has no key point, the next one also starts
                            // at once; a later marker without key points gets no scheduled move.
                            if (prevKeyPointFinish == null) {
                                scheduleMarkerAnimation(marker, 0);
                                KeyPoint firstPoint = data.getKeyPoints().peek();
                                if (firstPoint != null) {
                                    prevKeyPointFinish = firstPoint.getCalendar();
                                }
                            } else {
                                KeyPoint firstPoint = data.getKeyPoints().peek();
                                if (firstPoint != null) {
                                    Calendar currentKeyPointFinish = firstPoint.getCalendar();
                                    long distance = currentKeyPointFinish.getTimeInMillis() - prevKeyPointFinish.getTimeInMillis();
                                    scheduleMarkerAnimation(marker, Math.max(distance, 0));
                                    prevKeyPointFinish = currentKeyPointFinish;
                                }
                            }
                        }
                    } else {
                        // On a forced refresh the existing marker's icon is rendered again from
                        // the new data.
                        if (AppConfig.getInstance().isForceRefresh()) {
                            MapMarker oldEvent = markerData.get(marker);
                            if (oldEvent != null) {
                                MarkerIconView markerIconSpec = createMarkerView(data, isHighlighted(data));
                                if (markerIconSpec != null) {
                                    BitmapDescriptor customMarkerOptions = BitmapDescriptorFactory.fromBitmap(BitmapUtils.createBitmap(markerIconSpec));
                                    marker.setIcon(customMarkerOptions);
                                }
                            }
                        }
                        // Markers with a non-zero id take over the new key point queue and carry
                        // on moving; id 0 jumps straight to its position.
                        if (data.getId() != 0) {
                            copyMarkerState(marker, data);
                            animateMarkerMove(marker);
                        } else {
                            updateMarkerPosition(marker, data.getPosition());
                        }
                    }
                } else {
                    // Entries that are not markers are drawn as routes when they are RouteTrack
                    // instances; other kinds are skipped.
                    if ((data != null) && !data.isMarker() && (data instanceof RouteTrack)) {
                        RouteTrack routeEvent = (RouteTrack) data;
                        drawRoute(routeEvent);
                    }
                }
            }
        }
    }

    @Override
    public GeoPoint2 getCurrentPosition() {
        GeoPoint2 outPoint = new GeoPoint2();
        if (googleMap != null) {
            // With the pin offset active, the camera target is shifted to the point under the pin;
            // otherwise the raw target is returned. Without a map the result is null.
            if (canGeocodeFromMapPosition) {
                LatLng center = googleMap.getCameraPosition().target;
                outPoint.setLatitude(center.latitude);
                outPoint.setLongitude(center.longitude);

                outPoint = adjustCenterForPin(outPoint, googleMap.getCameraPosition().zoom, true);
            } else {
                LatLng center = googleMap.getCameraPosition().target;
                outPoint.setLatitude(center.latitude);
                outPoint.setLongitude(center.longitude);
                return outPoint;
            }
        } else {
            return null;
        }
        return outPoint;
    }

    /***
     * Метод используется, чтобы подправить положение камеры, так как иконка и прицел в
     * действительности находятся не в центре экрана
     *
     * @param currentPoint текущая позиция
     * @return сдвинутая позиция прицела
     */
    protected GeoPoint2 adjustCenterForPin(GeoPoint2 currentPoint, double zoom, boolean from) {
        // The shift is the latitude gap between the camera target and the point under the pin's
        // top centre, read from the current projection. from=true adds it and from=false subtracts
        // it: a target latitude of 55.750 with a 0.003 gap gives 55.753, and from=false turns
        // 55.753 back into 55.750. Longitude is kept, and without a map currentPoint itself is
        // returned.
        if (googleMap == null) {
            return currentPoint;
        }
        final int pintTopMarginValue = getPinViewTopMarginPx();
        final int centerX = getWidth() / 2;
        Point pinTopCenterPoint = new Point(centerX, pintTopMarginValue);
        LatLng centerLatLng = googleMap.getProjection().fromScreenLocation(pinTopCenterPoint);
        LatLng target = googleMap.getCameraPosition().target;
        double lat = Math.abs(centerLatLng.latitude - target.latitude);
        GeoPoint2 newCurrentPosition = new GeoPoint2();
        newCurrentPosition.setLongitude(currentPoint.getLongitude());
        newCurrentPosition.setLatitude(currentPoint.getLatitude() - (from ? (-lat) : lat));
        return newCurrentPosition;
    }

    @Override
    public float getCurrentZoom() {
        if (googleMap != null) {
            return googleMap.getCameraPosition().zoom;
        }
        // -1 means there is no map.
        return -1f;
    }

    @Override
    public void startRouteRefresh() {
        if (googleMap != null) {
            OrderManager orderManager = OrderManager.getInstance();
            Order order = orderManager.getCurrentOrder();
            if (order != null) {
                Address currentAddress = order.getDeparture();
                // An invalid departure is copied before setCityCenterCoordinates is applied, so
                // the setter works on the new Address rather than on the order's object.
                if (currentAddress != null && !currentAddress.isValid()) {
                    currentAddress = new Address(currentAddress);
                    setCityCenterCoordinates(currentAddress);
                }
                if (currentAddress != null && currentAddress.isValid()) {
                    lastDeparturePoint = new GeoPoint2(currentAddress.getLatitude(), currentAddress.getLongitude());
                    LatLng latlng = new LatLng(currentAddress.getLatitude(), currentAddress.getLongitude());
                    // Measured with the current camera, so the ripple's final radius matches the
                    // visible span at this zoom.
                    float screenWidth = getScreenWidthInMeters();
                    CircleOptions circleOptions = buildCircleOptions(latlng);
                    Circle mapCircle = googleMap.addCircle(circleOptions);
                    accuracyCircles.add(mapCircle);
                    // The radius grows from 0 to the measured width over 7 s while the fill fades
                    // over 5.5 s; the end of the fade removes the circle.
                    animateCircleRadius(mapCircle, screenWidth, 0d);
                    startCircleFade(mapCircle);
                }
            }
        }
    }

    @Override
    public void moveMap(GeoPoint2 cameraPosition, boolean animated) {
        // Ignored while another camera move runs (cameraReady false), without a map, or for a null
        // or invalid position; a rejected call is not queued.
        if (cameraReady && (googleMap != null) && (cameraPosition != null) && cameraPosition.isValid()) {
            if (displayType == DisplayType.CREATE_ORDER) {
                // In CREATE_ORDER mode, animation also requires isPinRequired().
                animated = animated && isPinRequired();
            }

            // Every screen except order-history detail resets padding to the bottom only, dropping
            // side and top padding left by an earlier fit.
            if (markersType != MapScreen.ORDERS_HISTORY_DETAIL) {
                googleMap.setPadding(0, 0, 0, clampPadding(bottomPadding));
            }

            // Held false until the jump completes, or until the 500 ms animation ends or is
            // cancelled.
            cameraReady = false;

            LatLng center;
            // The target is shifted so that the given point lands under the pin, except on the
            // ripple and departure-with-crews screens, where the point itself is centred.
            if (canGeocodeFromMapPosition && (markersType != MapScreen.RIPPLE_ANIMATION) && (markersType != MapScreen.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS)) {
                cameraPosition = adjustCenterForPin(cameraPosition, googleMap.getCameraPosition().zoom, false);

                center = new LatLng(cameraPosition.getLatitude(), cameraPosition.getLongitude());
            } else {
                center = new LatLng(cameraPosition.getLatitude(), cameraPosition.getLongitude());
            }

            CameraUpdate update = CameraUpdateFactory.newLatLng(center);
            if (animated) {
                if (googleMap != null) {
                    googleMap.animateCamera(update, 500,
                            new GoogleMap.CancelableCallback() {
                                @Override
                                public void onCancel() {
                                    GoogleMapView.this.cameraReady = true;
                                }

                                @Override
                                public void onFinish() {
                                    GoogleMapView.this.cameraReady = true;
                                }
                            });
                }
            } else {
                if (googleMap != null) {
                    googleMap.moveCamera(update);
                    GoogleMapView.this.cameraReady = true;
                }
            }
        }
    }

    @Override
    public GeoPoint2 getPinPosition() {
        if (googleMap == null) {
            // Before the map exists, mapInitialPosition is returned.
            return mapInitialPosition;
        }

        return adjustCenterForPin(new GeoPoint2(googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition().target.longitude), googleMap.getCameraPosition().zoom, true);
    }

    @Override
    protected boolean isMapReady() {
        return googleMap != null;
    }

    // endregion

    // region Markers

    @Override
    public void clearMap() {
        // Removes markers, both animation runs and every track polyline, but keeps the map itself
        // and any ripple circles.
        clearMarkers();
        clearPassedSegments();
        cancelRouteLoading();
        cancelTrackLoading();
        clearRouteSegments();
        removePrimaryTrack();
        removeSecondaryTrack();
        removeThirdTrack();
        removeAnimTrack();
    }

    /**
     * Each marker leaves the map before the lookup table is emptied.
     */
    private void clearMarkers() {
        for (Marker marker : markerData.keySet()) {
            marker.remove();
        }
        markerData.clear();
    }

    /**
     * Maps interval ticks 0, 1, 2 and so on to 1, 2, 3, so the last of pointCount ticks equals
     * pointCount.
     */
    private static Long addOne(Long count) throws Exception {
        return count + 1;
    }

    /**
     * Hands the new key point queue to the stored MapMarker instead of replacing it, so its
     * current key point and animation flags survive the update. Nothing happens when the same
     * object is passed again.
     */
    private void copyMarkerState(Marker marker, MapMarker crewSelectionEvent) {
        MapMarker currentEvent = markerData.get(marker);

        if (currentEvent != null && currentEvent != crewSelectionEvent) {
            currentEvent.setKeyPoints(crewSelectionEvent.getKeyPoints());
        }
    }

    /**
     * The icon is a bitmap rendered from the marker view, highlighted or not according to
     * isHighlighted.
     */
    private MarkerOptions buildMarkerOptions(MapMarker keyPointEvent) {
        LatLng position = keyPointEvent.getPosition();
        boolean highlighted = isHighlighted(keyPointEvent);
        MarkerIconView iconSpec = createMarkerView(keyPointEvent, highlighted);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(position);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.createBitmap(iconSpec)));
        return markerOptions;
    }

    private void updateMarkerPosition(Marker marker, LatLng latLng) {
        if ((marker != null) && (latLng != null)) {
            marker.setPosition(latLng);
        }
    }

    /**
     * Re-renders the icon at the given rotation. For positive-id markers for which
     * isCrewMarkerInMode holds, the selection bitmap is drawn over it. A marker that is not in
     * markerData is left alone.
     */
    private void updateMarkerIcon(Marker marker, float rotation) {
        MapMarker event = markerData.get(marker);
        if (event != null) {
            Bitmap markerBitmap = createMarkerBitmap(MapComparators.getMarkerIconSize(), rotation, event);
            if (isCrewMarkerInMode(event) && (event.getId() > 0)) {
                Bitmap selectionBitmap = getSelectionBitmap();
                if (selectionBitmap != null) {
                    markerBitmap = BitmapUtils.overlay(markerBitmap, selectionBitmap);
                }
            }
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
        }
    }

    /**
     * Dimmed markers use 0.5 on the Google provider and 0.65 on others; with scaling off, every
     * marker is opaque. A completed order's crew is dimmed only when crew info is hidden; any
     * other marker is dimmed unless it or its crew group is selected.
     */
    protected float computeMarkerAlpha(MapMarker event) {
        if (!isMarkerScalingEnabled()) {
            return 1.0f;
        }

        if (isOrderCompleted() && isOrderCrew(event)) {
            if (OrderManager.getInstance().isCrewInfoHidden()) {
                return (mapType == MapPreferences.MapProvider.GOOGLE) ? 0.5f : 0.65f;
            } else {
                return 1.0f;
            }
        }

        if (!isCrewGroupSelected(event.getId()) && !event.isSelected()) {
            return (mapType == MapPreferences.MapProvider.GOOGLE) ? 0.5f : 0.65f;
        } else {
            return 1.0f;
        }
    }

    protected boolean isHighlighted(MapMarker event) {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (event != null && event.getId() != null) {
            // On the ripple screen, positive-id markers for an order with two or more route points
            // are highlighted below zoom 14, judged on the truncated zoom: 13.9 counts as 13 and
            // is highlighted, 14.0 is not. Once this branch applies it returns, so the special-id
            // check below is skipped.
            if ((event.getId() > 0) && (order != null) && (order.getRoutePoints() != null) && (order.getRoutePoints().length > 1)) {
                if (markersType != null) {
                    if ((markersType == MapScreen.RIPPLE_ANIMATION) && (googleMap != null)) {
                        return (int) googleMap.getCameraPosition().zoom < 14;
                    }
                }
            }
            // Ids -100, -101 and -103 are highlighted only on the order-history detail screen.
            if ((event.getId() == -100) || (event.getId() == -103) || (event.getId() == -101)) {
                if (markersType == MapScreen.ORDERS_HISTORY_DETAIL) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Linear scan of markerData; the first match wins. A non-negative stored id matches an equal
     * id. A negative stored id matches by id when the incoming marker is special, by the stored
     * data's position for -102, and otherwise by the marker's current drawn position.
     */
    private Marker findMarker(MapMarker crewSelectionEvent) {
        if (crewSelectionEvent != null) {
            for (Marker marker : markerData.keySet()) {
                MapMarker currentEvent = markerData.get(marker);
                if ((currentEvent != null) && (currentEvent.getId() != null)) {
                    Integer crewId = currentEvent.getId();

                    if (crewId >= 0) {
                        if ((crewSelectionEvent.getId() != null) && crewSelectionEvent.getId().equals(crewId)) {
                            return marker;
                        }
                        continue;
                    }

                    if (crewId < 0) {
                        if (isSpecialMarkerId(crewSelectionEvent)) {
                            if ((crewSelectionEvent.getId() != null) && crewSelectionEvent.getId().equals(crewId)) {
                                return marker;
                            }
                        } else if (crewId == -102) {
                            if (GeoUtils.isSamePosition(crewSelectionEvent.getPosition(), currentEvent.getPosition())) {
                                return marker;
                            }
                        } else {
                            // Compares with where the marker is drawn now, which may differ from
                            // its data's position while it is animating.
                            if (GeoUtils.isSamePosition(crewSelectionEvent.getPosition(), marker.getPosition())) {
                                return marker;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Decides whether a stored marker still sits where the new data says. Busy status must match
     * first. Markers without a fixed position always pass. For fixed ones, the drawn position and
     * the new data's position are both rounded to five decimals: 55.7512349 and 55.7512351 both
     * become 55.75123 and match. A latitude or longitude of 0 or below fails.
     */
    private boolean isMarkerAtPosition(Marker marker, MapMarker markerEvent, MapMarker crewSelectionEvent) {
        if ((marker == null) || (markerEvent == null) || (crewSelectionEvent == null)) {
            return false;
        }

        if ((markerEvent.isBusy() && !crewSelectionEvent.isBusy()) || (!markerEvent.isBusy() && crewSelectionEvent.isBusy())) {
            return false;
        }

        if (markerEvent.hasFixedPosition()) {
            LatLng markerLatLng = new LatLng(IdFormatUtils.round(marker.getPosition().latitude, 5), IdFormatUtils.round(marker.getPosition().longitude, 5));

            if ((markerEvent.getPosition() != null) && (markerEvent.getPosition().latitude > 0) && (markerEvent.getPosition().longitude > 0)) {
                LatLng eventLatLng = new LatLng(IdFormatUtils.round(markerEvent.getPosition().latitude, 5), IdFormatUtils.round(markerEvent.getPosition().longitude, 5));
                return eventLatLng.equals(markerLatLng);
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * The delay runs on the io scheduler and the move on the main thread. The subscription goes
     * into disposables so that it is cancelled with them, and errors are only logged.
     */
    private void scheduleMarkerAnimation(final Marker marker, long delayMs) {
        io.reactivex.disposables.Disposable disposable = io.reactivex.Completable.timer(delayMs, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(() -> runDelayedMarkerMove(marker), AppLogger.getInstance()::logError);

        disposables.add(disposable);
    }

    private void runDelayedMarkerMove(Marker marker) throws Exception {
        animateMarkerMove(marker);
    }

    private void animateMarkerMove(final Marker marker) {
        // The start is the interrupted current key point if there is one, otherwise the head
        // polled from the queue; after that the queue head is the target. Null means there is no
        // move: no data, a negative id, or fewer than two key points.
        KeyPoint nextKeyPoint = takeNextPosition(marker);
        MapMarker markerEventTmp = markerData.get(marker);

        // With nothing to move, positive-id markers on the two crew screens are still redrawn at
        // their stored rotation.
        if (nextKeyPoint == null) {
            if ((markerEventTmp != null) && (markerEventTmp.getId() > 0) && (markersType == MapScreen.MAIN_SCREEN_CREWS || markersType == MapScreen.PRE_SCREEN_CREWS)) {
                updateMarkerIcon(marker, (markerEventTmp.getRotation() != 0) ? markerEventTmp.getRotation() : 0.0F);
            }
            return;
        }

        final MapMarker markerEvent = markerData.get(marker);

        if (markerEvent == null) {
            return;
        }

        final Queue<KeyPoint> points = markerEvent.getKeyPoints();

        // An empty queue or a target without coordinates leaves the marker where it is, and no
        // later step is scheduled.
        if (points.isEmpty()) {
            return;
        }

        KeyPoint peekPoint = points.peek();

        if ((peekPoint == null) || !peekPoint.hasCoordinates()) {
            return;
        }

        final KeyPoint pollPoint = nextKeyPoint;
        final KeyPoint peekPointTmp = peekPoint;

        // calcDirectionTo returns -1 when it cannot tell, and then the geographic bearing between
        // the two points is used.
        float rotation = pollPoint.calcDirectionTo(peekPointTmp);

        if (rotation == -1) {
            rotation = new GeoUtils().getBearing(pollPoint.toLatLng(), peekPointTmp.toLatLng());
        }

        // Only positive-id markers are redrawn with the new heading.
        if (markerEvent.getId() > 0) {
            updateMarkerIcon(marker, rotation);
        }

        final float finalRotation = rotation;
        final List<ValueAnimator> animatorList = animators;

        // A leg interrupted earlier resumes with its remaining time (actualDuration) instead of
        // the full duration.
        final long durationInMillis = (pollPoint.getActualDuration() != 0) ? pollPoint.getActualDuration() : pollPoint.getDuration();

        // LatLngEvaluator interpolates between the two positions, and the linear interpolator
        // below keeps the speed even over the leg.
        final ValueAnimator valueAnimator = ValueAnimator.ofObject(new GeoUtils.LatLngEvaluator(), pollPoint.toLatLng(), peekPointTmp.toLatLng());

        // A target at the same place as the start is a pause: it is dropped from the queue, and
        // the next move runs after the leg's duration.
        if (!pollPoint.isSameLocation(peekPointTmp)) {
            if (markerEvent.getId() == 82) {
                AppLogger.getInstance().debug(GoogleMapView.class, "MARKERS_ANIM", String.format(Locale.US, "dynamic %1$s -> %2$s rotation %3$.2f in %4$d ms %5$d point in queue", pollPoint.toLatLng().toString(), peekPointTmp.toLatLng().toString(), finalRotation, durationInMillis, points.size()));
            }

            valueAnimator.setDuration(durationInMillis);
            valueAnimator.setInterpolator(LINEAR_INTERPOLATOR);
            valueAnimator.addUpdateListener(createRotationListener(marker, pollPoint, markerEvent));
            valueAnimator.addListener(createMarkerAnimationListener(marker, pollPoint, peekPointTmp, durationInMillis, valueAnimator, markerEvent, points));
            // Kept in animators while it runs; the end listener removes it.
            animatorList.add(valueAnimator);
            valueAnimator.start();
        } else {
            points.poll();

            scheduleMarkerAnimation(marker, durationInMillis);

            if (markerEvent.getId() == 82) {
                AppLogger.getInstance().debug(GoogleMapView.class, "MARKERS_ANIM", String.format(Locale.US, "static1 %1$s in %2$d ms", pollPoint.toLatLng().toString(), durationInMillis));
            }
        }
    }

    @Override
    public void onPinMoved(GeoPoint2 point) {
    }

    private ValueAnimator.AnimatorUpdateListener createRotationListener(final Marker marker, final KeyPoint pollPoint, final MapMarker event) {
        return animator -> onMarkerAnimationUpdate(pollPoint, event, marker, animator);
    }

    /**
     * Each frame writes the animated position into the leg's start key point and makes it the
     * current key point, so a cancelled leg can resume from where the marker actually is. The
     * position also goes to updateSelectedPoint and to the map marker.
     */
    private void onMarkerAnimationUpdate(KeyPoint pollPoint, MapMarker event, Marker marker, ValueAnimator animator) {
        if (animator.getAnimatedValue() instanceof LatLng) {
            LatLng animatedPosition = (LatLng) animator.getAnimatedValue();

            if (animatedPosition != null) {
                if (pollPoint != null) {
                    pollPoint.setLatLng(animatedPosition);
                }

                if (event != null) {
                    event.setCurrentKeyPoint(pollPoint);
                }

                updateSelectedPoint(animatedPosition.latitude, animatedPosition.longitude);
                updateMarkerPosition(marker, animatedPosition);
            }
        }
    }

    /**
     * Per-leg flow: start clears the cancel flag and stamps the time, cancel only sets the flag,
     * and end either records the remaining time or moves on. Android calls onAnimationEnd after
     * onAnimationCancel, so end sees the flag.
     */
    private Animator.AnimatorListener createMarkerAnimationListener(final Marker marker, final KeyPoint pollPoint, final KeyPoint peekPoint, final long durationInMillis, final ValueAnimator valueAnimator, final MapMarker event, final Queue<KeyPoint> points) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                event.setAnimationCancelled(false);
                if (event.getId() == 82) {
                    AppLogger.getInstance().debug(GoogleMapView.class, "MARKERS_ANIM", "animation start");
                }

                // actualDuration is zeroed so that a leg which runs to the end never carries a
                // stale remaining time.
                pollPoint.setTimestamp(System.currentTimeMillis());
                pollPoint.setActualDuration(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (event.isAnimationCancelled()) {
                    long delta = System.currentTimeMillis() - pollPoint.getTimestamp();
                    if (event.getId() == 82) {
                        AppLogger.getInstance().debug(GoogleMapView.class, "MARKERS_ANIM", "animation canceled");
                    }
                    // A 4000 ms leg cancelled 1500 ms in stores 2500 ms, and the next
                    // animateMarkerMove resumes from the stored point for that long. An overrun
                    // stores 0, and then the full duration is used.
                    pollPoint.setActualDuration(Math.max(durationInMillis - delta, 0));
                    event.setCurrentKeyPoint(pollPoint);
                } else {
                    if (event.getId() == 82) {
                        AppLogger.getInstance().debug(GoogleMapView.class, "MARKERS_ANIM", "animation finished");
                    }

                    // If points remain, the current point is cleared so that the next start is
                    // polled from the queue, and the next leg is requested at once. Otherwise the
                    // marker rests at the target, which is kept as the current point.
                    if (!points.isEmpty()) {
                        event.setCurrentKeyPoint(null);
                        animateMarkerMove(marker);
                    } else {
                        event.setCurrentKeyPoint(peekPoint);
                    }
                }

                // The animator is removed on both paths, so animators holds only legs that
                // are still running.
                animators.remove(valueAnimator);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                event.setAnimationCancelled(true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
    }

    /**
     * A move needs both a start and a target in the queue, so a queue of one or none gives null,
     * as do missing data and a null or negative id. An interrupted current key point wins over
     * polling; polling shortens the queue by one.
     */
    private KeyPoint takeNextPosition(final Marker marker) {
        if (marker == null) {
            return null;
        }

        final MapMarker event = markerData.get(marker);

        if (event == null) {
            return null;
        }

        if ((event.getId() == null) || (event.getId() < 0)) {
            return null;
        }

        final Queue<KeyPoint> eventQueue = event.getKeyPoints();

        if (eventQueue.size() <= 1) {
            return null;
        }

        final KeyPoint current = event.getCurrentKeyPoint();

        if ((current != null) && current.hasCoordinates()) {
            return current;
        } else {
            return eventQueue.poll();
        }
    }

    /**
     * Runs when the camera comes to rest. With the pin offset, the reported point is the one at
     * the pin, while GeoRepository.shouldUpdate is asked about the raw camera target. Each report
     * is stamped with lastPinTime.
     */
    private void reportCameraPosition() {
        GeoPoint2 geoPoint = new GeoPoint2();
        if (googleMap != null) {
            geoPoint.setLatitude(googleMap.getCameraPosition().target.latitude);
            geoPoint.setLongitude(googleMap.getCameraPosition().target.longitude);
        }
        gestureActive = false;
        GeoPoint2 correctedPoint = null;
        // Both branches emit only when isRouteFilled holds and isInsideServiceArea accepts the
        // target. Otherwise nothing is emitted and lastPinTime keeps its old value.
        if (canGeocodeFromMapPosition) {
            if (googleMap != null) {
                correctedPoint = adjustCenterForPin(geoPoint, googleMap.getCameraPosition().zoom, true);
            }
            if (isRouteFilled()) {
                LatLng mapHash = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
                if (GeoRepository.getInstance().isInsideServiceArea(mapHash)) {
                    lastPinTime = System.currentTimeMillis();
                    if (correctedPoint != null) {
                        correctedPoint.setTimestamp(lastPinTime);
                        pinSubject.onNext(correctedPoint);
                    }
                }
            }
        } else {
            if (isRouteFilled()) {
                LatLng mapHash = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
                if (GeoRepository.getInstance().isInsideServiceArea(mapHash)) {
                    lastPinTime = System.currentTimeMillis();
                    geoPoint.setTimestamp(lastPinTime);
                    pinSubject.onNext(geoPoint);
                }
            }
        }
    }

    /**
     * Matches by the Google marker's own id string and emits the first stored data with a non-null
     * id. Returning true consumes the click, so the map skips its default marker behaviour, such
     * as centring on the marker or opening an info window.
     */
    private boolean handleMarkerClick(Marker marker) {
        for (Marker currentMarker : markerData.keySet()) {
            if (currentMarker.getId().equals(marker.getId())) {
                MapMarker event = markerData.get(currentMarker);
                if (event != null && event.getId() != null) {
                    markerSubject.onNext(event);
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Runs on every camera move but acts only on the ripple screen. Markers are shown again when
     * the truncated zoom drops from above 14 to 14 or below: going from 15.2 to 14.8 (15, then 14)
     * triggers it, going from 14.8 to 14.1 does not.
     */
    private void handleZoomChange() {
        if (googleMap != null && markersType == MapScreen.RIPPLE_ANIMATION) {
            int zoom = (int) (googleMap.getCameraPosition().zoom);
            if (zoom <= 14 && lastRippleZoom > 14) {
                showMarkersByType();
            }
            lastRippleZoom = zoom;
        }
    }

    private boolean crossesZoomThreshold() {
        // True when the last fit moved the zoom across 14 in either direction; landing exactly on
        // 14 does not count.
        return previousZoom < 14.0f && currentZoom > 14.0f || previousZoom > 14.0f && currentZoom < 14.0f;
    }

    private void removeStaleMarkers(List<MapMarker> eventList) {
        // Markers to drop are collected here and removed after the loop, because removing from
        // markerData while iterating its key set would throw ConcurrentModificationException.
        List<Marker> removeMarker = new ArrayList<>();

        for (Marker object : markerData.keySet()) {
            if (object == null) {
                continue;
            }
            MapMarker crewSelectionEvent = markerData.get(object);

            if ((crewSelectionEvent == null) || (crewSelectionEvent.getId() == null)) {
                continue;
            }

            // A marker can be kept only if the new list still contains it and either its id is
            // negative or isMarkerAtPosition confirms its position. Anything else falls through to
            // removal.
            if (containsMarker(eventList, crewSelectionEvent) && ((crewSelectionEvent.getId() < 0) || (containsMarker(eventList, crewSelectionEvent) && isMarkerAtPosition(object, findMatchingData(crewSelectionEvent, eventList), crewSelectionEvent)))) {
                if (crewSelectionEvent.getId() > 0) {
                    // Positive ids are kept while their highlight state equals highlightMode, so a
                    // change in highlighting rebuilds the marker with the other icon.
                    if (isHighlighted(crewSelectionEvent) == highlightMode) {
                        continue;
                    }
                } else if (crewSelectionEvent.getId() < 0) {
                    // Each negative id has its own rule: break means remove and continue means
                    // keep. sameMarkerData is the new entry with the same id, or null.
                    final MapMarker sameMarkerData = findMarkerById(crewSelectionEvent.getId(), eventList);
                    switch (crewSelectionEvent.getId()) {
                        // Kept while no forced refresh is pending and isWithinDateRange accepts
                        // its start and end dates; otherwise the refresh flag is cleared and the
                        // marker is removed.
                        case -105:
                            if (!AppConfig.getInstance().isForceRefresh() && isWithinDateRange(crewSelectionEvent.getStartDate(), crewSelectionEvent.getEndDate())) {
                                continue;
                            }
                            AppConfig.getInstance().setForceRefresh(false);
                            break;
                        case -103:
                            // On the listed screens a changed marker is queued for removal, and an
                            // unchanged one is kept only while its highlight matches
                            // highlightMode. On any other screen it is removed.
                            if ((markersType == MapScreen.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) || (markersType == MapScreen.MAIN_SCREEN_CREWS) || (markersType == MapScreen.RIPPLE_ANIMATION) || (markersType == MapScreen.ORDERED_CREW_AND_DEPARTURE_ADDRESS) || (markersType == MapScreen.ORDERED_CREW_AND_ARRIVAL_ADDRESS)) {
                                if (!isSameMarker(crewSelectionEvent, sameMarkerData)) {
                                    removeMarker.add(object);
                                }
                                if (isHighlighted(crewSelectionEvent) == highlightMode) {
                                    continue;
                                }
                            }
                            break;
                        case -102:
                            // Kept when it is present and either has no same-id entry or sits at
                            // the same position as that entry.
                            if (containsMarker(eventList, crewSelectionEvent) &&
                                    ((sameMarkerData == null) || GeoUtils.isSamePosition(sameMarkerData.getPosition(), crewSelectionEvent.getPosition()))) {
                                continue;
                            }
                            break;
                        case -101:
                            // On the main crew screen it is kept only if unchanged; on the order
                            // screens the -103 rule applies; on any other screen it is removed.
                            if (markersType == MapScreen.MAIN_SCREEN_CREWS) {
                                if (!isSameMarker(crewSelectionEvent, sameMarkerData)) {
                                    break;
                                }
                                continue;
                            } else if ((markersType == MapScreen.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) || (markersType == MapScreen.RIPPLE_ANIMATION) || (markersType == MapScreen.ORDERED_CREW_AND_DEPARTURE_ADDRESS) || (markersType == MapScreen.ORDERED_CREW_AND_ARRIVAL_ADDRESS)) {
                                if (!isSameMarker(crewSelectionEvent, sameMarkerData)) {
                                    removeMarker.add(object);
                                }
                                if (isHighlighted(crewSelectionEvent) == highlightMode) {
                                    continue;
                                }
                            }
                            break;
                        case -100:
                            // Requires the same state and an unchanged marker. On the main crew
                            // screen the getMarkerTag values must also be non-null and equal; on
                            // the order screens it is kept only while its highlight matches
                            // highlightMode. Any mismatch, or any other screen, removes it.
                            if (((sameMarkerData == null) || (crewSelectionEvent.getState() == sameMarkerData.getState())) && isSameMarker(crewSelectionEvent, sameMarkerData)) {
                                if (markersType == MapScreen.MAIN_SCREEN_CREWS) {
                                    Integer sameMarkerDataTag = getMarkerTag(sameMarkerData);
                                    Integer crewSelectionTag = getMarkerTag(crewSelectionEvent);

                                    if ((sameMarkerDataTag == null) || (crewSelectionTag == null) || !sameMarkerDataTag.equals(crewSelectionTag)) {
                                        break;
                                    }

                                    continue;
                                } else if (markersType == MapScreen.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS || markersType == MapScreen.RIPPLE_ANIMATION ||
                                        markersType == MapScreen.ORDERED_CREW_AND_DEPARTURE_ADDRESS ||
                                        markersType == MapScreen.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                    if (!isSameMarker(crewSelectionEvent, sameMarkerData)) {
                                        removeMarker.add(object);
                                    }
                                    if (isHighlighted(crewSelectionEvent) == highlightMode) {
                                        continue;
                                    }
                                }
                            }
                            break;
                        // Negative ids without a rule of their own are always kept.
                        default:
                            continue;
                    }
                } else {
                    continue;
                }
            }

            removeMarker.add(object);
        }

        // Each marker leaves the table and the map together.
        for (Marker marker : removeMarker) {
            markerData.remove(marker);
            marker.remove();
        }
    }

    /**
     * Returns the first entry with an equal id, or null. Entries must have non-null ids, because
     * getId().equals is called on each one.
     */
    private MapMarker findMatchingData(MapMarker data, List<MapMarker> markerDataList) {
        if ((markerDataList != null) && !markerDataList.isEmpty() && (data != null)) {
            for (MapMarker current : markerDataList) {
                if (current.getId().equals(data.getId())) {
                    return current;
                }
            }
        }
        return null;
    }

    // endregion

    // region Routes

    public void drawRoute(RouteTrack routeData) {
        // Routes by id: -107 is a live or approach update, -106 the secondary track and -104 the
        // main route; any other id is ignored. On the history screens -104 is drawn whole at once,
        // elsewhere piece by piece.
        if (routeData != null) {
            switch (routeData.getId()) {
                case -107: {
                    drawTrackUpdate(routeData);
                    break;
                }
                case -106: {
                    drawSecondaryTrack(routeData);
                    break;
                }
                case -104: {
                    if ((markersType == MapScreen.SPECIAL_TRANSPORT_HISTORY) ||
                            (markersType == MapScreen.ORDERS_HISTORY) ||
                            (markersType == MapScreen.ORDERS_HISTORY_DETAIL)) {
                        drawPrimaryTrack(routeData);
                    } else {
                        drawTrackPolylines(routeData);
                    }
                    break;
                }
            }
        }
    }

    protected void drawTrackPolylines(RouteTrack routeData) {
        // No points, or a demo, restricted or hidden-route session, clears the animated route and
        // the primary line and forgets primaryRoute.
        if ((routeData == null) || (routeData.getPoints() == null) || ((routeData.getPoints() != null) && (routeData.getPoints().length == 0)) ||
                UserSession.getInstance().isDemo() || UserSession.getInstance().isRestricted() || UserSession.getInstance().isRoutesHidden()) {
            cancelTrackLoading();
            clearRouteSegments();
            removePrimaryTrack();
            primaryRoute = null;
            return;
        }

        // A run that is drawing or has finished (routeSegments non-empty or animRoute set) is not
        // repeated.
        if (!routeSegments.isEmpty() || (animRoute != null)) {
            return;
        }
        if (!isRouteSupported() || (googleMap == null)) {
            return;
        }

        GeoPoint2[] trackPoints = getTrackPoints(routeData);
        // Reversed in place when isCloserToOrigin rejects the current order.
        if (!isCloserToOrigin(trackPoints)) {
            ArrayUtils.reverse(trackPoints);
        }
        // segmentsEnabled is false while a piece-by-piece animation runs. A single point cannot
        // form a line.
        if (!segmentsEnabled || (trackPoints == null) || (trackPoints.length <= 1)) {
            return;
        }

        // Blocks a second run until finishTrack or cancelTrackLoading sets it back.
        segmentsEnabled = false;

        int pointCount = trackPoints.length;
        final int limitCount = 100;
        // Keeps the pieces to about 100: longer tracks use step = pointCount / 100. With 250
        // points, step is 2 and pieces start at 0, 2, up to 248, each copying points i to i+2, so
        // neighbouring pieces share a point and join up. copyOfRange pads past the end with nulls,
        // which the loop below skips.
        final int step = pointCount > limitCount ? Math.max(1, pointCount / limitCount) : 1;
        final int polylineCount = pointCount * step;
        final PolylineOptions[] polylineOptions = new PolylineOptions[polylineCount];
        for (int i = 0; i < pointCount; i += step) {
            GeoPoint2[] segmentPoints = Arrays.copyOfRange(trackPoints, i, i + step + 1);
            if (segmentPoints.length > 0) {
                PolylineOptions options = new PolylineOptions().width(routeData.getStrokeWidth()).color(routeData.getStrokeColor()).geodesic(true);
                for (GeoPoint2 point : segmentPoints) {
                    if ((point != null) && point.isValid()) {
                        LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
                        options.add(latLng);
                    }
                }
                // Stored at its start index; indexes between steps stay null and are skipped when
                // pieces are added.
                polylineOptions[i] = options;
            }
        }

        if (polylineCount <= 0) {
            return;
        }

        // The full primary line is taken off before the pieces are drawn; finishTrack draws it
        // again at the end.
        removePrimaryTrack();

        // One tick per point, spaced by calculateOffset. Ticks become 1 to pointCount, and each
        // adds the piece at index pointCount - tick, so drawing runs from the last piece back to
        // the first. Only the final tick passes the filter; one second later animRoute is set and
        // the full primary line is drawn. Ticks dropped under backpressure leave their piece
        // undrawn.
        trackAnimationDisposable = io.reactivex.Flowable.interval(calculateOffset(trackPoints.length, true), TimeUnit.MILLISECONDS)
                .take(pointCount)
                .map(GoogleMapView::addOne)
                .onBackpressureDrop()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(tick -> addSegmentAt(pointCount, polylineOptions, tick))
                .filter(tick -> isCountReached(pointCount, tick))
                .delay(1000, TimeUnit.MILLISECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(tick -> setCurrentTrack(routeData, tick))
                .subscribe(tick -> finishTrack(routeData, tick), AppLogger.getInstance()::logError);
    }

    private void addSegmentAt(int pointCount, PolylineOptions[] polylineOptions, Long tick) throws Exception {
        // Tick 1 reads index pointCount - 1, and the final tick reads index 0.
        PolylineOptions drawnOptions = polylineOptions[pointCount - tick.intValue()];
        addTrackSegment(drawnOptions);
    }

    /**
     * True only for the last tick, when tick equals pointCount.
     */
    private static boolean isCountReached(int pointCount, Long tick) throws Exception {
        return !(tick < pointCount);
    }

    /**
     * Setting animRoute stops drawTrackPolylines from starting again until clearRouteSegments
     * resets it.
     */
    private void setCurrentTrack(RouteTrack routeData, Long tick) throws Exception {
        animRoute = routeData;
    }

    /**
     * Allows drawTrackPolylines to run again and draws the whole route as one primary line, which
     * drawPrimaryTrack skips if a primary line or route already exists.
     */
    private void finishTrack(RouteTrack routeData, Long tick) throws Exception {
        segmentsEnabled = true;
        drawPrimaryTrack(routeData);
    }

    /**
     * Null slots from the stepping are ignored here.
     */
    private void addTrackSegment(PolylineOptions options) {
        if ((googleMap != null) && (options != null)) {
            Polyline polyline = googleMap.addPolyline(options);
            // zIndex 2, the same as the primary and third tracks; the secondary and background
            // lines sit at 3.
            polyline.setZIndex(2);
            routeSegments.add(polyline);
        }
    }

    private void addPassedSegment(PolylineOptions options) {
        if ((googleMap != null) && (options != null)) {
            Polyline polyline = googleMap.addPolyline(options);
            polyline.setZIndex(2);
            passedSegments.add(polyline);
        }
    }

    /**
     * Clearing animRoute here is what allows drawTrackPolylines to run again.
     */
    private void clearRouteSegments() {
        if ((googleMap != null) && !routeSegments.isEmpty()) {
            for (Polyline polyline : routeSegments) {
                if (polyline != null) {
                    polyline.remove();
                }
            }
        }
        routeSegments.clear();
        animRoute = null;
    }

    private void clearPassedSegments() {
        if (!passedSegments.isEmpty() && (googleMap != null)) {
            for (Polyline polyline : passedSegments) {
                if (polyline != null) {
                    polyline.remove();
                }
            }
        }
        passedSegments.clear();
    }

    /**
     * Same as clearRouteSegments, except that animRoute stays set.
     */
    private void clearPolylines() {
        if ((googleMap != null) && !routeSegments.isEmpty()) {
            for (Polyline polyline : routeSegments) {
                if (polyline != null) {
                    polyline.remove();
                }
            }
        }
        routeSegments.clear();
    }

    /**
     * Also resets segmentsEnabled so the next drawTrackPolylines call is not blocked.
     */
    private void cancelTrackLoading() {
        if (trackAnimationDisposable != null) {
            trackAnimationDisposable.dispose();
            trackAnimationDisposable = null;
        }
        segmentsEnabled = true;
    }

    private void cancelRouteLoading() {
        if (routeDisposable != null) {
            routeDisposable.dispose();
            routeDisposable = null;
        }
        routeSegmentsIdle = true;
    }

    /**
     * Removes every overlay and drops the map reference. After this, methods that check googleMap
     * do nothing, and isMapReady returns false.
     */
    private void clearGoogleMap() {
        if (googleMap != null) {
            googleMap.clear();
            googleMap = null;
        }
    }

    /**
     * Compares what is drawn with the current order and removes any line that no longer matches.
     * Without a current order, OrderManager's route array is used for the primary check.
     */
    protected void clearStaleTracks() {
        if (googleMap == null) {
            return;
        }

        OrderManager orderManager = OrderManager.getInstance();

        Order order = orderManager.getCurrentOrder();

        GeoPoint2[] orderOrbit = order != null ? order.getRoutePoints() : orderManager.getRouteArray();
        boolean isOrderLimitedRephrase = (order != null) && order.isRouteHidden();

        // The primary line is dropped when its route differs from the order route, the order route
        // is empty or hidden, needsRefresh is set, the session is demo, restricted or hides
        // routes, the order has an approach track, or the screen is pre-order crews or order
        // editing.
        if (((primaryRoute != null) && ((orderOrbit == null) || (orderOrbit.length == 0) ||
                !orderManager.isSameRoute(primaryRoute.getPoints(), orderOrbit) || isOrderLimitedRephrase || needsRefresh)) ||
                UserSession.getInstance().isDemo() || UserSession.getInstance().isRestricted() || UserSession.getInstance().isRoutesHidden() ||
                ((order != null) && (order.getApproachTrack() != null) && (order.getApproachTrack().length > 0)) ||
                (markersType == MapScreen.PRE_SCREEN_CREWS) ||
                (markersType == MapScreen.ORDER_EDIT)) {
            cancelTrackLoading();
            clearPolylines();
            removePrimaryTrack();
            primaryRoute = null;
        }

        GeoPoint2[] desiredPath = order != null ? order.getTrack(false) : null;
        boolean isOrderLimitedOffRoute = (order != null) && order.isRouteChanged();
        // The secondary line is dropped when the order's track is missing or different, or when
        // the route has changed.
        if ((secondaryRoute != null) && (secondaryTrackLine != null) && ((desiredPath == null) || (desiredPath.length == 0) || isOrderLimitedOffRoute || !orderManager.isSameRoute(secondaryRoute.getPoints(), desiredPath))) {
            secondaryTrackLine.remove();
            secondaryRoute = null;
            secondaryTrackLine = null;
        }

        GeoPoint2[] secondaryPath = order != null ? order.getApproachTrack() : null;
        // The third line is dropped when the approach track is missing or different, or on the
        // edit and chat screens.
        if ((tertiaryRoute != null) && (thirdTrackLine != null) && ((secondaryPath == null) || (secondaryPath.length == 0) || !orderManager.isSameRoute(tertiaryRoute.getPoints(), secondaryPath) || (markersType == MapScreen.ORDER_EDIT) || (markersType == MapScreen.CHAT))) {
            thirdTrackLine.remove();
            tertiaryRoute = null;
            thirdTrackLine = null;
        }

        // With a visible route and an approach track, the live animation is kept when no run has
        // finished yet or when it shows the same track (the double negation is isSameRoute). With
        // an order in any other state, the animation and its background line are cleared.
        if (order != null) {
            if (orderManager.isOrderRouteVisible() && (order.getApproachTrack() != null) && (order.getApproachTrack().length != 0)) {
                if ((animRoute == null) || !!orderManager.isSameRoute(animRoute.getPoints(), order.getApproachTrack())) {
                    return;
                }
            }
            cancelRouteLoading();
            clearPassedSegments();
            if (animTrackLine != null) {
                animTrackLine.remove();
                animTrackLine = null;
            }
            animRoute = null;
        }
    }

    protected void drawPrimaryTrack(RouteTrack routeData) {
        // Draws the route once as a single line; repeat calls do nothing until removePrimaryTrack
        // clears both the line and the route. Demo, restricted and hidden-route sessions, and
        // unsupported routes, draw nothing.
        if (UserSession.getInstance().isDemo() || UserSession.getInstance().isRestricted() || UserSession.getInstance().isRoutesHidden() ||
                (primaryTrackLine != null) || (primaryRoute != null) || !isRouteSupported()) {
            return;
        }

        final GeoPoint2[] primaryTrack = routeData.getPoints();

        if ((primaryTrack == null) || (primaryTrack.length <= 0) || (googleMap == null)) {
            return;
        }

        PolylineOptions options = new PolylineOptions().width(routeData.getStrokeWidth()).color(routeData.getStrokeColor()).geodesic(true);
        for (GeoPoint2 point : primaryTrack) {
            LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
            options.add(latLng);
        }

        primaryTrackLine = googleMap.addPolyline(options);
        primaryTrackLine.setZIndex(2);

        // primaryRoute is recorded only after the line exists, so clearStaleTracks compares
        // against what is actually drawn.
        primaryRoute = routeData;
    }

    private void removePrimaryTrack() {
        if (primaryTrackLine != null) {
            primaryTrackLine.remove();
            primaryTrackLine = null;
            primaryRoute = null;
        }
    }

    protected void drawSecondaryTrack(RouteTrack routeData) {
        // Same draw-once rule as drawPrimaryTrack but without the session checks; drawn at zIndex
        // 3, above the tracks at 2.
        if ((secondaryTrackLine != null) || (secondaryRoute != null)) {
            return;
        }

        final GeoPoint2[] secondaryTrack = routeData.getPoints();

        if ((secondaryTrack == null) || (secondaryTrack.length <= 0) || (googleMap == null)) {
            return;
        }

        PolylineOptions options = new PolylineOptions().width(routeData.getStrokeWidth()).color(routeData.getStrokeColor()).geodesic(true);
        for (GeoPoint2 point : secondaryTrack) {
            LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
            options.add(latLng);
        }

        secondaryTrackLine = googleMap.addPolyline(options);
        secondaryTrackLine.setZIndex(3);

        secondaryRoute = routeData;
    }

    private void removeSecondaryTrack() {
        if (secondaryTrackLine != null) {
            secondaryTrackLine.remove();
            secondaryTrackLine = null;
            secondaryRoute = null;
        }
    }

    private void drawThirdTrack(RouteTrack routeData) {
        // Draws the approach track once, at zIndex 2, from a non-live -107 update.
        if ((thirdTrackLine != null) || (tertiaryRoute != null)) {
            return;
        }

        final GeoPoint2[] thirdTrack = routeData.getPoints();

        if ((thirdTrack == null) || (thirdTrack.length <= 0) || (googleMap == null)) {
            return;
        }

        PolylineOptions options = new PolylineOptions().width(routeData.getStrokeWidth()).color(routeData.getStrokeColor()).geodesic(true);
        for (GeoPoint2 point : thirdTrack) {
            LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
            options.add(latLng);
        }

        thirdTrackLine = googleMap.addPolyline(options);
        thirdTrackLine.setZIndex(2);

        tertiaryRoute = routeData;
    }

    private void removeThirdTrack() {
        if (thirdTrackLine != null) {
            thirdTrackLine.remove();
            thirdTrackLine = null;
            tertiaryRoute = null;
        }
    }

    private void drawTrackUpdate(RouteTrack routeData) {
        // A live track restarts the repeating animation only when none is running
        // (routeSegmentsIdle). The old pieces are cleared and setBalancedTrack is called before
        // the background line and the first run are drawn. A track that is not live draws the
        // third line once.
        if (routeData.isLive()) {
            if (routeSegmentsIdle) {
                clearPassedSegments();
                cancelRouteLoading();
                setBalancedTrack(routeData);
                drawAnimTrack(routeData);
                drawBalancedRoute(routeData);
            }
        } else {
            drawThirdTrack(routeData);
        }
    }

    private boolean isInsideVisibleBounds(GeoPoint2[] points) {
        // Returns false while the camera may still be moving (isCameraUpToDate unset), so
        // routeDrawRouteWithPoints goes on to fit. Otherwise it builds bounds from the four screen
        // corners, with the bottom edge raised by bottomPadding, and checks every point; null or
        // invalid points are ignored.
        if (!isCameraUpToDate || (googleMap == null) || (points == null) || (points.length <= 0)) {
            return false;
        }

        // Создаём границы видимой области экрана
        Point topLeft = new Point(0, 0);
        Point topRight = new Point(ScreenUtils.getScreenWidth(), 0);
        // Uses the full screen size, not the size of this view.
        Point bottomLeft = new Point(0, ScreenUtils.getScreenHeight() - bottomPadding);
        Point bottomright = new Point(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight() - bottomPadding);

        LatLng topLeftLatLng = googleMap.getProjection().fromScreenLocation(topLeft);
        LatLng topRightLatLng = googleMap.getProjection().fromScreenLocation(topRight);
        LatLng bottomLeftLatLng = googleMap.getProjection().fromScreenLocation(bottomLeft);
        LatLng bottomRightLatLng = googleMap.getProjection().fromScreenLocation(bottomright);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(topLeftLatLng);
        builder.include(topRightLatLng);
        builder.include(bottomLeftLatLng);
        builder.include(bottomRightLatLng);

        LatLngBounds bounds = builder.build();

        // Проверяем все точки трека
        for (GeoPoint2 point : points) {
            if ((point != null) && point.isValid() && !bounds.contains(point.toLatLng())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Runs 100 ms after scheduleTouchRelease: scrolling comes back on while the map's own zoom
     * gestures stay off.
     */
    private void endTouchInteraction() {
        isTouchStarted = true;
        isTouchFinished = false;

        if ((googleMap != null) && !googleMap.getUiSettings().isScrollGesturesEnabled()) {
            googleMap.getUiSettings().setScrollGesturesEnabled(true);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
        }
    }

    /**
     * Draws routeData in pieces the same way as drawTrackPolylines, but into passedSegments. When
     * a run ends, updateTrackAndDraw calls this method again, so the animation repeats until
     * cancelRouteLoading stops it. routeSegmentsIdle stays false the whole time, which keeps
     * drawTrackUpdate from restarting it.
     */
    private void drawBalancedRoute(RouteTrack routeData) {
        // Points come from getRouteOrDefault. With none, or without a map, no run starts and
        // routeSegmentsIdle keeps its value.
        GeoPoint2[] points = getRouteOrDefault(routeData);
        if (points == null || points.length <= 0 || googleMap == null) {
            return;
        }

        // From here until cancelRouteLoading, drawTrackUpdate will not start another run.
        routeSegmentsIdle = false;

        int pointCount = points.length;
        final int balancedMaxPoint = 100;
        // Same stepping as drawTrackPolylines: 1000 points give step 10 and pieces of 11 points.
        int step = pointCount > balancedMaxPoint ? Math.max(1, pointCount / balancedMaxPoint) : 1;
        int polylineCount = pointCount * step;
        final PolylineOptions[] polylineOptions = new PolylineOptions[polylineCount];
        for (int i = 0; i < pointCount; i += step) {
            GeoPoint2[] trackSegment = Arrays.copyOfRange(points, i, i + step + 1);
            if (trackSegment.length > 0) {
                PolylineOptions options = new PolylineOptions().width(routeData.getStrokeWidth()).color(routeData.getStrokeColor()).geodesic(true);
                for (GeoPoint2 point : trackSegment) {
                    if ((point != null) && point.isValid()) {
                        LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
                        options.add(latLng);
                    }
                }
                polylineOptions[i] = options;
            }
        }

        if (polylineCount <= 0) {
            return;
        }

        // Same tick pipeline as drawTrackPolylines, drawing from the last piece back to the first.
        // After the final tick and one second, updateTrackAndDraw clears the pieces and starts the
        // next run, and routeDisposable then holds that run.
        routeDisposable = io.reactivex.Flowable.interval(calculateOffset(points.length, false), TimeUnit.MILLISECONDS)
                .take(pointCount)
                .map(GoogleMapView::nextIndex)
                .onBackpressureDrop()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(tick -> addPassedSegmentAt(pointCount, polylineOptions, tick))
                .filter(tick -> isTickCountReached(pointCount, tick))
                .delay(1000, TimeUnit.MILLISECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(tick -> updateTrackAndDraw(routeData, tick))
                .subscribe(GoogleMapView::ignoreTick, AppLogger.getInstance()::logError);
    }

    private static Long nextIndex(Long tick) throws Exception {
        return tick + 1;
    }

    /**
     * Null slots are skipped here as well.
     */
    private void addPassedSegmentAt(int pointCount, PolylineOptions[] polylineOptions, Long tick) throws Exception {
        if (polylineOptions[pointCount - tick.intValue()] != null) {
            addPassedSegment(polylineOptions[pointCount - tick.intValue()]);
        }

    }

    private static boolean isTickCountReached(int pointCount, Long tick) throws Exception {
        return !(tick < pointCount);
    }

    private static void ignoreTick(Long tick) throws Exception {
    }

    /**
     * Marks the route as animated and wipes the previous run's pieces. The balanced track is reset
     * only when getRouteOrDefault finds no points, and then the next run starts.
     */
    private void updateTrackAndDraw(RouteTrack routeData, Long tick) throws Exception {
        animRoute = routeData;
        clearPassedSegments();
        GeoPoint2[] points = getRouteOrDefault(routeData);
        if ((points == null) || (points.length == 0)) {
            setBalancedTrack(routeData);
        }
        drawBalancedRoute(routeData);
    }

    // endregion

    // region Anim Track

    protected void drawAnimTrack(RouteTrack routeData) {
        // Drawn once per track; removeAnimTrack or clearStaleTracks must clear it before another
        // can be drawn.
        if (animTrackLine != null || routeData == null || googleMap == null) {
            return;
        }

        final GeoPoint2[] animTrack = getRouteOrDefault(routeData);

        if ((animTrack != null) && (animTrack.length > 0)) {
            // Uses the route's width with getAnimTrackBackgroundColor, at zIndex 3, above the
            // passed pieces at 2.
            PolylineOptions options = new PolylineOptions().width(routeData.getStrokeWidth()).color(getAnimTrackBackgroundColor()).geodesic(true);
            for (GeoPoint2 point : animTrack) {
                LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
                options.add(latLng);
            }

            animTrackLine = googleMap.addPolyline(options);
            animTrackLine.setZIndex(3);
        }
    }

    private void removeAnimTrack() {
        if (animTrackLine != null) {
            animTrackLine.remove();
            animTrackLine = null;
        }
    }

    // endregion

    // region Camera

    public void zoomToPoint(GeoPoint2 coord) {
        // Any running camera animation is stopped first, so the steps below start from a still
        // camera.
        if (googleMap != null) {
            googleMap.stopAnimation();
        } else {
            return;
        }
        // Set true again by stepZoomTowards once the default zoom is reached, or by an animation
        // callback.
        cameraReady = false;

        final float finalZoom = MapPreferences.getInstance().getDefaultZoom();
        // The step interval is 30 ms when the camera is already at the default zoom and 100 ms
        // otherwise; the zoom change per step is interval / 10, that is 3 or 10 levels.
        int interval = (finalZoom == googleMap.getCameraPosition().zoom) ? 30 : 100;
        final float delta = interval / 10f;
        // A previous stepping stream is disposed so two never run at once.
        if (zoomStepDisposable != null && !zoomStepDisposable.isDisposed()) {
            zoomStepDisposable.dispose();
        }
        zoomStepDisposable = io.reactivex.Flowable.interval(0, interval, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(tick -> stepZoomTowards(coord, finalZoom, delta, interval, tick));
    }

    /**
     * Each tick re-centres on coord shifted for the pin and moves the zoom toward the target by i,
     * snapping to the target when within i. From 12 to 16 with i = 10, 12 + 10 = 22 is within 10
     * of 16, so the step goes straight to 16. A later tick finds the zoom equal to 16, disposes
     * the stream and sets cameraReady. The loop ends only on exact equality.
     */
    private void stepZoomTowards(GeoPoint2 coord, float zoom, float i, int interval, Long aLong) throws Exception {
        GeoPoint2 newCoord = adjustCenterForPin(coord, googleMap.getCameraPosition().zoom, false);
        LatLng latLng = new LatLng(newCoord.getLatitude(), newCoord.getLongitude());
        float updateGoogleZoom = googleMap.getCameraPosition().zoom;
        if (updateGoogleZoom > zoom) {
            updateGoogleZoom -= i;
        } else if (updateGoogleZoom < zoom) {
            updateGoogleZoom += i;
        } else {
            zoomStepDisposable.dispose();
            cameraReady = true;
        }
        float updateZoom = (Math.abs(zoom - updateGoogleZoom) > i) ? updateGoogleZoom : zoom;
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, updateZoom);
        googleMap.animateCamera(update, interval, new GoogleMap.CancelableCallback() {
            @Override
            public void onCancel() {
                cameraReady = true;
            }

            @Override
            public void onFinish() {
                cameraReady = true;
            }
        });
    }

    @Override
    public GeoPoint2 getPointFromScreen(double x, double y) {
        // The point is first moved up by map_road_event_offset and then clamped to the top edge:
        // with a 48 px offset, y = 30 becomes -18 and then 0.
        y -= (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);
        if (googleMap != null) {
            Point point = new Point((int) x, (int) Math.max(y, 0));
            LatLng latLng = googleMap.getProjection().fromScreenLocation(point);
            return new GeoPoint2(latLng.latitude, latLng.longitude);
        }
        return null;
    }

    public void zoomToMax() {
        if (googleMap != null) {
            // Uses the preference maximum even when hasZoomLimits is false, whereas setZoom and
            // isZoomAllowed would use the map's own maximum in that case.
            float maxZoom = MapPreferences.getInstance().getMaxZoom();
            CameraUpdate update = CameraUpdateFactory.zoomTo(maxZoom);
            googleMap.moveCamera(update);
        }
    }

    @Override
    protected LatLng getMapCurrentPoint() {
        LatLng latLng = null;
        // Null when there is no touch middle point or no map.
        Point touchMiddle = getTouchEventMiddlePoint();
        if ((googleMap != null) && (touchMiddle != null)) {
            latLng = googleMap.getProjection().fromScreenLocation(touchMiddle);
        }
        return latLng;
    }

    private LatLng getClickPoint() {
        LatLng latlng = null;
        // Converts the last dispatched touch's coordinates; null before any touch.
        if (touchEvent != null) {
            Point point = new Point();
            point.x = (int) touchEvent.getX();
            point.y = (int) touchEvent.getY();
            if (googleMap != null) {
                latlng = googleMap.getProjection().fromScreenLocation(point);
            }
        }
        return latlng;
    }

    /**
     * Target of the delayed move posted by moveToPointWithZoom.
     */
    private void moveCameraTo(GeoPoint2 map, float finZoom) {
        animateZoomStep(map, finZoom);
    }

    /**
     * Drives the double-tap zoom: a tick every 5 ms on the main thread, each adding 0.02 levels.
     * From zoom 14 it stops at 15.75 after about 88 steps, at least 440 ms, or earlier at maxZoom.
     */
    private void startCameraTracking(LatLng center, int maxZoom) {
        if (cameraTrackingDisposable != null) {
            if (!cameraTrackingDisposable.isDisposed()) {
                cameraTrackingDisposable.dispose();
            }
        }

        if (googleMap != null) {
            routeStartZoom = googleMap.getCameraPosition().zoom;
            // Scrolling stays off during the steps; the last tick in stepCameraZoom schedules it
            // back on.
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
        }

        cameraTrackingDisposable = io.reactivex.Flowable.interval(0, 5, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(tick -> stepCameraZoom(center, maxZoom, tick));
    }

    private void stepCameraZoom(LatLng latlng, int maxZoom, Long t) throws Exception {
        if ((latlng != null)) {
            // Continues while the zoom is below 1.125 times routeStartZoom and at least 0.02 under
            // maxZoom. Each step recomputes the pin-shifted centre for the next zoom, so the
            // tapped point stays under the pin.
            if ((googleMap != null) && (googleMap.getCameraPosition().zoom < routeStartZoom * 1.125f)
                    && (googleMap.getCameraPosition().zoom + 0.02F < maxZoom)) {
                GeoPoint2 geoPoint = new GeoPoint2(latlng.latitude, latlng.longitude);
                geoPoint = adjustCenterForPin(geoPoint, googleMap.getCameraPosition().zoom + 0.02F, false);
                double zoom = Math.min(googleMap.getCameraPosition().zoom + 0.02F, maxZoom);
                CameraUpdate updateCamera = CameraUpdateFactory.newLatLngZoom(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude()), (float) zoom);
                googleMap.moveCamera(updateCamera);
                return;
            }
        }
        // Final tick: stops the stream, restores the normal bottom padding, re-enables scrolling
        // after 100 ms and frees the camera for other moves.
        if (googleMap != null) {
            cameraTrackingDisposable.dispose();
            googleMap.setPadding(0, 0, 0, clampPadding(bottomPadding));
            scheduleTouchRelease();
            cameraReady = true;
        }
    }

    /**
     * Used for route fits: records previousZoom, animates for 250 ms, and on finish records
     * currentZoom; if the fit crossed zoom 14, markers are shown again. Both callbacks mark the
     * camera as settled and lift isMoveBlocked.
     */
    private void animateCameraUpdate(CameraUpdate cameraUpdate) {
        if (googleMap != null) {
            previousZoom = googleMap.getCameraPosition().zoom;
            if (googleMap != null) {
                googleMap.animateCamera(cameraUpdate, 250,
                        new GoogleMap.CancelableCallback() {
                            @Override
                            public void onCancel() {
                                isCameraUpToDate = true;
                                isMoveBlocked = false;

                                // On cancel currentZoom is not read again, so the check uses the
                                // value from the last fit that finished.
                                if (crossesZoomThreshold()) {
                                    zoomThresholdCrossed = true;
                                    showMarkersByType();
                                }
                            }

                            @Override
                            public void onFinish() {
                                isCameraUpToDate = true;
                                isMoveBlocked = false;

                                if (googleMap != null) {
                                    currentZoom = googleMap.getCameraPosition().zoom;
                                }
                                if (crossesZoomThreshold()) {
                                    zoomThresholdCrossed = true;
                                    showMarkersByType();
                                }
                            }
                        });
            }
        }
    }

    private void animateCameraSimple(CameraUpdate cameraUpdate) {
        if (googleMap != null) {
            googleMap.animateCamera(cameraUpdate);
        }
    }

    private void animateZoomStep(GeoPoint2 finishGeo, float zoom) {
        // Each finished 2-second animation starts another one 0.04 levels lower while zoom is
        // above 13 and isZoomAnimationActive holds. From 15 this means about 50 further steps,
        // roughly 100 s. The chain's last step, or a cancel, clears isMoveBlocked.
        LatLng finishLatLng = finishGeo.toLatLng();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(finishLatLng, zoom);
        if (googleMap != null) {
            // Each step lasts 2000 ms. zoomAnimating is read only when a step finishes, so
            // clearing it ends the chain after the step in progress.
            googleMap.animateCamera(cameraUpdate, 2000, new GoogleMap.CancelableCallback() {
                @Override
                public void onCancel() {
                    isMoveBlocked = false;
                }

                @Override
                public void onFinish() {
                    if ((zoom > 13.0f) && zoomAnimating) {
                        animateZoomStep(finishGeo, zoom - 0.04f);
                    } else {
                        isMoveBlocked = false;
                    }
                }
            });
        }
    }

    // endregion
}
