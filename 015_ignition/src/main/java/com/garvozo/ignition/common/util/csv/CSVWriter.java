package com.garvozo.ignition.common.util.csv;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

/**
 * Writes comma separated values, one line per call. Every field is quoted with '"', quotes inside a field are
 * written twice; a null field is written empty and unquoted. {@link CSVReader} reads the output back.
 */
public class CSVWriter implements Closeable {

    private final PrintWriter writer;

    public CSVWriter(Writer writer) {
        // PrintWriter does not throw on write errors; they are only reported by checkError() in
        // close().
        this.writer = new PrintWriter(writer);
    }

    /**
     * Writes one line.
     */
    public void writeNext(String[] fields) {
        // A null array writes nothing, while an empty array writes an empty line, which CSVReader
        // reads as one empty field.
        if (fields == null) {
            return;
        }
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                line.append(',');
            }
            String field = fields[i];
            if (field != null) {
                // A null field is written empty and "" is written as two quotes; CSVReader reads
                // both back as an empty string.
                line.append('"').append(field.replace("\"", "\"\"")).append('"');
            }
        }
        // Always '\n', whatever the platform's line separator.
        line.append('\n');
        writer.write(line.toString());
    }

    /**
     * Writes one line.
     */
    public void writeNext(List<String> fields) {
        if (fields != null) {
            writeNext(fields.toArray(new String[0]));
        }
    }

    @Override
    public void close() throws IOException {
        writer.flush();
        writer.close();
        if (writer.checkError()) {
            throw new IOException("Error writing CSV");
        }
    }
}
