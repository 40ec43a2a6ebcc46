package ru.alneria.sdk.map

import ru.alneria.sdk.Duration

/**
 * Событие в прямой обработке событий, сообщающее о перемещении карты.
 *
 * @see [DragRecognizer]
 */
class DirectMapShiftEvent internal constructor(handle: Long) : InputEvent(handle) {
    private external fun _screenShift(): ScreenShift
    private external fun _shiftedPoint(): ScreenPoint

    /**
     * @constructor
     *
     * @param screenShift Вектор смещения.
     * @param shiftedPoint Точка, в которой произошло событие.
     * @param timestamp Время события.
     */
    constructor(screenShift: ScreenShift, shiftedPoint: ScreenPoint, timestamp: Duration) : this(0) {
        // All three arguments are required, unlike the rotation and scaling events, which take an
        // optional point.
        _constructor(screenShift, shiftedPoint, timestamp)
    }

    private external fun _constructor(screenShift: ScreenShift, shiftedPoint: ScreenPoint, timestamp: Duration)

    /**
     * Both getters make a native call on each read.
     */
    val screenShift: ScreenShift get() = _screenShift()

    val shiftedPoint: ScreenPoint get() = _shiftedPoint()
}
