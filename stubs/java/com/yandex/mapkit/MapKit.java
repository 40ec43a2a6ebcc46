// Stand-in for Yandex MapKit (a map engine and renderer, not served by Maven Central): the engine,
// which has nothing to start or stop here.
package com.yandex.mapkit;

public class MapKit {

    MapKit() {
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
