/*
 * Wraps a native object bound to a map that holds the traffic control's state. state reads the
 * current value, stateChannel gives a subscribable stream of the same state, and onClicked hands
 * button presses to the native side. Each property read calls into native code again.
 */
package ru.alneria.sdk.traffic

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.map.Map

class TrafficControlModel : NativeObject {

    private external fun _constructor(map: Map)

    /**
     * Passes handle 0 to the base class first, then lets _constructor set up the native side for
     * the map.
     */
    constructor(map: Map) : this(0L) {
        _constructor(map)
    }

    private external fun _state(): TrafficControlState

    private external fun _stateChannel(): StatefulChannel<TrafficControlState>

    /**
     * Текущее состояние контрола пробок.
     */
    val state: TrafficControlState
        get() = _state()

    /**
     * Канал состояний контрола пробок.
     */
    val stateChannel: StatefulChannel<TrafficControlState>
        get() = _stateChannel()

    /**
     * Обработчик нажатия кнопки.
     */
    external fun onClicked()

    @Suppress("UNUSED")
    constructor(handle: Long) : super(handle)
}
