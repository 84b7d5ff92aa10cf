/*
 * Sends alarm queries and acknowledgements straight to a remote gateway's alarm query service, and
 * turns a missing service or an exception into a failure value instead of throwing. The batch
 * acknowledge chooses, by remote service version, between the service's batch call and a loop over
 * the single acknowledge, and it reports the ids that were not acknowledged. Queries first pass
 * the filter through applyRemoteVersion so property conditions match the remote platform version,
 * and they never return null.
 */
package com.garvozo.ignition.gateway.alarming.distributed.client;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResultImpl;
import com.garvozo.ignition.common.alarming.query.conditions.PropertyCondition;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Level;

/**
 * A proxy for interacting with a remote gateway with a direct API call.
 */
public class DirectRemoteAlarmQueryProvider extends AbstractRemoteAlarmQueryProvider {

    public DirectRemoteAlarmQueryProvider(RemoteAlarmQueryManager alarmQueryManager, LoggerEx logger) {
        super(alarmQueryManager, logger);
    }

    @Override
    public Set<UUID> acknowledge(Collection<UUID> eventIds, EventData ackData) {
        if (serviceAvailable()) {
            // Versions below 2 lack the batch call, so each id is acknowledged singly; for
            // example, ids {a, b, c} where only b's single acknowledge returns false yield {b}.
            int remoteServiceVersion = getRemoteServiceVersion();
            if (remoteServiceVersion < 2) {
                // Cycle through old remote versions that don't support the batch ack method
                Set<UUID> ret = new HashSet<>();
                eventIds.forEach(id -> {
                    if (!acknowledge(id, ackData)) {
                        ret.add(id);
                    }
                });
                return ret;
            } else {
                // Handle batched acks by the remote provider for version > 1
                return service().acknowledge(eventIds, ackData);
            }
        } else {
            logger().warnf("Remote service is not available. Acknowledge operation will not be processed.");
            // With no service every id counts as failed, so the returned set holds all the input
            // ids.
            return new HashSet<>(eventIds);
        }
    }

    @Override
    public boolean acknowledge(UUID eventId, EventData ackData) {
        if (serviceAvailable()) {
            try {
                return service().acknowledge(eventId, ackData);
            } catch (Exception e) {
                logger.warn(String.format("Error attempting to acknowledge event '%s'. Alarm may not be acknowledged.",
                    eventId), e);
                return false;
            }
        } else {
            logger().warnf("Remote service is not available. Acknowledge operation will not be processed.");
            return false;
        }
    }

    @Override
    protected AlarmQueryResult executeQuery(AlarmFilter filter) {
        AlarmQueryResult ret = null;
        long start = System.currentTimeMillis();

        try {
            logger.debugf("Querying gateway for alarms with filter: %s", filter);
            if (serviceAvailable()) {
                ret = service().query(applyRemoteVersion(filter));
                logger.debugf("Query finished in %s with %d results", FormatUtil.formatDurationSince(start),
                    ret == null ? 0 : ret.size());
            } else {
                logger.debugf("Remote service is not available. Query will not return values.");
            }
        } catch (Exception e) {
            LogUtil.logOncePerMinute(logger, Level.ERROR, "Error executing direct remote alarm query.", e);
        }
        // A null result, from an unavailable service or a caught exception, becomes an empty
        // AlarmQueryResultImpl so callers never receive null.
        return ret == null ? new AlarmQueryResultImpl(false) : ret;
    }

    @Override
    protected boolean isDirectOnly() {
        return true;
    }

    /**
     * Mutates the filter's property condition in place with the remote platform version and
     * returns the same filter; if the version is unknown or there is no property condition, the
     * filter passes through unchanged.
     */
    private AlarmFilter applyRemoteVersion(AlarmFilter filter) {
        Version remoteVersion = context.getGatewayNetworkManager().getRemotePlatformVersion(targetServer).orElse(null);
        if (remoteVersion != null) {
            PropertyCondition propCondition = filter.getConditionFor(AlarmFilter.PROPS);
            if (propCondition != null) {
                propCondition.applyVersion(remoteVersion);
            }
        }
        return filter;
    }
}
