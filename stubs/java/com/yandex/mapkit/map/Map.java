// Stand-in for Yandex MapKit (a map engine and renderer, not served by Maven Central): the map's camera
// and layers. A move takes effect at once and tells the camera listeners (finished); nothing is
// drawn.
package com.yandex.mapkit.map;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.List;

public class Map {

    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    private static final float MIN_ZOOM = 0f;
    private static final float MAX_ZOOM = 21f;

    private final MapWindow window;
    private final SublayerManager sublayerManager = new SublayerManager();
    private final List<MapObjectCollection> layers = new ArrayList<>();
    private final List<CameraListener> cameraListeners = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new Point(0, 0), MIN_ZOOM, 0f, 0f);
    private boolean scrollGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;

    Map(MapWindow window) {
        this.window = window;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void move(CameraPosition position) {
        cameraPosition = new CameraPosition(position.getTarget(),
                Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.getZoom())),
                position.getAzimuth(), position.getTilt());
        for (CameraListener listener : new ArrayList<>(cameraListeners)) {
            listener.onCameraPositionChanged(this, cameraPosition, CameraUpdateReason.APPLICATION, true);
        }
    }

    /**
     * The animation is ignored here: the camera jumps at once and the callback gets true before
     * this returns, unlike MapKit, which animates over the animation's duration and calls back
     * when the move ends.
     */
    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        move(position);
        if (callback != null) {
            callback.onMoveFinished(true);
        }
    }

    /** The camera that shows the whole box in the map view (Web Mercator, 256 px tiles). */
    public CameraPosition cameraPosition(BoundingBox box) {
        double[] sw = MapWindow.project(box.getSouthWest(), 0);
        double[] ne = MapWindow.project(box.getNorthEast(), 0);
        Point center = MapWindow.unproject((sw[0] + ne[0]) / 2, (sw[1] + ne[1]) / 2, 0);
        float zoom = cameraPosition.getZoom();
        double spanX = Math.abs(ne[0] - sw[0]), spanY = Math.abs(sw[1] - ne[1]);
        if (window.getWidth() > 0 && window.getHeight() > 0 && (spanX > 0 || spanY > 0)) {
            double scale = Math.min(spanX > 0 ? window.getWidth() / spanX : Double.MAX_VALUE,
                    spanY > 0 ? window.getHeight() / spanY : Double.MAX_VALUE);
            zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
        }
        return new CameraPosition(center, zoom, cameraPosition.getAzimuth(), cameraPosition.getTilt());
    }

    public void addCameraListener(CameraListener listener) {
        cameraListeners.add(listener);
    }

    public void removeCameraListener(CameraListener listener) {
        cameraListeners.remove(listener);
    }

    public float getMinZoom() {
        return MIN_ZOOM;
    }

    public float getMaxZoom() {
        return MAX_ZOOM;
    }

    public SublayerManager getSublayerManager() {
        return sublayerManager;
    }

    /**
     * The layer id is ignored and the layer is only kept in a list, unlike MapKit, which draws a
     * layer under that id.
     */
    public MapObjectCollection addMapObjectLayer(String layerId) {
        MapObjectCollection layer = new MapObjectCollection();
        layers.add(layer);
        return layer;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }
}
