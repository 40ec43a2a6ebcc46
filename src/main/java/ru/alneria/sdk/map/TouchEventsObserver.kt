/*
 * Every callback has an empty default, so an observer overrides only the gestures it needs.
 */
package ru.alneria.sdk.map

/**
 * Получает жесты пользователя на карте.
 */
interface TouchEventsObserver {
    fun onTap(point: ScreenPoint) {}
    fun onLongTouch(point: ScreenPoint) {}
    fun onDragBegin(data: DragBeginData) {}
    fun onDragMove(point: ScreenPoint) {}
    fun onDragEnd() {}
}
