/*
 * Defines a protocol buffer message with four fields (a list of ResourceAbsoluteDiffPB messages, a
 * UTF-8 string, a map from string keys to ManifestPB messages, and a list of strings), together
 * with its Builder and its Parser. Bytes enter through the static parseFrom methods, which pass
 * them to PARSER; PARSER fills a new Builder through the stream-reading mergeFrom and returns
 * buildPartial's result. A Builder shares its lists with the messages it builds and with messages
 * merged into it, and uses the bits in bitField0_ to know when it must copy a list before writing.
 * The descriptors and accessor tables used for reflection are assigned in the static block at the
 * end of the outer class.
 */
package com.garvozo.ignition.gateway.protocolbuffers;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.MapEntry;
import com.google.protobuf.MapField;
import com.google.protobuf.MapFieldBuilder;
import com.google.protobuf.MapFieldReflectionAccessor;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.WireFormat;
import com.garvozo.ignition.common.protocolbuffers.ResourceAbsoluteDiffProto;
import com.garvozo.ignition.common.protocolbuffers.ResourceCollectionManifestProto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * Outer holder class that only carries static members: the nested message and builder types, the
 * file descriptor, and the per-message descriptors and accessor tables.
 */
public final class RedundancyResourceDiffProto {
    private RedundancyResourceDiffProto() {}

    /**
     * No extensions are declared in this file, so registering them adds nothing to the registry.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) { }

    /**
     * Forwards to the lite overload, which is empty, so the full registry is left unchanged as
     * well.
     */
    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    /**
     * Read-side contract shared by the built message and its Builder, so code that only inspects
     * the four fields can accept either one.
     */
    public interface RedundancyResourceDiffPBOrBuilder extends MessageOrBuilder {
        List<ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB> getResourceDiffsList();

        ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB getResourceDiffs(int index);

        int getResourceDiffsCount();

        List<? extends ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPBOrBuilder> getResourceDiffsOrBuilderList();

        ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPBOrBuilder getResourceDiffsOrBuilder(int index);

        String getManifestDigest();

        ByteString getManifestDigestBytes();

        int getCreatedCollectionsCount();

        boolean containsCreatedCollections(String key);

        /**
         * Kept only as an alias; both implementations simply return getCreatedCollectionsMap().
         */
        @Deprecated
        Map<String, ResourceCollectionManifestProto.ManifestPB> getCreatedCollections();

        Map<String, ResourceCollectionManifestProto.ManifestPB> getCreatedCollectionsMap();

        ResourceCollectionManifestProto.ManifestPB getCreatedCollectionsOrDefault(
            String key,
            ResourceCollectionManifestProto.ManifestPB defaultValue
        );

        ResourceCollectionManifestProto.ManifestPB getCreatedCollectionsOrThrow(
            String key
        );

        java.util.List<String> getDeletedCollectionsList();

        int getDeletedCollectionsCount();

        String getDeletedCollections(int index);

        ByteString getDeletedCollectionsBytes(int index);
    }

