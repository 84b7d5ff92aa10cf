/*
 * Maps an ImmutableResource to and from an ImmutableResourcePB field by field. The fields are the
 * collection name, the resource path (through ResourcePathSerializer), the scope, the flags, the
 * version, optional documentation, a list of raw-byte data entries and a list of JSON-text
 * attribute entries. On write both maps are flattened into key/value entry lists, and on read they
 * are rebuilt into HashMaps. A key whose value is absent travels as an entry with no value and
 * comes back as a null map value.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.resource;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB;
import com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ResourceAttrMapEntry;
import com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ResourceDataMapEntry;
import com.garvozo.ignition.common.resourcecollection.ImmutableResource;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ImmutableResourceSerializer implements ProtobufSerializable<ImmutableResource, ImmutableResourcePB> {

    /**
     * Used in both directions to encode and decode the nested resource path message.
     */
    private final ResourcePathSerializer pathSerializer = new ResourcePathSerializer();

    @Override
    public ImmutableResourcePB getProtoMsgInstance() {
        return ImmutableResourcePB.getDefaultInstance();
    }

    @Override
    public ImmutableResourcePB toProtobufMessage(
        ImmutableResource theObject
    ) throws ProtobufSerializationException {
        final ImmutableResourcePB.Builder builder = ImmutableResourcePB.newBuilder();
        // The collection name is stored in the message's projectName field, and
        // fromProtobufMessage reads it back from there.
        builder.setProjectName(theObject.getCollectionName());
        builder.setResourcePath(pathSerializer.toProtobufMessage(theObject.getResourcePath()));
        builder.setApplicationScope(theObject.getApplicationScope());
        builder.setFolder(theObject.isFolder());
        builder.setOverridable(theObject.isOverridable());
        builder.setRestricted(theObject.isRestricted());
        builder.setVersion(theObject.getVersion());
        builder.setUnary(theObject.isUnary());
        // Protobuf builder setters reject null, so documentation is only set when present. On
        // read, hasDocumentation keeps it null instead of taking the field's default.
        if (theObject.getDocumentation() != null) {
            builder.setDocumentation(theObject.getDocumentation());
        }
        List<ResourceDataMapEntry> resourceEntries = new ArrayList<>();
        for (String dataKey : theObject.getDataKeys()) {
            Optional<ImmutableBytes> resourceBytes = theObject.getData(dataKey);
            if (resourceBytes.isPresent()) {
                // The bytes are wrapped in a ByteString. An empty Optional still yields an entry
                // with the key and no value, so the key survives the round trip.
                resourceEntries.add(ResourceDataMapEntry.newBuilder().setKey(dataKey)
                        .setValue(ByteString.copyFrom(resourceBytes.get().getBytes())).build());
            } else {
                resourceEntries.add(ResourceDataMapEntry.newBuilder().setKey(dataKey).build());
            }
        }
        builder.addAllData(resourceEntries);
        List<ResourceAttrMapEntry> attributeEntries = new ArrayList<>();
        for (String attributeKey : theObject.getAttributes().keySet()) {
            Optional<JsonElement> json = theObject.getAttribute(attributeKey);
            if (json.isPresent()) {
                // Attributes travel as the JSON text produced by toString and are reparsed with
                // JsonParser on read. For example, an attribute {"a":1} is sent as the string
                // {"a":1}.
                attributeEntries.add(ResourceAttrMapEntry.newBuilder().setKey(attributeKey)
                        .setValue(json.get().toString()).build());
            } else {
                attributeEntries.add(ResourceAttrMapEntry.newBuilder().setKey(attributeKey).build());
            }
        }
        builder.addAllAttributes(attributeEntries);

        return builder.build();
    }

    @Override
    public ImmutableResource fromProtobufMessage(
        Message theMessage
    ) throws ProtobufDeserializationException {
        ImmutableResourcePB pb = (ImmutableResourcePB) theMessage;
        ResourceBuilder builder = Resource.newBuilder();
        builder.setResourceCollectionName(pb.getProjectName());
        builder.setResourcePath(pathSerializer.fromProtobufMessage(pb.getResourcePath()));
        builder.setApplicationScope(pb.getApplicationScope());
        builder.setFolder(pb.getFolder());
        builder.setOverridable(pb.getOverridable());
        builder.setRestricted(pb.getRestricted());
        builder.setVersion(pb.getVersion());
        builder.setUnary(pb.getUnary());
        if (pb.hasDocumentation()) {
            builder.setDocumentation(pb.getDocumentation());
        }

        List<ResourceDataMapEntry> pbDataEntries = pb.getDataList();
        Map<String, ImmutableBytes> dataMap = new HashMap<>();
        // Entries are put in list order, so if a key appears twice the later entry wins. An entry
        // without a value maps its key to null.
        for (ResourceDataMapEntry entry : pbDataEntries) {
            String key = entry.getKey();
            ImmutableBytes data = null;
            if (entry.hasValue()) {
                data = ImmutableBytes.copyOf(entry.getValue().toByteArray());
            }
            dataMap.put(key, data);
        }
        // The whole map, including null values for valueless entries, is handed to the builder at
        // once after the loop.
        builder.setData(dataMap);

        List<ResourceAttrMapEntry> pbAttributeEntries = pb.getAttributesList();
        Map<String, JsonElement> attributeMap = new HashMap<>();
        for (ResourceAttrMapEntry entry : pbAttributeEntries) {
            String key = entry.getKey();
            JsonElement value = null;
            if (entry.hasValue()) {
                value = JsonParser.parseString(entry.getValue());
            }
            attributeMap.put(key, value);
        }
        builder.setAttributes(attributeMap);

        // The cast assumes ResourceBuilder.build() returns an ImmutableResource, the same
        // assumption EffectiveResourceSerializer makes when copying delegates.
        return (ImmutableResource) builder.build();
    }
}
