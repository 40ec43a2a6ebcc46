/*
 * Map marker whose properties all live in native code. Each getter calls a private external reader
 * and each setter an external writer, so nothing is cached in Kotlin and a read always reflects
 * the current native state. The public constructor first passes handle 0 and then hands the
 * MarkerOptions to the native `_constructor`. The internal constructor wraps a handle that already
 * exists.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.geometry.GeoPointWithElevation

/** Объект, обозначающий точку на карте.*/
class Marker : SimpleMapObject {

	internal constructor(handle: Long) : super(handle)

	/** Конструктор объекта.
	 * @param options - опции маркера.
	 */
	constructor(
		options: MarkerOptions
	) : this(0L) {
		// Runs after `this(0L)`, so the native marker is attached only inside this constructor
		// body.
		_constructor(
			options
		)
	}

	private external fun _constructor(
        options: MarkerOptions
	)

    private external fun _position(
	): GeoPointWithElevation

	/** Позиция маркера на карте.*/
	var position: GeoPointWithElevation
		get() = _position()
		set(value) {
			// Passes the value straight to native code; a later read returns whatever the native
			// side holds.
			_setPosition(value)
		}
	private external fun _setPosition(value: GeoPointWithElevation)

    private external fun _icon(
	): Image?

	/** Иконка маркера.*/
	var icon: Image?
		get() = _icon()
		set(value) {
			// The type allows null here, and null is passed through unchanged.
			_setIcon(value)
		}
	private external fun _setIcon(value: Image?)

    private external fun _text(
	): String

	/** Текст маркера.*/
	var text: String
		get() = _text()
		set(value) {
			_setText(value)
		}
	private external fun _setText(value: String)

    private external fun _textStyle(
	): TextStyle

	/** Стиль шрифта текста маркера.*/
	var textStyle: TextStyle
		get() = _textStyle()
		set(value) {
			_setTextStyle(value)
		}
	private external fun _setTextStyle(value: TextStyle)

    private external fun _animatedAppearance(
	): Boolean

	/** Значение true включает анимацию появления маркера на карте.*/
	var animatedAppearance: Boolean
		get() = _animatedAppearance()
		set(value) {
			_setAnimatedAppearance(value)
		}
	private external fun _setAnimatedAppearance(value: Boolean)

    private external fun _iconOpacity(
	): Opacity

	/** Прозрачность иконки маркера.*/
	var iconOpacity: Opacity
		get() = _iconOpacity()
		set(value) {
			_setIconOpacity(value)
		}
	private external fun _setIconOpacity(value: Opacity)

    private external fun _iconMapDirection(
	): MapDirection?

	/** Способ ориентирования иконки относительно карты.*/
	var iconMapDirection: MapDirection?
		get() = _iconMapDirection()
		set(value) {
			// Nullable like `icon`; null is forwarded to native code as is.
			_setIconMapDirection(value)
		}
	private external fun _setIconMapDirection(value: MapDirection?)

    private external fun _anchor(
	): Anchor

	/**
	 * Anchor of the marker, read and written natively like the other properties.
	 */
	var anchor: Anchor
		get() = _anchor()
		set(value) {
			_setAnchor(value)
		}
	private external fun _setAnchor(value: Anchor)

    private external fun _iconWidth(
	): LogicalPixel

	/** Ширина иконки в логических пикселях.*/
	var iconWidth: LogicalPixel
		get() = _iconWidth()
		set(value) {
			// The value is in logical pixels, as the LogicalPixel type requires.
			_setIconWidth(value)
		}
	private external fun _setIconWidth(value: LogicalPixel)

    private external fun _isDraggable(
	): Boolean

	/** Возможность перетаскивания маркера.*/
	var isDraggable: Boolean
		get() = _isDraggable()
		set(value) {
			// The Kotlin name is `isDraggable`, but the native writer is `_setDraggable`.
			_setDraggable(value)
		}
	private external fun _setDraggable(value: Boolean)

}
