/*
 * Mutable holder of a value, its QualityCode and a timestamp, which refuses to wrap another
 * QualifiedValue. The constructors funnel into the two three-argument forms; setValue refreshes
 * the timestamp, while setQuality and setTimestamp do not. Equality compares quality and value,
 * and the timestamp only when asked, and deserialization converts a legacy Quality found in older
 * streams into a QualityCode.
 */
package com.garvozo.ignition.common.model.values;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.annotation.Nullable;

public class BasicQualifiedValue implements QualifiedValue, Serializable {
    private static final long serialVersionUID = 1L;

    private Object value;
    private QualityCode quality;
    private Date timestamp;

    public BasicQualifiedValue() {
        // A value built with no arguments is null, Bad_Stale and stamped with the current time.
        this(null, QualityCode.Bad_Stale, new Date());
    }

    /**
     * Creates a good value with the value supplied
     *
     * @param value the value to wrap; may be null
     */
    public BasicQualifiedValue(@Nullable final Object value) {
        this(value, QualityCode.Good, new Date());
    }

    public BasicQualifiedValue(final Object value, final QualityCode quality) {
        this(value, quality, new Date());
    }

    /**
     * @deprecated Use {@link BasicQualifiedValue#BasicQualifiedValue(Object, QualityCode, Date)} instead.
     */
    @Deprecated
    public BasicQualifiedValue(final Object value, final Quality quality, final Date timeStamp) {
        // Rejects nesting, so getValue never returns another QualifiedValue from an instance built
        // here.
        if (value instanceof QualifiedValue) {
            throw new IllegalArgumentException("Nesting qualified values.");
        }

        this.value = value;
        // The quality starts as Uncertain_InitialValue and is replaced only when the argument is a
        // DataQuality; any other Quality, including BasicQuality, and null keep
        // Uncertain_InitialValue.
        this.quality = QualityCode.Uncertain_InitialValue;

        if (quality instanceof DataQuality) {
            this.quality = quality.getQualityCode();
        }
        this.timestamp = timeStamp;
    }

    public BasicQualifiedValue(final Object value, final QualityCode quality, final Date timeStamp) {
        if (value instanceof QualifiedValue) {
            throw new IllegalArgumentException("Nesting qualified values.");
        }

        this.value = value;
        this.quality = quality;
        this.timestamp = timeStamp;
    }

    public BasicQualifiedValue(final QualifiedValue copy) {
        // A null copy gives a Good null value stamped now; otherwise the copy's value reference,
        // quality and timestamp are reused as they are.
        this(copy == null ? null : copy.getValue(),
            copy == null ? QualityCode.Good : copy.getQuality(),
            copy == null ? new Date() : copy.getTimestamp()
        );
    }

    @Override
    public @Nullable Object getValue() {
        return value;
    }

    public void setValue(final @Nullable Object value) {
        this.value = value;
        // Changing the value restamps it with the current time.
        this.timestamp = new Date();
    }

    @Override
    public QualityCode getQuality() {
        return quality;
    }

    public void setQuality(final QualityCode code) {
        // Unlike setValue, this leaves the timestamp as it is.
        this.quality = code;
    }

    @Deprecated
    public void setQuality(final DataQuality code) {
        setQuality(code.getQualityCode());
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Checks equality of quality and value, ignoring timestamp.
     */
    @Override
    public boolean equals(final Object obj) {
        return equals(obj, false);
    }

    @Override
    public boolean equals(final Object val, final boolean includeTimestamp) {
        // Accepts any QualifiedValue implementation, not just this class, so a BasicQualifiedValue
        // can equal another kind of value.
        if (val != null && QualifiedValue.class.isAssignableFrom(val.getClass())) {
            QualifiedValue other = (QualifiedValue) val;
            return TypeUtilities.equals(this.quality, other.getQuality())
                && TypeUtilities.deepEquals(this.value, other.getValue(), true)
                && (!includeTimestamp || TypeUtilities.equals(this.timestamp, other.getTimestamp()));
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Leaves out the timestamp, as equals(Object) does, so values that differ only in time
        // share a hash.
        return Objects.hash(value, quality);
    }

    @Override
    public BasicQualifiedValue clone() {
        // Goes through the copy constructor, so the clone keeps the original timestamp rather than
        // taking a new one.
        return new BasicQualifiedValue(this);
    }

    @Override
    public String toString() {
        // Needs a non-null timestamp, because getTime is called on it.
        return String.format("[%s, %s, %s (%s)]", value, quality, timestamp, timestamp.getTime());
    }

    public static QualifiedValue fromObject(final Object obj) {
        if (obj == null) {
            // Null becomes a Good value with a null payload, while an existing QualifiedValue is
            // returned as the same instance.
            return new BasicQualifiedValue((Object) null);
        }
        else if (obj instanceof QualifiedValue) {
            return (QualifiedValue) obj;
        }
        else {
            return new BasicQualifiedValue(obj);
        }
    }


    public static QualifiedValue updateTimestamp(final QualifiedValue copy) {
        // Keeps the value and quality but stamps the result with the current time; null stays
        // null.
        return copy == null ? null : new BasicQualifiedValue(copy.getValue(), copy.getQuality());
    }

    /**
     * Interrogates the given object for the presence of an underlying {@link QualifiedValue},
     * and returns its contained value if present, or the object itself if not.
     */
    public static @Nullable Object valueOf(final @Nullable Object object) {
        return (object instanceof QualifiedValue) ? ((QualifiedValue) object).getValue() : object;
    }

    public static Object unwrap(@Nullable final Object object) {
        return (object instanceof QualifiedValue) ? ((QualifiedValue) object).getValue() : object;
    }


    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        // readFields lets the stored quality be read as a plain Object whatever its declared type
        // was, and any field absent from the stream comes back as null.
        ObjectInputStream.GetField fields = ois.readFields();
        // value
        value = fields.get("value", null);
        // quality; older streams may hold a legacy Quality instead of a QualityCode
        Object q = fields.get("quality", null);
        if (q instanceof Quality) {
            Quality quality = (Quality) q;
            // A legacy Quality is converted through its own getQualityCode, so a BasicQuality maps
            // by its level and name.
            this.quality = quality.getQualityCode();
        }
        else {
            this.quality = (QualityCode) q;
        }
        this.timestamp = (Date) fields.get("timestamp", null);
    }

}
