// Stand-in for Yandex MapKit (a map engine and renderer, not served by Maven Central): a layer of map
// objects; removing or clearing makes them invalid.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.List;

public class MapObjectCollection extends MapObject {

    private final List<MapObject> objects = new ArrayList<>();

    MapObjectCollection() {
    }

    /**
     * Added objects are only kept in a list here and nothing is drawn, unlike MapKit, which
     * renders each one on the map.
     */
    private <T extends MapObject> T add(T object) {
        objects.add(object);
        return object;
    }

    public PlacemarkMapObject addPlacemark(Point point, ImageProvider icon) {
        return add(new PlacemarkMapObject(point, icon));
    }

    public PolylineMapObject addPolyline(Polyline polyline) {
        return add(new PolylineMapObject(polyline));
    }

    public CircleMapObject addCircle(Circle circle, int strokeColor, float strokeWidth, int fillColor) {
        return add(new CircleMapObject(circle, strokeColor, strokeWidth, fillColor));
    }

    public void remove(MapObject object) {
        if (objects.remove(object)) {
            object.valid = false;
        }
    }

    public void clear() {
        for (MapObject object : objects) {
            object.valid = false;
        }
        objects.clear();
    }
}
