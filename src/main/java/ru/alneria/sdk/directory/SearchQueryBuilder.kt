package ru.alneria.sdk.directory

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.coordinates.GeoRect

/**
 * Билдер для сборки поисковых запросов.
 */
class SearchQueryBuilder internal constructor(nativeHandle: Long) : NativeObject(nativeHandle) {
    /**
     * Возвращает объект запроса из билдера.
     */
    external fun build(): SearchQuery

    /**
     * Устанавливает тип искомого объекта.
     */
    external fun setAllowedResultTypes(types: List<ObjectType>): SearchQueryBuilder

    /**
     * Устанавливает прямоугольную область интереса.
     */
    external fun setAreaOfInterest(area: GeoRect): SearchQueryBuilder

    /**
     * Устанавливает количество объектов, возвращаемых в одной поисковой выдаче.
     */
    external fun setPageSize(size: Int): SearchQueryBuilder

    /**
     * Устанавливает список точек для пространственных ограничений.
     */
    external fun setSpatialRestriction(points: List<GeoPoint>): SearchQueryBuilder

    companion object {
        /**
         * Возвращает исходный билдер для базового запроса.
         *
         * @param text - базовый запрос, содержащий ключевые слова для поиска
         * объекта.
         */
        @JvmStatic external fun fromQueryText(text: String): SearchQueryBuilder

        /**
         * Возвращает исходный билдер для существующего запроса
         */
        @JvmStatic external fun fromQuery(query: SearchQuery): SearchQueryBuilder
    }
}
