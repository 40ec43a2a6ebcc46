/*
 * Pairs a latitude and a longitude, each an Arcdegree, compared by value.
 */
package ru.alneria.sdk.coordinates

data class GeoPoint(val latitude: Arcdegree, val longitude: Arcdegree)
