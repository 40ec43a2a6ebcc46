package ru.alneria.sdk.map

/**
 * Layer ID.
 *
 * Example: "road".
 */
data class StyleLayerId(val id: String)
