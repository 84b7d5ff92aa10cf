/*
 * Converts single values from a fixed set of tag and history enum types to and from one
 * SqlTagEnumsPB message, storing each type in its own numeric field. Serialization tests the
 * object against each supported type in turn and writes either the constant's ordinal or its
 * getIntValue code. Deserialization finds the first field that is present and rebuilds the
 * constant, either by indexing values() or by calling that type's own lookup method. A type that
 * is written by ordinal can only be read back correctly while its constants keep their declaration
 * order on both ends.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.SqlTagEnumsProto.SqlTagEnumsPB;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.AlertAckMode;
import com.garvozo.ignition.common.sqltags.model.types.ClampMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DeadbandMode;
import com.garvozo.ignition.common.sqltags.model.types.OpcDataMode;
import com.garvozo.ignition.common.sqltags.model.types.SQLQueryType;
import com.garvozo.ignition.common.sqltags.model.types.ScaleMode;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassComparison;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.metro.api.ProtobufSerializable;

/**
 * Typed on Object because one instance handles many unrelated enum classes; callers get back a
 * plain Object and must cast it themselves.
 */
public class SqlTagEnumsSerializer implements ProtobufSerializable<Object, SqlTagEnumsPB> {

    @Override
    public SqlTagEnumsPB getProtoMsgInstance() {
        return SqlTagEnumsPB.getDefaultInstance();
    }

    @SuppressWarnings("DuplicatedCode")
    @Override
    public SqlTagEnumsPB toProtobufMessage(Object theObj) throws ProtobufSerializationException {
        // Without this check, null would fail every instanceof test and reach the else branch,
        // where theObj.getClass() would throw NullPointerException instead of the declared
        // exception.
        if (theObj == null) {
            throw new ProtobufSerializationException(
                    "SqlTagEnumsSerializer cannot serialize a null enum object");
        }

        SqlTagEnumsPB.Builder builder = SqlTagEnumsPB.newBuilder();

        // Each branch sets exactly one field, so the message records the value and also which enum
        // it came from. Ordinal branches depend on declaration order: for example, the third
        // DeadbandMode constant is written as 2.
        if (theObj instanceof DeadbandMode deadbandMode) {
            builder.setDeadbandModeValue(deadbandMode.ordinal());
        } else if (theObj instanceof TimestampSource ts) {
            builder.setTimestampSourceValue(ts.ordinal());
        } else if (theObj instanceof AlertAckMode ackMode) {
            builder.setAlertAckModeValue(ackMode.ordinal());
        } else if (theObj instanceof DataType dt) {
            // DataType is written by its own int code rather than its ordinal, so the wire value
            // stays the same if its constants are reordered; fromIntValue in fromProtobufMessage
            // reverses it.
            builder.setDataTypeValue(dt.getIntValue());
        } else if (theObj instanceof ScaleMode sm) {
            builder.setScaleModeValue(sm.getIntValue());
        } else if (theObj instanceof InterpolationMode im) {
            builder.setInterpolationModeValue(im.getIntValue());
        } else if (theObj instanceof ReturnFormat rf) {
            builder.setReturnFormatValue(rf.ordinal());
        } else if (theObj instanceof ClampMode cm) {
            builder.setClampModeValue(cm.getIntValue());
        } else if (theObj instanceof SQLQueryType qt) {
            builder.setSqlQueryTypeValue(qt.getIntValue());
        } else if (theObj instanceof OpcDataMode om) {
            builder.setOpcDataModeValue(om.ordinal());
        } else if (theObj instanceof ScanClassComparison sc) {
            builder.setScanClassComparisonValue(sc.ordinal());
        } else if (theObj instanceof AccessRightsType accessRightsType) {
            builder.setAccessRightsTypeValue(accessRightsType.getIntValue());
        } else {
            throw new ProtobufSerializationException(
                    "SqlTagEnumsSerializer does not support enum class '%s'".formatted(theObj.getClass()));
        }
        return builder.build();
    }

    @Override
    public Object fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        // The cast assumes the framework passes the same message type that getProtoMsgInstance
        // returns; any other Message type throws ClassCastException.
        SqlTagEnumsPB pb = (SqlTagEnumsPB) theMessage;

        Object obj = null;

        // Fields are checked in a fixed order and the first one present wins, so a message with
        // several fields set decodes to the earliest type in this chain.
        if (pb.hasDeadbandMode()) {
            // Reverses the ordinal encoding: a stored 2 selects values()[2], the third declared
            // constant. A number at or past the constant count throws
            // ArrayIndexOutOfBoundsException.
            obj = DeadbandMode.values()[pb.getDeadbandModeValue()];
        } else if (pb.hasTimestampSource()) {
            obj = TimestampSource.values()[pb.getTimestampSourceValue()];
        } else if (pb.hasAlertAckMode()) {
            obj = AlertAckMode.values()[pb.getAlertAckModeValue()];
        } else if (pb.hasDataType()) {
            obj = DataType.fromIntValue(pb.getDataTypeValue());
        } else if (pb.hasScaleMode()) {
            // ScaleMode, InterpolationMode and AccessRightsType resolve their stored int codes
            // through their own lookup methods instead of by array index.
            obj = ScaleMode.getTypeForValue(pb.getScaleModeValue());
        } else if (pb.hasInterpolationMode()) {
            obj = InterpolationMode.getTypeForValue(pb.getInterpolationModeValue());
        } else if (pb.hasReturnFormat()) {
            obj = ReturnFormat.values()[pb.getReturnFormatValue()];
        } else if (pb.hasClampMode()) {
            obj = ClampMode.values()[pb.getClampModeValue()];
        } else if (pb.hasSqlQueryType()) {
            obj = SQLQueryType.values()[pb.getSqlQueryTypeValue()];
        } else if (pb.hasOpcDataMode()) {
            obj = OpcDataMode.values()[pb.getOpcDataModeValue()];
        } else if (pb.hasScanClassComparison()) {
            obj = ScanClassComparison.values()[pb.getScanClassComparisonValue()];
        } else if (pb.hasAccessRightsType()) {
            obj = AccessRightsType.getTypeForValue(pb.getAccessRightsTypeValue());
        } else {
            // Reached when no enum field is present, for example in the default instance; the
            // message text contains the whole protobuf for diagnosis.
            throw new ProtobufDeserializationException(
                    "No enum class found for '%s'".formatted(pb));
        }
        return obj;
    }
}
