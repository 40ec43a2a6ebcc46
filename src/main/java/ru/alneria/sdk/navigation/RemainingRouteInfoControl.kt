/*
 * Shows the remaining route distance and an estimated arrival clock time from two model channels,
 * each writing one text view. Every subscription handle is added to closeables, and each event
 * looks the views up again by id.
 */
package ru.alneria.sdk.navigation

import ru.alneria.sdk.navigation.NavigationExtraKt.metersToUiString
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import java.sql.Date
import java.text.SimpleDateFormat

import ru.alneria.sdk.R

class RemainingRouteInfoControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : NavigationControl(context, attrs, defStyleAttr) {
    init {
        FrameLayout.inflate(context, R.layout.dgis_navigator_remaining_route_info_control, this)
    }

    override fun attachToModel(model: Model) {
        closeables.add(model.distanceCountersChannel.connect { counters ->
            val constraintLayout =
                findViewById<ConstraintLayout>(R.id.dgisNavigatorRemainingRouteInfo)

            // A null counters object or null total leaves the field empty instead of showing the
            // old value.
            constraintLayout.findViewById<TextView>(R.id.dgisNavigatorRemainingDistanceTextView).text =
                counters?.total?.let { distance ->
                    metersToUiString(
                        distance
                    )
                } ?: ""
        })

        closeables.add(model.durationChannel.connect { duration ->
            val constraintLayout =
                findViewById<ConstraintLayout>(R.id.dgisNavigatorRemainingRouteInfo)
            constraintLayout.findViewById<TextView>(R.id.dgisNavigatorApproximateArrivalTimeTextView).text =
                duration?.let {
                    // Arrival is the current time plus the remaining duration, formatted as a
                    // 24-hour time in the default time zone. For example, at 14:50 with 25 minutes
                    // left, it shows "15:15". The value changes only when a new duration event
                    // arrives.
                    SimpleDateFormat("HH:mm").format(
                        Date(
                            System.currentTimeMillis() +
                                    duration.inMilliseconds
                        )
                    )
                } ?: ""
        })
    }
}
