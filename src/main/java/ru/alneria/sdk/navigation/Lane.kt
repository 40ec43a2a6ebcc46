package ru.alneria.sdk.navigation

import java.util.EnumSet

/**
 * Lane explanation.
 * @property activeManeuverIcon is the symbol that indicates the direction to go over the selected lane,
 * maybe none.
 * @property maneuverIcons is the list of supported maneuver's directions.
 * @property prohibited indicates if the lane is prohibited or not.
 * @property onlyPublicTransport indicates if the lane only for public transport or not.
 */
public data class Lane(
    val activeManeuverIcon: ManeuverIcon = ManeuverIcon.UNDEFINED,
    val maneuverIcons: EnumSet<ManeuverIcon>,
    val prohibited: Boolean = false,
    val onlyPublicTransport: Boolean = false,
)
