/*
 * Wraps a native pointer, and getDuration asks a private native for the Duration. Model exposes
 * this class as its better route.
 */
package ru.alneria.sdk.navigation;

import ru.alneria.sdk.Duration;
import ru.alneria.sdk.NativeObject;

public final class TrafficRouteDuration extends NativeObject {
    public TrafficRouteDuration(long p0) {
        super(p0);
    }

    public final Duration getDuration() {
        return _duration();
    }

    private final native Duration _duration();
}
