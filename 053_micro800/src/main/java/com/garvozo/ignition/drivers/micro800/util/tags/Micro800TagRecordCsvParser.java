/*
 * Reads tag records from UTF-8 CSV with the five columns named in Headers, the same layout
 * Micro800TagRecordCsvSerializer writes. The first row is taken as the header, and only its column
 * count is checked. Each later row with the right count becomes a Micro800TagRecord, which is kept
 * only if isValid passes. Rows with a wrong column count are dropped silently, while a row that
 * fails to parse is logged and skipped without stopping the rest.
 */
package com.garvozo.ignition.drivers.micro800.util.tags;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.micro800.tags.Micro800Dimension;
import com.garvozo.metro.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.jetbrains.annotations.NotNull;

public class Micro800TagRecordCsvParser {

    private static final LoggerEx logger = LoggerEx.newBuilder().build(Micro800TagRecordCsvParser.class);

    public enum Headers {
        Name("Name"),
        DataType("Data Type"),
        Dimension("Dimension"),
        StringSize("String Size"),
        ReadWrite("Read Write");

        public final String headerName;

        Headers(String headerName) {
            this.headerName = headerName;
        }

        /**
         * CSVRecord.get with an enum looks up the column by its toString, so this must return the
         * header text rather than the constant name.
         */
        @Override
        public String toString() {
            return this.headerName;
        }

        static String[] getHeaderNames() {
            return Arrays.stream(values()).map((type) -> type.headerName).toArray(String[]::new);
        }
    }


    /**
     * Because the header names are given here, the first line of input comes back as an ordinary
     * record, which parse reads and checks itself. Lines starting with # are comments, and spaces
     * around values are stripped.
     */
    private static final CSVFormat FORMAT = CSVFormat.DEFAULT
            .withCommentMarker('#')
            .withHeader(Headers.getHeaderNames())
            .withIgnoreSurroundingSpaces();


    @NotNull
    public static List<Micro800TagRecord> parse(InputStream inputStream) throws IOException {

        try (Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {

            Iterator<CSVRecord> it = FORMAT.parse(reader).iterator();
            // Input with no records makes next() throw NoSuchElementException.
            CSVRecord headers = it.next();

            // Consistent means the row has as many values as there are headers, five in all; the
            // header names themselves are not compared.
            if (!headers.isConsistent()) {
                throw new IllegalArgumentException(String.format("Header row mismatch: expected size=%d, actual size=%d",
                        FORMAT.getHeader().length, headers.size()));
            }

            List<Micro800TagRecord> tags = Lists.newArrayList();

            while (it.hasNext()) {
                CSVRecord csvRecord = it.next();
                // Failures such as a non-numeric String Size, a Dimension that does not parse, or
                // a missing column are caught for each row separately.
                try {
                    if (csvRecord.isConsistent()) {
                        String address = csvRecord.get(Headers.Name).trim();
                        String dataType = csvRecord.get(Headers.DataType).trim();
                        String stringSize = csvRecord.get(Headers.StringSize);
                        Micro800Dimension dimension = Micro800Dimension.parse(csvRecord.get(Headers.Dimension).trim());
                        String readWrite = csvRecord.get(Headers.ReadWrite);

                        Micro800TagRecord tag = new Micro800TagRecord(address,
                                dataType,
                                dimension,
                                StringUtils.isBlank(stringSize)
                                        ? 0
                                        : Integer.parseInt(stringSize),
                                readWrite);

                        // Skip tag records that may collide with browse tag address
                        if (tag.isValid()) {
                            tags.add(tag);
                        } else {
                            logger.debugf("Skipping '%s' due to possible collision with device browse: %s",
                                    address, tag);
                        }
                    }
                } catch (Exception e) {
                    logger.debugf("Skipping record due to exception: %s", csvRecord, e);
                }
            }
            return tags;
        }
    }

}
