/*
 * Converts a ParameterModel to and from ParameterModelPB; the model holds a UDT type path,
 * optional root parameters and per-member property sets. Writing stores the type path and the root
 * set taken from get(null), then one entry per member whose path is the type path with the member
 * appended. Reading rebuilds the model from the type path and root set, then adds each entry in
 * list order. Property sets go through PropertySetSerializer and paths through TagPathSerializer.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.ParameterModelProto.ParameterModelEntryPB;
import com.garvozo.ignition.common.protocolbuffers.ParameterModelProto.ParameterModelPB;
import com.garvozo.ignition.common.tags.browsing.ParameterModel;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.gateway.gan.protoserializers.PropertySetSerializer;
import com.garvozo.metro.api.ProtobufSerializable;

public class ParameterModelSerializer implements ProtobufSerializable<ParameterModel, ParameterModelPB> {

    private final TagPathSerializer pathSerializer;
    private final PropertySetSerializer propertySetSerializer;

    public ParameterModelSerializer() {
        this.pathSerializer = new TagPathSerializer();
        propertySetSerializer = new PropertySetSerializer();
    }

    @Override
    public ParameterModelPB getProtoMsgInstance() {
        return ParameterModelPB.getDefaultInstance();
    }

    @Override
    public ParameterModelPB toProtobufMessage(ParameterModel theObject) throws ProtobufSerializationException {
        ParameterModelPB.Builder builder = ParameterModelPB.newBuilder();
        builder.setUdtPath(pathSerializer.toProtobufMessage(theObject.getTypePath()));

        // Root parameters are keyed by a null member path. When there are none, no rootParams
        // field is written and reading passes null to the constructor.
        BoundPropertySet rootPropertySet = theObject.get(null);

        if (rootPropertySet != null) {
            builder.setRootParams(propertySetSerializer.toProtobufMessage(theObject.get(null)));
        }

        for (TagPath member : theObject.getMembers()) {
            builder.addModel(createEntry(theObject, theObject.getTypePath(), member));
        }

        return builder.build();
    }

    private ParameterModelEntryPB createEntry(ParameterModel model, TagPath udtPath, TagPath member) throws ProtobufSerializationException {
        // Entry paths hold the type path followed by the member path, not the member path alone.
        TagPath fullPath = BasicTagPath.append(udtPath, member);
        ParameterModelEntryPB.Builder builder = ParameterModelEntryPB.newBuilder()
                .setPath(pathSerializer.toProtobufMessage(fullPath));


        BoundPropertySet memberProps = model.get(member);
        if (memberProps != null) {
            builder.setProps(propertySetSerializer.toProtobufMessage(memberProps));
        }

        return builder.build();
    }

    @Override
    public ParameterModel fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {

        TagPath udtPath = pathSerializer.fromProtobufMessage(((ParameterModelPB) theMessage).getUdtPath());
        // The cast requires the decoded set to be a BoundPropertySet; any other result throws
        // ClassCastException.
        BoundPropertySet rootProps = ((ParameterModelPB) theMessage).hasRootParams() ? (BoundPropertySet) propertySetSerializer.fromProtobufMessage(((ParameterModelPB) theMessage).getRootParams()) : null;

        ParameterModel model = new ParameterModel(udtPath, rootProps);

        for (ParameterModelEntryPB entryPB : ((ParameterModelPB) theMessage).getModelList()) {
            // The path read back is the combined path written by createEntry, and it is passed to
            // add unchanged.
            TagPath memberPath = pathSerializer.fromProtobufMessage(entryPB.getPath());
            // A missing props field means the member had no property set, so it is added with
            // null.
            BoundPropertySet memberProps = entryPB.hasProps() ? (BoundPropertySet) propertySetSerializer.fromProtobufMessage(entryPB.getProps()) : null;
            model.add(memberPath, memberProps);
        }

        return model;
    }
}
