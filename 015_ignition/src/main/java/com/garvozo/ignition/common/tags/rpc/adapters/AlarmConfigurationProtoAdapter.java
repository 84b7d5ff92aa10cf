/*
 * Converts alarm configurations to and from AlarmConfigurationPB messages as a TagProto adapter.
 * encode sets exactly one variant (config, diff, intersected, extended or basic), choosing it by
 * runtime type checks, and recurses into nested configurations. decode picks the variant by
 * presence checks. Every variant bottoms out in alarm definitions, each written as a list of
 * property entries. An entry is either bound, carrying a bind type and a string, or plain,
 * carrying a value. Properties and plain values are delegated to the encode and decode contexts,
 * so this adapter lays out only the alarm structure around them.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmConfigurationConfig;
import com.garvozo.ignition.common.alarming.config.AlarmConfigurationDiff;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.AlarmDefinitionDiff;
import com.garvozo.ignition.common.alarming.config.BasicAlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.BasicAlarmDefinition;
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty;
import com.garvozo.ignition.common.alarming.config.ExtendedAlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.IntersectedAlarmConfiguration;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.protocolbuffers.tags.AlarmConfigurationProto;
import com.garvozo.ignition.common.protocolbuffers.tags.PropertyProto;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.tags.rpc.TagProto;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * parse turns raw bytes into the message. encode and decode then convert between that message and
 * AlarmConfiguration objects using the TagProto contexts.
 */
