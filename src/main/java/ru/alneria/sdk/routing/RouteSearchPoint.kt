/*
 * Gives a route search point by its coordinates, with an optional course and a directory object
 * id.
 */
package ru.alneria.sdk.routing

import ru.alneria.sdk.coordinates.Arcdegree
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.directory.DirectoryObjectId

data class RouteSearchPoint(
    val coordinates: GeoPoint,
    val course: Arcdegree? = null,
    val objectId: DirectoryObjectId = DirectoryObjectId(0L),
)
