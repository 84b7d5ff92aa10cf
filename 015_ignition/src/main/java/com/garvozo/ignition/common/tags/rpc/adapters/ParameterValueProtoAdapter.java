/*
 * Converts a ParameterValue, a data type class paired with an optional value, to and from its
 * protocol buffer message. The data type class is always written as an enum through the context,
 * but the value is written only when it is non-null, so decode yields a null value when the field
 * is absent.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.protocolbuffers.DataTypeClassProto;
import com.garvozo.ignition.common.protocolbuffers.tags.TagParameterValueProto;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.tags.config.properties.ParameterValue;
import com.garvozo.ignition.common.tags.rpc.TagProto;

public class ParameterValueProtoAdapter
    implements TagProto.Adapter<TagParameterValueProto.TagParameterValuePB, ParameterValue> {

  @Override
  public TagParameterValueProto.TagParameterValuePB parse(ByteString serialized) throws Exception {
    return TagParameterValueProto.TagParameterValuePB.parseFrom(serialized);
  }

  @Override
  public TagParameterValueProto.TagParameterValuePB encode(ParameterValue pv, TagProto.EncodeContext context)
      throws Exception {
    TagParameterValueProto.TagParameterValuePB.Builder pb = TagParameterValueProto.TagParameterValuePB.newBuilder();
    pb.setDataTypeClass((DataTypeClassProto.DataTypeClass) context.encodeEnum(pv.getDatatype()));

    Object value = pv.getValue();
    if (value != null) {
      // Any failure in value encoding other than ProtoSerializationException is wrapped in one, so
      // callers see a single exception type. An existing ProtoSerializationException is rethrown
      // unchanged so it is not wrapped twice.
      try {
        pb.setValue(context.encodeValue(value));
      } catch (ProtoSerializationException ex) {
        throw ex;
      } catch (Exception e) {
        throw new ProtoSerializationException("Unable to serialize ParameterValue", e);
      }
    }

    return pb.build();
  }

  @Override
  public ParameterValue decode(
      TagParameterValueProto.TagParameterValuePB message, TagProto.DecodeContext context) throws Exception {
    // The enum is decoded before the value, outside the try block, so an enum decoding error
    // propagates unwrapped, unlike value errors below.
    DataTypeClass dt = (DataTypeClass) context.decodeEnum(message.getDataTypeClass());
    Object value = null;
    if (message.hasValue()) {
      try {
        value = context.decodeValue(message.getValue());
      } catch (ProtoSerializationException ex) {
        throw ex;
      } catch (Exception ex) {
        throw new ProtoSerializationException("Unable to parse ParameterValue", ex);
      }
    }
    return new ParameterValue(dt, value);
  }
}
