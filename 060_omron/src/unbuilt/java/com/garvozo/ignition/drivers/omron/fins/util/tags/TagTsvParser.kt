/*
 * Turns a tab-separated variable-table export into Tag rows whose address is a re-serialized
 * FinsAddress. parse reads each record against a fixed six-column header, derives a name and
 * passes type and address text to parseFinsAddress. That function splits the address with the
 * regex fields, maps the type name to a FinsDataType and returns one address, or one per bit for
 * BOOL arrays. Rows it cannot map yield no tags.
 */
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
 * parse tags from export of variable table in Cx-One
 */
object TagTsvParser {
    /**
     * parse tags from export of variable table in Cx-One
     */
    fun parse(reader: Reader): List<Tag> {
        // Tab-delimited with # comment lines; the header names are supplied here, so columns are
        // fetched by name in this order.
        val csvFormat = CSVFormat.TDF.withCommentMarker('#')
        val records = csvFormat
            .withHeader(
                HEADER_NAME,
                HEADER_DATA_TYPE,
                HEADER_ADDRESS,
                HEADER_RACK_LOCATION,
                HEADER_USAGE,
                HEADER_COMMENT,
            )
            .withIgnoreSurroundingSpaces()
            .parse(reader)

        val tags = ArrayList<Tag>()
        for (rec in records) {
            // Records whose column count disagrees with the six-name header are only logged and
            // skipped.
            if (rec.isConsistent) {
                var name = rec.get(HEADER_NAME)
                val dataType = rec.get(HEADER_DATA_TYPE)
                val address = rec.get(HEADER_ADDRESS)
                val comment = rec.get(HEADER_COMMENT)
                val rackLocation = rec.get(HEADER_RACK_LOCATION)

                // A blank name is built from type and address, e.g. INT and D100 give INT_D100.
                if (name.isBlank()) {
                    name = "${dataType}_$address"
                }

                logger.debug("name=$name dataType=$dataType address=$address comment=$comment")
                // A null result drops the row; inside run, indices, size and this[i] refer to the
                // returned address list.
                parseFinsAddress(dataType, address)?.run {
                    for (i in indices) {
                        // Several addresses get _0, _1, ... suffixes so each path stays distinct;
                        // a single address keeps the plain name.
                        val tagName = if (size > 1) "${name}_$i" else name
                        // The description joins rack location and comment with a space.
                        tags.add(Tag(tagName, toParseableString(this[i]), "$rackLocation $comment"))
                    }
                }
            } else {
                logger.debug("skipping record #${rec.recordNumber}")
            }
        }
        return tags
    }

    private val logger = LoggerEx.newBuilder().build(TagTsvParser::class.java.name)
    private const val HEADER_NAME:String = "Name"
    private const val HEADER_DATA_TYPE:String = "Data Type"
    private const val HEADER_ADDRESS:String = "Address / Value"
    private const val HEADER_RACK_LOCATION:String = "Rack Location"
    private const val HEADER_USAGE:String = "Usage"
    private const val HEADER_COMMENT:String = "Comment"

    /**
     * Matches text ending in a dot and two digits, capturing them, e.g. 100.05 gives 05.
     */
    private val bitRegex = Regex(".+\\.(\\d{2})")
    private val emTypes = "E([0-9A-F]{0,2})(_)([0-9]*)"
    /**
     * Group 1 is the area text, either an E bank form (groups 2 to 4: bank, underscore, word) or
     * the shortest letter run before a digit; group 5 is the word number. Addresses starting with
     * cf or CF do not match.
     */
    private val areaRegex = Regex("^(?!cf|CF)(" + emTypes + "|[a-zA-Z]*?(?=[0-9]))([0-9]*)(\\.?\\d{2})*")
    /**
     * Group 1 is the base type name in upper-case letters and underscores, group 3 the bracketed
     * length, e.g. INT[10] gives INT and 10.
     */
    private val arrayDimensionRegex = Regex("([A-Z_]*)(\\[(\\d+)])?")

