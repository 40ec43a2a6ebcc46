/*
 * Opaque native image handle with no Java-side members beyond its pointer constructor.
 */
package ru.alneria.sdk.map;

import ru.alneria.sdk.NativeObject;

public final class Image extends NativeObject {

    public Image(long nativePtr) {
        super(nativePtr);
    }
}
