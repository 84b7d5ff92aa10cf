/*
 * Holds the protocol buffers message AlarmEventInstancePB, which carries at most one of two
 * alternative payloads, a BasicAlarmEventPB or another AlarmEventInstancePB, plus an optional
 * PropertySetPB called locals. Callers read through the shared OrBuilder interface, build values
 * with the nested Builder, and turn bytes into messages through PARSER, which drives
 * Builder.mergeFrom over a CodedInputStream and finishes with buildPartial. buildPartial copies
 * the builder's presence bits and active-payload state into a new immutable message, which caches
 * its serialized size and hash code once computed. The static initializer at the end must run
 * before descriptors or reflection work: it links the serialized file descriptor against the
 * BasicAlarmEventProto and PropertySetProto descriptors and builds the accessor table that
 * reflective field access uses.
 */
package com.garvozo.ignition.common.protocolbuffers;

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

/**
 * Holder class for the message type and its descriptor state; the private constructor below keeps
 * it from being instantiated.
 */
public final class AlarmEventInstanceProto {
    private AlarmEventInstanceProto() {
    }

    /**
     * Does nothing because no extensions are declared for this message; it exists so callers can
     * register extensions uniformly across message holder classes.
     */
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        // ExtensionRegistry is a subclass of ExtensionRegistryLite, so the cast only selects the
        // Lite overload above, which is empty.
        registerAllExtensions(
                (ExtensionRegistryLite) registry);
    }

    /**
     * Read-only view implemented by both the immutable message and its Builder, so code that only
     * reads fields can accept either without building first.
     */
    public interface AlarmEventInstancePBOrBuilder extends
            // @@protoc_insertion_point(interface_extends:common.protobuf.AlarmEventInstancePB)
            MessageOrBuilder {

        boolean hasBasicAlarmEvent();
        BasicAlarmEventProto.BasicAlarmEventPB getBasicAlarmEvent();
        BasicAlarmEventProto.BasicAlarmEventPBOrBuilder getBasicAlarmEventOrBuilder();

        boolean hasAlarmEventInstance();
        AlarmEventInstanceProto.AlarmEventInstancePB getAlarmEventInstance();
        AlarmEventInstanceProto.AlarmEventInstancePBOrBuilder getAlarmEventInstanceOrBuilder();

        boolean hasLocals();
        PropertySetProto.PropertySetPB getLocals();
        PropertySetProto.PropertySetPBOrBuilder getLocalsOrBuilder();

        /**
         * Reports which member of the internalEvent choice is present, or INTERNALEVENT_NOT_SET
         * when neither is.
         */
        AlarmEventInstanceProto.AlarmEventInstancePB.InternalEventCase getInternalEventCase();
    }

    /**
     * Immutable message value; all its fields are filled once by Builder.buildPartial or left
     * unset in the default instance, and are not changed afterwards, which is what makes the size
     * and hash caches below sound.
     */
    public static final class AlarmEventInstancePB extends
            GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:common.protobuf.AlarmEventInstancePB)
            AlarmEventInstancePBOrBuilder {

        private static final long serialVersionUID = 0L;
        /**
         * Presence bits for non-choice fields in the message: bit 0x1 marks locals as present. The
         * Builder tracks the same field with bit 0x4, and buildPartial0 translates one to the
         * other.
         */
        private int bitField0_;
        private AlarmEventInstancePB(GeneratedMessageV3.Builder<?> builder) {
            // The superclass constructor takes what it needs from the builder; the field values
            // themselves are copied in afterwards by buildPartial0 and buildPartialOneofs.
            super(builder);
        }

        /**
         * Leaves every field unset: the active-payload case stays 0, the payload and locals stay
         * null, so all getters fall back to default instances.
         */
        private AlarmEventInstancePB() {
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(UnusedPrivateParameter unused) {
            // Used by the protobuf runtime to create blank instances of this type without going
            // through a builder.
            return new AlarmEventInstancePB();
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return AlarmEventInstanceProto.internal_static_common_protobuf_AlarmEventInstancePB_descriptor;
        }

        @Override
        protected FieldAccessorTable internalGetFieldAccessorTable() {
            // Binds the shared accessor table to this class and its Builder on first use, so
            // reflective getField or setField calls can find the typed accessor methods.
            return AlarmEventInstanceProto.internal_static_common_protobuf_AlarmEventInstancePB_fieldAccessorTable.ensureFieldAccessorsInitialized(AlarmEventInstancePB.class, AlarmEventInstanceProto.AlarmEventInstancePB.Builder.class);
        }

        /**
         * Field number of the active payload member: 1 for basicAlarmEvent, 2 for
         * alarmEventInstance, 0 when neither is set. internalEvent_ holds the matching value, and
         * its runtime type depends on this number.
         */
        private int internalEventCase_ = 0;
        private Object internalEvent_;
        /**
         * Maps the stored payload number to a named case; each constant carries the field number
         * of its member, and 0 stands for no member.
         */
        public enum InternalEventCase
                implements Internal.EnumLite, AbstractMessageLite.InternalOneOfEnum {
            BASICALARMEVENT(1),
            ALARMEVENTINSTANCE(2),
            INTERNALEVENT_NOT_SET(0);

            private final int value;

            private InternalEventCase(int value) {
                this.value = value;
            }

            /**
             * @param value The number of the enum to look for.
             * @return The enum associated with the given number.
             * @deprecated Use {@link #forNumber(int)} instead.
             */
            @Deprecated
            public static InternalEventCase valueOf(int value) {
                // Kept only as an alias that forwards to forNumber.
                return forNumber(value);
            }

            /**
             * @param value The number of the enum to look for.
             * @return The enum associated with the given number, or null if no appropriate enum is found.
             */
            public static InternalEventCase forNumber(int value) {
                // Example: forNumber(2) returns ALARMEVENTINSTANCE, forNumber(0) returns
                // INTERNALEVENT_NOT_SET, and an unknown number such as 7 returns null rather than
                // throwing.
                switch (value) {
                    case 1: return BASICALARMEVENT;
                    case 2: return ALARMEVENTINSTANCE;
                    case 0: return INTERNALEVENT_NOT_SET;
                    default: return null;
                }
            }

            public int getNumber() {
                return this.value;
            }
        };

        @Override
        public InternalEventCase getInternalEventCase() {
            // The builder code only ever stores 0, 1 or 2 into the case field, and
            // buildPartialOneofs copies it unchanged, so the lookup here resolves to one of the
            // three constants.
            return InternalEventCase.forNumber(
                    internalEventCase_);
        }

        public static final int BASICALARMEVENT_FIELD_NUMBER = 1;
        /**
         * <code>.common.protobuf.BasicAlarmEventPB basicAlarmEvent = 1;</code>
         * @return Whether the basicAlarmEvent field is set.
         */
        @Override
        public boolean hasBasicAlarmEvent() {
            // Presence of a choice member is decided by the case number alone, not by whether the
            // stored value is empty.
            return internalEventCase_ == 1;
        }

        /**
         * <code>.common.protobuf.BasicAlarmEventPB basicAlarmEvent = 1;</code>
         * @return The basicAlarmEvent.
         */
        @Override
        public BasicAlarmEventProto.BasicAlarmEventPB getBasicAlarmEvent() {
            if (internalEventCase_ == 1) {
                // The cast holds because case 1 is only stored together with a BasicAlarmEventPB
                // value; when another member is active the default instance is returned instead of
                // a foreign value.
                return (BasicAlarmEventProto.BasicAlarmEventPB) internalEvent_;
            }
            return BasicAlarmEventProto.BasicAlarmEventPB.getDefaultInstance();
        }

        /**
         * <code>.common.protobuf.BasicAlarmEventPB basicAlarmEvent = 1;</code>
         */
        @Override
        public BasicAlarmEventProto.BasicAlarmEventPBOrBuilder getBasicAlarmEventOrBuilder() {
            if (internalEventCase_ == 1) {
                return (BasicAlarmEventProto.BasicAlarmEventPB) internalEvent_;
            }
            // Same result as getBasicAlarmEvent, typed as the read-only view.
            return BasicAlarmEventProto.BasicAlarmEventPB.getDefaultInstance();
        }

        /**
         * Field 2 has the same type as this message, so an instance can wrap another instance to
         * any depth; while parsing, CodedInputStream's recursion limit bounds how deep the nesting
         * may go.
         */
        public static final int ALARMEVENTINSTANCE_FIELD_NUMBER = 2;
        /**
         * <code>.common.protobuf.AlarmEventInstancePB alarmEventInstance = 2;</code>
         * @return Whether the alarmEventInstance field is set.
         */
        @Override
        public boolean hasAlarmEventInstance() {
            return internalEventCase_ == 2;
        }

        /**
         * <code>.common.protobuf.AlarmEventInstancePB alarmEventInstance = 2;</code>
         * @return The alarmEventInstance.
         */
        @Override
        public AlarmEventInstanceProto.AlarmEventInstancePB getAlarmEventInstance() {
            if (internalEventCase_ == 2) {
                // Returns the nested instance only when member 2 is active; otherwise the default
                // instance of this same type.
                return (AlarmEventInstanceProto.AlarmEventInstancePB) internalEvent_;
            }
            return AlarmEventInstanceProto.AlarmEventInstancePB.getDefaultInstance();
        }

        /**
         * <code>.common.protobuf.AlarmEventInstancePB alarmEventInstance = 2;</code>
         */
        @Override
        public AlarmEventInstanceProto.AlarmEventInstancePBOrBuilder getAlarmEventInstanceOrBuilder() {
            if (internalEventCase_ == 2) {
                return (AlarmEventInstanceProto.AlarmEventInstancePB) internalEvent_;
            }
            return AlarmEventInstanceProto.AlarmEventInstancePB.getDefaultInstance();
        }

        public static final int LOCALS_FIELD_NUMBER = 3;
        /**
         * Null when locals was never set; presence is read from bitField0_ rather than from this
         * reference.
         */
        private PropertySetProto.PropertySetPB locals_;
        /**
         * <code>.common.protobuf.PropertySetPB locals = 3;</code>
         * @return Whether the locals field is set.
         */
        @Override
        public boolean hasLocals() {
            // Bit 0x1 is set by buildPartial0 only when the builder had locals marked present, so
            // an explicitly set empty PropertySetPB still counts as present.
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>.common.protobuf.PropertySetPB locals = 3;</code>
         * @return The locals.
         */
        @Override
        public PropertySetProto.PropertySetPB getLocals() {
            // Never returns null: an unset field yields the PropertySetPB default instance, so
            // callers can read nested values without checking hasLocals first.
            return locals_ == null ? PropertySetProto.PropertySetPB.getDefaultInstance() : locals_;
        }

        /**
         * <code>.common.protobuf.PropertySetPB locals = 3;</code>
         */
        @Override
        public PropertySetProto.PropertySetPBOrBuilder getLocalsOrBuilder() {
            return locals_ == null ? PropertySetProto.PropertySetPB.getDefaultInstance() : locals_;
        }

        /**
         * Cache for isInitialized: -1 means not yet computed, 1 means true, 0 means false.
         */
        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            // The message declares no required fields, so once the cache is filled the answer
            // stays true.
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Fields are written in field-number order, and at most one of the two choice branches
            // can fire because each tests a different case value; this must match
            // getSerializedSize exactly, or the length prefixes written by enclosing messages
            // would be wrong.
            if (internalEventCase_ == 1) {
                output.writeMessage(1, (BasicAlarmEventProto.BasicAlarmEventPB) internalEvent_);
            }
            if (internalEventCase_ == 2) {
                output.writeMessage(2, (AlarmEventInstanceProto.AlarmEventInstancePB) internalEvent_);
            }
            if (((bitField0_ & 0x00000001) != 0)) {
                // getLocals is safe to call here because the bit guarantees a stored value; each
                // nested message is written with its tag and a length prefix.
                output.writeMessage(3, getLocals());
            }
            // Unknown fields kept from parsing are written back last, so data from newer schema
            // versions survives a read and write cycle.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // memoizedSize is -1 until the first call; because the message is immutable the
            // computed size stays valid and later calls return it at once.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (internalEventCase_ == 1) {
                // computeMessageSize counts tag, length prefix and body. Example: a 30-byte
                // BasicAlarmEventPB costs 1 byte of tag, 1 byte of length and 30 bytes of body, 32
                // in total.
                size += CodedOutputStream.computeMessageSize(1, (BasicAlarmEventProto.BasicAlarmEventPB) internalEvent_);
            }
            if (internalEventCase_ == 2) {
                size += CodedOutputStream.computeMessageSize(2, (AlarmEventInstanceProto.AlarmEventInstancePB) internalEvent_);
            }
            if (((bitField0_ & 0x00000001) != 0)) {
                // Same sizing rule for locals under field 3; the condition mirrors the one in
                // writeTo so both agree on what is emitted.
                size += CodedOutputStream.computeMessageSize(3, getLocals());
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            // Identity check first, as a quick path for the common case of comparing a message
            // with itself.
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof AlarmEventInstancePB)) {
                // A different class, including a builder or a dynamic message, is handed to the
                // superclass comparison instead of being rejected outright.
                return super.equals(obj);
            }
            AlarmEventInstancePB other = (AlarmEventInstancePB) obj;

            // Presence is compared before values, so an unset locals and a locals set to an empty
            // PropertySetPB are unequal even though getLocals returns equal values for both.
            if (hasLocals() != other.hasLocals()) return false;
            if (hasLocals()) {
                if (!getLocals()
                        .equals(other.getLocals())) return false;
            }
            // The active member must match before its value is compared; after this check the
            // switch below only needs to inspect this message's own case.
            if (!getInternalEventCase().equals(other.getInternalEventCase())) return false;
            switch (internalEventCase_) {
                case 1:
                    if (!getBasicAlarmEvent()
                            .equals(other.getBasicAlarmEvent())) return false;
                    break;
                case 2:
                    if (!getAlarmEventInstance()
                            .equals(other.getAlarmEventInstance())) return false;
                    break;
                case 0:
                default:
            }
            // Unknown fields take part in equality, so two messages that differ only in
            // unrecognised data are unequal.
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Zero marks the hash as not yet computed; a hash that really works out to zero is
            // simply recomputed on each call, which stays correct.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            // Mixing in the descriptor keeps messages of different types with identical field
            // contents from hashing alike.
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasLocals()) {
                // Each present field mixes in its field number before its value, so the same value
                // in a different field gives a different hash; int overflow just wraps, which is
                // harmless for hashing.
                hash = (37 * hash) + LOCALS_FIELD_NUMBER;
                hash = (53 * hash) + getLocals().hashCode();
            }
            switch (internalEventCase_) {
                case 1:
                    // Only the active choice member contributes, matching the way equals compares
                    // only that member.
                    hash = (37 * hash) + BASICALARMEVENT_FIELD_NUMBER;
                    hash = (53 * hash) + getBasicAlarmEvent().hashCode();
                    break;
                case 2:
                    hash = (37 * hash) + ALARMEVENTINSTANCE_FIELD_NUMBER;
                    hash = (53 * hash) + getAlarmEventInstance().hashCode();
                    break;
                case 0:
                default:
            }
            // Unknown fields are mixed in last, consistent with their role in equals.
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static AlarmEventInstanceProto.AlarmEventInstancePB parseFrom(
                java.nio.ByteBuffer data)
                throws InvalidProtocolBufferException {
            // Every parseFrom overload hands the input to PARSER; the variants differ only in
            // input type and in whether an extension registry is supplied.
            return PARSER.parseFrom(data);
        }
        public static AlarmEventInstanceProto.AlarmEventInstancePB parseFrom(
                java.nio.ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static AlarmEventInstanceProto.AlarmEventInstancePB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static AlarmEventInstanceProto.AlarmEventInstancePB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static AlarmEventInstanceProto.AlarmEventInstancePB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static AlarmEventInstanceProto.AlarmEventInstancePB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static AlarmEventInstanceProto.AlarmEventInstancePB parseFrom(InputStream input)
                throws IOException {
            // Stream inputs go through parseWithIOException so that a genuine I/O failure reaches
            // the caller as an IOException rather than wrapped in InvalidProtocolBufferException.
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }
        public static AlarmEventInstanceProto.AlarmEventInstancePB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }
        public static AlarmEventInstanceProto.AlarmEventInstancePB parseDelimitedFrom(InputStream input)
                throws IOException {
            // Delimited parsing first reads a varint length and then exactly that many bytes, so
            // several messages can share one stream; the library returns null when the stream is
            // already at its end.
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }
        public static AlarmEventInstanceProto.AlarmEventInstancePB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        public static AlarmEventInstanceProto.AlarmEventInstancePB parseFrom(
                CodedInputStream input)
                throws IOException {
            // A CodedInputStream is read from its current position, which lets this message be
            // read from inside a larger stream the caller is already positioned in.
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }
        public static AlarmEventInstanceProto.AlarmEventInstancePB parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() { return newBuilder(); }
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(AlarmEventInstanceProto.AlarmEventInstancePB prototype) {
            // The prototype is merged, not copied by reference: its set fields overwrite or merge
            // into an empty builder.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            // The default instance has nothing to copy, so it skips the merge; any other message
            // is merged into a fresh builder and the message itself is left untouched.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            // Used when this message is edited as a field of an enclosing builder; the parent link
            // lets changes here mark the enclosing builder as changed.
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code common.protobuf.AlarmEventInstancePB}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                // @@protoc_insertion_point(builder_implements:common.protobuf.AlarmEventInstancePB)
                AlarmEventInstanceProto.AlarmEventInstancePBOrBuilder {
            /**
             * Same descriptor as the message type, exposed on the builder class for reflective
             * use.
             */
            public static final Descriptors.Descriptor getDescriptor() { return AlarmEventInstanceProto.internal_static_common_protobuf_AlarmEventInstancePB_descriptor; }


            @Override
            protected FieldAccessorTable internalGetFieldAccessorTable() { return AlarmEventInstanceProto.internal_static_common_protobuf_AlarmEventInstancePB_fieldAccessorTable.ensureFieldAccessorsInitialized(AlarmEventInstancePB.class, AlarmEventInstanceProto.AlarmEventInstancePB.Builder.class); }

            /**
             * A builder holds each nested field either as a plain message value or, once a nested
             * builder has been requested, inside a SingleFieldBuilderV3 that owns the value; the
             * getters and setters below check which mode is active.
             */
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            /**
             * alwaysUseFieldBuilders is a runtime flag that, when on, makes the locals field
             * builder exist from the start instead of on first request; the choice members are
             * still created on demand.
             */
            private void maybeForceBuilderInitialization() {
                if (AlarmEventInstancePB.alwaysUseFieldBuilders) {
                    getLocalsFieldBuilder();
                }
            }


            /**
             * Resets the builder to an unset state so it can be reused.
             */
            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                // The choice-member field builders are emptied but kept, while the locals builder
                // is detached and dropped; because the case is reset to 0 below,
                // buildPartialOneofs ignores whatever the kept builders still hold.
                if (basicAlarmEventBuilder_ != null) {
                    basicAlarmEventBuilder_.clear();
                }
                if (alarmEventInstanceBuilder_ != null) {
                    alarmEventInstanceBuilder_.clear();
                }
                locals_ = null;
                if (localsBuilder_ != null) {
                    localsBuilder_.dispose();
                    localsBuilder_ = null;
                }
                internalEventCase_ = 0;
                internalEvent_ = null;
                return this;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return AlarmEventInstanceProto.internal_static_common_protobuf_AlarmEventInstancePB_descriptor;
            }

            @Override
            public AlarmEventInstanceProto.AlarmEventInstancePB getDefaultInstanceForType() {
                return AlarmEventInstanceProto.AlarmEventInstancePB.getDefaultInstance();
            }

            @Override
            public AlarmEventInstanceProto.AlarmEventInstancePB build() {
                // The message declares no required fields, so isInitialized on the result ends
                // true and the exception is not thrown.
                AlarmEventInstanceProto.AlarmEventInstancePB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Produces a message without the initialization check; PARSER uses this directly.
             */
            @Override
            public AlarmEventInstanceProto.AlarmEventInstancePB buildPartial() {
                AlarmEventInstanceProto.AlarmEventInstancePB result = new AlarmEventInstanceProto.AlarmEventInstancePB(this);
                // Skipped when no presence bit is set, since there is then nothing outside the
                // choice to copy; the choice state is always copied because it lives in separate
                // fields.
                if (bitField0_ != 0) { buildPartial0(result); }
                buildPartialOneofs(result);
                onBuilt();
                return result;
            }

            /**
             * Copies locals into the result and translates the builder's presence bit 0x4 into the
             * message's bit 0x1. Example: builder bits 0x4 give a message with bits 0x1, and
             * hasLocals on the result returns true.
             */
            private void buildPartial0(AlarmEventInstanceProto.AlarmEventInstancePB result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000004) != 0)) {
                    // When a field builder exists it holds the current value and locals_ was set
                    // to null on its creation, so the value must be built from the field builder.
                    result.locals_ = localsBuilder_ == null
                            ? locals_
                            : localsBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                // OR-ed into the result's bits rather than assigned, so bits already on the new
                // message are kept.
                result.bitField0_ |= to_bitField0_;
            }

            private void buildPartialOneofs(AlarmEventInstanceProto.AlarmEventInstancePB result) {
                // The case and raw value are copied first; when the active member lives in a field
                // builder the raw value is null, so it is replaced below by the built nested
                // message.
                result.internalEventCase_ = internalEventCase_;
                result.internalEvent_ = this.internalEvent_;
                if (internalEventCase_ == 1 &&
                    basicAlarmEventBuilder_ != null) {
                    result.internalEvent_ = basicAlarmEventBuilder_.build();
                }
                if (internalEventCase_ == 2 &&
                    alarmEventInstanceBuilder_ != null) {
                    result.internalEvent_ = alarmEventInstanceBuilder_.build();
                }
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
                if (other instanceof AlarmEventInstanceProto.AlarmEventInstancePB) {
                    return mergeFrom((AlarmEventInstanceProto.AlarmEventInstancePB)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(AlarmEventInstanceProto.AlarmEventInstancePB other) {
                // Merging the default instance changes nothing, so the identity test avoids the
                // work and the onChanged notification.
                if (other == AlarmEventInstanceProto.AlarmEventInstancePB.getDefaultInstance()) return this;
                // Locals is merged field by field into any existing value rather than replacing
                // it.
                if (other.hasLocals()) {
                    mergeLocals(other.getLocals());
                }
                // The other message's active member is merged into this builder; if this builder
                // had the other member active, the merge helpers replace it, so the choice still
                // holds only one member afterwards.
                switch (other.getInternalEventCase()) {
                    case BASICALARMEVENT: {
                        mergeBasicAlarmEvent(other.getBasicAlarmEvent());
                        break;
                    }
                    case ALARMEVENTINSTANCE: {
                        mergeAlarmEventInstance(other.getAlarmEventInstance());
                        break;
                    }
                    case INTERNALEVENT_NOT_SET: {
                        break;
                    }
                }
                // Unknown fields are combined as well, so unrecognised data from both sources is
                // kept.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Reads tags until tag 0, the end of input, or an end-group tag. Each tag is the field
             * number shifted left by three bits combined with wire type 2 for length-delimited
             * data, so 10 is field 1, 18 is field 2 and 26 is field 3.
             */
            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                if (extensionRegistry == null) {
                    // An explicit null registry is rejected up front instead of failing partway
                    // through reading.
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                // readMessage merges into the existing nested builder, so if the
                                // same field appears twice in the input, the second occurrence
                                // merges into the first as protobuf rules require; obtaining the
                                // field builder also switches the choice to this member.
                                input.readMessage(
                                        getBasicAlarmEventFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                internalEventCase_ = 1;
                                break;
                            } // case 10
                            case 18: {
                                input.readMessage(
                                        getAlarmEventInstanceFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                // Same handling for the recursive field 2, which reads a nested
                                // instance through its own Builder.mergeFrom.
                                internalEventCase_ = 2;
                                break;
                            } // case 18
                            case 26: {
                                input.readMessage(
                                        getLocalsFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                // Marks locals present in builder bit 0x4, which buildPartial0
                                // later turns into message bit 0x1.
                                bitField0_ |= 0x00000004;
                                break;
                            } // case 26
                            default: {
                                // Any other tag is kept as an unknown field; a false result means
                                // an end-group tag ended this message.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // If the parse error wraps an underlying IOException, that original exception
                    // is rethrown instead.
                    throw e.unwrapIOException();
                } finally {
                    // Runs even on failure, so an enclosing builder still learns that fields read
                    // before the error have changed this one.
                    onChanged();
                } // finally
                return this;
            }
            /**
             * The builder's own copy of the choice state, with the same meaning as the message's
             * fields and copied by buildPartialOneofs.
             */
            private int internalEventCase_ = 0;
            private Object internalEvent_;
            public InternalEventCase
            getInternalEventCase() {
                return InternalEventCase.forNumber(
                        internalEventCase_);
            }

            /**
             * Unsets whichever member is active; existing field builders stay allocated but are
             * ignored while the case is 0.
             */
            public Builder clearInternalEvent() {
                internalEventCase_ = 0;
                internalEvent_ = null;
                onChanged();
                return this;
            }

            /**
             * Builder presence bits; bit 0x4 marks locals as set.
             */
            private int bitField0_;

            /**
             * Created lazily by getBasicAlarmEventFieldBuilder; while it exists and case 1 is
             * active, it holds the value and internalEvent_ is null.
             */
            private SingleFieldBuilderV3<
                    BasicAlarmEventProto.BasicAlarmEventPB, BasicAlarmEventProto.BasicAlarmEventPB.Builder, BasicAlarmEventProto.BasicAlarmEventPBOrBuilder> basicAlarmEventBuilder_;
            /**
             * <code>.common.protobuf.BasicAlarmEventPB basicAlarmEvent = 1;</code>
             * @return Whether the basicAlarmEvent field is set.
             */
            @Override
            public boolean hasBasicAlarmEvent() {
                return internalEventCase_ == 1;
            }

            /**
             * <code>.common.protobuf.BasicAlarmEventPB basicAlarmEvent = 1;</code>
             * @return The basicAlarmEvent.
             */
            @Override
            public BasicAlarmEventProto.BasicAlarmEventPB getBasicAlarmEvent() {
                // Reads from whichever storage mode is active: the raw internalEvent_ value when
                // no field builder exists, otherwise the field builder's current message.
                if (basicAlarmEventBuilder_ == null) {
                    if (internalEventCase_ == 1) {
                        return (BasicAlarmEventProto.BasicAlarmEventPB) internalEvent_;
                    }
                    return BasicAlarmEventProto.BasicAlarmEventPB.getDefaultInstance();
                } else {
                    if (internalEventCase_ == 1) {
                        return basicAlarmEventBuilder_.getMessage();
                    }
                    return BasicAlarmEventProto.BasicAlarmEventPB.getDefaultInstance();
                }
            }

            /**
             * <code>.common.protobuf.BasicAlarmEventPB basicAlarmEvent = 1;</code>
             */
            public Builder setBasicAlarmEvent(BasicAlarmEventProto.BasicAlarmEventPB value) {
                // Replaces the value and activates member 1, dropping any value held for member 2.
                if (basicAlarmEventBuilder_ == null) {
                    if (value == null) {
                        // The null check is made here only for raw storage; in the other branch
                        // the value goes straight to the field builder.
                        throw new NullPointerException();
                    }
                    // In raw mode the builder notifies listeners itself, since no field builder is
                    // involved to do so.
                    internalEvent_ = value;
                    onChanged();
                } else {
                    basicAlarmEventBuilder_.setMessage(value);
                }
                internalEventCase_ = 1;
                return this;
            }

            /**
             * <code>.common.protobuf.BasicAlarmEventPB basicAlarmEvent = 1;</code>
             */
            public Builder setBasicAlarmEvent(
                    BasicAlarmEventProto.BasicAlarmEventPB.Builder builderForValue) {
                if (basicAlarmEventBuilder_ == null) {
                    // The given builder is built immediately, so later changes to it do not reach
                    // this field.
                    internalEvent_ = builderForValue.build();
                    onChanged();
                } else {
                    basicAlarmEventBuilder_.setMessage(builderForValue.build());
                }
                internalEventCase_ = 1;
                return this;
            }

            /**
             * <code>.common.protobuf.BasicAlarmEventPB basicAlarmEvent = 1;</code>
             */
            public Builder mergeBasicAlarmEvent(BasicAlarmEventProto.BasicAlarmEventPB value) {
                // When member 1 is active with a non-default value, the incoming fields are merged
                // into a copy of it; in every other case, including when member 2 was active, the
                // incoming value simply replaces the stored one.
                if (basicAlarmEventBuilder_ == null) {
                    if (internalEventCase_ == 1 &&
                        internalEvent_ != BasicAlarmEventProto.BasicAlarmEventPB.getDefaultInstance()) {
                        internalEvent_ = BasicAlarmEventProto.BasicAlarmEventPB.newBuilder((BasicAlarmEventProto.BasicAlarmEventPB) internalEvent_)
                                .mergeFrom(value).buildPartial();
                    } else {
                        internalEvent_ = value;
                    }
                    onChanged();
                } else {
                    // With a field builder, the merge applies only when member 1 is already
                    // active; otherwise setMessage discards whatever the field builder held from
                    // an earlier use.
                    if (internalEventCase_ == 1) {
                        basicAlarmEventBuilder_.mergeFrom(value);
                    } else {
                        basicAlarmEventBuilder_.setMessage(value);
                    }
                }
                internalEventCase_ = 1;
                return this;
            }

            /**
             * <code>.common.protobuf.BasicAlarmEventPB basicAlarmEvent = 1;</code>
             */
            public Builder clearBasicAlarmEvent() {
                // Only unsets the choice when member 1 is the active one, so clearing this member
                // leaves an active member 2 in place.
                if (basicAlarmEventBuilder_ == null) {
                    if (internalEventCase_ == 1) {
                        internalEventCase_ = 0;
                        internalEvent_ = null;
                        onChanged();
                    }
                } else {
                    if (internalEventCase_ == 1) {
                        internalEventCase_ = 0;
                        internalEvent_ = null;
                    }
                    // The field builder is emptied even when member 1 was not active, so stale
                    // contents are not picked up if the member is later activated.
                    basicAlarmEventBuilder_.clear();
                }
                return this;
            }

            /**
             * <code>.common.protobuf.BasicAlarmEventPB basicAlarmEvent = 1;</code>
             */
            public BasicAlarmEventProto.BasicAlarmEventPB.Builder getBasicAlarmEventBuilder() {
                // Obtaining the nested builder activates member 1; if member 2 was held as a raw
                // value it is dropped in favour of an empty BasicAlarmEventPB.
                return getBasicAlarmEventFieldBuilder().getBuilder();
            }
            /**
             * <code>.common.protobuf.BasicAlarmEventPB basicAlarmEvent = 1;</code>
             */
            @Override
            public BasicAlarmEventProto.BasicAlarmEventPBOrBuilder getBasicAlarmEventOrBuilder() {
                // With an active field builder the live builder view is returned, so reading does
                // not force a build.
                if ((internalEventCase_ == 1) && (basicAlarmEventBuilder_ != null)) {
                    return basicAlarmEventBuilder_.getMessageOrBuilder();
                } else {
                    if (internalEventCase_ == 1) {
                        return (BasicAlarmEventProto.BasicAlarmEventPB) internalEvent_;
                    }
                    return BasicAlarmEventProto.BasicAlarmEventPB.getDefaultInstance();
                }
            }

            /**
             * <code>.common.protobuf.BasicAlarmEventPB basicAlarmEvent = 1;</code>
             */
            private SingleFieldBuilderV3<
                    BasicAlarmEventProto.BasicAlarmEventPB, BasicAlarmEventProto.BasicAlarmEventPB.Builder, BasicAlarmEventProto.BasicAlarmEventPBOrBuilder>
            getBasicAlarmEventFieldBuilder() {
                // Switches member 1 from raw storage to a field builder: it seeds the builder with
                // the current value, or the default instance when another member was active, then
                // nulls the raw slot so only one place holds the value.
                if (basicAlarmEventBuilder_ == null) {
                    if (!(internalEventCase_ == 1)) {
                        internalEvent_ = BasicAlarmEventProto.BasicAlarmEventPB.getDefaultInstance();
                    }
                    basicAlarmEventBuilder_ = new SingleFieldBuilderV3<
                            BasicAlarmEventProto.BasicAlarmEventPB, BasicAlarmEventProto.BasicAlarmEventPB.Builder, BasicAlarmEventProto.BasicAlarmEventPBOrBuilder>(
                            (BasicAlarmEventProto.BasicAlarmEventPB) internalEvent_,
                            getParentForChildren(),
                            isClean());
                    internalEvent_ = null;
                }
                // Activates member 1 on every call, including when the field builder already
                // existed.
                internalEventCase_ = 1;
                onChanged();
                return basicAlarmEventBuilder_;
            }

            /**
             * Field builder for the recursive member 2; it follows the same ownership rule as the
             * member 1 builder.
             */
            private SingleFieldBuilderV3<
                    AlarmEventInstancePB, AlarmEventInstancePB.Builder, AlarmEventInstancePBOrBuilder> alarmEventInstanceBuilder_;
            /**
             * <code>.common.protobuf.AlarmEventInstancePB alarmEventInstance = 2;</code>
             * @return Whether the alarmEventInstance field is set.
             */
            @Override
            public boolean hasAlarmEventInstance() {
                return internalEventCase_ == 2;
            }

            /**
             * <code>.common.protobuf.AlarmEventInstancePB alarmEventInstance = 2;</code>
             * @return The alarmEventInstance.
             */
            @Override
            public AlarmEventInstanceProto.AlarmEventInstancePB getAlarmEventInstance() {
                // Same two-mode read as getBasicAlarmEvent, for member 2.
                if (alarmEventInstanceBuilder_ == null) {
                    if (internalEventCase_ == 2) {
                        return (AlarmEventInstanceProto.AlarmEventInstancePB) internalEvent_;
                    }
                    return AlarmEventInstancePB.getDefaultInstance();
                } else {
                    if (internalEventCase_ == 2) {
                        return alarmEventInstanceBuilder_.getMessage();
                    }
                    return AlarmEventInstancePB.getDefaultInstance();
                }
            }

            /**
             * <code>.common.protobuf.AlarmEventInstancePB alarmEventInstance = 2;</code>
             */
            public Builder setAlarmEventInstance(AlarmEventInstanceProto.AlarmEventInstancePB value) {
                // Replaces the value and activates member 2, dropping any value held for member 1;
                // nulls are rejected in raw mode.
                if (alarmEventInstanceBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    internalEvent_ = value;
                    onChanged();
                } else {
                    alarmEventInstanceBuilder_.setMessage(value);
                }
                internalEventCase_ = 2;
                return this;
            }

            /**
             * <code>.common.protobuf.AlarmEventInstancePB alarmEventInstance = 2;</code>
             */
            public Builder setAlarmEventInstance(
                    AlarmEventInstanceProto.AlarmEventInstancePB.Builder builderForValue) {
                if (alarmEventInstanceBuilder_ == null) {
                    // Builds the supplied builder now, storing a snapshot that later edits to it
                    // do not affect.
                    internalEvent_ = builderForValue.build();
                    onChanged();
                } else {
                    alarmEventInstanceBuilder_.setMessage(builderForValue.build());
                }
                internalEventCase_ = 2;
                return this;
            }

            /**
             * <code>.common.protobuf.AlarmEventInstancePB alarmEventInstance = 2;</code>
             */
            public Builder mergeAlarmEventInstance(AlarmEventInstanceProto.AlarmEventInstancePB value) {
                // Merges into an active, non-default member 2 value; otherwise, including when
                // member 1 was active, the incoming value replaces the stored one.
                if (alarmEventInstanceBuilder_ == null) {
                    if (internalEventCase_ == 2 &&
                        internalEvent_ != AlarmEventInstanceProto.AlarmEventInstancePB.getDefaultInstance()) {
                        internalEvent_ = AlarmEventInstanceProto.AlarmEventInstancePB.newBuilder((AlarmEventInstanceProto.AlarmEventInstancePB) internalEvent_)
                                .mergeFrom(value).buildPartial();
                    } else {
                        internalEvent_ = value;
                    }
                    onChanged();
                } else {
                    // With a field builder present, merge only into an active member 2; otherwise
                    // overwrite the field builder's earlier contents.
                    if (internalEventCase_ == 2) {
                        alarmEventInstanceBuilder_.mergeFrom(value);
                    } else {
                        alarmEventInstanceBuilder_.setMessage(value);
                    }
                }
                internalEventCase_ = 2;
                return this;
            }

            /**
             * <code>.common.protobuf.AlarmEventInstancePB alarmEventInstance = 2;</code>
             */
            public Builder clearAlarmEventInstance() {
                // Unsets the choice only when member 2 is active, then empties any field builder
                // so stale data is not reused.
                if (alarmEventInstanceBuilder_ == null) {
                    if (internalEventCase_ == 2) {
                        internalEventCase_ = 0;
                        internalEvent_ = null;
                        onChanged();
                    }
                } else {
                    if (internalEventCase_ == 2) {
                        internalEventCase_ = 0;
                        internalEvent_ = null;
                    }
                    alarmEventInstanceBuilder_.clear();
                }
                return this;
            }

            /**
             * <code>.common.protobuf.AlarmEventInstancePB alarmEventInstance = 2;</code>
             */
            public AlarmEventInstanceProto.AlarmEventInstancePB.Builder getAlarmEventInstanceBuilder() {
                // Activates member 2 and hands out its nested builder; edits made through it show
                // up in later builds of this builder.
                return getAlarmEventInstanceFieldBuilder().getBuilder();
            }
            /**
             * <code>.common.protobuf.AlarmEventInstancePB alarmEventInstance = 2;</code>
             */
            @Override
            public AlarmEventInstanceProto.AlarmEventInstancePBOrBuilder getAlarmEventInstanceOrBuilder() {
                // Returns the live nested builder when member 2 is active and held there,
                // otherwise the raw value or the default instance.
                if ((internalEventCase_ == 2) && (alarmEventInstanceBuilder_ != null)) {
                    return alarmEventInstanceBuilder_.getMessageOrBuilder();
                } else {
                    if (internalEventCase_ == 2) {
                        return (AlarmEventInstanceProto.AlarmEventInstancePB) internalEvent_;
                    }
                    return AlarmEventInstanceProto.AlarmEventInstancePB.getDefaultInstance();
                }
            }

            /**
             * <code>.common.protobuf.AlarmEventInstancePB alarmEventInstance = 2;</code>
             */
            private SingleFieldBuilderV3<
                    AlarmEventInstanceProto.AlarmEventInstancePB, AlarmEventInstanceProto.AlarmEventInstancePB.Builder, AlarmEventInstanceProto.AlarmEventInstancePBOrBuilder>
            getAlarmEventInstanceFieldBuilder() {
                // Moves member 2 into a field builder, seeded from the current value or from the
                // default instance when member 1 was active, and nulls the raw slot.
                if (alarmEventInstanceBuilder_ == null) {
                    if (!(internalEventCase_ == 2)) {
                        internalEvent_ = AlarmEventInstanceProto.AlarmEventInstancePB.getDefaultInstance();
                    }
                    alarmEventInstanceBuilder_ = new SingleFieldBuilderV3<
                            AlarmEventInstanceProto.AlarmEventInstancePB, AlarmEventInstanceProto.AlarmEventInstancePB.Builder, AlarmEventInstanceProto.AlarmEventInstancePBOrBuilder>(
                            (AlarmEventInstanceProto.AlarmEventInstancePB) internalEvent_,
                            getParentForChildren(),
                            isClean());
                    internalEvent_ = null;
                }
                internalEventCase_ = 2;
                onChanged();
                return alarmEventInstanceBuilder_;
            }

            /**
             * Raw storage for locals; it becomes null once localsBuilder_ takes ownership. Unlike
             * the choice members, presence is tracked by bit 0x4 rather than by a case number.
             */
            private PropertySetProto.PropertySetPB locals_;
            private SingleFieldBuilderV3<
                    PropertySetProto.PropertySetPB, PropertySetProto.PropertySetPB.Builder, PropertySetProto.PropertySetPBOrBuilder> localsBuilder_;
            /**
             * <code>.common.protobuf.PropertySetPB locals = 3;</code>
             * @return Whether the locals field is set.
             */
            public boolean hasLocals() {
                // Tests the bit, not locals_, because locals_ is null both when unset and when the
                // field builder holds the value.
                return ((bitField0_ & 0x00000004) != 0);
            }

            /**
             * <code>.common.protobuf.PropertySetPB locals = 3;</code>
             * @return The locals.
             */
            public PropertySetProto.PropertySetPB getLocals() {
                // Never returns null: an unset raw field yields the PropertySetPB default
                // instance, and a field builder yields its current message.
                if (localsBuilder_ == null) {
                    return locals_ == null ? PropertySetProto.PropertySetPB.getDefaultInstance() : locals_;
                } else {
                    return localsBuilder_.getMessage();
                }
            }

            /**
             * <code>.common.protobuf.PropertySetPB locals = 3;</code>
             */
            public Builder setLocals(PropertySetProto.PropertySetPB value) {
                if (localsBuilder_ == null) {
                    // Nulls are rejected only in raw mode; the bit is set in both modes.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    locals_ = value;
                } else {
                    localsBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }

            /**
             * <code>.common.protobuf.PropertySetPB locals = 3;</code>
             */
            public Builder setLocals(
                    PropertySetProto.PropertySetPB.Builder builderForValue) {
                if (localsBuilder_ == null) {
                    // The given builder is built immediately, so later edits to it are not seen by
                    // this field.
                    locals_ = builderForValue.build();
                } else {
                    localsBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }

            /**
             * <code>.common.protobuf.PropertySetPB locals = 3;</code>
             */
            public Builder mergeLocals(PropertySetProto.PropertySetPB value) {
                // When locals is present with a non-default raw value, the merge goes through
                // getLocalsBuilder, which moves the value into a field builder and merges field by
                // field; otherwise the incoming value replaces the stored one.
                if (localsBuilder_ == null) {
                    if (((bitField0_ & 0x00000004) != 0) &&
                        locals_ != null &&
                        locals_ != PropertySetProto.PropertySetPB.getDefaultInstance()) {
                        getLocalsBuilder().mergeFrom(value);
                    } else {
                        locals_ = value;
                    }
                } else {
                    localsBuilder_.mergeFrom(value);
                }
                // When a field builder holds the value, locals_ is null, so this test sets the bit
                // and notifies only on the raw-storage path.
                if (locals_ != null) {
                    bitField0_ |= 0x00000004;
                    onChanged();
                }
                return this;
            }

            /**
             * <code>.common.protobuf.PropertySetPB locals = 3;</code>
             */
            public Builder clearLocals() {
                // Clears the bit and the raw value, then detaches and drops any field builder, so
                // a nested builder handed out earlier no longer feeds into this one.
                bitField0_ = (bitField0_ & ~0x00000004);
                locals_ = null;
                if (localsBuilder_ != null) {
                    localsBuilder_.dispose();
                    localsBuilder_ = null;
                }
                onChanged();
                return this;
            }

            /**
             * <code>.common.protobuf.PropertySetPB locals = 3;</code>
             */
            public PropertySetProto.PropertySetPB.Builder getLocalsBuilder() {
                // Handing out the nested builder marks locals present even if the caller never
                // edits it; a later build then carries an empty PropertySetPB that is still
                // written out under field 3.
                bitField0_ |= 0x00000004;
                onChanged();
                return getLocalsFieldBuilder().getBuilder();
            }
            /**
             * <code>.common.protobuf.PropertySetPB locals = 3;</code>
             */
            public PropertySetProto.PropertySetPBOrBuilder getLocalsOrBuilder() {
                // Prefers the live field builder view so reading does not force a build; otherwise
                // the raw value or the default instance.
                if (localsBuilder_ != null) {
                    return localsBuilder_.getMessageOrBuilder();
                } else {
                    return locals_ == null ?
                            PropertySetProto.PropertySetPB.getDefaultInstance() : locals_;
                }
            }
            /**
             * <code>.common.protobuf.PropertySetPB locals = 3;</code>
             */
            private SingleFieldBuilderV3<
                    PropertySetProto.PropertySetPB, PropertySetProto.PropertySetPB.Builder, PropertySetProto.PropertySetPBOrBuilder>
            getLocalsFieldBuilder() {
                if (localsBuilder_ == null) {
                    // getLocals runs before locals_ is nulled, so the new field builder starts
                    // from the current value or the default instance.
                    localsBuilder_ = new SingleFieldBuilderV3<
                            PropertySetProto.PropertySetPB, PropertySetProto.PropertySetPB.Builder, PropertySetProto.PropertySetPBOrBuilder>(
                            getLocals(),
                            getParentForChildren(),
                            isClean());
                    locals_ = null;
                }
                return localsBuilder_;
            }

            /**
             * Both unknown-field overrides only delegate to the superclass and are final so
             * subclasses cannot change them.
             */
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


            // @@protoc_insertion_point(builder_scope:common.protobuf.AlarmEventInstancePB)
        }

        // @@protoc_insertion_point(class_scope:common.protobuf.AlarmEventInstancePB)
        private static final AlarmEventInstanceProto.AlarmEventInstancePB DEFAULT_INSTANCE;
        static {
            // The shared empty message: every field unset and the choice case 0. Builders and
            // merges compare against it by identity to skip needless work.
            DEFAULT_INSTANCE = new AlarmEventInstanceProto.AlarmEventInstancePB();
        }

        public static AlarmEventInstanceProto.AlarmEventInstancePB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Parses by merging input into a fresh builder and building without the initialization
         * check; the checking parse methods of the library's AbstractParser test initialization
         * after this returns.
         */
        private static final Parser<AlarmEventInstanceProto.AlarmEventInstancePB>
                PARSER = new AbstractParser<AlarmEventInstanceProto.AlarmEventInstancePB>() {
            @Override
            public AlarmEventInstanceProto.AlarmEventInstancePB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // On malformed input the exception carries the partial message built from the
                    // fields read so far, so callers can inspect what was recovered.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    // Converted to the parser's usual exception type, again carrying the partial
                    // message.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    // Plain I/O failures are wrapped so this method keeps its declared exception
                    // type, with the partial message attached.
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                return builder.buildPartial();
            }
        };

        /**
         * Exposes the same single parser instance used by all the parseFrom methods above.
         */
        public static Parser<AlarmEventInstancePB> parser() {
            return PARSER;
        }

        @Override
        public Parser<AlarmEventInstanceProto.AlarmEventInstancePB> getParserForType() {
            return PARSER;
        }

        @Override
        public AlarmEventInstanceProto.AlarmEventInstancePB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }


    /**
     * Message descriptor and accessor table, each assigned once in the static initializer below
     * and read by the message's and builder's descriptor and accessor methods.
     */
    private static final Descriptors.Descriptor
            internal_static_common_protobuf_AlarmEventInstancePB_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable
            internal_static_common_protobuf_AlarmEventInstancePB_fieldAccessorTable;

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
    /**
     * The file-level descriptor, built from descriptorData in the static block; it is not final
     * only because it is assigned in that block rather than at declaration.
     */
    private static  Descriptors.FileDescriptor
            descriptor;
    static {
        // Serialized form of the file descriptor, split across string literals; its field numbers
        // and types must stay in step with the tags used in writeTo and Builder.mergeFrom, or
        // reflection and the typed code would disagree.
        String[] descriptorData = {
                "\n*common/protobuf/alarm_event_instance.pr" +
                        "oto\022\017common.protobuf\032\'common/protobuf/ba" +
                        "sic_alarm_event.proto\032\"common/protobuf/p" +
                        "roperty_set.proto\"\333\001\n\024AlarmEventInstance" +
                        "PB\022=\n\017basicAlarmEvent\030\001 \001(\0132\".common.prot" +
                        "obuf.BasicAlarmEventPBH\000\022C\n\022alarmEventIn" +
                        "stance\030\002 \001(\0132%.common.protobuf.AlarmEven" +
                        "tInstancePBH\000\022.\n\006locals\030\003 \001(\0132\036.common.p" +
                        "rotobuf.PropertySetPBB\017\n\rinternalEventBF" +
                        "\n+com.garvozo.ignition.common" +
                        ".protocolbuffersB\027AlarmEventInstanceProt" +
                        "ob\006proto3"
        };
        // Parses the serialized descriptor and links its references to the two imported files, so
        // those descriptors must be available here, and requesting them initialises their holder
        // classes first.
        descriptor = Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[] {
                                BasicAlarmEventProto.getDescriptor(),
                                PropertySetProto.getDescriptor(),
                        });
        // Takes the message descriptor at index 0 of the file's message types, which the message
        // and builder getDescriptor methods return.
        internal_static_common_protobuf_AlarmEventInstancePB_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The names are camel-case field names, plus the choice name InternalEvent, which the
        // table uses to find accessor methods such as hasLocals or getInternalEventCase by
        // reflection; their order must match the order of fields in the descriptor.
        internal_static_common_protobuf_AlarmEventInstancePB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_common_protobuf_AlarmEventInstancePB_descriptor,
                new String[] { "BasicAlarmEvent", "AlarmEventInstance", "Locals", "InternalEvent", });
        // Touching the dependency descriptors again makes sure those holder classes are fully
        // initialised once this class is.
        BasicAlarmEventProto.getDescriptor();
        PropertySetProto.getDescriptor();
    }

    // @@protoc_insertion_point(outer_class_scope)
}
