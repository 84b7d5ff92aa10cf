/*
 * Carries one tag metadata record: a property set, a quality code, a timestamp and the qualified
 * path it belongs to. It also supplies the serializer that stores and restores the record. The
 * compact constructor requires a source and fills in defaults for the other three fields, so every
 * instance, including decoded ones, is fully populated. All conversions pass through the
 * MetadataPB message. The property set goes through a shared PropertySetSerializer, quality is
 * stored as its numeric code, the timestamp as epoch milliseconds, and the source as its string
 * form. JSON and JsonElement output are the protobuf JSON form of that same message.
 */
package com.garvozo.ignition.gateway.history;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.gan.protoserializers.PropertySetSerializer;
import com.garvozo.ignition.gateway.history.encoding.HistoryDataProto;
import com.garvozo.ignition.gateway.storeforward.SubSystemIdentifiers;
import com.garvozo.ignition.gateway.storeforward.flavor.DefaultPersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.serialization.DeserializationContext;
import com.garvozo.ignition.gateway.storeforward.serialization.PersistentSerializer;
import com.garvozo.ignition.gateway.storeforward.serialization.SerializationContext;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.DeserializeException;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.SerializeException;

import java.time.Instant;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Historical data storage for Tag Metadata. Missing value, quality and timestamp fall back to an empty property set,
 * good quality and the current time.
 */
