/*
 * Reads big-endian primitive values through the DataInput interface, passing most calls straight
 * to a wrapped DataInputStream. The short, unsigned-short and int reads fill a reusable scratch
 * buffer instead: one bulk read, then readFully for any bytes still missing. readFloat is built on
 * readInt. The buffer belongs to the instance, so calls must not overlap.
 */
package com.garvozo.ignition.common.util;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads primitive data through an underlying DataInputStream. Not synchronized.
 *
 */
public class BetterDataInputStream implements DataInput {

    private DataInputStream sub;

    /**
     * Scratch space for readShort, readUnsignedShort and readInt; only the first 2 or 4 bytes are
     * used.
     */
    private byte[] buf = new byte[8];

    public BetterDataInputStream(InputStream in) {
        // An existing DataInputStream is reused rather than wrapped a second time.
        if (in instanceof DataInputStream) {
            sub = (DataInputStream) in;
        } else {
            sub = new DataInputStream(in);
        }
    }

    @Override
    public void readFully(byte[] b) throws IOException {
        sub.readFully(b, 0, b.length);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        sub.readFully(b, off, len);
    }

    @Override
    public int skipBytes(int n) throws IOException {
        return sub.skipBytes(n);
    }

    @Override
    public boolean readBoolean() throws IOException {
        return sub.readBoolean();
    }

    @Override
    public byte readByte() throws IOException {
        return sub.readByte();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return sub.readUnsignedByte();
    }

    @Override
    public short readShort() throws IOException {
        // read returns -1 at end of stream, so the value is clamped to 0. If read returns 1,
        // readFully then fetches the one byte still needed into buf[1], and throws EOFException if
        // the stream ends first.
        int c = Math.max(0, sub.read(buf, 0, 2));
        if (c < 2) {
            sub.readFully(buf, c, 2 - c);
        }
        // Masking stops sign extension; bytes 0x12 and 0x34 give 0x1234.
        return (short) (((buf[0] & 0xff) << 8) | ((buf[1] & 0xff)));
    }

    @Override
    public int readUnsignedShort() throws IOException {
        int c = Math.max(0, sub.read(buf, 0, 2));
        if (c < 2) {
            sub.readFully(buf, c, 2 - c);
        }
        // The result stays in the range 0 to 65535; bytes 0xFF and 0xFF give 65535.
        return ((buf[0] & 0xff) << 8) + ((buf[1] & 0xff) << 0);
    }

    @Override
    public char readChar() throws IOException {
        return sub.readChar();
    }

    @Override
    public int readInt() throws IOException {
        int c = Math.max(0, sub.read(buf, 0, 4));
        if (c < 4) {
            sub.readFully(buf, c, 4 - c);
        }
        return (((buf[0] & 0xff) << 24) | ((buf[1] & 0xff) << 16) | (((buf[2] & 0xff) << 8)) | ((buf[3] & 0xff)));
    }

    @Override
    public long readLong() throws IOException {
        return sub.readLong();
    }

    @Override
    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public double readDouble() throws IOException {
        return sub.readDouble();
    }

    @Override
    @Deprecated
    public String readLine() throws IOException {
        return sub.readLine();
    }

    @Override
    public String readUTF() throws IOException {
        return sub.readUTF();
    }
}
