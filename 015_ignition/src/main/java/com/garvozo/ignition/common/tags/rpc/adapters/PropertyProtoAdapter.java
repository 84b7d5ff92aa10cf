/*
 * Converts tag property definitions to and from protobuf messages so they can be sent over RPC.
 * `encode` picks one message variant by checking the runtime class of the property. It then hands
 * off to a per-kind helper, which writes name, type class name and default value, plus whatever
 * extra fields that kind carries. `decode` does the reverse: it checks which variant is present
 * and rebuilds a property object from it. Values and localized strings are not converted here but
 * through the `EncodeContext` and `DecodeContext` that callers pass in. Event properties wrap
 * another property, so their helpers call `encode` and `decode` recursively.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.AssociatedData;
import com.garvozo.ignition.common.alarming.config.BasicAlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.evaluation.EventProperty;
import com.garvozo.ignition.common.alarming.evaluation.EventPropertyType;
import com.garvozo.ignition.common.config.BasicConfigurationProperty;
import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.protocolbuffers.tags.LocalizedStringProto;
import com.garvozo.ignition.common.protocolbuffers.tags.PropertyProto;
import com.garvozo.ignition.common.sqltags.model.TagAttribute;
import com.garvozo.ignition.common.tags.config.properties.Parameter;
import com.garvozo.ignition.common.tags.rpc.TagProto;

import java.io.Serializable;

import org.jspecify.annotations.NonNull;

/**
 * Adapter that `TagProto` uses for `Property` values, with `PropertyPB` as the wire message.
 */
public class PropertyProtoAdapter implements TagProto.Adapter<PropertyProto.PropertyPB, Property> {

    /**
     * Parses raw bytes into a message only; turning that message into a `Property` is left to
     * `decode`.
     */
    @Override
    public PropertyProto.PropertyPB parse(ByteString serialized) throws Exception {
        return PropertyProto.PropertyPB.parseFrom(serialized);
    }

    @Override
    public PropertyProto.PropertyPB encode(Property value, TagProto.EncodeContext context) throws Exception {
        // The `instanceof` chain must test subtypes before their supertypes. The helpers below
        // show that `BasicConfigurationProperty` is a `BasicDescriptiveProperty`, which is a
        // `BasicProperty`, and that `BasicAlarmProperty` is an `AlarmProperty`. If a broader check
        // came first, the subtype's extra fields would be silently dropped.
        PropertyProto.PropertyPB.Builder builder = PropertyProto.PropertyPB.newBuilder();

        // Check specific types first
        if (value instanceof EventProperty eventProp) {
            builder.setEvent(encodeEventProperty(eventProp, context));
        } else if (value instanceof Parameter param) {
            // A parameter travels by name only; on decode it is looked up again through
            // `Parameter.get`, so no type or default goes over the wire.
            builder.setParameter(PropertyProto.ParameterPB.newBuilder()
                .setName(param.getName())
                .build());
        } else if (value instanceof TagAttribute<?> tagAttr) {
            builder.setTagAttribute(encodeTagAttribute(tagAttr, context));
        } else if (value instanceof BasicAlarmProperty<?> basicAlarm) {
            builder.setBasicAlarm(encodeBasicAlarmProperty(basicAlarm, context));
        } else if (value instanceof CommonAlarmProperties<?> commonAlarm) {
            builder.setCommonAlarm(encodeCommonAlarmProperty(commonAlarm, context));
        } else if (value instanceof AlarmModeProperties<?> alarmMode) {
            builder.setAlarmMode(encodeAlarmModeProperty(alarmMode, context));
        } else if (value instanceof AssociatedData assocData) {
            builder.setAssociatedData(encodeAssociatedData(assocData));
        } else if (value instanceof AlarmProperty<?> alarmProp) {
            builder.setAlarm(encodeAlarmProperty(alarmProp, context));
        } else if (value instanceof BasicConfigurationProperty<?> configProp) {
            // Must stay ahead of the descriptive and basic checks, or options, custom editor and
            // display base key would be lost.
            builder.setConfiguration(encodeConfigurationProperty(configProp, context));
        } else if (value instanceof BasicDescriptiveProperty<?> descProp) {
            builder.setDescriptive(encodeDescriptiveProperty(descProp, context));
        } else if (value instanceof BasicProperty<?> basic) {
            builder.setBasic(encodeBasicProperty(basic, context));
        }

        // If `value` matches no branch, for example a `Property` of some other class, the result
        // is a message with no variant set, and `decode` turns that back into null.
        return builder.build();
    }

