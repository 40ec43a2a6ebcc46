/*
 * Maps one pointer of an Android MotionEvent to a touch state.
 */
package ru.alneria.sdk.map

import android.view.MotionEvent

/**
 * State of one pointer of a touch event; its ordinal goes to MapGestureRecognizer.addTouchPoint.
 */
enum class TouchPointState {
    PRESSED, MOVED, RELEASED, STATIONARY
}

internal fun getTouchPointState(event: MotionEvent, pointerIndex: Int): TouchPointState {
    // Only the pointer that went down or up in a multi-touch event changes state; for example,
    // with two fingers down, ACTION_POINTER_UP at actionIndex 1 gives RELEASED for pointer 1 and
    // STATIONARY for pointer 0.
    val own = event.actionIndex == pointerIndex
    return when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> TouchPointState.PRESSED
        MotionEvent.ACTION_POINTER_DOWN -> if (own) TouchPointState.PRESSED else TouchPointState.STATIONARY
        MotionEvent.ACTION_UP -> TouchPointState.RELEASED
        MotionEvent.ACTION_POINTER_UP -> if (own) TouchPointState.RELEASED else TouchPointState.STATIONARY
        MotionEvent.ACTION_MOVE -> TouchPointState.MOVED
        else -> TouchPointState.STATIONARY
    }
}
