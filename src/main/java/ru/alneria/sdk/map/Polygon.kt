/*
 * Represents a polygon map object whose state lives on the native side. Every property getter and
 * setter is a direct call to a private external function, so no value is cached in Kotlin. The
 * PolygonOptions constructor passes 0 as the handle and then lets the native _constructor build
 * the object, while the handle constructor wraps an existing one.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Многоугольник на карте.
 */
class Polygon : SimpleMapObject {

    /**
     * Wraps an existing native handle without calling _constructor.
     */
    constructor(handle: Long) : super(handle)

    constructor(options: PolygonOptions) : this(0) {
        _constructor(options)
    }

    /**
     * Цвет заливки многоугольника.
     */
    var color: Color
        get() = _color()
        set(value) = _setColor(value)

    /**
     * Контуры многоугольника.
     */
    var contours: List<List<GeoPoint>>
        get() = _contours()
        set(value) = _setContours(value)

    /**
     * Цвет обводки контуров многоугольника.
     */
    var strokeColor: Color
        get() = _strokeColor()
        set(value) = _setStrokeColor(value)

    /**
     * Ширина обводки контуров многоугольника в логических пикселях.
     */
    var strokeWidth: LogicalPixel
        get() = _strokeWidth()
        set(value) = _setStrokeWidth(value)

    private external fun _color(): Color

    private external fun _constructor(options: PolygonOptions)

    private external fun _contours(): List<List<GeoPoint>>

    private external fun _setColor(color: Color)

    private external fun _setContours(contours: List<List<GeoPoint>>)

    private external fun _setStrokeColor(color: Color)

    private external fun _setStrokeWidth(width: LogicalPixel)

    private external fun _strokeColor(): Color

    private external fun _strokeWidth(): LogicalPixel
}