    /**
     * Returns the property for the first variant found, in the order written here, which differs
     * from the order in `encode`. With no variant set, the result is null.
     */
    @Override
    public Property decode(PropertyProto.PropertyPB message, TagProto.DecodeContext context) throws Exception {
        if (message.hasBasic()) {
            return decodeBasicProperty(message.getBasic(), context);
        }
        if (message.hasDescriptive()) {
            return decodeDescriptiveProperty(message.getDescriptive(), context);
        }
        if (message.hasConfiguration()) {
            return decodeConfigurationProperty(message.getConfiguration(), context);
        }
        if (message.hasAlarm()) {
            return decodeAlarmProperty(message.getAlarm(), context);
        }
        if (message.hasBasicAlarm()) {
            return decodeBasicAlarmProperty(message.getBasicAlarm(), context);
        }
        if (message.hasCommonAlarm()) {
            return decodeCommonAlarmProperty(message.getCommonAlarm(), context);
        }
        if (message.hasAlarmMode()) {
            return decodeAlarmModeProperty(message.getAlarmMode(), context);
        }
        if (message.hasAssociatedData()) {
            return decodeAssociatedData(message.getAssociatedData());
        }
        if (message.hasTagAttribute()) {
            return decodeTagAttribute(message.getTagAttribute(), context);
        }
        if (message.hasParameter()) {
            return decodeParameter(message.getParameter());
        }
        if (message.hasEvent()) {
            return decodeEventProperty(message.getEvent(), context);
        }

        return null;
    }

    /**
     * Writes the fields shared by every basic-style property: the name, the type as its class name
     * (for example `"java.lang.Integer"`), and the default value when one exists.
     */
    private PropertyProto.BasicPropertyPB encodeBasicProperty(BasicProperty<?> prop, TagProto.EncodeContext context) throws Exception {
        PropertyProto.BasicPropertyPB.Builder builder = PropertyProto.BasicPropertyPB.newBuilder()
            .setName(prop.getName())
            .setType(prop.getType().getName());

        // A null default is left unset rather than encoded, so decoders read an absent field as
        // null.
        if (prop.getDefaultValue() != null) {
            builder.setDefaultValue(context.encodeValue(prop.getDefaultValue()));
        }

        return builder.build();
    }

    /**
     * Inverse of `encodeBasicProperty`, and also the first step of descriptive and configuration
     * decoding.
     */
    private BasicProperty<?> decodeBasicProperty(PropertyProto.BasicPropertyPB pb, TagProto.DecodeContext context) throws Exception {
        // Unlike the other decoders, this one resolves the type through `TagProto.getClassForType`
        // and falls back to `Object.class` when no type was sent. The others call `Class.forName`
        // directly.
        Class<?> type = pb.hasType() ? TagProto.getClassForType(pb.getType()) : Object.class;
        Object defaultValue = pb.hasDefaultValue() ? context.decodeValue(pb.getDefaultValue()) : null;
        return new BasicProperty<>(pb.getName(), type, defaultValue);
    }

