/*
 * Shows the current speed and the speed limit in an inflated layout, driven by two model channels.
 * Each channel callback fills its own text view. It then recolors the current-speed text using the
 * other value read from the model, so the color is right whichever value changes last. The text is
 * white when the speed or the limit is absent or the speed is at most the limit, and red when the
 * speed is above it.
 */
package ru.alneria.sdk.navigation

import ru.alneria.sdk.navigation.NavigationExtraKt.metersPerSecondToKilometersPerHour
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import ru.alneria.sdk.R

class SpeedsInfoControl @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : NavigationControl(context, attrs, defStyleAttr) {
    init {
        // Inflating in init means the ids looked up in the channel callbacks already exist by the
        // time attachToModel runs.
        inflate(context, R.layout.dgis_navigator_speeds_info_control, this)
    }

    override fun attachToModel(model: Model) {
        closeables.add(model.currentSpeedChannel.connect {
            val speedsInfo = findViewById<LinearLayout>(R.id.dgisNavigatorSpeedsInfo)
            val currentSpeedTextView = speedsInfo.findViewById<TextView>(R.id.dgisNavigatorCurrentSpeedTextView)

            if (it == null) {
                currentSpeedTextView.text = ""
                currentSpeedTextView.setTextColor(Color.WHITE)
            } else {
                // toInt truncates the converted value, so a result such as 59.9 is shown as 59.
                val kph = metersPerSecondToKilometersPerHour(it).toInt()
                currentSpeedTextView.text = "$kph км/ч"

                val maxSpeed = model.maxSpeedLimitChannel.value
                // The check compares the raw model values, not the rounded km/h text, so a speed
                // exactly equal to the limit stays white.
                if (maxSpeed == null || it <= maxSpeed) {
                    currentSpeedTextView.setTextColor(Color.WHITE)
                } else {
                    currentSpeedTextView.setTextColor(Color.RED)
                }
            }
        })

        closeables.add(model.maxSpeedLimitChannel.connect {
            val speedsInfo = findViewById<LinearLayout>(R.id.dgisNavigatorSpeedsInfo)
            val maxAllowedSpeedTextView = speedsInfo.findViewById<TextView>(R.id.dgisNavigatorMaxAllowedSpeedTextView)

            if (it == null) {
                maxAllowedSpeedTextView.text = ""
                speedsInfo.findViewById<TextView>(R.id.dgisNavigatorCurrentSpeedTextView).setTextColor(Color.WHITE)
            } else {
                // Only the number is shown here, with no unit, unlike the current speed text.
                val kph = metersPerSecondToKilometersPerHour(it.toDouble()).toInt()
                maxAllowedSpeedTextView.text = "$kph"

                val currentSpeedTextView =
                    speedsInfo.findViewById<TextView>(R.id.dgisNavigatorCurrentSpeedTextView)
                val currentSpeed = model.currentSpeed

                val currentSpeedTextColor = if (currentSpeed == null || currentSpeed <= it) Color.WHITE else Color.RED
                currentSpeedTextView.setTextColor(currentSpeedTextColor)
            }
        })
    }

}
