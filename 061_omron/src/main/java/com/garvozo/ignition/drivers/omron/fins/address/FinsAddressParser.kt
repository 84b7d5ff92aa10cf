/*
 * Turns address text, such as the output of toParseableString, into FinsAddress values through one
 * case-insensitive regex. parse matches the whole string, then decodes the captured pieces with
 * the String helpers below: area, data type or the area's default, bit index, byte and word order
 * attributes, and dimensions. The result is a scalar address, an array address, or a scalar
 * address at an element's computed offset when an element index follows the offset. Validation and
 * Bit constructor errors become ParseFailure, and parseFinsAddress catches whatever parse still
 * throws.
 */
package com.garvozo.ignition.drivers.omron.fins.address

import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress.Area.AR
import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress.Area.CIO
import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress.Area.CNT
import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress.Area.DM
import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress.Area.DR
import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress.Area.EM
import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress.Area.HR
import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress.Area.IR
import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress.Area.TIM
import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress.Area.WR
import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType.Bcd16
import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType.Bcd32
import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType.Bool
import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType.Double
import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType.Float
import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType.Int16
import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType.Int32
import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType.Int64
import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType.UInt16
import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType.UInt32
import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType.UInt64
import java.nio.ByteOrder

/**
 * Converts string representations of addresses to their corresponding [FinsAddress] objects.
 *
 * This parser works in conjunction with strings produced by [toParseableString].
 */
object FinsAddressParser {
    /**
     * Outcome of parse: a failure message or the parsed address.
     */
    sealed class ParseResult {
        data class ParseFailure(val message: String) : ParseResult()
        data class ParseSuccess(val address: FinsAddress) : ParseResult()
    }

    /**
     * Offsets over 65535 and string lengths that overflow still throw here rather than returning
     * ParseFailure, so parseFinsAddress wraps this call.
     */
    fun parse(address: String): ParseResult {
        // The whole input must match, so trailing text such as "d100x" fails.
        val result: MatchResult = addressRegex.matchEntire(address)
            ?: return ParseResult.ParseFailure("invalid address: $address")

        // Groups come in regex order: area, type, type dimensions, modifiers, offset, element
        // index, bit index. Unmatched optional groups come back as empty strings.
        val (areaVal, baseTypeVal, aryVal, typeModifierVal, offsetVal, elementVal, bitIndexVal) = result.destructured

        val area = areaVal.parseArea()
        val bitIndex = bitIndexVal.takeIf { s -> s.isNotEmpty() }?.toUInt()
        // An empty type picks the area default from parseDataType, and a bit index then wraps that
        // type in Bit.
        val dataType = baseTypeVal.parseDataType(area).let {
            if (bitIndex == null) {
                it
            } else {
                try {
                    FinsDataType.Bit(bitIndex, it)
                } catch (iae: Throwable) {
                    // A rejection from the Bit constructor becomes the failure message.
                    return ParseResult.ParseFailure(iae.message.orEmpty())
                }
            }
        }
        // Attributes are written onto the data type object itself before any address is built
        // around it.
        typeModifierVal.parseAndSetAttributes(dataType)

        // No dimensions inside the angle brackets means a scalar, which may not carry an element
        // index.
        return if (aryVal.isEmpty()) {
            if (elementVal.isNotEmpty()) {
                return ParseResult.ParseFailure("element specified without array dims: $address")
            }

            // toUShort throws for offsets above 65535, and that exception escapes parse.
            val addr = offsetVal.toUShort()

            val scalarAddress = FinsScalarAddress(area, addr, dataType)

            try {
                ParseResult.ParseSuccess(scalarAddress.validate())
            } catch (iae: Throwable) {
                ParseResult.ParseFailure(iae.message.orEmpty())
            }
        } else {
            val dims = aryVal.parseArrayDims()

            if (elementVal.isEmpty()) {
                if (bitIndex != null) {
                    return ParseResult.ParseFailure("array with bit index not supported")
                }

                if (dataType is FinsDataType.String) {
                    return ParseResult.ParseFailure("string array not supported")
                }

                val addr = offsetVal.toUShort()

                try {
                    FinsArrayAddress(area, addr, dataType, dims)
                        .validate()
                        .let { address -> ParseResult.ParseSuccess(address) }
                } catch (iae: Throwable) {
                    ParseResult.ParseFailure(iae.message.orEmpty())
                }
            } else {
                // For example, with stride 2, dims [2][3] and element [1][2] at offset 100, the
                // sum is 100 + 2 * (2 + 1 * 3) = 110.
                val element = elementVal.parseArrayDims()
                // row-major offset of the element within the array, in elements that each span
                // the type's item count, as in an array read (two words for an int32)
                val stride = FinsScalarAddress(area, 0U.toUShort(), dataType).itemCount()
                val maxAddr = offsetVal.toUInt() + stride * when (element.size) {
                    1 -> element[0]
                    2 -> element[1] + element[0] * dims[1]
                    3 -> element[2] + element[1] * dims[2] + element[0] * dims[2] * dims[1]
                    else -> throw IllegalArgumentException("element: $element")
                }

                // The sum is kept in UInt, so an element past the 16-bit address space is reported
                // here instead of being truncated by toUShort.
                if (maxAddr > 0xFFFFU) {
                    ParseResult.ParseFailure("element address out of range ($maxAddr): $address")
                } else {
                    val addr = maxAddr.toUShort()
                    try {
                        // An indexed element yields a plain scalar address, not an array address.
                        FinsScalarAddress(area, addr, dataType)
                            .validate()
                            .let { address -> ParseResult.ParseSuccess(address) }
                    } catch (iae: Throwable) {
                        ParseResult.ParseFailure(iae.message.orEmpty())
                    }
                }
            }
        }
    }
}

