/*
 * Event subclass that adds a Duration timestamp, read from the native side on each call.
 */
package ru.alneria.sdk.map;

import ru.alneria.sdk.Duration;

public class InputEvent extends Event {
    private native Duration _timestamp();

    public final Duration getTimestamp() {
        return _timestamp();
    }

    public InputEvent(long nativePtr) {
        super(nativePtr);
    }
}