public record MetadataPersistentData(PropertySet value,
                                     QualityCode quality,
                                     Instant timestamp,
                                     QualifiedPath source) implements TagHistoryData {

    /**
     * Links the record class to the identifier historical_metadata and to the Serializer instance,
     * which is reachable from outside only through this constant.
     */
    public static final PersistentFlavor<MetadataPersistentData> FLAVOR =
        new DefaultPersistentFlavor<>(
            "historical_metadata",
            new LocalizedString("PersistentFlavor.TagHistory.Metadata"),
            new Serializer(),
            SubSystemIdentifiers.TAG_HISTORY,
            MetadataPersistentData.class
        );

    /**
     * One static instance is shared by every encode and decode of the property set value.
     */
    private static final PropertySetSerializer PROPERTY_SET_SERIALIZER = new PropertySetSerializer();

    /**
     * A null source throws NullPointerException. Null value, quality or timestamp become an empty
     * property set, good quality and the current instant. Decoding also runs through here, so the
     * same rules apply to stored data.
     */
    public MetadataPersistentData {
        Objects.requireNonNull(source, "source cannot be null");
        value = Objects.requireNonNullElse(value, PropertySet.EMPTY);
        quality = Objects.requireNonNullElse(quality, QualityCode.Good);
        timestamp = Objects.requireNonNullElseGet(timestamp, Instant::now);
    }

    @Override
    public @NonNull PersistentFlavor<? extends TagHistoryData> getFlavor() {
        return FLAVOR;
    }

    // =========================== serializers ===========================

    private static class Serializer
        implements PersistentSerializer<MetadataPersistentData, HistoryDataProto.MetadataPB> {

        @Override
        public byte[] toBytes(MetadataPersistentData data, @Nullable SerializationContext context)
            throws SerializeException {
            // The instant is written as epoch milliseconds, so any sub-millisecond part is lost,
            // and a decoded record may differ from the one written.
            return fromMetadataToProto(data).toByteArray();
        }

        @Override
        public String toJson(MetadataPersistentData data, @Nullable SerializationContext context)
            throws SerializeException {
            return fromMetadataToJson(data);
        }

        @Override
        public JsonElement toJsonElement(MetadataPersistentData data, @Nullable SerializationContext context)
            throws SerializeException {
            // The element is parsed from the printed JSON text, so it matches what toJson returns.
            return JsonParser.parseString(fromMetadataToJson(data));
        }

        @Override
        public HistoryDataProto.MetadataPB toProtoMessage(MetadataPersistentData data,
                                                          @Nullable SerializationContext context)
            throws SerializeException {
            return fromMetadataToProto(data);
        }

        @Override
        public MetadataPersistentData fromBytes(byte[] bytes,
                                                @Nullable DeserializationContext context)
            throws DeserializeException {

            try {
                // Only protobuf parse failures are caught here. A DeserializeException from the
                // property set conversion passes through unchanged.
                return fromProtoToMetadata(HistoryDataProto.MetadataPB.parseFrom(bytes));
            } catch (InvalidProtocolBufferException e) {
                throw new DeserializeException(e);
            }
        }

        @Override
        public MetadataPersistentData fromJson(String json, @Nullable DeserializationContext context)
            throws DeserializeException {
            return fromJsonToMetadata(json);
        }

        @Override
        public MetadataPersistentData fromJsonElement(JsonElement jsonElement,
                                                      @Nullable DeserializationContext context)
            throws DeserializeException {
            // The element is turned back into text and read by the same parser as fromJson.
            return fromJsonToMetadata(jsonElement.toString());
        }

        @Override
        public MetadataPersistentData fromProtoMessage(HistoryDataProto.MetadataPB message,
                                                       @Nullable DeserializationContext context)
            throws DeserializeException {
            // No parsing takes place, but decoding the property set can still fail with a
            // DeserializeException.
            return fromProtoToMetadata(message);
        }

        @Override
        public @NonNull Class<MetadataPersistentData> getCompatibleClass() {
            return MetadataPersistentData.class;
        }

        // protobuf functions
        private static HistoryDataProto.MetadataPB fromMetadataToProto(MetadataPersistentData data)
            throws SerializeException {
            try {
                // All four fields are always written. The source string written here is the input
                // that toPathFromHistoricalString reads back, so the two formats must stay in
                // step.
                return HistoryDataProto.MetadataPB.newBuilder()
                                                  .setValue(PROPERTY_SET_SERIALIZER.toProtobufMessage(data.value))
                                                  .setQuality(data.quality.getCode())
                                                  .setTimestamp(data.timestamp.toEpochMilli())
                                                  .setSource(data.source.toString())
                                                  .build();
            } catch (ProtobufSerializationException e) {
                throw new SerializeException(e);
            }
        }

        private static MetadataPersistentData fromProtoToMetadata(HistoryDataProto.MetadataPB metadataPB)
            throws DeserializeException {

            try {
                // Decoding goes through the compact constructor. A message with no timestamp field
                // yields 0, which becomes the epoch, not the current time, because the fallback
                // only replaces null.
                return new MetadataPersistentData(
                    PROPERTY_SET_SERIALIZER.fromProtobufMessage(metadataPB.getValue()),
                    QualityCode.getQualityFor(metadataPB.getQuality()),
                    Instant.ofEpochMilli(metadataPB.getTimestamp()),
                    QualifiedPathUtils.toPathFromHistoricalString(metadataPB.getSource())
                );
            } catch (ProtobufDeserializationException e) {
                throw new DeserializeException(e);
            }
        }

        // json functions
        private static String fromMetadataToJson(MetadataPersistentData data) throws SerializeException {
            try {
                // The record is first built into a protobuf message, so a property set failure
                // surfaces as SerializeException before printing starts.
                return JsonFormat.printer().print(fromMetadataToProto(data));
            } catch (InvalidProtocolBufferException e) {
                throw new SerializeException(e);
            }
        }

        private static MetadataPersistentData fromJsonToMetadata(String json) throws DeserializeException {
            try {
                HistoryDataProto.MetadataPB.Builder builder = HistoryDataProto.MetadataPB.newBuilder();
                // The JSON fills a fresh builder. Unknown field names or badly formed text raise
                // InvalidProtocolBufferException, which is wrapped below.
                JsonFormat.parser().merge(json, builder);
                return fromProtoToMetadata(builder.build());
            } catch (InvalidProtocolBufferException e) {
                throw new DeserializeException(e);
            }
        }
    }
}
