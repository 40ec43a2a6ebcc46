package ru.alneria.sdk.map

import ru.alneria.sdk.Duration

/**
 * Управляет перелётом камеры: её положение в каждый момент анимации.
 */
interface CameraMoveController {
    fun animationTime(): Duration
    fun position(time: Duration): CameraPosition
}
