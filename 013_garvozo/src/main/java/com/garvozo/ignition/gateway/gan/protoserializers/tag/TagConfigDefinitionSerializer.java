/*
 * Converts TagConfigDefinition to and from TagConfigDefPB. Node ids are flattened into their
 * idChain arrays, and each element is encoded as an AnyObjectPB through one AnyObjectSerializer.
 * The property set goes through a BasicBoundPropertySetSerializer, while rank and index are copied
 * as they are. Encoding rejects any configuration that is not a BasicBoundPropertySet. Decoding
 * rebuilds the ids with NodeId.forChain, creates the definition from id, folder, props and rank,
 * and then sets the index.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.AnyObjectProto.AnyObjectPB;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.gateway.protocolbuffers.TagConfigDefProto.TagConfigDefPB;
import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.tags.BasicBoundPropertySetSerializer;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TagConfigDefinitionSerializer
    implements ProtobufSerializable<TagConfigDefinition, TagConfigDefPB> {

    private final AnyObjectSerializer objectSerializer;
    private final BasicBoundPropertySetSerializer propSetSerializer;

    public TagConfigDefinitionSerializer() {
        objectSerializer = new AnyObjectSerializer();
        propSetSerializer = new BasicBoundPropertySetSerializer();
    }

    @Override
    public TagConfigDefPB getProtoMsgInstance() {
        return TagConfigDefPB.getDefaultInstance();
    }

    @Override
    public TagConfigDefPB toProtobufMessage(TagConfigDefinition config) throws ProtobufSerializationException {
        TagConfigDefPB.Builder builder = TagConfigDefPB.newBuilder();
        // Chain elements keep their order in the repeated id field, so chain element i becomes
        // message entry i. For a two-element chain, the first element is written first and is read
        // back into slot zero.
        Serializable[] idChain = config.getId().idChain();
        List<AnyObjectPB> idPbs = new ArrayList<>(idChain.length);

        AnyObjectPB idPb;
        for(int i = 0; i < idChain.length; ++i) {
            Serializable id = idChain[i];
            idPb = objectSerializer.toProtobufMessage(id);
            idPbs.add(idPb);
        }

        builder.addAllId(idPbs);

        // A null folder adds no folder entries. The decoder reads a zero folder count as no
        // folder, so a folder whose chain is empty also reads back as null.
        if (config.getFolder() != null) {
            Serializable[] folderChain = config.getFolder().idChain();
            List<AnyObjectPB> folderPbs = new ArrayList<>(folderChain.length);

            for(int i = 0; i < folderChain.length; ++i) {
                Serializable id = folderChain[i];
                idPb = objectSerializer.toProtobufMessage(id);
                folderPbs.add(idPb);
            }

            builder.addAllFolder(folderPbs);
        }

        BasicBoundPropertySet propSet;
        // Only a BasicBoundPropertySet can go through propSetSerializer. Any other
        // BoundPropertySet implementation aborts the whole conversion with
        // ProtobufSerializationException, and no message is returned.
        if (config.getConfig() instanceof BasicBoundPropertySet bp) {
            propSet = bp;
        } else {
            throw new ProtobufSerializationException("Tag configuration props class is '%s', it cannot be serialized"
                .formatted(config.getClass().getName()));
        }

        builder.setConfig(propSetSerializer.toProtobufMessage(propSet));
        builder.setRank(config.getRank());
        builder.setIndex(config.getIndex());

        return builder.build();
    }

    @Override
    public TagConfigDefinition fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        TagConfigDefPB pb = (TagConfigDefPB) theMessage;
        List<AnyObjectPB> idPbs = pb.getIdList();

        // The array is sized from getIdCount, which matches the list size, so every slot is
        // filled. An empty id list gives a zero-length chain that is still passed to
        // NodeId.forChain.
        Serializable[] idChain = new Serializable[pb.getIdCount()];
        for(int i = 0; i < idPbs.size(); ++i) {
            AnyObjectPB idPb = idPbs.get(i);
            Serializable id = (Serializable) objectSerializer.fromProtobufMessage(idPb);
            idChain[i] = id;
        }

        NodeId id = NodeId.forChain(idChain);
        NodeId folder = null;
        if (pb.getFolderCount() > 0) {
            List<AnyObjectPB> folderPbs = pb.getFolderList();
            // Sized from the same count as the list, so the loop fills each slot in message order.
            Serializable[] folderChain = new Serializable[pb.getFolderCount()];

            for(int i = 0; i < folderPbs.size(); ++i) {
                AnyObjectPB folderPb = folderPbs.get(i);
                Serializable theFolderId = (Serializable) objectSerializer.fromProtobufMessage(folderPb);
                folderChain[i] = theFolderId;
            }

            folder = NodeId.forChain(folderChain);
        }

        BoundPropertySet props = propSetSerializer.fromProtobufMessage(pb.getConfig());
        // Index is not a constructor argument, so it is applied with setIndex after the definition
        // exists.
        TagConfigDefinition def = new TagConfigDefinition(id, folder, props, pb.getRank());
        def.setIndex(pb.getIndex());

        return def;
    }
}
