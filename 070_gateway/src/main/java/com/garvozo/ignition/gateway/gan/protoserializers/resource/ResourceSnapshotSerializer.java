/*
 * Converts a Snapshot, made of a resource collection name, a manifest and a collection of resource
 * signatures, to and from a ResourceSnapshotPB. The manifest and each signature go to their own
 * serializers, which are built once in the constructor. Signatures are written as a repeated field
 * in the order the snapshot's collection yields them. They are read back into a HashSet, so their
 * order is lost and equal signatures collapse into one.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.resource;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.ResourceSignatureProto.ResourceSignaturePB;
import com.garvozo.ignition.common.protocolbuffers.ResourceSnapshotProto.ResourceSnapshotPB;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.ignition.common.resourcecollection.Snapshot;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.HashSet;

public class ResourceSnapshotSerializer implements ProtobufSerializable<Snapshot, ResourceSnapshotPB> {
    private final ResourceIdSerializer idSerializer;
    private final ResourceSignatureSerializer signatureSerializer;
    private final ResourceCollectionManifestSerializer manifestSerializer;

    public ResourceSnapshotSerializer() {
        idSerializer = new ResourceIdSerializer();
        signatureSerializer = new ResourceSignatureSerializer();
        manifestSerializer = new ResourceCollectionManifestSerializer();
    }

    @Override
    public ResourceSnapshotPB getProtoMsgInstance() {
        return ResourceSnapshotPB.getDefaultInstance();
    }

    @Override
    public ResourceSnapshotPB toProtobufMessage(Snapshot theObject) throws ProtobufSerializationException {
        var builder = ResourceSnapshotPB.newBuilder();
        builder.setResourceCollectionName(theObject.getResourceCollectionName());
        builder.setManifest(manifestSerializer.toProtobufMessage(theObject.getManifest()));
        // Presized to the signature count so the list never grows while the signatures are added.
        var signaturePbs = new ArrayList<ResourceSignaturePB>(theObject.getSignatures().size());
        for (ResourceSignature signature : theObject.getSignatures()) {
            signaturePbs.add(signatureSerializer.toProtobufMessage(signature));
        }
        builder.addAllSignatures(signaturePbs);
        return builder.build();
    }

    @Override
    public Snapshot fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        var pb = (ResourceSnapshotPB) theMessage;
        var manifest = manifestSerializer.fromProtobufMessage(pb.getManifest());
        // Sized from the repeated-field count. If, for example, three entries decode to two equal
        // signatures, the set ends up holding two.
        var signatures = new HashSet<ResourceSignature>(pb.getSignaturesCount());
        for (var signaturePb : pb.getSignaturesList()) {
            signatures.add(signatureSerializer.fromProtobufMessage(signaturePb));
        }
        // The collection name is read directly; an unset name arrives as the empty string, since
        // protobuf string fields default to it.
        return new Snapshot(pb.getResourceCollectionName(), manifest, signatures);
    }
}
