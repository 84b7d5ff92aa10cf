/*
 * Queues timestamped values and hands them out as the query reads rows in time order. A read pops
 * queued values up to the requested time; when none matches exactly, the latest earlier one is
 * carried forward and flagged as interpolated. A raw node's available time follows its oldest
 * queued value, a non-raw node's its newest, and each put and markCompleted updates that time,
 * which re-sorts the node in the list.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.util.LinkedList;
import java.util.List;

public class NonCalculatingResultNode extends AbstractResultNode implements ValueBasedResultNode {
    private final LinkedList<TimestampedValue> values = new LinkedList<>();
    /**
     * Last value popped from the queue; returned when no queued value matches the requested time.
     */
    private TimestampedValue carryThrough = null;
    private final boolean isRaw;

    public NonCalculatingResultNode(String name, boolean isRaw) {
        super(name);
        this.isRaw = isRaw;
        // if we are not a raw node, at the outset we can only guarantee our maxTime is 0, since we don't know
        // what we don't know. The following call correctly handles setting our nvt.
        setNextAvailableTime(isRaw ? Long.MAX_VALUE : 0);
    }

    public NonCalculatingResultNode(String name, boolean isRaw, DataTypeClass dType) {
        this(name, isRaw);
        setDataType(dType);
    }

    // Pattern here is "lock" the view to a specific value. We "lock" the value until a call to getValue with a different
    // timestamp is made.
    private TimestampedValue latestValue = null;
    private long latestTimestamp;
    private boolean hasMoreAtLockedTime = false;

    @Override
    public Object getValue(long timestamp, int level) {
        latestTimestamp = timestamp;
        // Example: with 900 and 1100 queued, a read at 1000 pops 900 and returns it as
        // interpolated. With two values at 1000, the first read returns one and sets hasMore, and
        // the second returns the other and clears it.
        latestValue = findAndConsume(timestamp);
        hasMoreAtLockedTime = !values.isEmpty() && values.peek().timestamp == timestamp;

        return latestValue == null ? null : TypeUtilities.coerce(latestValue.value(), getDataType().getJavaType());
    }

    @Override
    public QualityCode getQuality() {
        return latestValue == null ? QualityCode.Bad_NotFound : latestValue.quality;
    }

    @Override
    public boolean wasValueInterpolated() {
        return latestValue != null && latestValue.timestamp < latestTimestamp;
    }

    @Override
    public void markCompleted(long time) {
        // Values at or before time are dropped, the last of them kept as carryThrough; an empty
        // queue sets the available time to Long.MAX_VALUE.
        clearUpTo(time);
        setNextAvailableTime(getNextTimestamp());
    }

    public void put(List<QualifiedValue> values) {
        if (!values.isEmpty()) {
            for (QualifiedValue qv : values) {
                this.values.add(TimestampedValue.of(qv));
            }
            // Uses the whole queue's first or last entry, not just the list just added.
            setNextAvailableTime(isRaw ? this.values.getFirst().timestamp : this.values.getLast().timestamp);
        }
    }

    protected void put(Object value, QualityCode quality, long blockTime) {
        values.add(TimestampedValue.of(value, quality, blockTime));
        // A raw node moves its time only when this value is the only one queued, since otherwise
        // an older value is still first.
        if (!isRaw || values.size() == 1) {
            setNextAvailableTime(blockTime);
        }
    }

    public void put(QualifiedValue qv) {
        long ts = qv.getTimestamp().getTime();
        put(qv.getValue(), qv.getQuality(), ts);
    }

    @Override
    public void processValue(QualifiedValue value) {
        put(value);
    }

    private void clearUpTo(long timestamp) {
        while (!values.isEmpty() && values.peek().timestamp <= timestamp) {
            carryThrough = values.pop();
        }
    }

    private TimestampedValue findAndConsume(long timestamp) {
        while (!values.isEmpty() && values.peek().timestamp < timestamp) {
            carryThrough = values.pop();
        }

        if (!values.isEmpty() && values.peek().timestamp == timestamp) {
            carryThrough = values.pop();
            return carryThrough;
        }

        return carryThrough;
    }

    public long getNextTimestamp() {
        return values.isEmpty() ? Long.MAX_VALUE : values.peek().timestamp;
    }


    @Override
    public boolean hasMore() {
        return hasMoreAtLockedTime;
    }


    protected record TimestampedValue(Object value, QualityCode quality, long timestamp) {
        static TimestampedValue of(QualifiedValue qv) {
            return new TimestampedValue(qv.getValue(), qv.getQuality(), qv.getTimestamp().getTime());
        }

        static TimestampedValue of(Object value, QualityCode quality, long timestamp) {
            return new TimestampedValue(value, quality, timestamp);
        }
    }
}
