/*
 * Converts a ResourceCollectionManifest to and from ManifestPB. Enabled, inheritable and title are
 * always written, while description and parent are written only when non-null, so they decode back
 * to null when absent.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.resource;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.ResourceCollectionManifestProto.ManifestPB;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.metro.api.ProtobufSerializable;

public class ResourceCollectionManifestSerializer
        implements ProtobufSerializable<ResourceCollectionManifest, ManifestPB> {

    @Override
    public ManifestPB getProtoMsgInstance() {
        return ManifestPB.getDefaultInstance();
    }

    @Override
    public ManifestPB toProtobufMessage(
            ResourceCollectionManifest manifest
    ) throws ProtobufSerializationException {
        // Title is set unconditionally, so the manifest must have a non-null title or the protobuf
        // setter throws.
        ManifestPB.Builder builder = ManifestPB.newBuilder()
                .setEnabled(manifest.enabled())
                .setInheritable(manifest.inheritable())
                .setTitle(manifest.title());
        // Protobuf setters reject null, so optional strings are left unset instead.
        if (manifest.description() != null) {
            builder.setDescription(manifest.description());
        }
        if (manifest.parent() != null) {
            builder.setParent(manifest.parent());
        }
        return builder.build();
    }

    @Override
    public ResourceCollectionManifest fromProtobufMessage(Message theMessage)
            throws ProtobufDeserializationException {
        ManifestPB pb = (ManifestPB) theMessage;
        boolean enabled = pb.getEnabled();
        boolean inheritable = pb.getInheritable();
        // hasDescription and hasParent restore null for unset fields instead of returning the
        // proto default. Title is read without any presence check.
        String description = pb.hasDescription() ? pb.getDescription() : null;
        String title = pb.getTitle();
        String parent = pb.hasParent() ? pb.getParent() : null;
        return ResourceCollectionManifest.newBuilder()
                .setEnabled(enabled)
                .setInheritable(inheritable)
                .setDescription(description)
                .setTitle(title)
                .setParent(parent)
                .build();
    }
}
