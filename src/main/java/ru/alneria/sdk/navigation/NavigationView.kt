/*
 * Turns a map into a navigation view and hands out its NavigationManager. When a map attaches, it
 * enables the "navigatorOn" attribute, adds a smooth my-location source, and sets the camera to
 * follow the satellite heading at zoom 17.5 and tilt 40. It then creates the NavigationManager and
 * runs any callbacks queued by getNavigationManagerAsync. If the camera later stops following the
 * position, a timer restores that follow mode after 15 seconds, unless another behaviour change
 * arrives first. Detaching cancels the pending timer task and closes the location source and the
 * camera subscription.
 */
package ru.alneria.sdk.navigation

import android.content.Context
import android.util.AttributeSet

import java.util.Timer
import java.util.TimerTask

import ru.alneria.sdk.DGis
import ru.alneria.sdk.map.AttributeValue
import ru.alneria.sdk.map.CameraBehaviour
import ru.alneria.sdk.map.CameraBehaviourChange
import ru.alneria.sdk.map.CameraPosition
import ru.alneria.sdk.map.CameraPositionPoint
import ru.alneria.sdk.map.CameraPositionPointChangeBehaviour
import ru.alneria.sdk.map.FollowBearing
import ru.alneria.sdk.map.FollowPosition
import ru.alneria.sdk.map.FollowTilt
import ru.alneria.sdk.map.FollowZoom
import ru.alneria.sdk.map.Map
import ru.alneria.sdk.map.MapControl
import ru.alneria.sdk.map.createSmoothMyLocationController
import ru.alneria.sdk.map.MyLocationDirectionBehaviour
import ru.alneria.sdk.map.MyLocationMapObjectSource
import ru.alneria.sdk.map.Tilt
import ru.alneria.sdk.map.Zoom
import ru.alneria.sdk.map.setAttribute

open class NavigationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : MapControl(context, attrs, defStyleAttr) {

    /**
     * Lazy, so DGis.context() is first read in attachToMap; checkNotNull throws
     * IllegalStateException if it is null.
     */
    private val sdkContext by lazy { checkNotNull(DGis.context()) }
    private var map: Map? = null
    private var nm: NavigationManager? = null
    private var timerTask: TimerTask? = null
    /**
     * A daemon timer, so its thread does not keep the process alive.
     */
    private val timer = Timer(true)
    private val closeables = mutableListOf<AutoCloseable>()
    /**
     * Callbacks from getNavigationManagerAsync that arrive before attachToMap has created the
     * manager.
     */
    private val navigationManagerReadyCallbacks = mutableListOf<(NavigationManager) -> Unit>()

    private fun onBehaviourChanged(change: CameraBehaviourChange) {
        // Any earlier pending restore is dropped first, so only the latest change counts. A change
        // at 0 s and another at 5 s restore at 20 s, not at 15 s.
        timerTask?.cancel()
        timerTask = null

        // A behaviour without a follow position schedules a restore. A change that keeps following
        // only cancels the pending one.
        if (change.newBehaviour.position == null) {
            timerTask = object : TimerTask() {
                override fun run() {
                    // After detachFromMap, map is null, so a task that already fired does nothing.
                    map?.camera?.let { camera ->
                        val currentPosition = camera.position
                        camera.position = currentPosition.copy(
                            zoom = Zoom(17.5f),
                            tilt = Tilt(40f)
                        )
                        camera.setBehaviour(CameraBehaviour(
                            position = FollowPosition(
                                bearing = FollowBearing.SATELLITE,
                                tilt = FollowTilt.OFF,
                                zoom = FollowZoom.OFF
                            )
                        ))
                    }
                }
            }.also {
                // 15 * 1000L = 15000 ms. Every schedule uses the view's single Timer.
                timer.schedule(it, 15 * 1000L )
            }
        }
    }

    private fun onNavigationManagerReady(navigationManager: NavigationManager) {
        navigationManagerReadyCallbacks.forEach {
            it.invoke(navigationManager)
        }
        // Clearing after the loop makes each queued callback run only once.
        navigationManagerReadyCallbacks.clear()
    }

    /**
     * Подключение к карте.
     */
    override fun attachToMap(map: Map) {
        this.map = map
        map.setAttribute("navigatorOn", AttributeValue(true))
        val smoothMyLocationController = createSmoothMyLocationController()
        val myLocationMapObjectSource = MyLocationMapObjectSource(
            context = sdkContext,
            directionBehaviour = MyLocationDirectionBehaviour.FOLLOW_SATELLITE_HEADING,
            controller = smoothMyLocationController
        ).also {
            map.addSource(it)
            closeables.add(it)
        }

        map.camera.apply {
            val pos = CameraPositionPoint(0.5f, 0.8f)
            setPositionPoint(pos, CameraPositionPointChangeBehaviour.KEEP_POSITION)
            position = position.copy(zoom = Zoom(17.5f), tilt = Tilt(40f))
            setBehaviour(CameraBehaviour(
                position = FollowPosition(
                    bearing = FollowBearing.SATELLITE,
                    tilt = FollowTilt.OFF,
                    zoom = FollowZoom.OFF
                )
            ))
            // The subscription is kept in closeables, so detachFromMap ends it together with the
            // location source.
            closeables += behaviourChannel.connect(::onBehaviourChanged)
        }
        nm = NavigationManager(context = sdkContext, maps = listOf(map))
        // Queued callbacks run synchronously here, while later callers are posted through the
        // handler.
        onNavigationManagerReady(nm!!)
    }

    override fun detachFromMap(map: Map) {
        this.map = null
        // Stops a pending 15-second restore from acting on the camera after detach.
        this.timerTask?.cancel()
        closeables.forEach { it.close() }
        closeables.clear()
    }

    fun getNavigationManager(): NavigationManager? = nm

    /**
     * Обратный вызов, возвращающий NavigationManager.
     * @param callback обратный вызов, возвращающий NavigationManager.
     */
    fun getNavigationManagerAsync(callback: (NavigationManager) -> Unit) {
        nm?.let {
            // Once the manager exists, the callback is posted to the view's handler instead of
            // being called inline.
            handler.post { callback(it) }
            return
        }
        navigationManagerReadyCallbacks.add(callback)
    }
}
