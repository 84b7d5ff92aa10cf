/*
 * Defines three immutable protocol buffer messages with builders: SecureSubcriptionUpdatePB holds
 * a 64-bit subscriptionId and an ordered list of SecureValueChangePB entries. Each entry wraps an
 * optional ValueChangePB plus a 32-bit securityHash, and each ValueChangePB pairs an optional
 * TagPathPB with an optional QualifiedValuePB. Values are set on a nested Builder, frozen by
 * build, written by writeTo, and read back by each type's static PARSER, which drives
 * Builder.mergeFrom over a CodedInputStream. The outer static initializer must finish before any
 * descriptor or reflection use. It builds the file descriptor from embedded serialized data and
 * the two imported descriptors, then one descriptor and accessor table per message.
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
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;
import com.garvozo.ignition.common.protocolbuffers.QualifiedValueProto;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SecureSubscriptionUpdateProto {
    /**
     * The private constructor keeps the holder from being instantiated; only its nested message
     * types and static members are meant for use.
     */
    private SecureSubscriptionUpdateProto() {}

    /**
     * The body is empty because the file declares no extensions, so registering with either
     * registry kind leaves the registry unchanged.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {}

    /**
     * The full registry is a subtype of the lite one, so the cast routes both overloads to the
     * same empty body above.
     */
    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    /**
     * Read-only view shared by the message and its Builder, so code that only reads subscriptionId
     * and the entries can accept either one without first calling build.
     */
    public interface SecureSubcriptionUpdatePBOrBuilder extends MessageOrBuilder {
        /**
         * <code>int64 subscriptionId = 1;</code>
         *
         * @return The subscriptionId.
         */
        long getSubscriptionId();

        /**
         * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
         */
        List<SecureValueChangePB> getValueChangesList();

        /**
         * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
         */
        SecureValueChangePB getValueChanges(int index);

        /**
         * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
         */
        int getValueChangesCount();

        /**
         * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
         */
        List<? extends SecureValueChangePBOrBuilder> getValueChangesOrBuilderList();

        /**
         * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
         */
        SecureValueChangePBOrBuilder getValueChangesOrBuilder(int index);
    }

    /**
     * Protobuf type {@code gateway.protobuf.SecureSubcriptionUpdatePB}
     */
    public static final class SecureSubcriptionUpdatePB extends GeneratedMessageV3 implements SecureSubcriptionUpdatePBOrBuilder {
        private static final long serialVersionUID = 0L;
        /**
         * <code>int64 subscriptionId = 1;</code>
         */
        public static final int SUBSCRIPTIONID_FIELD_NUMBER = 1;
        /**
         * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
         */
        public static final int VALUECHANGES_FIELD_NUMBER = 2;

        /**
         * Zero doubles as the unset value: writeTo skips a zero id and
         * mergeFrom(SecureSubcriptionUpdatePB) ignores it, so an update with id 0 cannot be told
         * apart from one whose id was never set.
         */
        private long subscriptionId_ = 0L;
        /**
         * Holds the entry list handed over by the builder at build time, or the empty list for
         * instances made by the no-argument constructor. The message does not change it
         * afterwards, and the getters below return it without copying.
         */
        private List<SecureValueChangePB> valueChanges_;

        /**
         * Used by buildPartial. The superclass takes what it needs from the builder, and this
         * class's fields are filled in right afterwards by buildPartialRepeatedFields and
         * buildPartial0, so valueChanges_ is null only during that window.
         */
        private SecureSubcriptionUpdatePB(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        /**
         * Used for DEFAULT_INSTANCE and newInstance; setting the empty list here lets the getters,
         * equals and writeTo run on a default message without null checks.
         */
        private SecureSubcriptionUpdatePB() {
            valueChanges_ = Collections.emptyList();
        }

        /**
         * Hook the library calls when it needs a fresh empty instance of this type; the parameter
         * only selects this overload and is not read.
         */
        protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new SecureSubcriptionUpdatePB();
        }

        /**
         * Returns the first message type of this file's descriptor, set up in the outer static
         * initializer; touching it triggers that initializer if it has not yet run.
         */
        public static final Descriptors.Descriptor getDescriptor() {
            return SecureSubscriptionUpdateProto.internal_static_gateway_protobuf_SecureSubcriptionUpdatePB_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            // Binds the reflection accessors for this message and its Builder on first use,
            // against the field names SubscriptionId and ValueChanges given when the table was
            // created.
            return SecureSubscriptionUpdateProto.internal_static_gateway_protobuf_SecureSubcriptionUpdatePB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            SecureSubcriptionUpdatePB.class, Builder.class);
        }

        /**
         * <code>int64 subscriptionId = 1;</code>
         *
         * @return The subscriptionId.
         */
        @Override

        public long getSubscriptionId() {
            return subscriptionId_;
        }

        /**
         * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
         */
        @Override
        public List<SecureValueChangePB> getValueChangesList() {
            // Returns the stored list itself. For a built message it is either the shared empty
            // list or a list the builder wrapped or handed over and no longer edits, so callers
            // should not try to change it.
            return valueChanges_;
        }

        /**
         * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
         */
        @Override
        public List<? extends SecureValueChangePBOrBuilder> getValueChangesOrBuilderList() {
            // Returns the same list as above, typed as the read-only interface; this works because
            // each SecureValueChangePB implements SecureValueChangePBOrBuilder.
            return valueChanges_;
        }

        /**
         * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
         */
        @Override
        public int getValueChangesCount() {
            return valueChanges_.size();
        }

        /**
         * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
         */
        @Override
        public SecureValueChangePB getValueChanges(int index) {
            // An index outside zero to count minus one throws the list's
            // IndexOutOfBoundsException; there is no default entry for missing positions.
            return valueChanges_.get(index);
        }

        /**
         * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
         */
        @Override
        public SecureValueChangePBOrBuilder getValueChangesOrBuilder(int index) {
            return valueChanges_.get(index);
        }

        /**
         * Cache for isInitialized: -1 means not yet checked, 1 means initialized and 0 means not;
         * only 1 is ever stored in this class.
         */
        private byte memoizedIsInitialized = -1;

        @Override

        public final boolean isInitialized() {
            // No field of this message is required, so the first call falls through, stores 1 and
            // returns true, and later calls return the cached value; build therefore does not
            // throw for this type.
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Fields are written in field-number order. The id uses implicit presence, so a zero
            // id writes nothing; for example, id 5 writes the tag byte for field 1 followed by a
            // one-byte varint.
            if (subscriptionId_ != 0L) {
                output.writeInt64(1, subscriptionId_);
            }
            // Each entry becomes its own length-delimited record with field number 2, in list
            // order; the parser appends records as it reads them, so a round trip keeps the order.
            for (int i = 0; i < valueChanges_.size(); i++) {
                output.writeMessage(2, valueChanges_.get(i));
            }
            // Fields the parser did not recognise are written back after the known ones, so data
            // from a wider schema survives a parse and re-serialise cycle.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // -1 marks a size not yet computed; because the message is immutable, the first result
            // can be cached and reused by later calls and by enclosing messages.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            // This must skip exactly what writeTo skips; otherwise the length prefixes written by
            // an enclosing message would disagree with the bytes. For id 5 this adds 2 bytes (tag
            // plus one varint byte); for id -1 it adds 11, since a negative int64 varint takes ten
            // bytes.
            if (subscriptionId_ != 0L) {
                size += CodedOutputStream
                        .computeInt64Size(1, subscriptionId_);
            }
            // computeMessageSize counts the tag, the length prefix and the entry's own size; an
            // empty SecureValueChangePB adds 2 bytes, one for the tag and one for the zero length.
            for (int i = 0; i < valueChanges_.size(); i++) {
                size += CodedOutputStream
                        .computeMessageSize(2, valueChanges_.get(i));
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
            // An object of another class is handed to the superclass comparison instead of being
            // rejected here.
            if (!(obj instanceof SecureSubcriptionUpdatePB)) {
                return super.equals(obj);
            }
            SecureSubcriptionUpdatePB other = (SecureSubcriptionUpdatePB) obj;

            // Compares the id, then the lists element by element through List.equals, which calls
            // each entry's equals, then the unknown fields. Entry order matters, so [a, b] and [b,
            // a] are unequal.
            if (getSubscriptionId()
                    != other.getSubscriptionId()) return false;
            if (!getValueChangesList()
                    .equals(other.getValueChangesList())) return false;
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // 0 is the not-yet-computed marker; a message whose hash comes out as exactly 0
            // recomputes it on each call but gets the same value.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // Folds in the descriptor, then each field number and value with their own
            // multipliers, then the unknown fields. Every input here also takes part in equals, so
            // equal messages hash alike.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + SUBSCRIPTIONID_FIELD_NUMBER;
            // The id is folded in even when it is 0, while the list below contributes only when
            // non-empty. Internal.hashLong reduces the 64 bits to an int by xoring the upper and
            // lower halves, so 1L << 32 and 1 both give 1.
            hash = (53 * hash) + Internal.hashLong(
                    getSubscriptionId());
            if (getValueChangesCount() > 0) {
                hash = (37 * hash) + VALUECHANGES_FIELD_NUMBER;
                hash = (53 * hash) + getValueChangesList().hashCode();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Every byte-based overload hands its input to PARSER, which reads it into a fresh Builder
         * and returns buildPartial. Malformed input throws InvalidProtocolBufferException, and an
         * empty input yields a message equal to the default instance.
         */
        public static SecureSubcriptionUpdatePB parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SecureSubcriptionUpdatePB parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SecureSubcriptionUpdatePB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SecureSubcriptionUpdatePB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SecureSubcriptionUpdatePB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SecureSubcriptionUpdatePB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Stream overloads go through parseWithIOException, which turns a wrapped read failure
         * back into the plain IOException so it is not reported as bad protocol data.
         */
        public static SecureSubcriptionUpdatePB parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static SecureSubcriptionUpdatePB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Delimited forms first read a varint byte count and then parse exactly that many bytes,
         * so several messages can follow one another on a single stream; a stream already at its
         * end yields null instead of a message.
         */
        public static SecureSubcriptionUpdatePB parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static SecureSubcriptionUpdatePB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * The caller keeps ownership of the CodedInputStream; parsing stops at the end of its
         * input or at an end-group tag, leaving the stream positioned after what was read.
         */
        public static SecureSubcriptionUpdatePB parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static SecureSubcriptionUpdatePB parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            // Because this is called on DEFAULT_INSTANCE, toBuilder takes its first branch and
            // returns an empty Builder without merging anything.
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(SecureSubcriptionUpdatePB prototype) {
            // Starts empty and merges the prototype, so only its non-zero id, its entries and its
            // unknown fields are copied in.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            // Skips the merge for the default instance, since mergeFrom would return at once for
            // it anyway.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                GeneratedMessageV3.BuilderParent parent) {
            // A builder created with a parent reports its changes upward, which lets an enclosing
            // message's builder learn that a nested value was edited.
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code gateway.protobuf.SecureSubcriptionUpdatePB}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                SecureSubcriptionUpdatePBOrBuilder {

            /**
             * Holds two unrelated flags. 0x1 records that setSubscriptionId or the parser set the
             * id, and 0x2 records that valueChanges_ is a private ArrayList this builder may
             * change in place; without 0x2 the list may be shared and must be copied first.
             */
            private int bitField0_;
            private long subscriptionId_;
            /**
             * Starts as the shared immutable empty list; ensureValueChangesIsMutable replaces it
             * with an ArrayList on the first edit.
             */
            private List<SecureValueChangePB> valueChanges_ =
                    Collections.emptyList();
            /**
             * Null until a nested entry builder is requested. Once created, it owns the entries
             * and valueChanges_ is set to null, so each entry accessor first checks which of the
             * two stores is active.
             */
            private RepeatedFieldBuilderV3<SecureValueChangePB, SecureValueChangePB.Builder, SecureValueChangePBOrBuilder> valueChangesBuilder_;

            private Builder() {
                super();
            }

            private Builder(
                    GeneratedMessageV3.BuilderParent parent) {
                super(parent);
            }

            public static final Descriptors.Descriptor
            getDescriptor() {
                return SecureSubscriptionUpdateProto.internal_static_gateway_protobuf_SecureSubcriptionUpdatePB_descriptor;
            }

            @Override

            protected GeneratedMessageV3.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return SecureSubscriptionUpdateProto.internal_static_gateway_protobuf_SecureSubcriptionUpdatePB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                SecureSubcriptionUpdatePB.class, Builder.class);
            }

            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                subscriptionId_ = 0L;
                // In list mode the shared empty list comes back; in field-builder mode the field
                // builder is kept and emptied, and valueChanges_ stays null as that mode requires.
                if (valueChangesBuilder_ == null) {
                    valueChanges_ = Collections.emptyList();
                } else {
                    valueChanges_ = null;
                    valueChangesBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000002);
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return SecureSubscriptionUpdateProto.internal_static_gateway_protobuf_SecureSubcriptionUpdatePB_descriptor;
            }

            @Override
            public SecureSubcriptionUpdatePB getDefaultInstanceForType() {
                return SecureSubcriptionUpdatePB.getDefaultInstance();
            }

            @Override
            public SecureSubcriptionUpdatePB build() {
                // Checks initialization on the built message rather than on the builder; for this
                // type it always passes, so build returns the same result as buildPartial.
                SecureSubcriptionUpdatePB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public SecureSubcriptionUpdatePB buildPartial() {
                // Repeated fields are transferred first and unconditionally. The scalar copy runs
                // only when some bit is set, and with no bits set the result keeps its
                // field-initializer value of 0.
                SecureSubcriptionUpdatePB result = new SecureSubcriptionUpdatePB(this);
                buildPartialRepeatedFields(result);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                // Lets the library record that this builder has produced a message, so that later
                // edits again notify a parent builder.
                onBuilt();
                return result;
            }

            private void buildPartialRepeatedFields(SecureSubcriptionUpdatePB result) {
                if (valueChangesBuilder_ == null) {
                    // In list mode with an owned list, the list is wrapped unmodifiable and
                    // ownership is dropped, so the message gets a list this builder will no longer
                    // edit. For example, after two adds and a build, a third add copies the two
                    // entries into a new ArrayList, and the built message still sees two.
                    if (((bitField0_ & 0x00000002) != 0)) {
                        valueChanges_ = Collections.unmodifiableList(valueChanges_);
                        bitField0_ = (bitField0_ & ~0x00000002);
                    }
                    result.valueChanges_ = valueChanges_;
                } else {
                    // In field-builder mode the entries come from building the field builder's
                    // list instead.
                    result.valueChanges_ = valueChangesBuilder_.build();
                }
            }

            private void buildPartial0(SecureSubcriptionUpdatePB result) {
                // Copies the id only when bit 0x1 is set; setSubscriptionId(0) sets the bit but
                // copies the same 0 the result already has.
                int from_bitField0_ = bitField0_;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.subscriptionId_ = subscriptionId_;
                }
            }

            @Override
            public Builder clone() {
                // The copy is made by the superclass; the covariant return only saves callers a
                // cast.
                return super.clone();
            }

            /**
             * These reflective setters defer to the superclass, which uses the accessor table
             * built from this type's descriptor to reach the typed methods below.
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
                // Another SecureSubcriptionUpdatePB takes the typed merge below; anything else
                // goes to the superclass reflective merge, which rejects messages whose descriptor
                // differs.
                if (other instanceof SecureSubcriptionUpdatePB) {
                    return mergeFrom((SecureSubcriptionUpdatePB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(SecureSubcriptionUpdatePB other) {
                // Merging the default instance adds nothing, so it returns before touching any
                // state or sending a change notice.
                if (other == SecureSubcriptionUpdatePB.getDefaultInstance()) return this;
                // Only a non-zero incoming id overrides. With this builder at 7, merging an id of
                // 0 keeps 7 while merging 9 sets 9; a set id is never cleared by a merge.
                if (other.getSubscriptionId() != 0L) {
                    setSubscriptionId(other.getSubscriptionId());
                }
                if (valueChangesBuilder_ == null) {
                    // List mode. When this builder has no entries, it adopts the other message's
                    // list by reference and clears bit 0x2, so any later edit copies first;
                    // otherwise it takes ownership and appends, turning [a] plus [b, c] into [a,
                    // b, c].
                    if (!other.valueChanges_.isEmpty()) {
                        if (valueChanges_.isEmpty()) {
                            valueChanges_ = other.valueChanges_;
                            bitField0_ = (bitField0_ & ~0x00000002);
                        } else {
                            ensureValueChangesIsMutable();
                            valueChanges_.addAll(other.valueChanges_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.valueChanges_.isEmpty()) {
                        // Field-builder mode with no entries yet: the empty field builder is
                        // disposed and the other list adopted as in list mode, and a new field
                        // builder is made only when the library flag alwaysUseFieldBuilders is
                        // set. With entries present, the incoming ones are appended.
                        if (valueChangesBuilder_.isEmpty()) {
                            valueChangesBuilder_.dispose();
                            valueChangesBuilder_ = null;
                            valueChanges_ = other.valueChanges_;
                            bitField0_ = (bitField0_ & ~0x00000002);
                            valueChangesBuilder_ =
                                    alwaysUseFieldBuilders ? getValueChangesFieldBuilder() : null;
                        } else {
                            valueChangesBuilder_.addAllMessages(other.valueChanges_);
                        }
                    }
                }
                // Unknown fields of both sides are combined, then a change notice goes out even
                // when only unknown fields differed.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // No field is required, so a builder counts as complete in any state.
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // A null registry is rejected before any bytes are consumed, so a failed call
                // leaves both the stream and the builder untouched.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // A tag packs the field number shifted left by three with the wire type in
                        // the low three bits. readTag returns 0 at the end of the input or of the
                        // current length-limited message, which ends the loop.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // 8 is field 1 with wire type 0, a varint. If field 1 appears more
                            // than once, the last value read wins.
                            case 8: {
                                subscriptionId_ = input.readInt64();
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 8
                            // 18 is field 2 with wire type 2, length-delimited; each record is
                            // parsed as a whole SecureValueChangePB and appended to whichever
                            // store is active. A field 1 sent as length-delimited (tag 10) matches
                            // neither case and is kept as an unknown field.
                            case 18: {
                                SecureValueChangePB m =
                                        input.readMessage(
                                                SecureValueChangePB.parser(),
                                                extensionRegistry);
                                if (valueChangesBuilder_ == null) {
                                    ensureValueChangesIsMutable();
                                    valueChanges_.add(m);
                                } else {
                                    valueChangesBuilder_.addMessage(m);
                                }
                                break;
                            } // case 18
                            default: {
                                // Other tags are stored with the unknown fields; parseUnknownField
                                // returns false only for an end-group tag, which ends this
                                // message's data.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // Rethrows the underlying IOException when the protocol exception is wrapping
                    // one, so callers can tell read failures from malformed data.
                    throw e.unwrapIOException();
                } finally {
                    // Runs on success and on failure, so a parent builder is notified even when
                    // parsing stops partway; entries read before the failure stay in this builder.
                    onChanged();
                } // finally
                return this;
            }

            /**
             * <code>int64 subscriptionId = 1;</code>
             *
             * @return The subscriptionId.
             */
            @Override

            public long getSubscriptionId() {
                return subscriptionId_;
            }

            /**
             * <code>int64 subscriptionId = 1;</code>
             *
             * @param value The subscriptionId to set.
             * @return This builder for chaining.
             */
            public Builder setSubscriptionId(long value) {

                // Setting 0 still sets bit 0x1, yet buildPartial0 copies the same 0 as an unset
                // id, and writeTo skips it.
                subscriptionId_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * <code>int64 subscriptionId = 1;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearSubscriptionId() {
                // Dropping the bit and restoring 0 returns the id to its unset state.
                bitField0_ = (bitField0_ & ~0x00000001);
                subscriptionId_ = 0L;
                onChanged();
                return this;
            }

            private void ensureValueChangesIsMutable() {
                // Copy-on-write: a list that is not owned (the shared empty list, one handed to a
                // built message, or one adopted from a merge) is copied into a new ArrayList
                // before the first change, and ownership is recorded.
                if (!((bitField0_ & 0x00000002) != 0)) {
                    valueChanges_ = new ArrayList<>(valueChanges_);
                    bitField0_ |= 0x00000002;
                }
            }

            /**
             * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
             */
            @Override
            public List<SecureValueChangePB> getValueChangesList() {
                // In list mode this is an unmodifiable view of the current list, not a snapshot;
                // after a later copy-on-write the view still points at the old list.
                if (valueChangesBuilder_ == null) {
                    return Collections.unmodifiableList(valueChanges_);
                } else {
                    return valueChangesBuilder_.getMessageList();
                }
            }

            /**
             * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
             */
            @Override
            public int getValueChangesCount() {
                // Answers from whichever store is active, so the count matches getValueChangesList
                // in both modes.
                if (valueChangesBuilder_ == null) {
                    return valueChanges_.size();
                } else {
                    return valueChangesBuilder_.getCount();
                }
            }

            /**
             * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
             */
            @Override
            public SecureValueChangePB getValueChanges(int index) {
                if (valueChangesBuilder_ == null) {
                    return valueChanges_.get(index);
                } else {
                    return valueChangesBuilder_.getMessage(index);
                }
            }

            /**
             * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
             */
            public Builder setValueChanges(
                    int index, SecureValueChangePB value) {
                // The explicit null check covers only the list path; the field-builder path hands
                // the value on to the field builder. An index outside the current list throws from
                // the list's set.
                if (valueChangesBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureValueChangesIsMutable();
                    valueChanges_.set(index, value);
                    onChanged();
                } else {
                    valueChangesBuilder_.setMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
             */
            public Builder setValueChanges(
                    int index, SecureValueChangePB.Builder builderForValue) {
                // The given builder is built at once, so the stored entry is a snapshot; later
                // edits to builderForValue do not reach this list.
                if (valueChangesBuilder_ == null) {
                    ensureValueChangesIsMutable();
                    valueChanges_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    valueChangesBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
             */
            public Builder addValueChanges(SecureValueChangePB value) {
                // Appends at the end; in list mode, the first add after a build or merge copies
                // the list before changing it.
                if (valueChangesBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureValueChangesIsMutable();
                    valueChanges_.add(value);
                    onChanged();
                } else {
                    valueChangesBuilder_.addMessage(value);
                }
                return this;
            }

            /**
             * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
             */
            public Builder addValueChanges(
                    int index, SecureValueChangePB value) {
                // Inserts before the element now at index, shifting later ones right; an index
                // equal to the count appends, and larger values throw.
                if (valueChangesBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureValueChangesIsMutable();
                    valueChanges_.add(index, value);
                    onChanged();
                } else {
                    valueChangesBuilder_.addMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
             */
            public Builder addValueChanges(
                    SecureValueChangePB.Builder builderForValue) {
                // Builds the passed builder now and appends the resulting message, so further
                // edits to that builder are not seen here.
                if (valueChangesBuilder_ == null) {
                    ensureValueChangesIsMutable();
                    valueChanges_.add(builderForValue.build());
                    onChanged();
                } else {
                    valueChangesBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
             */
            public Builder addValueChanges(
                    int index, SecureValueChangePB.Builder builderForValue) {
                if (valueChangesBuilder_ == null) {
                    ensureValueChangesIsMutable();
                    valueChanges_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    valueChangesBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
             */
            public Builder addAllValueChanges(
                    Iterable<? extends SecureValueChangePB> values) {
                // Makes the list owned, then hands the whole iterable to the library helper to
                // append; in field-builder mode the field builder appends the values instead.
                if (valueChangesBuilder_ == null) {
                    ensureValueChangesIsMutable();
                    AbstractMessageLite.Builder.addAll(
                            values, valueChanges_);
                    onChanged();
                } else {
                    valueChangesBuilder_.addAllMessages(values);
                }
                return this;
            }

            /**
             * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
             */
            public Builder clearValueChanges() {
                // In list mode the shared empty list replaces the old one and ownership is
                // dropped, so a list already given to a built message is left alone.
                if (valueChangesBuilder_ == null) {
                    valueChanges_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000002);
                    onChanged();
                } else {
                    valueChangesBuilder_.clear();
                }
                return this;
            }

            /**
             * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
             */
            public Builder removeValueChanges(int index) {
                // Copy-on-write applies to removal too: removing index 0 just after a build copies
                // first, leaving the built message's entries intact.
                if (valueChangesBuilder_ == null) {
                    ensureValueChangesIsMutable();
                    valueChanges_.remove(index);
                    onChanged();
                } else {
                    valueChangesBuilder_.remove(index);
                }
                return this;
            }

            /**
             * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
             */
            public SecureValueChangePB.Builder getValueChangesBuilder(
                    int index) {
                // Switches this builder to field-builder mode for good; edits made through the
                // returned nested builder show up in this builder's entries and in the next build.
                return getValueChangesFieldBuilder().getBuilder(index);
            }

            /**
             * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
             */
            @Override
            public SecureValueChangePBOrBuilder getValueChangesOrBuilder(
                    int index) {
                if (valueChangesBuilder_ == null) {
                    return valueChanges_.get(index);
                } else {
                    return valueChangesBuilder_.getMessageOrBuilder(index);
                }
            }

            /**
             * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
             */
            @Override
            public List<? extends SecureValueChangePBOrBuilder>
            getValueChangesOrBuilderList() {
                // Field-builder mode returns a view mixing built messages and live nested
                // builders; list mode returns an unmodifiable view of the list.
                if (valueChangesBuilder_ != null) {
                    return valueChangesBuilder_.getMessageOrBuilderList();
                } else {
                    return Collections.unmodifiableList(valueChanges_);
                }
            }

            /**
             * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
             */
            public SecureValueChangePB.Builder addValueChangesBuilder() {
                // Appends a default entry and returns its builder, so the entry exists and will be
                // serialised even if the caller never edits it.
                return getValueChangesFieldBuilder().addBuilder(
                        SecureValueChangePB.getDefaultInstance());
            }

            /**
             * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
             */
            public SecureValueChangePB.Builder addValueChangesBuilder(
                    int index) {
                return getValueChangesFieldBuilder().addBuilder(
                        index, SecureValueChangePB.getDefaultInstance());
            }

            /**
             * <code>repeated .gateway.protobuf.SecureValueChangePB valueChanges = 2;</code>
             */
            public List<SecureValueChangePB.Builder>
            getValueChangesBuilderList() {
                return getValueChangesFieldBuilder().getBuilderList();
            }

            private RepeatedFieldBuilderV3<SecureValueChangePB, SecureValueChangePB.Builder, SecureValueChangePBOrBuilder>
            getValueChangesFieldBuilder() {
                // The first call moves the current list into a new RepeatedFieldBuilderV3, passing
                // whether the list is owned so it knows whether to copy before editing, plus the
                // parent for change notices and the current clean state. valueChanges_ is then set
                // to null, so every path must use the field builder.
                if (valueChangesBuilder_ == null) {
                    valueChangesBuilder_ = new RepeatedFieldBuilderV3<>(
                            valueChanges_,
                            ((bitField0_ & 0x00000002) != 0),
                            getParentForChildren(),
                            isClean());
                    valueChanges_ = null;
                }
                return valueChangesBuilder_;
            }

            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // This final override defers to the superclass and fixes the return type to this
                // Builder for chained calls.
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }

        /**
         * Shared empty message returned by getDefaultInstance and used as the starting point for
         * every newBuilder; it is created once when this class initialises.
         */
        private static final SecureSubcriptionUpdatePB DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new SecureSubcriptionUpdatePB();
        }

        public static SecureSubcriptionUpdatePB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<SecureSubcriptionUpdatePB>
                PARSER = new AbstractParser<>() {
            @Override
            public SecureSubcriptionUpdatePB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // Parses into a fresh builder. On any failure, the fields read so far are built
                // without checks and attached to the thrown InvalidProtocolBufferException as the
                // unfinished message, so callers can inspect partial data.
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    // An UninitializedMessageException is turned into an
                    // InvalidProtocolBufferException, so parse methods report one exception type.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                // buildPartial skips the initialization check that build would run; for this type
                // the two give the same result.
                return builder.buildPartial();
            }
        };

        /**
         * Returns the same PARSER instance used by every static parseFrom above.
         */
        public static Parser<SecureSubcriptionUpdatePB> parser() {
            return PARSER;
        }

        @Override
        public Parser<SecureSubcriptionUpdatePB> getParserForType() {
            return PARSER;
        }

        @Override
        public SecureSubcriptionUpdatePB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Read-only view of one entry. hasValueChange tells an absent value apart from an empty one,
     * which getValueChange alone cannot, since it returns the default instance when absent.
     */
    public interface SecureValueChangePBOrBuilder extends MessageOrBuilder {
        /**
         * <code>.gateway.protobuf.ValueChangePB valueChange = 1;</code>
         *
         * @return Whether the valueChange field is set.
         */
        boolean hasValueChange();

        /**
         * <code>.gateway.protobuf.ValueChangePB valueChange = 1;</code>
         *
         * @return The valueChange.
         */
        ValueChangePB getValueChange();

        /**
         * <code>.gateway.protobuf.ValueChangePB valueChange = 1;</code>
         */
        ValueChangePBOrBuilder getValueChangeOrBuilder();

        /**
         * <code>int32 securityHash = 2;</code>
         *
         * @return The securityHash.
         */
        int getSecurityHash();
    }

    /**
     * One list entry: an optional ValueChangePB whose presence is tracked in bitField0_, and a
     * securityHash with implicit presence, where 0 means unset.
     */
    public static final class SecureValueChangePB extends GeneratedMessageV3 implements SecureValueChangePBOrBuilder {
        private static final long serialVersionUID = 0L;
        /**
         * Only bit 0x1 is used in the message, marking valueChange as present; securityHash has no
         * presence bit here.
         */
        private int bitField0_;
        /**
         * <code>.gateway.protobuf.ValueChangePB valueChange = 1;</code>
         */
        public static final int VALUECHANGE_FIELD_NUMBER = 1;
        /**
         * Null when the value is absent; the getters substitute ValueChangePB's default instance,
         * so callers never see null.
         */
        private ValueChangePB valueChange_;
        /**
         * <code>int32 securityHash = 2;</code>
         */
        public static final int SECURITYHASH_FIELD_NUMBER = 2;

        private SecureValueChangePB(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        /**
         * Leaves valueChange_ null and securityHash_ 0, the state of DEFAULT_INSTANCE.
         */
        private SecureValueChangePB() {}

        protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new SecureValueChangePB();
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return SecureSubscriptionUpdateProto.internal_static_gateway_protobuf_SecureValueChangePB_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return SecureSubscriptionUpdateProto.internal_static_gateway_protobuf_SecureValueChangePB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            SecureValueChangePB.class, Builder.class);
        }

        /**
         * <code>.gateway.protobuf.ValueChangePB valueChange = 1;</code>
         *
         * @return Whether the valueChange field is set.
         */
        @Override

        public boolean hasValueChange() {
            // Presence is read from the bit rather than from a null check on valueChange_.
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>.gateway.protobuf.ValueChangePB valueChange = 1;</code>
         *
         * @return The valueChange.
         */
        @Override

        public ValueChangePB getValueChange() {
            // Never returns null; use hasValueChange to tell a missing value from a present but
            // empty one.
            return valueChange_ == null ? ValueChangePB.getDefaultInstance() : valueChange_;
        }

        /**
         * <code>.gateway.protobuf.ValueChangePB valueChange = 1;</code>
         */
        @Override

        public ValueChangePBOrBuilder getValueChangeOrBuilder() {
            return valueChange_ == null ? ValueChangePB.getDefaultInstance() : valueChange_;
        }

        /**
         * Declared after the getters but initialised with the other fields; 0 is both the default
         * and the value writeTo skips.
         */
        private int securityHash_ = 0;

        /**
         * <code>int32 securityHash = 2;</code>
         *
         * @return The securityHash.
         */
        @Override

        public int getSecurityHash() {
            return securityHash_;
        }

        private byte memoizedIsInitialized = -1;

        @Override

        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            // As with the update message, no field is checked, so 1 is stored and true returned on
            // the first call.
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Written whenever the bit is set, even for an empty value: an explicitly set empty
            // ValueChangePB costs 2 bytes (tag and zero length), while an absent one costs none.
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeMessage(1, getValueChange());
            }
            // A zero hash is skipped. writeInt32 sign-extends negative values to ten varint bytes,
            // so -1 takes 11 bytes with its tag, while 1 takes 2.
            if (securityHash_ != 0) {
                output.writeInt32(2, securityHash_);
            }
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            // Mirrors writeTo check for check, which keeps enclosing length prefixes correct; the
            // result is cached in memoizedSize.
            if (((bitField0_ & 0x00000001) != 0)) {
                size += CodedOutputStream
                        .computeMessageSize(1, getValueChange());
            }
            if (securityHash_ != 0) {
                size += CodedOutputStream
                        .computeInt32Size(2, securityHash_);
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
            if (!(obj instanceof SecureValueChangePB)) {
                return super.equals(obj);
            }
            SecureValueChangePB other = (SecureValueChangePB) obj;

            // Presence is compared before content, so an absent value and a present empty value
            // are unequal even though getValueChange returns messages with the same content for
            // both.
            if (hasValueChange() != other.hasValueChange()) return false;
            if (hasValueChange()) {
                if (!getValueChange()
                        .equals(other.getValueChange())) return false;
            }
            if (getSecurityHash()
                    != other.getSecurityHash()) return false;
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            // The value enters the hash only when present, matching equals; securityHash is always
            // mixed in, added as its raw int.
            if (hasValueChange()) {
                hash = (37 * hash) + VALUECHANGE_FIELD_NUMBER;
                hash = (53 * hash) + getValueChange().hashCode();
            }
            hash = (37 * hash) + SECURITYHASH_FIELD_NUMBER;
            hash = (53 * hash) + getSecurityHash();
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Same delegation as the update message: byte inputs go straight to PARSER, and stream
         * inputs go through the IOException-unwrapping helpers. This PARSER is also what the
         * update message's parse loop uses for each entry.
         */
        public static SecureValueChangePB parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SecureValueChangePB parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SecureValueChangePB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SecureValueChangePB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SecureValueChangePB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SecureValueChangePB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SecureValueChangePB parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static SecureValueChangePB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static SecureValueChangePB parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static SecureValueChangePB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static SecureValueChangePB parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static SecureValueChangePB parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(SecureValueChangePB prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                GeneratedMessageV3.BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code gateway.protobuf.SecureValueChangePB}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                SecureValueChangePBOrBuilder {

            /**
             * Builder bits: 0x1 marks valueChange as set and 0x2 marks securityHash as set; only
             * 0x1 is carried into the built message.
             */
            private int bitField0_;
            private ValueChangePB valueChange_;
            /**
             * When non-null, this holds the value and valueChange_ is null; the getters below
             * check it first.
             */
            private SingleFieldBuilderV3<ValueChangePB, ValueChangePB.Builder, ValueChangePBOrBuilder> valueChangeBuilder_;
            private int securityHash_;

            private Builder() {
                // Creates the nested field builder up front only when the library flag
                // alwaysUseFieldBuilders is set; otherwise it waits until it is first needed.
                maybeForceBuilderInitialization();
            }

            private Builder(
                    GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            public static final Descriptors.Descriptor
            getDescriptor() {
                return SecureSubscriptionUpdateProto.internal_static_gateway_protobuf_SecureValueChangePB_descriptor;
            }

            @Override

            protected GeneratedMessageV3.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return SecureSubscriptionUpdateProto.internal_static_gateway_protobuf_SecureValueChangePB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                SecureValueChangePB.class, Builder.class);
            }

            private void maybeForceBuilderInitialization() {
                if (SecureValueChangePB.alwaysUseFieldBuilders) {
                    getValueChangeFieldBuilder();
                }
            }

            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                valueChange_ = null;
                // A field builder is disposed rather than just dropped, detaching it from this
                // builder so later edits made through it no longer notify here.
                if (valueChangeBuilder_ != null) {
                    valueChangeBuilder_.dispose();
                    valueChangeBuilder_ = null;
                }
                securityHash_ = 0;
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return SecureSubscriptionUpdateProto.internal_static_gateway_protobuf_SecureValueChangePB_descriptor;
            }

            @Override
            public SecureValueChangePB getDefaultInstanceForType() {
                return SecureValueChangePB.getDefaultInstance();
            }

            @Override
            public SecureValueChangePB build() {
                SecureValueChangePB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public SecureValueChangePB buildPartial() {
                SecureValueChangePB result = new SecureValueChangePB(this);
                // With no bits set, the result stays as the constructor left it: no value and hash
                // 0.
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            private void buildPartial0(SecureValueChangePB result) {
                int from_bitField0_ = bitField0_;
                // Collects only the presence bits the message keeps. Builder bits 0x3 give the
                // result 0x1 with the hash copied, and bits 0x2 alone give the result 0 with the
                // hash copied.
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    // In field-builder mode the nested builder is built here, so the message
                    // receives a finished ValueChangePB.
                    result.valueChange_ = valueChangeBuilder_ == null
                            ? valueChange_ : valueChangeBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    result.securityHash_ = securityHash_;
                }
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

            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof SecureValueChangePB) {
                    return mergeFrom((SecureValueChangePB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(SecureValueChangePB other) {
                if (other == SecureValueChangePB.getDefaultInstance()) return this;
                // The value is merged into any existing one field by field rather than replaced,
                // while a non-zero hash overwrites; a zero hash in other leaves this builder's
                // hash alone.
                if (other.hasValueChange()) {
                    mergeValueChange(other.getValueChange());
                }
                if (other.getSecurityHash() != 0) {
                    setSecurityHash(other.getSecurityHash());
                }
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                if (extensionRegistry == null) {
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
                            // 10 is field 1 with wire type 2. The bytes are read straight into the
                            // nested builder, so a second occurrence of field 1 merges into the
                            // first instead of replacing it; this also puts the builder into
                            // field-builder mode.
                            case 10: {
                                input.readMessage(
                                        getValueChangeFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            // 16 is field 2 with wire type 0; readInt32 decodes the varint, and
                            // the last occurrence wins.
                            case 16: {
                                securityHash_ = input.readInt32();
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 16
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    throw e.unwrapIOException();
                } finally {
                    onChanged();
                } // finally
                return this;
            }

            /**
             * <code>.gateway.protobuf.ValueChangePB valueChange = 1;</code>
             *
             * @return Whether the valueChange field is set.
             */
            @Override

            public boolean hasValueChange() {
                return ((bitField0_ & 0x00000001) != 0);
            }

            /**
             * <code>.gateway.protobuf.ValueChangePB valueChange = 1;</code>
             *
             * @return The valueChange.
             */
            @Override

            public ValueChangePB getValueChange() {
                if (valueChangeBuilder_ == null) {
                    return valueChange_ == null ? ValueChangePB.getDefaultInstance() : valueChange_;
                } else {
                    return valueChangeBuilder_.getMessage();
                }
            }

            /**
             * <code>.gateway.protobuf.ValueChangePB valueChange = 1;</code>
             */
            public Builder setValueChange(ValueChangePB value) {
                // Replaces any earlier value wholesale; use mergeValueChange to combine values.
                // The explicit null check covers only the direct path.
                if (valueChangeBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    valueChange_ = value;
                } else {
                    valueChangeBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * <code>.gateway.protobuf.ValueChangePB valueChange = 1;</code>
             */
            public Builder setValueChange(
                    ValueChangePB.Builder builderForValue) {
                // Builds builderForValue now, so later edits to it are not reflected here.
                if (valueChangeBuilder_ == null) {
                    valueChange_ = builderForValue.build();
                } else {
                    valueChangeBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * <code>.gateway.protobuf.ValueChangePB valueChange = 1;</code>
             */
            public Builder mergeValueChange(ValueChangePB value) {
                if (valueChangeBuilder_ == null) {
                    // If a non-default value is already set, the incoming one is merged into it
                    // through the nested builder, which also switches to field-builder mode.
                    // Otherwise the incoming value is simply taken, so merging into an unset field
                    // behaves like a set.
                    if (((bitField0_ & 0x00000001) != 0) &&
                            valueChange_ != null &&
                            valueChange_ != ValueChangePB.getDefaultInstance()) {
                        getValueChangeBuilder().mergeFrom(value);
                    } else {
                        valueChange_ = value;
                    }
                } else {
                    valueChangeBuilder_.mergeFrom(value);
                }
                // In the take path, valueChange_ now holds the value and the bit is set here; the
                // nested-builder path already set it inside getValueChangeBuilder.
                if (valueChange_ != null) {
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                return this;
            }

            /**
             * <code>.gateway.protobuf.ValueChangePB valueChange = 1;</code>
             */
            public Builder clearValueChange() {
                // Clearing drops presence as well as content, so hasValueChange becomes false and
                // writeTo leaves the field out.
                bitField0_ = (bitField0_ & ~0x00000001);
                valueChange_ = null;
                if (valueChangeBuilder_ != null) {
                    valueChangeBuilder_.dispose();
                    valueChangeBuilder_ = null;
                }
                onChanged();
                return this;
            }

            /**
             * <code>.gateway.protobuf.ValueChangePB valueChange = 1;</code>
             */
            public ValueChangePB.Builder getValueChangeBuilder() {
                // Marks the value present before returning the nested builder, so merely asking
                // for it makes the field serialise as an empty message even if nothing is edited.
                bitField0_ |= 0x00000001;
                onChanged();
                return getValueChangeFieldBuilder().getBuilder();
            }

            /**
             * <code>.gateway.protobuf.ValueChangePB valueChange = 1;</code>
             */
            @Override
            public ValueChangePBOrBuilder getValueChangeOrBuilder() {
                // Field-builder mode returns the live nested builder or message; otherwise it
                // returns the stored value or the default instance.
                if (valueChangeBuilder_ != null) {
                    return valueChangeBuilder_.getMessageOrBuilder();
                } else {
                    return valueChange_ == null ?
                            ValueChangePB.getDefaultInstance() : valueChange_;
                }
            }

            /**
             * <code>.gateway.protobuf.ValueChangePB valueChange = 1;</code>
             */
            private SingleFieldBuilderV3<ValueChangePB, ValueChangePB.Builder, ValueChangePBOrBuilder>
            getValueChangeFieldBuilder() {
                if (valueChangeBuilder_ == null) {
                    // Seeds the new field builder with the current value, or with the default
                    // instance when unset, and nulls valueChange_; from then on the field builder
                    // alone holds the value.
                    valueChangeBuilder_ = new SingleFieldBuilderV3<>(
                            getValueChange(),
                            getParentForChildren(),
                            isClean());
                    valueChange_ = null;
                }
                return valueChangeBuilder_;
            }

            /**
             * <code>int32 securityHash = 2;</code>
             *
             * @return The securityHash.
             */
            @Override

            public int getSecurityHash() {
                return securityHash_;
            }

            /**
             * <code>int32 securityHash = 2;</code>
             *
             * @param value The securityHash to set.
             * @return This builder for chaining.
             */
            public Builder setSecurityHash(int value) {

                // Setting 0 marks the hash as set in the builder, but the message keeps no
                // presence for it, so the result is the same as never setting it.
                securityHash_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * <code>int32 securityHash = 2;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearSecurityHash() {
                // Restores the default and drops the set bit, so buildPartial0 no longer copies
                // the hash.
                bitField0_ = (bitField0_ & ~0x00000002);
                securityHash_ = 0;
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
        }

        /**
         * Empty entry shared by getDefaultInstance and every newBuilder; getValueChange on it
         * returns ValueChangePB's default instance.
         */
        private static final SecureValueChangePB DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new SecureValueChangePB();
        }

        public static SecureValueChangePB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<SecureValueChangePB>
                PARSER = new AbstractParser<>() {
            @Override
            public SecureValueChangePB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // Same error handling as the update message's parser: partial data is built and
                // attached to the thrown exception.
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
                return builder.buildPartial();
            }
        };

        /**
         * Used by the update message's parse loop to read each length-delimited entry.
         */
        public static Parser<SecureValueChangePB> parser() {
            return PARSER;
        }

        @Override
        public Parser<SecureValueChangePB> getParserForType() {
            return PARSER;
        }

        @Override
        public SecureValueChangePB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Read-only view over one change, with separate presence checks for the tag path and the
     * qualified value.
     */
    public interface ValueChangePBOrBuilder extends MessageOrBuilder {
        /**
         * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
         *
         * @return Whether the tagPath field is set.
         */
        boolean hasTagPath();

        /**
         * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
         *
         * @return The tagPath.
         */
        TagPathProto.TagPathPB getTagPath();

        /**
         * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
         */
        TagPathProto.TagPathPBOrBuilder getTagPathOrBuilder();

        /**
         * <code>.common.protobuf.QualifiedValuePB qualifiedValue = 2;</code>
         *
         * @return Whether the qualifiedValue field is set.
         */
        boolean hasQualifiedValue();

        /**
         * <code>.common.protobuf.QualifiedValuePB qualifiedValue = 2;</code>
         *
         * @return The qualifiedValue.
         */
        QualifiedValueProto.QualifiedValuePB getQualifiedValue();

        /**
         * <code>.common.protobuf.QualifiedValuePB qualifiedValue = 2;</code>
         */
        QualifiedValueProto.QualifiedValuePBOrBuilder getQualifiedValueOrBuilder();
    }

    /**
     * Pairs an optional TagPathPB with an optional QualifiedValuePB, each with explicit presence
     * in bitField0_, so absent and empty can be told apart.
     */
    public static final class ValueChangePB extends GeneratedMessageV3 implements ValueChangePBOrBuilder {
        private static final long serialVersionUID = 0L;
        /**
         * Bit 0x1 marks tagPath as present and 0x2 marks qualifiedValue as present.
         */
        private int bitField0_;
        /**
         * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
         */
        public static final int TAGPATH_FIELD_NUMBER = 1;
        /**
         * Null when absent; the getters substitute TagPathPB's default instance.
         */
        private TagPathProto.TagPathPB tagPath_;
        /**
         * <code>.common.protobuf.QualifiedValuePB qualifiedValue = 2;</code>
         */
        public static final int QUALIFIEDVALUE_FIELD_NUMBER = 2;
        private QualifiedValueProto.QualifiedValuePB qualifiedValue_;

        private ValueChangePB(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        private ValueChangePB() {}

        protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new ValueChangePB();
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return SecureSubscriptionUpdateProto.internal_static_gateway_protobuf_ValueChangePB_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return SecureSubscriptionUpdateProto.internal_static_gateway_protobuf_ValueChangePB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            ValueChangePB.class, Builder.class);
        }

        /**
         * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
         *
         * @return Whether the tagPath field is set.
         */
        @Override
        public boolean hasTagPath() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
         *
         * @return The tagPath.
         */
        @Override
        public TagPathProto.TagPathPB getTagPath() {
            // Never returns null; check hasTagPath first to tell a missing path from an empty one.
            return tagPath_ == null ? TagPathProto.TagPathPB.getDefaultInstance() : tagPath_;
        }

        /**
         * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
         */
        @Override
        public TagPathProto.TagPathPBOrBuilder getTagPathOrBuilder() {
            return tagPath_ == null ? TagPathProto.TagPathPB.getDefaultInstance() : tagPath_;
        }

        /**
         * <code>.common.protobuf.QualifiedValuePB qualifiedValue = 2;</code>
         *
         * @return Whether the qualifiedValue field is set.
         */
        @Override
        public boolean hasQualifiedValue() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <code>.common.protobuf.QualifiedValuePB qualifiedValue = 2;</code>
         *
         * @return The qualifiedValue.
         */
        @Override
        public QualifiedValueProto.QualifiedValuePB getQualifiedValue() {
            // Never returns null; check hasQualifiedValue first for the same reason.
            return qualifiedValue_ == null ? QualifiedValueProto.QualifiedValuePB.getDefaultInstance() : qualifiedValue_;
        }

        /**
         * <code>.common.protobuf.QualifiedValuePB qualifiedValue = 2;</code>
         */
        @Override
        public QualifiedValueProto.QualifiedValuePBOrBuilder getQualifiedValueOrBuilder() {
            return qualifiedValue_ == null ? QualifiedValueProto.QualifiedValuePB.getDefaultInstance() : qualifiedValue_;
        }

        private byte memoizedIsInitialized = -1;

        @Override

        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Each sub-message is written only when its bit is set, field 1 before field 2, each
            // as a length-delimited record; with both bits clear, only unknown fields are written.
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeMessage(1, getTagPath());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                output.writeMessage(2, getQualifiedValue());
            }
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            // Mirrors writeTo; with only qualifiedValue set, the size is its nested size plus one
            // tag byte and the length prefix.
            if (((bitField0_ & 0x00000001) != 0)) {
                size += CodedOutputStream
                        .computeMessageSize(1, getTagPath());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                size += CodedOutputStream
                        .computeMessageSize(2, getQualifiedValue());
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
            if (!(obj instanceof ValueChangePB)) {
                return super.equals(obj);
            }
            ValueChangePB other = (ValueChangePB) obj;

            // For each field, presence must match before content is compared, so a present empty
            // tag path is not equal to an absent one.
            if (hasTagPath() != other.hasTagPath()) return false;
            if (hasTagPath()) {
                if (!getTagPath()
                        .equals(other.getTagPath())) return false;
            }
            if (hasQualifiedValue() != other.hasQualifiedValue()) return false;
            if (hasQualifiedValue()) {
                if (!getQualifiedValue()
                        .equals(other.getQualifiedValue())) return false;
            }
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            // Each sub-message enters the hash only when present, matching the presence checks in
            // equals.
            if (hasTagPath()) {
                hash = (37 * hash) + TAGPATH_FIELD_NUMBER;
                hash = (53 * hash) + getTagPath().hashCode();
            }
            if (hasQualifiedValue()) {
                hash = (37 * hash) + QUALIFIEDVALUE_FIELD_NUMBER;
                hash = (53 * hash) + getQualifiedValue().hashCode();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Same delegation pattern as the other two messages: byte inputs go straight to PARSER,
         * and stream inputs go through the IOException-unwrapping helpers.
         */
        public static ValueChangePB parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ValueChangePB parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ValueChangePB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ValueChangePB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ValueChangePB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ValueChangePB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ValueChangePB parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ValueChangePB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static ValueChangePB parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static ValueChangePB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static ValueChangePB parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ValueChangePB parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(ValueChangePB prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                GeneratedMessageV3.BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code gateway.protobuf.ValueChangePB}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                ValueChangePBOrBuilder {

            /**
             * Each sub-message is held either as a plain message or, once its nested builder
             * exists, by that field builder, with the plain field then null; bitField0_ uses the
             * same bits as the message.
             */
            private int bitField0_;
            private TagPathProto.TagPathPB tagPath_;
            private SingleFieldBuilderV3<TagPathProto.TagPathPB, TagPathProto.TagPathPB.Builder, TagPathProto.TagPathPBOrBuilder> tagPathBuilder_;
            private QualifiedValueProto.QualifiedValuePB qualifiedValue_;
            private SingleFieldBuilderV3<QualifiedValueProto.QualifiedValuePB, QualifiedValueProto.QualifiedValuePB.Builder, QualifiedValueProto.QualifiedValuePBOrBuilder> qualifiedValueBuilder_;

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            public static final Descriptors.Descriptor
            getDescriptor() {
                return SecureSubscriptionUpdateProto.internal_static_gateway_protobuf_ValueChangePB_descriptor;
            }

            @Override

            protected GeneratedMessageV3.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return SecureSubscriptionUpdateProto.internal_static_gateway_protobuf_ValueChangePB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                ValueChangePB.class, Builder.class);
            }

            /**
             * Both nested builders are created eagerly only under the library flag
             * alwaysUseFieldBuilders.
             */
            private void maybeForceBuilderInitialization() {
                if (ValueChangePB.alwaysUseFieldBuilders) {
                    getTagPathFieldBuilder();
                    getQualifiedValueFieldBuilder();
                }
            }

            @Override
            public Builder clear() {
                // Resets both fields and disposes any nested builders, so those builders stop
                // reporting into this one.
                super.clear();
                bitField0_ = 0;
                tagPath_ = null;
                if (tagPathBuilder_ != null) {
                    tagPathBuilder_.dispose();
                    tagPathBuilder_ = null;
                }
                qualifiedValue_ = null;
                if (qualifiedValueBuilder_ != null) {
                    qualifiedValueBuilder_.dispose();
                    qualifiedValueBuilder_ = null;
                }
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return SecureSubscriptionUpdateProto.internal_static_gateway_protobuf_ValueChangePB_descriptor;
            }

            @Override
            public ValueChangePB getDefaultInstanceForType() {
                return ValueChangePB.getDefaultInstance();
            }

            @Override
            public ValueChangePB build() {
                ValueChangePB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public ValueChangePB buildPartial() {
                ValueChangePB result = new ValueChangePB(this);
                // With no bits set, the result keeps both sub-messages absent.
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            private void buildPartial0(ValueChangePB result) {
                int from_bitField0_ = bitField0_;
                // Copies each present sub-message along with its bit. For example, builder bits
                // 0x2 copy only qualifiedValue, leaving the result with bits 0x2 and hasTagPath
                // false.
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    // A nested builder is built here, so the message gets a finished TagPathPB.
                    result.tagPath_ = tagPathBuilder_ == null
                            ? tagPath_ : tagPathBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    result.qualifiedValue_ = qualifiedValueBuilder_ == null
                            ? qualifiedValue_ : qualifiedValueBuilder_.build();
                    to_bitField0_ |= 0x00000002;
                }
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

            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof ValueChangePB) {
                    return mergeFrom((ValueChangePB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(ValueChangePB other) {
                // Both sub-messages are merged field by field into any existing ones rather than
                // replaced, and only when present in other.
                if (other == ValueChangePB.getDefaultInstance()) return this;
                if (other.hasTagPath()) {
                    mergeTagPath(other.getTagPath());
                }
                if (other.hasQualifiedValue()) {
                    mergeQualifiedValue(other.getQualifiedValue());
                }
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                if (extensionRegistry == null) {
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
                            // 10 is field 1, length-delimited; it is read into the tag path's
                            // nested builder, so repeated occurrences merge.
                            case 10: {
                                input.readMessage(
                                        getTagPathFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            // 18 is field 2, length-delimited; it is read into the qualified
                            // value's nested builder, merging repeats the same way.
                            case 18: {
                                input.readMessage(
                                        getQualifiedValueFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 18
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    throw e.unwrapIOException();
                } finally {
                    onChanged();
                } // finally
                return this;
            }

            /**
             * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
             *
             * @return Whether the tagPath field is set.
             */
            @Override
            public boolean hasTagPath() {
                return ((bitField0_ & 0x00000001) != 0);
            }

            /**
             * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
             *
             * @return The tagPath.
             */
            @Override
            public TagPathProto.TagPathPB getTagPath() {
                if (tagPathBuilder_ == null) {
                    return tagPath_ == null ? TagPathProto.TagPathPB.getDefaultInstance() : tagPath_;
                } else {
                    return tagPathBuilder_.getMessage();
                }
            }

            /**
             * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
             */
            public Builder setTagPath(TagPathProto.TagPathPB value) {
                // Replaces any previous tag path; the null check applies only on the direct path.
                if (tagPathBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    tagPath_ = value;
                } else {
                    tagPathBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
             */
            public Builder setTagPath(
                    TagPathProto.TagPathPB.Builder builderForValue) {
                // Builds builderForValue now, so later edits to it are not reflected here.
                if (tagPathBuilder_ == null) {
                    tagPath_ = builderForValue.build();
                } else {
                    tagPathBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
             */
            public Builder mergeTagPath(TagPathProto.TagPathPB value) {
                if (tagPathBuilder_ == null) {
                    // Merges into an existing non-default path through the nested builder;
                    // otherwise takes the incoming one as the new value.
                    if (((bitField0_ & 0x00000001) != 0) &&
                            tagPath_ != null &&
                            tagPath_ != TagPathProto.TagPathPB.getDefaultInstance()) {
                        getTagPathBuilder().mergeFrom(value);
                    } else {
                        tagPath_ = value;
                    }
                } else {
                    tagPathBuilder_.mergeFrom(value);
                }
                // Sets presence for the take path; the nested-builder path already set it in
                // getTagPathBuilder.
                if (tagPath_ != null) {
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                return this;
            }

            /**
             * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
             */
            public Builder clearTagPath() {
                // Drops presence and content and detaches any nested builder.
                bitField0_ = (bitField0_ & ~0x00000001);
                tagPath_ = null;
                if (tagPathBuilder_ != null) {
                    tagPathBuilder_.dispose();
                    tagPathBuilder_ = null;
                }
                onChanged();
                return this;
            }

            /**
             * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
             */
            public TagPathProto.TagPathPB.Builder getTagPathBuilder() {
                // Marks the path present before returning the nested builder, so it serialises
                // even if left empty.
                bitField0_ |= 0x00000001;
                onChanged();
                return getTagPathFieldBuilder().getBuilder();
            }

            /**
             * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
             */
            @Override
            public TagPathProto.TagPathPBOrBuilder getTagPathOrBuilder() {
                if (tagPathBuilder_ != null) {
                    return tagPathBuilder_.getMessageOrBuilder();
                } else {
                    return tagPath_ == null ?
                            TagPathProto.TagPathPB.getDefaultInstance() : tagPath_;
                }
            }

            /**
             * <code>.common.protobuf.TagPathPB tagPath = 1;</code>
             */
            private SingleFieldBuilderV3<TagPathProto.TagPathPB, TagPathProto.TagPathPB.Builder, TagPathProto.TagPathPBOrBuilder>
            getTagPathFieldBuilder() {
                // Seeds the field builder with the current path or the default instance, then
                // nulls tagPath_ so only the field builder holds it.
                if (tagPathBuilder_ == null) {
                    tagPathBuilder_ = new SingleFieldBuilderV3<>(
                            getTagPath(),
                            getParentForChildren(),
                            isClean());
                    tagPath_ = null;
                }
                return tagPathBuilder_;
            }

            /**
             * <code>.common.protobuf.QualifiedValuePB qualifiedValue = 2;</code>
             *
             * @return Whether the qualifiedValue field is set.
             */
            @Override
            public boolean hasQualifiedValue() {
                return ((bitField0_ & 0x00000002) != 0);
            }

            /**
             * <code>.common.protobuf.QualifiedValuePB qualifiedValue = 2;</code>
             *
             * @return The qualifiedValue.
             */
            @Override
            public QualifiedValueProto.QualifiedValuePB getQualifiedValue() {
                if (qualifiedValueBuilder_ == null) {
                    return qualifiedValue_ == null ? QualifiedValueProto.QualifiedValuePB.getDefaultInstance() : qualifiedValue_;
                } else {
                    return qualifiedValueBuilder_.getMessage();
                }
            }

            /**
             * <code>.common.protobuf.QualifiedValuePB qualifiedValue = 2;</code>
             */
            public Builder setQualifiedValue(QualifiedValueProto.QualifiedValuePB value) {
                // Replaces any previous qualified value; null is rejected only on the direct path.
                if (qualifiedValueBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    qualifiedValue_ = value;
                } else {
                    qualifiedValueBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * <code>.common.protobuf.QualifiedValuePB qualifiedValue = 2;</code>
             */
            public Builder setQualifiedValue(
                    QualifiedValueProto.QualifiedValuePB.Builder builderForValue) {
                // Builds builderForValue now, so the stored value is a snapshot unaffected by
                // later edits to that builder.
                if (qualifiedValueBuilder_ == null) {
                    qualifiedValue_ = builderForValue.build();
                } else {
                    qualifiedValueBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * <code>.common.protobuf.QualifiedValuePB qualifiedValue = 2;</code>
             */
            public Builder mergeQualifiedValue(QualifiedValueProto.QualifiedValuePB value) {
                if (qualifiedValueBuilder_ == null) {
                    // Same merge rule as mergeTagPath: combine with an existing non-default value,
                    // otherwise take the incoming one.
                    if (((bitField0_ & 0x00000002) != 0) &&
                            qualifiedValue_ != null &&
                            qualifiedValue_ != QualifiedValueProto.QualifiedValuePB.getDefaultInstance()) {
                        getQualifiedValueBuilder().mergeFrom(value);
                    } else {
                        qualifiedValue_ = value;
                    }
                } else {
                    qualifiedValueBuilder_.mergeFrom(value);
                }
                // Sets presence for the take path; getQualifiedValueBuilder already set it for the
                // merge path.
                if (qualifiedValue_ != null) {
                    bitField0_ |= 0x00000002;
                    onChanged();
                }
                return this;
            }

            /**
             * <code>.common.protobuf.QualifiedValuePB qualifiedValue = 2;</code>
             */
            public Builder clearQualifiedValue() {
                // Drops presence and value, and disposes any nested builder so it stops reporting
                // here.
                bitField0_ = (bitField0_ & ~0x00000002);
                qualifiedValue_ = null;
                if (qualifiedValueBuilder_ != null) {
                    qualifiedValueBuilder_.dispose();
                    qualifiedValueBuilder_ = null;
                }
                onChanged();
                return this;
            }

            /**
             * <code>.common.protobuf.QualifiedValuePB qualifiedValue = 2;</code>
             */
            public QualifiedValueProto.QualifiedValuePB.Builder getQualifiedValueBuilder() {
                // Marks the value present before handing out the nested builder, so it serialises
                // even if left empty.
                bitField0_ |= 0x00000002;
                onChanged();
                return getQualifiedValueFieldBuilder().getBuilder();
            }

            /**
             * <code>.common.protobuf.QualifiedValuePB qualifiedValue = 2;</code>
             */
            @Override
            public QualifiedValueProto.QualifiedValuePBOrBuilder getQualifiedValueOrBuilder() {
                if (qualifiedValueBuilder_ != null) {
                    return qualifiedValueBuilder_.getMessageOrBuilder();
                } else {
                    return qualifiedValue_ == null ?
                            QualifiedValueProto.QualifiedValuePB.getDefaultInstance() : qualifiedValue_;
                }
            }

            /**
             * <code>.common.protobuf.QualifiedValuePB qualifiedValue = 2;</code>
             */
            private SingleFieldBuilderV3<QualifiedValueProto.QualifiedValuePB, QualifiedValueProto.QualifiedValuePB.Builder, QualifiedValueProto.QualifiedValuePBOrBuilder>
            getQualifiedValueFieldBuilder() {
                if (qualifiedValueBuilder_ == null) {
                    // Moves the current value, or the default instance when unset, into a new
                    // field builder and nulls qualifiedValue_.
                    qualifiedValueBuilder_ = new SingleFieldBuilderV3<>(
                            getQualifiedValue(),
                            getParentForChildren(),
                            isClean());
                    qualifiedValue_ = null;
                }
                return qualifiedValueBuilder_;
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
        }

        /**
         * Shared empty ValueChangePB with neither sub-message present.
         */
        private static final ValueChangePB DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new ValueChangePB();
        }

        public static ValueChangePB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<ValueChangePB>
                PARSER = new AbstractParser<>() {
            @Override
            public ValueChangePB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // As in the other parsers, partial data read before a failure is built and
                // attached to the thrown exception.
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
                return builder.buildPartial();
            }
        };

        public static Parser<ValueChangePB> parser() {
            return PARSER;
        }

        @Override
        public Parser<ValueChangePB> getParserForType() {
            return PARSER;
        }

        @Override
        public ValueChangePB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * One descriptor and one accessor table per message, assigned once in the static block below
     * and read by each type's getDescriptor and internalGetFieldAccessorTable.
     */
    private static final Descriptors.Descriptor
            internal_static_gateway_protobuf_SecureSubcriptionUpdatePB_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable
            internal_static_gateway_protobuf_SecureSubcriptionUpdatePB_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_gateway_protobuf_SecureValueChangePB_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable
            internal_static_gateway_protobuf_SecureValueChangePB_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_gateway_protobuf_ValueChangePB_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable
            internal_static_gateway_protobuf_ValueChangePB_fieldAccessorTable;

    /**
     * Returns the file-level descriptor covering all three message types; touching it runs the
     * static block below if it has not yet run.
     */
    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    /**
     * Assigned once in the static block; not final, but not reassigned anywhere in this class.
     */
    private static Descriptors.FileDescriptor
            descriptor;

    static {
        // Serialized description of the message types, split into string pieces. The library
        // parses it, so it has to agree with the field numbers and wire types that the parse loops
        // and writeTo methods above use.
        String[] descriptorData = {
                "\n1gateway/protobuf/secure_subscription_update.p" +
                        "roto\022\020gateway.protobuf\032\036common/protobuf/" +
                        "tag_path.proto\032%common/protobuf/qualifie" +
                        "d_value.proto\"p\n\031SecureSubcriptionUpdate" +
                        "PB\022\026\n\016subscriptionId\030\001 \001(\003\022;\n\014valueChang" +
                        "es\030\002 \003(\0132%.gateway.protobuf.SecureValueC" +
                        "hangePB\"a\n\023SecureValueChangePB\0224\n\013valueC" +
                        "hange\030\001 \001(\0132\037.gateway.protobuf.ValueChan" +
                        "gePB\022\024\n\014securityHash\030\002 \001(\005\"\240\001\n\rValueChan" +
                        "gePB\0220\n\007tagPath\030\001 \001(\0132\032.common.protobuf." +
                        "TagPathPBH\000\210\001\001\022>\n\016qualifiedValue\030\002 \001(\0132!." +
                        "common.protobuf.QualifiedValuePBH\001\210\001\001B\n\n" +
                        "\010_tagPathB\021\n\017_qualifiedValueBY\n8com.induc" +
                        "tiveautomation.ignition.gateway.protocol" +
                        "buffersB\035SecureSubscriptionUpdateProtob\006" +
                        "proto3"
        };
        // The two imported files' descriptors are passed as dependencies; calling their
        // getDescriptor here makes sure those classes are initialised first.
        descriptor = Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[]{
                                TagPathProto.getDescriptor(),
                                QualifiedValueProto.getDescriptor(),
                        });
        // Message types are taken by position: 0 is the update, 1 the secure entry and 2 the value
        // change; each accessor table pairs a descriptor with its field names.
        internal_static_gateway_protobuf_SecureSubcriptionUpdatePB_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The names are camel-case field names that the accessor table combines with prefixes such
        // as get, set and has to find methods by reflection, so they must match the method names
        // above.
        internal_static_gateway_protobuf_SecureSubcriptionUpdatePB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_gateway_protobuf_SecureSubcriptionUpdatePB_descriptor,
                new String[]{"SubscriptionId", "ValueChanges",});
        internal_static_gateway_protobuf_SecureValueChangePB_descriptor =
                getDescriptor().getMessageTypes().get(1);
        internal_static_gateway_protobuf_SecureValueChangePB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_gateway_protobuf_SecureValueChangePB_descriptor,
                new String[]{"ValueChange", "SecurityHash",});
        internal_static_gateway_protobuf_ValueChangePB_descriptor =
                getDescriptor().getMessageTypes().get(2);
        internal_static_gateway_protobuf_ValueChangePB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_gateway_protobuf_ValueChangePB_descriptor,
                new String[]{"TagPath", "QualifiedValue",});
        // The results are discarded; these calls only make sure the dependency classes have
        // finished their own static setup.
        TagPathProto.getDescriptor();
        QualifiedValueProto.getDescriptor();
    }
}
