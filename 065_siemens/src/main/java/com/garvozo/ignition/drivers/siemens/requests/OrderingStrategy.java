package com.garvozo.ignition.drivers.siemens.requests;

/**
 * The order in which a {@link RequestExecutor} takes the requests of one priority.
 */
public enum OrderingStrategy {

    /**
     * Earliest deadline first: a request's deadline is when it was queued, plus for a
     * {@link ScheduledRequest} its rate (it should be done before it is due again), so faster
     * scheduled requests go before slower ones queued at the same time.
     */
    EDF
}
