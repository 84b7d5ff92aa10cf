/*
 * Converts property-change push notifications to and from a protocol buffer envelope holding the
 * notification id and one encoded entry per event. Tag paths and qualified values go through a
 * shared TagProto codec, while the initial flag and changed array indexes are copied field by
 * field. When writing, the envelope is gzip-compressed once it reaches the size threshold. When
 * reading, the first two bytes are checked for the gzip header, so both forms are accepted. A null
 * notification writes nothing, and an empty payload reads back as null.
 */
package com.garvozo.ignition.common.tags.client;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB;
import com.garvozo.ignition.common.protocolbuffers.tags.TagChangeNotificationProto.TagChangeEventPB;
import com.garvozo.ignition.common.protocolbuffers.tags.TagChangeNotificationProto.TagChangeNotificationPB;
import com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePB;
import com.garvozo.ignition.common.rpc.PushNotificationDeserializer;
import com.garvozo.ignition.common.rpc.PushNotificationSerializer;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.rpc.TagProto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class TagChangeNotificationSerializer implements PushNotificationSerializer<PropertyChangePushNotification>,
                                                              PushNotificationDeserializer<PropertyChangePushNotification> {
    /**
     * The constructor is private, so this single instance and its codec are built once and shared.
     */
    public static final TagChangeNotificationSerializer INSTANCE = new TagChangeNotificationSerializer();

    // Messages at or above this size are gzip-compressed.
    private static final int COMPRESSION_THRESHOLD_BYTES = 1024;

    private final TagProto tagProto = new TagProto(true, BundleUtil.get().getPlatformVersion());

    private TagChangeNotificationSerializer() {}

    @Override
    public void serialize(@Nullable PropertyChangePushNotification notification, @NonNull OutputStream destination) throws IOException {
        if (notification == null) {
            return;
        }

        var envelope = TagChangeNotificationPB.newBuilder()
            .setId(notification.getId());

        for (TagChangeEvent event : notification.getValues()) {
            envelope.addEvent(encodeEvent(event));
        }

        var message = envelope.build();

        // Size is measured on the uncompressed message: for example 800 bytes are written raw,
        // while 1024 or more are gzipped.
        if (message.getSerializedSize() < COMPRESSION_THRESHOLD_BYTES) {
            message.writeTo(destination);
        } else {
            // The whole compressed message is built in memory before being written to the
            // destination.
            destination.write(gzip(message));
        }
    }

    @Override
    public @Nullable PropertyChangePushNotification deserialize(@NonNull InputStream payload) throws IOException {
        // The payload is read fully into memory so its header can be checked before a parser is
        // chosen.
        byte[] bytes = payload.readAllBytes();
        if (bytes.length == 0) {
            return null;
        }

        TagChangeNotificationPB envelope = isGzip(bytes)
            ? gunzip(bytes)
            : TagChangeNotificationPB.parseFrom(bytes);

        var events = new ArrayList<TagChangeEvent>(envelope.getEventCount());
        for (TagChangeEventPB event : envelope.getEventList()) {
            events.add(decodeEvent(event));
        }
        // The events were keyed by path before sending, so they are rebuilt without merging and
        // keep the sent id.
        return PropertyChangePushNotification.ofAlreadyMergedEvents(envelope.getId(), events);
    }

    private static byte[] gzip(TagChangeNotificationPB message) throws IOException {
        var compressed = new ByteArrayOutputStream();
        // Closing the gzip stream in try-with-resources writes the gzip trailer before toByteArray
        // reads the buffer; reading inside the block would give an incomplete stream.
        try (var stream = new GZIPOutputStream(compressed)) {
            message.writeTo(stream);
        }
        return compressed.toByteArray();
    }

    private static TagChangeNotificationPB gunzip(byte[] bytes) throws IOException {
        try (var stream = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return TagChangeNotificationPB.parseFrom(stream);
        }
    }

    private static boolean isGzip(byte[] bytes) {
        // Tests for the two-byte gzip magic header; masking with 0xFF compares the bytes as
        // unsigned values, since Java bytes are signed.
        return bytes.length > 1
            && (bytes[0] & 0xFF) == 0x1F
            && (bytes[1] & 0xFF) == 0x8B;
    }

    private TagChangeEventPB encodeEvent(TagChangeEvent event) throws IOException {
        var builder = TagChangeEventPB.newBuilder();

        // Any codec failure, including a ClassCastException if another message type comes back, is
        // rethrown as an IOException naming the event.
        try {
            TagPathPB tagPath = (TagPathPB) tagProto.encode(event.getTagPath());
            QualifiedValuePB qualifiedValue = (QualifiedValuePB) tagProto.encode(event.getValue());
            builder.setTagPath(tagPath)
                .setQualifiedValue(qualifiedValue);
        } catch (Exception e) {
            throw new IOException("Unable to encode tag change event for '%s'".formatted(event), e);
        }

        builder.setInitial(event.isInitial());

        int[] changedArrayIndexes = event.getChangedArrayIndexes();
        // Null and empty index arrays both add no entries, so both decode back as null.
        if (changedArrayIndexes != null) {
            for (int changedArrayIndex : changedArrayIndexes) {
                builder.addChangedArrayIndex(changedArrayIndex);
            }
        }

        return builder.build();
    }

    private TagChangeEvent decodeEvent(TagChangeEventPB event) throws IOException {
        final TagPath tagPath;
        final QualifiedValue qualifiedValue;

        try {
            tagPath = (TagPath) tagProto.decode(event.getTagPath());
            qualifiedValue = (QualifiedValue) tagProto.decode(event.getQualifiedValue());
        } catch (Exception e) {
            throw new IOException("Unable to decode tag change event", e);
        }
        // The codec may return null, and such events are rejected; when both parts are missing,
        // the message names the tag path.
        if (tagPath == null || qualifiedValue == null) {
            throw new IOException("Tag change event decoded without a %s"
                .formatted(tagPath == null ? "tag path" : "value"));
        }

        return new TagChangeEvent(tagPath, qualifiedValue, decodeChangedArrayIndexes(event), event.getInitial());
    }

    private static int @Nullable [] decodeChangedArrayIndexes(TagChangeEventPB event) {
        // With no indexes this returns null rather than an empty array, matching what encodeEvent
        // skips.
        if (event.getChangedArrayIndexCount() == 0) {
            return null;
        }

        int[] changedArrayIndexes = new int[event.getChangedArrayIndexCount()];
        for (int i = 0; i < changedArrayIndexes.length; i++) {
            changedArrayIndexes[i] = event.getChangedArrayIndex(i);
        }
        return changedArrayIndexes;
    }
}
