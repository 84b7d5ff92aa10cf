/*
 * Acknowledges and queries alarms by calling the remote gateway's alarm service directly on each
 * request. Each operation first checks that the service is available. When it is not, or when a
 * caught error occurs, the operation logs a warning and returns a neutral result instead of
 * throwing.
 */
package com.garvozo.ignition.gateway.alarming.distributed.client;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResultImpl;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.distributed.common.AlarmQueryProviderService;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.services.Service;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class DirectRemoteAlarmQueryProvider extends AbstractRemoteAlarmQueryProvider {

    public DirectRemoteAlarmQueryProvider(GatewayContext context, Service<AlarmQueryProviderService> alarmService, LoggerEx logger) {
        super(context, alarmService, logger);
    }

    /**
     * Returns the ids that were not acknowledged. That is every id when the service is
     * unavailable; otherwise it is the remote service's answer, or the ids whose single
     * acknowledge failed.
     */
    @Override
    public Set<UUID> acknowledge(Collection<UUID> eventIds, EventData data) {
        if (serviceAvailable()) {
            int remoteServiceVersion = getRemoteServiceVersion();
            if (remoteServiceVersion < 2) {
                // Fall back to individual acknowledge calls.
                // If we are communicating with remote instance of version 1 or lower to ensure that acknowledge can work.
                Set<UUID> ret = new HashSet<>();
                eventIds.forEach((id) -> {
                    // The single-id overload catches exceptions and returns false, so an error on
                    // one id does not stop the others.
                    if (!acknowledge(id, data)) ret.add(id);
                });
                return ret;
            }
            return service().acknowledge(eventIds, data);
        }
        else {
            logger().warnf("Remote service is not available. Acknowledge operation will not be processed.");
            return new HashSet<>(eventIds);
        }
    }

    @Override
    public boolean acknowledge(UUID eventId, EventData data) {
        if (serviceAvailable()) {
            try {
                // Any exception from the remote call is logged and reported as not acknowledged.
                return service().acknowledge(eventId, data);
            } catch (Exception e) {
                logger.warn(String.format("Error attempting to acknowledge event '%s'. Alarm may not be acknowledged.", eventId), e);
                return false;
            }
        } else {
            logger().warnf("Remote service is not available. Acknowledge operation will not be processed.");
            return false;
        }
    }

    @Override
    protected AlarmQueryResult executeQuery(AlarmFilter filter) {
        // Never returns null. An unavailable service, an exception or a null answer each yields an
        // empty AlarmQueryResultImpl, which the base class's query then iterates over without a
        // special case.
        AlarmQueryResult ret = null;
        long start = System.currentTimeMillis();
        try {
            logger.debugf("Querying gateway for alarms with filter: %s", filter);
            if (serviceAvailable()) {
                ret = service().query(filter);
                logger.debugf("Query finished in %s with %d results", FormatUtil.formatDurationSince(start), (ret == null ? 0 : ret.size()));
            } else logger().debugf("Remote service is not available. Query will not return values.");
        } catch (Exception e) {
            logger.error("Error executing direct remote alarm query.", e);
        }

        return ret == null ? new AlarmQueryResultImpl(false) : ret;
    }
}
