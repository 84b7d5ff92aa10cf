package com.garvozo.ignition.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.zip.CRC32;

import org.apache.commons.io.IOUtils;

/**
 * Utility methods for creating CRCs.
 */
public class CRCUtil {

    /**
     * Calculates a CRC32 for a given byte array.
     *
     * @param  arr  the array
     * @return  the long result
     */
    public static long calcCRC(byte[] arr) {

        // Null and empty input both give 0, the same value CRC32 reports for no bytes.
        if (arr == null || arr.length == 0) {
            return 0;
        }
        CRC32 crc = new CRC32();
        crc.update(arr);
        return crc.getValue();
    }


    /**
     * Calculates a CRC32 for a given file.
     *
     * @param  file  the file
     * @return  the long result
     */
    public static long calcCRC(File file) throws IOException {

        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);

            CRC32 crc = new CRC32();

            // Only the bytesRead prefix of each 4096-byte chunk is fed, so a short final read is
            // handled.
            byte[] buf = new byte[4096];
            int bytesRead;
            while ((bytesRead = fin.read(buf)) != -1) {
                crc.update(buf, 0, bytesRead);
            }
            return crc.getValue();
        }
        finally {
            // Closes even on failure; errors on close are swallowed.
            IOUtils.closeQuietly(fin);
        }
    }


    /**
     * Creates an order-independent CRC for the given collection of items
     * @param items the items to create a CRC for
     * @param <T> the type of item
     * @return a long representing the CRC
     */
    public static <T> long crc(Collection<T> items) {
        return crc(items, new CRCUtil.DefaultHashCoder());
    }

    /**
     * Creates an order-independent CRC for the given collection of items
     * @param items the items to create a CRC for
     * @param hashCoder A hashcode method to use instead of their natural hashcode
     * @param <T> the type of item
     * @return a long representing the CRC
     */
    public static <T> long crc(Collection<T> items, HashCoder<T> hashCoder) {
        // Null and empty collections both give 0.
        if (items == null || items.isEmpty()) {
            return 0L;
        }

        //We need to make a crc of the items that is independent of the ordering (we don't want a crc to change
        //just because a list has the elements in random orders
        //Solution: create the hashcode of each item, sort those integers, then create a crc of those ints

        int[] hashCodes = new int[items.size()];
        int idx = 0;
        for (T item:items) {
            // Duplicates each contribute, so {a, a} and {a} differ. Items whose hash codes collide
            // are indistinguishable.
            hashCodes[idx++] = hashCoder.getHashcode(item);
        }

        //sort it
        Arrays.sort(hashCodes);

        //create crc
        CRC32 crc = new CRC32();
        for(idx = 0;idx < hashCodes.length;idx++) {
            int v = hashCodes[idx];
            // Each int is fed as four big-endian bytes, since update(int) uses only the low 8
            // bits. For example, 0x01020304 feeds 01, 02, 03, 04.
            crc.update((v >>> 24) & 0xFF);
            crc.update((v >>> 16) & 0xFF);
            crc.update((v >>>  8) & 0xFF);
            crc.update((v >>>  0) & 0xFF);
        }
        return crc.getValue();
    }

    public interface HashCoder<T> {
        int getHashcode(T item);
    }

    /**
     * A null item, or one whose hashCode throws, hashes as 0.
     */
    private static class DefaultHashCoder<T> implements HashCoder<T> {
        @Override
        public int getHashcode(T obj) {
            try {
                return obj.hashCode() ;
            } catch (Exception e) {
                return 0;
            }
        }
    }

}
