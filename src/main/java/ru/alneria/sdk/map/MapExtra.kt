/*
 * Adds Map helpers: cloning through cloneNativePtr, and attribute edits that close the fetched
 * Attributes object after each change.
 */
package ru.alneria.sdk.map

fun Map.clone(): Map {
    return Map(cloneNativePtr())
}

fun Map.setAttribute(name: String, value: AttributeValue) {
    return attributes.use {
        it.setAttributeValue(name, value)
    }
}

fun Map.removeAttribute(name: String) {
    return attributes.use {
        it.removeAttribute(name)
    }
}

fun Map.setTheme(theme: String) = setAttribute("theme", AttributeValue(theme))
