/*
 * Opaque search query with no members of its own beyond a constructor that hands the pointer to
 * NativeObject.
 */
package ru.alneria.sdk.directory;

import ru.alneria.sdk.NativeObject;

/**
 * Поисковый запрос.
 */
public final class SearchQuery extends NativeObject {
    public SearchQuery(long pointer) {
        super(pointer);
    }
}
