/*
 * Reads tag definitions from CSV, producing one Tag per row from the columns path, address and
 * optional description. The File and InputStream overloads wrap their source in a UTF-8 reader and
 * hand it to the Reader overload. That overload closes the reader when it finishes.
 */
package com.garvozo.ignition.drivers.mitsubishi.util.tags;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

public class TagCsvParser {

    /**
     * Lines beginning with '#' are skipped as comments, and spaces around each value are ignored.
     */
    private static final CSVFormat FORMAT = CSVFormat.DEFAULT.withCommentMarker('#').withIgnoreSurroundingSpaces();

    public static List<Tag> parse(File file) throws IOException {
        return parse(new FileReader(file, StandardCharsets.UTF_8));
    }

    public static List<Tag> parse(InputStream inputStream) throws IOException {
        return parse(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
    }

    public static List<Tag> parse(Reader reader) throws IOException {
        List<Tag> tags = Lists.newArrayList();

        // Try-with-resources closes the caller's reader even if parsing throws.
        try (Reader r = reader) {
            for (CSVRecord record : FORMAT.parse(reader)) {
                if (record.isConsistent()) {
                    // Missing leading columns become empty strings, so the row is still kept.
                    String path = (record.size() >= 1) ? record.get(0).trim() : "";
                    String address = (record.size() >= 2) ? record.get(1).trim() : "";
                    // For example, the row "a,b" gives an empty description, while "a,b," gives
                    // Optional.of("").
                    Optional<String> description = (record.size() >= 3) ? Optional.of(record.get(2).trim()) : Optional.empty();

                    tags.add(new Tag(path, address, description));
                }
            }
        }

        return tags;
    }
}
