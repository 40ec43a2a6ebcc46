/*
 * These tests run MapSdkExample inside a Robolectric ComponentActivity and check what each of its
 * calls leaves behind in the camera, map sources, attributes and views. Each test makes a fresh
 * example through example(), which waits until the map reports ready. SDK calls that answer
 * through a callback are read with result(), which registers the callback, runs the main looper
 * and returns the delivered value. Callbacks posted to the paused main looper only run when idle()
 * is called, so every assertion about asynchronous work comes after an idle.
 */
package ru.alneria.sdk

import android.Manifest
import android.app.Application
import android.content.Context.LOCATION_SERVICE
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.alneria.sdk.coordinates.Arcdegree
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.map.*
import ru.alneria.sdk.navigation.NavigationExtraKt.metersToUiString
import ru.alneria.sdk.navigation.State
import ru.alneria.sdk.routing.RoutePoint
import ru.alneria.sdk.routing.RouteDistance
import ru.alneria.sdk.routing.TrafficRoute
import ru.alneria.sdk.traffic.TrafficManager

/**
 * Runs the README's map SDK example (MapSdkExample) on the native stand-in, one test per job, and
 * reads each result back through the SDK's own API.
 */
@RunWith(RobolectricTestRunner::class)
class MapSdkExampleTest {
    private val centre = GeoPoint(55.7558, 37.6173)
    /**
     * a and b share a longitude and b and c share a latitude, so the path a→b→c turns once, at b.
     */
    private val a = GeoPoint(55.7600, 37.6100)
    private val b = GeoPoint(55.7700, 37.6100)
    private val c = GeoPoint(55.7700, 37.6300)

    /**
     * Runs every task already queued on the main looper, including ones queued while it runs, but
     * does not advance the clock for delayed tasks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun example(): MapSdkExample {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Readiness is asserted after a single idle, so a map that needs more than the queued
        // main-looper tasks to become ready fails here rather than in a later assertion.
        return MapSdkExample(activity).also { e -> var ready = false; e.whenMapReady { ready = true }; idle(); assertTrue(ready) }
    }

    /**
     * The callback has to fire during idle(), or value!! throws. A callback that delivers null
     * also throws, even when T is a nullable type.
     */
    private fun <T> result(future: (((T) -> Unit) -> Unit)): T {
        var value: T? = null
        future { value = it }
        idle()
        return value!!
    }

    @Test
    fun j36InitialisesOnceAndKeepsItsContext() {
        val e = example()
        assertTrue(e.sdk.isValid())
        assertSame(e.sdk, DGis.context())
        // A second initialize with different keys returns the first context, so the SDK is
        // initialised only once per process.
        assertSame(e.sdk, DGis.initialize(e.mapView.context.applicationContext, ApiKeys("other", "other")))
    }

