package ru.alneria.sdk.directory;

import java.util.List;

import ru.alneria.sdk.Future;
import ru.alneria.sdk.NativeObject;

/**
 * Страница (фрагмента) списка результатов
 */
public final class Page extends NativeObject {
    public Page(long pointer) {
        super(pointer);
    }

    /**
     * Items are read natively on every getItems call; neighbouring pages come back as Futures, so
     * they arrive asynchronously.
     */
    private final native List<DirectoryObject> _items();

    /**
     * Фетчит следующую страницу результатов
     * @return Следующая страница результатов
     */
    public final native Future<Page> fetchNextPage();

    /**
     * Фетчит предыдущую страницу результатов
     * @return Предыдущая страница результатов
     */
    public final native Future<Page> fetchPrevPage();

    /**
     * Список данных на странице.
     */
    public final List<DirectoryObject> getItems() {
        return this._items();
    }
}
