/*
 * Serializes the mutable configuration property model by wrapping the base model message built by
 * BasicConfigPropModelSerializer and adding the model version and the classified properties.
 * Classified properties map a type id to a map from a parent descriptive property to its ordered
 * list of child descriptive properties, and one descriptive property serializer encodes each of
 * them. Reading rebuilds the base model first, then rebuilds the classified map and passes it,
 * with the version, to setDeserializedFields on that same model.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.BasicMutableConfigurationPropertyModel;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.BasicDescriptivePropertyProto.BasicDescriptivePropertyPB;
import com.garvozo.ignition.common.protocolbuffers.BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB;
import com.garvozo.ignition.common.protocolbuffers.BasicMutableConfigPropModelProto.ClassifiedChildPropPB;
import com.garvozo.ignition.common.protocolbuffers.BasicMutableConfigPropModelProto.ClassifiedPropertyPB;
import com.garvozo.ignition.gateway.gan.protoserializers.BasicDescriptivePropertySerializer;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class BasicMutableConfigPropModelSerializer
    implements ProtobufSerializable<BasicMutableConfigurationPropertyModel, BasicMutableConfigPropModelPB> {

    private final BasicDescriptivePropertySerializer descPropSerializer = new BasicDescriptivePropertySerializer();

    @Override
    public BasicMutableConfigPropModelPB getProtoMsgInstance() {
        return BasicMutableConfigPropModelPB.getDefaultInstance();
    }

    @Override
    public BasicMutableConfigPropModelPB toProtobufMessage(BasicMutableConfigurationPropertyModel model)
        throws ProtobufSerializationException {

        // The remote version is passed through, so the nested base model picks the same property
        // encoding as the standalone serializer would.
        var baseBuilder = BasicConfigPropModelSerializer.toProtobufMessageInternal(model, getRemoteVersion());


        // Each type id becomes one ClassifiedPropertyPB, and each parent within it one
        // ClassifiedChildPropPB that holds its children in list order. Example: one type with two
        // parents of three children each gives one entry with two child groups.
        Map<String, Map<BasicDescriptiveProperty<?>, List<BasicDescriptiveProperty<?>>>> map = model.getClassifiedProperties();
        List<ClassifiedPropertyPB> typeProps = new ArrayList<>();
        if (!map.isEmpty()) {
            for (Entry<String, Map<BasicDescriptiveProperty<?>, List<BasicDescriptiveProperty<?>>>> entry : map.entrySet()) {
                var classifiedBuilder = ClassifiedPropertyPB.newBuilder();
                classifiedBuilder.setTypeId(entry.getKey());

                List<ClassifiedChildPropPB> classifiedChildPBs = new ArrayList<>();
                Map<BasicDescriptiveProperty<?>, List<BasicDescriptiveProperty<?>>> propsMap = entry.getValue();
                for (Entry<BasicDescriptiveProperty<?>, List<BasicDescriptiveProperty<?>>> propEntry : propsMap.entrySet()) {
                    BasicDescriptivePropertyPB keyPropPb = descPropSerializer.toProtobufMessage(propEntry.getKey());

                    List<BasicDescriptivePropertyPB> childList = new ArrayList<>();
                    for (var child : propEntry.getValue()) {
                        var childPb = descPropSerializer.toProtobufMessage(child);
                        childList.add(childPb);
                    }

                    ClassifiedChildPropPB childPropPb = ClassifiedChildPropPB.newBuilder()
                        .setParentProp(keyPropPb)
                        .addAllChildProps(childList)
                        .build();

                    classifiedChildPBs.add(childPropPb);
                }

                classifiedBuilder.addAllProps(classifiedChildPBs);
                typeProps.add(classifiedBuilder.build());
            }
        }


        // The base builder is set as is, and protobuf builds it when the outer message is built.
        return BasicMutableConfigPropModelPB.newBuilder()
            .setBasicConfigPropModel(baseBuilder)
            .setModelVersion(model.getCurrentModelVersion())
            .addAllClassifiedProps(typeProps)
            .build();
    }

    @Override
    public BasicMutableConfigurationPropertyModel fromProtobufMessage(Message theMessage)
        throws ProtobufDeserializationException {

        BasicMutableConfigPropModelPB pb = (BasicMutableConfigPropModelPB) theMessage;
        // Reading the base model first gives the mutable model that the classified data is then
        // attached to.
        BasicMutableConfigurationPropertyModel model = BasicConfigPropModelSerializer.fromProtobufMessageInternal(pb.getBasicConfigPropModel());

        List<ClassifiedPropertyPB> typeProps = pb.getClassifiedPropsList();

        Map<String, Map<BasicDescriptiveProperty<?>, List<BasicDescriptiveProperty<?>>>> map = new HashMap<>();
        for (var typeProp : typeProps) {
            String typeId = typeProp.getTypeId();

            // Parents are map keys, so two groups whose parent properties are equal collapse into
            // one and the later list wins. The order of the groups is not guaranteed to match the
            // message.
            Map<BasicDescriptiveProperty<?>, List<BasicDescriptiveProperty<?>>> typeMap = new HashMap<>();

            List<ClassifiedChildPropPB> props = typeProp.getPropsList();
            for (ClassifiedChildPropPB propPb : props) {
                BasicDescriptiveProperty<?> theProp = descPropSerializer.fromProtobufMessage(
                    propPb.getParentProp());

                List<BasicDescriptiveProperty<?>> childPropsList = new ArrayList<>();
                for (var childPb : propPb.getChildPropsList()) {
                    BasicDescriptiveProperty<?> childProp = descPropSerializer.fromProtobufMessage(childPb);
                    childPropsList.add(childProp);
                }

                typeMap.put(theProp, childPropsList);
            }

            // A type id that repeats replaces the earlier map.
            map.put(typeId, typeMap);
        }

        // Version and classified map are applied only after every group decodes, so a failure
        // while decoding any group throws before they are set.
        model.setDeserializedFields(pb.getModelVersion(), map);

        return model;
    }
}