    /**
     * Nests the basic fields as `base`, then adds display name, category and description. Each of
     * these goes through the context only when non-null.
     */
    private PropertyProto.DescriptivePropertyPB encodeDescriptiveProperty(BasicDescriptiveProperty<?> prop, TagProto.EncodeContext context) throws Exception {
        PropertyProto.DescriptivePropertyPB.Builder builder = PropertyProto.DescriptivePropertyPB.newBuilder()
            .setBase(encodeBasicProperty(prop, context));

        if (prop.getDisplayName() != null) {
            // `context.encode` returns a general message, so the result is cast. A
            // `LocalizedString` is expected to come back as a `LocalizedStringPB`; anything else
            // would throw `ClassCastException`.
            builder.setDisplayName((LocalizedStringProto.LocalizedStringPB) context.encode(prop.getDisplayName()));
        }

        if (prop.getCategory() != null) {
            builder.setCategory((LocalizedStringProto.LocalizedStringPB) context.encode(prop.getCategory()));
        }

        if (prop.getDescription() != null) {
            builder.setDescription((LocalizedStringProto.LocalizedStringPB) context.encode(prop.getDescription()));
        }

        return builder.build();
    }

    /**
     * Decodes the nested base first and takes name, type and default from it, so all three layers
     * of a configuration property share one basic decoding.
     */
    private BasicDescriptiveProperty<?> decodeDescriptiveProperty(PropertyProto.DescriptivePropertyPB pb, TagProto.DecodeContext context) throws Exception {
        BasicProperty<?> base = decodeBasicProperty(pb.getBase(), context);

        LocalizedString displayName = pb.hasDisplayName() ?
            (LocalizedString) context.decode(pb.getDisplayName()) : null;

        LocalizedString category = pb.hasCategory() ?
            (LocalizedString) context.decode(pb.getCategory()) : null;

        LocalizedString description = pb.hasDescription() ?
            (LocalizedString) context.decode(pb.getDescription()) : null;

        // Rebuilt as a plain `BasicDescriptiveProperty`. Callers such as the configuration and
        // alarm decoders then copy its fields into their own types.
        return new BasicDescriptiveProperty<>(
            base.getName(),
            displayName,
            category,
            description,
            base.getType(),
            base.getDefaultValue()
        );
    }

    /**
     * Layers configuration-only data on top of the descriptive encoding: the option list, the
     * optional custom editor (class name and version), and the optional value display base key.
     */
    private PropertyProto.ConfigurationPropertyPB encodeConfigurationProperty(BasicConfigurationProperty<?> prop, TagProto.EncodeContext context) throws Exception {
        PropertyProto.ConfigurationPropertyPB.Builder builder = PropertyProto.ConfigurationPropertyPB.newBuilder()
            .setBase(encodeDescriptiveProperty(prop, context));

        // `getOptions` returns an optional list. When it is empty, no options are written, and
        // decoding yields a property with no options added.
        prop.getOptions().ifPresent(options -> {
            for (ConfigurationProperty.Option<?> option : options) {
                try {
                    builder.addOptions(encodeOption(option, context));
                } catch (Exception e) {
                    // The lambda cannot throw checked exceptions, so an option failure is wrapped.
                    // It aborts the whole property encode with a `RuntimeException` rather than
                    // skipping that option.
                    throw new RuntimeException("Failed to encode option", e);
                }
            }
        });

        prop.getCustomEditor().ifPresent(editor -> {
            builder.setCustomEditorDescriptor(PropertyProto.CustomEditorDescriptorPB.newBuilder()
                .setClassName(editor.getClassName())
                .setVersion(editor.getVersion())
                .build());
        });

        // Set only when present; the decoder turns an unset key into null.
        prop.getValueDisplayBaseKey().ifPresent(builder::setValueDisplayBaseKey);

        return builder.build();
    }

