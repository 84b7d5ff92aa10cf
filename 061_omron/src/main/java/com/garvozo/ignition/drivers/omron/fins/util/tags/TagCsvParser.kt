/*
 * Turns CSV text into Tags, one per record, reading the columns as path, address and description;
 * the File and InputStream overloads wrap their source in a UTF-8 reader and hand it to the Reader
 * overload.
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

    fun parse(file: File): List<Tag> = parse(FileReader(file, StandardCharsets.UTF_8))

    fun parse(inputStream: InputStream): List<Tag> =
        parse(InputStreamReader(inputStream, StandardCharsets.UTF_8))

    fun parse(reader: Reader): List<Tag> =
        CSVFormat.DEFAULT.withCommentMarker('#').withIgnoreSurroundingSpaces().parse(reader).mapNotNull { record ->
            if (!record.isConsistent) return@mapNotNull null
            // Short rows fill the missing columns with empty strings, so a row holding only "a"
            // gives Tag("a", "", "").
            val tagPath = if (record.size() >= 1) record[0] else ""
            val tagAddress = if (record.size() >= 2) record[1] else ""
            val tagDescription = if (record.size() >= 3) record[2] else ""
            Tag(tagPath.trim(), tagAddress.trim(), tagDescription.trim())
        }
}
