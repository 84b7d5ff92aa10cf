/*
 * Byte-array stream that reports progress to a Tracker. The total is set once at construction, the
 * current position is pushed after each read, skip or reset, and closed is signalled on close.
 */
package com.garvozo.ignition.client.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * @see java.io.ByteArrayInputStream
 */
public class TrackableByteArrayInputStream extends ByteArrayInputStream {

    Tracker tracker;

    public TrackableByteArrayInputStream(byte[] buf, Tracker t) {
        super(buf);
        tracker = t;
        // Total is the bytes left from the start position to the end, clipped to the array; offset
        // 90 and length 50 on a 100-byte array gives 10.
        t.setTotal(super.available());
    }

    TrackableByteArrayInputStream(byte[] buf, int offset, int length, Tracker t) {
        super(buf, offset, length);
        tracker = t;
        t.setTotal(super.available());
    }

    public Tracker getTracker() {
        return tracker;
    }

    @Override
    public synchronized int read() {
        int ret = super.read();
        // The position is reported even when read returns -1 at end of stream, so the tracker sees
        // the final position again.
        tracker.setCurrent(this.pos);
        return ret;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) {
        int ret = super.read(b, off, len);
        tracker.setCurrent(this.pos);
        return ret;
    }

    @Override
    public synchronized void reset() {
        super.reset();
        tracker.setCurrent(this.pos);
    }

    @Override
    public synchronized long skip(long n) {
        long ret = super.skip(n);
        tracker.setCurrent(this.pos);
        return ret;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // ByteArrayInputStream.close has no effect, so this call is reached on every close.
        tracker.closed();
    }

    public interface Tracker {
        void setTotal(int total);

        void setCurrent(int current);

        void closed();
    }
}
