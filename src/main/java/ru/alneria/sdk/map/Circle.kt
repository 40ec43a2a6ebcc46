/*
 * Represents a circle map object whose properties are held by a native object. It is either
 * wrapped from an existing handle or created from CircleOptions. Each getter and setter calls a
 * private native function, so every read or write goes to the native object. The radius is a
 * geographic length in meters, while the stroke width is given in logical screen pixels.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.coordinates.GeoPoint

class Circle(handle: Long) : SimpleMapObject(handle) {
    /**
     * First calls the primary constructor with a zero handle, then calls the native _constructor
     * with the options.
     */
    constructor(options: CircleOptions) : this(0L) {
        _constructor(options)
    }

    var color: Color
        get() = _color()
        set(value) = _setColor(value)

    var position: GeoPoint
        get() = _position()
        set(value) = _setPosition(value)

    var radius: Meter
        get() = _radius()
        set(value) = _setRadius(value)

    var strokeColor: Color
        get() = _strokeColor()
        set(value) = _setStrokeColor(value)

    /**
     * The width is in LogicalPixel, a screen unit, so the stroke looks the same thickness at any
     * zoom, unlike the radius in meters.
     */
    var strokeWidth: LogicalPixel
        get() = _strokeWidth()
        set(value) = _setStrokeWidth(value)

    private external fun _constructor(options: CircleOptions)

    private external fun _color(): Color

    private external fun _position(): GeoPoint

    private external fun _radius(): Meter

    private external fun _setColor(color: Color)

    private external fun _setPosition(position: GeoPoint)

    private external fun _setRadius(radius: Meter)

    private external fun _setStrokeColor(strokeColor: Color)

    private external fun _setStrokeWidth(strokeWidth: LogicalPixel)

    private external fun _strokeColor(): Color

    private external fun _strokeWidth(): LogicalPixel
}
