package ru.alneria.sdk.geometry

class ComplexGeometry (ptr: Long) : Geometry(ptr) {
    public val elements: List<Geometry>
    get() = run {
        // Each read calls into native code; nothing is cached on the Kotlin side.
        val result = _elements()
        result
    }

    private external fun _constructor(geometries: List<Geometry>)
    private external fun _elements(): List<Geometry>

    // The native object is created by _constructor after the empty pointer is set.
    public constructor(geometries: List<Geometry>): this(0L) {
        _constructor(geometries)
    }
}
