/*
 * Defines the protocol buffer message for an alarm query result: a boolean isHistory flag and an
 * ordered list of BasicAlarmEventPB entries, together with its builder, parser and descriptor
 * wiring. Immutable AlarmQueryResultPB instances come from a Builder, which is filled either by
 * setters or by mergeFrom reading wire tags, and is then frozen by buildPartial. The static PARSER
 * and all parseFrom overloads go through that same builder path. writeTo and getSerializedSize
 * emit field 1, then field 2, then unknown fields. Reflection only works after the outer static
 * block has built the file descriptor, which depends on BasicAlarmEventProto's descriptor.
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
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Outer holder class: it has no instances and only carries the message type, the extension hooks
 * and the static descriptor state shared by the message and its builder.
 */
public final class AlarmQueryResultProto {
    private AlarmQueryResultProto() {}

    /**
     * The message declares no extensions, so there is nothing to register and the body is empty.
     */
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {}

    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        // The cast picks the lite overload, so both registry kinds end up in the same empty
        // registration.
        registerAllExtensions(
                (ExtensionRegistryLite) registry);
    }
    /**
     * Read-only view shared by the message and its Builder, so callers can inspect either one
     * through the same getters without building first.
     */
    public interface AlarmQueryResultPBOrBuilder extends
            // @@protoc_insertion_point(interface_extends:common.protobuf.AlarmQueryResultPB)
            MessageOrBuilder {

        /**
         * <code>bool isHistory = 1;</code>
         * @return The isHistory.
         */
        boolean getIsHistory();

        /**
         * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
         */
        List<BasicAlarmEventProto.BasicAlarmEventPB>
        getAlarmEventsList();
        /**
         * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
         */
        BasicAlarmEventProto.BasicAlarmEventPB getAlarmEvents(int index);
        /**
         * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
         */
        int getAlarmEventsCount();
        /**
         * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
         */
        List<? extends BasicAlarmEventProto.BasicAlarmEventPBOrBuilder>
        getAlarmEventsOrBuilderList();
        /**
         * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
         */
        BasicAlarmEventProto.BasicAlarmEventPBOrBuilder getAlarmEventsOrBuilder(
                int index);
    }
    /**
     * Protobuf type {@code common.protobuf.AlarmQueryResultPB}
     */
    public static final class AlarmQueryResultPB extends
            GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:common.protobuf.AlarmQueryResultPB)
            AlarmQueryResultPBOrBuilder {
        private static final long serialVersionUID = 0L;
        // Use AlarmQueryResultPB.newBuilder() to construct.
        private AlarmQueryResultPB(
                GeneratedMessageV3.Builder<?> builder) {
            // The superclass constructor takes over the builder's unknown fields. The declared
            // fields keep their defaults here and are filled in by the builder's
            // buildPartialRepeatedFields and buildPartial0 right after.
            super(builder);
        }
        private AlarmQueryResultPB() {
            // Used by DEFAULT_INSTANCE and newInstance, so the list starts as the shared immutable
            // empty list rather than null, and every accessor can call size() or get() without a
            // null check.
            alarmEvents_ = Collections.emptyList();
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            // Reflective creation hook for the protobuf runtime; it yields a fresh empty message
            // like the default instance.
            return new AlarmQueryResultPB();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            // Both the message and the Builder return the same descriptor, which is taken from the
            // outer class's static block.
            return AlarmQueryResultProto.internal_static_common_protobuf_AlarmQueryResultPB_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // The accessor table is bound to these two classes on first use, so reflective get and
            // set calls can find the IsHistory and AlarmEvents methods by name.
            return AlarmQueryResultProto.internal_static_common_protobuf_AlarmQueryResultPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            AlarmQueryResultPB.class, AlarmQueryResultPB.Builder.class);
        }

        /**
         * Wire field number for isHistory; hashCode also mixes it in as a field marker.
         */
        public static final int ISHISTORY_FIELD_NUMBER = 1;
        /**
         * Defaults to false, and false is never written to the wire, so a parsed message with no
         * field 1 reads the same as one built without setting it.
         */
        private boolean isHistory_ = false;
        /**
         * <code>bool isHistory = 1;</code>
         * @return The isHistory.
         */
        @Override
        public boolean getIsHistory() {
            return isHistory_;
        }

        /**
         * Wire field number for the repeated alarmEvents entries.
         */
        public static final int ALARMEVENTS_FIELD_NUMBER = 2;
        @SuppressWarnings("serial")
        private List<BasicAlarmEventProto.BasicAlarmEventPB> alarmEvents_;
        /**
         * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
         */
        @Override
        public List<BasicAlarmEventProto.BasicAlarmEventPB> getAlarmEventsList() {
            // Returns the stored list itself, not a copy; the builder hands over either an
            // unmodifiable list or one it no longer writes to.
            return alarmEvents_;
        }
        /**
         * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
         */
        @Override
        public List<? extends BasicAlarmEventProto.BasicAlarmEventPBOrBuilder>
        getAlarmEventsOrBuilderList() {
            return alarmEvents_;
        }
        /**
         * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
         */
        @Override
        public int getAlarmEventsCount() {
            // Zero for a message built without events, because the field starts as the empty list.
            return alarmEvents_.size();
        }
        /**
         * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
         */
        @Override
        public BasicAlarmEventProto.BasicAlarmEventPB getAlarmEvents(int index) {
            // Throws IndexOutOfBoundsException for an index outside 0 to count minus one, as the
            // backing list does.
            return alarmEvents_.get(index);
        }
        /**
         * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
         */
        @Override
        public BasicAlarmEventProto.BasicAlarmEventPBOrBuilder getAlarmEventsOrBuilder(
                int index) {
            return alarmEvents_.get(index);
        }

        /**
         * Tri-state cache: -1 means not yet checked, 0 means a failed check, 1 means the message
         * passed.
         */
        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            // The message has no required fields to verify, so the first call stores 1 and every
            // later call returns true from the cache.
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            // A false value is skipped, so a default message with no events serializes to zero
            // bytes plus any unknown fields.
            if (isHistory_ != false) {
                output.writeBool(1, isHistory_);
            }
            // Events are written in list order, each one as a length-delimited field 2, so parsing
            // restores the same order.
            for (int i = 0; i < alarmEvents_.size(); i++) {
                output.writeMessage(2, alarmEvents_.get(i));
            }
            // Unknown fields kept from parsing are written back, so a round trip through this
            // class does not drop fields it does not know.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            // -1 means not yet computed. Because the message is immutable, a computed size stays
            // valid and is reused.
            if (size != -1) return size;

            size = 0;
            if (isHistory_ != false) {
                // Example: isHistory true costs 2 bytes (one tag byte and one value byte). One
                // event whose body is 5 bytes adds 1 tag byte, 1 length byte and 5 body bytes, so
                // the total is 9 before unknown fields.
                size += CodedOutputStream
                        .computeBoolSize(1, isHistory_);
            }
            for (int i = 0; i < alarmEvents_.size(); i++) {
                size += CodedOutputStream
                        .computeMessageSize(2, alarmEvents_.get(i));
            }
            size += getUnknownFields().getSerializedSize();
            // Cached so that writeTo callers and enclosing messages that ask for the size
            // repeatedly do not walk the list again.
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            // A different type is handed to the superclass comparison instead of returning false
            // outright.
            if (!(obj instanceof AlarmQueryResultPB)) {
                return super.equals(obj);
            }
            AlarmQueryResultPB other = (AlarmQueryResultPB) obj;

            if (getIsHistory()
                    != other.getIsHistory()) return false;
            // List equality compares the events pairwise in order, so the same events in a
            // different order are not equal.
            if (!getAlarmEventsList()
                    .equals(other.getAlarmEventsList())) return false;
            // Unknown fields take part too, so two messages with the same known fields but
            // different leftover wire data are not equal.
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Zero means not yet computed. A hash that really works out to zero is simply
            // recomputed on every call.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // Seeded from the descriptor so that different message types with equal field values
            // still tend to hash apart.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            // isHistory is mixed in even when false, while the event list is mixed in only when it
            // is non-empty, which keeps the hash consistent with equals.
            hash = (37 * hash) + ISHISTORY_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashBoolean(
                    getIsHistory());
            if (getAlarmEventsCount() > 0) {
                hash = (37 * hash) + ALARMEVENTS_FIELD_NUMBER;
                hash = (53 * hash) + getAlarmEventsList().hashCode();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            // Memoized on the assumption that the message is immutable once built.
            memoizedHashCode = hash;
            return hash;
        }

        public static AlarmQueryResultPB parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            // Each in-memory parseFrom overload delegates to PARSER, which reports malformed input
            // as InvalidProtocolBufferException carrying the partly parsed message.
            return PARSER.parseFrom(data);
        }
        public static AlarmQueryResultPB parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static AlarmQueryResultPB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static AlarmQueryResultPB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static AlarmQueryResultPB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static AlarmQueryResultPB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static AlarmQueryResultPB parseFrom(InputStream input)
                throws IOException {
            // Stream overloads go through parseWithIOException so that a read failure from the
            // stream surfaces as its own IOException, not as a protocol error.
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }
        public static AlarmQueryResultPB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }
        public static AlarmQueryResultPB parseDelimitedFrom(InputStream input)
                throws IOException {
            // The delimited form first reads a varint length prefix, then parses exactly that many
            // bytes. This lets several messages share one stream.
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }
        public static AlarmQueryResultPB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        public static AlarmQueryResultPB parseFrom(
                CodedInputStream input)
                throws IOException {
            // Parses from an already positioned coded stream, reading tags until the end of input
            // or an end-group tag.
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }
        public static AlarmQueryResultPB parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            // Builder for the same type, used by the runtime when it knows only the instance.
            return newBuilder();
        }
        public static Builder newBuilder() {
            // The default instance's toBuilder takes the branch that creates an empty Builder
            // without merging.
            return DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(
                AlarmQueryResultPB prototype) {
            // Copies every set field of the prototype into a fresh builder: isHistory only if it
            // is true, the events appended, and the unknown fields merged.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            // The default instance holds nothing worth copying, so the merge is skipped for it.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            // This builder reports changes to the given parent, so edits to a nested builder mark
            // the enclosing builder as changed.
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code common.protobuf.AlarmQueryResultPB}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                // @@protoc_insertion_point(builder_implements:common.protobuf.AlarmQueryResultPB)
                AlarmQueryResultPBOrBuilder {
            /**
             * Same descriptor as the message class, exposed statically on the Builder for
             * reflection.
             */
            public static final Descriptors.Descriptor
            getDescriptor() {
                return AlarmQueryResultProto.internal_static_common_protobuf_AlarmQueryResultPB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                // Binds the same accessor table to the Builder so that reflective setField calls
                // reach setIsHistory and the alarmEvents adders.
                return AlarmQueryResultProto.internal_static_common_protobuf_AlarmQueryResultPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                AlarmQueryResultPB.class, AlarmQueryResultPB.Builder.class);
            }

            // Construct using com.garvozo.ignition.common.protocolbuffers.AlarmQueryResultProto.AlarmQueryResultPB.newBuilder()
            private Builder() {

            }

            private Builder(
                    BuilderParent parent) {
                // The parent is kept by the superclass and is told of changes through onChanged.
                super(parent);

            }
            @Override
            public Builder clear() {
                // Clears the unknown fields in the superclass before resetting the fields declared
                // here.
                super.clear();
                bitField0_ = 0;
                isHistory_ = false;
                if (alarmEventsBuilder_ == null) {
                    // In list mode the shared empty list is put back; bit 0x2 is cleared below, so
                    // the next write copies it into a fresh ArrayList.
                    alarmEvents_ = Collections.emptyList();
                } else {
                    // In field-builder mode the list reference stays null and the nested field
                    // builder empties itself; the builder is kept, so the mode does not change.
                    alarmEvents_ = null;
                    alarmEventsBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000002);
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return AlarmQueryResultProto.internal_static_common_protobuf_AlarmQueryResultPB_descriptor;
            }

            @Override
            public AlarmQueryResultPB getDefaultInstanceForType() {
                return AlarmQueryResultPB.getDefaultInstance();
            }

            @Override
            public AlarmQueryResultPB build() {
                // Goes through the isInitialized check, which always passes here because the
                // message has no required fields.
                AlarmQueryResultPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public AlarmQueryResultPB buildPartial() {
                // Creates the message first and then fills its fields from this builder's state.
                AlarmQueryResultPB result = new AlarmQueryResultPB(this);
                buildPartialRepeatedFields(result);
                // Skips copying the scalar field when nothing was set, leaving the result's
                // default false.
                if (bitField0_ != 0) { buildPartial0(result); }
                onBuilt();
                return result;
            }

            private void buildPartialRepeatedFields(
                    AlarmQueryResultPB result) {
                // List mode: the builder's own list is frozen and shared with the result rather
                // than copied.
                if (alarmEventsBuilder_ == null) {
                    if (((bitField0_ & 0x00000002) != 0)) {
                        // Wrapping the list and clearing bit 0x2 means a later add on this builder
                        // copies into a new list, so the built message never sees changes made to
                        // the builder afterwards.
                        alarmEvents_ = Collections.unmodifiableList(alarmEvents_);
                        bitField0_ = (bitField0_ & ~0x00000002);
                    }
                    result.alarmEvents_ = alarmEvents_;
                } else {
                    // Field-builder mode builds each nested builder and returns an immutable list
                    // of the results.
                    result.alarmEvents_ = alarmEventsBuilder_.build();
                }
            }

            private void buildPartial0(
                    AlarmQueryResultPB result) {
                int from_bitField0_ = bitField0_;
                // Bit 0x1 is set by setIsHistory and by parsing tag 8, so even an explicitly set
                // false is copied.
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.isHistory_ = isHistory_;
                }
            }

            /**
             * This and the overrides below only narrow the return type to Builder, so chained
             * calls keep the concrete builder type.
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
                // Same-type input takes the typed merge below; any other Message goes to the
                // generic field-by-field merge of the superclass.
                if (other instanceof AlarmQueryResultPB) {
                    return mergeFrom((AlarmQueryResultPB)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(AlarmQueryResultPB other) {
                // Merging the default instance is a no-op, and returning early skips even the
                // onChanged notification.
                if (other == AlarmQueryResultPB.getDefaultInstance()) return this;
                // Only a true value is merged, so merging a message whose flag is false never
                // clears a true flag already set here. For example, this true and other false
                // stays true.
                if (other.getIsHistory() != false) {
                    setIsHistory(other.getIsHistory());
                }
                if (alarmEventsBuilder_ == null) {
                    if (!other.alarmEvents_.isEmpty()) {
                        // When this list is empty, other's list is adopted by reference without
                        // copying. Bit 0x2 is cleared so that any later write copies it first.
                        if (alarmEvents_.isEmpty()) {
                            alarmEvents_ = other.alarmEvents_;
                            bitField0_ = (bitField0_ & ~0x00000002);
                        } else {
                            // Otherwise other's events are appended after the existing ones, which
                            // keeps the order: this builder's entries come first.
                            ensureAlarmEventsIsMutable();
                            alarmEvents_.addAll(other.alarmEvents_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.alarmEvents_.isEmpty()) {
                        // An empty field builder is thrown away and replaced with other's list by
                        // reference, which avoids wrapping every element in a nested builder.
                        if (alarmEventsBuilder_.isEmpty()) {
                            alarmEventsBuilder_.dispose();
                            alarmEventsBuilder_ = null;
                            alarmEvents_ = other.alarmEvents_;
                            bitField0_ = (bitField0_ & ~0x00000002);
                            // A field builder is recreated only when the runtime flag forcing
                            // field builders is on; otherwise the builder stays in list mode.
                            alarmEventsBuilder_ =
                                    GeneratedMessageV3.alwaysUseFieldBuilders ?
                                            getAlarmEventsFieldBuilder() : null;
                        } else {
                            alarmEventsBuilder_.addAllMessages(other.alarmEvents_);
                        }
                    }
                }
                // Unknown fields are merged as well, so leftover wire data from other is kept.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // The Builder, like the message, has no required fields, so a build can never fail
                // this check.
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // The registry is required here, even though this message declares no extensions.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // Each tag is the field number shifted left by three, combined with the
                        // wire type.
                        int tag = input.readTag();
                        switch (tag) {
                            // A tag of 0 marks the end of the input, which ends the loop normally.
                            case 0:
                                done = true;
                                break;
                            // Tag 8 is field 1 with wire type 0 (1 shifted left by 3 gives 8): a
                            // varint read as a boolean.
                            case 8: {
                                isHistory_ = input.readBool();
                                // The bit is set even when false is read, so buildPartial0 copies
                                // the parsed value either way.
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 8
                            // Tag 18 is field 2 with wire type 2 (2 shifted left by 3 is 16, plus
                            // 2): a length-delimited nested event message.
                            case 18: {
                                BasicAlarmEventProto.BasicAlarmEventPB m =
                                        input.readMessage(
                                                BasicAlarmEventProto.BasicAlarmEventPB.parser(),
                                                extensionRegistry);
                                // A repeated field seen many times in the input appends each
                                // occurrence in order to whichever storage mode is active.
                                if (alarmEventsBuilder_ == null) {
                                    ensureAlarmEventsIsMutable();
                                    alarmEvents_.add(m);
                                } else {
                                    alarmEventsBuilder_.addMessage(m);
                                }
                                break;
                            } // case 18
                            default: {
                                // Unrecognised fields are stored in the unknown set. A false
                                // result means an end-group tag was read, which ends this message.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // Stream read failures that arrived wrapped as protocol errors are rethrown as
                    // their original IOException.
                    throw e.unwrapIOException();
                } finally {
                    // onChanged runs even after a failure, so a parent builder learns of fields
                    // that were merged before the error.
                    onChanged();
                } // finally
                return this;
            }
            /**
             * Bit 0x1: isHistory was set on this builder. Bit 0x2: alarmEvents_ is a private
             * ArrayList owned by this builder that it may write to in place.
             */
            private int bitField0_;

            private boolean isHistory_ ;
            /**
             * <code>bool isHistory = 1;</code>
             * @return The isHistory.
             */
            @Override
            public boolean getIsHistory() {
                return isHistory_;
            }
            /**
             * <code>bool isHistory = 1;</code>
             * @param value The isHistory to set.
             * @return This builder for chaining.
             */
            public Builder setIsHistory(boolean value) {

                // Setting false still sets bit 0x1, so buildPartial copies the value into the
                // message.
                isHistory_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }
            /**
             * <code>bool isHistory = 1;</code>
             * @return This builder for chaining.
             */
            public Builder clearIsHistory() {
                // Clears the set bit and restores false, so the built message falls back to its
                // default.
                bitField0_ = (bitField0_ & ~0x00000001);
                isHistory_ = false;
                onChanged();
                return this;
            }

            /**
             * Starts as the shared immutable empty list; bit 0x2 stays clear until the first write
             * makes a private copy. It becomes null once alarmEventsBuilder_ takes over.
             */
            private List<BasicAlarmEventProto.BasicAlarmEventPB> alarmEvents_ =
                    Collections.emptyList();
            private void ensureAlarmEventsIsMutable() {
                // Copy-on-write guard: a list adopted from another message, the shared empty list
                // or one handed to a built message is copied before any in-place change.
                if (!((bitField0_ & 0x00000002) != 0)) {
                    alarmEvents_ = new ArrayList<BasicAlarmEventProto.BasicAlarmEventPB>(alarmEvents_);
                    bitField0_ |= 0x00000002;
                }
            }

            /**
             * Null means list mode. Once created, it owns the elements and alarmEvents_ is null,
             * so each list method below checks this field first.
             */
            private RepeatedFieldBuilderV3<
                    BasicAlarmEventProto.BasicAlarmEventPB, BasicAlarmEventProto.BasicAlarmEventPB.Builder, BasicAlarmEventProto.BasicAlarmEventPBOrBuilder> alarmEventsBuilder_;

            /**
             * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
             */
            public List<BasicAlarmEventProto.BasicAlarmEventPB> getAlarmEventsList() {
                if (alarmEventsBuilder_ == null) {
                    // An unmodifiable view of the live list, so it reflects later adds made
                    // through this builder.
                    return Collections.unmodifiableList(alarmEvents_);
                } else {
                    return alarmEventsBuilder_.getMessageList();
                }
            }
            /**
             * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
             */
            public int getAlarmEventsCount() {
                // Reads the count from whichever storage mode is active.
                if (alarmEventsBuilder_ == null) {
                    return alarmEvents_.size();
                } else {
                    return alarmEventsBuilder_.getCount();
                }
            }
            /**
             * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
             */
            public BasicAlarmEventProto.BasicAlarmEventPB getAlarmEvents(int index) {
                // Throws IndexOutOfBoundsException for an index outside the current count.
                if (alarmEventsBuilder_ == null) {
                    return alarmEvents_.get(index);
                } else {
                    return alarmEventsBuilder_.getMessage(index);
                }
            }
            /**
             * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
             */
            public Builder setAlarmEvents(
                    int index, BasicAlarmEventProto.BasicAlarmEventPB value) {
                if (alarmEventsBuilder_ == null) {
                    // Null is rejected before the copy-on-write step, so the list is not changed
                    // when this throws.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureAlarmEventsIsMutable();
                    alarmEvents_.set(index, value);
                    onChanged();
                } else {
                    alarmEventsBuilder_.setMessage(index, value);
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
             */
            public Builder setAlarmEvents(
                    int index, BasicAlarmEventProto.BasicAlarmEventPB.Builder builderForValue) {
                // The nested builder is built at once, so later changes to builderForValue do not
                // reach this list.
                if (alarmEventsBuilder_ == null) {
                    ensureAlarmEventsIsMutable();
                    alarmEvents_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    alarmEventsBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
             */
            public Builder addAlarmEvents(BasicAlarmEventProto.BasicAlarmEventPB value) {
                // Appends at the end; a null value throws before anything is changed in list mode.
                if (alarmEventsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureAlarmEventsIsMutable();
                    alarmEvents_.add(value);
                    onChanged();
                } else {
                    alarmEventsBuilder_.addMessage(value);
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
             */
            public Builder addAlarmEvents(
                    int index, BasicAlarmEventProto.BasicAlarmEventPB value) {
                // Inserts at index and shifts the later events up; an index from 0 to count
                // inclusive is accepted.
                if (alarmEventsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureAlarmEventsIsMutable();
                    alarmEvents_.add(index, value);
                    onChanged();
                } else {
                    alarmEventsBuilder_.addMessage(index, value);
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
             */
            public Builder addAlarmEvents(
                    BasicAlarmEventProto.BasicAlarmEventPB.Builder builderForValue) {
                // Builds builderForValue now and appends the resulting snapshot.
                if (alarmEventsBuilder_ == null) {
                    ensureAlarmEventsIsMutable();
                    alarmEvents_.add(builderForValue.build());
                    onChanged();
                } else {
                    alarmEventsBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
             */
            public Builder addAlarmEvents(
                    int index, BasicAlarmEventProto.BasicAlarmEventPB.Builder builderForValue) {
                // Builds builderForValue now and inserts the snapshot at index.
                if (alarmEventsBuilder_ == null) {
                    ensureAlarmEventsIsMutable();
                    alarmEvents_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    alarmEventsBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
             */
            public Builder addAllAlarmEvents(
                    Iterable<? extends BasicAlarmEventProto.BasicAlarmEventPB> values) {
                // Appends the values in iteration order after the existing events.
                if (alarmEventsBuilder_ == null) {
                    ensureAlarmEventsIsMutable();
                    AbstractMessageLite.Builder.addAll(
                            values, alarmEvents_);
                    onChanged();
                } else {
                    alarmEventsBuilder_.addAllMessages(values);
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
             */
            public Builder clearAlarmEvents() {
                // List mode drops the list and clears bit 0x2 rather than emptying it in place,
                // because the old list may be shared with a built message.
                if (alarmEventsBuilder_ == null) {
                    alarmEvents_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000002);
                    onChanged();
                } else {
                    alarmEventsBuilder_.clear();
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
             */
            public Builder removeAlarmEvents(int index) {
                // Copies the list first if it is shared, then removes the event at index and
                // shifts the later ones down.
                if (alarmEventsBuilder_ == null) {
                    ensureAlarmEventsIsMutable();
                    alarmEvents_.remove(index);
                    onChanged();
                } else {
                    alarmEventsBuilder_.remove(index);
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
             */
            public BasicAlarmEventProto.BasicAlarmEventPB.Builder getAlarmEventsBuilder(
                    int index) {
                // Switches this builder to field-builder mode for good, because it has to hand out
                // a live nested builder for in-place edits.
                return getAlarmEventsFieldBuilder().getBuilder(index);
            }
            /**
             * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
             */
            public BasicAlarmEventProto.BasicAlarmEventPBOrBuilder getAlarmEventsOrBuilder(
                    int index) {
                // A built event in list mode, or a live view in field-builder mode; the caller
                // should not assume which one it gets.
                if (alarmEventsBuilder_ == null) {
                    return alarmEvents_.get(index);  } else {
                    return alarmEventsBuilder_.getMessageOrBuilder(index);
                }
            }
            /**
             * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
             */
            public List<? extends BasicAlarmEventProto.BasicAlarmEventPBOrBuilder>
            getAlarmEventsOrBuilderList() {
                // Field-builder mode returns its live list of messages or builders; list mode
                // returns an unmodifiable view.
                if (alarmEventsBuilder_ != null) {
                    return alarmEventsBuilder_.getMessageOrBuilderList();
                } else {
                    return Collections.unmodifiableList(alarmEvents_);
                }
            }
            /**
             * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
             */
            public BasicAlarmEventProto.BasicAlarmEventPB.Builder addAlarmEventsBuilder() {
                // Appends a new event builder that starts from the default BasicAlarmEventPB and
                // returns it for in-place editing; this forces field-builder mode.
                return getAlarmEventsFieldBuilder().addBuilder(
                        BasicAlarmEventProto.BasicAlarmEventPB.getDefaultInstance());
            }
            /**
             * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
             */
            public BasicAlarmEventProto.BasicAlarmEventPB.Builder addAlarmEventsBuilder(
                    int index) {
                // Same as above but inserted at index, shifting the later events up.
                return getAlarmEventsFieldBuilder().addBuilder(
                        index, BasicAlarmEventProto.BasicAlarmEventPB.getDefaultInstance());
            }
            /**
             * <code>repeated .common.protobuf.BasicAlarmEventPB alarmEvents = 2;</code>
             */
            public List<BasicAlarmEventProto.BasicAlarmEventPB.Builder>
            getAlarmEventsBuilderList() {
                // Returns the nested builders for all events, first switching to field-builder
                // mode if needed.
                return getAlarmEventsFieldBuilder().getBuilderList();
            }
            private RepeatedFieldBuilderV3<
                    BasicAlarmEventProto.BasicAlarmEventPB, BasicAlarmEventProto.BasicAlarmEventPB.Builder, BasicAlarmEventProto.BasicAlarmEventPBOrBuilder>
            getAlarmEventsFieldBuilder() {
                // Created lazily, only when a nested builder is needed, so plain add and set calls
                // stay on the cheaper list path.
                if (alarmEventsBuilder_ == null) {
                    alarmEventsBuilder_ = new RepeatedFieldBuilderV3<
                            BasicAlarmEventProto.BasicAlarmEventPB, BasicAlarmEventProto.BasicAlarmEventPB.Builder, BasicAlarmEventProto.BasicAlarmEventPBOrBuilder>(
                            alarmEvents_,
                            ((bitField0_ & 0x00000002) != 0),
                            getParentForChildren(),
                            isClean());
                    // The list reference is nulled so that it cannot be used alongside the field
                    // builder, which now holds the only copy of the events.
                    alarmEvents_ = null;
                }
                return alarmEventsBuilder_;
            }
            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Narrows the return type to Builder for chaining; the unknown-field set replaces
                // any collected so far.
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Narrows the return type to Builder; the given unknown fields are combined with
                // those already present.
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:common.protobuf.AlarmQueryResultPB)
        }

        // @@protoc_insertion_point(class_scope:common.protobuf.AlarmQueryResultPB)
        private static final AlarmQueryResultPB DEFAULT_INSTANCE;
        static {
            // Created once at class load with isHistory false and an empty event list; newBuilder
            // and equality shortcuts compare against this exact instance.
            DEFAULT_INSTANCE = new AlarmQueryResultPB();
        }

        public static AlarmQueryResultPB getDefaultInstance() {
            // Shared instance returned for every request of the type's default value.
            return DEFAULT_INSTANCE;
        }

        private static final Parser<AlarmQueryResultPB>
                PARSER = new AbstractParser<AlarmQueryResultPB>() {
            @Override
            public AlarmQueryResultPB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // The partly filled message is attached to the error, so a caller can inspect
                    // what was parsed before the failure.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    // Converted to a protocol error; with no required fields, this path does not
                    // trigger here.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    // Plain stream failures are wrapped as protocol errors that carry the partial
                    // message.
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                // buildPartial is enough, since there are no required fields for build() to
                // enforce.
                return builder.buildPartial();
            }
        };

        public static Parser<AlarmQueryResultPB> parser() {
            // Exposed so that enclosing messages, such as readMessage calls in other parsers, can
            // parse this type as a nested field.
            return PARSER;
        }

        @Override
        public Parser<AlarmQueryResultPB> getParserForType() {
            // Instance-level access to the same static parser, for generic runtime code.
            return PARSER;
        }

        @Override
        public AlarmQueryResultPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Message descriptor and accessor table, both assigned once in the static block below.
     */
    private static final Descriptors.Descriptor
            internal_static_common_protobuf_AlarmQueryResultPB_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_common_protobuf_AlarmQueryResultPB_fieldAccessorTable;

    public static Descriptors.FileDescriptor
    getDescriptor() {
        // File-level descriptor, non-null once this class has finished initializing.
        return descriptor;
    }
    private static Descriptors.FileDescriptor
            descriptor;
    static {
        // The serialized file descriptor as an escaped string; the library decodes it when the
        // descriptor is built below.
        String[] descriptorData = {
                "\n(common/protobuf/alarm_query_result.prot" +
                        "o\022\017common.protobuf\032\'common/protobuf/basi" +
                        "c_alarm_event.proto\"`\n\022AlarmQueryResultP" +
                        "B\022\021\n\tisHistory\030\001 \001(\b\0227\n\013alarmEvents\030\002 \003(" +
                        "\0132\".common.protobuf.BasicAlarmEventPBBD\n" +
                        "+com.garvozo.ignition.common" +
                        ".protocolbuffersB\025AlarmQueryResultProtob" +
                        "\006proto3"
        };
        // Built with BasicAlarmEventProto's file descriptor as its dependency, so that the
        // alarmEvents field type can be resolved.
        descriptor = Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[] {
                                BasicAlarmEventProto.getDescriptor(),
                        });
        // The file defines one message type, so index 0 is this message's descriptor.
        internal_static_common_protobuf_AlarmQueryResultPB_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The capitalised names are field stems that the accessor table joins with get, set and
        // similar prefixes to find the methods reflectively.
        internal_static_common_protobuf_AlarmQueryResultPB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_common_protobuf_AlarmQueryResultPB_descriptor,
                new String[] { "IsHistory", "AlarmEvents", });
        // Touches the dependency's descriptor so that its class is fully initialized along with
        // this one.
        BasicAlarmEventProto.getDescriptor();
    }

}
