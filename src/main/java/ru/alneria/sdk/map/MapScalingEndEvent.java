/*
 * Event that wraps a given pointer, or is built from 0 plus the native _constructor call.
 */
package ru.alneria.sdk.map;

public final class MapScalingEndEvent extends Event {
    private native void _constructor();

    public MapScalingEndEvent() {
        super(0);
        this._constructor();
    }

    public MapScalingEndEvent(long nativePtr) {
        super(nativePtr);
    }
}
