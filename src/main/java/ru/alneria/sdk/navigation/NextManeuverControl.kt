/*
 * Shows the upcoming maneuver as an icon, a distance and a road name, kept in step with three
 * channels of a navigation model. Construction inflates the layout into this control, and
 * attachToModel then subscribes to route changes, maneuver index changes and distance counter
 * changes, storing each subscription handle in closeables. A route change clears everything, an
 * index change fills in the icon and road name from the model's current route, and a counter
 * change fills in only the distance. The views are looked up by id on every event instead of being
 * cached.
 */
package ru.alneria.sdk.navigation

import ru.alneria.sdk.navigation.NavigationExtraKt.metersToUiString
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import ru.alneria.sdk.R

class NextManeuverControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : NavigationControl(context, attrs, defStyleAttr) {
    /**
     * Adds the layout's children to this control, so the ids used by reset and the channel
     * callbacks resolve. Those callbacks run only after attachToModel, which follows construction.
     */
    init {
        FrameLayout.inflate(context, R.layout.dgis_navigator_next_maneuver_control, this)
    }

    /**
     * Clears all three views. It is used for a new route, a null index and an out-of-range index,
     * so stale data from a previous maneuver never stays on screen.
     */
    private fun reset() {
        findViewById<ImageView>(R.id.dgisNavigatorNextManeuverControlIcon).setImageDrawable(null)
        findViewById<TextView>(R.id.dgisNavigatorNextManeuverControlDistance).text = ""
        findViewById<TextView>(R.id.dgisNavigatorNextManeuverControlStreetName).text = ""
    }

    override fun attachToModel(model: Model) {
        // A route change also empties the distance, which then stays blank until the next counters
        // event arrives.
        closeables.add(model.routeInfoChannel.connect {
            reset()
        })

        closeables.add(model.maneuverInstructionIndexChannel.connect { maneuverInstructionIndex ->
            if (maneuverInstructionIndex == null) {
                reset()
                return@connect
            }
            // The list is read from the model when the event fires, so the index is resolved
            // against whatever route the model holds at that moment.
            val maneuverInstructions = model.routeInfo.maneuverInstructions
            // For example, with 3 instructions, indices 0 to 2 are shown, while 3 or -1 fall
            // through to reset.
            if (maneuverInstructionIndex.toInt() >= 0 &&
                maneuverInstructionIndex.toInt() < maneuverInstructions.size
            ) {
                val currentInstruction = maneuverInstructions[maneuverInstructionIndex.toInt()]
                val maneuverIcon =
                    findViewById<ImageView>(R.id.dgisNavigatorNextManeuverControlIcon)
                // Each listed type maps to its light drawable, and any other type maps to -1,
                // which stands for no icon.
                val idResource = when (currentInstruction.type) {
                    ManeuverInstructionType.START -> R.drawable.dgis_ic_maneuver_start_light
                    ManeuverInstructionType.FINISH -> R.drawable.dgis_ic_maneuver_finish_light
                    ManeuverInstructionType.CROSSROAD_STRAIGHT -> R.drawable.dgis_ic_maneuver_crossroad_straight_light
                    ManeuverInstructionType.CROSSROAD_SLIGHTLY_LEFT -> R.drawable.dgis_ic_maneuver_crossroad_slightly_left_light
                    ManeuverInstructionType.CROSSROAD_LEFT -> R.drawable.dgis_ic_maneuver_crossroad_left_light
                    ManeuverInstructionType.CROSSROAD_SHARPLY_LEFT -> R.drawable.dgis_ic_maneuver_crossroad_sharply_left_light
                    ManeuverInstructionType.CROSSROAD_SLIGHTLY_RIGHT -> R.drawable.dgis_ic_maneuver_crossroad_slightly_right_light
                    ManeuverInstructionType.CROSSROAD_RIGHT -> R.drawable.dgis_ic_maneuver_crossroad_right_light
                    ManeuverInstructionType.CROSSROAD_SHARPLY_RIGHT -> R.drawable.dgis_ic_maneuver_crossroad_sharply_right_light
                    ManeuverInstructionType.CROSSROAD_KEEP_LEFT -> R.drawable.dgis_ic_maneuver_crossroad_keep_left_light
                    ManeuverInstructionType.CROSSROAD_KEEP_RIGHT -> R.drawable.dgis_ic_maneuver_crossroad_keep_right_light
                    ManeuverInstructionType.CROSSROAD_UTURN -> R.drawable.dgis_ic_maneuver_crossroad_uturn_light
                    ManeuverInstructionType.ROUNDABOUT_FORWARD -> R.drawable.dgis_ic_maneuver_roundabout_forward_light
                    ManeuverInstructionType.ROUNDABOUT_LEFT_45 -> R.drawable.dgis_ic_maneuver_roundabout_left_45_light
                    ManeuverInstructionType.ROUNDABOUT_LEFT_90 -> R.drawable.dgis_ic_maneuver_roundabout_left_90_light
                    ManeuverInstructionType.ROUNDABOUT_LEFT_135 -> R.drawable.dgis_ic_maneuver_roundabout_left_135_light
                    ManeuverInstructionType.ROUNDABOUT_RIGHT_45 -> R.drawable.dgis_ic_maneuver_roundabout_right_45_light
                    ManeuverInstructionType.ROUNDABOUT_RIGHT_90 -> R.drawable.dgis_ic_maneuver_roundabout_right_90_light
                    ManeuverInstructionType.ROUNDABOUT_RIGHT_135 -> R.drawable.dgis_ic_maneuver_roundabout_right_135_light
                    ManeuverInstructionType.ROUNDABOUT_BACKWARD -> R.drawable.dgis_ic_maneuver_roundabout_backward_light
                    ManeuverInstructionType.ROUNDABOUT_EXIT -> R.drawable.dgis_ic_maneuver_roundabout_exit_light
                    ManeuverInstructionType.UTURN -> R.drawable.dgis_ic_maneuver_uturn_light
                    else -> -1
                }
                // For -1 the drawable is null, so setImageDrawable clears the icon instead of
                // leaving the previous maneuver's image.
                val nextManeuverIcon = if (idResource != -1 && context != null) {
                    ContextCompat.getDrawable(context, idResource)
                } else null
                maneuverIcon.setImageDrawable(nextManeuverIcon)
                val streetName =
                    findViewById<TextView>(R.id.dgisNavigatorNextManeuverControlStreetName)
                // Only the icon and road name change here; the distance belongs to the counters
                // subscription.
                streetName.text = currentInstruction.roadName
            } else {
                reset()
            }
        })

        // If the counters or their maneuver distance are null, the text becomes empty; otherwise
        // the value is passed to metersToUiString as an Int.
        closeables.add(model.distanceCountersChannel.connect {
            findViewById<TextView>(R.id.dgisNavigatorNextManeuverControlDistance).text =
                it?.maneuver?.let { distance -> metersToUiString(distance.toInt()) } ?: ""
        })
    }
}
