/*
 * Draws taxi map state on a Yandex MapKit map inside an Android view: markers moved along queues
 * of timed key points, route polylines on separate object layers, a ripple circle at the departure
 * address, and camera moves that follow a screen pin or fit a set of route points. showMarkersList
 * removes stale placemarks and clears routes that no longer match the order. It then creates or
 * advances markers and passes route tracks to dispatchRouteEvent. Camera fitting is a chain of
 * move callbacks that change the zoom in small steps until compareBounds reports a fit.
 * onViewReady must run first to create mapView, the layers and tapListenerMarkers; onStop clears
 * them and sets mapView to null.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.BoundingBoxHelper;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.geometry.PolylineBuilder;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.GestureFocusPointMode;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.map.SublayerFeatureType;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import addresses.Address;

import config.AppConfig;

import helpers.ArrayUtils;
import helpers.GeoUtils;
import utils.IdFormatUtils;
import helpers.ScreenUtils;

import logging.AppLogger;

import map_models.MapMarker;
import geo.GeoPoint2;
import map_models.MapScreen;
import ru.zenrenix.taxophone.view.view.map.maps.RouteTrack;

import map.MapPreferences;

import markers.MapComparators;

import ordermodels.Order;

import ordering.OrderManager;

import app.places.GeoRepository;

import io.reactivex.Flowable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.MarkerIconView;

import session.UserSession;

import settings.AppSettings;

import app.crew.KeyPoint;

/**
 * Yandex Maps implementation of {@link MapViewBase}.
 */
public class YandexMapView extends MapViewBase {

    /**
     * Animation for map camera positioning
     */
    private static final Animation calmAnimation;
    /**
     * Durations are in seconds and are set in the static block: calm 0.0005 s, normal 0.0075 s and
     * quick 0.5 s. getCurrentAnimation picks calm or normal by screen.
     */
    private static final Animation normalAnimation;
    private static final Animation quickAnimation;

    /**
     * Map view
     */
    private MapView mapView;

    /**
     * Marker layer
     */
    private MapObjectCollection markersLayer;
    /**
     * Holds the ripple circles added by startRouteRefresh. It is created in createMapLayers, so it
     * stays null until onViewReady has run.
     */
    private MapObjectCollection circleLayer;

    /**
     * Instance of CamerListener that keeps track of current camera position
     */
    private CameraListener cameraListener;

    /**
     * Each route kind has its own collection, so one clear helper can empty it without touching
     * the others. orderRouteLayer holds the static order route and is cleared when the animated
     * track starts.
     */
    private MapObjectCollection orderRouteLayer;
    private MapObjectCollection releaseRouteLayer;
    private MapObjectCollection sourceRouteLayer;

    /**
     * departureRouteLayer receives the chunks of the repeating track playback.
     * departureRouteBackLayer holds the full track, drawn once underneath in the background
     * colour.
     */
    private MapObjectCollection departureRouteLayer;
    private MapObjectCollection departureRouteBackLayer;

    /**
     * Receives the one-shot chunked animation of the order track started by handleTrackReceived.
     */
    private MapObjectCollection animatedRouteLayer;

    /**
     * Marker data by its placemark on the map
     */
    private HashMap<PlacemarkMapObject, MapMarker> markerDataByPlacemark;

    /**
     * True once the background track is on departureRouteBackLayer. drawDepartureBackRoute draws
     * nothing while it is set, and only clearDepartureBackRoute resets it.
     */
    private boolean departureRouteDrawn;

    /**
     * Maps each placemark tap listener to its marker data, so a stale marker's listener can be
     * found by id and dropped. It is created in initCameraListener, and addMarker and
     * findTapListener use it without a null check.
     */
    private HashMap<MapObjectTapListener, MapMarker> tapListenerMarkers;

    /**
     * Last point the camera was sent to by moveCameraTo or moveCameraToPoint. restoreCamera
     * returns there at zoom 13 when a move was interrupted.
     */
    private Point lastCameraTarget;

    /**
     * Centre and geometry of the ripple circle. Once set, every startRouteRefresh reuses them
     * until clearCircles sets them to null, so later ripples keep the first centre.
     */
    private Point circleCenter;
    private Circle circleGeometry;

    /**
     * Live ripple circles. Both the fade callbacks and clearCircles remove from this list. The
     * copy-on-write list lets clearCircles iterate a snapshot while removing, without a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<CircleMapObject> circleObjects = new CopyOnWriteArrayList<>();

    /**
     * Shared by every radius animation, so each circle grows at a constant rate.
     */
    private final LinearInterpolator linearInterpolator = new LinearInterpolator();

    /**
     * Linear move lasting 2 seconds. moveCameraTo uses it for every step, including the slow
     * zoom-out drift on the ripple screen.
     */
    private final Animation cameraMoveAnimation = new Animation(Animation.Type.LINEAR, 2.0f);

    static {
        // MapKit animation durations are in seconds, so calm and normal moves finish almost at
        // once. Callers that need several steps start the next step from the finish callback.
        calmAnimation = new Animation(Animation.Type.SMOOTH, 0.0005f);
        normalAnimation = new Animation(Animation.Type.SMOOTH, 0.0075f);

        quickAnimation = new Animation(Animation.Type.SMOOTH, 0.5f);
    }

    /**
     * Sizes the placemark map up front from the configured marker capacity. Everything that needs
     * the map view waits for onViewReady.
     */
    public YandexMapView(Context context) {
        super(context);
        markerDataByPlacemark = new HashMap<>(AppSettings.getInstance().getMarkersCapacity());
    }

    /**
     * Publishes the tapped marker's data on markerSubject. Returning true tells MapKit that the
     * tap is handled.
     */
    private boolean onMarkerTapped(MapMarker task, @SuppressWarnings("unused") MapObject mapObject,
                                   @SuppressWarnings("unused") Point point) {
        markerSubject.onNext(task);
        return true;
    }

    /**
     * Measures the ground distance across a 380 px span, from 190 px left to 190 px right of the
     * horizontal centre on the top screen row, using Location.distanceBetween. Returns 0 when
     * there is no map or either end falls outside the world. startRouteRefresh uses the result as
     * the ripple's final radius in metres.
     */
    private float getScreenWidthInMeters() {
        if (mapView == null) {
            return 0;
        }

        ScreenPoint left = new ScreenPoint(ScreenUtils.getScreenWidth() / 2.0f - 190.0f, 0);
        ScreenPoint right = new ScreenPoint(ScreenUtils.getScreenWidth() / 2.0f + 190.0f, 0);
        Point leftGeo = mapView.getMapWindow().screenToWorld(left);
        Point rightGeo = mapView.getMapWindow().screenToWorld(right);
        float[] result = new float[1];
        if (leftGeo != null && rightGeo != null) {
            Location.distanceBetween(leftGeo.getLatitude(), leftGeo.getLongitude(),
                    rightGeo.getLatitude(), rightGeo.getLongitude(), result);

            return result[0];
        }

        return 0;
    }

    /**
     * Converts the last touch recorded by dispatchTouchEvent to a map coordinate, truncating x and
     * y to whole pixels. Returns null when no touch has been seen, there is no map, or the point
     * is off the world.
     */
    private LatLng getClickPoint() {
        LatLng result = null;
        if (touchEvent != null) {
            android.graphics.Point point1 = new android.graphics.Point();
            point1.x = (int) touchEvent.getX();
            point1.y = (int) touchEvent.getY();

            if (mapView != null) {
                ScreenPoint screenPoint = new ScreenPoint(point1.x, point1.y);
                Point geoPoint = mapView.getMapWindow().screenToWorld(screenPoint);
                if (geoPoint != null) {
                    result = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
                }
            }
        }
        return result;
    }

