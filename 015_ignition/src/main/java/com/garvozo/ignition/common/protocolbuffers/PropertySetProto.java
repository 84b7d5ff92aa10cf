/*
 * Defines the Java form of a protocol buffer message whose only content is a oneof with four
 * message-typed alternatives, along with the static descriptor setup the protobuf runtime needs to
 * reflect over it. An immutable PropertySetPB stores the chosen alternative as an int case number
 * plus one Object slot. Its Builder stores the same pair, but it can also hand each alternative to
 * a nested field builder, created on first use, which then owns that value. Bytes come in through
 * the parseFrom family, which runs PARSER into Builder.mergeFrom, and go out through writeTo and
 * getSerializedSize. The outer static initializer builds the descriptor and the accessor table
 * after pulling in the four dependency descriptors, and all reflective access waits on it.
 */
package com.garvozo.ignition.common.protocolbuffers;

import com.google.protobuf.AbstractMessageLite;

import java.io.IOException;

/**
 * Outer holder class with no instances (the constructor is private). It carries the file-level
 * descriptor, the static fields that the message and builder read for reflection, and the nested
 * message, builder and view types.
 */
public final class PropertySetProto {
    private PropertySetProto() {
    }

    /**
     * Has an empty body because this file declares no extensions. Callers can still pass a
     * registry through it, and the registry comes back unchanged.
     */
    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistryLite registry) {
    }

    /**
     * Casts the full registry to its lite supertype and delegates. Both overloads therefore behave
     * the same way, which here means doing nothing.
     */
    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistry registry) {
        registerAllExtensions(
                (com.google.protobuf.ExtensionRegistryLite) registry);
    }

    /**
     * Read-only view implemented by both the immutable message and its Builder, so code can read
     * either one without knowing which it has. The has methods report true only for the
     * alternative currently chosen. The get methods return that alternative's value, or the type's
     * default instance when another alternative or none is chosen, so they never return null.
     */
    public interface PropertySetPBOrBuilder extends
            // @@protoc_insertion_point(interface_extends:common.protobuf.PropertySetPB)
            com.google.protobuf.MessageOrBuilder {

        /**
         * <code>.common.protobuf.BasicPropertySetPB basicPropertySet = 1;</code>
         * @return Whether the basicPropertySet field is set.
         */
        boolean hasBasicPropertySet();
        /**
         * <code>.common.protobuf.BasicPropertySetPB basicPropertySet = 1;</code>
         * @return The basicPropertySet.
         */
        BasicPropertySetProto.BasicPropertySetPB getBasicPropertySet();
        /**
         * <code>.common.protobuf.BasicPropertySetPB basicPropertySet = 1;</code>
         */
        BasicPropertySetProto.BasicPropertySetPBOrBuilder getBasicPropertySetOrBuilder();

        /**
         * <code>.common.protobuf.BasicBoundPropertySetPB basicBoundPropertySet = 2;</code>
         * @return Whether the basicBoundPropertySet field is set.
         */
        boolean hasBasicBoundPropertySet();
        /**
         * <code>.common.protobuf.BasicBoundPropertySetPB basicBoundPropertySet = 2;</code>
         * @return The basicBoundPropertySet.
         */
        BasicBoundPropertySetProto.BasicBoundPropertySetPB getBasicBoundPropertySet();
        /**
         * <code>.common.protobuf.BasicBoundPropertySetPB basicBoundPropertySet = 2;</code>
         */
        BasicBoundPropertySetProto.BasicBoundPropertySetPBOrBuilder getBasicBoundPropertySetOrBuilder();

        /**
         * <code>.common.protobuf.BoundExtendedPropertySetPB boundExtendedPropertySet = 3;</code>
         * @return Whether the boundExtendedPropertySet field is set.
         */
        boolean hasBoundExtendedPropertySet();
        /**
         * <code>.common.protobuf.BoundExtendedPropertySetPB boundExtendedPropertySet = 3;</code>
         * @return The boundExtendedPropertySet.
         */
        BoundExtendedPropertySetProto.BoundExtendedPropertySetPB getBoundExtendedPropertySet();
        /**
         * <code>.common.protobuf.BoundExtendedPropertySetPB boundExtendedPropertySet = 3;</code>
         */
        BoundExtendedPropertySetProto.BoundExtendedPropertySetPBOrBuilder getBoundExtendedPropertySetOrBuilder();

        /**
         * <code>.common.protobuf.BoundPropertySetDiffProtoPB boundPropertySetDiff = 4;</code>
         * @return Whether the boundPropertySetDiff field is set.
         */
        boolean hasBoundPropertySetDiff();
        /**
         * <code>.common.protobuf.BoundPropertySetDiffProtoPB boundPropertySetDiff = 4;</code>
         * @return The boundPropertySetDiff.
         */
        BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB getBoundPropertySetDiff();
        /**
         * <code>.common.protobuf.BoundPropertySetDiffProtoPB boundPropertySetDiff = 4;</code>
         */
        BoundPropertySetDiffProto.BoundPropertySetDiffProtoPBOrBuilder getBoundPropertySetDiffOrBuilder();

        /**
         * Reports which of the four alternatives is active, or PROPERTYSET_NOT_SET when none is.
         * Check this before calling a getter, because a getter alone cannot tell an unset field
         * from a default one.
         */
        public PropertySetPB.PropertySetCase getPropertySetCase();
    }
    /**
     * Protobuf type {@code common.protobuf.PropertySetPB}
     */
    public static final class PropertySetPB extends
            com.google.protobuf.GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:common.protobuf.PropertySetPB)
            PropertySetPBOrBuilder {
        private static final long serialVersionUID = 0L;
        // Use PropertySetPB.newBuilder() to construct.
        private PropertySetPB(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }
        /**
         * Leaves propertySetCase_ at 0 and propertySet_ null, so the result is the empty message.
         * DEFAULT_INSTANCE and newInstance use it.
         */
        private PropertySetPB() {
        }

        /**
         * The runtime calls this hook when it needs a fresh empty instance. The parameter exists
         * only to give the method a signature that outside code cannot call by accident.
         */
        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            return new PropertySetPB();
        }

        /**
         * Returns the message descriptor that the outer static initializer stored. Any call here
         * also forces that initializer to finish first.
         */
        public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
            return PropertySetProto.internal_static_common_protobuf_PropertySetPB_descriptor;
        }

        /**
         * The first call binds the reflective accessor table to this class and its Builder, using
         * the camel-case names listed in the static initializer. Later calls return the table that
         * is already prepared.
         */
        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return PropertySetProto.internal_static_common_protobuf_PropertySetPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            PropertySetPB.class, Builder.class);
        }

        /**
         * Number of the active alternative: 1 to 4 match the field numbers, and 0 means nothing is
         * set. Every cast of propertySet_ in this class is guarded by a check of this value, so
         * the two fields must always change together.
         */
        private int propertySetCase_ = 0;
        /**
         * Holds the active alternative's message. Its concrete type depends on propertySetCase_,
         * and instances produced by the code shown leave it null when the case is 0.
         */
        private Object propertySet_;

        /**
         * Which field of the {@code propertySet} oneof is set.
         */
        public enum PropertySetCase
                implements com.google.protobuf.Internal.EnumLite,
                AbstractMessageLite.InternalOneOfEnum {
            /**
             * Each constant's number equals the field number of its alternative.
             * PROPERTYSET_NOT_SET carries 0, which lets forNumber map the stored case int straight
             * to a constant.
             */
            BASICPROPERTYSET(1),
            BASICBOUNDPROPERTYSET(2),
            BOUNDEXTENDEDPROPERTYSET(3),
            BOUNDPROPERTYSETDIFF(4),
            PROPERTYSET_NOT_SET(0);
            /**
             * Field number, or 0 for the not-set constant. getNumber exposes it as required by
             * Internal.EnumLite.
             */
            private final int value;
            private PropertySetCase(int value) {
                this.value = value;
            }
            /**
             * @param value The number of the enum to look for.
             * @return The enum associated with the given number.
             * @deprecated Use {@link #forNumber(int)} instead.
             */
            @Deprecated
            public static PropertySetCase valueOf(int value) {
                return forNumber(value);
            }

            /**
             * Maps a stored case number back to a constant. For example, forNumber(3) gives
             * BOUNDEXTENDEDPROPERTYSET and forNumber(0) gives PROPERTYSET_NOT_SET. Any number
             * outside 0 to 4 gives null, so callers passing outside values must handle null.
             */
            public static PropertySetCase forNumber(int value) {
                switch (value) {
                    case 1: return BASICPROPERTYSET;
                    case 2: return BASICBOUNDPROPERTYSET;
                    case 3: return BOUNDEXTENDEDPROPERTYSET;
                    case 4: return BOUNDPROPERTYSETDIFF;
                    case 0: return PROPERTYSET_NOT_SET;
                    default: return null;
                }
            }
            public int getNumber() {
                return this.value;
            }
        };

        /**
         * Never returns null here, because propertySetCase_ only receives values 0 to 4, copied
         * from the builder, which itself only assigns those values.
         */
        public PropertySetCase
        getPropertySetCase() {
            return PropertySetCase.forNumber(
                    propertySetCase_);
        }

        /**
         * Field-number constants for the four alternatives. hashCode mixes them in, so two
         * alternatives holding equal-looking content still hash differently.
         */
        public static final int BASICPROPERTYSET_FIELD_NUMBER = 1;
        /**
         * <code>.common.protobuf.BasicPropertySetPB basicPropertySet = 1;</code>
         * @return Whether the basicPropertySet field is set.
         */
        @Override
        public boolean hasBasicPropertySet() {
            // Presence depends only on the case number, not on content. An alternative set to an
            // empty message still reports true, and it is still written on serialization.
            return propertySetCase_ == 1;
        }
        /**
         * <code>.common.protobuf.BasicPropertySetPB basicPropertySet = 1;</code>
         * @return The basicPropertySet.
         */
        @Override
        public BasicPropertySetProto.BasicPropertySetPB getBasicPropertySet() {
            // The cast is guarded by the case check. When alternative 1 is not active, the shared
            // default instance is returned instead of null, so callers must use
            // hasBasicPropertySet to tell the two apart.
            if (propertySetCase_ == 1) {
                return (BasicPropertySetProto.BasicPropertySetPB) propertySet_;
            }
            return BasicPropertySetProto.BasicPropertySetPB.getDefaultInstance();
        }
        /**
         * <code>.common.protobuf.BasicPropertySetPB basicPropertySet = 1;</code>
         */
        @Override
        public BasicPropertySetProto.BasicPropertySetPBOrBuilder getBasicPropertySetOrBuilder() {
            // On the immutable message there is no live builder, so the OrBuilder view is the same
            // object the plain getter would return.
            if (propertySetCase_ == 1) {
                return (BasicPropertySetProto.BasicPropertySetPB) propertySet_;
            }
            return BasicPropertySetProto.BasicPropertySetPB.getDefaultInstance();
        }

        public static final int BASICBOUNDPROPERTYSET_FIELD_NUMBER = 2;
        /**
         * <code>.common.protobuf.BasicBoundPropertySetPB basicBoundPropertySet = 2;</code>
         * @return Whether the basicBoundPropertySet field is set.
         */
        @Override
        public boolean hasBasicBoundPropertySet() {
            // True only while alternative 2 is the chosen one. Choosing any other alternative
            // makes this false, because the case number holds a single value.
            return propertySetCase_ == 2;
        }
        /**
         * <code>.common.protobuf.BasicBoundPropertySetPB basicBoundPropertySet = 2;</code>
         * @return The basicBoundPropertySet.
         */
        @Override
        public BasicBoundPropertySetProto.BasicBoundPropertySetPB getBasicBoundPropertySet() {
            // Same guarded-cast pattern as the first alternative: the stored object when the case
            // is 2, otherwise the default instance of the field's type.
            if (propertySetCase_ == 2) {
                return (BasicBoundPropertySetProto.BasicBoundPropertySetPB) propertySet_;
            }
            return BasicBoundPropertySetProto.BasicBoundPropertySetPB.getDefaultInstance();
        }
        /**
         * <code>.common.protobuf.BasicBoundPropertySetPB basicBoundPropertySet = 2;</code>
         */
        @Override
        public BasicBoundPropertySetProto.BasicBoundPropertySetPBOrBuilder getBasicBoundPropertySetOrBuilder() {
            // Returns the stored value or the default instance. Because the message is immutable,
            // the view is never a live builder.
            if (propertySetCase_ == 2) {
                return (BasicBoundPropertySetProto.BasicBoundPropertySetPB) propertySet_;
            }
            return BasicBoundPropertySetProto.BasicBoundPropertySetPB.getDefaultInstance();
        }

        public static final int BOUNDEXTENDEDPROPERTYSET_FIELD_NUMBER = 3;
        /**
         * <code>.common.protobuf.BoundExtendedPropertySetPB boundExtendedPropertySet = 3;</code>
         * @return Whether the boundExtendedPropertySet field is set.
         */
        @Override
        public boolean hasBoundExtendedPropertySet() {
            // Reads only the case number. A message parsed with alternative 3 present reports true
            // even if that submessage arrived with no fields.
            return propertySetCase_ == 3;
        }
        /**
         * <code>.common.protobuf.BoundExtendedPropertySetPB boundExtendedPropertySet = 3;</code>
         * @return The boundExtendedPropertySet.
         */
        @Override
        public BoundExtendedPropertySetProto.BoundExtendedPropertySetPB getBoundExtendedPropertySet() {
            // Returns the stored value when the case is 3. For any other case it returns the
            // default instance, never the value of some other alternative.
            if (propertySetCase_ == 3) {
                return (BoundExtendedPropertySetProto.BoundExtendedPropertySetPB) propertySet_;
            }
            return BoundExtendedPropertySetProto.BoundExtendedPropertySetPB.getDefaultInstance();
        }
        /**
         * <code>.common.protobuf.BoundExtendedPropertySetPB boundExtendedPropertySet = 3;</code>
         */
        @Override
        public BoundExtendedPropertySetProto.BoundExtendedPropertySetPBOrBuilder getBoundExtendedPropertySetOrBuilder() {
            // Returns the same object as getBoundExtendedPropertySet, typed as the read-only view
            // interface.
            if (propertySetCase_ == 3) {
                return (BoundExtendedPropertySetProto.BoundExtendedPropertySetPB) propertySet_;
            }
            return BoundExtendedPropertySetProto.BoundExtendedPropertySetPB.getDefaultInstance();
        }

        public static final int BOUNDPROPERTYSETDIFF_FIELD_NUMBER = 4;
        /**
         * <code>.common.protobuf.BoundPropertySetDiffProtoPB boundPropertySetDiff = 4;</code>
         * @return Whether the boundPropertySetDiff field is set.
         */
        @Override
        public boolean hasBoundPropertySetDiff() {
            // True only when alternative 4 was the last alternative chosen before the message was
            // built or parsed.
            return propertySetCase_ == 4;
        }
        /**
         * <code>.common.protobuf.BoundPropertySetDiffProtoPB boundPropertySetDiff = 4;</code>
         * @return The boundPropertySetDiff.
         */
        @Override
        public BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB getBoundPropertySetDiff() {
            // Guarded by the case number, so a mismatch between case and slot type cannot reach
            // the cast. Unset or other alternatives give the default instance.
            if (propertySetCase_ == 4) {
                return (BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB) propertySet_;
            }
            return BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB.getDefaultInstance();
        }
        /**
         * <code>.common.protobuf.BoundPropertySetDiffProtoPB boundPropertySetDiff = 4;</code>
         */
        @Override
        public BoundPropertySetDiffProto.BoundPropertySetDiffProtoPBOrBuilder getBoundPropertySetDiffOrBuilder() {
            // Read-only view of alternative 4. On the message this is the stored object or the
            // default instance.
            if (propertySetCase_ == 4) {
                return (BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB) propertySet_;
            }
            return BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB.getDefaultInstance();
        }

        /**
         * Three-state cache: -1 means not yet checked, 1 means initialized and 0 means not
         * initialized.
         */
        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            // This message has no required fields to verify. The first call stores 1, and every
            // later call returns at the first test.
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * At most one of the four branches runs, because the case number holds one value. Each
         * branch writes the field tag, a length and the nested message's bytes. Unknown fields
         * come last, so data this code does not recognize survives a parse-then-write round trip.
         */
        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output)
                throws IOException {
            if (propertySetCase_ == 1) {
                output.writeMessage(1, (BasicPropertySetProto.BasicPropertySetPB) propertySet_);
            }
            if (propertySetCase_ == 2) {
                output.writeMessage(2, (BasicBoundPropertySetProto.BasicBoundPropertySetPB) propertySet_);
            }
            if (propertySetCase_ == 3) {
                output.writeMessage(3, (BoundExtendedPropertySetProto.BoundExtendedPropertySetPB) propertySet_);
            }
            if (propertySetCase_ == 4) {
                output.writeMessage(4, (BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB) propertySet_);
            }
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // The memoized value is trusted whenever it is not -1. Example: if alternative 1 holds
            // a submessage of 5 bytes and there are no unknown fields, computeMessageSize adds 1
            // tag byte, 1 length byte and the 5 body bytes, giving 7.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            // These branches must mirror writeTo exactly, one field per case number. Otherwise the
            // size reported to a caller that preallocates buffers would not match the bytes
            // actually written.
            if (propertySetCase_ == 1) {
                size += com.google.protobuf.CodedOutputStream
                        .computeMessageSize(1, (BasicPropertySetProto.BasicPropertySetPB) propertySet_);
            }
            if (propertySetCase_ == 2) {
                size += com.google.protobuf.CodedOutputStream
                        .computeMessageSize(2, (BasicBoundPropertySetProto.BasicBoundPropertySetPB) propertySet_);
            }
            if (propertySetCase_ == 3) {
                size += com.google.protobuf.CodedOutputStream
                        .computeMessageSize(3, (BoundExtendedPropertySetProto.BoundExtendedPropertySetPB) propertySet_);
            }
            if (propertySetCase_ == 4) {
                size += com.google.protobuf.CodedOutputStream
                        .computeMessageSize(4, (BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB) propertySet_);
            }
            // Unknown fields add their own encoded length, matching the final write in writeTo.
            // The total is then cached for later calls.
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        /**
         * Identity is checked first as a shortcut. Objects of any other class go to the superclass
         * comparison instead of being rejected outright.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof PropertySetPB)) {
                return super.equals(obj);
            }
            PropertySetPB other = (PropertySetPB) obj;

            // Cases are compared before values. Two messages holding defaults in different
            // alternatives are therefore unequal, even though both getters would return default
            // instances.
            if (!getPropertySetCase().equals(other.getPropertySetCase())) return false;
            // Only the active alternative's value is compared, since the inactive getters return
            // default instances on both sides anyway.
            switch (propertySetCase_) {
                case 1:
                    if (!getBasicPropertySet()
                            .equals(other.getBasicPropertySet())) return false;
                    break;
                case 2:
                    if (!getBasicBoundPropertySet()
                            .equals(other.getBasicBoundPropertySet())) return false;
                    break;
                case 3:
                    if (!getBoundExtendedPropertySet()
                            .equals(other.getBoundExtendedPropertySet())) return false;
                    break;
                case 4:
                    if (!getBoundPropertySetDiff()
                            .equals(other.getBoundPropertySetDiff())) return false;
                    break;
                // Nothing is set, so there is no value to compare. The check falls through to the
                // unknown fields.
                case 0:
                default:
            }
            // Unknown fields must also match, so two messages that differ only in unrecognized
            // data are unequal. The same fields feed hashCode.
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Zero serves as the "not yet computed" marker. A message whose hash actually works
            // out to 0 is therefore recomputed on every call, with the same result.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // Starts from a fixed seed and mixes in the descriptor's hash, so messages of
            // different types with the same contents usually hash apart.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            switch (propertySetCase_) {
                case 1:
                    // Mixes the field number before the value. Equal submessages held in different
                    // alternatives still produce different hashes, which is consistent with equals
                    // comparing the case first.
                    hash = (37 * hash) + BASICPROPERTYSET_FIELD_NUMBER;
                    hash = (53 * hash) + getBasicPropertySet().hashCode();
                    break;
                case 2:
                    hash = (37 * hash) + BASICBOUNDPROPERTYSET_FIELD_NUMBER;
                    hash = (53 * hash) + getBasicBoundPropertySet().hashCode();
                    break;
                case 3:
                    hash = (37 * hash) + BOUNDEXTENDEDPROPERTYSET_FIELD_NUMBER;
                    hash = (53 * hash) + getBoundExtendedPropertySet().hashCode();
                    break;
                case 4:
                    hash = (37 * hash) + BOUNDPROPERTYSETDIFF_FIELD_NUMBER;
                    hash = (53 * hash) + getBoundPropertySetDiff().hashCode();
                    break;
                case 0:
                default:
            }
            // Unknown fields are folded in last, matching equals. The result is then cached in
            // memoizedHashCode.
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * The in-memory parseFrom overloads call PARSER.parseFrom. It parses and then checks
         * initialization, which always passes for this type, and throws
         * InvalidProtocolBufferException on malformed bytes.
         */
        public static PropertySetPB parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        /**
         * Each overload that takes a registry passes it to the Builder's mergeFrom. That method
         * throws NullPointerException if the registry is null, because the check happens before
         * any reading.
         */
        public static PropertySetPB parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static PropertySetPB parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static PropertySetPB parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static PropertySetPB parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static PropertySetPB parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Stream-based parsing goes through parseWithIOException, which turns wrapped I/O failures
         * back into plain IOException instead of InvalidProtocolBufferException.
         */
        public static PropertySetPB parseFrom(java.io.InputStream input)
                throws IOException {
            return com.google.protobuf.GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }
        public static PropertySetPB parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return com.google.protobuf.GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }
        /**
         * Reads a varint length prefix first, then exactly that many bytes as one message. This
         * allows several messages to share a stream, and it returns null when the stream is
         * already at its end.
         */
        public static PropertySetPB parseDelimitedFrom(java.io.InputStream input)
                throws IOException {
            return com.google.protobuf.GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }
        public static PropertySetPB parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return com.google.protobuf.GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        /**
         * Reads from an existing CodedInputStream without a length prefix, so it consumes input
         * until the stream's end or its current limit.
         */
        public static PropertySetPB parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws IOException {
            return com.google.protobuf.GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }
        public static PropertySetPB parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return com.google.protobuf.GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            // Delegates to the static newBuilder, so a builder obtained through a message instance
            // starts empty, just like one obtained statically.
            return newBuilder();
        }
        public static Builder newBuilder() {
            // The default instance's toBuilder takes its shortcut branch, so this returns a fresh,
            // empty Builder without merging anything.
            return DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(PropertySetPB prototype) {
            // Starts empty and merges the prototype, copying its active alternative and its
            // unknown fields. Later edits to the builder do not affect the prototype.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            // Checks identity against the shared default instance and skips the merge when they
            // match, since merging an empty message would change nothing.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            // Creates a builder attached to a parent builder, so that when this one is nested
            // inside another message its changes are reported upward.
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code common.protobuf.PropertySetPB}
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
                // @@protoc_insertion_point(builder_implements:common.protobuf.PropertySetPB)
                PropertySetPBOrBuilder {
            /**
             * Same descriptor the message class returns, exposed statically on the builder for
             * code that has only the builder type.
             */
            public static final com.google.protobuf.Descriptors.Descriptor
            getDescriptor() {
                return PropertySetProto.internal_static_common_protobuf_PropertySetPB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                // Shares the message's accessor table. Both classes are passed so the reflective
                // setters target this Builder.
                return PropertySetProto.internal_static_common_protobuf_PropertySetPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                PropertySetPB.class, Builder.class);
            }

            private Builder() {

            }

            private Builder(
                    BuilderParent parent) {
                // Registers the parent that onChanged notifies whenever this builder's content
                // changes.
                super(parent);

            }
            /**
             * Resets the oneof to "not set". Field builders that already exist are cleared but
             * kept, so a later getter for them reuses the same object, now starting empty. The
             * superclass call clears unknown fields.
             */
            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                if (basicPropertySetBuilder_ != null) {
                    basicPropertySetBuilder_.clear();
                }
                if (basicBoundPropertySetBuilder_ != null) {
                    basicBoundPropertySetBuilder_.clear();
                }
                if (boundExtendedPropertySetBuilder_ != null) {
                    boundExtendedPropertySetBuilder_.clear();
                }
                if (boundPropertySetDiffBuilder_ != null) {
                    boundPropertySetDiffBuilder_.clear();
                }
                propertySetCase_ = 0;
                propertySet_ = null;
                return this;
            }

            @Override
            public com.google.protobuf.Descriptors.Descriptor
            getDescriptorForType() {
                return PropertySetProto.internal_static_common_protobuf_PropertySetPB_descriptor;
            }

            @Override
            public PropertySetPB getDefaultInstanceForType() {
                return PropertySetPB.getDefaultInstance();
            }

            /**
             * Because isInitialized always returns true for this message, the exception branch
             * does not fire here, and build returns the same result as buildPartial.
             */
            @Override
            public PropertySetPB build() {
                PropertySetPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public PropertySetPB buildPartial() {
                // The constructor takes the unknown fields. The oneof is then copied onto the
                // result in a separate step, and onBuilt records that the current state has been
                // handed out.
                PropertySetPB result = new PropertySetPB(this);
                if (bitField0_ != 0) { buildPartial0(result); }
                buildPartialOneofs(result);
                onBuilt();
                return result;
            }

            private void buildPartial0(PropertySetPB result) {
                int from_bitField0_ = bitField0_;
            }

            /**
             * Copies case and slot directly. When the active alternative lives in a field builder,
             * the slot is null and the value is built from that builder instead. For example,
             * after getBasicPropertySetBuilder(), propertySet_ is null and result.propertySet_
             * becomes basicPropertySetBuilder_.build().
             */
            private void buildPartialOneofs(PropertySetPB result) {
                result.propertySetCase_ = propertySetCase_;
                result.propertySet_ = this.propertySet_;
                if (propertySetCase_ == 1 &&
                        basicPropertySetBuilder_ != null) {
                    result.propertySet_ = basicPropertySetBuilder_.build();
                }
                if (propertySetCase_ == 2 &&
                        basicBoundPropertySetBuilder_ != null) {
                    result.propertySet_ = basicBoundPropertySetBuilder_.build();
                }
                if (propertySetCase_ == 3 &&
                        boundExtendedPropertySetBuilder_ != null) {
                    result.propertySet_ = boundExtendedPropertySetBuilder_.build();
                }
                if (propertySetCase_ == 4 &&
                        boundPropertySetDiffBuilder_ != null) {
                    result.propertySet_ = boundPropertySetDiffBuilder_.build();
                }
            }

            /**
             * Each override in this group only forwards to the superclass's reflective
             * implementation and narrows the return type to Builder, so fluent chains keep the
             * concrete type.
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
            /**
             * A typed merge is used when the argument is a PropertySetPB. Any other Message goes
             * through the superclass's descriptor-driven merge.
             */
            @Override
            public Builder mergeFrom(com.google.protobuf.Message other) {
                if (other instanceof PropertySetPB) {
                    return mergeFrom((PropertySetPB)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * The shared default instance contributes nothing, so the method returns at once
             * without marking the builder changed.
             */
            public Builder mergeFrom(PropertySetPB other) {
                if (other == PropertySetPB.getDefaultInstance()) return this;
                // Merges only the other message's active alternative. If that alternative differs
                // from this builder's, the merge method takes its replace branch. For example,
                // with this builder on case 2 and other on case 1, case 1's value is stored and
                // the case becomes 1.
                switch (other.getPropertySetCase()) {
                    case BASICPROPERTYSET: {
                        mergeBasicPropertySet(other.getBasicPropertySet());
                        break;
                    }
                    case BASICBOUNDPROPERTYSET: {
                        mergeBasicBoundPropertySet(other.getBasicBoundPropertySet());
                        break;
                    }
                    case BOUNDEXTENDEDPROPERTYSET: {
                        mergeBoundExtendedPropertySet(other.getBoundExtendedPropertySet());
                        break;
                    }
                    case BOUNDPROPERTYSETDIFF: {
                        mergeBoundPropertySetDiff(other.getBoundPropertySetDiff());
                        break;
                    }
                    case PROPERTYSET_NOT_SET: {
                        break;
                    }
                }
                // Unknown fields from other are appended to this builder's, and onChanged then
                // notifies any parent builder of the merge.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            /**
             * No required fields exist, so the builder always reports initialized.
             */
            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(
                    com.google.protobuf.CodedInputStream input,
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // The registry is rejected before any bytes are read, so nothing is consumed from
                // input when it is null.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // Each tag packs the field number and wire type as number times 8 plus
                        // type. A tag of 0 means the input is exhausted, and case 0 ends the loop.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // 10 is 1 times 8 plus 2, meaning field 1 with the length-delimited
                            // wire type. readMessage merges into the field builder, so a repeated
                            // occurrence of field 1 combines with the earlier one instead of
                            // replacing it.
                            case 10: {
                                input.readMessage(
                                        getBasicPropertySetFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                propertySetCase_ = 1;
                                break;
                            } // case 10
                            // 18 is 2 times 8 plus 2, field 2. Getting the field builder already
                            // switches the case, and the assignment after reading sets it to 2
                            // again.
                            case 18: {
                                input.readMessage(
                                        getBasicBoundPropertySetFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                propertySetCase_ = 2;
                                break;
                            } // case 18
                            // 26 is 3 times 8 plus 2, field 3. When the input carries several
                            // alternatives, the last one read determines the final case.
                            case 26: {
                                input.readMessage(
                                        getBoundExtendedPropertySetFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                propertySetCase_ = 3;
                                break;
                            } // case 26
                            // 34 is 4 times 8 plus 2, field 4. It is read into its field builder
                            // the same way as the other three alternatives.
                            case 34: {
                                input.readMessage(
                                        getBoundPropertySetDiffFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                propertySetCase_ = 4;
                                break;
                            } // case 34
                            // Unrecognized tags are kept as unknown fields. A false return means
                            // an end-group tag was read, which ends this message's portion of the
                            // input.
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                    // If the parse failure wrapped an IOException, that underlying exception is
                    // rethrown in place of the protobuf wrapper.
                    throw e.unwrapIOException();
                } finally {
                    // Runs even when parsing fails, so a parent builder still learns that fields
                    // read before the failure have changed this builder.
                    onChanged();
                } // finally
                return this;
            }
            /**
             * The builder's own oneof pair. When the active alternative's field builder exists,
             * propertySet_ is null and the value lives in that field builder.
             */
            private int propertySetCase_ = 0;
            private Object propertySet_;
            public PropertySetCase
            getPropertySetCase() {
                return PropertySetCase.forNumber(
                        propertySetCase_);
            }

            /**
             * Resets only the case and the slot. Field builders keep whatever they hold, and the
             * has methods report false because they test the case alone.
             */
            public Builder clearPropertySet() {
                propertySetCase_ = 0;
                propertySet_ = null;
                onChanged();
                return this;
            }

            private int bitField0_;

            /**
             * Null until getBasicPropertySetFieldBuilder first runs. After that it owns
             * alternative 1's value, and every accessor below branches on whether it exists.
             */
            private com.google.protobuf.SingleFieldBuilderV3<
                    BasicPropertySetProto.BasicPropertySetPB, BasicPropertySetProto.BasicPropertySetPB.Builder, BasicPropertySetProto.BasicPropertySetPBOrBuilder> basicPropertySetBuilder_;
            /**
             * <code>.common.protobuf.BasicPropertySetPB basicPropertySet = 1;</code>
             * @return Whether the basicPropertySet field is set.
             */
            @Override
            public boolean hasBasicPropertySet() {
                return propertySetCase_ == 1;
            }
            /**
             * <code>.common.protobuf.BasicPropertySetPB basicPropertySet = 1;</code>
             * @return The basicPropertySet.
             */
            @Override
            public BasicPropertySetProto.BasicPropertySetPB getBasicPropertySet() {
                // Reads from whichever storage is in use: the plain slot before a field builder
                // exists, or the field builder afterwards. When another alternative is active, it
                // returns the default instance.
                if (basicPropertySetBuilder_ == null) {
                    if (propertySetCase_ == 1) {
                        return (BasicPropertySetProto.BasicPropertySetPB) propertySet_;
                    }
                    return BasicPropertySetProto.BasicPropertySetPB.getDefaultInstance();
                } else {
                    if (propertySetCase_ == 1) {
                        return basicPropertySetBuilder_.getMessage();
                    }
                    return BasicPropertySetProto.BasicPropertySetPB.getDefaultInstance();
                }
            }
            /**
             * <code>.common.protobuf.BasicPropertySetPB basicPropertySet = 1;</code>
             */
            public Builder setBasicPropertySet(BasicPropertySetProto.BasicPropertySetPB value) {
                // With no field builder, a null value is rejected and stored directly. Otherwise
                // the value goes to the field builder. In both paths the case becomes 1, so any
                // other alternative stops being reported.
                if (basicPropertySetBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    propertySet_ = value;
                    onChanged();
                } else {
                    basicPropertySetBuilder_.setMessage(value);
                }
                propertySetCase_ = 1;
                return this;
            }
            /**
             * <code>.common.protobuf.BasicPropertySetPB basicPropertySet = 1;</code>
             */
            public Builder setBasicPropertySet(
                    BasicPropertySetProto.BasicPropertySetPB.Builder builderForValue) {
                // Takes a snapshot by calling build at call time. Later changes to builderForValue
                // do not reach this builder.
                if (basicPropertySetBuilder_ == null) {
                    propertySet_ = builderForValue.build();
                    onChanged();
                } else {
                    basicPropertySetBuilder_.setMessage(builderForValue.build());
                }
                propertySetCase_ = 1;
                return this;
            }
            /**
             * <code>.common.protobuf.BasicPropertySetPB basicPropertySet = 1;</code>
             */
            public Builder mergeBasicPropertySet(BasicPropertySetProto.BasicPropertySetPB value) {
                // With no field builder, a non-default current value for case 1 is merged into a
                // fresh copy. In any other state, value replaces what was there, since merging
                // into an absent or default value would yield value anyway.
                if (basicPropertySetBuilder_ == null) {
                    if (propertySetCase_ == 1 &&
                            propertySet_ != BasicPropertySetProto.BasicPropertySetPB.getDefaultInstance()) {
                        propertySet_ = BasicPropertySetProto.BasicPropertySetPB.newBuilder((BasicPropertySetProto.BasicPropertySetPB) propertySet_)
                                .mergeFrom(value).buildPartial();
                    } else {
                        propertySet_ = value;
                    }
                    onChanged();
                } else {
                    // With a field builder present, its contents are merged only when case 1 is
                    // already active. Otherwise they are overwritten, so stale content from an
                    // earlier selection is not combined.
                    if (propertySetCase_ == 1) {
                        basicPropertySetBuilder_.mergeFrom(value);
                    } else {
                        basicPropertySetBuilder_.setMessage(value);
                    }
                }
                propertySetCase_ = 1;
                return this;
            }
            /**
             * <code>.common.protobuf.BasicPropertySetPB basicPropertySet = 1;</code>
             */
            public Builder clearBasicPropertySet() {
                // Resets the oneof only when alternative 1 is the active one. When a field builder
                // exists, it is cleared even if another alternative is active, and that other
                // alternative's value is untouched.
                if (basicPropertySetBuilder_ == null) {
                    if (propertySetCase_ == 1) {
                        propertySetCase_ = 0;
                        propertySet_ = null;
                        onChanged();
                    }
                } else {
                    if (propertySetCase_ == 1) {
                        propertySetCase_ = 0;
                        propertySet_ = null;
                    }
                    basicPropertySetBuilder_.clear();
                }
                return this;
            }
            /**
             * <code>.common.protobuf.BasicPropertySetPB basicPropertySet = 1;</code>
             */
            public BasicPropertySetProto.BasicPropertySetPB.Builder getBasicPropertySetBuilder() {
                // Obtaining this builder selects alternative 1 at once. Merely calling it makes
                // hasBasicPropertySet true, even before any field is written.
                return getBasicPropertySetFieldBuilder().getBuilder();
            }
            /**
             * <code>.common.protobuf.BasicPropertySetPB basicPropertySet = 1;</code>
             */
            @Override
            public BasicPropertySetProto.BasicPropertySetPBOrBuilder getBasicPropertySetOrBuilder() {
                // When alternative 1 is active and a field builder exists, this returns the
                // builder's live view, which reflects later edits. Otherwise it returns the stored
                // message or the default instance.
                if ((propertySetCase_ == 1) && (basicPropertySetBuilder_ != null)) {
                    return basicPropertySetBuilder_.getMessageOrBuilder();
                } else {
                    if (propertySetCase_ == 1) {
                        return (BasicPropertySetProto.BasicPropertySetPB) propertySet_;
                    }
                    return BasicPropertySetProto.BasicPropertySetPB.getDefaultInstance();
                }
            }
            /**
             * <code>.common.protobuf.BasicPropertySetPB basicPropertySet = 1;</code>
             */
            private com.google.protobuf.SingleFieldBuilderV3<
                    BasicPropertySetProto.BasicPropertySetPB, BasicPropertySetProto.BasicPropertySetPB.Builder, BasicPropertySetProto.BasicPropertySetPBOrBuilder>
            getBasicPropertySetFieldBuilder() {
                // On first use, seeds a new field builder with the current value, or with the
                // default instance when case 1 is not active. It then nulls the slot so the value
                // has a single owner. Each call selects case 1 and notifies the parent.
                if (basicPropertySetBuilder_ == null) {
                    if (!(propertySetCase_ == 1)) {
                        propertySet_ = BasicPropertySetProto.BasicPropertySetPB.getDefaultInstance();
                    }
                    basicPropertySetBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                            BasicPropertySetProto.BasicPropertySetPB, BasicPropertySetProto.BasicPropertySetPB.Builder, BasicPropertySetProto.BasicPropertySetPBOrBuilder>(
                            (BasicPropertySetProto.BasicPropertySetPB) propertySet_,
                            getParentForChildren(),
                            isClean());
                    propertySet_ = null;
                }
                propertySetCase_ = 1;
                onChanged();
                return basicPropertySetBuilder_;
            }

            /**
             * Null until getBasicBoundPropertySetFieldBuilder first runs. From then on it holds
             * alternative 2's value instead of propertySet_.
             */
            private com.google.protobuf.SingleFieldBuilderV3<
                    BasicBoundPropertySetProto.BasicBoundPropertySetPB, BasicBoundPropertySetProto.BasicBoundPropertySetPB.Builder, BasicBoundPropertySetProto.BasicBoundPropertySetPBOrBuilder> basicBoundPropertySetBuilder_;
            /**
             * <code>.common.protobuf.BasicBoundPropertySetPB basicBoundPropertySet = 2;</code>
             * @return Whether the basicBoundPropertySet field is set.
             */
            @Override
            public boolean hasBasicBoundPropertySet() {
                return propertySetCase_ == 2;
            }
            /**
             * <code>.common.protobuf.BasicBoundPropertySetPB basicBoundPropertySet = 2;</code>
             * @return The basicBoundPropertySet.
             */
            @Override
            public BasicBoundPropertySetProto.BasicBoundPropertySetPB getBasicBoundPropertySet() {
                // Reads from the slot or from the field builder, depending on which exists. The
                // case number must be 2 in either path, otherwise the default instance is
                // returned.
                if (basicBoundPropertySetBuilder_ == null) {
                    if (propertySetCase_ == 2) {
                        return (BasicBoundPropertySetProto.BasicBoundPropertySetPB) propertySet_;
                    }
                    return BasicBoundPropertySetProto.BasicBoundPropertySetPB.getDefaultInstance();
                } else {
                    if (propertySetCase_ == 2) {
                        return basicBoundPropertySetBuilder_.getMessage();
                    }
                    return BasicBoundPropertySetProto.BasicBoundPropertySetPB.getDefaultInstance();
                }
            }
            /**
             * <code>.common.protobuf.BasicBoundPropertySetPB basicBoundPropertySet = 2;</code>
             */
            public Builder setBasicBoundPropertySet(BasicBoundPropertySetProto.BasicBoundPropertySetPB value) {
                // Rejects null only on the direct-storage path. Both paths end by selecting case
                // 2, which displaces any alternative chosen before.
                if (basicBoundPropertySetBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    propertySet_ = value;
                    onChanged();
                } else {
                    basicBoundPropertySetBuilder_.setMessage(value);
                }
                propertySetCase_ = 2;
                return this;
            }
            /**
             * <code>.common.protobuf.BasicBoundPropertySetPB basicBoundPropertySet = 2;</code>
             */
            public Builder setBasicBoundPropertySet(
                    BasicBoundPropertySetProto.BasicBoundPropertySetPB.Builder builderForValue) {
                // Builds builderForValue immediately and stores the resulting immutable message,
                // so the caller can keep editing its own builder without effect here.
                if (basicBoundPropertySetBuilder_ == null) {
                    propertySet_ = builderForValue.build();
                    onChanged();
                } else {
                    basicBoundPropertySetBuilder_.setMessage(builderForValue.build());
                }
                propertySetCase_ = 2;
                return this;
            }
            /**
             * <code>.common.protobuf.BasicBoundPropertySetPB basicBoundPropertySet = 2;</code>
             */
            public Builder mergeBasicBoundPropertySet(BasicBoundPropertySetProto.BasicBoundPropertySetPB value) {
                // Merges into a copy only when case 2 is active with a non-default value.
                // Otherwise value is stored as it is, replacing any other alternative's slot
                // content.
                if (basicBoundPropertySetBuilder_ == null) {
                    if (propertySetCase_ == 2 &&
                            propertySet_ != BasicBoundPropertySetProto.BasicBoundPropertySetPB.getDefaultInstance()) {
                        propertySet_ = BasicBoundPropertySetProto.BasicBoundPropertySetPB.newBuilder((BasicBoundPropertySetProto.BasicBoundPropertySetPB) propertySet_)
                                .mergeFrom(value).buildPartial();
                    } else {
                        propertySet_ = value;
                    }
                    onChanged();
                } else {
                    // In field-builder mode, merges when case 2 is active and overwrites
                    // otherwise, then selects case 2.
                    if (propertySetCase_ == 2) {
                        basicBoundPropertySetBuilder_.mergeFrom(value);
                    } else {
                        basicBoundPropertySetBuilder_.setMessage(value);
                    }
                }
                propertySetCase_ = 2;
                return this;
            }
            /**
             * <code>.common.protobuf.BasicBoundPropertySetPB basicBoundPropertySet = 2;</code>
             */
            public Builder clearBasicBoundPropertySet() {
                // Clears the oneof only when it currently points at alternative 2. In
                // field-builder mode, the field builder is emptied regardless of the case.
                if (basicBoundPropertySetBuilder_ == null) {
                    if (propertySetCase_ == 2) {
                        propertySetCase_ = 0;
                        propertySet_ = null;
                        onChanged();
                    }
                } else {
                    if (propertySetCase_ == 2) {
                        propertySetCase_ = 0;
                        propertySet_ = null;
                    }
                    basicBoundPropertySetBuilder_.clear();
                }
                return this;
            }
            /**
             * <code>.common.protobuf.BasicBoundPropertySetPB basicBoundPropertySet = 2;</code>
             */
            public BasicBoundPropertySetProto.BasicBoundPropertySetPB.Builder getBasicBoundPropertySetBuilder() {
                // Creates or reuses the field builder and selects case 2. The returned builder
                // writes straight into this builder's state.
                return getBasicBoundPropertySetFieldBuilder().getBuilder();
            }
            /**
             * <code>.common.protobuf.BasicBoundPropertySetPB basicBoundPropertySet = 2;</code>
             */
            @Override
            public BasicBoundPropertySetProto.BasicBoundPropertySetPBOrBuilder getBasicBoundPropertySetOrBuilder() {
                // Returns a live view only when case 2 is active and a field builder exists.
                // Otherwise it returns the stored message or the default instance.
                if ((propertySetCase_ == 2) && (basicBoundPropertySetBuilder_ != null)) {
                    return basicBoundPropertySetBuilder_.getMessageOrBuilder();
                } else {
                    if (propertySetCase_ == 2) {
                        return (BasicBoundPropertySetProto.BasicBoundPropertySetPB) propertySet_;
                    }
                    return BasicBoundPropertySetProto.BasicBoundPropertySetPB.getDefaultInstance();
                }
            }
            /**
             * <code>.common.protobuf.BasicBoundPropertySetPB basicBoundPropertySet = 2;</code>
             */
            private com.google.protobuf.SingleFieldBuilderV3<
                    BasicBoundPropertySetProto.BasicBoundPropertySetPB, BasicBoundPropertySetProto.BasicBoundPropertySetPB.Builder, BasicBoundPropertySetProto.BasicBoundPropertySetPBOrBuilder>
            getBasicBoundPropertySetFieldBuilder() {
                // Seeds the new field builder from the slot, or from the default instance when
                // another case is active, then clears the slot. Case 2 is selected and the parent
                // notified on every call, not just the first.
                if (basicBoundPropertySetBuilder_ == null) {
                    if (!(propertySetCase_ == 2)) {
                        propertySet_ = BasicBoundPropertySetProto.BasicBoundPropertySetPB.getDefaultInstance();
                    }
                    basicBoundPropertySetBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                            BasicBoundPropertySetProto.BasicBoundPropertySetPB, BasicBoundPropertySetProto.BasicBoundPropertySetPB.Builder, BasicBoundPropertySetProto.BasicBoundPropertySetPBOrBuilder>(
                            (BasicBoundPropertySetProto.BasicBoundPropertySetPB) propertySet_,
                            getParentForChildren(),
                            isClean());
                    propertySet_ = null;
                }
                propertySetCase_ = 2;
                onChanged();
                return basicBoundPropertySetBuilder_;
            }

            /**
             * Null until getBoundExtendedPropertySetFieldBuilder first runs. Afterwards,
             * alternative 3's value is read and written through it.
             */
            private com.google.protobuf.SingleFieldBuilderV3<
                    BoundExtendedPropertySetProto.BoundExtendedPropertySetPB, BoundExtendedPropertySetProto.BoundExtendedPropertySetPB.Builder, BoundExtendedPropertySetProto.BoundExtendedPropertySetPBOrBuilder> boundExtendedPropertySetBuilder_;
            /**
             * <code>.common.protobuf.BoundExtendedPropertySetPB boundExtendedPropertySet = 3;</code>
             * @return Whether the boundExtendedPropertySet field is set.
             */
            @Override
            public boolean hasBoundExtendedPropertySet() {
                return propertySetCase_ == 3;
            }
            /**
             * <code>.common.protobuf.BoundExtendedPropertySetPB boundExtendedPropertySet = 3;</code>
             * @return The boundExtendedPropertySet.
             */
            @Override
            public BoundExtendedPropertySetProto.BoundExtendedPropertySetPB getBoundExtendedPropertySet() {
                // When the field builder exists, getMessage builds from it. Otherwise the slot is
                // cast, and only when the case is 3.
                if (boundExtendedPropertySetBuilder_ == null) {
                    if (propertySetCase_ == 3) {
                        return (BoundExtendedPropertySetProto.BoundExtendedPropertySetPB) propertySet_;
                    }
                    return BoundExtendedPropertySetProto.BoundExtendedPropertySetPB.getDefaultInstance();
                } else {
                    if (propertySetCase_ == 3) {
                        return boundExtendedPropertySetBuilder_.getMessage();
                    }
                    return BoundExtendedPropertySetProto.BoundExtendedPropertySetPB.getDefaultInstance();
                }
            }
            /**
             * <code>.common.protobuf.BoundExtendedPropertySetPB boundExtendedPropertySet = 3;</code>
             */
            public Builder setBoundExtendedPropertySet(BoundExtendedPropertySetProto.BoundExtendedPropertySetPB value) {
                // Null is checked only before a field builder exists. Either way the call ends
                // with case 3 selected.
                if (boundExtendedPropertySetBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    propertySet_ = value;
                    onChanged();
                } else {
                    boundExtendedPropertySetBuilder_.setMessage(value);
                }
                propertySetCase_ = 3;
                return this;
            }
            /**
             * <code>.common.protobuf.BoundExtendedPropertySetPB boundExtendedPropertySet = 3;</code>
             */
            public Builder setBoundExtendedPropertySet(
                    BoundExtendedPropertySetProto.BoundExtendedPropertySetPB.Builder builderForValue) {
                // Converts builderForValue into an immutable message at once. Storage then follows
                // the same two paths as the other setter.
                if (boundExtendedPropertySetBuilder_ == null) {
                    propertySet_ = builderForValue.build();
                    onChanged();
                } else {
                    boundExtendedPropertySetBuilder_.setMessage(builderForValue.build());
                }
                propertySetCase_ = 3;
                return this;
            }
            /**
             * <code>.common.protobuf.BoundExtendedPropertySetPB boundExtendedPropertySet = 3;</code>
             */
            public Builder mergeBoundExtendedPropertySet(BoundExtendedPropertySetProto.BoundExtendedPropertySetPB value) {
                // A merge produces a new object through
                // newBuilder(...).mergeFrom(value).buildPartial() only when case 3 already holds a
                // non-default value. In every other direct-mode state, value simply replaces the
                // slot.
                if (boundExtendedPropertySetBuilder_ == null) {
                    if (propertySetCase_ == 3 &&
                            propertySet_ != BoundExtendedPropertySetProto.BoundExtendedPropertySetPB.getDefaultInstance()) {
                        propertySet_ = BoundExtendedPropertySetProto.BoundExtendedPropertySetPB.newBuilder((BoundExtendedPropertySetProto.BoundExtendedPropertySetPB) propertySet_)
                                .mergeFrom(value).buildPartial();
                    } else {
                        propertySet_ = value;
                    }
                    onChanged();
                } else {
                    // With a field builder, content is merged if case 3 is active, otherwise
                    // replaced, so values from an older selection are not carried forward.
                    if (propertySetCase_ == 3) {
                        boundExtendedPropertySetBuilder_.mergeFrom(value);
                    } else {
                        boundExtendedPropertySetBuilder_.setMessage(value);
                    }
                }
                propertySetCase_ = 3;
                return this;
            }
            /**
             * <code>.common.protobuf.BoundExtendedPropertySetPB boundExtendedPropertySet = 3;</code>
             */
            public Builder clearBoundExtendedPropertySet() {
                // Only an active alternative 3 is reset to "not set". An existing field builder is
                // cleared regardless of which case is active.
                if (boundExtendedPropertySetBuilder_ == null) {
                    if (propertySetCase_ == 3) {
                        propertySetCase_ = 0;
                        propertySet_ = null;
                        onChanged();
                    }
                } else {
                    if (propertySetCase_ == 3) {
                        propertySetCase_ = 0;
                        propertySet_ = null;
                    }
                    boundExtendedPropertySetBuilder_.clear();
                }
                return this;
            }
            /**
             * <code>.common.protobuf.BoundExtendedPropertySetPB boundExtendedPropertySet = 3;</code>
             */
            public BoundExtendedPropertySetProto.BoundExtendedPropertySetPB.Builder getBoundExtendedPropertySetBuilder() {
                // Selects case 3 as a side effect. Edits made through the returned builder are
                // seen by later calls to build.
                return getBoundExtendedPropertySetFieldBuilder().getBuilder();
            }
            /**
             * <code>.common.protobuf.BoundExtendedPropertySetPB boundExtendedPropertySet = 3;</code>
             */
            @Override
            public BoundExtendedPropertySetProto.BoundExtendedPropertySetPBOrBuilder getBoundExtendedPropertySetOrBuilder() {
                // Returns the live field builder view when it can; otherwise it falls back to the
                // stored message or the default instance.
                if ((propertySetCase_ == 3) && (boundExtendedPropertySetBuilder_ != null)) {
                    return boundExtendedPropertySetBuilder_.getMessageOrBuilder();
                } else {
                    if (propertySetCase_ == 3) {
                        return (BoundExtendedPropertySetProto.BoundExtendedPropertySetPB) propertySet_;
                    }
                    return BoundExtendedPropertySetProto.BoundExtendedPropertySetPB.getDefaultInstance();
                }
            }
            /**
             * <code>.common.protobuf.BoundExtendedPropertySetPB boundExtendedPropertySet = 3;</code>
             */
            private com.google.protobuf.SingleFieldBuilderV3<
                    BoundExtendedPropertySetProto.BoundExtendedPropertySetPB, BoundExtendedPropertySetProto.BoundExtendedPropertySetPB.Builder, BoundExtendedPropertySetProto.BoundExtendedPropertySetPBOrBuilder>
            getBoundExtendedPropertySetFieldBuilder() {
                // Hands the current or default value to a new field builder, attached to this
                // builder's parent link and clean state, then nulls the slot. Case 3 is selected
                // and the parent notified on every call.
                if (boundExtendedPropertySetBuilder_ == null) {
                    if (!(propertySetCase_ == 3)) {
                        propertySet_ = BoundExtendedPropertySetProto.BoundExtendedPropertySetPB.getDefaultInstance();
                    }
                    boundExtendedPropertySetBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                            BoundExtendedPropertySetProto.BoundExtendedPropertySetPB, BoundExtendedPropertySetProto.BoundExtendedPropertySetPB.Builder, BoundExtendedPropertySetProto.BoundExtendedPropertySetPBOrBuilder>(
                            (BoundExtendedPropertySetProto.BoundExtendedPropertySetPB) propertySet_,
                            getParentForChildren(),
                            isClean());
                    propertySet_ = null;
                }
                propertySetCase_ = 3;
                onChanged();
                return boundExtendedPropertySetBuilder_;
            }

            /**
             * Null until getBoundPropertySetDiffFieldBuilder first runs. It then takes ownership
             * of alternative 4's value.
             */
            private com.google.protobuf.SingleFieldBuilderV3<
                    BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB, BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB.Builder, BoundPropertySetDiffProto.BoundPropertySetDiffProtoPBOrBuilder> boundPropertySetDiffBuilder_;
            /**
             * <code>.common.protobuf.BoundPropertySetDiffProtoPB boundPropertySetDiff = 4;</code>
             * @return Whether the boundPropertySetDiff field is set.
             */
            @Override
            public boolean hasBoundPropertySetDiff() {
                return propertySetCase_ == 4;
            }
            /**
             * <code>.common.protobuf.BoundPropertySetDiffProtoPB boundPropertySetDiff = 4;</code>
             * @return The boundPropertySetDiff.
             */
            @Override
            public BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB getBoundPropertySetDiff() {
                // Returns alternative 4's value from whichever storage holds it while the case is
                // 4, and the default instance otherwise.
                if (boundPropertySetDiffBuilder_ == null) {
                    if (propertySetCase_ == 4) {
                        return (BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB) propertySet_;
                    }
                    return BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB.getDefaultInstance();
                } else {
                    if (propertySetCase_ == 4) {
                        return boundPropertySetDiffBuilder_.getMessage();
                    }
                    return BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB.getDefaultInstance();
                }
            }
            /**
             * <code>.common.protobuf.BoundPropertySetDiffProtoPB boundPropertySetDiff = 4;</code>
             */
            public Builder setBoundPropertySetDiff(BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB value) {
                // Direct storage rejects null. In both paths case 4 becomes active, which drops
                // the earlier alternative from has and get results.
                if (boundPropertySetDiffBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    propertySet_ = value;
                    onChanged();
                } else {
                    boundPropertySetDiffBuilder_.setMessage(value);
                }
                propertySetCase_ = 4;
                return this;
            }
            /**
             * <code>.common.protobuf.BoundPropertySetDiffProtoPB boundPropertySetDiff = 4;</code>
             */
            public Builder setBoundPropertySetDiff(
                    BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB.Builder builderForValue) {
                // Builds builderForValue at call time, so the stored value is fixed from then on,
                // whatever later happens to that builder.
                if (boundPropertySetDiffBuilder_ == null) {
                    propertySet_ = builderForValue.build();
                    onChanged();
                } else {
                    boundPropertySetDiffBuilder_.setMessage(builderForValue.build());
                }
                propertySetCase_ = 4;
                return this;
            }
            /**
             * <code>.common.protobuf.BoundPropertySetDiffProtoPB boundPropertySetDiff = 4;</code>
             */
            public Builder mergeBoundPropertySetDiff(BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB value) {
                // Copy-and-merge happens only when case 4 holds a non-default value. Otherwise
                // value is stored directly, and case 4 is selected at the end.
                if (boundPropertySetDiffBuilder_ == null) {
                    if (propertySetCase_ == 4 &&
                            propertySet_ != BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB.getDefaultInstance()) {
                        propertySet_ = BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB.newBuilder((BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB) propertySet_)
                                .mergeFrom(value).buildPartial();
                    } else {
                        propertySet_ = value;
                    }
                    onChanged();
                } else {
                    // Field-builder mode merges into the current content only when case 4 is
                    // active, and replaces it otherwise.
                    if (propertySetCase_ == 4) {
                        boundPropertySetDiffBuilder_.mergeFrom(value);
                    } else {
                        boundPropertySetDiffBuilder_.setMessage(value);
                    }
                }
                propertySetCase_ = 4;
                return this;
            }
            /**
             * <code>.common.protobuf.BoundPropertySetDiffProtoPB boundPropertySetDiff = 4;</code>
             */
            public Builder clearBoundPropertySetDiff() {
                // The oneof returns to "not set" only if alternative 4 was active. An existing
                // field builder is emptied in either case.
                if (boundPropertySetDiffBuilder_ == null) {
                    if (propertySetCase_ == 4) {
                        propertySetCase_ = 0;
                        propertySet_ = null;
                        onChanged();
                    }
                } else {
                    if (propertySetCase_ == 4) {
                        propertySetCase_ = 0;
                        propertySet_ = null;
                    }
                    boundPropertySetDiffBuilder_.clear();
                }
                return this;
            }
            /**
             * <code>.common.protobuf.BoundPropertySetDiffProtoPB boundPropertySetDiff = 4;</code>
             */
            public BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB.Builder getBoundPropertySetDiffBuilder() {
                // Selecting through this getter makes alternative 4 active, even if the returned
                // builder is never modified.
                return getBoundPropertySetDiffFieldBuilder().getBuilder();
            }
            /**
             * <code>.common.protobuf.BoundPropertySetDiffProtoPB boundPropertySetDiff = 4;</code>
             */
            @Override
            public BoundPropertySetDiffProto.BoundPropertySetDiffProtoPBOrBuilder getBoundPropertySetDiffOrBuilder() {
                // Live view when case 4 is active and a field builder exists. Otherwise the stored
                // message or the default instance.
                if ((propertySetCase_ == 4) && (boundPropertySetDiffBuilder_ != null)) {
                    return boundPropertySetDiffBuilder_.getMessageOrBuilder();
                } else {
                    if (propertySetCase_ == 4) {
                        return (BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB) propertySet_;
                    }
                    return BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB.getDefaultInstance();
                }
            }
            /**
             * <code>.common.protobuf.BoundPropertySetDiffProtoPB boundPropertySetDiff = 4;</code>
             */
            private com.google.protobuf.SingleFieldBuilderV3<
                    BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB, BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB.Builder, BoundPropertySetDiffProto.BoundPropertySetDiffProtoPBOrBuilder>
            getBoundPropertySetDiffFieldBuilder() {
                // Moves the current value, or a default when another case is active, into a new
                // field builder and clears the slot so only one owner remains. Case 4 is selected
                // and the parent notified.
                if (boundPropertySetDiffBuilder_ == null) {
                    if (!(propertySetCase_ == 4)) {
                        propertySet_ = BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB.getDefaultInstance();
                    }
                    boundPropertySetDiffBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                            BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB, BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB.Builder, BoundPropertySetDiffProto.BoundPropertySetDiffProtoPBOrBuilder>(
                            (BoundPropertySetDiffProto.BoundPropertySetDiffProtoPB) propertySet_,
                            getParentForChildren(),
                            isClean());
                    propertySet_ = null;
                }
                propertySetCase_ = 4;
                onChanged();
                return boundPropertySetDiffBuilder_;
            }
            @Override
            public final Builder setUnknownFields(
                    final com.google.protobuf.UnknownFieldSet unknownFields) {
                // Declared final so subclasses cannot change how unknown fields are replaced. It
                // forwards to the superclass.
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final com.google.protobuf.UnknownFieldSet unknownFields) {
                // Forwards to the superclass, which appends the given unknown fields to the ones
                // already held. The typed mergeFrom uses it.
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:common.protobuf.PropertySetPB)
        }

        // @@protoc_insertion_point(class_scope:common.protobuf.PropertySetPB)
        private static final PropertySetPB DEFAULT_INSTANCE;
        static {
            // The shared empty instance, with case 0 and a null slot. mergeFrom and toBuilder
            // compare against it by identity, so it must stay the only default object.
            DEFAULT_INSTANCE = new PropertySetPB();
        }

        /**
         * Returns the shared empty message. Getters elsewhere fall back to the defaults of the
         * field types, not to this instance.
         */
        public static PropertySetPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final com.google.protobuf.Parser<PropertySetPB>
                PARSER = new com.google.protobuf.AbstractParser<PropertySetPB>() {
            @Override
            public PropertySetPB parsePartialFrom(
                    com.google.protobuf.CodedInputStream input,
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                    throws com.google.protobuf.InvalidProtocolBufferException {
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                    // Attaches what was parsed before the failure, so a caller catching the
                    // exception can inspect the partial message.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (com.google.protobuf.UninitializedMessageException e) {
                    // Converts a missing-required-fields failure into the protobuf parse exception
                    // type, keeping the partial message.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    // Any other I/O failure is wrapped the same way, so callers of
                    // parsePartialFrom see a single exception type.
                    throw new com.google.protobuf.InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                return builder.buildPartial();
            }
        };

        /**
         * Exposes the shared stateless parser, for example for frameworks that parse by type.
         */
        public static com.google.protobuf.Parser<PropertySetPB> parser() {
            return PARSER;
        }

        @Override
        public com.google.protobuf.Parser<PropertySetPB> getParserForType() {
            // Instance-level access to the same parser, as required by the Message contract.
            return PARSER;
        }

        @Override
        public PropertySetPB getDefaultInstanceForType() {
            // Lets code holding any instance reach the shared empty message.
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Assigned exactly once, in the static initializer below. The message descriptor and the
     * accessor table are read by both the message and its Builder.
     */
    private static final com.google.protobuf.Descriptors.Descriptor
            internal_static_common_protobuf_PropertySetPB_descriptor;
    private static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_common_protobuf_PropertySetPB_fieldAccessorTable;

    /**
     * Returns the file descriptor built in the static block. Other files' initializers may call it
     * to resolve their own dependencies.
     */
    public static com.google.protobuf.Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }
    private static  com.google.protobuf.Descriptors.FileDescriptor
            descriptor;
    static {
        // Serialized descriptor data for this file, parsed by internalBuildGeneratedFileFrom. Its
        // field numbers, types and oneof layout must agree with the tags and casts used throughout
        // the message code.
        String[] descriptorData = {
                "\n\"common/protobuf/property_set.proto\022\017co" +
                        "mmon.protobuf\032(common/protobuf/basic_prop" +
                        "erty_set.proto\032.common/protobuf/basic_bou" +
                        "nd_property_set.proto\0321common/protobuf/bou" +
                        "nd_extended_property_set.proto\032-common/pr" +
                        "otobuf/bound_property_set_diff.proto\"\311\002\n" +
                        "\rPropertySetPB\022?\n\020basicPropertySet\030\001 \001(\013" +
                        "2#.common.protobuf.BasicPropertySetPBH\000\022" +
                        "I\n\025basicBoundPropertySet\030\002 \001(\0132(.common." +
                        "protobuf.BasicBoundPropertySetPBH\000\022O\n\030bo" +
                        "undExtendedPropertySet\030\003 \001(\0132+.common.pr" +
                        "otobuf.BoundExtendedPropertySetPBH\000\022L\n\024b" +
                        "oundPropertySetDiff\030\004 \001(\0132,.common.proto" +
                        "buf.BoundPropertySetDiffProtoPBH\000B\r\n\013pro" +
                        "pertySetB?\n+com.garvozo.ignit" +
                        "ion.common.protocolbuffersB\020PropertySetP" +
                        "rotob\006proto3"
        };
        // The dependency descriptors must be passed so that references to the four nested message
        // types resolve. Calling each getDescriptor also forces that class's own static
        // initializer to run first.
        descriptor = com.google.protobuf.Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new com.google.protobuf.Descriptors.FileDescriptor[] {
                                BasicPropertySetProto.getDescriptor(),
                                BasicBoundPropertySetProto.getDescriptor(),
                                BoundExtendedPropertySetProto.getDescriptor(),
                                BoundPropertySetDiffProto.getDescriptor(),
                        });
        // Index 0 selects the first message type declared in this file, the one PropertySetPB
        // represents.
        internal_static_common_protobuf_PropertySetPB_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // Four field names followed by the oneof name. The runtime derives reflective accessor
        // method names such as getBasicPropertySet from them, so renaming those methods breaks
        // reflective access.
        internal_static_common_protobuf_PropertySetPB_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_common_protobuf_PropertySetPB_descriptor,
                new String[] { "BasicPropertySet", "BasicBoundPropertySet", "BoundExtendedPropertySet", "BoundPropertySetDiff", "PropertySet", });
        // Calls each dependency's getDescriptor once more, making sure their static initialization
        // has completed before this class is used.
        BasicPropertySetProto.getDescriptor();
        BasicBoundPropertySetProto.getDescriptor();
        BoundExtendedPropertySetProto.getDescriptor();
        BoundPropertySetDiffProto.getDescriptor();
    }

    // @@protoc_insertion_point(outer_class_scope)
}
