/*
 * Buffers streamed values in a queue and answers point-in-time lookups by dropping values older
 * than the requested time. Values are appended through process or put, consumed by getValue, and
 * trimmed by markCompleted. The last dropped value is kept, so a lookup past the end still returns
 * it. getValue must be called before getQuality and wasValueInterpolated, which report on the
 * value it locked.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.sqltags.history.query.AbstractHistoryNode;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Stores a series of objects as they're streamed in, and returns specific values at specific points in time.
 */
public class ProcessedHistoryColumn extends AbstractHistoryNode implements HistoryColumn {

    LinkedList<QV> values = new LinkedList<QV>();
    /**
     * Last value popped from the queue; returned once the queue is empty, and null if nothing was
     * ever removed.
     */
    QV carryThrough = null;
    boolean isRaw;

    public ProcessedHistoryColumn(String name, boolean isRaw) {
        super(name);
        this.isRaw = isRaw;

        // Raw columns start with no time limit until data arrives; other columns start at zero.
        setNextAvailableTime(isRaw ? Long.MAX_VALUE : 0);
    }

    protected QV lockedQV = null;
    protected long lockedTime;

    @Override
    public Object getValue(long timestamp, int level) {
        lockedTime = timestamp;
        // Consumes every value older than timestamp. With values at 10 and 20, asking for 15 drops
        // 10 and returns 20; asking for 25 then drops 20 and returns the carried 20.
        lockedQV = find(timestamp, false);

        return lockedQV == null ? null : lockedQV.value;
    }

    @Override
    public QualityCode getQuality() {
        return lockedQV == null ? QualityCode.Bad_NotFound : lockedQV.quality;
    }

    @Override
    public boolean wasValueInterpolated() {
        // True only when the carried value was returned, since after find the queue head is never
        // earlier than the locked time.
        return lockedQV != null && lockedQV.timestamp < lockedTime;
    }

    @Override
    public void markCompleted(long time) {
        // Throw out all values at or before @param time
        find(time, true);
        setNextAvailableTime(getNextTimestamp());
    }

    public void put(List<QualifiedValue> values) {

        if (values.size() > 0) {

            for (QualifiedValue qv : values) {
                this.values.add(new QV(qv));
            }

            // Raw columns report the earliest queued time and other columns the latest; an empty
            // list changes nothing.
            setNextAvailableTime(isRaw ? this.values.getFirst().timestamp : this.values.getLast().timestamp);
        }
    }

    protected void put(Object value, QualityCode quality, long blockTime) {

        values.add(new QV(value, quality, blockTime));

        // A raw column moves its available time only when this is the sole queued value.
        if (!isRaw || values.size() == 1) {
            setNextAvailableTime(blockTime);
        }
    }

    public void put(QualifiedValue qv) {
        long ts = qv.getTimestamp().getTime();
        put(qv.getValue(), qv.getQuality(), ts);
    }

    @Override
    public void process(HistoricalValue value) {
        put(new BasicQualifiedValue(value.getValue(), value.getQuality(), new Date(value.getTimestamp())));
    }

    protected QV find(long timestamp, boolean including) {
        while (values.size() > 0 && (including ? values.peek().timestamp <= timestamp : values.peek().timestamp < timestamp)) {
            carryThrough = values.pop();
        }

        // If we're empty, return the last removed value, or null if never written.
        return values.isEmpty() ? carryThrough : values.peek();
    }

    public long getNextTimestamp() {
        return values.isEmpty() ? Long.MAX_VALUE : values.peek().timestamp;
    }

    @Override
    public boolean hasMore() {
        return false;
    }

    protected class QV {
        public Object value;
        public QualityCode quality;
        public long timestamp;

        public QV(QualifiedValue qv) {
            this.value = qv.getValue();
            this.quality = qv.getQuality();
            this.timestamp = qv.getTimestamp().getTime();
        }

        public QV(Object value, QualityCode quality, long utcTime) {
            this.value = value;
            this.quality = quality;
            this.timestamp = utcTime;
        }
    }
}
