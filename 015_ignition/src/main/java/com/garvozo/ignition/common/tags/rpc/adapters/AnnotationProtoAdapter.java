/*
 * Converts history annotations to and from their protobuf message for tag RPC traffic; parse turns
 * raw bytes into the message that decode then maps back. encode copies only the non-null fields,
 * so decode can use each field's presence check to leave the matching builder fields unset, and
 * the deleted flag is the one field always written. Dates travel as epoch milliseconds, the path
 * as its string form and the storage id as a UUID string.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.protocolbuffers.tags.AnnotationProto;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.tags.rpc.TagProto;

import java.util.Date;
import java.util.UUID;

public class AnnotationProtoAdapter implements TagProto.Adapter<AnnotationProto.AnnotationPB, Annotation> {
    @Override
    public AnnotationProto.AnnotationPB parse(ByteString serialized) throws Exception {
        return AnnotationProto.AnnotationPB.parseFrom(serialized);
    }

    @Override
    public AnnotationProto.AnnotationPB encode(Annotation value, TagProto.EncodeContext context) throws Exception {
        AnnotationProto.AnnotationPB.Builder builder = AnnotationProto.AnnotationPB.newBuilder();
        if (value.getPath() != null) {
            builder.setPath(value.getPath().toString());
        }

        if (value.getType() != null) {
            builder.setType(value.getType());
        }

        if (value.getRangeStart() != null) {
            // Date.getTime gives epoch milliseconds, so a start 1000 ms past the epoch is sent as
            // 1000 and rebuilt by new Date(1000) in decode.
            builder.setRangeStart(value.getRangeStart().getTime());
        }

        if (value.getRangeEnd() != null) {
            builder.setRangeEnd(value.getRangeEnd().getTime());
        }

        if (value.getLastUpdated() != null) {
            builder.setLastUpdated(value.getLastUpdated().getTime());
        }

        if (value.getData() != null) {
            builder.setData(value.getData());
        }

        if (value.getStorageId() != null) {
            builder.setStorageId(value.getStorageId().toString());
        }

        builder.setDeleted(value.isDeleted());

        return builder.build();
    }

    @Override
    public Annotation decode(AnnotationProto.AnnotationPB message, TagProto.DecodeContext context) throws Exception {
        Annotation.Builder builder = Annotation.newBuilder();

        if (message.hasPath()) {
            // Parsed back from the string written by toString in encode, so the two must keep
            // agreeing on the text form.
            builder.path(QualifiedPath.parse(message.getPath()));
        }

        if (message.hasType()) {
            builder.type(message.getType());
        }

        if (message.hasRangeStart()) {
            builder.start(new Date(message.getRangeStart()));
        }

        if (message.hasRangeEnd()) {
            builder.end(new Date(message.getRangeEnd()));
        }

        if (message.hasLastUpdated()) {
            builder.lastUpdated(new Date(message.getLastUpdated()));
        }

        if (message.hasData()) {
            builder.data(message.getData());
        }

        if (message.hasStorageId()) {
            // UUID.fromString throws IllegalArgumentException on a malformed string, and that
            // exception propagates out of decode.
            builder.storageId(UUID.fromString(message.getStorageId()));
        }

        // Only a true flag calls delete(); a false or absent flag leaves the builder at its
        // default.
        if (message.hasDeleted()) {
            if (message.getDeleted()) {
                builder.delete();
            }
        }

        return builder.build();
    }
}
