/*
 * Converts a LocalizedString to and from its protocol buffer message for the tag RPC layer. parse
 * reads raw bytes into the message, encode copies the key, default value and parameters into a
 * builder, and decode rebuilds a new object from that message. Parameters can be any object, so
 * each one goes through the context's generic value encoding in both directions, index by index,
 * which keeps their order.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.protocolbuffers.tags.LocalizedStringProto;
import com.garvozo.ignition.common.tags.rpc.TagProto;

public class LocalizedStringProtoAdapter
    implements TagProto.Adapter<LocalizedStringProto.LocalizedStringPB, LocalizedString> {

  @Override
  public LocalizedStringProto.LocalizedStringPB parse(ByteString serialized) throws Exception {
    return LocalizedStringProto.LocalizedStringPB.parseFrom(serialized);
  }

  @Override
  public LocalizedStringProto.LocalizedStringPB encode(LocalizedString value, TagProto.EncodeContext context)
      throws Exception {
    LocalizedStringProto.LocalizedStringPB.Builder pb =
        LocalizedStringProto.LocalizedStringPB.newBuilder();
    // A null key or default value is left unset, so decode's presence checks see the field as
    // absent and leave that field of the new object untouched.
    if (value.getKey() != null) {
      pb.setKey(value.getKey());
    }
    if (value.getDefaultVal() != null) {
      pb.setDefaultValue(value.getDefaultVal());
    }
    if (value.getParams() != null) {
      for (Object param : value.getParams()) {
        pb.addParam(context.encodeValue(param));
      }
    }
    return pb.build();
  }

  @Override
  public LocalizedString decode(LocalizedStringProto.LocalizedStringPB message, TagProto.DecodeContext context)
      throws Exception {
    LocalizedString localizedString = new LocalizedString();
    if (message.hasKey()) {
      localizedString.setKey(message.getKey());
    }
    if (message.hasDefaultValue()) {
      localizedString.setDefaultVal(message.getDefaultValue());
    }
    // decode always sets a params array: an object encoded with null params writes no entries, so
    // it comes back with a zero-length array rather than null.
    Object[] params = new Object[message.getParamCount()];
    if (message.getParamCount() > 0) {
      for (int i = 0; i < params.length; i++) {
        params[i] = context.decodeValue(message.getParam(i));
      }
    }
    localizedString.setParams(params);

    return localizedString;
  }

}
