/*
 * Holds either a GeoPoint or a GeoPointWithElevation, tagged by a byte index set by the public
 * constructors and read by every accessor, equality check and match branch. Callers test with the
 * is properties, read with the as properties (null for the other variant), or pass one lambda per
 * variant to match.
 */
package ru.alneria.sdk.geometry

import ru.alneria.sdk.coordinates.GeoPoint

// Variant index: 0 - GeoPoint, 1 - GeoPointWithElevation.
class PointGeometryData private constructor (val value: Any?, private val index: Byte) {

    public constructor(geoPoint: GeoPoint) : this(geoPoint, 0)
    public constructor(geoPointWithElevation: GeoPointWithElevation) : this(geoPointWithElevation, 1)

    override fun equals(other: kotlin.Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is PointGeometryData) {
            return false
        }

        // Equal only when both the variant index and the held point match.
        return !(index != other.index || value != other.value)
    }

    val asGeoPoint: GeoPoint?
    get() = if (index == 0.toByte()) value as GeoPoint? else null

    val asGeoPointWithElevation: GeoPointWithElevation?
    get() = if (index == 1.toByte()) value as GeoPointWithElevation? else null

    val isGeoPoint: Boolean
    get() = (index == 0.toByte())

    val isGeoPointWithElevation: Boolean
    get() = (index == 1.toByte())

    fun <T> match(
        geoPoint: (GeoPoint) -> T,
        geoPointWithElevation: (GeoPointWithElevation) -> T
    ): T {
        // The else branch cannot be reached through the public constructors, which only set 0 or
        // 1.
        return when (index) {
            0.toByte() -> geoPoint.invoke(value as GeoPoint)
            1.toByte() -> geoPointWithElevation.invoke(value as GeoPointWithElevation)
            else -> throw RuntimeException("Invalid variant index")
        }
    }

    override fun hashCode(): Int {
        var result = 31 * index
        result += value?.hashCode() ?: 0
        return result
    }

    override fun toString(): String {
        return "PointGeometryData($value)"
    }
}
