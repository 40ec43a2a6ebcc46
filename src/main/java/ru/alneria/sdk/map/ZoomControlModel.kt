package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel

/**
 * An entity class for the controller of zooming in and out on a map.
 */
class ZoomControlModel internal constructor(handle: Long) : NativeObject(handle) {
    /**
     * Passes a zero handle to the primary constructor. _constructor then binds the native zoom
     * controller to the given map, which isEnabled and setPressed act on.
     */
    internal constructor(map: Map) : this(0) {
        _constructor(map)
    }

    /**
     * Whether the button is enabled.
     *
     * @param button Type of the button, zoom in or out.
     *
     * @return The state of the button.
     */
    external fun isEnabled(button: ZoomControlButton): StatefulChannel<Boolean>

    /**
     * Changes the state of the button.
     *
     * @param button Type of the button, zoom in or out.
     * @param value Button state.
     */
    external fun setPressed(button: ZoomControlButton, value: Boolean)

    private external fun _constructor(map: Map)
}
