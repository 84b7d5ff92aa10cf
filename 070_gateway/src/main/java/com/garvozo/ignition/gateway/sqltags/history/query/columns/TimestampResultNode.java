/*
 * The row timestamp column, named t_stamp, which returns the requested time itself as a
 * java.sql.Timestamp with Good quality and no further levels. It reports Long.MAX_VALUE as its
 * available time and always marks its value as interpolated.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.sql.Timestamp;

public class TimestampResultNode extends AbstractResultNode {

    public TimestampResultNode() {
        super("t_stamp");
        setDataType(DataTypeClass.DateTime);
    }

    @Override
    public long maxAvailableTime() {
        return Long.MAX_VALUE;
    }

    @Override
    public boolean wasValueInterpolated() {
        return true;
    }

    @Override
    public Object getValue(long timestamp, int idx) {
        return new Timestamp(timestamp);
    }

    @Override
    public QualityCode getQuality() {
        return QualityCode.Good;
    }


    @Override
    public boolean hasMore() {
        return false;
    }
}