    /**
     * Read-only message. Its fields are set once, by the Builder's buildPartial or by the
     * no-argument constructor used for the default instance, and are not changed afterwards except
     * for lazy String/ByteString caching of string fields.
     */
    @SuppressWarnings("ProtoFieldNameStyle")
    public static final class RedundancyResourceDiffPB extends
        GeneratedMessageV3 implements RedundancyResourceDiffPBOrBuilder {
        private static final long serialVersionUID = 0L;

        /**
         * Used by buildPartial; the superclass copies the builder's unknown fields, and the
         * Builder then assigns each field through buildPartialRepeatedFields and buildPartial0.
         */
        private RedundancyResourceDiffPB(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        /**
         * Builds the empty message that becomes DEFAULT_INSTANCE: an empty diff list, an empty
         * digest and an empty string list, while createdCollections_ stays null and reads as an
         * empty map.
         */
        private RedundancyResourceDiffPB() {
            resourceDiffs_ = java.util.Collections.emptyList();
            manifestDigest_ = "";
            deletedCollections_ = com.google.protobuf.LazyStringArrayList.emptyList();
        }

        /**
         * Reflection hook that lets the runtime create an empty instance without calling the
         * private constructor directly.
         */
        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
            GeneratedMessageV3.UnusedPrivateParameter unused
        ) {
            return new RedundancyResourceDiffPB();
        }

        /**
         * Returns the message descriptor assigned in the outer static block, so it is only valid
         * after that block has run.
         */
        public static final Descriptors.Descriptor getDescriptor() {
            return RedundancyResourceDiffProto.internal_static_gateway_protobuf_RedundancyResourceDiffPB_descriptor;
        }

        /**
         * Map fields need their own reflection accessor; 3 is the only map field number here, so
         * any other number is a caller error and throws.
         */
        @SuppressWarnings({"rawtypes"})
        @Override
        protected MapFieldReflectionAccessor internalGetMapFieldReflection(
            int number
        ) {
            switch (number) {
                case 3:
                    return internalGetCreatedCollections();
                default:
                    throw new RuntimeException("Invalid map field number: " + number);
            }
        }

        /**
         * The accessor table is created in the static block, but its per-field accessors are bound
         * lazily here on first use against this class and its Builder.
         */
        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return RedundancyResourceDiffProto.internal_static_gateway_protobuf_RedundancyResourceDiffPB_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                    RedundancyResourceDiffPB.class, RedundancyResourceDiffPB.Builder.class
                );
        }

        public static final int RESOURCEDIFFS_FIELD_NUMBER = 1;
        /**
         * Immutable once the message is built: buildPartialRepeatedFields hands over either an
         * unmodifiable wrapper or a list built by the field builder.
         */
        private List<ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB> resourceDiffs_;

        /**
         * Returns the stored list itself without copying, which relies on it being unmodifiable.
         */
        @Override
        public java.util.List<ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB> getResourceDiffsList() {
            return resourceDiffs_;
        }

        /**
         * Messages implement their own OrBuilder interface, so the message list can be returned
         * directly as the OrBuilder list.
         */
        @Override
        public java.util.List<? extends ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPBOrBuilder> getResourceDiffsOrBuilderList() {
            return resourceDiffs_;
        }

        @Override
        public int getResourceDiffsCount() {
            return resourceDiffs_.size();
        }

        @Override
        public ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB getResourceDiffs(int index) {
            // Index is not range-checked here; an out-of-range index throws from List.get.
            return resourceDiffs_.get(index);
        }

        @Override
        public ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPBOrBuilder getResourceDiffsOrBuilder(
            int index
        ) {
            return resourceDiffs_.get(index);
        }

        public static final int MANIFESTDIGEST_FIELD_NUMBER = 2;
        @SuppressWarnings("serial")
        private volatile Object manifestDigest_ = "";

        /**
         * Decodes once and caches: if the field holds a ByteString, it is converted with
         * toStringUtf8 and the String replaces it, so later calls take the fast branch.
         */
        @Override
        public String getManifestDigest() {
            final Object ref = manifestDigest_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                final ByteString bs = (ByteString) ref;
                final String s = bs.toStringUtf8();
                // Caching is harmless because the String and the ByteString describe the same
                // value; only the representation changes.
                manifestDigest_ = s;
                return s;
            }
        }

        @Override
        public ByteString getManifestDigestBytes() {
            final Object ref = manifestDigest_;
            if (ref instanceof String) {
                final ByteString b = ByteString.copyFromUtf8((String) ref);
                manifestDigest_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int CREATEDCOLLECTIONS_FIELD_NUMBER = 3;

        /**
         * Holder class so the map-entry prototype is created on first use, after the outer static
         * block has assigned the entry descriptor it needs.
         */
        private static final class CreatedCollectionsDefaultEntryHolder {
            /**
             * Prototype for one map entry: the key is a string with default "" and the value is a
             * ManifestPB with the default instance as its default; it is used to serialize, size,
             * parse and build the map.
             */
            static final MapEntry<String, ResourceCollectionManifestProto.ManifestPB> defaultEntry =
                MapEntry
                    .<String, ResourceCollectionManifestProto.ManifestPB>newDefaultInstance(
                        RedundancyResourceDiffProto.internal_static_gateway_protobuf_RedundancyResourceDiffPB_CreatedCollectionsEntry_descriptor,
                        WireFormat.FieldType.STRING,
                        "",
                        WireFormat.FieldType.MESSAGE,
                        ResourceCollectionManifestProto.ManifestPB.getDefaultInstance()
                    );
        }

        /**
         * Null when the map field was never set on the builder that produced this message;
         * internalGetCreatedCollections treats null as empty.
         */
        private MapField<String, ResourceCollectionManifestProto.ManifestPB> createdCollections_;

        /**
         * Returns a shared empty MapField in place of null, so every reader can call getMap()
         * without a null check.
         */
        private MapField<String, ResourceCollectionManifestProto.ManifestPB> internalGetCreatedCollections() {
            if (createdCollections_ == null) {
                return MapField.emptyMapField(
                    CreatedCollectionsDefaultEntryHolder.defaultEntry
                );
            }
            return createdCollections_;
        }

        @Override
        public int getCreatedCollectionsCount() {
            // Size of the key set; keys are unique, so a duplicate key read from the wire leaves
            // one entry (the later put wins in the Builder).
            return internalGetCreatedCollections().getMap().size();
        }

        @Override
        public boolean containsCreatedCollections(String key) {
            // Null keys are rejected with NullPointerException before the lookup, in this method
            // and in the other keyed accessors.
            if (key == null) {
                throw new NullPointerException("map key");
            }
            return internalGetCreatedCollections().getMap().containsKey(key);
        }

        @Override
        @Deprecated
        public Map<String, ResourceCollectionManifestProto.ManifestPB> getCreatedCollections() {
            return getCreatedCollectionsMap();
        }

        @Override
        public Map<String, ResourceCollectionManifestProto.ManifestPB> getCreatedCollectionsMap() {
            return internalGetCreatedCollections().getMap();
        }

        @Override
        public ResourceCollectionManifestProto.ManifestPB getCreatedCollectionsOrDefault(
            String key,
            ResourceCollectionManifestProto.ManifestPB defaultValue
        ) {
            if (key == null) {
                throw new NullPointerException("map key");
            }
            Map<String, ResourceCollectionManifestProto.ManifestPB> map =
                internalGetCreatedCollections().getMap();
            // containsKey is checked before get, so a present key always yields its stored value;
            // the default is returned only for absent keys.
            return map.containsKey(key) ? map.get(key) : defaultValue;
        }

        @Override
        public ResourceCollectionManifestProto.ManifestPB getCreatedCollectionsOrThrow(
            String key
        ) {
            if (key == null) {
                throw new NullPointerException("map key");
            }
            Map<String, ResourceCollectionManifestProto.ManifestPB> map =
                internalGetCreatedCollections().getMap();
            // A missing key throws IllegalArgumentException with no message, unlike the OrDefault
            // variant.
            if (!map.containsKey(key)) {
                throw new IllegalArgumentException();
            }
            return map.get(key);
        }

        public static final int DELETEDCOLLECTIONS_FIELD_NUMBER = 4;

        @SuppressWarnings("serial")
        private LazyStringArrayList deletedCollections_ =
            LazyStringArrayList.emptyList();
        @Override
        public ProtocolStringList getDeletedCollectionsList() {
            return deletedCollections_;
        }

        @Override
        public int getDeletedCollectionsCount() {
            return deletedCollections_.size();
        }

        @Override
        public String getDeletedCollections(int index) {
            return deletedCollections_.get(index);
        }

        /**
         * Returns the UTF-8 bytes of one element; the lazy list may store either form and converts
         * on request.
         */
        @Override
        public ByteString getDeletedCollectionsBytes(int index) {
            return deletedCollections_.getByteString(index);
        }

        /**
         * Tri-state cache: -1 not yet computed, 0 false, 1 true.
         */
        private byte memoizedIsInitialized = -1;

        /**
         * No field is checked, so the first call stores 1 and every call returns true; the branch
         * for 0 is never reached through this code.
         */
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes fields in number order 1 to 4 and then any unknown fields kept from parsing, so
         * this output must stay in step with getSerializedSize.
         */
        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // Each diff is written as field 1 with length-delimited wire type, one tag per element
            // since repeated messages are never packed.
            for (int i = 0; i < resourceDiffs_.size(); i++) {
                output.writeMessage(1, resourceDiffs_.get(i));
            }
            // An empty digest is the default value for this string field and is left off the wire;
            // a reader then sees "" again.
            if (!GeneratedMessageV3.isStringEmpty(manifestDigest_)) {
                GeneratedMessageV3.writeString(output, 2, manifestDigest_);
            }
            // Each map entry is written as its own field 3 submessage with key as entry field 1
            // and value as entry field 2, using the default-entry prototype for the format.
            GeneratedMessageV3
                .serializeStringMapTo(
                    output,
                    internalGetCreatedCollections(),
                    CreatedCollectionsDefaultEntryHolder.defaultEntry,
                    3
                );
            for (int i = 0; i < deletedCollections_.size(); i++) {
                // getRaw passes whichever form the lazy list holds, String or ByteString, so
                // writeString can avoid forcing a conversion.
                GeneratedMessageV3.writeString(output, 4, deletedCollections_.getRaw(i));
            }
            // Unknown fields preserved from parsing are written back out, so data from a newer
            // schema survives a read-and-write cycle.
            getUnknownFields().writeTo(output);
        }

        /**
         * Result is cached in memoizedSize, which starts at -1; safe because the message does not
         * change after it is built.
         */
        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            // Each element costs tag plus length prefix plus body, all counted by
            // computeMessageSize with field number 1.
            for (int i = 0; i < resourceDiffs_.size(); i++) {
                size +=
                    CodedOutputStream.computeMessageSize(1, resourceDiffs_.get(i));
            }
            // Same empty-string test as writeTo, so the size matches exactly what is written.
            if (!GeneratedMessageV3.isStringEmpty(manifestDigest_)) {
                size += GeneratedMessageV3.computeStringSize(2, manifestDigest_);
            }
            for (
                Map.Entry<String, ResourceCollectionManifestProto.ManifestPB> entry : internalGetCreatedCollections().getMap()
                    .entrySet()
            ) {
                // A temporary MapEntry is built per entry only to measure it as the field 3
                // submessage that serializeStringMapTo writes.
                MapEntry<String, ResourceCollectionManifestProto.ManifestPB> createdCollections__ =
                    CreatedCollectionsDefaultEntryHolder.defaultEntry.newBuilderForType()
                        .setKey(entry.getKey())
                        .setValue(entry.getValue())
                        .build();
                size +=
                    CodedOutputStream.computeMessageSize(3, createdCollections__);
            }
            {
                // String bodies are summed first, without tags, each with its own length prefix.
                int dataSize = 0;
                for (int i = 0; i < deletedCollections_.size(); i++) {
                    dataSize += computeStringSizeNoTag(deletedCollections_.getRaw(i));
                }
                size += dataSize;
                // Field 4 with wire type 2 has tag 34, which fits in one byte, so each string adds
                // exactly one tag byte; for example three strings of 5 bytes give 3×(1+5)+3 = 21
                // bytes.
                size += 1 * getDeletedCollectionsList().size();
            }
            // Unknown fields are counted last to match their position in writeTo.
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        /**
         * Field-by-field comparison; every field is compared, including unknown fields, so two
         * messages parsed from different bytes can still differ here.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof RedundancyResourceDiffPB)) {
                // For any other type the superclass comparison is used, and that may still return
                // true for a message of the same descriptor.
                return super.equals(obj);
            }
            RedundancyResourceDiffPB other =
                (RedundancyResourceDiffPB) obj;

            if (!getResourceDiffsList().equals(other.getResourceDiffsList())) {
                return false;
            }
            // Compared through the decoded String, so a String and a ByteString holding the same
            // text count as equal.
            if (!getManifestDigest().equals(other.getManifestDigest())) {
                return false;
            }
            // Compares the MapField objects rather than the maps from getMap().
            if (!internalGetCreatedCollections().equals(
                other.internalGetCreatedCollections())) {
                return false;
            }
            if (!getDeletedCollectionsList().equals(other.getDeletedCollectionsList())) {
                return false;
            }
            if (!getUnknownFields().equals(other.getUnknownFields())) {
                return false;
            }
            return true;
        }

        /**
         * Cached in memoizedHashCode; 0 means not yet computed, so a hash that really works out to
         * 0 is recomputed on each call.
         */
        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // Starts from 41 and mixes in the descriptor hash with factor 19, so messages of
            // different types with the same field values hash differently.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            // Repeated and map fields are mixed in only when non-empty, so an empty list
            // contributes nothing, just as it writes nothing on the wire.
            if (getResourceDiffsCount() > 0) {
                hash = (37 * hash) + RESOURCEDIFFS_FIELD_NUMBER;
                hash = (53 * hash) + getResourceDiffsList().hashCode();
            }
            // The digest is always mixed in, even when empty, because its String hash is stable
            // for "".
            hash = (37 * hash) + MANIFESTDIGEST_FIELD_NUMBER;
            hash = (53 * hash) + getManifestDigest().hashCode();
            if (!internalGetCreatedCollections().getMap().isEmpty()) {
                hash = (37 * hash) + CREATEDCOLLECTIONS_FIELD_NUMBER;
                hash = (53 * hash) + internalGetCreatedCollections().hashCode();
            }
            if (getDeletedCollectionsCount() > 0) {
                hash = (37 * hash) + DELETEDCOLLECTIONS_FIELD_NUMBER;
                hash = (53 * hash) + getDeletedCollectionsList().hashCode();
            }
            // Unknown fields are mixed last with factor 29, matching their inclusion in equals.
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * The parseFrom overloads differ only in input type. All of them go through PARSER, so a
         * malformed input raises InvalidProtocolBufferException, or IOException for the stream
         * forms.
         */
        @SuppressWarnings({ "unused" })
        public static RedundancyResourceDiffPB parseFrom(
            ByteBuffer data
        ) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        @SuppressWarnings({ "unused" })
        public static RedundancyResourceDiffPB parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry
        ) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        @SuppressWarnings({ "unused" })
        public static RedundancyResourceDiffPB parseFrom(
            ByteString data
        ) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        @SuppressWarnings({ "unused" })
        public static RedundancyResourceDiffPB parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry
        ) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        @SuppressWarnings({ "unused" })
        public static RedundancyResourceDiffPB parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        @SuppressWarnings({ "unused" })
        public static RedundancyResourceDiffPB parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry
        ) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Stream variants go through parseWithIOException, which rethrows an underlying
         * IOException as such instead of wrapping it.
         */
        public static RedundancyResourceDiffPB parseFrom(InputStream input)
            throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        @SuppressWarnings({ "unused" })
        public static RedundancyResourceDiffPB parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry
        ) throws IOException {
            return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix first and then exactly that many bytes as one message, so
         * several messages can be read in sequence from one stream.
         */
        public static RedundancyResourceDiffPB parseDelimitedFrom(
            InputStream input
        ) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        @SuppressWarnings({ "unused" })
        public static RedundancyResourceDiffPB parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry
        ) throws IOException {
            return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        @SuppressWarnings({ "unused" })
        public static RedundancyResourceDiffPB parseFrom(
            CodedInputStream input
        ) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        @SuppressWarnings({ "unused" })
        public static RedundancyResourceDiffPB parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry
        ) throws IOException {
            return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Instance form of newBuilder, used by generic code that holds only a message reference.
         */
        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * An empty Builder, obtained by turning the default instance into a builder.
         */
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Starts empty and merges the prototype, so the new builder holds a copy of every set
         * field of prototype.
         */
        public static Builder newBuilder(RedundancyResourceDiffPB prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            // The default instance has nothing to merge, so a plain new Builder is returned
            // without calling mergeFrom.
            return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
        }

        /**
         * Used when this message is nested inside another builder; parent is notified through
         * onChanged when this builder changes.
         */
        @Override
        protected Builder newBuilderForType(
            BuilderParent parent
        ) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Mutable counterpart that collects field values and produces messages through build or
         * buildPartial.
         */
        public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements RedundancyResourceDiffPBOrBuilder {
            /**
             * Field state bits: 0x1 means resourceDiffs_ is a private mutable list; 0x2 means the
             * digest was set; 0x4 means the map was touched; 0x8 means deletedCollections_ was
             * written. buildPartial0 runs only when some bit is set.
             */
            private int bitField0_;

            public static final Descriptors.Descriptor getDescriptor() {
                return RedundancyResourceDiffProto.internal_static_gateway_protobuf_RedundancyResourceDiffPB_descriptor;
            }

            /**
             * Read-only reflection hook for the map, with the same field-number rule as the
             * message.
             */
            @SuppressWarnings({"rawtypes"})
            @Override
            protected MapFieldReflectionAccessor internalGetMapFieldReflection(
                int number
            ) {
                switch (number) {
                    case 3:
                        return internalGetCreatedCollections();
                    default:
                        throw new RuntimeException("Invalid map field number: " + number);
                }
            }

            /**
             * Mutable reflection hook for the map; it goes through
             * internalGetMutableCreatedCollections, so calling it marks field 3 as touched.
             */
            @SuppressWarnings({"rawtypes"})
            @Override
            protected MapFieldReflectionAccessor internalGetMutableMapFieldReflection(
                int number
            ) {
                switch (number) {
                    case 3:
                        return internalGetMutableCreatedCollections();
                    default:
                        throw new RuntimeException("Invalid map field number: " + number);
                }
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return RedundancyResourceDiffProto.internal_static_gateway_protobuf_RedundancyResourceDiffPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                        RedundancyResourceDiffPB.class, Builder.class
                    );
            }

            private Builder() { }

            private Builder(BuilderParent parent) {
                super(parent);
            }

            /**
             * Resets every field to its default. If a field builder exists for diffs, it is
             * cleared in place rather than dropped, so earlier child builders from
             * getResourceDiffsBuilder are no longer part of this builder.
             */
            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                if (resourceDiffsBuilder_ == null) {
                    resourceDiffs_ = java.util.Collections.emptyList();
                } else {
                    // With a field builder active, resourceDiffs_ must stay null, because the
                    // field builder owns the list.
                    resourceDiffs_ = null;
                    resourceDiffsBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000001);
                manifestDigest_ = "";
                // Clearing through the mutable accessor also sets bit 0x4, so buildPartial0 will
                // copy the now-empty map into the result.
                internalGetMutableCreatedCollections().clear();
                deletedCollections_ = LazyStringArrayList.emptyList();
                return this;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return RedundancyResourceDiffProto.internal_static_gateway_protobuf_RedundancyResourceDiffPB_descriptor;
            }

            @Override
            public RedundancyResourceDiffPB getDefaultInstanceForType() {
                return RedundancyResourceDiffPB.getDefaultInstance();
            }

            /**
             * Because isInitialized always returns true, the check never throws here and build
             * returns the same as buildPartial.
             */
            @Override
            public RedundancyResourceDiffPB build() {
                RedundancyResourceDiffPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Fills the new message in two steps: lists that may be handed over by reference, then
             * the fields guarded by bitField0_. onBuilt then tells the parent that a message was
             * produced.
             */
            @Override
            public RedundancyResourceDiffPB buildPartial() {
                RedundancyResourceDiffPB result =
                    new RedundancyResourceDiffPB(this);
                buildPartialRepeatedFields(result);
                // When no bit is set, the result keeps the defaults from the private constructor
                // path, with an empty digest and a null map that reads as empty.
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            /**
             * Gives the result its diff list. In list mode the list is wrapped as unmodifiable and
             * bit 0x1 is cleared, so the next builder write copies it first and the built message
             * never changes.
             */
            private void buildPartialRepeatedFields(RedundancyResourceDiffPB result) {
                if (resourceDiffsBuilder_ == null) {
                    if ((bitField0_ & 0x00000001) != 0) {
                        resourceDiffs_ = java.util.Collections.unmodifiableList(resourceDiffs_);
                        bitField0_ = (bitField0_ & ~0x00000001);
                    }
                    result.resourceDiffs_ = resourceDiffs_;
                } else {
                    // In field-builder mode the field builder produces the list, building any
                    // child builders as it does so.
                    result.resourceDiffs_ = resourceDiffsBuilder_.build();
                }
            }

            /**
             * Copies only fields whose bit is set; the bits are read into a local first so the
             * checks all see the same snapshot.
             */
            private void buildPartial0(RedundancyResourceDiffPB result) {
                int from_bitField0_ = bitField0_;
                if ((from_bitField0_ & 0x00000002) != 0) {
                    result.manifestDigest_ = manifestDigest_;
                }
                // The map builder is turned into an immutable MapField for the result, with each
                // stored builder value built through the converter.
                if ((from_bitField0_ & 0x00000004) != 0) {
                    result.createdCollections_ =
                        internalGetCreatedCollections()
                            .build(CreatedCollectionsDefaultEntryHolder.defaultEntry);
                }
                // The list is frozen before it is shared, so a later builder write goes through
                // ensureDeletedCollectionsIsMutable, which sees it as unmodifiable and copies it.
                if ((from_bitField0_ & 0x00000008) != 0) {
                    deletedCollections_.makeImmutable();
                    result.deletedCollections_ = deletedCollections_;
                }
            }

            /**
             * The clone, setField, clearField, clearOneof, setRepeatedField and addRepeatedField
             * overrides below only narrow the return type to Builder for chaining.
             */
            @Override
            public Builder clone() {
                return super.clone();
            }

            @Override
            public Builder setField(
                Descriptors.FieldDescriptor field,
                Object value
            ) {
                return super.setField(field, value);
            }

            @Override
            public Builder clearField(
                Descriptors.FieldDescriptor field
            ) {
                return super.clearField(field);
            }

            @Override
            public Builder clearOneof(
                Descriptors.OneofDescriptor oneof
            ) {
                return super.clearOneof(oneof);
            }

            @Override
            public Builder setRepeatedField(
                Descriptors.FieldDescriptor field,
                int index,
                Object value
            ) {
                return super.setRepeatedField(field, index, value);
            }

            @Override
            public Builder addRepeatedField(
                Descriptors.FieldDescriptor field,
                Object value
            ) {
                return super.addRepeatedField(field, value);
            }

            /**
             * Merges directly by field when the other message is this type; any other Message goes
             * through the generic reflection-based merge.
             */
            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof RedundancyResourceDiffPB) {
                    return mergeFrom((RedundancyResourceDiffPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Merge rules: lists are appended, a non-empty digest replaces the current one, map
             * entries with equal keys are replaced by the other's value, and unknown fields are
             * merged.
             */
            public Builder mergeFrom(RedundancyResourceDiffPB other) {
                // The default instance has no set fields, so merging it changes nothing and skips
                // all field work.
                if (other == RedundancyResourceDiffPB.getDefaultInstance()) {
                    return this;
                }
                if (resourceDiffsBuilder_ == null) {
                    if (!other.resourceDiffs_.isEmpty()) {
                        // If this list is empty, the other's unmodifiable list is adopted by
                        // reference and bit 0x1 is cleared, so the next write here copies before
                        // changing it.
                        if (resourceDiffs_.isEmpty()) {
                            resourceDiffs_ = other.resourceDiffs_;
                            bitField0_ = (bitField0_ & ~0x00000001);
                        } else {
                            ensureResourceDiffsIsMutable();
                            resourceDiffs_.addAll(other.resourceDiffs_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.resourceDiffs_.isEmpty()) {
                        // In field-builder mode with no elements yet, the empty field builder is
                        // discarded so the other's list can be adopted without copying each
                        // message.
                        if (resourceDiffsBuilder_.isEmpty()) {
                            resourceDiffsBuilder_.dispose();
                            resourceDiffsBuilder_ = null;
                            resourceDiffs_ = other.resourceDiffs_;
                            bitField0_ = (bitField0_ & ~0x00000001);
                            // A field builder is recreated right away only when
                            // alwaysUseFieldBuilders is set; otherwise list mode is used until a
                            // builder accessor needs it.
                            resourceDiffsBuilder_ =
                                RedundancyResourceDiffPB.alwaysUseFieldBuilders ? getResourceDiffsFieldBuilder()
                                    : null;
                        } else {
                            resourceDiffsBuilder_.addAllMessages(other.resourceDiffs_);
                        }
                    }
                }
                // Only a non-empty digest overrides the current value; merging a message with ""
                // keeps whatever this builder already holds.
                if (!other.getManifestDigest().isEmpty()) {
                    manifestDigest_ = other.manifestDigest_;
                    bitField0_ |= 0x00000002;
                    onChanged();
                }
                // Entries from other are put into this map, so a key present in both ends up with
                // other's value; the bit is set even if other's map is empty.
                internalGetMutableCreatedCollections().mergeFrom(
                    other.internalGetCreatedCollections()
                );
                bitField0_ |= 0x00000004;
                if (!other.deletedCollections_.isEmpty()) {
                    // Same sharing rule as the diff list: an empty list here adopts the other's
                    // list, which is already immutable, and the bit records that the field was
                    // written.
                    if (deletedCollections_.isEmpty()) {
                        deletedCollections_ = other.deletedCollections_;
                        bitField0_ |= 0x00000008;
                    } else {
                        ensureDeletedCollectionsIsMutable();
                        deletedCollections_.addAll(other.deletedCollections_);
                    }
                    onChanged();
                }
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Reads tags until end of input or an end-group tag and applies each field; the input
             * is merged into this builder's current contents, not replacing them.
             */
            @Override
            public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry
            ) throws IOException {
                // A null registry is rejected up front even though this message declares no
                // extensions, since nested ResourceAbsoluteDiffPB parsing receives it.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // A tag is (field number << 3) | wire type; readTag returns 0 at the end
                        // of the input, which ends the loop.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // Tag 10 = field 1, wire type 2 (1<<3|2): one length-delimited
                            // ResourceAbsoluteDiffPB, appended to the list.
                            case 10: {
                                ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB m =
                                    input.readMessage(
                                        ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB.parser(),
                                        extensionRegistry
                                    );
                                if (resourceDiffsBuilder_ == null) {
                                    ensureResourceDiffsIsMutable();
                                    resourceDiffs_.add(m);
                                } else {
                                    resourceDiffsBuilder_.addMessage(m);
                                }
                                break;
                            }
                            // Tag 18 = field 2, wire type 2: the digest string. Invalid UTF-8
                            // throws InvalidProtocolBufferException; a repeated occurrence
                            // replaces the earlier value.
                            case 18: {
                                manifestDigest_ = input.readStringRequireUtf8();
                                bitField0_ |= 0x00000002;
                                break;
                            }
                            // Tag 26 = field 3, wire type 2: one map entry submessage. It is
                            // parsed with the entry prototype and put into the map, so a repeated
                            // key keeps the last value.
                            case 26: {
                                MapEntry<String, ResourceCollectionManifestProto.ManifestPB> createdCollections__ =
                                    input.readMessage(
                                        CreatedCollectionsDefaultEntryHolder.defaultEntry
                                            .getParserForType(),
                                        extensionRegistry
                                    );
                                internalGetMutableCreatedCollections().ensureBuilderMap().put(
                                    createdCollections__.getKey(),
                                    createdCollections__.getValue()
                                );
                                bitField0_ |= 0x00000004;
                                break;
                            }
                            // Tag 34 = field 4, wire type 2: one UTF-8 string appended to the
                            // list; ensureDeletedCollectionsIsMutable also sets bit 0x8.
                            case 34: {
                                String s = input.readStringRequireUtf8();
                                ensureDeletedCollectionsIsMutable();
                                deletedCollections_.add(s);
                                break;
                            }
                            // Any other tag is kept as an unknown field. parseUnknownField returns
                            // false only for an end-group tag, which ends this message.
                            default: {
                                if (!super.parseUnknownField(
                                    input,
                                    extensionRegistry,
                                    tag
                                )) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    // Wrapped IO failures are unwrapped so the stream overloads can rethrow the
                    // original IOException.
                    throw e.unwrapIOException();
                } finally {
                    // Runs even when parsing fails, so the parent hears about fields applied
                    // before the error.
                    onChanged();
                }
                return this;
            }

            /**
             * List-mode storage for field 1. It is null whenever resourceDiffsBuilder_ is active,
             * and it may be shared and unmodifiable while bit 0x1 is clear.
             */
            private List<ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB> resourceDiffs_ =
                java.util.Collections.emptyList();

            /**
             * Copy-on-write guard: a shared list is copied into a new ArrayList before the first
             * write, and bit 0x1 records that the copy belongs to this builder.
             */
            private void ensureResourceDiffsIsMutable() {
                if ((bitField0_ & 0x00000001) == 0) {
                    resourceDiffs_ = new java.util.ArrayList<>(resourceDiffs_);
                    bitField0_ |= 0x00000001;
                }
            }

            /**
             * Lazily created by getResourceDiffsFieldBuilder; once it exists, every diff accessor
             * and mutator goes through it instead of resourceDiffs_.
             */
            private RepeatedFieldBuilderV3<
                    ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB,
                    ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB.Builder,
                    ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPBOrBuilder> resourceDiffsBuilder_;

            @Override
            public java.util.List<ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB> getResourceDiffsList() {
                if (resourceDiffsBuilder_ == null) {
                    // The builder's own list may be mutable, so callers get an unmodifiable view;
                    // later builder changes still show through it.
                    return java.util.Collections.unmodifiableList(resourceDiffs_);
                } else {
                    return resourceDiffsBuilder_.getMessageList();
                }
            }

            @Override
            public int getResourceDiffsCount() {
                if (resourceDiffsBuilder_ == null) {
                    return resourceDiffs_.size();
                } else {
                    return resourceDiffsBuilder_.getCount();
                }
            }

            @Override
            public ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB getResourceDiffs(int index) {
                if (resourceDiffsBuilder_ == null) {
                    return resourceDiffs_.get(index);
                } else {
                    return resourceDiffsBuilder_.getMessage(index);
                }
            }

            /**
             * Both set overloads replace the element at index; an index outside the list throws
             * from the underlying list. In list mode the value is null-checked here, and in
             * field-builder mode the field builder does the check.
             */
            public Builder setResourceDiffs(
                int index,
                ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB value
            ) {
                if (resourceDiffsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureResourceDiffsIsMutable();
                    resourceDiffs_.set(index, value);
                    onChanged();
                } else {
                    resourceDiffsBuilder_.setMessage(index, value);
                }
                return this;
            }

            /**
             * The passed builder is built immediately, so later changes to builderForValue do not
             * reach this list.
             */
            public Builder setResourceDiffs(
                int index,
                ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB.Builder builderForValue
            ) {
                if (resourceDiffsBuilder_ == null) {
                    ensureResourceDiffsIsMutable();
                    resourceDiffs_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    resourceDiffsBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * Appends to the end. The add overloads below follow the same two-mode pattern, with
             * the index forms inserting and shifting later elements right.
             */
            public Builder addResourceDiffs(ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB value) {
                if (resourceDiffsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureResourceDiffsIsMutable();
                    resourceDiffs_.add(value);
                    onChanged();
                } else {
                    resourceDiffsBuilder_.addMessage(value);
                }
                return this;
            }

            public Builder addResourceDiffs(
                int index,
                ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB value
            ) {
                if (resourceDiffsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureResourceDiffsIsMutable();
                    resourceDiffs_.add(index, value);
                    onChanged();
                } else {
                    resourceDiffsBuilder_.addMessage(index, value);
                }
                return this;
            }

            public Builder addResourceDiffs(
                ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB.Builder builderForValue
            ) {
                if (resourceDiffsBuilder_ == null) {
                    ensureResourceDiffsIsMutable();
                    resourceDiffs_.add(builderForValue.build());
                    onChanged();
                } else {
                    resourceDiffsBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            public Builder addResourceDiffs(
                int index,
                ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB.Builder builderForValue
            ) {
                if (resourceDiffsBuilder_ == null) {
                    ensureResourceDiffsIsMutable();
                    resourceDiffs_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    resourceDiffsBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * AbstractMessageLite.Builder.addAll rejects null elements, so the list is not left
             * holding nulls.
             */
            public Builder addAllResourceDiffs(
                Iterable<? extends ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB> values
            ) {
                if (resourceDiffsBuilder_ == null) {
                    ensureResourceDiffsIsMutable();
                    AbstractMessageLite.Builder.addAll(values, resourceDiffs_);
                    onChanged();
                } else {
                    resourceDiffsBuilder_.addAllMessages(values);
                }
                return this;
            }

            /**
             * In list mode the list is replaced by the shared empty list and bit 0x1 is cleared,
             * so the next add copies it into a fresh ArrayList.
             */
            public Builder clearResourceDiffs() {
                if (resourceDiffsBuilder_ == null) {
                    resourceDiffs_ = java.util.Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000001);
                    onChanged();
                } else {
                    resourceDiffsBuilder_.clear();
                }
                return this;
            }

            /**
             * Removes and shifts later elements left; an index outside the list throws from the
             * list or field builder.
             */
            public Builder removeResourceDiffs(int index) {
                if (resourceDiffsBuilder_ == null) {
                    ensureResourceDiffsIsMutable();
                    resourceDiffs_.remove(index);
                    onChanged();
                } else {
                    resourceDiffsBuilder_.remove(index);
                }
                return this;
            }

            /**
             * Switches to field-builder mode and returns a live child builder; edits to it appear
             * in this builder and in the next build.
             */
            public ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB.Builder getResourceDiffsBuilder(
                int index
            ) {
                return getResourceDiffsFieldBuilder().getBuilder(index);
            }

            @Override
            public ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPBOrBuilder getResourceDiffsOrBuilder(
                int index
            ) {
                if (resourceDiffsBuilder_ == null) {
                    return resourceDiffs_.get(index);
                } else {
                    return resourceDiffsBuilder_.getMessageOrBuilder(index);
                }
            }

            @Override
            public java.util.List<? extends ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPBOrBuilder> getResourceDiffsOrBuilderList() {
                if (resourceDiffsBuilder_ != null) {
                    return resourceDiffsBuilder_.getMessageOrBuilderList();
                } else {
                    return java.util.Collections.unmodifiableList(resourceDiffs_);
                }
            }

            /**
             * Appends a new element initialised from the default instance and returns its builder
             * for editing in place.
             */
            public ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB.Builder addResourceDiffsBuilder() {
                return getResourceDiffsFieldBuilder().addBuilder(
                    ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB.getDefaultInstance()
                );
            }

            public ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB.Builder addResourceDiffsBuilder(
                int index
            ) {
                return getResourceDiffsFieldBuilder().addBuilder(
                    index,
                    ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB.getDefaultInstance()
                );
            }

            /**
             * Switches to field-builder mode; the returned builders are live, so editing them
             * edits this list.
             */
            public java.util.List<ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB.Builder> getResourceDiffsBuilderList() {
                return getResourceDiffsFieldBuilder().getBuilderList();
            }

            /**
             * Moves the diffs from list mode to field-builder mode once. The current list and its
             * ownership bit are handed over, and resourceDiffs_ is set to null so list mode cannot
             * be used by mistake afterwards.
             */
            private RepeatedFieldBuilderV3<
                    ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB,
                    ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPB.Builder,
                    ResourceAbsoluteDiffProto.ResourceAbsoluteDiffPBOrBuilder> getResourceDiffsFieldBuilder() {
                if (resourceDiffsBuilder_ == null) {
                    resourceDiffsBuilder_ =
                        new RepeatedFieldBuilderV3<>(
                            resourceDiffs_,
                            ((bitField0_ & 0x00000001) != 0),
                            getParentForChildren(),
                            isClean()
                        );
                    resourceDiffs_ = null;
                }
                return resourceDiffsBuilder_;
            }

            /**
             * Same String/ByteString caching as the message field, but not volatile because a
             * builder is not shared between threads here.
             */
            private Object manifestDigest_ = "";

            @Override
            public String getManifestDigest() {
                Object ref = manifestDigest_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    manifestDigest_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            @Override
            public ByteString getManifestDigestBytes() {
                Object ref = manifestDigest_;
                if (ref instanceof String) {
                    ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                    manifestDigest_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * Null is rejected; an empty string is allowed, and it is then omitted on the wire as
             * the default value.
             */
            public Builder setManifestDigest(
                String value
            ) {
                if (value == null) {
                    throw new NullPointerException();
                }
                manifestDigest_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            public Builder clearManifestDigest() {
                // Restores "" from the default instance and clears bit 0x2, so buildPartial0
                // leaves the result's digest at its default.
                manifestDigest_ = getDefaultInstance().getManifestDigest();
                bitField0_ = (bitField0_ & ~0x00000002);
                onChanged();
                return this;
            }

            public Builder setManifestDigestBytes(
                ByteString value
            ) {
                if (value == null) {
                    throw new NullPointerException();
                }
                // Rejects bytes that are not valid UTF-8 up front, so writeTo can send them
                // unchanged as a string field.
                checkByteStringIsUtf8(value);
                manifestDigest_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * Turns a stored map value into a ManifestPB: a message is returned as is, and a
             * builder, as put there by putCreatedCollectionsBuilderIfAbsent, is built.
             */
            private static final class CreatedCollectionsConverter implements
                MapFieldBuilder.Converter<String, ResourceCollectionManifestProto.ManifestPBOrBuilder, ResourceCollectionManifestProto.ManifestPB> {
                @Override
                public ResourceCollectionManifestProto.ManifestPB build(
                    ResourceCollectionManifestProto.ManifestPBOrBuilder val
                ) {
                    if (val instanceof ResourceCollectionManifestProto.ManifestPB) {
                        return (ResourceCollectionManifestProto.ManifestPB) val;
                    }
                    // Any value that is not a ManifestPB is cast to ManifestPB.Builder, so those
                    // are the two kinds the map holds.
                    return ((ResourceCollectionManifestProto.ManifestPB.Builder) val)
                            .build();
                }

                @Override
                public MapEntry<String, ResourceCollectionManifestProto.ManifestPB> defaultEntry() {
                    return CreatedCollectionsDefaultEntryHolder.defaultEntry;
                }
            }
            ;

            /**
             * One stateless converter shared by every Builder, since it holds no fields.
             */
            private static final CreatedCollectionsConverter createdCollectionsConverter =
                new CreatedCollectionsConverter();

            /**
             * Null until the map is first changed; it may hold messages or builders as values
             * until the converter builds them.
             */
            private MapFieldBuilder<
                    String,
                    ResourceCollectionManifestProto.ManifestPBOrBuilder,
                    ResourceCollectionManifestProto.ManifestPB,
                    ResourceCollectionManifestProto.ManifestPB.Builder> createdCollections_;

            /**
             * Read path: when nothing was stored, a fresh empty MapFieldBuilder is returned but
             * not kept, so reading does not mark the field as touched.
             */
            private MapFieldBuilder<
                    String,
                    ResourceCollectionManifestProto.ManifestPBOrBuilder,
                    ResourceCollectionManifestProto.ManifestPB,
                    ResourceCollectionManifestProto.ManifestPB.Builder> internalGetCreatedCollections() {
                if (createdCollections_ == null) {
                    return new MapFieldBuilder<>(createdCollectionsConverter);
                }
                return createdCollections_;
            }

            /**
             * Write path: creates and keeps the map builder on first use, sets bit 0x4 and
             * notifies the parent. Every mutator below depends on this so buildPartial0 copies the
             * map.
             */
            private MapFieldBuilder<
                    String,
                    ResourceCollectionManifestProto.ManifestPBOrBuilder,
                    ResourceCollectionManifestProto.ManifestPB,
                    ResourceCollectionManifestProto.ManifestPB.Builder> internalGetMutableCreatedCollections() {
                if (createdCollections_ == null) {
                    createdCollections_ = new MapFieldBuilder<>(createdCollectionsConverter);
                }
                bitField0_ |= 0x00000004;
                onChanged();
                return createdCollections_;
            }

            @Override
            public int getCreatedCollectionsCount() {
                // Counts the builder map, whose keys are unique like the message's map.
                return internalGetCreatedCollections().ensureBuilderMap().size();
            }

            @Override
            public boolean containsCreatedCollections(String key) {
                if (key == null) {
                    throw new NullPointerException("map key");
                }
                return internalGetCreatedCollections().ensureBuilderMap().containsKey(key);
            }

            @Override
            @Deprecated
            public Map<String, ResourceCollectionManifestProto.ManifestPB> getCreatedCollections() {
                return getCreatedCollectionsMap();
            }

            @Override
            public Map<String, ResourceCollectionManifestProto.ManifestPB> getCreatedCollectionsMap() {
                // Returns an immutable snapshot in which builder values are built through the
                // converter.
                return internalGetCreatedCollections().getImmutableMap();
            }

            @Override
            public ResourceCollectionManifestProto.ManifestPB getCreatedCollectionsOrDefault(
                String key,
                ResourceCollectionManifestProto.ManifestPB defaultValue
            ) {
                if (key == null) {
                    throw new NullPointerException("map key");
                }
                // This lookup goes through the mutable accessor, so even a read sets bit 0x4 and
                // calls onChanged.
                Map<String, ResourceCollectionManifestProto.ManifestPBOrBuilder> map =
                    internalGetMutableCreatedCollections().ensureBuilderMap();
                // A stored builder is built on each call, so the returned message reflects the
                // builder's state at that moment.
                return map.containsKey(key) ? createdCollectionsConverter.build(map.get(key)) : defaultValue;
            }

            @Override
            public ResourceCollectionManifestProto.ManifestPB getCreatedCollectionsOrThrow(
                String key
            ) {
                if (key == null) {
                    throw new NullPointerException("map key");
                }
                Map<String, ResourceCollectionManifestProto.ManifestPBOrBuilder> map =
                    internalGetMutableCreatedCollections().ensureBuilderMap();
                if (!map.containsKey(key)) {
                    throw new IllegalArgumentException();
                }
                return createdCollectionsConverter.build(map.get(key));
            }

            /**
             * The bit is cleared first, but internalGetMutableCreatedCollections sets it again, so
             * the next build copies the empty map into the result.
             */
            public Builder clearCreatedCollections() {
                bitField0_ = (bitField0_ & ~0x00000004);
                internalGetMutableCreatedCollections().clear();
                return this;
            }

            public Builder removeCreatedCollections(
                String key
            ) {
                if (key == null) {
                    throw new NullPointerException("map key");
                }
                // Removing an absent key does nothing; the field is still marked as touched by the
                // mutable accessor.
                internalGetMutableCreatedCollections().ensureBuilderMap().remove(key);
                return this;
            }

            /**
             * Use alternate mutation accessors instead.
             */
            @Deprecated
            public Map<String, ResourceCollectionManifestProto.ManifestPB> getMutableCreatedCollections() {
                // Switches the store to message values so callers can edit a plain Map; any
                // builder values are built when this happens.
                bitField0_ |= 0x00000004;
                return internalGetMutableCreatedCollections().ensureMessageMap();
            }

            /**
             * Both key and value are null-checked before storing; an existing entry for key is
             * replaced.
             */
            public Builder putCreatedCollections(
                String key,
                ResourceCollectionManifestProto.ManifestPB value
            ) {
                if (key == null) {
                    throw new NullPointerException("map key");
                }
                if (value == null) {
                    throw new NullPointerException("map value");
                }
                internalGetMutableCreatedCollections().ensureBuilderMap().put(key, value);
                bitField0_ |= 0x00000004;
                return this;
            }

            public Builder putAllCreatedCollections(
                Map<String, ResourceCollectionManifestProto.ManifestPB> values
            ) {
                // Every entry is checked before any is stored, so a null key or value throws and
                // leaves the map unchanged.
                for (
                    Map.Entry<String, ResourceCollectionManifestProto.ManifestPB> e : values
                        .entrySet()
                ) {
                    if (e.getKey() == null || e.getValue() == null) {
                        throw new NullPointerException();
                    }
                }
                internalGetMutableCreatedCollections().ensureBuilderMap().putAll(
                    values
                );
                bitField0_ |= 0x00000004;
                return this;
            }

            /**
             * Returns a live builder for key. An absent key gets a new empty ManifestPB builder,
             * and a stored message is replaced by its builder, so edits to the result show in the
             * next build.
             */
            public ResourceCollectionManifestProto.ManifestPB.Builder putCreatedCollectionsBuilderIfAbsent(
                String key
            ) {
                Map<String, ResourceCollectionManifestProto.ManifestPBOrBuilder> builderMap =
                    internalGetMutableCreatedCollections().ensureBuilderMap();
                ResourceCollectionManifestProto.ManifestPBOrBuilder entry =
                    builderMap.get(key);
                // A map lookup returning null means the key is absent, because put and putAll
                // reject null values.
                if (entry == null) {
                    entry = ResourceCollectionManifestProto.ManifestPB.newBuilder();
                    builderMap.put(key, entry);
                }
                if (entry instanceof ResourceCollectionManifestProto.ManifestPB) {
                    entry = ((ResourceCollectionManifestProto.ManifestPB) entry).toBuilder();
                    builderMap.put(key, entry);
                }
                return (ResourceCollectionManifestProto.ManifestPB.Builder) entry;
            }

            /**
             * Starts as the shared empty unmodifiable list; writes go through
             * ensureDeletedCollectionsIsMutable so a shared list is never changed.
             */
            private com.google.protobuf.LazyStringArrayList deletedCollections_ =
                com.google.protobuf.LazyStringArrayList.emptyList();
            /**
             * Copies the list when it is unmodifiable (the empty default, a list adopted by
             * mergeFrom, or one frozen by build or getDeletedCollectionsList), then marks the
             * field as written.
             */
            private void ensureDeletedCollectionsIsMutable() {
                if (!deletedCollections_.isModifiable()) {
                    deletedCollections_ = new com.google.protobuf.LazyStringArrayList(deletedCollections_);
                }
                bitField0_ |= 0x00000008;
            }
            /**
             * <code>repeated string deletedCollections = 4;</code>
             * @return A list containing the deletedCollections.
             */
            @Override
            public com.google.protobuf.ProtocolStringList getDeletedCollectionsList() {
                // Freezing before returning means the caller cannot change the builder's storage;
                // the next builder write copies the list first.
                deletedCollections_.makeImmutable();
                return deletedCollections_;
            }
            /**
             * <code>repeated string deletedCollections = 4;</code>
             * @return The count of deletedCollections.
             */
            @Override
            public int getDeletedCollectionsCount() {
                return deletedCollections_.size();
            }
            /**
             * <code>repeated string deletedCollections = 4;</code>
             * @param index The index of the element to return.
             * @return The deletedCollections at the given index.
             */
            @Override
            public String getDeletedCollections(int index) {
                return deletedCollections_.get(index);
            }
            /**
             * <code>repeated string deletedCollections = 4;</code>
             * @param index The index of the value to return.
             * @return The bytes of the deletedCollections at the given index.
             */
            @Override
            public com.google.protobuf.ByteString
            getDeletedCollectionsBytes(int index) {
                return deletedCollections_.getByteString(index);
            }
            /**
             * <code>repeated string deletedCollections = 4;</code>
             * @param index The index to set the value at.
             * @param value The deletedCollections to set.
             * @return This builder for chaining.
             */
            public Builder setDeletedCollections(
                int index,
                String value
            ) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureDeletedCollectionsIsMutable();
                // An index outside the list throws from the list after the list has been copied,
                // leaving the copy in place.
                deletedCollections_.set(index, value);
                bitField0_ |= 0x00000008;
                onChanged();
                return this;
            }
            /**
             * <code>repeated string deletedCollections = 4;</code>
             * @param value The deletedCollections to add.
             * @return This builder for chaining.
             */
            public Builder addDeletedCollections(
                String value
            ) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureDeletedCollectionsIsMutable();
                deletedCollections_.add(value);
                bitField0_ |= 0x00000008;
                onChanged();
                return this;
            }
            /**
             * <code>repeated string deletedCollections = 4;</code>
             * @param values The deletedCollections to add.
             * @return This builder for chaining.
             */
            public Builder addAllDeletedCollections(
                Iterable<String> values
            ) {
                // AbstractMessageLite.Builder.addAll rejects null elements, so no null ends up in
                // the list.
                ensureDeletedCollectionsIsMutable();
                AbstractMessageLite.Builder.addAll(
                    values,
                    deletedCollections_
                );
                bitField0_ |= 0x00000008;
                onChanged();
                return this;
            }
            /**
             * <code>repeated string deletedCollections = 4;</code>
             * @return This builder for chaining.
             */
            public Builder clearDeletedCollections() {
                // Drops back to the shared empty list and clears bit 0x8, so the next add copies
                // into a fresh list.
                deletedCollections_ = com.google.protobuf.LazyStringArrayList.emptyList();
                bitField0_ = (bitField0_ & ~0x00000008);
                onChanged();
                return this;
            }
            /**
             * <code>repeated string deletedCollections = 4;</code>
             * @param value The bytes of the deletedCollections to add.
             * @return This builder for chaining.
             */
            public Builder addDeletedCollectionsBytes(
                com.google.protobuf.ByteString value
            ) {
                if (value == null) {
                    throw new NullPointerException();
                }
                checkByteStringIsUtf8(value);
                ensureDeletedCollectionsIsMutable();
                // Stores the checked bytes as is; the lazy list converts them to a String only if
                // a String getter asks for it.
                deletedCollections_.add(value);
                bitField0_ |= 0x00000008;
                onChanged();
                return this;
            }

            @Override
            public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields
            ) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields
            ) {
                return super.mergeUnknownFields(unknownFields);
            }
        }

        /**
         * Shared empty message used by getDefaultInstance, newBuilder, and the merge short cut
         * that compares by reference.
         */
        private static final RedundancyResourceDiffPB DEFAULT_INSTANCE;

        static {
            // Created once when the class is initialised; newBuilder and mergeFrom compare against
            // this exact reference.
            DEFAULT_INSTANCE = new RedundancyResourceDiffPB();
        }

        public static RedundancyResourceDiffPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Stateless and shared; every parseFrom form ends up in parsePartialFrom below.
         */
        private static final Parser<RedundancyResourceDiffPB>
            PARSER = new AbstractParser<RedundancyResourceDiffPB>() {
            @Override
            public RedundancyResourceDiffPB parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry
            ) throws InvalidProtocolBufferException {
                // A new builder per call, so a concurrent parse does not share state.
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // On failure the exception carries whatever fields were read before the error,
                    // built with buildPartial.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    // Converted to an InvalidProtocolBufferException so callers see one exception
                    // type; it is not raised here since no field is required.
                    throw e.asInvalidProtocolBufferException()
                        .setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    // Any other IOException is wrapped the same way, carrying the partial message.
                    throw new InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
                }
                // Uses buildPartial, with no initialisation check; this message has no required
                // fields, so that check could not fail anyway.
                return builder.buildPartial();
            }
        };

        public static Parser<RedundancyResourceDiffPB> parser() {
            return PARSER;
        }

        @Override
        public Parser<RedundancyResourceDiffPB> getParserForType() {
            return PARSER;
        }

        @Override
        public RedundancyResourceDiffPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }
    }

    /**
     * Descriptor and accessor-table fields for the message and its map entry type. All four are
     * assigned exactly once in the static block below.
     */
    private static final
        Descriptors.Descriptor
        internal_static_gateway_protobuf_RedundancyResourceDiffPB_descriptor;
    private static final
        GeneratedMessageV3.FieldAccessorTable
        internal_static_gateway_protobuf_RedundancyResourceDiffPB_fieldAccessorTable;
    private static final Descriptors.Descriptor
        internal_static_gateway_protobuf_RedundancyResourceDiffPB_CreatedCollectionsEntry_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable
        internal_static_gateway_protobuf_RedundancyResourceDiffPB_CreatedCollectionsEntry_fieldAccessorTable;

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Assigned once in the static block; getDescriptor returns null only if called during that
     * block's own initialisation.
     */
    private static Descriptors.FileDescriptor descriptor;

    static {
        // Serialized file descriptor in escaped form; it is passed as is to
        // internalBuildGeneratedFileFrom and is not interpreted anywhere else in this file.
        String[] descriptorData = {
            "\n/gateway/protobuf/redundancy_resource_d" +
            "iff.proto\022\020gateway.protobuf\032,common/prot" +
            "obuf/resource_absolute_diff.proto\0322commo" +
            "n/protobuf/resource_collection_manifest." +
            "proto\"\306\002\n\030RedundancyResourceDiffPB\022>\n\rre" +
            "sourceDiffs\030\001 \003(\0132\'.common.protobuf.Reso" +
            "urceAbsoluteDiffPB\022\026\n\016manifestDigest\030\002 \001(" +
            "\t\022^\n\022createdCollections\030\003 \003(\0132B.gateway.p" +
            "rotobuf.RedundancyResourceDiffPB.Created" +
            "CollectionsEntry\022\032\n\022deletedCollections\030\004" +
            " \003(\t\032V\n\027CreatedCollectionsEntry\022\013\n\003key\030\001" +
            " \001(\t\022*\n\005value\030\002 \001(\0132\033.common.protobuf.Man" +
            "ifestPB:\0028\001BK\n,com.garvozo.ig" +
            "nition.gateway.protocolbuffersB\033Redundanc" +
            "yResourceDiffProtob\006proto3"
        };
        // Builds the file descriptor and links it to its two dependency files, whose descriptors
        // must be available at this point; index positions used below depend on the order of types
        // in this data.
        descriptor = Descriptors.FileDescriptor
            .internalBuildGeneratedFileFrom(
                descriptorData,
                new Descriptors.FileDescriptor[] {
                    ResourceAbsoluteDiffProto.getDescriptor(),
                    ResourceCollectionManifestProto.getDescriptor()
                }
            );
        // Index 0 is the only top-level message type in this file, RedundancyResourceDiffPB.
        internal_static_gateway_protobuf_RedundancyResourceDiffPB_descriptor =
            getDescriptor().getMessageTypes().get(0);
        // The names must follow field-number order 1 to 4 and match the accessor method names,
        // because the table binds getters and setters by these names through reflection.
        internal_static_gateway_protobuf_RedundancyResourceDiffPB_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
            internal_static_gateway_protobuf_RedundancyResourceDiffPB_descriptor,
            new String[] {
                "ResourceDiffs",
                "ManifestDigest",
                "CreatedCollections",
                "DeletedCollections",
            }
        );
        // The map entry type is the first nested type of the message; the entry prototype in
        // CreatedCollectionsDefaultEntryHolder uses this descriptor.
        internal_static_gateway_protobuf_RedundancyResourceDiffPB_CreatedCollectionsEntry_descriptor =
            internal_static_gateway_protobuf_RedundancyResourceDiffPB_descriptor
                .getNestedTypes()
                .get(0);
        // Accessor table for the entry type; its Key and Value names match entry fields 1 and 2.
        internal_static_gateway_protobuf_RedundancyResourceDiffPB_CreatedCollectionsEntry_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
            internal_static_gateway_protobuf_RedundancyResourceDiffPB_CreatedCollectionsEntry_descriptor,
            new String[] {
                "Key",
                "Value",
            }
        );
        // Return values are unused; these calls only make sure both dependency classes have
        // finished their own static initialisation.
        ResourceAbsoluteDiffProto.getDescriptor();
        ResourceCollectionManifestProto.getDescriptor();
    }
}