    private fun parseFinsAddress(dataType: String, address: String): List<FinsAddress>? {
        val result = areaRegex.find(address)
        val areaGroups = result?.groupValues
        var finsAreaString = areaGroups?.get(1)
        // No area text, as in a bare 100.05, or no match at all, means the CIO area.
        if (finsAreaString.isNullOrBlank()) {
            finsAreaString = "CIO"
        }
        val finsAddress: UShort?
        if (finsAreaString.contains(Regex("E|$emTypes"))) {
            val emBank = areaGroups?.get(2)
            // An empty bank becomes EM; a bank is padded to two digits, so E1_200 gives E01 with
            // word 200.
            finsAreaString = if (emBank.isNullOrBlank()) "EM" else "E${emBank.padStart(2, '0')}"
            // For EM100 the bank groups are empty, so toUShort on group 4 throws and word 100
            // comes from group 5.
            finsAddress = try {
                areaGroups?.get(4)?.toUShort()
            } catch (e: NumberFormatException) {
                areaGroups?.get(5)?.toUShort()
            }
        } else {
            finsAddress = areaGroups?.get(5)?.toUShort()
        }
        val finsArea = parseArea(finsAreaString)

        val vals = arrayDimensionRegex.find(dataType)?.groupValues
        val dataTypeString = vals?.get(1) ?: ""
        val arrayDimensions = vals?.get(3) ?: ""

        val finsDataType = when (dataTypeString.uppercase()) {
            "BOOL" -> {
                // A BOOL with a two-digit bit suffix becomes a bit in a word whose type depends on
                // the area; without a suffix it is a plain Bool.
                if (bitRegex.matches(address)) {
                    val underlying = when {
                        finsArea == FinsAddress.Area.IR -> FinsDataType.Int32()
                        finsArea == FinsAddress.Area.TIM || finsArea == FinsAddress.Area.CNT -> FinsDataType.Bcd16()
                        else -> FinsDataType.Int16()
                    }
                    bitRegex.find(address)?.groupValues?.get(1)?.toUInt()?.let { FinsDataType.Bit(it, underlying) }
                } else {
                    FinsDataType.Bool()
                }
            }

            "INT" -> FinsDataType.Int16()
            "UINT" -> FinsDataType.UInt16()
            "DINT" -> FinsDataType.Int32()
            "CHANNEL" -> FinsDataType.UInt16() // Yes, CHANNEL is an unsigned int
            "UDINT" -> FinsDataType.UInt32()
            "LINT" -> FinsDataType.Int64()
            "ULINT" -> FinsDataType.UInt64()
            "UDINT_BCD" -> FinsDataType.Bcd32()
            // ULINT_BCD is not supported
            "ULINT_BCD" -> null
            "UINT_BCD" -> FinsDataType.Bcd16()

            "REAL" -> FinsDataType.Float()
            "LREAL" -> FinsDataType.Double()
            "WORD" -> FinsDataType.UInt16()
            "DWORD" -> FinsDataType.UInt32()
            "LWORD" -> FinsDataType.UInt64()
            "STRING" -> if ((arrayDimensions.toUIntOrNull() ?: 0U) > 0U ) FinsDataType.String(arrayDimensions.toUShort()) else null
            else -> null
        }

        // An unmapped area, type or word drops the row.
        if ((finsArea == null) || (finsDataType == null) || (finsAddress == null)) {
            return null
        }

        // Strings use the bracket as their length, so STRING[20] is one scalar address, not an
        // array.
        if (arrayDimensions.isBlank() || finsDataType is FinsDataType.String) {
            return listOf(FinsScalarAddress(finsArea, finsAddress, finsDataType))
        } else {
            try {
                if (finsDataType is FinsDataType.Bit) {
                    // turn object into list of objects
                    val ret = ArrayList<FinsAddress>()
                    // A BOOL array becomes n bits of the same word, counting up from the bit number
                    // in the address.
                    for (i in 0u until arrayDimensions.toUInt()) {
                        // A BOOL of length 4 at 100.05 yields bits 5, 6, 7 and 8 of word 100.
                        ret.add(FinsScalarAddress(finsArea, finsAddress, FinsDataType.Bit(finsDataType.index + i, finsDataType.underlying)))
                    }
                    return ret
                } else {
                    // Other arrays stay one address with the length as its single dimension, e.g.
                    // INT[10] at D100.
                    return listOf(FinsArrayAddress(finsArea, finsAddress, finsDataType, intArrayOf(arrayDimensions.toUInt().toInt())))
                }
            } catch (nfe: NumberFormatException) {
                // A length too large for toUInt drops the row.
                return null
            }
        }
    }
}
