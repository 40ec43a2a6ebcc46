package ru.alneria.sdk.map

import android.view.MotionEvent

/**
 * A custom engine recognises the gestures itself, so it has no GestureManager and reports no
 * touch events.
 */
internal class CustomGestureRecognitionEngineAdapter(
    private val processor: MapEventProcessor,
    private val engine: MapGestureRecognitionEngine,
) : MapGestureRecognitionEngineAdapter() {
    override fun close() {}
    override fun resetRecognitionState() = engine.resetRecognitionState()
    override fun setTouchEventsObserver(touchEventsObserver: TouchEventsObserver?) {}
    override fun gestureManager(): GestureManager? = null
    override fun onDevicePpiChanged(devicePpi: DevicePpi) = engine.onDevicePpiChanged(devicePpi)
    override fun processMotionEvent(event: MotionEvent) = engine.processMotionEvent(event, processor)
}
