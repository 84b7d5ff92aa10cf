// Stands in for com.garvozo.metro.api.tags.PropertyValues of the gateway network library.
package com.garvozo.metro.api.tags;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.BasicAlarmPropertyProto.AlarmPropPB;
import com.garvozo.ignition.common.protocolbuffers.BasicDescriptivePropertyProto.BasicDescriptivePropertyPB;
import com.garvozo.ignition.common.protocolbuffers.BasicPropertyProto.BasicPropertyPB;
import com.garvozo.ignition.common.protocolbuffers.PropertyValueProto.PropertyValuePB;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.ProtobufSerialized;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;
import com.google.protobuf.Message;

/**
 * Property values as PropertyValuePB, for the bound property set serializers. A property goes
 * through the serializer registered for its class where that one makes an alarm or descriptive
 * property message; any other property goes as its name and type. A value, bound or not, goes
 * through {@link AnyObjectSerializer}.
 */
final class PropertyValues {
    private static final AnyObjectSerializer OBJECTS = new AnyObjectSerializer();

    private PropertyValues() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static PropertyValuePB toPb(Property<?> property, Object value) throws ProtobufSerializationException {
        PropertyValuePB.Builder b = PropertyValuePB.newBuilder().setValue(OBJECTS.toProtobufMessage(value));
        ProtobufSerialized<?> s = MetroProtobufRegistry.get().getSerializerFor(property.getClass(), false);
        Message m = s instanceof ProtobufSerializable ps ? ps.toProtobufMessage(property) : null;
        if (m instanceof AlarmPropPB alarm) {
            b.setAlarmProperty(alarm);
        } else if (m instanceof BasicDescriptivePropertyPB desc) {
            b.setDescProperty(desc);
        } else {
            b.setProperty(BasicPropertyPB.newBuilder().setName(property.getName())
                .setType(property.getType().getName()));
        }
        return b.build();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static PropertyValue fromPb(PropertyValuePB pb) throws ProtobufDeserializationException {
        Object value = OBJECTS.fromProtobufMessage(pb.getValue());
        Property<?> property;
        if (pb.hasAlarmProperty()) {
            property = (Property<?>) viaRegistry(pb.getAlarmProperty(), AlarmPropPB.class);
        } else if (pb.hasDescProperty()) {
            property = (Property<?>) viaRegistry(pb.getDescProperty(), BasicDescriptivePropertyPB.class);
        } else {
            BasicPropertyPB p = pb.hasUdtParameter() ? pb.getUdtParameter() : pb.getProperty();
            property = new BasicProperty(p.getName(), classFor(p.getType()));
        }
        return new PropertyValue((Property) property, value);
    }

    private static Object viaRegistry(Message message, Class<? extends Message> pbClass)
        throws ProtobufDeserializationException {
        ProtobufSerializable<?, ?> s = MetroProtobufRegistry.get().getSerializerForMessage(pbClass);
        if (s == null) {
            throw new ProtobufDeserializationException("No serializer is registered for '%s'".formatted(pbClass.getName()));
        }
        return s.fromProtobufMessage(message);
    }

    private static Class<?> classFor(String name) throws ProtobufDeserializationException {
        Class<?> clazz = TagGsonReference.tagGsonClasses.get(name);
        if (clazz != null) {
            return clazz;
        }
        try {
            return MetroProtobufRegistry.get().getJavaClassFor(name);
        } catch (Exception notRegistered) {
            try {
                return Class.forName(name, false, PropertyValues.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new ProtobufDeserializationException("Unknown property type '%s'".formatted(name), e);
            }
        }
    }
}
