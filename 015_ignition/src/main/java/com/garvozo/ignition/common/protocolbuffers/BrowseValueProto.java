/*
 * Holds the Java form of a protocol-buffers message with three fields: an optional qualified
 * value, an optional node description and a 64-bit children config version. The message supports
 * binary parsing, serialization, equality and hashing. Immutable BrowseValuePB instances come from
 * the nested Builder, which keeps mutable copies of the fields plus a bit mask of which ones were
 * set; buildPartial copies those into a fresh message. Parsing runs through the static PARSER,
 * which feeds a CodedInputStream into Builder.mergeFrom and reads tags until the input ends. The
 * outer class's static initializer builds the file descriptor from an embedded serialized schema
 * and the two nested types' descriptors, and every reflective accessor looks that descriptor up,
 * so the outer class must finish static initialization before any reflective use.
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

/**
 * Only static members and nested types live here; the private constructor keeps the class from
 * being instantiated.
 */
public final class BrowseValueProto {
    private BrowseValueProto() {}
    /**
     * Adds nothing to the registry because the body is empty, so any registry passed in is left
     * unchanged.
     */
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        // Upcasts and delegates to the lite overload, so both entry points behave the same way and
        // register nothing.
        registerAllExtensions((ExtensionRegistryLite) registry);
    }
    /**
     * Read-only view shared by the immutable message and its Builder, so callers can read the
     * fields from either one without building first.
     */
    public interface BrowseValuePBOrBuilder extends
            // @@protoc_insertion_point(interface_extends:common.protobuf.BrowseValuePB)
            MessageOrBuilder {

        /**
         * <code>optional .common.protobuf.QualifiedValuePB qualifiedValue = 1;</code>
         * @return Whether the qualifiedValue field is set.
         */
        boolean hasQualifiedValue();
        /**
         * <code>optional .common.protobuf.QualifiedValuePB qualifiedValue = 1;</code>
         * @return The qualifiedValue.
         */
        QualifiedValueProto.QualifiedValuePB getQualifiedValue();
        /**
         * <code>optional .common.protobuf.QualifiedValuePB qualifiedValue = 1;</code>
         */
        QualifiedValueProto.QualifiedValuePBOrBuilder getQualifiedValueOrBuilder();

        /**
         * <code>optional .common.protobuf.NodeDescriptionPB nodeDescription = 2;</code>
         * @return Whether the nodeDescription field is set.
         */
        boolean hasNodeDescription();
        /**
         * <code>optional .common.protobuf.NodeDescriptionPB nodeDescription = 2;</code>
         * @return The nodeDescription.
         */
        NodeDescriptionProto.NodeDescriptionPB getNodeDescription();
        /**
         * <code>optional .common.protobuf.NodeDescriptionPB nodeDescription = 2;</code>
         */
        NodeDescriptionProto.NodeDescriptionPBOrBuilder getNodeDescriptionOrBuilder();

        /**
         * <pre>
         * ConfigVersion of the node corresponding to the "children" folder of nodeDescription.
         * </pre>
         *
         * <code>int64 childrenConfigVersion = 3;</code>
         * @return The childrenConfigVersion.
         */
        long getChildrenConfigVersion();
    }
    /**
     * Protobuf type {@code common.protobuf.BrowseValuePB}
     */
    public  static final class BrowseValuePB extends
            GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:common.protobuf.BrowseValuePB)
            BrowseValuePBOrBuilder {
        /**
         * Fixed at zero for Java serialization of the message object.
         */
        private static final long serialVersionUID = 0L;
        // Use BrowseValuePB.newBuilder() to construct.
        private BrowseValuePB(GeneratedMessageV3.Builder<?> builder) {
            // The superclass takes the builder's unknown fields here; the field values are not
            // copied in this constructor, because buildPartial0 assigns them afterwards.
            super(builder);
        }
        /**
         * Leaves both message fields null, the version zero and the has-bits zero, which is the
         * state DEFAULT_INSTANCE and newInstance rely on.
         */
        private BrowseValuePB() {
        }
        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            // Gives the runtime a fresh empty instance when it creates messages reflectively.
            return new BrowseValuePB();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            // Reads the descriptor set in the outer class's static block, so that block must have
            // run before this returns a non-null value.
            return BrowseValueProto.internal_static_common_protobuf_BrowseValuePB_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Binds the shared accessor table to the message and builder classes; the binding work
            // happens on the first call and later calls reuse it.
            return BrowseValueProto.internal_static_common_protobuf_BrowseValuePB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            BrowseValuePB.class, BrowseValuePB.Builder.class);
        }

        /**
         * Presence bits on the message: 0x1 means qualifiedValue was set and 0x2 means
         * nodeDescription was set. The version field has no bit here; its presence is judged by a
         * nonzero value.
         */
        private int bitField0_;
        public static final int QUALIFIEDVALUE_FIELD_NUMBER = 1;
        /**
         * Null when unset; the getters below substitute the nested type's default instance instead
         * of returning null.
         */
        private QualifiedValueProto.QualifiedValuePB qualifiedValue_;
        /**
         * <code>optional .common.protobuf.QualifiedValuePB qualifiedValue = 1;</code>
         * @return Whether the qualifiedValue field is set.
         */
        @Override
        public boolean hasQualifiedValue() {
            // Presence comes from the bit, not from a null test, so a field explicitly set to an
            // empty message still reports true.
            return ((bitField0_ & 0x00000001) != 0);
        }
        /**
         * <code>optional .common.protobuf.QualifiedValuePB qualifiedValue = 1;</code>
         * @return The qualifiedValue.
         */
        @Override
        public QualifiedValueProto.QualifiedValuePB getQualifiedValue() {
            // Never returns null; an unset field yields the shared default instance, so only
            // hasQualifiedValue tells "unset" apart from "set to an empty value".
            return qualifiedValue_ == null ? QualifiedValueProto.QualifiedValuePB.getDefaultInstance() : qualifiedValue_;
        }
        /**
         * <code>optional .common.protobuf.QualifiedValuePB qualifiedValue = 1;</code>
         */
        @Override
        public QualifiedValueProto.QualifiedValuePBOrBuilder getQualifiedValueOrBuilder() {
            // Returns the same object as getQualifiedValue, because an immutable message needs no
            // separate builder view.
            return qualifiedValue_ == null ? QualifiedValueProto.QualifiedValuePB.getDefaultInstance() : qualifiedValue_;
        }

        public static final int NODEDESCRIPTION_FIELD_NUMBER = 2;
        private NodeDescriptionProto.NodeDescriptionPB nodeDescription_;
        /**
         * <code>optional .common.protobuf.NodeDescriptionPB nodeDescription = 2;</code>
         * @return Whether the nodeDescription field is set.
         */
        @Override
        public boolean hasNodeDescription() {
            // Bit 0x2 records presence of field 2, mirroring the 0x1 test for field 1.
            return ((bitField0_ & 0x00000002) != 0);
        }
        /**
         * <code>optional .common.protobuf.NodeDescriptionPB nodeDescription = 2;</code>
         * @return The nodeDescription.
         */
        @Override
        public NodeDescriptionProto.NodeDescriptionPB getNodeDescription() {
            // Same null-to-default rule as getQualifiedValue, so callers never receive null.
            return nodeDescription_ == null ? NodeDescriptionProto.NodeDescriptionPB.getDefaultInstance() : nodeDescription_;
        }
        /**
         * <code>optional .common.protobuf.NodeDescriptionPB nodeDescription = 2;</code>
         */
        @Override
        public NodeDescriptionProto.NodeDescriptionPBOrBuilder getNodeDescriptionOrBuilder() {
            // Returns the same object as getNodeDescription, as with the qualifiedValue pair.
            return nodeDescription_ == null ? NodeDescriptionProto.NodeDescriptionPB.getDefaultInstance() : nodeDescription_;
        }

        public static final int CHILDRENCONFIGVERSION_FIELD_NUMBER = 3;
        /**
         * A plain scalar with no presence bit: zero means absent, is never written, and an unset
         * field reads back as 0.
         */
        private long childrenConfigVersion_ = 0L;
        /**
         * <pre>
         * ConfigVersion of the node corresponding to the "children" folder of nodeDescription.
         * </pre>
         *
         * <code>int64 childrenConfigVersion = 3;</code>
         * @return The childrenConfigVersion.
         */
        @Override
        public long getChildrenConfigVersion() {
            return childrenConfigVersion_;
        }

        /**
         * Caches the initialization check: -1 means not yet computed, 0 means false and 1 means
         * true.
         */
        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            // Answers from the cache when a result is already stored.
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            // No field of this message has a required check, so the first call stores 1 and every
            // call returns true.
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Writes fields in ascending field-number order; message fields are written whenever
            // their bit is set, even if their value is empty.
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeMessage(1, getQualifiedValue());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                output.writeMessage(2, getNodeDescription());
            }
            // Zero is skipped, so a version of 0 and an unset version produce identical bytes and
            // both parse back as 0.
            if (childrenConfigVersion_ != 0L) {
                output.writeInt64(3, childrenConfigVersion_);
            }
            // Unknown fields collected during parsing are written back, so fields this class does
            // not recognise survive a parse-then-write round trip.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // memoizedSize starts at -1, meaning not yet computed; caching is valid because the
            // message cannot change after it is built.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (((bitField0_ & 0x00000001) != 0)) {
                // computeMessageSize counts the tag, the length prefix and the nested body. An
                // empty nested message costs 2 bytes: one tag byte and one zero-length byte.
                size += CodedOutputStream.computeMessageSize(1, getQualifiedValue());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                size += CodedOutputStream.computeMessageSize(2, getNodeDescription());
            }
            if (childrenConfigVersion_ != 0L) {
                // Counts the tag plus the varint. For example, a version of 1 takes 1 + 1 = 2
                // bytes, while any negative value takes 1 + 10 = 11 bytes, because negative int64
                // values are sign-extended to ten varint bytes.
                size += CodedOutputStream.computeInt64Size(3, childrenConfigVersion_);
            }
            // Adds the unknown fields so the size matches exactly what writeTo emits.
            size += getUnknownFields().getSerializedSize();
            // Stores the total so later calls, such as the length prefix in delimited writes, skip
            // the recomputation.
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            // An identical reference short-circuits before any field comparison.
            if (obj == this) {
                return true;
            }
            // Objects of another type fall back to the superclass comparison instead of returning
            // false directly.
            if (!(obj instanceof BrowseValuePB)) {
                return super.equals(obj);
            }
            BrowseValuePB other = (BrowseValuePB) obj;

            // Presence must match first, so a field set to an empty message never equals an unset
            // field, even though both getters return equal values.
            if (hasQualifiedValue() != other.hasQualifiedValue()) return false;
            if (hasQualifiedValue()) {
                if (!getQualifiedValue()
                        .equals(other.getQualifiedValue())) return false;
            }
            if (hasNodeDescription() != other.hasNodeDescription()) return false;
            if (hasNodeDescription()) {
                if (!getNodeDescription()
                        .equals(other.getNodeDescription())) return false;
            }
            // The version is compared by value only, because it has no presence bit on the
            // message.
            if (getChildrenConfigVersion()
                    != other.getChildrenConfigVersion()) return false;
            // Unknown fields count toward equality, so two messages parsed from bytes that differ
            // only in unrecognised fields are not equal.
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Zero marks "not computed"; if the real hash happens to be 0 it is recomputed on each
            // call, which is still correct.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // Each present message field mixes in its field number and then its value hash, so the
            // same value in a different field hashes differently. Unset message fields are skipped
            // entirely.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasQualifiedValue()) {
                hash = (37 * hash) + QUALIFIEDVALUE_FIELD_NUMBER;
                hash = (53 * hash) + getQualifiedValue().hashCode();
            }
            if (hasNodeDescription()) {
                hash = (37 * hash) + NODEDESCRIPTION_FIELD_NUMBER;
                hash = (53 * hash) + getNodeDescription().hashCode();
            }
            // The version is always mixed in, so an unset version and a version of 0 hash the
            // same, consistent with equals.
            hash = (37 * hash) + CHILDRENCONFIGVERSION_FIELD_NUMBER;
            // hashLong folds the 64-bit value into an int by XOR-ing its high and low halves.
            hash = (53 * hash) + Internal.hashLong(
                    getChildrenConfigVersion());
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * The byte-source overloads all delegate to PARSER. Malformed input raises
         * InvalidProtocolBufferException, and the exception carries whatever was read before the
         * error.
         */
        public static BrowseValuePB parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static BrowseValuePB parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static BrowseValuePB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static BrowseValuePB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static BrowseValuePB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static BrowseValuePB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Stream overloads go through parseWithIOException, which rethrows a failure of the
         * underlying stream as an IOException rather than as a parse error.
         */
        public static BrowseValuePB parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }
        public static BrowseValuePB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * The delimited form first reads a varint length and then exactly that many bytes, so
         * several messages can be read one after another from a single stream.
         */
        public static BrowseValuePB parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static BrowseValuePB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        /**
         * Reads from the coded stream until tag 0, which marks the end of the stream or of its
         * current limit.
         */
        public static BrowseValuePB parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }
        public static BrowseValuePB parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() { return newBuilder(); }
        /**
         * Starting from DEFAULT_INSTANCE takes the toBuilder shortcut and yields a plain empty
         * Builder.
         */
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(BrowseValuePB prototype) {
            // Copies the prototype's set fields onto an empty builder through the typed mergeFrom.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            // The default instance has nothing to copy, so it skips the merge; any other instance
            // is copied field by field.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            // A builder created with a parent notifies that parent when it changes, which is how a
            // nested builder marks an enclosing builder dirty.
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code common.protobuf.BrowseValuePB}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                // @@protoc_insertion_point(builder_implements:common.protobuf.BrowseValuePB)
                BrowseValuePBOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                // Same descriptor the message class returns, read from the outer class's static
                // block.
                return BrowseValueProto.internal_static_common_protobuf_BrowseValuePB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                // Shares the message's accessor table, so reflective reads and writes on the
                // builder resolve the same field names.
                return BrowseValueProto.internal_static_common_protobuf_BrowseValuePB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                BrowseValuePB.class, BrowseValuePB.Builder.class);
            }

            private Builder() {
                // Field builders are normally created lazily on first use; this call creates them
                // up front only when the runtime's global flag asks for it.
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                // Registers the parent so changes made here propagate to the enclosing builder.
                super(parent);
                maybeForceBuilderInitialization();
            }
            private void maybeForceBuilderInitialization() {
                // When the flag is off, qualifiedValue_ and nodeDescription_ stay as plain fields
                // until something asks for a nested builder.
                if (GeneratedMessageV3.alwaysUseFieldBuilders) {
                    getQualifiedValueFieldBuilder();
                    getNodeDescriptionFieldBuilder();
                }
            }
            @Override
            public Builder clear() {
                // The superclass resets the unknown fields; the lines below reset each field and
                // its presence bit.
                super.clear();
                bitField0_ = 0;
                qualifiedValue_ = null;
                if (qualifiedValueBuilder_ != null) {
                    // Disposing detaches the field builder from this parent so it stops sending
                    // change notifications; a new one is created on next use.
                    qualifiedValueBuilder_.dispose();
                    qualifiedValueBuilder_ = null;
                }
                nodeDescription_ = null;
                if (nodeDescriptionBuilder_ != null) {
                    nodeDescriptionBuilder_.dispose();
                    nodeDescriptionBuilder_ = null;
                }
                // Resetting the value alone would leave nothing stale, because bitField0_ was
                // already zeroed above.
                childrenConfigVersion_ = 0L;
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return BrowseValueProto.internal_static_common_protobuf_BrowseValuePB_descriptor;
            }

            @Override
            public BrowseValuePB getDefaultInstanceForType() {
                // Returns the message's shared empty instance, which newBuilder also starts from.
                return BrowseValuePB.getDefaultInstance();
            }

            @Override
            public BrowseValuePB build() {
                // build checks isInitialized, which is always true for this message, so build and
                // buildPartial return the same result here.
                BrowseValuePB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public BrowseValuePB buildPartial() {
                // This constructor copies only the unknown fields; buildPartial0 fills in the
                // rest.
                BrowseValuePB result = new BrowseValuePB(this);
                // Skips the copy when no bit is set, because the fresh message already holds nulls
                // and zero.
                if (bitField0_ != 0) { buildPartial0(result); }
                // Lets the runtime reset this builder's change-tracking after a build.
                onBuilt();
                return result;
            }

            private void buildPartial0(BrowseValuePB result) {
                // Translates builder bits into message bits. Bits 0x1 and 0x2 carry over, while
                // bit 0x4 only decides whether to copy the version and is never set on the
                // message. For example, builder bits 0b101 copy qualifiedValue and the version and
                // leave the result's bits at 0b001.
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    // When a field builder exists it holds the live value, since qualifiedValue_
                    // was nulled when that builder was created, so the value is built from it.
                    result.qualifiedValue_ = qualifiedValueBuilder_ == null
                            ? qualifiedValue_
                            : qualifiedValueBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    // Same choice for field 2: build from the field builder if one exists,
                    // otherwise take the plain field.
                    result.nodeDescription_ = nodeDescriptionBuilder_ == null
                            ? nodeDescription_
                            : nodeDescriptionBuilder_.build();
                    to_bitField0_ |= 0x00000002;
                }
                if (((from_bitField0_ & 0x00000004) != 0)) {
                    // The version is copied whenever bit 0x4 is set, even if the value is 0; this
                    // is harmless because zero is the message default.
                    result.childrenConfigVersion_ = childrenConfigVersion_;
                }
                // ORs into the result's bits, which are still zero from the private constructor.
                result.bitField0_ |= to_bitField0_;
            }

            /**
             * This override and the four after it only narrow the return type to Builder for
             * chaining; the behaviour is the superclass's.
             */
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
                // Same-type messages take the typed merge below; any other Message goes through
                // the superclass's reflective field-by-field merge.
                if (other instanceof BrowseValuePB) {
                    return mergeFrom((BrowseValuePB)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Message fields are merged field-wise into what this builder already holds, but the
             * version replaces the current one only when nonzero. For example, with a current
             * version of 5, merging a 0 keeps 5 and merging a 7 gives 7.
             */
            public Builder mergeFrom(BrowseValuePB other) {
                // Identity check against the shared empty instance: merging it changes nothing, so
                // the method returns without calling onChanged.
                if (other == BrowseValuePB.getDefaultInstance()) return this;
                if (other.hasQualifiedValue()) {
                    mergeQualifiedValue(other.getQualifiedValue());
                }
                if (other.hasNodeDescription()) {
                    mergeNodeDescription(other.getNodeDescription());
                }
                if (other.getChildrenConfigVersion() != 0L) {
                    setChildrenConfigVersion(other.getChildrenConfigVersion());
                }
                // Unknown fields from the other message are appended, so data neither side
                // recognises is kept.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // No field has a required check, so the builder always reports itself initialized.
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
                        // A tag is (field number << 3) | wire type. So 10 is field 1
                        // length-delimited, 18 is field 2 length-delimited, 24 is field 3 varint,
                        // and 0 means the input has ended.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                // Reads into the field's child builder, so repeated occurrences of
                                // field 1 in the input merge into one value instead of replacing
                                // each other.
                                input.readMessage(
                                        getQualifiedValueFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                // Sets the bit after a successful read, so a nested parse failure
                                // leaves the field marked unset.
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            case 18: {
                                input.readMessage(
                                        getNodeDescriptionFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 18
                            case 24: {
                                // A later occurrence of field 3 overwrites an earlier one, so the
                                // last value in the input wins.
                                childrenConfigVersion_ = input.readInt64();
                                bitField0_ |= 0x00000004;
                                break;
                            } // case 24
                            default: {
                                // Any other tag is kept as an unknown field, including a known
                                // field number with an unexpected wire type. parseUnknownField
                                // returns false only on an end-group tag, which ends this message.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // If the parse error wrapped an IOException from the stream, that IOException
                    // is rethrown in its place.
                    throw e.unwrapIOException();
                } finally {
                    // Runs even on failure, so fields read before the error still notify a parent
                    // builder.
                    onChanged();
                } // finally
                return this;
            }
            /**
             * Builder bits use 0x1 and 0x2 like the message, plus 0x4, which records that the
             * version was set directly or read from input.
             */
            private int bitField0_;

            /**
             * At most one of qualifiedValue_ and qualifiedValueBuilder_ holds the value: creating
             * the field builder nulls the plain field, and clearing nulls both.
             */
            private QualifiedValueProto.QualifiedValuePB qualifiedValue_;
            private SingleFieldBuilderV3<
                    QualifiedValueProto.QualifiedValuePB, QualifiedValueProto.QualifiedValuePB.Builder, QualifiedValueProto.QualifiedValuePBOrBuilder> qualifiedValueBuilder_;
            /**
             * <code>optional .common.protobuf.QualifiedValuePB qualifiedValue = 1;</code>
             * @return Whether the qualifiedValue field is set.
             */
            public boolean hasQualifiedValue() {
                return ((bitField0_ & 0x00000001) != 0);
            }
            /**
             * <code>optional .common.protobuf.QualifiedValuePB qualifiedValue = 1;</code>
             * @return The qualifiedValue.
             */
            public QualifiedValueProto.QualifiedValuePB getQualifiedValue() {
                // Reads from the field builder when one exists, because the plain field is null
                // from that point on.
                if (qualifiedValueBuilder_ == null) {
                    return qualifiedValue_ == null ? QualifiedValueProto.QualifiedValuePB.getDefaultInstance() : qualifiedValue_;
                } else {
                    return qualifiedValueBuilder_.getMessage();
                }
            }
            /**
             * <code>optional .common.protobuf.QualifiedValuePB qualifiedValue = 1;</code>
             */
            public Builder setQualifiedValue(QualifiedValueProto.QualifiedValuePB value) {
                // Replaces the whole value rather than merging it, and marks field 1 present.
                if (qualifiedValueBuilder_ == null) {
                    // On the plain-field path null is rejected, because a null field would mean
                    // "unset" while the bit says "set".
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
             * <code>optional .common.protobuf.QualifiedValuePB qualifiedValue = 1;</code>
             */
            public Builder setQualifiedValue(
                    QualifiedValueProto.QualifiedValuePB.Builder builderForValue) {
                if (qualifiedValueBuilder_ == null) {
                    // Builds the given builder immediately, so later edits to builderForValue do
                    // not reach this builder.
                    qualifiedValue_ = builderForValue.build();
                } else {
                    qualifiedValueBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }
            /**
             * <code>optional .common.protobuf.QualifiedValuePB qualifiedValue = 1;</code>
             */
            public Builder mergeQualifiedValue(QualifiedValueProto.QualifiedValuePB value) {
                // Merges only into a value that is already present and non-default. Otherwise the
                // incoming value is adopted as-is, which is safe because messages are immutable.
                // For example, with field 1 unset the builder takes value directly; with field 1
                // set to X, value's fields are merged into X through a child builder.
                if (qualifiedValueBuilder_ == null) {
                    if (((bitField0_ & 0x00000001) != 0) &&
                            qualifiedValue_ != null &&
                            qualifiedValue_ != QualifiedValueProto.QualifiedValuePB.getDefaultInstance()) {
                        getQualifiedValueBuilder().mergeFrom(value);
                    } else {
                        qualifiedValue_ = value;
                    }
                } else {
                    // With a field builder present, the merge goes into the builder's live value.
                    qualifiedValueBuilder_.mergeFrom(value);
                }
                if (qualifiedValue_ != null) {
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                return this;
            }
            /**
             * <code>optional .common.protobuf.QualifiedValuePB qualifiedValue = 1;</code>
             */
            public Builder clearQualifiedValue() {
                // Clears the presence bit and drops both holders of the value, so the next read
                // returns the default instance.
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
             * <code>optional .common.protobuf.QualifiedValuePB qualifiedValue = 1;</code>
             */
            public QualifiedValueProto.QualifiedValuePB.Builder getQualifiedValueBuilder() {
                // Asking for the nested builder marks the field present even if nothing is edited
                // afterwards. Calling this alone and then build gives hasQualifiedValue true and
                // writes field 1 as an empty 2-byte entry.
                bitField0_ |= 0x00000001;
                onChanged();
                return getQualifiedValueFieldBuilder().getBuilder();
            }
            /**
             * <code>optional .common.protobuf.QualifiedValuePB qualifiedValue = 1;</code>
             */
            public QualifiedValueProto.QualifiedValuePBOrBuilder getQualifiedValueOrBuilder() {
                // With a field builder present, this returns its live view, which reflects later
                // edits made through that builder.
                if (qualifiedValueBuilder_ != null) {
                    return qualifiedValueBuilder_.getMessageOrBuilder();
                } else {
                    return qualifiedValue_ == null ?
                            QualifiedValueProto.QualifiedValuePB.getDefaultInstance() : qualifiedValue_;
                }
            }
            /**
             * <code>optional .common.protobuf.QualifiedValuePB qualifiedValue = 1;</code>
             */
            private SingleFieldBuilderV3<
                    QualifiedValueProto.QualifiedValuePB, QualifiedValueProto.QualifiedValuePB.Builder, QualifiedValueProto.QualifiedValuePBOrBuilder>
            getQualifiedValueFieldBuilder() {
                // Created on first use, seeded with the current value and told whether this
                // builder is clean, so it knows when to notify. The plain field is then nulled to
                // keep a single holder.
                if (qualifiedValueBuilder_ == null) {
                    qualifiedValueBuilder_ = new SingleFieldBuilderV3<
                            QualifiedValueProto.QualifiedValuePB, QualifiedValueProto.QualifiedValuePB.Builder, QualifiedValueProto.QualifiedValuePBOrBuilder>(
                            getQualifiedValue(),
                            getParentForChildren(),
                            isClean());
                    qualifiedValue_ = null;
                }
                return qualifiedValueBuilder_;
            }

            /**
             * Same single-holder rule as for qualifiedValue: either nodeDescription_ or
             * nodeDescriptionBuilder_ carries the value.
             */
            private NodeDescriptionProto.NodeDescriptionPB nodeDescription_;
            private SingleFieldBuilderV3<
                    NodeDescriptionProto.NodeDescriptionPB, NodeDescriptionProto.NodeDescriptionPB.Builder, NodeDescriptionProto.NodeDescriptionPBOrBuilder> nodeDescriptionBuilder_;
            /**
             * <code>optional .common.protobuf.NodeDescriptionPB nodeDescription = 2;</code>
             * @return Whether the nodeDescription field is set.
             */
            public boolean hasNodeDescription() {
                return ((bitField0_ & 0x00000002) != 0);
            }
            /**
             * <code>optional .common.protobuf.NodeDescriptionPB nodeDescription = 2;</code>
             * @return The nodeDescription.
             */
            public NodeDescriptionProto.NodeDescriptionPB getNodeDescription() {
                // Builder-first read, mirroring getQualifiedValue.
                if (nodeDescriptionBuilder_ == null) {
                    return nodeDescription_ == null ? NodeDescriptionProto.NodeDescriptionPB.getDefaultInstance() : nodeDescription_;
                } else {
                    return nodeDescriptionBuilder_.getMessage();
                }
            }
            /**
             * <code>optional .common.protobuf.NodeDescriptionPB nodeDescription = 2;</code>
             */
            public Builder setNodeDescription(NodeDescriptionProto.NodeDescriptionPB value) {
                // Whole-value replacement that marks bit 0x2; null is rejected on the plain-field
                // path.
                if (nodeDescriptionBuilder_ == null) {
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
             * <code>optional .common.protobuf.NodeDescriptionPB nodeDescription = 2;</code>
             */
            public Builder setNodeDescription(
                    NodeDescriptionProto.NodeDescriptionPB.Builder builderForValue) {
                if (nodeDescriptionBuilder_ == null) {
                    // Builds the given builder now, so later changes to it are not seen here.
                    nodeDescription_ = builderForValue.build();
                } else {
                    nodeDescriptionBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }
            /**
             * <code>optional .common.protobuf.NodeDescriptionPB nodeDescription = 2;</code>
             */
            public Builder mergeNodeDescription(NodeDescriptionProto.NodeDescriptionPB value) {
                // Same merge rule as mergeQualifiedValue: merge into a present non-default value,
                // otherwise adopt the incoming one.
                if (nodeDescriptionBuilder_ == null) {
                    if (((bitField0_ & 0x00000002) != 0) &&
                            nodeDescription_ != null &&
                            nodeDescription_ != NodeDescriptionProto.NodeDescriptionPB.getDefaultInstance()) {
                        getNodeDescriptionBuilder().mergeFrom(value);
                    } else {
                        nodeDescription_ = value;
                    }
                } else {
                    nodeDescriptionBuilder_.mergeFrom(value);
                }
                if (nodeDescription_ != null) {
                    bitField0_ |= 0x00000002;
                    onChanged();
                }
                return this;
            }
            /**
             * <code>optional .common.protobuf.NodeDescriptionPB nodeDescription = 2;</code>
             */
            public Builder clearNodeDescription() {
                // Clears bit 0x2 and drops both holders of field 2.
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
             * <code>optional .common.protobuf.NodeDescriptionPB nodeDescription = 2;</code>
             */
            public NodeDescriptionProto.NodeDescriptionPB.Builder getNodeDescriptionBuilder() {
                // Marks field 2 present as a side effect, even if the returned builder is never
                // edited.
                bitField0_ |= 0x00000002;
                onChanged();
                return getNodeDescriptionFieldBuilder().getBuilder();
            }
            /**
             * <code>optional .common.protobuf.NodeDescriptionPB nodeDescription = 2;</code>
             */
            public NodeDescriptionProto.NodeDescriptionPBOrBuilder getNodeDescriptionOrBuilder() {
                // Returns the field builder's live view when one exists, otherwise the stored
                // value or the default instance.
                if (nodeDescriptionBuilder_ != null) {
                    return nodeDescriptionBuilder_.getMessageOrBuilder();
                } else {
                    return nodeDescription_ == null ?
                            NodeDescriptionProto.NodeDescriptionPB.getDefaultInstance() : nodeDescription_;
                }
            }
            /**
             * <code>optional .common.protobuf.NodeDescriptionPB nodeDescription = 2;</code>
             */
            private SingleFieldBuilderV3<
                    NodeDescriptionProto.NodeDescriptionPB, NodeDescriptionProto.NodeDescriptionPB.Builder, NodeDescriptionProto.NodeDescriptionPBOrBuilder>
            getNodeDescriptionFieldBuilder() {
                // Lazily created and seeded like the qualifiedValue field builder, after which the
                // plain field is nulled.
                if (nodeDescriptionBuilder_ == null) {
                    nodeDescriptionBuilder_ = new SingleFieldBuilderV3<
                            NodeDescriptionProto.NodeDescriptionPB, NodeDescriptionProto.NodeDescriptionPB.Builder, NodeDescriptionProto.NodeDescriptionPBOrBuilder>(
                            getNodeDescription(),
                            getParentForChildren(),
                            isClean());
                    nodeDescription_ = null;
                }
                return nodeDescriptionBuilder_;
            }

            /**
             * The builder's copy of the version; bit 0x4 says whether it should be copied into the
             * built message.
             */
            private long childrenConfigVersion_ ;
            /**
             * <pre>
             * ConfigVersion of the node corresponding to the "children" folder of nodeDescription.
             * </pre>
             *
             * <code>int64 childrenConfigVersion = 3;</code>
             * @return The childrenConfigVersion.
             */
            @Override
            public long getChildrenConfigVersion() {
                return childrenConfigVersion_;
            }
            /**
             * <pre>
             * ConfigVersion of the node corresponding to the "children" folder of nodeDescription.
             * </pre>
             *
             * <code>int64 childrenConfigVersion = 3;</code>
             * @param value The childrenConfigVersion to set.
             * @return This builder for chaining.
             */
            public Builder setChildrenConfigVersion(long value) {

                // Setting even 0 sets bit 0x4, which makes no visible difference, because writeTo
                // skips a zero version.
                childrenConfigVersion_ = value;
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }
            /**
             * <pre>
             * ConfigVersion of the node corresponding to the "children" folder of nodeDescription.
             * </pre>
             *
             * <code>int64 childrenConfigVersion = 3;</code>
             * @return This builder for chaining.
             */
            public Builder clearChildrenConfigVersion() {
                // Clears the bit and resets the value to 0, after which buildPartial0 leaves the
                // message's version at its default.
                bitField0_ = (bitField0_ & ~0x00000004);
                childrenConfigVersion_ = 0L;
                onChanged();
                return this;
            }
            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Passes through to the superclass; final so subclasses cannot change how unknown
                // fields are replaced.
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Passes through to the superclass, appending to rather than replacing the current
                // unknown fields.
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:common.protobuf.BrowseValuePB)
        }

        // @@protoc_insertion_point(class_scope:common.protobuf.BrowseValuePB)
        private static final BrowseValuePB DEFAULT_INSTANCE;
        static {
            // The single shared empty message: every field is unset and the version is 0.
            // newBuilder starts from it, and the typed mergeFrom compares against it by identity.
            DEFAULT_INSTANCE = new BrowseValuePB();
        }

        public static BrowseValuePB getDefaultInstance() {
            // Always returns the same instance, so identity comparisons against it are valid.
            return DEFAULT_INSTANCE;
        }

        private static final Parser<BrowseValuePB>
                PARSER = new AbstractParser<BrowseValuePB>() {
            @Override
            public BrowseValuePB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // Parses into a fresh builder. On any failure the partially built message is
                // attached to the thrown exception, so callers can inspect what was read before
                // the error.
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    // Converts the unchecked initialization error into the checked parse
                    // exception, with the partial message attached.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    // Any other stream failure is wrapped in a parse exception that carries the
                    // partial message.
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                // Returns the partial build, because AbstractParser's public entry points run the
                // initialization check afterwards.
                return builder.buildPartial();
            }
        };

        /**
         * Exposes the same singleton PARSER that the parseFrom overloads use.
         */
        public static Parser<BrowseValuePB> parser() {
            return PARSER;
        }

        @Override
        public Parser<BrowseValuePB> getParserForType() {
            // Instance-level access to the same PARSER, for code that holds only a message
            // reference.
            return PARSER;
        }

        @Override
        public BrowseValuePB getDefaultInstanceForType() {
            // Lets code holding any instance reach the shared empty message.
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Assigned once in the static block below and read by every getDescriptor on the message and
     * builder.
     */
    private static final Descriptors.Descriptor
            internal_static_common_protobuf_BrowseValuePB_descriptor;
    /**
     * Assigned in the static block; its accessors are bound lazily on first use through
     * ensureFieldAccessorsInitialized.
     */
    private static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_common_protobuf_BrowseValuePB_fieldAccessorTable;

    public static Descriptors.FileDescriptor
    getDescriptor() {
        // Returns the file descriptor built in the static block.
        return descriptor;
    }
    /**
     * Not final, but assigned only in the static block below.
     */
    private static  Descriptors.FileDescriptor
            descriptor;
    static {
        // Serialized schema for this file, split across Java string literals; the next step parses
        // it.
        String[] descriptorData = {
                "\n\"common/protobuf/browse_value.proto\022\017"
                        + "common.protobuf\032%common/protobuf/qualified_va"
                        + "lue.proto\032&common/protobuf/node_descriptio"
                        + "n.proto\"\327\001\n\rBrowseValuePB\022>\n\016qualifiedVa"
                        + "lue\030\001 \001(\0132!.common.protobuf.QualifiedVal"
                        + "uePBH\000\210\001\001\022@\n\017nodeDescription\030\002 \001(\0132\".co"
                        + "mmon.protobuf.NodeDescriptionPBH\001\210\001\001\022\035\n\025"
                        + "childrenConfigVersion\030\003 \001(\003B\021\n\017_qualifie"
                        + "dValueB\022\n\020_nodeDescriptionBK\n7com.inducti"
                        + "veautomation.ignition.common.protocolbuff"
                        + "ersB\020BrowseValueProtob\006proto3"
        };
        // Passing the dependency descriptors lets the nested field types resolve to the
        // already-built QualifiedValuePB and NodeDescriptionPB descriptors.
        descriptor = Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[] {
                                QualifiedValueProto.getDescriptor(),
                                NodeDescriptionProto.getDescriptor(),
                        });
        // Takes the first message type in the file as BrowseValuePB's descriptor.
        internal_static_common_protobuf_BrowseValuePB_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // Each name maps to its accessor methods, so "QualifiedValue" pairs with
        // getQualifiedValue, hasQualifiedValue and setQualifiedValue, and the names follow field
        // order 1, 2, 3.
        internal_static_common_protobuf_BrowseValuePB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_common_protobuf_BrowseValuePB_descriptor,
                new String[] { "QualifiedValue", "NodeDescription", "ChildrenConfigVersion", });
        // These calls discard their results; they only make sure both dependency classes have run
        // their static initialization.
        QualifiedValueProto.getDescriptor();
        NodeDescriptionProto.getDescriptor();
    }

    // @@protoc_insertion_point(outer_class_scope)
}
