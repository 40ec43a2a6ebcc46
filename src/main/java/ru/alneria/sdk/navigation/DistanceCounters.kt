package ru.alneria.sdk.navigation

/**
 * Contains total and maneuver distances of the current route.
 * @param maneuver is the distance to be navigated before the next maneuver.
 * @param total is the distance to be navigated before the end of the current route (if it's not
 * finished yet).
 */
public data class DistanceCounters(
    val maneuver: Int?,
    val total: Int = 0,
)
