/*
 * Converts a ProviderManifest, which maps provider id strings to version tokens and also carries a
 * push hint, a forced-sync flag, a node-active time and a manifest id, to and from its protobuf
 * form. Each map entry becomes one ManifestItem, and its token is handed to a shared
 * VersionTokenSerializer. On the way back, each item is put into a freshly built manifest in list
 * order. A null token is sent by leaving the item's token field unset, so it comes back as null
 * rather than as a default token.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.redundancy;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.gateway.protocolbuffers.ProviderManifestProto.ManifestItem;
import com.garvozo.ignition.gateway.protocolbuffers.ProviderManifestProto.ProviderManifestPB;
import com.garvozo.ignition.gateway.redundancy.state.sync.ProviderManifest;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProviderManifestSerializer implements ProtobufSerializable<ProviderManifest, ProviderManifestPB> {

    /**
     * One token serializer is reused for every entry in both directions.
     */
    private final VersionTokenSerializer tokenSerializer = new VersionTokenSerializer();


    @Override
    public ProviderManifestPB getProtoMsgInstance() {
        return ProviderManifestPB.getDefaultInstance();
    }

    @Override
    public ProviderManifestPB toProtobufMessage(ProviderManifest theManifest) throws ProtobufSerializationException {
        // The wire field hintPush carries the value of isPushRequested, so the field and accessor
        // names differ for the same flag.
        ProviderManifestPB.Builder builder = ProviderManifestPB.newBuilder()
                .setHintPush(theManifest.isPushRequested())
                .setNodeActiveMillis(theManifest.getNodeActiveMillis())
                .setUserForcedSync(theManifest.isUserForcedSync())
                .setManifestId(theManifest.manifestId);

        // The list is presized to the manifest's entry count and added to the builder in one
        // addAllManifest call after the loop.
        List<ManifestItem> manifestItems = new ArrayList<>(theManifest.size());
        for (Map.Entry<String, VersionToken> tokenEntry : theManifest.entrySet()) {
            ManifestItem.Builder manifestBuilder = ManifestItem.newBuilder().setProviderId(tokenEntry.getKey());
            // Protobuf builder setters reject null sub-messages, so a null token leaves the field
            // unset instead; fromProtobufMessage checks hasVersionToken to restore it as null.
            if (tokenEntry.getValue() != null) {
                manifestBuilder.setVersionToken(tokenSerializer.toProtobufMessage(tokenEntry.getValue()));
            }
            manifestItems.add(manifestBuilder.build());
        }

        builder.addAllManifest(manifestItems);

        return builder.build();
    }

    @Override
    public ProviderManifest fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {

        // Passing any other message type fails this cast with ClassCastException.
        ProviderManifestPB manifestPB = (ProviderManifestPB) theMessage;

        boolean pushRequested = manifestPB.getHintPush();
        long nodeActiveMillis = manifestPB.getNodeActiveMillis();

        // The push flag and id go through the constructor, while the active time and forced-sync
        // flag are set afterwards through setters.
        ProviderManifest manifest = new ProviderManifest(pushRequested, manifestPB.getManifestId());
        manifest.setNodeActiveMillis(nodeActiveMillis);
        manifest.setUserForcedSync(manifestPB.getUserForcedSync());

        for (ManifestItem manifestItem : manifestPB.getManifestList()) {
            // This stays null unless the item carries a token, so the manifest may hold null
            // values.
            VersionToken versionToken = null;
            if (manifestItem.hasVersionToken()) {
                versionToken = tokenSerializer.fromProtobufMessage(manifestItem.getVersionToken());
            }
            manifest.put(manifestItem.getProviderId(), versionToken);
        }

        return manifest;
    }
}
