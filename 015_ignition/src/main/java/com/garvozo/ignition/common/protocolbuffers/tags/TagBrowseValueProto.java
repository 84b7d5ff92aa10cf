/*
 * Defines a protobuf message with two optional sub-messages (a qualified value and a node
 * description) and a 64-bit children config version, using field numbers 1, 2 and 3. It also holds
 * the file descriptor, the reflection accessor table, the immutable BrowseValuePB message, its
 * mutable Builder and a PARSER. The static block builds the descriptor from serialized data and
 * the two dependency descriptors, and every reflection call reads from those statics. Parsing
 * fills a fresh Builder tag by tag and then calls buildPartial; writeTo emits only the fields that
 * are present. Sub-message presence lives in a bit mask, while the message treats the version as
 * present only when it is nonzero.
 */
package com.garvozo.ignition.common.protocolbuffers.tags;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB;
import com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPBOrBuilder;
import com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePB;
import com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePBOrBuilder;

import java.nio.ByteBuffer;

/**
 * Holder for the file-level descriptor and the message types; the private constructor keeps it
 * from being instantiated.
 */
public final class TagBrowseValueProto {
    /**
     * Assigned once in the static block and read back through getDescriptor by the message, the
     * Builder and the accessor table.
     */
    private static Descriptors.FileDescriptor descriptor;

    /**
     * Descriptor of BrowseValuePB, taken from the file descriptor's message list in the static
     * block.
     */
    private static final Descriptors.Descriptor internal_static_common_protobuf_tags_BrowseValuePB_descriptor;

    /**
     * Reflection table that maps the descriptor's fields to the accessor methods of the message
     * and the Builder; the methods are bound lazily on the first ensureFieldAccessorsInitialized
     * call.
     */
    private static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_common_protobuf_tags_BrowseValuePB_fieldAccessorTable;

    private TagBrowseValueProto() {}

