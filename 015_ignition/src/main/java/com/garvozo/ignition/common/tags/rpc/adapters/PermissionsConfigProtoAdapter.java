/*
 * Carries a PermissionsConfig across the tag RPC layer as one JSON string inside its protocol
 * buffer message, not as structured protobuf fields. encode turns the config's JSON tree into text
 * and decode parses that text back, so both ends depend only on the config's JSON form.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.protocolbuffers.PermissionsConfigProto;
import com.garvozo.ignition.common.tags.rpc.TagProto;

public class PermissionsConfigProtoAdapter
    implements TagProto.Adapter<PermissionsConfigProto.PermissionsConfigPB, PermissionsConfig> {

  @Override
  public PermissionsConfigProto.PermissionsConfigPB parse(ByteString serialized) throws Exception {
    return PermissionsConfigProto.PermissionsConfigPB.parseFrom(serialized);
  }

  @Override
  public PermissionsConfigProto.PermissionsConfigPB encode(PermissionsConfig value, TagProto.EncodeContext context)
      throws Exception {
    // value must be non-null, because toJsonTree is called on it without a check.
    return PermissionsConfigProto.PermissionsConfigPB.newBuilder().setAsJson(value.toJsonTree().toString()).build();
  }

  @Override
  public PermissionsConfig decode(PermissionsConfigProto.PermissionsConfigPB message, TagProto.DecodeContext context)
      throws Exception {
    return PermissionsConfig.fromJsonTree(JsonParser.parseString(message.getAsJson()));
  }
}
