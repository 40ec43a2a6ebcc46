/*
 * Map view built on SurfaceView that relays the holder's surface lifecycle to a MapSurfaceProvider
 * and touch events to the gesture engine. The surface and the provider may arrive in either order,
 * and whichever comes second triggers `setSurface`. Until `onMapReady` runs, touches return false
 * and surface changes are only recorded.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View

internal class MapSurfaceView(context: Context) : SurfaceView(context), MapViewImpl,
    SurfaceHolder.Callback {

    private var surface: Surface? = null
    private var surfaceProvider: MapSurfaceProvider? = null
    private var gestureRecognitionManager: MapGestureRecognitionManager? = null

    init {
        holder.addCallback(this)
    }

    override fun onMapReady(
        surfaceProvider: MapSurfaceProvider,
        mapGestureRecognitionManager: MapGestureRecognitionManager
    ) {
        this.surfaceProvider = surfaceProvider
        gestureRecognitionManager = mapGestureRecognitionManager
        // If the surface was created before the map was ready, it is handed over now, sized from
        // the view's current width and height.
        surface?.let { surface ->
            surfaceProvider.setSurface(surface, ScreenSize(width, height))
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gestureRecognitionManager?.getGestureRecognitionEngine()?.processMotionEvent(event)
            ?: false
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // The same Surface object means only the size changed, so a resize is enough.
        if (surface == holder.surface) {
            surfaceProvider?.resizeSurface(ScreenSize(width, height))
        } else {
            // A different surface replaces the old one, so the previous native surface is
            // destroyed before the new one is set.
            if (surface != null) {
                surfaceProvider?.destroySurface()
            }
            val newSurface = holder.surface
            // The surface is recorded even when the provider is still null, so that `onMapReady`
            // can hand it over later.
            surface = newSurface
            surfaceProvider?.setSurface(newSurface, ScreenSize(width, height))
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Clearing the field keeps a later `onMapReady` from passing a surface that no longer
        // exists.
        surface = null
        surfaceProvider?.destroySurface()
    }

    override fun destroy() {
        // Only drops references; it does not ask the provider to destroy the surface.
        surfaceProvider = null
        gestureRecognitionManager = null
    }

    override fun getView(): View {
        return this
    }
}
