/*
 * Native-backed tracker of the focused indoor building. It can be read once through
 * getFocusedBuilding or followed through a StatefulChannel of IndoorBuilding.
 */
package ru.alneria.sdk.map;

import ru.alneria.sdk.NativeObject;
import ru.alneria.sdk.StatefulChannel;

public final class IndoorManager extends NativeObject {
    private native IndoorBuilding _focusedBuilding();
    private native StatefulChannel<IndoorBuilding> _focusedBuildingChannel();

    /**
     * Each call reaches the native side; nothing is cached in Java.
     */
    public final IndoorBuilding getFocusedBuilding() {
        return _focusedBuilding();
    }
    public final StatefulChannel<IndoorBuilding> getFocusedBuildingChannel() {
        return _focusedBuildingChannel();
    }

    public IndoorManager(long nativePtr) {
        super(nativePtr);
    }
}
