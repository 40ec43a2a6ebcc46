/*
 * Native-backed clock that reports the current TimePoint through getNow; FollowController.setClock
 * accepts an instance of it.
 */
package ru.alneria.sdk.map;

import ru.alneria.sdk.NativeObject;
import ru.alneria.sdk.TimePoint;

public final class FollowControllerClock extends NativeObject {
    private native TimePoint _now();

    public final TimePoint getNow() {
        return _now();
    }

    public FollowControllerClock(long nativePtr) {
        super(nativePtr);
    }
}
