package ru.alneria.sdk.map

/**
 * Данные для функции перетаскивания, задаваемой классом [DragObjectController].
 *
 * @param point позиция начала перемещения в экранных координатах.
 * @param item объект, который планируется перетащить.
 */
data class DragBeginData(val point: ScreenPoint, val item: RenderedObject)
