package com.garvozo.ignition.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.zip.CRC32;

/**
 * Utility class for common CRC tasks
 */
public class CRCUtil {

    /**
     * Calculate the CRC for the given array of bytes
     * @param arr the array of bytes
     * @return a CRC value for the provided bytes, 0 if blank or null
     */
    public static long calcCRC(byte[] arr) {
        // Null and empty input both give 0, the same value CRC32 reports when it has seen no
        // bytes.
        if (arr == null || arr.length == 0) {
            return 0;
        }

        CRC32 crc = new CRC32();
        crc.update(arr);
        return crc.getValue();
    }

    /**
     * Calculate the CRC for the given file
     * @param file the source file
     * @return a CRC value for the provided file
     * @throws IOException if there's an error opening or reading bytes from the file
     */
    public static long calcCRC(File file) throws IOException {
        // The stream is closed even when a read throws.
        try (FileInputStream fin = new FileInputStream(file)) {
            CRC32 crc = new CRC32();

            // The file is read in 4096-byte chunks, so a file of any size is never held in memory
            // at once.
            byte[] buf = new byte[4096];
            int r;

            while ((r = fin.read(buf)) != -1) {
                // Only the first r bytes are fresh, because the final read usually fills the
                // buffer only partly.
                crc.update(buf, 0, r);
            }

            return crc.getValue();
        }
    }

    @FunctionalInterface
    public interface HashCoder<T> {
        int getHashcode(T item);
    }

    /**
     * Used when no HashCoder is given.
     */
    private static class DefaultHashCoder<T> implements HashCoder<T> {
        @Override
        public int getHashcode(T obj) {
            // A null item throws from hashCode and so counts as hash 0, as does any item whose
            // hashCode throws.
            try {
                return obj.hashCode();
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /**
     * Generate a CRC for the given collection of items. The item hashcodes are sorted
     * before the CRC is computed, so the iteration order of the collection does not
     * affect the result. Items are converted to their integer hashcodes as given by
     * their {@link Object#hashCode()} method.
     *
     * Note that if items are removed or added to the collection, the resulting CRC
     * <em>will</em> be different.
     *
     * @param items the items to generate a CRC for
     * @return a crc that is consistent with the items in the collection
     */
    public static <T> long crc(Collection<T> items) {
        return crc(items, new DefaultHashCoder<>());
    }

    /**
     * Generate a CRC for the given collection of items. The item hashcodes are sorted
     * before the CRC is computed, so the iteration order of the collection does not
     * affect the result. Items are converted to their integer hashcodes by the
     * {@code hashCoder} parameter.
     *
     * Note that if items are removed or added to the collection, the resulting CRC
     * <em>will</em> be different.
     *
     * @param items the items to generate a CRC for
     * @param hashCoder item-to-hash-code generation handler
     * @return a crc that is consistent with the items in the collection
     */
    public static <T> long crc(Collection<T> items, HashCoder<T> hashCoder) {
        // "" should equal 0, so items should as well.
        if (items == null || items.isEmpty()) {
            return 0;
        }

        // Duplicates are kept, so two equal items give a different CRC than one of them alone.
        int[] hashCodes = new int[items.size()];
        int idx = 0;
        for (T item : items) {
            hashCodes[idx++] = hashCoder.getHashcode(item);
        }

        // always have a reliable order
        Arrays.sort(hashCodes);
        CRC32 crc = new CRC32();

        for (idx = 0; idx < hashCodes.length; idx++) {
            int v = hashCodes[idx];
            // Each hash is fed big-endian, four bytes per item, so 0x01020304 feeds 1, 2, 3, 4.
            // CRC32.update(int) uses only the low eight bits.
            crc.update((v >>> 24) & 0xFF);
            crc.update((v >>> 16) & 0xFF);
            crc.update((v >>> 8)  & 0xFF);
            crc.update((v >>> 0)  & 0xFF);
        }

        return crc.getValue();
    }
}
