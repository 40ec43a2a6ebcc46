package ru.alneria.sdk.navigation

import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.routing.RouteDistance

/**
 * Only type, landmark and roadRule have defaults. laneSignIndex is nullable but has no default, so
 * callers must pass null explicitly along with roadName, exitName, distanceToNextManeuver and
 * geoPoint.
 */
data class ManeuverInstruction(
    /**
     * Тип маневра.
     */
    val type: ManeuverInstructionType = ManeuverInstructionType.NONE,

    /**
     * Текущее название дороги на которой находится пользователь.
     */
    val roadName: String,

    /**
     * Название съезда, который поедет пользователь.
     */
    val exitName: String,

    /**
     * Ориентир относительно, которого должен быть совершен маневр.
     */
    val landmark: Landmark = Landmark.NONE,

    /**
     * Дистанция до точки, где должен быть совершен маневр.
     */
    val distanceToNextManeuver: RouteDistance,

    /**
     * Точка, где должен быть совершен маневр.
     */
    val geoPoint: GeoPoint,

    /**
     * Текущий индекс полосы, с которой будет произведен маневр.
     */
    val laneSignIndex: Long?,

    /**
     * Правила какого рода дороги нужно учитывать для выполнения маневра: левостороннего,
     * правостороннего движения или без учета в зависимости от маневра.
     */
    val roadRule: RoadRule = RoadRule.UNKNOWN,
)
