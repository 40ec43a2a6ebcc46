package ru.alneria.sdk.geometry

import ru.alneria.sdk.coordinates.GeoPoint

class PolylineGeometry (ptr: Long) : Geometry(ptr) {
    public val points: List<GeoPoint>
    get() = run {
        // Fetched from native code on each read; nothing is cached here.
        val result = _points()
        result
    }

    private external fun _constructor(points: List<GeoPoint>)
    private external fun _points(): List<GeoPoint>

    // The native object is created by _constructor after the empty pointer is set.
    public constructor(points: List<GeoPoint>): this(0L) {
        _constructor(points)
    }
}
