/*
 * Converts tag history sets, generic historical records with their columns, and annotations to and
 * from protobuf messages, and converts historical records to and from JSON through the same
 * messages. Each public to* method has a from* counterpart, and private helpers translate the data
 * type, interpolation mode and timestamp source enums between the two forms. Absent values become
 * sentinels on the wire: "" for null strings, -1 for a missing timestamp or execution time, and 0
 * for an open annotation range end. The reading side turns each sentinel back into null, so both
 * sides must use the same values. Column payloads are delegated to GenericObjectProtoHelper.
 */
package com.garvozo.ignition.gateway.storeforward.serialization.util;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.PackedHistoricalQualifiedValue;
import com.garvozo.ignition.gateway.history.TagGroupHistorySet;
import com.garvozo.ignition.gateway.history.encoding.HistoricalRecordProto;
import com.garvozo.ignition.gateway.history.encoding.HistoryDataProto;
import com.garvozo.ignition.gateway.sqltags.model.BasicTagGroupHistorySet;
import com.garvozo.ignition.gateway.storeforward.data.history.BasicHistoricalRecord;
import com.garvozo.ignition.gateway.storeforward.data.history.HistoricalColumn;
import com.garvozo.ignition.gateway.storeforward.data.history.LiteralHistoricalColumn;
import com.garvozo.ignition.gateway.storeforward.data.history.ValueHistoricalColumn;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.DeserializeException;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.SerializeException;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.stream.Streams;
import org.jspecify.annotations.NonNull;

public class HistorySerializerHelper {

    private HistorySerializerHelper() {
        // should not be instantiated
    }

    /**
     * A null source becomes an empty tag path string. The type, mode and timestamp source are
     * converted by the private enum helpers, and the value by toValuePB.
     */
    public static HistoryDataProto.HistoricalTagValuePB toHistoricalTagValuePB(HistoricalTagValue tagValue) {
        return HistoryDataProto.HistoricalTagValuePB.newBuilder()
                .setTagPath(StringUtils.defaultString(Optional.ofNullable(tagValue.getSource())
                        .map(TagPath::toStringFull)
                        .orElse("")))
                .setType(toDataTypePB(tagValue.getTypeClass()))
                .setMode(toInterpolationModePB(tagValue.getInterpolationMode()))
                .setTimestampSource(toTimestampSourcePB(tagValue.getTimestampSource()))
                .setValue(toValuePB(tagValue))
                .build();
    }

    /**
     * The value is rebuilt from the wire type and payload by toBasicQualifiedValue. The type class
     * is narrowed by fromDataTypePB, so it may differ from the class the value was written with.
     */
    public static PackedHistoricalQualifiedValue fromHistoricalTagValuePB(HistoryDataProto.HistoricalTagValuePB valPB) {
        return new PackedHistoricalQualifiedValue(
                TagPathParser.parseSafe(valPB.getTagPath()),
                fromDataTypePB(valPB.getType()),
                fromInterpolationModePB(valPB.getMode()),
                fromTimestampSourcePB(valPB.getTimestampSource()),
                toBasicQualifiedValue(valPB)
        );
    }

    public static HistoryDataProto.HistorySetPB fromHistorySetToProto(TagGroupHistorySet historySet) {
        // An empty default means a blank gateway name is written as "".
        return fromHistorySetToProto(historySet, "");
    }

    public static HistoryDataProto.HistorySetPB fromHistorySetToProto(TagGroupHistorySet historySet, @NonNull String defaultSystemName) {
        return HistoryDataProto.HistorySetPB.newBuilder()
                .setSystemName(StringUtils.defaultIfBlank(historySet.getGatewayName(), defaultSystemName))
                .setProviderName(StringUtils.defaultString(historySet.getProviderName()))
                .setTagGroupName(StringUtils.defaultString(historySet.getTagGroupName()))
                .setExecutionRate(historySet.getExecutionRate())
                .setExecutionTime((historySet.getExecutionTime() != null) ? historySet.getExecutionTime().getTime() : -1L)
                .addAllTagValues(historySet.stream()
                        .map(HistorySerializerHelper::toHistoricalTagValuePB)
                        .toList())
                .build();
    }

