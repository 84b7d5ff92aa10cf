/*
 * Converts a PropertySet to and from a single PropertySetPB wrapper by handing each supported
 * concrete type to its own delegate serializer, which fills one field of the wrapper. Encoding
 * picks the delegate with an instanceof chain. Decoding picks it by which wrapper field is
 * present. Both directions must therefore list the same four types for a value to round-trip.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.BoundExtendedPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySetDiff;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.PropertySetProto;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.BoundExtendedPropertySetSerializer;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.tags.BasicBoundPropertySetSerializer;
import com.garvozo.metro.api.tags.BoundPropertySetDiffSerializer;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;

/**
 * Serializes the supported PropertySet implementations into a single PropertySetPB message,
 * using the message field that matches the concrete type, and restores them from it.
 */
public class PropertySetSerializer implements ProtobufSerializable<PropertySet, PropertySetProto.PropertySetPB> {
    /**
     * One delegate per supported concrete type, each paired with one wrapper field in both
     * conversion methods and created once per serializer instance.
     */
    private final BasicPropertySetSerializer basicPropSerializer = new BasicPropertySetSerializer();
    private final BasicBoundPropertySetSerializer boundPropSerializer = new BasicBoundPropertySetSerializer();
    private final BoundExtendedPropertySetSerializer boundExtendedPropSerializer =
        new BoundExtendedPropertySetSerializer();
    private final BoundPropertySetDiffSerializer boundPropertySetDiffSerializer = new BoundPropertySetDiffSerializer();


    @Override
    public PropertySetProto.PropertySetPB getProtoMsgInstance() {
        // Empty prototype of the wrapper with no field set; passing it to fromProtobufMessage
        // would reach the exception branch.
        return PropertySetProto.PropertySetPB.getDefaultInstance();
    }

    @Override
    public PropertySetProto.PropertySetPB toProtobufMessage(PropertySet propertySet) throws ProtobufSerializationException {
        PropertySetProto.PropertySetPB.Builder builder = PropertySetProto.PropertySetPB.newBuilder();
        // Branches are tried in order and the first match wins, so an object passing several tests
        // is encoded by the earliest one. A null argument fails every test and reaches getClass in
        // the else branch, which throws NullPointerException instead.
        if (propertySet instanceof BasicBoundPropertySet bb) {
            builder.setBasicBoundPropertySet(this.boundPropSerializer.toProtobufMessage(bb));
        } else if (propertySet instanceof BoundExtendedPropertySet be) {
            builder.setBoundExtendedPropertySet(this.boundExtendedPropSerializer.toProtobufMessage(be));
        }  else if (propertySet instanceof BasicPropertySet bp) {
            builder.setBasicPropertySet(this.basicPropSerializer.toProtobufMessage(bp));
        } else if (propertySet instanceof BoundPropertySetDiff boundPropertySetDiff) {
            builder.setBoundPropertySetDiff(this.boundPropertySetDiffSerializer.toProtobufMessage(boundPropertySetDiff));
        } else {
            // Unsupported types are rejected here rather than returning a wrapper with no field
            // set, which decoding could not read back.
            throw new ProtobufSerializationException("Serializer not implemented for PropertySet class '%s'".formatted(propertySet.getClass().getName()));
        }
        return builder.build();
    }

    @Override
    public PropertySet fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        // The cast throws ClassCastException if any other message type is passed in.
        PropertySetProto.PropertySetPB pb = (PropertySetProto.PropertySetPB)theMessage;
        // Fields are probed in the same order as the encoding branches, and the first present
        // field decides which delegate decodes.
        if (pb.hasBasicBoundPropertySet()) {
            return this.boundPropSerializer.fromProtobufMessage(pb.getBasicBoundPropertySet());
        } else if (pb.hasBoundExtendedPropertySet()) {
            return this.boundExtendedPropSerializer.fromProtobufMessage(pb.getBoundExtendedPropertySet());
        } else if (pb.hasBasicPropertySet()) {
            return this.basicPropSerializer.fromProtobufMessage(pb.getBasicPropertySet());
        } else if (pb.hasBoundPropertySetDiff()) {
            return this.boundPropertySetDiffSerializer.fromProtobufMessage(pb.getBoundPropertySetDiff());
        } else {
            // The wrapper is rendered as JSON so the error shows what arrived, such as a message
            // with none of the four fields set.
            throw new ProtobufDeserializationException("PropertySet deserializer not implemented, PB='%s'".formatted(ProtobufUtil.protobufMsgToJson(pb)));
        }
    }
}
