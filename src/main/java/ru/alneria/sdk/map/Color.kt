package ru.alneria.sdk.map

/**
 * Цвет.
 * @param argb Целочисленное представление цвета в формате ARGB.
 */
public data class Color(
    val argb: Int = 0xFF000000.toInt(),
)