    public static BasicTagGroupHistorySet fromProtoToHistorySet(HistoryDataProto.HistorySetPB historySetPB) {
        BasicTagGroupHistorySet historySet = new BasicTagGroupHistorySet(
                historySetPB.getSystemName(),
                historySetPB.getProviderName(),
                historySetPB.getTagGroupName(),
                historySetPB.getExecutionRate(),
                (historySetPB.getExecutionTime() == -1L) ? null : new Date(historySetPB.getExecutionTime())
        );

        // Tag values are added in the order they were serialized.
        historySetPB.getTagValuesList().stream()
                .map(HistorySerializerHelper::fromHistoricalTagValuePB)
                .forEach(historySet::add);
        return historySet;

    }

    /**
     * Only Integer, Float and DateTime keep their own wire type. Every other class, DataSet
     * included, is sent as String, so its value is written through toString.
     */
    private static HistoryDataProto.DataTypePB toDataTypePB(DataTypeClass typeClass) {
        HistoryDataProto.DataTypePB pb;
        switch (typeClass) {
            case Integer: pb = HistoryDataProto.DataTypePB.Int8; break;
            case Float: pb = HistoryDataProto.DataTypePB.Float8; break;
            case DateTime: pb = HistoryDataProto.DataTypePB.DateTime; break;
            default: pb = HistoryDataProto.DataTypePB.String; break;
        }
        return pb;
    }

    private static HistoryDataProto.InterpolationModePB toInterpolationModePB(InterpolationMode mode) {
        HistoryDataProto.InterpolationModePB pb;
        switch (mode) {
            case Auto: pb = HistoryDataProto.InterpolationModePB.AUTO; break;
            case Discrete: pb = HistoryDataProto.InterpolationModePB.DISCRETE; break;
            case Analog_Deadband: pb = HistoryDataProto.InterpolationModePB.ANALOG_DEADBAND; break;
            case Analog: pb = HistoryDataProto.InterpolationModePB.ANALOG; break;
            case Analog_Compressed: pb = HistoryDataProto.InterpolationModePB.ANALOG_COMPRESSED; break;
            // Reached only for an InterpolationMode constant not listed above.
            default: throw new IncompatibleClassChangeError();
        }
        return pb;
    }

    private static HistoryDataProto.TimestampSourcePB toTimestampSourcePB(TimestampSource source) {
        // Every source other than Value, null included, is written as SYSTEM.
        return (source == TimestampSource.Value) ?
                HistoryDataProto.TimestampSourcePB.VALUE:
                HistoryDataProto.TimestampSourcePB.SYSTEM;
    }

    /**
     * Int8 and any other wire type not listed here are read back as the Integer class.
     */
    private static DataTypeClass fromDataTypePB(HistoryDataProto.DataTypePB typePB) {
        DataTypeClass dtc;
        switch (typePB) {
            case Float8: dtc = DataTypeClass.Float; break;
            case String: dtc = DataTypeClass.String; break;
            case DateTime: dtc = DataTypeClass.DateTime; break;
            case DataSet: dtc = DataTypeClass.DataSet; break;
            default: dtc = DataTypeClass.Integer; break;
        }
        return dtc;
    }

    private static InterpolationMode fromInterpolationModePB(HistoryDataProto.InterpolationModePB modePB) {
        InterpolationMode mode;
        switch (modePB) {
            case AUTO: mode = InterpolationMode.Auto; break;
            case DISCRETE: mode = InterpolationMode.Discrete; break;
            case ANALOG: mode = InterpolationMode.Analog; break;
            case ANALOG_DEADBAND: mode = InterpolationMode.Analog_Deadband; break;
            case ANALOG_COMPRESSED: mode = InterpolationMode.Analog_Compressed; break;
            // UNRECOGNIZED is the constant protobuf returns for a numeric enum value it does not
            // know. Such a value is rejected instead of being given a default mode.
            case UNRECOGNIZED: throw new IllegalArgumentException("Unrecognized interpolation mode: " + modePB);
            default: throw new IncompatibleClassChangeError();
        }
        return mode;
    }

