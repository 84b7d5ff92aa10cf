package com.garvozo.ignition.gateway.secrets.io;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

/**
 * A buffered reader that also reads a line as a password, into a {@code char} array that the caller
 * can clear, never into a {@link String}. Lines, passwords and plain reads all consume the same
 * buffer, so they may be mixed in any order.
 */
public class LineReader extends BufferedReader {

    public LineReader(Reader in) {
        super(in);
    }

    /**
     * Reads the rest of the current line (up to "\n", "\r" or "\r\n", which is consumed but not
     * returned, or the end of the stream) as a password.
     *
     * @throws EOFException if the stream ends before anything, not even a line terminator, is read.
     */
    public char[] readPassword() throws IOException {
        // The buffer starts at 64 chars and doubles when full, so a 100-char password ends in a
        // 128-char buffer.
        char[] buffer = new char[64];
        int length = 0;
        int c;
        try {
            while ((c = read()) != -1 && c != '\n' && c != '\r') {
                if (length == buffer.length) {
                    char[] larger = Arrays.copyOf(buffer, length * 2);
                    // The old array is blanked before it is dropped, so no stray copy of the
                    // password stays in it.
                    Arrays.fill(buffer, ' ');
                    buffer = larger;
                }
                buffer[length++] = (char) c;
            }
            // An empty line gives an empty array. Only a stream that ends with nothing read
            // throws, and a final line without a terminator is still returned.
            if (c == -1 && length == 0) {
                throw new EOFException("End of input reached before a password was read");
            }
            if (c == '\r') {
                // Consumes the "\n" of a "\r\n" line terminator.
                mark(1);
                if (read() != '\n') {
                    reset();
                }
            }
            return Arrays.copyOf(buffer, length);
        } finally {
            // This runs on success and on failure alike. The returned array is a separate copy, so
            // only the working buffer is blanked.
            Arrays.fill(buffer, ' ');
        }
    }
}
