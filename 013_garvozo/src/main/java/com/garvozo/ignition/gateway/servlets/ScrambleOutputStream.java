package com.garvozo.ignition.gateway.servlets;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes every byte XOR-ed with a one-byte key, which the launcher asked for (and reverses) so that
 * proxies do not inspect or alter the downloaded archives. One byte is written per byte given.
 */
public class ScrambleOutputStream extends FilterOutputStream {

    private final byte key;

    public ScrambleOutputStream(OutputStream out, byte key) {
        super(out);
        this.key = key;
    }

    @Override
    public void write(int b) throws IOException {
        // The mask keeps the low byte only. For example, 0x41 with key 0x0F gives 0x4E; applying
        // the same key again restores 0x41.
        out.write((b ^ key) & 0xFF);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Scrambles into a copy so the caller's array is left unchanged, and hands the result on
        // in one write instead of one call per byte.
        byte[] scrambled = new byte[len];
        for (int i = 0; i < len; i++) {
            scrambled[i] = (byte) (b[off + i] ^ key);
        }
        out.write(scrambled, 0, len);
    }
}
