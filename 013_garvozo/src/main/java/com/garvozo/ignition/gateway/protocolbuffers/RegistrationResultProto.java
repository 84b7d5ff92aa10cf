/*
 * Defines one protocol-buffer message holding a session identifier, a quality-code result, peer
 * node information, a requested activity level and a master start time, along with its builder,
 * parser and schema descriptor. Callers fill a Builder through setters, merges or mergeFrom on
 * encoded bytes, and build() copies only the fields whose presence bits are set into an immutable
 * RegistrationResultPB. The message writes itself back out with writeTo and caches its size and
 * hash code after the first computation. The static block at the end assembles the file descriptor
 * from the nested message descriptors of four imported schemas, and reflection-based access
 * through the field accessor table depends on it.
 */
package com.garvozo.ignition.gateway.protocolbuffers;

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
import com.garvozo.ignition.common.protocolbuffers.QualityCodeProto;
import com.garvozo.metro.protocolbuffers.GenericObjectProto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Holder class only: it carries the message type, its descriptor and the accessor table as static
 * members.
 */
public final class RegistrationResultProto {
    /**
     * Private so the holder is never instantiated.
     */
    private RegistrationResultProto() {
    }

    /**
     * Does nothing, because the schema declares no extensions to add to the registry.
     */
    public static void registerAllExtensions(
        ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(
        ExtensionRegistry registry) {
        // The cast picks the lite overload, so both registry kinds reach the same empty
        // registration.
        registerAllExtensions(
            (ExtensionRegistryLite) registry);
    }

    /**
     * Read-only view shared by the immutable message and its Builder, so callers can read a
     * message under construction or a finished one through the same type; the has methods exist
     * only for the three message-typed fields, while the enum and the long expose plain values.
     */
    public interface RegistrationResultPBOrBuilder extends
        // @@protoc_insertion_point(interface_extends:gateway.protobuf.RegistrationResultPB)
        MessageOrBuilder {

        /**
         * <code>.metro.protobuf.UUID_PB sessionId = 1;</code>
         * @return Whether the sessionId field is set.
         */
        boolean hasSessionId();
        /**
         * <code>.metro.protobuf.UUID_PB sessionId = 1;</code>
         * @return The sessionId.
         */
        GenericObjectProto.UUID_PB getSessionId();
        /**
         * <code>.metro.protobuf.UUID_PB sessionId = 1;</code>
         */
        GenericObjectProto.UUID_PBOrBuilder getSessionIdOrBuilder();

        /**
         * <code>.common.protobuf.QualityCodePB result = 2;</code>
         * @return Whether the result field is set.
         */
        boolean hasResult();
        /**
         * <code>.common.protobuf.QualityCodePB result = 2;</code>
         * @return The result.
         */
        QualityCodeProto.QualityCodePB getResult();
        /**
         * <code>.common.protobuf.QualityCodePB result = 2;</code>
         */
        QualityCodeProto.QualityCodePBOrBuilder getResultOrBuilder();

        /**
         * <code>.gateway.protobuf.NodeInfoPB peerInfo = 3;</code>
         * @return Whether the peerInfo field is set.
         */
        boolean hasPeerInfo();
        /**
         * <code>.gateway.protobuf.NodeInfoPB peerInfo = 3;</code>
         * @return The peerInfo.
         */
        NodeInfoProto.NodeInfoPB getPeerInfo();
        /**
         * <code>.gateway.protobuf.NodeInfoPB peerInfo = 3;</code>
         */
        NodeInfoProto.NodeInfoPBOrBuilder getPeerInfoOrBuilder();

        /**
         * <code>.gateway.protobuf.Redundancy_ActivityLevel requestedLevel = 4;</code>
         * @return The enum numeric value on the wire for requestedLevel.
         */
        int getRequestedLevelValue();
        /**
         * <code>.gateway.protobuf.Redundancy_ActivityLevel requestedLevel = 4;</code>
         * @return The requestedLevel.
         */
        ActivityLevelProto.Redundancy_ActivityLevel getRequestedLevel();

        /**
         * <code>int64 masterStartTime = 5;</code>
         * @return The masterStartTime.
         */
        long getMasterStartTime();
    }
    /**
     * Protobuf type {@code gateway.protobuf.RegistrationResultPB}
     */
    public static final class RegistrationResultPB extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:gateway.protobuf.RegistrationResultPB)
        RegistrationResultPBOrBuilder {
        /**
         * Fixed at zero so serialized Java forms of this class keep a stable identity.
         */
        private static final long serialVersionUID = 0L;
        // Use RegistrationResultPB.newBuilder() to construct.
        private RegistrationResultPB(GeneratedMessageV3.Builder<?> builder) {
            // The base constructor takes unknown fields from the builder; the typed fields are
            // copied in afterwards by Builder.buildPartial0.
            super(builder);
        }
        private RegistrationResultPB() {
            // Zero is the wire number of the requested level when nothing has been set.
            requestedLevel_ = 0;
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
            UnusedPrivateParameter unused) {
            // Returns an empty message that the base class can create reflectively without a
            // builder.
            return new RegistrationResultPB();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            // Points at the descriptor that the outer static block picks as message type zero of
            // the file.
            return RegistrationResultProto.internal_static_gateway_protobuf_RegistrationResultPB_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // The accessor table is bound to this class and Builder lazily on first use, and
            // reflective get/set calls go through it.
            return RegistrationResultProto.internal_static_gateway_protobuf_RegistrationResultPB_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                    RegistrationResultPB.class, Builder.class);
        }

