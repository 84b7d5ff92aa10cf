/*
 * Converts a TagGroupConfiguration to and from TagGroupConfigPB: the group name, an is-new flag,
 * and its property set. The property set is handled by BasicPropertySetSerializer, so only
 * configurations backed by a BasicPropertySet can be sent.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.BasicPropertySetProto.BasicPropertySetPB;
import com.garvozo.ignition.common.protocolbuffers.TagGroupConfigProto.TagGroupConfigPB;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.gateway.gan.protoserializers.BasicPropertySetSerializer;
import com.garvozo.metro.api.ProtobufSerializable;

public class TagGroupConfigSerializer
        implements ProtobufSerializable<TagGroupConfiguration, TagGroupConfigPB> {

    /**
     * A single property-set serializer is shared by both directions of conversion.
     */
    private final BasicPropertySetSerializer propSetSerializer = new BasicPropertySetSerializer();

    @Override
    public TagGroupConfigPB getProtoMsgInstance() {
        return TagGroupConfigPB.getDefaultInstance();
    }

    @Override
    public TagGroupConfigPB toProtobufMessage(TagGroupConfiguration tagGroup)
            throws ProtobufSerializationException {
        // The config is declared more generally than BasicPropertySet, so its runtime type is
        // checked before the delegate can accept it; any other implementation throws with its
        // class name.
        if (tagGroup.getConfig() instanceof BasicPropertySet ps) {
            BasicPropertySetPB propSetPb = propSetSerializer.toProtobufMessage(ps);
            return TagGroupConfigPB.newBuilder()
                    .setName(tagGroup.getOriginalName())
                    .setIsNew(tagGroup.isNew())
                    .setConfig(propSetPb)
                    .build();
        } else {
            throw new ProtobufSerializationException(
                    String.format(
                            "TagGroupConfiguration PropertySet is not a BasicPropertySet, it is a '%s'. It cannot be serialized",
                            tagGroup.getConfig().getClass().getName()));
        }
    }

    @Override
    public TagGroupConfiguration fromProtobufMessage(Message theMessage)
            throws ProtobufDeserializationException {
        TagGroupConfigPB pb = (TagGroupConfigPB) theMessage;

        // The decoded config is always a BasicPropertySet, whatever implementation the sender held
        // before it was serialized.
        BasicPropertySet config = propSetSerializer.fromProtobufMessage(pb.getConfig());

        return new TagGroupConfiguration(pb.getName(), config, pb.getIsNew());
    }
}
