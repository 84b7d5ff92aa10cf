/*
 * Converts a tree of type-definition browse values to and from protobuf messages. Each node's tag
 * path goes through one shared TagPathSerializer, and its type color is copied only when one is
 * set. Children are handled by the same private method depth-first, in list order, so the message
 * mirrors the object tree. Both public entry points just hand off to these recursive helpers.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.TypeDefBrowseValProto.TypeDefBrowseValPB;
import com.garvozo.ignition.common.tags.attribute.TagColorAttribute;
import com.garvozo.ignition.common.tags.browsing.TypeDefBrowseValue;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class TypeDefBrowseValueSerializer implements
    ProtobufSerializable<TypeDefBrowseValue, TypeDefBrowseValPB> {

    private final TagPathSerializer tagPathSerializer;

    public TypeDefBrowseValueSerializer() {
        this.tagPathSerializer = new TagPathSerializer();
    }

    @Override
    public TypeDefBrowseValPB getProtoMsgInstance() {
        return TypeDefBrowseValPB.getDefaultInstance();
    }

    @Override
    public TypeDefBrowseValPB toProtobufMessage(TypeDefBrowseValue browseValue) throws ProtobufSerializationException {
        return serializeBrowseValue(browseValue);
    }

    private TypeDefBrowseValPB serializeBrowseValue(TypeDefBrowseValue browseValue)
        throws ProtobufSerializationException {
        Optional<TagColorAttribute> typeColor = browseValue.getTypeColor();
        TypeDefBrowseValPB.Builder builder = TypeDefBrowseValPB.newBuilder();
        builder.setTagPath(tagPathSerializer.toProtobufMessage(browseValue.getPath()));
        // The color is written only when the optional holds an attribute whose color field is
        // non-null; otherwise the proto field stays unset, and deserializeBrowseValue then leaves
        // the type color unset.
        if (typeColor.isPresent() && typeColor.get().color != null) {
            builder.setTagColorAttribute(typeColor.get().color);
        }

        // A missing children list and an empty one both produce a message with no children, so
        // after a round trip the two cases come out the same.
        Optional<List<TypeDefBrowseValue>> childrenOpt = browseValue.getChildren();
        if(childrenOpt.isPresent()) {
            List<TypeDefBrowseValue> children = childrenOpt.get();
            List<TypeDefBrowseValPB> childrenPbs = new ArrayList<>(children.size());
            for(TypeDefBrowseValue child : children) {
                childrenPbs.add(serializeBrowseValue(child));
            }

            builder.addAllChildren(childrenPbs);
        }

        return builder.build();
    }

    @Override
    public TypeDefBrowseValue fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        // The cast throws ClassCastException if any other message type is passed in.
        TypeDefBrowseValPB pb = (TypeDefBrowseValPB)theMessage;
        return deserializeBrowseValue(pb);
    }

    private TypeDefBrowseValue deserializeBrowseValue(TypeDefBrowseValPB pb) throws ProtobufDeserializationException {
        TagPath tagPath = tagPathSerializer.fromProtobufMessage(pb.getTagPath());
        TypeDefBrowseValue browseValue = new TypeDefBrowseValue(tagPath);
        // hasTagColorAttribute reports field presence, so an unset color is told apart from a
        // default value.
        if (pb.hasTagColorAttribute()) browseValue.setTypeColor(new TagColorAttribute(pb.getTagColorAttribute()));

        List<TypeDefBrowseValPB> children = pb.getChildrenList();
        for(TypeDefBrowseValPB childPb : children) {
            browseValue.addChild(deserializeBrowseValue(childPb));
        }

        return browseValue;
    }
}
