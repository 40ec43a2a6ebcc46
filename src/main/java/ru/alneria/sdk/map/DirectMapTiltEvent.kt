package ru.alneria.sdk.map

import ru.alneria.sdk.Duration

/**
 * Событие в прямой обработке событий, сообщающее об изменении наклона карты.
 *
 * @see [TiltRecognizer]
 */
class DirectMapTiltEvent internal constructor(handle: Long) : InputEvent(handle) {
    private external fun _delta(): Float

    /**
     * @constructor
     *
     * @param delta Величина изменения наклона карты.
     * @param timestamp Время события.
     */
    constructor(delta: Float, timestamp: Duration) : this(0) {
        // Only a delta and a timestamp are passed; this event carries no screen point.
        _constructor(delta, timestamp)
    }

    private external fun _constructor(delta: Float, timestamp: Duration)

    /**
     * A plain Float, unlike the rotation event's delta, which is typed as Arcdegree.
     */
    val delta: Float get() = _delta()
}
