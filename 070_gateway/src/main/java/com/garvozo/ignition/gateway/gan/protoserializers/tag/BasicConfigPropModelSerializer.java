/*
 * Converts a configuration property model to and from its protobuf form, and exposes the two
 * static halves so another serializer can nest them. Writing walks each serializable property
 * wrapper once and encodes its flags, classification, allowed values and, for every dependency
 * key, the wrappers that depend on it. applyProperty picks the property encoding, and uses the
 * config-property form only when configPropSupported accepts the remote version. Reading rebuilds
 * the wrappers in message order into a mutable model, and uses a name-keyed map of the wrappers
 * built so far so that dependents refer to the same objects as their top-level entries. The four
 * serializer fields are static, so all instances and both directions share them.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.config.BasicConfigurationProperty;
import com.garvozo.ignition.common.config.BasicConfigurationPropertyModel;
import com.garvozo.ignition.common.config.BasicConfigurationPropertyModel.InternalPropertyWrapper;
import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.BasicMutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.AnyObjectProto.AnyObjectPB;
import com.garvozo.ignition.common.protocolbuffers.BasicConfigPropModelProto.BasicConfigPropModelPB;
import com.garvozo.ignition.common.protocolbuffers.BasicConfigPropModelProto.InternalPropertyPB;
import com.garvozo.ignition.common.protocolbuffers.BasicConfigPropModelProto.PropDependencyPB;
import com.garvozo.ignition.common.protocolbuffers.BasicPropertyProto.BasicPropertyPB;
import com.garvozo.ignition.gateway.gan.protoserializers.BasicConfigPropertySerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.BasicDescriptivePropertySerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.BasicPropertySerializer;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicConfigPropModelSerializer implements ProtobufSerializable<BasicConfigurationPropertyModel, BasicConfigPropModelPB> {

    /**
     * The logger category is a fixed prefix plus this class's simple name, so this serializer's
     * debug output can be switched on alone.
     */
    private static final Logger logger = LoggerFactory.getLogger(
        "gateway.serializers." + BasicConfigPropModelSerializer.class.getSimpleName());

    /**
     * These serializers are static and shared by every instance and both static methods, so they
     * are used from several call paths at once.
     */
    private static final AnyObjectSerializer objSerializer = new AnyObjectSerializer();
    private static final BasicPropertySerializer basicPropSerializer = new BasicPropertySerializer();
    private static final BasicDescriptivePropertySerializer descPropSerializer = new BasicDescriptivePropertySerializer();
    private static final BasicConfigPropertySerializer configPropSerializer = new BasicConfigPropertySerializer();

    /**
     * The lowest remote version that receives configuration properties in their own config form;
     * configPropSupported compares against it.
     */
    private static final Version CONFIG_PROP_ADDED_VERSION = Version.parse("8.3.1");

    @Override
    public BasicConfigPropModelPB getProtoMsgInstance() {
        return BasicConfigPropModelPB.getDefaultInstance();
    }

    @Override
    public BasicConfigPropModelPB toProtobufMessage(BasicConfigurationPropertyModel model)
        throws ProtobufSerializationException {
        // Passes the remote version reported through the serializable interface, so the property
        // encoding suits the peer that will read the message.
        return toProtobufMessageInternal(model, getRemoteVersion()).build();
    }

    @Override
    public BasicConfigurationPropertyModel fromProtobufMessage(Message theMessage)
        throws ProtobufDeserializationException {
        BasicConfigPropModelPB pb = (BasicConfigPropModelPB) theMessage;
        // The JSON conversion runs only when debug logging is on, so ordinary reads don't pay for
        // it.
        if (logger.isDebugEnabled()) {
            logger.debug("Deserializing property model '%s'".formatted(ProtobufUtil.protobufMsgToJson(pb)));
        }
        // Builds the mutable model, then returns what its getRawModel yields, so callers get the
        // declared model type.
        return fromProtobufMessageInternal(pb).getRawModel();
    }

    /**
     * Returns the builder rather than a built message so BasicMutableConfigPropModelSerializer can
     * nest it. A null remote version means configuration properties are never written in their
     * config form.
     */
    public static BasicConfigPropModelPB.Builder toProtobufMessageInternal(BasicConfigurationPropertyModel model,
                                                                    @Nullable Version remoteVersion)
        throws ProtobufSerializationException {

        List<InternalPropertyWrapper> allProps = model.getSerializableProperties();
        List<InternalPropertyPB> internalPropPBs = new ArrayList<>(allProps.size());

        // These are the unique properties, regardless of dependency branches.
        for (InternalPropertyWrapper pw : allProps) {
            InternalPropertyPB.Builder pwBuilder = InternalPropertyPB.newBuilder()
                .setRank(pw.getRank())
                .setImmutable(pw.isImmutable())
                .setExcludeFromUdt(pw.isExcludeFromUdt())
                .setCustomizable(pw.isCustomizable());

            applyProperty(pwBuilder, pw.getProp(), remoteVersion);

            // Blank or null classifications are left unset, so on reading hasClassification is
            // false and the wrapper gets null.
            if (StringUtils.isNotBlank(pw.getClassification())) {
                pwBuilder.setClassification(pw.getClassification());
            }

            // Check the allowed values for this property
            List<AnyObjectPB> allowedValPbs = new ArrayList<>();
            List<?> allowedListValues = pw.getAllowedListValues();
            // A null or empty list writes nothing; reading then decodes an empty list and never
            // sets allowed values on the wrapper.
            if (allowedListValues != null && !allowedListValues.isEmpty()) {
                for (Object val : allowedListValues) {
                    allowedValPbs.add(objSerializer.toProtobufMessage(val));
                }
                pwBuilder.addAllAllowedListValues(allowedValPbs);
            }

            // Check the dependent property branches for this property
            List<PropDependencyPB> dependentProps = new ArrayList<>();
            // Each key of the dependency map becomes one PropDependencyPB, with the key encoded by
            // the generic object serializer. Example: a property with keys A and B, each having
            // two dependents, yields two entries of two wrappers each.
            Map<?, Set<InternalPropertyWrapper>> dependencies = model.getDependencyMap(pw.getProp());
            for (Map.Entry<?, Set<InternalPropertyWrapper>> entry : dependencies.entrySet()) {
                Set<InternalPropertyWrapper> dependentPws = entry.getValue();
                List<InternalPropertyPB> serializedPws = new ArrayList<>(dependentPws.size());
                for (InternalPropertyWrapper dependent : dependentPws) {
                    // Dependents carry only flags, property and classification. Their allowed
                    // values and their own dependencies are written by their own top-level entry,
                    // and reading matches them back by property name.
                    InternalPropertyPB.Builder dependentBuilder = InternalPropertyPB.newBuilder()
                        .setRank(dependent.getRank())
                        .setImmutable(dependent.isImmutable())
                        .setExcludeFromUdt(dependent.isExcludeFromUdt())
                        .setCustomizable(dependent.isCustomizable());

                    applyProperty(dependentBuilder, dependent.getProp(), remoteVersion);

                    if (StringUtils.isNotBlank(dependent.getClassification())) {
                        dependentBuilder.setClassification(dependent.getClassification());
                    }

                    serializedPws.add(dependentBuilder.build());
                }

                PropDependencyPB dependencyPB = PropDependencyPB.newBuilder()
                    .setKey(objSerializer.toProtobufMessage(entry.getKey()))
                    .addAllValueSet(serializedPws)
                    .build();

                dependentProps.add(dependencyPB);
            }

            pwBuilder.addAllDependentProps(dependentProps);

            internalPropPBs.add(pwBuilder.build());
        }

        return BasicConfigPropModelPB.newBuilder()
            .addAllProps(internalPropPBs);
    }

    /**
     * The order of the checks matters. A configuration property is encoded as one only when
     * configPropSupported allows it; otherwise it falls through to the descriptive and basic
     * branches and is written only if it is also an instance of one of those. A property matching
     * no branch leaves all three fields unset.
     */
    private static void applyProperty(
        InternalPropertyPB.Builder builder, Property<?> prop, @Nullable Version remoteVersion)
        throws ProtobufSerializationException {

        if (prop instanceof BasicConfigurationProperty<?> cp && configPropSupported(remoteVersion)) {
            builder.setConfigProp(configPropSerializer.toProtobufMessage(cp));
        } else if (prop instanceof BasicDescriptiveProperty<?> dp) {
            builder.setDescriptiveProp(descPropSerializer.toProtobufMessage(dp));
        } else if (prop instanceof BasicProperty<?> bp) {
            BasicPropertyPB baseProp = basicPropSerializer.toProtobufMessage(bp);
            builder.setBaseProp(baseProp);
        }
    }

    /**
     * Reads whichever property field is present, checking the config field first. When neither the
     * config nor the descriptive field is set, the base field is read even if it is absent, and
     * protobuf then supplies its default instance.
     */
    private static BasicProperty<?> getProperty(InternalPropertyPB pb)
        throws ProtobufDeserializationException {

        if (pb.hasConfigProp()) {
            return configPropSerializer.fromProtobufMessage(pb.getConfigProp());
        } else if (pb.hasDescriptiveProp()) {
            return descPropSerializer.fromProtobufMessage(pb.getDescriptiveProp());
        } else {
            return basicPropSerializer.fromProtobufMessage(pb.getBaseProp());
        }
    }

    /**
     * Example: a null version gives false, a version equal to CONFIG_PROP_ADDED_VERSION gives
     * true, and any lower version gives false.
     */
    private static boolean configPropSupported(@Nullable Version remoteVersion) {
        if (remoteVersion == null) {
            // Without a known remote version, config properties are not sent as such.
            return false;
        }
        return remoteVersion.compareTo(CONFIG_PROP_ADDED_VERSION) >= 0;
    }

    /**
     * Processes entries in message order. Each wrapper is built, registered by name and added to
     * the model, and its dependency sets are attached after that.
     */
    public static BasicMutableConfigurationPropertyModel fromProtobufMessageInternal(BasicConfigPropModelPB pb)
        throws ProtobufDeserializationException {

        BasicMutableConfigurationPropertyModel mutableModel = BasicMutableConfigurationPropertyModel.of();
        List<InternalPropertyPB> serializedProps = pb.getPropsList();

        // Maps a property name to the wrapper built for it; a later top-level entry with the same
        // name replaces the earlier one.
        Map<String, InternalPropertyWrapper> builtIps = new HashMap<>();

        for (InternalPropertyPB serialized : serializedProps) {
            BasicProperty<?> baseProp = getProperty(serialized);

            // Convert list of values to typed collection of objects
            List<AnyObjectPB> allowedPbs = serialized.getAllowedListValuesList();
            // Decoded values keep the order they have in the message.
            List<Object> allowedValues = new ArrayList<>(allowedPbs.size());
            for (AnyObjectPB objectPB : allowedPbs) {
                allowedValues.add(objSerializer.fromProtobufMessage(objectPB));
            }

            // Get the dependent properties map
            Map<Object, Set<InternalPropertyWrapper>> dependencies = new HashMap<>();
            List<PropDependencyPB> dependentPropPbs = serialized.getDependentPropsList();
            for (PropDependencyPB propDependencyPB : dependentPropPbs) {

                Object key = objSerializer.fromProtobufMessage(propDependencyPB.getKey());

                // Set of internal property wrappers
                List<InternalPropertyPB> propList = propDependencyPB.getValueSetList();
                Set<InternalPropertyWrapper> dependentPropSet = new HashSet<>(propList.size());
                for (InternalPropertyPB propertyPB : propList) {
                    BasicProperty<?> dependentProp = getProperty(propertyPB);
                    // A dependent whose name already has a top-level wrapper reuses that object,
                    // along with its allowed values. Otherwise a standalone wrapper is built only
                    // from the flags and classification sent with the dependent.
                    if (builtIps.containsKey(dependentProp.getName())) {
                        dependentPropSet.add(builtIps.get(dependentProp.getName()));
                    } else {
                        int dependentRank = propertyPB.getRank();
                        boolean dependentImmutable = propertyPB.getImmutable();
                        boolean dependentCustomizable = propertyPB.getCustomizable();
                        boolean dependentUdtMember = propertyPB.getExcludeFromUdt();
                        String dependentClassification = null;
                        if (propertyPB.hasClassification()) {
                            dependentClassification = propertyPB.getClassification();
                        }

                        dependentPropSet.add(InternalPropertyWrapper.newBuilder()
                            .setProp(dependentProp)
                            .setRank(dependentRank)
                            .setCustomizable(dependentCustomizable)
                            .setImmutable(dependentImmutable)
                            .setExcludeFromUdt(dependentUdtMember)
                            .setClassification(dependentClassification)
                            .build());
                    }
                }

                // A key that repeats within one property replaces the earlier set, because the map
                // keeps one set per key.
                dependencies.put(key, dependentPropSet);
            }

            String classification = null;
            if (serialized.hasClassification()) {
                classification = serialized.getClassification();
            }

            InternalPropertyWrapper.Builder ipBuilder = InternalPropertyWrapper.newBuilder()
                .setRank(serialized.getRank())
                .setImmutable(serialized.getImmutable())
                .setExcludeFromUdt(serialized.getExcludeFromUdt())
                .setCustomizable(serialized.getCustomizable())
                .setClassification(classification)
                .setProp(baseProp);

            // An empty list counts as no allowed values, which mirrors writing, where empty lists
            // are skipped.
            if (!allowedValues.isEmpty()) {
                ipBuilder.setAllowedListValues(allowedValues);
            }

            // Dependent properties are not added recursively; they are resolved against the wrappers already built,
            // which relies on the properties arriving in top down dependency order.
            InternalPropertyWrapper ip = ipBuilder.build();

            // Registering the wrapper here lets later entries that list this property as a
            // dependent reuse this wrapper instead of building a copy.
            builtIps.put(ip.getProp().getName(), ip);
            // The parent wrapper is added first, and then each key's dependent set is attached to
            // it.
            mutableModel.addSerializableProperty(ip);

            // Add the dependent properties
            for (Map.Entry<?, Set<InternalPropertyWrapper>> entry : dependencies.entrySet()) {
                Set<InternalPropertyWrapper> dependentPws = entry.getValue();
                mutableModel.addDependentProperties(ip, entry.getKey(), dependentPws);
            }
        }

        return mutableModel;
    }
}
