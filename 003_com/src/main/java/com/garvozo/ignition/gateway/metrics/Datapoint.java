/*
 * Sample from a recorded metric history with final fields: the id of the history it belongs to,
 * the time it was taken, and its numeric value. MetricHistoryManager's history queries return
 * lists of these.
 */
package com.garvozo.ignition.gateway.metrics;

import java.util.Date;

public class Datapoint {
    final int histId;
    /**
     * The Date is stored and returned as the same instance, so changing it from outside alters
     * this point.
     */
    final Date timestamp;
    final double value;

    public Datapoint(int histId, Date timestamp, double value) {
        this.histId = histId;
        this.timestamp = timestamp;
        this.value = value;
    }

    public String toString() {
        return "Datapoint{histId=" + this.histId + ", timestamp=" + this.timestamp + ", value=" + this.value + "}";
    }

    public int getHistId() {
        return this.histId;
    }

    public Date getTimestamp() {
        return this.timestamp;
    }

    public double getValue() {
        return this.value;
    }
}