    /**
     * This file declares no extensions, so nothing is added to the registry; the method exists so
     * callers can register every file the same way.
     */
    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistryLite registry) {
    }

    /**
     * Hands off to the Lite overload; the cast selects that overload, so this method does not call
     * itself.
     */
    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistry registry) {
        registerAllExtensions(
                (com.google.protobuf.ExtensionRegistryLite) registry);
    }

    static {
        // Serialized file description split into string literals with octal escapes; the library
        // parses these bytes as they are, so editing any character by hand corrupts the
        // descriptor.
        String[] descriptorData = {
            "\n\'common/protobuf/tags/browse_value.proto" + "\022\024common.protobuf.tags\032*common/protobuf/t" + 
            "ags/qualified_value.proto\032+common/protobu" + "f/tags/node_description.proto\"\341\001\n\rBrowseV" + 
            "aluePB\022C\n\016qualifiedValue\030\001 \001(\0132&.common." + "protobuf.tags.QualifiedValuePBH\000\210\001\001\022E\n\017n" + 
            "odeDescription\030\002 \001(\0132\'.common.protobuf.t" + "ags.NodeDescriptionPBH\001\210\001\001\022\035\n\025childrenCo" + 
            "nfigVersion\030\003 \001(\003B\021\n\017_qualifiedValueB\022\n\020_" + "nodeDescriptionBS\n<com.inductiveautomatio" + 
            "n.ignition.common.protocolbuffers.tagsB\023T" + "agBrowseValueProtob\006proto3"
        };
        // The dependency array supplies the files that the serialized data refers to, so the field
        // types of the two sub-messages can be resolved against their descriptors.
        descriptor = Descriptors.FileDescriptor
            .internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[] {
                    com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.getDescriptor(),
                    com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.getDescriptor(),
                });
        // Index 0 is the first message type in the file; adding a message type ahead of it in the
        // data would shift this index.
        internal_static_common_protobuf_tags_BrowseValuePB_descriptor = getDescriptor().getMessageTypes().get(0);
        // The names are the camel-case field names; the table finds accessors such as
        // hasQualifiedValue or setChildrenConfigVersion by adding prefixes to them, so the order
        // must match the descriptor's field order.
        internal_static_common_protobuf_tags_BrowseValuePB_fieldAccessorTable = new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_common_protobuf_tags_BrowseValuePB_descriptor, new String[] { "QualifiedValue", "NodeDescription", "ChildrenConfigVersion", });
        // Touches both dependency classes so that their static initialization has run before this
        // file's types are used.
        com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.getDescriptor();
        com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.getDescriptor();
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Read-only view shared by the message and its Builder, so code can accept either one without
     * building first.
     */
    public interface BrowseValuePBOrBuilder
            extends
            com.google.protobuf.MessageOrBuilder {

        /**
         * True only when the field was set or parsed; the getter returns the default instance
         * otherwise, so callers check this to tell unset from empty.
         */
        boolean hasQualifiedValue();

        QualifiedValuePB getQualifiedValue();

        QualifiedValuePBOrBuilder getQualifiedValueOrBuilder();

        boolean hasNodeDescription();

        NodeDescriptionPB getNodeDescription();

        NodeDescriptionPBOrBuilder getNodeDescriptionOrBuilder();

        /**
         * Returns 0 when never set; there is no has-method, so an explicit 0 and an unset value
         * look the same.
         */
        long getChildrenConfigVersion();
    }

    /**
     * Immutable message; a value is made through Builder.buildPartial or through parsing, and its
     * fields are not changed after that, which the size and hash caches depend on.
     */
    public static final class BrowseValuePB extends com.google.protobuf.GeneratedMessageV3 implements

            BrowseValuePBOrBuilder {

        private static final long serialVersionUID = 0L;

        /**
         * Used by buildPartial: the superclass takes the unknown fields from the builder, and
         * buildPartial0 then copies the declared fields in.
         */
        private BrowseValuePB(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        /**
         * Creates an empty message with null sub-messages and version 0; used for
         * DEFAULT_INSTANCE.
         */
        private BrowseValuePB() {
        }

        /**
         * Called by the library when it needs a fresh empty instance of this type.
         */
        @Override
        @SuppressWarnings({ "unused" })
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            return new BrowseValuePB();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            return internal_static_common_protobuf_tags_BrowseValuePB_descriptor;
        }

        /**
         * The first call binds the reflection accessors to this class and its Builder; later calls
         * return the same table.
         */
        @Override
        protected com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
            return internal_static_common_protobuf_tags_BrowseValuePB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            BrowseValuePB.class, BrowseValuePB.Builder.class);
        }

        /**
         * Bit 0x1 marks qualifiedValue present and bit 0x2 marks nodeDescription present; it is
         * filled only by Builder.buildPartial0.
         */
        private int bitField0_;

        public static final int QUALIFIEDVALUE_FIELD_NUMBER = 1;

        /**
         * Null when absent; the getters swap in the default instance so callers never see null.
         */
        private QualifiedValuePB qualifiedValue_;

        @Override
        public boolean hasQualifiedValue() {
            // Presence comes from the bit mask, not from a null check on the field.
            return ((bitField0_ & 0x00000001) != 0);
        }

        @Override
        public QualifiedValuePB getQualifiedValue() {
            return qualifiedValue_ == null ? QualifiedValuePB.getDefaultInstance() : qualifiedValue_;
        }

        @Override
        public QualifiedValuePBOrBuilder getQualifiedValueOrBuilder() {
            return qualifiedValue_ == null ? QualifiedValuePB.getDefaultInstance() : qualifiedValue_;
        }

        public static final int NODEDESCRIPTION_FIELD_NUMBER = 2;

        /**
         * Null when absent; handled the same way as qualifiedValue_.
         */
        private NodeDescriptionPB nodeDescription_;

        @Override
        public boolean hasNodeDescription() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        @Override
        public NodeDescriptionPB getNodeDescription() {
            return nodeDescription_ == null ? NodeDescriptionPB.getDefaultInstance() : nodeDescription_;
        }

        @Override
        public NodeDescriptionPBOrBuilder getNodeDescriptionOrBuilder() {
            return nodeDescription_ == null ? NodeDescriptionPB.getDefaultInstance() : nodeDescription_;
        }

        public static final int CHILDRENCONFIGVERSION_FIELD_NUMBER = 3;

        /**
         * Zero by default; zero is also the value that is skipped on the wire.
         */
        private long childrenConfigVersion_ = 0L;

        @Override
        public long getChildrenConfigVersion() {
            return childrenConfigVersion_;
        }

        /**
         * Cached result: -1 means not yet computed, 1 means initialized, 0 means not initialized.
         */
        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1)
                return true;
            if (isInitialized == 0)
                return false;

            // There are no required fields to check, so the first call stores 1 and every later
            // call takes the early return.
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes fields in ascending field-number order and appends unknown fields last, so data
         * from other schema versions survives a round trip. Example: version 5 with no
         * sub-messages writes tag byte 24 followed by varint 5, which is 2 bytes.
         */
        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output) throws java.io.IOException {
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeMessage(1, getQualifiedValue());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                output.writeMessage(2, getNodeDescription());
            }
            // Scalar fields follow the proto3 rule that zero is not written, so version 0 and an
            // absent version serialize to the same bytes.
            if (childrenConfigVersion_ != 0L) {
                output.writeInt64(3, childrenConfigVersion_);
            }
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // memoizedSize is -1 until the first call; after that the cached size is returned,
            // which holds because the fields do not change once built.
            int size = memoizedSize;
            if (size != -1)
                return size;

            size = 0;
            if (((bitField0_ & 0x00000001) != 0)) {
                size += com.google.protobuf.CodedOutputStream.computeMessageSize(1, getQualifiedValue());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                size += com.google.protobuf.CodedOutputStream.computeMessageSize(2, getNodeDescription());
            }
            if (childrenConfigVersion_ != 0L) {
                // int64 is written as a plain varint, so negative numbers are costly: -1 takes 10
                // bytes plus 1 tag byte, which is 11 in total.
                size += com.google.protobuf.CodedOutputStream.computeInt64Size(3, childrenConfigVersion_);
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof BrowseValuePB)) {
                // Objects of other types go to the superclass comparison instead of the
                // field-by-field check.
                return super.equals(obj);
            }
            BrowseValuePB other = (BrowseValuePB) obj;
            // Presence is compared first, so an unset sub-message and one set to its default
            // instance are not equal.
            if (hasQualifiedValue() != other.hasQualifiedValue())
                return false;
            if (hasQualifiedValue()) {
                if (!getQualifiedValue()
                    .equals(other.getQualifiedValue()))
                    return false;
            }
            if (hasNodeDescription() != other.hasNodeDescription())
                return false;
            if (hasNodeDescription()) {
                if (!getNodeDescription()
                    .equals(other.getNodeDescription()))
                    return false;
            }
            // Compared by value, so an unset version and an explicit 0 are equal.
            if (getChildrenConfigVersion() != other.getChildrenConfigVersion())
                return false;
            if (!getUnknownFields().equals(other.getUnknownFields()))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Zero means the hash is not yet cached; a hash that happens to compute to exactly 0
            // is recomputed on every call.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            // Mixing in the descriptor's hash keeps messages of different types with the same
            // contents from hashing alike.
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasQualifiedValue()) {
                // The field number is mixed in before each value, so the same value in different
                // fields changes the hash differently; the version is always included, even when
                // it is 0.
                hash = (37 * hash) + 1;
                hash = (53 * hash) + getQualifiedValue().hashCode();
            }
            if (hasNodeDescription()) {
                hash = (37 * hash) + 2;
                hash = (53 * hash) + getNodeDescription().hashCode();
            }
            hash = (37 * hash) + 3;
            hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
                getChildrenConfigVersion());
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Every parseFrom overload hands off to PARSER; the byte-based ones report malformed input
         * as InvalidProtocolBufferException.
         */
        public static BrowseValuePB parseFrom(
                ByteString data) throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static BrowseValuePB parseFrom(
                ByteString data, ExtensionRegistryLite extensionRegistry) throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static BrowseValuePB parseFrom(
                byte[] data) throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static BrowseValuePB parseFrom(
                byte[] data, ExtensionRegistryLite extensionRegistry) throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static BrowseValuePB parseFrom(ByteBuffer data) throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static BrowseValuePB parseFrom(
                ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Stream overloads go through parseWithIOException, so a read failure on the stream
         * surfaces as the plain IOException and not as a parse error.
         */
        public static BrowseValuePB parseFrom(java.io.InputStream input) throws java.io.IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static BrowseValuePB parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry) throws java.io.IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix and then exactly that many bytes, so several messages can
         * share one stream; the library returns null when the stream is already at its end.
         */
        public static BrowseValuePB parseDelimitedFrom(java.io.InputStream input) throws java.io.IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static BrowseValuePB parseDelimitedFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry) throws java.io.IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static BrowseValuePB parseFrom(
                com.google.protobuf.CodedInputStream input) throws java.io.IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static BrowseValuePB parseFrom(
                com.google.protobuf.CodedInputStream input,
                ExtensionRegistryLite extensionRegistry) throws java.io.IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * Starts from the default instance, whose toBuilder returns an empty Builder without
         * merging anything.
         */
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Copies only what the prototype has set, following the merge rules of Builder.mergeFrom.
         */
        public static Builder newBuilder(BrowseValuePB prototype) {
            return DEFAULT_INSTANCE.toBuilder()
                .mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            // The default instance has nothing to copy, so the merge is skipped for it.
            return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
        }

        /**
         * Builder created for a nested field; the parent is told when this builder changes, so its
         * own cached state is invalidated.
         */
        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Mutable builder; each sub-message value is held either directly in its field or, once
         * requested, inside a SingleFieldBuilderV3, and never in both places.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements

                BrowseValuePBOrBuilder {

            public static final Descriptors.Descriptor
            getDescriptor() {
                return internal_static_common_protobuf_tags_BrowseValuePB_descriptor;
            }

            @Override
            protected com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return internal_static_common_protobuf_tags_BrowseValuePB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                BrowseValuePB.class, Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            /**
             * When the library flag alwaysUseFieldBuilders is on, both nested field builders are
             * created at once; otherwise they are created on first use by getXBuilder or by
             * parsing.
             */
            private void maybeForceBuilderInitialization() {
                if (com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders) {
                    getQualifiedValueFieldBuilder();
                    getNodeDescriptionFieldBuilder();
                }
            }

            /**
             * Resets every field and bit; field builders are disposed so they drop their link to
             * this builder before being discarded.
             */
            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                qualifiedValue_ = null;
                if (qualifiedValueBuilder_ != null) {
                    qualifiedValueBuilder_.dispose();
                    qualifiedValueBuilder_ = null;
                }
                nodeDescription_ = null;
                if (nodeDescriptionBuilder_ != null) {
                    nodeDescriptionBuilder_.dispose();
                    nodeDescriptionBuilder_ = null;
                }
                childrenConfigVersion_ = 0L;
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return internal_static_common_protobuf_tags_BrowseValuePB_descriptor;
            }

            @Override
            public BrowseValuePB getDefaultInstanceForType() {
                return BrowseValuePB.getDefaultInstance();
            }

            /**
             * Because isInitialized returns true on both the message and the Builder, build never
             * throws here and gives the same result as buildPartial.
             */
            @Override
            public BrowseValuePB build() {
                BrowseValuePB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public BrowseValuePB buildPartial() {
                BrowseValuePB result = new BrowseValuePB(this);
                // With no bits set there is nothing to copy, and the new message keeps its null
                // and zero defaults.
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            /**
             * Copies only the fields whose builder bit is set; a sub-message is taken from its
             * field builder when one exists, because the plain field is null once the field
             * builder owns the value.
             */
            private void buildPartial0(BrowseValuePB result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.qualifiedValue_ = qualifiedValueBuilder_ == null ? qualifiedValue_ : qualifiedValueBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    result.nodeDescription_ = nodeDescriptionBuilder_ == null ? nodeDescription_ : nodeDescriptionBuilder_.build();
                    to_bitField0_ |= 0x00000002;
                }
                // Builder bit 0x4 is not carried into the message's mask; the message tracks the
                // version by its value instead.
                if (((from_bitField0_ & 0x00000004) != 0)) {
                    result.childrenConfigVersion_ = childrenConfigVersion_;
                }
                // The bits are OR-ed in so that anything the constructor already put into the
                // result's mask is kept.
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

            /**
             * Messages of other types are merged through reflection in the superclass, field by
             * field via the descriptor.
             */
            @Override
            public Builder mergeFrom(com.google.protobuf.Message other) {
                if (other instanceof BrowseValuePB) {
                    return mergeFrom((BrowseValuePB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Sub-messages are merged recursively, while the version overwrites only when the
             * incoming one is nonzero. Example: ours is 7 and the other's is 0, so ours stays 7;
             * if the other's is 9, ours becomes 9.
             */
            public Builder mergeFrom(BrowseValuePB other) {
                // Identity check: merging the shared empty instance changes nothing, so all the
                // work is skipped.
                if (other == BrowseValuePB.getDefaultInstance())
                    return this;
                if (other.hasQualifiedValue()) {
                    mergeQualifiedValue(other.getQualifiedValue());
                }
                if (other.hasNodeDescription()) {
                    mergeNodeDescription(other.getNodeDescription());
                }
                if (other.getChildrenConfigVersion() != 0L) {
                    setChildrenConfigVersion(other.getChildrenConfigVersion());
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
             * Each tag is field number shifted left by 3, OR-ed with the wire type: 10 is field 1
             * length-delimited, 18 is field 2 length-delimited and 24 is field 3 varint. Tag 0
             * means the input has ended.
             */
            @Override
            public Builder mergeFrom(
                    com.google.protobuf.CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry) throws java.io.IOException {
                // A null registry is rejected before any bytes are read.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0: {
                                done = true;
                                break;
                            }
                            case 10: {
                                // Reads into the existing nested builder, so a second occurrence
                                // of field 1 merges into the first instead of replacing it.
                                input.readMessage(getQualifiedValueFieldBuilder().getBuilder(), extensionRegistry);
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            case 18: {
                                input.readMessage(getNodeDescriptionFieldBuilder().getBuilder(), extensionRegistry);
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 18
                            case 24: {
                                // A later occurrence overwrites the earlier one, and even a value
                                // of 0 sets bit 0x4 in the builder.
                                childrenConfigVersion_ = input.readInt64();
                                bitField0_ |= 0x00000004;
                                break;
                            } // case 24
                            default: {
                                // Unknown tags are stored as unknown fields; a false return means
                                // an end-group tag, which stops the loop.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                    // Hands the underlying IOException to the caller when the parse error wraps
                    // one.
                    throw e.unwrapIOException();
                } finally {
                    // Runs even when parsing fails, so a parent builder still learns about the
                    // fields read before the failure.
                    onChanged();
                } // finally
                return this;
            }

            /**
             * Same bits as the message, plus 0x4 for an explicitly set version.
             */
            private int bitField0_;

            private QualifiedValuePB qualifiedValue_;

            /**
             * Null until first requested; once it exists it owns the value and qualifiedValue_ is
             * null.
             */
            private com.google.protobuf.SingleFieldBuilderV3<QualifiedValuePB, QualifiedValuePB.Builder, QualifiedValuePBOrBuilder> qualifiedValueBuilder_;

            @Override
            public boolean hasQualifiedValue() {
                return ((bitField0_ & 0x00000001) != 0);
            }

            @Override
            public QualifiedValuePB getQualifiedValue() {
                // Reads from whichever holder currently owns the value.
                if (qualifiedValueBuilder_ == null) {
                    return qualifiedValue_ == null ? QualifiedValuePB.getDefaultInstance() : qualifiedValue_;
                } else {
                    return qualifiedValueBuilder_.getMessage();
                }
            }

            public Builder setQualifiedValue(QualifiedValuePB value) {
                if (qualifiedValueBuilder_ == null) {
                    // Null is rejected here; on the field-builder path the value goes to
                    // setMessage instead.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    qualifiedValue_ = value;
                } else {
                    qualifiedValueBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * The passed builder is built right away, so later changes to it are not seen by this
             * message.
             */
            public Builder setQualifiedValue(
                    QualifiedValuePB.Builder builderForValue) {
                if (qualifiedValueBuilder_ == null) {
                    qualifiedValue_ = builderForValue.build();
                } else {
                    qualifiedValueBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * If a non-default value is already present it is merged field by field through the
             * nested builder; otherwise the incoming value is stored as it is.
             */
            public Builder mergeQualifiedValue(QualifiedValuePB value) {
                if (qualifiedValueBuilder_ == null) {
                    if (((bitField0_ & 0x00000001) != 0) && qualifiedValue_ != null && qualifiedValue_ != QualifiedValuePB.getDefaultInstance()) {
                        getQualifiedValueBuilder().mergeFrom(value);
                    } else {
                        qualifiedValue_ = value;
                    }
                } else {
                    qualifiedValueBuilder_.mergeFrom(value);
                }
                // The present bit and the change notice happen only when the plain field holds a
                // value after the merge.
                if (qualifiedValue_ != null) {
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                return this;
            }

            /**
             * Clears the bit, the plain value and any field builder, so hasQualifiedValue is false
             * afterwards.
             */
            public Builder clearQualifiedValue() {
                bitField0_ = (bitField0_ & ~0x00000001);
                qualifiedValue_ = null;
                if (qualifiedValueBuilder_ != null) {
                    qualifiedValueBuilder_.dispose();
                    qualifiedValueBuilder_ = null;
                }
                onChanged();
                return this;
            }

            /**
             * Marks the field present even if the caller never sets anything inside it, so an
             * empty sub-message will be written: 1 tag byte plus a 0 length byte.
             */
            public QualifiedValuePB.Builder getQualifiedValueBuilder() {
                bitField0_ |= 0x00000001;
                onChanged();
                return getQualifiedValueFieldBuilder()
                    .getBuilder();
            }

            @Override
            public QualifiedValuePBOrBuilder getQualifiedValueOrBuilder() {
                if (qualifiedValueBuilder_ != null) {
                    return qualifiedValueBuilder_.getMessageOrBuilder();
                } else {
                    return qualifiedValue_ == null ? QualifiedValuePB.getDefaultInstance() : qualifiedValue_;
                }
            }

            /**
             * Created lazily and seeded with the current value; isClean tells it whether this
             * builder currently has unsent changes, and the plain field is then nulled so there is
             * a single owner.
             */
            private com.google.protobuf.SingleFieldBuilderV3<QualifiedValuePB, QualifiedValuePB.Builder, QualifiedValuePBOrBuilder> getQualifiedValueFieldBuilder() {
                if (qualifiedValueBuilder_ == null) {
                    qualifiedValueBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<QualifiedValuePB, QualifiedValuePB.Builder, QualifiedValuePBOrBuilder>(getQualifiedValue(), getParentForChildren(), isClean());
                    qualifiedValue_ = null;
                }
                return qualifiedValueBuilder_;
            }

            private NodeDescriptionPB nodeDescription_;

            /**
             * Same ownership rule as qualifiedValueBuilder_: once created it holds the node
             * description and nodeDescription_ is null.
             */
            private com.google.protobuf.SingleFieldBuilderV3<NodeDescriptionPB, NodeDescriptionPB.Builder, NodeDescriptionPBOrBuilder> nodeDescriptionBuilder_;

            @Override
            public boolean hasNodeDescription() {
                return ((bitField0_ & 0x00000002) != 0);
            }

            @Override
            public NodeDescriptionPB getNodeDescription() {
                // Reads from the field builder when one exists, otherwise from the plain field,
                // with the default instance in place of null.
                if (nodeDescriptionBuilder_ == null) {
                    return nodeDescription_ == null ? NodeDescriptionPB.getDefaultInstance() : nodeDescription_;
                } else {
                    return nodeDescriptionBuilder_.getMessage();
                }
            }

            public Builder setNodeDescription(NodeDescriptionPB value) {
                if (nodeDescriptionBuilder_ == null) {
                    // Null is rejected on the plain path; on the field-builder path the value goes
                    // to setMessage instead.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    nodeDescription_ = value;
                } else {
                    nodeDescriptionBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * Builds the passed builder now; later edits to it do not reach this message.
             */
            public Builder setNodeDescription(
                    NodeDescriptionPB.Builder builderForValue) {
                if (nodeDescriptionBuilder_ == null) {
                    nodeDescription_ = builderForValue.build();
                } else {
                    nodeDescriptionBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * Merges field by field into an existing non-default value; otherwise the incoming
             * value is stored as it is.
             */
            public Builder mergeNodeDescription(NodeDescriptionPB value) {
                if (nodeDescriptionBuilder_ == null) {
                    if (((bitField0_ & 0x00000002) != 0) && nodeDescription_ != null && nodeDescription_ != NodeDescriptionPB.getDefaultInstance()) {
                        getNodeDescriptionBuilder().mergeFrom(value);
                    } else {
                        nodeDescription_ = value;
                    }
                } else {
                    nodeDescriptionBuilder_.mergeFrom(value);
                }
                // The present bit and the change notice happen only when the plain field holds a
                // value after the merge.
                if (nodeDescription_ != null) {
                    bitField0_ |= 0x00000002;
                    onChanged();
                }
                return this;
            }

            /**
             * Clears bit 0x2, the plain value and any field builder together.
             */
            public Builder clearNodeDescription() {
                bitField0_ = (bitField0_ & ~0x00000002);
                nodeDescription_ = null;
                if (nodeDescriptionBuilder_ != null) {
                    nodeDescriptionBuilder_.dispose();
                    nodeDescriptionBuilder_ = null;
                }
                onChanged();
                return this;
            }

            /**
             * Marks the node description present before returning the nested builder, so even an
             * untouched nested builder causes the field to be written.
             */
            public NodeDescriptionPB.Builder getNodeDescriptionBuilder() {
                bitField0_ |= 0x00000002;
                onChanged();
                return getNodeDescriptionFieldBuilder()
                    .getBuilder();
            }

            @Override
            public NodeDescriptionPBOrBuilder getNodeDescriptionOrBuilder() {
                if (nodeDescriptionBuilder_ != null) {
                    return nodeDescriptionBuilder_.getMessageOrBuilder();
                } else {
                    return nodeDescription_ == null ? NodeDescriptionPB.getDefaultInstance() : nodeDescription_;
                }
            }

            /**
             * Lazily creates the field builder from the current value and hands ownership to it by
             * nulling the plain field.
             */
            private com.google.protobuf.SingleFieldBuilderV3<NodeDescriptionPB, NodeDescriptionPB.Builder, NodeDescriptionPBOrBuilder> getNodeDescriptionFieldBuilder() {
                if (nodeDescriptionBuilder_ == null) {
                    nodeDescriptionBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<NodeDescriptionPB, NodeDescriptionPB.Builder, NodeDescriptionPBOrBuilder>(getNodeDescription(), getParentForChildren(), isClean());
                    nodeDescription_ = null;
                }
                return nodeDescriptionBuilder_;
            }

            private long childrenConfigVersion_;

            @Override
            public long getChildrenConfigVersion() {
                return childrenConfigVersion_;
            }

            /**
             * Sets bit 0x4 even for 0, but the built message still skips a 0 version on the wire.
             */
            public Builder setChildrenConfigVersion(long value) {
                childrenConfigVersion_ = value;
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }

            /**
             * Clears the bit and restores 0, which matches an unset version in the message.
             */
            public Builder clearChildrenConfigVersion() {
                bitField0_ = (bitField0_ & ~0x00000004);
                childrenConfigVersion_ = 0L;
                onChanged();
                return this;
            }

            /**
             * Declared final so subclasses cannot change how unknown fields are stored; the work
             * is done by the superclass.
             */
            @Override
            public final Builder setUnknownFields(
                    final com.google.protobuf.UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final com.google.protobuf.UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }

        /**
         * Shared empty message; code compares against it by identity to skip needless work.
         */
        private static final BrowseValuePB DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new BrowseValuePB();
        }

        public static BrowseValuePB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Uses buildPartial, so no initialization check is made; on any failure the exception
         * carries whatever was read so far.
         */
        private static final com.google.protobuf.Parser<BrowseValuePB>
        PARSER = new com.google.protobuf.AbstractParser<BrowseValuePB>() {

            @Override
            public BrowseValuePB parsePartialFrom(
                    com.google.protobuf.CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry) throws com.google.protobuf.InvalidProtocolBufferException {
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                    // Attaches the partly read message so callers can inspect it after a malformed
                    // input.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (com.google.protobuf.UninitializedMessageException e) {
                    // Turned into a parse error so callers handle a single exception type.
                    throw e.asInvalidProtocolBufferException()
                        .setUnfinishedMessage(builder.buildPartial());
                } catch (java.io.IOException e) {
                    // Other read failures are wrapped in a parse error together with the partial
                    // message.
                    throw new com.google.protobuf.InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
                }
                return builder.buildPartial();
            }
        };

        /**
         * Shared stateless parser; the same instance is returned on every call.
         */
        public static com.google.protobuf.Parser<BrowseValuePB> parser() {
            return PARSER;
        }

        @Override
        public com.google.protobuf.Parser<BrowseValuePB> getParserForType() {
            return PARSER;
        }

        /**
         * Returns the shared empty message, the same one as getDefaultInstance.
         */
        @Override
        public BrowseValuePB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }
    }
}
