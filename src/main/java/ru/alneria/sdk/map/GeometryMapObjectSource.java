/*
 * Native-backed source holding geometry map objects. Objects are added, removed or cleared through
 * native calls, and getObjects reads the current list. clusteringObjects returns a MapObject list
 * for a given CameraPosition.
 */
package ru.alneria.sdk.map;

import java.util.List;

public final class GeometryMapObjectSource extends Source {
    private native List<GeometryMapObject> _objects();
    private native Attributes _sourceAttributes();
    public native void addObject(GeometryMapObject object);
    public native void addObjects(List<GeometryMapObject> objects);
    public native void clear();
    public native List<MapObject> clusteringObjects(CameraPosition cameraPosition);
    /**
     * Removes one list and adds another in a single native call, instead of two separate calls.
     */
    public native void removeAndAddObjects(List<GeometryMapObject> removeObjects, List<GeometryMapObject> addObjects);
    public native void removeObject(GeometryMapObject object);
    public native void removeObjects(List<GeometryMapObject> objects);

    public final List<GeometryMapObject> getObjects() {
        return _objects();
    }
    public final Attributes getSourceAttributes() {
        return _sourceAttributes();
    }

    public GeometryMapObjectSource(long nativePtr) {
        super(nativePtr);
    }
}
