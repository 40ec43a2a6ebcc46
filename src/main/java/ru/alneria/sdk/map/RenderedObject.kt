/*
 * Pairs a MapObject with a Source in one immutable data value.
 */
package ru.alneria.sdk.map

data class RenderedObject

constructor(
   val item: MapObject,
   val source: Source,
)
