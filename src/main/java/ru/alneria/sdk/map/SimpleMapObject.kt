package ru.alneria.sdk.map

/**
 * An object that can be placed on the map as an individual object.
 */
open class SimpleMapObject internal constructor(handle: Long) : MapObject(handle) {

    /**
     * Object drawing order.
     * Objects with the greatest zIndex value are displayed on top of the other objects.
     */
    var zIndex: ZIndex
        get() = _zIndex()
        set(value) = _setZIndex(value)

    /**
     * Show or hide the object.
     */
    var isVisible: Boolean
        get() = _isVisible()
        set(value) = _setVisible(value)

    /**
     * Native accessors behind zIndex and isVisible. Every property read or write calls into native
     * code, so no value is cached in Kotlin.
     */
    private external fun _setZIndex(value: ZIndex)
    private external fun _zIndex(): ZIndex

    private external fun _setVisible(value: Boolean)
    private external fun _isVisible(): Boolean
}
