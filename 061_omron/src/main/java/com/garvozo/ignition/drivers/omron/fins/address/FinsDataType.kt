/*
 * Describes the data types a FINS address can hold as a sealed hierarchy. Each instance carries a
 * synchronized map of typed attributes that it can read, write and test. Plain subclasses compare
 * by class and attributes, while Bit and String are data classes and compare by their constructor
 * values. Extension functions map each type to its size and to the OPC UA type used to expose it.
 * A Bit takes its size from the type it indexes into.
 */
package com.garvozo.ignition.drivers.omron.fins.address

import java.util.Collections
import org.eclipse.milo.opcua.stack.core.OpcUaDataType

sealed class FinsDataType(
    val attributes: MutableMap<Attribute<*>, Any> = Collections.synchronizedMap(mutableMapOf())
) {

    //region Attribute operations
    operator fun contains(attribute: Attribute<*>) = attributes.containsKey(attribute)
    /**
     * Returns null when the attribute is absent or its stored value is not a T.
     */
    inline operator fun <reified T> get(attribute: Attribute<T>) = attributes[attribute] as? T
    /**
     * Falls back to the attribute's own default when the attribute is missing or has the wrong
     * type; the default is not written into the map.
     */
    inline fun <reified T> getOrDefault(attribute: Attribute<T>) = attributes[attribute] as? T ?: attribute.getDefault()
    /**
     * Typing the value as T ties it to its key, which is what lets the casts in get and
     * getOrDefault succeed.
     */
    operator fun <T : Any> set(attribute: Attribute<T>, value: T) = attributes.set(attribute, value)
    //endregion

    //region Equality checks
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The class check keeps Int16 and UInt16 unequal even when their attribute maps match.
        if (javaClass != other?.javaClass) return false

        other as FinsDataType

        if (attributes != other.attributes) return false

        return true
    }

    override fun hashCode(): Int {
        return attributes.hashCode()
    }
    //endregion

    //region Primitive types

    data class Bit(val index: UInt, val underlying: FinsDataType) : FinsDataType() {
        init {
            // Forbids nesting a Bit inside a Bit, Bool or String: Bit(3u, Int16()) is accepted,
            // but Bit(0u, Bool()) throws. The index is not range-checked here.
            if (underlying is Bit || underlying is Bool || underlying is String) {
                throw IllegalArgumentException("underlying type not allowed: $underlying")
            }
        }
    }

    class Bool : FinsDataType() {
        override fun toString(): kotlin.String = "Bool"
    }


    class Bcd16 : FinsDataType() {
        override fun toString(): kotlin.String = "Bcd16"
    }

    class Bcd32 : FinsDataType() {
        override fun toString(): kotlin.String = "Bcd32"
    }

    class Int16 : FinsDataType() {
        override fun toString(): kotlin.String = "Int16"
    }

    class Int32 : FinsDataType() {
        override fun toString(): kotlin.String = "Int32"
    }

    class Int64 : FinsDataType() {
        override fun toString(): kotlin.String = "Int64"
    }

    class UInt16 : FinsDataType() {
        override fun toString(): kotlin.String = "UInt16"
    }

    class UInt32 : FinsDataType() {
        override fun toString(): kotlin.String = "UInt32"
    }

    class UInt64 : FinsDataType() {
        override fun toString(): kotlin.String = "UInt64"
    }

    class Float : FinsDataType() {
        override fun toString(): kotlin.String = "Float"
    }

    class Double : FinsDataType() {
        override fun toString(): kotlin.String = "Double"
    }

    data class String(val length: UShort) : FinsDataType() {
        override fun toString(): kotlin.String = "String$length"
    }

    //endregion
}

/**
 * Compares runtime classes only, so String(4u) isA String(10u) is true whatever their attributes
 * or lengths.
 */
infix fun FinsDataType.isA(other: FinsDataType) = this::class == other::class

/**
 * Fixed widths are 1 for Bool and 2, 4 or 8 for 16-, 32- and 64-bit types. Bit(0u, Int32()) gives
 * 4 and String(10u) gives 10.
 */
fun FinsDataType.size(): UInt =
    when (this) {
        is FinsDataType.Bit -> this.underlying.size()

        is FinsDataType.Bool -> 1u

        is FinsDataType.Bcd16,
        is FinsDataType.Int16,
        is FinsDataType.UInt16 -> 2u

        is FinsDataType.Bcd32,
        is FinsDataType.Int32,
        is FinsDataType.UInt32,
        is FinsDataType.Float -> 4u

        is FinsDataType.Int64,
        is FinsDataType.UInt64,
        is FinsDataType.Double -> 8u

        is FinsDataType.String -> this.length.toUInt()
    }

/**
 * Bit maps to Boolean whatever its underlying type is.
 */
fun FinsDataType.toOpcUaDataType(): OpcUaDataType =
    when (this) {
        is FinsDataType.Bool -> OpcUaDataType.Boolean

        is FinsDataType.Int16 -> OpcUaDataType.Int16
        is FinsDataType.Int32 -> OpcUaDataType.Int32
        is FinsDataType.Int64 -> OpcUaDataType.Int64

        is FinsDataType.UInt16 -> OpcUaDataType.UInt16
        is FinsDataType.UInt32 -> OpcUaDataType.UInt32
        is FinsDataType.UInt64 -> OpcUaDataType.UInt64

        is FinsDataType.Float -> OpcUaDataType.Float
        is FinsDataType.Double -> OpcUaDataType.Double

        is FinsDataType.String -> OpcUaDataType.String

        // BCD 16/32 values are returned as UInt16/32
        is FinsDataType.Bcd16 -> OpcUaDataType.UInt16
        is FinsDataType.Bcd32 -> OpcUaDataType.UInt32
        is FinsDataType.Bit -> OpcUaDataType.Boolean
    }
