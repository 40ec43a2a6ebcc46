/*
 * Event built either from an existing pointer, or from 0 followed by the native _constructor call.
 */
package ru.alneria.sdk.map;

public final class DirectMapControlBeginEvent extends Event {
    private native void _constructor();

    public DirectMapControlBeginEvent() {
        super(0);
        this._constructor();
    }

    public DirectMapControlBeginEvent(long nativePtr) {
        super(nativePtr);
    }
}
