package ru.alneria.sdk.geometry

import ru.alneria.sdk.coordinates.GeoPoint

class PolygonGeometry (ptr: Long) : Geometry(ptr) {
    public val contours: List<List<GeoPoint>>
    get() = run {
        // Fetched from native code on each read, as one list per contour.
        val result = _contours()
        result
    }

    private external fun _constructor(contours: List<List<GeoPoint>>)
    private external fun _contours(): List<List<GeoPoint>>

    // The native object is created by _constructor after the empty pointer is set.
    public constructor(contours: List<List<GeoPoint>>): this(0L) {
        _constructor(contours)
    }
}
