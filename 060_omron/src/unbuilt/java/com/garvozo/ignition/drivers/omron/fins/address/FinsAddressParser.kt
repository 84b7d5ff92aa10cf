/*
 * Turns a text PLC address into a FinsAddress, or a failure message, by matching it against
 * addressRegex and then building a scalar, array or single array-element address. parse is the
 * entry point: it splits the match into area, type, dimension, modifier, offset, element and bit
 * parts, and hands each part to the String extension helpers at the bottom. Each built address is
 * passed through validate(), and any exception it throws becomes a ParseFailure. parseFinsAddress
 * wraps parse so that exceptions raised outside those try blocks also come back as failures.
 */
package com.garvozo.ignition.drivers.omron.fins.address

import java.nio.ByteOrder

object FinsAddressParser {

    /**
     * A simple regex-matcher based address parser.
     */

    sealed class ParseResult {
        data class ParseSuccess(val address: FinsAddress): ParseResult()
        data class ParseFailure(val message: String): ParseResult()
    }



    /**
     * Parses an address into a scalar address, an array address, or the scalar address
     * of a single array element (when element indices follow the array dimensions).
     */
    fun parse(address: String): ParseResult {
        val match = addressRegex.matchEntire(address) ?: return ParseResult.ParseFailure("invalid address: $address")

        // The seven groups follow addressRegex's capture order; unmatched optional groups come
        // back as empty strings. For example, "d<int32[3][4]>100[2][1]" gives area "d", type
        // "int32", dims "[3][4]", offset "100" and element "[2][1]".
        val (areaString, dataTypeString, dimensionsString, attributeString, offsetString, elementString, bitString) = match.destructured

        val area = parseArea(areaString)

        // An empty bit group means no bit. A digit string too large for UInt throws here, outside
        // any try, so only parseFinsAddress turns that into a failure.
        val bitIndex = bitString.ifEmpty { null }?.toUInt()

        // The bit wraps the parsed or area-default type. Any exception from building Bit becomes a
        // failure with that exception's message.
        val baseDataType = parseDataType(dataTypeString, area).let {
            if (bitIndex == null) {
                it
            } else {
                try {
                    FinsDataType.Bit(bitIndex, it)
                } catch (e: Throwable) {
                    return ParseResult.ParseFailure(e.message ?: "")
                }
            }
        }

        // The modifiers change the data type object in place, before any address is built or
        // validated.
        parseAndSetAttributes(attributeString, baseDataType)

        return if (dimensionsString.isEmpty()) {
            // empty dimensions => scalar
            if (elementString.isNotEmpty()) {
                ParseResult.ParseFailure("element specified without array dims: $address")
            } else {
                // toUShort throws for offsets above 65535; parseFinsAddress catches this.
                val offset = offsetString.toUShort()

                val scalarAddress =
                    FinsScalarAddress(
                        areaType = area,
                        offset = offset,
                        dataType = baseDataType,
                    )
                try {
                    ParseResult.ParseSuccess(scalarAddress.validate())
                } catch (e: Throwable) {
                    ParseResult.ParseFailure(e.message ?: "")
                }
            }
        } else {
            val dimensions = parseArrayDims(dimensionsString)

            if (elementString.isEmpty()) {
                // Single dimension or 2+ dimension array
                when {
                    bitIndex != null -> {
                        // don't support array addresses with bit indexes
                        return ParseResult.ParseFailure("array with bit index not supported")
                    }

                    baseDataType is FinsDataType.String -> {
                        return ParseResult.ParseFailure("string array not supported")
                    }

                    else -> {
                        val arrayAddress =
                            FinsArrayAddress(
                                areaType = area,
                                offset = offsetString.toUShort(),
                                dataType = baseDataType,
                                dims = dimensions,
                            )
                        try {
                            ParseResult.ParseSuccess(arrayAddress.validate())
                        } catch (e: Throwable) {
                            ParseResult.ParseFailure(e.message ?: "")
                        }
                    }
                }
            } else {
                // Array element address
                val element = parseArrayDims(elementString)
                // Read as UInt rather than UShort so the element arithmetic below can exceed the
                // word range. The range check at the end then rejects such results instead of
                // letting them wrap at 16 bits.
                val base = offsetString.toUInt()
                // Each element spans the type's item count, as in an array read (two words for an
                // int32).
                val stride = FinsScalarAddress(areaType = area, offset = 0U.toUShort(), dataType = baseDataType).itemCount().toUInt()

                val offset =
                    when (element.size) {
                        // With one dimension the declared size is not used. For example, int32 at
                        // base 100 with element [5] gives 100 + 5*2 = 110.
                        1 -> base + element[0] * stride
                        // Row-major flattening: with dims [3][4] and element [2][1], the offset is
                        // base + (1 + 2*4) elements = base + 9 strides. Element indices are not
                        // checked against the dimensions here.
                        2 -> base + (element[1] + element[0] * dimensions[1]) * stride
                        // Same row-major rule as the two-dimension case. With dims [2][3][4] and
                        // element [1][2][3], the offset is base + (3 + 2*4 + 1*3*4) = base + 23
                        // strides.
                        3 ->
                            base +
                                (
                                    element[2] +
                                        element[1] * dimensions[2] +
                                        element[0] * dimensions[1] * dimensions[2]
                                ) * stride
                        else -> throw IllegalArgumentException("element: $element")
                    }

                // For example, an int32 element [300] at base 65000 gives 65600, which is reported
                // as out of range instead of being truncated.
                if (offset > UShort.MAX_VALUE) {
                    ParseResult.ParseFailure("element address out of range ($offset): $address")
                } else {
                    FinsScalarAddress(
                        areaType = area,
                        offset = offset.toUShort(),
                        dataType = baseDataType,
                    ).let {
                        try {
                            ParseResult.ParseSuccess(it.validate())
                        } catch (e: Throwable) {
                            ParseResult.ParseFailure(e.message ?: "")
                        }
                    }
                }
            }
        }
    }
}

