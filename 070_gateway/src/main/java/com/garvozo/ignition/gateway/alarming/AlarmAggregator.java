package com.garvozo.ignition.gateway.alarming;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmStateSummary;

import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * This interface defines methods for subscribing to summary change notifications. Individual alarms listen directly for state changes in the
 * evaluation chain, but those can only send state changed messages to their parents. If a folder in the hierarchy needs to listen for
 * state changes in its children, they need to subscribe with the AlarmAggregator.
 */
public interface AlarmAggregator {

    /**
     * Subscribe to summary changes. If the given subscription path is null or a root path, the listener will receive updates on all
     * subscribed alarms, otherwise the listener will only receive updates on alarms which are descendants of the given path.
     *
     * @param qualifiedSubscriptionPath the path being listened to
     * @param summaryListener           the alarm state summary change listener
     */
    void subscribe(@Nullable QualifiedPath qualifiedSubscriptionPath, Consumer<AlarmStateSummary> summaryListener);

    /**
     * Pass the same path and listener that were given to subscribe; a null path here matches a
     * null-path subscription.
     */
    void unsubscribe(@Nullable QualifiedPath qualifiedSubscriptionPath, Consumer<AlarmStateSummary> summaryListener);
}
