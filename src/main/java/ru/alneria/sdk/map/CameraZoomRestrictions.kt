/*
 * Zoom bounds for Camera.zoomRestrictions, defaulting to 0 through 20.
 */
package ru.alneria.sdk.map

data class CameraZoomRestrictions(
    val minZoom: Zoom = Zoom(0.0f),
    val maxZoom: Zoom = Zoom(20.0f)
)