/**
 * The alternation lists the accepted spellings for each area; parseArea maps each of them to a
 * FinsAddress.Area.
 */
private val areas =
    "cio|w|wr|h|hr|a|ar|t|tim|c|cnt|d|dm|ir|dr|em|e00|e01|e02|e03|e04|e05|e06|e07|e08|e09|e0a|e0b|e0c|e0d|e0e|e0f|e10|e11|e12|e13|e14|e15|e16|e17|e18"
private val dataTypes = "bool|bcd16|bcd32|int16|uint16|int32|uint32|int64|uint64|float|double|string\\d+"
private val dataTypeModifiers = "[@BE|@LE|@HL|@LH]+"
private val arrayDimensions = "\\[\\d+]"

// area, optional <type[dims]@modifiers>, address, optional array dimensions, optional .bit
val addressRegex =
    """($areas)(?:<($dataTypes)((?:$arrayDimensions){0,3})(?:($dataTypeModifiers)?)>)?(\d+)((?:$arrayDimensions){0,3})?(?:\.(\d+))?""".toRegex(
        RegexOption.IGNORE_CASE
    )

/**
 * Captures up to three bracketed numbers. Groups that did not take part are null, which
 * parseArrayDims uses to count dimensions.
 */
val arrayDimensionsRegex = "\\[(\\d+)](?:\\[(\\d+)])?(?:\\[(\\d+)])?".toRegex()

/**
 * Catches any Throwable from parse, including number-format and unknown-area exceptions. An
 * exception without a message gives a failure with an empty message.
 */
fun String.parseFinsAddress(): FinsAddressParser.ParseResult =
    try{
        FinsAddressParser.parse(this)
    } catch (e: Throwable){
        FinsAddressParser.ParseResult.ParseFailure(e.message ?: "")
    }


/**
 * Matching ignores case. "em" gives EM with no bank argument, while e00 to e18 read the suffix as
 * a hexadecimal bank number, so e0a is bank 10 and e18 is bank 24.
 */
