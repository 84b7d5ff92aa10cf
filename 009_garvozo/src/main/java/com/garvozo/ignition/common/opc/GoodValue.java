/*
 * A QualifiedValue that always reports QualityCode.Good. It wraps the value passed to create and
 * stamps it with the time the instance was made; neither the value nor the timestamp changes
 * afterwards.
 */
package com.garvozo.ignition.common.opc;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.Date;

public class GoodValue implements QualifiedValue {

    private final Object value;
    private final Date timestamp;

    private GoodValue(Object value) {
        this.timestamp = new Date();
        this.value = value;
    }

    @Override
    public QualityCode getQuality() {
        return QualityCode.Good;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    public static QualifiedValue create(Object value) {
        return new GoodValue(value);
    }

    @Override
    public boolean equals(Object value, boolean includeTimestamp) {
        // Equal when the other QualifiedValue has the same quality and an equal value; timestamps
        // must also match only when includeTimestamp is true. Any other argument, including null,
        // gives false.
        if(value != null && value instanceof QualifiedValue) {
            QualifiedValue other = (QualifiedValue) value;
            return getQuality() == other.getQuality() &&
                    TypeUtilities.equals(getValue(), other.getValue()) &&
                    (!includeTimestamp || TypeUtilities.equals(getTimestamp(), other.getTimestamp()));
        }
        return false;
    }
}
