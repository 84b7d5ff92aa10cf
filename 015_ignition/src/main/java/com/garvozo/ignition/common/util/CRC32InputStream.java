package com.garvozo.ignition.common.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Passes a stream through while keeping the CRC-32 checksum of the bytes read, so a downloaded
 * jar can be checked against the checksum of the launch manifest.
 */
public class CRC32InputStream extends FilterInputStream {

    private final CRC32 crc = new CRC32();
    private long byteCount = 0;

    public CRC32InputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // -1 marks end of stream and is not a byte, so it must not reach the checksum or the
        // count.
        if (b != -1) {
            crc.update(b);
            byteCount++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // n can be 0 or -1. Only bytes actually delivered are counted.
        if (n > 0) {
            crc.update(b, off, n);
            byteCount += n;
        }
        return n;
    }

    /**
     * Skipped bytes are read through, so that they count in the checksum too.
     */
    @Override
    public long skip(long n) throws IOException {
        byte[] buf = new byte[4096];
        long skipped = 0;
        // An n of zero or less skips nothing and returns 0.
        while (skipped < n) {
            // Reads at most 4096 bytes at a time. The min keeps the int cast in range for a huge
            // n. Skipping 10000 reads 4096, 4096 and 1808.
            int r = read(buf, 0, (int) Math.min(buf.length, n - skipped));
            if (r == -1) {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        // Mark and reset would replay bytes and count them in the checksum twice.
        return false;
    }

    public long getChecksum() {
        return crc.getValue();
    }

    /**
     * @return the number of bytes read through this stream so far.
     */
    public long getByteCount() {
        return byteCount;
    }
}
