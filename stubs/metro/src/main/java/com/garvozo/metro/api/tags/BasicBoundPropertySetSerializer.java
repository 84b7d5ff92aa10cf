// Stands in for com.garvozo.metro.api.tags.BasicBoundPropertySetSerializer of the gateway network library.
package com.garvozo.metro.api.tags;

import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.BasicBoundPropertySetProto.BasicBoundPropertySetPB;
import com.garvozo.ignition.common.protocolbuffers.PropertyValueProto.PropertyValuePB;
import com.garvozo.metro.api.ProtobufSerializable;
import com.google.protobuf.Message;

/**
 * A property set whose values may be bindings: every value, a binding as a BoundValue, in set
 * order.
 */
public class BasicBoundPropertySetSerializer implements ProtobufSerializable<BasicBoundPropertySet, BasicBoundPropertySetPB> {
    @Override
    public BasicBoundPropertySetPB getProtoMsgInstance() {
        return BasicBoundPropertySetPB.getDefaultInstance();
    }

    @Override
    public BasicBoundPropertySetPB toProtobufMessage(BasicBoundPropertySet set) throws ProtobufSerializationException {
        BasicBoundPropertySetPB.Builder b = BasicBoundPropertySetPB.newBuilder();
        for (PropertyValue pv : set.getValues()) {
            b.addItems(PropertyValues.toPb(pv.getProperty(), pv.getValue()));
        }
        return b.build();
    }

    @Override
    public BasicBoundPropertySet fromProtobufMessage(Message message) throws ProtobufDeserializationException {
        BasicBoundPropertySet set = new BasicBoundPropertySet();
        for (PropertyValuePB item : ((BasicBoundPropertySetPB) message).getItemsList()) {
            set.set(PropertyValues.fromPb(item));
        }
        return set;
    }
}
