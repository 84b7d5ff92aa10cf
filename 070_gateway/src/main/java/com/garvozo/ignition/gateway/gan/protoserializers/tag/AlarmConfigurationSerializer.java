/*
 * Converts an alarm configuration tree to and from an AlarmConfigurationPB, whose variant records
 * the kind of configuration: config (model plus edit), diff, intersected (a list of sources),
 * extended (local plus parent) or basic. encode and decode recurse through nested configurations.
 * At the leaves, each definition is written as a list of property entries, and each entry holds
 * the property encoded by the shared TagProto plus either a binding or a plain value. The public
 * methods wrap other failures in the protobuf exception types and keep the cause. Any
 * configuration that matches none of the four type checks is written as basic, so it comes back as
 * a BasicAlarmConfiguration holding only its definitions.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.BundleUtil;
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
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.tags.AlarmConfigurationProto;
import com.garvozo.ignition.common.protocolbuffers.tags.PropertyProto;
import com.garvozo.ignition.common.tags.rpc.TagProto;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AlarmConfigurationSerializer
        implements ProtobufSerializable<AlarmConfiguration, AlarmConfigurationProto.AlarmConfigurationPB> {

    /**
     * A single TagProto, built with the platform version when the serializer is created, encodes
     * and decodes every property, removed property and plain value in this class.
     */
    private final TagProto tagProto = new TagProto(true, BundleUtil.get().getPlatformVersion());

    @Override
    public AlarmConfigurationProto.AlarmConfigurationPB getProtoMsgInstance() {
        return AlarmConfigurationProto.AlarmConfigurationPB.getDefaultInstance();
    }

    @Override
    public AlarmConfigurationProto.AlarmConfigurationPB toProtobufMessage(AlarmConfiguration value)
            throws ProtobufSerializationException {
        try {
            return encode(value);
        } catch (ProtobufSerializationException e) {
            throw e;
        } catch (Exception e) {
            throw new ProtobufSerializationException("Failed to serialize AlarmConfiguration", e);
        }
    }

    @Override
    public AlarmConfiguration fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        try {
            // A message of any other type fails this cast and is reported as a
            // ProtobufDeserializationException, with the ClassCastException as its cause.
            return decode((AlarmConfigurationProto.AlarmConfigurationPB) theMessage);
        } catch (ProtobufDeserializationException e) {
            throw e;
        } catch (Exception e) {
            throw new ProtobufDeserializationException("Failed to deserialize AlarmConfiguration", e);
        }
    }

    private AlarmConfigurationProto.AlarmConfigurationPB encode(AlarmConfiguration value) throws Exception {
        AlarmConfigurationProto.AlarmConfigurationPB.Builder builder =
                AlarmConfigurationProto.AlarmConfigurationPB.newBuilder();

        // The checks run in this order and the first match wins, so a class that fits more than
        // one type is encoded as the earliest match.
        if (value instanceof AlarmConfigurationConfig cfg) {
            var configBuilder = AlarmConfigurationProto.AlarmConfigurationConfigPB.newBuilder();
            // Model and edit are encoded recursively, so each of them may itself be any variant,
            // including another config.
            configBuilder.setModel(encode(cfg.getModel()));
            configBuilder.setEdit(encode(cfg.getEdit()));
            builder.setConfig(configBuilder);
        } else if (value instanceof AlarmConfigurationDiff diff) {
            builder.setDiff(encodeDiff(diff));
        } else if (value instanceof IntersectedAlarmConfiguration intersected) {
            var intersectedBuilder = AlarmConfigurationProto.IntersectedAlarmConfigurationPB.newBuilder();
            for (AlarmConfiguration source : intersected.getSourceObjects()) {
                // Sources are written in the order getSourceObjects returns them, and decode
                // rebuilds the list in that same order.
                intersectedBuilder.addSources(encode(source));
            }
            builder.setIntersected(intersectedBuilder);
        } else if (value instanceof ExtendedAlarmConfiguration extended) {
            var extendedBuilder = AlarmConfigurationProto.ExtendedAlarmConfigurationPB.newBuilder();
            extendedBuilder.setLocal(encode(extended.getLocal()));
            extendedBuilder.setParent(encode(extended.getParent()));
            builder.setExtended(extendedBuilder);
        } else {
            builder.setBasic(encodeBasic(value));
        }

        return builder.build();
    }

    private AlarmConfiguration decode(AlarmConfigurationProto.AlarmConfigurationPB message) throws Exception {
        // The checks follow encode's order. A message with no variant set, such as the default
        // instance, reaches the final throw.
        if (message.hasConfig()) {
            var configPb = message.getConfig();
            // If model or edit was never set, the getter returns an empty message, and the
            // recursive call then throws the missing-variant exception.
            AlarmConfiguration model = decode(configPb.getModel());
            AlarmConfiguration edit = decode(configPb.getEdit());
            return new AlarmConfigurationConfig(model, edit);
        } else if (message.hasDiff()) {
            return decodeDiff(message.getDiff());
        } else if (message.hasIntersected()) {
            var intersectedPb = message.getIntersected();
            List<AlarmConfiguration> sources = new ArrayList<>();
            for (AlarmConfigurationProto.AlarmConfigurationPB sourcePb : intersectedPb.getSourcesList()) {
                sources.add(decode(sourcePb));
            }
            return new IntersectedAlarmConfiguration(sources);
        } else if (message.hasExtended()) {
            var extendedPb = message.getExtended();
            AlarmConfiguration local = decode(extendedPb.getLocal());
            AlarmConfiguration parent = decode(extendedPb.getParent());
            return new ExtendedAlarmConfiguration(local, parent);
        } else if (message.hasBasic()) {
            return decodeBasic(message.getBasic());
        } else {
            throw new ProtobufDeserializationException("Unable to parse AlarmConfigurationPB, missing variant");
        }
    }

    private AlarmConfigurationProto.BasicAlarmConfigurationPB encodeBasic(AlarmConfiguration value) throws Exception {
        AlarmConfigurationProto.BasicAlarmConfigurationPB.Builder builder =
                AlarmConfigurationProto.BasicAlarmConfigurationPB.newBuilder();
        for (AlarmDefinition def : value.getDefinitions()) {
            builder.addDefinitions(encodeDefinition(def));
        }
        return builder.build();
    }

    private BasicAlarmConfiguration decodeBasic(AlarmConfigurationProto.BasicAlarmConfigurationPB message)
            throws Exception {
        // Definitions are added in message order to a new configuration, so the original
        // configuration class is not restored.
        var config = new BasicAlarmConfiguration();
        for (AlarmConfigurationProto.AlarmDefinitionPB defPb : message.getDefinitionsList()) {
            config.add(decodeDefinition(defPb));
        }
        return config;
    }

    private AlarmConfigurationProto.AlarmConfigurationDiffPB encodeDiff(AlarmConfigurationDiff diff) throws Exception {
        var builder = AlarmConfigurationProto.AlarmConfigurationDiffPB.newBuilder();
        // Each modified definition is tagged as a partial diff when it is an AlarmDefinitionDiff
        // and as a full definition otherwise; decodeDiff restores the same split.
        for (AlarmDefinition def : diff.getDefinitions()) {
            var entryBuilder = AlarmConfigurationProto.AlarmDefinitionEntryPB.newBuilder();
            if (def instanceof AlarmDefinitionDiff defDiff) {
                entryBuilder.setDiff(encodeDefinitionDiff(defDiff));
            } else {
                entryBuilder.setFull(encodeDefinition(def));
            }
            builder.addModified(entryBuilder);
        }
        // Removed definitions travel only as name strings.
        for (String removed : diff.getRemoved()) {
            builder.addRemoved(removed);
        }
        return builder.build();
    }

    private AlarmConfigurationDiff decodeDiff(AlarmConfigurationProto.AlarmConfigurationDiffPB pb) throws Exception {
        var diff = new AlarmConfigurationDiff();
        for (var entryPb : pb.getModifiedList()) {
            // An entry with neither diff nor full set is skipped without an error.
            if (entryPb.hasDiff()) {
                diff.add(decodeDefinitionDiff(entryPb.getDiff()));
            } else if (entryPb.hasFull()) {
                diff.add(decodeDefinition(entryPb.getFull()));
            }
        }
        // Removals are applied only after every modified entry has been added.
        for (String removed : pb.getRemovedList()) {
            diff.remove(removed);
        }
        return diff;
    }

    private AlarmConfigurationProto.AlarmDefinitionPB encodeDefinition(AlarmDefinition def) throws Exception {
        var builder = AlarmConfigurationProto.AlarmDefinitionPB.newBuilder();
        for (Property<?> prop : def.getProperties()) {
            builder.addProperties(encodePropertyEntry(def, prop));
        }
        return builder.build();
    }

    private AlarmDefinition decodeDefinition(AlarmConfigurationProto.AlarmDefinitionPB pb) throws Exception {
        // Every decoded full definition is a BasicAlarmDefinition, whatever class it was encoded
        // from.
        var def = new BasicAlarmDefinition();
        for (var entryPb : pb.getPropertiesList()) {
            decodePropertyEntry(entryPb, def);
        }
        return def;
    }

    private AlarmConfigurationProto.AlarmDefinitionDiffPB encodeDefinitionDiff(AlarmDefinitionDiff defDiff)
            throws Exception {
        var builder = AlarmConfigurationProto.AlarmDefinitionDiffPB.newBuilder();
        // The original name is carried so that decode can construct the AlarmDefinitionDiff with
        // it before applying any entries.
        builder.setOriginalName(defDiff.getOriginalName());
        for (Property<?> prop : defDiff.getProperties()) {
            builder.addModified(encodePropertyEntry(defDiff, prop));
        }
        for (Property<?> removed : defDiff.getRemoved()) {
            // Removed properties are sent as bare PropertyPB messages with no value or binding;
            // decode passes each one to remove.
            builder.addRemoved((PropertyProto.PropertyPB) tagProto.encode(removed));
        }
        return builder.build();
    }

    private AlarmDefinitionDiff decodeDefinitionDiff(AlarmConfigurationProto.AlarmDefinitionDiffPB pb)
            throws Exception {
        var def = new AlarmDefinitionDiff(pb.getOriginalName());
        for (var entryPb : pb.getModifiedList()) {
            decodePropertyEntry(entryPb, def);
        }
        for (var removedPb : pb.getRemovedList()) {
            //noinspection unchecked
            var prop = (Property<Object>) tagProto.decode(removedPb);
            def.remove(prop);
        }
        return def;
    }

    private AlarmConfigurationProto.AlarmPropertyEntryPB encodePropertyEntry(AlarmDefinition def, Property<?> prop)
            throws Exception {
        var entryBuilder = AlarmConfigurationProto.AlarmPropertyEntryPB.newBuilder();
        // The cast relies on TagProto.encode returning a PropertyPB for a Property.
        entryBuilder.setProperty((PropertyProto.PropertyPB) tagProto.encode(prop));
        // A bound property stores its bind type as an int plus its string form, with null written
        // as an empty string because protobuf string setters reject null. An unbound property
        // stores its current value instead.
        if (def.isPropertyBound(prop)) {
            BoundAlarmProperty bap = def.getBoundProperty(prop);
            entryBuilder.setBound(AlarmConfigurationProto.BoundAlarmPropertyPB.newBuilder()
                    .setBindType(bap.getBindType().intValue())
                    .setValue(Objects.requireNonNullElse(bap.getStringRepresentation(), ""))
                    .build());
        } else {
            entryBuilder.setValue(tagProto.encodeValue(def.get(prop)));
        }
        return entryBuilder.build();
    }

    private void decodePropertyEntry(AlarmConfigurationProto.AlarmPropertyEntryPB entryPb, AlarmDefinition def)
            throws Exception {
        //noinspection unchecked
        var prop = (Property<Object>) tagProto.decode(entryPb.getProperty());
        if (entryPb.hasBound()) {
            var boundPb = entryPb.getBound();
            // The int written by encodePropertyEntry is mapped back to the enum here.
            var bindType = BoundAlarmProperty.BindType.fromIntValue(boundPb.getBindType());
            // A representation that was null when encoded comes back as an empty string, not as
            // null.
            def.setBoundProperty(prop, new BoundAlarmProperty(boundPb.getValue(), bindType));
        } else if (entryPb.hasValue()) {
            def.set(prop, tagProto.decodeValue(entryPb.getValue()));
        }
    }
}
