/*
 * Holder backed by native code whose single getter reads the query text through a private native
 * method on each call.
 */
package ru.alneria.sdk.directory;

import ru.alneria.sdk.NativeObject;

public final class IncompleteTextHandler extends NativeObject {
    public IncompleteTextHandler(long pointer) {
        super(pointer);
    }

    private final native String _queryText();

    public final String getQueryText() {
        return this._queryText();
    }
}