        /**
         * Presence bits for the message: 0x1 sessionId, 0x2 result, 0x4 peerInfo; buildPartial0
         * never sets a bit for the enum or the long here.
         */
        private int bitField0_;
        public static final int SESSIONID_FIELD_NUMBER = 1;
        /**
         * Null when the field was never set; the getters below then return the shared default
         * instance instead.
         */
        private GenericObjectProto.UUID_PB sessionId_;
        /**
         * <code>.metro.protobuf.UUID_PB sessionId = 1;</code>
         * @return Whether the sessionId field is set.
         */
        @Override
        public boolean hasSessionId() {
            // Reads presence from the bit, not from a null check, so a field explicitly set to an
            // empty message still reports true.
            return (bitField0_ & 0x00000001) != 0;
        }
        /**
         * <code>.metro.protobuf.UUID_PB sessionId = 1;</code>
         * @return The sessionId.
         */
        @Override
        public GenericObjectProto.UUID_PB getSessionId() {
            // An unset field yields the default UUID_PB rather than null, so callers can chain
            // reads without null checks but must call hasSessionId to tell absent from empty.
            return sessionId_ == null ? GenericObjectProto.UUID_PB.getDefaultInstance() : sessionId_;
        }
        /**
         * <code>.metro.protobuf.UUID_PB sessionId = 1;</code>
         */
        @Override
        public GenericObjectProto.UUID_PBOrBuilder getSessionIdOrBuilder() {
            // On the immutable message the stored value already serves as its own read-only view.
            return sessionId_ == null ? GenericObjectProto.UUID_PB.getDefaultInstance() : sessionId_;
        }

        public static final int RESULT_FIELD_NUMBER = 2;
        /**
         * Same null-means-unset rule as sessionId_, guarded by bit 0x2.
         */
        private QualityCodeProto.QualityCodePB result_;
        /**
         * <code>.common.protobuf.QualityCodePB result = 2;</code>
         * @return Whether the result field is set.
         */
        @Override
        public boolean hasResult() {
            return (bitField0_ & 0x00000002) != 0;
        }
        /**
         * <code>.common.protobuf.QualityCodePB result = 2;</code>
         * @return The result.
         */
        @Override
        public QualityCodeProto.QualityCodePB getResult() {
            // Falls back to the default QualityCodePB when the result was never set.
            return result_ == null ? QualityCodeProto.QualityCodePB.getDefaultInstance() : result_;
        }
        /**
         * <code>.common.protobuf.QualityCodePB result = 2;</code>
         */
        @Override
        public QualityCodeProto.QualityCodePBOrBuilder getResultOrBuilder() {
            return result_ == null ? QualityCodeProto.QualityCodePB.getDefaultInstance() : result_;
        }

        public static final int PEERINFO_FIELD_NUMBER = 3;
        /**
         * Same null-means-unset rule, guarded by bit 0x4.
         */
        private NodeInfoProto.NodeInfoPB peerInfo_;
        /**
         * <code>.gateway.protobuf.NodeInfoPB peerInfo = 3;</code>
         * @return Whether the peerInfo field is set.
         */
        @Override
        public boolean hasPeerInfo() {
            return (bitField0_ & 0x00000004) != 0;
        }
        /**
         * <code>.gateway.protobuf.NodeInfoPB peerInfo = 3;</code>
         * @return The peerInfo.
         */
        @Override
        public NodeInfoProto.NodeInfoPB getPeerInfo() {
            // Falls back to the default NodeInfoPB when peer info was never set.
            return peerInfo_ == null ? NodeInfoProto.NodeInfoPB.getDefaultInstance() : peerInfo_;
        }
        /**
         * <code>.gateway.protobuf.NodeInfoPB peerInfo = 3;</code>
         */
        @Override
        public NodeInfoProto.NodeInfoPBOrBuilder getPeerInfoOrBuilder() {
            return peerInfo_ == null ? NodeInfoProto.NodeInfoPB.getDefaultInstance() : peerInfo_;
        }

        public static final int REQUESTEDLEVEL_FIELD_NUMBER = 4;
        /**
         * Holds the raw wire number, so numbers without a matching enum constant survive a parse
         * and re-serialization unchanged.
         */
        private int requestedLevel_ = 0;
        /**
         * <code>.gateway.protobuf.Redundancy_ActivityLevel requestedLevel = 4;</code>
         * @return The enum numeric value on the wire for requestedLevel.
         */
        @Override public int getRequestedLevelValue() {
            // Returns the stored number as is, even one with no enum constant.
            return requestedLevel_;
        }
        /**
         * <code>.gateway.protobuf.Redundancy_ActivityLevel requestedLevel = 4;</code>
         * @return The requestedLevel.
         */
        @Override public ActivityLevelProto.Redundancy_ActivityLevel getRequestedLevel() {
            // forNumber returns null for unknown numbers, which is mapped to UNRECOGNIZED; for
            // example a stored 99 with no constant reads as UNRECOGNIZED here but as 99 from
            // getRequestedLevelValue.
            ActivityLevelProto.Redundancy_ActivityLevel result = ActivityLevelProto.Redundancy_ActivityLevel.forNumber(requestedLevel_);
            return result == null ? ActivityLevelProto.Redundancy_ActivityLevel.UNRECOGNIZED : result;
        }

        public static final int MASTERSTARTTIME_FIELD_NUMBER = 5;
        /**
         * Plain int64 with no presence bit in the message; zero is indistinguishable from unset.
         */
        private long masterStartTime_;
        /**
         * <code>int64 masterStartTime = 5;</code>
         * @return The masterStartTime.
         */
        @Override
        public long getMasterStartTime() {
            return masterStartTime_;
        }

        /**
         * Cache for isInitialized: -1 means not yet checked, 1 true, 0 false.
         */
        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            // The schema has no required fields, so the first call stores 1 and every later call
            // returns true from the cache.
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
            throws IOException {
            // Message fields are written only when their presence bit is set, in ascending
            // field-number order 1, 2, 3.
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeMessage(1, getSessionId());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                output.writeMessage(2, getResult());
            }
            if (((bitField0_ & 0x00000004) != 0)) {
                output.writeMessage(3, getPeerInfo());
            }
            // The enum is skipped when it equals the Undecided number, so a message left at that
            // level emits nothing for field 4.
            if (requestedLevel_ != ActivityLevelProto.Redundancy_ActivityLevel.ActivityLevel_Undecided.getNumber()) {
                output.writeEnum(4, requestedLevel_);
            }
            // A zero start time is omitted entirely; readers then see 0 by default.
            if (masterStartTime_ != 0L) {
                output.writeInt64(5, masterStartTime_);
            }
            // Unknown fields kept from parsing are appended last, so data this schema does not
            // know passes through unchanged.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // memoizedSize is -1 until the first computation; the message is immutable, so the
            // cached value stays valid.
            int size = memoizedSize;
            if (size != -1) return size;

