package ru.alneria.sdk.map

import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.geometry.Geometry

/**
 * Объект карты.
 *
 * Имеет единую или мульти геометрию, которая определяет на карте место, площадь объекта и время его жизни.
 * Используется для:
 * - размещения на карте
 * - установки подсказок
 * - выделения области на карте
 */
class GeometryMapObject internal constructor(handle: Long) : MapObject(handle) {
    /**
     * Every property below wraps a native call. Each get or set goes to native code, with no
     * Kotlin-side cache.
     */
    private external fun _objectAttributes(): Attributes

    /**
     * Draggable, visible and geometry each pair a getter and a setter with a StatefulChannel of
     * the same value type.
     */
    private external fun _isDraggable(): Boolean
    private external fun _setDraggable(value: Boolean)

    private external fun _isVisible(): Boolean
    private external fun _setVisible(value: Boolean)

    /**
     * The setter takes a whole Geometry; no partial edit of the current geometry is offered.
     */
    private external fun _geometry(): Geometry
    private external fun _setGeometry(value: Geometry)

    /**
     * Channels exist only for the three mutable properties. objectAttributes is read-only and has
     * none.
     */
    private external fun _geometryChannel(): StatefulChannel<Geometry>
    private external fun _isVisibleChannel(): StatefulChannel<Boolean>
    private external fun _isDraggableChannel(): StatefulChannel<Boolean>

    /**
     * Возвращает набор атрибутов объекта на карте.
     */
    val objectAttributes: Attributes get() = _objectAttributes()

    /**
     * Признак возможности перемещения объекта на карте.
     */
    var isDraggable: Boolean
        get() = _isDraggable()
        set(value) = _setDraggable(value)

    /**
     * Канал обновления флага перемещения объекта на карте.
     * @see [isDraggable]
     */
    val isDraggableChannel: StatefulChannel<Boolean> get() = _isDraggableChannel()

    /**
     * Признак видимости объекта на карте.
     */
    var isVisible: Boolean
        get() = _isVisible()
        set(value) = _setVisible(value)

    /**
     * Канал обновления флага видимости объекта на карте.
     * @see [isVisible]
     */
    val isVisibleChannel: StatefulChannel<Boolean> get() = _isVisibleChannel()

    /**
     * Геометрия объекта.
     */
    var geometry: Geometry
        get() = _geometry()
        set(value) = _setGeometry(value)

    /**
     * Канал обновления геометрии объекта на карте.
     * @see [geometry]
     */
    val geometryChannel: StatefulChannel<Geometry> get() = _geometryChannel()
}