// Extended memory banks: the suffix is the bank number in hex (e0a = 10, e10 = 16).
fun String.parseArea(): FinsAddress.Area = when(lowercase()) {
    "a", "ar" -> AR
    "c" -> CNT
    "d" -> DM
    "h" -> HR
    "t" -> TIM
    "w" -> WR
    "dm" -> DM
    "dr" -> DR
    "em" -> EM()
    "hr" -> HR
    "ir" -> IR
    "wr" -> WR
    "cio" -> CIO
    "e00" -> EM(0u)
    "e01" -> EM(1u)
    "e02" -> EM(2u)
    "e03" -> EM(3u)
    "e04" -> EM(4u)
    "e05" -> EM(5u)
    "e06" -> EM(6u)
    "e07" -> EM(7u)
    "e08" -> EM(8u)
    "e09" -> EM(9u)
    "e10" -> EM(16u)
    "e11" -> EM(17u)
    "e12" -> EM(18u)
    "e13" -> EM(19u)
    "e14" -> EM(20u)
    "e15" -> EM(21u)
    "e16" -> EM(22u)
    "e17" -> EM(23u)
    "e18" -> EM(24u)
    "e0a" -> EM(10u)
    "e0b" -> EM(11u)
    "e0c" -> EM(12u)
    "e0d" -> EM(13u)
    "e0e" -> EM(14u)
    "e0f" -> EM(15u)
    "cnt" -> CNT
    "tim" -> TIM
    else -> throw IllegalArgumentException("area: $this")
}

/**
 * The defaults agree with validate: IR refuses 16-bit integers and TIM and CNT need Bcd16, so each
 * default passes.
 */
fun String.parseDataType(area: FinsAddress.Area): FinsDataType = if (isEmpty())
    when(area) {
        IR -> Int32()
        TIM, CNT -> Bcd16()
        else -> Int16()
    }
