/*
 * Converts an EffectiveResource to and from its protobuf form. The message carries the collection
 * name, the list of defining collection names and the delegate resource. The delegate is always
 * sent as an ImmutableResource message, produced by the shared ImmutableResourceSerializer.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.resource;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB;
import com.garvozo.ignition.common.resourcecollection.EffectiveResource;
import com.garvozo.ignition.common.resourcecollection.ImmutableResource;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.List;

public class EffectiveResourceSerializer implements ProtobufSerializable<EffectiveResource, EffectiveResourcePB> {

    /**
     * Used in both directions, so this serializer alone encodes and decodes the delegate's own
     * fields.
     */
    private final ImmutableResourceSerializer resourceSerializer = new ImmutableResourceSerializer();

    @Override
    public EffectiveResourcePB getProtoMsgInstance() {
        return EffectiveResourcePB.getDefaultInstance();
    }

    @Override
    public EffectiveResourcePB toProtobufMessage(EffectiveResource theObject) throws ProtobufSerializationException {
        EffectiveResourcePB.Builder builder = EffectiveResourcePB.newBuilder();
        builder.setCollectionName(theObject.getCollectionName());
        builder.addAllDefiningCollectionNames(theObject.getDefiningCollectionNames());
        Resource delegate = theObject.getDelegateResource();
        // A delegate of any other Resource type is first copied through a builder and cast, so the
        // wire form always holds an immutable copy. The cast throws ClassCastException if build()
        // returns some other type.
        if (delegate instanceof ImmutableResource ir) {
            builder.setImmutableResource(resourceSerializer.toProtobufMessage(ir));
        } else {
            builder.setImmutableResource(
                resourceSerializer.toProtobufMessage((ImmutableResource) Resource.newBuilder().copyFrom(delegate).build())
            );
        }
        return builder.build();
    }

    @Override
    public EffectiveResource fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        EffectiveResourcePB pb = (EffectiveResourcePB) theMessage;
        List<String> definingCollectionNames = pb.getDefiningCollectionNamesList();
        ImmutableResource immutableResource = resourceSerializer.fromProtobufMessage(pb.getImmutableResource());
        // The rebuilt delegate is always an ImmutableResource, whatever concrete type was
        // serialized.
        return new EffectiveResource(pb.getCollectionName(), immutableResource, definingCollectionNames);
    }
}
