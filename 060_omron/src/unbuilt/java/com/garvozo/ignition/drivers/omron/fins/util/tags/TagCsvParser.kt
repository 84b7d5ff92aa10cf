/*
 * Reads comma-separated tag rows into Tag objects, decoding files and streams as UTF-8. The File
 * and InputStream overloads only wrap their source in a reader and delegate to the Reader
 * overload. Columns are read by position as path, address and description, the order
 * TagCsvSerializer writes them.
 */
package com.garvozo.ignition.drivers.omron.fins.util.tags

import org.apache.commons.csv.CSVFormat
import java.io.File
import java.io.FileReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.nio.charset.StandardCharsets

object TagCsvParser {
    /**
     * parse tags from [Csv
     * file](https://datatracker.ietf.org/doc/html/rfc4180)
     */
    fun parse(file: File): List<Tag> {
        return parse(FileReader(file, StandardCharsets.UTF_8))
    }

    /**
     * @see parse
     */
    fun parse(inputStream: InputStream): List<Tag> {
        return parse(InputStreamReader(inputStream, StandardCharsets.UTF_8))
    }

    /**
     * parse tags from [Csv
     * file](https://datatracker.ietf.org/doc/html/rfc4180)
     */
    fun parse(reader: Reader): List<Tag> {
        // Lines starting with # are skipped and spaces around values are dropped; records failing
        // the consistency check map to null and mapNotNull removes them.
        return CSVFormat.DEFAULT
            .withCommentMarker('#')
            .withIgnoreSurroundingSpaces()
            .parse(reader)
            .mapNotNull { csvRecord ->
                if (csvRecord.isConsistent) {
                    val path = when {
                        csvRecord.size() >= 1 -> csvRecord[0]
                        else -> ""
                    }
                    val address = when {
                        csvRecord.size() >= 2 -> csvRecord[1]
                        else -> ""
                    }
                    val description = when {
                        csvRecord.size() >= 3 -> csvRecord[2]
                        else -> ""
                    }
                    // Missing columns become empty strings, so description is never null here; a
                    // one-column row X yields Tag(X, "", "").
                    Tag(path.trim(), address.trim(), description.trim())
                } else {
                    null
                }
            }
    }
}
