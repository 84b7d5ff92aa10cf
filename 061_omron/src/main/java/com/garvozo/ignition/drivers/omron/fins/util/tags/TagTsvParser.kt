package com.garvozo.ignition.drivers.omron.fins.util.tags

import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress
import com.garvozo.ignition.drivers.omron.fins.address.FinsArrayAddress
import com.garvozo.ignition.drivers.omron.fins.address.FinsDataType
import com.garvozo.ignition.drivers.omron.fins.address.FinsScalarAddress
import com.garvozo.ignition.drivers.omron.fins.address.parseArea
import com.garvozo.ignition.drivers.omron.fins.address.toParseableString
import org.apache.commons.csv.CSVFormat
import java.io.Reader

/**
 * Reads tab-separated symbol tables with the columns fixed in the order given below, and turns
 * each row into one or more tags.
 */
object TagTsvParser {
    private val logger = LoggerEx.newBuilder().build(this::class.java.name)

    private const val HEADER_NAME = "Name"
    private const val HEADER_DATA_TYPE = "Data Type"
    private const val HEADER_ADDRESS = "Address / Value"
    private const val HEADER_RACK_LOCATION = "Rack Location"
    private const val HEADER_USAGE = "Usage"
    private const val HEADER_COMMENT = "Comment"

    /**
     * Matches addresses that end in a dot and two digits, such as "100.05". The digits are the bit
     * index.
     */
    private val bitRegex = Regex(""".+\.(\d{2})""")


    fun parse(reader: Reader): List<Tag> {
        val csvFormat = CSVFormat.TDF.withCommentMarker('#')
        val headers = arrayOf(
            HEADER_NAME,
            HEADER_DATA_TYPE,
            HEADER_ADDRESS,
            HEADER_RACK_LOCATION,
            HEADER_USAGE,
            HEADER_COMMENT,
        )
        // The header row is supplied here, so the first line of input is read as data, not as a
        // header.
        val records = csvFormat.withHeader(*headers).withIgnoreSurroundingSpaces().parse(reader)
        return buildList {
            records.forEach { record ->
                if (!record.isConsistent) {
                    /**
                     * Rows that are not consistent get skipped and logged, but no error is raised.
                     */
                    logger.debug("skipping record #${record.recordNumber}")
                    return@forEach
                }

                var name = record[HEADER_NAME]
                val dataType = record[HEADER_DATA_TYPE]
                val address = record[HEADER_ADDRESS]
                val comment = record[HEADER_COMMENT]
                val rackLocation = record[HEADER_RACK_LOCATION]

                // Set a default name if unspecified
                if (name.isBlank()) {
                    // A blank name becomes the type and address, for example "INT_D100".
                    name = "${dataType}_$address"
                }

                logger.debug("name=$name dataType=$dataType address=$address comment=$comment")
                // Rows whose address or data type cannot be resolved produce no tag at all.
                parseFinsAddress(dataType, address)?.let { finsAddresses ->
                    finsAddresses.indices.forEach { i ->
                        val tagName: String = if (finsAddresses.size > 1) {
                            // Add a suffix if multiple addresses
                            "${name}_$i"
                        } else {
                            name
                        }
                        // When a row expands to several addresses, each one gets a suffix, so
                        // BOOL[3] at "0.02" gives name_0, name_1 and name_2.
                        add(Tag(tagName, finsAddresses[i].toParseableString(), "$rackLocation $comment"))
                    }
                }
            }
        }
    }