    private static TimestampSource fromTimestampSourcePB(HistoryDataProto.TimestampSourcePB sourcePB) {
        return sourcePB == HistoryDataProto.TimestampSourcePB.VALUE ? TimestampSource.Value : TimestampSource.System;
    }

    /**
     * The payload field is chosen by the wire type: double for Float8, string for String, and the
     * integer field for DateTime, Boolean and Int8. The quality integer is mapped back through
     * DataQuality, and a timestamp of -1 means no timestamp.
     */
    private static QualifiedValue toBasicQualifiedValue(HistoryDataProto.HistoricalTagValuePB tagValuePB) {
        HistoryDataProto.DataTypePB typePB = tagValuePB.getType();
        HistoryDataProto.ValuePB valuePB = tagValuePB.getValue();

        Object value;
        value = switch (typePB) {
            case Float8 -> valuePB.getDoubleValue();
            case String -> valuePB.getStringValue();
            case DateTime -> new Date(valuePB.getIntValue());
            case Boolean -> TypeUtilities.toBool(valuePB.getIntValue()); //value returned from valuePB will be 0 or 1
            case Int8 -> valuePB.getIntValue();
            // Any other wire type carries no payload that is read here, so the value becomes null.
            default -> null;
        };

        return new BasicQualifiedValue(
                value,
                DataQuality.fromIntValue(valuePB.getQuality()).getQualityCode(),
                (valuePB.getTimestamp() == -1L) ? null : new Date(valuePB.getTimestamp())
        );
    }

    private static HistoryDataProto.ValuePB toValuePB(HistoricalTagValue tagValue) {
        HistoryDataProto.ValuePB.Builder builder = HistoryDataProto.ValuePB.newBuilder()
                .setTimestamp((tagValue.getTimestamp() == null) ? -1L: tagValue.getTimestamp().getTime())
                .setQuality(tagValue.getQuality().getIntValue());

        HistoryDataProto.DataTypePB typePB = toDataTypePB(tagValue.getTypeClass());
        // The wire type comes from toDataTypePB, so its write branches match the read branches in
        // toBasicQualifiedValue. A wire type with no branch here sets no payload.
        switch (typePB) {
            case Float8 -> builder.setDoubleValue(TypeUtilities.toDouble(tagValue.getValue()));
            case String -> {
                String stringValue = TypeUtilities.toString(tagValue.getValue());
                // Protobuf setters reject null, so a null string leaves the field unset, and it
                // reads back as the default "".
                if (stringValue != null) builder.setStringValue(stringValue);
            }
            // Dates, booleans and integers share the integer field. On reading, the wire type
            // tells whether to wrap the long in a Date, convert it to a boolean or keep it as is.
            case DateTime, Boolean, Int8 ->
                    builder.setIntValue(TypeUtilities.toLong(tagValue.getValue()));
        }
        return builder.build();
    }


    /**
     * Columns are converted one by one through toHistoricalColumnPB and keep their order. A null
     * table or logger name is written as "".
     */
    public static <T extends BasicHistoricalRecord> HistoricalRecordProto.BasicHistoricalRecordPB historicalRecordToProto(T historicalRecord) {
        return HistoricalRecordProto.BasicHistoricalRecordPB.newBuilder()
                .setTableName(StringUtils.defaultString(historicalRecord.getTableName()))
                .setLoggerName(StringUtils.defaultString(historicalRecord.getLoggerName()))
                .addAllColumns(Streams.stream(historicalRecord.getColumns()
                        .stream()).map(HistorySerializerHelper::toHistoricalColumnPB)
                        .collect(Collectors.toList()))
                .build();
    }

