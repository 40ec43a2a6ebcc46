/*
 * Wraps a RenderedObject with its closest viewport point and closest map point with elevation.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.geometry.GeoPointWithElevation

data class RenderedObjectInfo

constructor(
   val closestViewportPoint: ScreenPoint,
   val closestMapPoint: GeoPointWithElevation,
   val item: RenderedObject,
)
