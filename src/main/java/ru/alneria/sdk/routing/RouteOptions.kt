package ru.alneria.sdk.routing

/**
 * Options of route.
 *
 * @property avoidTollRoads The flag defines whether to avoid toll roads.
 * @property avoidUnpavedRoads The flag defines whether to avoid unpaved roads.
 * @property avoidFerry The flag defines whether to avoid ferries.
 * @property routingType Type of routing.
 */
data class RouteOptions(
    val avoidTollRoads: Boolean = false,
    val avoidUnpavedRoads: Boolean = false,
    val avoidFerry: Boolean = false,
    val routingType: RoutingType = RoutingType.CAR,
)
