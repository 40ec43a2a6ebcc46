/*
 * Opaque native handle with only a pointer constructor on the Java side.
 */
package ru.alneria.sdk.map;

import ru.alneria.sdk.NativeObject;

public final class MyLocationController extends NativeObject {

    public MyLocationController(long nativePtr) {
        super(nativePtr);
    }
}
