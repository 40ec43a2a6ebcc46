/*
 * Gives the tilt for each style zoom level, as implementations define it.
 */
package ru.alneria.sdk.map

interface ZoomToTiltRelation {
    fun zoomToTilt(zoom: StyleZoom): Tilt
}
