package ru.alneria.sdk.routing

import ru.alneria.sdk.Context
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject

class TrafficRouter : NativeObject {
    private external fun _constructor(context: Context)

    /**
     * Delegates with a zero handle, then the native _constructor call sets up the object for this
     * context.
     */
    constructor(context: Context) : this(0L) {
        _constructor(context)
    }

    /**
     * Построить маршрут
     *
     * @param source Начало маршрута
     * @param target Конец маршрута
     * @param params Параметры маршрута
     * @param intermediatePoints Промежуточные точки маршрута
     * @return Future маршрутов
     */
    external fun findRoute(
        source: ru.alneria.sdk.routing.RouteSearchPoint,
        target: ru.alneria.sdk.routing.RouteSearchPoint,
        params: ru.alneria.sdk.routing.RouteOptions = ru.alneria.sdk.routing.RouteOptions(),
        intermediatePoints: List<ru.alneria.sdk.routing.RouteSearchPoint> = listOf()
    ): Future<List<ru.alneria.sdk.routing.TrafficRoute>>

    /**
     * Handle-based constructor for native code; no Kotlin caller refers to it.
     */
    @Suppress("UNUSED")
    constructor(handle: Long) : super(handle)
}