fun String.parseArea(): FinsAddress.Area = when (this.lowercase()) {
    "cio" -> FinsAddress.Area.CIO
    "w", "wr" -> FinsAddress.Area.WR
    "h", "hr" -> FinsAddress.Area.HR
    "a", "ar" -> FinsAddress.Area.AR
    "t", "tim" -> FinsAddress.Area.TIM
    "c", "cnt" -> FinsAddress.Area.CNT
    "d", "dm" -> FinsAddress.Area.DM
    "dr" -> FinsAddress.Area.DR
    "em" -> FinsAddress.Area.EM()
    "e00" -> FinsAddress.Area.EM(0u)
    "e01" -> FinsAddress.Area.EM(1u)
    "e02" -> FinsAddress.Area.EM(2u)
    "e03" -> FinsAddress.Area.EM(3u)
    "e04" -> FinsAddress.Area.EM(4u)
    "e05" -> FinsAddress.Area.EM(5u)
    "e06" -> FinsAddress.Area.EM(6u)
    "e07" -> FinsAddress.Area.EM(7u)
    "e08" -> FinsAddress.Area.EM(8u)
    "e09" -> FinsAddress.Area.EM(9u)
    "e0a" -> FinsAddress.Area.EM(10u)
    "e0b" -> FinsAddress.Area.EM(11u)
    "e0c" -> FinsAddress.Area.EM(12u)
    "e0d" -> FinsAddress.Area.EM(13u)
    "e0e" -> FinsAddress.Area.EM(14u)
    "e0f" -> FinsAddress.Area.EM(15u)
    "e10" -> FinsAddress.Area.EM(16u)
    "e11" -> FinsAddress.Area.EM(17u)
    "e12" -> FinsAddress.Area.EM(18u)
    "e13" -> FinsAddress.Area.EM(19u)
    "e14" -> FinsAddress.Area.EM(20u)
    "e15" -> FinsAddress.Area.EM(21u)
    "e16" -> FinsAddress.Area.EM(22u)
    "e17" -> FinsAddress.Area.EM(23u)
    "e18" -> FinsAddress.Area.EM(24u)
    "ir" -> FinsAddress.Area.IR
    else -> throw IllegalArgumentException("area: $this")
}

/**
 * An empty type string falls back to a default chosen by area. Named types are compared in lower
 * case because addressRegex matches without regard to case.
 */
fun String.parseDataType(area: FinsAddress.Area): FinsDataType = when {
    this == "" -> when {
        area == FinsAddress.Area.IR -> FinsDataType.Int32()
        area == FinsAddress.Area.TIM || area == FinsAddress.Area.CNT -> FinsDataType.Bcd16()
        else -> FinsDataType.Int16()
    }
    this.lowercase() == "bool" -> FinsDataType.Bool()
    this.lowercase() == "bcd16" -> FinsDataType.Bcd16()
    this.lowercase() == "bcd32" -> FinsDataType.Bcd32()
    this.lowercase() == "int16" -> FinsDataType.Int16()
    this.lowercase() == "uint16" -> FinsDataType.UInt16()
    this.lowercase() == "int32" -> FinsDataType.Int32()
    this.lowercase() == "uint32" -> FinsDataType.UInt32()
    this.lowercase() == "int64" -> FinsDataType.Int64()
    this.lowercase() == "uint64" -> FinsDataType.UInt64()
    this.lowercase() == "float" -> FinsDataType.Float()
    this.lowercase() == "double" -> FinsDataType.Double()
    this.lowercase().startsWith("string") -> {
        // The digits after "string" give the length. A value above 65535 throws here.
        val length = this.lowercase().substringAfter("string").toUShort()
        FinsDataType.String(length)
    }
    else -> throw IllegalArgumentException("datatype: $this")
}

/**
 * Converts "[a]", "[a][b]" or "[a][b][c]" into an array of one to three sizes, kept in written
 * order.
 */
fun String.parseArrayDims(): UIntArray {
    val result = arrayDimensionsRegex.matchEntire(this)!!
    // The group count includes the whole-match group 0, so 2 means one dimension. For example,
    // "[3][4]" has groups 0, 1 and 2 present, gives 3, and returns [3, 4].
    return when (result.groups.filterNotNull().size) {
        2 -> {
            uintArrayOf(result.groupValues[1].toUInt())
        }
        3 -> {
            uintArrayOf(result.groupValues[1].toUInt(),result.groupValues[2].toUInt())
        }
        4 -> {
            uintArrayOf(result.groupValues[1].toUInt(),result.groupValues[2].toUInt(),result.groupValues[3].toUInt())
        }
        else -> throw IllegalArgumentException("arrayDims: $this")
    }
}

/**
 * Tokens are applied one by one in the order written.
 */
fun String.parseAndSetAttributes(dataType: FinsDataType) {
    if(this.isEmpty()) return

    // Splitting "@BE@HL" yields "", "BE" and "HL". The leading empty token, and any token other
    // than the four listed, matches no branch and is ignored.
    this.split("@").forEach {
        when (it.uppercase()) {
            "LE" -> dataType.set(ByteOrderAttribute,ByteOrder.LITTLE_ENDIAN)
            "BE" -> dataType.set(ByteOrderAttribute,ByteOrder.BIG_ENDIAN)
            "HL" -> dataType.set(WordOrderAttribute,WordOrderAttribute.WordOrder.HIGH_LOW)
            "LH" -> dataType.set(WordOrderAttribute,WordOrderAttribute.WordOrder.LOW_HIGH)
        }
    }
}