    /**
     * Value and display name are each optional. A null on either side leaves its field unset, and
     * decoding turns that back into null.
     */
    private PropertyProto.OptionPB encodeOption(ConfigurationProperty.Option<?> option, TagProto.EncodeContext context) throws Exception {
        PropertyProto.OptionPB.Builder builder = PropertyProto.OptionPB.newBuilder();

        if (option.getOptionValue() != null) {
            builder.setValue(context.encodeValue(option.getOptionValue()));
        }

        if (option.getOptionDisplayName() != null) {
            builder.setDisplayName((LocalizedStringProto.LocalizedStringPB) context.encode(option.getOptionDisplayName()));
        }

        return builder.build();
    }

    /**
     * Builds the property from the decoded descriptive base and the base key, then appends options
     * in wire order. The custom editor is set only if one was sent.
     */
    private BasicConfigurationProperty<?> decodeConfigurationProperty(PropertyProto.ConfigurationPropertyPB pb, TagProto.DecodeContext context) throws Exception {
        BasicDescriptiveProperty<?> base = decodeDescriptiveProperty(pb.getBase(), context);

        // Extract the key from the LocalizedString objects
        BasicConfigurationProperty<?> prop = getBasicConfigurationProperty(pb, base);

        // Options are added one by one in list order, so their order is kept. An option with
        // neither field set still yields an `Option` of (null, null).
        for (PropertyProto.OptionPB optionPb : pb.getOptionsList()) {
            Object value = optionPb.hasValue() ? context.decodeValue(optionPb.getValue()) : null;

            LocalizedString displayName = optionPb.hasDisplayName() ?
                (LocalizedString) context.decode(optionPb.getDisplayName()) : null;

            prop.addOption(new ConfigurationProperty.Option<>(value, displayName));
        }

        if (pb.hasCustomEditorDescriptor()) {
            prop.setCustomEditor(new ConfigurationProperty.CustomEditorDescriptor(
                pb.getCustomEditorDescriptor().getClassName(),
                pb.getCustomEditorDescriptor().getVersion()
            ));
        }

        return prop;
    }

    /**
     * The `BasicConfigurationProperty` constructor takes string keys, not `LocalizedString`
     * objects. So only `getKey()` of each decoded localized string is kept, and a missing one
     * becomes a null key.
     */
    private <T> @NonNull BasicConfigurationProperty<T> getBasicConfigurationProperty(PropertyProto.ConfigurationPropertyPB pb, BasicDescriptiveProperty<T> base) {
        String baseKey = null;
        if (pb.hasValueDisplayBaseKey()) {
            baseKey = pb.getValueDisplayBaseKey();
        }

        // The generic `T` ties the new property's type and default to the descriptive base it was
        // copied from.
        return new BasicConfigurationProperty<>(
            base.getName(),
            base.getDisplayName() != null ? base.getDisplayName().getKey() : null,
            base.getCategory() != null ? base.getCategory().getKey() : null,
            base.getDescription() != null ? base.getDescription().getKey() : null,
            baseKey,
            base.getType(),
            base.getDefaultValue()
        );
    }

    /**
     * Copies the alarm property into a `BasicDescriptiveProperty` so the descriptive encoder can
     * be reused, then adds the bindable and advanced flags. Only alarm properties that are not
     * `BasicAlarmProperty` reach here.
     */
    private PropertyProto.AlarmPropertyPB encodeAlarmProperty(AlarmProperty<?> prop, TagProto.EncodeContext context) throws Exception {
        BasicDescriptiveProperty<Object> descProp = new BasicDescriptiveProperty<>(prop.getName(),
            prop.getDisplayName(),
            prop.getCategory(),
            prop.getDescription(),
            prop.getType(),
            prop.getDefaultValue());

        return PropertyProto.AlarmPropertyPB.newBuilder()
            .setBase(encodeDescriptiveProperty(descProp, context))
            .setIsBindable(prop.isBindable())
            .setIsAdvanced(prop.isAdvanced())
            .build();
    }