else
    when(val lower = lowercase()) {
        "bool" -> Bool()
        "bcd16" -> Bcd16()
        "bcd32" -> Bcd32()
        "int16" -> Int16()
        "uint16" -> UInt16()
        "int32" -> Int32()
        "uint32" -> UInt32()
        "int64" -> Int64()
        "uint64" -> UInt64()
        "float" -> Float()
        "double" -> Double()
        else -> if (lower.startsWith("string")) {
            // "string20" gives String(20), and the length must fit in a UShort or toUShort throws.
            FinsDataType.String(lower.substringAfter("string").toUShort())
        } else {
            throw IllegalArgumentException("datatype: $this")
        }
    }

/**
 * One required and two optional bracketed decimals, which allows one to three dimensions.
 */
val arrayDimensionsRegex = Regex("\\[(\\d+)](?:\\[(\\d+)])?(?:\\[(\\d+)])?")

/**
 * The !! throws if the text is not one to three bracketed numbers, so parse passes only non-empty
 * matched groups.
 */
fun String.parseArrayDims(): UIntArray =
    arrayDimensionsRegex.matchEntire(this)!!.run {
        // Group 0 is the whole match and unmatched optional groups are null, so the count is the
        // number of dimensions plus one; "[4][5]" counts 3.
        when (groups.filterNotNull().size) {
            2 -> uintArrayOf(groupValues[1].toUInt())
            3 -> uintArrayOf(groupValues[1].toUInt(), groupValues[2].toUInt())
            4 -> uintArrayOf(
                groupValues[1].toUInt(),
                groupValues[2].toUInt(),
                groupValues[3].toUInt()
            )
            else -> throw IllegalArgumentException("arrayDims: ${this@parseArrayDims}")
        }
    }

fun String.parseAndSetAttributes(dataType: FinsDataType) {
    if (isNotEmpty()) {
        // A leading "@" yields an empty first piece. That piece and any unknown piece match no
        // case and are skipped, and the remaining pieces apply in order.
        split("@").forEach {
            when(it.uppercase()) {
                "BE" -> dataType.set(ByteOrderAttribute, ByteOrder.BIG_ENDIAN)
                "LE" -> dataType.set(ByteOrderAttribute, ByteOrder.LITTLE_ENDIAN)

                "HL" -> dataType.set(WordOrderAttribute, WordOrderAttribute.WordOrder.HIGH_LOW)
                "LH" -> dataType.set(WordOrderAttribute, WordOrderAttribute.WordOrder.LOW_HIGH)
            }
        }
    }
}

/**
 * Shorter names come before longer ones, such as w before wr. The rest of the pattern forces
 * backtracking, so "wr100" still reads as WR.
 */
private const val areas = "cio|w|wr|h|hr|a|ar|t|tim|c|cnt|d|dm|ir|dr|em|e00|e01|e02|e03|e04|e05|e06|e07|e08|e09|e0a|e0b|e0c|e0d|e0e|e0f|e10|e11|e12|e13|e14|e15|e16|e17|e18"

private const val dataTypes = "bool|bcd16|bcd32|int16|uint16|int32|uint32|int64|uint64|float|double|string\\d+"

private const val dataTypeModifiers = "[@BE|@LE|@HL|@LH]+"

private const val arrayDimensions = "\\[\\d+]"

/**
 * Parts in order: the area, then optional angle brackets holding type, up to three dimensions and
 * modifiers, then the decimal offset, up to three element indices and an optional dot with a bit
 * index.
 */
val addressRegex = Regex("($areas)(?:<($dataTypes)((?:$arrayDimensions){0,3})(?:($dataTypeModifiers)?)>)?(\\d+)((?:$arrayDimensions){0,3})?(?:\\.(\\d+))?", RegexOption.IGNORE_CASE)

/**
 * Any exception from parse, such as a number-format error, becomes a ParseFailure carrying its
 * message, or an empty message if it has none.
 */
fun String.parseFinsAddress(): FinsAddressParser.ParseResult = try {
    FinsAddressParser.parse(this)
} catch (err: Throwable) {
    FinsAddressParser.ParseResult.ParseFailure(err.message ?: "")
}
