/*
 * Read-only view of a native cluster map object. Its getters forward to native accessors for the
 * geometry object, the member count, the member list and the position.
 */
package ru.alneria.sdk.map;

import java.util.List;

import ru.alneria.sdk.geometry.GeoPointWithElevation;

public final class ClusterObject extends MapObject {
    private native GeometryMapObject _geometryObject();
    private native int _objectCount();
    private native List<GeometryMapObject> _objects();
    private native GeoPointWithElevation _position();

    public final GeometryMapObject getGeometryObject() {
        return _geometryObject();
    }
    public final int getObjectCount() {
        return _objectCount();
    }
    /**
     * The list comes from a fresh native call on every invocation, and getObjectCount is a
     * separate native call too.
     */
    public final List<GeometryMapObject> getObjects() {
        return _objects();
    }
    public final GeoPointWithElevation getPosition() {
        return _position();
    }

    public ClusterObject(long nativePtr) {
        super(nativePtr);
    }
}
