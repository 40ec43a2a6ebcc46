/*
 * Native-backed holder of coordinates, satellite and magnetic bearings, tilt, zoom and accuracy,
 * along with the set of values available and the next timestamp. Each getter forwards to a private
 * native accessor and caches nothing, so every read reaches the native side. The state is driven
 * by four native calls: requestValues takes a set of FollowValue, setClock installs a
 * FollowControllerClock, setThresholds takes a coordinate threshold and a bearing threshold, and
 * updateValues takes no arguments.
 */
package ru.alneria.sdk.map;

import java.util.EnumSet;

import ru.alneria.sdk.NativeObject;
import ru.alneria.sdk.StatefulChannel;
import ru.alneria.sdk.TimePoint;
import ru.alneria.sdk.coordinates.Arcdegree;
import ru.alneria.sdk.coordinates.GeoPoint;

public class FollowController extends NativeObject {
    /**
     * Returned as a boxed Double, so callers must allow for null before unboxing.
     */
    private native Double _accuracy();
    private native EnumSet<FollowValue> _availableValues();
    private native GeoPoint _coordinates();
    private native Arcdegree _magneticBearing();
    private native TimePoint _nextTimestamp();
    /**
     * Offers the next timestamp as a StatefulChannel, alongside the single read in
     * getNextTimestamp.
     */
    private native StatefulChannel<TimePoint> _nextTimestampChannel();
    private native Arcdegree _satelliteBearing();
    private native Tilt _tilt();
    private native Zoom _zoom();
    public final native void requestValues(EnumSet<FollowValue> value);
    public final native void setClock(FollowControllerClock clock);
    /**
     * The coordinate threshold is a plain double, while the bearing threshold is an Arcdegree.
     */
    public final native void setThresholds(double coordinates, Arcdegree bearing);
    public final native void updateValues();

    public final Double getAccuracy() {
        return _accuracy();
    }
    /**
     * The set comes straight from the native accessor on each call.
     */
    public final EnumSet<FollowValue> getAvailableValues() {
        return _availableValues();
    }
    public final GeoPoint getCoordinates() {
        return _coordinates();
    }
    public final Arcdegree getMagneticBearing() {
        return _magneticBearing();
    }
    public final TimePoint getNextTimestamp() {
        return _nextTimestamp();
    }
    public final StatefulChannel<TimePoint> getNextTimestampChannel() {
        return _nextTimestampChannel();
    }
    public final Arcdegree getSatelliteBearing() {
        return _satelliteBearing();
    }
    public final Tilt getTilt() {
        return _tilt();
    }
    public final Zoom getZoom() {
        return _zoom();
    }

    public FollowController(long nativePtr) {
        super(nativePtr);
    }
}
