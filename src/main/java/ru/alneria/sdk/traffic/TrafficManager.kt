package ru.alneria.sdk.traffic

import ru.alneria.sdk.Context
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.map.Map

/**
 * Сервис для работы с пробками.
 */
class TrafficManager : NativeObject {

    private external fun _constructor(context: Context)

    /**
     * Delegates with a zero handle, then the native _constructor call binds the manager to this
     * context.
     */
    constructor(context: Context) : this(0L) {
        _constructor(context)
    }

    /**
     * Получить Traffic Score по координатам.
     */
    external fun getScore(point: GeoPoint): ru.alneria.sdk.traffic.TrafficScore

    /**
     * Получить Traffic Score для карты.
     */
    external fun getScore(map: Map): ru.alneria.sdk.traffic.TrafficScore

    /**
     * Handle-based constructor for native code; no Kotlin caller refers to it.
     */
    @Suppress("UNUSED")
    constructor(handle: Long) : super(handle)
}
