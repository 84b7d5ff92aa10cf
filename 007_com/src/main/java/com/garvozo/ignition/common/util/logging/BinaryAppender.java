/*
 * A Logback appender that stores events in a file-backed circular buffer through a background
 * daemon thread. append only prepares each event and queues it under a shared lock. The writer
 * thread waits on that lock, swaps out the filled queue, and writes each event as a LoggingEventVO
 * outside the lock. start must succeed before the query methods work, because they read the buffer
 * it opens. Those methods walk the buffer from newest to oldest with a Filter that picks matching
 * events and says when to stop. close closes the buffer and clears running, which ends the writer
 * and makes append drop further events.
 */
package com.garvozo.ignition.common.util.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEventVO;
import ch.qos.logback.core.AppenderBase;

import com.garvozo.ignition.common.util.RAFCircularBuffer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BinaryAppender extends AppenderBase<ILoggingEvent> {

    /**
     * Stays null until start opens it, so getBuffer and the query methods depend on a successful
     * start.
     */
    private RAFCircularBuffer<LoggingEventVO> buf;

    /**
     * Guarded by lock; append adds to it while the writer thread swaps it with its own emptied
     * list.
     */
    private List<ILoggingEvent> queue = new ArrayList<>();
    /**
     * Guarded by lock; once false, append discards events and the writer thread returns on its
     * next wake-up.
     */
    private boolean running = true;
    private final Object lock = new Object();

    private File logFile;


    public BinaryAppender() {}

    public BinaryAppender(File logFile) {
        this.logFile = logFile;
    }

    /**
     * Sets the file read by start, so it must be called before start to have any effect.
     */
    public void setFilepath(String file) {
        this.logFile = new File(file);
    }

    @Override
    public void start() {
        try {
            // If the buffer cannot be opened, no writer thread starts and the appender is not
            // started, so no events are queued.
            this.buf = new RAFCircularBuffer<>(logFile, 20480, false);
            Thread thread = new Thread(new WritingThread(), "binary-log-appender");
            // A daemon thread, so it does not keep the JVM alive at shutdown.
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        super.start();
    }

    public void close() {
        if (this.buf != null) {
            try {
                buf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        synchronized (lock) {
            running = false;
            // Wakes the writer if it is waiting, so it sees running is false and exits without
            // writing what is left in the queue.
            lock.notify();
        }
    }

    public boolean requiresLayout() {
        return false;
    }

    protected void append(ILoggingEvent eventObject) {
        // Called outside the lock because the event is serialized later on the writer thread, so
        // thread-dependent data must be captured now.
        eventObject.prepareForDeferredProcessing();
        synchronized (lock) {
            if (!running) return;
            queue.add(eventObject);
            lock.notify();
        }
    }

    public RAFCircularBuffer<? extends ILoggingEvent> getBuffer() {
        return buf;
    }


    private class WritingThread implements Runnable {
        /**
         * Spare list that is swapped in as the new queue; after each batch it becomes the cleared
         * list just written.
         */
        private List<ILoggingEvent> temp = new ArrayList<>();


        public void run() {
            try {
                processQueue();
            } catch (InterruptedException e) {
            }
        }

        private void processQueue() throws InterruptedException {
            while (true) {
                List<ILoggingEvent> toProcess;
                synchronized (lock) {
                    while (running && queue.isEmpty()) {
                        // The loop re-checks the condition after each wake-up, whether the wake-up
                        // came from a notify, the 5-second timeout or a spurious return.
                        lock.wait(5000);
                    }

                    if (!running) {
                        return;
                    }

                    // Take ownership of the logger's queue, and plant the one we used in its place.
                    toProcess = queue;
                    // After the swap, append fills a fresh list while this batch is written
                    // without holding the lock.
                    queue = temp;
                }

                for (ILoggingEvent event : toProcess) {
                    try {
                        buf.write(LoggingEventVO.build(event));
                    } catch (IOException e) {
                        System.err.println(">> Log buffer error! (resetting)");
                        e.printStackTrace();
                        // A failed write resets the whole buffer, and the loop goes on with the
                        // next event in the batch.
                        buf.reset();
                    }
                }
                toProcess.clear();

                // Now the cleared 'toProcess' list can be swapped in as the queue on the next pass.
                temp = toProcess;
            }
        }
    }


    public List<? extends ILoggingEvent> getLastLogEvents(int numEvents, Level logLevel) {
        // NewestLogEvents counts only events at or above logLevel and reports finished once that
        // count reaches numEvents.
        return getBuffer().iterateBackward(new NewestLogEvents(numEvents, logLevel));
    }


    public List<? extends ILoggingEvent> getRecentLogEvents(int time, TimeUnit units, Level logLevel) {
        // The cutoff is absolute milliseconds; for example, time 5 with MINUTES gives now minus
        // 300000.
        return getBuffer().iterateBackward(new TimeLimitFilter(System.currentTimeMillis() - units.toMillis(time), logLevel));
    }


    public List<? extends ILoggingEvent> getEventsForSystem(String systemId, long timestampFrom, int limit) {
        // Matches only events at INFO or above whose marker is named "evt:" plus systemId, at most
        // limit of them, newer than timestampFrom.
        return getBuffer().iterateBackward(new TimeLimitFilter(timestampFrom, Level.INFO, "evt:" + systemId, limit));
    }


    private class NewestLogEvents implements RAFCircularBuffer.Filter<ILoggingEvent> {
        private final int numEvents;
        private final Level logLevel;
        private int currentEvents;

        public NewestLogEvents(int numEvents, Level logLevel) {
            this.numEvents = numEvents;
            this.logLevel = logLevel;
        }

        public boolean accept(ILoggingEvent data) {
            if (data.getLevel().isGreaterOrEqual(logLevel)) {
                currentEvents++;
                return true;
            }
            return false;
        }

        public boolean finished() {
            return currentEvents >= numEvents;
        }
    }

    private class TimeLimitFilter implements RAFCircularBuffer.Filter<ILoggingEvent> {
        private final long timelimit;
        private final Level logLevel;
        private boolean finished = false;
        private String markerFilter = null;
        /**
         * -1 comes from the two-argument constructor and disables the count cap, since only a
         * positive limit is checked.
         */
        private int limit = -1;
        private int count = 0;

        public TimeLimitFilter(long time, Level logLevel) {
            this.timelimit = time;
            this.logLevel = logLevel;
        }

        public TimeLimitFilter(long time, Level logLevel, String marker, int limit) {
            this(time, logLevel);
            this.markerFilter = marker;
            this.limit = limit;
        }

        public boolean accept(ILoggingEvent data) {
            // The first event at or before the cutoff ends the walk; with limit 2, the event after
            // the second match also ends it.
            if (data.getTimeStamp() <= timelimit || limit > 0 && count >= limit) {
                finished = true;
                return false;
            }
            if (data.getLevel().isGreaterOrEqual(logLevel)) {
                if (markerFilter == null) {
                    count++;
                    return true;
                }
                // We are doing filtering by marker
                if (data.getMarker() == null) {
                    return false; // no match, sorry
                }

                // Marker names are compared ignoring case.
                if (markerFilter.equalsIgnoreCase(data.getMarker().getName())) {
                    count++;
                    return true;
                }
                return false;
            }

            return false;
        }

        public boolean finished() {
            return finished;
        }
    }
}
