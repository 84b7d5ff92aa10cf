/*
 * Mutable holder for a data store's status figures: its owner sets or increments the counts, and
 * the three metrics start as separate fresh StatMetric instances that setters can replace.
 * Quarantine capability is fixed at construction and is false with the no-argument constructor.
 */
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.StatMetric;

public class BasicDataStoreStatus implements DataStoreStatus {
    private boolean canQuarantine;
    private int pendingCount;
    private int quarantinedCount;
    private int droppedCount;
    private int maxRecords;
    /**
     * Each metric defaults to its own instance, so a getter returns null only if a setter was
     * given null.
     */
    private StatMetric storeMetric = new StatMetric();
    private StatMetric takeMetric = new StatMetric();
    private StatMetric forwardMetric = new StatMetric();

    public BasicDataStoreStatus() {
    }

    public BasicDataStoreStatus(boolean canQuarantine) {
        this();
        this.canQuarantine = canQuarantine;
    }

    @Override
    public int getDroppedDataCount() {
        return droppedCount;
    }

    public void incrementDroppedCount() {
        this.droppedCount++;
    }

    /**
     * Adds the given number directly, so a batch of dropped records is counted in one call.
     */
    public void incrementDroppedCount(int number) {
        droppedCount += number;
    }

    @Override
    public boolean canQuarantine() {
        return canQuarantine;
    }

    @Override
    public StatMetric getStorageMetric() {
        return storeMetric;
    }

    public void setStoreMetric(StatMetric storeMetric) {
        this.storeMetric = storeMetric;
    }

    @Override
    public StatMetric getForwardMetric() {
        return forwardMetric;
    }

    public void setForwardMetric(StatMetric forwardMetric) {
        this.forwardMetric = forwardMetric;
    }

    @Override
    public StatMetric getTakeMetric() {
        return takeMetric;
    }

    public void setTakeMetric(StatMetric takeMetric) {
        this.takeMetric = takeMetric;
    }

    @Override
    public int getPendingDataCount() {
        return pendingCount;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    @Override
    public int getMaxRecords() {
        return maxRecords;
    }

    public void setMaxRecords(int value) {
        maxRecords = value;
    }

    @Override
    public int getQuarantinedDataCount() {
        return quarantinedCount;
    }

    public void setQuarantinedCount(int quarantinedCount) {
        this.quarantinedCount = quarantinedCount;
    }


}
