/*
 * Result of a suggestion request: getSuggests returns the list of Suggest entries read from native
 * code on each call, and each Suggest carries its own title, subtitle, type and handler.
 */
package ru.alneria.sdk.directory;

import java.util.List;

import ru.alneria.sdk.NativeObject;

/**
 * Результат запроса подсказок.
 */
public final class SuggestResult extends NativeObject {
    public SuggestResult(long pointer) {
        super(pointer);
    }

    private final native List<Suggest> _suggests();

    /**
     * Список подсказок.
     */
    public final List<Suggest> getSuggests() {
        return this._suggests();
    }
}
