/*
 * Suggestion payload that wraps one DirectoryObject, which getItem fetches from native code
 * through a private native method on each call.
 */
package ru.alneria.sdk.directory;

import ru.alneria.sdk.NativeObject;

/**
 * Полезная нагрузка подсказки, содержащая объект каталога.
 */
public final class SuggestObjectHandler extends NativeObject {
    public SuggestObjectHandler(long pointer) {
        super(pointer);
    }

    private final native DirectoryObject _item();

    /**
     * Объект каталога.
     */
    public final DirectoryObject getItem() {
        return this._item();
    }
}
