package com.garvozo.ignition.drivers.omron.fins.util.tags

import com.garvozo.ignition.common.util.LoggerEx
import org.apache.commons.lang3.StringUtils
import java.io.Reader
import java.io.StringReader

object TagXmlParser {
    private val logger = LoggerEx.newBuilder().build(this::class.java.name)

    /**
     * The opening tag only matches when a line end follows it, with case ignored; CRLF line ends
     * are turned into LF before the search.
     */
    private const val SYMBOL_OPEN = "<SYMBOL>\n"
    private const val SYMBOL_CLOSE = "</SYMBOL>"

    fun parse(reader: Reader): List<Tag> {
        val xml = reader.readText().replace("\r\n", "\n")
        val startIndex = StringUtils.indexOfIgnoreCase(xml, SYMBOL_OPEN)
        val endIndex = StringUtils.indexOfIgnoreCase(xml, SYMBOL_CLOSE)
        // If either tag is missing, the index is -1 and substring throws. This happens outside the
        // try block below.
        val symbolContents = xml.substring(startIndex, endIndex)
            .replace("\t\n ", System.lineSeparator())
            .replace(SYMBOL_OPEN, "")
            .replace(SYMBOL_CLOSE, "")
            .trimEnd()
        return try {
            // Any parse failure is logged and gives an empty list, so the caller cannot tell it
            // apart from an empty table.
            TagTsvParser.parse(StringReader(symbolContents))
        } catch (e: Exception) {
            logger.error("Unable to parse address config", e)
            emptyList()
        }
    }
}