    /**
     * The record is rebuilt from its table and logger names, and the columns are decoded by
     * fromHistoricalColumnPB and added in wire order.
     */
    public static BasicHistoricalRecord protoToHistoricalRecord(HistoricalRecordProto.BasicHistoricalRecordPB historicalRecordPB) {
        BasicHistoricalRecord historicalRecord = new BasicHistoricalRecord(
                historicalRecordPB.getTableName(), historicalRecordPB.getLoggerName()
        );
        Streams.stream(historicalRecordPB.getColumnsList().stream())
                .map(HistorySerializerHelper::fromHistoricalColumnPB)
                .forEach(historicalRecord::addColumn);

        return historicalRecord;
    }


    /**
     * A literal column is written as a list holding one value, its string. A value column is
     * written as one entry per element of its serializable array. The column type tag tells
     * fromHistoricalColumnPB which layout to expect.
     */
    public static HistoricalRecordProto.HistoricalColumnPB toHistoricalColumnPB(HistoricalColumn column) throws SerializeException {
        if (column instanceof LiteralHistoricalColumn literalColumn) {
            String value = literalColumn.getValue();

            return HistoricalRecordProto.HistoricalColumnPB.newBuilder()
                    .setName(StringUtils.defaultString(column.getName()))
                    .setType(ColumnType.LITERAL.getProtoColumnType())
                    .addAllValues(List.of(GenericObjectProtoHelper.toGenericObjectPB(value)))
                    .build();
        } else if (column instanceof ValueHistoricalColumn) {
            // Assumes a value column's serializable value is an Object array; the cast fails if it
            // is any other type.
            Object[] values = (Object[]) column.getSerializableValue();

            return HistoricalRecordProto.HistoricalColumnPB.newBuilder()
                    .setName(StringUtils.defaultString(column.getName()))
                    .setType(ColumnType.VALUE.getProtoColumnType())
                    .addAllValues(Arrays.stream(values)
                            .map(GenericObjectProtoHelper::toGenericObjectPB)
                            .toList())
                    .build();
        } else { // All cases should be covered above. If not, throw.
            // Only the literal and value column kinds have a wire form.
            throw new SerializeException("Unable to serialize HistoricalColumn into corresponding Proto message!");
        }
    }

    public static HistoricalColumn fromHistoricalColumnPB(HistoricalRecordProto.HistoricalColumnPB columnPB) throws DeserializeException {
        // fromProtoIdentifier returns null for any type it cannot match, so that case falls
        // through to the exception below.
        ColumnType type = ColumnType.fromProtoIdentifier(columnPB.getType());
        HistoricalColumn column;

        if (ColumnType.LITERAL.equals(type)) {
            // Reads only the first value, so the list must hold at least one entry; protobuf's
            // indexed getter throws on an empty list. The decoded object must be a String or null,
            // or the cast throws.
            column = new LiteralHistoricalColumn(columnPB.getName(), (String) GenericObjectProtoHelper.fromGenericObjectPB(columnPB.getValues(0)));
        } else if (ColumnType.VALUE.equals(type)) {
            column = new ValueHistoricalColumn(columnPB.getName());
            // Each decoded value is added in wire order; a -1 type code decodes to null.
            columnPB.getValuesList().stream()
                    .map(GenericObjectProtoHelper::fromGenericObjectPB)
                    .forEach(column::addValue);
        } else {
            throw new DeserializeException("No matching historical column type within serializer!");
        }

        return column;
    }

    public static <T extends BasicHistoricalRecord> String historicalRecordToJson(T historicalRecord) throws InvalidProtocolBufferException {
        // The JSON is the standard protobuf JSON form of the record message that
        // historicalRecordToProto builds.
        return JsonFormat.printer().print(historicalRecordToProto(historicalRecord));
    }

    public static BasicHistoricalRecord jsonToHistoricalRecord(String json) throws InvalidProtocolBufferException {
        HistoricalRecordProto.BasicHistoricalRecordPB.Builder builder = HistoricalRecordProto.BasicHistoricalRecordPB.newBuilder();
        // The parser is merged into a fresh builder. With the default settings it throws if the
        // JSON holds fields the message does not define.
        JsonFormat.parser().merge(json, builder);

        return protoToHistoricalRecord(builder.build());
    }

