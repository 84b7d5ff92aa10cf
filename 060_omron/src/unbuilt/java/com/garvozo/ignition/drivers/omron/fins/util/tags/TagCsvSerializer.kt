/*
 * Writes each tag as one CSV row of path, address and description, in array order, with the
 * default format and no header row.
 */
package com.garvozo.ignition.drivers.omron.fins.util.tags

import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter

object TagCsvSerializer {

    fun serialize(tags: Array<Tag>, appendable: Appendable) {
        CSVPrinter(appendable, CSVFormat.DEFAULT).use { printer ->
            tags.forEach { tag ->
                printer.printRecord(tag.path, tag.address, tag.description)
            }
        }
    }
}
