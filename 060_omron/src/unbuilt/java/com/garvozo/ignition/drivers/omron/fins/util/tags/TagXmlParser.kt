package com.garvozo.ignition.drivers.omron.fins.util.tags

import com.garvozo.ignition.common.util.LoggerEx
import java.io.Reader
import java.io.StringReader
import org.apache.commons.lang3.StringUtils

object TagXmlParser {
    fun parse(reader: Reader): List<Tag> {
        // CRLF line ends are turned into LF, so files with either line end parse alike.
        val symbolString = reader.readText().replace("\r\n", "\n")

        // The SYMBOL section holds the tab-separated tag table
        val begin = StringUtils.indexOfIgnoreCase(symbolString, SYMBOL_OPEN)
        val end = StringUtils.indexOfIgnoreCase(symbolString, SYMBOL_CLOSE)

        // The tag table sits between the SYMBOL tags; if either tag is missing its index is -1 and
        // substring throws here, outside the try below.
        val symbolContents = symbolString.substring(begin, end)

        // Tab-LF-space sequences become platform line breaks, and the opening and closing tags
        // are removed so only table rows reach the TSV parser.
        val formattedContents =
            symbolContents
                .replace("\t\n ", System.lineSeparator())
                .replace("<SYMBOL>\n", "")
                .replace("</SYMBOL>", "")
                .trimEnd()

        // A table that fails to parse is logged and gives an empty list, so callers never see the
        // exception.
        return try {
            TagTsvParser.parse(StringReader(formattedContents))
        } catch (e: Exception) {
            logger.error("Unable to parse address config", e)
            return emptyList()
        }
    }

    private val logger = LoggerEx.newBuilder().build(this::class.java.name)

    private const val SYMBOL_OPEN = "<SYMBOL>\n"
    private const val SYMBOL_CLOSE = "</SYMBOL>"
}
