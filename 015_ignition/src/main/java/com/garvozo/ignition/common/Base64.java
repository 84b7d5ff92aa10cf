package com.garvozo.ignition.common;

import com.garvozo.ignition.common.util.SaferObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 text encoding of bytes and of serialized objects, as used on the gateway wire protocol, in XML
 * serialization and in JSON.
 * <p>
 * Encoding options are bit flags: {@link #GZIP} compresses the data before encoding, {@link #DONT_BREAK_LINES}
 * writes the text on a single line (otherwise a newline is inserted every {@value #MAX_LINE_LENGTH} characters) and
 * {@link #URL_SAFE} uses the URL and file name safe alphabet ('-' and '_' instead of '+' and '/').
 * <p>
 * Decoding ignores line breaks and accepts both alphabets. {@link #decode(String)} recognizes gzipped content by its
 * header and gunzips it transparently; {@link #decodePlain(String)} never does.
 */
public final class Base64 {

    /**
     * No options: standard alphabet, lines broken every {@value #MAX_LINE_LENGTH} characters, no compression.
     */
    public static final int NO_OPTIONS = 0;

    /**
     * Gzip the data before encoding it.
     */
    public static final int GZIP = 2;

    /**
     * Write the encoded text on one line.
     */
    public static final int DONT_BREAK_LINES = 8;

    /**
     * Use the URL and file name safe alphabet.
     */
    public static final int URL_SAFE = 16;

    /**
     * Length of an encoded line when lines are broken.
     */
    public static final int MAX_LINE_LENGTH = 76;

    private static final char NEW_LINE = '\n';

    private static final java.util.Base64.Decoder DECODER = java.util.Base64.getMimeDecoder();

    private Base64() {
    }

    /**
     * Encodes the bytes with the standard alphabet, breaking lines every {@value #MAX_LINE_LENGTH} characters.
     */
    public static String encodeBytes(byte[] source) {
        return encodeBytes(source, NO_OPTIONS);
    }

    /**
     * Encodes the bytes with the given option flags ({@link #GZIP}, {@link #DONT_BREAK_LINES}, {@link #URL_SAFE}).
     */
    public static String encodeBytes(byte[] source, int options) {
        return encodeBytes(source, 0, source.length, options);
    }

    private static String encodeBytes(byte[] source, int off, int len, int options) {
        byte[] data;
        if ((options & GZIP) != 0) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the gzip stream before toByteArray below writes the gzip trailer; reading
            // the buffer inside the try would give truncated data.
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                gzip.write(source, off, len);
            } catch (IOException e) {
                // Writing to memory does not fail.
                throw new UncheckedIOException(e);
            }
            data = bytes.toByteArray();
        } else if (off == 0 && len == source.length) {
            // The caller's array is encoded in place without a copy, which is fine because the
            // encoder only reads it.
            data = source;
        } else {
            data = new byte[len];
            System.arraycopy(source, off, data, 0, len);
        }

        java.util.Base64.Encoder encoder =
            (options & URL_SAFE) != 0 ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder();
        String encoded = encoder.encodeToString(data);
        // Short output never gets a newline and no trailing newline is ever added. For example, 57
        // bytes encode to exactly 76 characters and are returned as one line.
        if ((options & DONT_BREAK_LINES) != 0 || encoded.length() <= MAX_LINE_LENGTH) {
            return encoded;
        }

        // Room for one newline per full line. For example, 200 characters give lines at 0, 76 and
        // 152, so two newlines and 202 characters.
        StringBuilder sb = new StringBuilder(encoded.length() + encoded.length() / MAX_LINE_LENGTH);
        for (int i = 0; i < encoded.length(); i += MAX_LINE_LENGTH) {
            if (i > 0) {
                sb.append(NEW_LINE);
            }
            // The last line holds whatever is left, from 1 to 76 characters.
            sb.append(encoded, i, Math.min(encoded.length(), i + MAX_LINE_LENGTH));
        }
        return sb.toString();
    }

    /**
     * Serializes the object and encodes it with line breaks and no compression.
     */
    public static String encodeObject(Serializable object) {
        return encodeObject(object, NO_OPTIONS);
    }

    /**
     * Serializes the object and encodes it with the given option flags. With {@link #GZIP} the serialized form is
     * compressed, which {@link #decodeToObjectFragile(String)} recognizes.
     *
     * @throws IllegalArgumentException if the object graph can not be serialized
     */
    public static String encodeObject(Serializable object, int options) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to serialize " + object, e);
        }
        // The serialized bytes go through the same option handling, so GZIP compresses the
        // serialized form.
        return encodeBytes(bytes.toByteArray(), options);
    }

    /**
     * Decodes the text. Content that decodes to gzipped data is gunzipped.
     */
    public static byte[] decode(String s) {
        byte[] decoded = decodePlain(s);
        // This checks the two gzip magic bytes only, so plain data that starts with them is also
        // tried as gzip.
        if (isGzipped(decoded)) {
            try {
                return gunzip(decoded);
            } catch (IOException e) {
                // Data that only happens to start with the gzip header is returned as decoded.
                return decoded;
            }
        }
        return decoded;
    }

    /**
     * Decodes the text without looking for gzipped content.
     */
    public static byte[] decodePlain(String s) {
        // US_ASCII maps each char to exactly one byte, with unmappable chars becoming '?', so
        // s.length() is also the byte count.
        return decodeBytes(s.getBytes(StandardCharsets.US_ASCII), 0, s.length());
    }

    /**
     * Decodes {@code len} bytes of Base64 text from the source starting at {@code off}. The options are accepted for
     * symmetry with encoding; decoding always accepts both alphabets and ignores line breaks, and never gunzips.
     */
    public static byte[] decode(byte[] source, int off, int len, int options) {
        return decodeBytes(source, off, len);
    }

    /**
     * Decodes the text and gunzips the result.
     *
     * @throws UncheckedIOException if the decoded data is not valid gzip data
     */
    public static byte[] decodeAndGunzip(String s) {
        try {
            return gunzip(decodePlain(s));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Decodes an object written with {@link #encodeObject}. Unlike a lenient decode, any failure is thrown to the
     * caller.
     */
    public static Object decodeToObjectFragile(String encodedObject) throws IOException, ClassNotFoundException {
        // decode rather than decodePlain is used so that objects encoded with GZIP are read back.
        try (ObjectInputStream in = new ContextObjectInputStream(new ByteArrayInputStream(decode(encodedObject)))) {
            return in.readObject();
        }
    }

    /**
     * Decodes an object written with {@link #encodeObject}, accepting only the given classes anywhere in the object
     * graph (see {@link SaferObjectInputStream}).
     *
     * @throws ClassNotFoundException also when the stream holds a class outside the whitelist
     */
    public static Object decodeToObjectFragile(String encodedObject, Set<Class<?>> classWhitelist)
        throws IOException, ClassNotFoundException {
        try (ObjectInputStream in =
                 new SaferObjectInputStream(new ByteArrayInputStream(decode(encodedObject)), classWhitelist)) {
            return in.readObject();
        }
    }

    private static byte[] decodeBytes(byte[] source, int off, int len) {
        byte[] text = new byte[len];
        for (int i = 0; i < len; i++) {
            byte b = source[off + i];
            // The URL safe alphabet is mapped onto the standard one so either decodes.
            text[i] = b == '-' ? (byte) '+' : b == '_' ? (byte) '/' : b;
        }
        // The MIME decoder skips line breaks and other characters outside the alphabet, and throws
        // IllegalArgumentException on malformed input such as bad padding.
        return DECODER.decode(text);
    }

    private static boolean isGzipped(byte[] data) {
        // The gzip header stores GZIP_MAGIC low byte first, so the first byte is compared with the
        // low half and the second with the high half.
        return data.length >= 2
            && (data[0] & 0xff) == (GZIPInputStream.GZIP_MAGIC & 0xff)
            && (data[1] & 0xff) == (GZIPInputStream.GZIP_MAGIC >>> 8);
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }

    /**
     * Resolves classes through the thread context class loader first, so module classes can be deserialized.
     */
    private static class ContextObjectInputStream extends ObjectInputStream {
        ContextObjectInputStream(java.io.InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // The context class loader may be unset, so only the default resolution is used then.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader != null) {
                try {
                    // Passing false loads the class without running its static initializers during
                    // deserialization.
                    return Class.forName(desc.getName(), false, loader);
                } catch (ClassNotFoundException e) {
                    // Fall back to the default resolution below.
                }
            }
            return super.resolveClass(desc);
        }
    }

    /**
     * An input stream that decodes the Base64 text read from the wrapped stream. Line breaks and other characters
     * outside the alphabet are skipped.
     */
    public static class InputStream extends FilterInputStream {
        public InputStream(java.io.InputStream in) {
            super(DECODER.wrap(in));
        }
    }

    /**
     * An output stream that encodes the bytes written to it as Base64 text (standard alphabet, one line) onto the
     * wrapped stream. {@link #flushBase64()} writes out the final, padded group without closing the wrapped stream;
     * {@link #close()} does the same and then closes it.
     */
    public static class OutputStream extends FilterOutputStream {
        private static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes(StandardCharsets.US_ASCII);

        private final byte[] buffer = new byte[3];
        private final byte[] group = new byte[4];
        /**
         * Number of bytes waiting in buffer. Between calls it is always 0, 1 or 2.
         */
        private int position;

        public OutputStream(java.io.OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            // Only the low 8 bits of b are kept, as OutputStream.write requires.
            buffer[position++] = (byte) b;
            if (position == buffer.length) {
                writeGroup(3);
                position = 0;
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            for (int i = 0; i < len; i++) {
                write(b[off + i]);
            }
        }

        /**
         * Encodes the bytes still buffered, with padding, and flushes the wrapped stream.
         */
        public void flushBase64() throws IOException {
            // Bytes written after this start a new group, following any padding already written.
            if (position > 0) {
                writeGroup(position);
                position = 0;
            }
            out.flush();
        }

        @Override
        public void close() throws IOException {
            // The final group must be written before the wrapped stream is closed, otherwise up to
            // two bytes are lost.
            flushBase64();
            super.close();
        }

        private void writeGroup(int count) throws IOException {
            // With fewer than three bytes, the missing ones count as zero and their characters
            // become '='. For example, one byte 'M' (0x4D) gives bits 0x4D0000, index 19 then 16,
            // and the output "TQ==".
            int bits = (buffer[0] & 0xff) << 16
                | (count > 1 ? (buffer[1] & 0xff) << 8 : 0)
                | (count > 2 ? buffer[2] & 0xff : 0);
            group[0] = ALPHABET[(bits >>> 18) & 0x3f];
            group[1] = ALPHABET[(bits >>> 12) & 0x3f];
            group[2] = count > 1 ? ALPHABET[(bits >>> 6) & 0x3f] : (byte) '=';
            group[3] = count > 2 ? ALPHABET[bits & 0x3f] : (byte) '=';
            out.write(group, 0, 4);
        }
    }
}
