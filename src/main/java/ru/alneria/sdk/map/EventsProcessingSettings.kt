package ru.alneria.sdk.map

/**
 * Класс, содержащий настройки для преобразования касаний для задания точек центра вращения
 * и центра зумирования.
 *
 * @property rotationCenter Настройки центра вращения.
 * @property scalingCenter Настройки центра зумирования.
 */
data class EventsProcessingSettings(
    val rotationCenter: RotationCenter,
    val scalingCenter: ScalingCenter
)
