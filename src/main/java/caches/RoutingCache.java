package caches;

import java.util.HashMap;
import java.util.Map;

import geo.GeoPoint2;

/** Routes found between map points, by their rounded points; emptied when the company changes. */
public class RoutingCache {
    private static final Map<String, GeoPoint2[]> routes = new HashMap<>();

    public static synchronized GeoPoint2[] get(String key) {
        return routes.get(key);
    }

    public static synchronized void put(String key, GeoPoint2[] route) {
        routes.put(key, route);
    }

    public static synchronized void reset() {
        routes.clear();
    }
}
