/*
 * Relays heading readings and sensor availability changes to native code, passing the stored
 * native id with each call.
 */
package ru.alneria.sdk.positioning;

import ru.alneria.sdk.NativeProxy;

public final class MagneticChangeListener extends NativeProxy {
    private final long nativeId;

    public MagneticChangeListener(long nativeId) {
        super(nativeId);
        // Stored here because both native send methods take the id as an explicit argument.
        this.nativeId = nativeId;
    }

    private final native void sendAvailability(long nativeId, boolean available);

    private final native void sendHeading(long nativeId, float heading, int accuracy, long time);

    public final void onAvailabilityChanged(boolean available) {
        sendAvailability(nativeId, available);
    }

    public final void onValueChanged(float heading, int accuracy, long time) {
        sendHeading(nativeId, heading, accuracy, time);
    }
}
