package ru.alneria.sdk.routing

/**
 * Route index.
 *
 * @property value Index value.
 */
data class RouteIndex(
    val value: Long,
)
