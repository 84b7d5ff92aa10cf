package com.garvozo.ignition.common.model.values;

import java.io.Serializable;
import java.util.Date;

import org.jspecify.annotations.NonNull;

/**
 * A simple interface representing a value, as found or calculated at a specific time,
 * along with a quality indicator (measure of validity, generally).
 */
public interface QualifiedValue extends Serializable {
    /**
     * These shared constants are mutable BasicQualifiedValue instances; setters called on them
     * change every user. Their timestamps are fixed at class load.
     */
    QualifiedValue BAD = new BasicQualifiedValue(null, QualityCode.Bad);
    QualifiedValue UNKNOWN = new BasicQualifiedValue(null, QualityCode.Uncertain);
    QualifiedValue DISABLED = new BasicQualifiedValue(null, QualityCode.Bad_Disabled);
    QualifiedValue NOT_FOUND = new BasicQualifiedValue(null, QualityCode.Bad_NotFound);
    QualifiedValue NOT_CONNECTED = new BasicQualifiedValue(null, QualityCode.Bad_NotConnected);
    QualifiedValue REFERENCE_NOT_FOUND = new BasicQualifiedValue(null, QualityCode.Bad_ReferenceNotFound);
    QualifiedValue CONFIG_ERROR = new BasicQualifiedValue(null, QualityCode.Error_Configuration);
    QualifiedValue STALE = new BasicQualifiedValue(null, QualityCode.Bad_Stale);
    QualifiedValue TYPE_CONVERSION = new BasicQualifiedValue(null, QualityCode.Error_TypeConversion);
    QualifiedValue INITIAL_VALUE = new BasicQualifiedValue(null, QualityCode.Uncertain_InitialValue);
    QualifiedValue EXPRESSION_EVAL_ERROR = new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval);
    QualifiedValue UNSUPPORTED = new BasicQualifiedValue(null, QualityCode.Bad_Unsupported);
    QualifiedValue TRANSFORM_ERROR = new BasicQualifiedValue(null, QualityCode.Bad);
    QualifiedValue AGGREGATE_NOT_FOUND = new BasicQualifiedValue(null, QualityCode.Bad_AggregateNotFound);

    Object getValue();

    @NonNull QualityCode getQuality();

    @NonNull Date getTimestamp();

    /**
     * Returns true if the value and quality are equal.
     *
     * @param val              Any object.
     * @param includeTimestamp if set to true, up to millisecond agreement on time is required. otherwise, no time check occurs.
     * @return true if these are equal.
     */
    boolean equals(Object val, boolean includeTimestamp);

    /**
     * Creates a new {@link QualifiedValue} with the same value, quality and timestamp.
     *
     * @return a new {@link QualifiedValue} copied from this one.
     */
    default QualifiedValue derive() {
        // Produces an independent BasicQualifiedValue whatever the implementing class is.
        return new BasicQualifiedValue(this);
    }

    /**
     * Creates a derivation of this {@link QualifiedValue} whose quality carries the given diagnostic message.
     *
     * @param diagnosticMessage the diagnostic message
     * @return an instance with the same value but with a {@link QualityCode} derived from this instance's {@link QualityCode}
     */
    default QualifiedValue derive(String diagnosticMessage) {
        // The new quality keeps this code but replaces any existing message; a blank message
        // clears it.
        return derive(getQuality().derive(diagnosticMessage));
    }

    default QualifiedValue derive(QualityCode newQuality) {
        // The timestamp is preserved, not refreshed.
        return new BasicQualifiedValue(getValue(), newQuality, getTimestamp());
    }

    static boolean equalsWithTimestamp(QualifiedValue a, QualifiedValue b) {
        // Two nulls are equal; exactly one null is not.
        if (a == b) return true;

        return (a != null && b != null) && a.equals(b, true);
    }
}
