/*
 * Defines a message with three fields: a text collectionName, an optional nested
 * ImmutableResourcePB, and an ordered list of definingCollectionNames strings. A Builder gathers
 * values from setters, from merging another message, or from reading the binary wire format. It
 * then hands them to an immutable EffectiveResourcePB through buildPartial. The message writes,
 * sizes, compares and hashes itself, caching the size and hash because it never changes after
 * construction. The shared PARSER turns bytes into messages by running a fresh Builder over the
 * input. A static initializer builds the type descriptor from serialized data that depends on
 * ImmutableResourceProto's descriptor, and reflective field access relies on that descriptor.
 */
package com.garvozo.ignition.common.protocolbuffers;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holder class that is never instantiated; it carries the message type, its builder and the static
 * descriptor state that both of them read.
 */
public final class EffectiveResourceProto {

    private EffectiveResourceProto() {
    }

    /**
     * The body is empty because this file declares no extensions to register.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        // The cast sends the full registry to the lite overload, so both entry points behave the
        // same.
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    /**
     * Protobuf type {@code common.protobuf.EffectiveResourcePB}
     */
    public interface EffectiveResourcePBOrBuilder extends
        // @@protoc_insertion_point(interface_extends:common.protobuf.EffectiveResourcePB)
        MessageOrBuilder {

        /**
         * <code>string collectionName = 1;</code>
         * @return The collectionName.
         */
        java.lang.String getCollectionName();
        /**
         * <code>string collectionName = 1;</code>
         * @return The bytes for collectionName.
         */
        com.google.protobuf.ByteString
            getCollectionNameBytes();

        /**
         * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
         * @return Whether the immutableResource field is set.
         */
        boolean hasImmutableResource();
        /**
         * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
         * @return The immutableResource.
         */
        com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB getImmutableResource();
        /**
         * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
         */
        com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePBOrBuilder getImmutableResourceOrBuilder();

        /**
         * <code>repeated string definingCollectionNames = 3;</code>
         * @return A list containing the definingCollectionNames.
         */
        java.util.List<java.lang.String>
            getDefiningCollectionNamesList();
        /**
         * <code>repeated string definingCollectionNames = 3;</code>
         * @return The count of definingCollectionNames.
         */
        int getDefiningCollectionNamesCount();
        /**
         * <code>repeated string definingCollectionNames = 3;</code>
         * @param index The index of the element to return.
         * @return The definingCollectionNames at the given index.
         */
        java.lang.String getDefiningCollectionNames(int index);
        /**
         * <code>repeated string definingCollectionNames = 3;</code>
         * @param index The index of the value to return.
         * @return The bytes of the definingCollectionNames at the given index.
         */
        com.google.protobuf.ByteString
            getDefiningCollectionNamesBytes(int index);
    }

