/*
 * Gateway-side logging service that extends the shared log filter settings with per-id monitoring
 * sessions, config-driven queries over log events, and access to the registry of log property
 * descriptors.
 */
package com.garvozo.ignition.gateway.logging;

import com.garvozo.ignition.common.logging.LogFilterSettings;
import com.garvozo.ignition.common.logging.LogQueryConfig;
import com.garvozo.ignition.common.logging.LogResults;
import com.garvozo.ignition.common.logging.MonitoringSession;

public interface GatewayLoggingManager extends LogFilterSettings {
    String EVENT_PREFIX = "evt:";

    MonitoringSession getOrCreateMonitoringSession(String sessionId);

    LogResults queryLogEvents(LogQueryConfig config);

    LogPropertyRegistry getLogPropertyRegistry();
}
