/*
 * Reads tag definitions from UTF-8 CSV text into Tag objects. The File and InputStream overloads
 * wrap their source in a reader and hand it to the Reader overload, which does all the parsing.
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
     * Lines starting with # are skipped as comments, and spaces around each field are dropped
     * while parsing.
     */
    private static final CSVFormat FORMAT = CSVFormat.DEFAULT
            .withCommentMarker('#')
            .withIgnoreSurroundingSpaces();

    public static List<Tag> parse(File file) throws IOException {
        // try-with-resources closes the file once parsing ends, even when it throws.
        try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            return parse(reader);
        }
    }

    public static List<Tag> parse(InputStream inputStream) throws IOException {
        // The stream is not closed here, so the caller still owns it.
        return parse(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
    }

    public static List<Tag> parse(Reader reader) throws IOException {
        List<Tag> tags = Lists.newArrayList();

        for (CSVRecord record : FORMAT.parse(reader)) {
            if (!record.isConsistent()) continue;

            // Missing columns fall back to an empty path or address. A row with two fields gets an
            // empty description, but a blank third field yields Optional.of("").
            String path = record.size() >= 1 ? record.get(0).trim() : "";
            String address = record.size() >= 2 ? record.get(1).trim() : "";
            Optional<String> description = record.size() >= 3 ? Optional.of(record.get(2).trim()) : Optional.empty();

            tags.add(new Tag(path, address, description));
        }

        return tags;
    }

}
