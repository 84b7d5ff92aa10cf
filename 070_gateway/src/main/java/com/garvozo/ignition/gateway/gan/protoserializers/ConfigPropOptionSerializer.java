/*
 * Converts a configuration option, which pairs a value with a localized display name, to and from
 * its protobuf message. The value goes through a generic any-object serializer and the display
 * name through LocalizedStringSerializer. Each direction hands the two parts to those helpers and
 * combines the results into either a new message or a new option.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.ConfigPropOptionProto.OptionPB;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;

public class ConfigPropOptionSerializer
    implements ProtobufSerializable<ConfigurationProperty.Option<?>, OptionPB> {

    /**
     * Receives the option value, which is typed only as Object here because of the Option<?>
     * wildcard.
     */
    private final AnyObjectSerializer objectSerializer;
    private final LocalizedStringSerializer localeSerializer;

    /**
     * Both helpers are created per instance, so each ConfigPropOptionSerializer owns its own pair.
     */
    public ConfigPropOptionSerializer() {
        this.objectSerializer = new AnyObjectSerializer();
        this.localeSerializer = new LocalizedStringSerializer();
    }

    @Override
    public OptionPB getProtoMsgInstance() {
        return OptionPB.getDefaultInstance();
    }

    @Override
    public OptionPB toProtobufMessage(ConfigurationProperty.Option<?> option)
        throws ProtobufSerializationException {
        return OptionPB.newBuilder()
            .setOptionValue(objectSerializer.toProtobufMessage(option.getOptionValue()))
            .setDisplayValue(localeSerializer.toProtobufMessage(option.getOptionDisplayName()))
            .build();
    }

    @Override
    public ConfigurationProperty.Option<?> fromProtobufMessage(Message theMessage)
        throws ProtobufDeserializationException {
        OptionPB pb = (OptionPB) theMessage;
        Object value = objectSerializer.fromProtobufMessage(pb.getOptionValue());
        LocalizedString displayValue = localeSerializer.fromProtobufMessage(pb.getDisplayValue());
        // The value and display name are decoded in two separate steps, and an exception from
        // either one ends the call before any option is built.
        return new ConfigurationProperty.Option(value, displayValue);
    }
}