            // Each branch mirrors a branch of writeTo, so the sum matches the bytes written
            // exactly.
            size = 0;
            if (((bitField0_ & 0x00000001) != 0)) {
                size += CodedOutputStream
                    .computeMessageSize(1, getSessionId());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                size += CodedOutputStream
                    .computeMessageSize(2, getResult());
            }
            if (((bitField0_ & 0x00000004) != 0)) {
                size += CodedOutputStream
                    .computeMessageSize(3, getPeerInfo());
            }
            // Example: a requested level of 1, if that differs from the Undecided number, adds 2
            // bytes: 1 for the tag of field 4 and 1 for the varint value; a negative value would
            // take 10 varint bytes.
            if (requestedLevel_ != ActivityLevelProto.Redundancy_ActivityLevel.ActivityLevel_Undecided.getNumber()) {
                size += CodedOutputStream
                    .computeEnumSize(4, requestedLevel_);
            }
            if (masterStartTime_ != 0L) {
                size += CodedOutputStream
                    .computeInt64Size(5, masterStartTime_);
            }
            // Unknown fields count too, because writeTo emits them.
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            // Identity shortcut before the field-by-field comparison.
            if (obj == this) {
                return true;
            }
            // Objects of another type fall back to the base class comparison.
            if (!(obj instanceof RegistrationResultPB)) {
                return super.equals(obj);
            }
            RegistrationResultPB other = (RegistrationResultPB) obj;

