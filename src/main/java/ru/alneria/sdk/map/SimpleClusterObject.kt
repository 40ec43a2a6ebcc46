/*
 * A cluster marker on the map backed by a native object. Appearance settings such as anchor, icon,
 * text, text style and z-order are read and written through private external calls, while the
 * count, member objects and position are read-only. Its only constructor takes a pointer, so each
 * cluster comes from an existing native handle.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.geometry.GeoPointWithElevation

public class SimpleClusterObject : MapObject {
    public constructor(ptr: Long) : super(ptr)

    public var anchor: Anchor
        get() = this._anchor()
        set(anchor) = this._setAnchor(anchor)

    public var animatedAppearance: Boolean
        get() = this._animatedAppearance()
        set(animatedAppearance) = this._setAnimatedAppearance(animatedAppearance)

    /**
     * The icon can only be set: there is no getter, so a caller that needs the current image must
     * keep its own reference.
     */
    public external fun setIcon(image: Image)

    /**
     * Nullable in both directions, and null is passed straight through to _setIconMapDirection.
     */
    public var iconMapDirection: MapDirection?
        get() = this._iconMapDirection()
        set(direction) = this._setIconMapDirection(direction)

    public var iconOpacity: Opacity
        get() = this._iconOpacity()
        set(opacity) = this._setIconOpacity(opacity)

    public var iconWidth: LogicalPixel
        get() = this._iconWidth()
        set(width) = this._setIconWidth(width)

    /**
     * objectCount and objects are separate native calls, so reading both makes two trips into
     * native code.
     */
    public val objectCount: Int
        get() = this._objectCount()

    public val objects: List<SimpleMapObject>
        get() = this._objects()

    /**
     * Read-only: there is no setter, so the position can only come from the native side.
     */
    public val position: GeoPointWithElevation
        get() = this._position()

    public var text: String
        get() =  this._text()
        set(text) = this._setText(text)

    public var textStyle: TextStyle
        get() = this._textStyle()
        set(textStyle) = this._setTextStyle(textStyle)

    public var zIndex: ZIndex
        get() = this._zIndex()
        set(index) = this._setZIndex(index)

    private external fun _anchor(): Anchor

    private external fun _setAnchor(anchor: Anchor)

    private external fun _animatedAppearance(): Boolean

    private external fun _setAnimatedAppearance(animatedAppearance: Boolean)

    private external fun _iconMapDirection(): MapDirection?

    private external fun _setIconMapDirection(direction: MapDirection?)

    private external fun _iconOpacity(): Opacity

    private external fun _setIconOpacity(opacity: Opacity)

    private external fun _iconWidth(): LogicalPixel

    private external fun _setIconWidth(width: LogicalPixel)

    private external fun _objectCount(): Int

    private external fun _objects(): List<SimpleMapObject>

    private external fun _position(): GeoPointWithElevation

    private external fun _text(): String

    private external fun _setText(text: String)

    private external fun _textStyle(): TextStyle

    private external fun _setTextStyle(textStyle: TextStyle)

    private external fun _zIndex(): ZIndex

    private external fun _setZIndex(index: ZIndex)
}
