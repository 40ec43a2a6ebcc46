/*
 * Native mapToScreen and screenToMap convert between GeoPoint and ScreenPoint in either direction.
 */
package ru.alneria.sdk.map;

import ru.alneria.sdk.NativeObject;
import ru.alneria.sdk.coordinates.GeoPoint;

public final class Projection extends NativeObject {
    public native ScreenPoint mapToScreen(GeoPoint geoPoint);
    public native GeoPoint screenToMap(ScreenPoint screenPoint);

    public Projection(long nativePtr) {
        super(nativePtr);
    }
}
