/*
 * Holds a list of annotations as one unit of tag history data and supplies the serializer that
 * stores and restores it. The FLAVOR constant ties the list type to its identifier, display name,
 * subsystem and Serializer instance. Every conversion passes through the AnnotationsPB protobuf
 * message, one entry per annotation, built and read by HistorySerializerHelper. Binary output is
 * the encoded message. JSON output is protobuf's JSON form of that same message, and a JsonElement
 * is that JSON text parsed again. Because of this, every form shares one schema, and the reverse
 * paths rebuild the message before turning it back into annotations.
 */
package com.garvozo.ignition.gateway.history;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.gateway.history.encoding.HistoryDataProto;
import com.garvozo.ignition.gateway.storeforward.SubSystemIdentifiers;
import com.garvozo.ignition.gateway.storeforward.flavor.DefaultPersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.serialization.DeserializationContext;
import com.garvozo.ignition.gateway.storeforward.serialization.PersistentSerializer;
import com.garvozo.ignition.gateway.storeforward.serialization.SerializationContext;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.DeserializeException;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.SerializeException;
import com.garvozo.ignition.gateway.storeforward.serialization.util.HistorySerializerHelper;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Java implementation of the Historical Annotations Persistent Data & Helpful {@link PersistentSerializer}.
 */
public class AnnotationPersistentData extends ArrayList<Annotation> implements TagHistoryData {
    /**
     * Links the data class to the identifier historical_annotations and to the single Serializer
     * instance used for every conversion of this type.
     */
    public static final PersistentFlavor<AnnotationPersistentData> FLAVOR =
        new DefaultPersistentFlavor<>(
            "historical_annotations",
            new LocalizedString("PersistentFlavor.TagHistory.Annotations"),
            new Serializer(),
            SubSystemIdentifiers.TAG_HISTORY,
            AnnotationPersistentData.class
        );

    /**
     * ArrayList is Java-serializable. Changing this value makes earlier Java-serialized instances
     * of this class fail to deserialize.
     */
    private static final long serialVersionUID = 5886250608355322376L;

    public AnnotationPersistentData() {
        super();
    }

    /**
     * The ArrayList copy constructor copies the elements. Later changes to the given list do not
     * affect this instance.
     */
    public AnnotationPersistentData(List<Annotation> data) {
        super(data);
    }

    /**
     * The data count is the number of annotations held, so an empty list reports 0.
     */
    @Override
    public int getDataCount() {
        return size();
    }

    @Override
    public @NonNull PersistentFlavor<AnnotationPersistentData> getFlavor() {
        return FLAVOR;
    }

    public static class Serializer implements PersistentSerializer<AnnotationPersistentData, HistoryDataProto.AnnotationsPB> {
        /**
         * Serializes provided {@link AnnotationPersistentData} instance into its protocol buffer bytes.
         * <br>
         * {@inheritDoc}
         */
        @Override
        public byte[] toBytes(AnnotationPersistentData data,
            @Nullable SerializationContext context)
        {
            // Encoding a built message throws no checked exception, so unlike the JSON paths this
            // method wraps nothing.
            return fromAnnotationsToProto(data).toByteArray();
        }