    /**
     * Tests whether each point lies inside the box spanned by the four screen corners converted to
     * world coordinates. Returns false while isCameraUpToDate is false, so a fit in progress is
     * never taken as done. Also returns false for no map, null or empty input, or any corner off
     * the world. Null and invalid points are skipped, so an array holding only such points counts
     * as visible.
     */
    private boolean areAllPointsVisible(GeoPoint2[] points) {
        if (!isCameraUpToDate) {
            return false;
        }

        if (mapView != null && points != null && points.length > 0) {

            //coordinates of 4 screen edges
            ScreenPoint topLeftScreen = new ScreenPoint(0, 0);
            // The strip covered by bottomPadding is left out of the visible area.
            ScreenPoint topRightScreen = new ScreenPoint(ScreenUtils.getScreenWidth(), 0);
            ScreenPoint bottomLeftScreen = new ScreenPoint(0, ScreenUtils.getScreenHeight() - bottomPadding);
            ScreenPoint bottomRightScreen = new ScreenPoint(ScreenUtils.getScreenWidth(),
                    ScreenUtils.getScreenHeight() - bottomPadding);
            //convert them to geo coordinates
            Point topLeftGeo = mapView.getMapWindow().screenToWorld(topLeftScreen);
            Point topRightGeo = mapView.getMapWindow().screenToWorld(topRightScreen);
            Point bottomLeftGeo = mapView.getMapWindow().screenToWorld(bottomLeftScreen);
            Point bottomRightGeo = mapView.getMapWindow().screenToWorld(bottomRightScreen);
            //build a geo bounds
            if (topLeftGeo != null
                    && topRightGeo != null
                    && bottomLeftGeo != null
                    && bottomRightGeo != null) {
                LatLngBounds bounds;
                // The builder yields the smallest latitude and longitude box that contains all
                // four converted corners.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(new LatLng(topLeftGeo.getLatitude(), topLeftGeo.getLongitude()));
                builder.include(new LatLng(topRightGeo.getLatitude(), topRightGeo.getLongitude()));
                builder.include(new LatLng(bottomLeftGeo.getLatitude(), bottomLeftGeo.getLongitude()));
                builder.include(new LatLng(bottomRightGeo.getLatitude(), bottomRightGeo.getLongitude()));
                //build it
                bounds = builder.build();
                //check all points
                for (GeoPoint2 point :
                        points) {
                    // A single valid point outside the box is enough to report not visible.
                    if (point != null && point.isValid() && !bounds.contains(point.toLatLng()))
                        return false;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Runs 100 ms after a touch starts unless a second finger arrives first. A one-finger drag
     * then scrolls the map while pinch zoom stays off.
     */
    private void enableMapGestures() {
        if (mapView != null) {
            //enable scrolling and disable zooming
            singleTouchEnabled = true;
            mapView.getMap().setScrollGesturesEnabled(true);
            mapView.getMap().setZoomGesturesEnabled(false);
        }
    }

    /**
     * Binds one marker's data into a tap listener. addMarker stores the same instance in
     * tapListenerMarkers so it can be found later.
     */
    private MapObjectTapListener createTapListener(final MapMarker task) {
        return (mapObject, point) -> onMarkerTapped(task, mapObject, point);
    }

    /**
     * A double tap zooms in one level, centred on the preferred pin point, or on the tapped point
     * when there is none. The gesture focus is set to that point first, so the zoom keeps that
     * spot fixed on screen.
     */
    private void initGestureDetector() {
        final GestureDetector.SimpleOnGestureListener listener =
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTapEvent(MotionEvent event) {
                        //get pin coordinates
                        LatLng pinCoordinates;
                        if (getPreferredPoint(true) != null) {
                            pinCoordinates = getPreferredPoint(true);
                        }
                        else {
                            pinCoordinates = getClickPoint();
                        }
                        //convert to pixels
                        if (pinCoordinates != null && mapView != null) {
                            Point top = new Point(pinCoordinates.latitude,
                                    pinCoordinates.longitude);
                            ScreenPoint screenPoint = mapView.getMapWindow().worldToScreen(top);

                            //set gesture point for the map
                            mapView.setGestureFocusPoint(screenPoint);
                            mapView.setGestureFocusPointMode(GestureFocusPointMode.AFFECTS_ALL_GESTURES);
                            //zoom in
                            CameraPosition changePosition =
                                    new CameraPosition(top,
                                            mapView.getMap().getCameraPosition().getZoom() + 1,
                                            mapView.getMap().getCameraPosition().getAzimuth(),
                                            mapView.getMap().getCameraPosition().getTilt());
                            // Cleared in onZoomFinished whether the 0.75 s move finished or was
                            // interrupted.
                            zoomAnimating = true;
                            mapView.getMap().move(changePosition,
                                    new Animation(Animation.Type.SMOOTH, 0.75f),
                                    this::onZoomFinished);

                            pendingCenter = false;
                        }

                        return true;
                    }

                    //camera move end callback
                    private void onZoomFinished(boolean finished) {
                        zoomAnimating = false;
                    }
                };

        gestureDetector = new GestureDetector(getContext(), listener);
    }

    /**
     * Runs when a second finger lands. It cancels the pending 100 ms switch to scrolling and marks
     * the gesture active, so ACTION_MOVE keeps refreshing the focus point. It also switches to
     * zoom-only, so the pinch cannot pan the map away from the focus.
     */
    private void pauseMapGestures() {
        //stop the timer
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
            pendingRunnable = null;
        }
        //stop map gestures
        gestureActive = true;
        if (mapView != null) {
            mapView.getMap().setScrollGesturesEnabled(false);
            mapView.getMap().setZoomGesturesEnabled(true);
        }
    }

    /**
     * Posts enableMapGestures after 100 ms. pauseMapGestures removes it if a second finger lands
     * sooner, so a quick pinch never turns scrolling on.
     */
    private void scheduleLongPressCheck() {
        // Is it a long press?
        handler = new Handler();
        pendingRunnable = this::enableMapGestures;
        handler.postDelayed(pendingRunnable, 100);
    }

    /**
     * Keeps the gesture focus on the preferred pin point, or on the touch midpoint when there is
     * none. The point is converted to screen pixels on every move, so zooming stays centred while
     * the map shifts.
     */
    private void updateGestureFocus() {
        LatLng focusPoint;
        if (getPreferredPoint(true) != null) {
            focusPoint = getPreferredPoint(true);
        } else {
            focusPoint = getMapCurrentPoint();
        }
        if (focusPoint != null && mapView != null) {
            Point geoPoint = new Point(focusPoint.latitude, focusPoint.longitude);
            ScreenPoint screenPoint = mapView.getMapWindow().worldToScreen(geoPoint);
            mapView.setGestureFocusPoint(screenPoint);
            mapView.setGestureFocusPointMode(GestureFocusPointMode.AFFECTS_ALL_GESTURES);
            pendingCenter = false;
        }
    }

    /**
     * Keeps track of touch gestures to switch between scrolling and zooming.
     *
     * @param event Touch event.
     * @return Result of the default dispatching.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Stored for getClickPoint, which converts it to a coordinate on a double tap.
        touchEvent = event;
        //extract if gesture is single tap or a swipe
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                //create a delay of 100 ms and check if it is a long press gesture or just a quick tap
                if (!gestureActive) {
                    scheduleLongPressCheck();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                //return map gestures if they have been paused
                if (mapView != null) {
                    // Both gesture kinds come back on lift or cancel, undoing whichever one the
                    // 100 ms timer or a pinch switched off.
                    mapView.getMap().setScrollGesturesEnabled(true);
                    mapView.getMap().setZoomGesturesEnabled(true);
                }
                onGestureFinished();
                singleTouchEnabled = true;
                // gestureActive is cleared, so the next ACTION_DOWN schedules the long-press check
                // again.
                gestureActive = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                //listener for multi-touch (zooming)
                pauseMapGestures();
                break;
            case MotionEvent.ACTION_MOVE:
                if (singleTouchEnabled || gestureActive) {
                    //fix gesture focus point
                    updateGestureFocus();
                }
                break;
        }

        // The detector sees every event after the gesture flags are updated. The default dispatch
        // still delivers the touch to the MapKit view.
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Always reports ready. Methods that need the map check mapView for null instead.
     */
    @Override
    protected boolean isMapReady() {
        return true;
    }

    /**
     * Reads the camera target. When canGeocodeFromMapPosition is set, the target is shifted north
     * by the pin offset, so the result is the point under the pin rather than the view centre.
     * Returns null before onViewReady or after onStop.
     */
    @Override
    public GeoPoint2 getCurrentPosition() {
        if (mapView != null) {
            CameraPosition position = mapView.getMap().getCameraPosition();
            GeoPoint2 result = new GeoPoint2();

            if (canGeocodeFromMapPosition) {
                result.setLatitude(position.getTarget().getLatitude());
                result.setLongitude(position.getTarget().getLongitude());

                return offsetByPin(result, position.getZoom(), true);
            } else {
                result.setLatitude(position.getTarget().getLatitude());
                result.setLongitude(position.getTarget().getLongitude());

                return result;
            }
        }

        return null;
    }

    @Override
    public float getCurrentZoom() {
        if (mapView != null) {
            return mapView.getMap().getCameraPosition().getZoom();
        }
        // -1 signals that there is no map view.
        return -1;
    }

    /**
     * Converts the point from getTouchEventMiddlePoint to a coordinate. Returns null when there is
     * no such point, no map, or the point is off the world. updateGestureFocus falls back to this
     * value.
     */
    @Override
    protected LatLng getMapCurrentPoint() {
        Point centerPoint;
        android.graphics.Point middle = getTouchEventMiddlePoint();
        if (mapView != null && middle != null) {
            ScreenPoint screenPoint = new ScreenPoint(middle.x, middle.y);
            centerPoint = mapView.getMapWindow().screenToWorld(screenPoint);

            if (centerPoint != null) {
                return new LatLng(centerPoint.getLatitude(),
                        centerPoint.getLongitude());
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Camera target shifted to the pin as in getCurrentPosition, but always applied. Without a map
     * it returns an empty GeoPoint2 rather than null.
     */
    @Override
    protected GeoPoint2 getPinPosition() {
        if (mapView != null) {
            return offsetByPin(new GeoPoint2(
                            mapView.getMap().getCameraPosition().getTarget().getLatitude(),
                            mapView.getMap().getCameraPosition().getTarget().getLongitude()),
                    mapView.getMap().getCameraPosition().getZoom(), true);
        } else {
            return new GeoPoint2();
        }
    }

    /**
     * Fades the circle fill from accentColorAlpha to accentColorFaded through colorEvaluator over
     * 5500 ms (2500 * 2 + 500), then removes the circle from circleObjects and circleLayer. The
     * radius animation runs for 7000 ms, so the circle is removed before it stops growing.
     * updateCircleRadius only touches circles that still report isValid.
     */
    public void animateCircleFade(final CircleMapObject mapObject) {
        ValueAnimator fadeAnim = new ValueAnimator();
        fadeAnim.setIntValues(accentColorAlpha, accentColorFaded);
        fadeAnim.setEvaluator(colorEvaluator);
        fadeAnim.addUpdateListener(animation -> updateCircleFill(mapObject, animation));
        fadeAnim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // Each removal has its own try block, so a failure in the list step still lets the
                // layer removal run.
                try {
                    if (mapObject != null && mapObject.isValid()) {
                        circleObjects.remove(mapObject);
                    }
                } catch (Throwable t) {
                    AppLogger.getInstance().error(t);
                }
                try {
                    if(mapObject != null && mapObject.isValid()) {
                        circleLayer.remove(mapObject);
                    }
                }
                catch(Throwable throwable) {
                    AppLogger.getInstance().error(throwable);
                }
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if(mapObject != null && mapObject.isValid()) {
                    circleObjects.remove(mapObject);
                }
                if(mapObject != null && mapObject.isValid()) {
                    circleLayer.remove(mapObject);
                }
                super.onAnimationCancel(animation);
            }
        });
        fadeAnim.setDuration(2500 * 2 + 500);
        fadeAnim.start();
    }

    /** MapKit redraws its own map. */
    @Override
    public void refreshMapView() {
    }

    @Override
    protected void refreshMapViewInternal() {
    }

    @Override
    public void onMapRecreated() {
    }

    /** Stops the stepping zoom, so a touch takes the camera over. */
    @Override
    public void stopAnimation() {
        // cameraReady is restored only when a stepping zoom was running, because onPinMoved
        // cleared it. zoomAnimating is cleared in every case.
        if (zoomStepDisposable != null) {
            zoomStepDisposable.dispose();
            zoomStepDisposable = null;
            cameraReady = true;
        }
        zoomAnimating = false;
    }

    @Override
    public void updateMapOnResume() {
        // Restarts the view and MapKit when the screen resumes. onStopMapView makes the matching
        // stop calls.
        if (mapView != null) {
            mapView.onStart();
        }
        MapKitFactory.getInstance().onStart();
    }

    public void onStopMapView() {
        if (mapView != null) {
            mapView.onStop();
        }
        MapKitFactory.getInstance().onStop();
    }

    /**
     * Start the map.
     */
    @Override
    public void onStart() {
        // MapKit starts before the view. Before onViewReady, mapView is null and only MapKit
        // starts.
        MapKitFactory.getInstance().onStart();
        if (mapView != null) {
            mapView.onStart();
        }
        super.onStart();
    }

    /**
     * Stop the map, clear map resources and state.
     */
    @Override
    public void onStop() {
        //remove circle markers
        clearCircles();
        //remove all routes
        clearDepartureRoute();
        clearDepartureBackRoute();
        cancelOrderTimer();
        cancelTrackTimer();
        clearAnimatedRoute();
        //remove camera listener
        detachCameraListener();
        //stop the map
        MapKitFactory.getInstance().onStop();
        // clearMap repeats several of the clears above. Each clear checks for a valid layer and
        // each cancel for a live disposable, so repeating them does no harm.
        clearMap();

        resetTrackState();

        super.onStop();
        // Set to null last, so every method guarded on mapView does nothing until onViewReady
        // creates a new view.
        mapView = null;
    }

    /**
     * Clear all markers and routes from the map.
     */
    @Override
    public void clearMap() {
        // Empties the markers and every route layer, cancels both track timers and forgets the
        // recorded routes, so the next showMarkersList redraws from nothing. Ripple circles are
        // left alone; onStop clears them separately.
        clearMarkers();
        cancelTrackTimer();
        clearAnimatedRoute();
        clearDepartureRoute();
        cancelOrderTimer();
        clearOrderRoute();
        clearReleaseRoute();
        clearDepartureBackRoute();
        clearSourceRoute();
        resetTrackState();
    }

    /**
     * Iterates a snapshot of circleObjects, removing each valid circle from the list and the
     * layer. Setting the centre and geometry to null lets the next startRouteRefresh place its
     * circle at the current departure.
     */
    protected void clearCircles() {
        Iterator<CircleMapObject> iterator = circleObjects.iterator();
        while (iterator.hasNext()) {
            CircleMapObject circle = iterator.next();
            if (circle != null && circle.isValid()) {
                circleObjects.remove(circle);
            }
            if (circle != null && circle.isValid()) {
                circleLayer.remove(circle);
            }
        }
        circleGeometry = null;
        circleCenter = null;
    }

    /**
     * Removes each placemark that is still valid, then clears the whole layer to catch anything
     * left over. Both lookup maps are emptied, so old data cannot match new markers.
     */
    private void clearMarkers() {
        Iterator<PlacemarkMapObject> iterator = markerDataByPlacemark.keySet().iterator();
        while (iterator.hasNext()) {
            PlacemarkMapObject marker = iterator.next();
            if (marker != null && marker.isValid()) {
                markersLayer.remove(marker);
            }
        }
        if (markersLayer != null && markersLayer.isValid()) {
            markersLayer.clear();
        }
        if (tapListenerMarkers != null) {
            tapListenerMarkers.clear();
        }
        if (markerDataByPlacemark != null) {
            markerDataByPlacemark.clear();
        }
    }

    /**
     * Forgets the recorded order, release, source and animated routes. The draw methods only draw
     * while their field is null, so they can draw again.
     */
    private void resetTrackState() {
        primaryRoute = null;
        secondaryRoute = null;
        tertiaryRoute = null;
        animRoute = null;
    }

    /**
     * Also stops the map view. onStop stops MapKit right after.
     */
    private void detachCameraListener() {
        if (mapView != null) {
            mapView.getMap().removeCameraListener(cameraListener);
            mapView.onStop();
        }
    }

    /**
     * Disposing the subscription stops the one-shot chunk animation part-way through.
     * segmentsEnabled goes back to true, so handleTrackReceived accepts a new track.
     */
    private void cancelTrackTimer() {
        if (trackAnimationDisposable != null) {
            trackAnimationDisposable.dispose();
            trackAnimationDisposable = null;
        }
        segmentsEnabled = true;
    }

    /**
     * Clears the animated chunks and forgets animRoute, so handleTrackReceived will draw a new
     * track. Marking route segments idle lets handleTrackUpdate start a playback.
     */
    private void clearAnimatedRoute() {
        if (animatedRouteLayer != null && animatedRouteLayer.isValid()) {
            animatedRouteLayer.clear();
        }
        animRoute = null;
        routeSegmentsIdle = true;
    }

    /**
     * Syncs the placemarks with the given marker data. A null list or clear=true empties all
     * markers first. Stale placemarks and outdated routes are removed before the loop, so
     * findMarkerFor only matches placemarks that survive. Entries that are RouteTrack objects
     * rather than markers go to dispatchRouteEvent in list order.
     */
    @Override
    protected void showMarkersList(List<MapMarker> orderTasks, boolean clear) {
        if (orderTasks == null || clear) {
            clearMarkers();
        }

        if(mapView == null || orderTasks == null) {
            return;
        }
        removeStaleMarkers(orderTasks);
        clearOutdatedRoutes();

        // The sort is in place, so the caller's list is reordered by the priority comparator.
        Collections.sort(orderTasks, MapComparators.getPriorityComparator());

        // Key-point time of the previous newly added marker; null until the first new marker has a
        // key point.
        Calendar beforeTime = null;

        for (final MapMarker multiProviderOrderTask : orderTasks) {
            if(multiProviderOrderTask != null && multiProviderOrderTask.isMarker()) {
                LatLng currentTaskPos = multiProviderOrderTask.getPosition();
                final Point container = new Point(currentTaskPos.latitude, currentTaskPos.longitude);

                //for crews screen only
                PlacemarkMapObject marker = findMarkerFor(multiProviderOrderTask);
                // Only markers with a positive id get their opacity recomputed. Id 0 and negative
                // ids keep the opacity they already have.
                if (marker != null && multiProviderOrderTask.getId().intValue() > 0) {
                     marker.setOpacity(computeMarkerOpacity(multiProviderOrderTask));
                }

                // Written to the shared field on each pass. The next removeStaleMarkers call
                // compares marker highlight states against the value left by the last marker of
                // this loop.
                highlightMode = shouldShowMarker(multiProviderOrderTask);

                if (marker == null) {
                    PlacemarkMapObject createdMarker = addMarker(multiProviderOrderTask, container,
                            highlightMode);
                    if (multiProviderOrderTask.getId().intValue() > 0) {
                        createdMarker.setOpacity(computeMarkerOpacity(multiProviderOrderTask));
                    }

                    //the first new marker starts its animation immediately
                    if (beforeTime == null) {
                        scheduleMarkerAnimation(createdMarker, 0L);

                        // A first new marker with an empty queue leaves beforeTime null, so the
                        // next new marker also starts at once.
                        KeyPoint primaryPoint = multiProviderOrderTask.getKeyPoints().peek();
                        if (primaryPoint != null) {
                            beforeTime = primaryPoint.getCalendar();
                        }
                    } else {
                        //the next markers start with the delay between their first points
                        KeyPoint orderTaskPose = multiProviderOrderTask.getKeyPoints().peek();
                        if (orderTaskPose != null) {
                            Calendar after = orderTaskPose.getCalendar();
                            // The delay is the gap between first key points, floored at 0. Times
                            // of 10000 ms and 11500 ms give a 1500 ms delay; an earlier time than
                            // the previous one gives 0. A new marker without key points is added
                            // but never scheduled.
                            scheduleMarkerAnimation(createdMarker,
                                    Math.max(after.getTimeInMillis() - beforeTime.getTimeInMillis(), 0L));
                            beforeTime = after;
                        }
                    }
                } else {
                    //when ordered crew is assigned - update marker's icon immediately and not after animation
                    if (OrderManager.getInstance().isCrewAssigned()
                            && markerDataByPlacemark.get(marker) != null) {
                        MarkerIconView icon = createMarkerView(multiProviderOrderTask, highlightMode);
                        if (icon != null) {
                            marker.setIcon(createMarkerIcon(icon));
                        }
                    }

                    // updateMarkerData swaps in the new queue and position before
                    // animateMarkerNext polls from them.
                    if (multiProviderOrderTask.getId() != 0) {
                        updateMarkerData(marker, multiProviderOrderTask);
                        animateMarkerNext(marker);
                    } else {
                        // it is client, set its position immediately and not via animation
                        setMarkerPosition(marker, container);
                    }
                }

                // Debug logging for marker id 82 only.
                if (multiProviderOrderTask.getId().intValue() == 82) {

                    AppLogger.getInstance().debug(YandexMapView.class, "MARKERS_ANIM",
                            multiProviderOrderTask.getKeyPoints().toString());
                }

            }
            else if(multiProviderOrderTask != null && !multiProviderOrderTask.isMarker()
                    && multiProviderOrderTask instanceof RouteTrack) {
                // Route tracks travel in the same list as markers and are drawn according to their
                // id.
                dispatchRouteEvent((RouteTrack) multiProviderOrderTask);
            }
        }

    }

    /**
     * Compares each recorded route with what the current order now holds. Layers whose route
     * changed, vanished or is blocked are cleared, so the draw methods, which skip while a route
     * is recorded, can draw the new one. showMarkersList runs this before placing markers.
     */
    private void clearOutdatedRoutes() {
        if (mapView != null) {

            OrderManager orderManager = OrderManager.getInstance();
            Order order = orderManager.getOrder();

            //departure route
            GeoPoint2[] pointsDepar = (order != null ? order.getRoutePoints() : orderManager.getRouteArray());
            // True only when there is an order and isOrderCompleted reports it.
            boolean ordered = order != null && isOrderCompleted();
            // The parenthesised group applies only while an order route is recorded. The display
            // blocks, the order's source points and the two screens after it clear the track and
            // the order route even when primaryRoute is null.
            if (primaryRoute != null
                    && (pointsDepar == null || pointsDepar.length == 0
                    || !orderManager.isSameRoute(primaryRoute.getPoints(), pointsDepar)
                    || ordered
                    || needsRefresh)
                    || UserSession.getInstance().isRouteDisplayBlocked()
                    || UserSession.getInstance().isTrackDisplayBlocked()
                    || UserSession.getInstance().isMapDisplayBlocked()
                    || (order != null && order.getApproachTrack() != null && order.getApproachTrack().length > 0)
                    || this.markersType == MapScreen.PRE_SCREEN_CREWS
                    || this.markersType == MapScreen.ORDER_EDIT) {
                cancelTrackTimer();
                clearTrackLayer();
                clearOrderRoute();

                primaryRoute = null;
            }

            //release route
            GeoPoint2[] pointsDest = (order != null) ? order.getTrack(false) : null;
            // A manually changed route always drops the recorded release route, even when its
            // points match.
            boolean manual = order != null && order.isRouteChanged();
            if (secondaryRoute != null
                    && (pointsDest == null || pointsDest.length == 0 || manual
                    || !orderManager.isSameRoute(secondaryRoute.getPoints(),
                    pointsDest))) {
                clearReleaseRoute();

                secondaryRoute = null;
            }

            //source route
            GeoPoint2[] pointsSource = (order != null) ? order.getApproachTrack() : null;
            if (tertiaryRoute != null) {
                // The source route is also removed on the order edit and chat screens, whatever
                // its points.
                if ((pointsSource == null || pointsSource.length == 0
                        || !orderManager.isSameRoute(tertiaryRoute.getPoints(),
                        pointsSource))
                        || this.markersType == MapScreen.ORDER_EDIT
                        || this.markersType == MapScreen.CHAT){
                    clearSourceRoute();
                    //release source route data
                    tertiaryRoute = null;
                }
            }
            //track route
            if (order != null) {
                // Keeps the running playback when the order route is visible and has an approach
                // track, and either no track is recorded yet or the recorded one has the same
                // points. Every other case with an order stops playback and clears both departure
                // layers.
                if (orderManager.isOrderRouteVisible()
                        && order.getApproachTrack() != null
                        && order.getApproachTrack().length != 0) {
                    if (animRoute == null
                            || !!orderManager.isSameRoute(animRoute.getPoints(),
                            order.getApproachTrack())) {
                        return;
                    }
                }
                clearDepartureRoute();
                cancelOrderTimer();
                clearDepartureBackRoute();

                animRoute = null;
            }
        }
    }

    private void clearSourceRoute() {
        if (sourceRouteLayer != null && sourceRouteLayer.isValid()) {
            sourceRouteLayer.clear();
        }
    }

    private void clearReleaseRoute() {
        if (releaseRouteLayer != null && releaseRouteLayer.isValid()) {
            releaseRouteLayer.clear();
        }
    }

    /**
     * Searches tapListenerMarkers linearly by marker id and skips null keys. Returns null for a
     * null task or when no listener holds that id.
     */
    private MapObjectTapListener findTapListener(MapMarker task) {
        if(task != null) {
            for (MapObjectTapListener tapListener : tapListenerMarkers.keySet()) {
                if (tapListener == null) {
                    continue;
                }

                MapMarker taskData = tapListenerMarkers.get(tapListener);
                if (taskData != null && taskData.getId() != null && taskData.getId().equals(task.getId())) {
                    return tapListener;
                }
            }
        }
        return null;
    }

    /**
     * Finds the placemark whose stored data matches. Non-negative stored ids match by equal id.
     * For negative stored ids, a special incoming marker matches by id; any other incoming marker
     * matches by same position, which also covers id -102. Every placemark is checked and the last
     * match wins; returns null when the input is not a marker.
     */
    private PlacemarkMapObject findMarkerFor(MapMarker multiProviderOrderTask) {
        PlacemarkMapObject result = null;
        if(multiProviderOrderTask != null && multiProviderOrderTask.isMarker()) {
            for (PlacemarkMapObject placemark : markerDataByPlacemark.keySet()) {
                MapMarker taskData = markerDataByPlacemark.get(placemark);
                if (taskData != null) {
                    Integer primaryId = taskData.getId();
                    // The stored id is unboxed here, so stored marker data needs a non-null id.
                    if (primaryId.intValue() >= 0) {
                        if(multiProviderOrderTask.getId() != null
                                && multiProviderOrderTask.getId().equals(primaryId)) {
                            result = placemark;
                        }
                    } else if (primaryId.intValue() < 0) {
                        if(isSpecialMarkerId(multiProviderOrderTask)) {
                            if(multiProviderOrderTask.getId() != null
                                    && multiProviderOrderTask.getId().equals(primaryId)) {
                                result = placemark;
                            }
                        }
                        else {
                            if(primaryId.intValue() == -102) {
                                if (GeoUtils.samePosition(multiProviderOrderTask.getPosition(),
                                        taskData.getPosition())) {
                                    result = placemark;
                                }
                            }
                            else {
                                if (GeoUtils.samePosition(multiProviderOrderTask.getPosition(),
                                        taskData.getPosition())) {
                                    result = placemark;
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Removes markers that are outdated for the given set of marker data.
     *
     * @param availTasks Current set of marker data.
     */
    private void removeStaleMarkers(List<MapMarker> availTasks) {
        // Removals are collected first and applied after the loop, because removing from
        // markerDataByPlacemark while iterating its key set would throw
        // ConcurrentModificationException.
        List<PlacemarkMapObject> markersToRemove = new ArrayList<>();
        for (PlacemarkMapObject markerKey : markerDataByPlacemark.keySet()) {
            if (markerKey == null) {
                continue;
            }
            MapMarker targetMarker = markerDataByPlacemark.get(markerKey);
            if (targetMarker == null || targetMarker.getId() == null) {
                continue;
            }
            // A non-negative id is dropped when it is absent from the new list or
            // isMarkerAtPosition says the placemark no longer fits. Negative ids fall through to
            // the per-id rules below.
            if (targetMarker.getId().intValue() >= 0
                    && (!containsMarker(availTasks, targetMarker)
                    || !isMarkerAtPosition(markerKey,
                    findMarkerById(targetMarker.getId(), availTasks),
                    targetMarker))) {
                if (highlightMode != shouldShowMarker(targetMarker)) {
                    markersToRemove.add(markerKey);

                    MapObjectTapListener tapListener = findTapListener(targetMarker);
                    if (tapListener != null) {
                        tapListenerMarkers.remove(tapListener);
                    }
                }
                markersToRemove.add(markerKey);

                // removing corresponding tap listener too
                MapObjectTapListener tapListener = findTapListener(targetMarker);
                if (tapListener != null) {
                    tapListenerMarkers.remove(tapListener);
                }
                continue;
            }
            if (targetMarker.getId().intValue() >= 0) {
                continue;
            }

            // Incoming data with the same id, or null when absent. For markers that have
            // disappeared, isSameMarker receives that null.
            MapMarker inputMarker = findMarkerById(targetMarker.getId(), availTasks);
            int eventId = targetMarker.getId();
            MapScreen screen = this.markersType;

            switch (eventId) {
                case -105:
                    // A selected marker with id -105 stays unless a forced refresh is pending.
                    // Removing it resets the flag.
                    if (!AppConfig.getInstance().isForceRefresh()
                            && targetMarker.isSelected()) {
                        break;
                    }
                    AppConfig.getInstance().setForceRefresh(false);
                    markersToRemove.add(markerKey);
                    break;

                case -103: {
                    // Id -103 is always removed outside the five listed screens; on them it is
                    // removed only when its data changed. A change in highlight state also removes
                    // it on any screen.
                    if (screen != MapScreen.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                            && screen != MapScreen.MAIN_SCREEN_CREWS
                            && screen != MapScreen.RIPPLE_ANIMATION
                            && screen != MapScreen.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                            && screen != MapScreen.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                        markersToRemove.add(markerKey);

                        MapObjectTapListener tapListener = findTapListener(targetMarker);
                        if (tapListener != null) {
                            tapListenerMarkers.remove(tapListener);
                        }
                    } else if (!isSameMarker(targetMarker, inputMarker)) {
                        markersToRemove.add(markerKey);

                        MapObjectTapListener tapListener = findTapListener(targetMarker);
                        if (tapListener != null) {
                            tapListenerMarkers.remove(tapListener);
                        }
                    }

                    if (highlightMode != shouldShowMarker(targetMarker)) {
                        markersToRemove.add(markerKey);

                        MapObjectTapListener tapListener = findTapListener(targetMarker);
                        if (tapListener != null) {
                            tapListenerMarkers.remove(tapListener);
                        }
                    }
                    break;
                }

                // Id -102 is removed when it is absent from the new list or its position moved.
                // addMarker gives this id no tap listener, so the lookups here find none.
                case -102: {
                    if (!containsMarker(availTasks, targetMarker)) {
                        markersToRemove.add(markerKey);

                        MapObjectTapListener tapListener = findTapListener(targetMarker);
                        if (tapListener != null) {
                            tapListenerMarkers.remove(tapListener);
                        }
                    }
                    else {
                        if(inputMarker != null) {
                            if(!GeoUtils.samePosition(inputMarker.getPosition(),
                                    targetMarker.getPosition())) {
                                markersToRemove.add(markerKey);

                                MapObjectTapListener tapListener = findTapListener(targetMarker);
                                if (tapListener != null) {
                                    tapListenerMarkers.remove(tapListener);
                                }
                            }
                        }
                    }
                    break;
                }

                // Id -101 depends on the screen. On the main crews screen it stays while
                // unchanged. It is always removed on the pre-screen and on unlisted screens. On
                // the departure and ordered-crew screens it is removed when changed or when its
                // highlight state differs.
                case -101: {
                    if (screen == MapScreen.MAIN_SCREEN_CREWS) {
                        if (!isSameMarker(targetMarker, inputMarker)) {
                            markersToRemove.add(markerKey);

                            MapObjectTapListener tapListener = findTapListener(targetMarker);
                            if (tapListener != null) {
                                tapListenerMarkers.remove(tapListener);
                            }
                        }
                    } else if (screen == MapScreen.PRE_SCREEN_CREWS) {
                        markersToRemove.add(markerKey);

                        MapObjectTapListener tapListener = findTapListener(targetMarker);
                        if (tapListener != null) {
                            tapListenerMarkers.remove(tapListener);
                        }
                    } else if (screen == MapScreen.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                            || screen == MapScreen.RIPPLE_ANIMATION
                            || screen == MapScreen.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                            || screen == MapScreen.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                        if (!isSameMarker(targetMarker, inputMarker)) {
                            markersToRemove.add(markerKey);

                            MapObjectTapListener tapListener = findTapListener(targetMarker);
                            if (tapListener != null) {
                                tapListenerMarkers.remove(tapListener);
                            }
                        }

                        if (highlightMode != shouldShowMarker(targetMarker)) {
                            markersToRemove.add(markerKey);

                            MapObjectTapListener tapListener = findTapListener(targetMarker);
                            if (tapListener != null) {
                                tapListenerMarkers.remove(tapListener);
                            }
                        }
                    } else {
                        markersToRemove.add(markerKey);

                        MapObjectTapListener tapListener = findTapListener(targetMarker);
                        if (tapListener != null) {
                            tapListenerMarkers.remove(tapListener);
                        }
                    }
                    break;
                }

                // Id -100 is removed first on a state change, then on any other data change; only
                // if both match do the screen rules apply. On the main crews screen a null or
                // different marker tag also removes it.
                case -100: {
                    if (inputMarker != null
                            && targetMarker.getState() != inputMarker.getState()) {
                        markersToRemove.add(markerKey);

                        MapObjectTapListener tapListener = findTapListener(targetMarker);
                        if (tapListener != null) {
                            tapListenerMarkers.remove(tapListener);
                        }
                    } else if (!isSameMarker(targetMarker, inputMarker)) {
                        markersToRemove.add(markerKey);

                        MapObjectTapListener tapListener = findTapListener(targetMarker);
                        if (tapListener != null) {
                            tapListenerMarkers.remove(tapListener);
                        }
                    } else if (screen == MapScreen.MAIN_SCREEN_CREWS) {
                        boolean tagDidntChange = true;
                        Integer keyTag = getMarkerTag(inputMarker),
                                iterTag = getMarkerTag(targetMarker);
                        if ((keyTag == null || iterTag == null) || !keyTag.equals(iterTag)) {
                            tagDidntChange = false;
                        }
                        if (!tagDidntChange) {
                            markersToRemove.add(markerKey);

                            MapObjectTapListener tapListener = findTapListener(targetMarker);
                            if (tapListener != null) {
                                tapListenerMarkers.remove(tapListener);
                            }
                        }
                    } else if (screen == MapScreen.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                            || screen == MapScreen.RIPPLE_ANIMATION
                            || screen == MapScreen.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                            || screen == MapScreen.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                        if (!isSameMarker(targetMarker, inputMarker)) {
                            markersToRemove.add(markerKey);

                            MapObjectTapListener tapListener = findTapListener(targetMarker);
                            if (tapListener != null) {
                                tapListenerMarkers.remove(tapListener);
                            }
                        }

                        if (highlightMode != shouldShowMarker(targetMarker)) {
                            markersToRemove.add(markerKey);

                            MapObjectTapListener tapListener = findTapListener(targetMarker);
                            if (tapListener != null) {
                                tapListenerMarkers.remove(tapListener);
                            }
                        }
                    } else if (screen == MapScreen.PRE_SCREEN_CREWS) {
                        markersToRemove.add(markerKey);

                        MapObjectTapListener tapListener = findTapListener(targetMarker);
                        if (tapListener != null) {
                            tapListenerMarkers.remove(tapListener);
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }

        // The map entry is dropped before the layer removal. A layer failure is logged and the
        // next key is still processed.
        for (PlacemarkMapObject markerKey : markersToRemove) {
            if (markerKey != null
                    && markerKey.isValid()) {
                markerDataByPlacemark.remove(markerKey);
            }
            if (markerKey != null
                    && markerKey.isValid()) {
                try {
                    markersLayer.remove(markerKey);
                } catch (Throwable throwable) {
                    AppLogger.getInstance().error(throwable);
                }
            }
        }

    }

    /**
     * Animate a marker following its queue of {@link KeyPoint}
     *
     * @param markerKey Marker to animate
     */
    private void animateMarkerNext(final PlacemarkMapObject markerKey) {
        // The start point is the cached current point or the head of the queue. null means the
        // marker is special, has fewer than two queued points, or is gone, so nothing moves.
        final KeyPoint keyPoint = pollNextPoint(markerKey);
        if (keyPoint == null) {
            return;
        }

        final MapMarker markerInfo = markerDataByPlacemark.get(markerKey);
        if (markerInfo == null) {
            return;
        }
        final Queue<KeyPoint> posQueue = markerInfo.getKeyPoints();
        if (posQueue.isEmpty()) {
            return;
        }
        // Peeked, not polled, so it stays at the head and the next step's pollNextPoint returns it
        // as that step's start.
        final KeyPoint nextPoint = posQueue.peek();

        //if the nextPoint != null && it is a real point and not a fake one
        if (nextPoint != null && nextPoint.hasCoordinates()) {
            // A result of -1 falls back to the plain bearing between the two coordinates.
            float rotation = keyPoint.calcDirectionTo(nextPoint);
            if (rotation == -1.0f) {
                rotation = new GeoUtils().getBearing(keyPoint.toLatLng(), nextPoint.toLatLng());
            }

            // The icon is redrawn on every step with the new heading. Crew markers in the
            // selection mode get the selection image laid over it.
            Bitmap icon = createMarkerBitmap(MapComparators.getMarkerIconSize(),
                    rotation, markerInfo);
            if (isCrewMarkerInMode(markerInfo)) {
                Bitmap selectedBackground = getSelectionBitmap();
                if (selectedBackground != null) {
                    icon = BitmapUtils.overlay(icon, selectedBackground);
                }
            }
            // The image is marked not cacheable and gets a fresh random id on every step, so each
            // rotated bitmap is treated as a new image.
            markerKey.setIcon(ImageProvider.fromBitmap(icon, false, UUID.randomUUID().toString()));

            long animDurAdjusted;
            // A step cut short earlier resumes with only its remaining time, which the animator
            // listener stored on cancel; a fresh step uses its full duration. For example, a 3000
            // ms step cancelled after 1200 ms resumes with 1800 ms.
            if (keyPoint.getActualDuration() != 0) {
                animDurAdjusted = keyPoint.getActualDuration();
            } else {
                animDurAdjusted = keyPoint.getDuration();
            }

            final long animDur = animDurAdjusted;
            ValueAnimator slideShowAnimator = ValueAnimator.ofObject(new GeoUtils.LatLngEvaluator(),
                    keyPoint.toLatLng(), nextPoint.toLatLng());

            //if the marker stays at the same position - just schedule the next step and return
            if (keyPoint.isSameLocation(nextPoint)) {
                // The repeated point is dropped, and the marker waits out the step's duration
                // before taking the next point.
                posQueue.poll();
                scheduleMarkerAnimation(markerKey, animDur);
                if(markerInfo.getId().intValue() == 82) {

                    AppLogger.getInstance().debug(YandexMapView.class,
                            "MARKERS_ANIM",
                            String.format(Locale.US,
                                    "static1 %1$s in %2$d ms",
                                    keyPoint.toLatLng().toString(),
                                    animDur));
                }
                return;
            }
            else {
                if(markerInfo.getId().intValue() == 82) {

                    AppLogger.getInstance().debug(YandexMapView.class,
                            "MARKERS_ANIM",
                            String.format(Locale.US,
                                    "dynamic %1$s -> %2$s rotation %3$.2f in %4$d ms %5$d point in queue",
                                    keyPoint.toLatLng().toString(),
                                    nextPoint.toLatLng().toString(),
                                    rotation,
                                    animDur,
                                    posQueue.size()));
                }
            }
            //OTHERWISE start the movement
            slideShowAnimator.setDuration(animDur);
            // Linear timing keeps the speed constant between key points, so consecutive steps join
            // without easing.
            slideShowAnimator.setInterpolator(LINEAR_INTERPOLATOR);
            slideShowAnimator.addUpdateListener(createMarkerUpdateListener(markerKey, keyPoint, markerInfo));
            slideShowAnimator.addListener(createMarkerAnimatorListener(markerKey,
                    keyPoint,
                    nextPoint,
                    animDur,
                    slideShowAnimator,
                    markerInfo,
                    posQueue));

            // The animator stays in animators until its end callback removes it.
            animators.add(slideShowAnimator);
            slideShowAnimator.start();
        }
    }

    /**
     * Creates a placemark at the given point, with an icon rendered from the marker view. Every
     * marker except id -102 gets a tap listener. The data is then stored under the placemark for
     * later lookups.
     */
    private PlacemarkMapObject addMarker(MapMarker marker,
                                       Point container,
                                       boolean isSelected) {
        MarkerIconView icon = createMarkerView(marker, isSelected);
        PlacemarkMapObject placemark = markersLayer.addPlacemark(container, createMarkerIcon(icon));

        // Ordinary markers are centred on their point. Special markers are anchored three quarters
        // of the way down the icon.
        placemark.setIconStyle(!isSpecialMarkerId(marker) ?
                new IconStyle().setAnchor(new PointF(0.5f, 0.5f))
                : new IconStyle().setAnchor(new PointF(0.5f, 0.75f)));

        if (marker.getId() != null
                && marker.getId().intValue() != -102) {
            MapObjectTapListener tapListener = createTapListener(marker);
            tapListenerMarkers.put(tapListener, marker);
            placemark.addTapListener(tapListener);

        }
        putMarkerData(placemark, marker);
        return placemark;
    }

    private ImageProvider createMarkerIcon(MarkerIconView icon) {
        return ImageProvider.fromBitmap(BitmapUtils.createBitmap(icon));
    }

    private void setMarkerPosition(PlacemarkMapObject marker, Point container) {
        if (marker != null && marker.isValid() && container != null) {
            marker.setGeometry(container);
        }
    }

    /**
     * Returns true when the placemark still fits the new data. A change in visibility between old
     * and new gives false. For a fixed-position marker, the placemark and the new position are
     * compared after IdFormatUtils.round with 5 places, and a new latitude or longitude at or
     * below 0 gives false. Other markers always count as in place; null inputs or an invalid
     * placemark give false.
     */
    private boolean isMarkerAtPosition(PlacemarkMapObject marker, MapMarker newData,
                                       MapMarker oldData) {
        if (marker != null && marker.isValid() && newData != null && oldData != null) {
            if (!newData.isVisible() && !!oldData.isVisible() || !!newData.isVisible() && !oldData.isVisible()) {
                return false;
            }
            if (newData.hasFixedPosition()) {
                LatLng markerPosition = new LatLng(IdFormatUtils.round(marker.getGeometry().getLatitude(), 5),
                        IdFormatUtils.round(marker.getGeometry().getLongitude(), 5));
                if (newData.getPosition() != null && newData.getPosition().latitude > 0.0
                        && newData.getPosition().longitude > 0.0) {
                    return new LatLng(IdFormatUtils.round(newData.getPosition().latitude, 5),
                            IdFormatUtils.round(newData.getPosition().longitude, 5)).equals(markerPosition);
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Waits delay ms on the io scheduler, then starts the marker's next step on the main thread.
     * The subscription goes into disposables so it can be cancelled with the rest.
     */
    private void scheduleMarkerAnimation(PlacemarkMapObject marker, long delay) {
        io.reactivex.disposables.Disposable disposable = io.reactivex.Completable.timer(delay, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(() -> animateMarkerDelayed(marker), AppLogger.getInstance()::error);
        disposables.add(disposable);
    }

    /**
     * Zooms the camera step by step to the default zoom around the given point.
     */
    @Override
    public void onPinMoved(GeoPoint2 destPoint) {
        final GeoPoint2 finalDestPoint = destPoint;
        if (mapView != null) {
            // cameraReady stays false until stepZoomAnimation reaches the target or stopAnimation
            // disposes the steps, so moveMap does nothing in the meantime.
            cameraReady = false;

            // Example: going from zoom 10 to a default of 15 gives a tick of 100 / 5 = 20 ms and a
            // step of 100 / 20 * 0.25 = 1.25 levels, and each tick's move lasts 0.02 s. At equal
            // zoom the tick is 100 ms and the move takes 0.55 s.
            final float destZoom = MapPreferences.getInstance().getDefaultZoom();
            long animDur = computeAnimationDuration(mapView.getMap().getCameraPosition().getZoom(), destZoom);

            final float animDurSec = destZoom == mapView.getMap().getCameraPosition().getZoom() ? 0.55f : animDur / 1000.0f;

            final Animation moveAnim = new Animation(Animation.Type.SMOOTH, animDurSec);
            final float deltaZoom = computeOpacityStep(animDur);
            // Only one stepping sequence runs at a time; a new pin move replaces the old one.
            if (zoomStepDisposable != null) {
                zoomStepDisposable.dispose();
            }
            // Ticks start at once and are dropped when the main thread falls behind, so steps
            // never queue up.
            zoomStepDisposable = Flowable.interval(0L, animDur, TimeUnit.MILLISECONDS)
                        .onBackpressureDrop()
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(currentProgress -> stepZoomAnimation(finalDestPoint, destZoom, deltaZoom, moveAnim, currentProgress));
        }
    }

    /**
     * Zoom levels per tick are 100 / animDur * 0.25, so a 20 ms tick moves 1.25 levels and a 100
     * ms tick moves 0.25.
     */
    private float computeOpacityStep(long animDur) {
        return Math.max(0.0f, 100.0f / animDur * 0.25f);
    }

    /**
     * Tick length in ms is 100 divided by the zoom gap, with gaps below 1 treated as 1. A gap of 5
     * gives 20 ms, a gap of 3 gives 33 ms, and any gap up to 1 gives 100 ms.
     */
    private long computeAnimationDuration(float startZoom, float destZoom) {
        return (long) Math.max(0.0f,
                100.0f / Math.max(1.0f, Math.abs(startZoom - destZoom)));
    }

    /**
     * Each tick moves one deltaZoom toward destZoom and recentres so destPoint stays under the pin
     * at the current zoom. Once the zoom is within one step it snaps to destZoom; the next tick
     * finds them equal, disposes the ticker and sets cameraReady. Example with a 1.25 step toward
     * 15: 14.5 becomes 15.75, which is within 1.25 of 15, so 15 is used. Azimuth and tilt are
     * reset to 0.
     */
    private void stepZoomAnimation(GeoPoint2 destPoint, float destZoom, float deltaZoom, Animation moveAnim, Long progress) throws Exception {
        GeoPoint2 centerPos = offsetByPin(destPoint, mapView.getMap().getCameraPosition().getZoom(), false);
        final Point finalPos = new Point(centerPos.getLatitude(), centerPos.getLongitude());
        //get the current map zoom level
        float newZoom = mapView.getMap().getCameraPosition().getZoom();
        if (newZoom > destZoom) {
            newZoom -= deltaZoom;
        } else if (newZoom < destZoom) {
            newZoom += deltaZoom;
        } else {
            zoomStepDisposable.dispose();
            cameraReady = true;
        }

        float actDeltaZoom = Math.abs(destZoom - newZoom);
        newZoom = actDeltaZoom > deltaZoom ? newZoom : destZoom;

        CameraPosition changePosition
                = new CameraPosition(finalPos,
                newZoom,
                0.0f,
                0.0f);
        mapView.getMap().move(changePosition, moveAnim, null);
    }

    /**
     * Reads the animator's current whole-metre radius and rebuilds the circle around the fixed
     * centre. Circles that are no longer valid are skipped.
     */
    private static void updateCircleRadius(CircleMapObject circle, Point circleCenter, ValueAnimator valueAnimator) {
        int animatedValue = (Integer) valueAnimator.getAnimatedValue();

        if (circle != null && circle.isValid()) {
            circle.setGeometry(new Circle(circleCenter, animatedValue));
        }
    }

    /**
     * Applies the colour that the fade animator computed through colorEvaluator.
     */
    private static void updateCircleFill(CircleMapObject circle, ValueAnimator valueAnimator) {
        if (circle != null && circle.isValid()) {
            circle.setFillColor((Integer) valueAnimator.getAnimatedValue());
        }
    }

    /**
     * ValueAnimator.ofInt runs from endRadius to startRadius. startRouteRefresh passes the screen
     * width as startRadius and 0 as endRadius, so the circle grows from 0 to, for example, 1500 m
     * over 7000 ms. Radii are truncated to whole metres.
     */
    public void animateCircleRadius(final Point startPoint, final CircleMapObject circle, double startRadius, double endRadius) {
        ValueAnimator radiusAnimation = ValueAnimator.ofInt((int) endRadius, (int) startRadius);
        radiusAnimation.setInterpolator(linearInterpolator);
        radiusAnimation.addUpdateListener(animation -> updateCircleRadius(circle, startPoint, animation));
        radiusAnimation.setDuration(7000);
        radiusAnimation.start();
    }

    /**
     * Registers the camera listener and creates the map layers.
     */
    protected void initCameraListener() {
        // Must exist before any marker is added, since addMarker and findTapListener use it
        // directly.
        tapListenerMarkers = new HashMap<>();

        // Kept in a field so detachCameraListener can remove the same instance.
        cameraListener = (map, cameraPosition, cameraUpdateReason, paramBoolean) -> {
            onCameraPositionChanged(map, cameraPosition, cameraUpdateReason, paramBoolean);
        };
        if (mapView != null) {
            mapView.getMap().addCameraListener(cameraListener);
        }

        // Layers are created here, so the map must already exist; onViewReady sets mapView before
        // calling this.
        createMapLayers();

    }

    /**
     * Publishes a new pin position only when a move has finished and the route is filled.
     * pendingCenter is cleared on every finished move, even when nothing is published.
     */
    private void onCameraPositionChanged(Map map, CameraPosition position, CameraUpdateReason reason,
                                         boolean finished) {
        if (!finished) {
            return;
        }
        pendingCenter = false;
        if (isRouteFilled()) {
            GeoPoint2 target = new GeoPoint2();
            target.setLatitude(position.getTarget().getLatitude());
            target.setLongitude(position.getTarget().getLongitude());
            if (canGeocodeFromMapPosition) {
                GeoPoint2 pinTarget = offsetByPin(target, position.getZoom(), true);
                LatLng targetLatLng = new LatLng(target.getLatitude(), target.getLongitude());
                // The service-area check uses the raw camera target even in pin mode. Positions
                // outside the area are not published, and lastPinTime keeps its old value.
                if (GeoRepository.getInstance().isInsideServiceArea(targetLatLng)) {
                    pinTarget.setTimestamp(lastPinTime = System.currentTimeMillis());
                    pinSubject.onNext(pinTarget);
                }
            } else {
                LatLng targetLatLng = new LatLng(target.getLatitude(), target.getLongitude());
                if (GeoRepository.getInstance().isInsideServiceArea(targetLatLng)) {
                    target.setTimestamp(lastPinTime = System.currentTimeMillis());
                    pinSubject.onNext(target);
                }
            }
        }
    }

    /**
     * Each route kind and the markers get their own object layer, so a clear helper empties one
     * kind without touching the others. The sublayer named circleLayer is appended as a ground
     * feature.
     */
    private void createMapLayers() {
        if (mapView != null) {
            mapView.getMapWindow().getMap().getSublayerManager()
                    .appendSublayer("circleLayer", SublayerFeatureType.GROUND);
            animatedRouteLayer = mapView.getMapWindow().getMap().addMapObjectLayer("animatedDrderRouteLayer");
            orderRouteLayer = mapView.getMapWindow().getMap().addMapObjectLayer("orderRouteLayer");
            sourceRouteLayer = mapView.getMapWindow().getMap().addMapObjectLayer("sourceRouteLayer");
            releaseRouteLayer = mapView.getMapWindow().getMap().addMapObjectLayer("releaseRouteLayer");
            departureRouteBackLayer = mapView.getMapWindow().getMap().addMapObjectLayer("departureRouteBackLayer");
            departureRouteLayer = mapView.getMapWindow().getMap().addMapObjectLayer("departureRouteLayer");
            markersLayer = mapView.getMapWindow().getMap().addMapObjectLayer("markersLayer");
            circleLayer = mapView.getMapWindow().getMap().addMapObjectLayer("circleLayer");

        }
    }

    /**
     * Jumps without animation to the configured initial position at the default zoom, but only
     * when that position is valid.
     */
    protected void moveToInitialPosition() {
        if (mapInitialPosition != null && mapInitialPosition.isValid() && mapView != null) {
            // Resets currentZoom so the first drawRouteWithPoints starts from the default zoom.
            currentZoom = MapPreferences.getInstance().getDefaultZoom();
            CameraPosition position = new CameraPosition(new Point(mapInitialPosition.getLatitude(), mapInitialPosition.getLongitude()),
                    MapPreferences.getInstance().getDefaultZoom(), 0.0f, 0.0f);
            mapView.getMap().move(position);
        }
    }

    /**
     * Shifts a coordinate by the latitude gap between the camera target and the point under the
     * top of the pin, found by converting screen point (half width, pin top margin) to world
     * coordinates. correctCam true adds the gap, going from camera target to pin point. correctCam
     * false subtracts it, giving the camera target that puts the wanted point under the pin.
     * Example: target latitude 55.750 and pin point 55.751 give a gap of 0.001. Longitude is
     * unchanged, and a null conversion returns the input as is.
     */
    protected GeoPoint2 offsetByPin(GeoPoint2 camera, double zoom, boolean correctCam) {
        if (mapView != null) {

            int pinViewHeight = getPinViewTopMarginPx();

            int pinWidth = ScreenUtils.getScreenWidth() / 2;
            ScreenPoint screenPoint = new ScreenPoint(pinWidth, pinViewHeight);
            Point point1 = mapView.getMapWindow().screenToWorld(screenPoint);
            if (point1 == null) {
                return camera;
            }
            Point point2 = mapView.getMap().getCameraPosition().getTarget();
            double deltaLat = Math.abs(point1.getLatitude() - point2.getLatitude());
            GeoPoint2 newCenterLLA = new GeoPoint2();
            newCenterLLA.setLongitude(camera.getLongitude());
            newCenterLLA.setLatitude(camera.getLatitude() - (correctCam ? -deltaLat : deltaLat));

            return newCenterLLA;
        }
        return camera;
    }

    /**
     * Changes the given point in place. If the offset screen point is off the world, the point is
     * left unchanged.
     */
    @Override
    protected void setCenterPoint(GeoPoint2 camera) {
        if (mapView != null) {
            int height = getHeight() / 2;
            int width = getWidth() / 2;
            int realHeight = getHeight() - bottomPadding;
            // height2 works out to (H + bottomPadding) / 2, half the bottom offset below the view
            // centre. With H 1000 and bottomPadding 200: 500 - 300 + 400 = 600. The camera latitude
            // is then lowered by the latitude gap between that point and the target.
            int height2 = height + (height - realHeight) + (realHeight / 2);

            ScreenPoint screenPoint = new ScreenPoint(width, height2);
            Point point1 = mapView.getMapWindow().screenToWorld(screenPoint);
            if (point1 == null) {
                return;
            }
            Point point2 = mapView.getMap().getCameraPosition().getTarget();
            double deltaLat = Math.abs(point1.getLatitude() - point2.getLatitude());
            camera.setLatitude(camera.getLatitude() - deltaLat);
        }
    }

    /**
     * Converts a screen point to a coordinate after raising y by the map_road_event_offset
     * dimension, clamped at the top edge. With a 48 px offset, y 100 reads row 52 and y 30 reads
     * row 0. Returns null with no map or off the world.
     */
    @Override
    public GeoPoint2 getPointFromScreen(double x, double y) {
        double offsetY = y
                - (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);
        if (mapView != null) {
            ScreenPoint screenPoint = new ScreenPoint((float) x, (float) Math.max(offsetY, 0.0));
            Point geoPoint = mapView.getMapWindow().screenToWorld(screenPoint);
            if (geoPoint != null) {
                return new GeoPoint2(geoPoint.getLatitude(), geoPoint.getLongitude());
            }
        }
        return null;
    }

    /**
     * Builds one polyline from all points only to take its bounding box. It then moves over 0.75 s
     * to the camera position that fits that box, zoomed out by 0.8 for a margin. Nothing is added
     * to a layer.
     */
    @Override
    protected void drawRoute(GeoPoint2 camera, List<GeoPoint2> points) {
        if (mapView != null) {
            //draw route
            PolylineBuilder polylineBuilder = new PolylineBuilder();
            for (GeoPoint2 point : points) {
                polylineBuilder.append(new Point(point.getLatitude(), point.getLongitude()));
            }
            Polyline routePolyline = polylineBuilder.build();

            //move map camera to the route bounds
            BoundingBox bounds;
            bounds = BoundingBoxHelper.getBounds(routePolyline);
            CameraPosition cameraPosition = mapView.getMap().cameraPosition(bounds);
            cameraPosition = new CameraPosition(cameraPosition.getTarget(),
                    cameraPosition.getZoom() - 0.8f,
                    cameraPosition.getAzimuth(),
                    cameraPosition.getTilt());
            mapView.getMap().move(cameraPosition,
                    new Animation(Animation.Type.SMOOTH, 0.75f),
                    null);
        }
    }

    /**
     * Move camera to the given position, then adjust zoom so
     * all route points are contained in the visible map area.
     */
    @Override
    protected void routeDrawRouteWithPoints(GeoPoint2 camera, GeoPoint2[] points) {

        //set initial camera
        GeoPoint2 centerPos = camera;

        // The four extreme points are all the fit needs from the input; each later step projects
        // them again at the new zoom.
        LatLng north = GeoUtils.getExtremePoint(points, GeoUtils.CompassDirection.NORTH);
        LatLng south = GeoUtils.getExtremePoint(points, GeoUtils.CompassDirection.SOUTH);
        LatLng east = GeoUtils.getExtremePoint(points, GeoUtils.CompassDirection.EAST);
        LatLng west = GeoUtils.getExtremePoint(points, GeoUtils.CompassDirection.WEST);

        if (camera != null && mapView != null && mapView.getMap() != null) {

            boolean visible = areAllPointsVisible(points);
            // Nothing moves when every point is already on screen. Otherwise the camera goes to
            // the given centre at currentZoom, and handleZoomMoveEnd continues the fit.
            if (!visible) {
                final Point finalPos = new Point(centerPos.getLatitude(), centerPos.getLongitude());
                //move map camera
                CameraPosition changePosition
                        = new CameraPosition(finalPos,
                        currentZoom,
                        mapView.getMap().getCameraPosition().getAzimuth(),
                        mapView.getMap().getCameraPosition().getTilt());
                // calmAnimation or normalAnimation depending on the screen; both are near-instant.
                Animation springAnimation = getCurrentAnimation();
                mapView.getMap().move(changePosition,
                        springAnimation,
                        finished -> handleZoomMoveEnd(north, south, east, west, camera, finished));
            }
        }

    }

    private void handleZoomMoveEnd(LatLng north, LatLng south, LatLng east, LatLng west, GeoPoint2 camera, boolean finished) {
        // The direction comes from the camera the first move reached, and onZoomStep reads it back
        // from zoomDirection.
        int zoomValue = computeZoomForBounds(north, south, east, west);
        zoomDirection = zoomValue;
        zoomDirection = zoomValue;
        // 0 means the bounds already fit. Otherwise previousZoom is kept for crossesZoomThreshold
        // and the stepwise fit starts.
        if (zoomValue != 0) {
            if (mapView != null) {
            zoomAnimating = true;
            previousZoom = mapView.getMap().getCameraPosition().getZoom();
            moveCameraToPoint(camera, north, south, east, west, currentZoom);
            } else {
                // Without a map the fit cannot go on, so the camera is declared current.
                isCameraUpToDate = true;
            }
        } else {
            isCameraUpToDate = true;
        }
    }

    /**
     * Called when an animated moveMap ends, finished or interrupted, which makes moveMap accept
     * moves again.
     */
    private void onCameraMoveFinished(boolean finished) {
        cameraReady = true;
    }

    /**
     * Projects the four extremes to screen pixels at the current camera. compareBounds then weighs
     * the route's pixel height and width against the view size minus paddings. eastScreen holds
     * the west point's projection and westScreen the east point's, so westScreen.x minus
     * eastScreen.x is the route width. Returns 0 without a map or when any extreme or projection
     * is null.
     */
    private int computeZoomForBounds(LatLng north, LatLng south, LatLng east, LatLng west) {
        if (mapView != null && north != null && south != null && east != null && west != null) {
            Point northPoint = new Point(north.latitude, north.longitude);
            Point southPoint = new Point(south.latitude, south.longitude);
            Point eastPoint = new Point(east.latitude, east.longitude);
            Point westPoint = new Point(west.latitude, west.longitude);

            ScreenPoint northScreen = mapView.getMapWindow().worldToScreen(northPoint);
            ScreenPoint southScreen = mapView.getMapWindow().worldToScreen(southPoint);
            ScreenPoint eastScreen = mapView.getMapWindow().worldToScreen(westPoint);
            ScreenPoint westScreen = mapView.getMapWindow().worldToScreen(eastPoint);

            if (northScreen != null
                    && southScreen != null
                    && eastScreen != null
                    && westScreen != null) {

                MapScreen targetScreen = this.markersType;
                if (targetScreen == MapScreen.DRIVER_LOCATION ||
                        targetScreen == MapScreen.ORDERS_HISTORY_DETAIL) {
                    // This sets the field, so bottomPadding also stays 0 for areAllPointsVisible
                    // and adjustCenterPoint afterwards.
                    bottomPadding = 0;
                }

                // Example of the first height term: view height 1600, bottomPadding 300, getFactor
                // 80 and horizontalPadding 40 leave 1600 - 420 = 1180 px. All sizes are clamped at
                // 0.
                return compareBounds(
                        Math.max(getHeight() - (bottomPadding + getFactor() + (horizontalPadding)), 0.0),

                        Math.max(getHeight() - (bottomPadding + (verticalPadding * 2)), 0.0),

                        Math.max(getWidth() - (horizontalPadding), 0.0),

                        Math.max(getWidth() - (horizontalPadding * 2), 0.0),

                        Math.max(southScreen.getY() - northScreen.getY(), 0.0),

                        Math.max(westScreen.getX() - eastScreen.getX(), 0.0));

            }
        }

        return 0;
    }

    /**
     * Runs one second after the last chunk. It falls back to setBalancedTrack only when the track
     * has no points.
     */
    private void restoreBalancedTrack(RouteTrack route, @SuppressWarnings("unused") Long val) throws Exception {
        GeoPoint2[] pointArray = getTrackPoints(route);

        if (pointArray == null || pointArray.length == 0) {
            setBalancedTrack(route);
        }
    }

    /**
     * Ends the one-shot animation: the track becomes the recorded order route and new tracks are
     * accepted again.
     */
    private void finishTrackDraw(RouteTrack route, Long val) throws Exception {
        segmentsEnabled = true;
        //update the route
        primaryRoute = route;
    }

    /**
     * Continues the fit after each finished move. With zoomDirection -1 and the zoom below the
     * maximum it zooms in; with 1 and the zoom above the minimum it zooms out. Either way it goes
     * 0.025 past the zoom just requested; otherwise the fit ends. Each step recentres on
     * centerLatLng, shifted by setCenterPoint, and recomputes the direction from the current
     * camera before moving, so the loop stops once compareBounds returns 0. An unfinished move
     * does nothing and leaves zoomAnimating set.
     */
    private void onZoomStep(float destZoom, float maxZoom, float minZoom, LatLng north, LatLng south, LatLng east, LatLng west, boolean finished) {
        if (finished) {
            if (isRouteFilled()) {
                int direction = zoomDirection;
                float targetZoom;
                if (direction == -1 && currentZoom < maxZoom) {
                    targetZoom = destZoom + 0.025f;
                } else {
                    if (direction != 1 || !(currentZoom > minZoom)) {
                        zoomAnimating = false;
                        isCameraUpToDate = true;
                        return;
                    }
                    targetZoom = destZoom - 0.025f;
                }
                if (direction == -1 && currentZoom != maxZoom || direction == 1 && currentZoom != minZoom) {
                    currentZoom = targetZoom;
                    LatLng center = this.centerLatLng;
                    if (center != null) {
                        final GeoPoint2 finalCameraPos = new GeoPoint2(center.latitude, center.longitude);
                        setCenterPoint(finalCameraPos);
                        zoomDirection = computeZoomForBounds(north, south, east, west);
                        moveCameraToPoint(finalCameraPos, north, south, east, west, targetZoom);
                        // On the ripple screen, markers are refreshed when the truncated zoom
                        // drops to 14 or below from above 14. Zooms of 15.2 then 14.9 read as 15
                        // then 14 and trigger a refresh.
                        if (this.markersType == MapScreen.RIPPLE_ANIMATION && mapView != null) {
                            int summaryZoom = (int) mapView.getMap().getCameraPosition().getZoom();
                            if (summaryZoom <= 14.0f
                                    && lastRippleZoom > 14.0f) {
                                needsRefresh = true;
                                showMarkersByType();
                            }

                            lastRippleZoom = summaryZoom;
                        }
                        return;
                    }
                    zoomAnimating = false;
                    isCameraUpToDate = true;
                    return;
                }
                zoomAnimating = false;
                // The fit has ended. The reached zoom becomes currentZoom, and a crossing of 14 since
                // the fit began restarts the ripple.
                isCameraUpToDate = true;
                if (mapView == null) {
                    return;
                }
                currentZoom = mapView.getMap().getCameraPosition().getZoom();
                if (!crossesZoomThreshold()) {
                    return;
                }
            } else {
                zoomAnimating = false;
                isCameraUpToDate = true;
                if (mapView == null) {
                    return;
                }
                currentZoom = mapView.getMap().getCameraPosition().getZoom();
                if (!crossesZoomThreshold()) {
                    return;
                }
            }
            needsRefresh = true;
            showMarkersByType();
        }
    }

    /**
     * True when the zoom crossed 14 between previousZoom and currentZoom in either direction, for
     * example 13.5 to 14.2. Landing exactly on 14 does not count.
     */
    private boolean crossesZoomThreshold() {
        float zoomBefore = this.previousZoom;
        return zoomBefore < 14.0f && currentZoom > 14.0f || zoomBefore > 14.0f && currentZoom < 14.0f;
    }

    /**
     * Move the map to a given destination using animation,
     * if the zoom level is high enough.
     */
    @Override
    public void moveToPointWithZoom(GeoPoint2 destPoint, boolean clear) {
        if (mapView != null) {
            // clear resets to the default zoom; otherwise the current zoom is kept.
            float destZoom = clear ? MapPreferences.getInstance().getDefaultZoom()
                    : mapView.getMap()
                    .getCameraPosition().getZoom();

            // A zoom of 13 or less leaves the camera alone and zoomAnimating unchanged.
            if (destZoom > 13) {
                zoomAnimating = true;

                moveCameraTo(destPoint, destZoom);
            }
        }
    }

    /**
     * Move the map from current camera position to a given destination
     * using animation.
     */
    private void moveCameraTo(GeoPoint2 destPoint, float destZoom) {
        // Recorded before moving, so restoreCamera can return here if the move is interrupted.
        lastCameraTarget = new Point(destPoint.getLatitude(), destPoint.getLongitude());
        final CameraPosition changePosition
                = new CameraPosition(lastCameraTarget,
                                     destZoom,
                                     0.0f,
                                     0.0f);

        if(mapView != null) {
            // Each move lasts 2 s with linear timing, and its finish decides whether the drift
            // continues.
            mapView.getMap().move(changePosition, cameraMoveAnimation, b -> onCameraMoveSettled(destZoom, destPoint, b));
        }
    }

    private void onCameraMoveSettled(float destZoom, GeoPoint2 destPoint, boolean finished) {
        // An interrupted move leaves zoomAnimating true, which restoreCamera checks.
        if (finished) {
            // On the ripple screen each finished move starts another one 0.04 levels further out,
            // as long as the zoom stays above 13. From 15 that is about 50 moves of 2 s each. An
            // interrupted move ends the drift.
            if (destZoom > 13 && isRippleAnimationState()) {
                moveCameraTo(destPoint, destZoom - 0.04f);
            } else {
                zoomAnimating = false;
            }
        }
    }

    /**
     * Undoes an interrupted moveCameraTo drift by jumping to the last target at zoom 13. In every
     * case zoomAnimating ends up false.
     */
    public void restoreCamera() {
        Point point = lastCameraTarget;
        if (point != null && zoomAnimating && mapView != null) {
            CameraPosition position = new CameraPosition(point, 13.0f, 0.0f, 0.0f);
            mapView.getMap().move(position);
        }
        zoomAnimating = false;
    }

    /**
     * Sends the camera to the point at nextZoom, keeping azimuth and tilt. When the move ends,
     * onZoomStep receives it along with the map's zoom limits, read before the move.
     */
    public void moveCameraToPoint(GeoPoint2 point,
                                  LatLng north,
                                  LatLng south,
                                  LatLng east,
                                  LatLng west,
                                  float nextZoom) {
        if (mapView != null) {

            float nearZoom = mapView.getMap().getMaxZoom(),
                    farZoom = mapView.getMap().getMinZoom();

            //move map camera
            lastCameraTarget = new Point(point.getLatitude(), point.getLongitude());

            final CameraPosition cameraPosition
                    = new CameraPosition(lastCameraTarget,
                                         nextZoom,
                                         mapView.getMap().getCameraPosition().getAzimuth(),
                                         mapView.getMap().getCameraPosition().getTilt());
            Animation springAnimation = getCurrentAnimation();
            mapView.getMap().move(cameraPosition,
                    springAnimation,
                    finished -> onZoomStep(nextZoom, nearZoom, farZoom, north, south, east, west, finished));
        }
    }

    @Override
    public void moveMap(GeoPoint2 location, boolean animate) {
        // cameraReady blocks overlapping moves. It comes back when an animated move ends,
        // finished or not, or right after an instant move.
        if (cameraReady && mapView != null && location != null && location.isValid()) {
            if (displayType == MapViewBase.DisplayType.CREATE_ORDER) {
                // In CREATE_ORDER mode, animation also requires isPinRequired().
                animate &= isPinRequired();
            }
            cameraReady = false;
            MapScreen screen;
            Point point;
            // With pin geocoding on, the camera goes to the position that puts location under the
            // pin. The ripple and departure-with-crews screens centre on location directly.
            if (canGeocodeFromMapPosition && (screen = this.markersType) != MapScreen.RIPPLE_ANIMATION
                    && screen != MapScreen.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                GeoPoint2 pinLocation = offsetByPin(location, mapView.getMap().getCameraPosition().getZoom(), false);
                point = new Point(pinLocation.getLatitude(), pinLocation.getLongitude());
            } else {
                point = new Point(location.getLatitude(), location.getLongitude());
            }
            CameraPosition position = new CameraPosition(point,
                    mapView.getMap().getCameraPosition().getZoom(), 0.0f, 0.0f);
            if (animate) {
                mapView.getMap().move(position, new Animation(Animation.Type.SMOOTH, 0.75f),
                        finished -> onCameraMoveFinished(finished));
            } else {
                mapView.getMap().move(position);
                cameraReady = true;
            }
        }
    }

    /**
     * An out-of-range zoom is ignored, not clamped. The move is instant and keeps target, azimuth
     * and tilt.
     */
    @Override
    public void setZoom(float zoom) {
        if (mapView != null) {
            float maxZoom = mapView.getMap().getMaxZoom();
            float minZoom = mapView.getMap().getMinZoom();
            if (zoom <= maxZoom && zoom >= minZoom) {
                CameraPosition position = new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), zoom,
                        mapView.getMap().getCameraPosition().getAzimuth(),
                        mapView.getMap().getCameraPosition().getTilt());
                mapView.getMap().move(position);
            }
        }
    }

    /**
     * Instant move to the configured reset zoom, clearing azimuth and tilt.
     */
    public void resetZoom() {
        if (mapView != null) {
            CameraPosition position = new CameraPosition(mapView.getMap().getCameraPosition().getTarget(),
                    MapPreferences.getInstance().getResetZoom(), 0.0f, 0.0f);
            mapView.getMap().move(position);
        }
    }

    /**
     * Sets the API key once, tracked in MapPreferences, before MapKitFactory.initialize, which
     * MapKit requires. The layout then supplies the MapView; rotation and tilt are turned off. The
     * camera listener and layers are created before the first move, and the listener is told the
     * map is ready. If the layout has no map view none of this is set up, but super.onViewReady
     * still runs.
     */
    @Override
    public void onViewReady() {
        if (!MapPreferences.getInstance().isApiKeySet()) {
            MapKitFactory.setApiKey(getContext().getString(R.string.yandex_map_key));
            MapPreferences.getInstance().setApiKeySet(true);
        }
        MapKitFactory.initialize(getContext());
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_yandex, this, true);
        MapView view = (MapView) findViewById(R.id.yandex_map_view);
        mapView = view;
        if (view != null) {
            view.getMap().setRotateGesturesEnabled(false);
            mapView.getMap().setTiltGesturesEnabled(false);
            mapView.getMap().setZoomGesturesEnabled(true);
            initCameraListener();
            moveToInitialPosition();
            initGestureDetector();
            setMapInitialized();
            MapViewBase.MapListener listener = this.listener;
            if (listener != null) {
                listener.onMapReady();
            }
        }
        super.onViewReady();
    }

    /**
     * Shows a ripple circle around the departure address of the current order.
     */
    @Override
    public void startRouteRefresh() {
        if (mapView != null) {
            Order order = OrderManager.getInstance().getOrder();
            if (order != null) {
                Address address = order.getDeparture();
                // An invalid departure is replaced by a new Address built from it, which
                // setCityCenterCoordinates gives city centre coordinates.
                if (address != null && !address.isValid()) {
                    address = new Address(address);
                    setCityCenterCoordinates(address);
                }
                if (address != null && address.isValid()) {
                    lastDeparturePoint = new GeoPoint2(address.getLatitude(), address.getLongitude());
                    float screenWidthInMeters = getScreenWidthInMeters();
                    if (circleCenter == null) {
                        circleCenter = new Point(address.getLatitude(), address.getLongitude());
                    }
                    if (circleGeometry == null) {
                        circleGeometry = new Circle(circleCenter, 0.0f);
                    }
                    // Stroke width 0 and fill accentColorAlpha. The circle starts at radius 0 and
                    // grows to the 380 px span in metres while it fades.
                    CircleMapObject circleObject = circleLayer.addCircle(circleGeometry, 0, 0.0f, accentColorAlpha);
                    if (circleObject.isValid()) {
                        circleObjects.add(circleObject);
                    }
                    animateCircleRadius(circleCenter, circleObject, screenWidthInMeters, 0.0);
                    animateCircleFade(circleObject);
                }
            }
        }
    }

    /**
     * Markers are dimmed to 0.35 only while marker scaling is enabled. For the crew of a completed
     * order, the crew-info-hidden setting decides. Otherwise a marker keeps full opacity if its
     * group is selected or it is selected itself.
     */
    protected float computeMarkerOpacity(MapMarker marker) {
        boolean dimmingEnabled = isMarkerScalingEnabled();
        float opacity = 1.0f;
        if (!dimmingEnabled) {
            return 1.0f;
        }
        if (isOrderCompleted() && isOrderCrew(marker)) {
            if (OrderManager.getInstance().isCrewInfoHidden()) {
                return 0.35f;
            }
            return 1.0f;
        }
        return !isCrewGroupSelected(marker.getId().intValue()) && !marker.isSelected() ? 0.35f : opacity;
    }

    /**
     * On the ripple screen, a marker with a positive id and an order of at least two route points
     * is highlighted while the truncated zoom is below 14, so 13.9 counts and 14.0 does not. Ids
     * -100, -101 and -103 are highlighted on the order history detail screen; all other cases
     * return false.
     */
    protected boolean shouldShowMarker(MapMarker marker) {
        Order order = OrderManager.getInstance().getOrder();
        if (marker != null) {
            if (marker.getId().intValue() > 0 && order != null && order.getRoutePoints() != null
                    && order.getRoutePoints().length > 1) {
                MapScreen screen = this.markersType;
                if (screen != null && screen == MapScreen.RIPPLE_ANIMATION) {
                    if (mapView != null) {
                        return (int) mapView.getMap().getCameraPosition().getZoom() < 14.0f;
                    }
                }
            }
            if ((marker.getId().intValue() == -100 || marker.getId().intValue() == -103
                    || marker.getId().intValue() == -101)
                    && this.markersType == MapScreen.ORDERS_HISTORY_DETAIL) {
                return true;
            }
        }
        return false;
    }

    /**
     * History and crew screens use calmAnimation and the rest use normalAnimation; no screen set
     * also means calm.
     */
    private Animation getCurrentAnimation() {
        MapScreen screen = this.markersType;
        if (screen != null) {
            switch (screen) {
                case PRE_SCREEN_CREWS:
                case MAIN_SCREEN_CREWS:
                case RIPPLE_ANIMATION:
                case ORDERS_HISTORY:
                case ORDERS_HISTORY_DETAIL:
                    return calmAnimation;
                default:
                    return normalAnimation;
            }
        } else {
            return calmAnimation;
        }
    }

    /**
     * The detail screen uses a quarter of the vertical padding in the first height term of
     * computeZoomForBounds, so 80 px becomes 20.
     */
    private int getFactor() {
        if (markersType == MapScreen.ORDERS_HISTORY_DETAIL) {
            return verticalPadding / 4;
        } else {
            return verticalPadding;
        }
    }

    /**
     * departureRouteDrawn is reset only when the layer was actually cleared, which lets
     * drawDepartureBackRoute draw again.
     */
    private void clearDepartureBackRoute() {
        if (departureRouteBackLayer != null && departureRouteBackLayer.isValid()) {
            departureRouteBackLayer.clear();
            departureRouteDrawn = false;
        }
    }

    private void clearDepartureRoute() {
        if (departureRouteLayer != null && departureRouteLayer.isValid()) {
            departureRouteLayer.clear();
        }
    }

    private void clearOrderRoute() {
        if (orderRouteLayer != null && orderRouteLayer.isValid()) {
            orderRouteLayer.clear();
        }
    }

    private void clearTrackLayer() {
        if (animatedRouteLayer != null && animatedRouteLayer.isValid()) {
            animatedRouteLayer.clear();
        }
        routeSegmentsIdle = true;
    }

    /**
     * Stops the repeating departure playback. Marking segments idle lets handleTrackUpdate start
     * the next one.
     */
    private void cancelOrderTimer() {
        if (routeDisposable != null) {
            routeDisposable.dispose();
            routeDisposable = null;
        }
        routeSegmentsIdle = true;
    }

    /**
     * Draws a route by its type.
     *
     * @param data Route to display.
     */
    public void dispatchRouteEvent(RouteTrack data) {
        if (data != null) {
            // Id -104 is the order track, drawn statically on the history screens and animated
            // elsewhere. -106 goes to the release route and -107 to live or source tracks; other
            // ids are ignored.
            switch (data.getId()) {
                case -104:
                    if (markersType == MapScreen.SPECIAL_TRANSPORT_HISTORY
                            || markersType == MapScreen.ORDERS_HISTORY
                            || markersType == MapScreen.ORDERS_HISTORY_DETAIL)
                        drawOrderRoute(data);
                    else
                        handleTrackReceived(data);
                    break;

                case -106:
                    drawReleaseRoute(data);
                    break;

                case -107:
                    handleTrackUpdate(data);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * A live track starts only while no playback runs. It clears the departure chunks, draws the
     * full background line once and starts the repeating chunk playback. A track that is not live
     * is drawn once as the source route.
     */
    private void handleTrackUpdate(RouteTrack data) {
        if (data.isLive()) {
            if (routeSegmentsIdle) {
                clearDepartureRoute();
                cancelOrderTimer();

                setBalancedTrack(data);
                drawDepartureBackRoute(data);
                drawAnimatedTrack(data);
            }
        }
        else {
            drawSourceRoute(data);
        }
    }

    @Override
    public void onRouteUpdated() {
    }

    /**
     * Replaces the position and the point queue of the marker data
     * stored in {@link #markerDataByPlacemark} with the new ones.
     */
    private void updateMarkerData(PlacemarkMapObject marker, MapMarker markerData) {
        // The queues are compared by reference, so the same queue object is left alone. Otherwise
        // position and queue are replaced on the stored data, which is what animateMarkerNext
        // reads.
        MapMarker existingMarker = markerDataByPlacemark.get(marker);
        if (existingMarker != null
                && existingMarker.getKeyPoints() != markerData.getKeyPoints()) {
            existingMarker.setPosition(
                    markerData.getPosition());
            existingMarker.setKeyPoints(
                    markerData.getKeyPoints());
        }
    }

    /**
     * Builds the listener for one marker step. Start resets the cancel flag and stamps the start
     * time. End after a cancel stores the remaining time and keeps the interrupted key point as
     * current. End after completion goes on to the next step or, with an empty queue, rests on the
     * destination. Cancel only sets the flag, since Android calls onAnimationEnd after
     * onAnimationCancel.
     */
    private Animator.AnimatorListener createMarkerAnimatorListener(final PlacemarkMapObject markerKey, final KeyPoint keyPoint, final KeyPoint nextPoint, final long animDur, final ValueAnimator slideShowAnimator, final MapMarker markerInfo, final Queue<KeyPoint> posQueue) {
        return new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                markerInfo.setAnimationCancelled(false);
                if(markerInfo.getId().intValue() == 82) {

                    AppLogger.getInstance().debug(YandexMapView.class,
                            "MARKERS_ANIM",
                            "animation start");
                }

                // The timestamp and a zero actualDuration mark a fresh run, so the end handler can
                // measure the elapsed time.
                keyPoint.setTimestamp(System.currentTimeMillis());
                keyPoint.setActualDuration(0);

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                //if the animation was canceled - keep the remaining duration
                if (markerInfo.isAnimationCancelled()) {
                    if(markerInfo.getId().intValue() == 82) {

                        AppLogger.getInstance().debug(YandexMapView.class,
                                "MARKERS_ANIM",
                                "animation canceled");
                    }
                    // Example: a 3000 ms step cancelled 1200 ms in keeps 1800 ms; a step that ran
                    // past its duration keeps 0.
                    long currentAge = System.currentTimeMillis() - keyPoint.getTimestamp();
                    keyPoint.setActualDuration(Math.max(animDur - currentAge, 0));
                    markerInfo.setCurrentKeyPoint(keyPoint);
                } else {
                    if (markerInfo.getId().intValue() == 82) {
                        AppLogger.getInstance().debug(YandexMapView.class,
                                "MARKERS_ANIM",
                                "animation finished");
                    }

                    if (!posQueue.isEmpty()) {
                        // Clearing the cached point makes pollNextPoint take the queue head, which
                        // is this step's destination.
                        markerInfo.setCurrentKeyPoint(null);
                        animateMarkerNext(markerKey);
                    }
                    else {
                        // With nothing queued, the destination is cached, so a later queue update
                        // continues from it.
                        markerInfo.setCurrentKeyPoint(nextPoint);
                    }
                }
                //properly remove it
                if (slideShowAnimator != null) {
                    // This runs after both completed and cancelled steps, so finished animators
                    // never stay in animators.
                    animators.remove(slideShowAnimator);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                markerInfo.setAnimationCancelled(true);
            }
        };
    }

    private ValueAnimator.AnimatorUpdateListener createMarkerUpdateListener(PlacemarkMapObject markerKey, KeyPoint keyPoint, MapMarker markerInfo) {
        return animation -> onMarkerAnimationUpdate(keyPoint, markerInfo, markerKey, animation);
    }

    /**
     * Each frame writes the interpolated position into the step's start key point and caches that
     * point as current, so a cancelled step resumes where the marker stopped. The selected point
     * is updated before the placemark moves.
     */
    private void onMarkerAnimationUpdate(KeyPoint keyPoint, MapMarker markerInfo, PlacemarkMapObject markerKey, ValueAnimator animation) {

        if (animation.getAnimatedValue() instanceof LatLng) {
            LatLng currentPosition = (LatLng) animation.getAnimatedValue();
            if (currentPosition != null) {
                if (keyPoint != null) {
                    // record current position so we can continue on move
                    // canceled
                    keyPoint.setLatLng(currentPosition);
                }
                if (markerInfo != null) {
                    markerInfo.setCurrentKeyPoint(keyPoint);
                }

                //update new geo-position
                updateSelectedPoint(currentPosition.latitude, currentPosition.longitude);
                // update marker translation
                setMarkerPosition(markerKey,
                        new Point(currentPosition.latitude,
                                currentPosition.longitude));
            }
        }
    }

    private void animateMarkerDelayed(final PlacemarkMapObject markerKey) throws Exception {
        animateMarkerNext(markerKey);
    }

    /**
     * Null placemarks are not stored, and the map is recreated if it is null.
     */
    private void putMarkerData(PlacemarkMapObject markerKey, MapMarker markerData) {
        if (markerKey == null) {
            return;
        }

        if (markerDataByPlacemark == null) {
            markerDataByPlacemark = new HashMap<>();
        }

        markerDataByPlacemark.put(markerKey, markerData);
    }

    /**
     * Returns the step's start point: the cached current point when it has coordinates, otherwise
     * the polled head of the queue. Null or negative ids and queues with fewer than two points
     * return null, so such markers never animate. Example: queue [A, B] with no cached point
     * returns A and leaves [B] for the peek.
     */
    private KeyPoint pollNextPoint(PlacemarkMapObject marker) {
        if (marker != null && marker.isValid()) {
            MapMarker info = markerDataByPlacemark.get(marker);
            if(info == null) {
                return null;
            }

            if(info.getId() == null || info.getId().intValue() < 0) {
                return null;
            }

            final Queue<KeyPoint> courseQueue = info.getKeyPoints();

            if (courseQueue.size() <= 1) {
                return null;
            }

            KeyPoint cachedPoint = info.getCurrentKeyPoint();
            if(cachedPoint != null && cachedPoint.hasCoordinates()) {
                return cachedPoint;
            }

            return courseQueue.poll();
        }

        return null;
    }

    private void drawOrderRoute(RouteTrack orderRoute) {
        // Drawn once per recorded route: primaryRoute must be cleared, as clearOutdatedRoutes
        // and handleTrackReceived do, before a new route appears.
        if (mapView != null && primaryRoute == null && notifyListenerPreScreen()) {
            GeoPoint2[] routePoints = orderRoute.getPoints();
            if (routePoints != null && routePoints.length > 0 && mapView != null) {
                List<Point> points = new ArrayList<>(routePoints.length);
                for (GeoPoint2 point : routePoints) {
                    // Null points are skipped. The route is still recorded when none remain, as
                    // long as the array was not empty.
                    if (point != null) {
                        points.add(new Point(point.getLatitude(), point.getLongitude()));
                    }
                }

                if (!points.isEmpty()) {
                    Polyline polyline = new Polyline(points);
                    PolylineMapObject object =
                            orderRouteLayer.addPolyline(polyline);
                    object.setStrokeColor(orderRoute.getStrokeColor());
                    object.setStrokeWidth(orderRoute.getStrokeWidth());
                }

                primaryRoute = orderRoute;
            }
        }
    }

    /**
     * Drawn once per recorded source route; tertiaryRoute must be cleared before a new one can
     * appear.
     */
    private void drawSourceRoute(RouteTrack sourceRoute) {
        if (mapView != null && tertiaryRoute == null) {
            GeoPoint2[] routePoints = sourceRoute.getPoints();
            if (routePoints != null && routePoints.length > 0 && mapView != null) {
                List<Point> points = new ArrayList<>(routePoints.length);
                for (GeoPoint2 point : routePoints) {
                    if (point != null) {
                        points.add(new Point(point.getLatitude(), point.getLongitude()));
                    }
                }

                if (!points.isEmpty()) {
                    Polyline polyline = new Polyline(points);

                    PolylineMapObject object = sourceRouteLayer.addPolyline(polyline);
                    object.setStrokeColor(sourceRoute.getStrokeColor());
                    object.setStrokeWidth(sourceRoute.getStrokeWidth());
                }
                tertiaryRoute = sourceRoute;
            }
        }
    }

    /**
     * Draws the release route once.
     *
     * @param releaseRoute Release route.
     */
    private void drawReleaseRoute(RouteTrack releaseRoute) {
        if (mapView != null
                && secondaryRoute == null) {
            GeoPoint2[] routePoints = releaseRoute.getPoints();
            if (routePoints != null && routePoints.length > 0 && mapView != null) {
                List<Point> points = new ArrayList<>(routePoints.length);
                for (GeoPoint2 point : routePoints) {
                    if (point != null) {
                        points.add(new Point(point.getLatitude(), point.getLongitude()));
                    }
                }

                if (!points.isEmpty()) {
                    Polyline polyline = new Polyline(points);
                    PolylineMapObject object = releaseRouteLayer.addPolyline(polyline);
                    object.setStrokeColor(releaseRoute.getStrokeColor());
                    object.setStrokeWidth(releaseRoute.getStrokeWidth());
                }

                // Recorded even when only null points were given, so a non-empty array draws at
                // most once until clearOutdatedRoutes drops it.
                secondaryRoute = releaseRoute;
            }
        }
    }

    /**
     * Blocked display, or a track without points, clears the animated track and the order route
     * and forgets both routes.
     */
    private void handleTrackReceived(RouteTrack data) {
        boolean otherUserTrackMacro = data == null
                || (data.getPoints() == null || data.getPoints().length == 0)
                || UserSession.getInstance().isRouteDisplayBlocked()
                || UserSession.getInstance().isTrackDisplayBlocked()
                || UserSession.getInstance().isMapDisplayBlocked();

        if (otherUserTrackMacro) {
            cancelTrackTimer();
            clearAnimatedRoute();
            clearOrderRoute();

            primaryRoute = null;
            animRoute = null;
            return;
        }

        // Nothing is drawn while segmentsEnabled is false; cancelTrackTimer and finishTrackDraw
        // set it back to true.
        if(!segmentsEnabled || mapView == null) {
            return;
        }

        // Only the first track after a reset is drawn. Later ones are ignored until animRoute
        // is cleared.
        if (animRoute != null) {
            return;
        }
        animRoute = data;
        primaryRoute = data;

        GeoPoint2[] pointArray = getTrackPoints(data);

        if((pointArray == null || pointArray.length == 0)) {
            ArrayUtils.reverse(pointArray);
        }

        if (pointArray != null && pointArray.length > 1) {
            //draw animated route
            final int pointCount = pointArray.length;
            int partCount;
            int segmentSize;
            //split into parts of at most 100 segments
            if (pointCount > 100) {
                // Example: 250 points give a segment size of 250 / 100 = 2, so chunks start at 0,
                // 2, 4 and copy 3 points each. The last copies run past the array end;
                // Arrays.copyOfRange pads them with nulls, which are skipped. Tracks of up to 100
                // points use segments of 2 points.
                segmentSize = Math.max(1, pointCount / 100);
            } else {
                segmentSize = 1;
            }
            // Slots are indexed by chunk start, so with segment size 2 only the even slots hold
            // polylines and the rest stay null.
            partCount = pointCount * segmentSize;
            //create chunks
            Polyline[] polylineChunks = new Polyline[partCount];
            for (int i = 0; i < pointCount; i += segmentSize) {
                final GeoPoint2[] chunks = Arrays.copyOfRange(pointArray, i, i + segmentSize + 1);
                if (chunks.length > 0) {
                    List<Point> points = new ArrayList<>(chunks.length);
                    for (GeoPoint2 geoPoint : chunks) {
                        if (geoPoint != null) {
                            points.add(new Point(geoPoint.getLatitude(), geoPoint.getLongitude()));
                        }
                    }

                    if (!points.isEmpty()) {
                        Polyline polylineOrder = new Polyline(points);
                        polylineChunks[i] = polylineOrder;
                    }
                }
            }
            if (partCount > 0) {
                // The static order route gives way to the animated chunks. Setting
                // routeSegmentsIdle to false keeps handleTrackUpdate from starting a playback at
                // the same time.
                clearOrderRoute();
                routeSegmentsIdle = false;

                final long animOffset = calculateOffset(pointArray.length, true);
                // Ticks every animOffset ms, pointCount times, numbered 1 to pointCount. Each tick
                // draws slot pointCount - tick, so chunks appear from the end of the array
                // backwards. The last tick passes the filter, and one second later
                // restoreBalancedTrack and finishTrackDraw run on the main thread.
                trackAnimationDisposable = Flowable.interval(animOffset, TimeUnit.MILLISECONDS)
                                            .take(pointCount)
                                            .map(YandexMapView::advanceCounter)
                                            .onBackpressureDrop()
                                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                            .doOnNext(tick -> drawChunkedPolyline(pointCount, polylineChunks, data, tick))
                                            .filter(tick -> isChunkDone(pointCount, tick))
                                            .delay(1000L, TimeUnit.MILLISECONDS)
                                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                            .doOnNext(tick -> restoreBalancedTrack(data, tick))
                                            .subscribe(aLong -> finishTrackDraw(data, aLong), AppLogger.getInstance()::error);
            } else {
                this.animRoute = null;
                primaryRoute = null;
            }
        }
    }

    private static Long advanceCounter(Long tick) throws Exception {
        return tick + 1;
    }

    private void drawChunkedPolyline(int pointCount, Polyline[] polylineChunks, RouteTrack data, Long tick) throws Exception {
        // Chunks are taken from the end of the array: the tick picks slot pointCount - tick. That index
        // stays inside the array only for tick from 1 to pointCount. A null slot draws nothing.
        drawAnimatedRoute(polylineChunks[pointCount - tick.intValue()],
                (int) data.getStrokeWidth(),
                data.getStrokeColor());
    }

    /**
     * Only the final tick, numbered pointCount, passes.
     */
    private static boolean isChunkDone(int pointCount, Long tick) throws Exception {
        return tick >= pointCount;
    }

    /**
     * Uses the same chunking as handleTrackReceived but draws on departureRouteLayer. It marks
     * segments busy for the whole playback. finishTrackPlayback restarts it, so it repeats until
     * cancelOrderTimer disposes routeDisposable.
     */
    private void drawAnimatedTrack(RouteTrack data) {
        GeoPoint2[] pointArray = getTrackPoints(data);

        if(pointArray != null && pointArray.length > 0 && mapView != null) {
            routeSegmentsIdle = false;
            //set array of animated line chunks
            final int pointCount = pointArray.length;
            int partCount;
            int segmentSize;
            //cutting into at most 100 segments
            if (pointCount > 100) {
                segmentSize = Math.max(1, pointCount / 100);
            } else {
                segmentSize = 1;
            }
            partCount = pointCount * segmentSize;

            final Polyline[] chunkArray = new Polyline[partCount];
            for (int i = 0; i < pointCount; i += segmentSize) {
                final GeoPoint2[] chunks = Arrays.copyOfRange(pointArray, i, i + segmentSize + 1);
                if (chunks.length > 0) {
                    List<Point> points = new ArrayList<>(chunks.length);
                    for (GeoPoint2 point : chunks) {
                        if(point != null) {
                            points.add(new Point(point.getLatitude(), point.getLongitude()));
                        }
                    }
                    if (!points.isEmpty()) {
                        Polyline polyline = new Polyline(points);

                        chunkArray[i] = polyline;
                    }
                }
            }

            if (partCount > 0) {
                final long animOffset = calculateOffset(pointArray.length, false);
                // calculateOffset gets false here and true for the one-shot track in
                // handleTrackReceived.
                routeDisposable = Flowable.interval(animOffset, TimeUnit.MILLISECONDS)
                                        .take(pointCount)
                                        .map(YandexMapView::advanceTimerTick)
                                        .onBackpressureDrop()
                                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                        .doOnNext(tick -> drawDepartureChunk(pointCount, chunkArray, data, tick))
                                        .filter(tick -> isCounterDone(pointCount, tick))
                                        .delay(1000L, TimeUnit.MILLISECONDS)
                                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                        .doOnNext(tick -> finishTrackPlayback(data, tick))
                                        .subscribe(YandexMapView::ignoreTick, AppLogger.getInstance()::error);
            }

        }
    }

    private static Long advanceTimerTick(Long tick) throws Exception {
        return tick + 1;
    }

    /**
     * As in drawChunkedPolyline, ticks 1 to pointCount pick slots from the end, and null slots
     * draw nothing.
     */
    private void drawDepartureChunk(int pointCount, Polyline[] chunkArray, RouteTrack data, Long tick) throws Exception {
        drawDepartureRoutePolyline(chunkArray[pointCount - tick.intValue()],
                (int) data.getStrokeWidth(),
                data.getStrokeColor());
    }

    private static boolean isCounterDone(int pointCount, Long tick) throws Exception {
        return tick >= pointCount;
    }

    /**
     * Runs one second after the last chunk. It clears the drawn chunks, falls back to
     * setBalancedTrack when the track has no points, and starts the playback again.
     */
    private void finishTrackPlayback(RouteTrack data, Long tick) throws Exception {
        animRoute = data;
        clearDepartureRoute();

        GeoPoint2[] pointArray = getTrackPoints(data);

        if(pointArray == null || pointArray.length == 0) {
            setBalancedTrack(data);
        }

        //play the track animation again
        drawAnimatedTrack(data);
    }

    private static void ignoreTick(Long unused) throws Exception {

    }

    /**
     * Draws the full track once in the background colour, with turn radius 0, underneath the
     * playback chunks. departureRouteDrawn blocks redraws until clearDepartureBackRoute runs.
     */
    private void drawDepartureBackRoute(RouteTrack data) {
        if (mapView != null && !departureRouteDrawn) {
            GeoPoint2[] pointArray = getTrackPoints(data);

            if(pointArray != null && pointArray.length > 0) {
                List<Point> points = new ArrayList<>(pointArray.length);
                for (GeoPoint2 point : pointArray) {
                    if(point != null) {
                        points.add(new Point(point.getLatitude(), point.getLongitude()));
                    }
                }
                if (!points.isEmpty()) {
                    Polyline polyline = new Polyline(points);
                    PolylineMapObject object = departureRouteBackLayer.addPolyline(polyline);
                    object.setTurnRadius(0);
                    object.setStrokeColor(getAnimTrackBackgroundColor());
                    object.setStrokeWidth(data.getStrokeWidth());
                    departureRouteDrawn = true;
                }

            }
        }
    }

    /**
     * Null chunk slots are skipped.
     */
    private void drawDepartureRoutePolyline(Polyline polyline, int strokeWidth, int strokeColor) {
        if (mapView != null && polyline != null) {
            PolylineMapObject object = departureRouteLayer.addPolyline(polyline);
            object.setStrokeColor(strokeColor);
            object.setStrokeWidth(strokeWidth);
        }
    }

    /**
     * Adds one chunk to animatedRouteLayer; null slots are skipped.
     */
    private void drawAnimatedRoute(Polyline polyline, int strokeWidth, int strokeColor) {
        if (mapView != null && polyline != null) {
            PolylineMapObject object = animatedRouteLayer.addPolyline(polyline);
            object.setStrokeColor(strokeColor);
            object.setStrokeWidth(strokeWidth);
        }
    }
}
