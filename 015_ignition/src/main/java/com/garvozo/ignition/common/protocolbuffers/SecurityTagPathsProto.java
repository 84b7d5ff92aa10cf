/*
 * Defines two immutable protocol buffer message types, each with a builder: a list message that
 * holds an ordered run of path entries, and an entry message that pairs a tag path with an
 * optional security context and an optional int32 hash. Callers build instances through
 * newBuilder, the set, add and merge methods, and build. Bytes come back in through the static
 * parseFrom methods, which hand off to each class's PARSER, which drives Builder.mergeFrom over a
 * CodedInputStream. Output goes through writeTo and getSerializedSize, which write only list
 * elements and fields whose presence bits are set. The outer static initializer builds the
 * descriptors and accessor tables that the reflective methods, such as setField, depend on.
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
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder for the two message classes and for the static descriptor state they share; it has no
 * instance state of its own.
 */
public final class SecurityTagPathsProto {
    /**
     * Private so the holder is never instantiated; every member is static or a nested type.
     */
    private SecurityTagPathsProto() {
    }

    /**
     * Empty body: no extensions are registered into the registry, so passing any registry leaves
     * it unchanged.
     */
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        // Forwards to the lite overload, so this overload also leaves the registry unchanged.
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    /**
     * Read-only view shared by SecurityTagPathListPB and its Builder, so code that only reads the
     * entries can accept either a finished message or a builder that is still being edited.
     */
    public interface SecurityTagPathListPBOrBuilder extends
            // @@protoc_insertion_point(interface_extends:common.protobuf.SecurityTagPathListPB)
            MessageOrBuilder {

        /**
         * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
         */
        java.util.List<SecurityTagPathPB>
        getSecurityTagPathsList();

        /**
         * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
         */
        SecurityTagPathPB getSecurityTagPaths(int index);

        /**
         * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
         */
        int getSecurityTagPathsCount();

        /**
         * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
         */
        java.util.List<? extends SecurityTagPathPBOrBuilder>
        getSecurityTagPathsOrBuilderList();

        /**
         * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
         */
        SecurityTagPathPBOrBuilder getSecurityTagPathsOrBuilder(
                int index);
    }

