package com.garvozo.ignition.common.util.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.util.ArrayList;
import java.util.List;

/**
 * A ring buffer storing logging events
 */
public class MemoryAppender extends AppenderBase<ILoggingEvent> {

    public static final String NAME = "MemoryAppender";

    int maxLength = 250;

    //   +---+---+---+---+---+---+---+---+---+---+
    //   | 0 | 1 | 2 | 3 | 4 | 5 | 6 | 7 | 8 | 9 |
    //   +---+---+---+---+---+---+---+---+---+---+
    //           f                   n

    ILoggingEvent[] events = new ILoggingEvent[maxLength];
    int first = 0;
    int next = 0;

    public MemoryAppender() {
        setName(NAME);
    }

    /**
     * append has no synchronized of its own; AppenderBase.doAppend is synchronized on this
     * instance, which is the same lock the synchronized readers use.
     */
    @Override
    protected void append(ILoggingEvent event) {
        // Writing at next and then moving first on when next catches up keeps one slot always
        // empty. So the buffer holds at most maxLength - 1 events, and first == next means it is
        // empty.
        events[next] = event;
        next = (next + 1) % maxLength;
        if (next == first) {
            first = (first + 1) % maxLength;
        }
    }


    /**
     * @return The in memory list of events, in order.
     */
    public synchronized List<ILoggingEvent> getEvents() {
        int size = getSize();
        List<ILoggingEvent> list = new ArrayList<>(size);
        int c = 0;
        int i = first;
        while (c < size) {
            list.add(events[i]);
            c++;
            i = (i + 1) % (maxLength);
        }
        return list;
    }

    /**
     * Return up to count instances of events that match grep and level, counting backwards from the most recent event
     *
     * @param count   The maximum number of results to return.
     * @param grep    Case-insensitive text that the logger name must contain.
     * @param minSeverity The minimum severity to include in the results.
     *
     * @return A list of up to 'count' logging events that match.
     */
    public synchronized List<ILoggingEvent> getEvents(int count, String grep, Level minSeverity) {
        int size = getSize();
        List<ILoggingEvent> list = new ArrayList<>(size);
        int c = 0;

        if (grep != null) {
            grep = grep.toLowerCase();
        }

        // count backwards from the most recent event, stopping after 'size' iterations or when we encounter the first
        // element, or when we've reached the 'count' limit on results.

        // we can use (next - 1) here because the ringbuffer is never allowed to have zero-size
        int start = next - 1;
        if (start < 0) {
            start = maxLength - 1;
        }

        // start is now the current index of the most recent LoggingEvent;
        // 'm' means map the index onto the capacity of the array
        int m = maxLength - start;
        int i = 0;
        // The loop stops after size events have been examined, or once count matches have been
        // found, whichever comes first.
        while (c < size && i < count) {
            ILoggingEvent ev = events[/* m -> */maxLength - m];
            boolean selected = true;
            if (grep != null && !grep.isEmpty()) {
                selected = ev.getLoggerName().toLowerCase().contains(grep);
            }
            selected &= ev.getLevel().isGreaterOrEqual(minSeverity);

            if (selected) {
                i++;            // Used only for bookkeeping against the requested limit
                list.add(ev);
            }
            c++;
            // m counts down the array index one step at a time, wrapping from 0 back to maxLength
            // - 1. For example, with maxLength 250 and start 0, the index goes 0, 249, 248 and so
            // on.
            m = (m % maxLength) + 1;
        }
        return list;
    }

    public synchronized void resize(int size) {
        if (size > 0) {
            // The events are copied out before the array is replaced. If the new size is smaller,
            // appending them again keeps only the newest size - 1 events.
            List<ILoggingEvent> eventList = getEvents();
            events = new ILoggingEvent[size];
            maxLength = size;
            next = 0;
            first = 0;
            for (ILoggingEvent ev : eventList) {
                append(ev);
            }
        }
    }

    public synchronized void clear() {
        events = new ILoggingEvent[maxLength];
        next = 0;
        first = 0;
    }

    /**
     * This method is not synchronized, so when called from outside a lock it can see first and
     * next at different moments. For example, with maxLength 250, first 200 and next 10, the size
     * is 60.
     */
    public int getSize() {
        int size;
        if (next >= first)
            size = next - first;
        else
            size = maxLength - first + next;
        return size;
    }

    public void close() {
    }

    public boolean requiresLayout() {
        return false;
    }
}
