/*
 * Rotate-to-north event that wraps a pointer, or is built from 0 and then the native _constructor.
 */
package ru.alneria.sdk.map;

public final class RotateMapToNorthEvent extends Event {
    private native void _constructor();

    public RotateMapToNorthEvent() {
        super(0);
        this._constructor();
    }

    public RotateMapToNorthEvent(long nativePtr) {
        super(nativePtr);
    }
}