    @Test
    fun j37MovesTheCameraAppliesTheLightThemeAndPans() {
        val e = example()
        assertEquals(CameraAnimatedMoveResult.FINISHED, result<CameraAnimatedMoveResult?> { done -> e.moveCamera(a, 15f).onResult(done) })
        assertEquals(CameraPosition(a, Zoom(15f)), e.map.camera.position)
        e.mapView.setTheme("light-theme", "dark-theme")
        assertEquals("light-theme", e.map.attributes.getAttributeValue("theme").asString)
        // a drag to the right pans the map with the finger: the camera goes west
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 300f))
            // Each event has down and event time 0 and y fixed at 100. The finger moves 200 px to
            // the right, from x 100 to x 300.
            e.mapView.getRenderView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100f, 0))
        assertTrue(e.map.camera.position.point.longitude.value < a.longitude.value)
    }

    @Test
    fun j38AddsAndChangesTheMapObjects() {
        val e = example()
        e.moveCamera(centre, 14f)
        // The destructuring fixes the order in which addObjects returns its objects: marker,
        // polyline, polygon, circle.
        val (marker, polyline, polygon, circle) = e.addObjects(a, b, c)
        assertEquals(b.latitude, (marker as Marker).position.latitude)
        assertEquals(listOf(a, b, c), (polyline as Polyline).points)
        // 0x802E7D32 is a Long literal because it exceeds Int.MAX_VALUE. toInt() keeps the same 32
        // bits, with alpha byte 0x80.
        assertEquals(Color(0x802E7D32.toInt()), (polygon as Polygon).color)
        assertEquals(Meter(250f), (circle as Circle).radius)
        val onScreen = e.map.camera.projection.mapToScreen(b)
        val rendered = result<List<RenderedObjectInfo>?> { done -> e.map.getRenderedObjects(onScreen).onResult(done) }!!
        // The polyline also passes through b, yet only the marker is expected to be reported at
        // b's screen point.
        assertEquals(listOf(marker), rendered.map { it.item.item })
    }

    @Test
    fun j39SearchesTheDirectoryAndSuggests() {
        val e = example()
        assertEquals(listOf("Coffee House", "Coffee Point"), result { done -> e.search("coffee", done) }.map { it.title })
        val suggest = result { done -> e.suggest("pharm", done) }.single()
        assertEquals("City Pharmacy", suggest.title.text)
        // The match begins after "City " (five characters), so "Pharm" starts at offset 5.
        assertEquals(5L, suggest.title.matchedParts.single().offset)
        assertEquals("City Pharmacy", suggest.handler.getAsObjectHandler()!!.item.title)
    }

    @Test
    fun j40FindsARouteAndShowsIt() {
        val e = example()
        val route = result<TrafficRoute> { done -> e.route(a, c, done) }
        val metres = route.length.millimeters / 1000.0
        assertEquals(1673.85, metres, 0.01)
        // The expected duration is the length divided by 40/3.6 m/s (40 km/h). 1673.85 m gives
        // about 150.6 s, and the tolerance is one second.
        assertEquals(metres / (40 / 3.6), route.estimatedRouteDuration(RoutePoint(RouteDistance(0))).inSeconds.toDouble(), 1.0)
        // single() fails unless there is exactly one route source holding exactly one object.
        val shown = e.map.sources.filterIsInstance<RouteMapObjectSource>().single().objects.single()
        assertEquals(route.length, shown.route.length)
    }

    @Test
    fun j41NavigatesAlongTheRouteWithItsControls() {
        val e = example()
        val route = result<TrafficRoute> { done -> e.route(a, b, done) }
        val model = result { done -> e.navigate(b, route, 5000.0) { done(it) } }.uiModel
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 50 ms of wall-clock time for up to 10 s. The idle afterwards applies queued
        // UI updates before the view text is read.
        while (model.state != State.FINISHED && System.currentTimeMillis() < deadline) Thread.sleep(50)
        idle()
        assertEquals(State.FINISHED, model.state)
        assertEquals(metersToUiString(0), e.mapView.findViewById<TextView>(R.id.dgisNavigatorRemainingDistanceTextView).text)
        // Once navigation finishes, the camera's latitude matches the destination b.
        assertEquals(b.latitude.value, e.map.camera.position.point.latitude.value, 1e-9)
    }

    @Test
    fun j42ShowsTheTrafficScoreOfTheVisibleCity() {
        val e = example()
        val text = e.mapView.findViewById<TextView>(R.id.dgisTrafficControlText)
        // The score from TrafficManager and the control's text agree. Moving to (0, 0) leaves no
        // score, and the control is then hidden.
        assertEquals(6, TrafficManager(e.sdk).getScore(e.map).value.score)
        assertEquals("6", text.text)
        e.moveCamera(GeoPoint(Arcdegree(0.0), Arcdegree(0.0)), 10f)
        idle()
        assertEquals(null, TrafficManager(e.sdk).getScore(e.map).value.score)
        assertEquals(View.GONE, text.visibility)
    }

    @Test
    fun j43MyLocationControlMovesTheCameraToTheDevice() {
        val e = example()
        // the SDK reads the device location through the application it was initialised with
        val app = globalApplicationContext as Application
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.7500; longitude = 37.5900 }
        // The permission and the last known GPS fix are both set on the application's shadows
        // before the button is clicked.
        shadowOf(app.getSystemService(LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
        val button = e.mapView.findViewById<ImageButton>(R.id.dgis_my_location)
        button.performClick()
        idle()
        assertTrue(button.isEnabled)
        // The camera lands exactly on the device fix, with no offset or rounding.
        assertEquals(GeoPoint(55.75, 37.59), e.map.camera.position.point)
    }
}
