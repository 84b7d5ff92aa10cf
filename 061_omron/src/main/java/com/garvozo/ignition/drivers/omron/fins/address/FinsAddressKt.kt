/*
 * Extension helpers that render, check and size FINS addresses. toParseableString writes the text
 * form that FinsAddressParser reads back, and validate enforces which data types each area
 * accepts. Sizing builds upward: nativeSize gives one item's width for the area, itemCount divides
 * the type size by it and multiplies by elementCount for arrays, and range turns that count into
 * an inclusive address span.
 */
@file:JvmName("FinsAddressKt")

package com.garvozo.ignition.drivers.omron.fins.address

fun FinsAddress.toParseableString(): String {
    val dt = dataType
    return when (this) {
        is FinsScalarAddress -> when (dt) {
            is FinsDataType.Bit -> "$area<${dt.underlying}>$address.${dt.index}"
            else -> "$area<$dataType>$address"
        }

        is FinsArrayAddress -> "$area<$dt${dimensions.joinToString("") { "[$it]" }}>$address"
    }
}

/**
 * Performs some validation on the given address and returns it if valid.
 *
 * @throws IllegalArgumentException if the address is invalid.
 */
fun FinsAddress.validate(): FinsAddress = apply {
    validate(dataType, area)
}

private fun validate(type: FinsDataType, area: FinsAddress.Area) {
    // Bit types are checked by their underlying type.
    val dataType = type.let { t -> (t as? FinsDataType.Bit)?.underlying ?: t }

    // Bool is accepted only in TIM and CNT, where every other type must be Bcd16; IR refuses
    // 16-bit integers.
    if (dataType is FinsDataType.Bool) {
        require(area == FinsAddress.Area.TIM || area == FinsAddress.Area.CNT) {
            "invalid DataType for $area area: $type"
        }
    } else {
        when (area) {
            FinsAddress.Area.TIM,
            FinsAddress.Area.CNT,
            -> require(dataType is FinsDataType.Bcd16) {
                "invalid DataType for $area area: $type"
            }

            FinsAddress.Area.IR -> require(dataType !is FinsDataType.Int16 && dataType !is FinsDataType.UInt16) {
                "invalid DataType for $area area: $dataType"
            }

            else -> Unit
        }
    }
}

/**
 * Number of [nativeSize] memory items needed to hold this address' [dataType], rounded up.
 *
 * For array addresses this covers every element of the array.
 */
fun FinsAddress.itemCount(): UInt {
    // Ceiling division: a type size of 4 with width 2 gives (4 + 1) / 2 = 2 items, and a size of 1
    // gives 1.
    val scalarCount = nativeSize().let { wsize ->
        (dataType.size() + (wsize - 1U)) / wsize
    }

    return if (this is FinsArrayAddress) {
        scalarCount * elementCount()
    } else {
        scalarCount
    }
}

fun FinsAddress.nativeSize(): UInt = area.let {
    if (it == FinsAddress.Area.TIM || it == FinsAddress.Area.CNT) {
        if (dataType is FinsDataType.Bool) 1U else 2U
    } else if (it == FinsAddress.Area.IR) {
        4U
    } else {
        2U
    }
}

fun FinsArrayAddress.elementCount(): UInt =
    dimensions.fold(1U) { a: UInt, t: UInt -> a * t }

fun FinsAddress.range(): IntRange {
    // Address 100 with itemCount 2 gives 100..101, while an itemCount of 0 gives an empty range.
    val start = address.toInt() and 0xFFFF
    val length = itemCount().toInt()
    val end = start + length - 1
    return start..end
}
