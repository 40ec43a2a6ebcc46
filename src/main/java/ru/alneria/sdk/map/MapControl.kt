/*
 * Base view for controls nested in a MapView: on attach it locates that MapView, waits for its map
 * and passes it to attachToMap; on detach it hands the same map to detachFromMap and drops it.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

abstract class MapControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var map: Map? = null

    override fun onAttachedToWindow() {
        val mapView = findMapView(this)
        if (mapView == null) {
            throw RuntimeException("MapControl should be placed inside MapView")
        }
        super.onAttachedToWindow()

        // The map can arrive after the view has been detached, so it is attached only while the
        // view is still in a window.
        mapView.getMapAsync { map ->
            if (isAttachedToWindow) {
                this@MapControl.map = map
                attachToMap(this@MapControl.map!!)
            }
        }
    }

    override fun onDetachedFromWindow() {
        map?.let {
            detachFromMap(it)
        }
        map = null

        super.onDetachedFromWindow()
    }

    protected abstract fun attachToMap(map: Map)
    protected abstract fun detachFromMap(map: Map)
}
