/*
 * Immutable settings for a polyline through the given points. Unset fields default to width 1.0,
 * erasedPart 0.0, no dash or gradient options, visible and zIndex 0.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.coordinates.GeoPoint

data class PolylineOptions
constructor(
   val points: List<GeoPoint>,
   val width: LogicalPixel = LogicalPixel(1.0f),
   val color: Color = Color(),
   val erasedPart: Double = 0.0,
   val dashedPolylineOptions: DashedPolylineOptions? = null,
   val gradientPolylineOptions: GradientPolylineOptions? = null,
   val visible: Boolean = true,
   val userData: Any? = null,
   val zIndex: ZIndex = ZIndex(0),
)
