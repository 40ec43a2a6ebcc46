package ru.alneria.sdk.directory;

import java.util.List;

import ru.alneria.sdk.Future;
import ru.alneria.sdk.NativeObject;
import ru.alneria.sdk.geometry.Geometry;

/**
 * Результат поискового запроса
 */
public final class SearchResult extends NativeObject {
    public SearchResult(long pointer) {
        super(pointer);
    }

    /**
     * All getters call native accessors each time; nothing is cached in Java.
     */
    private final native boolean _autoUseFirstResult();

    private final native Page _firstPage();

    /**
     * Marker data arrives as a Future, unlike the first page, which is returned directly.
     */
    private final native Future<List<ItemMarkerInfo>> _itemMarkerInfos();

    private final native Geometry _representativeArea();

    /**
     * true - если нужно автоматически открыть первый результат поиска
     */
    public final boolean getAutoUseFirstResult() {
        return this._autoUseFirstResult();
    }

    /**
     * Первая страница результатов
     */
    public final Page getFirstPage() {
        return this._firstPage();
    }

    /**
     * Данные для отображения маркеров на карте.
     */
    public final Future<List<ItemMarkerInfo>> getItemMarkerInfos() {
        return this._itemMarkerInfos();
    }

    /**
     * Область, в которой расположены вернувшиеся в качестве результата элементы.
     */
    public final Geometry getRepresentativeArea() {
        return this._representativeArea();
    }

    /**
     * Развернутые данные для отображения маркеров на карте.
     * @param markerIds список идентификаторов, для которых требуются данные.
     * @return Список данных для указанных маркеров.
     */
    public final native List<Future<List<UIMarkerInfo>>> markerTitles(List<DirectoryObjectId> markerIds);
}
