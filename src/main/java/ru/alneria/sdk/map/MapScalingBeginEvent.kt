/*
 * Native-backed event for the start of map scaling; public construction passes handle 0, then
 * `_constructor` stores the direction natively.
 */
package ru.alneria.sdk.map

class MapScalingBeginEvent : Event {

	internal constructor(handle: Long) : super(handle)

	constructor(
		inDirection: MapScalingDirection
	) : this(0L) {
		_constructor(
			inDirection
		)
	}

	private external fun _constructor(
        direction: MapScalingDirection
	)

    private external fun _direction(
	): MapScalingDirection


	val direction: MapScalingDirection
		get() = _direction()

}
