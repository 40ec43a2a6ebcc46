/*
 * Wraps a native pointer, and getStyleAttributes hands back whatever a private native call
 * returns.
 */
package ru.alneria.sdk.map;

import ru.alneria.sdk.NativeObject;

public final class Style extends NativeObject {
    public Style(long p0) {
        super(p0);
    }

    public final Attributes getStyleAttributes() {
        return _styleAttributes();
    }

    private final native Attributes _styleAttributes();
}
