package com.garvozo.ignition.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A circular buffer of serialized objects kept in a file, such as the binary log of recent logging events. The file
 * holds a ring of {@code sizeKb} kilobytes; when a new record does not fit, the oldest records are dropped. Records
 * are stored as a length followed by the Java serialized form.
 * <p>
 * The position of the ring's contents is kept in the file's header and re-read on every operation, so several
 * instances in one JVM (a writer and viewers) can share a file; operations on the same file are serialized.
 */
public class RAFCircularBuffer<T extends Serializable> {

    /**
     * Decides which records an iteration returns, and when it stops.
     */
    public interface Filter<T> {
        /**
         * @return true to include the record in the result
         */
        boolean accept(T object);

        /**
         * @return true to stop the iteration; checked after each record
         */
        boolean finished();
    }

    /**
     * Written at offset 0. A file without it at that offset is treated as invalid and cleared.
     */
    private static final int MAGIC = 0x52414643; // "RAFC"
    /**
     * Header layout: magic, ring size, start, end, used and count as ints at offsets 0 to 20. The
     * ring starts at byte 32.
     */
    private static final int HEADER_SIZE = 32;
    /**
     * Keyed by canonical path, so instances opening one file through different paths share a
     * monitor.
     */
    private static final Map<String, Object> FILE_LOCKS = new ConcurrentHashMap<>();

    private final RandomAccessFile raf;
    private final int ringSize;
    private final Object lock;

