package com.garvozo.logging;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import java.util.Set;
import java.util.WeakHashMap;

import org.slf4j.LoggerFactory;

/**
 * A filter that accepts events whose level reaches the effective level of their logger, and denies the rest.
 *
 * If a <code>RootFilterTurboFilter</code> is assigned to this filter, an event that would otherwise be denied can still be let through when it
 * passes the assigned filter.
 *
 * It is advised that additional filtering by the use of a <code>RootFilterTurboFilter</code> should be limited to the most fundamental of cases.
 */
public class RootFilter extends Filter<ILoggingEvent> {

    @FunctionalInterface
    public static interface RootFilterTurboFilter {
        boolean passes(ILoggingEvent event);
    }

    /**
     * Weak keys let filters no longer referenced elsewhere be collected; the map values are unused
     * and always null.
     */
    private static WeakHashMap<RootFilter, Object> instances = new WeakHashMap<>();

    public RootFilter() {
        instances.put(this, null);
    }

    /**
     * @return the instances that have been created and not yet garbage collected
     */
    public static Set<RootFilter> getInstances() {
        return instances.keySet();
    }

    private RootFilterTurboFilter systemFilter;

    /**
     * Set a RootFilterTurboFilter on this filter. Should be used with only the most basic of rules.
     *
     * @param filter a filter that will be used to let through events that are below their logger's effective level.
     */
    public void setSystemTurboFilter(RootFilterTurboFilter filter) {
        this.systemFilter = filter;
    }

    /**
     * {@link ch.qos.logback.core.filter.Filter#decide(Object)}
     */
    @Override
    public FilterReply decide(ILoggingEvent event) {
        // The cast assumes SLF4J is bound to logback classic, otherwise it throws
        // ClassCastException.
        Logger l = (Logger) LoggerFactory.getLogger(event.getLoggerName());
        // Levels compare by their integer value, so an event exactly at the effective level is
        // accepted. The effective level is inherited from the nearest ancestor with a set level,
        // so a logger with none of its own follows its parent.
        if (event.getLevel().toInt() >= l.getEffectiveLevel().toInt()) {
            return FilterReply.ACCEPT;
        } else if (systemFilter != null && systemFilter.passes(event)) { // this event is below the logger's effective level
            return FilterReply.ACCEPT;
        } else {
            return FilterReply.DENY;
        }
    }
}
