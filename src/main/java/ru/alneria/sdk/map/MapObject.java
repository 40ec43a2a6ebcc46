/*
 * Base for map objects. Its one feature is arbitrary user data, which is set and read through a
 * pair of native calls.
 */
package ru.alneria.sdk.map;

import ru.alneria.sdk.NativeObject;

public class MapObject extends NativeObject {
    private native void _setUserData(Object value);
    private native Object _userData();

    public final Object getUserData() {
        return _userData();
    }
    public final void setUserData(Object value) {
        _setUserData(value);
    }

    public MapObject(long nativePtr) {
        super(nativePtr);
    }
}
