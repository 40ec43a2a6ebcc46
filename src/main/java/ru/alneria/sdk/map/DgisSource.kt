package ru.alneria.sdk.map

import ru.alneria.sdk.Context
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.directory.DirectoryObjectId

/**
 * Источник данных карты, состоящий из набора однотипных слоёв.
 *
 * Используется для настройки карты под функциональные и визуальные требования:
 * - фиксация параметров загрузки частей карты,
 * - настройка визуального отображения,
 * - набора правил для каждого объекта карты.
 *
 * Имеет набор правил, в которых задаётся подсветка и видимость географических объектов, и логику отображения на карте текста с названием объекта.
 */
class DgisSource internal constructor(handle: Long) : Source(handle) {
    /**
     * Each read of highlightedObjects calls into native code. Nothing is cached on the Kotlin
     * side, so repeated reads may differ after setHighlighted.
     */
    private external fun _highlightedObjects(): List<DirectoryObjectId>
    /**
     * The channel is fetched through a native call on every read of highlightedObjectsChannel.
     */
    private external fun _highlightedObjectsChannel(): StatefulChannel<List<DirectoryObjectId>>

    /**
     * Выделить объекты на карте.
     *
     * Подсветка конкретных объектов на карте, найденных с помощью API справочника.
     *
     * @param objects набор выделяемых объектов.
     * @param highlighted признак выделения:
     *  - true - выделить
     *  - false - не выделять
     */
    external fun setHighlighted(objects: List<DirectoryObjectId>, highlighted: Boolean)

    val highlightedObjects: List<DirectoryObjectId> get() = _highlightedObjects()

    /** @see [highlightedObjects] */
    val highlightedObjectsChannel: StatefulChannel<List<DirectoryObjectId>> get() = _highlightedObjectsChannel()

    /**
     * Both factories are declared to return the base Source. A caller needs a DgisSource reference
     * to use setHighlighted or the highlighted objects.
     */
    companion object {
        /**
         * Создать источник данных для онлайн-отображения.
         *
         * @param context контекст приложения.
         * @return источник.
         */
        @JvmStatic
        external fun createOnlineDgisSource(context: Context): Source

        /**
         * Создать источник данных для офлайн-отображения.
         *
         * @param context контекст приложения.
         * @return источник.
         */
        @JvmStatic
        external fun createOfflineDgisSource(context: Context): Source
    }
}
