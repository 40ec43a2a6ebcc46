/*
 * Event that either wraps a given pointer, or starts from 0 and then calls native _constructor.
 */
package ru.alneria.sdk.map;

public final class CancelEvent extends Event {
    private native void _constructor();

    public CancelEvent() {
        super(0);
        this._constructor();
    }

    public CancelEvent(long nativePtr) {
        super(nativePtr);
    }
}
