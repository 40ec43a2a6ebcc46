/*
 * Wraps native simulation settings. getSpeed and setSpeed pass the speed straight through to
 * private natives, and Java does no range check.
 */
package ru.alneria.sdk.navigation;

import ru.alneria.sdk.NativeObject;

public final class SimulationSettings extends NativeObject {
    public SimulationSettings(long p0) {
        super(p0);
    }

    public final double getSpeed() {
        return _speed();
    }

    public final void setSpeed(double p0) {
        _setSpeed(p0);
    }

    private final native double _speed();

    private final native void _setSpeed(double p0);
}
