/*
 * A log4j appender that hands events to a daemon thread, which writes them into a file-backed
 * circular buffer. append adds each event to a shared queue under lock and wakes the thread. The
 * thread swaps the filled queue for an empty spare list and writes outside the lock, so callers
 * that log never wait on disk I/O. close closes the buffer and stops the thread, and events still
 * queued at that moment are not written.
 */
package com.garvozo.ignition.common.util.logging;

import com.garvozo.ignition.common.util.RAFCircularBuffer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * <p>BinaryAppender</p>
 *
 * <p>Queues logging events and writes them to a file-backed circular buffer on a background thread.</p>
 */
public class BinaryAppender extends AppenderSkeleton {
    // This will carry our log messages with it
    private RAFCircularBuffer<LoggingEvent> buf;
    /**
     * Guarded by lock. The writer thread replaces this reference during the swap, so it may only
     * be read or changed inside synchronized(lock).
     */
    private List<LoggingEvent> queue = new ArrayList<LoggingEvent>();
    private boolean running = true;
    private final Object lock = new Object();

    public BinaryAppender(File logFile) {
        try {
            buf = new RAFCircularBuffer<LoggingEvent>(logFile, 20 * 1024, false);
            Thread thread = new Thread(new WritingThread(), "binary-log-appender");
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            // I guess this means we won't log to disk?
            e.printStackTrace();
            // If the buffer cannot be opened, no writer thread is started and running becomes
            // false, so every later append returns without queueing.
            running = false;
        }
    }

    public void close() {
        if (buf != null) {
            try {
                buf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Setting running to false and notifying wakes a writer that is waiting, and it then exits
        // without draining the queue.
        synchronized (lock) {
            running = false;
            lock.notify();
        }
    }

    public boolean requiresLayout() {
        return false;
    }

    protected void append(LoggingEvent event) {
        // Without a buffer no writer thread runs, so nothing would ever drain the queue.
        if (buf == null) {
            return;
        }
        synchronized (lock) {
            // Once closed, new events are dropped instead of piling up in a queue nothing will
            // read.
            if (!running) return;
            queue.add(event);
            lock.notify();
        }
    }

    public RAFCircularBuffer<LoggingEvent> getBuffer() {
        return buf;
    }

    private class WritingThread implements Runnable {
        private List<LoggingEvent> _tmp = new ArrayList<LoggingEvent>();

        public void run() {
            try {
                processQueue();
            } catch (InterruptedException ignored) {
            }
        }

        private void processQueue() throws InterruptedException {
            List<LoggingEvent> toProcess;
            while (true) {
                synchronized (lock) {
                    while (running && queue.isEmpty()) lock.wait(5000L);
                    // The loop exits as soon as running is false, even if events remain in the
                    // queue.
                    if (!running) return;
                    // The writer takes the filled list and producers get the empty spare, so the
                    // lock is held only for this swap and not for the writes.
                    toProcess = queue;
                    queue = _tmp;
                }
                for (LoggingEvent event : toProcess) {
                    try {
                        //This forces the string stacktrace to be generated now
                        if (event.getThrowableInformation() != null)
                            event.getThrowableInformation().getThrowableStrRep();
                        buf.write(event);
                    } catch (IOException e) {
                        System.err.println(">> Log buffer error! (resetting)");
                        e.printStackTrace();
                        // On a write failure the buffer is reset and the loop goes on with the
                        // next event in the batch.
                        buf.reset();
                    }
                }
                // The drained list is cleared and kept as the next spare, so only two lists ever
                // alternate between producers and this thread.
                toProcess.clear();
                _tmp = toProcess;
            }
        }
    }
}
