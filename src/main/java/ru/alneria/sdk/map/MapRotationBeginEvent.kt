/*
 * Native-backed event for the start of a map rotation; public construction passes handle 0, then
 * `_constructor` stores the direction natively.
 */
package ru.alneria.sdk.map

class MapRotationBeginEvent : Event {

	internal constructor(handle: Long) : super(handle)

	constructor(
		inDirection: MapRotationDirection
	) : this(0L) {
		_constructor(
			inDirection
		)
	}

	private external fun _constructor(
        direction: MapRotationDirection
	)

    private external fun _direction(
	): MapRotationDirection


	val direction: MapRotationDirection
		get() = _direction()

}
