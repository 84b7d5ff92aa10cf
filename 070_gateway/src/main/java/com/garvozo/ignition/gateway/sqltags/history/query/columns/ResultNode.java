package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

/**
 * A cursor-like interface through which the current result state of any series
 * in a query can be read. Also carries data type and name information.
 */
public interface ResultNode {
    DataTypeClass getDataType();

    String getName();

    /**
     * Level selects among several values within one block; nodes clamp or ignore levels they lack.
     */
    Object getValue(long time, int level);

    QualityCode getQuality();

    /**
     * True when further values exist at the current time or block for higher levels.
     */
    boolean hasMore();

    boolean wasValueInterpolated();

    /**
     * When viewed as part of a linked list of result columns, this method specifies the time
     * up through which this column's data is available.
     */
    long maxAvailableTime();

    /**
     * Signals that no more data up to the given time will arrive.
     */
    void markCompleted(long time);

    ResultNode getNext();

    void setNext(ResultNode node);

    ResultNode getPrevious();

    void setPrevious(ResultNode node);
}
