package com.garvozo.ignition.drivers.omron.fins.address

/**
 * Converts string representations of addresses to their corresponding [FinsAddress] objects.
 *
 * This parser works in conjunction with strings produced by [toParseableString].
 */
object FinsAddressParser {
    sealed class ParseResult {
        data class ParseFailure(val message: String) : ParseResult()
        data class ParseSuccess(val address: FinsAddress) : ParseResult()
    }

    fun parse(address: String): ParseResult {
        val result: MatchResult = addressRegex.matchEntire(address)
            ?: return ParseResult.ParseFailure("invalid address: $address")

        // Destructuring needs exactly seven groups; unmatched optional groups come back as empty
        // strings, not null.
        val (areaVal, baseTypeVal, aryVal, typeModifierVal, offsetVal, elementVal, bitIndexVal) = result.destructured

        val area = parseArea(areaVal)
        val bitIndex = bitIndexVal.takeIf { s -> s.isNotEmpty() }?.toUInt()
        val dataType = parseDataType(baseTypeVal, area).let {
            if (bitIndex == null) {
                it
            } else {
                try {
                    FinsDataType.Bit(bitIndex, it)
                } catch (iae: Throwable) {
                    // A bit index the underlying type cannot hold becomes a parse failure instead
                    // of escaping as an exception.
                    return ParseResult.ParseFailure(iae.message.orEmpty())
                }
            }
        }
        parseAndSetAttributes(typeModifierVal, dataType)

        return if (aryVal.isEmpty()) {
            // An element index only has meaning within array dimensions.
            if (elementVal.isNotEmpty()) {
                return ParseResult.ParseFailure("element specified without array dims: $address")
            }

            // Offsets above 65535 make toUShort throw, since the offset is not checked first.
            val addr = offsetVal.toUShort()

            val scalarAddress = FinsScalarAddress(area, addr, dataType)

            try {
                ParseResult.ParseSuccess(scalarAddress.validate())
            } catch (iae: Throwable) {
                ParseResult.ParseFailure(iae.message.orEmpty())
            }
        } else {
            val dims = parseArrayDims(aryVal)

            if (elementVal.isEmpty()) {
                if (bitIndex != null) {
                    return ParseResult.ParseFailure("array with bit index not supported")
                }

                // Strings already span several words, so arrays of them are refused.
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
                val element = parseArrayDims(elementVal)
                // row-major offset of the element within the array
                val maxAddr = offsetVal.toUInt() + when (element.size) {
                    1 -> element[0]
                    2 -> element[1] + element[0] * dims[1]
                    3 -> element[2] + element[1] * dims[2] + element[0] * dims[2] * dims[1]
                    else -> throw IllegalArgumentException("element: $element")
                }

                // The sum is kept as UInt so an overflow past the 16-bit offset range can be
                // reported before narrowing.
                if (maxAddr > 0xFFFFU) {
                    ParseResult.ParseFailure("element address out of range ($maxAddr): $address")
                } else {
                    val addr = maxAddr.toUShort()
                    try {
                        // Indexing a single element produces a scalar address, not an array.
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
