/*
 * Converts a RedundancyResourceDiff to and from protobuf, carrying four parts. These are a
 * manifest digest, the absolute resource diffs, a map from created collection names to their
 * resource collection manifests, and the names of deleted collections. Resource diffs and
 * manifests are delegated to the two resource-package serializers held as fields, while the digest
 * and names are copied as they are. On the way back, the diff is constructed from the resource
 * diffs and digest first. The created and deleted collections are then added one at a time through
 * its add methods.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.redundancy;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB;
import com.garvozo.ignition.common.protocolbuffers.ResourceCollectionManifestProto.ManifestPB;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionDiff.AbsoluteDiff;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.gateway.gan.protoserializers.resource.ResourceAbsoluteDiffSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.resource.ResourceCollectionManifestSerializer;
import com.garvozo.ignition.gateway.protocolbuffers.RedundancyResourceDiffProto.RedundancyResourceDiffPB;
import com.garvozo.ignition.gateway.redundancy.state.sync.providers.RedundancyResourceDiff;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RedundancyResourceDiffSerializer
    implements ProtobufSerializable<RedundancyResourceDiff, RedundancyResourceDiffPB> {

    private final ResourceAbsoluteDiffSerializer absoluteDiffSerializer = new ResourceAbsoluteDiffSerializer();

    private final ResourceCollectionManifestSerializer manifestSerializer = new ResourceCollectionManifestSerializer();

    @Override
    public RedundancyResourceDiffPB getProtoMsgInstance() {
        return RedundancyResourceDiffPB.getDefaultInstance();
    }

    @Override
    public RedundancyResourceDiffPB toProtobufMessage(RedundancyResourceDiff redundancyDiff)
            throws ProtobufSerializationException {

        RedundancyResourceDiffPB.Builder builder = RedundancyResourceDiffPB.newBuilder()
                .setManifestDigest(redundancyDiff.getManifestDigest());

        // The repeated field takes whatever order this Set iterates in, so the receiver's list
        // order follows the sender's set order.
        Set<AbsoluteDiff> resourceDiffs = redundancyDiff.getResourceDiffs();

        List<ResourceAbsoluteDiffPB> absoluteDiffPbs = new ArrayList<>();
        for (AbsoluteDiff absoluteDiff : resourceDiffs) {
            // A failure on any single diff propagates as ProtobufSerializationException, and no
            // partial message is returned.
            absoluteDiffPbs.add(absoluteDiffSerializer.toProtobufMessage(absoluteDiff));
        }

        builder.addAllResourceDiffs(absoluteDiffPbs);

        // Each created collection becomes one protobuf map entry keyed by its name, and a protobuf
        // map keeps one value per key.
        for (Map.Entry<String, ResourceCollectionManifest> createdEntry : redundancyDiff.getCreatedCollections()
                .entrySet()) {
            builder.putCreatedCollections(createdEntry.getKey(),
                                          manifestSerializer.toProtobufMessage(createdEntry.getValue()));
        }

        // Deleted collections are read only through forEach, and the names are copied into a list
        // so they can be passed in one addAllDeletedCollections call.
        List<String> deletedPbs = new ArrayList<>();
        redundancyDiff.getDeletedCollections().forEach(deletedPbs::add);
        builder.addAllDeletedCollections(deletedPbs);

        return builder.build();
    }

    @Override
    public RedundancyResourceDiff fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        RedundancyResourceDiffPB redundancyDiffPb = (RedundancyResourceDiffPB) theMessage;

        // The list is presized to the repeated field's count and filled in wire order.
        List<AbsoluteDiff> absoluteDiffs = new ArrayList<>(redundancyDiffPb.getResourceDiffsCount());
        for (ResourceAbsoluteDiffPB diffPB : redundancyDiffPb.getResourceDiffsList()) {
            absoluteDiffs.add(absoluteDiffSerializer.fromProtobufMessage(diffPB));
        }

        // The constructor takes only the resource diffs and digest, so the collection changes are
        // added to the built object below.
        RedundancyResourceDiff redundancyDiff = new RedundancyResourceDiff(absoluteDiffs,
                                                                           redundancyDiffPb.getManifestDigest());

        for (Map.Entry<String, ManifestPB> createdEntry : redundancyDiffPb.getCreatedCollectionsMap().entrySet()) {
            // Each created manifest is decoded and added under its collection name; an item that
            // fails to decode aborts the whole call.
            redundancyDiff.addCreatedCollection(createdEntry.getKey(), manifestSerializer.fromProtobufMessage(
                    createdEntry.getValue()));
        }

        // Deleted names are added in wire order, with one addDeletedCollection call per name.
        redundancyDiffPb.getDeletedCollectionsList().forEach(item -> redundancyDiff.addDeletedCollection(item));

        return redundancyDiff;
    }
}
