/*
 * Defines the VersionPB protocol buffer message, an immutable record of eight version fields (four
 * int32 numbers, two sint32 numbers and two flags), together with its mutable Builder and the
 * static descriptor that the protobuf runtime uses for reflection. Data enters either through the
 * Builder's setters or through the static parseFrom methods, which all route into PARSER and from
 * there into Builder.mergeFrom(CodedInputStream); it leaves through writeTo. Builder.buildPartial
 * copies only the fields whose bit is set in bitField0_ into a fresh message whose fields start at
 * zero or false. The outer class's static block must have run before any descriptor or reflection
 * call, because VersionPB.getDescriptor and internalGetFieldAccessorTable read the fields it
 * assigns. Fields holding zero or false are treated as absent on the wire: they are neither
 * written nor counted in the size.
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
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Holder for the message type and its descriptor state; the private constructor keeps it from
 * being instantiated, so it is used only through static members.
 */
public final class VersionProto {

    private VersionProto() {
    }

    /**
     * The message declares no extensions, so there is nothing to add to the registry and this
     * overload is empty.
     */
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        // The cast picks the ExtensionRegistryLite overload; without it the call would resolve to
        // this same method and recurse until the stack overflows.
        registerAllExtensions(
                (ExtensionRegistryLite) registry);
    }
    /**
     * Read-only view implemented by both VersionPB and its Builder, so callers that only read the
     * eight values can accept either a finished message or one still being built.
     */
    public interface VersionPBOrBuilder extends
            // @@protoc_insertion_point(interface_extends:common.protobuf.VersionPB)
            MessageOrBuilder {

        /**
         * <code>int32 major = 1;</code>
         * @return The major.
         */
        int getMajor();

        /**
         * <code>int32 minor = 2;</code>
         * @return The minor.
         */
        int getMinor();

        /**
         * <code>int32 rev = 3;</code>
         * @return The rev.
         */
        int getRev();

        /**
         * <code>int32 build = 4;</code>
         * @return The build.
         */
        int getBuild();

        /**
         * <code>sint32 beta = 5;</code>
         * @return The beta.
         */
        int getBeta();

        /**
         * <code>sint32 rc = 6;</code>
         * @return The rc.
         */
        int getRc();

        /**
         * <code>bool dev = 7;</code>
         * @return The dev.
         */
        boolean getDev();

        /**
         * <code>bool snapshot = 8;</code>
         * @return The snapshot.
         */
        boolean getSnapshot();
    }
    /**
     * Protobuf type {@code common.protobuf.VersionPB}
     */
    public static final class VersionPB extends
            GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:common.protobuf.VersionPB)
            VersionPBOrBuilder {
        /**
         * Fixed serial version so that Java serialization of the message does not depend on the
         * class's computed fingerprint.
         */
        private static final long serialVersionUID = 0L;

        // Use VersionPB.newBuilder() to construct.
        private VersionPB(GeneratedMessageV3.Builder<?> builder) {
            // The base class takes the builder's unknown fields; the eight field values are copied
            // afterwards by Builder.buildPartial0, one field per set bit.
            super(builder);
        }

        /**
         * Leaves every field at its zero or false initializer; used for DEFAULT_INSTANCE and for
         * instances created by the runtime through newInstance.
         */
        private VersionPB() {
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            // Called by the protobuf runtime when it needs an empty instance of this type, for
            // example during reflective building.
            return new VersionPB();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            // Reads the static field set in VersionProto's static block, so it is only valid once
            // that block has completed.
            return VersionProto.internal_static_common_protobuf_VersionPB_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // The accessor table is created in the static block with field names only; this call
            // binds those names to the getter and setter methods of both classes the first time
            // reflection is used.
            return VersionProto.internal_static_common_protobuf_VersionPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            VersionPB.class, VersionPB.Builder.class);
        }

        /**
         * Field numbers as they appear in the schema; they are mixed into hashCode and match the
         * numbers passed to the write calls below.
         */
        public static final int MAJOR_FIELD_NUMBER = 1;
        /**
         * Stays 0 unless buildPartial0 copies a value in, which happens only when the builder's
         * bit for this field is set.
         */
        private int major_ = 0;

        /**
         * <code>int32 major = 1;</code>
         * @return The major.
         */
        @Override
        public int getMajor() {
            return major_;
        }

        public static final int MINOR_FIELD_NUMBER = 2;
        private int minor_ = 0;

        /**
         * <code>int32 minor = 2;</code>
         * @return The minor.
         */
        @Override
        public int getMinor() {
            return minor_;
        }

        public static final int REV_FIELD_NUMBER = 3;
        private int rev_ = 0;

        /**
         * <code>int32 rev = 3;</code>
         * @return The rev.
         */
        @Override
        public int getRev() {
            return rev_;
        }

        public static final int BUILD_FIELD_NUMBER = 4;
        private int build_ = 0;

        /**
         * <code>int32 build = 4;</code>
         * @return The build.
         */
        @Override
        public int getBuild() {
            return build_;
        }

        public static final int BETA_FIELD_NUMBER = 5;
        /**
         * Declared sint32, so it is ZigZag-encoded on the wire: -1 becomes 1 and 1 becomes 2, both
         * single-byte varints, whereas a negative int32 field such as major takes ten bytes for
         * its value.
         */
        private int beta_ = 0;

        /**
         * <code>sint32 beta = 5;</code>
         * @return The beta.
         */
        @Override
        public int getBeta() {
            return beta_;
        }

        public static final int RC_FIELD_NUMBER = 6;
        private int rc_ = 0;

        /**
         * <code>sint32 rc = 6;</code>
         * @return The rc.
         */
        @Override
        public int getRc() {
            return rc_;
        }

        public static final int DEV_FIELD_NUMBER = 7;
        /**
         * A false value is indistinguishable from an unset one, because writeTo skips it and
         * mergeFrom(VersionPB) ignores it.
         */
        private boolean dev_ = false;

        /**
         * <code>bool dev = 7;</code>
         * @return The dev.
         */
        @Override
        public boolean getDev() {
            return dev_;
        }

        public static final int SNAPSHOT_FIELD_NUMBER = 8;
        private boolean snapshot_ = false;

        /**
         * <code>bool snapshot = 8;</code>
         * @return The snapshot.
         */
        @Override
        public boolean getSnapshot() {
            return snapshot_;
        }

        /**
         * Cache for isInitialized: -1 means not yet computed, 1 true, 0 false.
         */
        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            // The message has no required fields, so there is nothing to check and the first call
            // stores 1 for later calls.
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Each field is written only when it differs from its default, in ascending
            // field-number order; for example, major_ = 3 emits the tag byte 8 (field 1 shifted
            // left by three, wire type 0) followed by the value byte 3.
            if (major_ != 0) {
                output.writeInt32(1, major_);
            }
            if (minor_ != 0) {
                output.writeInt32(2, minor_);
            }
            if (rev_ != 0) {
                output.writeInt32(3, rev_);
            }
            if (build_ != 0) {
                output.writeInt32(4, build_);
            }
            if (beta_ != 0) {
                // writeSInt32 applies ZigZag encoding, matching readSInt32 in Builder.mergeFrom;
                // using writeInt32 here would make parsed values differ from the originals.
                output.writeSInt32(5, beta_);
            }
            if (rc_ != 0) {
                output.writeSInt32(6, rc_);
            }
            if (dev_ != false) {
                output.writeBool(7, dev_);
            }
            if (snapshot_ != false) {
                output.writeBool(8, snapshot_);
            }
            // Unknown fields kept from parsing are written after the known ones, so data produced
            // by a newer schema survives a parse and rewrite.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // memoizedSize holds -1 until the first call; because the message is immutable after
            // construction, the stored size stays correct for later calls.
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (major_ != 0) {
                // Each condition here must match the one in writeTo, or the size would disagree
                // with the bytes actually written; major_ = 3 adds 2 (one tag byte plus one value
                // byte).
                size += CodedOutputStream
                        .computeInt32Size(1, major_);
            }
            if (minor_ != 0) {
                size += CodedOutputStream
                        .computeInt32Size(2, minor_);
            }
            if (rev_ != 0) {
                size += CodedOutputStream
                        .computeInt32Size(3, rev_);
            }
            if (build_ != 0) {
                size += CodedOutputStream
                        .computeInt32Size(4, build_);
            }
            if (beta_ != 0) {
                // For beta_ = -1 the ZigZag value is 1, so this adds 2 bytes; the same value in an
                // int32 field would add 11.
                size += CodedOutputStream
                        .computeSInt32Size(5, beta_);
            }
            if (rc_ != 0) {
                size += CodedOutputStream
                        .computeSInt32Size(6, rc_);
            }
            if (dev_ != false) {
                size += CodedOutputStream
                        .computeBoolSize(7, dev_);
            }
            if (snapshot_ != false) {
                size += CodedOutputStream
                        .computeBoolSize(8, snapshot_);
            }
            // The unknown fields' size is added because writeTo also emits them.
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            // Anything that is not a VersionPB is passed to the base class comparison instead of
            // returning false directly.
            if (!(obj instanceof VersionPB)) {
                return super.equals(obj);
            }
            VersionPB other = (VersionPB) obj;

            // Fields are compared by value in field-number order, and the first mismatch returns
            // false.
            if (getMajor()
                    != other.getMajor()) {
                return false;
            }
            if (getMinor()
                    != other.getMinor()) {
                return false;
            }
            if (getRev()
                    != other.getRev()) {
                return false;
            }
            if (getBuild()
                    != other.getBuild()) {
                return false;
            }
            if (getBeta()
                    != other.getBeta()) {
                return false;
            }
            if (getRc()
                    != other.getRc()) {
                return false;
            }
            if (getDev()
                    != other.getDev()) {
                return false;
            }
            if (getSnapshot()
                    != other.getSnapshot()) {
                return false;
            }
            // Unknown fields take part in equality, so two messages with equal known values but
            // different leftover unknown data from parsing are not equal.
            if (!getUnknownFields().equals(other.getUnknownFields())) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // 0 doubles as the not-yet-computed marker, so a hash that happens to be 0 is
            // recomputed on each call, but always to the same value.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // Starts from the descriptor's hash and mixes each field number before its value, so
            // the same value placed in different fields changes the hash differently.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + MAJOR_FIELD_NUMBER;
            hash = (53 * hash) + getMajor();
            hash = (37 * hash) + MINOR_FIELD_NUMBER;
            hash = (53 * hash) + getMinor();
            hash = (37 * hash) + REV_FIELD_NUMBER;
            hash = (53 * hash) + getRev();
            hash = (37 * hash) + BUILD_FIELD_NUMBER;
            hash = (53 * hash) + getBuild();
            hash = (37 * hash) + BETA_FIELD_NUMBER;
            hash = (53 * hash) + getBeta();
            hash = (37 * hash) + RC_FIELD_NUMBER;
            hash = (53 * hash) + getRc();
            hash = (37 * hash) + DEV_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashBoolean(
                    getDev());
            hash = (37 * hash) + SNAPSHOT_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashBoolean(
                    getSnapshot());
            // Unknown fields are mixed in last, consistent with equals, which also compares them.
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Each parseFrom overload delegates to PARSER and throws InvalidProtocolBufferException
         * when the bytes are not a valid encoding of this message.
         */
        public static VersionPB parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static VersionPB parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static VersionPB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static VersionPB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static VersionPB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static VersionPB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Reads the whole remaining stream as one message; input read errors are reported as
         * IOException rather than as a protocol error.
         */
        public static VersionPB parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static VersionPB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Expects a varint byte length before the message and reads only that many bytes, so
         * several messages can be stored one after another in a single stream.
         */
        public static VersionPB parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static VersionPB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Parses from an already-wrapped coded stream, consuming fields until the end of the
         * input.
         */
        public static VersionPB parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static VersionPB parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            // A builder from the default instance starts empty, because toBuilder takes its
            // DEFAULT_INSTANCE branch.
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(VersionPB prototype) {
            // Copies only the prototype's non-zero and true fields, plus its unknown fields,
            // following the rules of mergeFrom(VersionPB).
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            // The default instance has nothing to copy, so a plain new Builder is returned; any
            // other instance is merged in, which carries over only non-default values and its
            // unknown fields.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            // A builder with a parent reports changes to it through onChanged, which lets it serve
            // as a nested builder inside an enclosing message's builder.
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code common.protobuf.VersionPB}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                // @@protoc_insertion_point(builder_implements:common.protobuf.VersionPB)
                VersionPBOrBuilder {
            /**
             * One bit per field marks which values were assigned since the last clear: 0x01 major,
             * 0x02 minor, 0x04 rev, 0x08 build, 0x10 beta, 0x20 rc, 0x40 dev, 0x80 snapshot.
             */
            private int bitField0_;

            public static final Descriptors.Descriptor
            getDescriptor() {
                return VersionProto.internal_static_common_protobuf_VersionPB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                // Same table as the message's, bound to both classes so reflective setField calls
                // reach this builder's setters.
                return VersionProto.internal_static_common_protobuf_VersionPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                VersionPB.class, VersionPB.Builder.class);
            }

            // Construct using VersionPB.newBuilder()
            private Builder() {
            }

            private Builder(
                    BuilderParent parent) {
                // The parent is stored by the base class and notified on every change.
                super(parent);
            }

            @Override
            public Builder clear() {
                // super.clear drops unknown fields; the bits and values are reset together so that
                // a later build copies nothing and the result equals the default instance.
                super.clear();
                bitField0_ = 0;
                major_ = 0;
                minor_ = 0;
                rev_ = 0;
                build_ = 0;
                beta_ = 0;
                rc_ = 0;
                dev_ = false;
                snapshot_ = false;
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return VersionProto.internal_static_common_protobuf_VersionPB_descriptor;
            }

            @Override
            public VersionPB getDefaultInstanceForType() {
                return VersionPB.getDefaultInstance();
            }

            @Override
            public VersionPB build() {
                // isInitialized on the result is always true for this type, so in practice build
                // returns the same as buildPartial.
                VersionPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public VersionPB buildPartial() {
                // The new message starts with zero and false fields; when no bit is set it is
                // returned without copying any field values.
                VersionPB result = new VersionPB(this);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                // Tells the base class a message was built from the current state.
                onBuilt();
                return result;
            }

            private void buildPartial0(
                    VersionPB result) {
                // Copies each field whose bit is set; after setMinor(5) and setDev(true) the bits
                // are 0x42, so only minor_ and dev_ are copied and the other six stay at their
                // defaults.
                int from_bitField0_ = bitField0_;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.major_ = major_;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    result.minor_ = minor_;
                }
                if (((from_bitField0_ & 0x00000004) != 0)) {
                    result.rev_ = rev_;
                }
                if (((from_bitField0_ & 0x00000008) != 0)) {
                    result.build_ = build_;
                }
                if (((from_bitField0_ & 0x00000010) != 0)) {
                    result.beta_ = beta_;
                }
                if (((from_bitField0_ & 0x00000020) != 0)) {
                    result.rc_ = rc_;
                }
                if (((from_bitField0_ & 0x00000040) != 0)) {
                    result.dev_ = dev_;
                }
                if (((from_bitField0_ & 0x00000080) != 0)) {
                    result.snapshot_ = snapshot_;
                }
            }

            @Override
            public Builder clone() {
                return super.clone();
            }

            /**
             * These reflective entry points use the accessor table and end up in the typed setters
             * and clear methods of this builder.
             */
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
                // A VersionPB goes to the typed merge; any other Message goes to the base class's
                // reflective merge by field descriptor.
                if (other instanceof VersionPB) {
                    return mergeFrom((VersionPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(VersionPB other) {
                // The default instance holds only defaults and no unknown fields, so merging it
                // changes nothing and the notification is skipped.
                if (other == VersionPB.getDefaultInstance()) {
                    return this;
                }
                // Only non-default values overwrite: merging a message whose major is 0 into a
                // builder holding major 7 leaves 7, so merging cannot reset a field to zero or
                // false.
                if (other.getMajor() != 0) {
                    setMajor(other.getMajor());
                }
                if (other.getMinor() != 0) {
                    setMinor(other.getMinor());
                }
                if (other.getRev() != 0) {
                    setRev(other.getRev());
                }
                if (other.getBuild() != 0) {
                    setBuild(other.getBuild());
                }
                if (other.getBeta() != 0) {
                    setBeta(other.getBeta());
                }
                if (other.getRc() != 0) {
                    setRc(other.getRc());
                }
                if (other.getDev() != false) {
                    setDev(other.getDev());
                }
                if (other.getSnapshot() != false) {
                    setSnapshot(other.getSnapshot());
                }
                // Unknown fields from the other message are merged in rather than replacing this
                // builder's own.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // Always true because the message has no required fields.
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // The registry is needed for unknown-field parsing, so a null argument is rejected
                // before any input is read.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // A tag is the field number shifted left three bits combined with the wire
                        // type; readTag returns 0 at the end of input, which ends the loop, so tag
                        // 8 is field 1 as a varint and 64 is field 8.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 8: {
                                // A field repeated in the input simply overwrites the earlier
                                // value, so the last occurrence wins; the bit is set even when the
                                // value read is 0.
                                major_ = input.readInt32();
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 8
                            case 16: {
                                minor_ = input.readInt32();
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 16
                            case 24: {
                                rev_ = input.readInt32();
                                bitField0_ |= 0x00000004;
                                break;
                            } // case 24
                            case 32: {
                                build_ = input.readInt32();
                                bitField0_ |= 0x00000008;
                                break;
                            } // case 32
                            case 40: {
                                // readSInt32 undoes ZigZag encoding, matching writeSInt32: a raw
                                // varint 1 becomes -1 and 2 becomes 1.
                                beta_ = input.readSInt32();
                                bitField0_ |= 0x00000010;
                                break;
                            } // case 40
                            case 48: {
                                rc_ = input.readSInt32();
                                bitField0_ |= 0x00000020;
                                break;
                            } // case 48
                            case 56: {
                                dev_ = input.readBool();
                                bitField0_ |= 0x00000040;
                                break;
                            } // case 56
                            case 64: {
                                snapshot_ = input.readBool();
                                bitField0_ |= 0x00000080;
                                break;
                            } // case 64
                            default: {
                                // Tags not matched above, including known field numbers sent with
                                // an unexpected wire type, are kept as unknown fields; a false
                                // return means an end-group tag, which ends this message.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // A protocol error that wraps an I/O failure is rethrown as the underlying
                    // IOException.
                    throw e.unwrapIOException();
                } finally {
                    // Runs even when parsing fails, so a parent builder learns about fields
                    // already stored before the error.
                    onChanged();
                } // finally
                return this;
            }

            /**
             * Builder-side copies of the message's fields; they are only copied into a message by
             * buildPartial0, and only when their bit is set.
             */
            private int major_;

            /**
             * <code>int32 major = 1;</code>
             * @return The major.
             */
            @Override
            public int getMajor() {
                return major_;
            }

            /**
             * <code>int32 major = 1;</code>
             * @param value The major to set.
             * @return This builder for chaining.
             */
            public Builder setMajor(int value) {

                // The bit is set even for 0, so buildPartial0 copies the value explicitly; the
                // effect is the same because the message's own default is also 0.
                major_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * <code>int32 major = 1;</code>
             * @return This builder for chaining.
             */
            public Builder clearMajor() {
                // Clearing the bit and the value together keeps buildPartial0 from copying
                // anything for this field.
                bitField0_ = (bitField0_ & ~0x00000001);
                major_ = 0;
                onChanged();
                return this;
            }

            private int minor_;

            /**
             * <code>int32 minor = 2;</code>
             * @return The minor.
             */
            @Override
            public int getMinor() {
                return minor_;
            }

            /**
             * <code>int32 minor = 2;</code>
             * @param value The minor to set.
             * @return This builder for chaining.
             */
            public Builder setMinor(int value) {

                minor_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * <code>int32 minor = 2;</code>
             * @return This builder for chaining.
             */
            public Builder clearMinor() {
                bitField0_ = (bitField0_ & ~0x00000002);
                minor_ = 0;
                onChanged();
                return this;
            }

            private int rev_;

            /**
             * <code>int32 rev = 3;</code>
             * @return The rev.
             */
            @Override
            public int getRev() {
                return rev_;
            }

            /**
             * <code>int32 rev = 3;</code>
             * @param value The rev to set.
             * @return This builder for chaining.
             */
            public Builder setRev(int value) {

                rev_ = value;
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }

            /**
             * <code>int32 rev = 3;</code>
             * @return This builder for chaining.
             */
            public Builder clearRev() {
                bitField0_ = (bitField0_ & ~0x00000004);
                rev_ = 0;
                onChanged();
                return this;
            }

            private int build_;

            /**
             * <code>int32 build = 4;</code>
             * @return The build.
             */
            @Override
            public int getBuild() {
                return build_;
            }

            /**
             * <code>int32 build = 4;</code>
             * @param value The build to set.
             * @return This builder for chaining.
             */
            public Builder setBuild(int value) {

                build_ = value;
                bitField0_ |= 0x00000008;
                onChanged();
                return this;
            }

            /**
             * <code>int32 build = 4;</code>
             * @return This builder for chaining.
             */
            public Builder clearBuild() {
                bitField0_ = (bitField0_ & ~0x00000008);
                build_ = 0;
                onChanged();
                return this;
            }

            private int beta_;

            /**
             * <code>sint32 beta = 5;</code>
             * @return The beta.
             */
            @Override
            public int getBeta() {
                return beta_;
            }

            /**
             * <code>sint32 beta = 5;</code>
             * @param value The beta to set.
             * @return This builder for chaining.
             */
            public Builder setBeta(int value) {

                // Any int is accepted; ZigZag encoding is applied only when the message is
                // written.
                beta_ = value;
                bitField0_ |= 0x00000010;
                onChanged();
                return this;
            }

            /**
             * <code>sint32 beta = 5;</code>
             * @return This builder for chaining.
             */
            public Builder clearBeta() {
                bitField0_ = (bitField0_ & ~0x00000010);
                beta_ = 0;
                onChanged();
                return this;
            }

            private int rc_;

            /**
             * <code>sint32 rc = 6;</code>
             * @return The rc.
             */
            @Override
            public int getRc() {
                return rc_;
            }

            /**
             * <code>sint32 rc = 6;</code>
             * @param value The rc to set.
             * @return This builder for chaining.
             */
            public Builder setRc(int value) {

                // Same as setBeta: the raw value is stored and ZigZag encoding happens only in
                // writeTo.
                rc_ = value;
                bitField0_ |= 0x00000020;
                onChanged();
                return this;
            }

            /**
             * <code>sint32 rc = 6;</code>
             * @return This builder for chaining.
             */
            public Builder clearRc() {
                bitField0_ = (bitField0_ & ~0x00000020);
                rc_ = 0;
                onChanged();
                return this;
            }

            private boolean dev_ ;

            /**
             * <code>bool dev = 7;</code>
             * @return The dev.
             */
            @Override
            public boolean getDev() {
                return dev_;
            }

            /**
             * <code>bool dev = 7;</code>
             * @param value The dev to set.
             * @return This builder for chaining.
             */
            public Builder setDev(boolean value) {

                // Storing false still sets the bit, but writeTo will not emit a false value.
                dev_ = value;
                bitField0_ |= 0x00000040;
                onChanged();
                return this;
            }

            /**
             * <code>bool dev = 7;</code>
             * @return This builder for chaining.
             */
            public Builder clearDev() {
                // Resets the flag to false and drops its bit, so a following build leaves the
                // message's dev at its false default.
                bitField0_ = (bitField0_ & ~0x00000040);
                dev_ = false;
                onChanged();
                return this;
            }

            private boolean snapshot_ ;

            /**
             * <code>bool snapshot = 8;</code>
             * @return The snapshot.
             */
            @Override
            public boolean getSnapshot() {
                return snapshot_;
            }

            /**
             * <code>bool snapshot = 8;</code>
             * @param value The snapshot to set.
             * @return This builder for chaining.
             */
            public Builder setSnapshot(boolean value) {

                // Like setDev: the bit is set regardless of value, and false is never written to
                // the wire.
                snapshot_ = value;
                bitField0_ |= 0x00000080;
                onChanged();
                return this;
            }

            /**
             * <code>bool snapshot = 8;</code>
             * @return This builder for chaining.
             */
            public Builder clearSnapshot() {
                // Clearing returns the flag to the state of a freshly created builder.
                bitField0_ = (bitField0_ & ~0x00000080);
                snapshot_ = false;
                onChanged();
                return this;
            }
            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Replaces all unknown fields held by this builder; the typed fields are not
                // affected.
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Combines the given set with the unknown fields already held instead of replacing
                // them.
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:common.protobuf.VersionPB)
        }

        // @@protoc_insertion_point(class_scope:common.protobuf.VersionPB)
        private static final VersionPB DEFAULT_INSTANCE;
        static {
            // The shared all-default instance; newBuilder, toBuilder and mergeFrom compare against
            // it by identity.
            DEFAULT_INSTANCE = new VersionPB();
        }

        /**
         * Every call returns the same instance, so callers may compare with == as
         * mergeFrom(VersionPB) does.
         */
        public static VersionPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<VersionPB>
                PARSER = new AbstractParser<VersionPB>() {
            @Override
            public VersionPB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // Parsing builds into a fresh empty builder, so no state carries over between
                // parse calls.
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // The fields read before the error are attached to the exception as a partial
                    // message, which callers can retrieve for diagnosis.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    // Converted to a protocol error so that callers of the parser see one
                    // exception type; this type has no required fields, so this branch is not
                    // expected to occur.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    // Any other read failure is wrapped in InvalidProtocolBufferException and also
                    // carries the partial message.
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                // buildPartial skips the initialization check; the parser's public parseFrom
                // methods perform that check themselves before returning.
                return builder.buildPartial();
            }
        };

        /**
         * The same shared parser instance returned by getParserForType, so both routes parse
         * identically.
         */
        public static Parser<VersionPB> parser() {
            return PARSER;
        }

        @Override
        public Parser<VersionPB> getParserForType() {
            return PARSER;
        }

        @Override
        public VersionPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Assigned only in the static block below; VersionPB and its Builder read them for descriptors
     * and reflection.
     */
    private static final Descriptors.Descriptor
            internal_static_common_protobuf_VersionPB_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_common_protobuf_VersionPB_fieldAccessorTable;

    /**
     * Returns the file descriptor built in the static block; it is null only while that block is
     * still running.
     */
    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    private static Descriptors.FileDescriptor descriptor;
    static {
        // The schema in serialized descriptor form, split across string literals that are joined
        // into one value at compile time.
        String[] descriptorData = {
                "\n\035common/protobuf/version.proto\022\017common." +
                        "protobuf\"~\n\tVersionPB\022\r\n\005major\030\001 \001(\005\022\r\n\005" +
                        "minor\030\002 \001(\005\022\013\n\003rev\030\003 \001(\005\022\r\n\005build\030\004 \001(\005" +
                        "\022\014\n\004beta\030\005 \001(\021\022\n\n\002rc\030\006 \001(\021\022\013\n\003dev\030\007 \001(\010\022" +
                        "\020\n\010snapshot\030\010 \001(\010BG\n7com.inductiveautomat" +
                        "ion.ignition.common.protocolbuffersB\014Vers" +
                        "ionProtob\006proto3"
        };
        // The empty array states that this schema imports no other files.
        descriptor = Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[] {
                });
        // The first message type declared in the file is taken as VersionPB's descriptor, so the
        // schema's message order and this index must agree.
        internal_static_common_protobuf_VersionPB_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // Names are listed in field-number order and must match the descriptor's fields one for
        // one; each name is later resolved to methods such as getMajor and setMajor when
        // ensureFieldAccessorsInitialized runs.
        internal_static_common_protobuf_VersionPB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_common_protobuf_VersionPB_descriptor,
                new String[] {
                        "Major",
                        "Minor",
                        "Rev",
                        "Build",
                        "Beta",
                        "Rc",
                        "Dev",
                        "Snapshot"
                });
    }

}
