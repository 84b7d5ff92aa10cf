package com.garvozo.ignition.common.logging;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A logged event as shown in log viewers and returned by log queries: when and where it was logged, its level and
 * message, the lines of an attached exception and its MDC properties.
 */
public class LogEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 until set. All fields are filled through setters, and none is checked.
     */
    private long timestamp;
    private Level level;
    private String marker;
    private String loggerName;
    private String message;
    /**
     * Stored and returned as the same array, never copied.
     */
    private String[] exception;
    private String sourceLocation;
    /**
     * Final and never replaced. Callers add entries through getProperties.
     */
    private final Map<String, String> properties = new HashMap<>();

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return the lines of the attached exception and its causes, or null if there is none
     */
    public String[] getException() {
        return exception;
    }

    public void setException(String[] exception) {
        this.exception = exception;
    }

    /**
     * @return where the event was logged ("Class.method(File:line)"), or null if unknown
     */
    public String getSourceLocation() {
        return sourceLocation;
    }

    public void setSourceLocation(String sourceLocation) {
        this.sourceLocation = sourceLocation;
    }

    /**
     * @return the event's MDC properties; the map can be added to
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        // A null level, logger name or message prints as "null".
        return timestamp + " " + level + " [" + loggerName + "] " + message;
    }
}
