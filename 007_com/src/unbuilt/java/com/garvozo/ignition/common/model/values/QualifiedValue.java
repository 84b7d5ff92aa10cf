package com.garvozo.ignition.common.model.values;

import java.io.Serializable;
import java.util.Date;

/**
 * <p>
 * A QualifiedValue represents a snapshot of the "value" of an object at a single moment in time.
 * It communicates the quality of the value, as well an associated timestamp for that value.
 * Note that "value" in this sense is different than "state" - the latter carrying a
 * more continuous connotation, whereas "value" is strictly how it is being represented
 * at the moment it is interrogated.
 * </p>
 *
 */
public interface QualifiedValue extends Serializable {

    /**
     * Shared constants with null values; they are BasicQualifiedValue instances, whose setters
     * could change them for every user.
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

    /**
     * Returns the value of the quantity being quantified, which may be {@code null}.
     */
    Object getValue();

    /**
     * Returns the current quality of the quantity being quantified.
     */
    QualityCode getQuality();

    /**
     * Returns the timestamp that the value change occurred, or if the value wasn't changed,
     * when the quality change occurred.
     */
    Date getTimestamp();

    /**
     * Checks equality of quality and value, with an optional check against timestamp.
     *
     * @param includeTimestamp if true, then timestamps must match.
     */
    boolean equals(Object val, boolean includeTimestamp);

    /**
     * Creates a new QualifiedValue of the same type and implementation as {@code this},
     * with this value's value, quality, and timestamp.
     */
    default QualifiedValue derive() {
        // Always builds a BasicQualifiedValue, whatever class this instance is.
        return new BasicQualifiedValue(this);
    }

    /**
     * Creates a new QualifiedValue of the same type and implementation as {@code this},
     * that is identical to this value except that its quality has a diagnostic message that
     * superimposes the given diagnostic message on top of this value's quality.
     *
     * @see QualityCode#derive(String) for more details.
     */
    default QualifiedValue derive(String diagnosticMessage) {
        // Keeps the code but replaces the diagnostic message; a blank message clears it.
        return derive(getQuality().derive(diagnosticMessage));
    }

    /**
     * Creates a new QualifiedValue of the same type and implementation as {@code this},
     * that is identical to this value except that its quality is set to the given quality.
     */
    default QualifiedValue derive(QualityCode newQuality) {
        // The original timestamp is kept, unlike the two-argument constructor.
        return new BasicQualifiedValue(getValue(), newQuality, getTimestamp());
    }
}
