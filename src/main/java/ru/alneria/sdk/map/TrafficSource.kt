package ru.alneria.sdk.map

import ru.alneria.sdk.Context

/**
 * A data source class for traffic data displayed on the map.
 */
class TrafficSource internal constructor(handle: Long) : Source(handle) {
    /**
     * Starts from a zero handle. _constructor then creates the native source.
     */
    internal constructor(context: Context) : this(0) {
        _constructor(context)
    }

    private external fun _constructor(context: Context)
}
