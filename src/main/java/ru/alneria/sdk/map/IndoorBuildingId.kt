/*
 * A data class wrapping a building's Long id, compared by value.
 */
package ru.alneria.sdk.map

data class IndoorBuildingId(val value: Long)
