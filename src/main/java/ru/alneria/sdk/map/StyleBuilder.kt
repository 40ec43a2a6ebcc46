package ru.alneria.sdk.map

import ru.alneria.sdk.Context
import ru.alneria.sdk.File
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject

/**
 * Creates a cartographic style for [Map].
 *
 * Style loading methods are asynchronous and return a [Future].
 *
 * @property context Runtime context.
 */
class StyleBuilder internal constructor(handle: Long) : NativeObject(handle) {
    /**
     * Passes a zero handle to the primary constructor. _constructor then sets up the native
     * builder for the given context.
     */
    internal constructor(context: Context) : this(0) {
        _constructor(context)
    }

    /**
     * Loads the style from the archive.
     *
     * @param file The archive file.
     *
     * @return Cartographic style or corresponding error.
     */
    external fun loadStyle(file: File): Future<Style>

    /**
     * Sets the style attribute.
     *
     * @param attribute Attribute name.
     * @param value Attribute value.
     */
    external fun setStyleAttribute(attribute: String, value: AttributeValue): StyleBuilder

    /**
     * This is asynchronous like loadStyle: the default style arrives through the returned Future,
     * not directly.
     */
    external fun getDefaultStyle(): Future<Style>

    private external fun _constructor(context: Context)
}
