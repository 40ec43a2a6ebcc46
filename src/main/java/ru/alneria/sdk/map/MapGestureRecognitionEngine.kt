package ru.alneria.sdk.map

import android.view.MotionEvent

/**
 * Свой распознаватель жестов: превращает касания в события карты и отдаёт их в processor.
 */
interface MapGestureRecognitionEngine {
    fun processMotionEvent(event: MotionEvent, processor: MapEventProcessor): Boolean
    fun resetRecognitionState() {}
    fun onDevicePpiChanged(devicePpi: DevicePpi) {}
}
