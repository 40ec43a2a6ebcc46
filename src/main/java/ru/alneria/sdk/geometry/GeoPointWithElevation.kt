/*
 * Holds a latitude and longitude pair plus an elevation, which defaults to zero.
 */
package ru.alneria.sdk.geometry

import ru.alneria.sdk.coordinates.Arcdegree

public data class GeoPointWithElevation constructor (public val latitude: Arcdegree, public val longitude: Arcdegree, public val elevation: Elevation = Elevation(0F))
