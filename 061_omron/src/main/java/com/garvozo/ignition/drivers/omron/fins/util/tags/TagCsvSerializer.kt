/*
 * Writes each Tag as one CSV row of path, address and description in array order, closing the
 * printer when done.
 */
package com.garvozo.ignition.drivers.omron.fins.util.tags

import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter

object TagCsvSerializer {
    fun serialize(tags: Array<Tag>, appendable: Appendable) {
        CSVPrinter(appendable, CSVFormat.DEFAULT).use { csvPrinter ->
            tags.forEach { tag ->
                csvPrinter.printRecord(tag.path, tag.address, tag.description)
            }
        }
    }
}
