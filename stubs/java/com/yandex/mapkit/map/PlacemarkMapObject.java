// Stand-in for Yandex MapKit (a map engine and renderer, not served by Maven Central): a marker; keeps
// its point, icon, style, opacity and tap listeners (nothing draws or taps it).
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.List;

public class PlacemarkMapObject extends MapObject {

    private Point geometry;
    private ImageProvider icon;
    private IconStyle iconStyle = new IconStyle();
    private float opacity = 1f;
    private final List<MapObjectTapListener> tapListeners = new ArrayList<>();

    PlacemarkMapObject(Point geometry, ImageProvider icon) {
        this.geometry = geometry;
        this.icon = icon;
    }

    public Point getGeometry() {
        return geometry;
    }

    public void setGeometry(Point geometry) {
        this.geometry = geometry;
    }

    public void setIcon(ImageProvider icon) {
        this.icon = icon;
    }

    public void setIconStyle(IconStyle iconStyle) {
        this.iconStyle = iconStyle;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public void addTapListener(MapObjectTapListener listener) {
        tapListeners.add(listener);
    }
}