    public static HistoryDataProto.AnnotationPB toAnnotationPB(Annotation ann) {
        // A null storage id is written as "", and fromAnnotationPB treats a blank id as no id.
        HistoryDataProto.AnnotationPB.Builder builder = HistoryDataProto.AnnotationPB.newBuilder()
                .setStorageId((ann.getStorageId() == null) ? "" : TypeUtilities.toString(ann.getStorageId()))
                .setPath(ann.getPath().toString())
                .setDeleted(ann.isDeleted());

        // A deleted annotation carries only its storage id, path and deleted flag. Its range,
        // type, data and update time are not written.
        if (!ann.isDeleted()) {
            builder.setType(ann.getType())
                    .setRangeStart(ann.getRangeStart().getTime())
                    .setRangeEnd((ann.getRangeEnd() == null) ? 0L : ann.getRangeEnd().getTime())
                    .setLastUpdated(!ann.isUpdated() ? -1L : ann.getLastUpdated().getTime())
                    .setData(String.valueOf(ann.getData()));
        }

        return builder.build();
    }

    public static Annotation fromAnnotationPB(HistoryDataProto.AnnotationPB annotationPB) {
        Annotation.Builder builder = Annotation.newBuilder()
                .path(QualifiedPathUtils.toPathFromHistoricalString(annotationPB.getPath()));
        // A non-blank storage id points the builder at an existing annotation.
        if (StringUtils.isNotBlank(annotationPB.getStorageId())) {
            builder.storageId(annotationPB.getStorageId()); //will mean updating an Annotation and not creating a new one.
            //null storageId just leaves it as null, the default storageId
        }

        if (annotationPB.getDeleted()) {
            // Deleted annotations return here, so fields the writer left out are never read.
            return builder.delete().build();
        }

        builder.type(annotationPB.getType())
                .start(new Date(annotationPB.getRangeStart()))
                .end(annotationPB.getRangeEnd() == 0 ? null : new Date(annotationPB.getRangeEnd()))
                .data(annotationPB.getData().equals("null") ? null : annotationPB.getData()); //String "null" -> null

        // Attempt to set the last updated time if and only if we're updating an existing annotation
        boolean isAnOldAnnotation = StringUtils.isNotEmpty(annotationPB.getStorageId());
        // Example: a message with storage id "a1" and lastUpdated -1 leaves the time unset, 0 uses
        // the current time, and a positive value becomes that epoch-millisecond Date. Without a
        // storage id the time is never set.
        if (isAnOldAnnotation && annotationPB.getLastUpdated() >= 0) {
            //if annotation does not have a lastUpdated, set it to the current time.
            builder.lastUpdated(annotationPB.getLastUpdated() == 0 ? new Date() : new Date(annotationPB.getLastUpdated()));
        }

        return builder.build();
    }

    /**
     * Links each local column kind to its protobuf enum constant. Both directions of column
     * serialization use it, so a new kind needs a constant here as well as branches in both
     * methods.
     */
    private enum ColumnType {
        LITERAL(HistoricalRecordProto.ColumnTypePB.Literal),
        VALUE(HistoricalRecordProto.ColumnTypePB.Value);

        private final HistoricalRecordProto.ColumnTypePB protoColumnType;

        ColumnType(HistoricalRecordProto.ColumnTypePB protoColumnType) {
            this.protoColumnType = protoColumnType;
        }

        public HistoricalRecordProto.ColumnTypePB getProtoColumnType() {
            return protoColumnType;
        }

        /**
         * Searches linearly and returns null when nothing matches, for example for UNRECOGNIZED.
         */
        public static ColumnType fromProtoIdentifier(HistoricalRecordProto.ColumnTypePB typePB) {
            for (ColumnType type : ColumnType.values()) {
                if (type.getProtoColumnType().equals(typePB)) return type;
            }
            return null;
        }
    }
}
