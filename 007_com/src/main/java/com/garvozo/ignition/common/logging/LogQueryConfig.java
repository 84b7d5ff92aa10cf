/*
 * Describes a log query as a serializable value: logger and marker allow-lists, MDC property
 * filters, free-text search terms, a minimum level, paging and a time range. LogQueryConfigBuilder
 * mutates a single instance through chained calls. Nothing here runs the query. The list getters
 * return the live internal lists.
 */
package com.garvozo.ignition.common.logging;

import com.garvozo.ignition.common.util.TimeUnits;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LogQueryConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<String> allowedLoggers = new ArrayList<>();
    private List<String> allowedMarkers = new ArrayList<>();
    private List<PropertyFilter> propertyFilters = new ArrayList<>();
    private List<String> searchTerms = new ArrayList<>();

    /**
     * Stays null unless atOrAbove or setMinLevel is called.
     */
    private Level minLevel;
    private int limit;
    private int offset;
    /**
     * Both default to 0. newerThan, olderThan and betweenTime store the values they are given.
     * withinLast stores a negative start and an end of 0.
     */
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Set to true only through limitPageTo or the setter.
     */
    private boolean estimateTotalSize = false;


    public void addAllowedLogger(String logger) {
        allowedLoggers.add(logger);
    }

    public List<String> getAllowedLoggers() {
        // Returns the internal list, so additions made by a caller change this config.
        return allowedLoggers;
    }

    public void addAllowedMarker(String marker) {
        allowedMarkers.add(marker);
    }

    /**
     * addAll throws NullPointerException on a null list. fromString only calls this with a
     * non-null list.
     */
    public void addSearchTerms(List<String> terms) {
        searchTerms.addAll(terms);
    }

    public void addSearchTerm(String term) {
        searchTerms.add(term);
    }

    public List<String> getSearchTerms() {
        return searchTerms;
    }

    public List<String> getAllowedMarkers() {
        return allowedMarkers;
    }

    public List<PropertyFilter> getPropertyFilters() {
        return propertyFilters;
    }

    public void addPropertyFilter(String key, String value) {
        PropertyFilter p = new PropertyFilter(key, value);
        propertyFilters.add(p);
    }

    public Level getMinLevel() {
        return minLevel;
    }

    public void setMinLevel(Level minLevel) {
        this.minLevel = minLevel;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setTimeRange(long start, long end) {
        this.startTime = start;
        this.endTime = end;
    }

    public boolean getEstimateTotalSize() {
        return this.estimateTotalSize;
    }

    public void setEstimateTotalSize(boolean estimateTotalSize) {
        this.estimateTotalSize = estimateTotalSize;
    }

    public static class PropertyFilter implements Serializable {
        private static final long serialVersionUID = 1L;
        String key;
        String value;

        public PropertyFilter(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    @Override
    public String toString() {
        // Times are rendered through Date, so a negative start from withinLast prints as a date
        // before 1970. Property filters and search terms are left out.
        return String.format("{startTime: '%s', endTime: '%s', minLevel: '%s', limit: %d, offset: %d, allowedLoggers: %s, allowedMarkers: %s}",
             new Date(startTime), new Date(endTime),
             minLevel, limit, offset, allowedLoggers.toString(), allowedMarkers.toString());
    }

    public static LogQueryConfigBuilder newBuilder() {
        return new LogQueryConfigBuilder();
    }

    public static class LogQueryConfigBuilder {
        /**
         * The single config that every builder call mutates. build returns it without copying, so
         * builder calls made after build still change it.
         */
        LogQueryConfig filter;

        private LogQueryConfigBuilder() {
            filter = new LogQueryConfig();
        }

        /**
         * newerThan keeps the current end and olderThan keeps the current start, so they combine
         * in either order. newerThan(1000).olderThan(2000) gives the range 1000..2000.
         */
        public LogQueryConfigBuilder newerThan(long time) {
            filter.setTimeRange(time, filter.getEndTime());
            return this;
        }

        public LogQueryConfigBuilder olderThan(long time) {
            filter.setTimeRange(filter.getStartTime(), time);
            return this;
        }

        public LogQueryConfigBuilder betweenTime(long startTime, long endTime) {
            filter.setTimeRange(startTime, endTime);
            return this;
        }

        /**
         * Replaces any earlier range with start = -toMillis(time, units) and end = 0. If toMillis
         * yields 300000 for five minutes, the start is -300000.
         */
        public LogQueryConfigBuilder withinLast(long time, TimeUnits units) {
            filter.setTimeRange(-1 * TimeUnits.toMillis((double)time, units), 0);
            return this;
        }

        public LogQueryConfigBuilder atOrAbove(Level level) {
            filter.setMinLevel(level);
            return this;
        }

        /**
         * Arguments alternate key, value: ("a","1","b","2") adds the filters a=1 and b=2. An odd
         * count throws before any filter is added. No arguments add nothing.
         */
        public LogQueryConfigBuilder withAnyProperties(String... keyValues) {
            if (keyValues.length % 2 != 0)
                throw new IllegalArgumentException("Key/value pairs must be provided "
                      + "together - odd number of arguments provided.");
            for (int i = 0; i < keyValues.length; i+=2)
                filter.addPropertyFilter(keyValues[i], keyValues[i+1]);
            return this;
        }

        /**
         * Each id becomes the allowed marker "evt:<id>", the form that EventAppender strips back
         * to the id.
         */
        public LogQueryConfigBuilder eventsForSystems(String... systemIds) {
            for (String s : systemIds)
                filter.addAllowedMarker("evt:" + s);
            return this;
        }

        public LogQueryConfigBuilder forLogger(String loggerName) {
            filter.addAllowedLogger(loggerName);
            return this;
        }

        public LogQueryConfigBuilder limitTo(int limit) {
            filter.setLimit(limit);
            return this;
        }

        /**
         * Sets the same limit as limitTo and also turns on total-size estimation. A later limitTo
         * does not turn the estimation off.
         */
        public LogQueryConfigBuilder limitPageTo(int limit) {
            filter.setLimit(limit);
            filter.setEstimateTotalSize(true);
            return this;
        }

        public LogQueryConfigBuilder startingAt(int offset) {
            filter.setOffset(offset);
            return this;
        }

        /**
         * Splits on spaces, tabs and commas. StringUtils.split drops empty tokens, so "foo, bar"
         * yields [foo, bar]. Null text adds nothing.
         */
        public LogQueryConfigBuilder fromString(String text) {
            if (text != null) {
                List<String> terms = Arrays.asList(StringUtils.split(text, " \t,"));
                filter.addSearchTerms(terms);
            }
            return this;
        }

        /**
         * Unlike fromString, the term is added whole without splitting. A null term is ignored.
         */
        public LogQueryConfigBuilder withTerm(String term) {
            if (term != null) {
                filter.addSearchTerm(term);
            }
            return this;
        }

        public LogQueryConfig build() {
            return filter;
        }
    }
}
