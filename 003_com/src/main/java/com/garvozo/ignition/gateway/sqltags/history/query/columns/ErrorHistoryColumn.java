/*
 * A placeholder history column that never yields data and only reports a fixed error quality: each
 * value read is null, it never reports interpolation or more rows, and incoming values are
 * dropped.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.AbstractHistoryNode;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryNode;

public class ErrorHistoryColumn extends AbstractHistoryNode implements HistoryColumn {

    /**
     * Both constructors replace this default with the quality passed in.
     */
    private QualityCode errorQuality = QualityCode.Uncertain;

    public ErrorHistoryColumn(HistoryNode node, QualityCode errorQuality) {
        // Takes the name and data type from the given node.
        this(node.getName(), node.getDataType(), errorQuality);
    }

    public ErrorHistoryColumn(String name, DataTypeClass type, QualityCode errorQuality) {
        super(name);
        this.errorQuality = errorQuality;
        setDataType(type);
    }

    @Override
    public long maxAvailableTime() {
        // Long.MAX_VALUE, because this column has no data to wait for.
        return Long.MAX_VALUE;
    }


    @Override
    public Object getValue(long timestamp, int level) {
        return null;
    }

    @Override
    public QualityCode getQuality() {
        return errorQuality;
    }

    @Override
    public boolean wasValueInterpolated() {
        return false;
    }

    @Override
    public boolean hasMore() {
        return false;
    }

	/**
	 * Values are ignored; this column only ever reports its error quality.
	 */
	@Override
	public void process(HistoricalValue value) {

	}
}
