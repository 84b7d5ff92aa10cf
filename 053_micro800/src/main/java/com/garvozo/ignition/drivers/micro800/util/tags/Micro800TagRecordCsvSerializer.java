/*
 * Writes tag records as UTF-8 CSV in the column order of Micro800TagRecordCsvParser.Headers, with
 * the header row first, so the parser can read the output back. A string size of 0 is written as
 * an empty cell, which the parser turns back into 0, and the dimension is written in its string
 * form. Closing the printer also closes the given stream.
 */
package com.garvozo.ignition.drivers.micro800.util.tags;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class Micro800TagRecordCsvSerializer {

    private Micro800TagRecordCsvSerializer() {}

    public static void serialize(List<Micro800TagRecord> tags, OutputStream outputStream) throws IOException {
        try (CSVPrinter printer = new CSVPrinter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8),
                CSVFormat.DEFAULT)) {
            printer.printRecord((Object[]) Micro800TagRecordCsvParser.Headers.getHeaderNames());
            for (Micro800TagRecord tag : tags) {
                printer.printRecord(
                        tag.address(),
                        tag.dataType(),
                        tag.dimension(),
                        tag.stringSize() == 0 ? "" : tag.stringSize(),
                        tag.readWrite());
            }
        }
    }

}
