/*
 * Converts a basic property (name, Java type, optional default value) to and from protobuf. The
 * type is stored as a class name and resolved back first through the tag Gson class map, then
 * through the Metro registry. A default value travels in one of two fields. It goes as JSON when
 * its runtime class is in the tag Gson map, otherwise through the generic object serializer.
 * Reading checks the object field first, then the JSON field, and a null default sets neither.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.BasicPropertyProto.BasicPropertyPB;
import com.garvozo.ignition.common.util.ProtoGsonUtils;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.ex.SerializableNotFoundException;
import com.garvozo.metro.api.tags.TagGsonReference;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;

public class BasicPropertySerializer
        implements ProtobufSerializable<BasicProperty<?>, BasicPropertyPB> {

    private final AnyObjectSerializer objectSerializer;

    public BasicPropertySerializer() {
        this.objectSerializer = new AnyObjectSerializer();
    }

    @Override
    public BasicPropertyPB getProtoMsgInstance() {
        return BasicPropertyPB.getDefaultInstance();
    }

    @Override
    public BasicPropertyPB toProtobufMessage(BasicProperty<?> property)
            throws ProtobufSerializationException {

        BasicPropertyPB.Builder builder = BasicPropertyPB.newBuilder()
                .setName(property.getName())
                .setType(property.getType().getName());

        if (property.getDefaultValue() != null) {
            // The choice uses the value's runtime class name, not the declared property type, so a
            // value whose own class is absent from the map goes through the object serializer.
            if (TagGsonReference.tagGsonClasses.containsKey(property.getDefaultValue().getClass().getName())) {
                builder.setDefaultValueAsJson(ProtoGsonUtils.toProto(handleTagJson(property.getDefaultValue())));
            } else {
                builder.setDefaultValue(objectSerializer.toProtobufMessage(property.getDefaultValue()));
            }
        }
        return builder.build();
    }

    @Override
    public BasicProperty<?> fromProtobufMessage(Message theMessage)
            throws ProtobufDeserializationException {

        BasicPropertyPB propertyPB = (BasicPropertyPB) theMessage;
        // Tag Gson classes are looked up first, so a type name found in that map never reaches the
        // registry.
        Class clazz = TagGsonReference.tagGsonClasses.get(propertyPB.getType());
        if (clazz == null) {
            try {
                clazz = MetroProtobufRegistry.get().getJavaClassFor(propertyPB.getType());
            } catch (SerializableNotFoundException e) {
                // The message names both the unresolved class and the property it belongs to.
                throw new ProtobufDeserializationException(
                        "Could not locate Java class '%s' for property '%s'".formatted(
                                propertyPB.getType(),
                                propertyPB.getName()
                        )
                );
            }
        }

        Object defaultValue = null;
        if (propertyPB.hasDefaultValue()) {
            defaultValue = objectSerializer.fromProtobufMessage(propertyPB.getDefaultValue());
        } else if (propertyPB.hasDefaultValueAsJson()) {
            // The JSON is decoded as the class resolved above, that is, as the property's declared
            // type rather than as the value's original runtime class.
            defaultValue = TagGsonReference.tagGson.fromJson(
                    ProtoGsonUtils.toJson(propertyPB.getDefaultValueAsJson()), clazz);
        }
        return new BasicProperty(
                propertyPB.getName(),
                clazz,
                defaultValue
        );
    }

    private JsonElement handleTagJson(Object value) {
        JsonElement json;
        // special case for AlarmConfiguration so it is serialized as its declared type
        if (value instanceof AlarmConfiguration) {
            json = TagGsonReference.tagGson.toJsonTree(value, AlarmConfiguration.class);
        } else {
            json = TagGsonReference.tagGson.toJsonTree(value);
        }
        return json;
    }
}
