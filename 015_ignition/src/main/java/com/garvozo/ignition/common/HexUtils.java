package com.garvozo.ignition.common;

/**
 * Converts between bytes and their hexadecimal text form, as used for certificate fingerprints,
 * checksums and short session ids.
 */
public final class HexUtils {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexUtils() {
    }

    /**
     * @return the bytes as lower-case hex, two digits per byte; an empty array gives "".
     */
    public static String convert(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Bytes are signed, so the shifted value is masked; e.g. (byte) 0xAB shifts to -6, and
            // & 0xF turns it into 10, giving 'a', then 'b'.
            out[i * 2] = DIGITS[(bytes[i] >> 4) & 0xF];
            out[i * 2 + 1] = DIGITS[bytes[i] & 0xF];
        }
        return new String(out);
    }

    /**
     * @return the bytes that the hex text (either case) stands for.
     * @throws IllegalArgumentException if the text has an odd length or a character that is not a
     *                                  hex digit
     */
    public static byte[] convert(String hex) {
        // Checked first so that a trailing half byte is rejected rather than dropped.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex string has an odd number of digits: " + hex);
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // The first digit fills the upper four bits; e.g. "ff" gives 0xF0 | 0xF = 255, stored
            // as (byte) -1.
            out[i] = (byte) ((digit(hex.charAt(i * 2)) << 4) | digit(hex.charAt(i * 2 + 1)));
        }
        return out;
    }

    /**
     * @return the value as unsigned hex without leading zeros, as {@link Integer#toHexString(int)}.
     */
    public static String toHexString(int value) {
        return Integer.toHexString(value);
    }

    private static int digit(char c) {
        // Character.digit accepts upper and lower case, and also other Unicode digits and
        // fullwidth hex letters.
        int d = Character.digit(c, 16);
        if (d < 0) {
            throw new IllegalArgumentException("Not a hex digit: " + c);
        }
        return d;
    }
}
