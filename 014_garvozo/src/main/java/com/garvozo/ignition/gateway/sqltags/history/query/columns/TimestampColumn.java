package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.AbstractHistoryNode;

import java.sql.Timestamp;

/**
 * Simple time field with a value equal to the queried timestamp.
 * Typically col "t_stamp".
 */
public class TimestampColumn extends AbstractHistoryNode {

    /**
     * Named "t_stamp" and typed DateTime so the column reads as the query timestamp itself.
     */
    public TimestampColumn() {
        super("t_stamp");
        setDataType(DataTypeClass.DateTime);
    }

    public long maxAvailableTime() {
        // Never limits the query range, since a timestamp exists for any requested time.
        return Long.MAX_VALUE;
    }

    public boolean wasValueInterpolated() {
        return true;
    }

    /**
     * Ignores level; the value is always the requested time wrapped as a java.sql.Timestamp.
     */
    public Object getValue(long timestamp, int level) {
        return new Timestamp(timestamp);
    }

    /**
     * No real quality here for timestamp, will always return Good
     */
    public QualityCode getQuality() {
        return QualityCode.Good;
    }

    public boolean hasMore() {
        // No backing rows to advance through, so this column never reports more data.
        return false;
    }
}
