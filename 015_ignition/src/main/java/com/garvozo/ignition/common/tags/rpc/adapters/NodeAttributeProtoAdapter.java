/*
 * Converts NodeAttribute objects to and from a protocol buffer message that holds one of three
 * kinds: a basic attribute with an id, a tag color, or an extended inheritance attribute. encode
 * picks the kind from the value's runtime class and decode picks the class from which field of the
 * message is set, so both methods must handle the same set of kinds.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto;
import com.garvozo.ignition.common.tags.attribute.ExtendedInheritanceAttribute;
import com.garvozo.ignition.common.tags.attribute.TagColorAttribute;
import com.garvozo.ignition.common.tags.browsing.NodeAttribute;
import com.garvozo.ignition.common.tags.rpc.TagProto;

public class NodeAttributeProtoAdapter
    implements TagProto.Adapter<NodeAttributeProto.NodeAttributePB, NodeAttribute>{

  @Override
  public NodeAttributeProto.NodeAttributePB parse(ByteString serialized) throws Exception {
    return NodeAttributeProto.NodeAttributePB.parseFrom(serialized);
  }

  @Override
  public NodeAttributeProto.NodeAttributePB encode(NodeAttribute value, TagProto.EncodeContext context)
      throws Exception {
    NodeAttributeProto.NodeAttributePB.Builder builder =
        NodeAttributeProto.NodeAttributePB.newBuilder();
    // Subclasses are tested before the fallback. Any other NodeAttribute, including a subclass not
    // named here, is written as a basic attribute carrying only its id and decodes back as a plain
    // NodeAttribute.
    if (value instanceof TagColorAttribute) {
      TagColorAttribute colorAttribute = (TagColorAttribute) value;
      builder.setTagColor(
          NodeAttributeProto.TagColorAttributePB.newBuilder()
              .setColor(colorAttribute.color.intValue()));
    } else if (value instanceof ExtendedInheritanceAttribute) {
      ExtendedInheritanceAttribute inheritanceAttribute = (ExtendedInheritanceAttribute) value;
      builder.setExtendedInheritance(
          NodeAttributeProto.ExtendedInheritanceAttributePB.newBuilder()
              .setParents(inheritanceAttribute.parents));
    } else {
      builder.setBasicAttribute(
          NodeAttributeProto.BasicNodeAttributePB.newBuilder().setId(value.getId()));
    }
    return builder.build();
  }

  @Override
  public NodeAttribute decode(NodeAttributeProto.NodeAttributePB message, TagProto.DecodeContext context)
      throws Exception {

    if (message.hasBasicAttribute()) {
      return new NodeAttribute(message.getBasicAttribute().getId());
    } else if (message.hasTagColor()) {
      return new TagColorAttribute(message.getTagColor().getColor());
    } else if (message.hasExtendedInheritance()) {
      return new ExtendedInheritanceAttribute(message.getExtendedInheritance().getParents());
    } else {
      throw new IllegalArgumentException("Unable to parse NodeAttributePB, missing attribute type");
    }

  }

}
