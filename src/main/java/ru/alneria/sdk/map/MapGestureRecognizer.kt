/*
 * Wraps a native gesture recognizer built for a Map: touch input goes in through addTouchPoint or
 * processTouchEvent, and recognized gestures come out on the drag, tap and long touch channels.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Channel
import ru.alneria.sdk.NativeObject

class MapGestureRecognizer(nativePtr: Long) : NativeObject(nativePtr) {

    /**
     * Starts from a zero pointer and relies on the native _constructor call with the map to
     * complete the object.
     */
    constructor(map: Map) : this(0L) {
        _constructor(map)
    }

    private external fun _constructor(map: Map)

    private external fun _dragBegin(): Channel<DragBeginData>

    private external fun _dragEnd(): Channel<Boolean>

    private external fun _dragMove(): Channel<ScreenPoint>

    private external fun _gestureManager(): GestureManager

    private external fun _longTouch(): Channel<ScreenPoint>

    private external fun _tap(): Channel<ScreenPoint>

    external fun addTouchPoint(id: Int, type: Int, x: Float, y: Float)

    external fun cancel()

    val dragBegin: Channel<DragBeginData>
        get() = _dragBegin()

    val dragEnd: Channel<Boolean>
        get() = _dragEnd()

    val dragMove: Channel<ScreenPoint>
        get() = _dragMove()

    val gestureManager: GestureManager
        get() = _gestureManager()

    val longTouch: Channel<ScreenPoint>
        get() = _longTouch()

    val tap: Channel<ScreenPoint>
        get() = _tap()

    external fun onDevicePpiChanged(devicePpi: DevicePpi)

    external fun processTouchEvent(eventPtr: Long): Boolean

}
