package com.garvozo.ignition.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Unicode helpers.
 */
public final class UnicodeUtil {

    private UnicodeUtil() {
    }

    /**
     * An input stream that detects and skips a Unicode byte order mark (UTF-8, UTF-16 or UTF-32, either byte order)
     * at the start of the wrapped stream. {@link #getEncoding()} gives the encoding the mark names, or the default
     * encoding if there is none. The mark is looked for on the first call to {@link #getEncoding()} or read.
     */
    public static class UnicodeInputStream extends InputStream {

        /**
         * The longest mark, UTF-32, is four bytes.
         */
        private static final int BOM_SIZE = 4;

        private final PushbackInputStream in;
        private final String defaultEncoding;
        private String encoding;
        private boolean initialized;
        /**
         * A failure from looking for the mark inside getEncoding(), held so that the next read
         * throws it.
         */
        private IOException initFailure;

        public UnicodeInputStream(InputStream in, String defaultEncoding) {
            // The pushback buffer must hold BOM_SIZE bytes, since up to four bytes read ahead may
            // be pushed back.
            this.in = new PushbackInputStream(in, BOM_SIZE);
            this.defaultEncoding = defaultEncoding;
        }

        /**
         * @return the encoding named by the byte order mark, or the default encoding
         */
        public String getEncoding() {
            if (!initialized) {
                try {
                    init();
                } catch (IOException e) {
                    // Reported by the next read.
                    initFailure = e;
                    return defaultEncoding;
                }
            }
            return encoding;
        }

        private void init() throws IOException {
            if (initialized) {
                return;
            }
            // Set before reading, so the mark is looked for once only, even if the read fails.
            initialized = true;
            byte[] bom = new byte[BOM_SIZE];
            // Reads until four bytes or end of stream; for shorter input the missing bytes count
            // as -1 and match no mark.
            int n = in.readNBytes(bom, 0, BOM_SIZE);
            int b0 = n > 0 ? bom[0] & 0xFF : -1;
            int b1 = n > 1 ? bom[1] & 0xFF : -1;
            int b2 = n > 2 ? bom[2] & 0xFF : -1;
            int b3 = n > 3 ? bom[3] & 0xFF : -1;

            int bomLength;
            // UTF-32LE must be tested before UTF-16LE, since its mark FF FE 00 00 begins with the
            // UTF-16LE mark FF FE.
            if (b0 == 0x00 && b1 == 0x00 && b2 == 0xFE && b3 == 0xFF) {
                encoding = "UTF-32BE";
                bomLength = 4;
            } else if (b0 == 0xFF && b1 == 0xFE && b2 == 0x00 && b3 == 0x00) {
                encoding = "UTF-32LE";
                bomLength = 4;
            } else if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
                encoding = "UTF-8";
                bomLength = 3;
            } else if (b0 == 0xFE && b1 == 0xFF) {
                encoding = "UTF-16BE";
                bomLength = 2;
            } else if (b0 == 0xFF && b1 == 0xFE) {
                encoding = "UTF-16LE";
                bomLength = 2;
            } else {
                encoding = defaultEncoding;
                bomLength = 0;
            }

            if (n > bomLength) {
                // Bytes read past the mark go back to the stream. Example: EF BB BF 41 is a UTF-8
                // mark, and 41 is pushed back to be read as data.
                in.unread(bom, bomLength, n - bomLength);
            }
        }

        private void checkInit() throws IOException {
            if (initFailure != null) {
                IOException e = initFailure;
                // Cleared so the failure is thrown only once.
                initFailure = null;
                throw e;
            }
            init();
        }

        @Override
        public int read() throws IOException {
            // Every read path goes through checkInit, so the mark is consumed before any data is
            // returned.
            checkInit();
            return in.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            checkInit();
            return in.read(b, off, len);
        }

        @Override
        public int available() throws IOException {
            checkInit();
            return in.available();
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }
}
