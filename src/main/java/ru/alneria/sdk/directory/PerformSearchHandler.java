/*
 * Holder backed by native code that exposes one SearchQuery, fetched through a private native
 * method each time getSearchQuery is called.
 */
package ru.alneria.sdk.directory;

import ru.alneria.sdk.NativeObject;

public final class PerformSearchHandler extends NativeObject {
    public PerformSearchHandler(long pointer) {
        super(pointer);
    }

    private final native SearchQuery _searchQuery();

    public final SearchQuery getSearchQuery() {
        return this._searchQuery();
    }
}
