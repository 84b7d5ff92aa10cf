/*
 * Defines the FINS data types as a sealed hierarchy whose instances each carry their own
 * synchronized map of typed attributes, such as word order. Attributes are written with set and
 * read back with get or getOrDefault. Bit wraps another type at a bit index. String carries a byte
 * length.
 */
package com.garvozo.ignition.drivers.omron.fins.address

import java.util.Collections

/**
 * Represents a FINS data type, and supports metadata tags for additional information about the data type.
 */
sealed class FinsDataType(
    val attributes: MutableMap<Attribute<*>, Any> = Collections.synchronizedMap(mutableMapOf())
) {
    operator fun contains(attribute: Attribute<*>) = attributes.containsKey(attribute)

    /**
     * The reified safe cast returns null, rather than throwing, when the stored value is not a T.
     */
    inline operator fun <reified T> get(attribute: Attribute<T>): T? {
        return attributes[attribute] as? T
    }

    /**
     * Falls back to the attribute's default when the value is absent or has the wrong type.
     */
    inline fun <reified T> getOrDefault(attribute: Attribute<T>): T {
        return get(attribute) ?: attribute.default
    }

    /**
     * Replaces any earlier value. T : Any keeps nulls out of the map.
     */
    operator fun <T : Any> set(attribute: Attribute<T>, value: T) {
        attributes[attribute] = value
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Different subclasses are never equal, so Int16 never equals UInt16 even with identical
        // attributes.
        if (javaClass != other?.javaClass) return false

        other as FinsDataType

        if (attributes != other.attributes) return false

        return true
    }

    override fun hashCode(): Int = attributes.hashCode()

    /**
     * As a data class, its generated equals compares only index and underlying and ignores
     * attributes.
     */
    data class Bit internal constructor(val index: UInt, val underlying: FinsDataType) : FinsDataType() {
        init {
            // A bit may not be taken from another Bit, a Bool or a String.
            require(underlying !is Bit && underlying !is Bool && underlying !is String) {
                "underlying type not allowed: $underlying"
            }
        }
    }

    class Bool : FinsDataType() {
        override fun toString() = "Bool"
    }

    class Bcd16 : FinsDataType() {
        override fun toString() = "Bcd16"
    }

    class Bcd32 : FinsDataType() {
        override fun toString() = "Bcd32"
    }

    class Int16 : FinsDataType() {
        override fun toString() = "Int16"
    }

    class Int32 : FinsDataType() {
        override fun toString() = "Int32"
    }

    class Int64 : FinsDataType() {
        override fun toString() = "Int64"
    }

    class UInt16 : FinsDataType() {
        override fun toString() = "UInt16"
    }

    class UInt32 : FinsDataType() {
        override fun toString() = "UInt32"
    }

    class UInt64 : FinsDataType() {
        override fun toString() = "UInt64"
    }

    class Float : FinsDataType() {
        override fun toString() = "Float"
    }

    class Double : FinsDataType() {
        override fun toString() = "Double"
    }

    data class String(val length: UShort) : FinsDataType() {
        /**
         * Appends the length, so length 10 prints "String10".
         */
        override fun toString() = "String$length"
    }
}
