/*
 * Event that wraps a given pointer, or is built from 0 plus the native _constructor call.
 */
package ru.alneria.sdk.map;

public final class MapShiftEndEvent extends Event {
    private native void _constructor();

    public MapShiftEndEvent() {
        super(0);
        this._constructor();
    }

    public MapShiftEndEvent(long nativePtr) {
        super(nativePtr);
    }
}
