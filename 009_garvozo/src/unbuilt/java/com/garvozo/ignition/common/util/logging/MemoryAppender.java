package com.garvozo.ignition.common.util.logging;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The in-memory appender is an appender that saves LoggingEvents in a ring-buffer.
 * The events can be polled and retrieved at any time, for example, to display it in the UI.
 */
public class MemoryAppender extends AppenderSkeleton {

    public static final String NAME = "MemoryAppender";

    /** The maximum number of events to retain. */
    int maxLength = 250;

    /** This is the ring buffer. */
    LoggingEvent[] events = new LoggingEvent[maxLength];

    /** Where we are in the ring buffer. */
    int first = 0;

    /** Where we should put the next entry. */
    int next = 0;


    public MemoryAppender() {
        setName(NAME);
    }

    /**
     * Once next catches up with first, first moves on and the oldest event is dropped. next ==
     * first therefore always means empty, and the buffer holds at most maxLength - 1 events, which
     * is 249 with the default 250.
     */
    protected void append(LoggingEvent event) {
        events[next] = event;
        next = (next + 1) % maxLength;
        if (next == first) {
            first = (first + 1) % maxLength;
        }
    }

    /**
     * Returns the events from oldest to newest, starting at first.
     */
    public synchronized List<LoggingEvent> getEvents() {
        int size = getSize();
        List<LoggingEvent> list = new ArrayList<LoggingEvent>(size);

        int c = 0;
        int i = first;
        while (c < size) {
            list.add(events[i]);
            c++;
            i = (i + 1) % maxLength;
        }

        return list;
    }

    /**
     * For performance reasons, this method iterates backwards over the ring-buffer and stops iterating as soon as the
     * limit is reached, it does <b>not</b> filter and then iterate.
     *
     * @param limit        The maximum number of messages to return.
     * @param logNameMatch filters messages based on their logger name, returning only those logger names that CONTAIN
     *                     the string.
     * @param minSeverity  returns only those messages with severity of minSeverity or higher.
     * @return The messages in reverse-chronological order as specified above.
     */
    public synchronized List<LoggingEvent> getEvents(int limit, String logNameMatch, Level minSeverity) {
        int size = getSize();
        List<LoggingEvent> list = new ArrayList<LoggingEvent>(size);

        // Lower-case the filter once so the comparison is case-insensitive.
        if (logNameMatch != null)
            logNameMatch = logNameMatch.toLowerCase();

        // Turns the slot before next, which holds the newest event, into a countdown index so that
        // events[maxLength - i] walks backwards. With maxLength 250 and next 5, start 4 gives i
        // 246, which reads slots 4, 3, 2, 1 and 0; i then wraps to 1 and reads slot 249.
        int start = next - 1;
        if (start < 0) start = maxLength - 1;
        start = maxLength - start;

        int c = 0;
        int m = 0;
        int i = start;
        // Stops after limit matches or after every stored event, whichever comes first. Older
        // events beyond the limit are never examined.
        while (c < size && m < limit) {
            LoggingEvent event = events[maxLength - i];
            boolean match = true;
            if (logNameMatch != null && logNameMatch.length() > 0)
                match = event.getLoggerName().toLowerCase().contains(logNameMatch);

            // isGreaterOrEqual lets custom levels based on the normal levels match too.
            match &= event.getLevel().isGreaterOrEqual(minSeverity);

            if (match) {
                m++;
                list.add(event);
            }
            c++;
            // Cycles i from maxLength back to 1 rather than to 0, which keeps maxLength - i inside
            // the array.
            i = (i % maxLength) + 1;
        }

        return list;
    }

    /**
     * Sizes of zero or less are ignored. Events are replayed oldest first, so shrinking keeps the
     * newest newSize - 1: 249 events resized to 100 keep the last 99.
     */
    public synchronized void resize(int newSize) {
        if (newSize > 0) {
            List<LoggingEvent> eventList = getEvents();
            events = new LoggingEvent[newSize];
            maxLength = newSize;
            next = 0;
            first = 0;
            for (LoggingEvent ev : eventList) {
                append(ev);
            }
        }
    }

    public synchronized void clear() {
        // A fresh array also drops the references to the old events.
        events = new LoggingEvent[maxLength];
        next = 0;
        first = 0;
    }


    public void close() {
    }

    /**
     * Distance from first to next around the ring. With maxLength 250, first 200 and next 10, size
     * is 250 - 200 + 10 = 60.
     */
    public int getSize() {
        int size;
        if (next >= first)
            size = next - first;
        else
            size = maxLength - first + next;
        return size;
    }

    public boolean requiresLayout() {
        return false;
    }
}