    /**
     * Rebuilds the property as a `BasicAlarmProperty` from the localized strings' keys. A later
     * `encode` of the result therefore takes the `basicAlarm` branch, not the `alarm` branch.
     */
    private AlarmProperty<?> decodeAlarmProperty(PropertyProto.AlarmPropertyPB pb, TagProto.DecodeContext context) throws Exception {
        BasicDescriptiveProperty<?> base = decodeDescriptiveProperty(pb.getBase(), context);

        return new BasicAlarmProperty<>(base.getName(),
            base.getType(),
            base.getDefaultValue(),
            base.getDisplayName() != null ? base.getDisplayName().getKey() : null,
            base.getCategory() != null ? base.getCategory().getKey() : null,
            base.getDescription() != null ? base.getDescription().getKey() : null,
            pb.getIsBindable(),
            pb.getIsAdvanced());
    }

    /**
     * Writes its own flat name, type and default fields instead of nesting a base. Display,
     * category and description are full localized strings, each set only when non-null.
     */
    private PropertyProto.BasicAlarmPropertyPB encodeBasicAlarmProperty(BasicAlarmProperty<?> prop, TagProto.EncodeContext context) throws Exception {
        PropertyProto.BasicAlarmPropertyPB.Builder builder = PropertyProto.BasicAlarmPropertyPB.newBuilder()
            .setName(prop.getName())
            .setType(prop.getType().getName())
            .setIsBindable(prop.isBindable())
            .setIsAdvanced(prop.isAdvanced());

        if (prop.getDefaultValue() != null) {
            builder.setDefaultValue(context.encodeValue(prop.getDefaultValue()));
        }

        if (prop.getDisplayName() != null) {
            builder.setDisplay((LocalizedStringProto.LocalizedStringPB) context.encode(prop.getDisplayName()));
        }

        if (prop.getCategory() != null) {
            builder.setCategory((LocalizedStringProto.LocalizedStringPB) context.encode(prop.getCategory()));
        }

        if (prop.getDescription() != null) {
            builder.setDescription((LocalizedStringProto.LocalizedStringPB) context.encode(prop.getDescription()));
        }

        return builder.build();
    }

    /**
     * Inverse of `encodeBasicAlarmProperty`. Unset localized fields and defaults come back as
     * null, and the two flags are read as sent.
     */
    private BasicAlarmProperty<?> decodeBasicAlarmProperty(PropertyProto.BasicAlarmPropertyPB pb, TagProto.DecodeContext context) throws Exception {
        // The type name must be loadable by `Class.forName`; an unknown name throws
        // `ClassNotFoundException` out of `decode`.
        Class<?> type = Class.forName(pb.getType());

        Object defaultValue = pb.hasDefaultValue() ? context.decodeValue(pb.getDefaultValue()) : null;

        LocalizedString display = pb.hasDisplay() ?
            (LocalizedString) context.decode(pb.getDisplay()) : null;

        LocalizedString category = pb.hasCategory() ?
            (LocalizedString) context.decode(pb.getCategory()) : null;

        LocalizedString description = pb.hasDescription() ?
            (LocalizedString) context.decode(pb.getDescription()) : null;

        return new BasicAlarmProperty<>(
            pb.getName(),
            type,
            defaultValue,
            display,
            category,
            description,
            pb.getIsBindable(),
            pb.getIsAdvanced()
        );
    }

    /**
     * Sends the category only as a plain key string, with no localized display name or
     * description. Null default and null key are left unset.
     */
    private PropertyProto.CommonAlarmPropertyPB encodeCommonAlarmProperty(CommonAlarmProperties<?> prop, TagProto.EncodeContext context) throws Exception {
        PropertyProto.CommonAlarmPropertyPB.Builder builder = PropertyProto.CommonAlarmPropertyPB.newBuilder()
            .setName(prop.getName())
            .setType(prop.getType().getName())
            .setIsBindable(prop.isBindable());

        if (prop.getDefaultValue() != null) {
            builder.setDefaultValue(context.encodeValue(prop.getDefaultValue()));
        }

        if (prop.getCategoryKey() != null) {
            builder.setCategoryKey(prop.getCategoryKey());
        }

        return builder.build();
    }

