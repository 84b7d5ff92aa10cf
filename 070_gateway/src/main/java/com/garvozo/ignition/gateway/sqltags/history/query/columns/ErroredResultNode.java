/*
 * A column that never yields a value: it reports the fixed error quality it was built with,
 * ignores incoming values, has no further levels and reports Long.MAX_VALUE as its available time,
 * so it sorts behind nodes with finite times. The quality is returned directly rather than through
 * setErrored, so isErrored stays false.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

public class ErroredResultNode extends AbstractResultNode implements ValueBasedResultNode {

    private final QualityCode errorQuality;

    public ErroredResultNode(ResultNode node, QualityCode errorQuality) {
        this(node.getName(), node.getDataType(), errorQuality);
    }

    public ErroredResultNode(String name, DataTypeClass type, QualityCode errorQuality) {
        super(name);
        this.errorQuality = errorQuality;
        setDataType(type);
    }


    @Override
    public long maxAvailableTime() {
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

    @Override
    public void processValue(QualifiedValue value) {

    }
}
