/*
 * Converts tag references to and from their message. A reference pairs a tag path with the
 * resource locations that refer to it, plus an access type, a time, a quality and a count. The tag
 * path and the quality go through the context's adapters. The reference path, its locations and
 * the type enum are converted by private helpers here, and each encode helper has a matching
 * decode helper. A location is flattened into its resource id parts and a property map.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.protocolbuffers.QualityCodeProto;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto;
import com.garvozo.ignition.common.protocolbuffers.tags.TagReferenceProto;
import com.garvozo.ignition.common.protocolbuffers.tags.TagReferenceProto.TagReferenceLocationPB;
import com.garvozo.ignition.common.protocolbuffers.tags.TagReferenceProto.TagReferencePB;
import com.garvozo.ignition.common.protocolbuffers.tags.TagReferenceProto.TagReferencePathPB;
import com.garvozo.ignition.common.protocolbuffers.tags.TagReferenceProto.TypePB;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.tags.config.model.TagReference;
import com.garvozo.ignition.common.tags.config.model.TagReference.Type;
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;
import com.garvozo.ignition.common.tags.config.model.TagReferencePath;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.rpc.TagProto;
import com.garvozo.ignition.common.tags.rpc.TagProto.DecodeContext;
import com.garvozo.ignition.common.tags.rpc.TagProto.EncodeContext;

import java.util.ArrayList;
import java.util.List;

public class TagReferenceProtoAdapter
    implements TagProto.Adapter<TagReferencePB, TagReference> {

    @Override
    public TagReferencePB parse(ByteString serialized) throws Exception {
        return TagReferencePB.parseFrom(serialized);
    }

    @Override
    public TagReferencePB encode(TagReference value, EncodeContext context) throws Exception {
        TagReferencePB.Builder builder = TagReferencePB.newBuilder();
        builder.setTagPath((TagPathProto.TagPathPB) context.encode(value.getTagPath()));
        builder.setTagReferencePath(encodeReferencePath(value.getReferencePath()));
        // The type is mapped by a local switch rather than through the context's enum mapping.
        builder.setType(encodeType(value.getType()));
        // Time and count are copied as raw longs with no conversion, and decode reads them back
        // the same way.
        builder.setTime(value.getTime());
        builder.setQuality((QualityCodeProto.QualityCodePB) context.encode(value.getQuality()));
        builder.setCount(value.getCount());
        return builder.build();
    }

    @Override
    public TagReference decode(TagReferencePB message, DecodeContext context) throws Exception {
        TagPath tagPath = (TagPath) context.decode(message.getTagPath());
        TagReferencePath referencePath = decodeReferencePath(message.getTagReferencePath());
        Type type = decodeType(message.getType());
        long time = message.getTime();
        QualityCode quality = (QualityCode) context.decode(message.getQuality());
        long count = message.getCount();
        return new TagReference(tagPath, referencePath, type, time, quality, count);
    }

    /**
     * Locations are appended in the order getLocations yields them, and decode rebuilds the list
     * in that same order.
     */
    private TagReferencePathPB encodeReferencePath(TagReferencePath path) {
        TagReferencePathPB.Builder builder = TagReferencePathPB.newBuilder();
        for (TagReferenceLocation location : path.getLocations()) {
            builder.addLocations(encodeLocation(location));
        }
        return builder.build();
    }

    /**
     * The resource id is split into collection name, module id and folder path, and decodeLocation
     * reassembles them in the same order.
     */
    private TagReferenceLocationPB encodeLocation(TagReferenceLocation location) {
        ResourceId resourceId = location.getResourceId();
        TagReferenceLocationPB.Builder builder = TagReferenceLocationPB.newBuilder()
            .setCollectionName(resourceId.getResourceCollectionName())
            .setModuleId(resourceId.getResourceType().moduleId())
            .setFolderPath(resourceId.getFolderPath());
        // The type id is optional: it is written only when non-null, so decode can restore null
        // through hasTypeId.
        if (resourceId.getResourceType().typeId() != null) {
            builder.setTypeId(resourceId.getResourceType().typeId());
        }
        // Every entry of the complete reference map is copied into the message's properties map.
        location.getCompleteReferenceMap()
            .forEach(builder::putProperties);
        return builder.build();
    }

    private TagReferencePath decodeReferencePath(TagReferencePathPB message) {
        List<TagReferenceLocation> locations = new ArrayList<>();
        for (TagReferenceLocationPB locationPB : message.getLocationsList()) {
            locations.add(decodeLocation(locationPB));
        }
        return new TagReferencePath(locations);
    }

    private TagReferenceLocation decodeLocation(TagReferenceLocationPB message) {
        // The ResourceType is rebuilt from the module id and the optional type id, with null
        // standing for an unset type id, as the encoder left it.
        ResourceId resourceId = new ResourceId(
            message.getCollectionName(),
            new ResourceType(
                message.getModuleId(),
                message.hasTypeId() ? message.getTypeId() : null
            ),
            message.getFolderPath()
        );
        TagReferenceLocation.Builder builder = TagReferenceLocation.builder(resourceId);
        // All properties are set on the builder before the location is constructed from it.
        message.getPropertiesMap().forEach(builder::set);
        return new TagReferenceLocation(builder);
    }

    /**
     * The switch expression has no default, so Java requires a case for every Type constant;
     * adding a constant to Type stops this from compiling until it is mapped here.
     */
    private TagReferenceProto.TypePB encodeType(Type type) {
        return switch (type) {
            case READ -> TypePB.READ;
            case WRITE -> TypePB.WRITE;
            case CONFIG -> TypePB.CONFIG;
            case SUB -> TypePB.SUB;
            case SUB_ACTIVE -> TypePB.SUB_ACTIVE;
        };
    }

    /**
     * READ and any TypePB constant not listed, such as an unrecognized wire value, fall to the
     * default and become READ.
     */
    private Type decodeType(TypePB type) {
        return switch (type) {
            case WRITE -> Type.WRITE;
            case CONFIG -> Type.CONFIG;
            case SUB -> Type.SUB;
            case SUB_ACTIVE -> Type.SUB_ACTIVE;
            default -> Type.READ;
        };
    }
}
