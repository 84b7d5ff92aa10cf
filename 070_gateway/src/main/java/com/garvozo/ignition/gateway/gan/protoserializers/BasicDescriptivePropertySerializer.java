/*
 * Converts a descriptive property to and from protobuf. Such a property is a basic property plus
 * three optional localized texts: description, category and display name. The basic part is
 * delegated to the basic property serializer and nested as its own message. Each localized text
 * goes through the localized string serializer and is written only when non-null. On reading, each
 * absent field maps back to null before the descriptive property is rebuilt from the decoded
 * parts.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.BasicDescriptivePropertyProto.BasicDescriptivePropertyPB;
import com.garvozo.ignition.common.protocolbuffers.BasicPropertyProto.BasicPropertyPB;
import com.garvozo.metro.api.ProtobufSerializable;

public class BasicDescriptivePropertySerializer
       implements ProtobufSerializable<BasicDescriptiveProperty<?>, BasicDescriptivePropertyPB> {

    private final BasicPropertySerializer basicPropSerializer;
    private final LocalizedStringSerializer localSerializer;

    public BasicDescriptivePropertySerializer() {
        basicPropSerializer = new BasicPropertySerializer();
        localSerializer = new LocalizedStringSerializer();
    }

    @Override
    public BasicDescriptivePropertyPB getProtoMsgInstance() {
        return BasicDescriptivePropertyPB.getDefaultInstance();
    }

    @Override
    public BasicDescriptivePropertyPB toProtobufMessage(BasicDescriptiveProperty<?> property)
            throws ProtobufSerializationException {

        // The descriptive property is passed as a plain basic property, so only name, type and
        // default value go into this nested message.
        BasicPropertyPB basicPropertyPB = basicPropSerializer.toProtobufMessage(property);
        BasicDescriptivePropertyPB.Builder propBuilder =
                BasicDescriptivePropertyPB.newBuilder().setBasicProperty(basicPropertyPB);

        LocalizedString descr = property.getDescription();
        // A null text leaves its field unset; the has-checks when reading rely on this to tell
        // absent from present.
        if (descr != null) {
            propBuilder.setDescription(localSerializer.toProtobufMessage(descr));
        }
        LocalizedString category = property.getCategory();
        if (category != null) {
            propBuilder.setCategory(localSerializer.toProtobufMessage(category));
        }
        LocalizedString display = property.getDisplayName();
        if (display != null) {
            propBuilder.setDisplayName(localSerializer.toProtobufMessage(display));
        }
        return propBuilder.build();
    }

    @Override
    public BasicDescriptiveProperty<?> fromProtobufMessage(Message theMessage)
            throws ProtobufDeserializationException {

        // Only a descriptive property message is accepted here; any other type fails the cast.
        BasicDescriptivePropertyPB propertyPB = (BasicDescriptivePropertyPB) theMessage;
        BasicProperty<?> basicProp = basicPropSerializer.fromProtobufMessage(propertyPB.getBasicProperty());
        LocalizedString descr = null;
        if (propertyPB.hasDescription()) {
            descr = localSerializer.fromProtobufMessage(propertyPB.getDescription());
        }
        LocalizedString category = null;
        if (propertyPB.hasCategory()) {
            category = localSerializer.fromProtobufMessage(propertyPB.getCategory());
        }
        LocalizedString display = null;
        if (propertyPB.hasDisplayName()) {
            display = localSerializer.fromProtobufMessage(propertyPB.getDisplayName());
        }

        // The constructor takes name, display, category, description, class, default, which
        // differs from the order the fields are written in; protobuf fields are matched by name,
        // so write order has no effect.
        return new BasicDescriptiveProperty(
                basicProp.getName(),
                display,
                category,
                descr,
                basicProp.getClazz(),
                basicProp.getDefaultValue()
        );
    }
}
