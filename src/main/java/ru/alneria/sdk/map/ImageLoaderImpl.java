/*
 * Package-private ImageLoader whose load call is answered natively with ImageData.
 */
package ru.alneria.sdk.map;

import ru.alneria.sdk.NativeObject;

final class ImageLoaderImpl extends NativeObject implements ImageLoader {
    public native ImageData load();
    public ImageLoaderImpl(long nativePtr) {
        super(nativePtr);
    }
}
