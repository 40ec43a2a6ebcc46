/*
 * Bridges Android MotionEvents to a MapGestureRecognizer and forwards the recognizer's gesture
 * signals to a single TouchEventsObserver. Each event's pointers are added as touch points and
 * then processed together at the event time, while a cancel resets the recognizer instead.
 * Observer subscriptions are kept as closeable connections that are dropped whenever the observer
 * is replaced or the adapter is closed.
 */
package ru.alneria.sdk.map

import android.view.MotionEvent

internal class DefaultMapGestureRecognitionEngineAdapter(
    private val recognizer: MapGestureRecognizer,
) : MapGestureRecognitionEngineAdapter() {

    private var touchEventsObserver: TouchEventsObserver? = null
    private val connections = mutableListOf<AutoCloseable>()

    override fun close() {
        clearConnections()
        recognizer.close()
    }

    override fun resetRecognitionState() {
        recognizer.cancel()
    }

    private fun clearConnections() {
        connections.forEach {
            it.close()
        }
        connections.clear()
    }

    /**
     * Passing null only disconnects the previous observer; connections are cleared first so an old
     * observer never keeps receiving gestures alongside a new one.
     */
    override fun setTouchEventsObserver(touchEventsObserver: TouchEventsObserver?) {
        clearConnections()
        touchEventsObserver?.let {
            connections.addAll(listOf(
                recognizer.tap.connect { touchEventsObserver.onTap(it) },
                recognizer.longTouch.connect { touchEventsObserver.onLongTouch(it) },
                recognizer.dragBegin.connect { touchEventsObserver.onDragBegin(it) },
                recognizer.dragMove.connect { touchEventsObserver.onDragMove(it) },
                recognizer.dragEnd.connect { touchEventsObserver.onDragEnd() },
            ))

        }
        this.touchEventsObserver = touchEventsObserver
    }

    override fun gestureManager(): GestureManager {
        return recognizer.gestureManager
    }

    override fun onDevicePpiChanged(devicePpi: DevicePpi) {
        recognizer.onDevicePpiChanged(devicePpi)
    }

    override fun processMotionEvent(event: MotionEvent): Boolean {
        // A cancelled sequence is not fed to the recognizer; the recognizer is reset and the event
        // is reported as not handled.
        if (event.action == MotionEvent.ACTION_CANCEL) {
            recognizer.cancel()
            return false
        }

        for (i in 0 until event.pointerCount) {
            recognizer.addTouchPoint(
                event.getPointerId(i),
                getTouchPointState(event, i).ordinal,
                event.getX(i),
                event.getY(i)
            )
        }
        return recognizer.processTouchEvent(event.eventTime)
    }
}
