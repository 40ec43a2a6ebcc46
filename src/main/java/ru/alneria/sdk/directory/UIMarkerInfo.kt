package ru.alneria.sdk.directory

/**
 * Информация о синтезированном маркере
 *
 * @property objectId ID объекта, который представляет маркер
 * @property label ярлык
 */
data class UIMarkerInfo (val objectId: DirectoryObjectId, val label: String?)