    /**
     * Opens the buffer file, creating it if needed. An existing file with another ring size is cleared.
     *
     * @param file   the buffer file
     * @param sizeKb size of the ring in kilobytes
     * @param clear  true to discard the current contents
     */
    public RAFCircularBuffer(File file, int sizeKb, boolean clear) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        // The second exists() covers the directory being created by someone else between the check
        // and mkdirs.
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
            throw new IOException("Unable to create directory " + parent);
        }
        // For example, 64 gives a 65536-byte ring.
        this.ringSize = sizeKb * 1024;
        this.lock = FILE_LOCKS.computeIfAbsent(file.getCanonicalPath(), k -> new Object());
        this.raf = new RandomAccessFile(file, "rw");
        synchronized (lock) {
            // The short-circuit avoids reading past the end of a short file. A different magic or
            // ring size makes the file invalid.
            boolean valid = raf.length() >= HEADER_SIZE && readInt(0) == MAGIC && readInt(4) == ringSize;
            if (clear || !valid) {
                // The file is sized exactly to header plus ring, so writes never extend it. Old
                // bytes stay but are unreachable once the header is zeroed.
                raf.setLength(HEADER_SIZE + (long) ringSize);
                writeHeader(new Header(0, 0, 0, 0));
            }
        }
    }

    /**
     * Adds a record, dropping the oldest records to make room. A record larger than the whole ring is not stored.
     */
    public void write(T object) throws IOException {
        // Serialized outside the lock so slow serialization does not hold up other instances on
        // the file.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        byte[] data = bytes.toByteArray();
        // A 4-byte length prefix plus the data: 100 serialized bytes need 104.
        int need = 4 + data.length;
        // Dropped without error. This also guarantees the loop below ends, since an empty ring
        // always has room.
        if (need > ringSize) {
            return;
        }

        synchronized (lock) {
            Header h = readHeader();
            // Drops the oldest records until the new one fits. With a 1024-byte ring, 1000 bytes
            // used and 104 needed, records go until 920 or fewer bytes remain used.
            while (h.used + need > ringSize) {
                int length = readRingInt(h.start);
                // Start skips the dropped record's prefix and data, wrapping at the ring's end.
                h = new Header((h.start + 4 + length) % ringSize, h.end, h.used - 4 - length, h.count - 1);
            }
            // Prefix and data are written separately because either may wrap past the end of the
            // ring.
            writeRing(h.end, intBytes(data.length));
            writeRing((h.end + 4) % ringSize, data);
            // The header is written last, so the record becomes visible only once its bytes are in
            // place.
            writeHeader(new Header(h.start, (h.end + need) % ringSize, h.used + need, h.count + 1));
        }
    }

    /**
     * Discards all records.
     */
    public void reset() {
        synchronized (lock) {
            try {
                // Only the header is reset. Old bytes remain but are unreachable with a count of
                // 0.
                writeHeader(new Header(0, 0, 0, 0));
            } catch (IOException e) {
                throw new IllegalStateException("Unable to reset buffer", e);
            }
        }
    }

    /**
     * @return the accepted records, oldest first
     * @throws UncheckedIOException if the buffer file can not be read
     */
    public List<T> iterateForward(Filter<? super T> filter) {
        try {
            // Raw records are copied under the lock; deserializing and filtering happen outside
            // it, so filters do not block writers.
            List<byte[]> records = readAll();
            List<T> result = new ArrayList<>();
            for (byte[] record : records) {
                // finished() is checked after every record, accepted or not.
                if (visit(record, filter, result)) {
                    break;
                }
            }
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return the accepted records, newest first
     * @throws UncheckedIOException if the buffer file can not be read
     */
    public List<T> iterateBackward(Filter<? super T> filter) {
        try {
            List<byte[]> records = readAll();
            List<T> result = new ArrayList<>();
            // Same snapshot as iterateForward, walked from the newest record.
            for (int i = records.size() - 1; i >= 0; i--) {
                if (visit(records.get(i), filter, result)) {
                    break;
                }
            }
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void close() throws IOException {
        synchronized (lock) {
            // Closes only this instance's file handle. The shared lock and other instances are
            // unaffected.
            raf.close();
        }
    }

    /**
     * @return true when the filter is finished
     */
    @SuppressWarnings("unchecked")
    private boolean visit(byte[] record, Filter<? super T> filter, List<T> result) throws IOException {
        T object;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(record))) {
            object = (T) in.readObject();
        } catch (ClassNotFoundException e) {
            // Wrapped so callers see it as UncheckedIOException, like a read failure.
            throw new IOException("Unable to read buffer record", e);
        }
        if (filter.accept(object)) {
            result.add(object);
        }
        return filter.finished();
    }

    private List<byte[]> readAll() throws IOException {
        synchronized (lock) {
            Header h = readHeader();
            List<byte[]> records = new ArrayList<>(h.count);
            int position = h.start;
            for (int i = 0; i < h.count; i++) {
                int length = readRingInt(position);
                // A damaged header or ring surfaces as an IOException rather than a negative or
                // oversized allocation.
                if (length < 0 || length > ringSize - 4) {
                    throw new IOException("Corrupt buffer record at " + position);
                }
                // Data starts 4 bytes after the prefix and may wrap to the start of the ring.
                records.add(readRing((position + 4) % ringSize, length));
                position = (position + 4 + length) % ringSize;
            }
            return records;
        }
    }

    private record Header(int start, int end, int used, int count) {
    }

    private Header readHeader() throws IOException {
        // Skips the magic and ring size at offsets 0 and 4.
        raf.seek(8);
        return new Header(raf.readInt(), raf.readInt(), raf.readInt(), raf.readInt());
    }

    private void writeHeader(Header h) throws IOException {
        raf.seek(0);
        raf.writeInt(MAGIC);
        raf.writeInt(ringSize);
        raf.writeInt(h.start);
        raf.writeInt(h.end);
        raf.writeInt(h.used);
        raf.writeInt(h.count);
    }

    private int readInt(long position) throws IOException {
        raf.seek(position);
        return raf.readInt();
    }

    private int readRingInt(int position) throws IOException {
        byte[] b = readRing(position, 4);
        // Big-endian, matching intBytes. Built from bytes because the four may wrap around the
        // ring's end.
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    private static byte[] intBytes(int value) {
        // Big-endian: 300 becomes 00 00 01 2C.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    private byte[] readRing(int position, int length) throws IOException {
        byte[] data = new byte[length];
        // Reads up to the ring's end first, then the rest from the ring's start. With a 1024-byte
        // ring, 4 bytes at 1022 come as 2 from the end and 2 from offset 0.
        int first = Math.min(length, ringSize - position);
        // Ring positions are relative to the end of the header.
        raf.seek(HEADER_SIZE + (long) position);
        raf.readFully(data, 0, first);
        if (first < length) {
            raf.seek(HEADER_SIZE);
            raf.readFully(data, first, length - first);
        }
        return data;
    }

    private void writeRing(int position, byte[] data) throws IOException {
        // Same split at the ring's end as readRing.
        int first = Math.min(data.length, ringSize - position);
        raf.seek(HEADER_SIZE + (long) position);
        raf.write(data, 0, first);
        if (first < data.length) {
            raf.seek(HEADER_SIZE);
            raf.write(data, first, data.length - first);
        }
    }
}
