/*
 * Serializes a layered property set into nested protobuf messages: a local BasicBoundPropertySet
 * plus an optional parent. The parent chain is handled by recursion, with each parent becoming
 * another BoundExtendedPropertySetPB, and on reading hasParent decides whether to recurse. A plain
 * BasicBoundPropertySet parent is wrapped as an extended set with no parent, so the message format
 * nests only extended sets.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundExtendedPropertySet;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.BasicBoundPropertySetProto.BasicBoundPropertySetPB;
import com.garvozo.ignition.common.protocolbuffers.BoundExtendedPropertySetProto.BoundExtendedPropertySetPB;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.tags.BasicBoundPropertySetSerializer;

public class BoundExtendedPropertySetSerializer
    implements ProtobufSerializable<BoundExtendedPropertySet, BoundExtendedPropertySetPB> {

    private final BasicBoundPropertySetSerializer propSerializer = new BasicBoundPropertySetSerializer();

    @Override
    public BoundExtendedPropertySetPB getProtoMsgInstance() {
        return BoundExtendedPropertySetPB.getDefaultInstance();
    }

    @Override
    public BoundExtendedPropertySetPB toProtobufMessage(BoundExtendedPropertySet propertySet) throws ProtobufSerializationException {

        // The local set must be a BasicBoundPropertySet, and any other class aborts with an
        // exception that names it, so localPb is non-null after this block.
        BasicBoundPropertySetPB localPb = null;
        if (propertySet.getLocal() instanceof BasicBoundPropertySet local) {
            localPb = propSerializer.toProtobufMessage(local);
        } else {
            throw new ProtobufSerializationException("Cannot serialize local property set class '%s'"
                .formatted(propertySet.getLocal().getClass().getName()));
        }

        // may be null
        BoundExtendedPropertySetPB parentPb = null;
        // With no parent, parentPb stays null and the parent field is left unset, which
        // fromProtobufMessage detects through hasParent.
        if (propertySet.getParent() != null) {
            if (propertySet.getParent() instanceof BoundExtendedPropertySet parent) {
                // The recursion follows the chain: local L1 with parent (L2 with parent L3)
                // produces three nested messages.
                parentPb = toProtobufMessage(parent);
            }
            else if (propertySet.getParent() instanceof BasicBoundPropertySet parent) {
                // Wrapping with a null parent makes the recursive call stop after this level.
                parentPb = toProtobufMessage(new BoundExtendedPropertySet(parent, null));
            }
            else {
                throw new ProtobufSerializationException("Cannot serialize parent property set class '%s'"
                        .formatted(propertySet.getParent().getClass().getName()));
            }
        }

        BoundExtendedPropertySetPB.Builder builder = BoundExtendedPropertySetPB.newBuilder()
            .setLocal(localPb);
        if (parentPb != null) {
            builder.setParent(parentPb);
        }
        return builder.build();
    }

    @Override
    public BoundExtendedPropertySet fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        BoundExtendedPropertySetPB pb = (BoundExtendedPropertySetPB) theMessage;
        BasicBoundPropertySet local = propSerializer.fromProtobufMessage(pb.getLocal());
        BoundExtendedPropertySet parent = null;
        // The hasParent check is needed because getParent returns the default instance for an
        // unset field, not null. Without the check, every set would gain a parent decoded from an
        // empty message.
        if (pb.hasParent()) {
            parent = fromProtobufMessage(pb.getParent());
        }
        return new BoundExtendedPropertySet(local, parent);
    }

}
