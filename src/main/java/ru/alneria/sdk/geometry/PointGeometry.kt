package ru.alneria.sdk.geometry

import ru.alneria.sdk.coordinates.GeoPoint

class PointGeometry (ptr: Long) : Geometry(ptr) {
    public val point: PointGeometryData
    get() = run {
        // Read from native code on every access; either variant of PointGeometryData may come
        // back.
        val result = _point()
        result
    }

    private external fun _constructor(point: GeoPoint)
    private external fun _constructor(point: GeoPointWithElevation)
    private external fun _point(): PointGeometryData

    // The native object is created by _constructor after the empty pointer is set.
    public constructor(point: GeoPoint): this(0L) {
        _constructor(point)
    }
    /**
     * Same pattern as above, with the overload chosen by argument type.
     */
    public constructor(point: GeoPointWithElevation): this(0L) {
        _constructor(point)
    }
}
