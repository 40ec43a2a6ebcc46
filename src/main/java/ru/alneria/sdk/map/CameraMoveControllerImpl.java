/*
 * Package-private CameraMoveController backed by native code. Both the animation time and the
 * camera position at a given Duration come from native calls.
 */
package ru.alneria.sdk.map;

import ru.alneria.sdk.Duration;
import ru.alneria.sdk.NativeObject;

final class CameraMoveControllerImpl extends NativeObject implements CameraMoveController {
    public native Duration animationTime();
    public native CameraPosition position(Duration time);
    public CameraMoveControllerImpl(long nativePtr) {
        super(nativePtr);
    }
}
