package com.garvozo.ignition.common.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An output stream that writes everything to a primary stream (such as System.out) and to any number of sub streams
 * added and removed while it is in use (such as script consoles). A failing sub stream does not stop the others.
 */
public class BifurcatingOutputStream extends OutputStream {

    /**
     * close() is inherited from OutputStream and does nothing, so whoever owns the primary and sub
     * streams must close them.
     */
    private final OutputStream primary;
    /**
     * Copy-on-write, so streams added or removed from other threads during a write cause no
     * ConcurrentModificationException. Each loop works on a snapshot.
     */
    private final List<OutputStream> subStreams = new CopyOnWriteArrayList<>();

    public BifurcatingOutputStream(OutputStream primary) {
        this.primary = primary;
    }

    public void addSubStream(OutputStream os) {
        subStreams.add(os);
    }

    public void removeSubStream(OutputStream os) {
        subStreams.remove(os);
    }

    @Override
    public void write(int b) throws IOException {
        // The primary is written first and its IOException propagates, so sub streams never
        // receive bytes the primary failed on.
        primary.write(b);
        for (OutputStream os : subStreams) {
            try {
                os.write(b);
            } catch (IOException e) {
                // One broken console must not silence the rest.
            }
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        primary.write(b, off, len);
        for (OutputStream os : subStreams) {
            try {
                os.write(b, off, len);
            } catch (IOException e) {
                // One broken console must not silence the rest.
            }
        }
    }

    @Override
    public void flush() throws IOException {
        primary.flush();
        // Flush failures in sub streams are ignored as well. Only the primary's failure reaches
        // the caller.
        for (OutputStream os : subStreams) {
            try {
                os.flush();
            } catch (IOException e) {
                // One broken console must not silence the rest.
            }
        }
    }
}
