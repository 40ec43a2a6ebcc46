/*
 * Native-backed indoor building that exposes its id, its level names, its default and active level
 * indices, and a channel carrying the active index. The active index is read and written through
 * native accessors, and the public setter only forwards the value it is given.
 */
package ru.alneria.sdk.map;

import java.util.List;

import ru.alneria.sdk.NativeObject;
import ru.alneria.sdk.StatefulChannel;

public final class IndoorBuilding extends NativeObject {
    /**
     * Indices are primitive long here but boxed as Long in the channel below.
     */
    private native long _activeLevelIndex();
    private native StatefulChannel<Long> _activeLevelIndexChannel();
    private native long _defaultLevelIndex();
    private native IndoorBuildingId _id();
    private native List<String> _levelNames();
    private native void _setActiveLevelIndex(long activeLevelIndex);

    public final long getActiveLevelIndex() {
        return _activeLevelIndex();
    }
    public final StatefulChannel<Long> getActiveLevelIndexChannel() {
        return _activeLevelIndexChannel();
    }
    public final long getDefaultLevelIndex() {
        return _defaultLevelIndex();
    }
    public final IndoorBuildingId getId() {
        return _id();
    }
    public final List<String> getLevelNames() {
        return _levelNames();
    }
    /**
     * Forwards the value to the native setter; reads through getActiveLevelIndex go to the native
     * side again.
     */
    public final void setActiveLevelIndex(long value) {
        _setActiveLevelIndex(value);
    }

    public IndoorBuilding(long nativePtr) {
        super(nativePtr);
    }
}
