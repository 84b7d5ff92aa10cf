package com.garvozo.ignition.common.util.csv;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads comma separated values. Fields may be quoted with '"', in which case they may hold commas, line breaks and
 * quotes written twice ("").
 */
public class CSVReader implements Closeable {

    private static final char SEPARATOR = ',';
    private static final char QUOTE = '"';

    private final BufferedReader reader;

    public CSVReader(Reader reader) {
        // An existing BufferedReader is used as is rather than wrapped in a second buffer.
        this.reader = reader instanceof BufferedReader br ? br : new BufferedReader(reader);
    }

    /**
     * @return the fields of the next line, or null at the end of the input
     */
    public String[] readNext() throws IOException {
        // readLine drops the line terminator, so a "\r\n" inside a quoted field comes back as '\n'
        // (see below).
        String line = reader.readLine();
        if (line == null) {
            return null;
        }

        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        while (true) {
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (quoted) {
                    if (c == QUOTE) {
                        // Inside quotes, a doubled quote is one literal quote: "a""b" gives a"b.
                        if (i + 1 < line.length() && line.charAt(i + 1) == QUOTE) {
                            field.append(QUOTE);
                            i++;
                        } else {
                            quoted = false;
                        }
                    } else {
                        field.append(c);
                    }
                } else if (c == QUOTE) {
                    // A quote may open in the middle of a field; the text before it is kept, so
                    // ab"c,d" gives the single field abc,d.
                    quoted = true;
                } else if (c == SEPARATOR) {
                    // The last field is added after the loop, so "a," gives two fields, "a" and
                    // "", and an empty line gives one empty field.
                    fields.add(field.toString());
                    field.setLength(0);
                } else {
                    field.append(c);
                }
            }
            if (!quoted) {
                break;
            }
            // A quoted field goes on on the next line.
            line = reader.readLine();
            if (line == null) {
                // Input that ends inside quotes yields the field as read so far, with no error.
                break;
            }
            field.append('\n');
        }
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }

    /**
     * @return the fields of all remaining lines
     */
    public List<String[]> readAll() throws IOException {
        List<String[]> all = new ArrayList<>();
        String[] next;
        while ((next = readNext()) != null) {
            all.add(next);
        }
        return all;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
