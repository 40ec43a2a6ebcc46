/*
 * Native-backed event for the start of a map shift; public construction passes handle 0, then
 * `_constructor` stores the direction natively.
 */
package ru.alneria.sdk.map

class MapShiftBeginEvent : Event {

	internal constructor(handle: Long) : super(handle)

	constructor(
		inDirection: MapShiftDirection
	) : this(0L) {
		_constructor(
			inDirection
		)
	}

	private external fun _constructor(
        direction: MapShiftDirection
	)

    private external fun _direction(
	): MapShiftDirection


	val direction: MapShiftDirection
		get() = _direction()

}
