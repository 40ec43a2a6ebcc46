package ru.alneria.sdk.map

import ru.alneria.sdk.Duration

/**
 * Событие в прямой обработке событий, сообщающее о масштабировании карты.
 *
 * @see [ScalingRecognizer]
 */
class DirectMapScalingEvent internal constructor(handle: Long) : InputEvent(handle) {
    private external fun _scalingCenter(): ScreenPoint
    private external fun _zoomDelta(): Float

    /**
     * @constructor
     *
     * @param zoomDelta Значение изменения зума.
     * @param timestamp Время события.
     * @param point Координаты нового центра масштабирования карты.
     */
    constructor(
        zoomDelta: Float,
        timestamp: Duration,
        point: ScreenPoint? = null
    ) : this(0) {
        // Like the rotation event, the centre point is optional and forwarded as null when
        // omitted.
        _constructor(zoomDelta, timestamp, point)
    }

    private external fun _constructor(zoomDelta: Float, timestamp: Duration, point: ScreenPoint?)

    /**
     * Non-null on read even when the event was built without a point.
     */
    val scalingCenter: ScreenPoint get() = _scalingCenter()

    val zoomDelta: Float get() = _zoomDelta()
}