public class AlarmConfigurationProtoAdapter implements TagProto.Adapter<AlarmConfigurationProto.AlarmConfigurationPB, AlarmConfiguration> {
    @Override
    public AlarmConfigurationProto.AlarmConfigurationPB parse(ByteString serialized) throws Exception {
        // Only parses the protobuf bytes; building the AlarmConfiguration is left to decode.
        return AlarmConfigurationProto.AlarmConfigurationPB.parseFrom(serialized);
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    @Override
    public AlarmConfigurationProto.AlarmConfigurationPB encode(AlarmConfiguration value, TagProto.EncodeContext context) throws Exception {
        AlarmConfigurationProto.AlarmConfigurationPB.Builder builder = AlarmConfigurationProto.AlarmConfigurationPB.newBuilder();

        // The checks run in this order, so a value matching more than one type takes the first
        // matching branch. A value matching none is encoded as basic.
        if (value instanceof AlarmConfigurationConfig cfg) {
            var configBuilder = AlarmConfigurationProto.AlarmConfigurationConfigPB.newBuilder();
            // Model and edit are encoded by recursive calls, so each may itself be any variant,
            // including another config.
            configBuilder.setModel(encode(cfg.getModel(), context));
            configBuilder.setEdit(encode(cfg.getEdit(), context));
            builder.setConfig(configBuilder);
        } else if (value instanceof AlarmConfigurationDiff diff) {
            builder.setDiff(encodeDiff(diff, context));
        } else if (value instanceof IntersectedAlarmConfiguration intersected) {
            var intersectedBuilder = AlarmConfigurationProto.IntersectedAlarmConfigurationPB.newBuilder();
            // Sources are encoded in iteration order, and decode rebuilds its list in that same
            // order.
            for (AlarmConfiguration source : intersected.getSourceObjects())
                intersectedBuilder.addSources(encode(source, context));
            builder.setIntersected(intersectedBuilder);
        } else if (value instanceof ExtendedAlarmConfiguration extended) {
            var extendedBuilder = AlarmConfigurationProto.ExtendedAlarmConfigurationPB.newBuilder();
            extendedBuilder.setLocal(encode(extended.getLocal(), context));
            extendedBuilder.setParent(encode(extended.getParent(), context));
            builder.setExtended(extendedBuilder);
        } else {
            // assume basic
            builder.setBasic(encodeBasic(value, context));
        }

        return builder.build();
    }

    @Override
    public AlarmConfiguration decode(AlarmConfigurationProto.AlarmConfigurationPB message, TagProto.DecodeContext context) throws Exception {
        // Variants are tested by presence. A message with none of them set ends in the
        // ProtoSerializationException below.
        if (message.hasConfig()) {
            var configPb = message.getConfig();
            AlarmConfiguration model = decode(configPb.getModel(), context);
            AlarmConfiguration edit = decode(configPb.getEdit(), context);
            return new AlarmConfigurationConfig(model, edit);
        } else if (message.hasDiff()) {
            return decodeDiff(message.getDiff(), context);
        } else if (message.hasIntersected()) {
            List<AlarmConfiguration> sources = new ArrayList<>();
            for (var sourcePb : message.getIntersected().getSourcesList())
                sources.add(decode(sourcePb, context));
            return new IntersectedAlarmConfiguration(sources);
        } else if (message.hasExtended()) {
            var extendedPb = message.getExtended();
            AlarmConfiguration local = decode(extendedPb.getLocal(), context);
            AlarmConfiguration parent = decode(extendedPb.getParent(), context);
            return new ExtendedAlarmConfiguration(local, parent);
        } else if (message.hasBasic()) {
            // Basic messages always decode to BasicAlarmConfiguration, so a value that took the
            // encoder's fallback branch comes back as that class whatever its original type.
            return decodeBasic(message.getBasic(), context);
        } else throw new ProtoSerializationException("Unable to parse AlarmConfigurationPB, missing variant");
    }

    private AlarmConfigurationProto.BasicAlarmConfigurationPB encodeBasic(
        AlarmConfiguration value,
        TagProto.EncodeContext context
    ) throws Exception {
        // Only the definitions of the value are written; nothing else about the configuration
        // object is kept.
        var builder = AlarmConfigurationProto.BasicAlarmConfigurationPB.newBuilder();
        for (AlarmDefinition def : value.getDefinitions())
            builder.addDefinitions(encodeDefinition(def, context));
        return builder.build();
    }

    private BasicAlarmConfiguration decodeBasic(
        AlarmConfigurationProto.BasicAlarmConfigurationPB message,
        TagProto.DecodeContext context
    ) throws Exception {
        // Definitions are added in message order to a fresh configuration.
        BasicAlarmConfiguration config = new BasicAlarmConfiguration();
        for (AlarmConfigurationProto.AlarmDefinitionPB def : message.getDefinitionsList())
            config.add(decodeDefinition(def, context));
        return config;
    }

    private AlarmConfigurationProto.AlarmConfigurationDiffPB encodeDiff(
        AlarmConfigurationDiff diff,
        TagProto.EncodeContext context
    ) throws Exception {
        var builder = AlarmConfigurationProto.AlarmConfigurationDiffPB.newBuilder();
        for (AlarmDefinition def : diff.getDefinitions()) {
            var entryBuilder = AlarmConfigurationProto.AlarmDefinitionEntryPB.newBuilder();
            // Each definition becomes an entry holding either a definition diff or a full
            // definition, chosen by its runtime type.
            if (def instanceof AlarmDefinitionDiff defDiff) {
                entryBuilder.setDiff(encodeDefinitionDiff(defDiff, context));
            } else {
                entryBuilder.setFull(encodeDefinition(def, context));
            }

            builder.addModified(entryBuilder);
        }

        // Removed definitions are sent by name only.
        for (String removed : diff.getRemoved())
            builder.addRemoved(removed);

        return builder.build();
    }

    private AlarmConfigurationDiff decodeDiff(
        AlarmConfigurationProto.AlarmConfigurationDiffPB pb,
        TagProto.DecodeContext context
    ) throws Exception {
        AlarmConfigurationDiff diff = new AlarmConfigurationDiff();
        for (var entryPb : pb.getModifiedList()) {
            // An entry with neither diff nor full set is skipped without error.
            if (entryPb.hasDiff()) diff.add(decodeDefinitionDiff(entryPb.getDiff(), context));
            else if (entryPb.hasFull()) diff.add(decodeDefinition(entryPb.getFull(), context));
        }
        // Removals are applied after all modified entries have been added, matching the order the
        // encoder writes them.
        for (String removed : pb.getRemovedList())
            diff.remove(removed);

        return diff;
    }

    private AlarmConfigurationProto.AlarmDefinitionPB encodeDefinition(
        AlarmDefinition def,
        TagProto.EncodeContext context
    ) throws Exception {
        var builder = AlarmConfigurationProto.AlarmDefinitionPB.newBuilder();
        for (Property<?> prop : def.getProperties())
            builder.addProperties(encodePropertyEntry(def, prop, context));
        return builder.build();
    }

    private AlarmDefinition decodeDefinition(
        AlarmConfigurationProto.AlarmDefinitionPB pb,
        TagProto.DecodeContext context
    ) throws Exception {
        // Every full definition decodes to a BasicAlarmDefinition, filled in property by property.
        BasicAlarmDefinition def = new BasicAlarmDefinition();
        for (var entryPb : pb.getPropertiesList())
            decodePropertyEntry(entryPb, def, context);
        return def;
    }

    private AlarmConfigurationProto.AlarmDefinitionDiffPB encodeDefinitionDiff(
        AlarmDefinitionDiff defDiff,
        TagProto.EncodeContext context
    ) throws Exception {
        var builder = AlarmConfigurationProto.AlarmDefinitionDiffPB.newBuilder();
        // Protobuf string setters reject null, so a definition diff needs a non-null original name
        // to encode.
        builder.setOriginalName(defDiff.getOriginalName());
        for (Property<?> prop : defDiff.getProperties())
            builder.addModified(encodePropertyEntry(defDiff, prop, context));
        // Removed properties are sent as bare PropertyPB messages, without any value or binding.
        for (Property<?> removed : defDiff.getRemoved())
            builder.addRemoved((PropertyProto.PropertyPB) context.encode(removed));
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private AlarmDefinitionDiff decodeDefinitionDiff(
        AlarmConfigurationProto.AlarmDefinitionDiffPB pb,
        TagProto.DecodeContext context
    ) throws Exception {
        // The original name is restored first; modified and removed properties are then applied on
        // top of it.
        AlarmDefinitionDiff def = new AlarmDefinitionDiff(pb.getOriginalName());
        for (var entryPb : pb.getModifiedList())
            decodePropertyEntry(entryPb, def, context);
        for (PropertyProto.PropertyPB removedPb : pb.getRemovedList()) {
            // This unchecked cast relies on the context decoding a PropertyPB into a Property.
            Property<Object> prop = (Property<Object>) context.decode(removedPb);
            def.remove(prop);
        }
        return def;
    }

    private AlarmConfigurationProto.AlarmPropertyEntryPB encodePropertyEntry(
        AlarmDefinition def,
        Property<?> prop,
        TagProto.EncodeContext context
    ) throws Exception {
        AlarmConfigurationProto.AlarmPropertyEntryPB.Builder entryBuilder = AlarmConfigurationProto.AlarmPropertyEntryPB.newBuilder();
        // The property is encoded through the context and cast to PropertyPB. The entry then
        // carries either a binding or a value, never both.
        entryBuilder.setProperty((PropertyProto.PropertyPB) context.encode(prop));

        if (def.isPropertyBound(prop)) {
            BoundAlarmProperty bap = def.getBoundProperty(prop);
            // A bound property sends its bind type as an int plus its string representation. A
            // null representation is sent as an empty string, so decoding yields an empty string
            // rather than null.
            entryBuilder.setBound(
                AlarmConfigurationProto.BoundAlarmPropertyPB.newBuilder()
                    .setBindType(bap.getBindType().intValue())
                    .setValue(Objects.requireNonNullElse(bap.getStringRepresentation(), ""))
                    .build()
            );
        } else {
            // An unbound property sends its current value from def.get through the context's value
            // encoding.
            entryBuilder.setValue(context.encodeValue(def.get(prop)));
        }

        return entryBuilder.build();
    }

    @SuppressWarnings("unchecked")
    private void decodePropertyEntry(
        AlarmConfigurationProto.AlarmPropertyEntryPB entryPb,
        AlarmDefinition def,
        TagProto.DecodeContext context
    ) throws Exception {
        // The property is decoded first because both branches below key the definition by it.
        Property<Object> prop = (Property<Object>) context.decode(entryPb.getProperty());

        // A binding is checked before a value. An entry with neither leaves the property unset on
        // the definition.
        if (entryPb.hasBound()) {
            var boundPb = entryPb.getBound();
            // The int is mapped back through fromIntValue, mirroring the intValue call in
            // encodePropertyEntry.
            BoundAlarmProperty.BindType bindType = BoundAlarmProperty.BindType.fromIntValue(boundPb.getBindType());
            def.setBoundProperty(prop, new BoundAlarmProperty(boundPb.getValue(), bindType));
        } else if (entryPb.hasValue()) {
            def.set(prop, context.decodeValue(entryPb.getValue()));
        }
    }
}
