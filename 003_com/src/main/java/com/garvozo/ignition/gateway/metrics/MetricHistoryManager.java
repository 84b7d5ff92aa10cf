/*
 * Contract for recording Dropwizard metrics under a name, with an update rate and a retention, and
 * for reading the stored samples back as Datapoint lists. The generic record method takes any
 * Metric, while the register overloads take double gauges, counters or meters; each shorter
 * overload leaves out the rate and the retention. The history reads declare SQLException, so
 * failures of the backing store reach the caller.
 */
package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public interface MetricHistoryManager {
    /**
     * 60000 milliseconds, which is one minute.
     */
    int BASE_UPDATE_MILLIS = 60000;
    /**
     * Sixty minutes, which is one hour, in the unit the name gives.
     */
    int BASE_RETAIN_MINUTES = 60;

    void record(String name, Metric metric);

    void record(String name, Metric metric, int updateRate, int retention);

    void stopRecording(String name);

    void registerGauge(Gauge<Double> gauge, String name);

    void registerGauge(Gauge<Double> gauge, String name, int updateRate, int retention);

    void registerCounter(Counter counter, String name);

    void registerCounter(Counter counter, String name, int updateRate, int retention);

    void registerMeter(Meter meter, String name);

    void registerMeter(Meter meter, String name, int updateRate, int retention);

    void unregisterMetric(String name);

    List<Datapoint> historyAll(String name) throws SQLException;

    List<Datapoint> historyMostRecent(String name, int count) throws SQLException;

    List<Datapoint> historyInterpolated(String name, int points) throws SQLException;

    List<Datapoint> historyAfterDate(String name, Date date) throws SQLException;

    boolean isRegistered(String name);
}
