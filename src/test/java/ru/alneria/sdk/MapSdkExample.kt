/*
 * Shows the caller's side of a map SDK: initialising it, a map view with traffic and location
 * controls, camera moves, map objects, directory search and suggestions, routing and simulated
 * navigation. The map view is created and set as content when the class is built, but map is only
 * filled when whenMapReady's callback runs, so moveCamera, addObjects and route need that first;
 * search, suggest and route answer through callbacks.
 */
package ru.alneria.sdk

import android.view.Gravity
import android.widget.FrameLayout
import android.widget.FrameLayout.LayoutParams
import androidx.activity.ComponentActivity
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.directory.DirectoryObject
import ru.alneria.sdk.directory.SearchManager
import ru.alneria.sdk.directory.SearchQueryBuilder
import ru.alneria.sdk.directory.Suggest
import ru.alneria.sdk.directory.SuggestQueryBuilder
import ru.alneria.sdk.geometry.GeoPointWithElevation
import ru.alneria.sdk.map.*
import ru.alneria.sdk.map.Map
import ru.alneria.sdk.navigation.DefaultNavigationControls
import ru.alneria.sdk.navigation.NavigationManager
import ru.alneria.sdk.navigation.NavigationView
import ru.alneria.sdk.routing.RouteIndex
import ru.alneria.sdk.routing.RouteOptions
import ru.alneria.sdk.routing.RouteSearchPoint
import ru.alneria.sdk.routing.TrafficRoute
import ru.alneria.sdk.routing.TrafficRouter
import ru.alneria.sdk.traffic.TrafficControl

/**
 * The README's example of the map SDK library: the caller's part of each job.
 */
class MapSdkExample(private val activity: ComponentActivity) {
    // Initialise the SDK once, with the application context
    val sdk: Context = DGis.initialize(activity.applicationContext, ApiKeys(directory = "directory-key", map = "map-key"))

    // A map view with the traffic and my-location controls inside
    val mapView = MapView(activity).also {
        activity.setContentView(it)
        // As a lifecycle observer the map view follows the activity's lifecycle events without
        // further calls.
        activity.lifecycle.addObserver(it)
        // The traffic control sits at the top end corner and the location control at the bottom
        // end corner.
        it.addView(TrafficControl(activity), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END))
        it.addView(MyLocationControl(activity), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.BOTTOM))
    }
    /**
     * Reading map before it is set throws UninitializedPropertyAccessException.
     */
    lateinit var map: Map

    /**
     * map is set before ready runs, so code in ready can use it.
     */
    fun whenMapReady(ready: () -> Unit) = mapView.getMapAsync { map = it; ready() }

    // Move the camera
    fun moveCamera(to: GeoPoint, zoom: Float): Future<CameraAnimatedMoveResult> =
        map.camera.move(CameraPosition(to, Zoom(zoom)), Duration.ofMilliseconds(300), CameraAnimationType.DEFAULT)

    // A marker, a polyline, a polygon and a circle on the map, then each one changed
    fun addObjects(a: GeoPoint, b: GeoPoint, c: GeoPoint): List<SimpleMapObject> {
        val marker = Marker(MarkerOptions(GeoPointWithElevation(a.latitude, a.longitude), icon = null, text = "Pickup"))
        val polyline = Polyline(PolylineOptions(listOf(a, b)))
        // A polygon takes a list of rings; here there is one ring, a, b, c.
        val polygon = Polygon(PolygonOptions(listOf(listOf(a, b, c))))
        val circle = Circle(CircleOptions(a, Meter(100f)))
        MapObjectManager(map).addObjects(listOf(marker, polyline, polygon, circle))
        // Each object is changed after it is added, through its own properties, with no second
        // call to the manager.
        marker.position = GeoPointWithElevation(b.latitude, b.longitude)
        polyline.points = listOf(a, b, c)
        polygon.color = Color(0x802E7D32.toInt())
        circle.radius = Meter(250f)
        return listOf(marker, polyline, polygon, circle)
    }

    // Directory search and suggestions
    private val search = SearchManager.createOnlineManager(sdk)

    /**
     * The page size is 10 and only the first page is passed on; the !! throws if the result is
     * null.
     */
    fun search(text: String, found: (List<DirectoryObject>) -> Unit) =
        search.search(SearchQueryBuilder.fromQueryText(text).setPageSize(10).build())
            .onResult { result -> found(result!!.firstPage.items) }

    fun suggest(text: String, found: (List<Suggest>) -> Unit) =
        search.suggest(SuggestQueryBuilder.fromQueryText(text).build()).onResult { found(it!!.suggests) }

    // A route between two points, shown on the map
    fun route(from: GeoPoint, to: GeoPoint, found: (TrafficRoute) -> Unit) =
        TrafficRouter(sdk).findRoute(RouteSearchPoint(from), RouteSearchPoint(to), RouteOptions(), emptyList())
            .onResult { routes ->
                val route = routes!!.first()
                // Only the first route found is drawn, in a new source on the map, and handed to
                // found; first() throws if the list is empty.
                map.addSource(RouteMapObjectSource(sdk, RouteVisualizationType.NORMAL).apply {
                    addObject(RouteMapObject(route, true, RouteIndex(0)))
                })
                found(route)
            }

    // Navigation along the route (simulated at the given speed), with its controls
    fun navigate(to: GeoPoint, route: TrafficRoute, speed: Double, started: (NavigationManager) -> Unit) {
        // The navigation view with its default controls covers the whole map view.
        val navigationView = NavigationView(activity).apply { addView(DefaultNavigationControls(activity)) }
        mapView.addView(navigationView, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        navigationView.getNavigationManagerAsync { manager ->
            manager.simulationSettings.speed = speed
            // Speed is set before the simulation starts along the given route to the target;
            // started receives the manager only after that.
            manager.startSimulation(RouteSearchPoint(to), RouteOptions(), route)
            started(manager)
        }
    }
}
