/*
 * Keeps the most recent logging events for each system id in memory by attaching an appender to
 * the logback root logger. start registers an EventAppender guarded by a SystemEventFilter. Its
 * append method takes the system id from the event's marker name after the "evt:" prefix and hands
 * the event to appendEvent, which stores it in a bounded per-system list. Every read and write of
 * buffers synchronizes on the map itself.
 */
package com.garvozo.ignition.common.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.filter.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Services:
 * <UL>
 *     <LI>Log capture - per system</LI>
 * </UL>
 */
public class EventManagerImpl {
    /**
     * Per-system cap: once a buffer holds 50 events, each new event evicts the oldest one.
     */
    private static final int MAX_EVENTS = 50;

    /**
     * Keyed by system id. Guarded by synchronizing on this map, as every method here does.
     */
    Map<String, LinkedList<ILoggingEvent>> buffers;

    public EventManagerImpl() {
        this.buffers = new HashMap<>();
    }

    public List<String> getSystems() {
        synchronized (buffers) {
            // Returns a copy so callers can iterate without holding the lock.
            return new ArrayList<>(buffers.keySet());
        }
    }

    /**
     * fromTimestamp and limit do not affect the result. Returns null for an unknown system. The
     * result is a snapshot of the buffer taken under the lock.
     */
    public List<ILoggingEvent> getEventsFor(String systemId, long fromTimestamp, int limit) {
        synchronized (buffers) {
            List<ILoggingEvent> src = buffers.get(systemId);
            return src == null ? null : Collections.unmodifiableList(new ArrayList<>(src));
        }
    }

    protected void appendEvent(String systemID, ILoggingEvent event) {
        synchronized (buffers) {
            LinkedList<ILoggingEvent> buffer = buffers.get(systemID);
            if (buffer == null) {
                buffer = new LinkedList<>();
                buffers.put(systemID, buffer);
            }
            // Trimming runs before the add so the size never exceeds MAX_EVENTS. For example, with
            // 50 events stored, one removal and one add leave 50.
            while (buffer.size() >= MAX_EVENTS)
                buffer.removeFirst();
            buffer.add(event);
        }
    }

    /**
     * Each call creates a new appender named "systemEventAppender". stop detaches by that same
     * name.
     */
    public void start() {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        EventAppender app = new EventAppender();
        app.setName("systemEventAppender");
        app.start();
        lc.getLogger("ROOT").addAppender(app);
    }

    public void stop() {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        lc.getLogger("ROOT").detachAppender("systemEventAppender");
    }

    protected class EventAppender extends AppenderBase<ILoggingEvent> {

        public EventAppender() {
            Filter f = new SystemEventFilter();
            f.start();
            addFilter(f);
        }

        @Override
        protected void append(ILoggingEvent eventObject) {
            // Strips the four-character "evt:" prefix from the marker name, so "evt:gw1" yields
            // "gw1". This is the same prefix that LogQueryConfig.eventsForSystems prepends.
            String sysId = eventObject.getMarker().getName().substring("evt:".length());
            appendEvent(sysId, eventObject);
        }
    }
}
