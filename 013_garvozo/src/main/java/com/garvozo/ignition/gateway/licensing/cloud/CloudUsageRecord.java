/*
 * Holds one immutable usage entry: a dimension id, an integer quantity and the time of use. It is
 * the value that CloudUsageProxy.submitUsageRecord sends to the provider.
 */
package com.garvozo.ignition.gateway.licensing.cloud;

import java.time.Instant;

public class CloudUsageRecord {
    private final String dimensionId;
    private final int usageQuantity;
    private final Instant timestamp;

    public CloudUsageRecord(String dimensionId, int usageQuantity) {
        // The timestamp is taken when this object is constructed, so a record built later than the
        // actual usage carries the construction time.
        this(dimensionId, usageQuantity, Instant.now());
    }

    /**
     * @param dimensionId   The dimension ID of the usage record.
     * @param usageQuantity The quantity of usage.
     * @param timestamp     The time the usage occurred.
     */
    public CloudUsageRecord(String dimensionId, int usageQuantity, Instant timestamp) {
        this.dimensionId = dimensionId;
        this.usageQuantity = usageQuantity;
        this.timestamp = timestamp;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public String getDimensionId() {
        return dimensionId;
    }

    public int getUsageQuantity() {
        return usageQuantity;
    }

    @Override
    public String toString() {
        return "CloudUsageRecord{" +
            "dimensionId='" + dimensionId + '\'' +
            ", usageQuantity=" + usageQuantity +
            ", timestamp=" + timestamp +
            '}';
    }
}