            // Presence must agree before the values are compared, so an unset field and one set to
            // an empty message are not equal.
            if (hasSessionId() != other.hasSessionId()) return false;
            if (hasSessionId()) {
                if (!getSessionId()
                    .equals(other.getSessionId())) return false;
            }
            if (hasResult() != other.hasResult()) return false;
            if (hasResult()) {
                if (!getResult()
                    .equals(other.getResult())) return false;
            }
            if (hasPeerInfo() != other.hasPeerInfo()) return false;
            if (hasPeerInfo()) {
                if (!getPeerInfo()
                    .equals(other.getPeerInfo())) return false;
            }
            // Compares raw numbers, so two unrecognized levels are equal only if their numbers
            // match.
            if (requestedLevel_ != other.requestedLevel_) return false;
            if (getMasterStartTime()
                != other.getMasterStartTime()) return false;
            // Messages that differ only in unknown fields are not equal.
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Zero means not yet computed; the first result is cached in memoizedHashCode.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // The seed and the descriptor hash keep messages of other types with the same field
            // values from hashing alike.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasSessionId()) {
                // Each set field mixes in its field number and then its value, e.g. hash becomes
                // 37 * hash + 1, then 53 * that + the sessionId hash.
                hash = (37 * hash) + SESSIONID_FIELD_NUMBER;
                hash = (53 * hash) + getSessionId().hashCode();
            }
            if (hasResult()) {
                hash = (37 * hash) + RESULT_FIELD_NUMBER;
                hash = (53 * hash) + getResult().hashCode();
            }
            if (hasPeerInfo()) {
                hash = (37 * hash) + PEERINFO_FIELD_NUMBER;
                hash = (53 * hash) + getPeerInfo().hashCode();
            }
            // The enum and the long are always mixed in, even when zero, which stays consistent
            // with equals comparing them unconditionally.
            hash = (37 * hash) + REQUESTEDLEVEL_FIELD_NUMBER;
            hash = (53 * hash) + requestedLevel_;
            hash = (37 * hash) + MASTERSTARTTIME_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(
                getMasterStartTime());
            // Unknown fields enter the hash last, matching their role in equals.
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * All parseFrom overloads hand their input to PARSER; overloads without a registry parse
         * without extensions.
         */
        public static RegistrationResultPB parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static RegistrationResultPB parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static RegistrationResultPB parseFrom(ByteString data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static RegistrationResultPB parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static RegistrationResultPB parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static RegistrationResultPB parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * parseWithIOException reports stream read failures as IOException instead of wrapping
         * them as protocol errors.
         */
        public static RegistrationResultPB parseFrom(InputStream input)
            throws IOException {
            return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
        }

        public static RegistrationResultPB parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix first and parses only that many bytes, so several messages
         * can follow each other on one stream.
         */
        public static RegistrationResultPB parseDelimitedFrom(InputStream input)
            throws IOException {
            return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
        }

        public static RegistrationResultPB parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Reads from an already-positioned coded stream, leaving it after the message's last
         * field.
         */
        public static RegistrationResultPB parseFrom(
            CodedInputStream input)
            throws IOException {
            return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
        }

        public static RegistrationResultPB parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() { return newBuilder(); }
        /**
         * Goes through toBuilder on the default instance, which takes the branch that returns a
         * fresh empty Builder.
         */
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(RegistrationResultPB prototype) {
            // Starts empty and merges the prototype, so only the prototype's set or non-zero
            // fields are copied.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            // Merging the default instance would copy nothing, so that case skips the merge.
            return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
            BuilderParent parent) {
            // A builder created with a parent reports its changes upward, used when this message
            // is edited as a nested field of another builder.
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code gateway.protobuf.RegistrationResultPB}
         */
        public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:gateway.protobuf.RegistrationResultPB)
            RegistrationResultPBOrBuilder {
            /**
             * Same descriptor as the message's, so reflection sees builder and message as one
             * type.
             */
            public static final Descriptors.Descriptor
            getDescriptor() {
                return RegistrationResultProto.internal_static_gateway_protobuf_RegistrationResultPB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                // Same lazily bound accessor table as the message's.
                return RegistrationResultProto.internal_static_gateway_protobuf_RegistrationResultPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                        RegistrationResultPB.class, Builder.class);
            }

            // Construct using com.garvozo.ignition.gateway.protocolbuffers.RegistrationResultProto.RegistrationResultPB.newBuilder()
            private Builder() {
                // Field builders are created eagerly only when the base class flag
                // alwaysUseFieldBuilders is set; otherwise they appear on first nested edit.
                maybeForceBuilderInitialization();
            }

            private Builder(
                BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }
            private void maybeForceBuilderInitialization() {
                // Creating the three field builders up front moves each stored message into its
                // field builder and nulls the plain reference.
                if (RegistrationResultPB.alwaysUseFieldBuilders) {
                    getSessionIdFieldBuilder();
                    getResultFieldBuilder();
                    getPeerInfoFieldBuilder();
                }
            }
            @Override
            public Builder clear() {
                // Resets every field to its default and disposes the nested field builders,
                // detaching them from this builder so later edits to them no longer reach it.
                super.clear();
                bitField0_ = 0;
                sessionId_ = null;
                if (sessionIdBuilder_ != null) {
                    sessionIdBuilder_.dispose();
                    sessionIdBuilder_ = null;
                }
                result_ = null;
                if (resultBuilder_ != null) {
                    resultBuilder_.dispose();
                    resultBuilder_ = null;
                }
                peerInfo_ = null;
                if (peerInfoBuilder_ != null) {
                    peerInfoBuilder_.dispose();
                    peerInfoBuilder_ = null;
                }
                // Back to wire number zero for the requested level and zero for the start time,
                // matching a fresh Builder.
                requestedLevel_ = 0;
                masterStartTime_ = 0L;
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return RegistrationResultProto.internal_static_gateway_protobuf_RegistrationResultPB_descriptor;
            }

            @Override
            public RegistrationResultPB getDefaultInstanceForType() {
                return RegistrationResultPB.getDefaultInstance();
            }

            @Override
            public RegistrationResultPB build() {
                // With the shown isInitialized always returning true, build behaves like
                // buildPartial and does not throw here.
                RegistrationResultPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public RegistrationResultPB buildPartial() {
                // The builder stays usable after this call; fields are copied, not handed over.
                RegistrationResultPB result = new RegistrationResultPB(this);
                // With no bits set there is nothing to copy and the message keeps its defaults.
                if (bitField0_ != 0) { buildPartial0(result); }
                onBuilt();
                return result;
            }

            private void buildPartial0(RegistrationResultPB result) {
                // Copies each field whose builder bit is set; only the three message-field bits
                // are carried into the message's own bitField0_, because the enum and the long
                // have no presence in the message.
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    // A nested field builder, if one exists, holds the current value, so it is
                    // built; otherwise the plain reference is used.
                    result.sessionId_ = sessionIdBuilder_ == null
                        ? sessionId_ : sessionIdBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    result.result_ = resultBuilder_ == null
                        ? result_ : resultBuilder_.build();
                    to_bitField0_ |= 0x00000002;
                }
                if (((from_bitField0_ & 0x00000004) != 0)) {
                    result.peerInfo_ = peerInfoBuilder_ == null
                        ? peerInfo_ : peerInfoBuilder_.build();
                    to_bitField0_ |= 0x00000004;
                }
                // Bit 0x8 marks that the requested level was touched in the builder; if it is
                // clear the message keeps its initial zero.
                if (((from_bitField0_ & 0x00000008) != 0)) {
                    result.requestedLevel_ = requestedLevel_;
                }
                // Bit 0x10 plays the same role for the start time.
                if (((from_bitField0_ & 0x00000010) != 0)) {
                    result.masterStartTime_ = masterStartTime_;
                }
                // OR-ing keeps any bits already present on the new message.
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public Builder clone() {
                // Overrides below narrow the return type to Builder so chained calls need no
                // casts; each forwards to the base class.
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
                // A message of this exact type takes the typed merge below; any other message is
                // merged reflectively by field descriptor.
                if (other instanceof RegistrationResultPB) {
                    return mergeFrom((RegistrationResultPB)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(RegistrationResultPB other) {
                // Merging the default instance is a no-op, so it returns at once.
                if (other == RegistrationResultPB.getDefaultInstance()) return this;
                // Message fields present in other are merged into this builder's field rather than
                // replacing it.
                if (other.hasSessionId()) {
                    mergeSessionId(other.getSessionId());
                }
                if (other.hasResult()) {
                    mergeResult(other.getResult());
                }
                if (other.hasPeerInfo()) {
                    mergePeerInfo(other.getPeerInfo());
                }
                // Scalars are copied only when non-zero, so a zero in other never overwrites a
                // value already set here.
                if (other.requestedLevel_ != 0) {
                    setRequestedLevelValue(other.getRequestedLevelValue());
                }
                if (other.getMasterStartTime() != 0L) {
                    setMasterStartTime(other.getMasterStartTime());
                }
                // Unknown fields from other are combined with this builder's own.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // No required fields, so a builder is always ready to build.
                return true;
            }

            @Override
            public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
                // The registry must be non-null even when the schema declares no extensions.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // Each tag is the field number shifted left by three, OR-ed with the wire
                        // type; readTag returns 0 at the end of input.
                        int tag = input.readTag();
                        switch (tag) {
                            // Tag 0 ends the loop once input is exhausted.
                            case 0:
                                done = true;
                                break;
                            // Tag 10 is field 1 with wire type 2, length-delimited: (1 << 3) | 2 =
                            // 10; reading into the nested builder merges repeated occurrences
                            // rather than replacing them.
                            case 10: {
                                input.readMessage(
                                    getSessionIdFieldBuilder().getBuilder(),
                                    extensionRegistry);
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            // Tag 18 is field 2, length-delimited: (2 << 3) | 2 = 18.
                            case 18: {
                                input.readMessage(
                                    getResultFieldBuilder().getBuilder(),
                                    extensionRegistry);
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 18
                            // Tag 26 is field 3, length-delimited: (3 << 3) | 2 = 26.
                            case 26: {
                                input.readMessage(
                                    getPeerInfoFieldBuilder().getBuilder(),
                                    extensionRegistry);
                                bitField0_ |= 0x00000004;
                                break;
                            } // case 26
                            // Tag 32 is field 4 as a varint: (4 << 3) | 0 = 32; any number is
                            // stored, known or not, and a repeated occurrence overwrites the
                            // earlier one.
                            case 32: {
                                requestedLevel_ = input.readEnum();
                                bitField0_ |= 0x00000008;
                                break;
                            } // case 32
                            // Tag 40 is field 5 as a varint: (5 << 3) | 0 = 40; the last
                            // occurrence wins.
                            case 40: {
                                masterStartTime_ = input.readInt64();
                                bitField0_ |= 0x00000010;
                                break;
                            } // case 40
                            // Tags not listed above are kept as unknown fields; parseUnknownField
                            // returns false only for an end-group tag, which also stops the loop.
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // If the protocol error wraps an IOException, that underlying exception is
                    // rethrown instead.
                    throw e.unwrapIOException();
                } finally {
                    // Runs even on failure, so listeners hear about any fields already merged
                    // before the error.
                    onChanged();
                } // finally
                return this;
            }
            /**
             * Builder presence bits: 0x1 to 0x4 for the three messages, 0x8 for the requested
             * level and 0x10 for the start time.
             */
            private int bitField0_;

            /**
             * Holds the value while no field builder exists; once sessionIdBuilder_ is created
             * this is nulled and the field builder owns the value.
             */
            private GenericObjectProto.UUID_PB sessionId_;
            /**
             * Created lazily on first nested edit; while present it is the single source of the
             * sessionId value.
             */
            private SingleFieldBuilderV3<
                GenericObjectProto.UUID_PB, GenericObjectProto.UUID_PB.Builder, GenericObjectProto.UUID_PBOrBuilder> sessionIdBuilder_;
            /**
             * <code>.metro.protobuf.UUID_PB sessionId = 1;</code>
             * @return Whether the sessionId field is set.
             */
            public boolean hasSessionId() {
                return (bitField0_ & 0x00000001) != 0;
            }
            /**
             * <code>.metro.protobuf.UUID_PB sessionId = 1;</code>
             * @return The sessionId.
             */
            public GenericObjectProto.UUID_PB getSessionId() {
                // The getter must check the field builder first, because sessionId_ is null once
                // the value has moved there.
                if (sessionIdBuilder_ == null) {
                    return sessionId_ == null ? GenericObjectProto.UUID_PB.getDefaultInstance() : sessionId_;
                } else {
                    return sessionIdBuilder_.getMessage();
                }
            }
            /**
             * <code>.metro.protobuf.UUID_PB sessionId = 1;</code>
             */
            public Builder setSessionId(GenericObjectProto.UUID_PB value) {
                // A null value is rejected on the plain path; on the field builder path rejection
                // is left to setMessage.
                if (sessionIdBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    sessionId_ = value;
                } else {
                    sessionIdBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }
            /**
             * <code>.metro.protobuf.UUID_PB sessionId = 1;</code>
             */
            public Builder setSessionId(
                GenericObjectProto.UUID_PB.Builder builderForValue) {
                // Builds the passed builder immediately, so later changes to builderForValue do
                // not reach this field.
                if (sessionIdBuilder_ == null) {
                    sessionId_ = builderForValue.build();
                } else {
                    sessionIdBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }
            /**
             * <code>.metro.protobuf.UUID_PB sessionId = 1;</code>
             */
            public Builder mergeSessionId(GenericObjectProto.UUID_PB value) {
                // Merges into an existing non-default value through a nested builder; an unset or
                // default field is simply replaced by value.
                if (sessionIdBuilder_ == null) {
                    if (((bitField0_ & 0x00000001) != 0) &&
                        sessionId_ != null &&
                        sessionId_ != GenericObjectProto.UUID_PB.getDefaultInstance()) {
                        getSessionIdBuilder().mergeFrom(value);
                    } else {
                        sessionId_ = value;
                    }
                } else {
                    sessionIdBuilder_.mergeFrom(value);
                }
                // The bit is set here only when the plain reference holds a value; the merge path
                // goes through getSessionIdBuilder, which sets it itself.
                if (sessionId_ != null) {
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                return this;
            }
            /**
             * <code>.metro.protobuf.UUID_PB sessionId = 1;</code>
             */
            public Builder clearSessionId() {
                // Example: bitField0_ 0x1F becomes 0x1E, clearing only the sessionId bit.
                bitField0_ = (bitField0_ & ~0x00000001);
                sessionId_ = null;
                if (sessionIdBuilder_ != null) {
                    sessionIdBuilder_.dispose();
                    sessionIdBuilder_ = null;
                }
                onChanged();
                return this;
            }
            /**
             * <code>.metro.protobuf.UUID_PB sessionId = 1;</code>
             */
            public GenericObjectProto.UUID_PB.Builder getSessionIdBuilder() {
                // Asking for the nested builder marks the field present even if nothing is then
                // changed, so an empty sessionId would be written out.
                bitField0_ |= 0x00000001;
                onChanged();
                return getSessionIdFieldBuilder().getBuilder();
            }
            /**
             * <code>.metro.protobuf.UUID_PB sessionId = 1;</code>
             */
            public GenericObjectProto.UUID_PBOrBuilder getSessionIdOrBuilder() {
                // With a field builder present the view may be the live nested builder, whose
                // contents can still change.
                if (sessionIdBuilder_ != null) {
                    return sessionIdBuilder_.getMessageOrBuilder();
                } else {
                    return sessionId_ == null ?
                        GenericObjectProto.UUID_PB.getDefaultInstance() : sessionId_;
                }
            }
            /**
             * <code>.metro.protobuf.UUID_PB sessionId = 1;</code>
             */
            private SingleFieldBuilderV3<
                GenericObjectProto.UUID_PB, GenericObjectProto.UUID_PB.Builder, GenericObjectProto.UUID_PBOrBuilder>
            getSessionIdFieldBuilder() {
                // Seeds the field builder with the current value and this builder's parent link,
                // so nested edits mark this builder changed.
                if (sessionIdBuilder_ == null) {
                    sessionIdBuilder_ = new SingleFieldBuilderV3<
                        GenericObjectProto.UUID_PB, GenericObjectProto.UUID_PB.Builder, GenericObjectProto.UUID_PBOrBuilder>(
                        getSessionId(),
                        getParentForChildren(),
                        isClean());
                    // Nulling the plain reference keeps one owner of the value; every read now
                    // goes through the field builder.
                    sessionId_ = null;
                }
                return sessionIdBuilder_;
            }

            /**
             * Same single-owner scheme as sessionId_, with resultBuilder_ and bit 0x2.
             */
            private QualityCodeProto.QualityCodePB result_;
            private SingleFieldBuilderV3<
                QualityCodeProto.QualityCodePB, QualityCodeProto.QualityCodePB.Builder, QualityCodeProto.QualityCodePBOrBuilder> resultBuilder_;
            /**
             * <code>.common.protobuf.QualityCodePB result = 2;</code>
             * @return Whether the result field is set.
             */
            public boolean hasResult() {
                return (bitField0_ & 0x00000002) != 0;
            }
            /**
             * <code>.common.protobuf.QualityCodePB result = 2;</code>
             * @return The result.
             */
            public QualityCodeProto.QualityCodePB getResult() {
                // Checks the field builder first, as the plain reference is null once it exists.
                if (resultBuilder_ == null) {
                    return result_ == null ? QualityCodeProto.QualityCodePB.getDefaultInstance() : result_;
                } else {
                    return resultBuilder_.getMessage();
                }
            }
            /**
             * <code>.common.protobuf.QualityCodePB result = 2;</code>
             */
            public Builder setResult(QualityCodeProto.QualityCodePB value) {
                // Null is rejected on the plain path before storing.
                if (resultBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    result_ = value;
                } else {
                    resultBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }
            /**
             * <code>.common.protobuf.QualityCodePB result = 2;</code>
             */
            public Builder setResult(
                QualityCodeProto.QualityCodePB.Builder builderForValue) {
                // The passed builder is built at once, taking a snapshot of its state.
                if (resultBuilder_ == null) {
                    result_ = builderForValue.build();
                } else {
                    resultBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }
            /**
             * <code>.common.protobuf.QualityCodePB result = 2;</code>
             */
            public Builder mergeResult(QualityCodeProto.QualityCodePB value) {
                // Merges into a set, non-default result through the nested builder; otherwise
                // replaces it.
                if (resultBuilder_ == null) {
                    if (((bitField0_ & 0x00000002) != 0) &&
                        result_ != null &&
                        result_ != QualityCodeProto.QualityCodePB.getDefaultInstance()) {
                        getResultBuilder().mergeFrom(value);
                    } else {
                        result_ = value;
                    }
                } else {
                    resultBuilder_.mergeFrom(value);
                }
                if (result_ != null) {
                    bitField0_ |= 0x00000002;
                    onChanged();
                }
                return this;
            }
            /**
             * <code>.common.protobuf.QualityCodePB result = 2;</code>
             */
            public Builder clearResult() {
                // Clears bit 0x2, drops the value and disposes any field builder.
                bitField0_ = (bitField0_ & ~0x00000002);
                result_ = null;
                if (resultBuilder_ != null) {
                    resultBuilder_.dispose();
                    resultBuilder_ = null;
                }
                onChanged();
                return this;
            }
            /**
             * <code>.common.protobuf.QualityCodePB result = 2;</code>
             */
            public QualityCodeProto.QualityCodePB.Builder getResultBuilder() {
                // Marks result present before returning the nested builder for in-place edits.
                bitField0_ |= 0x00000002;
                onChanged();
                return getResultFieldBuilder().getBuilder();
            }
            /**
             * <code>.common.protobuf.QualityCodePB result = 2;</code>
             */
            public QualityCodeProto.QualityCodePBOrBuilder getResultOrBuilder() {
                // May return the live nested builder as a read-only view.
                if (resultBuilder_ != null) {
                    return resultBuilder_.getMessageOrBuilder();
                } else {
                    return result_ == null ?
                        QualityCodeProto.QualityCodePB.getDefaultInstance() : result_;
                }
            }
            /**
             * <code>.common.protobuf.QualityCodePB result = 2;</code>
             */
            private SingleFieldBuilderV3<
                QualityCodeProto.QualityCodePB, QualityCodeProto.QualityCodePB.Builder, QualityCodeProto.QualityCodePBOrBuilder>
            getResultFieldBuilder() {
                // Moves the current result into a new field builder linked to this builder's
                // parent and nulls result_.
                if (resultBuilder_ == null) {
                    resultBuilder_ = new SingleFieldBuilderV3<
                        QualityCodeProto.QualityCodePB, QualityCodeProto.QualityCodePB.Builder, QualityCodeProto.QualityCodePBOrBuilder>(
                        getResult(),
                        getParentForChildren(),
                        isClean());
                    result_ = null;
                }
                return resultBuilder_;
            }

            /**
             * Same single-owner scheme again, with peerInfoBuilder_ and bit 0x4.
             */
            private NodeInfoProto.NodeInfoPB peerInfo_;
            private SingleFieldBuilderV3<
                NodeInfoProto.NodeInfoPB, NodeInfoProto.NodeInfoPB.Builder, NodeInfoProto.NodeInfoPBOrBuilder> peerInfoBuilder_;
            /**
             * <code>.gateway.protobuf.NodeInfoPB peerInfo = 3;</code>
             * @return Whether the peerInfo field is set.
             */
            public boolean hasPeerInfo() {
                return (bitField0_ & 0x00000004) != 0;
            }
            /**
             * <code>.gateway.protobuf.NodeInfoPB peerInfo = 3;</code>
             * @return The peerInfo.
             */
            public NodeInfoProto.NodeInfoPB getPeerInfo() {
                // Checks the field builder first, since peerInfo_ is null once it exists.
                if (peerInfoBuilder_ == null) {
                    return peerInfo_ == null ? NodeInfoProto.NodeInfoPB.getDefaultInstance() : peerInfo_;
                } else {
                    return peerInfoBuilder_.getMessage();
                }
            }
            /**
             * <code>.gateway.protobuf.NodeInfoPB peerInfo = 3;</code>
             */
            public Builder setPeerInfo(NodeInfoProto.NodeInfoPB value) {
                // Null is rejected on the plain path before storing.
                if (peerInfoBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    peerInfo_ = value;
                } else {
                    peerInfoBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }
            /**
             * <code>.gateway.protobuf.NodeInfoPB peerInfo = 3;</code>
             */
            public Builder setPeerInfo(
                NodeInfoProto.NodeInfoPB.Builder builderForValue) {
                // The passed builder is built at once, so later edits to it are not seen here.
                if (peerInfoBuilder_ == null) {
                    peerInfo_ = builderForValue.build();
                } else {
                    peerInfoBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }
            /**
             * <code>.gateway.protobuf.NodeInfoPB peerInfo = 3;</code>
             */
            public Builder mergePeerInfo(NodeInfoProto.NodeInfoPB value) {
                // Merges into a set, non-default peerInfo through the nested builder; otherwise
                // replaces it.
                if (peerInfoBuilder_ == null) {
                    if (((bitField0_ & 0x00000004) != 0) &&
                        peerInfo_ != null &&
                        peerInfo_ != NodeInfoProto.NodeInfoPB.getDefaultInstance()) {
                        getPeerInfoBuilder().mergeFrom(value);
                    } else {
                        peerInfo_ = value;
                    }
                } else {
                    peerInfoBuilder_.mergeFrom(value);
                }
                if (peerInfo_ != null) {
                    bitField0_ |= 0x00000004;
                    onChanged();
                }
                return this;
            }
            /**
             * <code>.gateway.protobuf.NodeInfoPB peerInfo = 3;</code>
             */
            public Builder clearPeerInfo() {
                // Clears bit 0x4, drops the value and disposes any field builder.
                bitField0_ = (bitField0_ & ~0x00000004);
                peerInfo_ = null;
                if (peerInfoBuilder_ != null) {
                    peerInfoBuilder_.dispose();
                    peerInfoBuilder_ = null;
                }
                onChanged();
                return this;
            }
            /**
             * <code>.gateway.protobuf.NodeInfoPB peerInfo = 3;</code>
             */
            public NodeInfoProto.NodeInfoPB.Builder getPeerInfoBuilder() {
                // Marks peerInfo present before returning the nested builder.
                bitField0_ |= 0x00000004;
                onChanged();
                return getPeerInfoFieldBuilder().getBuilder();
            }
            /**
             * <code>.gateway.protobuf.NodeInfoPB peerInfo = 3;</code>
             */
            public NodeInfoProto.NodeInfoPBOrBuilder getPeerInfoOrBuilder() {
                // May return the live nested builder as a read-only view.
                if (peerInfoBuilder_ != null) {
                    return peerInfoBuilder_.getMessageOrBuilder();
                } else {
                    return peerInfo_ == null ?
                        NodeInfoProto.NodeInfoPB.getDefaultInstance() : peerInfo_;
                }
            }
            /**
             * <code>.gateway.protobuf.NodeInfoPB peerInfo = 3;</code>
             */
            private SingleFieldBuilderV3<
                NodeInfoProto.NodeInfoPB, NodeInfoProto.NodeInfoPB.Builder, NodeInfoProto.NodeInfoPBOrBuilder>
            getPeerInfoFieldBuilder() {
                // Moves the current peerInfo into a new field builder linked to this builder's
                // parent and nulls peerInfo_.
                if (peerInfoBuilder_ == null) {
                    peerInfoBuilder_ = new SingleFieldBuilderV3<
                        NodeInfoProto.NodeInfoPB, NodeInfoProto.NodeInfoPB.Builder, NodeInfoProto.NodeInfoPBOrBuilder>(
                        getPeerInfo(),
                        getParentForChildren(),
                        isClean());
                    peerInfo_ = null;
                }
                return peerInfoBuilder_;
            }

            /**
             * Raw wire number, starting at zero like the message's field.
             */
            private int requestedLevel_ = 0;
            /**
             * <code>.gateway.protobuf.Redundancy_ActivityLevel requestedLevel = 4;</code>
             * @return The enum numeric value on the wire for requestedLevel.
             */
            @Override public int getRequestedLevelValue() {
                return requestedLevel_;
            }
            /**
             * <code>.gateway.protobuf.Redundancy_ActivityLevel requestedLevel = 4;</code>
             * @param value The enum numeric value on the wire for requestedLevel to set.
             * @return This builder for chaining.
             */
            public Builder setRequestedLevelValue(int value) {
                // Any int is accepted, including numbers with no enum constant, which then read
                // back as UNRECOGNIZED from getRequestedLevel.
                requestedLevel_ = value;
                bitField0_ |= 0x00000008;
                onChanged();
                return this;
            }
            /**
             * <code>.gateway.protobuf.Redundancy_ActivityLevel requestedLevel = 4;</code>
             * @return The requestedLevel.
             */
            @Override
            public ActivityLevelProto.Redundancy_ActivityLevel getRequestedLevel() {
                // Unknown numbers map to UNRECOGNIZED, as in the message's getter.
                ActivityLevelProto.Redundancy_ActivityLevel result = ActivityLevelProto.Redundancy_ActivityLevel.forNumber(requestedLevel_);
                return result == null ? ActivityLevelProto.Redundancy_ActivityLevel.UNRECOGNIZED : result;
            }
            /**
             * <code>.gateway.protobuf.Redundancy_ActivityLevel requestedLevel = 4;</code>
             * @param value The requestedLevel to set.
             * @return This builder for chaining.
             */
            public Builder setRequestedLevel(ActivityLevelProto.Redundancy_ActivityLevel value) {
                // Null is rejected before the presence bit is touched.
                if (value == null) {
                    throw new NullPointerException();
                }
                // Stores the constant's wire number; passing UNRECOGNIZED itself is left to
                // getNumber to handle.
                bitField0_ |= 0x00000008;
                requestedLevel_ = value.getNumber();
                onChanged();
                return this;
            }
            /**
             * <code>.gateway.protobuf.Redundancy_ActivityLevel requestedLevel = 4;</code>
             * @return This builder for chaining.
             */
            public Builder clearRequestedLevel() {
                // Clears bit 0x8 and returns the number to zero.
                bitField0_ = (bitField0_ & ~0x00000008);
                requestedLevel_ = 0;
                onChanged();
                return this;
            }

            /**
             * Start time being built; zero both by default and after clearMasterStartTime.
             */
            private long masterStartTime_ ;
            /**
             * <code>int64 masterStartTime = 5;</code>
             * @return The masterStartTime.
             */
            @Override
            public long getMasterStartTime() {
                return masterStartTime_;
            }
            /**
             * <code>int64 masterStartTime = 5;</code>
             * @param value The masterStartTime to set.
             * @return This builder for chaining.
             */
            public Builder setMasterStartTime(long value) {

                // Any long is stored; a zero is dropped again on serialization, and negative
                // values encode as 10-byte varints.
                masterStartTime_ = value;
                bitField0_ |= 0x00000010;
                onChanged();
                return this;
            }
            /**
             * <code>int64 masterStartTime = 5;</code>
             * @return This builder for chaining.
             */
            public Builder clearMasterStartTime() {
                // Clears bit 0x10 and resets the value to zero.
                bitField0_ = (bitField0_ & ~0x00000010);
                masterStartTime_ = 0L;
                onChanged();
                return this;
            }
            @Override
            public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
                // Replaces, rather than merges, the unknown fields gathered so far.
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
                // Combines the given unknown fields with those already held.
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:gateway.protobuf.RegistrationResultPB)
        }

        // @@protoc_insertion_point(class_scope:gateway.protobuf.RegistrationResultPB)
        private static final RegistrationResultPB DEFAULT_INSTANCE;
        static {
            // Shared empty instance returned by every getter of an unset message field of this
            // type and used as the builder's starting point.
            DEFAULT_INSTANCE = new RegistrationResultPB();
        }

        /**
         * The same object on every call, so identity comparisons against it, as in mergeFrom, are
         * valid.
         */
        public static RegistrationResultPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<RegistrationResultPB>
            PARSER = new AbstractParser<RegistrationResultPB>() {
            @Override
            public RegistrationResultPB parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
                // Each parse starts from a fresh empty builder, so no state is shared between
                // parses.
                Builder builder = newBuilder();
                try {
                    // Reads until end of input or an end-group tag.
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // Whatever was decoded before the error is attached to the exception as the
                    // unfinished message.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    // Missing required fields are reported as a protocol error that still carries
                    // the partial message.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    // Any other read failure is wrapped as a protocol error with the partial
                    // message attached.
                    throw new InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
                }
                // buildPartial skips the initialization check, which is why the method is named
                // parsePartialFrom.
                return builder.buildPartial();
            }
        };

        /**
         * Exposes the single shared parser, which keeps no state between calls.
         */
        public static Parser<RegistrationResultPB> parser() {
            return PARSER;
        }

        @Override
        public Parser<RegistrationResultPB> getParserForType() {
            // Same parser as parser(), reached through the message instance.
            return PARSER;
        }

        @Override
        public RegistrationResultPB getDefaultInstanceForType() {
            // Matches getDefaultInstance, which the builder and reflection use.
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Set once by the static block below and read by getDescriptor on the message and its Builder.
     */
    private static final Descriptors.Descriptor
        internal_static_gateway_protobuf_RegistrationResultPB_descriptor;
    /**
     * Also set in the static block; it binds reflective field access to the accessor names listed
     * there.
     */
    private static final GeneratedMessageV3.FieldAccessorTable
        internal_static_gateway_protobuf_RegistrationResultPB_fieldAccessorTable;

    /**
     * Returns the descriptor of the whole schema file, of which this message type is the first.
     */
    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }
    private static Descriptors.FileDescriptor
        descriptor;
    static {
        // Serialized schema for this file; it is parsed as is and its bytes must not be edited by
        // hand.
        String[] descriptorData = {
            "\n*gateway/protobuf/registration_result.p" +
            "roto\022\020gateway.protobuf\032\"common/protobuf" +
            "/quality_code.proto\032#metro/protobuf/gene" +
            "ric_object.proto\032 gateway/protobuf/node_" +
            "info.proto\032%gateway/protobuf/activity_le" +
            "vel.proto\"\377\001\n\024RegistrationResultPB\022*\n\tse" +
            "ssionId\030\001 \001(\0132\027.metro.protobuf.UUID_PB\022." +
            "\n\006result\030\002 \001(\0132\036.common.protobuf.Quality" +
            "CodePB\022.\n\010peerInfo\030\003 \001(\0132\034.gateway.proto" +
            "buf.NodeInfoPB\022B\n\016requestedLevel\030\004 \001(\0162*" +
            ".gateway.protobuf.Redundancy_ActivityLev" +
            "el\022\027\n\017masterStartTime\030\005 \001(\003BS\n8com.induc" +
            "tiveautomation.ignition.gateway.protocol" +
            "buffersB\027RegistrationResultProtob\006proto3"
        };
        // The dependency descriptors must resolve the imported types named in the schema, so the
        // order and contents of this array go with the serialized data.
        descriptor = Descriptors.FileDescriptor
            .internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[] {
                    QualityCodeProto.getDescriptor(),
                    GenericObjectProto.getDescriptor(),
                    NodeInfoProto.getDescriptor(),
                    ActivityLevelProto.getDescriptor(),
                });
        // Index zero is this file's only message type, RegistrationResultPB.
        internal_static_gateway_protobuf_RegistrationResultPB_descriptor =
            getDescriptor().getMessageTypes().get(0);
        // The names must match the accessor stems, such as getSessionId and setSessionId, because
        // reflection looks the methods up from them, in field order 1 to 5.
        internal_static_gateway_protobuf_RegistrationResultPB_fieldAccessorTable = new
            GeneratedMessageV3.FieldAccessorTable(
            internal_static_gateway_protobuf_RegistrationResultPB_descriptor,
            new String[]{"SessionId", "Result", "PeerInfo", "RequestedLevel", "MasterStartTime",});
        // Each call triggers loading and static setup of a dependency class if that has not
        // happened yet.
        QualityCodeProto.getDescriptor();
        GenericObjectProto.getDescriptor();
        NodeInfoProto.getDescriptor();
        ActivityLevelProto.getDescriptor();
    }

    // @@protoc_insertion_point(outer_class_scope)
}