        /**
         * Serializes provided {@link AnnotationPersistentData} instance as a JSON string.
         * <br>
         * {@inheritDoc}
         */
        @Override
        public String toJson(AnnotationPersistentData data,
            @Nullable SerializationContext context) throws SerializeException
        {
            try {
                // Only the checked exception from the protobuf JSON printer is wrapped here. The
                // message names the compatible class.
                return fromAnnotationsToJson(data);
            } catch (InvalidProtocolBufferException e) {
                throw new SerializeException("Unable to convert '%s' into a Json string!"
                    .formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        /**
         * Serializes provided {@link AnnotationPersistentData} instance as a {@link JsonElement}.
         * <br>
         * {@inheritDoc}
         */
        @Override
        public JsonElement toJsonElement(AnnotationPersistentData data,
            @Nullable SerializationContext context) throws SerializeException
        {
            try {
                // The JsonElement is made by parsing the printed JSON text, so it always has the
                // same shape that toJson returns.
                return JsonParser.parseString(fromAnnotationsToJson(data));
            } catch (InvalidProtocolBufferException e) {
                throw new SerializeException("Unable to convert '%s' into a JsonElement!"
                    .formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        /**
         * Serializes provided {@link AnnotationPersistentData} instance, into its corresponding Protocol Buffer (protobuf)
         * defined message type.
         * <br>
         * {@inheritDoc}
         */
        @Override
        public HistoryDataProto.AnnotationsPB toProtoMessage(AnnotationPersistentData data,
            @Nullable SerializationContext context)
        {
            return fromAnnotationsToProto(data);
        }

        /**
         * Deserializes provided bytes into a {@link AnnotationPersistentData} instance. {@inheritDoc}
         */
        @Override
        public AnnotationPersistentData fromBytes(byte[] bytes,
            @Nullable DeserializationContext context) throws DeserializeException
        {
            try {
                // This catches every exception, not just parse failures, so errors raised while
                // converting single annotations also surface as DeserializeException. An empty
                // byte array parses to a message with no entries and gives an empty list.
                return fromProtoToAnnotations(
                    HistoryDataProto.AnnotationsPB.parseFrom(bytes));
            } catch (Exception e) {
                throw new DeserializeException("Unable to create a '%s' from the provided bytes!"
                    .formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        /**
         * Deserializes provided {@link String} instance, which represents the JSON text, into an {@link
         * com.garvozo.ignition.gateway.history.AnnotationPersistentData} instance. {@inheritDoc}
         *
         * @see #toJson(AnnotationPersistentData, SerializationContext)
         * @see #fromJsonElement(JsonElement, DeserializationContext)
         */
        @Override
        public AnnotationPersistentData fromJson(String json,
            @Nullable DeserializationContext context) throws DeserializeException
        {
            try {
                // Accepts the JSON form written by toJson; text that does not fit the
                // AnnotationsPB schema raises the protobuf exception wrapped below.
                return fromJsonToAnnotations(json);
            } catch (InvalidProtocolBufferException e) {
                throw new DeserializeException("Unable to create a '%s' from the provided Json string!"
                    .formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        /**
         * Deserializes provided {@link JsonElement} instance, which represents the JSON form of an {@link
         * com.garvozo.ignition.gateway.history.AnnotationPersistentData} instance. {@inheritDoc}
         *
         * @see #toJson(AnnotationPersistentData, SerializationContext)
         * @see #fromJson(String, DeserializationContext)
         */
        @Override
        public AnnotationPersistentData fromJsonElement(JsonElement jsonElement,
            @Nullable DeserializationContext context) throws DeserializeException
        {
            try {
                // The element is turned back into text and read by the same protobuf JSON parser
                // as fromJson.
                return fromJsonToAnnotations(jsonElement.toString());
            } catch (InvalidProtocolBufferException e) {
                throw new DeserializeException("Unable to create a '%s' from the provided JsonElement!"
                    .formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        /**
         * Deserializes provided {@link HistoryDataProto.AnnotationsPB} instance, which represents the Protocol Buffer encoding
         * mechanism for an {@link com.garvozo.ignition.gateway.history.AnnotationPersistentData} instance. {@inheritDoc}
         *
         * @see #toProtoMessage(AnnotationPersistentData, SerializationContext)
         */
        @Override
        public AnnotationPersistentData fromProtoMessage(HistoryDataProto.AnnotationsPB message,
            @Nullable DeserializationContext context)
        {
            // Unlike fromBytes, this skips parsing and wraps no exceptions; conversion errors
            // propagate unchanged.
            return fromProtoToAnnotations(message);
        }

        /**
         * Returns the {@link Class} that this {@link Serializer} is capable of handling and is assigned to.
         * <br>
         * {@inheritDoc}
         */
        @Override
        public @NonNull Class<AnnotationPersistentData> getCompatibleClass() {
            return AnnotationPersistentData.class;
        }

        // protobuf functions
        private static HistoryDataProto.AnnotationPB toAnnotationPB(Annotation ann) {
            return HistorySerializerHelper.toAnnotationPB(ann);
        }

        private static Annotation fromAnnotationPB(HistoryDataProto.AnnotationPB annotationPB) {
            return HistorySerializerHelper.fromAnnotationPB(annotationPB);
        }

        private static HistoryDataProto.AnnotationsPB fromAnnotationsToProto(AnnotationPersistentData data) {
            // The stream keeps list order, so annotations appear in the message in the same order
            // as in the list, and they come back in that order too.
            return HistoryDataProto.AnnotationsPB.newBuilder()
                                                 .addAllAnnotations(data.stream().map(Serializer::toAnnotationPB).toList()).build();
        }

        private static AnnotationPersistentData fromProtoToAnnotations(HistoryDataProto.AnnotationsPB annotationsPB) {
            // The toList result cannot be modified, but the constructor copies it, so the returned
            // data is an ordinary mutable list.
            return new AnnotationPersistentData(annotationsPB.getAnnotationsList()
                                                             .stream().map(Serializer::fromAnnotationPB).toList());
        }

        // json functions
        private static String fromAnnotationsToJson(AnnotationPersistentData annotations) throws InvalidProtocolBufferException {
            // The default protobuf printer leaves out fields that hold default values, so an empty
            // list prints as an empty JSON object.
            return JsonFormat.printer().print(fromAnnotationsToProto(annotations));
        }

        private static AnnotationPersistentData fromJsonToAnnotations(String json) throws InvalidProtocolBufferException {
            HistoryDataProto.AnnotationsPB.Builder builder = HistoryDataProto.AnnotationsPB.newBuilder();
            // Merging into a fresh builder fills only the fields present in the JSON. The default
            // parser rejects field names it does not know with InvalidProtocolBufferException.
            JsonFormat.parser().merge(json, builder);
            return fromProtoToAnnotations(builder.build());
        }
    }
}
