/*
 * Stores a tag path and a wrapped TagValue, and packs the ordinals of the three enums into one int
 * of 4-bit fields. Value, quality and timestamp are delegated to the wrapped value. equals and
 * hashCode compare only the packed enums, the path and the timestamp.
 */
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;

import java.util.Date;

/**
 * An implementation of SQLTagHistoryData that is optimized for memory usage.
 */
public class PackedHistoricalTagValue implements HistoricalTagValue {

    private static final long serialVersionUID = 1L;

    /**
     * Field n takes bits 4n to 4n+3, so each ordinal must be 0–15.
     */
    private static final int FIELD_DTYPE = 0;
    private static final int FIELD_INTERPOLATION = 1;
    private static final int FIELD_TSSOURCE = 2;

    private final TagValue qVal;
    private final TagPath path;

    private int enumVals;

    public PackedHistoricalTagValue(TagPath path, DataTypeClass typeClass, InterpolationMode queryMode, TimestampSource tsSource, Object value,
                                    DataQuality quality) {
        // The raw value and quality are wrapped in a BasicTagValue.
        this(path, typeClass, queryMode, tsSource, new BasicTagValue(value, quality));
    }

    public PackedHistoricalTagValue(TagPath path, DataTypeClass typeClass, InterpolationMode queryMode, TimestampSource tsSource, TagValue value) {
        this.qVal = value;
        this.path = path;
        // A null enum argument throws NullPointerException at ordinal().
        setField(FIELD_DTYPE, typeClass.ordinal());
        setField(FIELD_INTERPOLATION, queryMode.ordinal());
        setField(FIELD_TSSOURCE, tsSource.ordinal());
    }

    @Override
    public boolean equals(Object value, boolean includeTimestamp) {
        return qVal.equals(value, includeTimestamp);
    }

    @Override
    public Quality getQuality() {
        return qVal.getQuality();
    }

    @Override
    public Date getTimestamp() {
        return qVal.getTimestamp();
    }

    @Override
    public Object getValue() {
        return qVal.getValue();
    }

    @Override
    public HistoryFlavor getFlavor() {
        return HistoryFlavor.SQLTAG;
    }

    @Override
    public String getSignature() {
        return HistoricalTagValue.TAG_DATA_SIGNITURE;
    }

    @Override
    public int getDataCount() {
        return 1;
    }

    @Override
    public String getLoggerName() {
        return null;
    }

    @Override
    public TagPath getSource() {
        return this.path;
    }

    @Override
    public DataTypeClass getTypeClass() {
        // Decoding indexes values() by the stored ordinal, so an enum's constant order must match
        // the order it had when the value was packed. This includes serialized instances.
        return DataTypeClass.values()[getField(FIELD_DTYPE)];
    }

    @Override
    public InterpolationMode getInterpolationMode() {
        return InterpolationMode.values()[getField(FIELD_INTERPOLATION)];
    }

    @Override
    public TimestampSource getTimestampSource() {
        return TimestampSource.values()[getField(FIELD_TSSOURCE)];
    }

    protected int getField(int field) {
        // With enumVals 0x123 and field 1, the mask is 0xF0, the masked value 0x20, and the shift
        // gives 2. Field 0 gives 3 and field 2 gives 1.
        int mask = 0xF << (field * 4);
        int val = enumVals & mask;
        return val >> (field * 4);
    }

    protected void setField(int field, int value) {
        // The field's four bits are cleared first so the old ordinal cannot merge with the new
        // one. The value is not masked, so anything over 15 spills into the next field.
        int mask = 0xF << (field * 4);
        enumVals &= ~mask;
        enumVals |= value << (field * 4);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof HistoricalTagValue)) {
            return false;
        } else {
            HistoricalTagValue other = (HistoricalTagValue) obj;

            // When both sides are packed, one int comparison covers all three enums. Otherwise
            // each enum is compared through its getter.
            if (obj instanceof PackedHistoricalTagValue) {
                if (this.enumVals != ((PackedHistoricalTagValue) obj).enumVals) {
                    return false;
                }
            } else {
                if (other.getTimestampSource() != this.getTimestampSource() ||
                        other.getTypeClass() != this.getTypeClass() ||
                        other.getInterpolationMode() != this.getInterpolationMode()) {
                    return false;
                }
            }

            if (!(path.equals(other.getSource()))) {
                return false;
            }

            // Value and quality take no part, so two readings that differ only in value compare
            // equal. This side's timestamp must be non-null.
            if (!(this.getTimestamp().equals(other.getTimestamp()))) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same fields that equals compares. The timestamp part falls back to 0 when the
        // wrapped value or its timestamp is null.
        result = prime * result + enumVals;
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        result = prime
                * result
                + ((qVal != null && qVal.getTimestamp() != null) ? qVal.getTimestamp().hashCode()
                : 0);
        return result;
    }

    @Override
    public String toString() {
        // The packed enums print as the raw int.
        return String.format("{%s, %s, %d}", path, qVal, enumVals);
    }
}
