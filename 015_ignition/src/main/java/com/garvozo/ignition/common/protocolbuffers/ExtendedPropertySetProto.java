/*
 * Defines a protocol buffers message that carries two optional nested property sets, a local one
 * and a parent one, together with its builder, its parser and the descriptor setup it relies on.
 * Incoming bytes go through PARSER, which starts a Builder from the default instance and runs the
 * tag loop in Builder.mergeFrom(CodedInputStream, ...). buildPartial then copies the presence bits
 * and field values into an immutable ExtendedPropertySetPB. Outgoing, writeTo and
 * getSerializedSize emit only the fields whose presence bit is set, followed by any unknown
 * fields. Presence lives in bitField0_ in both message and builder, bit 0x1 for localProps and 0x2
 * for parentProps. The static initializer at the end must build the file descriptor before any
 * descriptor or accessor table lookup, and it depends on PropertySetProto's descriptor.
 */
package com.garvozo.ignition.common.protocolbuffers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Holder for the message class, its read interface and the static descriptor state that both the
 * message and its builder read.
 */
public final class ExtendedPropertySetProto {
    /**
     * Private so the holder is never instantiated; every member is static or nested.
     */
    private ExtendedPropertySetProto() {
    }

    /**
     * Adds nothing to the registry, because no extensions are declared here; callers can still
     * invoke it the same way as for any other proto holder.
     */
    public static void registerAllExtensions(com.google.protobuf.ExtensionRegistryLite registry) {
    }

