/*
 * Serializes an AbsoluteDiff, which is a collection name plus an ordered list of change
 * operations, into a ResourceAbsoluteDiffPB and back. On write, each operation becomes a
 * ResourceChangeOperationPB wrapper with one of create, modify, delete or manifest set. Resources,
 * signatures and manifests are handed to the three sibling serializers held in fields. Operation
 * order is kept in both directions. An operation of an unknown kind makes either direction throw
 * rather than being skipped.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.resource;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.ResourceAbsoluteDiffProto.CreateOperation;
import com.garvozo.ignition.common.protocolbuffers.ResourceAbsoluteDiffProto.DeleteOperation;
import com.garvozo.ignition.common.protocolbuffers.ResourceAbsoluteDiffProto.ManifestOperation;
import com.garvozo.ignition.common.protocolbuffers.ResourceAbsoluteDiffProto.ModifyOperation;
import com.garvozo.ignition.common.protocolbuffers.ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB;
import com.garvozo.ignition.common.protocolbuffers.ResourceAbsoluteDiffProto.ResourceChangeOperationPB;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation.CreateResourceOperation;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation.DeleteResourceOperation;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation.ManifestChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation.ModifyResourceOperation;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionDiff;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionDiff.AbsoluteDiff;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;

import java.util.ArrayList;

public class ResourceAbsoluteDiffSerializer
    implements ProtobufSerializable<AbsoluteDiff, ResourceAbsoluteDiffPB> {

    /**
     * These helpers are reused for every operation. ResourceSerializer handles the general
     * Resource type carried by create and modify operations.
     */
    private final ResourceSerializer resourceSerializer = new ResourceSerializer();
    private final ResourceSignatureSerializer signatureSerializer = new ResourceSignatureSerializer();
    private final ResourceCollectionManifestSerializer manifestSerializer = new ResourceCollectionManifestSerializer();

    @Override
    public ResourceAbsoluteDiffPB getProtoMsgInstance() {
        return ResourceAbsoluteDiffPB.getDefaultInstance();
    }

    @Override
    public ResourceAbsoluteDiffPB toProtobufMessage(
        AbsoluteDiff absoluteDiff
    ) throws ProtobufSerializationException {
        var changeOpPbs = new ArrayList<ResourceChangeOperationPB>();
        for (ChangeOperation changeOp : absoluteDiff.getChangeOperations()) {
            // The operation type decides which subtype to cast to. Each cast relies on
            // getOperationType matching the concrete ChangeOperation class; otherwise it throws
            // ClassCastException.
            switch (changeOp.getOperationType()) {
                case CREATE: {
                    CreateResourceOperation create = (CreateResourceOperation) changeOp;
                    CreateOperation createOpPb = CreateOperation.newBuilder()
                        .setResource(resourceSerializer.toProtobufMessage(create.getResource())).build();
                    changeOpPbs.add(ResourceChangeOperationPB.newBuilder().setCreateOp(createOpPb).build());
                    break;
                }
                case MODIFY: {
                    ModifyResourceOperation modify = (ModifyResourceOperation) changeOp;
                    // A modify carries the new resource together with its base signature, while a
                    // delete carries only a signature and no resource content.
                    ModifyOperation modifyPb = ModifyOperation.newBuilder()
                        .setResource(resourceSerializer.toProtobufMessage(modify.getResource()))
                        .setSignature(signatureSerializer.toProtobufMessage(modify.getBaseSignature())).build();
                    changeOpPbs.add(ResourceChangeOperationPB.newBuilder().setModifyOp(modifyPb).build());
                    break;
                }
                case DELETE: {
                    DeleteResourceOperation delete = (DeleteResourceOperation) changeOp;
                    DeleteOperation deletePb = DeleteOperation.newBuilder()
                        .setSignature(signatureSerializer.toProtobufMessage(delete.getResourceSignature()))
                        .build();
                    changeOpPbs.add(ResourceChangeOperationPB.newBuilder().setDeleteOp(deletePb).build());
                    break;
                }
                case MANIFEST: {
                    ManifestChangeOperation manifestOp = (ManifestChangeOperation) changeOp;
                    // The manifest op stores the manifest and its base hash code but no collection
                    // name, so decoding takes the name from the top level of the diff.
                    ManifestOperation manifestPb = ManifestOperation.newBuilder()
                        .setManifest(manifestSerializer.toProtobufMessage(manifestOp.getManifest()))
                        .setBaseHashCode(manifestOp.getBaseHashCode())
                        .build();
                    changeOpPbs.add(ResourceChangeOperationPB.newBuilder().setManifestOp(manifestPb).build());
                    break;
                }
                // Reached for any operation type outside the four handled cases, so no operation
                // is silently dropped from the message.
                default:
                    throw new ProtobufSerializationException(
                        "Unrecognized change operation type '%s'".formatted(changeOp.getOperationType())
                    );
            }
        }
        // The collection name is written once for the whole diff, after all operations have been
        // converted.
        return ResourceAbsoluteDiffPB.newBuilder()
            .setResourceCollectionName(absoluteDiff.getResourceCollectionName())
            .addAllChangeOps(changeOpPbs)
            .build();
    }

    @Override
    public AbsoluteDiff fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        ResourceAbsoluteDiffPB pb = (ResourceAbsoluteDiffPB) theMessage;
        // Presized to the number of wrapped operations, since each decoded wrapper yields exactly
        // one ChangeOperation or an exception.
        var changeOps = new ArrayList<ChangeOperation>(pb.getChangeOpsCount());
        for (ResourceChangeOperationPB changeOpPb : pb.getChangeOpsList()) {
            // The has-checks run in the order create, modify, delete, manifest. If a wrapper had
            // more than one set, only the first match in that order is decoded.
            if (changeOpPb.hasCreateOp()) {
                Resource resource = resourceSerializer.fromProtobufMessage(changeOpPb.getCreateOp().getResource());
                changeOps.add(ChangeOperation.newCreateOp(resource));
            } else if (changeOpPb.hasModifyOp()) {
                var resource = resourceSerializer.fromProtobufMessage(changeOpPb.getModifyOp().getResource());
                ResourceSignature signature = signatureSerializer.fromProtobufMessage(
                    changeOpPb.getModifyOp().getSignature()
                );
                changeOps.add(ChangeOperation.newModifyOp(resource, signature));
            } else if (changeOpPb.hasDeleteOp()) {
                var signature = signatureSerializer.fromProtobufMessage(changeOpPb.getDeleteOp().getSignature());
                changeOps.add(ChangeOperation.newDeleteOp(signature));
            } else if (changeOpPb.hasManifestOp()) {
                ResourceCollectionManifest manifest =
                    manifestSerializer.fromProtobufMessage(changeOpPb.getManifestOp().getManifest());
                // ManifestOperation carries no collection name, so the diff-level name is passed
                // in. Every manifest op in one diff therefore gets that same collection name.
                changeOps.add(ChangeOperation.newManifestChangeOp(
                    pb.getResourceCollectionName(),
                    manifest,
                    changeOpPb.getManifestOp().getBaseHashCode()
                ));
            } else {
                // A wrapper with none of the four operations set, such as the default empty
                // message, is rejected. The exception text includes the wrapper's JSON rendering.
                throw new ProtobufDeserializationException(
                    "Unrecognized change operation type '%s'".formatted(
                        ProtobufUtil.protobufMsgToJson(changeOpPb)));
            }
        }
        // The rebuilt list keeps the operations in wire order.
        return ResourceCollectionDiff.newAbsoluteDiff(pb.getResourceCollectionName(), changeOps);
    }
}
