/*
 * Supplies image data on demand through a single load call.
 */
package ru.alneria.sdk.map

interface ImageLoader {
    fun load(): ImageData
}
