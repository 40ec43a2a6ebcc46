/*
 * Map view built on TextureView that wraps the SurfaceTexture in a Surface and passes it to a
 * MapSurfaceProvider, forwarding size changes and touches. The surface and the provider may arrive
 * in either order, and `onMapReady` hands over a surface that is already available. On destruction
 * the view keeps ownership of the texture and releases both the Surface and the SurfaceTexture
 * itself.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View

internal class MapTextureView(context: Context) : TextureView(context),
    TextureView.SurfaceTextureListener, MapViewImpl {

    private var surface: Surface? = null
    private var surfaceProvider: MapSurfaceProvider? = null
    private var gestureRecognitionManager: MapGestureRecognitionManager? = null

    init {
        surfaceTextureListener = this
    }

    override fun onMapReady(
        surfaceProvider: MapSurfaceProvider,
        mapGestureRecognitionManager: MapGestureRecognitionManager
    ) {
        this.surfaceProvider = surfaceProvider
        gestureRecognitionManager = mapGestureRecognitionManager
        // Covers the case where the texture became available before the map was ready.
        surface?.let { surface ->
            surfaceProvider.setSurface(surface, ScreenSize(width, height))
        }
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        val surface = Surface(surfaceTexture)
        this.surface = surface
        surfaceProvider?.setSurface(surface, ScreenSize(width, height))
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        surfaceProvider?.resizeSurface(ScreenSize(width, height))
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        // Local copies are taken because the fields are cleared at once, while the release may run
        // later in the async callback.
        val surface = surface
        this.surface = null
        val provider = surfaceProvider
        if (provider != null) {
            // Release only after the native side has finished with the surface.
            provider.destroySurfaceAsync().onResult {
                surface?.release()
                surfaceTexture.release()
            }
        } else {
            surface?.release()
            surfaceTexture.release()
        }
        // Returning false tells TextureView not to release the SurfaceTexture itself. That is why
        // both branches above release it.
        return false
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gestureRecognitionManager?.getGestureRecognitionEngine()?.processMotionEvent(event)
            ?: false
    }

    override fun destroy() {
        // Only drops references; surface release still happens through
        // `onSurfaceTextureDestroyed`.
        surfaceProvider = null
        gestureRecognitionManager = null
    }

    override fun getView(): View {
        return this
    }
}
