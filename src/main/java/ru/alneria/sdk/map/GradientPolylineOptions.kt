package ru.alneria.sdk.map

/**
 * Градиентная окраска линии: colorIndices[i] — индекс цвета в colors для i-й точки.
 */
data class GradientPolylineOptions(
    val colors: List<Color> = emptyList(),
    val colorIndices: List<Int> = emptyList(),
)
