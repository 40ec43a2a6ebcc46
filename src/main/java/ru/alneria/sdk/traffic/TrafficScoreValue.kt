package ru.alneria.sdk.traffic

/**
 * Значение Traffic Score.
 */
data class TrafficScoreValue(
    val state: TrafficScoreState = TrafficScoreState.PENDING,
    val score: Int?,
)
