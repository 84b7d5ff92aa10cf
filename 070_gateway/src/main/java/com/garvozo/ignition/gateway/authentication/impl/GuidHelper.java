/*
 * Formats a 16-byte GUID as dashed lowercase hex; null or any other length throws
 * IllegalArgumentException.
 */
package com.garvozo.ignition.gateway.authentication.impl;

class GuidHelper {
    private
    GuidHelper() {
    }

    public static String toDashedString(byte[] bytes) {
        if (bytes == null || bytes.length != 16) {
            throw new IllegalArgumentException("Invalid GUID");
        } else {
            // The first three groups take their bytes in reverse order and the last two in stored
            // order, so bytes 00 01 02 … 0f give "03020100-0504-0706-0809-0a0b0c0d0e0f". Masking
            // with 255 keeps negative bytes from printing as sign-extended ints.
            return String.format("%02x", new Object[]{bytes[3] & 255})
                + String.format("%02x", new Object[]{bytes[2] & 255})
                + String.format("%02x", new Object[]{bytes[1] & 255})
                + String.format("%02x", new Object[]{bytes[0] & 255}) + "-"
                + String.format("%02x", new Object[]{bytes[5] & 255})
                + String.format("%02x", new Object[]{bytes[4] & 255}) + "-"
                + String.format("%02x", new Object[]{bytes[7] & 255})
                + String.format("%02x", new Object[]{bytes[6] & 255}) + "-"
                + String.format("%02x", new Object[]{bytes[8] & 255})
                + String.format("%02x", new Object[]{bytes[9] & 255}) + "-"
                + String.format("%02x", new Object[]{bytes[10] & 255})
                + String.format("%02x", new Object[]{bytes[11] & 255})
                + String.format("%02x", new Object[]{bytes[12] & 255})
                + String.format("%02x", new Object[]{bytes[13] & 255})
                + String.format("%02x", new Object[]{bytes[14] & 255})
                + String.format("%02x", new Object[]{bytes[15] & 255});
        }
    }
}