    /**
     * `T` is taken from the wire type name, so the unchecked cast of the `Class` is what gives the
     * default value its static type.
     */
    private <T extends Serializable> CommonAlarmProperties<T> decodeCommonAlarmProperty(PropertyProto.CommonAlarmPropertyPB pb, TagProto.DecodeContext context) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(pb.getType());

        Object defaultValue = pb.hasDefaultValue() ? context.decodeValue(pb.getDefaultValue()) : null;

        String categoryKey = pb.hasCategoryKey() ? pb.getCategoryKey() : null;

        // `type.cast` passes a null default through. It throws `ClassCastException` if the decoded
        // default is not an instance of the named type, for example an `Integer` with type
        // `java.lang.String`.
        return new CommonAlarmProperties<>(
            pb.getName(),
            categoryKey,
            type,
            type.cast(defaultValue),
            pb.getIsBindable()
        );
    }

    /**
     * Like the common alarm encoding, but carries a display key instead of a category key.
     */
    private PropertyProto.AlarmModePropertyPB encodeAlarmModeProperty(AlarmModeProperties<?> prop, TagProto.EncodeContext context) throws Exception {
        PropertyProto.AlarmModePropertyPB.Builder builder = PropertyProto.AlarmModePropertyPB.newBuilder()
            .setName(prop.getName())
            .setType(prop.getType().getName())
            .setIsBindable(prop.isBindable());

        if (prop.getDefaultValue() != null) {
            builder.setDefaultValue(context.encodeValue(prop.getDefaultValue()));
        }

        if (prop.getDisplayName() != null) {
            // Only the localized display name's key is sent, so any other state in that
            // `LocalizedString` does not survive the round trip.
            builder.setDisplayKey(prop.getDisplayName().getKey());
        }

        return builder.build();
    }

    /**
     * Mirrors `decodeCommonAlarmProperty`. An unset display key becomes null, and a default that
     * is not an instance of the named type fails in `type.cast`.
     */
    private <T> AlarmModeProperties<T> decodeAlarmModeProperty(PropertyProto.AlarmModePropertyPB pb, TagProto.DecodeContext context) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(pb.getType());

        Object defaultValue = pb.hasDefaultValue() ?
            context.decodeValue(pb.getDefaultValue()) : null;

        String displayKey = pb.hasDisplayKey() ? pb.getDisplayKey() : null;

        return new AlarmModeProperties<>(
            pb.getName(),
            displayKey,
            type,
            type.cast(defaultValue),
            pb.getIsBindable()
        );
    }

    /**
     * Associated data carries only a name and a type class name, with no default value or flags.
     */
    private PropertyProto.AssociatedDataPB encodeAssociatedData(AssociatedData prop) {
        return PropertyProto.AssociatedDataPB.newBuilder()
            .setName(prop.getName())
            .setType(prop.getType().getName())
            .build();
    }

    /**
     * The type name is resolved with `Class.forName` and fails with `ClassNotFoundException` if it
     * cannot be loaded.
     */
    private AssociatedData decodeAssociatedData(PropertyProto.AssociatedDataPB pb) throws Exception {
        Class<?> type = Class.forName(pb.getType());
        return new AssociatedData(pb.getName(), type);
    }

    /**
     * Writes name, type name, the writable flag from `isWriteable`, and the default value only
     * when non-null.
     */
    private PropertyProto.TagAttributePB encodeTagAttribute(TagAttribute<?> attr, TagProto.EncodeContext context) throws Exception {
        PropertyProto.TagAttributePB.Builder builder = PropertyProto.TagAttributePB.newBuilder()
            .setName(attr.getName())
            .setType(attr.getType().getName())
            .setWritable(attr.isWriteable());

        if (attr.getDefaultValue() != null) {
            builder.setDefaultValue(context.encodeValue(attr.getDefaultValue()));
        }

        return builder.build();
    }

    /**
     * Inverse of `encodeTagAttribute`. An unset default becomes null, and the type name must be
     * loadable.
     */
    private TagAttribute<?> decodeTagAttribute(PropertyProto.TagAttributePB pb, TagProto.DecodeContext context) throws Exception {
        Class<?> type = Class.forName(pb.getType());
        Object defaultValue = pb.hasDefaultValue() ? context.decodeValue(pb.getDefaultValue()) : null;
        return new TagAttribute<>(pb.getName(), type, defaultValue, pb.getWritable());
    }

    /**
     * Returns whatever `Parameter.get` yields for the sent name, so parameters come back through
     * that lookup rather than as new objects.
     */
    private Parameter decodeParameter(PropertyProto.ParameterPB pb) {
        return Parameter.get(pb.getName());
    }

    /**
     * Encodes the wrapped property through the full `encode` dispatch, so it may be of any
     * supported kind, then adds the event property type.
     */
    private PropertyProto.EventPropertyPB encodeEventProperty(
        EventProperty prop,
        TagProto.EncodeContext context
    ) throws Exception {
        // The nested `encode` call recurses; a wrapped `EventProperty` would itself be encoded as
        // another nested event message.
        return PropertyProto.EventPropertyPB.newBuilder()
            .setInternal(encode(prop.getInternalProperty(), context))
            .setType(encodeEventPropertyType(prop.getPropertyType()))
            .build();
    }

    /**
     * Decodes the wrapped property through the full `decode` dispatch and rebuilds the event
     * property with `EventProperty.create`.
     */
    private EventProperty decodeEventProperty(
        PropertyProto.EventPropertyPB pb,
        TagProto.DecodeContext context
    ) throws Exception {
        // If the nested message has no variant set, `decode` returns null, and that null is passed
        // on to `EventProperty.create`.
        Property<?> internal = decode(pb.getInternal(), context);
        EventPropertyType type = decodeEventPropertyType(pb.getType());
        return EventProperty.create(internal, type);
    }

    /**
     * One-to-one mapping from each `EventPropertyType` constant to its wire enum. The switch
     * expression has no default, so it covers every constant, and adding a constant will not
     * compile until a case is added here.
     */
    private PropertyProto.EventPropertyTypePB encodeEventPropertyType(EventPropertyType type) {
        return switch (type) {
            case Static_Config -> PropertyProto.EventPropertyTypePB.STATIC_CONFIG;
            case Dynamic_Config -> PropertyProto.EventPropertyTypePB.DYNAMIC_CONFIG;
            case Static_AssociatedData -> PropertyProto.EventPropertyTypePB.STATIC_ASSOCIATED_DATA;
            case Dynamic_AssociatedData -> PropertyProto.EventPropertyTypePB.DYNAMIC_ASSOCIATED_DATA;
            case Runtime -> PropertyProto.EventPropertyTypePB.RUNTIME;
        };
    }

    /**
     * Reverse of `encodeEventPropertyType` for the five known wire values.
     */
    private EventPropertyType decodeEventPropertyType(PropertyProto.EventPropertyTypePB type) {
        return switch (type) {
            case STATIC_CONFIG -> EventPropertyType.Static_Config;
            case DYNAMIC_CONFIG -> EventPropertyType.Dynamic_Config;
            case STATIC_ASSOCIATED_DATA -> EventPropertyType.Static_AssociatedData;
            case DYNAMIC_ASSOCIATED_DATA -> EventPropertyType.Dynamic_AssociatedData;
            case RUNTIME -> EventPropertyType.Runtime;
            // Any wire value outside the five named cases decodes as `Static_Config` instead of
            // throwing.
            default -> EventPropertyType.Static_Config; // Default fallback for unknown values
        };
    }
}
