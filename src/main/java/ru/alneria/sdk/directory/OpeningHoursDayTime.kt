package ru.alneria.sdk.directory

/**
 * Время суток
 *
 * @property hour час
 * @property minute минуты
 */
data class OpeningHoursDayTime (val hour: Int, val minute: Int)
