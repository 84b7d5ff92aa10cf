package com.garvozo.ignition.common.logging;

import java.util.List;

/**
 * Log monitoring session APIs.
 *
 */
public interface MonitoringSession extends LogFilterSettings {

    String getId();

    void keepalive();

    void reset();

    /**
     * Closes the monitoring session
     */
    void close();

    /**
     * The number of returned events is bounded by maxMessages.
     */
    List<LogEvent> getLogMessages(long maxMessages);
}
