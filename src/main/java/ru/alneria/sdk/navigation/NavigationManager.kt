package ru.alneria.sdk.navigation

import ru.alneria.sdk.Context
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.map.Map
import ru.alneria.sdk.routing.RouteOptions
import ru.alneria.sdk.routing.RouteSearchPoint
import ru.alneria.sdk.routing.TrafficRoute

/**
 * Wraps a native object referenced by the handle given to NativeObject.
 */
class NavigationManager(`$this`: Long) : NativeObject(`$this`) {
    /**
     * Passes a zero handle to the primary constructor, and _constructor then sets up the native
     * side from context, maps and options.
     */
    constructor(context: Context, maps: List<Map>, options: NavigationOptions? = null) : this(0L) {
        _constructor(context, maps, options)
    }

    private external fun _constructor(context: Context, maps: List<Map>, options: NavigationOptions?)

    /**
     * The properties below call these natives on every read. Nothing is cached on the Kotlin side.
     */
    private external fun _simulationSettings(): SimulationSettings

    private external fun _mapManager(): ru.alneria.sdk.navigation.MapManager

    private external fun _uiModel(): ru.alneria.sdk.navigation.Model

    /**
     * Настройки эмуляции.
     */
    val simulationSettings: SimulationSettings
        get() = _simulationSettings()

    /**
     * Управление картой.
     */
    val mapManager: ru.alneria.sdk.navigation.MapManager
        get() = _mapManager()

    /**
     * Навигационное состояние.
     */
    val uiModel: ru.alneria.sdk.navigation.Model
        get() = _uiModel()

    /**
     * Запускает навигацию по маршруту.
     *
     * @param routeSearchPoint точка, к которой построен маршрут.
     * @param routeOptions свойства маршрута.
     * @param initialRoute изначальный маршрут.
     */
    external fun start(
        routeSearchPoint: RouteSearchPoint,
        routeOptions: RouteOptions,
        initialRoute: TrafficRoute? = null
    )

    /**
     * Запускает навигацию.
     */
    external fun start()

    /**
     * Останавливает навигацию.
     */
    external fun stop()

    /**
     * Запускает маршрут с эмуляцией.
     * @param point Цель поиска маршрута.
     * @param options Параметры запроса маршрута.
     * @param initialRoute Изначальный маршрут.
     */
    external fun startSimulation(
        point: RouteSearchPoint,
        options: RouteOptions,
        initialRoute: TrafficRoute?
    )
}
