package ru.alneria.sdk.traffic

import androidx.annotation.ColorRes
import ru.alneria.sdk.R

/**
 * Colour of a traffic score: 0..3 green, 4..6 yellow, 7 and above red.
 */
@ColorRes
fun Int.toTrafficColor(): Int = when {
    this <= 3 -> R.color.dgis_traffic_green
    this <= 6 -> R.color.dgis_traffic_yellow
    else -> R.color.dgis_traffic_red
}