    /**
     * Protobuf type {@code common.protobuf.EffectiveResourcePB}
     */
    public static final class EffectiveResourcePB extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:common.protobuf.EffectiveResourcePB)
        EffectiveResourcePBOrBuilder {
    /**
     * Fixed serialization id so Java-serialized instances keep matching this class shape.
     */
    private static final long serialVersionUID = 0L;
        // Use EffectiveResourcePB.newBuilder() to construct.
        private EffectiveResourcePB(GeneratedMessageV3.Builder<?> builder) {
            // The base constructor takes over the builder's unknown fields; the field values
            // themselves are copied afterwards in the builder's buildPartial0.
            super(builder);
        }
        /**
         * Used for the default instance and for newInstance, so every field starts at its empty
         * value: "" for the name, an empty list for the names, and null, meaning unset, for the
         * nested resource.
         */
        private EffectiveResourcePB() {
            collectionName_ = "";
            definingCollectionNames_ =
                com.google.protobuf.LazyStringArrayList.emptyList();
        }

        /**
         * The runtime calls this when it needs a blank instance reflectively; each call yields a
         * new all-default message, not the shared DEFAULT_INSTANCE.
         */
        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
            UnusedPrivateParameter unused) {
            return new EffectiveResourcePB();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            // Both the message and the Builder return the same static descriptor, which is filled
            // in by the outer class's static block.
            return com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.internal_static_common_protobuf_EffectiveResourcePB_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // The accessor table binds lazily to this class and its Builder the first time
            // reflection needs it, so the reflective accessors are only resolved on demand.
            return com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.internal_static_common_protobuf_EffectiveResourcePB_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                    com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB.class, com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB.Builder.class);
        }

        /**
         * Only bit 0x1 is used here, and it marks immutableResource as present; the builder uses a
         * different bit layout that buildPartial0 translates.
         */
        private int bitField0_;
        public static final int COLLECTIONNAME_FIELD_NUMBER = 1;
        @SuppressWarnings("serial")
        private volatile Object collectionName_ = "";
        /**
         * <code>string collectionName = 1;</code>
         * @return The collectionName.
         */
        @Override
        public java.lang.String getCollectionName() {
            // The stored value is read once into a local so that a concurrent swap between String
            // and ByteString can't change it mid-check.
            Object ref = collectionName_;
            if (ref instanceof java.lang.String) {
                return (java.lang.String) ref;
            } else {
                com.google.protobuf.ByteString bs =
                    (com.google.protobuf.ByteString) ref;
                // Decodes and caches the text, so a message parsed from bytes pays the UTF-8
                // decode only on the first text read; later reads take the String branch.
                String s = bs.toStringUtf8();
                collectionName_ = s;
                return s;
            }
        }
        /**
         * <code>string collectionName = 1;</code>
         * @return The bytes for collectionName.
         */
        @Override
        public com.google.protobuf.ByteString
            getCollectionNameBytes() {
            Object ref = collectionName_;
            if (ref instanceof java.lang.String) {
                // The reverse cache: the first request for bytes encodes the String once and
                // stores the ByteString for later byte reads and serialization.
                com.google.protobuf.ByteString b = ByteString.copyFromUtf8((String) ref);
                collectionName_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        public static final int IMMUTABLERESOURCE_FIELD_NUMBER = 2;
        /**
         * Null means the field was never set; readers substitute the nested type's default
         * instance instead of returning null.
         */
        private com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB immutableResource_;
        /**
         * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
         * @return Whether the immutableResource field is set.
         */
        @Override
        public boolean hasImmutableResource() {
            // Presence comes from the bit, not from a null check, which keeps an explicitly set
            // empty resource distinct from an unset one.
            return ((bitField0_ & 0x00000001) != 0);
        }
        /**
         * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
         * @return The immutableResource.
         */
        @Override
        public com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB getImmutableResource() {
            // Returns the shared default instance when unset, so callers never receive null.
            return immutableResource_ == null ? com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB.getDefaultInstance() : immutableResource_;
        }
        /**
         * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
         */
        @Override
        public com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePBOrBuilder getImmutableResourceOrBuilder() {
            return immutableResource_ == null ? com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB.getDefaultInstance() : immutableResource_;
        }

        public static final int DEFININGCOLLECTIONNAMES_FIELD_NUMBER = 3;
        @SuppressWarnings("serial")
        private com.google.protobuf.LazyStringArrayList definingCollectionNames_ =
            com.google.protobuf.LazyStringArrayList.emptyList();
        /**
         * <code>repeated string definingCollectionNames = 3;</code>
         * @return A list containing the definingCollectionNames.
         */
        public com.google.protobuf.ProtocolStringList
            getDefiningCollectionNamesList() {
            // The stored list is returned directly; it was made immutable before it reached this
            // message.
            return definingCollectionNames_;
        }
        /**
         * <code>repeated string definingCollectionNames = 3;</code>
         * @return The count of definingCollectionNames.
         */
        public int getDefiningCollectionNamesCount() {
            return definingCollectionNames_.size();
        }
        /**
         * <code>repeated string definingCollectionNames = 3;</code>
         * @param index The index of the element to return.
         * @return The definingCollectionNames at the given index.
         */
        public java.lang.String getDefiningCollectionNames(int index) {
            return definingCollectionNames_.get(index);
        }
        /**
         * <code>repeated string definingCollectionNames = 3;</code>
         * @param index The index of the value to return.
         * @return The bytes of the definingCollectionNames at the given index.
         */
        public com.google.protobuf.ByteString
            getDefiningCollectionNamesBytes(int index) {
            // Returns the element's UTF-8 bytes; the list keeps both forms lazily, like the single
            // collectionName field.
            return definingCollectionNames_.getByteString(index);
        }

        /**
         * Tri-state cache: -1 means not yet checked, 1 means valid and 0 means invalid; this type
         * has no required fields, so the check below only records 1.
         */
        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Fields go out in field-number order (1, 2, 3), followed by any unknown fields kept from
         * parsing, so unrecognised data is passed through unchanged.
         */
        @Override
        public void writeTo(CodedOutputStream output)
            throws java.io.IOException {
            // An empty name is the default value and is left out entirely, so a message whose name
            // is "" writes no bytes for field 1.
            if (!GeneratedMessageV3.isStringEmpty(collectionName_)) {
                GeneratedMessageV3.writeString(output, 1, collectionName_);
            }
            // The nested resource is written only when its presence bit is set, even if it equals
            // the default instance.
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeMessage(2, getImmutableResource());
            }
            for (int i = 0; i < definingCollectionNames_.size(); i++) {
                // Each element is written as its own tagged string, so a list of three names
                // produces three field-3 entries on the wire.
                GeneratedMessageV3.writeString(output, 3, definingCollectionNames_.getRaw(i));
            }
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // memoizedSize starts at -1, meaning not computed; since the message is immutable the
            // first result is cached and reused by writeTo callers.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (!GeneratedMessageV3.isStringEmpty(collectionName_)) {
                size += GeneratedMessageV3.computeStringSize(1, collectionName_);
            }
            if (((bitField0_ & 0x00000001) != 0)) {
                size += CodedOutputStream.computeMessageSize(2, getImmutableResource());
            }
            {
                int dataSize = 0;
                for (int i = 0; i < definingCollectionNames_.size(); i++) {
                    // computeStringSizeNoTag counts the length prefix plus the UTF-8 bytes, so "a"
                    // costs 2 and "bc" costs 3, giving dataSize 5.
                    dataSize += computeStringSizeNoTag(definingCollectionNames_.getRaw(i));
                }
                size += dataSize;
                // Each element also needs a tag, and the tag for field 3 fits in one byte, so the
                // example list ["a","bc"] totals 5 + 2 = 7 bytes.
                size += 1 * getDefiningCollectionNamesList().size();
            }
            // Unknown fields are included so the size agrees exactly with what writeTo emits.
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB)) {
                // Objects of a different class are handed to the base comparison instead of being
                // rejected outright.
                return super.equals(obj);
            }
            com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB other = (com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB) obj;

            // Names are compared as decoded text, so one side holding a String and the other a
            // ByteString still compare equal when the text matches.
            if (!getCollectionName()
                .equals(other.getCollectionName())) return false;
            // Presence is compared before content, so an unset resource and an explicitly set
            // default resource are unequal.
            if (hasImmutableResource() != other.hasImmutableResource()) return false;
            if (hasImmutableResource()) {
                if (!getImmutableResource()
                    .equals(other.getImmutableResource())) return false;
            }
            if (!getDefiningCollectionNamesList()
                .equals(other.getDefiningCollectionNamesList())) return false;
            // Unknown fields count too: two messages with the same known fields but different
            // passed-through data are unequal.
            if (!getUnknownFields().equals(other.getUnknownFields()))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Zero marks the hash as not yet computed; otherwise the cached value is returned,
            // which is sound because the message never changes.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            // Mixing in the descriptor hash keeps messages of different types with identical
            // contents from colliding by construction.
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + COLLECTIONNAME_FIELD_NUMBER;
            // collectionName is always mixed in, even when empty, whereas the other two fields
            // only contribute when present or non-empty.
            hash = (53 * hash) + getCollectionName().hashCode();
            if (hasImmutableResource()) {
                hash = (37 * hash) + IMMUTABLERESOURCE_FIELD_NUMBER;
                hash = (53 * hash) + getImmutableResource().hashCode();
            }
            // An empty list is skipped, matching equals, where two empty lists compare equal
            // anyway.
            if (getDefiningCollectionNamesCount() > 0) {
                hash = (37 * hash) + DEFININGCOLLECTIONNAMES_FIELD_NUMBER;
                hash = (53 * hash) + getDefiningCollectionNamesList().hashCode();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB parseFrom(
            java.nio.ByteBuffer data)
            throws InvalidProtocolBufferException {
            // The parseFrom overloads all delegate to PARSER; these first three throw
            // InvalidProtocolBufferException for malformed or truncated data.
            return PARSER.parseFrom(data);
        }

        public static com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB parseFrom(
            java.nio.ByteBuffer data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB parseFrom(
            com.google.protobuf.ByteString data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB parseFrom(
            byte[] data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB parseFrom(
            InputStream input)
            throws IOException {
            // Stream variants go through parseWithIOException so that read failures surface as
            // IOException rather than wrapped parse errors.
            return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
        }

        public static com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB parseFrom(
            InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB parseDelimitedFrom(
            InputStream input)
            throws IOException {
            // The delimited form first reads a varint length and then parses exactly that many
            // bytes, which lets several messages share one stream.
            return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
        }

        public static com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB parseDelimitedFrom(
            InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws IOException {
            // A CodedInputStream is parsed from its current position until a zero tag or an
            // end-group tag is read.
            return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
        }

        public static com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() { return newBuilder(); }
        public static Builder newBuilder() {
            // Builders start from the default instance, so a new builder holds "", no resource and
            // an empty list.
            return DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB prototype) {
            // Copies the prototype's set fields into a fresh builder; an empty name in the
            // prototype is not copied because it equals the default.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            // The default instance needs no merge, which skips the copy work for the common empty
            // case.
            return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
            BuilderParent parent) {
            // A builder with a parent notifies that parent through onChanged, which lets nested
            // builders propagate edits upward.
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code common.protobuf.EffectiveResourcePB}
         */
        public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:common.protobuf.EffectiveResourcePB)
            com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePBOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.internal_static_common_protobuf_EffectiveResourcePB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.internal_static_common_protobuf_EffectiveResourcePB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                        com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB.class, com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB.Builder.class);
            }

            // Construct using com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB.newBuilder()
            private Builder() {
                // Builders created without a parent still check whether nested field builders must
                // be created eagerly.
                maybeForceBuilderInitialization();
            }

            private Builder(
                BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                // When the runtime's alwaysUseFieldBuilders flag is set, the nested resource
                // builder is created up front instead of on first use.
                if (com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB
                    .alwaysUseFieldBuilders) {
                    getImmutableResourceFieldBuilder();
                }
            }

            @Override
            public Builder clear() {
                // Resets every field to its default and drops the presence bits so that a reused
                // builder behaves like a new one.
                super.clear();
                bitField0_ = 0;
                collectionName_ = "";
                immutableResource_ = null;
                if (immutableResourceBuilder_ != null) {
                    // dispose detaches the nested builder from this parent before it is dropped,
                    // so later edits through an old reference no longer notify this builder.
                    immutableResourceBuilder_.dispose();
                    immutableResourceBuilder_ = null;
                }
                definingCollectionNames_ =
                    com.google.protobuf.LazyStringArrayList.emptyList();
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.internal_static_common_protobuf_EffectiveResourcePB_descriptor;
            }

            @Override
            public com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB getDefaultInstanceForType() {
                return com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB.getDefaultInstance();
            }

            @Override
            public com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB build() {
                com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB result = buildPartial();
                // The message's isInitialized checks no fields, so build and buildPartial yield
                // the same result for this type.
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB buildPartial() {
                com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB result = new com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB(
                    this);
                // With no bits set, the message keeps the defaults from its field initializers, so
                // a builder with nothing set yields an all-empty message without copying anything.
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            private void buildPartial0(com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB result) {
                // Builder bits are 0x1 for the name, 0x2 for the resource and 0x4 for the list;
                // only the resource bit has a counterpart in the message.
                int from_bitField0_ = bitField0_;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.collectionName_ = collectionName_;
                }
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    // A live nested builder is built now, so the message holds a finished
                    // ImmutableResourcePB rather than a builder.
                    result.immutableResource_ = immutableResourceBuilder_ == null
                        ? immutableResource_
                        : immutableResourceBuilder_.build();
                    // The builder's resource bit 0x2 becomes the message's bit 0x1; for example
                    // builder bits 0x6 become message bits 0x1.
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000004) != 0)) {
                    // The list is frozen before sharing, so a later edit on this builder copies it
                    // first (see ensureDefiningCollectionNamesIsMutable) and leaves the built
                    // message unchanged.
                    definingCollectionNames_.makeImmutable();
                    result.definingCollectionNames_ = definingCollectionNames_;
                }
                // OR-ing keeps any bits already present on the result instead of overwriting them.
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public Builder clone() {
                return super.clone();
            }
            @Override
            public Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
                return super.setField(field, value);
            }
            @Override
            public Builder clearField(
                Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }
            @Override
            public Builder clearOneof(
                Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }
            @Override
            public Builder setRepeatedField(
                Descriptors.FieldDescriptor field,
                int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }
            @Override
            public Builder addRepeatedField(
                Descriptors.FieldDescriptor field,
                Object value) {
                return super.addRepeatedField(field, value);
            }
            @Override
            public Builder mergeFrom(Message other) {
                // A message of this exact type takes the typed fast path; anything else goes
                // through the reflective field-by-field merge.
                if (other instanceof com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB) {
                    return mergeFrom((com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB other) {
                // Merging the default instance changes nothing, so it returns at once without
                // calling onChanged.
                if (other == com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB.getDefaultInstance()) return this;
                // An empty name counts as unset, so merging a message with "" keeps this builder's
                // current name; a non-empty name overwrites it.
                if (!other.getCollectionName().isEmpty()) {
                    collectionName_ = other.collectionName_;
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                if (other.hasImmutableResource()) {
                    // The resource is merged field by field into any existing value rather than
                    // replacing it.
                    mergeImmutableResource(other.getImmutableResource());
                }
                if (!other.definingCollectionNames_.isEmpty()) {
                    if (definingCollectionNames_.isEmpty()) {
                        // When this builder's list is empty, the other list is reused by reference
                        // rather than copied; any later edit copies it first through
                        // ensureDefiningCollectionNamesIsMutable.
                        definingCollectionNames_ = other.definingCollectionNames_;
                        bitField0_ |= 0x00000004;
                    } else {
                        ensureDefiningCollectionNamesIsMutable();
                        // Otherwise the other's names are appended after the existing ones, so
                        // merging ["b"] into ["a"] gives ["a","b"], with duplicates kept.
                        definingCollectionNames_.addAll(other.definingCollectionNames_);
                    }
                    onChanged();
                }
                // Unknown fields are merged as well, so data unknown to this schema survives a
                // merge.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
                // A null registry is refused before any bytes are consumed.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // Tags combine the field number and wire type as number*8+type; strings
                        // and messages use type 2, giving 10, 18 and 26 for fields 1, 2 and 3, and
                        // 0 for end of input.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                // Invalid UTF-8 makes the read throw, and if field 1 appears more
                                // than once, the last occurrence wins.
                                collectionName_ = input.readStringRequireUtf8();
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            case 18: {
                                // readMessage merges into the existing nested builder, so two
                                // field-2 entries in the input combine rather than the second
                                // replacing the first.
                                input.readMessage(
                                    getImmutableResourceFieldBuilder().getBuilder(),
                                    extensionRegistry);
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 18
                            case 26: {
                                // Each field-3 entry appends one element, in input order.
                                String s = input.readStringRequireUtf8();
                                ensureDefiningCollectionNamesIsMutable();
                                definingCollectionNames_.add(s);
                                break;
                            } // case 26
                            default: {
                                // Unrecognised tags are kept as unknown fields; false means an
                                // end-group tag, which ends this message's data.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                    // If the parse error wraps an underlying IOException, that original exception
                    // is rethrown instead.
                    throw e.unwrapIOException();
                } finally {
                    // onChanged runs even when parsing fails, so a parent builder sees the fields
                    // that were read before the error.
                    onChanged();
                } // finally
                return this;
            }
            /**
             * Builder-side presence bits: 0x1 name set, 0x2 resource set, 0x4 list owned or
             * changed; buildPartial0 reads all three.
             */
            private int bitField0_;

            /**
             * Like the message field, this holds either a String or a ByteString and caches
             * conversions between the two.
             */
            private Object collectionName_ = "";
            /**
             * <code>string collectionName = 1;</code>
             * @return The collectionName.
             */
            public java.lang.String getCollectionName() {
                Object ref = collectionName_;
                if (!(ref instanceof java.lang.String)) {
                    com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                    // Decodes stored bytes once and keeps the String for later reads.
                    String s = bs.toStringUtf8();
                    collectionName_ = s;
                    return s;
                } else {
                    return (java.lang.String) ref;
                }
            }
            /**
             * <code>string collectionName = 1;</code>
             * @return The bytes for collectionName.
             */
            public com.google.protobuf.ByteString
                getCollectionNameBytes() {
                Object ref = collectionName_;
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                    // Encodes once and caches the bytes.
                    collectionName_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }
            /**
             * <code>string collectionName = 1;</code>
             * @param value The collectionName to set.
             * @return This builder for chaining.
             */
            public Builder setCollectionName(
                java.lang.String value) {
                // Null is rejected; use clearCollectionName to reset the field to "".
                if (value == null) { throw new NullPointerException(); }
                collectionName_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }
            /**
             * <code>string collectionName = 1;</code>
             * @return This builder for chaining.
             */
            public Builder clearCollectionName() {
                // Resets to the default instance's value, "", and clears the bit, so buildPartial0
                // skips copying and the message keeps its own "".
                collectionName_ = getDefaultInstance().getCollectionName();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
                return this;
            }
            /**
             * <code>string collectionName = 1;</code>
             * @param value The bytes for collectionName to set.
             * @return This builder for chaining.
             */
            public Builder setCollectionNameBytes(
                com.google.protobuf.ByteString value) {
                if (value == null) { throw new NullPointerException(); }
                // Bytes that are not valid UTF-8 are rejected here, so only text that decodes
                // cleanly is ever stored.
                checkByteStringIsUtf8(value);
                collectionName_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * Only one of these two holds the value at a time: the plain message until a nested
             * builder is created, then only the builder.
             */
            private com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB immutableResource_;
            private com.google.protobuf.SingleFieldBuilderV3<
                    com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB, com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB.Builder, com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePBOrBuilder> immutableResourceBuilder_;
            /**
             * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
             * @return Whether the immutableResource field is set.
             */
            public boolean hasImmutableResource() {
                // Presence bit 0x2 is set by setters, merges, parsing, and even by requesting the
                // nested builder.
                return ((bitField0_ & 0x00000002) != 0);
            }
            /**
             * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
             * @return The immutableResource.
             */
            public com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB getImmutableResource() {
                if (immutableResourceBuilder_ == null) {
                    return immutableResource_ == null ? com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB.getDefaultInstance() : immutableResource_;
                } else {
                    // Once a nested builder exists, it is the source of truth and the plain field
                    // stays null.
                    return immutableResourceBuilder_.getMessage();
                }
            }
            /**
             * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
             */
            public Builder setImmutableResource(com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB value) {
                if (immutableResourceBuilder_ == null) {
                    // In the plain path a null value is refused here, before any state changes.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    immutableResource_ = value;
                } else {
                    immutableResourceBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }
            /**
             * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
             */
            public Builder setImmutableResource(
                com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB.Builder builderForValue) {
                if (immutableResourceBuilder_ == null) {
                    // builderForValue is built now, so later edits to that builder do not reach
                    // this field.
                    immutableResource_ = builderForValue.build();
                } else {
                    immutableResourceBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }
            /**
             * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
             */
            public Builder mergeImmutableResource(com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB value) {
                if (immutableResourceBuilder_ == null) {
                    // A real merge only happens when a non-default value is already set; otherwise
                    // the incoming value is stored as it is.
                    if (((bitField0_ & 0x00000002) != 0) &&
                        immutableResource_ != null &&
                        immutableResource_ != com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB.getDefaultInstance()) {
                        // Merging goes through a nested builder, which getImmutableResourceBuilder
                        // creates and marks present.
                        getImmutableResourceBuilder().mergeFrom(value);
                    } else {
                        immutableResource_ = value;
                    }
                } else {
                    immutableResourceBuilder_.mergeFrom(value);
                }
                // Only the plain-value path reaches this with a non-null field; the path through
                // getImmutableResourceBuilder has already set the bit itself.
                if (immutableResource_ != null) {
                    bitField0_ |= 0x00000002;
                    onChanged();
                }
                return this;
            }
            /**
             * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
             */
            public Builder clearImmutableResource() {
                // Clears presence and both storage forms, so getImmutableResource returns the
                // default instance afterwards.
                bitField0_ = (bitField0_ & ~0x00000002);
                immutableResource_ = null;
                if (immutableResourceBuilder_ != null) {
                    immutableResourceBuilder_.dispose();
                    immutableResourceBuilder_ = null;
                }
                onChanged();
                return this;
            }
            /**
             * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
             */
            public com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB.Builder getImmutableResourceBuilder() {
                // Requesting the nested builder counts as setting the field, so the resource will
                // be serialized even if the returned builder is never edited.
                bitField0_ |= 0x00000002;
                onChanged();
                return getImmutableResourceFieldBuilder().getBuilder();
            }
            /**
             * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
             */
            public com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePBOrBuilder getImmutableResourceOrBuilder() {
                if (immutableResourceBuilder_ != null) {
                    // Returns the live builder view when one exists, so callers see in-progress
                    // edits without a build.
                    return immutableResourceBuilder_.getMessageOrBuilder();
                } else {
                    return immutableResource_ == null ?
                        com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB.getDefaultInstance() : immutableResource_;
                }
            }
            /**
             * <code>.common.protobuf.ImmutableResourcePB immutableResource = 2;</code>
             */
            private com.google.protobuf.SingleFieldBuilderV3<
                    com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB, com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB.Builder, com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePBOrBuilder>
            getImmutableResourceFieldBuilder() {
                if (immutableResourceBuilder_ == null) {
                    // Created lazily and seeded with the current value; the parent link lets edits
                    // inside the nested builder mark this builder changed.
                    immutableResourceBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                        com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB, com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePB.Builder, com.garvozo.ignition.common.protocolbuffers.ImmutableResourceProto.ImmutableResourcePBOrBuilder>(
                        getImmutableResource(),
                        getParentForChildren(),
                        isClean());
                    // The plain field is nulled so the nested builder alone holds the value from
                    // now on.
                    immutableResource_ = null;
                }
                return immutableResourceBuilder_;
            }

            private com.google.protobuf.LazyStringArrayList definingCollectionNames_ =
                com.google.protobuf.LazyStringArrayList.emptyList();
            private void ensureDefiningCollectionNamesIsMutable() {
                // Copy-on-write: a frozen or shared list is copied before the first edit, so built
                // messages and merged-in lists are never modified.
                if (!definingCollectionNames_.isModifiable()) {
                    definingCollectionNames_ = new com.google.protobuf.LazyStringArrayList(definingCollectionNames_);
                }
                // Marks the list as owned by this builder so buildPartial0 passes it to the
                // message.
                bitField0_ |= 0x00000004;
            }
            /**
             * <code>repeated string definingCollectionNames = 3;</code>
             * @return A list containing the definingCollectionNames.
             */
            public com.google.protobuf.ProtocolStringList
                getDefiningCollectionNamesList() {
                // Freezes the list before returning it, so the caller gets a read-only view and
                // the next edit on this builder copies the list first.
                definingCollectionNames_.makeImmutable();
                return definingCollectionNames_;
            }
            /**
             * <code>repeated string definingCollectionNames = 3;</code>
             * @return The count of definingCollectionNames.
             */
            public int getDefiningCollectionNamesCount() {
                return definingCollectionNames_.size();
            }
            /**
             * <code>repeated string definingCollectionNames = 3;</code>
             * @param index The index of the element to return.
             * @return The definingCollectionNames at the given index.
             */
            public java.lang.String getDefiningCollectionNames(int index) {
                return definingCollectionNames_.get(index);
            }
            /**
             * <code>repeated string definingCollectionNames = 3;</code>
             * @param index The index of the value to return.
             * @return The bytes of the definingCollectionNames at the given index.
             */
            public com.google.protobuf.ByteString
                getDefiningCollectionNamesBytes(int index) {
                return definingCollectionNames_.getByteString(index);
            }
            /**
             * <code>repeated string definingCollectionNames = 3;</code>
             * @param index The index to set the value at.
             * @param value The definingCollectionNames to set.
             * @return This builder for chaining.
             */
            public Builder setDefiningCollectionNames(
                int index, java.lang.String value) {
                // Null elements are refused; an index outside 0 to count-1 makes the list's set
                // fail.
                if (value == null) { throw new NullPointerException(); }
                ensureDefiningCollectionNamesIsMutable();
                definingCollectionNames_.set(index, value);
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }
            /**
             * <code>repeated string definingCollectionNames = 3;</code>
             * @param value The definingCollectionNames to add.
             * @return This builder for chaining.
             */
            public Builder addDefiningCollectionNames(
                java.lang.String value) {
                if (value == null) { throw new NullPointerException(); }
                ensureDefiningCollectionNamesIsMutable();
                // Appends at the end; duplicates are allowed and keep their order.
                definingCollectionNames_.add(value);
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }
            /**
             * <code>repeated string definingCollectionNames = 3;</code>
             * @param values The definingCollectionNames to add.
             * @return This builder for chaining.
             */
            public Builder addAllDefiningCollectionNames(
                Iterable<String> values) {
                ensureDefiningCollectionNamesIsMutable();
                // Adds every element of values to the now-mutable list; null elements are refused.
                com.google.protobuf.AbstractMessageLite.Builder.addAll(
                    values, definingCollectionNames_);
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }
            /**
             * <code>repeated string definingCollectionNames = 3;</code>
             * @return This builder for chaining.
             */
            public Builder clearDefiningCollectionNames() {
                // Swaps in the shared empty list instead of clearing in place, because the old
                // list may be shared with a built message.
                definingCollectionNames_ =
                    com.google.protobuf.LazyStringArrayList.emptyList();
                bitField0_ = (bitField0_ & ~0x00000004);
                onChanged();
                return this;
            }
            /**
             * <code>repeated string definingCollectionNames = 3;</code>
             * @param value The bytes of the definingCollectionNames to add.
             * @return This builder for chaining.
             */
            public Builder addDefiningCollectionNamesBytes(
                com.google.protobuf.ByteString value) {
                if (value == null) { throw new NullPointerException(); }
                // Byte input must be valid UTF-8; it is stored as bytes and decoded to text only
                // when first read.
                checkByteStringIsUtf8(value);
                ensureDefiningCollectionNamesIsMutable();
                definingCollectionNames_.add(value);
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }
            @Override
            public final Builder setUnknownFields(
                final com.google.protobuf.UnknownFieldSet unknownFields) {
                // Pass-through overrides that keep the Builder return type for chaining.
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                final com.google.protobuf.UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:common.protobuf.EffectiveResourcePB)
        }

        // @@protoc_insertion_point(class_scope:common.protobuf.EffectiveResourcePB)
        private static final com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB DEFAULT_INSTANCE;
        static {
            // The single all-default instance, used for identity checks in toBuilder and mergeFrom
            // and as the starting point for newBuilder.
            DEFAULT_INSTANCE = new com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB();
        }

        public static com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB getDefaultInstance() {
            // Callers get this shared instance rather than a new one, so comparing a message to it
            // with == is meaningful.
            return DEFAULT_INSTANCE;
        }

        private static final com.google.protobuf.Parser<EffectiveResourcePB>
            PARSER = new com.google.protobuf.AbstractParser<EffectiveResourcePB>() {
            @Override
            public EffectiveResourcePB parsePartialFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
                // Each parse runs on a fresh builder, so PARSER holds no per-call state and can be
                // shared.
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                    // On a parse failure, whatever was read so far is attached to the exception as
                    // an unfinished message.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (com.google.protobuf.UninitializedMessageException e) {
                    // Converts the missing-field error into the parse exception type callers
                    // expect, again carrying the partial message.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (java.io.IOException e) {
                    // Other I/O failures are wrapped the same way so every failure reaches the
                    // caller as InvalidProtocolBufferException.
                    throw new com.google.protobuf.InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
                }
                // buildPartial skips the initialization check; this type has no required fields,
                // so nothing is lost.
                return builder.buildPartial();
            }
        };

        public static com.google.protobuf.Parser<EffectiveResourcePB> parser() {
            return PARSER;
        }

        @Override
        public com.google.protobuf.Parser<EffectiveResourcePB> getParserForType() {
            return PARSER;
        }

        @Override
        public com.garvozo.ignition.common.protocolbuffers.EffectiveResourceProto.EffectiveResourcePB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Set once in the static block below and read by the message and Builder getDescriptor
     * methods.
     */
    private static final Descriptors.Descriptor
        internal_static_common_protobuf_EffectiveResourcePB_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable
        internal_static_common_protobuf_EffectiveResourcePB_fieldAccessorTable;

    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }
    private static  Descriptors.FileDescriptor
        descriptor;
    static {
        // Serialized descriptor for this file; it must stay consistent with the field numbers and
        // tag values used in the parsing and writing code above.
        String[] descriptorData = {
            "\n(common/protobuf/effective_resource.pr" +
                "oto\022\017common.protobuf\032(common/protobuf/i" +
                "mmutable_resource.proto\"\217\001\n\023EffectiveRes" +
                "ourcePB\022\026\n\016collectionName\030\001 \001(\t\022?\n\021immu" +
                "tableResource\030\002 \001(\0132$.common.protobuf.I" +
                "mmutableResourcePB\022\037\n\027definingCollection" +
                "Names\030\003 \003(\tBE\n+com.garvozo.i" +
                "gnition.common.protocolbuffersB\026Effectiv" +
                "eResourceProtob\006proto3"
        };
        // Builds the file descriptor, resolving its reference to the nested type through
        // ImmutableResourceProto's descriptor, which must be available first.
        descriptor = Descriptors.FileDescriptor
            .internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[] {
                    ImmutableResourceProto.getDescriptor(),
                });
        // The message at index 0 of the file's message types is the descriptor for
        // EffectiveResourcePB.
        internal_static_common_protobuf_EffectiveResourcePB_descriptor =
            getDescriptor().getMessageTypes().get(0);
        internal_static_common_protobuf_EffectiveResourcePB_fieldAccessorTable = new
            GeneratedMessageV3.FieldAccessorTable(
            internal_static_common_protobuf_EffectiveResourcePB_descriptor,
            new String[] { "CollectionName", "ImmutableResource", "DefiningCollectionNames", });
        ImmutableResourceProto.getDescriptor();
    }

    // @@protoc_insertion_point(outer_class_scope)
}
