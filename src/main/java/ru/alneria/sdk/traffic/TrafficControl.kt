/*
 * A map control view that shows traffic status: it inflates its layout, forwards button presses to
 * a TrafficControlModel, and redraws itself from the states that model publishes. attachToMap
 * creates the model for the given map, subscribes update to its stateChannel and keeps both in
 * closeables. detachFromMap closes them and drops the model, so presses before attaching or after
 * detaching do nothing. update turns status and score into visibility, tints, text and a spinning
 * loading indicator.
 */
package ru.alneria.sdk.traffic

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import ru.alneria.sdk.R
import ru.alneria.sdk.map.Map
import ru.alneria.sdk.map.MapControl

class TrafficControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : MapControl(context, attrs, defStyleAttr) {

    /**
     * Holds the model and its channel subscription from attachToMap; detachFromMap closes each one
     * in the order added and then empties the list.
     */
    private val closeables = mutableListOf<AutoCloseable>()

    /**
     * Null until attachToMap and again after detachFromMap; the click handler's safe call skips
     * presses while it is null.
     */
    private var model: TrafficControlModel? = null

    init {
        FrameLayout.inflate(context, R.layout.dgis_traffic_control, this)
        findViewById<ImageButton>(R.id.dgisTrafficControlButton).setOnClickListener {
            model?.onClicked()
        }
    }

    private fun update(state: TrafficControlState) {
        val control = findViewById<View>(R.id.dgisTrafficControl)

        // HIDDEN hides the whole control and clears the indicator's rotation, then returns early,
        // so the other children keep whatever look they had before.
        if (state.status == TrafficControlStatus.HIDDEN) {
            control.visibility = View.GONE

            val indicator = control.findViewById<View>(R.id.dgisTrafficControlLoadingIndicator)
            indicator.clearAnimation()
            return
        }

        control.visibility = View.VISIBLE

        val isChecked = state.status == TrafficControlStatus.ENABLED

        val button = findViewById<ImageButton>(R.id.dgisTrafficControlButton)
        // Example: DISABLED with score 4 gives the button the score's colour. ENABLED with score 4
        // leaves the normal background and moves the score colour onto the circle instead.
        val buttonColorId = if (state.status == TrafficControlStatus.DISABLED && state.score != null) {
            state.score.toTrafficColor()
        } else {
            R.color.dgis_map_control_background_normal
        }
        button.backgroundTintList = ContextCompat.getColorStateList(button.context, buttonColorId)
        // The icon turns blue only when the control is enabled and has no score to show.
        val iconColorId = if (isChecked && state.score == null) R.color.dgis_blue else R.color.dgis_map_control_foreground_normal
        ImageViewCompat.setImageTintList(button, ContextCompat.getColorStateList(button.context, iconColorId))

        val circle = findViewById<View>(R.id.dgisTrafficControlCircle)
        if (state.score == null) {
            circle.visibility = View.GONE
        } else {
            circle.visibility = View.VISIBLE
            // The score colour fills the circle only when enabled; otherwise the circle uses the
            // normal background tint.
            val circleColorId = if (isChecked) {
                state.score.toTrafficColor()
            } else {
                R.color.dgis_map_control_background_normal
            }
            circle.backgroundTintList = ContextCompat.getColorStateList(circle.context, circleColorId)
        }

        val text = findViewById<TextView>(R.id.dgisTrafficControlText)
        if (state.score == null) {
            text.visibility = View.GONE
        } else {
            text.visibility = View.VISIBLE
            text.text = state.score.toString()

            // White text sits on the coloured circle when enabled; otherwise the text uses the
            // normal foreground colour.
            val textColorId = if (isChecked) {
                android.R.color.white
            } else {
                R.color.dgis_map_control_foreground_normal
            }
            text.setTextColor(ContextCompat.getColor(text.context, textColorId))
        }

        val indicator = findViewById<View>(R.id.dgisTrafficControlLoadingIndicator)
        // Each LOADING update starts a new rotation: 360 degrees every 2500 ms around the
        // indicator's centre, repeating indefinitely. Any other status hides the indicator and
        // clears the rotation.
        if (state.status == TrafficControlStatus.LOADING) {
            indicator.visibility = View.VISIBLE

            val rotate = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).also {
                it.duration = 2500
                it.repeatCount = Animation.INFINITE
                it.interpolator = LinearInterpolator()
            }
            indicator.startAnimation(rotate)
        } else {
            indicator.visibility = View.GONE
            indicator.clearAnimation()
        }
    }

    override fun attachToMap(map: Map) {
        val model = TrafficControlModel(map)
        closeables.add(model)

        // The handle returned by connect is what stops update from being called once detachFromMap
        // closes it.
        closeables.add(model.stateChannel.connect(::update))
        this.model = model
    }

    override fun detachFromMap(map: Map) {
        closeables.forEach { it.close() }
        closeables.clear()

        model = null
    }
}
