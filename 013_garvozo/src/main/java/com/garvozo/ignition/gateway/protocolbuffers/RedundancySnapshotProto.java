/*
 * Defines a protocol buffer message that carries at most one of two nested snapshots: a basic
 * snapshot in field 1 or a resource snapshot in field 2. They form a oneof, so setting either one
 * replaces the other. The immutable message keeps the chosen case in snapshotCase_ and its payload
 * in snapshot_. The Builder keeps the same pair, but it can hand the payload to a lazily created
 * SingleFieldBuilderV3 for in-place editing; buildPartial then copies whichever storage is active
 * into a new message. Parsing runs through PARSER, which fills a Builder from tags 10 and 18 and
 * then calls buildPartial. The static block at the end builds the schema descriptor from the two
 * dependency descriptors, and both getDescriptor and reflective field access depend on it.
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

public final class RedundancySnapshotProto {
    /**
     * The constructor is private so the holder is never instantiated; every member is static or a
     * nested type.
     */
    private RedundancySnapshotProto() {
    }

    /**
     * No extensions are declared for this schema, so this overload adds nothing to the registry;
     * it exists so that callers can register every schema file the same way.
     */
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        // The cast selects the lite overload above instead of calling this method again, which
        // would recurse without end.
        registerAllExtensions(
                (ExtensionRegistryLite) registry);
    }

    /**
     * The read-only view that both the immutable message and its Builder implement, so code can
     * read either one without building first.
     */
    public interface RedundancySnapshotPBOrBuilder extends
            MessageOrBuilder {

        /**
         * <code>.gateway.protobuf.BasicRedundancySnapshotPB basicSnapshot = 1;</code>
         *
         * @return Whether the basicSnapshot field is set.
         */
        boolean hasBasicSnapshot();

        /**
         * <code>.gateway.protobuf.BasicRedundancySnapshotPB basicSnapshot = 1;</code>
         *
         * @return The basicSnapshot.
         */
        BasicRedundancySnapshotProto.BasicRedundancySnapshotPB getBasicSnapshot();

        /**
         * <code>.gateway.protobuf.BasicRedundancySnapshotPB basicSnapshot = 1;</code>
         */
        BasicRedundancySnapshotProto.BasicRedundancySnapshotPBOrBuilder getBasicSnapshotOrBuilder();

        /**
         * <code>.gateway.protobuf.RedundancyResourceSnapshotPB resourceSnapshot = 2;</code>
         *
         * @return Whether the resourceSnapshot field is set.
         */
        boolean hasResourceSnapshot();

        /**
         * <code>.gateway.protobuf.RedundancyResourceSnapshotPB resourceSnapshot = 2;</code>
         *
         * @return The resourceSnapshot.
         */
        RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB getResourceSnapshot();

        /**
         * <code>.gateway.protobuf.RedundancyResourceSnapshotPB resourceSnapshot = 2;</code>
         */
        RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPBOrBuilder getResourceSnapshotOrBuilder();

        /**
         * Reports which member of the oneof is present, or SNAPSHOT_NOT_SET when neither field has
         * been set.
         */
        public RedundancySnapshotPB.SnapshotCase getSnapshotCase();
    }

    /**
     * Protobuf type {@code gateway.protobuf.RedundancySnapshotPB}
     */
    public static final class RedundancySnapshotPB extends
            GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:gateway.protobuf.RedundancySnapshotPB)
            RedundancySnapshotPBOrBuilder {
        /**
         * A fixed serial version, so serialized forms are not tied to the compiled class shape.
         */
        private static final long serialVersionUID = 0L;

        // Use RedundancySnapshotPB.newBuilder() to construct.
        private RedundancySnapshotPB(GeneratedMessageV3.Builder<?> builder) {
            // The superclass takes the builder's unknown fields; the oneof case and payload are
            // filled in afterwards by Builder.buildPartialOneofs.
            super(builder);
        }

        /**
         * Leaves snapshotCase_ at 0 and snapshot_ null; DEFAULT_INSTANCE and newInstance use this
         * empty state.
         */
        private RedundancySnapshotPB() {
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            // This is the reflective creation hook used by GeneratedMessageV3; the unused
            // parameter only sets this signature apart from other overloads.
            return new RedundancySnapshotPB();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            // The descriptor is assigned in the outer class's static block, so it is ready once
            // the outer class has been initialized.
            return RedundancySnapshotProto.internal_static_gateway_protobuf_RedundancySnapshotPB_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
            // ensureFieldAccessorsInitialized binds the reflective accessors to this class and its
            // Builder on first use; setField and getField by descriptor on this type go through
            // this table.
            return RedundancySnapshotProto.internal_static_gateway_protobuf_RedundancySnapshotPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            RedundancySnapshotPB.class, RedundancySnapshotPB.Builder.class);
        }

        /**
         * The enum numbers equal the field numbers, and 0 means no member is set, so snapshotCase_
         * converts directly through forNumber.
         */
        public enum SnapshotCase
                implements Internal.EnumLite,
                AbstractMessageLite.InternalOneOfEnum {
            BASICSNAPSHOT(1),
            RESOURCESNAPSHOT(2),
            SNAPSHOT_NOT_SET(0);
            private final int value;

            private SnapshotCase(int value) {
                this.value = value;
            }

            /**
             * @param value The number of the enum to look for.
             * @return The enum associated with the given number.
             * @deprecated Use {@link #forNumber(int)} instead.
             */
            @Deprecated
            public static SnapshotCase valueOf(int value) {
                // Kept only as a deprecated alias; it gives the same answer as forNumber.
                return forNumber(value);
            }

            /**
             * For example, forNumber(2) returns RESOURCESNAPSHOT and forNumber(0) returns
             * SNAPSHOT_NOT_SET, while any other number such as 3 returns null, so callers that
             * pass unchecked numbers must handle null.
             */
            public static SnapshotCase forNumber(int value) {
                switch (value) {
                    case 1:
                        return BASICSNAPSHOT;
                    case 2:
                        return RESOURCESNAPSHOT;
                    case 0:
                        return SNAPSHOT_NOT_SET;
                    default:
                        return null;
                }
            }

            public int getNumber() {
                return this.value;
            }
        }

        /**
         * Holds 0, 1 or 2 and must agree with snapshot_: every getter casts snapshot_ to the type
         * that this number selects, so a mismatch would throw ClassCastException.
         */
        private int snapshotCase_ = 0;
        @SuppressWarnings("serial")
        private Object snapshot_;

        @Override
        public RedundancySnapshotPB.SnapshotCase
        getSnapshotCase() {
            // snapshotCase_ only ever holds 0, 1 or 2 here, so this never returns null.
            return RedundancySnapshotPB.SnapshotCase.forNumber(
                    snapshotCase_);
        }

        /**
         * Besides naming the field, this constant is mixed into hashCode so the same payload
         * hashes differently under the two cases.
         */
        public static final int BASICSNAPSHOT_FIELD_NUMBER = 1;

        /**
         * <code>.gateway.protobuf.BasicRedundancySnapshotPB basicSnapshot = 1;</code>
         *
         * @return Whether the basicSnapshot field is set.
         */
        @Override
        public boolean hasBasicSnapshot() {
            // Presence is decided only by the case number; an empty basic snapshot that was set
            // explicitly still counts as present.
            return snapshotCase_ == 1;
        }

        /**
         * <code>.gateway.protobuf.BasicRedundancySnapshotPB basicSnapshot = 1;</code>
         *
         * @return The basicSnapshot.
         */
        @Override
        public BasicRedundancySnapshotProto.BasicRedundancySnapshotPB getBasicSnapshot() {
            // When the other member or neither is set, this returns the empty default instance
            // rather than null, so only hasBasicSnapshot can tell "unset" apart from "set but
            // empty".
            if (snapshotCase_ == 1) {
                return (BasicRedundancySnapshotProto.BasicRedundancySnapshotPB) snapshot_;
            }
            return BasicRedundancySnapshotProto.BasicRedundancySnapshotPB.getDefaultInstance();
        }

        /**
         * <code>.gateway.protobuf.BasicRedundancySnapshotPB basicSnapshot = 1;</code>
         */
        @Override
        public BasicRedundancySnapshotProto.BasicRedundancySnapshotPBOrBuilder getBasicSnapshotOrBuilder() {
            if (snapshotCase_ == 1) {
                // The message is immutable, so it can serve as its own OrBuilder view without a
                // copy.
                return (BasicRedundancySnapshotProto.BasicRedundancySnapshotPB) snapshot_;
            }
            return BasicRedundancySnapshotProto.BasicRedundancySnapshotPB.getDefaultInstance();
        }

        public static final int RESOURCESNAPSHOT_FIELD_NUMBER = 2;

        /**
         * <code>.gateway.protobuf.RedundancyResourceSnapshotPB resourceSnapshot = 2;</code>
         *
         * @return Whether the resourceSnapshot field is set.
         */
        @Override
        public boolean hasResourceSnapshot() {
            return snapshotCase_ == 2;
        }

        /**
         * <code>.gateway.protobuf.RedundancyResourceSnapshotPB resourceSnapshot = 2;</code>
         *
         * @return The resourceSnapshot.
         */
        @Override
        public RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB getResourceSnapshot() {
            // The same rule as for field 1 applies: when the case is not 2, the shared empty
            // default is returned, never null.
            if (snapshotCase_ == 2) {
                return (RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB) snapshot_;
            }
            return RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB.getDefaultInstance();
        }

        /**
         * <code>.gateway.protobuf.RedundancyResourceSnapshotPB resourceSnapshot = 2;</code>
         */
        @Override
        public RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPBOrBuilder getResourceSnapshotOrBuilder() {
            if (snapshotCase_ == 2) {
                return (RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB) snapshot_;
            }
            return RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB.getDefaultInstance();
        }

        /**
         * Caches the result of isInitialized: -1 means not yet computed, 0 means false and 1 means
         * true.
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

            // This message and both of its fields have no required fields to check here, so the
            // first call stores 1 and every call returns true.
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            // At most one of these two branches can run, because snapshotCase_ holds a single
            // value; each writes the field tag, a length prefix and then the nested message.
            if (snapshotCase_ == 1) {
                output.writeMessage(1, (BasicRedundancySnapshotProto.BasicRedundancySnapshotPB) snapshot_);
            }
            if (snapshotCase_ == 2) {
                output.writeMessage(2, (RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB) snapshot_);
            }
            // Unknown fields kept from parsing are written back, so a message read and written
            // again keeps fields that this schema does not know about.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // The size can be cached because the message never changes after construction; -1
            // means it has not been computed yet.
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (snapshotCase_ == 1) {
                // computeMessageSize counts the tag, the length prefix and the body; for field 1
                // with a 5-byte body that is 1 + 1 + 5 = 7 bytes.
                size += CodedOutputStream.computeMessageSize(1, (BasicRedundancySnapshotProto.BasicRedundancySnapshotPB) snapshot_);
            }
            if (snapshotCase_ == 2) {
                size += CodedOutputStream.computeMessageSize(2, (RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB) snapshot_);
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
            if (!(obj instanceof RedundancySnapshotProto.RedundancySnapshotPB)) {
                // Objects of other types, such as a dynamic message of the same schema, fall back
                // to the superclass comparison.
                return super.equals(obj);
            }
            RedundancySnapshotProto.RedundancySnapshotPB other = (RedundancySnapshotProto.RedundancySnapshotPB) obj;

            // The case is compared first, so a message holding an empty basic snapshot is not
            // equal to one holding an empty resource snapshot, even though both payloads are
            // empty.
            if (!getSnapshotCase().equals(other.getSnapshotCase())) {
                return false;
            }
            switch (snapshotCase_) {
                case 1:
                    if (!getBasicSnapshot()
                            .equals(other.getBasicSnapshot())) {
                        return false;
                    }
                    break;
                case 2:
                    if (!getResourceSnapshot()
                            .equals(other.getResourceSnapshot())) {
                        return false;
                    }
                    break;
                case 0:
                default:
            }
            // Unknown fields take part in equality, so two messages parsed from bytes that differ
            // only in unrecognized fields are not equal.
            if (!getUnknownFields().equals(other.getUnknownFields())) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // A cached value of 0 counts as "not computed"; if a hash really works out to 0, it is
            // recomputed on each call but gives the same result.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            // Mixing in the descriptor keeps messages of different types with identical contents
            // from hashing alike.
            hash = (19 * hash) + getDescriptor().hashCode();
            switch (snapshotCase_) {
                case 1:
                    // The field number is added before the payload hash, which keeps this result
                    // consistent with equals, since that method also compares the case first.
                    hash = (37 * hash) + BASICSNAPSHOT_FIELD_NUMBER;
                    hash = (53 * hash) + getBasicSnapshot().hashCode();
                    break;
                case 2:
                    hash = (37 * hash) + RESOURCESNAPSHOT_FIELD_NUMBER;
                    hash = (53 * hash) + getResourceSnapshot().hashCode();
                    break;
                case 0:
                default:
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static RedundancySnapshotProto.RedundancySnapshotPB parseFrom(
                java.nio.ByteBuffer data)
                throws InvalidProtocolBufferException {
            // Every parseFrom overload hands off to PARSER, which parses and then checks
            // initialization; because isInitialized is always true here, only malformed bytes
            // cause a failure.
            return PARSER.parseFrom(data);
        }

        public static RedundancySnapshotProto.RedundancySnapshotPB parseFrom(
                java.nio.ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static RedundancySnapshotProto.RedundancySnapshotPB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static RedundancySnapshotProto.RedundancySnapshotPB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static RedundancySnapshotProto.RedundancySnapshotPB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static RedundancySnapshotProto.RedundancySnapshotPB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static RedundancySnapshotProto.RedundancySnapshotPB parseFrom(InputStream input)
                throws IOException {
            // parseWithIOException unwraps an InvalidProtocolBufferException that only wraps an
            // I/O failure, so stream errors reach the caller as a plain IOException.
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static RedundancySnapshotProto.RedundancySnapshotPB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static RedundancySnapshotProto.RedundancySnapshotPB parseDelimitedFrom(InputStream input)
                throws IOException {
            // The delimited form first reads a varint length and then parses exactly that many
            // bytes, so several messages can be read one after another from one stream.
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static RedundancySnapshotProto.RedundancySnapshotPB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static RedundancySnapshotProto.RedundancySnapshotPB parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static RedundancySnapshotProto.RedundancySnapshotPB parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public RedundancySnapshotProto.RedundancySnapshotPB.Builder newBuilderForType() {
            return newBuilder();
        }

        public static RedundancySnapshotProto.RedundancySnapshotPB.Builder newBuilder() {
            // DEFAULT_INSTANCE.toBuilder takes the empty-builder branch, so a new builder starts
            // with no member of the oneof set.
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static RedundancySnapshotProto.RedundancySnapshotPB.Builder newBuilder(RedundancySnapshotProto.RedundancySnapshotPB prototype) {
            // Merging the prototype into an empty builder gives a builder that starts as a copy of
            // that prototype.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public RedundancySnapshotProto.RedundancySnapshotPB.Builder toBuilder() {
            // The default instance has nothing to copy, so its merge is skipped; any other message
            // is merged in, which copies its case, payload and unknown fields.
            return this == DEFAULT_INSTANCE
                    ? new RedundancySnapshotProto.RedundancySnapshotPB.Builder() : new RedundancySnapshotProto.RedundancySnapshotPB.Builder().mergeFrom(this);
        }

        @Override
        protected RedundancySnapshotProto.RedundancySnapshotPB.Builder newBuilderForType(
                GeneratedMessageV3.BuilderParent parent) {
            // A builder with a parent reports its changes upward through onChanged, so an
            // enclosing builder knows that its nested value is dirty.
            RedundancySnapshotProto.RedundancySnapshotPB.Builder builder = new RedundancySnapshotProto.RedundancySnapshotPB.Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code gateway.protobuf.RedundancySnapshotPB}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<RedundancySnapshotProto.RedundancySnapshotPB.Builder>
                implements
                // @@protoc_insertion_point(builder_implements:gateway.protobuf.RedundancySnapshotPB)
                RedundancySnapshotProto.RedundancySnapshotPBOrBuilder {

            public static final Descriptors.Descriptor
            getDescriptor() {
                return RedundancySnapshotProto.internal_static_gateway_protobuf_RedundancySnapshotPB_descriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return RedundancySnapshotProto.internal_static_gateway_protobuf_RedundancySnapshotPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                RedundancySnapshotProto.RedundancySnapshotPB.class, RedundancySnapshotProto.RedundancySnapshotPB.Builder.class);
            }

            // Construct using RedundancySnapshotProto.RedundancySnapshotPB.newBuilder()
            private Builder() {

            }

            private Builder(
                    GeneratedMessageV3.BuilderParent parent) {
                // The parent receives change notices from this builder until buildPartial marks it
                // clean again.
                super(parent);

            }

            @Override
            public RedundancySnapshotProto.RedundancySnapshotPB.Builder clear() {
                // The superclass clears unknown fields; the lines below reset this builder's own
                // oneof state.
                super.clear();
                bitField0_ = 0;
                // The nested field builders are cleared rather than set to null, so any later
                // access to a field builder reuses the same holder objects.
                if (basicSnapshotBuilder_ != null) {
                    basicSnapshotBuilder_.clear();
                }
                if (resourceSnapshotBuilder_ != null) {
                    resourceSnapshotBuilder_.clear();
                }
                snapshotCase_ = 0;
                snapshot_ = null;
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return RedundancySnapshotProto.internal_static_gateway_protobuf_RedundancySnapshotPB_descriptor;
            }

            @Override
            public RedundancySnapshotProto.RedundancySnapshotPB getDefaultInstanceForType() {
                return RedundancySnapshotProto.RedundancySnapshotPB.getDefaultInstance();
            }

            /**
             * The exception branch cannot trigger for this type, because the message's
             * isInitialized always returns true; the actual work happens in buildPartial.
             */
            @Override
            public RedundancySnapshotProto.RedundancySnapshotPB build() {
                RedundancySnapshotProto.RedundancySnapshotPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public RedundancySnapshotProto.RedundancySnapshotPB buildPartial() {
                // The constructor copies the superclass state; the oneof case and payload are set
                // next by buildPartialOneofs.
                RedundancySnapshotProto.RedundancySnapshotPB result = new RedundancySnapshotProto.RedundancySnapshotPB(this);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                buildPartialOneofs(result);
                // onBuilt marks this builder clean, so the next change notifies a parent builder
                // again.
                onBuilt();
                return result;
            }

            private void buildPartial0(RedundancySnapshotProto.RedundancySnapshotPB result) {
                int from_bitField0_ = bitField0_;
            }

            private void buildPartialOneofs(RedundancySnapshotProto.RedundancySnapshotPB result) {
                // The raw payload is copied first; it is correct only while no field builder has
                // taken over the active case.
                result.snapshotCase_ = snapshotCase_;
                result.snapshot_ = this.snapshot_;
                // Once a field builder exists for the active case, snapshot_ was set to null when
                // that holder was created; for example, after getBasicSnapshotBuilder() the case
                // is 1 and snapshot_ is null, so the holder's build() supplies the payload.
                if (snapshotCase_ == 1 &&
                        basicSnapshotBuilder_ != null) {
                    result.snapshot_ = basicSnapshotBuilder_.build();
                }
                if (snapshotCase_ == 2 &&
                        resourceSnapshotBuilder_ != null) {
                    result.snapshot_ = resourceSnapshotBuilder_.build();
                }
            }

            @Override
            public RedundancySnapshotProto.RedundancySnapshotPB.Builder clone() {
                return super.clone();
            }

            @Override
            public RedundancySnapshotProto.RedundancySnapshotPB.Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }

            @Override
            public RedundancySnapshotProto.RedundancySnapshotPB.Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            @Override
            public RedundancySnapshotProto.RedundancySnapshotPB.Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            @Override
            public RedundancySnapshotProto.RedundancySnapshotPB.Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index,
                    Object value) {
                return super.setRepeatedField(field, index, value);
            }

            @Override
            public RedundancySnapshotProto.RedundancySnapshotPB.Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            @Override
            public RedundancySnapshotProto.RedundancySnapshotPB.Builder mergeFrom(Message other) {
                // A message of the same type takes the typed merge below; anything else goes
                // through the reflective merge in the superclass.
                if (other instanceof RedundancySnapshotProto.RedundancySnapshotPB) {
                    return mergeFrom((RedundancySnapshotProto.RedundancySnapshotPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public RedundancySnapshotProto.RedundancySnapshotPB.Builder mergeFrom(RedundancySnapshotProto.RedundancySnapshotPB other) {
                // An identity check against the shared empty instance skips the work, because
                // merging nothing leaves the builder unchanged.
                if (other == RedundancySnapshotProto.RedundancySnapshotPB.getDefaultInstance()) {
                    return this;
                }
                // Only the other message's set member is merged; if this builder held the other
                // member, the merge methods replace it instead of combining, so the oneof keeps a
                // single member.
                switch (other.getSnapshotCase()) {
                    case BASICSNAPSHOT: {
                        mergeBasicSnapshot(other.getBasicSnapshot());
                        break;
                    }
                    case RESOURCESNAPSHOT: {
                        mergeResourceSnapshot(other.getResourceSnapshot());
                        break;
                    }
                    case SNAPSHOT_NOT_SET: {
                        break;
                    }
                }
                // Unknown fields from the source are added to this builder's own unknown fields
                // rather than replacing them.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // Neither member has required fields to check here, so a builder is always
                // complete and build never throws for missing data.
                return true;
            }

            @Override
            public RedundancySnapshotProto.RedundancySnapshotPB.Builder mergeFrom(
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
                        // A tag combines field number and wire type as number × 8 + type: field 1
                        // as a length-delimited message is 1 × 8 + 2 = 10, and field 2 is 2 × 8 +
                        // 2 = 18; tag 0 means the input has ended.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                // The bytes are read straight into the field builder, so if field
                                // 1 appears several times the occurrences merge into one message,
                                // and the field read last decides the case.
                                input.readMessage(
                                        getBasicSnapshotFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                snapshotCase_ = 1;
                                break;
                            } // case 10
                            case 18: {
                                input.readMessage(
                                        getResourceSnapshotFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                snapshotCase_ = 2;
                                break;
                            } // case 18
                            default: {
                                // Unrecognized tags are kept as unknown fields; a false result
                                // means an end-group tag was read, which ends this message.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // If the parse exception only wraps an I/O failure, the underlying IOException
                    // is thrown instead.
                    throw e.unwrapIOException();
                } finally {
                    // onChanged runs even when parsing fails, so a parent builder still learns
                    // about the fields that were already read.
                    onChanged();
                } // finally
                return this;
            }

            /**
             * The builder's oneof state: snapshot_ holds the payload only while no field builder
             * owns the active case; after getBasicSnapshotFieldBuilder or
             * getResourceSnapshotFieldBuilder runs, snapshot_ is null and the holder holds the
             * data.
             */
            private int snapshotCase_ = 0;
            @SuppressWarnings("serial")
            private Object snapshot_;

            public RedundancySnapshotPB.SnapshotCase
            getSnapshotCase() {
                return RedundancySnapshotPB.SnapshotCase.forNumber(
                        snapshotCase_);
            }

            public RedundancySnapshotProto.RedundancySnapshotPB.Builder clearSnapshot() {
                // The nested field builders are left as they are; while the case is 0 the getters
                // ignore them and return default instances.
                snapshotCase_ = 0;
                snapshot_ = null;
                onChanged();
                return this;
            }

            /**
             * No bits are assigned here; clear resets it and buildPartial skips buildPartial0
             * while it is 0.
             */
            private int bitField0_;

            /**
             * This holder is created lazily by getBasicSnapshotFieldBuilder; once it exists,
             * getters, setters and merges for field 1 go through it instead of through snapshot_.
             */
            private SingleFieldBuilderV3<BasicRedundancySnapshotProto.BasicRedundancySnapshotPB, BasicRedundancySnapshotProto.BasicRedundancySnapshotPB.Builder, BasicRedundancySnapshotProto.BasicRedundancySnapshotPBOrBuilder> basicSnapshotBuilder_;

            /**
             * <code>.gateway.protobuf.BasicRedundancySnapshotPB basicSnapshot = 1;</code>
             *
             * @return Whether the basicSnapshot field is set.
             */
            @Override
            public boolean hasBasicSnapshot() {
                return snapshotCase_ == 1;
            }

            /**
             * <code>.gateway.protobuf.BasicRedundancySnapshotPB basicSnapshot = 1;</code>
             *
             * @return The basicSnapshot.
             */
            @Override
            public BasicRedundancySnapshotProto.BasicRedundancySnapshotPB getBasicSnapshot() {
                // Reads from whichever storage is active, and returns the empty default whenever
                // the case is not 1.
                if (basicSnapshotBuilder_ == null) {
                    if (snapshotCase_ == 1) {
                        return (BasicRedundancySnapshotProto.BasicRedundancySnapshotPB) snapshot_;
                    }
                    return BasicRedundancySnapshotProto.BasicRedundancySnapshotPB.getDefaultInstance();
                } else {
                    if (snapshotCase_ == 1) {
                        return basicSnapshotBuilder_.getMessage();
                    }
                    return BasicRedundancySnapshotProto.BasicRedundancySnapshotPB.getDefaultInstance();
                }
            }

            /**
             * <code>.gateway.protobuf.BasicRedundancySnapshotPB basicSnapshot = 1;</code>
             */
            public RedundancySnapshotProto.RedundancySnapshotPB.Builder setBasicSnapshot(BasicRedundancySnapshotProto.BasicRedundancySnapshotPB value) {
                if (basicSnapshotBuilder_ == null) {
                    // Null is rejected here only when no field builder exists; otherwise the value
                    // goes to the holder's setMessage.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    snapshot_ = value;
                    onChanged();
                } else {
                    basicSnapshotBuilder_.setMessage(value);
                }
                // The case switches to 1 whatever it was before, so setting this field discards a
                // resource snapshot that was set earlier.
                snapshotCase_ = 1;
                return this;
            }

            /**
             * <code>.gateway.protobuf.BasicRedundancySnapshotPB basicSnapshot = 1;</code>
             */
            public RedundancySnapshotProto.RedundancySnapshotPB.Builder setBasicSnapshot(
                    BasicRedundancySnapshotProto.BasicRedundancySnapshotPB.Builder builderForValue) {
                if (basicSnapshotBuilder_ == null) {
                    // The supplied builder is built right away, so later changes to
                    // builderForValue do not reach this message.
                    snapshot_ = builderForValue.build();
                    onChanged();
                } else {
                    basicSnapshotBuilder_.setMessage(builderForValue.build());
                }
                snapshotCase_ = 1;
                return this;
            }

            /**
             * <code>.gateway.protobuf.BasicRedundancySnapshotPB basicSnapshot = 1;</code>
             */
            public Builder mergeBasicSnapshot(BasicRedundancySnapshotProto.BasicRedundancySnapshotPB value) {
                if (basicSnapshotBuilder_ == null) {
                    // Fields are combined only when the case is already 1 and the current value is
                    // not the shared empty instance; for example, if a resource snapshot is set,
                    // the value simply replaces it. The identity check avoids building a copy of
                    // an empty message.
                    if (snapshotCase_ == 1 &&
                            snapshot_ != BasicRedundancySnapshotProto.BasicRedundancySnapshotPB.getDefaultInstance()) {
                        snapshot_ = BasicRedundancySnapshotProto.BasicRedundancySnapshotPB.newBuilder((BasicRedundancySnapshotProto.BasicRedundancySnapshotPB) snapshot_)
                                .mergeFrom(value).buildPartial();
                    } else {
                        snapshot_ = value;
                    }
                    onChanged();
                } else {
                    // In holder mode the same rule holds: merge into the existing payload when
                    // this field is already selected, otherwise replace the holder's message.
                    if (snapshotCase_ == 1) {
                        basicSnapshotBuilder_.mergeFrom(value);
                    } else {
                        basicSnapshotBuilder_.setMessage(value);
                    }
                }
                snapshotCase_ = 1;
                return this;
            }

            /**
             * <code>.gateway.protobuf.BasicRedundancySnapshotPB basicSnapshot = 1;</code>
             */
            public RedundancySnapshotProto.RedundancySnapshotPB.Builder clearBasicSnapshot() {
                // Nothing changes unless this member is the one selected, so clearing field 1
                // leaves a resource snapshot that is set untouched.
                if (basicSnapshotBuilder_ == null) {
                    if (snapshotCase_ == 1) {
                        snapshotCase_ = 0;
                        snapshot_ = null;
                        onChanged();
                    }
                } else {
                    if (snapshotCase_ == 1) {
                        snapshotCase_ = 0;
                        snapshot_ = null;
                    }
                    // The holder is cleared even when another case is active, which drops any
                    // field 1 content it still kept.
                    basicSnapshotBuilder_.clear();
                }
                return this;
            }

            /**
             * <code>.gateway.protobuf.BasicRedundancySnapshotPB basicSnapshot = 1;</code>
             */
            public BasicRedundancySnapshotProto.BasicRedundancySnapshotPB.Builder getBasicSnapshotBuilder() {
                // This call has side effects: it selects case 1, so calling it when a resource
                // snapshot is set makes hasResourceSnapshot() return false.
                return getBasicSnapshotFieldBuilder().getBuilder();
            }

            /**
             * <code>.gateway.protobuf.BasicRedundancySnapshotPB basicSnapshot = 1;</code>
             */
            @Override
            public BasicRedundancySnapshotProto.BasicRedundancySnapshotPBOrBuilder getBasicSnapshotOrBuilder() {
                if ((snapshotCase_ == 1) &&
                        (basicSnapshotBuilder_ != null)) {
                    // In holder mode the live builder view is returned, which avoids building a
                    // message just to read it.
                    return basicSnapshotBuilder_.getMessageOrBuilder();
                } else {
                    if (snapshotCase_ == 1) {
                        return (BasicRedundancySnapshotProto.BasicRedundancySnapshotPB) snapshot_;
                    }
                    return BasicRedundancySnapshotProto.BasicRedundancySnapshotPB.getDefaultInstance();
                }
            }

            /**
             * <code>.gateway.protobuf.BasicRedundancySnapshotPB basicSnapshot = 1;</code>
             */
            private SingleFieldBuilderV3<BasicRedundancySnapshotProto.BasicRedundancySnapshotPB, BasicRedundancySnapshotProto.BasicRedundancySnapshotPB.Builder, BasicRedundancySnapshotProto.BasicRedundancySnapshotPBOrBuilder>
            getBasicSnapshotFieldBuilder() {
                if (basicSnapshotBuilder_ == null) {
                    // If another member is active, the holder starts from the empty default rather
                    // than casting a payload of the wrong type.
                    if (!(snapshotCase_ == 1)) {
                        snapshot_ = BasicRedundancySnapshotProto.BasicRedundancySnapshotPB.getDefaultInstance();
                    }
                    // isClean tells the holder whether this builder currently has changes that
                    // have not been reported, so its change notices line up with the parent's
                    // state.
                    basicSnapshotBuilder_ = new SingleFieldBuilderV3<>((BasicRedundancySnapshotProto.BasicRedundancySnapshotPB) snapshot_, this.getParentForChildren(), isClean());
                    // snapshot_ is set to null because the holder now owns the payload;
                    // buildPartialOneofs and the getters rely on this.
                    snapshot_ = null;
                }
                // The case is set to 1 even when the holder already existed, so any access through
                // the holder selects field 1.
                snapshotCase_ = 1;
                onChanged();
                return basicSnapshotBuilder_;
            }

            /**
             * The holder for field 2, with the same lazy-creation and routing rules as
             * basicSnapshotBuilder_ has for field 1.
             */
            private SingleFieldBuilderV3<RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB, RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB.Builder, RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPBOrBuilder> resourceSnapshotBuilder_;

            /**
             * <code>.gateway.protobuf.RedundancyResourceSnapshotPB resourceSnapshot = 2;</code>
             *
             * @return Whether the resourceSnapshot field is set.
             */
            @Override
            public boolean hasResourceSnapshot() {
                // The answer comes only from the case number, matching the message's
                // hasResourceSnapshot.
                return snapshotCase_ == 2;
            }

            /**
             * <code>.gateway.protobuf.RedundancyResourceSnapshotPB resourceSnapshot = 2;</code>
             *
             * @return The resourceSnapshot.
             */
            @Override
            public RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB getResourceSnapshot() {
                // For example, with case 1 set this returns the empty resource default even when
                // resourceSnapshotBuilder_ still holds old content.
                if (resourceSnapshotBuilder_ == null) {
                    if (snapshotCase_ == 2) {
                        return (RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB) snapshot_;
                    }
                    return RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB.getDefaultInstance();
                } else {
                    if (snapshotCase_ == 2) {
                        return resourceSnapshotBuilder_.getMessage();
                    }
                    return RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB.getDefaultInstance();
                }
            }

            /**
             * <code>.gateway.protobuf.RedundancyResourceSnapshotPB resourceSnapshot = 2;</code>
             */
            public RedundancySnapshotProto.RedundancySnapshotPB.Builder setResourceSnapshot(RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB value) {
                if (resourceSnapshotBuilder_ == null) {
                    // As with field 1, the explicit null check applies only before a holder
                    // exists.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    snapshot_ = value;
                    onChanged();
                } else {
                    resourceSnapshotBuilder_.setMessage(value);
                }
                // Selecting case 2 here discards a basic snapshot that was set earlier, keeping
                // the oneof to a single member.
                snapshotCase_ = 2;
                return this;
            }

            /**
             * <code>.gateway.protobuf.RedundancyResourceSnapshotPB resourceSnapshot = 2;</code>
             */
            public RedundancySnapshotProto.RedundancySnapshotPB.Builder setResourceSnapshot(
                    RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB.Builder builderForValue) {
                if (resourceSnapshotBuilder_ == null) {
                    // The given builder is built at once, which takes a snapshot of its current
                    // fields.
                    snapshot_ = builderForValue.build();
                    onChanged();
                } else {
                    resourceSnapshotBuilder_.setMessage(builderForValue.build());
                }
                snapshotCase_ = 2;
                return this;
            }

            /**
             * <code>.gateway.protobuf.RedundancyResourceSnapshotPB resourceSnapshot = 2;</code>
             */
            public Builder mergeResourceSnapshot(RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB value) {
                if (resourceSnapshotBuilder_ == null) {
                    // The fields of value are combined with the current payload only when case 2
                    // is already selected and holds a non-default message; in every other case
                    // value becomes the payload as it is.
                    if (snapshotCase_ == 2 &&
                            snapshot_ != RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB.getDefaultInstance()) {
                        snapshot_ = RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB.newBuilder((RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB) snapshot_)
                                .mergeFrom(value).buildPartial();
                    } else {
                        snapshot_ = value;
                    }
                    onChanged();
                } else {
                    // In holder mode the holder merges when field 2 is already selected and
                    // otherwise replaces its message.
                    if (snapshotCase_ == 2) {
                        resourceSnapshotBuilder_.mergeFrom(value);
                    } else {
                        resourceSnapshotBuilder_.setMessage(value);
                    }
                }
                snapshotCase_ = 2;
                return this;
            }

            /**
             * <code>.gateway.protobuf.RedundancyResourceSnapshotPB resourceSnapshot = 2;</code>
             */
            public RedundancySnapshotProto.RedundancySnapshotPB.Builder clearResourceSnapshot() {
                // Clearing field 2 has no effect on the case when field 1 is the selected member.
                if (resourceSnapshotBuilder_ == null) {
                    if (snapshotCase_ == 2) {
                        snapshotCase_ = 0;
                        snapshot_ = null;
                        onChanged();
                    }
                } else {
                    if (snapshotCase_ == 2) {
                        snapshotCase_ = 0;
                        snapshot_ = null;
                    }
                    // The holder is cleared whichever case is active, so a later
                    // getResourceSnapshotBuilder starts empty.
                    resourceSnapshotBuilder_.clear();
                }
                return this;
            }

            /**
             * <code>.gateway.protobuf.RedundancyResourceSnapshotPB resourceSnapshot = 2;</code>
             */
            public RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB.Builder getResourceSnapshotBuilder() {
                // This selects case 2 as a side effect, even if the caller only wants to read
                // through the returned builder.
                return getResourceSnapshotFieldBuilder().getBuilder();
            }

            /**
             * <code>.gateway.protobuf.RedundancyResourceSnapshotPB resourceSnapshot = 2;</code>
             */
            @Override
            public RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPBOrBuilder getResourceSnapshotOrBuilder() {
                if ((snapshotCase_ == 2) &&
                        (resourceSnapshotBuilder_ != null)) {
                    // Returns the holder's live view when one owns field 2; otherwise returns the
                    // stored message or the empty default.
                    return resourceSnapshotBuilder_.getMessageOrBuilder();
                } else {
                    if (snapshotCase_ == 2) {
                        return (RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB) snapshot_;
                    }
                    return RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB.getDefaultInstance();
                }
            }

            /**
             * <code>.gateway.protobuf.RedundancyResourceSnapshotPB resourceSnapshot = 2;</code>
             */
            private SingleFieldBuilderV3<RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB, RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB.Builder, RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPBOrBuilder>
            getResourceSnapshotFieldBuilder() {
                if (resourceSnapshotBuilder_ == null) {
                    // A payload of another case is never handed to this holder; the empty default
                    // is used instead.
                    if (!(snapshotCase_ == 2)) {
                        snapshot_ = RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB.getDefaultInstance();
                    }
                    resourceSnapshotBuilder_ = new SingleFieldBuilderV3<>((RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB) snapshot_, this.getParentForChildren(), isClean());
                    // From here on the holder is the only storage for field 2 until clear or
                    // another set call.
                    snapshot_ = null;
                }
                // Reaching this method always leaves case 2 selected and notifies the parent.
                snapshotCase_ = 2;
                onChanged();
                return resourceSnapshotBuilder_;
            }

            @Override
            public final RedundancySnapshotProto.RedundancySnapshotPB.Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Replaces all unknown fields, unlike mergeUnknownFields, which combines them with
                // the existing ones.
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final RedundancySnapshotProto.RedundancySnapshotPB.Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }

            // @@protoc_insertion_point(builder_scope:gateway.protobuf.RedundancySnapshotPB)
        }

        // @@protoc_insertion_point(class_scope:gateway.protobuf.RedundancySnapshotPB)
        private static final RedundancySnapshotProto.RedundancySnapshotPB DEFAULT_INSTANCE;

        static {
            // The shared empty message, with case 0 and a null payload; toBuilder and the typed
            // mergeFrom compare against it by identity, so it must remain this single instance.
            DEFAULT_INSTANCE = new RedundancySnapshotProto.RedundancySnapshotPB();
        }

        public static RedundancySnapshotProto.RedundancySnapshotPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Every failure path attaches whatever the builder had read so far through buildPartial,
         * so callers can still recover a partial message from the exception.
         */
        private static final Parser<RedundancySnapshotProto.RedundancySnapshotPB> PARSER = new AbstractParser<>() {
            @Override
            public RedundancySnapshotProto.RedundancySnapshotPB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    // The missing-field error is reported as a protocol buffer parse error, which
                    // keeps a single exception type for callers.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    // Any other I/O failure is wrapped the same way and carries the partial
                    // message as well.
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                return builder.buildPartial();
            }
        };

        public static Parser<RedundancySnapshotProto.RedundancySnapshotPB> parser() {
            // The same stateless parser instance is shared by every caller and every parseFrom
            // overload.
            return PARSER;
        }

        @Override
        public Parser<RedundancySnapshotProto.RedundancySnapshotPB> getParserForType() {
            return PARSER;
        }

        @Override
        public RedundancySnapshotProto.RedundancySnapshotPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Assigned once in the static block below, after the file descriptor has been built.
     */
    private static final Descriptors.Descriptor
            internal_static_gateway_protobuf_RedundancySnapshotPB_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_gateway_protobuf_RedundancySnapshotPB_fieldAccessorTable;

    public static Descriptors.FileDescriptor
    getDescriptor() {
        // Returns the schema of this file, which was built in the static block below from its
        // serialized form and its two dependencies.
        return descriptor;
    }

    private static Descriptors.FileDescriptor
            descriptor;

    static {
        // The serialized form of this file's schema; it must describe the same field numbers and
        // oneof that the code above reads and writes, so it is not edited as ordinary text.
        String[] descriptorData = {
                "\n*gateway/protobuf/redundancy_snapshot.pr"
                        + "oto\022\020gateway.protobuf\0320gateway/protobuf/b"
                        + "asic_redundancy_snapshot.proto\0323gateway/"
                        + "protobuf/redundancy_resource_snapshot.pro"
                        + "to\"\264\001\n\024RedundancySnapshotPB\022D\n\rbasicSnapsh"
                        + "ot\030\001 \001(\0132+.gateway.protobuf.BasicRedundan"
                        + "cySnapshotPBH\000\022J\n\020resourceSnapshot\030\002 \001(\013"
                        + "2..gateway.protobuf.RedundancyResourceSn"
                        + "apshotPBH\000B\n\n\010snapshotBS\n8com.inductivea"
                        + "utomation.ignition.gateway.protocolbuffe"
                        + "rsB\027RedundancySnapshotProtob\006proto3"
        };
        // The dependency descriptors are passed in so that the nested field types resolve; calling
        // their getDescriptor here first loads and initializes those classes.
        descriptor = Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[]{
                                BasicRedundancySnapshotProto.getDescriptor(),
                                RedundancyResourceSnapshotProto.getDescriptor(),
                        });
        // This schema file declares only the one message type, so it is at index 0.
        internal_static_gateway_protobuf_RedundancySnapshotPB_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The names are matched to the accessor methods by name: BasicSnapshot and
        // ResourceSnapshot find the field methods, and Snapshot finds getSnapshotCase and
        // clearSnapshot for the oneof, so renaming those methods breaks reflective access.
        internal_static_gateway_protobuf_RedundancySnapshotPB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_gateway_protobuf_RedundancySnapshotPB_descriptor,
                new String[]{"BasicSnapshot", "ResourceSnapshot", "Snapshot",});
        // These calls make sure both dependency classes have finished their own static setup
        // before this class is used.
        BasicRedundancySnapshotProto.getDescriptor();
        RedundancyResourceSnapshotProto.getDescriptor();
    }

    // @@protoc_insertion_point(outer_class_scope)
}
