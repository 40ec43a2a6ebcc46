// Stand-in for Yandex MapKit (a map engine and renderer, not served by Maven Central): the map view's
// window: turns view pixels into points and back around the camera target at the view's centre
// (Web Mercator, 256 px tiles, no rotation or tilt).
package com.yandex.mapkit.map;

import android.view.View;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;

public class MapWindow {

    private final View view;
    private final Map map = new Map(this);

    public MapWindow(View view) {
        this.view = view;
    }

    public Map getMap() {
        return map;
    }

    int getWidth() {
        return view.getWidth();
    }

    int getHeight() {
        return view.getHeight();
    }

    /** Null where the pixel is off the map (above or below the world's edge). */
    public Point screenToWorld(ScreenPoint screenPoint) {
        CameraPosition camera = map.getCameraPosition();
        double[] center = project(camera.getTarget(), camera.getZoom());
        double x = center[0] + screenPoint.getX() - getWidth() / 2.0;
        double y = center[1] + screenPoint.getY() - getHeight() / 2.0;
        if (y < 0 || y > worldSize(camera.getZoom())) {
            return null;
        }
        return unproject(x, y, camera.getZoom());
    }

    public ScreenPoint worldToScreen(Point point) {
        CameraPosition camera = map.getCameraPosition();
        double[] center = project(camera.getTarget(), camera.getZoom());
        double[] p = project(point, camera.getZoom());
        return new ScreenPoint((float) (getWidth() / 2.0 + p[0] - center[0]),
                (float) (getHeight() / 2.0 + p[1] - center[1]));
    }

    static double worldSize(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    static double[] project(Point point, float zoom) {
        double size = worldSize(zoom);
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, point.getLatitude())));
        return new double[] {(point.getLongitude() + 180) / 360 * size,
                (0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)) * size};
    }

    static Point unproject(double x, double y, float zoom) {
        double size = worldSize(zoom);
        double lon = ((x / size * 360) % 360 + 360) % 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new Point(lat, lon);
    }
}
