/*
 * Immutable settings for a polygon built from a list of point contours; by default it is visible,
 * with stroke width 0 and zIndex 0.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.coordinates.GeoPoint

data class PolygonOptions
constructor(
   val contours: List<List<GeoPoint>>,
   val color: Color = Color(),
   val strokeWidth: LogicalPixel = LogicalPixel(0.0f),
   val strokeColor: Color = Color(),
   val visible: Boolean = true,
   val userData: Any? = null,
   val zIndex: ZIndex = ZIndex(0),
)
