package com.garvozo.ignition.common.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * Passes bytes through to an output stream while keeping the CRC-32 checksum of everything
 * written, e.g. to write a cache file and its check file in one pass.
 */
public class CRC32OutputStream extends FilterOutputStream {

    private final CRC32 crc = new CRC32();

    public CRC32OutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        // The target is written before the checksum is updated, so a failed write leaves the
        // checksum unchanged.
        out.write(b);
        crc.update(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Overridden because FilterOutputStream's array write goes byte by byte; this passes the
        // whole block on at once.
        out.write(b, off, len);
        crc.update(b, off, len);
    }

    public long getChecksum() {
        return crc.getValue();
    }
}
