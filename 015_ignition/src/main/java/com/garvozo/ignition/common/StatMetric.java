package com.garvozo.ignition.common;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * Running statistics of a repeated operation, such as queries run against a datasource or records forwarded by a
 * store: how often it ran ({@link #getHits()}), how many items it handled ({@link #getTotal()}), how long a run took
 * (min, average and max, in milliseconds) and the current throughput in items per {@link #getTimeUnit() time unit}.
 * <p>
 * Each run is recorded with {@link #update(long)} or {@link #update(long, long)}, passing the time the run started
 * as given by {@link System#currentTimeMillis()}. The throughput is recalculated at most once every
 * {@link #setTimeBetweenThroughputCalcs(long) few milliseconds}; it is -1 while the metric is idle, that is before
 * the first calculation and once no run has been recorded for a while.
 */
public class StatMetric implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final long DEFAULT_TIME_BETWEEN_THROUGHPUT_CALCS = 1000;

    /**
     * Without a run for this many calculation periods, the metric counts as idle.
     */
    private static final int IDLE_PERIODS = 5;

    private long hits;
    private long total;
    private long min = -1;
    private long max = -1;
    private double avg = -1;
    private double throughput = -1;
    private TimeUnit timeUnit = TimeUnit.SECONDS;
    private long timeBetweenThroughputCalcs = DEFAULT_TIME_BETWEEN_THROUGHPUT_CALCS;

    /**
     * Start of the current throughput period, or 0 before the first run.
     */
    private long periodStart;
    private long periodCount;
    private long lastUpdate;

    public StatMetric() {
    }

    /**
     * Records a run that handled one item.
     *
     * @param startTime when the run started, in {@link System#currentTimeMillis()} time
     */
    public void update(long startTime) {
        update(startTime, 1);
    }

    /**
     * Records a run that handled {@code count} items.
     *
     * @param startTime when the run started, in {@link System#currentTimeMillis()} time
     * @param count     the number of items the run handled
     */
    public void update(long startTime, long count) {
        // Set under the lock and reported after it is released, so onSetThroughput overrides run
        // without holding the metric's lock.
        Double newThroughput = null;
        synchronized (this) {
            long now = System.currentTimeMillis();
            // A start time later than now counts as a run of 0 ms.
            long duration = Math.max(0, now - startTime);

            // Running mean: an average of 10 ms over 3 runs and a new 30 ms run give (10 * 3 + 30)
            // / 4 = 15 ms.
            avg = hits == 0 ? duration : (avg * hits + duration) / (hits + 1);
            hits++;
            total += count;
            // -1 means no run yet, so the first run sets min; max needs no such check, as every
            // duration is at least 0.
            min = min < 0 ? duration : Math.min(min, duration);
            max = Math.max(max, duration);

            // Idle after IDLE_PERIODS calculation periods without a run: 5,000 ms with the default
            // one-second period.
            if (periodStart == 0 || now - lastUpdate > timeBetweenThroughputCalcs * IDLE_PERIODS) {
                // The first run, or the first after an idle spell, starts a new period at its start time.
                periodStart = Math.min(startTime, now);
                periodCount = 0;
            }
            periodCount += count;
            lastUpdate = now;

            long elapsed = now - periodStart;
            // Example: 250 items over 2,000 ms with unit SECONDS give 250 * 1000 / 2000 = 125 per
            // second.
            if (elapsed >= timeBetweenThroughputCalcs && elapsed > 0) {
                throughput = (double) periodCount * timeUnit.toMillis(1) / elapsed;
                newThroughput = throughput;
                // The next period begins now, so every item counts toward exactly one calculation.
                periodStart = now;
                periodCount = 0;
            }
        }
        if (newThroughput != null) {
            onSetThroughput(newThroughput);
        }
    }

    /**
     * Called after the throughput has been recalculated, outside of the metric's lock.
     */
    protected void onSetThroughput(double throughput) {
    }

    /**
     * Sets how often, in milliseconds, the throughput is recalculated. Defaults to one second.
     */
    public synchronized void setTimeBetweenThroughputCalcs(long millis) {
        // At least 1 ms, so a period always has a positive length.
        this.timeBetweenThroughputCalcs = Math.max(1, millis);
    }

    /**
     * @return the number of runs recorded
     */
    public synchronized long getHits() {
        return hits;
    }

    /**
     * @return the number of items handled by all runs
     */
    public synchronized long getTotal() {
        return total;
    }

    /**
     * @return the shortest run in milliseconds, or -1 before the first run
     */
    public synchronized long getMin() {
        return min;
    }

    /**
     * @return the longest run in milliseconds, or -1 before the first run
     */
    public synchronized long getMax() {
        return max;
    }

    /**
     * @return the average run duration in milliseconds, or -1 before the first run
     */
    public synchronized double getAvg() {
        return avg;
    }

    /**
     * @return items handled per {@link #getTimeUnit()}, or -1 if the metric is idle
     */
    public synchronized double getThroughput() {
        // Idleness is also checked when read, so a metric with no new runs returns -1 even though
        // the field keeps its last value.
        if (lastUpdate == 0 || System.currentTimeMillis() - lastUpdate > timeBetweenThroughputCalcs * IDLE_PERIODS) {
            return -1;
        }
        return throughput;
    }

    /**
     * @return the unit of time the throughput is given in
     */
    public synchronized TimeUnit getTimeUnit() {
        return timeUnit;
    }

    /**
     * @return the statistics as a JSON object, readable by {@link #fromJson(JsonElement)}
     */
    public synchronized JsonElement toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("hits", hits);
        json.addProperty("total", total);
        json.addProperty("min", min);
        json.addProperty("max", max);
        json.addProperty("avg", avg);
        // Written through getThroughput, so an idle metric stores -1 rather than its last value.
        json.addProperty("throughput", getThroughput());
        json.addProperty("timeUnit", timeUnit.name());
        return json;
    }

    /**
     * Rebuilds statistics written by {@link #toJson()}. The copy is a snapshot: its throughput stays as it was read
     * and it does not go idle.
     */
    public static StatMetric fromJson(JsonElement json) {
        JsonObject obj = json.getAsJsonObject();
        // The throughput is fixed by the snapshot; the other fields are set directly on it.
        StatMetric metric = new SnapshotStatMetric(obj.get("throughput").getAsDouble());
        metric.hits = obj.get("hits").getAsLong();
        metric.total = obj.get("total").getAsLong();
        metric.min = obj.get("min").getAsLong();
        metric.max = obj.get("max").getAsLong();
        metric.avg = obj.get("avg").getAsDouble();
        metric.timeUnit = TimeUnit.valueOf(obj.get("timeUnit").getAsString());
        return metric;
    }

    @Override
    public synchronized String toString() {
        return String.format("StatMetric[hits=%d, total=%d, min=%d, avg=%.2f, max=%d, throughput=%.2f/%s]",
            hits, total, min, avg, max, getThroughput(), timeUnit);
    }

    private static class SnapshotStatMetric extends StatMetric {
        private static final long serialVersionUID = 1L;

        private final double snapshotThroughput;

        SnapshotStatMetric(double throughput) {
            this.snapshotThroughput = throughput;
        }

        @Override
        public double getThroughput() {
            return snapshotThroughput;
        }
    }
}
