/*
 * Holds one historized tag sample. It combines a tag path, a qualified value (value, quality and
 * timestamp) and three enum settings. The enum ordinals are packed as 4-bit fields into one int by
 * setField and read back by getField. The constructors fill the packed int once, and each getter
 * indexes its enum's values() array with the stored ordinal. Equality and hashing use only the
 * packed enums, the path and the timestamp, so two samples of the same tag at the same time with
 * different values compare equal. The nested Serializer, published through FLAVOR, converts
 * instances to and from a protobuf message, its bytes and its JSON form, and
 * HistorySerializerHelper does the field mapping.
 */
package com.garvozo.ignition.gateway.history;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.gateway.history.encoding.HistoryDataProto;
import com.garvozo.ignition.gateway.storeforward.SubSystemIdentifiers;
import com.garvozo.ignition.gateway.storeforward.flavor.DefaultPersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.serialization.DeserializationContext;
import com.garvozo.ignition.gateway.storeforward.serialization.PersistentSerializer;
import com.garvozo.ignition.gateway.storeforward.serialization.SerializationContext;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.DeserializeException;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.SerializeException;
import com.garvozo.ignition.gateway.storeforward.serialization.util.HistorySerializerHelper;

import java.util.Date;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Historical tag value that packs its data type, interpolation mode and timestamp source into a single int.
 */
public class PackedHistoricalQualifiedValue implements HistoricalTagValue {

    /**
     * Registers this type with store-and-forward under the tag history subsystem; the serializer
     * given here handles every byte, JSON and proto conversion of these values.
     */
    public static final PersistentFlavor<PackedHistoricalQualifiedValue> FLAVOR = new DefaultPersistentFlavor<>(
            "historical_qualified_value",
            new LocalizedString("PersistentFlavor.TagHistory.QualifiedValue"),
            new Serializer(),
            SubSystemIdentifiers.TAG_HISTORY,
            PackedHistoricalQualifiedValue.class
    );

    /**
     * Nibble indexes into enumValues: field n occupies bits 4n to 4n+3, so these three use bits 0
     * to 11 and the upper nibbles stay zero.
     */
    private static final int FIELD_DATATYPE = 0;
    private static final int FIELD_INTERPOLATION = 1;
    private static final int FIELD_TIMESTAMP_SOURCE = 2;

    private final QualifiedValue qualifiedValue;
    private final TagPath path;

    // Essentially an int array of 8 4-bit integers
    private int enumValues;

    /**
     * Builds the qualified value from a raw value and the quality's code; getQuality maps that
     * code back to a DataQuality.
     */
    public PackedHistoricalQualifiedValue(TagPath tagPath,
                                          DataTypeClass runtimeType,
                                          InterpolationMode interpolationMode,
                                          TimestampSource timestampSource,
                                          Object value, DataQuality quality) {
        this(tagPath, runtimeType, interpolationMode, timestampSource, new BasicQualifiedValue(value, quality.getQualityCode()));
    }

    public PackedHistoricalQualifiedValue(TagPath tagPath,
                                          DataTypeClass runtimeType,
                                          InterpolationMode interpolationMode,
                                          TimestampSource timestampSource,
                                          QualifiedValue qv) {
        // Each ordinal must be below 16 to fit its 4-bit slot, because setField shifts it in
        // without masking and a larger value would reach the neighbouring field's bits.
        qualifiedValue = qv;
        path = tagPath;
        setField(FIELD_DATATYPE, runtimeType.ordinal());
        setField(FIELD_INTERPOLATION, interpolationMode.ordinal());
        setField(FIELD_TIMESTAMP_SOURCE, timestampSource.ordinal());
    }

    /**
     * Passes other and checkTimestamp straight to the wrapped qualified value, so the packed enums
     * and the path play no part in this comparison.
     */
    public boolean equals(Object other, boolean checkTimestamp) {
        return qualifiedValue.equals(other, checkTimestamp);
    }

