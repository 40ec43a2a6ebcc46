/*
 * Holds one attribute value as a tagged union. Each of the eight public constructors stores its
 * argument with a byte index from 0 to 7, and every is property, as property and match branch
 * selects by that index. Arrays and objects hold further AttributeValue instances, so values can
 * nest. Callers either test isX and then read asX, which yields null for any other variant, or
 * call match with one lambda per variant.
 */
package ru.alneria.sdk.map

import kotlin.collections.Map

// Variant index: 0 - empty, 1 - boolean, 2 - number, 3 - integer,
// 4 - string, 5 - data, 6 - array, 7 - object.
class AttributeValue private constructor (val value: Any?, private val index: Byte) {

    /**
     * Stores Unit rather than null, so toString prints AttributeValue(kotlin.Unit).
     */
    public constructor() : this(Unit, 0)
    public constructor(z: Boolean) : this(z, 1)
    /**
     * A Double selects number and a Long selects integer, so AttributeValue(1.0) and
     * AttributeValue(1L) are different variants and are never equal.
     */
    public constructor(d: Double) : this(d, 2)
    public constructor(l: Long) : this(l, 3)
    public constructor(string: String) : this(string, 4)
    public constructor(data: ByteArray) : this(data, 5)
    public constructor(array: List<AttributeValue>) : this(array, 6)
    public constructor(item: Map<String, AttributeValue>) : this(item, 7)

    override fun equals(other: kotlin.Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is AttributeValue) {
            return false
        }

        // ByteArray == compares references, so two data values are equal only when they hold the
        // same array instance.
        return !(index != other.index || value != other.value)
    }

    @Suppress("UNCHECKED_CAST")
    val asArray: List<AttributeValue>?
    get() = if (index == 6.toByte()) value as List<AttributeValue>? else null

    val asBoolean: Boolean?
    get() = if (index == 1.toByte()) value as Boolean? else null

    val asData: ByteArray?
    get() = if (index == 5.toByte()) value as ByteArray? else null

    val asInteger: Long?
    get() = if (index == 3.toByte()) value as Long? else null

    val asNumber: Double?
    get() = if (index == 2.toByte()) value as Double? else null

    @Suppress("UNCHECKED_CAST")
    val asObject: Map<String, AttributeValue>?
    get() = if (index == 7.toByte()) value as Map<String, AttributeValue>? else null

    val asString: String?
    get() = if (index == 4.toByte()) value as String? else null

    override fun hashCode(): Int {
        // For example, the integer 5L hashes to 31*3 + 5 = 98.
        var result = 31 * index
        result += value?.hashCode() ?: 0
        return result
    }

    val isArray: Boolean
    get() = (index == 6.toByte())

    val isBoolean: Boolean
    get() = (index == 1.toByte())

    val isData: Boolean
    get() = (index == 5.toByte())

    val isEmpty: Boolean
    get() = (index == 0.toByte())

    val isInteger: Boolean
    get() = (index == 3.toByte())

    val isNumber: Boolean
    get() = (index == 2.toByte())

    val isObject: Boolean
    get() = (index == 7.toByte())

    val isString: Boolean
    get() = (index == 4.toByte())

    /**
     * For values made by the constructors the casts succeed, since each index is paired with its
     * own argument type.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> match(
        empty: () -> T,
        boolean: (kotlin.Boolean) -> T,
        number: (kotlin.Double) -> T,
        integer: (kotlin.Long) -> T,
        string: (kotlin.String) -> T,
        data: (kotlin.ByteArray) -> T,
        array: (List<AttributeValue>) -> T,
        item: (Map<kotlin.String, AttributeValue>) -> T
    ): T {
        return when (index) {
            0.toByte() -> empty.invoke()
            1.toByte() -> boolean.invoke(value as kotlin.Boolean)
            2.toByte() -> number.invoke(value as kotlin.Double)
            3.toByte() -> integer.invoke(value as kotlin.Long)
            4.toByte() -> string.invoke(value as kotlin.String)
            5.toByte() -> data.invoke(value as kotlin.ByteArray)
            6.toByte() -> array.invoke(value as List<AttributeValue>)
            7.toByte() -> item.invoke(value as Map<kotlin.String, AttributeValue>)
            else -> throw RuntimeException("Invalid variant index")
        }
    }

    override fun toString(): String {
        return "AttributeValue($value)"
    }
}
