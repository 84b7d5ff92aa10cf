/*
 * Defines the Java binding for the common.protobuf.BasicResultPB message. The message is immutable
 * and holds a qualified path, a hasChildren flag, an optional display path and an optional type
 * string, and its mutable Builder assembles it. Data comes in through the Builder setters or
 * through PARSER, which runs Builder.mergeFrom over a CodedInputStream and then calls
 * buildPartial. Data goes out through writeTo and getSerializedSize. The outer class's static
 * block builds the file descriptor from the PathProto and QualifiedPathProto descriptors, and it
 * must run before the reflection table is used. Field presence is tracked with bit masks, and the
 * Builder lays out its bits differently from the message, so buildPartial0 translates between the
 * two.
 */
package com.garvozo.ignition.common.protocolbuffers;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class BasicResultProto {
    /**
     * Private so that this holder of static descriptor state and nested types cannot be
     * instantiated.
     */
    private BasicResultProto() {
    }

    /**
     * This message file declares no extensions, so there is nothing to add to the registry.
     */
    public static void registerAllExtensions(
        ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(
        ExtensionRegistry registry) {
        // Casts up and delegates to the lite overload, which does nothing, so either registry type
        // may be passed.
        registerAllExtensions(
            (ExtensionRegistryLite) registry);
    }

    /**
     * Read-only view shared by BasicResultPB and its Builder, so fields can be read from either
     * without building first. The hasX methods report presence for qualifiedPath, displayPath and
     * type, while hasChildren has no presence check and simply reads false when unset.
     */
    public interface BasicResultPBOrBuilder extends
        // @@protoc_insertion_point(interface_extends:common.protobuf.BasicResultPB)
        MessageOrBuilder {

        /**
         * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
         *
         * @return Whether the qualifiedPath field is set.
         */
        boolean hasQualifiedPath();

        /**
         * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
         *
         * @return The qualifiedPath.
         */
        QualifiedPathProto.QualifiedPathPB getQualifiedPath();

        /**
         * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
         */
        QualifiedPathProto.QualifiedPathPBOrBuilder getQualifiedPathOrBuilder();

        /**
         * <code>bool hasChildren = 2;</code>
         *
         * @return The hasChildren.
         */
        boolean getHasChildren();

        /**
         * <code>optional .common.protobuf.PathPB displayPath = 3;</code>
         *
         * @return Whether the displayPath field is set.
         */
        boolean hasDisplayPath();

        /**
         * <code>optional .common.protobuf.PathPB displayPath = 3;</code>
         *
         * @return The displayPath.
         */
        PathProto.PathPB getDisplayPath();

        /**
         * <code>optional .common.protobuf.PathPB displayPath = 3;</code>
         */
        PathProto.PathPBOrBuilder getDisplayPathOrBuilder();

        /**
         * <code>optional string type = 4;</code>
         *
         * @return Whether the type field is set.
         */
        boolean hasType();

        /**
         * <code>optional string type = 4;</code>
         *
         * @return The type.
         */
        String getType();

        /**
         * <code>optional string type = 4;</code>
         *
         * @return The bytes for type.
         */
        ByteString
        getTypeBytes();
    }

    /**
     * Protobuf type {@code common.protobuf.BasicResultPB}
     */
    public static final class BasicResultPB extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:common.protobuf.BasicResultPB)
        BasicResultPBOrBuilder {
        private static final long serialVersionUID = 0L;

        // Use BasicResultPB.newBuilder() to construct.
        private BasicResultPB(GeneratedMessageV3.Builder<?> builder) {
            // The base constructor takes the builder's unknown fields. Field values and presence
            // bits are copied afterwards by Builder.buildPartial0.
            super(builder);
        }

        private BasicResultPB() {
            // Used for DEFAULT_INSTANCE and newInstance. type_ starts as the empty string so
            // getType never yields null; qualifiedPath_ and displayPath_ stay null and the getters
            // substitute default instances.
            type_ = "";
        }

        @Override
        @SuppressWarnings({ "unused" })
        protected Object newInstance(
            UnusedPrivateParameter unused) {
            // Returns a fresh all-default message of the same shape as DEFAULT_INSTANCE, for use
            // by the protobuf runtime.
            return new BasicResultPB();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            return BasicResultProto.internal_static_common_protobuf_BasicResultPB_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
            // ensureFieldAccessorsInitialized binds the reflection table to this class and its
            // Builder on first use, so reflective field access resolves to the accessor methods in
            // this class.
            return BasicResultProto.internal_static_common_protobuf_BasicResultPB_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                    BasicResultPB.class, BasicResultPB.Builder.class
                );
        }

        /**
         * Message presence bits: 0x1 qualifiedPath, 0x2 displayPath, 0x4 type. hasChildren has no
         * bit here because a proto3 bool is present only when true. The Builder uses a different
         * layout with a bit for hasChildren.
         */
        private int bitField0_;
        public static final int QUALIFIEDPATH_FIELD_NUMBER = 1;
        private QualifiedPathProto.QualifiedPathPB qualifiedPath_;

        /**
         * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
         *
         * @return Whether the qualifiedPath field is set.
         */
        @Override
        public boolean hasQualifiedPath() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
         *
         * @return The qualifiedPath.
         */
        @Override
        public QualifiedPathProto.QualifiedPathPB getQualifiedPath() {
            // Yields the shared default QualifiedPathPB instead of null when unset, so reads can
            // be chained; hasQualifiedPath tells an unset field apart from an empty one.
            return qualifiedPath_ == null ? QualifiedPathProto.QualifiedPathPB.getDefaultInstance() : qualifiedPath_;
        }

        /**
         * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
         */
        @Override
        public QualifiedPathProto.QualifiedPathPBOrBuilder getQualifiedPathOrBuilder() {
            return qualifiedPath_ == null ? QualifiedPathProto.QualifiedPathPB.getDefaultInstance() : qualifiedPath_;
        }

        public static final int HASCHILDREN_FIELD_NUMBER = 2;
        /**
         * Plain proto3 bool: false is both the default and the value when absent on the wire, so
         * an explicit false cannot be told apart from unset.
         */
        private boolean hasChildren_ = false;

        /**
         * <code>bool hasChildren = 2;</code>
         *
         * @return The hasChildren.
         */
        @Override
        public boolean getHasChildren() {
            return hasChildren_;
        }

        public static final int DISPLAYPATH_FIELD_NUMBER = 3;
        private PathProto.PathPB displayPath_;

        /**
         * <code>optional .common.protobuf.PathPB displayPath = 3;</code>
         *
         * @return Whether the displayPath field is set.
         */
        @Override
        public boolean hasDisplayPath() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <code>optional .common.protobuf.PathPB displayPath = 3;</code>
         *
         * @return The displayPath.
         */
        @Override
        public PathProto.PathPB getDisplayPath() {
            // Same null-to-default substitution as getQualifiedPath; check hasDisplayPath to learn
            // whether the field was actually set.
            return displayPath_ == null ? PathProto.PathPB.getDefaultInstance() : displayPath_;
        }

        /**
         * <code>optional .common.protobuf.PathPB displayPath = 3;</code>
         */
        @Override
        public PathProto.PathPBOrBuilder getDisplayPathOrBuilder() {
            return displayPath_ == null ? PathProto.PathPB.getDefaultInstance() : displayPath_;
        }

        public static final int TYPE_FIELD_NUMBER = 4;
        /**
         * Holds either a String or a UTF-8 ByteString. It is volatile so that the cached form
         * swapped in by getType or getTypeBytes is visible to other threads reading this message.
         */
        @SuppressWarnings("serial")
        private volatile Object type_ = "";

        /**
         * <code>optional string type = 4;</code>
         *
         * @return Whether the type field is set.
         */
        @Override
        public boolean hasType() {
            return ((bitField0_ & 0x00000004) != 0);
        }

        /**
         * <code>optional string type = 4;</code>
         *
         * @return The type.
         */
        @Override
        public String getType() {
            // Decodes at most once per form change. If a ByteString with bytes 0x61 0x62 0x63 is
            // stored, the first call returns "abc" and replaces type_ with that String, so later
            // calls skip decoding.
            Object ref = type_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                    (ByteString) ref;
                String s = bs.toStringUtf8();
                type_ = s;
                return s;
            }
        }

        /**
         * <code>optional string type = 4;</code>
         *
         * @return The bytes for type.
         */
        @Override
        public ByteString
        getTypeBytes() {
            // Mirror of getType: encodes the String to UTF-8 once and caches the ByteString in
            // type_ for later serialization or byte access.
            Object ref = type_;
            if (ref instanceof String) {
                ByteString b =
                    ByteString.copyFromUtf8(
                        (String) ref);
                type_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * -1 means not yet checked, 1 means initialized and 0 means not initialized.
         */
        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            // The message has no required fields to verify, so the first call caches 1 and reports
            // true.
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
            throws IOException {
            // Fields are written in field-number order. qualifiedPath, displayPath and type go out
            // whenever their presence bit is set, even if the value equals the default, such as an
            // empty type string. hasChildren goes out only when true, since proto3 omits a default
            // bool.
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeMessage(1, getQualifiedPath());
            }
            if (hasChildren_ != false) {
                output.writeBool(2, hasChildren_);
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                output.writeMessage(3, getDisplayPath());
            }
            if (((bitField0_ & 0x00000004) != 0)) {
                GeneratedMessageV3.writeString(output, 4, type_);
            }
            // Unknown fields kept from parsing are re-emitted after the known ones, so data from
            // fields this schema lacks survives a parse-and-write round trip.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // memoizedSize is -1 until the first computation and is cached afterwards, because the
            // message cannot change after construction.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            // Must follow exactly the same conditions as writeTo, or the reported size will
            // disagree with the bytes written. For example, hasChildren true adds
            // computeBoolSize(2, true), which is one tag byte plus one value byte, so 2.
            if (((bitField0_ & 0x00000001) != 0)) {
                size += CodedOutputStream.computeMessageSize(1, getQualifiedPath());
            }
            if (hasChildren_ != false) {
                size += CodedOutputStream.computeBoolSize(2, hasChildren_);
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                size += CodedOutputStream.computeMessageSize(3, getDisplayPath());
            }
            if (((bitField0_ & 0x00000004) != 0)) {
                // computeStringSize accepts either form held in type_, String or ByteString.
                size += GeneratedMessageV3.computeStringSize(4, type_);
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof BasicResultPB)) {
                // Other Message types defer to the base class comparison.
                return super.equals(obj);
            }
            BasicResultPB other = (BasicResultPB) obj;

            // Presence must match before values are compared, so an unset qualifiedPath differs
            // from one set to an empty message.
            if (hasQualifiedPath() != other.hasQualifiedPath()) return false;
            if (hasQualifiedPath()) {
                if (!getQualifiedPath()
                    .equals(other.getQualifiedPath())) return false;
            }
            // hasChildren has no presence, so only its value is compared.
            if (getHasChildren()
                != other.getHasChildren()) return false;
            if (hasDisplayPath() != other.hasDisplayPath()) return false;
            if (hasDisplayPath()) {
                if (!getDisplayPath()
                    .equals(other.getDisplayPath())) return false;
            }
            if (hasType() != other.hasType()) return false;
            if (hasType()) {
                if (!getType()
                    .equals(other.getType())) return false;
            }
            // Unknown fields count toward equality, so two messages with the same known fields but
            // different extra wire data are not equal.
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // A stored 0 means not yet computed, so a hash that really is 0 is recomputed on each
            // call.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // Starts from the descriptor, then mixes in the field number and value of each present
            // field with distinct multipliers, matching what equals compares. hasChildren is
            // always mixed in because it has no presence bit.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasQualifiedPath()) {
                hash = (37 * hash) + QUALIFIEDPATH_FIELD_NUMBER;
                hash = (53 * hash) + getQualifiedPath().hashCode();
            }
            hash = (37 * hash) + HASCHILDREN_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashBoolean(
                getHasChildren());
            if (hasDisplayPath()) {
                hash = (37 * hash) + DISPLAYPATH_FIELD_NUMBER;
                hash = (53 * hash) + getDisplayPath().hashCode();
            }
            if (hasType()) {
                hash = (37 * hash) + TYPE_FIELD_NUMBER;
                hash = (53 * hash) + getType().hashCode();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static BasicResultPB parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
            // The ByteBuffer, ByteString and byte[] overloads all delegate to PARSER, which throws
            // InvalidProtocolBufferException on malformed data.
            return PARSER.parseFrom(data);
        }

        public static BasicResultPB parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static BasicResultPB parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static BasicResultPB parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static BasicResultPB parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static BasicResultPB parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static BasicResultPB parseFrom(InputStream input)
            throws IOException {
            // The stream overloads go through parseWithIOException so that I/O failures surface as
            // IOException rather than being wrapped as a protobuf error.
            return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
        }

        public static BasicResultPB parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static BasicResultPB parseDelimitedFrom(InputStream input)
            throws IOException {
            // Reads a varint length prefix and then exactly that many bytes, so several messages
            // can be read back to back from one stream.
            return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
        }

        public static BasicResultPB parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static BasicResultPB parseFrom(
            CodedInputStream input)
            throws IOException {
            return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
        }

        public static BasicResultPB parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            // Equivalent to the static newBuilder, so reflective code gets a fresh, unparented
            // Builder.
            return newBuilder();
        }

        public static Builder newBuilder() {
            // toBuilder on the default instance returns an empty Builder without any merge step.
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(BasicResultPB prototype) {
            // Copies every present field of prototype into a fresh builder, using the merge rules
            // of mergeFrom(BasicResultPB).
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            // The default instance has nothing to copy, so the merge is skipped; any other message
            // is merged field by field into a new Builder.
            return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
            BuilderParent parent) {
            // The parent is notified when this nested builder changes, which matters when the
            // message is itself a field inside another builder.
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code common.protobuf.BasicResultPB}
         */
        public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:common.protobuf.BasicResultPB)
            BasicResultPBOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return BasicResultProto.internal_static_common_protobuf_BasicResultPB_descriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return BasicResultProto.internal_static_common_protobuf_BasicResultPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                        BasicResultPB.class, BasicResultPB.Builder.class
                    );
            }

            // Construct using com.garvozo.ignition.common.protocolbuffers.BasicResultProto.BasicResultPB.newBuilder()
            private Builder() {
                // Nested field builders are created eagerly only when the runtime's
                // alwaysUseFieldBuilders flag is set; otherwise they are made on first need.
                maybeForceBuilderInitialization();
            }

            private Builder(
                BuilderParent parent) {
                // Registers the parent so edits here propagate change notifications upward.
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (BasicResultPB.alwaysUseFieldBuilders) {
                    getQualifiedPathFieldBuilder();
                    getDisplayPathFieldBuilder();
                }
            }

            @Override
            public Builder clear() {
                super.clear();
                // Resets every field and every presence bit. Nested field builders are disposed
                // and dropped so the next access starts again from the plain fields.
                bitField0_ = 0;
                qualifiedPath_ = null;
                if (qualifiedPathBuilder_ != null) {
                    qualifiedPathBuilder_.dispose();
                    qualifiedPathBuilder_ = null;
                }
                hasChildren_ = false;
                displayPath_ = null;
                if (displayPathBuilder_ != null) {
                    displayPathBuilder_.dispose();
                    displayPathBuilder_ = null;
                }
                type_ = "";
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return BasicResultProto.internal_static_common_protobuf_BasicResultPB_descriptor;
            }

            @Override
            public BasicResultPB getDefaultInstanceForType() {
                return BasicResultPB.getDefaultInstance();
            }

            @Override
            public BasicResultPB build() {
                // With no required fields, isInitialized is true and build returns the same result
                // as buildPartial.
                BasicResultPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public BasicResultPB buildPartial() {
                // The new message takes the builder's unknown fields. Field values are copied only
                // if some bit is set, so an untouched builder yields an all-default message.
                BasicResultPB result = new BasicResultPB(this);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            private void buildPartial0(BasicResultPB result) {
                // Builder bits are 0x1 qualifiedPath, 0x2 hasChildren, 0x4 displayPath and 0x8
                // type. Message bits drop hasChildren and move the rest down to 0x1, 0x2 and 0x4.
                // For example, builder bits 0xF become message bits 0x7, and builder bit 0x2 alone
                // copies hasChildren but sets no message bit.
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    // When a nested field builder is active it owns the value and qualifiedPath_
                    // is null, so the value has to come from building that builder.
                    result.qualifiedPath_ = qualifiedPathBuilder_ == null
                        ? qualifiedPath_
                        : qualifiedPathBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    // Copied only under its builder bit. An explicit false is still copied, and it
                    // matches the message default.
                    result.hasChildren_ = hasChildren_;
                }
                if (((from_bitField0_ & 0x00000004) != 0)) {
                    // Same ownership rule as qualifiedPath: build the nested builder if it exists,
                    // otherwise take the plain field.
                    result.displayPath_ = displayPathBuilder_ == null
                        ? displayPath_
                        : displayPathBuilder_.build();
                    to_bitField0_ |= 0x00000002;
                }
                if (((from_bitField0_ & 0x00000008) != 0)) {
                    // type_ is shared as-is, whether String or ByteString, since both are
                    // immutable.
                    result.type_ = type_;
                    to_bitField0_ |= 0x00000004;
                }
                // The fresh result starts at zero, so this OR leaves exactly the translated bits.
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
                // These reflective overrides only narrow the return type to Builder for chaining;
                // the base class does the work through the field accessor table.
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
                // A BasicResultPB takes the typed merge below, and any other message goes to the
                // reflective base merge.
                if (other instanceof BasicResultPB) {
                    return mergeFrom((BasicResultPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(BasicResultPB other) {
                // Merging the default instance changes nothing, so it returns early without
                // marking the builder changed.
                if (other == BasicResultPB.getDefaultInstance()) return this;
                if (other.hasQualifiedPath()) {
                    // Message fields are merged recursively rather than replaced: subfields set in
                    // other overwrite or extend those already held here.
                    mergeQualifiedPath(other.getQualifiedPath());
                }
                // A false hasChildren in other counts as unset and never clears a true value here.
                if (other.getHasChildren() != false) {
                    setHasChildren(other.getHasChildren());
                }
                if (other.hasDisplayPath()) {
                    mergeDisplayPath(other.getDisplayPath());
                }
                if (other.hasType()) {
                    // A set type overwrites the current one, even when it is an empty string, and
                    // marks the field present.
                    type_ = other.type_;
                    bitField0_ |= 0x00000008;
                    onChanged();
                }
                // Unknown fields from other are added to this builder's own.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // No required fields exist, so a builder in any state counts as initialized.
                return true;
            }

            @Override
            public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
                // A null registry is rejected before any input is consumed.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // Each tag is the field number shifted left three bits, ORed with the wire
                        // type. 10 is field 1 length-delimited (1<<3|2), 16 is field 2 varint
                        // (2<<3|0), and 26 and 34 are fields 3 and 4, both length-delimited. A tag
                        // of 0 means end of input.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                // Reading into the field builder merges, so a qualifiedPath that
                                // appears twice on the wire combines with the earlier one instead
                                // of replacing it.
                                input.readMessage(
                                    getQualifiedPathFieldBuilder().getBuilder(),
                                    extensionRegistry);
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            case 16: {
                                // A later occurrence of a scalar overwrites an earlier one. The
                                // bit is set even when false is read.
                                hasChildren_ = input.readBool();
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 16
                            case 26: {
                                // Same merging read as field 1, with the nested PathPB builder as
                                // the target.
                                input.readMessage(
                                    getDisplayPathFieldBuilder().getBuilder(),
                                    extensionRegistry);
                                bitField0_ |= 0x00000004;
                                break;
                            } // case 26
                            case 34: {
                                // Bytes that are not valid UTF-8 fail the parse with
                                // InvalidProtocolBufferException.
                                type_ = input.readStringRequireUtf8();
                                bitField0_ |= 0x00000008;
                                break;
                            } // case 34
                            default: {
                                // Unrecognized fields are kept as unknown fields.
                                // parseUnknownField returns false only on an end-group tag, which
                                // ends this message.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // When the protobuf exception only wraps an IOException, that underlying
                    // exception is rethrown so callers see the original I/O failure.
                    throw e.unwrapIOException();
                } finally {
                    // Runs even on failure, so fields read before the error remain in the builder
                    // for PARSER's buildPartial in its error path.
                    onChanged();
                } // finally
                return this;
            }

            /**
             * Builder presence bits: 0x1 qualifiedPath, 0x2 hasChildren, 0x4 displayPath, 0x8
             * type.
             */
            private int bitField0_;

            /**
             * Only one of qualifiedPath_ and qualifiedPathBuilder_ holds the value at a time. Once
             * the field builder exists, qualifiedPath_ is nulled and all access goes through the
             * builder.
             */
            private QualifiedPathProto.QualifiedPathPB qualifiedPath_;
            private SingleFieldBuilderV3<
                QualifiedPathProto.QualifiedPathPB, QualifiedPathProto.QualifiedPathPB.Builder, QualifiedPathProto.QualifiedPathPBOrBuilder> qualifiedPathBuilder_;

            /**
             * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
             *
             * @return Whether the qualifiedPath field is set.
             */
            public boolean hasQualifiedPath() {
                return ((bitField0_ & 0x00000001) != 0);
            }

            /**
             * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
             *
             * @return The qualifiedPath.
             */
            public QualifiedPathProto.QualifiedPathPB getQualifiedPath() {
                // Reads from whichever holder currently owns the value, falling back to the shared
                // default when neither has one.
                if (qualifiedPathBuilder_ == null) {
                    return qualifiedPath_ == null ? QualifiedPathProto.QualifiedPathPB.getDefaultInstance() : qualifiedPath_;
                } else {
                    return qualifiedPathBuilder_.getMessage();
                }
            }

            /**
             * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
             */
            public Builder setQualifiedPath(QualifiedPathProto.QualifiedPathPB value) {
                if (qualifiedPathBuilder_ == null) {
                    // Null is rejected rather than taken to mean clear; use clearQualifiedPath to
                    // unset the field.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    qualifiedPath_ = value;
                } else {
                    qualifiedPathBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
             */
            public Builder setQualifiedPath(
                QualifiedPathProto.QualifiedPathPB.Builder builderForValue) {
                if (qualifiedPathBuilder_ == null) {
                    // builderForValue is built right away, so later edits to that builder do not
                    // reach this field.
                    qualifiedPath_ = builderForValue.build();
                } else {
                    qualifiedPathBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
             */
            public Builder mergeQualifiedPath(QualifiedPathProto.QualifiedPathPB value) {
                if (qualifiedPathBuilder_ == null) {
                    // An existing non-default value is merged into through a nested builder. If
                    // the field is unset, null or the shared default, the incoming value just
                    // replaces it; for example, merging into an unset field stores value itself
                    // with no copy.
                    if (((bitField0_ & 0x00000001) != 0) &&
                        qualifiedPath_ != null &&
                        qualifiedPath_ != QualifiedPathProto.QualifiedPathPB.getDefaultInstance()) {
                        getQualifiedPathBuilder().mergeFrom(value);
                    } else {
                        qualifiedPath_ = value;
                    }
                } else {
                    qualifiedPathBuilder_.mergeFrom(value);
                }
                if (qualifiedPath_ != null) {
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                return this;
            }

            /**
             * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
             */
            public Builder clearQualifiedPath() {
                // Drops both the plain value and any nested builder, disposing the builder so it
                // stops notifying this one.
                bitField0_ = (bitField0_ & ~0x00000001);
                qualifiedPath_ = null;
                if (qualifiedPathBuilder_ != null) {
                    qualifiedPathBuilder_.dispose();
                    qualifiedPathBuilder_ = null;
                }
                onChanged();
                return this;
            }

            /**
             * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
             */
            public QualifiedPathProto.QualifiedPathPB.Builder getQualifiedPathBuilder() {
                // Asking for the nested builder marks the field present even if nothing is set on
                // it afterwards, so the built message will carry an empty qualifiedPath.
                bitField0_ |= 0x00000001;
                onChanged();
                return getQualifiedPathFieldBuilder().getBuilder();
            }

            /**
             * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
             */
            public QualifiedPathProto.QualifiedPathPBOrBuilder getQualifiedPathOrBuilder() {
                // Returns a read view without forcing a nested builder to be created.
                if (qualifiedPathBuilder_ != null) {
                    return qualifiedPathBuilder_.getMessageOrBuilder();
                } else {
                    return qualifiedPath_ == null ?
                        QualifiedPathProto.QualifiedPathPB.getDefaultInstance() : qualifiedPath_;
                }
            }

            /**
             * <code>.common.protobuf.QualifiedPathPB qualifiedPath = 1;</code>
             */
            private SingleFieldBuilderV3<
                QualifiedPathProto.QualifiedPathPB, QualifiedPathProto.QualifiedPathPB.Builder, QualifiedPathProto.QualifiedPathPBOrBuilder>
            getQualifiedPathFieldBuilder() {
                if (qualifiedPathBuilder_ == null) {
                    // Created lazily and seeded with the current value, or the default when unset.
                    // getParentForChildren lets edits inside the nested builder mark this builder
                    // as changed.
                    qualifiedPathBuilder_ = new SingleFieldBuilderV3<
                        QualifiedPathProto.QualifiedPathPB, QualifiedPathProto.QualifiedPathPB.Builder, QualifiedPathProto.QualifiedPathPBOrBuilder>(
                        getQualifiedPath(),
                        getParentForChildren(),
                        isClean());
                    // Nulled so the field builder becomes the single owner of the value.
                    qualifiedPath_ = null;
                }
                return qualifiedPathBuilder_;
            }

            private boolean hasChildren_;

            /**
             * <code>bool hasChildren = 2;</code>
             *
             * @return The hasChildren.
             */
            @Override
            public boolean getHasChildren() {
                return hasChildren_;
            }

            /**
             * <code>bool hasChildren = 2;</code>
             *
             * @param value The hasChildren to set.
             * @return This builder for chaining.
             */
            public Builder setHasChildren(boolean value) {

                hasChildren_ = value;
                // Setting false still sets the bit. buildPartial0 then copies false, which leaves
                // the built message identical to one with the field unset.
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * <code>bool hasChildren = 2;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearHasChildren() {
                // Clears the bit and restores false, so buildPartial0 skips the field.
                bitField0_ = (bitField0_ & ~0x00000002);
                hasChildren_ = false;
                onChanged();
                return this;
            }

            /**
             * Uses the same two-holder scheme as qualifiedPath: the plain message until a field
             * builder is requested, then only the field builder.
             */
            private PathProto.PathPB displayPath_;
            private SingleFieldBuilderV3<
                PathProto.PathPB, PathProto.PathPB.Builder, PathProto.PathPBOrBuilder> displayPathBuilder_;

            /**
             * <code>optional .common.protobuf.PathPB displayPath = 3;</code>
             *
             * @return Whether the displayPath field is set.
             */
            public boolean hasDisplayPath() {
                return ((bitField0_ & 0x00000004) != 0);
            }

            /**
             * <code>optional .common.protobuf.PathPB displayPath = 3;</code>
             *
             * @return The displayPath.
             */
            public PathProto.PathPB getDisplayPath() {
                if (displayPathBuilder_ == null) {
                    return displayPath_ == null ? PathProto.PathPB.getDefaultInstance() : displayPath_;
                } else {
                    return displayPathBuilder_.getMessage();
                }
            }

            /**
             * <code>optional .common.protobuf.PathPB displayPath = 3;</code>
             */
            public Builder setDisplayPath(PathProto.PathPB value) {
                // Null is rejected; clearDisplayPath is the way to unset the field.
                if (displayPathBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    displayPath_ = value;
                } else {
                    displayPathBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }

            /**
             * <code>optional .common.protobuf.PathPB displayPath = 3;</code>
             */
            public Builder setDisplayPath(
                PathProto.PathPB.Builder builderForValue) {
                if (displayPathBuilder_ == null) {
                    displayPath_ = builderForValue.build();
                } else {
                    displayPathBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }

            /**
             * <code>optional .common.protobuf.PathPB displayPath = 3;</code>
             */
            public Builder mergeDisplayPath(PathProto.PathPB value) {
                if (displayPathBuilder_ == null) {
                    // Same merge rule as mergeQualifiedPath: merge into a non-default existing
                    // value, otherwise replace.
                    if (((bitField0_ & 0x00000004) != 0) &&
                        displayPath_ != null &&
                        displayPath_ != PathProto.PathPB.getDefaultInstance()) {
                        getDisplayPathBuilder().mergeFrom(value);
                    } else {
                        displayPath_ = value;
                    }
                } else {
                    displayPathBuilder_.mergeFrom(value);
                }
                if (displayPath_ != null) {
                    bitField0_ |= 0x00000004;
                    onChanged();
                }
                return this;
            }

            /**
             * <code>optional .common.protobuf.PathPB displayPath = 3;</code>
             */
            public Builder clearDisplayPath() {
                bitField0_ = (bitField0_ & ~0x00000004);
                displayPath_ = null;
                if (displayPathBuilder_ != null) {
                    displayPathBuilder_.dispose();
                    displayPathBuilder_ = null;
                }
                onChanged();
                return this;
            }

            /**
             * <code>optional .common.protobuf.PathPB displayPath = 3;</code>
             */
            public PathProto.PathPB.Builder getDisplayPathBuilder() {
                // Marks displayPath present as a side effect, even if the returned builder is
                // never edited.
                bitField0_ |= 0x00000004;
                onChanged();
                return getDisplayPathFieldBuilder().getBuilder();
            }

            /**
             * <code>optional .common.protobuf.PathPB displayPath = 3;</code>
             */
            public PathProto.PathPBOrBuilder getDisplayPathOrBuilder() {
                if (displayPathBuilder_ != null) {
                    return displayPathBuilder_.getMessageOrBuilder();
                } else {
                    return displayPath_ == null ?
                        PathProto.PathPB.getDefaultInstance() : displayPath_;
                }
            }

            /**
             * <code>optional .common.protobuf.PathPB displayPath = 3;</code>
             */
            private SingleFieldBuilderV3<
                PathProto.PathPB, PathProto.PathPB.Builder, PathProto.PathPBOrBuilder>
            getDisplayPathFieldBuilder() {
                if (displayPathBuilder_ == null) {
                    displayPathBuilder_ = new SingleFieldBuilderV3<
                        PathProto.PathPB, PathProto.PathPB.Builder, PathProto.PathPBOrBuilder>(
                        getDisplayPath(),
                        getParentForChildren(),
                        isClean());
                    // Nulled so that displayPathBuilder_ alone holds the value from here on.
                    displayPath_ = null;
                }
                return displayPathBuilder_;
            }

            /**
             * Holds a String or a UTF-8 ByteString, whichever form was last set or requested.
             */
            private Object type_ = "";

            /**
             * <code>optional string type = 4;</code>
             *
             * @return Whether the type field is set.
             */
            public boolean hasType() {
                return ((bitField0_ & 0x00000008) != 0);
            }

            /**
             * <code>optional string type = 4;</code>
             *
             * @return The type.
             */
            public String getType() {
                // Decodes a ByteString once and caches the String so later calls skip the
                // conversion.
                Object ref = type_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                        (ByteString) ref;
                    String s = bs.toStringUtf8();
                    type_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>optional string type = 4;</code>
             *
             * @return The bytes for type.
             */
            public ByteString
            getTypeBytes() {
                Object ref = type_;
                // Encodes a String once and caches the bytes, swapping the stored form.
                if (ref instanceof String) {
                    ByteString b =
                        ByteString.copyFromUtf8(
                            (String) ref);
                    type_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * <code>optional string type = 4;</code>
             *
             * @param value The type to set.
             * @return This builder for chaining.
             */
            public Builder setType(
                String value) {
                if (value == null) {
                    // Null is rejected; clearType is the way to unset the field.
                    throw new NullPointerException();
                }
                type_ = value;
                bitField0_ |= 0x00000008;
                onChanged();
                return this;
            }

            /**
             * <code>optional string type = 4;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearType() {
                // Restores the default instance's value, the empty string, and clears the bit, so
                // hasType becomes false.
                type_ = getDefaultInstance().getType();
                bitField0_ = (bitField0_ & ~0x00000008);
                onChanged();
                return this;
            }

            /**
             * <code>optional string type = 4;</code>
             *
             * @param value The bytes for type to set.
             * @return This builder for chaining.
             */
            public Builder setTypeBytes(
                ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                // Invalid UTF-8 is rejected here, so stored bytes always decode as text, matching
                // what parsing enforces through readStringRequireUtf8.
                checkByteStringIsUtf8(value);
                type_ = value;
                bitField0_ |= 0x00000008;
                onChanged();
                return this;
            }

            @Override
            public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }

            // @@protoc_insertion_point(builder_scope:common.protobuf.BasicResultPB)
        }

        // @@protoc_insertion_point(class_scope:common.protobuf.BasicResultPB)
        private static final BasicResultPB DEFAULT_INSTANCE;

        static {
            // Shared all-default message returned by getDefaultInstance and used by the getters in
            // place of null.
            DEFAULT_INSTANCE = new BasicResultPB();
        }

        public static BasicResultPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<BasicResultPB>
            PARSER = new AbstractParser<BasicResultPB>() {
            @Override
            public BasicResultPB parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
                // Parses into a fresh builder. On any failure the thrown exception carries
                // buildPartial of whatever had been read, so callers can inspect the partial
                // message.
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
                }
                // Returns without an initialization check, as the name parsePartialFrom implies.
                return builder.buildPartial();
            }
        };

        public static Parser<BasicResultPB> parser() {
            // The same PARSER instance is shared for all parsing of this type.
            return PARSER;
        }

        @Override
        public Parser<BasicResultPB> getParserForType() {
            return PARSER;
        }

        @Override
        public BasicResultPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Filled once by the static block below and read by the message's and Builder's getDescriptor
     * and by the reflection table.
     */
    private static final Descriptors.Descriptor
        internal_static_common_protobuf_BasicResultPB_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable
        internal_static_common_protobuf_BasicResultPB_fieldAccessorTable;

    private static Descriptors.FileDescriptor
        descriptor;

    static {
        // The serialized descriptor for the .proto file, split into string pieces.
        // internalBuildGeneratedFileFrom parses it and links it to the descriptors of the files it
        // depends on.
        String[] descriptorData = {
            "\n\"common/protobuf/basic_result.proto\022\017c" +
                "ommon.protobuf\032\032common/protobuf/path.pro" +
                "to\032$common/protobuf/qualified_path.proto" +
                "\"\274\001\n\rBasicResultPB\0227\n\rqualifiedPath\030\001 \001" +
                "(\0132 .common.protobuf.QualifiedPathPB\022\023\n\013" +
                "hasChildren\030\002 \001(\b\0221\n\013displayPath\030\003 \001(\0132" +
                "\027.common.protobuf.PathPBH\000\210\001\001\022\021\n\004type\030\004 " +
                "\001(\tH\001\210\001\001B\016\n\014_displayPathB\007\n\005_typeB?\n+com" +
                ".garvozo.ignition.common.pro" +
                "tocolbuffersB\020BasicResultProtob\006proto3"
        };
        // The dependency descriptors are passed in so that the PathPB and QualifiedPathPB field
        // types can be resolved while this file is built.
        descriptor = Descriptors.FileDescriptor
            .internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[] {
                    PathProto.getDescriptor(),
                    QualifiedPathProto.getDescriptor(),
                });
        // The message's descriptor is taken at index 0 of the file's message types.
        internal_static_common_protobuf_BasicResultPB_descriptor =
            getDescriptor().getMessageTypes().get(0);
        // The names are the camel-case field names in field-number order. The table uses them to
        // find the getX, setX and hasX methods by reflection, so they must match the accessor
        // names above.
        internal_static_common_protobuf_BasicResultPB_fieldAccessorTable = new
            GeneratedMessageV3.FieldAccessorTable(
            internal_static_common_protobuf_BasicResultPB_descriptor,
            new String[] { "QualifiedPath", "HasChildren", "DisplayPath", "Type", });
        PathProto.getDescriptor();
        QualifiedPathProto.getDescriptor();
    }

    public static Descriptors.FileDescriptor
    getDescriptor() {
        // Returns the file descriptor built in the static block; it is non-null once this class
        // has been initialized.
        return descriptor;
    }
}