    /**
     * Returns null if the area, the data type or the word address cannot be resolved, or if an
     * array bound is not a number.
     */
    private fun parseFinsAddress(dataType: String, address: String): List<FinsAddress>? {
        val emTypes = "E([0-9A-F]{0,2})(_)([0-9]*)"
        /*
         * Group 0. expression of regex match
         * Group 1. FINS area (IR, DM, etc.) must not start with `CF` or `cf`
         *          However, if starts with `E` or `EX_`, append the match of `emTypes` for expression `EX_132.23`
         * Group 2. optional digits after the `E` naming the EM bank
         * Group 3. the `_` separator of an EM typed address
         * Group 4. EM typed address
         * Group 5. address digits if there isn't an EM type
         */
        val areaRegex = Regex(
            """^(?!cf|CF)($emTypes|[a-zA-Z]*?(?=[0-9]))([0-9]*)(\.?\d{2})*""",
        )
        // If nothing matches, the area defaults to "CIO" and the address is null, so the result is
        // null.
        areaRegex.find(address)?.groupValues.let { finsAreaGroup ->
            val possibleFinsAreaString: String = finsAreaGroup?.get(1)?.takeIf(String::isNotBlank) ?: "CIO"
            // Group 4 is an address, Group 2 is optionally an EM area
            val finsAreaString: String
            // Any "E" in the area prefix makes this an EM address. "E3_200" gives area "E03" and
            // address 200, while "E200" gives "EM".
            val finsAddress: UShort? = if (Regex("E|$emTypes").containsMatchIn(possibleFinsAreaString)) {
                // There was an `E` or `EX_` present in the area
                finsAreaString = finsAreaGroup?.get(2).let { exGroup ->
                    if (exGroup.isNullOrBlank()) {
                        // standard "E" EM address
                        "EM"
                    } else {
                        // Get the Group 2 of the regex (the optional digit after the E, like E27_)
                        "E${finsAreaGroup!![2].padStart(2, '0')}"
                    }
                }

                try {
                    // Group 4 is empty for plain "E" addresses, so the parse fails and the code
                    // falls back to group 5.
                    finsAreaGroup?.get(4)?.toUShort()
                } catch (e: NumberFormatException) {
                    finsAreaGroup?.get(5)?.toUShort()
                }
            } else {
                // No `E` or `EX_` present
                finsAreaString = possibleFinsAreaString
                // Group 5 is the address without an EM area
                finsAreaGroup?.get(5)?.toUShort()
            }
            val finsArea = finsAreaString.parseArea()

            // Group 0 is the entire match, Groups 1 is the data type, Group 2 is if the data type is an array, and Group 3 is the array bounds
            val arrayDimensionRegex = Regex("""([A-Z_]*)(\[(\d+)])?""")
            // A type name only matches uppercase letters and underscores, so a lowercase type
            // yields an empty name and no match below.
            var dataTypeGroup = arrayDimensionRegex.find(dataType)?.groupValues
            val dataTypeName: String = dataTypeGroup?.get(1) ?: ""
            val arrayDimensions: String = dataTypeGroup?.get(3) ?: ""


            val finsDataType = when (dataTypeName.uppercase()) {
                "BOOL" -> if (address.matches(bitRegex)) {
                    val dataType = when (finsArea) {
                        FinsAddress.Area.CNT,
                        FinsAddress.Area.TIM,
                        -> FinsDataType.Bcd16()

                        FinsAddress.Area.IR,
                        -> FinsDataType.Int32()

                        else -> FinsDataType.Int16()
                    }
                    // If the tag is a bit, get the bit index from the regex
                    bitRegex.find(address)?.groupValues?.get(1)?.toUInt()?.let { i -> FinsDataType.Bit(i, dataType) }
                } else {
                    FinsDataType.Bool()
                }

                "STRING" -> {
                    // Determine the length of the string from the array bounds of the data type declaration
                    if ((arrayDimensions.toUIntOrNull() ?: 0u) > 0u) {
                        // "STRING[20]" gives a string of length 20. A missing bound gives no
                        // data type.
                        FinsDataType.String(arrayDimensions.toUShort())
                    } else {
                        null
                    }
                }

                "INT" -> FinsDataType.Int16()
                "UINT" -> FinsDataType.UInt16()
                "DINT" -> FinsDataType.Int32()
                "UDINT" -> FinsDataType.UInt32()
                "LINT" -> FinsDataType.Int64()
                "ULINT" -> FinsDataType.UInt64()
                "UINT_BCD" -> FinsDataType.Bcd16()
                "UDINT_BCD" -> FinsDataType.Bcd32()
                "ULINT_BCD" -> {
                    // TODO: don't throw, we need to figure out how to do this. We need to adjust the byte layout
                    // TODO: for this node
                    null
                }

                "REAL" -> FinsDataType.Float()
                "LREAL" -> FinsDataType.Double()
                "WORD", "CHANNEL" -> FinsDataType.UInt16()
                "DWORD" -> FinsDataType.UInt32()
                "LWORD" -> FinsDataType.UInt64()
                else -> null
            }

            return if (finsArea != null && finsDataType != null && finsAddress != null) {
                // For bit types, the array dimension turns into a series of bit indices counting
                // up from the parsed bit within the same word. Other types
                // become a single array address.
                if (arrayDimensions.isNotBlank() && finsDataType !is FinsDataType.String) {
                    try {
                        // it's an array
                        if (finsDataType is FinsDataType.Bit) {
                            // array of bit addresses
                            buildList {
                                (0u..<arrayDimensions.toUInt()).forEach {
                                    add(
                                        FinsScalarAddress(
                                            area = finsArea,
                                            address = finsAddress,
                                            dataType = FinsDataType.Bit(
                                                index = finsDataType.index + it,
                                                underlying = finsDataType.underlying,
                                            ),
                                        ),
                                    )
                                }
                            }
                        } else {
                            // array with 1 address
                            listOf(
                                FinsArrayAddress(
                                    area = finsArea,
                                    address = finsAddress,
                                    dataType = finsDataType,
                                    dimensions = uintArrayOf(arrayDimensions.toUInt()),
                                ),
                            )
                        }
                    } catch (e: NumberFormatException) {
                        // TODO: how to handle?
                        null
                    }
                } else {
                    // scalar address
                    listOf(
                        FinsScalarAddress(
                            area = finsArea,
                            address = finsAddress,
                            dataType = finsDataType,
                        ),
                    )
                }
            } else {
                null
            }
        }
    }

}
