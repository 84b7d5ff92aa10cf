/*
 * Takes serialized requests from a "request" file in the data directory, answers them, and writes
 * each serialized answer to a "response" file beside it. The monitor's handle callback passes each
 * byte array to one daemon thread. That thread deserializes it under a class filter, gives a
 * GcuRequest to the receiver, and writes the result to the shared response channel while holding a
 * file lock. The constructor opens the response file; start and stop only drive the monitor.
 */
package com.garvozo.catapult;

import com.garvozo.catapult.requests.GcuRequest;
import com.garvozo.catapult.responses.GcuResponse;
import com.garvozo.catapult.util.AbstractFileMonitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GcuRequestServer {

    /**
     * Allows classes under the catapult package tree and under java packages; the trailing !*
     * rejects every other class.
     */
    private static final ObjectInputFilter REQUEST_FILTER =
            ObjectInputFilter.Config.createFilter("com.garvozo.catapult.**;java.**;!*");

    private final RequestFileMonitor monitor;
    private final GcuRequestReceiver receiver;
    private RandomAccessFile responseFile;
    private FileChannel fileChannel;

    public GcuRequestServer(GcuRequestReceiver receiver, Path pathToDataDir) throws FileNotFoundException {
        responseFile = new RandomAccessFile(pathToDataDir.resolve("response").toFile(), "rw");
        fileChannel = responseFile.getChannel();
        monitor = new RequestFileMonitor(pathToDataDir);
        this.receiver = receiver;
    }

    public void start() throws Exception {
        monitor.start();
    }

    public void stop() throws Exception {
        monitor.stop();
    }

    private void handleRequest(byte[] request) {
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(request));
            ois.setObjectInputFilter(REQUEST_FILTER);
            Object o = ois.readObject();
            ois.close();
            // Any object that is not a GcuRequest is dropped, and no response is written for it.
            if (o instanceof GcuRequest) {
                GcuResponse response = receiver.requestReceieved((GcuRequest) o);
                // The lock is taken only after the receiver returns, so only the write itself is
                // held under it; the call blocks until an exclusive lock is granted.
                FileLock lock = fileChannel.lock();
                try {
                    writeResponse(response);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    lock.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeResponse(GcuResponse response) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(response);
        oos.flush();
        oos.close();

        byte[] requestBytes = baos.toByteArray();
        ByteBuffer buffer = ByteBuffer.wrap(requestBytes);

        // Truncating first means a shorter reply leaves no tail from an earlier one: a 300-byte
        // file followed by a 120-byte reply becomes exactly 120 bytes.
        fileChannel.truncate(requestBytes.length);
        fileChannel.force(true);
        fileChannel.position(0);
        fileChannel.write(buffer);
        fileChannel.force(true);
    }

    private class RequestFileMonitor extends AbstractFileMonitor {

        private final Path pathToDataDir;

        private RequestFileMonitor(Path pathToDataDir) {
            this.pathToDataDir = pathToDataDir;
        }

        /**
         * With one thread, requests are handled one at a time in the order handle received them,
         * and no two writes to the channel overlap.
         */
        private final ExecutorService executor =
                Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "catapult-filemonitor-handler");
                    t.setDaemon(true);
                    return t;
                });

        @Override
        protected void handle(byte[] request) {
            executor.execute(() -> handleRequest(request));
        }

        @Override
        protected String getFileName() {
            return pathToDataDir.resolve("request").toString();
        }
    }
}
