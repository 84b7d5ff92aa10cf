package com.garvozo.ignition.drivers.omron.fins.address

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

        val (areaString, dataTypeString, dimensionsString, attributeString, offsetString, elementString, bitString) = match.destructured

        val area = parseArea(areaString)

        // An empty capture means no bit suffix; a non-empty one must be numeric, since toUInt
        // throws on anything else.
        val bitIndex = bitString.ifEmpty { null }?.toUInt()

        val baseDataType = parseDataType(dataTypeString, area).let {
            if (bitIndex == null) {
                it
            } else {
                // Bit construction may reject the index for the base type; its message becomes the
                // failure text instead of propagating.
                try {
                    FinsDataType.Bit(bitIndex, it)
                } catch (e: Throwable) {
                    return ParseResult.ParseFailure(e.message ?: "")
                }
            }
        }

        // Attributes are applied to the already-wrapped type, so a bit address gets them on the
        // Bit, not the base type.
        parseAndSetAttributes(attributeString, baseDataType)

        return if (dimensionsString.isEmpty()) {
            // empty dimensions => scalar
            if (elementString.isNotEmpty()) {
                ParseResult.ParseFailure("element specified without array dims: $address")
            } else {
                // toUShort throws on values above 65535 rather than returning a failure.
                val offset = offsetString.toUShort()

                val scalarAddress =
                    FinsScalarAddress(
                        areaType = area,
                        offset = offset,
                        dataType = baseDataType,
                    )
                try {
                    // Validation errors are turned into a failure result, with an empty message if
                    // the exception has none.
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
                    // A bit index makes the data type a Bit wrapper, which is only accepted for
                    // scalars and single array elements, never for whole arrays.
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
                // Parsed as UInt, not UShort, so the element arithmetic below can exceed the
                // 16-bit range before the bounds check.
                val base = offsetString.toUInt()

                val offset =
                    when (element.size) {
                        1 -> base + element[0]
                        // Row-major flattening: with dims [3][4] and element [2][1], the offset is
                        // base + 1 + 2*4 = base + 9. Element indices are not checked against the
                        // dimensions here.
                        2 -> base + (element[1] + element[0] * dimensions[1])
                        3 ->
                            base +
                                (
                                    element[2] +
                                        element[1] * dimensions[2] +
                                        element[0] * dimensions[1] * dimensions[2]
                                )
                        else -> throw IllegalArgumentException("element: $element")
                    }

                // The sum is computed as UInt so a base near 65535 plus an element offset is
                // caught here instead of wrapping when narrowed to UShort.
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
