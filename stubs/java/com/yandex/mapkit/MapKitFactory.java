// Stand-in for Yandex MapKit (a map engine and renderer, not served by Maven Central): keeps the API key
// and hands out the one MapKit.
package com.yandex.mapkit;

import android.content.Context;

public final class MapKitFactory {

    private static String apiKey;
    private static MapKit instance;

    private MapKitFactory() {
    }

    public static void setApiKey(String key) {
        apiKey = key;
    }

    public static void initialize(Context context) {
        getInstance();
    }

    public static synchronized MapKit getInstance() {
        if (instance == null) {
            instance = new MapKit();
        }
        return instance;
    }
}
