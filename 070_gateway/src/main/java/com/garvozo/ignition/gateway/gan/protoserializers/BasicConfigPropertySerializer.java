/*
 * Converts a configuration property to and from its protobuf message by handing each part to a
 * sub-serializer: the descriptive part (name, keys, type, default), the optional list of options,
 * the optional custom editor descriptor and the optional value display base key. Writing sets only
 * the parts that are present. Reading rebuilds the descriptive part first and constructs the
 * property from it and the base key. It then attaches options and the editor, since the
 * constructor takes neither.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.config.BasicConfigurationProperty;
import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.ConfigurationProperty.CustomEditorDescriptor;
import com.garvozo.ignition.common.config.ConfigurationProperty.Option;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.BasicConfigPropertyProto.BasicConfigPropertyPB;
import com.garvozo.ignition.common.protocolbuffers.BasicDescriptivePropertyProto.BasicDescriptivePropertyPB;
import com.garvozo.ignition.common.protocolbuffers.ConfigPropOptionProto.OptionPB;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class BasicConfigPropertySerializer
        implements ProtobufSerializable<BasicConfigurationProperty<?>, BasicConfigPropertyPB> {

    private final BasicDescriptivePropertySerializer descrSerializer;
    private final ConfigPropOptionSerializer optionSerializer;
    private final ConfigPropCustomEditorSerializer editorSerializer;

    public BasicConfigPropertySerializer() {
        descrSerializer = new BasicDescriptivePropertySerializer();
        optionSerializer = new ConfigPropOptionSerializer();
        editorSerializer = new ConfigPropCustomEditorSerializer();
    }

    @Override
    public BasicConfigPropertyPB getProtoMsgInstance() {
        return BasicConfigPropertyPB.getDefaultInstance();
    }

    @Override
    public BasicConfigPropertyPB toProtobufMessage(BasicConfigurationProperty<?> property)
            throws ProtobufSerializationException {

        BasicConfigPropertyPB.Builder propBuilder = BasicConfigPropertyPB.newBuilder();

        // The whole property goes to the descriptive serializer, which reads only name, type,
        // default and the localized texts; its result is nested as a sub-message rather than
        // flattened into this one.
        BasicDescriptivePropertyPB descPB = descrSerializer.toProtobufMessage(property);
        propBuilder.setDescriptiveProp(descPB);

        Optional<?> optionsOpt = property.getOptions();
        // An Optional holding an empty list adds no entries, so it reads back the same as an
        // absent one, with no addOption calls.
        if (optionsOpt.isPresent()) {
            // The Optional is untyped here, so its content is cast to a list of options; each is
            // converted in list order, which the repeated field keeps.
            List<Option<?>> options = (List<Option<?>>)optionsOpt.get();
            List<OptionPB> optionPBs = new ArrayList(options.size());
            for (Option<?> option : options) {
                optionPBs.add(optionSerializer.toProtobufMessage(option));
            }
            propBuilder.addAllOptions(optionPBs);
        }

        Optional<CustomEditorDescriptor> customEditorOpt = property.getCustomEditor();
        if (customEditorOpt.isPresent()) {
           propBuilder.setCustomEditorDescr(editorSerializer.toProtobufMessage(customEditorOpt.get()));
        }

        // An absent key leaves the field unset, which is exactly what hasBaseKey checks when
        // reading.
        Optional<String> baseKeyOpt = property.getValueDisplayBaseKey();
        if (baseKeyOpt.isPresent()) {
            propBuilder.setBaseKey(baseKeyOpt.get());
        }
        return propBuilder.build();
    }

    @Override
    public BasicConfigurationProperty<?> fromProtobufMessage(Message theMessage)
            throws ProtobufDeserializationException {

        // Any other message type fails this cast with a ClassCastException.
        BasicConfigPropertyPB propertyPB = (BasicConfigPropertyPB) theMessage;

        BasicDescriptiveProperty<?> descrProp = descrSerializer.fromProtobufMessage(propertyPB.getDescriptiveProp());

        // Null rather than an empty list marks "no options", so the addOption loop after
        // construction is skipped.
        List<Option<?>> options = null;
        if (propertyPB.getOptionsCount() > 0) {
            options = new ArrayList(propertyPB.getOptionsCount());
            List<OptionPB> optionPBs = propertyPB.getOptionsList();
            for (OptionPB optionPB : optionPBs) {
                options.add(optionSerializer.fromProtobufMessage(optionPB));
            }
        }

        CustomEditorDescriptor descriptor = null;
        if (propertyPB.hasCustomEditorDescr()) {
            descriptor = editorSerializer.fromProtobufMessage(propertyPB.getCustomEditorDescr());
        }

        String baseKey = null;
        if (propertyPB.hasBaseKey()) {
            baseKey = propertyPB.getBaseKey();
        }

        // Name, keys, class and default come from the decoded descriptive property; baseKey is
        // null when the message had none.
        BasicConfigurationProperty<?> property =
                new BasicConfigurationProperty(
                        descrProp.getName(),
                        descrProp.getDisplayNameKey(),
                        descrProp.getCategoryKey(),
                        descrProp.getDescriptionKey(),
                        baseKey,
                        descrProp.getClazz(),
                        descrProp.getDefaultValue());

        // Options are added after construction in the order the message lists them, followed by
        // the editor if one was sent.
        if (options != null) {
            for (Option<?> op : options) {
                property.addOption(op);
            }
        }
        if (descriptor != null) {
            property.setCustomEditor(descriptor);
        }

        return property;
    }
}
