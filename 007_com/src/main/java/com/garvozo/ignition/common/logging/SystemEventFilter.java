/*
 * Logback filter that accepts only events whose marker name starts with "evt"; events without a
 * marker, and all events while the filter is not started, are denied.
 */
package com.garvozo.ignition.common.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import org.slf4j.Marker;

public class SystemEventFilter extends Filter<ILoggingEvent> {

    public SystemEventFilter() {}

    @Override
    public FilterReply decide(ILoggingEvent event) {
        if (!isStarted()) {
            return FilterReply.DENY;
        }

        Marker m = event.getMarker();
        return m != null && m.getName().startsWith("evt") ? FilterReply.ACCEPT : FilterReply.DENY;
    }
}
