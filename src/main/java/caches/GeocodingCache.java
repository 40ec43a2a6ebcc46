/*
 * Keeps one shared address per rounded map point; get, put and reset all lock the class, and get
 * gives null for a point never stored.
 */
package caches;

import java.util.HashMap;
import java.util.Map;

/** Addresses found for map points, by rounded point; emptied when the company changes. */
public class GeocodingCache {
    private static final Map<String, String> addresses = new HashMap<>();

    public static synchronized String get(double lat, double lon) {
        return addresses.get(key(lat, lon));
    }

    public static synchronized void put(double lat, double lon, String address) {
        addresses.put(key(lat, lon), address);
    }

    public static synchronized void reset() {
        addresses.clear();
    }

    private static String key(double lat, double lon) {
        // Rounds each axis to five decimals, so 55.751244 and 55.751236 both give 5575124 and
        // share one address.
        return Math.round(lat * 1e5) + ":" + Math.round(lon * 1e5);
    }
}
