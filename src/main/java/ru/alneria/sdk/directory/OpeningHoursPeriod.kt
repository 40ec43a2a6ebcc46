package ru.alneria.sdk.directory

/**
 * Период работы
 *
 * @property from время/дата начала рабочего дня
 * @property to время/дата окончания рабочего дня
 */
data class OpeningHoursPeriod (val from: OpeningHoursDayTime, val to: OpeningHoursDayTime)
