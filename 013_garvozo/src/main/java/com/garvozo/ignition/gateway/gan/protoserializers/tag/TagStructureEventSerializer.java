/*
 * Converts tag structure change events to and from TagStructureEventPB. Added and removed tags are
 * lists of NodeBrowseInfo encoded with NodeBrowseInfoSerializer. Each moved tag is a pair of its
 * old TagPath and its new browse info, packed into a MovedTagPB, with TagPathSerializer handling
 * the path. Decoding fills a fresh TagStructureEventImpl through its addedTag, removedTag and
 * movedTag methods, in message order.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.NodeBrowseInfoProto.NodeBrowseInfoPB;
import com.garvozo.ignition.common.protocolbuffers.TagStructureEventProto.MovedTagPB;
import com.garvozo.ignition.common.protocolbuffers.TagStructureEventProto.TagStructureEventPB;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.tags.model.TagStructureEvent;
import com.garvozo.ignition.gateway.tags.model.TagStructureEventImpl;
import com.garvozo.metro.api.ProtobufSerializable;

import org.apache.commons.lang3.tuple.Pair;

public class TagStructureEventSerializer implements ProtobufSerializable<TagStructureEvent, TagStructureEventPB> {

    private final NodeBrowseInfoSerializer browseInfoSerializer;
    private final TagPathSerializer tagPathSerializer;

    /**
     * Both sub-serializers are built once and reused for every list entry and every call.
     */
    public TagStructureEventSerializer() {
        browseInfoSerializer = new NodeBrowseInfoSerializer();
        tagPathSerializer = new TagPathSerializer();
    }

    @Override
    public TagStructureEventPB getProtoMsgInstance() {
        return TagStructureEventPB.getDefaultInstance();
    }

    @Override
    public TagStructureEventPB toProtobufMessage(TagStructureEvent event) throws ProtobufSerializationException {
        TagStructureEventPB.Builder builder = TagStructureEventPB.newBuilder();

        // Each list goes into its own repeated field in iteration order, so the decoder replays
        // the entries in the same order they came from the event.
        for (NodeBrowseInfo nbi : event.getAddedTags()) {
            NodeBrowseInfoPB infoPb = browseInfoSerializer.toProtobufMessage(nbi);
            builder.addAddedTags(infoPb);
        }

        for (NodeBrowseInfo nbi : event.getRemovedTagsInfo()) {
            NodeBrowseInfoPB infoPb = browseInfoSerializer.toProtobufMessage(nbi);
            builder.addRemovedTags(infoPb);
        }

        // The pair's left value is written as oldPath and its right value as newInfo. The decoder
        // relies on this pairing when it calls movedTag(oldPath, newInfo).
        for (Pair<TagPath, NodeBrowseInfo> pair : event.getMovedTags()) {
            MovedTagPB movedTagPb = MovedTagPB.newBuilder()
                .setOldPath(tagPathSerializer.toProtobufMessage(pair.getLeft()))
                .setNewInfo(browseInfoSerializer.toProtobufMessage(pair.getRight()))
                .build();
            builder.addMovedTags(movedTagPb);
        }

        return builder.build();
    }

    @Override
    public TagStructureEvent fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        TagStructureEventPB pb = (TagStructureEventPB) theMessage;
        // The event starts empty and is filled by mutation. An empty message therefore yields an
        // event with no added, removed or moved tags.
        TagStructureEventImpl event = new TagStructureEventImpl();

        for (NodeBrowseInfoPB infoPb : pb.getAddedTagsList()) {
            event.addedTag(browseInfoSerializer.fromProtobufMessage(infoPb));
        }

        for (NodeBrowseInfoPB infoPb : pb.getRemovedTagsList()) {
            event.removedTag(browseInfoSerializer.fromProtobufMessage(infoPb));
        }

        // Each MovedTagPB is decoded into its path and info before movedTag is called, so one
        // failing entry throws before that move is recorded.
        for (MovedTagPB movedPb : pb.getMovedTagsList()) {
            TagPath oldPath = tagPathSerializer.fromProtobufMessage(movedPb.getOldPath());
            NodeBrowseInfo newInfo = browseInfoSerializer.fromProtobufMessage(movedPb.getNewInfo());
            event.movedTag(oldPath, newInfo);
        }

        return event;
    }

}
