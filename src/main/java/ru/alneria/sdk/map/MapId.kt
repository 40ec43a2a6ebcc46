package ru.alneria.sdk.map

/**
 * Map id - numeric map identifier
 */
data class MapId(val value: Int)
