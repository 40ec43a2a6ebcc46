/*
 * Abstract base over a gesture engine: subclasses take motion events, reset recognition, track
 * density changes, may offer a GestureManager, and close.
 */
package ru.alneria.sdk.map

import android.view.MotionEvent

abstract class MapGestureRecognitionEngineAdapter : AutoCloseable {
    abstract fun resetRecognitionState()
    abstract fun setTouchEventsObserver(touchEventsObserver: TouchEventsObserver?)
    abstract fun gestureManager(): GestureManager?
    abstract fun onDevicePpiChanged(devicePpi: DevicePpi)
    abstract fun processMotionEvent(event: MotionEvent): Boolean
}