    /**
     * <pre>
     *Used for handling security-filtered paths
     * </pre>
     * <p>
     * Protobuf type {@code common.protobuf.SecurityTagPathListPB}
     */
    public static final class SecurityTagPathListPB extends
            GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:common.protobuf.SecurityTagPathListPB)
            SecurityTagPathListPBOrBuilder {
        /**
         * Fixed at zero so that the serialized Java form of the class does not depend on a
         * computed class hash.
         */
        private static final long serialVersionUID = 0L;

        // Use SecurityTagPathListPB.newBuilder() to construct.
        private SecurityTagPathListPB(GeneratedMessageV3.Builder<?> builder) {
            // The base constructor takes its non-field state, such as unknown fields, from the
            // builder; the entry list is assigned afterwards by buildPartialRepeatedFields.
            super(builder);
        }

        private SecurityTagPathListPB() {
            // Starts with the shared immutable empty list, so the getters never see null on the
            // default instance or on instances made through newInstance.
            securityTagPaths_ = java.util.Collections.emptyList();
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            // Reflection hook that the base class uses to obtain an empty instance; the parameter
            // type only keeps this constructor path apart from the public API.
            return new SecurityTagPathListPB();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            // Reads the outer static field, which the outer class's static block fills before any
            // message type from this holder is used.
            return SecurityTagPathsProto.internal_static_common_protobuf_SecurityTagPathListPB_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
            // ensureFieldAccessorsInitialized binds the table to this class and Builder the first
            // time it is used, matching the camel-case name registered in the outer static block
            // to the getter and setter methods of the repeated field.
            return SecurityTagPathsProto.internal_static_common_protobuf_SecurityTagPathListPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            SecurityTagPathListPB.class, Builder.class);
        }

        /**
         * Field number 1 matches the writeMessage(1, ...) calls and the wire tag 10 read by
         * Builder.mergeFrom.
         */
        public static final int SECURITYTAGPATHS_FIELD_NUMBER = 1;
        /**
         * Holds either the shared empty list or a list handed over by a builder; the message never
         * mutates it after construction.
         */
        private List<SecurityTagPathPB> securityTagPaths_;

        /**
         * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
         */
        @Override
        public java.util.List<SecurityTagPathPB> getSecurityTagPathsList() {
            // Returns the stored list itself rather than a copy; the builder only hands over an
            // empty, shared or unmodifiable list, so the message's content cannot be changed
            // through this reference.
            return securityTagPaths_;
        }

        /**
         * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
         */
        @Override
        public java.util.List<? extends SecurityTagPathPBOrBuilder>
        getSecurityTagPathsOrBuilderList() {
            // Same list as getSecurityTagPathsList, typed as read-only views so that builders and
            // messages can share this signature.
            return securityTagPaths_;
        }

        /**
         * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
         */
        @Override
        public int getSecurityTagPathsCount() {
            // Zero for the default instance, because the no-argument constructor installs the
            // empty list.
            return securityTagPaths_.size();
        }

        /**
         * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
         */
        @Override
        public SecurityTagPathPB getSecurityTagPaths(int index) {
            // Valid indexes run from 0 to count minus 1; any other index makes the list throw
            // IndexOutOfBoundsException.
            return securityTagPaths_.get(index);
        }

        /**
         * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
         */
        @Override
        public SecurityTagPathPBOrBuilder getSecurityTagPathsOrBuilder(
                int index) {
            return securityTagPaths_.get(index);
        }

        /**
         * Tri-state cache: -1 means not checked yet, 0 means false and 1 means true.
         */
        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            // After the first call the cached byte short-circuits the check.
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            // No field of this message is required, so the first check records 1 and the method
            // returns true on every call.
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws java.io.IOException {
            // Each element is written as its own length-delimited field 1 in list order, so order
            // and duplicate entries survive a round trip through parseFrom.
            for (int i = 0; i < securityTagPaths_.size(); i++) {
                output.writeMessage(1, securityTagPaths_.get(i));
            }
            // Unknown fields kept from parsing are written after the known ones, so data the
            // schema here does not name is passed through unchanged.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // memoizedSize is -1 until the first call; the message is immutable, so the cached
            // total stays valid.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            for (int i = 0; i < securityTagPaths_.size(); i++) {
                // Per element this adds the tag, the length prefix and the element's own size; an
                // element of 5 bytes adds 1 + 1 + 5 = 7 bytes, and an empty list adds nothing.
                size += CodedOutputStream
                        .computeMessageSize(1, securityTagPaths_.get(i));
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
            if (!(obj instanceof SecurityTagPathListPB)) {
                // Objects of another type go to the base equals rather than returning false
                // directly.
                return super.equals(obj);
            }
            SecurityTagPathListPB other = (SecurityTagPathListPB) obj;

            // List equality is element by element and order-sensitive, so [a, b] and [b, a] are
            // not equal.
            if (!getSecurityTagPathsList()
                    .equals(other.getSecurityTagPathsList())) return false;
            // Two messages with the same entries but different unknown fields compare as unequal.
            if (!getUnknownFields().equals(other.getUnknownFields()))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Zero means not yet computed; a hash that happens to work out to zero is simply
            // recomputed on each call with the same result.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // Seeds with 41 and the descriptor hash, so messages of different types with equal
            // content still tend to hash apart.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            // The field number and list hash are mixed in only for a non-empty list, so an empty
            // list hashes as if the field were absent, which agrees with equals, where two empty
            // lists are equal.
            if (getSecurityTagPathsCount() > 0) {
                hash = (37 * hash) + SECURITYTAGPATHS_FIELD_NUMBER;
                hash = (53 * hash) + getSecurityTagPathsList()
                        .hashCode();
            }
            // With no entries and no unknown fields the result is 29 * (19 * 41 + descriptorHash)
            // + unknownHash.
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Parsing from an in-memory buffer reports malformed input as
         * InvalidProtocolBufferException; the stream-based variants below can also raise plain
         * IOException from the stream.
         */
        public static SecurityTagPathListPB parseFrom(
                java.nio.ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SecurityTagPathListPB parseFrom(
                java.nio.ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // The registry is passed through to the nested reads of each entry; with no extensions
            // declared here it does not change the result.
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SecurityTagPathListPB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SecurityTagPathListPB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SecurityTagPathListPB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SecurityTagPathListPB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * parseWithIOException unwraps an IOException carried inside a parse failure, so callers
         * see the stream's own error type.
         */
        public static SecurityTagPathListPB parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static SecurityTagPathListPB parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Delimited parsing first reads a varint byte length and then exactly that many bytes, so
         * several messages can be read one after another from a single stream.
         */
        public static SecurityTagPathListPB parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static SecurityTagPathListPB parseDelimitedFrom(java.io.InputStream input,
                                                                    ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Reads from the coded stream's current position up to a zero tag or the end of the input.
         */
        public static SecurityTagPathListPB parseFrom(
                CodedInputStream input)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static SecurityTagPathListPB parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public SecurityTagPathListPB.Builder newBuilderForType() {
            // Ignores this instance's content and returns an empty builder.
            return newBuilder();
        }

        public static SecurityTagPathListPB.Builder newBuilder() {
            // Goes through toBuilder on the default instance, which gives a fresh builder with no
            // entries.
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static SecurityTagPathListPB.Builder newBuilder(SecurityTagPathListPB prototype) {
            // Copies the prototype by merging; if the prototype is the default instance the merge
            // returns at once and the builder stays empty.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public SecurityTagPathListPB.Builder toBuilder() {
            // The default instance has nothing to copy, so it skips the merge; any other instance
            // is merged into a new builder, which shares its entry list until the first write.
            return this == DEFAULT_INSTANCE
                    ? new SecurityTagPathListPB.Builder() : new SecurityTagPathListPB.Builder().mergeFrom(this);
        }

        @Override
        protected SecurityTagPathListPB.Builder newBuilderForType(
                BuilderParent parent) {
            // A builder made with a parent reports its edits to that parent, as used when this
            // message is edited as part of an enclosing builder.
            SecurityTagPathListPB.Builder builder = new SecurityTagPathListPB.Builder(parent);
            return builder;
        }

        /**
         * <pre>
         *Used for handling security-filtered paths
         * </pre>
         * <p>
         * Protobuf type {@code common.protobuf.SecurityTagPathListPB}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<SecurityTagPathListPB.Builder> implements
                // @@protoc_insertion_point(builder_implements:common.protobuf.SecurityTagPathListPB)
                SecurityTagPathListPBOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                // Same descriptor as the message class, taken from the outer static field.
                return SecurityTagPathsProto.internal_static_common_protobuf_SecurityTagPathListPB_descriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return SecurityTagPathsProto.internal_static_common_protobuf_SecurityTagPathListPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                SecurityTagPathListPB.class, Builder.class);
            }

            // Construct using SecurityTagPathListPB.newBuilder()
            private Builder() {
            }

            private Builder(
                    BuilderParent parent) {
                // Stores the parent so that onChanged calls can propagate the edit upwards.
                super(parent);
            }

            @Override
            public SecurityTagPathListPB.Builder clear() {
                // Entries are held either in the plain list or in the repeated field builder,
                // never both, so clear resets whichever one is active.
                super.clear();
                bitField0_ = 0;
                // With no field builder the plain list goes back to the shared empty list, and the
                // builder no longer owns a mutable copy.
                if (securityTagPathsBuilder_ == null) {
                    securityTagPaths_ = java.util.Collections.emptyList();
                } else {
                    // With a field builder active the plain list stays null and the field builder
                    // is emptied instead, so later reads still go through it.
                    securityTagPaths_ = null;
                    securityTagPathsBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000001);
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return SecurityTagPathsProto.internal_static_common_protobuf_SecurityTagPathListPB_descriptor;
            }

            @Override
            public SecurityTagPathListPB getDefaultInstanceForType() {
                return SecurityTagPathListPB.getDefaultInstance();
            }

            @Override
            public SecurityTagPathListPB build() {
                // The isInitialized check of this message always returns true, so build returns
                // the same result as buildPartial here.
                SecurityTagPathListPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public SecurityTagPathListPB buildPartial() {
                // Order matters: the constructor takes the unknown fields, and the entry list is
                // handed over afterwards.
                SecurityTagPathListPB result = new SecurityTagPathListPB(this);
                buildPartialRepeatedFields(result);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                // Tells the base builder that the current state has been built, before the result
                // is returned.
                onBuilt();
                return result;
            }

            private void buildPartialRepeatedFields(
                    SecurityTagPathListPB result) {
                // Bit 0x1 means the builder owns a private mutable ArrayList; before it is shared
                // with the message it is wrapped as unmodifiable and the bit cleared, so a later
                // add copies into a new list instead of changing the built message.
                if (securityTagPathsBuilder_ == null) {
                    if (((bitField0_ & 0x00000001) != 0)) {
                        securityTagPaths_ = java.util.Collections
                                .unmodifiableList(securityTagPaths_);
                        bitField0_ = (bitField0_ & ~0x00000001);
                    }
                    result.securityTagPaths_ = securityTagPaths_;
                } else {
                    // In field-builder mode the field builder produces the list of built elements
                    // itself.
                    result.securityTagPaths_ = securityTagPathsBuilder_.build();
                }
            }

            private void buildPartial0(SecurityTagPathListPB result) {
                int from_bitField0_ = bitField0_;
            }

            @Override
            public SecurityTagPathListPB.Builder clone() {
                return super.clone();
            }

            @Override
            public SecurityTagPathListPB.Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }

            @Override
            public SecurityTagPathListPB.Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            @Override
            public SecurityTagPathListPB.Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            @Override
            public SecurityTagPathListPB.Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            @Override
            public SecurityTagPathListPB.Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            @Override
            public SecurityTagPathListPB.Builder mergeFrom(Message other) {
                // A message of this exact type takes the typed merge below; any other message goes
                // through the base class's descriptor-based merge.
                if (other instanceof SecurityTagPathListPB) {
                    return mergeFrom((SecurityTagPathListPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public SecurityTagPathListPB.Builder mergeFrom(SecurityTagPathListPB other) {
                // Merging the default instance is a no-op, and the identity check avoids any work.
                if (other == SecurityTagPathListPB.getDefaultInstance()) return this;
                if (securityTagPathsBuilder_ == null) {
                    // Repeated fields merge by appending: the other message's entries follow the
                    // existing ones, and an empty other list changes nothing.
                    if (!other.securityTagPaths_.isEmpty()) {
                        if (securityTagPaths_.isEmpty()) {
                            // An empty builder adopts the other message's list without copying and
                            // clears the ownership bit; with an empty builder and another list [a,
                            // b], a later add(c) copies first to a new [a, b, c] and leaves the
                            // other message untouched.
                            securityTagPaths_ = other.securityTagPaths_;
                            bitField0_ = (bitField0_ & ~0x00000001);
                        } else {
                            // When both lists have entries, the builder's list is first made a
                            // private ArrayList and then extended.
                            ensureSecurityTagPathsIsMutable();
                            securityTagPaths_.addAll(other.securityTagPaths_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.securityTagPaths_.isEmpty()) {
                        // An empty field builder is discarded in favour of the shared list, and is
                        // recreated only when the base class's alwaysUseFieldBuilders flag demands
                        // it.
                        if (securityTagPathsBuilder_.isEmpty()) {
                            securityTagPathsBuilder_.dispose();
                            securityTagPathsBuilder_ = null;
                            securityTagPaths_ = other.securityTagPaths_;
                            bitField0_ = (bitField0_ & ~0x00000001);
                            securityTagPathsBuilder_ =
                                    SecurityTagPathListPB.alwaysUseFieldBuilders ?
                                            getSecurityTagPathsFieldBuilder() : null;
                        } else {
                            // A non-empty field builder appends the other message's entries after
                            // its own.
                            securityTagPathsBuilder_.addAllMessages(other.securityTagPaths_);
                        }
                    }
                }
                // Unknown fields are merged as well, so data not named by the schema is kept
                // across merges.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public SecurityTagPathListPB.Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                // A null registry is rejected before any input is read.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // readTag returns 0 at the end of the input, which ends the loop normally.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // Tag 10 is field 1 with wire type 2 (1 << 3 | 2); each occurrence
                            // adds one element, so entries from repeated or concatenated input
                            // accumulate in order.
                            case 10: {
                                SecurityTagPathPB m =
                                        input.readMessage(
                                                SecurityTagPathPB.parser(),
                                                extensionRegistry);
                                if (securityTagPathsBuilder_ == null) {
                                    ensureSecurityTagPathsIsMutable();
                                    securityTagPaths_.add(m);
                                } else {
                                    securityTagPathsBuilder_.addMessage(m);
                                }
                                break;
                            } // case 10
                            default: {
                                // Tags of fields not named here are stored as unknown fields;
                                // parseUnknownField returns false only for an end-group tag, which
                                // ends this message.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // Rethrows the IOException carried inside a parse failure as itself, so
                    // callers of stream-based parsing see the original error.
                    throw e.unwrapIOException();
                } finally {
                    // Runs on success and on failure, so a parent builder learns of entries added
                    // before an error.
                    onChanged();
                } // finally
                return this;
            }

            /**
             * Bit 0x1 is set while securityTagPaths_ is a private ArrayList owned by this builder;
             * it is clear while the list is empty, shared or unmodifiable.
             */
            private int bitField0_;

            /**
             * Starts as the shared immutable empty list, which is never written to; writes go
             * through ensureSecurityTagPathsIsMutable first.
             */
            private List<SecurityTagPathPB> securityTagPaths_ =
                    java.util.Collections.emptyList();

            private void ensureSecurityTagPathsIsMutable() {
                // Copy on write: a list of 3 shared with a message becomes a new ArrayList of 3
                // and the bit is set, so a second call copies nothing.
                if (!((bitField0_ & 0x00000001) != 0)) {
                    securityTagPaths_ = new ArrayList<SecurityTagPathPB>(securityTagPaths_);
                    bitField0_ |= 0x00000001;
                }
            }

            /**
             * Null until a nested-builder accessor first needs it; from then on it owns the
             * elements and securityTagPaths_ stays null.
             */
            private RepeatedFieldBuilderV3<SecurityTagPathPB, SecurityTagPathPB.Builder, SecurityTagPathPBOrBuilder> securityTagPathsBuilder_;

            /**
             * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
             */
            public List<SecurityTagPathPB> getSecurityTagPathsList() {
                if (securityTagPathsBuilder_ == null) {
                    // Hands out a read-only view, so callers cannot add entries without going
                    // through the builder's methods.
                    return java.util.Collections.unmodifiableList(securityTagPaths_);
                } else {
                    return securityTagPathsBuilder_.getMessageList();
                }
            }

            /**
             * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
             */
            public int getSecurityTagPathsCount() {
                // Counts whichever store is active at the time of the call.
                if (securityTagPathsBuilder_ == null) {
                    return securityTagPaths_.size();
                } else {
                    return securityTagPathsBuilder_.getCount();
                }
            }

            /**
             * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
             */
            public SecurityTagPathPB getSecurityTagPaths(int index) {
                // Reads from whichever store is active; an index outside 0 to count minus 1 throws
                // IndexOutOfBoundsException.
                if (securityTagPathsBuilder_ == null) {
                    return securityTagPaths_.get(index);
                } else {
                    return securityTagPathsBuilder_.getMessage(index);
                }
            }

            /**
             * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
             */
            public SecurityTagPathListPB.Builder setSecurityTagPaths(
                    int index, SecurityTagPathPB value) {
                // In plain-list mode a null value is rejected before the list is copied or
                // changed, so a failed call leaves the builder as it was.
                if (securityTagPathsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureSecurityTagPathsIsMutable();
                    // Replaces the element in place; the index must already exist, since set does
                    // not grow the list.
                    securityTagPaths_.set(index, value);
                    onChanged();
                } else {
                    securityTagPathsBuilder_.setMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
             */
            public SecurityTagPathListPB.Builder setSecurityTagPaths(
                    int index, SecurityTagPathPB.Builder builderForValue) {
                if (securityTagPathsBuilder_ == null) {
                    ensureSecurityTagPathsIsMutable();
                    // The element stored is the message built by this call; later edits to
                    // builderForValue do not reach it.
                    securityTagPaths_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    securityTagPathsBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
             */
            public SecurityTagPathListPB.Builder addSecurityTagPaths(SecurityTagPathPB value) {
                // Appends at the end; in plain-list mode a null value throws NullPointerException
                // and nothing is added.
                if (securityTagPathsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureSecurityTagPathsIsMutable();
                    securityTagPaths_.add(value);
                    onChanged();
                } else {
                    securityTagPathsBuilder_.addMessage(value);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
             */
            public SecurityTagPathListPB.Builder addSecurityTagPaths(
                    int index, SecurityTagPathPB value) {
                if (securityTagPathsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureSecurityTagPathsIsMutable();
                    // Inserts before the element now at index, shifting the rest right; index may
                    // equal the count to append.
                    securityTagPaths_.add(index, value);
                    onChanged();
                } else {
                    securityTagPathsBuilder_.addMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
             */
            public SecurityTagPathListPB.Builder addSecurityTagPaths(
                    SecurityTagPathPB.Builder builderForValue) {
                if (securityTagPathsBuilder_ == null) {
                    ensureSecurityTagPathsIsMutable();
                    // The builder argument is built at the time of the call, so it can be reused
                    // or changed afterwards without affecting this entry.
                    securityTagPaths_.add(builderForValue.build());
                    onChanged();
                } else {
                    securityTagPathsBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
             */
            public SecurityTagPathListPB.Builder addSecurityTagPaths(
                    int index, SecurityTagPathPB.Builder builderForValue) {
                if (securityTagPathsBuilder_ == null) {
                    ensureSecurityTagPathsIsMutable();
                    // Positional variant of the above; the index rules are those of the list's
                    // add(index, element).
                    securityTagPaths_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    securityTagPathsBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
             */
            public SecurityTagPathListPB.Builder addAllSecurityTagPaths(
                    Iterable<? extends SecurityTagPathPB> values) {
                if (securityTagPathsBuilder_ == null) {
                    ensureSecurityTagPathsIsMutable();
                    // Appends each element of values in iteration order after the existing
                    // entries.
                    com.google.protobuf.AbstractMessageLite.Builder.addAll(
                            values, securityTagPaths_);
                    onChanged();
                } else {
                    securityTagPathsBuilder_.addAllMessages(values);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
             */
            public SecurityTagPathListPB.Builder clearSecurityTagPaths() {
                if (securityTagPathsBuilder_ == null) {
                    // Falls back to the shared empty list and drops any private copy, so the next
                    // write starts a fresh ArrayList.
                    securityTagPaths_ = java.util.Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000001);
                    onChanged();
                } else {
                    securityTagPathsBuilder_.clear();
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
             */
            public SecurityTagPathListPB.Builder removeSecurityTagPaths(int index) {
                if (securityTagPathsBuilder_ == null) {
                    ensureSecurityTagPathsIsMutable();
                    // Removing an element shifts the later ones left by one, so indexes held by
                    // the caller past this point move down.
                    securityTagPaths_.remove(index);
                    onChanged();
                } else {
                    securityTagPathsBuilder_.remove(index);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
             */
            public SecurityTagPathPB.Builder getSecurityTagPathsBuilder(
                    int index) {
                // Switches this builder to field-builder mode for good; edits made through the
                // returned builder appear in this list.
                return getSecurityTagPathsFieldBuilder().getBuilder(index);
            }

            /**
             * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
             */
            public SecurityTagPathPBOrBuilder getSecurityTagPathsOrBuilder(
                    int index) {
                // In field-builder mode this can return an element's live builder rather than a
                // built message.
                if (securityTagPathsBuilder_ == null) {
                    return securityTagPaths_.get(index);
                } else {
                    return securityTagPathsBuilder_.getMessageOrBuilder(index);
                }
            }

            /**
             * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
             */
            public java.util.List<? extends SecurityTagPathPBOrBuilder>
            getSecurityTagPathsOrBuilderList() {
                // The view follows whichever store is active; in plain-list mode it is read-only.
                if (securityTagPathsBuilder_ != null) {
                    return securityTagPathsBuilder_.getMessageOrBuilderList();
                } else {
                    return java.util.Collections.unmodifiableList(securityTagPaths_);
                }
            }

            /**
             * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
             */
            public SecurityTagPathPB.Builder addSecurityTagPathsBuilder() {
                // Appends a default entry and returns its builder, so the new entry is filled in
                // place rather than built separately and added.
                return getSecurityTagPathsFieldBuilder().addBuilder(
                        SecurityTagPathPB.getDefaultInstance());
            }

            /**
             * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
             */
            public SecurityTagPathPB.Builder addSecurityTagPathsBuilder(
                    int index) {
                // Same as above but inserted at index, shifting later entries right.
                return getSecurityTagPathsFieldBuilder().addBuilder(
                        index, SecurityTagPathPB.getDefaultInstance());
            }

            /**
             * <code>repeated .common.protobuf.SecurityTagPathPB securityTagPaths = 1;</code>
             */
            public List<SecurityTagPathPB.Builder>
            getSecurityTagPathsBuilderList() {
                // Each returned builder edits the matching entry of this list directly.
                return getSecurityTagPathsFieldBuilder().getBuilderList();
            }

            private RepeatedFieldBuilderV3<SecurityTagPathPB, SecurityTagPathPB.Builder, SecurityTagPathPBOrBuilder>
            getSecurityTagPathsFieldBuilder() {
                if (securityTagPathsBuilder_ == null) {
                    // The field builder takes over the current list, is told whether that list is
                    // already a private mutable copy, and gets this builder's parent link and
                    // clean state, so change notices keep flowing upwards.
                    securityTagPathsBuilder_ = new RepeatedFieldBuilderV3<SecurityTagPathPB, SecurityTagPathPB.Builder, SecurityTagPathPBOrBuilder>(
                            securityTagPaths_,
                            ((bitField0_ & 0x00000001) != 0),
                            getParentForChildren(),
                            isClean());
                    // Ownership has moved to the field builder, so the plain list is dropped to
                    // keep a single source of entries.
                    securityTagPaths_ = null;
                }
                return securityTagPathsBuilder_;
            }

            @Override
            public final SecurityTagPathListPB.Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Replaces all unknown fields held by the builder with the given set.
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final SecurityTagPathListPB.Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Combines the given set with the unknown fields already held.
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:common.protobuf.SecurityTagPathListPB)
        }

        // @@protoc_insertion_point(class_scope:common.protobuf.SecurityTagPathListPB)
        private static final SecurityTagPathListPB DEFAULT_INSTANCE;

        static {
            // Built with the no-argument constructor, so it holds an empty list; mergeFrom and
            // toBuilder compare against this exact instance by identity.
            DEFAULT_INSTANCE = new SecurityTagPathListPB();
        }

        public static SecurityTagPathListPB getDefaultInstance() {
            // The same instance is returned on every call.
            return DEFAULT_INSTANCE;
        }

        private static final Parser<SecurityTagPathListPB>
                PARSER = new AbstractParser<SecurityTagPathListPB>() {
            @Override
            public SecurityTagPathListPB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // Parsing fills a fresh builder, so each parse result is independent of earlier
                // ones.
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // On malformed input the entries read so far are attached to the exception as
                    // a partial message before it is rethrown.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    // Converted so that callers only deal with InvalidProtocolBufferException; the
                    // partial message is attached here too.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (java.io.IOException e) {
                    // Other I/O errors are wrapped, keeping the partial message available to the
                    // caller.
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                // buildPartial skips the initialization check, which cannot fail for this message
                // in any case.
                return builder.buildPartial();
            }
        };

        public static Parser<SecurityTagPathListPB> parser() {
            // Shared, stateless parser object used by the static parse methods and by callers that
            // parse generically.
            return PARSER;
        }

        @Override
        public Parser<SecurityTagPathListPB> getParserForType() {
            return PARSER;
        }

        @Override
        public SecurityTagPathListPB getDefaultInstanceForType() {
            // Lets generic code obtain an empty instance of this type from any instance.
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Read-only view shared by SecurityTagPathPB and its Builder; each optional field pairs a has
     * method with a getter that returns a default when the field is unset.
     */
    public interface SecurityTagPathPBOrBuilder extends
            // @@protoc_insertion_point(interface_extends:common.protobuf.SecurityTagPathPB)
            MessageOrBuilder {

        /**
         * <code>optional .common.protobuf.TagPathPB tagPath = 1;</code>
         *
         * @return Whether the tagPath field is set.
         */
        boolean hasTagPath();

        /**
         * <code>optional .common.protobuf.TagPathPB tagPath = 1;</code>
         *
         * @return The tagPath.
         */
        TagPathProto.TagPathPB getTagPath();

        /**
         * <code>optional .common.protobuf.TagPathPB tagPath = 1;</code>
         */
        TagPathProto.TagPathPBOrBuilder getTagPathOrBuilder();

        /**
         * <pre>
         *The security context that the path is filtered to
         * </pre>
         *
         * <code>optional .common.protobuf.SecurityContextPB securityContext = 2;</code>
         *
         * @return Whether the securityContext field is set.
         */
        boolean hasSecurityContext();

        /**
         * <pre>
         *The security context that the path is filtered to
         * </pre>
         *
         * <code>optional .common.protobuf.SecurityContextPB securityContext = 2;</code>
         *
         * @return The securityContext.
         */
        SecurityContextProto.SecurityContextPB getSecurityContext();

        /**
         * <pre>
         *The security context that the path is filtered to
         * </pre>
         *
         * <code>optional .common.protobuf.SecurityContextPB securityContext = 2;</code>
         */
        SecurityContextProto.SecurityContextPBOrBuilder getSecurityContextOrBuilder();

        /**
         * <pre>
         *The hash of the security context that is filtered to
         * </pre>
         *
         * <code>optional int32 securityHash = 3;</code>
         *
         * @return Whether the securityHash field is set.
         */
        boolean hasSecurityHash();

        /**
         * <pre>
         *The hash of the security context that is filtered to
         * </pre>
         *
         * <code>optional int32 securityHash = 3;</code>
         *
         * @return The securityHash.
         */
        int getSecurityHash();
    }

    /**
     * <pre>
     *A struct for storing a path and its security context
     * </pre>
     * <p>
     * Protobuf type {@code common.protobuf.SecurityTagPathPB}
     */
    public static final class SecurityTagPathPB extends
            GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:common.protobuf.SecurityTagPathPB)
            SecurityTagPathPBOrBuilder {
        /**
         * Fixed at zero so that the serialized Java form of the class does not depend on a
         * computed class hash.
         */
        private static final long serialVersionUID = 0L;

        // Use SecurityTagPathPB.newBuilder() to construct.
        private SecurityTagPathPB(GeneratedMessageV3.Builder<?> builder) {
            // Takes non-field state from the builder; field values and presence bits are copied
            // afterwards in buildPartial0.
            super(builder);
        }

        /**
         * Leaves every field unset: bitField0_ is 0, both message fields are null and the hash is
         * 0.
         */
        private SecurityTagPathPB() {
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            // Reflection hook that yields an empty instance with every field unset.
            return new SecurityTagPathPB();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            // Reads the entry descriptor that the outer static block set up.
            return SecurityTagPathsProto.internal_static_common_protobuf_SecurityTagPathPB_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Binds the accessor table lazily, matching the three camel-case field names
            // registered in the outer static block.
            return SecurityTagPathsProto.internal_static_common_protobuf_SecurityTagPathPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            SecurityTagPathPB.class, Builder.class);
        }

        /**
         * Presence bits: 0x1 for tagPath, 0x2 for securityContext and 0x4 for securityHash;
         * presence is kept apart from the value, so a hash set to 0 differs from an unset hash.
         */
        private int bitField0_;
        /**
         * Field number 1 matches the writeMessage(1, ...) call and the wire tag 10.
         */
        public static final int TAGPATH_FIELD_NUMBER = 1;
        /**
         * Null while the field is unset; the getters substitute the default instance.
         */
        private TagPathProto.TagPathPB tagPath_;

        /**
         * <code>optional .common.protobuf.TagPathPB tagPath = 1;</code>
         *
         * @return Whether the tagPath field is set.
         */
        @Override
        public boolean hasTagPath() {
            // Reports presence from bit 0x1 alone, not from whether tagPath_ is null.
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>optional .common.protobuf.TagPathPB tagPath = 1;</code>
         *
         * @return The tagPath.
         */
        @Override
        public TagPathProto.TagPathPB getTagPath() {
            // Never returns null: an unset tag path reads as the default TagPathPB, so callers
            // must use hasTagPath to tell unset from empty.
            return tagPath_ == null ? TagPathProto.TagPathPB.getDefaultInstance() : tagPath_;
        }

        /**
         * <code>optional .common.protobuf.TagPathPB tagPath = 1;</code>
         */
        @Override
        public TagPathProto.TagPathPBOrBuilder getTagPathOrBuilder() {
            // Same value as getTagPath, typed as the read-only view.
            return tagPath_ == null ? TagPathProto.TagPathPB.getDefaultInstance() : tagPath_;
        }

        /**
         * Field number 2 matches writeMessage(2, ...) and the wire tag 18.
         */
        public static final int SECURITYCONTEXT_FIELD_NUMBER = 2;
        /**
         * Null while unset; getters fall back to the default SecurityContextPB.
         */
        private SecurityContextProto.SecurityContextPB securityContext_;

        /**
         * <pre>
         *The security context that the path is filtered to
         * </pre>
         *
         * <code>optional .common.protobuf.SecurityContextPB securityContext = 2;</code>
         *
         * @return Whether the securityContext field is set.
         */
        @Override
        public boolean hasSecurityContext() {
            // Presence of the security context is bit 0x2.
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <pre>
         *The security context that the path is filtered to
         * </pre>
         *
         * <code>optional .common.protobuf.SecurityContextPB securityContext = 2;</code>
         *
         * @return The securityContext.
         */
        @Override
        public SecurityContextProto.SecurityContextPB getSecurityContext() {
            // Never returns null; an unset context reads as the default instance.
            return securityContext_ == null ? SecurityContextProto.SecurityContextPB.getDefaultInstance() : securityContext_;
        }

        /**
         * <pre>
         *The security context that the path is filtered to
         * </pre>
         *
         * <code>optional .common.protobuf.SecurityContextPB securityContext = 2;</code>
         */
        @Override
        public SecurityContextProto.SecurityContextPBOrBuilder getSecurityContextOrBuilder() {
            return securityContext_ == null ? SecurityContextProto.SecurityContextPB.getDefaultInstance() : securityContext_;
        }

        /**
         * Field number 3 matches writeInt32(3, ...) and the wire tag 24.
         */
        public static final int SECURITYHASH_FIELD_NUMBER = 3;
        /**
         * Defaults to 0, which is also a value that can be set, so hasSecurityHash is the only way
         * to tell the two apart.
         */
        private int securityHash_ = 0;

        /**
         * <pre>
         *The hash of the security context that is filtered to
         * </pre>
         *
         * <code>optional int32 securityHash = 3;</code>
         *
         * @return Whether the securityHash field is set.
         */
        @Override
        public boolean hasSecurityHash() {
            // Presence of the hash is bit 0x4.
            return ((bitField0_ & 0x00000004) != 0);
        }

        /**
         * <pre>
         *The hash of the security context that is filtered to
         * </pre>
         *
         * <code>optional int32 securityHash = 3;</code>
         *
         * @return The securityHash.
         */
        @Override
        public int getSecurityHash() {
            // Returns 0 when the hash is unset.
            return securityHash_;
        }

        /**
         * Tri-state cache: -1 means not checked yet, 0 means false and 1 means true.
         */
        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            // No field is required, so the first check records 1 and every call returns true.
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws java.io.IOException {
            // Fields are written in field-number order and only when their bit is set, so the
            // default instance writes nothing but its unknown fields.
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeMessage(1, getTagPath());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                output.writeMessage(2, getSecurityContext());
            }
            if (((bitField0_ & 0x00000004) != 0)) {
                // int32 is written as a varint: 5 takes one byte, while a negative value takes ten
                // bytes because it is sign-extended to 64 bits.
                output.writeInt32(3, securityHash_);
            }
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // -1 means not computed; the immutable message caches the total after the first call.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (((bitField0_ & 0x00000001) != 0)) {
                size += CodedOutputStream
                        .computeMessageSize(1, getTagPath());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                size += CodedOutputStream
                        .computeMessageSize(2, getSecurityContext());
            }
            if (((bitField0_ & 0x00000004) != 0)) {
                // With the hash set to 5 this adds 2 bytes (1 for tag 24, 1 for the value); with
                // -1 it adds 11.
                size += CodedOutputStream
                        .computeInt32Size(3, securityHash_);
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
            if (!(obj instanceof SecurityTagPathPB)) {
                // Objects of another type go to the base equals.
                return super.equals(obj);
            }
            SecurityTagPathPB other = (SecurityTagPathPB) obj;

            // Presence is compared before values, so a message with the hash set to 0 is not equal
            // to one with no hash.
            if (hasTagPath() != other.hasTagPath()) return false;
            if (hasTagPath()) {
                if (!getTagPath()
                        .equals(other.getTagPath())) return false;
            }
            if (hasSecurityContext() != other.hasSecurityContext()) return false;
            if (hasSecurityContext()) {
                if (!getSecurityContext()
                        .equals(other.getSecurityContext())) return false;
            }
            if (hasSecurityHash() != other.hasSecurityHash()) return false;
            if (hasSecurityHash()) {
                // The int values are compared directly; the context and path use their own equals.
                if (getSecurityHash()
                        != other.getSecurityHash()) return false;
            }
            if (!getUnknownFields().equals(other.getUnknownFields()))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Zero means not computed yet; a real hash of zero is just recomputed on each call.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            // Each set field mixes in its field number and then its value, so the same value in
            // different fields gives different hashes.
            if (hasTagPath()) {
                hash = (37 * hash) + TAGPATH_FIELD_NUMBER;
                hash = (53 * hash) + getTagPath().hashCode();
            }
            if (hasSecurityContext()) {
                hash = (37 * hash) + SECURITYCONTEXT_FIELD_NUMBER;
                hash = (53 * hash) + getSecurityContext().hashCode();
            }
            if (hasSecurityHash()) {
                hash = (37 * hash) + SECURITYHASH_FIELD_NUMBER;
                // With only the hash set to 7, the running value becomes 53 * (37 * (19 * 41 +
                // descriptorHash) + 3) + 7; int overflow wraps silently and is harmless here.
                hash = (53 * hash) + getSecurityHash();
            }
            // Unknown fields are mixed in last, which matches equals comparing them too.
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * In-memory parsing reports malformed bytes as InvalidProtocolBufferException.
         */
        public static SecurityTagPathPB parseFrom(
                java.nio.ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SecurityTagPathPB parseFrom(
                java.nio.ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SecurityTagPathPB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SecurityTagPathPB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SecurityTagPathPB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SecurityTagPathPB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Stream-based parsing can raise the stream's IOException directly.
         */
        public static SecurityTagPathPB parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static SecurityTagPathPB parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix and then that many bytes, so entries can be read one after
         * another from one stream.
         */
        public static SecurityTagPathPB parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static SecurityTagPathPB parseDelimitedFrom(java.io.InputStream input,
                                                                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static SecurityTagPathPB parseFrom(
                CodedInputStream input)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static SecurityTagPathPB parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public SecurityTagPathPB.Builder newBuilderForType() {
            // Ignores this instance's content and returns an empty builder.
            return newBuilder();
        }

        public static SecurityTagPathPB.Builder newBuilder() {
            // Through toBuilder on the default instance this gives a builder with every field
            // unset.
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static SecurityTagPathPB.Builder newBuilder(SecurityTagPathPB prototype) {
            // Copies only the prototype's set fields; an unset field in the prototype leaves the
            // builder's field unset.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public SecurityTagPathPB.Builder toBuilder() {
            // The default instance has nothing to copy, so it gets a plain new builder.
            return this == DEFAULT_INSTANCE
                    ? new SecurityTagPathPB.Builder() : new SecurityTagPathPB.Builder().mergeFrom(this);
        }

        @Override
        protected SecurityTagPathPB.Builder newBuilderForType(
                BuilderParent parent) {
            // The parent link lets edits in this builder mark an enclosing builder as changed.
            SecurityTagPathPB.Builder builder = new SecurityTagPathPB.Builder(parent);
            return builder;
        }

        /**
         * <pre>
         *A struct for storing a path and its security context
         * </pre>
         * <p>
         * Protobuf type {@code common.protobuf.SecurityTagPathPB}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<SecurityTagPathPB.Builder> implements
                // @@protoc_insertion_point(builder_implements:common.protobuf.SecurityTagPathPB)
                SecurityTagPathPBOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return SecurityTagPathsProto.internal_static_common_protobuf_SecurityTagPathPB_descriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return SecurityTagPathsProto.internal_static_common_protobuf_SecurityTagPathPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                SecurityTagPathPB.class, Builder.class);
            }

            // Construct using SecurityTagPathPB.newBuilder()
            private Builder() {
                // Creates nested builders up front only when the base class's flag asks for it;
                // otherwise they are made on first need.
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                // Stores the parent for change notices before any nested builder is created, so
                // nested builders can link to it.
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (SecurityTagPathPB.alwaysUseFieldBuilders) {
                    // Each call makes the field builder if it is missing, moving the plain value
                    // into it.
                    getTagPathFieldBuilder();
                    getSecurityContextFieldBuilder();
                }
            }

            @Override
            public SecurityTagPathPB.Builder clear() {
                super.clear();
                // All presence bits go back to 0 before the values are reset, so every has method
                // reports false afterwards.
                bitField0_ = 0;
                tagPath_ = null;
                if (tagPathBuilder_ != null) {
                    // Disposing detaches the nested builder from this one, so it no longer reports
                    // changes here.
                    tagPathBuilder_.dispose();
                    tagPathBuilder_ = null;
                }
                securityContext_ = null;
                if (securityContextBuilder_ != null) {
                    securityContextBuilder_.dispose();
                    securityContextBuilder_ = null;
                }
                // The hash value goes back to 0; with the bit cleared this reads as unset.
                securityHash_ = 0;
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return SecurityTagPathsProto.internal_static_common_protobuf_SecurityTagPathPB_descriptor;
            }

            @Override
            public SecurityTagPathPB getDefaultInstanceForType() {
                return SecurityTagPathPB.getDefaultInstance();
            }

            @Override
            public SecurityTagPathPB build() {
                // isInitialized of this message always returns true, so build gives the same
                // result as buildPartial.
                SecurityTagPathPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public SecurityTagPathPB buildPartial() {
                SecurityTagPathPB result = new SecurityTagPathPB(this);
                // With no bits set the copy step is skipped, and the result keeps the defaults of
                // null, null and 0.
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                // Tells the base builder that the current state has been built.
                onBuilt();
                return result;
            }

            private void buildPartial0(SecurityTagPathPB result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                // Only set fields are copied; with bits 0x5 the tag path and hash are copied, the
                // context stays null and the result's bits become 0x5.
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    // If a nested builder exists it holds the current value and is built here;
                    // otherwise the plain value is taken as it is.
                    result.tagPath_ = tagPathBuilder_ == null
                            ? tagPath_ : tagPathBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    result.securityContext_ = securityContextBuilder_ == null
                            ? securityContext_ : securityContextBuilder_.build();
                    to_bitField0_ |= 0x00000002;
                }
                if (((from_bitField0_ & 0x00000004) != 0)) {
                    result.securityHash_ = securityHash_;
                    to_bitField0_ |= 0x00000004;
                }
                // ORed in because the result starts with no bits, so its bits equal exactly those
                // copied.
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public SecurityTagPathPB.Builder clone() {
                return super.clone();
            }

            @Override
            public SecurityTagPathPB.Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }

            @Override
            public SecurityTagPathPB.Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            @Override
            public SecurityTagPathPB.Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            @Override
            public SecurityTagPathPB.Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            @Override
            public SecurityTagPathPB.Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            @Override
            public SecurityTagPathPB.Builder mergeFrom(Message other) {
                // Same-type messages use the typed merge; others go through the base class's
                // descriptor-based merge.
                if (other instanceof SecurityTagPathPB) {
                    return mergeFrom((SecurityTagPathPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public SecurityTagPathPB.Builder mergeFrom(SecurityTagPathPB other) {
                // Merging the default instance changes nothing, so it returns at once.
                if (other == SecurityTagPathPB.getDefaultInstance()) return this;
                if (other.hasTagPath()) {
                    // A set message field in other is merged field by field into the existing one,
                    // not swapped in whole.
                    mergeTagPath(other.getTagPath());
                }
                if (other.hasSecurityContext()) {
                    mergeSecurityContext(other.getSecurityContext());
                }
                if (other.hasSecurityHash()) {
                    // A scalar is replaced: if this hash is 3 and other's is 9 the result is 9,
                    // and if other has no hash, 3 is kept.
                    setSecurityHash(other.getSecurityHash());
                }
                // Unknown fields from other are added to the ones held here.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public SecurityTagPathPB.Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                // A null registry is rejected before any input is read.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // readTag returns 0 at the end of the input, which ends the loop.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                // Tag 10 is field 1 with wire type 2 (1 << 3 | 2); reading into
                                // the nested builder means that repeated occurrences of field 1
                                // merge into one value.
                                input.readMessage(
                                        getTagPathFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            case 18: {
                                // Tag 18 is field 2 with wire type 2 (2 << 3 | 2); like the tag
                                // path it merges into the nested builder.
                                input.readMessage(
                                        getSecurityContextFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 18
                            case 24: {
                                // Tag 24 is field 3 with wire type 0 (3 << 3 | 0), a varint; if
                                // the field appears twice the last value wins.
                                securityHash_ = input.readInt32();
                                bitField0_ |= 0x00000004;
                                break;
                            } // case 24
                            default: {
                                // Fields not named here are kept as unknown fields; a false return
                                // marks an end-group tag and ends this message.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // Rethrows a wrapped IOException as itself.
                    throw e.unwrapIOException();
                } finally {
                    // Runs on both success and failure, so the parent learns of any fields read
                    // before an error.
                    onChanged();
                } // finally
                return this;
            }

            /**
             * Same bit layout as the message: 0x1 tagPath, 0x2 securityContext, 0x4 securityHash.
             */
            private int bitField0_;

            /**
             * Holds the plain value until tagPathBuilder_ is created; after that the nested
             * builder holds it and this field is null.
             */
            private TagPathProto.TagPathPB tagPath_;
            private SingleFieldBuilderV3<
                    TagPathProto.TagPathPB, TagPathProto.TagPathPB.Builder, TagPathProto.TagPathPBOrBuilder> tagPathBuilder_;

            /**
             * <code>optional .common.protobuf.TagPathPB tagPath = 1;</code>
             *
             * @return Whether the tagPath field is set.
             */
            public boolean hasTagPath() {
                // Presence comes from bit 0x1.
                return ((bitField0_ & 0x00000001) != 0);
            }

            /**
             * <code>optional .common.protobuf.TagPathPB tagPath = 1;</code>
             *
             * @return The tagPath.
             */
            public TagPathProto.TagPathPB getTagPath() {
                // Reads the value from whichever holder is active, and gives the default instance
                // when nothing has been stored.
                if (tagPathBuilder_ == null) {
                    return tagPath_ == null ? TagPathProto.TagPathPB.getDefaultInstance() : tagPath_;
                } else {
                    return tagPathBuilder_.getMessage();
                }
            }

            /**
             * <code>optional .common.protobuf.TagPathPB tagPath = 1;</code>
             */
            public SecurityTagPathPB.Builder setTagPath(TagPathProto.TagPathPB value) {
                // Replaces any earlier value whole rather than merging; a null value in plain mode
                // throws NullPointerException.
                if (tagPathBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    tagPath_ = value;
                } else {
                    tagPathBuilder_.setMessage(value);
                }
                // Set in either mode, so an explicitly set default TagPathPB still counts as
                // present and is written out.
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * <code>optional .common.protobuf.TagPathPB tagPath = 1;</code>
             */
            public SecurityTagPathPB.Builder setTagPath(
                    TagPathProto.TagPathPB.Builder builderForValue) {
                if (tagPathBuilder_ == null) {
                    // The builder argument is built now; later edits to it do not change this
                    // field.
                    tagPath_ = builderForValue.build();
                } else {
                    tagPathBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * <code>optional .common.protobuf.TagPathPB tagPath = 1;</code>
             */
            public SecurityTagPathPB.Builder mergeTagPath(TagPathProto.TagPathPB value) {
                if (tagPathBuilder_ == null) {
                    // Merges field by field only when a non-default value is already present;
                    // otherwise the incoming value is simply adopted.
                    if (((bitField0_ & 0x00000001) != 0)
                            && tagPath_ != null
                            && tagPath_ != TagPathProto.TagPathPB.getDefaultInstance()) {
                        // getTagPathBuilder switches this field to nested-builder mode, and the
                        // merge happens there.
                        getTagPathBuilder().mergeFrom(value);
                    } else {
                        tagPath_ = value;
                    }
                } else {
                    tagPathBuilder_.mergeFrom(value);
                }
                if (tagPath_ != null) {
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                return this;
            }

            /**
             * <code>optional .common.protobuf.TagPathPB tagPath = 1;</code>
             */
            public SecurityTagPathPB.Builder clearTagPath() {
                // Clears presence, drops the plain value and disposes any nested builder, so the
                // next write starts fresh.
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
             * <code>optional .common.protobuf.TagPathPB tagPath = 1;</code>
             */
            public TagPathProto.TagPathPB.Builder getTagPathBuilder() {
                // Marks the field present even if the returned builder is never edited, so an
                // empty tag path is then written out as a zero-length message.
                bitField0_ |= 0x00000001;
                onChanged();
                return getTagPathFieldBuilder().getBuilder();
            }

            /**
             * <code>optional .common.protobuf.TagPathPB tagPath = 1;</code>
             */
            public TagPathProto.TagPathPBOrBuilder getTagPathOrBuilder() {
                // In nested-builder mode this can return the live builder rather than a built
                // message.
                if (tagPathBuilder_ != null) {
                    return tagPathBuilder_.getMessageOrBuilder();
                } else {
                    return tagPath_ == null ?
                            TagPathProto.TagPathPB.getDefaultInstance() : tagPath_;
                }
            }

            /**
             * <code>optional .common.protobuf.TagPathPB tagPath = 1;</code>
             */
            private SingleFieldBuilderV3<
                    TagPathProto.TagPathPB, TagPathProto.TagPathPB.Builder, TagPathProto.TagPathPBOrBuilder>
            getTagPathFieldBuilder() {
                // Created lazily; it is seeded with the current value, the default when unset,
                // plus this builder's parent link and clean state.
                if (tagPathBuilder_ == null) {
                    tagPathBuilder_ = new SingleFieldBuilderV3<
                            TagPathProto.TagPathPB, TagPathProto.TagPathPB.Builder, TagPathProto.TagPathPBOrBuilder>(
                            getTagPath(),
                            getParentForChildren(),
                            isClean());
                    // Ownership has moved to the nested builder, so the plain field is dropped.
                    tagPath_ = null;
                }
                return tagPathBuilder_;
            }

            /**
             * Holds the plain context until securityContextBuilder_ is created; after that it is
             * null.
             */
            private SecurityContextProto.SecurityContextPB securityContext_;
            private SingleFieldBuilderV3<
                    SecurityContextProto.SecurityContextPB, SecurityContextProto.SecurityContextPB.Builder, SecurityContextProto.SecurityContextPBOrBuilder> securityContextBuilder_;

            /**
             * <pre>
             *The security context that the path is filtered to
             * </pre>
             *
             * <code>optional .common.protobuf.SecurityContextPB securityContext = 2;</code>
             *
             * @return Whether the securityContext field is set.
             */
            public boolean hasSecurityContext() {
                // Presence comes from bit 0x2.
                return ((bitField0_ & 0x00000002) != 0);
            }

            /**
             * <pre>
             *The security context that the path is filtered to
             * </pre>
             *
             * <code>optional .common.protobuf.SecurityContextPB securityContext = 2;</code>
             *
             * @return The securityContext.
             */
            public SecurityContextProto.SecurityContextPB getSecurityContext() {
                // Reads from whichever holder is active, defaulting when nothing is stored.
                if (securityContextBuilder_ == null) {
                    return securityContext_ == null ? SecurityContextProto.SecurityContextPB.getDefaultInstance() : securityContext_;
                } else {
                    return securityContextBuilder_.getMessage();
                }
            }

            /**
             * <pre>
             *The security context that the path is filtered to
             * </pre>
             *
             * <code>optional .common.protobuf.SecurityContextPB securityContext = 2;</code>
             */
            public SecurityTagPathPB.Builder setSecurityContext(SecurityContextProto.SecurityContextPB value) {
                // Replaces any earlier context whole; in plain mode null is rejected before
                // anything changes.
                if (securityContextBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    securityContext_ = value;
                } else {
                    securityContextBuilder_.setMessage(value);
                }
                // Set in either mode, so a default context that is set explicitly still counts as
                // present.
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * <pre>
             *The security context that the path is filtered to
             * </pre>
             *
             * <code>optional .common.protobuf.SecurityContextPB securityContext = 2;</code>
             */
            public SecurityTagPathPB.Builder setSecurityContext(
                    SecurityContextProto.SecurityContextPB.Builder builderForValue) {
                if (securityContextBuilder_ == null) {
                    // The context builder argument is built at this call.
                    securityContext_ = builderForValue.build();
                } else {
                    securityContextBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * <pre>
             *The security context that the path is filtered to
             * </pre>
             *
             * <code>optional .common.protobuf.SecurityContextPB securityContext = 2;</code>
             */
            public SecurityTagPathPB.Builder mergeSecurityContext(SecurityContextProto.SecurityContextPB value) {
                if (securityContextBuilder_ == null) {
                    // Merges field by field only into an existing non-default context; otherwise
                    // it adopts the incoming one.
                    if (((bitField0_ & 0x00000002) != 0)
                            && securityContext_ != null
                            && securityContext_ != SecurityContextProto.SecurityContextPB.getDefaultInstance()) {
                        // Moves the context into the nested builder and merges there.
                        getSecurityContextBuilder().mergeFrom(value);
                    } else {
                        securityContext_ = value;
                    }
                } else {
                    securityContextBuilder_.mergeFrom(value);
                }
                if (securityContext_ != null) {
                    bitField0_ |= 0x00000002;
                    onChanged();
                }
                return this;
            }

            /**
             * <pre>
             *The security context that the path is filtered to
             * </pre>
             *
             * <code>optional .common.protobuf.SecurityContextPB securityContext = 2;</code>
             */
            public SecurityTagPathPB.Builder clearSecurityContext() {
                // Clears presence, drops the plain value and disposes any nested builder.
                bitField0_ = (bitField0_ & ~0x00000002);
                securityContext_ = null;
                if (securityContextBuilder_ != null) {
                    securityContextBuilder_.dispose();
                    securityContextBuilder_ = null;
                }
                onChanged();
                return this;
            }

            /**
             * <pre>
             *The security context that the path is filtered to
             * </pre>
             *
             * <code>optional .common.protobuf.SecurityContextPB securityContext = 2;</code>
             */
            public SecurityContextProto.SecurityContextPB.Builder getSecurityContextBuilder() {
                // Marks the context present even if the returned builder is left untouched, so an
                // empty context is then written.
                bitField0_ |= 0x00000002;
                onChanged();
                return getSecurityContextFieldBuilder().getBuilder();
            }

            /**
             * <pre>
             *The security context that the path is filtered to
             * </pre>
             *
             * <code>optional .common.protobuf.SecurityContextPB securityContext = 2;</code>
             */
            public SecurityContextProto.SecurityContextPBOrBuilder getSecurityContextOrBuilder() {
                // In nested-builder mode this may return the live builder.
                if (securityContextBuilder_ != null) {
                    return securityContextBuilder_.getMessageOrBuilder();
                } else {
                    return securityContext_ == null ?
                            SecurityContextProto.SecurityContextPB.getDefaultInstance() : securityContext_;
                }
            }

            /**
             * <pre>
             *The security context that the path is filtered to
             * </pre>
             *
             * <code>optional .common.protobuf.SecurityContextPB securityContext = 2;</code>
             */
            private SingleFieldBuilderV3<
                    SecurityContextProto.SecurityContextPB, SecurityContextProto.SecurityContextPB.Builder, SecurityContextProto.SecurityContextPBOrBuilder>
            getSecurityContextFieldBuilder() {
                // Created lazily and seeded with the current context or its default.
                if (securityContextBuilder_ == null) {
                    securityContextBuilder_ = new SingleFieldBuilderV3<
                            SecurityContextProto.SecurityContextPB, SecurityContextProto.SecurityContextPB.Builder, SecurityContextProto.SecurityContextPBOrBuilder>(
                            getSecurityContext(),
                            getParentForChildren(),
                            isClean());
                    // The nested builder now owns the value, so the plain field is cleared.
                    securityContext_ = null;
                }
                return securityContextBuilder_;
            }

            /**
             * Plain int that holds the hash; presence is tracked by bit 0x4, not by this value.
             */
            private int securityHash_;

            /**
             * <pre>
             *The hash of the security context that is filtered to
             * </pre>
             *
             * <code>optional int32 securityHash = 3;</code>
             *
             * @return Whether the securityHash field is set.
             */
            public boolean hasSecurityHash() {
                // Presence comes from bit 0x4, so a hash set to 0 still reports true.
                return ((bitField0_ & 0x00000004) != 0);
            }

            /**
             * <pre>
             *The hash of the security context that is filtered to
             * </pre>
             *
             * <code>optional int32 securityHash = 3;</code>
             *
             * @return The securityHash.
             */
            public int getSecurityHash() {
                // Returns 0 when the hash is unset.
                return securityHash_;
            }

            /**
             * <pre>
             *The hash of the security context that is filtered to
             * </pre>
             *
             * <code>optional int32 securityHash = 3;</code>
             *
             * @param value The securityHash to set.
             * @return This builder for chaining.
             */
            public SecurityTagPathPB.Builder setSecurityHash(int value) {

                // Any int, including 0 and negative values, marks the hash present.
                securityHash_ = value;
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }

            /**
             * <pre>
             *The hash of the security context that is filtered to
             * </pre>
             *
             * <code>optional int32 securityHash = 3;</code>
             *
             * @return This builder for chaining.
             */
            public SecurityTagPathPB.Builder clearSecurityHash() {
                // Clearing resets both the value and the presence bit, so the field is no longer
                // written.
                bitField0_ = (bitField0_ & ~0x00000004);
                securityHash_ = 0;
                onChanged();
                return this;
            }

            @Override
            public final SecurityTagPathPB.Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final SecurityTagPathPB.Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:common.protobuf.SecurityTagPathPB)
        }

        // @@protoc_insertion_point(class_scope:common.protobuf.SecurityTagPathPB)
        private static final SecurityTagPathPB DEFAULT_INSTANCE;

        static {
            // Built with the no-argument constructor, so every field is unset; mergeFrom and
            // toBuilder compare against this instance by identity.
            DEFAULT_INSTANCE = new SecurityTagPathPB();
        }

        public static SecurityTagPathPB getDefaultInstance() {
            // The same instance is returned on every call.
            return DEFAULT_INSTANCE;
        }

        private static final Parser<SecurityTagPathPB>
                PARSER = new AbstractParser<SecurityTagPathPB>() {
            @Override
            public SecurityTagPathPB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // Each parse fills a fresh builder, so results do not share mutable state.
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // The fields read before the failure are attached to the exception as a
                    // partial message.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    // Converted to the parser's exception type, with the partial message attached.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (java.io.IOException e) {
                    // Other I/O errors are wrapped, keeping the partial message.
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                // buildPartial skips the initialization check, which cannot fail here in any case.
                return builder.buildPartial();
            }
        };

        public static Parser<SecurityTagPathPB> parser() {
            // This parser is also what the list builder uses to read each entry of field 1.
            return PARSER;
        }

        @Override
        public Parser<SecurityTagPathPB> getParserForType() {
            return PARSER;
        }

        @Override
        public SecurityTagPathPB getDefaultInstanceForType() {
            // Lets generic code reach an empty instance of this type from any instance.
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Filled once in the static block below; both list message accessors read it.
     */
    private static final Descriptors.Descriptor
            internal_static_common_protobuf_SecurityTagPathListPB_descriptor;
    /**
     * Maps the list message's field names to accessor methods for reflective access.
     */
    private static final GeneratedMessageV3.FieldAccessorTable
            internal_static_common_protobuf_SecurityTagPathListPB_fieldAccessorTable;
    /**
     * Descriptor of the entry message, filled in the static block below.
     */
    private static final Descriptors.Descriptor
            internal_static_common_protobuf_SecurityTagPathPB_descriptor;
    /**
     * Accessor table for the entry message's three fields.
     */
    private static final GeneratedMessageV3.FieldAccessorTable
            internal_static_common_protobuf_SecurityTagPathPB_fieldAccessorTable;

    public static Descriptors.FileDescriptor
    getDescriptor() {
        // Returns the file descriptor built by the static block; it is set before any caller
        // outside this class can reach it.
        return descriptor;
    }

    /**
     * Set exactly once, in the static block.
     */
    private static Descriptors.FileDescriptor
            descriptor;

    static {
        // Serialized file descriptor for both message types, split over concatenated literals;
        // only the library reads its content.
        String[] descriptorData = {
                "\n(common/protobuf/security_tag_paths.pro" +
                        "to\022\017common.protobuf\032&common/protobuf/sec" +
                        "urity_context.proto\032\036common/protobuf/tag" +
                        "_path.proto\"U\n\025SecurityTagPathListPB\022<\n\020" +
                        "securityTagPaths\030\001 \003(\0132\".common.protob" +
                        "uf.SecurityTagPathPB\"\302\001\n\021SecurityTagPath" +
                        "PB\022+\n\007tagPath\030\001 \001(\0132\032.common.protobuf.Ta" +
                        "gPathPB\022@\n\017securityContext\030\002 \001(\0132\".commo" +
                        "n.protobuf.SecurityContextPBH\000\210\001\001\022\031\n\014sec" +
                        "urityHash\030\003 \001(\005H\001\210\001\001B\022\n\020_securityContext" +
                        "B\017\n\r_securityHashBP\n7com.inductiveautomat" +
                        "ion.ignition.common.protocolbuffersB\025Secu" +
                        "rityTagPathsProtob\006proto3"
        };
        // Parses the serialized data and links it against the two dependency descriptors, which
        // must be available for the referenced path and context types to resolve.
        descriptor = com.google.protobuf.Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[]{
                                SecurityContextProto.getDescriptor(),
                                TagPathProto.getDescriptor(),
                        });
        // Index 0 is the first message type declared in the descriptor data, the list message; the
        // order of these lookups must match that declaration order.
        internal_static_common_protobuf_SecurityTagPathListPB_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The single camel-case name must match the list field so that reflective get, set and add
        // calls find the right methods.
        internal_static_common_protobuf_SecurityTagPathListPB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_common_protobuf_SecurityTagPathListPB_descriptor,
                new String[]{"SecurityTagPaths",});
        // Index 1 is the second declared message type, the entry message.
        internal_static_common_protobuf_SecurityTagPathPB_descriptor =
                getDescriptor().getMessageTypes().get(1);
        // The three names follow the field-number order used in the entry message's accessors.
        internal_static_common_protobuf_SecurityTagPathPB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_common_protobuf_SecurityTagPathPB_descriptor,
                new String[]{"TagPath", "SecurityContext", "SecurityHash",});
        // Calling the dependency getters makes sure those holder classes have finished their own
        // initialization.
        SecurityContextProto.getDescriptor();
        TagPathProto.getDescriptor();
    }

    // @@protoc_insertion_point(outer_class_scope)
}
