package ru.alneria.sdk.map

/**
 * Передаёт события карты (сдвиг, масштаб, поворот, наклон) в карту.
 */
class MapEventProcessor(private val map: Map) {
    fun process(event: Event) = map.`$processEvent`(event)
}
