/*
 * Backs ZoomToTiltRelation with a native pointer, and zoomToTilt turns a StyleZoom into a Tilt in
 * native code.
 */
package ru.alneria.sdk.map;

import ru.alneria.sdk.NativeObject;

final class ZoomToTiltRelationImpl extends NativeObject implements ZoomToTiltRelation {
    public ZoomToTiltRelationImpl(long ptr) {
        super(ptr);
    }

    @Override
    public native Tilt zoomToTilt(StyleZoom zoom);
}
