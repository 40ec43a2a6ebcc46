/*
 * Wraps a Long identifier in its own type, compared by value.
 */
package ru.alneria.sdk.directory

data class DirectoryObjectId(val value: Long)
