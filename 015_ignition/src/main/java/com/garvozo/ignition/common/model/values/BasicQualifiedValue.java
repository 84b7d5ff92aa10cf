/*
 * Holds one value together with a QualityCode and a Date timestamp, and offers static helpers to
 * wrap, unwrap and re-time qualified values. Every constructor ends in one of the two
 * three-argument constructors. Both reject a value that is itself a QualifiedValue and use the
 * current time for a null timestamp. Instances are mutable: setValue also restamps the time, while
 * setQuality and setTimestamp leave the other fields alone. Equality and hashing use value and
 * quality, and compare the timestamp only when asked.
 */
package com.garvozo.ignition.common.model.values;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The basic implementation of a Qualified Value.
 */
public class BasicQualifiedValue implements QualifiedValue, Serializable {
    private static final long serialVersionUID = 1L;
    private Object value;
    private QualityCode quality;
    private Date timestamp;

    /**
     * A no-argument instance starts as a null value with Bad_Stale quality, so isGood on its
     * quality is false until a quality is set.
     */
    public BasicQualifiedValue() {
        this(null, QualityCode.Bad_Stale, new Date());
    }

    /**
     * Wrapping a plain value marks it Good. Passing a QualifiedValue here throws, unlike
     * fromObject, which returns it unchanged.
     */
    public BasicQualifiedValue(@Nullable Object value) {
        this(value, QualityCode.Good, new Date());
    }

    public BasicQualifiedValue(Object value, QualityCode quality) {
        this(value, quality, new Date());
    }

    /**
     * Only a DataQuality supplies its own code. Any other Quality, including null, keeps the
     * starting Uncertain_InitialValue.
     */
    @Deprecated
    public BasicQualifiedValue(Object value, Quality quality, Date timeStamp) {
        if (value instanceof QualifiedValue) {
            throw new IllegalArgumentException("Nesting qualified values.");
        }

        this.value = value;
        this.quality = QualityCode.Uncertain_InitialValue;

        if (quality instanceof DataQuality) {
            this.quality = quality.getQualityCode();
        }

        this.timestamp = Objects.requireNonNullElseGet(timeStamp, Date::new);
    }

    public BasicQualifiedValue(Object value, QualityCode quality, Date timeStamp) {
        if (value instanceof QualifiedValue) {
            throw new IllegalArgumentException("Nesting qualified values.");
        }

        this.value = value;
        // Unlike the deprecated overload, a null quality is not replaced here; it throws
        // NullPointerException with this message.
        this.quality = Objects.requireNonNull(quality, "Quality cannot be null.");

        this.timestamp = Objects.requireNonNullElseGet(timeStamp, Date::new);
    }

    /**
     * A null source gives a null Good value stamped now. Otherwise value, quality and timestamp
     * are taken from the source.
     */
    public BasicQualifiedValue(QualifiedValue copy) {
        this(copy == null ? null : copy.getValue(),
                copy == null ? QualityCode.Good : copy.getQuality(),
                copy == null ? new Date() : copy.getTimestamp());
    }

    @Override
    public @Nullable Object getValue() {
        return value;
    }

    /**
     * Changing the value restamps the time. Callers that need a specific time must call
     * setTimestamp afterwards, not before.
     */
    public void setValue(@Nullable Object value) {
        this.value = value;
        timestamp = new Date();
    }

    @Override
    public @NonNull QualityCode getQuality() {
        return quality;
    }

    public void setQuality(QualityCode code) {
        quality = code;
    }

    @Deprecated
    public void setQuality(DataQuality code) {
        setQuality(code.getQualityCode());
    }

    @Override
    public @NonNull Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = Objects.requireNonNullElseGet(timestamp, Date::new);
    }

    /**
     * Ignores the timestamp, which keeps equals consistent with hashCode, since that also leaves
     * the time out.
     */
    @Override
    public boolean equals(Object obj) {
        return equals(obj, false);
    }

    @Override
    public boolean equals(Object val, boolean includeTimestamp) {
        // Any QualifiedValue implementation can compare equal, not only this class.
        if (val == null || !(QualifiedValue.class.isAssignableFrom(val.getClass()))) {
            return false;
        }

        QualifiedValue other = (QualifiedValue) val;

        // With includeTimestamp false the first clause is true at once, so only quality and value
        // decide the result.
        return (!includeTimestamp || TypeUtilities.equals(timestamp, other.getTimestamp())) &&
                TypeUtilities.equals(quality, other.getQuality()) &&
                TypeUtilities.deepEquals(value, other.getValue(), true);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, quality);
    }

    /**
     * Builds through the copy constructor, so the result carries the same value, quality and
     * timestamp.
     */
    @Override
    public BasicQualifiedValue clone() {
        return new BasicQualifiedValue(this);
    }

    @Override
    public String toString() {
        // The timestamp is printed twice, as Date text and as epoch milliseconds, for example "[5,
        // Good, ... (1700000000000)]".
        return String.format("[%s, %s, %s (%s)]",
                value,
                quality,
                timestamp,
                timestamp.getTime());
    }

    //------Static Utility Methods------//

    /**
     * Takes an object and returns a qualified value with the {@link QualityCode#Good} quality if none exists.
     *
     * @param obj The unknown object/value to convert.
     * @return A QualifiedValue from the given value.
     */
    public static QualifiedValue fromObject(Object obj) {
        if (obj == null) {
            // The cast selects the Object constructor rather than the copy constructor; either
            // would give a null value with Good quality.
            return new BasicQualifiedValue((Object) null);
        } else if (obj instanceof QualifiedValue) {
            // An existing qualified value is returned as the same instance, so nothing is wrapped
            // twice.
            return (QualifiedValue) obj;
        } else {
            return new BasicQualifiedValue(obj);
        }
    }

    public static QualifiedValue updateTimestamp(QualifiedValue copy) {
        // Keeps value and quality but stamps the current time. A null input gives null rather than
        // a new instance.
        return copy == null ? null : new BasicQualifiedValue(copy.getValue(), copy.getQuality());
    }

    /**
     * A convenience method for unwrapping a QualifiedValue. This may return null if passed in null, or the underlying value.
     *
     * @param object A value. Not necessarily a {@link QualifiedValue}.
     * @return The underlying value of the input.
     */
    public static @Nullable Object valueOf(@Nullable Object object) {
        return object instanceof QualifiedValue ? ((QualifiedValue) object).getValue() : object;
    }

    /**
     * unwrap() is a null-safe alias for {@link #valueOf(Object)}
     */
    public static Object unwrap(@Nullable Object object) {
        return object instanceof QualifiedValue ? ((QualifiedValue) object).getValue() : object;
    }

    public static QualifiedValue withTimestamp(QualifiedValue value, Date timestamp) {
        // A null timestamp becomes the current time, but a null value argument throws
        // NullPointerException.
        return new BasicQualifiedValue(value.getValue(), value.getQuality(), timestamp);
    }

}
