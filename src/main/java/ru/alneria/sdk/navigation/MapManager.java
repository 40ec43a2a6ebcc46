/*
 * Wraps a native pointer, and addMap and removeMap pass a Map to native code.
 */
package ru.alneria.sdk.navigation;

import ru.alneria.sdk.NativeObject;
import ru.alneria.sdk.map.Map;

public final class MapManager extends NativeObject {
    public MapManager(long p0) {
        super(p0);
    }

    public final native void addMap(Map map);

    public final native void removeMap(Map map);
}
