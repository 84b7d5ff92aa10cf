/*
 * Converts a ComparableResourceId to and from a protobuf message holding only the wrapped resource
 * ID, with the ResourceIdSerializer doing the encoding in both directions.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.redundancy;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.gateway.gan.protoserializers.resource.ResourceIdSerializer;
import com.garvozo.ignition.gateway.protocolbuffers.ComparableResourceIdProto;
import com.garvozo.ignition.gateway.redundancy.state.sync.providers.ComparableResourceId;
import com.garvozo.metro.api.ProtobufSerializable;

public class ComparableResourceIdSerializer
        implements ProtobufSerializable<ComparableResourceId, ComparableResourceIdProto.ComparableResourceIdPB> {

    /**
     * Built here rather than injected, so the resource ID format is fixed to the one
     * ResourceIdSerializer uses.
     */
    private final ResourceIdSerializer resourceIdSerializer = new ResourceIdSerializer();

    @Override
    public ComparableResourceIdProto.ComparableResourceIdPB getProtoMsgInstance() {
        return ComparableResourceIdProto.ComparableResourceIdPB.getDefaultInstance();
    }

    @Override
    public ComparableResourceIdProto.ComparableResourceIdPB toProtobufMessage(ComparableResourceId id) throws ProtobufSerializationException {
        // Nests the resource ID's own protobuf message as a field, so its layout is set by
        // ResourceIdSerializer.
        return ComparableResourceIdProto.ComparableResourceIdPB.newBuilder()
                .setResourceId(resourceIdSerializer.toProtobufMessage(id.getResourceId()))
                .build();
    }

    @Override
    public ComparableResourceId fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        var pb = (ComparableResourceIdProto.ComparableResourceIdPB)theMessage;
        // The decoded resource ID is wrapped in a new ComparableResourceId, and a message of
        // another type fails on the cast with a ClassCastException.
        return new ComparableResourceId(resourceIdSerializer.fromProtobufMessage(pb.getResourceId()));
    }
}
