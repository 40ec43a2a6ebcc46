package ru.alneria.sdk.map

import kotlin.collections.Map
import ru.alneria.sdk.Context
import ru.alneria.sdk.NativeObject

/**
 * Строитель объекта [GeometryMapObjectSource], набора [GeometryMapObject].
 */
class GeometryMapObjectSourceBuilder internal constructor(handle: Long) : NativeObject(handle) {
    /**
     * The builder is created in two steps: a zero handle, then native setup with the context.
     */
    private external fun _constructor(context: Context)

    /**
     * Создаёт строитель [GeometryMapObjectSourceBuilder] со ссылкой на контекст
     * [context].
     *
     * @param context контекст приложения.
     */
    constructor(context: Context) : this(0) {
        // Every add and set method returns a builder, so calls can be chained before createSource
        // produces the GeometryMapObjectSource.
        _constructor(context)
    }

    /**
     * Добавляет объект [GeometryMapObject] в создаваемый источник.
     *
     * @param obj объект карты.
     * @return строитель [GeometryMapObjectSourceBuilder].
     */
    external fun addObject(obj: GeometryMapObject): GeometryMapObjectSourceBuilder

    /**
     * Добавляет список объектов [GeometryMapObject] в создаваемый источник.
     *
     * @param objects список объектов карты.
     * @return строитель [GeometryMapObjectSourceBuilder].
     */
    external fun addObjects(objects: List<GeometryMapObject>): GeometryMapObjectSourceBuilder

    /**
     * Устанавливает значение атрибута.
     *
     * @param name наименование атрибута.
     * @param value значение атрибута.
     * @return строитель [GeometryMapObjectSourceBuilder].
     */
    external fun setSourceAttribute(name: String, value: AttributeValue): GeometryMapObjectSourceBuilder

    /**
     * Устанавливает список атрибутов.
     *
     * @param attributes список атрибутов.
     * @return строитель [GeometryMapObjectSourceBuilder].
     */
    external fun setSourceAttributes(attributes: Map<String, AttributeValue>): GeometryMapObjectSourceBuilder

    /**
     * Генерирует [GeometryMapObjectSource].
     *
     * @return источник объектов [GeometryMapObjectSource].
     */
    external fun createSource(): GeometryMapObjectSource
}
