// Stand-in for Yandex MapKit (a map engine and renderer, not served by Maven Central): an object on the
// map; valid until it is removed from its collection.
package com.yandex.mapkit.map;

public abstract class MapObject {

    boolean valid = true;

    public boolean isValid() {
        return valid;
    }
}
