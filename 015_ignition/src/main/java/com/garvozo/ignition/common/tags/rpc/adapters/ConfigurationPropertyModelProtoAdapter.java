/*
 * Serialises a configuration property model, including per-property rank, flags, classification,
 * allowed values and the dependent properties that hang off particular values. encode walks the
 * model's serialisable property wrappers and nests each dependency's wrappers recursively inside
 * the parent message. decode rebuilds wrappers into a mutable model and reattaches dependencies by
 * value key. A name-keyed cache makes sure that a property appearing both at top level and as a
 * dependent becomes one shared wrapper instance.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.config.BasicConfigurationPropertyModel;
import com.garvozo.ignition.common.config.BasicMutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.protocolbuffers.tags.ConfigPropModelProto;
import com.garvozo.ignition.common.protocolbuffers.tags.ConfigPropModelProto.ConfigPropModelPB;
import com.garvozo.ignition.common.protocolbuffers.tags.TagValueProto;
import com.garvozo.ignition.common.tags.rpc.TagProto.Adapter;
import com.garvozo.ignition.common.tags.rpc.TagProto.DecodeContext;
import com.garvozo.ignition.common.tags.rpc.TagProto.EncodeContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ConfigurationPropertyModelProtoAdapter implements Adapter<ConfigPropModelPB, ConfigurationPropertyModel> {

    @Override
    public ConfigPropModelPB parse(ByteString serialized) throws Exception {
        return ConfigPropModelPB.parseFrom(serialized);
    }

    @Override
    public ConfigPropModelPB encode(ConfigurationPropertyModel value, EncodeContext context) throws Exception {
        // the internal property wrappers are only reachable through the basic implementation
        BasicConfigurationPropertyModel model = (BasicConfigurationPropertyModel) value;
        // Only wrappers returned as serialisable are written; any others in the model are not
        // sent.
        List<BasicConfigurationPropertyModel.InternalPropertyWrapper> allProps = model.getSerializableProperties();

        ConfigPropModelPB.Builder builder = ConfigPropModelPB.newBuilder();
        for (BasicConfigurationPropertyModel.InternalPropertyWrapper pw : allProps) {
            // encodeWrapper also embeds each wrapper's dependency map, so the list order here sets
            // the top-level order seen by decode.
            builder.addProps(encodeWrapper(pw, model, context));
        }

        return builder.build();
    }

    @Override
    public ConfigurationPropertyModel decode(ConfigPropModelPB message, DecodeContext context) throws Exception {
        // The mutable model gathers the wrappers and dependency links, and getRawModel then
        // returns the finished model.
        BasicMutableConfigurationPropertyModel mutableModel = BasicMutableConfigurationPropertyModel.of();
        // This cache maps property names to wrappers for the whole decode, shared by top-level and
        // dependent entries.
        HashMap<String, BasicConfigurationPropertyModel.InternalPropertyWrapper> builtWrappers = new HashMap<>();

        for (ConfigPropModelProto.InternalPropertyWrapperPB serialized : message.getPropsList()) {
            // If this property was already decoded as another entry's dependent, the cached
            // wrapper is returned and this entry's own fields are ignored.
            BasicConfigurationPropertyModel.InternalPropertyWrapper pw = decodeWrapper(serialized, builtWrappers, context);
            mutableModel.addSerializableProperty(pw);

            // Only dependency lists on top-level entries are attached here; nested copies of
            // wrappers inside a dependency set are decoded only for their own fields.
            for (ConfigPropModelProto.PropertyDependencyPB depPb : serialized.getDependentPropsList()) {
                // The key is the value of pw's property that activates this dependent set, decoded
                // back to its Java object.
                Object key = context.decodeValue(depPb.getKey());
                Set<BasicConfigurationPropertyModel.InternalPropertyWrapper> dependentSet = new HashSet<>(depPb.getValueSetCount());
                for (ConfigPropModelProto.InternalPropertyWrapperPB depPropPb : depPb.getValueSetList()) {
                    dependentSet.add(decodeWrapper(depPropPb, builtWrappers, context));
                }

                // For example, a key of true with two dependent wrappers records that those two
                // properties depend on pw taking the value true.
                mutableModel.addDependentProperties(pw, key, dependentSet);
            }
        }

        return mutableModel.getRawModel();
    }

    private ConfigPropModelProto.InternalPropertyWrapperPB encodeWrapper(BasicConfigurationPropertyModel.InternalPropertyWrapper pw,
                                                                         BasicConfigurationPropertyModel model,
                                                                         EncodeContext context) throws Exception
    {
        // The four scalar fields and the property are always written; classification and allowed
        // values are only added when present.
        ConfigPropModelProto.InternalPropertyWrapperPB.Builder builder = ConfigPropModelProto.InternalPropertyWrapperPB.newBuilder()
            .setRank(pw.getRank())
            .setImmutable(pw.isImmutable())
            .setExcludeFromUdt(pw.isExcludeFromUdt())
            .setCustomizable(pw.isCustomizable())
            .setProp(context.encode(pw.getProp()));

        // Blank or null classifications are omitted, and decode uses hasClassification to leave
        // them unset.
        if (StringUtils.isNotBlank(pw.getClassification())) {
            builder.setClassification(pw.getClassification());
        }

        // Allowed values come from the model rather than the wrapper, so they are flattened into
        // the wrapper message here for decode to store on the wrapper.
        Optional<? extends Collection<?>> allowedValues = model.getAllowedValues(pw.getProp());
        if (allowedValues.isPresent()) {
            for (Object val : allowedValues.get()) {
                builder.addAllowedListValues(context.encodeValue(val));
            }
        }

        // Each dependency key becomes one PropertyDependencyPB, and its dependents are encoded in
        // full, including their own dependencies.
        Map<?, Set<BasicConfigurationPropertyModel.InternalPropertyWrapper>> dependencies = model.getDependencyMap(pw.getProp());
        for (Map.Entry<?, Set<BasicConfigurationPropertyModel.InternalPropertyWrapper>> entry : dependencies.entrySet()) {
            ConfigPropModelProto.PropertyDependencyPB.Builder depBuilder = ConfigPropModelProto.PropertyDependencyPB.newBuilder()
                .setKey(context.encodeValue(entry.getKey()));

            for (BasicConfigurationPropertyModel.InternalPropertyWrapper dependent : entry.getValue()) {
                depBuilder.addValueSet(encodeWrapper(dependent, model, context));
            }

            builder.addDependentProps(depBuilder.build());
        }

        return builder.build();
    }

    private BasicConfigurationPropertyModel.InternalPropertyWrapper decodeWrapper(ConfigPropModelProto.InternalPropertyWrapperPB pb,
                                                                                  Map<String, BasicConfigurationPropertyModel.InternalPropertyWrapper> builtWrappers,
                                                                                  DecodeContext context) throws Exception
    {
        // The property is decoded first because its name is the cache key.
        Property<?> prop = context.decode(pb.getProp());
        // The first decoded occurrence of a name wins, which keeps dependent and top-level
        // references pointing to the same instance.
        if (builtWrappers.containsKey(prop.getName())) {
            return builtWrappers.get(prop.getName());
        }

        BasicConfigurationPropertyModel.InternalPropertyWrapper.Builder builder = BasicConfigurationPropertyModel.InternalPropertyWrapper.newBuilder()
            .setProp(prop)
            .setRank(pb.getRank())
            .setImmutable(pb.getImmutable())
            .setExcludeFromUdt(pb.getExcludeFromUdt())
            .setCustomizable(pb.getCustomizable());

        if (pb.hasClassification()) {
            builder.setClassification(pb.getClassification());
        }

        // An empty repeated field leaves allowed values unset on the builder instead of storing an
        // empty list.
        if (pb.getAllowedListValuesCount() > 0) {
            ArrayList<Object> allowedValues = new ArrayList<>(pb.getAllowedListValuesCount());
            for (TagValueProto.TagValuePB valuePb : pb.getAllowedListValuesList()) {
                allowedValues.add(context.decodeValue(valuePb));
            }

            builder.setAllowedListValues(allowedValues);
        }

        BasicConfigurationPropertyModel.InternalPropertyWrapper wrapper = builder.build();
        // The wrapper is cached only after it is built, so later references to the same name reuse
        // it.
        builtWrappers.put(prop.getName(), wrapper);

        return wrapper;
    }
}