    @Override
    public DataQuality getQuality() {
        return DataQuality.getQualityFor(qualifiedValue.getQuality());
    }

    @Override
    public Date getTimestamp() {
        return qualifiedValue.getTimestamp();
    }

    @Override
    public Object getValue() {
        return qualifiedValue.getValue();
    }

    @Override
    public @NonNull PersistentFlavor<PackedHistoricalQualifiedValue> getFlavor() {
        return FLAVOR;
    }

    @Override
    public TagPath getSource() {
        return path;
    }

    @Override
    public DataTypeClass getTypeClass() {
        // Indexes the enum's values() array with the stored ordinal, so the result depends on the
        // enum's constant order being the same as when it was packed; for example, ordinal 2
        // returns the third constant.
        return DataTypeClass.values()[getField(FIELD_DATATYPE)];
    }

    @Override
    public InterpolationMode getInterpolationMode() {
        return InterpolationMode.values()[getField(FIELD_INTERPOLATION)];
    }

    @Override
    public TimestampSource getTimestampSource() {
        return TimestampSource.values()[getField(FIELD_TIMESTAMP_SOURCE)];
    }


    /**
     * Worked example: idx 2 gives mask 0xf00, and with enumValues 0x321 the masked value 0x300
     * shifted right by 8 returns 3. For idx 0 to 2 the mask stays in the low 12 bits, so the shift
     * never carries a sign bit.
     */
    protected int getField(int idx) {
        int mask = (0xf << (idx * 4));
        final int val = enumValues & mask;
        return (val >> (idx * 4));
    }

    /**
     * Clears the slot first so a repeated call overwrites the old ordinal instead of OR-ing into
     * it; for example, setting idx 1 to 5 on 0x321 clears it to 0x301 and then gives 0x351.
     */
    protected void setField(int idx, int enumValue) {
        int mask = (0xf << (idx * 4));

        enumValues &= ~mask; //clear
        enumValues |= (enumValue << (idx * 4));
    }

