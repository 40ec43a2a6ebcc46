/*
 * Java face of a native geometry handle. Each getter forwards to a private native accessor for the
 * kind, min point or max point, and hasIntersection tests two handles against each other on the
 * native side.
 */
package ru.alneria.sdk.geometry;

import ru.alneria.sdk.NativeObject;
import ru.alneria.sdk.coordinates.GeoPoint;

public class Geometry extends NativeObject {
    private native GeometryKind _kind();
    private native GeoPoint _minPoint();
    private native GeoPoint _maxPoint();
    public final native boolean hasIntersection(Geometry other);

    public final GeometryKind getKind() {
        return _kind();
    }
    public final GeoPoint getMinPoint() {
        return _minPoint();
    }
    public final GeoPoint getMaxPoint() {
        return _maxPoint();
    }

    public Geometry(long nativePtr) {
        super(nativePtr);
    }
}
