package ru.alneria.sdk.map

import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Стили для окружности
 * @param position центр окружности
 * @param radius радиус окружности в метрах
 * @param color заливка окружности цветом [Color]
 * @param strokeWidth толщина линии окружности
 * @param strokeColor цвет линии окружности
 * @param visible видимость окружности
 * @param userData данные, связанные с окружностью
 * @param zIndex индекс отрисовки окружности
 */
public data class CircleOptions(
    val position: GeoPoint,
    val radius: Meter,
    val color: Color = Color(),
    val strokeWidth: LogicalPixel = LogicalPixel(0f),
    val strokeColor: Color = Color(),
    val visible: Boolean = true,
    val userData: Any? = null,
    val zIndex: ZIndex = ZIndex(0),
)
