/*
 * Converts a BasicNotificationProfileProperty to and from its protobuf message. The configuration
 * part goes through BasicConfigPropertySerializer, the expression-source flag is copied directly,
 * and each expression variable goes through BasicDescriptivePropertySerializer. On reading, a new
 * property is built from the decoded configuration values and then given the flag and the
 * variables.
 */
package com.garvozo.ignition.alarming.distributed.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.alarm_notification.protocolbuffers.BasicNotifyProfilePropProto.BasicNotifyProfilePropPB;
import com.garvozo.ignition.alarming.common.notification.BasicNotificationProfileProperty;
import com.garvozo.ignition.common.config.BasicConfigurationProperty;
import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.BasicDescriptivePropertyProto.BasicDescriptivePropertyPB;
import com.garvozo.ignition.gateway.gan.protoserializers.BasicConfigPropertySerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.BasicDescriptivePropertySerializer;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BasicNotifyPropSerializer
    implements ProtobufSerializable<BasicNotificationProfileProperty<?>, BasicNotifyProfilePropPB> {

    private final BasicDescriptivePropertySerializer descPropSerializer = new BasicDescriptivePropertySerializer();
    private final BasicConfigPropertySerializer configPropertySerializer = new BasicConfigPropertySerializer();

    @Override
    public BasicNotifyProfilePropPB getProtoMsgInstance() {
        return BasicNotifyProfilePropPB.getDefaultInstance();
    }

    @Override
    public BasicNotifyProfilePropPB toProtobufMessage(BasicNotificationProfileProperty<?> property) throws ProtobufSerializationException {

        BasicNotifyProfilePropPB.Builder builder = BasicNotifyProfilePropPB.newBuilder()
            .setExpressionSource(property.isExpressionSource());

        // The property itself is handed to the configuration serializer. Its result becomes the
        // configProp field, which fromProtobufMessage decodes first and uses to construct the new
        // property.
        builder.setConfigProp(configPropertySerializer.toProtobufMessage(property));

        Collection<Property<?>> variables = property.getExpressionVariables();
        // A null variable collection writes no variables, and an empty one writes the same, so the
        // receiving side can't tell the two apart.
        if(variables != null) {

            List<BasicDescriptivePropertyPB> variablePbs = new ArrayList<>(variables.size());
            for(Property<?> variable : variables) {
                // Only BasicDescriptiveProperty variables can be encoded. The first variable of
                // any other class aborts the whole property with an exception naming it, and
                // nothing partial is returned.
                if(variable instanceof BasicDescriptiveProperty<?> descProp) {
                    variablePbs.add(descPropSerializer.toProtobufMessage(descProp));
                } else {
                    throw new ProtobufSerializationException(String.format(
                        "Property with name '%s' and class '%s' is not a BasicDescriptiveProperty, it cannot be serialized",
                        variable.getName(), variable.getClass().getName()));
                }
            }

            builder.addAllVariables(variablePbs);
        }

        return builder.build();
    }

    @Override
    public BasicNotificationProfileProperty<?> fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {

        BasicNotifyProfilePropPB pb = (BasicNotifyProfilePropPB) theMessage;
        BasicConfigurationProperty<?> configProp = configPropertySerializer.fromProtobufMessage(pb.getConfigProp());

        // The name, display-name key, category key, value class and default value all come from
        // the decoded configuration property. The raw constructor call leaves the type argument
        // unchecked.
        BasicNotificationProfileProperty<?> property = new BasicNotificationProfileProperty(
            configProp.getName(), configProp.getDisplayNameKey(), configProp.getCategoryKey(),
            configProp.getClazz(), configProp.getDefaultValue());
        property.setExpressionSource(pb.getExpressionSource());

        // Variables are set only when the message has at least one, so a property sent with null
        // or empty variables keeps whatever the constructor set.
        if(pb.getVariablesCount() > 0) {
            List<Property<?>> variables = new ArrayList<>(pb.getVariablesCount());
            for(BasicDescriptivePropertyPB descPb : pb.getVariablesList()) {
                BasicDescriptiveProperty<?> descrProp = descPropSerializer.fromProtobufMessage(descPb);

                variables.add(descrProp);
            }
            property.setExpressionVariables(variables);
        }

        return property;
    }
}
