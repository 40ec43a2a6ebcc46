package ru.alneria.sdk.directory

/**
 * Время работы
 *
 * @property weekOpeningHours периоды работы постгруппированные по дням недели
 * @property isOpen24x7 флаг работы без остановок
 */
data class OpeningHours (val weekOpeningHours: List<List<OpeningHoursPeriod>>, val isOpen24x7: Boolean)
