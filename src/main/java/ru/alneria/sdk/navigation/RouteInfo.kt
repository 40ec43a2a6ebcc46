package ru.alneria.sdk.navigation

import ru.alneria.sdk.routing.RouteDistance

/**
 * Представление маршрута
 * @param length Длина маршрута разбитая на дистанции
 * @param laneSigns Полосы в границах маршрута
 * @param maneuverInstructions Маневры в границах маршрута
 */
public data class RouteInfo(
    val length: RouteDistance,
    val laneSigns: List<LaneSign>,
    val maneuverInstructions: List<ManeuverInstruction>,
)
