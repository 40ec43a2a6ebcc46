/*
 * Declares native helpers for camera fitting, camera position text round trips, zoom scale
 * conversion, GeoJSON parsing, route geometry, and factories for sources, images and location
 * controllers; the JvmName annotation makes Java callers reach them as static methods of
 * MapGlobal.
 */
@file:JvmName("MapGlobal")

package ru.alneria.sdk.map

import ru.alneria.sdk.Context
import ru.alneria.sdk.coordinates.Arcdegree
import ru.alneria.sdk.geometry.Geometry
import ru.alneria.sdk.routing.RoutePoint
import ru.alneria.sdk.routing.TrafficRoute

/**
 * Optional arguments default to null and the result is nullable, so callers must handle a missing
 * position.
 */
external fun calcPosition(camera: Camera, geometry: Geometry, tilt: Tilt? = null, arcdegree: Arcdegree? = null, padding: Padding? = null, point: CameraPositionPoint? = null): CameraPosition?
external fun `$createImage`(context: Context, imageLoader: ImageLoader): Image
external fun createRasterTileDataSource(context: Context, url: String, name: String): Source
external fun createRawMyLocationController(): MyLocationController
external fun createSmoothMyLocationController(): MyLocationController
external fun createZoomToTiltRelation(tiltByZoom: kotlin.collections.Map<StyleZoom, Tilt>): ZoomToTiltRelation
/**
 * Counterpart of serialize, which turns a CameraPosition into a String.
 */
external fun deserialize(json: String): CameraPosition
external fun parseGeoJson(json: String): List<GeometryMapObject>
external fun parseGeoJsonFile(path: String): List<GeometryMapObject>
external fun projectionZToStyleZ(zoom: Zoom, latitude: Arcdegree): StyleZoom
external fun remainingRouteGeometry(route: TrafficRoute, point: RoutePoint): Geometry?
external fun serialize(position: CameraPosition): String
external fun styleZToProjectionZ(zoom: StyleZoom, latitude: Arcdegree): Zoom
external fun toMapGeometry(route: TrafficRoute): Geometry?
external fun zoomOutToFit(camera: Camera, geometry: Geometry, position: CameraPosition? = null, padding: Padding? = null, point: CameraPositionPoint? = null): CameraPosition?
