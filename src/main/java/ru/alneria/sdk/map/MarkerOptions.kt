package ru.alneria.sdk.map

import ru.alneria.sdk.geometry.GeoPointWithElevation

/**
 * Параметры маркера на карте.
 *
 * @property position Geo-координаты маркера
 * @property icon Иконка маркера
 * @property iconMapDirection Направление иконки маркера
 * @property anchor Якорь иконки маркера. Описывает смещение иконки относительно точки position
 * @property text Текст рядом с маркером
 * @property textStyle Стиль отображения текста
 * @property iconOpacity Прозрачность иконки маркера
 * @property visible Признак видимости маркера на карте
 * @property draggable Признак возможности перетаскивания маркера
 * @property iconWidth Ширина иконки маркера
 * @property userData Пользовательские данные маркера
 * @property zIndex Z-индекс отображения маркера
 * @property animatedAppearance Признак анимации появления маркера
 */
data class MarkerOptions(
    val position: GeoPointWithElevation,
    val icon: Image?,
    val iconMapDirection: MapDirection? = null,
    val anchor: Anchor = Anchor(0.5f, 0.5f),
    val text: String? = null,
    val textStyle: TextStyle? = null,
    val iconOpacity: Opacity = Opacity(1.0f),
    val visible: Boolean = true,
    val draggable: Boolean = false,
    val iconWidth: LogicalPixel = LogicalPixel(0f),
    val userData: Any? = null,
    val zIndex: ZIndex = ZIndex(0),
    val animatedAppearance: Boolean = true
)
