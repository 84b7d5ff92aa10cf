// Stands in for com.garvozo.metro.api.tags.BoundPropertySetDiffSerializer of the gateway network library.
package com.garvozo.metro.api.tags;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BoundPropertySetDiff;
import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB;
import com.garvozo.ignition.common.protocolbuffers.PropertyValueProto.PropertyValuePB;
import com.garvozo.metro.api.ProtobufSerializable;
import com.google.protobuf.Message;

/**
 * Changes to a bound property set: the values set (bindings as BoundValues) and the names of the
 * properties removed.
 */
public class BoundPropertySetDiffSerializer implements ProtobufSerializable<BoundPropertySetDiff, BoundPropertySetDiffProtoPB> {
    @Override
    public BoundPropertySetDiffProtoPB getProtoMsgInstance() {
        return BoundPropertySetDiffProtoPB.getDefaultInstance();
    }

    @Override
    public BoundPropertySetDiffProtoPB toProtobufMessage(BoundPropertySetDiff diff) throws ProtobufSerializationException {
        BoundPropertySetDiffProtoPB.Builder b = BoundPropertySetDiffProtoPB.newBuilder();
        for (PropertyValue pv : diff.getValues()) {
            b.addItems(PropertyValues.toPb(pv.getProperty(), pv.getValue()));
        }
        for (Property<?> removed : diff.getRemoved()) {
            b.addRemoved(removed.getName());
        }
        return b.build();
    }

    @Override
    public BoundPropertySetDiff fromProtobufMessage(Message message) throws ProtobufDeserializationException {
        BoundPropertySetDiffProtoPB pb = (BoundPropertySetDiffProtoPB) message;
        BoundPropertySetDiff diff = new BoundPropertySetDiff();
        for (PropertyValuePB item : pb.getItemsList()) {
            PropertyValue pv = PropertyValues.fromPb(item);
            if (pv.getValue() instanceof BoundValue bound) {
                diff.setBoundValue(pv.getProperty(), bound);
            } else {
                diff.set(pv);
            }
        }
        for (String name : pb.getRemovedList()) {
            diff.remove(new BasicProperty<>(name, Object.class));
        }
        return diff;
    }
}
