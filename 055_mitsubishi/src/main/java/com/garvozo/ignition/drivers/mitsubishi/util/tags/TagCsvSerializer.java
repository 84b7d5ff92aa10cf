/*
 * Writes tags as UTF-8 CSV rows of path, address and description, which is the column layout
 * TagCsvParser reads. Both public overloads wrap their target in a UTF-8 writer and delegate to
 * the private method. Closing its CSVPrinter also closes that writer.
 */
package com.garvozo.ignition.drivers.mitsubishi.util.tags;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class TagCsvSerializer {

    public static void serialize(List<Tag> tags, File file) throws IOException {
        serialize(tags, new FileWriter(file, StandardCharsets.UTF_8));
    }

    public static void serialize(List<Tag> tags, OutputStream outputStream) throws IOException {
        serialize(tags, new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
    }

    private static void serialize(List<Tag> tags, Appendable appendable) throws IOException {
        try (CSVPrinter csvPrinter = new CSVPrinter(appendable, CSVFormat.DEFAULT)) {
            for (Tag tag : tags) {
                // An absent description is written as an empty third column, so parsing the output
                // back gives Optional.of("") rather than an empty Optional.
                csvPrinter.printRecord(
                    tag.getPath(),
                    tag.getAddress(),
                    tag.getDescription().orElse(""));
            }
        }
    }
}