    @Override
    public boolean equals(Object obj) {
        // Matches only another HistoricalTagValue with the same three enum settings, source path
        // and timestamp; value and quality are not compared, which keeps equals consistent with
        // hashCode.
        if (obj instanceof HistoricalTagValue other) {
            if (obj instanceof PackedHistoricalQualifiedValue) {
                PackedHistoricalQualifiedValue packedValue = ((PackedHistoricalQualifiedValue) obj);

                // Between two packed values, one int comparison covers all three enums at once.
                if (enumValues != packedValue.enumValues) {
                    return false;
                }
            } else {
                // Check enum equivalence
                if (other.getTimestampSource() != getTimestampSource()) return false;
                // Other implementations have no packed int, so they are compared getter by getter.
                if (other.getTypeClass() != getTypeClass()) return false;
                if (other.getInterpolationMode() != getInterpolationMode()) return false;
            }

            // Check path equivalence
            if (!path.equals(other.getSource())) {
                return false;
            }

            // Same timestamp test
            if (!getTimestamp().equals(other.getTimestamp())) {
                return false;
            }

            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Combines the same fields equals checks (packed enums, path, timestamp) so equal values
        // hash alike; a null path or timestamp contributes 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + enumValues;
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        result = prime * result + ((qualifiedValue != null && qualifiedValue.getTimestamp() != null) ? qualifiedValue.getTimestamp().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // enumValues prints as a decimal int; for example, ordinals 1, 2 and 3 in fields 0, 1 and
        // 2 print as 801, which is 0x321.
        return String.format("{%s, %s, %d}", path, qualifiedValue, enumValues);
    }

    /**
     * Maps instances through the HistoricalTagValuePB message: bytes are its wire form and JSON is
     * protobuf's JSON rendering of the same message, so every format carries the same fields.
     */
    private static class Serializer implements PersistentSerializer<PackedHistoricalQualifiedValue, HistoryDataProto.HistoricalTagValuePB> {

        @Override
        public byte[] toBytes(PackedHistoricalQualifiedValue data, @Nullable SerializationContext context) {
            return HistorySerializerHelper.toHistoricalTagValuePB(data).toByteArray();
        }

        @Override
        public String toJson(PackedHistoricalQualifiedValue data, @Nullable SerializationContext context) throws SerializeException {
            // Protobuf JSON printing failures are rewrapped as SerializeException naming this
            // class.
            try {
                return fromPackedValueToJson(data);
            } catch (InvalidProtocolBufferException e) {
                throw new SerializeException("Unable to convert '%s' into a Json string!".formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public JsonElement toJsonElement(PackedHistoricalQualifiedValue data, @Nullable SerializationContext context) throws SerializeException {
            try {
                // Goes through the JSON string and reparses it into a gson tree, so the element
                // always matches what toJson produces.
                return JsonParser.parseString(fromPackedValueToJson(data));
            } catch (InvalidProtocolBufferException e) {
                throw new SerializeException("Unable to convert '%s' into a JsonElement!".formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public HistoryDataProto.HistoricalTagValuePB toProtoMessage(PackedHistoricalQualifiedValue data, @Nullable SerializationContext context) {
            return HistorySerializerHelper.toHistoricalTagValuePB(data);
        }

        @Override
        public PackedHistoricalQualifiedValue fromBytes(byte[] bytes, @Nullable DeserializationContext context) throws DeserializeException {
            try {
                // Catches every exception, not only protobuf parse errors, so a failure while
                // converting the parsed message also surfaces as DeserializeException.
                return HistorySerializerHelper.fromHistoricalTagValuePB(HistoryDataProto.HistoricalTagValuePB.parseFrom(bytes));
            } catch (Exception e) {
                throw new DeserializeException("Unable to create a '%s' from the provided bytes!".formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public PackedHistoricalQualifiedValue fromJson(String json, @Nullable DeserializationContext context) throws DeserializeException {
            try {
                return fromJsonToPackedValue(json);
            } catch (InvalidProtocolBufferException e) {
                throw new DeserializeException("Unable to create a '%s' from the provided Json string!".formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public PackedHistoricalQualifiedValue fromJsonElement(JsonElement jsonElement, @Nullable DeserializationContext context) throws DeserializeException {
            try {
                // The element is turned back into text and follows the same path as fromJson.
                return fromJsonToPackedValue(jsonElement.toString());
            } catch (InvalidProtocolBufferException e) {
                throw new DeserializeException("Unable to create a '%s' from the provided JsonElement!".formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public PackedHistoricalQualifiedValue fromProtoMessage(HistoryDataProto.HistoricalTagValuePB message, @Nullable DeserializationContext context) {
            return HistorySerializerHelper.fromHistoricalTagValuePB(message);
        }

        @Override
        public @NonNull Class<PackedHistoricalQualifiedValue> getCompatibleClass() {
            return PackedHistoricalQualifiedValue.class;
        }
        
        private static String fromPackedValueToJson(PackedHistoricalQualifiedValue tagValue) throws InvalidProtocolBufferException {
            return JsonFormat.printer().print(HistorySerializerHelper.toHistoricalTagValuePB(tagValue));
        }

        private static PackedHistoricalQualifiedValue fromJsonToPackedValue(String json) throws InvalidProtocolBufferException {
            HistoryDataProto.HistoricalTagValuePB.Builder builder = HistoryDataProto.HistoricalTagValuePB.newBuilder();
            // merge fills the fresh builder from the text; the default parser rejects unknown
            // fields by throwing InvalidProtocolBufferException, which the callers rewrap.
            JsonFormat.parser().merge(json, builder);
            return HistorySerializerHelper.fromHistoricalTagValuePB(builder.build());
        }
    }
}
