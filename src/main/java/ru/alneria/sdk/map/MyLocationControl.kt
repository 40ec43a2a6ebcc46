/*
 * Shows an inflated button bound to a MyLocationControlModel. attachToMap builds the model from
 * the map, mirrors its enabled channel onto the button and forwards clicks to onClicked.
 * detachFromMap removes the click listener, closes the channel subscription and then closes the
 * model, so it is expected after attachToMap.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageButton

import ru.alneria.sdk.R

/**
 * Контрол «моё местоположение» на карте.
 */
class MyLocationControl : MapControl {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)


    private var model: MyLocationControlModel? = null
    private var enabledChannelCloseable: AutoCloseable? = null

    /**
     * Inflating at construction makes the dgis_my_location button exist before attachToMap and
     * detachFromMap look it up.
     */
    init {
        FrameLayout.inflate(context, R.layout.dgis_my_location_control, this)
    }

    override fun attachToMap(map: Map) {
        with(MyLocationControlModel(map)) {
            val button = findViewById<ImageButton>(R.id.dgis_my_location)
            enabledChannelCloseable = isEnabledChannel.connect { button.isEnabled = it }
            button.setOnClickListener { onClicked() }
            model = this
        }
    }

    override fun detachFromMap(map: Map) {
        findViewById<ImageButton>(R.id.dgis_my_location).setOnClickListener(null)

        // The subscription is closed before the model, so the button stops receiving enabled
        // updates first.
        enabledChannelCloseable?.close()

        enabledChannelCloseable = null
        model?.close()
    }
}
