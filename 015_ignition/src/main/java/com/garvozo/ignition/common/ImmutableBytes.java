package com.garvozo.ignition.common;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.util.DigestBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.random.RandomGenerator;
import java.util.zip.CRC32;

/**
 * An immutable array of bytes, such as the data files of a resource or a digest. The array is copied on the way in
 * and on the way out, so an instance can be shared freely. Text is read and written as UTF-8.
 */
public final class ImmutableBytes implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Zero bytes.
     */
    public static final ImmutableBytes EMPTY = new ImmutableBytes(new byte[0]);

    /**
     * The constructor receives either a clone or an array created for that call, and getBytes
     * hands out only clones; immutability rests on both.
     */
    private final byte[] bytes;

    private ImmutableBytes(byte[] bytes) {
        // Stores the array without copying, so it must be given an array that no caller holds.
        this.bytes = bytes;
    }

    /**
     * Wraps a copy of the given bytes.
     */
    public static ImmutableBytes copyOf(byte[] bytes) {
        // Cloned so later changes to the caller's array do not show through.
        return new ImmutableBytes(bytes.clone());
    }

    /**
     * The UTF-8 encoding of the string.
     */
    public static ImmutableBytes ofString(String string) {
        return new ImmutableBytes(string.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Parses hexadecimal text (two digits per byte, either case).
     *
     * @throws IllegalArgumentException if the text is not valid hexadecimal or has an odd length
     */
    public static ImmutableBytes fromHexString(String hex) {
        return new ImmutableBytes(HexFormat.of().parseHex(hex));
    }

    /**
     * Decodes Base64 text with the given decoder, which selects the alphabet.
     *
     * @throws IllegalArgumentException if the text is not valid for the decoder
     */
    public static ImmutableBytes fromBase64String(Base64.Decoder decoder, String text) {
        return new ImmutableBytes(decoder.decode(text));
    }

    /**
     * Reads the stream to its end. The stream is not closed.
     */
    public static ImmutableBytes fromStream(InputStream stream) throws IOException {
        // readAllBytes reads until end of stream, so it blocks on a stream that stays open.
        return new ImmutableBytes(stream.readAllBytes());
    }

    /**
     * Reads the whole file.
     */
    public static ImmutableBytes fromFile(Path file) throws IOException {
        return new ImmutableBytes(Files.readAllBytes(file));
    }

    /**
     * {@code count} bytes taken from the random generator.
     */
    public static ImmutableBytes fromRandomGenerator(RandomGenerator random, int count) {
        // A count of zero gives an empty instance; a negative count throws
        // NegativeArraySizeException.
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return new ImmutableBytes(bytes);
    }

    /**
     * @return a copy of the bytes
     */
    public byte[] getBytes() {
        // Cloned so the caller cannot change the held bytes.
        return bytes.clone();
    }

    /**
     * @return the bytes decoded as UTF-8 text
     */
    public String getBytesAsString() {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * @return a stream that reads the bytes
     */
    public InputStream getBytesAsStream() {
        // The stream reads the held array directly; it only reads, so no copy is made.
        return new ByteArrayInputStream(bytes);
    }

    /**
     * @return a reader of the bytes decoded as UTF-8 text
     */
    public Reader getBytesAsReader() {
        return new InputStreamReader(getBytesAsStream(), StandardCharsets.UTF_8);
    }

    /**
     * Writes the bytes to the stream. The stream is not closed.
     */
    public void writeToStream(OutputStream out) throws IOException {
        out.write(bytes);
    }

    /**
     * @return the bytes as lower case hexadecimal text
     */
    public String getAsHexString() {
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * @return the bytes as Base64 text written by the given encoder
     */
    public String getAsBase64String(Base64.Encoder encoder) {
        return encoder.encodeToString(bytes);
    }

    /**
     * @return the number of bytes
     */
    public int length() {
        return bytes.length;
    }

    /**
     * @return true if there is at least one byte
     */
    public boolean hasBytes() {
        return bytes.length > 0;
    }

    /**
     * @return the CRC-32 checksum of the bytes
     */
    public long getCrc32() {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        // getValue returns the unsigned 32-bit CRC in a long, from 0 to 4294967295; zero bytes
        // give 0.
        return crc.getValue();
    }

    /**
     * Feeds the bytes into the message digest.
     */
    public void updateDigest(MessageDigest digest) {
        digest.update(bytes);
    }

    /**
     * Digests the bytes with a builder from the given factory, e.g. {@code DigestBuilder::sha256}.
     */
    public ImmutableBytes digest(Supplier<DigestBuilder> digestFactory) {
        // A new builder is taken from the factory on each call, so no digest state carries over
        // between calls.
        return new ImmutableBytes(digestFactory.get().update(bytes).build());
    }

    @Override
    public boolean equals(Object o) {
        // Compares contents, not identity, so instances holding equal bytes are equal and hash
        // alike.
        return this == o || (o instanceof ImmutableBytes other && Arrays.equals(bytes, other.bytes));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        // Shows only the length, e.g. "ImmutableBytes[length=32]" for a SHA-256 digest, never the
        // bytes themselves.
        return "ImmutableBytes[length=" + bytes.length + "]";
    }

    /**
     * Writes an instance as a JSON string. By default the string is standard Base64; other forms are chosen by
     * passing the parse and format functions.
     */
    public static class GsonAdapter implements JsonSerializer<ImmutableBytes>, JsonDeserializer<ImmutableBytes> {

        private final Function<String, ImmutableBytes> parser;
        private final Function<ImmutableBytes, String> formatter;

        public GsonAdapter() {
            // The standard alphabet with padding, so the text may contain '+', '/' and '='.
            this(text -> fromBase64String(Base64.getDecoder(), text),
                bytes -> bytes.getAsBase64String(Base64.getEncoder()));
        }

        public GsonAdapter(Function<String, ImmutableBytes> parser, Function<ImmutableBytes, String> formatter) {
            this.parser = parser;
            this.formatter = formatter;
        }

        @Override
        public JsonElement serialize(ImmutableBytes src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(formatter.apply(src));
        }

        @Override
        public ImmutableBytes deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            try {
                // A failure of getAsString or of the parser becomes a JsonParseException that
                // carries the JSON it was given.
                return parser.apply(json.getAsString());
            } catch (RuntimeException e) {
                throw new JsonParseException("Invalid bytes: " + json, e);
            }
        }
    }
}
