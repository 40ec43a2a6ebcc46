package ru.alneria.sdk.directory;

import ru.alneria.sdk.NativeObject;

/**
 * Поисковый запрос для получения подсказок.
 */
public final class SuggestQuery extends NativeObject {
    /**
     * Has no accessors here; its state lives behind the native pointer.
     */
    public SuggestQuery(long pointer) {
        super(pointer);
    }
}
