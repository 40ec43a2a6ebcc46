package ru.alneria.sdk.map

import ru.alneria.sdk.Duration
import ru.alneria.sdk.coordinates.Arcdegree

/**
 * Событие в прямой обработке событий, сообщающее о вращении карты.
 *
 * @see [RotationRecognizer]
 */
class DirectMapRotationEvent internal constructor(handle: Long) : InputEvent(handle) {
    private external fun _bearingDelta(): Arcdegree
    private external fun _rotationCenter(): ScreenPoint

    /**
     * @param bearingDelta Величина поворота.
     * @param timestamp Время события.
     * @param point Экранные координаты центра вращения карты.
     */
    constructor(
        bearingDelta: Arcdegree,
        timestamp: Duration,
        point: ScreenPoint? = null
    ) : this(0) {
        // The point may be omitted and is then forwarded as null. The native constructor receives
        // all three values in this order.
        _constructor(bearingDelta, timestamp, point)
    }

    private external fun _constructor(bearingDelta: Arcdegree, timestamp: Duration, point: ScreenPoint?)

    val bearingDelta: Arcdegree get() = _bearingDelta()

    /**
     * Declared non-null even though the constructor accepts a null point.
     */
    val rotationCenter: ScreenPoint get() = _rotationCenter()
}