    /**
     * Overload for the full registry type, which simply forwards to the lite overload and so is
     * also a no-op.
     */
    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistry registry) {
        // The cast selects the ExtensionRegistryLite overload; without it the call would resolve
        // to this same method and recurse forever.
        registerAllExtensions(
                (com.google.protobuf.ExtensionRegistryLite) registry);
    }

    /**
     * Read-only view shared by the immutable message and its Builder, so code that only inspects
     * localProps and parentProps can accept either.
     */
    public interface ExtendedPropertySetPBOrBuilder extends
            // @@protoc_insertion_point(interface_extends:common.protobuf.ExtendedPropertySetPB)
            com.google.protobuf.MessageOrBuilder {

        /**
         * <code>optional .common.protobuf.PropertySetPB localProps = 1;</code>
         *
         * @return Whether the localProps field is set.
         */
        boolean hasLocalProps();

        /**
         * <code>optional .common.protobuf.PropertySetPB localProps = 1;</code>
         *
         * @return The localProps.
         */
        com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB getLocalProps();

        /**
         * <code>optional .common.protobuf.PropertySetPB localProps = 1;</code>
         */
        com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPBOrBuilder getLocalPropsOrBuilder();

        /**
         * <code>optional .common.protobuf.PropertySetPB parentProps = 2;</code>
         *
         * @return Whether the parentProps field is set.
         */
        boolean hasParentProps();

        /**
         * <code>optional .common.protobuf.PropertySetPB parentProps = 2;</code>
         *
         * @return The parentProps.
         */
        com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB getParentProps();

        /**
         * <code>optional .common.protobuf.PropertySetPB parentProps = 2;</code>
         */
        com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPBOrBuilder getParentPropsOrBuilder();
    }

    /**
     * Protobuf type {@code common.protobuf.ExtendedPropertySetPB}
     */
    public static final class ExtendedPropertySetPB extends
            com.google.protobuf.GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:common.protobuf.ExtendedPropertySetPB)
            ExtendedPropertySetPBOrBuilder {
        /**
         * Fixed at zero, so Java serialization of this class does not depend on a computed class
         * hash.
         */
        private static final long serialVersionUID = 0L;

        // Use ExtendedPropertySetPB.newBuilder() to construct.
        private ExtendedPropertySetPB(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
            // The base constructor takes the builder's unknown fields; the known fields and
            // presence bits are assigned afterwards by Builder.buildPartial0.
            super(builder);
        }

        /**
         * Leaves both fields null and bitField0_ at 0, so every getter falls back to
         * PropertySetPB's default instance; used for DEFAULT_INSTANCE and newInstance.
         */
        private ExtendedPropertySetPB() {
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            // Hook the protobuf runtime calls when it needs a fresh empty instance of this type
            // reflectively.
            return new ExtendedPropertySetPB();
        }

        public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
            // Reads the static descriptor assigned in the outer class's static block, so it is
            // valid only after that block has run.
            return ExtendedPropertySetProto.internal_static_common_protobuf_ExtendedPropertySetPB_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // ensureFieldAccessorsInitialized binds the reflective accessors on first use, using
            // the "LocalProps" and "ParentProps" names from the static block; both the message and
            // Builder classes are needed to find their getters and setters.
            return ExtendedPropertySetProto.internal_static_common_protobuf_ExtendedPropertySetPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            ExtendedPropertySetPB.class, Builder.class);
        }

        /**
         * Presence bits for this immutable message: 0x1 means localProps was set and 0x2 means
         * parentProps was set; only Builder.buildPartial0 writes them.
         */
        private int bitField0_;
        /**
         * Field number 1 with wire type 2 (length-delimited) gives tag (1 << 3) | 2 = 10, the
         * value matched in the builder's parse loop.
         */
        public static final int LOCALPROPS_FIELD_NUMBER = 1;
        /**
         * Null when the field was never set; the getters replace null with the default
         * PropertySetPB.
         */
        private com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB localProps_;

        /**
         * <code>optional .common.protobuf.PropertySetPB localProps = 1;</code>
         *
         * @return Whether the localProps field is set.
         */
        public boolean hasLocalProps() {
            // Presence comes from the bit, not from a null check, so a field explicitly set to an
            // empty PropertySetPB still reports true here.
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>optional .common.protobuf.PropertySetPB localProps = 1;</code>
         *
         * @return The localProps.
         */
        public com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB getLocalProps() {
            // Never returns null; an unset field yields the shared default instance, so callers
            // must use hasLocalProps to tell "unset" from "set but empty".
            return localProps_ == null ? com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.getDefaultInstance() : localProps_;
        }

        /**
         * <code>optional .common.protobuf.PropertySetPB localProps = 1;</code>
         */
        public com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPBOrBuilder getLocalPropsOrBuilder() {
            // The stored message is immutable, so it serves as its own OrBuilder view.
            return localProps_ == null ? com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.getDefaultInstance() : localProps_;
        }

        /**
         * Field number 2, length-delimited, gives tag (2 << 3) | 2 = 18, the second case in the
         * parse loop.
         */
        public static final int PARENTPROPS_FIELD_NUMBER = 2;
        /**
         * Null when unset; paired with bit 0x2 of bitField0_ in the same way localProps_ is paired
         * with bit 0x1.
         */
        private com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB parentProps_;

        /**
         * <code>optional .common.protobuf.PropertySetPB parentProps = 2;</code>
         *
         * @return Whether the parentProps field is set.
         */
        public boolean hasParentProps() {
            // Bit 0x2 carries presence, so an empty but explicitly set parentProps still counts as
            // present.
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <code>optional .common.protobuf.PropertySetPB parentProps = 2;</code>
         *
         * @return The parentProps.
         */
        public com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB getParentProps() {
            // Substitutes the default PropertySetPB for null, so the result is never null; use
            // hasParentProps to detect absence.
            return parentProps_ == null ? com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.getDefaultInstance() : parentProps_;
        }

        /**
         * <code>optional .common.protobuf.PropertySetPB parentProps = 2;</code>
         */
        public com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPBOrBuilder getParentPropsOrBuilder() {
            // Same fallback as getParentProps, returned through the read-only interface type.
            return parentProps_ == null ? com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.getDefaultInstance() : parentProps_;
        }

        /**
         * Tri-state cache: -1 means not yet computed, 0 means false, 1 means true.
         */
        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            // Once a cached answer exists, it is returned without recomputation.
            if (isInitialized == 0) return false;

            // No field here is required, so the first check records true and every later call
            // returns it from the cache.
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output)
                throws java.io.IOException {
            // Only fields with a presence bit are written, first field 1 then field 2, which is
            // the same order and condition getSerializedSize uses.
            if (((bitField0_ & 0x00000001) != 0)) {
                // writeMessage emits tag 10, then a varint length, then the nested message body;
                // an empty but present PropertySetPB still costs two bytes.
                output.writeMessage(1, getLocalProps());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                output.writeMessage(2, getParentProps());
            }
            // Unknown fields that were kept during parsing are written back after the known
            // fields, so data from other message versions is preserved.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // memoizedSize starts at -1; caching is valid because an immutable message's fields
            // never change after construction.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (((bitField0_ & 0x00000001) != 0)) {
                // computeMessageSize counts the tag, the length varint and the body; for an empty
                // nested message that is 1 + 1 + 0 = 2 bytes.
                size += com.google.protobuf.CodedOutputStream
                        .computeMessageSize(1, getLocalProps());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                size += com.google.protobuf.CodedOutputStream
                        .computeMessageSize(2, getParentProps());
            }
            // Includes the unknown fields, because writeTo emits them as well and the two must
            // agree.
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            // Pattern matching both checks the type and binds other; anything that is not this
            // type falls back to the base class comparison.
            if (!(obj instanceof ExtendedPropertySetPB other)) {
                return super.equals(obj);
            }

            // Presence is compared before content, so a message with localProps unset is not equal
            // to one with localProps set to an empty PropertySetPB.
            if (hasLocalProps() != other.hasLocalProps()) return false;
            // Content is compared only when both sides have the field, because an unset field's
            // getter returns the default and would otherwise compare equal.
            if (hasLocalProps()) {
                if (!getLocalProps()
                        .equals(other.getLocalProps())) return false;
            }
            if (hasParentProps() != other.hasParentProps()) return false;
            if (hasParentProps()) {
                if (!getParentProps()
                        .equals(other.getParentProps())) return false;
            }
            // Unknown fields take part in equality, so two messages parsed from inputs with
            // different unknown data are not equal.
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Zero means not yet computed; a hash that really works out to 0 is recomputed on
            // every call, which costs time but gives the same value.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            // Seeding with the descriptor hash keeps messages of different types with identical
            // contents apart.
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasLocalProps()) {
                // Folding in the field number makes identical content in localProps and in
                // parentProps hash differently.
                hash = (37 * hash) + LOCALPROPS_FIELD_NUMBER;
                hash = (53 * hash) + getLocalProps().hashCode();
            }
            if (hasParentProps()) {
                hash = (37 * hash) + PARENTPROPS_FIELD_NUMBER;
                hash = (53 * hash) + getParentProps().hashCode();
            }
            // Unknown fields are mixed in last, matching equals, which also compares them.
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * The byte-oriented parseFrom overloads all delegate to PARSER; those without a registry
         * parse with no extensions, and each one throws InvalidProtocolBufferException on
         * malformed data.
         */
        public static ExtendedPropertySetPB parseFrom(
                ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ExtendedPropertySetPB parseFrom(
                ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ExtendedPropertySetPB parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ExtendedPropertySetPB parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ExtendedPropertySetPB parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ExtendedPropertySetPB parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Stream overloads go through parseWithIOException, which lets a real I/O failure surface
         * as IOException instead of being wrapped as a protocol error.
         */
        public static ExtendedPropertySetPB parseFrom(
                InputStream input)
                throws IOException {
            return com.google.protobuf.GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static ExtendedPropertySetPB parseFrom(
                InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return com.google.protobuf.GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * The delimited form first reads a varint length prefix and then parses exactly that many
         * bytes, so several messages can be read one after another from one stream.
         */
        public static ExtendedPropertySetPB parseDelimitedFrom(InputStream input)
                throws IOException {
            return com.google.protobuf.GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static ExtendedPropertySetPB parseDelimitedFrom(
                InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return com.google.protobuf.GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * CodedInputStream overloads parse from the stream's current position to its end or limit.
         */
        public static ExtendedPropertySetPB parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws IOException {
            return com.google.protobuf.GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static ExtendedPropertySetPB parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return com.google.protobuf.GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            // Instance-level factory used by the runtime; it returns an empty builder, not a copy
            // of this message.
            return newBuilder();
        }

        public static Builder newBuilder() {
            // The default instance's toBuilder returns a plain new Builder, so this starts with
            // both fields unset.
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(ExtendedPropertySetPB prototype) {
            // Only the fields present in prototype are carried over, through the typed mergeFrom.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            // The default instance has nothing to copy, so the merge step is skipped for it.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            // The parent receives change notifications when this builder is nested inside another
            // builder.
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code common.protobuf.ExtendedPropertySetPB}
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
                // @@protoc_insertion_point(builder_implements:common.protobuf.ExtendedPropertySetPB)
                ExtendedPropertySetPBOrBuilder {
            /**
             * Same descriptor as the message class, exposed statically on the builder.
             */
            public static final com.google.protobuf.Descriptors.Descriptor
            getDescriptor() {
                return ExtendedPropertySetProto.internal_static_common_protobuf_ExtendedPropertySetPB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                // Uses the same accessor table as the message, so reflective access on the builder
                // and on the message resolves the same field names.
                return ExtendedPropertySetProto.internal_static_common_protobuf_ExtendedPropertySetPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                ExtendedPropertySetPB.class, Builder.class);
            }

            // Construct using com.garvozo.ignition.common.protocolbuffers.ExtendedPropertySetProto.ExtendedPropertySetPB.newBuilder()
            private Builder() {
                // Runs the nested-builder setup only when the runtime's alwaysUseFieldBuilders
                // flag is on.
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                // Registers the parent so that changes in this builder are reported upward through
                // onChanged.
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                // When the library flag is set, nested field builders are created up front;
                // otherwise they are made on first demand through getLocalPropsBuilder or the
                // parse loop.
                if (com.google.protobuf.GeneratedMessageV3
                        .alwaysUseFieldBuilders) {
                    getLocalPropsFieldBuilder();
                    getParentPropsFieldBuilder();
                }
            }

            @Override
            public Builder clear() {
                // Resets the base state, including unknown fields, before clearing this type's own
                // fields.
                super.clear();
                bitField0_ = 0;
                localProps_ = null;
                // Disposing and dropping the nested builder is needed; otherwise getters would
                // keep reading the old value from it even though the plain field is null.
                if (localPropsBuilder_ != null) {
                    localPropsBuilder_.dispose();
                    localPropsBuilder_ = null;
                }
                parentProps_ = null;
                if (parentPropsBuilder_ != null) {
                    parentPropsBuilder_.dispose();
                    parentPropsBuilder_ = null;
                }
                return this;
            }

            @Override
            public com.google.protobuf.Descriptors.Descriptor
            getDescriptorForType() {
                return ExtendedPropertySetProto.internal_static_common_protobuf_ExtendedPropertySetPB_descriptor;
            }

            @Override
            public ExtendedPropertySetPB getDefaultInstanceForType() {
                return ExtendedPropertySetPB.getDefaultInstance();
            }

            @Override
            public ExtendedPropertySetPB build() {
                // isInitialized always returns true for this type, so the exception branch is
                // never taken and build gives the same result as buildPartial.
                ExtendedPropertySetPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public ExtendedPropertySetPB buildPartial() {
                // The constructor copies unknown fields; known fields follow only if some presence
                // bit is set.
                ExtendedPropertySetPB result = new ExtendedPropertySetPB(this);
                // With no bits set, the copy step is skipped and the result keeps null fields and
                // bitField0_ 0, which the getters map to defaults.
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                // onBuilt marks the builder as clean so that later edits notify the parent again.
                onBuilt();
                return result;
            }

            /**
             * Copies each present field into the new message, taking it from the nested builder if
             * one exists and from the plain field otherwise.
             */
            private void buildPartial0(ExtendedPropertySetPB result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                // Example: builder bits 0x2 skip this branch, copy only parentProps, and leave
                // result.bitField0_ equal to 0x2.
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.localProps_ = localPropsBuilder_ == null
                            ? localProps_
                            : localPropsBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    result.parentProps_ = parentPropsBuilder_ == null
                            ? parentProps_
                            : parentPropsBuilder_.build();
                    to_bitField0_ |= 0x00000002;
                }
                // ORs into the result, which starts at 0 from its constructor, so only the bits
                // copied above end up set.
                result.bitField0_ |= to_bitField0_;
            }

            /**
             * These overrides only narrow the return type to Builder so that chained calls keep
             * the concrete type; the behaviour is the base class's.
             */
            @Override
            public Builder clone() {
                return super.clone();
            }

            @Override
            public Builder setField(
                    com.google.protobuf.Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }

            @Override
            public Builder clearField(
                    com.google.protobuf.Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            @Override
            public Builder clearOneof(
                    com.google.protobuf.Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            @Override
            public Builder setRepeatedField(
                    com.google.protobuf.Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            @Override
            public Builder addRepeatedField(
                    com.google.protobuf.Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            @Override
            public Builder mergeFrom(com.google.protobuf.Message other) {
                // A message of this exact type takes the typed path that merges field by field;
                // any other Message goes through the base class's reflective merge.
                if (other instanceof ExtendedPropertySetPB) {
                    return mergeFrom((ExtendedPropertySetPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(ExtendedPropertySetPB other) {
                // Merging the default instance changes nothing, so it returns early without
                // calling onChanged.
                if (other == ExtendedPropertySetPB.getDefaultInstance()) return this;
                // Nested fields are merged, not replaced: mergeLocalProps combines the incoming
                // PropertySetPB with one already set here.
                if (other.hasLocalProps()) {
                    mergeLocalProps(other.getLocalProps());
                }
                if (other.hasParentProps()) {
                    mergeParentProps(other.getParentProps());
                }
                // Unknown fields from other are added to the ones already held, not put in their
                // place.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // No required fields exist, so a builder in any state can be built.
                return true;
            }

            @Override
            public Builder mergeFrom(
                    com.google.protobuf.CodedInputStream input,
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // A null registry is rejected up front, before any bytes are read.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // readTag returns 0 at the end of the input, which ends the loop through
                        // case 0.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                // readMessage merges the bytes into the nested builder, so if
                                // field 1 occurs more than once in the input, the later
                                // occurrences merge into the earlier one.
                                input.readMessage(
                                        getLocalPropsFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                // The bit is set after the read, so it stays unset if the nested
                                // read throws.
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            case 18: {
                                // Same merge-into-nested-builder handling for field 2 as for field
                                // 1, with presence bit 0x2.
                                input.readMessage(
                                        getParentPropsFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 18
                            default: {
                                // Unrecognised tags are kept as unknown fields; a false return
                                // signals an end-group tag and stops the loop.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                    // If the protocol exception wraps an underlying IOException, that IOException
                    // is rethrown in its place.
                    throw e.unwrapIOException();
                } finally {
                    // Runs even when parsing fails, so a parent builder hears about the fields
                    // that were read before the error.
                    onChanged();
                } // finally
                return this;
            }

            /**
             * Builder-side presence bits with the same layout as the message: 0x1 localProps, 0x2
             * parentProps.
             */
            private int bitField0_;

            /**
             * The value lives either in localProps_ or in localPropsBuilder_, not both: creating
             * the field builder moves the value into it and nulls this field.
             */
            private com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB localProps_;
            /**
             * Created lazily by getLocalPropsFieldBuilder and then the only holder of the
             * localProps value until clear or clearLocalProps disposes it.
             */
            private com.google.protobuf.SingleFieldBuilderV3<
                    com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB, com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.Builder, com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPBOrBuilder> localPropsBuilder_;

            /**
             * <code>optional .common.protobuf.PropertySetPB localProps = 1;</code>
             *
             * @return Whether the localProps field is set.
             */
            public boolean hasLocalProps() {
                return ((bitField0_ & 0x00000001) != 0);
            }

            /**
             * <code>optional .common.protobuf.PropertySetPB localProps = 1;</code>
             *
             * @return The localProps.
             */
            public com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB getLocalProps() {
                // When no nested builder exists, the plain field is read with the default as
                // fallback; otherwise the nested builder's current message is returned.
                if (localPropsBuilder_ == null) {
                    return localProps_ == null ? com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.getDefaultInstance() : localProps_;
                } else {
                    return localPropsBuilder_.getMessage();
                }
            }

            /**
             * <code>optional .common.protobuf.PropertySetPB localProps = 1;</code>
             */
            public Builder setLocalProps(com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB value) {
                // On the plain path, null is rejected before anything is stored; in both paths the
                // presence bit is set afterwards.
                if (localPropsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    localProps_ = value;
                } else {
                    localPropsBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * <code>optional .common.protobuf.PropertySetPB localProps = 1;</code>
             */
            public Builder setLocalProps(
                    com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.Builder builderForValue) {
                // The given builder is built right away, so later edits to builderForValue do not
                // affect this field.
                if (localPropsBuilder_ == null) {
                    localProps_ = builderForValue.build();
                } else {
                    localPropsBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * <code>optional .common.protobuf.PropertySetPB localProps = 1;</code>
             */
            public Builder mergeLocalProps(com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB value) {
                // Merge rule: if the field already holds a set, non-default value, the incoming
                // value is merged into it through a nested builder; otherwise it simply replaces
                // the stored value.
                if (localPropsBuilder_ == null) {
                    if (((bitField0_ & 0x00000001) != 0) &&
                            localProps_ != null &&
                            localProps_ != com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.getDefaultInstance()) {
                        // getLocalPropsBuilder sets bit 0x1 and moves the current value into a
                        // field builder before the merge.
                        getLocalPropsBuilder().mergeFrom(value);
                    } else {
                        // Example: with localProps unset, mergeLocalProps(x) stores x itself, and
                        // the check below then sets bit 0x1.
                        localProps_ = value;
                    }
                } else {
                    localPropsBuilder_.mergeFrom(value);
                }
                if (localProps_ != null) {
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                return this;
            }

            /**
             * <code>optional .common.protobuf.PropertySetPB localProps = 1;</code>
             */
            public Builder clearLocalProps() {
                // Clears only bit 0x1, leaving parentProps's presence as it is.
                bitField0_ = (bitField0_ & ~0x00000001);
                localProps_ = null;
                // The nested builder must be disposed and dropped too, or the getters would still
                // read its old value.
                if (localPropsBuilder_ != null) {
                    localPropsBuilder_.dispose();
                    localPropsBuilder_ = null;
                }
                onChanged();
                return this;
            }

            /**
             * <code>optional .common.protobuf.PropertySetPB localProps = 1;</code>
             */
            public com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.Builder getLocalPropsBuilder() {
                // The bit is set before the caller edits anything, so just calling this makes the
                // field present, and it then serializes even if it stays empty.
                bitField0_ |= 0x00000001;
                onChanged();
                return getLocalPropsFieldBuilder().getBuilder();
            }

            /**
             * <code>optional .common.protobuf.PropertySetPB localProps = 1;</code>
             */
            public com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPBOrBuilder getLocalPropsOrBuilder() {
                // The OrBuilder view of a live nested builder reflects edits that are still in
                // progress, without building a snapshot.
                if (localPropsBuilder_ != null) {
                    return localPropsBuilder_.getMessageOrBuilder();
                } else {
                    return localProps_ == null ?
                            com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.getDefaultInstance() : localProps_;
                }
            }

            /**
             * <code>optional .common.protobuf.PropertySetPB localProps = 1;</code>
             */
            private com.google.protobuf.SingleFieldBuilderV3<
                    com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB, com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.Builder, com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPBOrBuilder>
            getLocalPropsFieldBuilder() {
                // Builds the field builder lazily, seeded with the current value from
                // getLocalProps, with this builder's parent link and its current clean state.
                if (localPropsBuilder_ == null) {
                    localPropsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<>(
                            getLocalProps(),
                            getParentForChildren(),
                            isClean());
                    // Once the field builder owns the value, the plain field is nulled so that
                    // there is only ever one holder of the value.
                    localProps_ = null;
                }
                return localPropsBuilder_;
            }

            /**
             * Same dual-holder rule as localProps_: either this field or parentPropsBuilder_ holds
             * the value.
             */
            private com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB parentProps_;
            private com.google.protobuf.SingleFieldBuilderV3<
                    com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB, com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.Builder, com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPBOrBuilder> parentPropsBuilder_;

            /**
             * <code>optional .common.protobuf.PropertySetPB parentProps = 2;</code>
             *
             * @return Whether the parentProps field is set.
             */
            public boolean hasParentProps() {
                return ((bitField0_ & 0x00000002) != 0);
            }

            /**
             * <code>optional .common.protobuf.PropertySetPB parentProps = 2;</code>
             *
             * @return The parentProps.
             */
            public com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB getParentProps() {
                // Reads from the plain field with the default as fallback, or from the nested
                // builder once one exists.
                if (parentPropsBuilder_ == null) {
                    return parentProps_ == null ? com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.getDefaultInstance() : parentProps_;
                } else {
                    return parentPropsBuilder_.getMessage();
                }
            }

            /**
             * <code>optional .common.protobuf.PropertySetPB parentProps = 2;</code>
             */
            public Builder setParentProps(com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB value) {
                // Null is rejected on the plain path; bit 0x2 is set after the value is stored.
                if (parentPropsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    parentProps_ = value;
                } else {
                    parentPropsBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * <code>optional .common.protobuf.PropertySetPB parentProps = 2;</code>
             */
            public Builder setParentProps(
                    com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.Builder builderForValue) {
                // Builds builderForValue immediately, so its later edits are not reflected here.
                if (parentPropsBuilder_ == null) {
                    parentProps_ = builderForValue.build();
                } else {
                    parentPropsBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * <code>optional .common.protobuf.PropertySetPB parentProps = 2;</code>
             */
            public Builder mergeParentProps(com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB value) {
                // Merges into an existing non-default value through a nested builder, and
                // otherwise replaces the stored value, just as mergeLocalProps does.
                if (parentPropsBuilder_ == null) {
                    if (((bitField0_ & 0x00000002) != 0) &&
                            parentProps_ != null &&
                            parentProps_ != com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.getDefaultInstance()) {
                        getParentPropsBuilder().mergeFrom(value);
                    } else {
                        parentProps_ = value;
                    }
                } else {
                    parentPropsBuilder_.mergeFrom(value);
                }
                if (parentProps_ != null) {
                    bitField0_ |= 0x00000002;
                    onChanged();
                }
                return this;
            }

            /**
             * <code>optional .common.protobuf.PropertySetPB parentProps = 2;</code>
             */
            public Builder clearParentProps() {
                // Clears only bit 0x2 and releases any nested builder, so later getters return the
                // default PropertySetPB.
                bitField0_ = (bitField0_ & ~0x00000002);
                parentProps_ = null;
                if (parentPropsBuilder_ != null) {
                    parentPropsBuilder_.dispose();
                    parentPropsBuilder_ = null;
                }
                onChanged();
                return this;
            }

            /**
             * <code>optional .common.protobuf.PropertySetPB parentProps = 2;</code>
             */
            public com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.Builder getParentPropsBuilder() {
                // Marks parentProps present at once; an untouched returned builder still
                // serializes as an empty message.
                bitField0_ |= 0x00000002;
                onChanged();
                return getParentPropsFieldBuilder().getBuilder();
            }

            /**
             * <code>optional .common.protobuf.PropertySetPB parentProps = 2;</code>
             */
            public com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPBOrBuilder getParentPropsOrBuilder() {
                // Prefers the live nested builder's view, so in-progress edits are visible.
                if (parentPropsBuilder_ != null) {
                    return parentPropsBuilder_.getMessageOrBuilder();
                } else {
                    return parentProps_ == null ?
                            com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.getDefaultInstance() : parentProps_;
                }
            }

            /**
             * <code>optional .common.protobuf.PropertySetPB parentProps = 2;</code>
             */
            private com.google.protobuf.SingleFieldBuilderV3<
                    com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB, com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.Builder, com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPBOrBuilder>
            getParentPropsFieldBuilder() {
                // Lazily moves the current parentProps value into a new field builder and nulls
                // the plain field, leaving a single holder.
                if (parentPropsBuilder_ == null) {
                    parentPropsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<>(
                            getParentProps(),
                            getParentForChildren(),
                            isClean());
                    parentProps_ = null;
                }
                return parentPropsBuilder_;
            }

            @Override
            public final Builder setUnknownFields(
                    final com.google.protobuf.UnknownFieldSet unknownFields) {
                // Final override that only pins the return type; the base class does the
                // replacement of unknown fields.
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final com.google.protobuf.UnknownFieldSet unknownFields) {
                // Merges into the existing unknown fields rather than replacing them; used by the
                // typed mergeFrom.
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:common.protobuf.ExtendedPropertySetPB)
        }

        // @@protoc_insertion_point(class_scope:common.protobuf.ExtendedPropertySetPB)
        private static final ExtendedPropertySetPB DEFAULT_INSTANCE;

        static {
            // The shared empty message: both fields unset, used as the starting point for builders
            // and as the fallback in equality checks.
            DEFAULT_INSTANCE = new ExtendedPropertySetPB();
        }

        public static ExtendedPropertySetPB getDefaultInstance() {
            // Callers compare against this instance by identity, as the typed mergeFrom does, so
            // it must stay a single shared object.
            return DEFAULT_INSTANCE;
        }

        /**
         * Parser shared by every parseFrom overload and returned by parser() and
         * getParserForType().
         */
        private static final com.google.protobuf.Parser<ExtendedPropertySetPB>
                PARSER = new com.google.protobuf.AbstractParser<>() {
            @Override
            public ExtendedPropertySetPB parsePartialFrom(
                    com.google.protobuf.CodedInputStream input,
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                    throws com.google.protobuf.InvalidProtocolBufferException {
                // Each parse starts from a fresh empty builder, so there is no state shared
                // between calls.
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                    // Every failure path attaches buildPartial(), whatever was read so far, to the
                    // exception so callers can inspect the partial message.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (com.google.protobuf.UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    // Plain I/O errors are wrapped into InvalidProtocolBufferException to match
                    // the declared throws clause.
                    throw new com.google.protobuf.InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                // Returns without an initialization check, which is enough because this type has
                // no required fields.
                return builder.buildPartial();
            }
        };

        /**
         * Static access to the shared parser, for code that parses without an instance.
         */
        public static com.google.protobuf.Parser<ExtendedPropertySetPB> parser() {
            return PARSER;
        }

        @Override
        public com.google.protobuf.Parser<ExtendedPropertySetPB> getParserForType() {
            // Instance access to the same parser, as required by the Message interface.
            return PARSER;
        }

        @Override
        public ExtendedPropertySetPB getDefaultInstanceForType() {
            // Every instance reports the single shared default instance.
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Assigned once in the static block from the built file descriptor and read by both
     * getDescriptor methods of the message and builder.
     */
    private static final com.google.protobuf.Descriptors.Descriptor
            internal_static_common_protobuf_ExtendedPropertySetPB_descriptor;
    /**
     * Also assigned in the static block; the message and builder bind it lazily through
     * ensureFieldAccessorsInitialized.
     */
    private static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_common_protobuf_ExtendedPropertySetPB_fieldAccessorTable;

    public static com.google.protobuf.Descriptors.FileDescriptor
    getDescriptor() {
        // Returns the file-level descriptor, which the static block has set by the time any caller
        // can reach this.
        return descriptor;
    }

    /**
     * Written only by the static block, before any other static member can be used.
     */
    private static com.google.protobuf.Descriptors.FileDescriptor
            descriptor;

    static {
        // Serialized form of common/protobuf/extended_property_set.proto
        String[] descriptorData = {
                "\n+common/protobuf/extended_property_set" +
                        ".proto\022\017common.protobuf\032\"common/protobu" +
                        "f/property_set.proto\"\251\001\n\025ExtendedProper" +
                        "tySetPB\0227\n\nlocalProps\030\001 \001(\0132\036.common.pr" +
                        "otobuf.PropertySetPBH\000\210\001\001\0228\n\013parentProp" +
                        "s\030\002 \001(\0132\036.common.protobuf.PropertySetPBH" +
                        "\001\210\001\001B\r\n\013_localPropsB\016\n\f_parentPropsBG\n+" +
                        "com.garvozo.ignition.common." +
                        "protocolbuffersB\030ExtendedPropertySetProt" +
                        "ob\006proto3"
        };
        // internalBuildGeneratedFileFrom parses the serialized descriptor data and links it
        // against PropertySetProto's descriptor, which must therefore load first because
        // PropertySetPB is referenced by both fields.
        descriptor = com.google.protobuf.Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new com.google.protobuf.Descriptors.FileDescriptor[]{
                                com.garvozo.ignition.common.protocolbuffers.PropertySetProto.getDescriptor(),
                        });
        // Index 0 picks the first message type declared in the built file descriptor.
        internal_static_common_protobuf_ExtendedPropertySetPB_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The names map to the accessor methods by prefix, so "LocalProps" finds getLocalProps,
        // hasLocalProps and setLocalProps; their order follows the field order.
        internal_static_common_protobuf_ExtendedPropertySetPB_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_common_protobuf_ExtendedPropertySetPB_descriptor,
                new String[]{"LocalProps", "ParentProps",});
        com.garvozo.ignition.common.protocolbuffers.PropertySetProto.getDescriptor();
    }

    // @@protoc_insertion_point(outer_class_scope)
}
