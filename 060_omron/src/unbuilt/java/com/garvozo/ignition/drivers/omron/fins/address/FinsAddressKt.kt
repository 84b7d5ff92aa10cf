/*
 * Helpers on FinsAddress that render an address as text, check that its area and data type fit
 * together, and work out how many native units it spans. range depends on itemCount, which depends
 * on nativeSize and the data type size. validate returns the address itself, so calls can be
 * chained.
 */
@file:JvmName("FinsAddressKt")

package com.garvozo.ignition.drivers.omron.fins.address

import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress.Area.CNT
import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress.Area.IR
import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress.Area.TIM
import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType.Bcd16
import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType.Bit
import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType.Bool
import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType.Int16
import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType.UInt16

/**
 * A Bit address prints its underlying type and then ".index" after the address. An array address
 * prints each dimension as "[n]" inside the angle brackets.
 */
fun FinsAddress.toParseableString() = dataType.let { dt: FinsDataType ->
    when (this) {
        is FinsScalarAddress -> when (dt) {
            is FinsDataType.Bit -> "$area<${dt.underlying}>$address.${dt.index}"
            else -> "$area<$dataType>$address"
        }
        is FinsArrayAddress -> "$area<$dt${dimensions.joinToString("") { "[$it]" }}>$address"
    }
}

/**
 * Throws IllegalArgumentException on a bad area and type pair, and otherwise returns the receiver.
 */
fun FinsAddress.validate() = also { validate(dataType, area) }

// Bool is only valid in TIM and CNT, which in turn accept only Bool or Bcd16;
// IR does not accept 16-bit types.
private fun validate(dt: FinsDataType, area: FinsAddress.Area) {
    // A Bit is checked by its underlying type, so a Bit over Bool follows the same rules as Bool.
    val dataType = if (dt is Bit) dt.underlying else dt
    when (dataType) {
        is Bool -> when(area) {
            CNT, TIM -> Unit
            else -> throw IllegalArgumentException("invalid DataType for $area area: $dt")
        }
        else -> Unit
    }
    when (area) {
        CNT, TIM -> when (dataType) {
            is Bool, is Bcd16 -> Unit
            else -> throw IllegalArgumentException("invalid DataType for $area area: $dt")
        }
        IR -> when (dataType) {
            is Int16, is UInt16 -> throw IllegalArgumentException("invalid DataType for $area area: $dataType")
            else -> Unit
        }
        else -> Unit
    }
}

fun FinsAddress.itemCount(): Int = nativeSize().let { chunkSize ->
    val dtSize = dataType.size()
    // data type size rounded up to whole native units
    val scalarCount = (dtSize + (chunkSize.toUInt() - 1u)) / chunkSize.toUInt()
    when (this) {
        is FinsArrayAddress -> scalarCount * elementCount()
        else -> scalarCount
    }.toInt()
}

/**
 * Bool in TIM or CNT uses 1 unit, IR uses 4, and everything else uses 2.
 */
fun FinsAddress.nativeSize(): Int = when (area) {
    CNT, TIM -> when (dataType) {
        is Bool -> 1
        else -> 2
    }
    IR -> 4
    else -> 2
}

/**
 * Product of the dimensions. An empty list gives 1.
 */
fun FinsArrayAddress.elementCount(): UInt = dimensions.fold(1u, UInt::times)

fun FinsAddress.range(): IntRange {
    val offset = address.toInt()
    val length = itemCount()
    // Inclusive range. For example, address 100 with itemCount 3 gives 100..102.
    return offset..offset + length - 1
}
