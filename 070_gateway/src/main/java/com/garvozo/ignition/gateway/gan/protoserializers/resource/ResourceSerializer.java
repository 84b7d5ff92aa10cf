/*
 * Converts a Resource to and from a ResourcePB message, which carries either an immutable-resource
 * payload or an effective-resource payload. Serialization chooses the payload from the resource's
 * runtime type and hands it to one of two nested serializers, which are created once per instance.
 * Any other Resource type is first copied into an immutable form. Deserialization checks which
 * payload is present and uses the matching serializer, so a copied resource comes back through the
 * immutable path rather than as its original type.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.resource;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.ResourceProto;
import com.garvozo.ignition.common.resourcecollection.EffectiveResource;
import com.garvozo.ignition.common.resourcecollection.ImmutableResource;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;

public class ResourceSerializer implements ProtobufSerializable<Resource, ResourceProto.ResourcePB> {

    private final ImmutableResourceSerializer immutableSerializer;
    private final EffectiveResourceSerializer effectiveSerializer;

    public ResourceSerializer() {
        immutableSerializer = new ImmutableResourceSerializer();
        effectiveSerializer = new EffectiveResourceSerializer();
    }

    @Override
    public ResourceProto.ResourcePB getProtoMsgInstance() {
        // The default instance has neither payload set, so passing it straight to
        // fromProtobufMessage would throw.
        return ResourceProto.ResourcePB.getDefaultInstance();
    }

    @Override
    public ResourceProto.ResourcePB toProtobufMessage(Resource theObject) throws ProtobufSerializationException {
        var builder = ResourceProto.ResourcePB.newBuilder();
        if (theObject instanceof ImmutableResource ir) {
            builder.setImmutableResource(immutableSerializer.toProtobufMessage(ir));
        } else if (theObject instanceof EffectiveResource er) {
            builder.setEffectiveResource(effectiveSerializer.toProtobufMessage(er));
        } else {
            // other resources are sent as an immutable copy
            var converted = (ImmutableResource) Resource.newBuilder().copyFrom(theObject).build();
            builder.setImmutableResource(immutableSerializer.toProtobufMessage(converted));
        }
        return builder.build();
    }

    @Override
    public Resource fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        // A message of any other type fails this cast with a ClassCastException rather than a
        // ProtobufDeserializationException.
        var pb = (ResourceProto.ResourcePB) theMessage;

        // With no payload set, control falls through to the exception, and the JSON form of the
        // message is put in its text to show what arrived.
        if (pb.hasImmutableResource()) {
            return immutableSerializer.fromProtobufMessage(pb.getImmutableResource());
        } else if (pb.hasEffectiveResource()) {
            return effectiveSerializer.fromProtobufMessage(pb.getEffectiveResource());
        } else {
            throw new ProtobufDeserializationException("No deserializer found for resource message '%s'".formatted(ProtobufUtil.protobufMsgToJson(theMessage)));
        }
    }
}
