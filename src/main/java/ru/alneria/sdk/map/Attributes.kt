/*
 * Wraps a native attribute store keyed by name. Reads, writes and removals go straight to native
 * methods, and changed exposes a Channel of name lists.
 */
package ru.alneria.sdk.map

import kotlin.collections.Map
import ru.alneria.sdk.Channel
import ru.alneria.sdk.NativeObject

class Attributes (nativePointer: Long) : NativeObject(nativePointer) {
    public val attributeNames: List<String>
    get() = run {
        val result = _attributeNames()
        result
    }

    /**
     * Each access calls _changed again rather than caching the channel.
     */
    public val changed: Channel<List<String>>
    get() = run {
        val result = _changed()
        result
    }

    private external fun _attributeNames(): List<String>
    public external fun getAttributeValue(name: String): AttributeValue
    public external fun removeAttribute(name: String): Unit
    public external fun setAttributeValue(name: String, value: AttributeValue): Unit
    private external fun _changed(): Channel<List<String>>
    /**
     * names defaults to an empty list, and its effect is decided natively.
     */
    public external fun setAttributeValues(values: Map<String, AttributeValue>, names: List<String> = emptyList()): Unit
}
