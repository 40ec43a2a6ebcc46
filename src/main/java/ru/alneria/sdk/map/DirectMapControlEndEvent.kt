package ru.alneria.sdk.map

import ru.alneria.sdk.Duration

/**
 * Событие в прямой обработке событий, сообщающее о окончании жеста.
 *
 * @see [DragEndRecognizer]
 */
class DirectMapControlEndEvent internal constructor(handle: Long) : InputEvent(handle) {
    /**
     * @param timestamp Время события.
     */
    constructor(timestamp: Duration) : this(0) {
        // Delegates with a zero handle, then builds the native event from the timestamp alone.
        _constructor(timestamp)
    }

    private external fun _constructor(timestamp: Duration)
}
