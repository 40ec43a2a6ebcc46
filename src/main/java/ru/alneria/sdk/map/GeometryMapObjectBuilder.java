/*
 * Fluent builder for geometry map objects. Each setter is native and returns a
 * GeometryMapObjectBuilder so calls can be chained, and createObject yields the resulting
 * GeometryMapObject.
 */
package ru.alneria.sdk.map;

import ru.alneria.sdk.NativeObject;
import ru.alneria.sdk.geometry.Geometry;

public final class GeometryMapObjectBuilder extends NativeObject {
    private native void _constructor();
    public native GeometryMapObject createObject();
    public native GeometryMapObjectBuilder setDraggable(boolean value);
    public native GeometryMapObjectBuilder setGeometry(Geometry value);
    public native GeometryMapObjectBuilder setObjectAttribute(String name, AttributeValue value);
    public native GeometryMapObjectBuilder setObjectAttributes(java.util.Map<String, AttributeValue> values);
    public native GeometryMapObjectBuilder setUserData(Object value);
    public native GeometryMapObjectBuilder setVisible(boolean value);

    /**
     * Passes 0 to the base class first and only then calls native _constructor, because Java
     * requires the super call to run before anything else.
     */
    public GeometryMapObjectBuilder() {
        super(0);
        this._constructor();
    }
    public GeometryMapObjectBuilder(long nativePtr) {
        super(nativePtr);
    }
}
