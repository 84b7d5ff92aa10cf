package com.garvozo.ignition.common.logging;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.spi.FilterReply;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.MDC;
import org.slf4j.Marker;

/**
 * Filter based on values in MDC. Allows for filtering out events based on deny rules
 * and enabling welcomed events based on associated logger level. Special case handling
 * is provided for `LogEvent`s that are being evaluated against a base set of common
 * filters but are being strictly accepted or denied.
 */
public class LoggingSystemTurboFilter extends TurboFilter {
    private static final FilterReply ACCEPT = FilterReply.ACCEPT;
    private static final FilterReply NEUTRAL = FilterReply.NEUTRAL;
    private static final FilterReply DENY = FilterReply.DENY;

    private final ConcurrentMap<String, MDCKeyFilter> keyFilters;

    // Loads the classes used while filtering ahead of time.
    static {
        Class<?> c = ILoggingEvent.class;
        c = MDC.class;
        c = Marker.class;
        c = ch.qos.logback.classic.Level.class;
        c = TurboFilter.class;
        c = FilterReply.class;
        c = Logger.class;
        c = HashMap.class;
        c = HashSet.class;
        c = Map.class;
        c = Map.Entry.class;
        c = Set.class;
    }

    public LoggingSystemTurboFilter() {
        keyFilters = new ConcurrentHashMap<>();
    }

    public Map<String, Map<String, Level>> keyFilterValues() {
        Map<String, Map<String, Level>> filterMap = new HashMap<>(keyFilters.size());

        for (Map.Entry<String, MDCKeyFilter> entry : keyFilters.entrySet()) {
            Map<String, ch.qos.logback.classic.Level> valueLevels = entry.getValue().valueLevels;
            Map<String, Level> valueApiLevels = new HashMap<>(valueLevels.size());

            for (Map.Entry<String, ch.qos.logback.classic.Level> value : valueLevels.entrySet()) {
                valueApiLevels.put(value.getKey(), Level.from(value.getValue()));
            }

            filterMap.put(entry.getKey(), valueApiLevels);
        }

        return filterMap;
    }

    public void clear() {
        keyFilters.clear();
    }

    /**
     * The get-then-put is not atomic, so concurrent callers can each create a filter and one will
     * be lost.
     */
    protected MDCKeyFilter getOrCreate(String key) {
        MDCKeyFilter f = keyFilters.get(key);
        if (f == null) {
            f = new MDCKeyFilter();
            keyFilters.put(key, f);
        }

        return f;
    }

    public void setLevel(String key, String value, ch.qos.logback.classic.Level level) {
        MDCKeyFilter f = getOrCreate(key);
        f.setLevel(value, level);
        // The key filter is dropped only once it has no levels and no value filters left.
        if (f.isEmpty())
            keyFilters.remove(key);
    }

    public void clearLevels() {
        keyFilters.clear();
    }

    public void addFilter(String key, String value) {
        // Value filters alone keep the key filter in place until the last one is removed.
        getOrCreate(key).addFilter(value);
    }

    public void removeFilter(String key, String value) {
        MDCKeyFilter f = keyFilters.get(key);
        if (f != null) {
            f.removeFilter(value);
            if (f.isEmpty())
                keyFilters.remove(key);
        }
    }

    @Override
    public FilterReply decide(Marker marker, Logger logger, ch.qos.logback.classic.Level level, String format,
          Object[] params, Throwable t) {

        // The logback path has no event yet, so values are read from the current thread's MDC.
        return decide(null, level, false);
    }

    /**
     * Evaluate whether this filter DENYs event.
     *
     * @param event Event
     *
     * @return {@code false} if the filter DENYs the event or {@code true} otherwise.
     */
    public boolean wasAcceptedBy(ILoggingEvent event) {
        return decide(event.getMDCPropertyMap(), event.getLevel(), true) != FilterReply.DENY;
    }

    /**
     * A value-filter DENY on any key wins at once. Otherwise one level ACCEPT beats any level
     * DENY. With no level rule matching, the result is DENY in strict mode and NEUTRAL otherwise.
     */
    public FilterReply decide(Map<String, String> mdcMap, ch.qos.logback.classic.Level level, boolean strict) {
        boolean hadLevelAccept = false;
        boolean hadLevelDeny = false;
        FilterReply denyReply = strict ? DENY : NEUTRAL;

        for (Map.Entry<String, MDCKeyFilter> e : keyFilters.entrySet()) {

            String value = mdcMap == null ? MDC.get(e.getKey()) : mdcMap.get(e.getKey());

            if (value != null) {
                // Evaluate base filters and accept reply flag.
                FilterReply r = e.getValue().filterDecision(value);
                if (r == FilterReply.DENY)
                    return denyReply;

                // Evaluate levels and accept reply flag.
                r = e.getValue().levelDecision(value, level, denyReply);
                if (r == FilterReply.ACCEPT)
                    hadLevelAccept = true;
                else if (r == FilterReply.DENY)
                    hadLevelDeny = true;

            } // without an MDC value this key filter is neutral
        }

        // Return accept if any levels matched and no DENYs matched
        if (hadLevelAccept)
            return FilterReply.ACCEPT;
            // Return deny if levels applied but no accept level
        else if (hadLevelDeny)
            return denyReply;
            // Return either DENY or NEUTRAL depending on whether we were strict
            // or not at the top of the method.
        else
            return strict ? FilterReply.DENY : FilterReply.NEUTRAL;
    }


    /**
     * Rules for one MDC key: a level threshold per value, plus an optional allow-list of values.
     */
    protected static class MDCKeyFilter {
        Map<String, ch.qos.logback.classic.Level> valueLevels;
        Set<String> valueFilters;

        public MDCKeyFilter() {
            valueLevels = new HashMap<>();
            valueFilters = new HashSet<>();
        }

        public boolean isEmpty() {
            return valueLevels.isEmpty() && valueFilters.isEmpty();
        }

        public void setLevel(String value, ch.qos.logback.classic.Level level) {
            if (level == null) {
                valueLevels.remove(value);
            } else {
                valueLevels.put(value, level);
            }
        }

        public void addFilter(String value) {
            valueFilters.add(value);
        }

        public void removeFilter(String value) {
            valueFilters.remove(value);
        }

        public FilterReply levelDecision(String mdcValue, ch.qos.logback.classic.Level level,
              FilterReply nonAcceptReply) {
            ch.qos.logback.classic.Level valLevel = valueLevels.get(mdcValue);
            if (valLevel == null)
                return FilterReply.NEUTRAL;

            // For example, with a WARN rule an ERROR event is accepted and an INFO event gets
            // nonAcceptReply.
            return level.isGreaterOrEqual(valLevel) ? FilterReply.ACCEPT : nonAcceptReply;
        }

        public FilterReply filterDecision(String mdcValue) {
            // With an empty allow-list every value passes; once it is non-empty, values not in it
            // are denied.
            if (valueFilters.isEmpty())
                return FilterReply.NEUTRAL;

            return valueFilters.contains(mdcValue)
                  ? FilterReply.ACCEPT
                  : FilterReply.DENY;
        }

    }

}
