/*
 * Converts a tag node description to and from its protocol buffer message, one field at a time.
 * encode skips null fields, so decode can rely on the message's presence checks and leave those
 * fields unset on the builder. The object type and the children flag are always written. Nested
 * objects (attributes, qualified value, path, extended info) and enums are handed to the context,
 * and its untyped results are cast to the expected message or model type, so a mismatch fails with
 * a ClassCastException.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.protocolbuffers.TagEnumsProto;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto;
import com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto;
import com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto;
import com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto;
import com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.browsing.NodeAttribute;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.rpc.TagProto;

public class NodeDescriptionProtoAdapter
    implements TagProto.Adapter<TagNodeDescriptionProto.NodeDescriptionPB, NodeDescription> {

  @Override
  public TagNodeDescriptionProto.NodeDescriptionPB parse(ByteString serialized) throws Exception {
    return TagNodeDescriptionProto.NodeDescriptionPB.parseFrom(serialized);
  }

  @Override
  public TagNodeDescriptionProto.NodeDescriptionPB encode(NodeDescription value, TagProto.EncodeContext context)
      throws Exception {
    TagNodeDescriptionProto.NodeDescriptionPB.Builder pb = TagNodeDescriptionProto.NodeDescriptionPB.newBuilder();

    if (value.getName() != null) {
      pb.setName(value.getName());
    }

    // A null object type is replaced with Unknown, so the enum field is populated on every encode.
    TagObjectType objectType = value.getObjectType() != null ? value.getObjectType() : TagObjectType.Unknown;
    pb.setTagObjectType((TagEnumsProto.TagObjectTypePB) context.encodeEnum(objectType));

    if (value.getSubTypeId() != null) {
      pb.setSubTypeId(value.getSubTypeId());
    }

    if (value.getAttributes() != null) {
      for (NodeAttribute attribute : value.getAttributes()) {
        pb.addAttributes((NodeAttributeProto.NodeAttributePB) context.encode(attribute));
      }
    }

    // The children flag is written and read without a presence check, unlike most other fields.
    pb.setHasChildren(value.hasChildren());

    if (value.getDataType() != null) {
      // The data type travels as its integer code and decode maps it back with
      // DataType.fromIntValue, so the codes must mean the same thing on both ends.
      pb.setDataType(value.getDataType().getIntValue());
    }

    // Only a non-null qualified value is written; decode sets a value only when the field is
    // present.
    QualifiedValue qv = value.getNullableValue();
    if (qv != null) {
      pb.setQualifiedValue((TagQualifiedValueProto.QualifiedValuePB) context.encode(qv));
    }

    if (value.getDisplayFormat() != null) {
      pb.setDisplayFormat(value.getDisplayFormat());
    }

    if (value.getTooltip() != null) {
      pb.setTooltip(value.getTooltip());
    }

    if (value.getFullPath() != null) {
      pb.setFullPath((TagPathProto.TagPathPB) context.encode(value.getFullPath()));
    }

    if (value.getExtendedInfo() != null) {
      pb.setExtendedInfo((PropertySetProto.PropertySetPB) context.encode(value.getExtendedInfo()));
    }

    return pb.build();
  }

  @Override
  public NodeDescription decode(TagNodeDescriptionProto.NodeDescriptionPB message, TagProto.DecodeContext context)
      throws Exception {
    NodeDescription.NodeDescriptionBuilder builder = NodeDescription.newBuilder();

    // The name is read without a presence check, unlike in encode, so a description encoded with a
    // null name comes back with the message getter's default for an unset string.
    builder.name(message.getName());
    builder.objectType((TagObjectType) context.decodeEnum(message.getTagObjectType()));

    if (message.hasSubTypeId()) {
      builder.subTypeId(message.getSubTypeId());
    }

    // Attributes reach the builder only when at least one was encoded, so a null list and an empty
    // list both leave the builder's attribute default in place. Their order is kept index by
    // index.
    if (message.getAttributesCount() > 0) {
      NodeAttribute[] attributes = new NodeAttribute[message.getAttributesCount()];
      for (int i = 0; i < message.getAttributesCount(); i++) {
        attributes[i] = (NodeAttribute) context.decode(message.getAttributes(i));
      }
      builder.attributes(attributes);
    }

    builder.hasChildren(message.getHasChildren());

    if (message.hasDataType()) {
      builder.dataType(DataType.fromIntValue(message.getDataType()));
    }

    if (message.hasQualifiedValue()) {
      builder.value((QualifiedValue) context.decode(message.getQualifiedValue()));
    }

    if (message.hasDisplayFormat()) {
      builder.displayFormat(message.getDisplayFormat());
    }

    if (message.hasTooltip()) {
      builder.tooltip(message.getTooltip());
    }

    if (message.hasFullPath()) {
      builder.fullPath((TagPath) context.decode(message.getFullPath()));
    }

    if (message.hasExtendedInfo()) {
      builder.extendedInfo((PropertySet) context.decode(message.getExtendedInfo()));
    }

    return builder.build();
  }
}
