/*
 * Defines three protobuf message types and their builders for a versioned list of properties.
 * BasicConfigPropModelPB holds an int64 version and a list of InternalPropertyPB. Each
 * InternalPropertyPB has a rank, one of three property messages, an optional classification
 * string, three flags, a list of allowed values and a list of PropDependencyPB. Each
 * PropDependencyPB pairs a key with further InternalPropertyPB values, so the data can nest to any
 * depth. Built messages are immutable: a Builder tracks field presence and list ownership in bit
 * flags, and each static PARSER fills a Builder from the wire. The static initializer at the end
 * builds the descriptors that reflection, equality and hashing read.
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
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;
import com.garvozo.ignition.common.protocolbuffers.AnyObjectProto.AnyObjectPB;
import com.garvozo.ignition.common.protocolbuffers.AnyObjectProto.AnyObjectPBOrBuilder;
import com.garvozo.ignition.common.protocolbuffers.BasicConfigPropertyProto.BasicConfigPropertyPB;
import com.garvozo.ignition.common.protocolbuffers.BasicConfigPropertyProto.BasicConfigPropertyPBOrBuilder;
import com.garvozo.ignition.common.protocolbuffers.BasicDescriptivePropertyProto.BasicDescriptivePropertyPB;
import com.garvozo.ignition.common.protocolbuffers.BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder;
import com.garvozo.ignition.common.protocolbuffers.BasicPropertyProto.BasicPropertyPB;
import com.garvozo.ignition.common.protocolbuffers.BasicPropertyProto.BasicPropertyPBOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Container for the three message types and the shared descriptor state. Each nested class gets
 * its descriptor and accessor table by reading static fields of this class. That read triggers the
 * static initializer at the end, so the descriptors exist before any of those getters returns.
 */
public final class BasicConfigPropModelProto {
    /**
     * Private so the class is never instantiated; it only groups the nested types and the static
     * descriptor fields.
     */
    private BasicConfigPropModelProto() {
    }

    /**
     * The messages here declare no extension fields, so there is nothing to add and the body is
     * empty.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        // The cast matters: it selects the ExtensionRegistryLite overload. Without it this call
        // would resolve to this same method and recurse until the stack overflowed.
        BasicConfigPropModelProto.registerAllExtensions((ExtensionRegistryLite) registry);
    }

    /**
     * Read-only view implemented by both the built message and its Builder, so code can read props
     * and version from either without calling build() first.
     */
    public interface BasicConfigPropModelPBOrBuilder extends MessageOrBuilder {
        /**
         * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
         */
        List<InternalPropertyPB> getPropsList();

        /**
         * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
         */
        InternalPropertyPB getProps(int index);

        /**
         * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
         */
        int getPropsCount();

        /**
         * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
         */
        List<? extends InternalPropertyPBOrBuilder> getPropsOrBuilderList();

        /**
         * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
         */
        InternalPropertyPBOrBuilder getPropsOrBuilder(int index);

        /**
         * <code>int64 version = 2;</code>
         *
         * @return The version.
         */
        long getVersion();
    }

    /**
     * Protobuf type {@code common.protobuf.BasicConfigPropModelPB}
     */
    public static final class BasicConfigPropModelPB extends GeneratedMessageV3
        implements BasicConfigPropModelPBOrBuilder {
        /**
         * Fixed serialization id used when a message instance goes through Java serialization; it
         * does not affect the protobuf wire format.
         */
        private static final long serialVersionUID = 0L;

        // Use BasicConfigPropModelPB.newBuilder() to construct.
        private BasicConfigPropModelPB(GeneratedMessageV3.Builder<?> builder) {
            // The superclass constructor takes the builder's unknown fields. The declared fields
            // are filled in afterwards by the builder's buildPartial helpers, which assign props_
            // and version_ directly.
            super(builder);
        }

        private BasicConfigPropModelPB() {
            // Used for the default instance and for newInstance. props_ starts as the shared
            // immutable empty list so every accessor can call size() or get() without a null
            // check.
            props_ = Collections.emptyList();
        }

        /**
         * Hook the protobuf runtime calls to get a fresh, empty instance of this type. The
         * UnusedPrivateParameter argument exists only so that code outside the runtime cannot call
         * it.
         */
        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
            UnusedPrivateParameter unused) {
            return new BasicConfigPropModelPB();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            // Returns the message-type descriptor set up by the outer static initializer (index 0
            // of the file's message types). Reflection-based operations such as the superclass
            // equals and TextFormat rely on it.
            return BasicConfigPropModelProto.internal_static_common_protobuf_BasicConfigPropModelPB_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // ensureFieldAccessorsInitialized binds the names "Props" and "Version" from the table
            // to the accessor methods of this class and its Builder. It does this once, on first
            // use, and later calls reuse the bound table.
            return BasicConfigPropModelProto.internal_static_common_protobuf_BasicConfigPropModelPB_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                    BasicConfigPropModelPB.class, Builder.class);
        }

        /**
         * Field number 1 on the wire. It is also mixed into hashCode before the list's hash, so
         * the hash depends on which field a value came from.
         */
        public static final int PROPS_FIELD_NUMBER = 1;
        /**
         * In a built message this list comes from the builder's frozen list or from the
         * repeated-field builder's build(), and it is never reassigned after construction. The
         * constructors and builder never leave it null.
         */
        private List<InternalPropertyPB> props_;

        /**
         * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
         */
        @Override
        public List<InternalPropertyPB> getPropsList() {
            // Returns the stored list itself, not a copy. The builder only installs lists it no
            // longer writes to, so later builder edits do not show through here.
            return props_;
        }

        /**
         * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
         */
        @Override
        public List<? extends InternalPropertyPBOrBuilder> getPropsOrBuilderList() {
            // The same list typed as the OrBuilder view. Every element is already a built
            // InternalPropertyPB, which also implements InternalPropertyPBOrBuilder.
            return props_;
        }

        /**
         * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
         */
        @Override
        public int getPropsCount() {
            return props_.size();
        }

        /**
         * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
         */
        @Override
        public InternalPropertyPB getProps(int index) {
            // Delegates to List.get, so an index outside 0 to getPropsCount()-1 throws
            // IndexOutOfBoundsException.
            return props_.get(index);
        }

        /**
         * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
         */
        @Override
        public InternalPropertyPBOrBuilder getPropsOrBuilder(
            int index) {
            return props_.get(index);
        }

        public static final int VERSION_FIELD_NUMBER = 2;
        /**
         * Proto3 scalar with no presence tracking: 0 is both the default and the value meaning
         * "unset". writeTo skips it, so a sender cannot tell a reader that it deliberately set
         * version 0.
         */
        private long version_ = 0L;

        /**
         * <code>int64 version = 2;</code>
         *
         * @return The version.
         */
        @Override
        public long getVersion() {
            return version_;
        }

        /**
         * Cache for isInitialized: -1 means not yet checked, 1 means initialized, 0 means not.
         * Caching is valid because a built message never changes.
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

            // This type has no required fields and no nested required fields to check, so the
            // first call stores 1 and returns true. Code here sets this field only to 1, so the 0
            // branch above is not reached.
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
            throws IOException {
            // Each element is written as its own length-delimited record with field number 1 (tag
            // byte 10), in list order. A reader's mergeFrom appends them one by one, so the order
            // survives a round trip.
            for (int i = 0; i < props_.size(); i++) {
                output.writeMessage(1, props_.get(i));
            }
            // Proto3 omits the default: a version of 0 produces no bytes at all, and a version of
            // 7 produces the tag byte 16 followed by the varint 7.
            if (version_ != 0L) {
                output.writeInt64(2, version_);
            }
            // Unknown fields picked up while parsing are written back last. Data from a newer
            // schema therefore survives a parse and re-serialize through this class.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // memoizedSize is a superclass field that starts at -1. Once computed, the size is
            // reused because the message is immutable, and parent messages ask for it when writing
            // the length prefix of nested records.
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            // Each element costs one tag byte, a varint length and the element's own size. For
            // example, an element whose body is 5 bytes adds 1 + 1 + 5 = 7.
            for (int i = 0; i < props_.size(); i++) {
                size += CodedOutputStream
                    .computeMessageSize(1, props_.get(i));
            }
            // int64 is a plain varint. Version 300 costs one tag byte plus two value bytes, 3 in
            // total. Any negative version is sign-extended to the full 10-byte varint, making 11
            // bytes.
            if (version_ != 0L) {
                size += CodedOutputStream
                    .computeInt64Size(2, version_);
            }
            size += getUnknownFields().getSerializedSize();
            // The cached size must agree with what writeTo produces. Both use the same field
            // conditions, so changing one without the other would corrupt length prefixes in
            // enclosing messages.
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            // Identity shortcut: a message is always equal to itself, so no field comparison is
            // needed.
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof BasicConfigPropModelPB)) {
                // For objects of another class the decision is handed to the superclass
                // implementation instead of answering false here.
                return super.equals(obj);
            }
            BasicConfigPropModelPB other =
                (BasicConfigPropModelPB) obj;

            // List.equals compares elements pairwise in order. The same props in a different order
            // make two models unequal, and so do duplicates that differ in count.
            if (!getPropsList()
                .equals(other.getPropsList())) {
                return false;
            }
            // Compared as raw longs. Because 0 is never written, a model parsed from bytes with no
            // version field equals one built with version 0.
            if (getVersion()
                != other.getVersion()) {
                return false;
            }
            // Unknown fields take part too. Two models that differ only in data this schema does
            // not recognise are not equal.
            if (!getUnknownFields().equals(other.getUnknownFields())) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // memoizedHashCode is a superclass field where 0 means "not computed". A hash that
            // happens to be exactly 0 is recomputed on every call but stays correct.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // Seeds the hash with 41 and folds in the descriptor with factor 19. Each included
            // field then adds 37*hash + fieldNumber and 53*hash + valueHash, and unknown fields
            // finish with factor 29.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            // An empty props list is skipped entirely. This matches equals, where two empty lists
            // compare equal regardless of which empty list instance each message holds.
            if (getPropsCount() > 0) {
                hash = (37 * hash) + PROPS_FIELD_NUMBER;
                hash = (53 * hash) + getPropsList().hashCode();
            }
            hash = (37 * hash) + VERSION_FIELD_NUMBER;
            // The version is always mixed in, even when it is 0. Internal.hashLong folds the high
            // 32 bits into the low 32 like Long.hashCode: version 5 hashes to 5, and 1L<<32 hashes
            // to 1.
            hash = (53 * hash) + Internal.hashLong(
                getVersion());
            hash = (29 * hash) + getUnknownFields().hashCode();
            // Stored so later calls return at once. This is valid only because nothing can change
            // the message after it is built.
            memoizedHashCode = hash;
            return hash;
        }

        public static BasicConfigPropModelPB parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
            // Every in-memory parseFrom overload goes through PARSER. Malformed bytes end in
            // InvalidProtocolBufferException, and a message is returned only when the whole buffer
            // was consumed as this type.
            return PARSER.parseFrom(data);
        }

        public static BasicConfigPropModelPB parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            // The registry is passed down to nested message parsing. No extensions are defined for
            // these types, so the result is the same as without it unless nested types define
            // some.
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static BasicConfigPropModelPB parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static BasicConfigPropModelPB parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static BasicConfigPropModelPB parseFrom(
            byte[] data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static BasicConfigPropModelPB parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static BasicConfigPropModelPB parseFrom(InputStream input)
            throws IOException {
            // Stream variants use parseWithIOException, which rethrows an underlying I/O failure
            // as the original IOException instead of hiding it inside a protocol-buffer exception.
            return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
        }

        public static BasicConfigPropModelPB parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static BasicConfigPropModelPB parseDelimitedFrom(InputStream input)
            throws IOException {
            // Reads a varint length prefix first and then exactly that many bytes, so several
            // messages can sit back to back on one stream. By the library's contract it returns
            // null when the stream is already at its end.
            return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
        }

        public static BasicConfigPropModelPB parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static BasicConfigPropModelPB parseFrom(
            CodedInputStream input)
            throws IOException {
            // Reads from a CodedInputStream owned by the caller, starting at its current position
            // and stopping at end of input or at the current limit.
            return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
        }

        public static BasicConfigPropModelPB parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            // Instance-level entry point used by generic code that only holds a message of this
            // type; it returns the same kind of empty builder as the static newBuilder().
            return newBuilder();
        }

        public static Builder newBuilder() {
            // The default instance takes the short path in toBuilder and yields an empty Builder
            // without any merge work.
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(BasicConfigPropModelPB prototype) {
            // Starts empty and merges the prototype. Repeated fields append, scalars are copied
            // only when non-zero, and a default-instance prototype returns immediately with
            // nothing merged.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            // Non-default messages are merged into a new builder. Because the builder's list is
            // empty, merging adopts this message's list without copying, and the builder copies it
            // only on its first edit.
            return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
            BuilderParent parent) {
            // Creates a builder attached to a parent builder. This is used when this model is
            // edited as a nested field of another message's builder, so that onChanged can notify
            // the parent.
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code common.protobuf.BasicConfigPropModelPB}
         */
        public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            BasicConfigPropModelPBOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                // The Builder reports the same descriptor as the message it builds, so reflective
                // code treats builder and message alike.
                return BasicConfigPropModelProto.internal_static_common_protobuf_BasicConfigPropModelPB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                // Binds the same accessor table as the message. The Builder class is passed so
                // reflective setters can find setVersion, addProps and related methods.
                return BasicConfigPropModelProto.internal_static_common_protobuf_BasicConfigPropModelPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                        BasicConfigPropModelPB.class, Builder.class);
            }

            // Construct using com.garvozo.ignition.common.protocolbuffers.BasicConfigPropModelProto.BasicConfigPropModelPB.newBuilder()
            private Builder() {

            }

            private Builder(
                BuilderParent parent) {
                // Registers the parent so that changes made here mark the parent dirty through
                // onChanged. Without a parent, onChanged calls have nothing to notify.
                super(parent);

            }

            @Override
            public Builder clear() {
                // The superclass clear drops unknown fields collected by earlier merges or
                // parsing.
                super.clear();
                // Zeroing all bits forgets the version's presence and ownership of the current
                // list, so the next edit starts from a fresh list.
                bitField0_ = 0;
                // If a repeated-field builder already owns the elements, it is emptied in place
                // rather than dropped, and props_ stays null because that builder remains the
                // single owner.
                if (propsBuilder_ == null) {
                    props_ = Collections.emptyList();
                } else {
                    props_ = null;
                    propsBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000001);
                // The version returns to 0, the value a built message also uses when no version
                // was set.
                version_ = 0L;
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return BasicConfigPropModelProto.internal_static_common_protobuf_BasicConfigPropModelPB_descriptor;
            }

            @Override
            public BasicConfigPropModelPB getDefaultInstanceForType() {
                return BasicConfigPropModelPB.getDefaultInstance();
            }

            @Override
            public BasicConfigPropModelPB build() {
                BasicConfigPropModelPB result = buildPartial();
                // Runs the isInitialized check that buildPartial skips. Since isInitialized is
                // always true for this type, build() and buildPartial() produce the same result.
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public BasicConfigPropModelPB buildPartial() {
                // The private message constructor carries over the unknown fields. The helpers
                // below then copy lists and scalars into the new message.
                BasicConfigPropModelPB result = new BasicConfigPropModelPB(this);
                // Repeated fields go first because freezing the list clears bit 0x1. After that,
                // bitField0_ can only be non-zero because of the version bit 0x2.
                buildPartialRepeatedFields(result);
                // Skips the scalar copy when nothing was set. The message then keeps its 0L
                // default for version.
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                // onBuilt marks this builder clean, so the next change again sends notifications
                // to a parent builder.
                onBuilt();
                return result;
            }

            private void buildPartialRepeatedFields(
                BasicConfigPropModelPB result) {
                if (propsBuilder_ == null) {
                    if (((bitField0_ & 0x00000001) != 0)) {
                        // Wraps the list as unmodifiable and gives up ownership of it. For
                        // example: add A, build m1, then add B. ensurePropsIsMutable now copies
                        // into a new ArrayList, so m1 still holds only [A].
                        props_ = Collections.unmodifiableList(props_);
                        bitField0_ = (bitField0_ & ~0x00000001);
                    }
                    // The message shares the same list object as the builder. Sharing without a
                    // copy works because the builder can no longer write to this list.
                    result.props_ = props_;
                } else {
                    // When a repeated-field builder is active it produces the element list itself,
                    // building any nested element builders that are still open.
                    result.props_ = propsBuilder_.build();
                }
            }

            private void buildPartial0(
                BasicConfigPropModelPB result) {
                // Reads the bits once into a local and copies the version only if setVersion, a
                // merge or parsing set bit 0x2.
                int from_bitField0_ = bitField0_;
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    result.version_ = version_;
                }
            }

            @Override
            public Builder clone() {
                // Delegates to the superclass clone and only narrows the return type, so chained
                // calls keep the Builder type.
                return super.clone();
            }

            @Override
            public Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
                // Like the reflective overrides below, this keeps the superclass behaviour and
                // only narrows the return type to Builder so calls can be chained.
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
                // Merging another instance of this type takes the typed path below. Any other
                // Message is merged field by field through reflection in the superclass.
                if (other instanceof BasicConfigPropModelPB) {
                    return mergeFrom((BasicConfigPropModelPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(BasicConfigPropModelPB other) {
                // Merging the default instance would change nothing, so the identity check returns
                // early and also skips the onChanged notification.
                if (other == BasicConfigPropModelPB.getDefaultInstance()) {
                    return this;
                }
                if (propsBuilder_ == null) {
                    // Repeated fields append rather than replace. If this builder has [A] and
                    // other has [B, C], the result is [A, B, C].
                    if (!other.props_.isEmpty()) {
                        if (props_.isEmpty()) {
                            // With an empty list here, the other message's list is adopted without
                            // copying. Clearing bit 0x1 records that this builder does not own it,
                            // so the first edit copies it.
                            props_ = other.props_;
                            bitField0_ = (bitField0_ & ~0x00000001);
                        } else {
                            ensurePropsIsMutable();
                            props_.addAll(other.props_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.props_.isEmpty()) {
                        // An empty field builder is thrown away so the other list can be adopted
                        // cheaply, the same way as the plain-list path.
                        if (propsBuilder_.isEmpty()) {
                            propsBuilder_.dispose();
                            propsBuilder_ = null;
                            props_ = other.props_;
                            bitField0_ = (bitField0_ & ~0x00000001);
                            // The field builder is recreated at once only when the library flag
                            // alwaysUseFieldBuilders is on; otherwise it stays null until a
                            // builder-returning accessor needs it.
                            propsBuilder_ = GeneratedMessageV3
                                .alwaysUseFieldBuilders ?
                                getPropsFieldBuilder() : null;
                        } else {
                            // A non-empty field builder keeps its own elements and appends copies
                            // of the other message's elements after them.
                            propsBuilder_.addAllMessages(other.props_);
                        }
                    }
                }
                // A zero version in other is treated as unset and leaves ours unchanged. Ours 7
                // merged with other 0 stays 7; merged with other 9 it becomes 9.
                if (other.getVersion() != 0L) {
                    setVersion(other.getVersion());
                }
                // Unknown fields of both messages are combined, so data this schema does not
                // recognise is kept through merges.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // No field of this type is required, so a builder is always ready to build.
                return true;
            }

            @Override
            public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
                // The registry is required even though this type has no extensions, because it is
                // passed on to nested parsing.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // readTag returns 0 at the end of input or at the current limit, which is
                        // how the loop finds the end of a nested message.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // Tag 10 is field 1 with wire type 2 (1 << 3 | 2). Each occurrence
                            // parses one InternalPropertyPB and appends it, so a repeated field
                            // may be spread over the stream in pieces.
                            case 10:
                                InternalPropertyPB m =
                                    input.readMessage(
                                        InternalPropertyPB.parser(),
                                        extensionRegistry);
                                // Appends wherever the elements currently live: the plain list,
                                // copied first if this builder does not own it, or the
                                // repeated-field builder once one exists.
                                if (propsBuilder_ == null) {
                                    ensurePropsIsMutable();
                                    props_.add(m);
                                } else {
                                    propsBuilder_.addMessage(m);
                                }
                                break;
                            // Tag 16 is field 2 as a varint (2 << 3 | 0). If it appears twice, the
                            // later value overwrites the earlier one, matching last-one-wins merge
                            // rules.
                            case 16: {
                                version_ = input.readInt64();
                                bitField0_ |= 0x00000002;
                                break;
                            }
                            default: {
                                // Any other tag is stored in the unknown field set.
                                // parseUnknownField returns false for an end-group tag, which ends
                                // this message's parse.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true;
                                }
                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    // unwrapIOException rethrows the original IOException when the protocol-buffer
                    // exception only wrapped one, so callers can tell I/O failures apart from
                    // malformed data.
                    throw e.unwrapIOException();
                } finally {
                    // Runs even when parsing fails, so a parent builder learns about the fields
                    // already merged before the error.
                    onChanged();
                }
                return this;
            }

            /**
             * Bit 0x1 means props_ is this builder's own mutable ArrayList. Bit 0x2 means a
             * version was set and must be copied into the built message.
             */
            private int bitField0_;

            /**
             * Starts as the shared immutable empty list. It is null while propsBuilder_ owns the
             * elements, so each accessor checks propsBuilder_ before touching it.
             */
            private List<InternalPropertyPB> props_ = Collections.emptyList();

            private void ensurePropsIsMutable() {
                // Copy-on-write: the first edit after adopting a shared or frozen list copies it
                // into a new ArrayList and sets bit 0x1. Later edits then change that copy in
                // place.
                if (!((bitField0_ & 0x00000001) != 0)) {
                    props_ = new ArrayList<InternalPropertyPB>(props_);
                    bitField0_ |= 0x00000001;
                }
            }

            /**
             * Created only on demand by getPropsFieldBuilder. From that point on, every props
             * accessor and mutator in this builder goes through it instead of props_.
             */
            private RepeatedFieldBuilderV3<
                InternalPropertyPB, InternalPropertyPB.Builder, InternalPropertyPBOrBuilder> propsBuilder_;

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
             */
            public List<InternalPropertyPB> getPropsList() {
                if (propsBuilder_ == null) {
                    // The unmodifiable view stops callers from changing the builder's list
                    // directly, which would bypass ensurePropsIsMutable, the ownership bit and
                    // onChanged.
                    return Collections.unmodifiableList(props_);
                } else {
                    return propsBuilder_.getMessageList();
                }
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
             */
            public int getPropsCount() {
                if (propsBuilder_ == null) {
                    return props_.size();
                } else {
                    // Counts through the field builder, which includes elements that are still
                    // open nested builders.
                    return propsBuilder_.getCount();
                }
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
             */
            public InternalPropertyPB getProps(int index) {
                if (propsBuilder_ == null) {
                    return props_.get(index);
                } else {
                    // The field builder returns a built message for the index, building an open
                    // nested builder first if needed.
                    return propsBuilder_.getMessage(index);
                }
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
             */
            public Builder setProps(
                int index, InternalPropertyPB value) {
                if (propsBuilder_ == null) {
                    // The plain-list path rejects null explicitly; in the other branch null
                    // handling is left to RepeatedFieldBuilderV3.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensurePropsIsMutable();
                    // List.set requires an existing index from 0 to size-1; anything else throws
                    // IndexOutOfBoundsException after the list has already been copied for
                    // ownership.
                    props_.set(index, value);
                    onChanged();
                } else {
                    propsBuilder_.setMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
             */
            public Builder setProps(
                int index, InternalPropertyPB.Builder builderForValue) {
                if (propsBuilder_ == null) {
                    ensurePropsIsMutable();
                    // The nested builder is built now, so later changes to builderForValue do not
                    // reach the element stored here.
                    props_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    propsBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
             */
            public Builder addProps(InternalPropertyPB value) {
                if (propsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensurePropsIsMutable();
                    // Appends at the end; onChanged then tells any parent builder that this
                    // builder has changed.
                    props_.add(value);
                    onChanged();
                } else {
                    propsBuilder_.addMessage(value);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
             */
            public Builder addProps(
                int index, InternalPropertyPB value) {
                if (propsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensurePropsIsMutable();
                    // Inserts at index, which may run from 0 up to the current size. Later
                    // elements shift one place to the right.
                    props_.add(index, value);
                    onChanged();
                } else {
                    propsBuilder_.addMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
             */
            public Builder addProps(
                InternalPropertyPB.Builder builderForValue) {
                if (propsBuilder_ == null) {
                    ensurePropsIsMutable();
                    props_.add(builderForValue.build());
                    onChanged();
                } else {
                    propsBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
             */
            public Builder addProps(
                int index, InternalPropertyPB.Builder builderForValue) {
                if (propsBuilder_ == null) {
                    ensurePropsIsMutable();
                    props_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    propsBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
             */
            public Builder addAllProps(
                Iterable<? extends InternalPropertyPB> values) {
                if (propsBuilder_ == null) {
                    ensurePropsIsMutable();
                    // AbstractMessageLite.Builder.addAll appends every element in iteration order
                    // and throws NullPointerException when an element is null.
                    AbstractMessageLite.Builder.addAll(
                        values, props_);
                    onChanged();
                } else {
                    propsBuilder_.addAllMessages(values);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
             */
            public Builder clearProps() {
                if (propsBuilder_ == null) {
                    // Goes back to the shared empty list and drops the ownership bit, so the next
                    // add copies into a fresh ArrayList.
                    props_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000001);
                    onChanged();
                } else {
                    // With a field builder, clearing empties it in place; the builder itself stays
                    // as the owner of the elements.
                    propsBuilder_.clear();
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
             */
            public Builder removeProps(int index) {
                if (propsBuilder_ == null) {
                    ensurePropsIsMutable();
                    // Removes one element and shifts the later ones left, so the indices of the
                    // following elements drop by one.
                    props_.remove(index);
                    onChanged();
                } else {
                    propsBuilder_.remove(index);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
             */
            public InternalPropertyPB.Builder getPropsBuilder(
                int index) {
                // Moves this builder into field-builder mode for good. The returned nested builder
                // edits the element in place, and the change appears in the next build.
                return getPropsFieldBuilder().getBuilder(index);
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
             */
            public InternalPropertyPBOrBuilder getPropsOrBuilder(
                int index) {
                if (propsBuilder_ == null) {
                    // Without a field builder, the stored element is already a built message and
                    // serves as its own OrBuilder.
                    return props_.get(index);
                } else {
                    return propsBuilder_.getMessageOrBuilder(index);
                }
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
             */
            public List<? extends InternalPropertyPBOrBuilder> getPropsOrBuilderList() {
                if (propsBuilder_ != null) {
                    // Returns the field builder's live view, in which open elements appear as
                    // builders and the rest as messages.
                    return propsBuilder_.getMessageOrBuilderList();
                } else {
                    return Collections.unmodifiableList(props_);
                }
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
             */
            public InternalPropertyPB.Builder addPropsBuilder() {
                // Appends an element that starts as the default InternalPropertyPB and returns its
                // builder, so the caller fills it in after it has been added.
                return getPropsFieldBuilder().addBuilder(
                    InternalPropertyPB.getDefaultInstance());
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
             */
            public InternalPropertyPB.Builder addPropsBuilder(
                int index) {
                // Inserts the new default element at index, shifting later elements right, and
                // returns its builder.
                return getPropsFieldBuilder().addBuilder(
                    index, InternalPropertyPB.getDefaultInstance());
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB props = 1;</code>
             */
            public List<InternalPropertyPB.Builder>
            getPropsBuilderList() {
                // Returns builders for every element, turning each stored message into an editable
                // nested builder.
                return getPropsFieldBuilder().getBuilderList();
            }

            private RepeatedFieldBuilderV3<
                InternalPropertyPB, InternalPropertyPB.Builder, InternalPropertyPBOrBuilder>
            getPropsFieldBuilder() {
                // Hands the current list and its ownership flag to RepeatedFieldBuilderV3. The
                // flag tells it whether it may change the list in place or must copy it first;
                // isClean tells it whether parent notifications are due.
                if (propsBuilder_ == null) {
                    propsBuilder_ = new RepeatedFieldBuilderV3<
                        InternalPropertyPB, InternalPropertyPB.Builder, InternalPropertyPBOrBuilder>(
                        props_,
                        ((bitField0_ & 0x00000001) != 0),
                        getParentForChildren(),
                        isClean());
                    // Setting props_ to null leaves the field builder as the single owner, so no
                    // code can read a stale plain list afterwards.
                    props_ = null;
                }
                return propsBuilder_;
            }

            /**
             * Holds the version being built. It takes effect only with bit 0x2 set, which
             * buildPartial0 checks.
             */
            private long version_;

            /**
             * <code>int64 version = 2;</code>
             *
             * @return The version.
             */
            @Override
            public long getVersion() {
                return version_;
            }

            /**
             * <code>int64 version = 2;</code>
             *
             * @param value The version to set.
             * @return This builder for chaining.
             */
            public Builder setVersion(long value) {

                // Any long is accepted, including 0. 0 is stored and flagged, but writeTo still
                // omits it because the message does not track presence for this field.
                version_ = value;
                // Marks the version as set so that buildPartial0 copies it.
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * <code>int64 version = 2;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearVersion() {
                // Clears the presence bit and the value, so a later build leaves the message at
                // its default of 0.
                bitField0_ = (bitField0_ & ~0x00000002);
                version_ = 0L;
                onChanged();
                return this;
            }

            @Override
            public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
                // Replaces the collected unknown fields outright; mergeUnknownFields below
                // combines them instead.
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:common.protobuf.BasicConfigPropModelPB)
        }

        // @@protoc_insertion_point(class_scope:common.protobuf.BasicConfigPropModelPB)
        private static final BasicConfigPropModelPB DEFAULT_INSTANCE;

        static {
            // Shared empty instance with every field at its default. newBuilder, toBuilder and
            // mergeFrom compare against it by identity to skip needless work.
            DEFAULT_INSTANCE = new BasicConfigPropModelPB();
        }

        public static BasicConfigPropModelPB getDefaultInstance() {
            // Always returns the same instance, so identity checks against the default instance
            // are reliable.
            return DEFAULT_INSTANCE;
        }

        /**
         * Shared stateless parser. Each call works on its own fresh builder, so one PARSER
         * instance serves every caller.
         */
        private static final Parser<BasicConfigPropModelPB>
            PARSER = new AbstractParser<BasicConfigPropModelPB>() {
            @Override
            public BasicConfigPropModelPB parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
                // Parsing works by merging the input into a new empty builder and building the
                // result at the end.
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // The partly filled message is attached to the exception, so a caller can
                    // inspect what was read before the malformed part.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    // A missing-required-field error is turned into the protocol-buffer exception
                    // type that the parse methods declare.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    // Other I/O failures are wrapped the same way, again carrying whatever was
                    // parsed so far.
                    throw new InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
                }
                // Uses buildPartial so the parser itself never rejects a message for being
                // uninitialized; that check is left to the public parse methods.
                return builder.buildPartial();
            }
        };

        public static Parser<BasicConfigPropModelPB> parser() {
            // Exposed so other message types can read this one as a nested field through
            // CodedInputStream.readMessage.
            return PARSER;
        }

        @Override
        public Parser<BasicConfigPropModelPB> getParserForType() {
            // Instance-level access to the same shared parser, for generic code that only holds a
            // message of this type.
            return PARSER;
        }

        @Override
        public BasicConfigPropModelPB getDefaultInstanceForType() {
            // Instance-level access to the same shared default instance.
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Read-only view shared by InternalPropertyPB and its Builder. It covers the scalar fields,
     * the descriptiveProp/baseProp/configProp choice, the optional classification and both lists.
     */
    public interface InternalPropertyPBOrBuilder extends MessageOrBuilder {
        /**
         * <code>int32 rank = 1;</code>
         *
         * @return The rank.
         */
        int getRank();

        /**
         * <code>.common.protobuf.BasicDescriptivePropertyPB descriptiveProp = 2;</code>
         *
         * @return Whether the descriptiveProp field is set.
         */
        boolean hasDescriptiveProp();

        /**
         * <code>.common.protobuf.BasicDescriptivePropertyPB descriptiveProp = 2;</code>
         *
         * @return The descriptiveProp.
         */
        BasicDescriptivePropertyPB getDescriptiveProp();

        /**
         * <code>.common.protobuf.BasicDescriptivePropertyPB descriptiveProp = 2;</code>
         */
        BasicDescriptivePropertyPBOrBuilder getDescriptivePropOrBuilder();

        /**
         * <code>.common.protobuf.BasicPropertyPB baseProp = 3;</code>
         *
         * @return Whether the baseProp field is set.
         */
        boolean hasBaseProp();

        /**
         * <code>.common.protobuf.BasicPropertyPB baseProp = 3;</code>
         *
         * @return The baseProp.
         */
        BasicPropertyPB getBaseProp();

        /**
         * <code>.common.protobuf.BasicPropertyPB baseProp = 3;</code>
         */
        BasicPropertyPBOrBuilder getBasePropOrBuilder();

        /**
         * <code>.common.protobuf.BasicConfigPropertyPB configProp = 10;</code>
         *
         * @return Whether the configProp field is set.
         */
        boolean hasConfigProp();

        /**
         * <code>.common.protobuf.BasicConfigPropertyPB configProp = 10;</code>
         *
         * @return The configProp.
         */
        BasicConfigPropertyPB getConfigProp();

        /**
         * <code>.common.protobuf.BasicConfigPropertyPB configProp = 10;</code>
         */
        BasicConfigPropertyPBOrBuilder getConfigPropOrBuilder();

        /**
         * <code>optional string classification = 4;</code>
         *
         * @return Whether the classification field is set.
         */
        boolean hasClassification();

        /**
         * <code>optional string classification = 4;</code>
         *
         * @return The classification.
         */
        String getClassification();

        /**
         * <code>optional string classification = 4;</code>
         *
         * @return The bytes for classification.
         */
        ByteString
        getClassificationBytes();

        /**
         * <code>bool immutable = 5;</code>
         *
         * @return The immutable.
         */
        boolean getImmutable();

        /**
         * <code>bool excludeFromUdt = 6;</code>
         *
         * @return The excludeFromUdt.
         */
        boolean getExcludeFromUdt();

        /**
         * <code>bool customizable = 7;</code>
         *
         * @return The customizable.
         */
        boolean getCustomizable();

        /**
         * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
         */
        List<AnyObjectPB>
        getAllowedListValuesList();

        /**
         * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
         */
        AnyObjectPB getAllowedListValues(int index);

        /**
         * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
         */
        int getAllowedListValuesCount();

        /**
         * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
         */
        List<? extends AnyObjectPBOrBuilder>
        getAllowedListValuesOrBuilderList();

        /**
         * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
         */
        AnyObjectPBOrBuilder getAllowedListValuesOrBuilder(int index);

        /**
         * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
         */
        List<PropDependencyPB>
        getDependentPropsList();

        /**
         * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
         */
        PropDependencyPB getDependentProps(int index);

        /**
         * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
         */
        int getDependentPropsCount();

        /**
         * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
         */
        List<? extends PropDependencyPBOrBuilder>
        getDependentPropsOrBuilderList();

        /**
         * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
         */
        PropDependencyPBOrBuilder getDependentPropsOrBuilder(int index);

        /**
         * Reports which of descriptiveProp, baseProp or configProp holds a value, or
         * THEPROP_NOT_SET when none does.
         */
        InternalPropertyPB.ThePropCase getThePropCase();
    }

    /**
     * Protobuf type {@code common.protobuf.InternalPropertyPB}
     */
    public static final class InternalPropertyPB extends GeneratedMessageV3
        implements InternalPropertyPBOrBuilder {
        /**
         * Fixed Java-serialization id; it plays no part in the protobuf wire format.
         */
        private static final long serialVersionUID = 0L;

        // Use InternalPropertyPB.newBuilder() to construct.
        private InternalPropertyPB(GeneratedMessageV3.Builder<?> builder) {
            // Unknown fields come from the builder through the superclass; all other fields are
            // assigned by the builder's buildPartial helpers.
            super(builder);
        }

        private InternalPropertyPB() {
            // The constructor sets every reference field to a non-null value, so getters on the
            // default instance return an empty string and empty lists, not null.
            classification_ = "";
            allowedListValues_ = Collections.emptyList();
            dependentProps_ = Collections.emptyList();
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
            UnusedPrivateParameter unused) {
            // Fresh empty instance for the protobuf runtime, made by the same constructor as the
            // default instance.
            return new InternalPropertyPB();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            // Descriptor at index 1 of the file's message types, assigned in the outer static
            // initializer.
            return BasicConfigPropModelProto.internal_static_common_protobuf_InternalPropertyPB_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Binds the eleven accessor names, the last of them the oneof "TheProp", to methods on
            // this class and its Builder the first time reflection needs them.
            return BasicConfigPropModelProto.internal_static_common_protobuf_InternalPropertyPB_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                    InternalPropertyPB.class, Builder.class);
        }

        /**
         * In a built message only bit 0x1 is used, and it records whether classification is
         * present. The builder uses different bit positions, which buildPartial0 converts.
         */
        private int bitField0_;
        /**
         * Holds the field number of the active oneof member: 2 for descriptiveProp, 3 for
         * baseProp, 10 for configProp, or 0 when none is set.
         */
        private int thePropCase_ = 0;
        /**
         * Holds the active oneof member's message. Its type matches thePropCase_, and every read
         * casts it only after checking that case.
         */
        @SuppressWarnings("serial")
        private Object theProp_;

        /**
         * Each constant's number is the field number of its oneof member; THEPROP_NOT_SET uses 0,
         * the same value stored when nothing is set.
         */
        public enum ThePropCase
            implements Internal.EnumLite,
            AbstractMessageLite.InternalOneOfEnum {
            DESCRIPTIVEPROP(2),
            BASEPROP(3),
            CONFIGPROP(10),
            THEPROP_NOT_SET(0);
            private final int value;

            private ThePropCase(int value) {
                this.value = value;
            }

            /**
             * @param value The number of the enum to look for.
             * @return The enum associated with the given number.
             * @deprecated Use {@link #forNumber(int)} instead.
             */
            @Deprecated
            public static ThePropCase valueOf(int value) {
                // Kept only as an alias; it returns exactly what forNumber returns.
                return forNumber(value);
            }

            /**
             * Maps a stored case number to its constant. Any number that is not a oneof member
             * gives null: forNumber(4) is null because field 4 is classification.
             */
            public static ThePropCase forNumber(int value) {
                switch (value) {
                    case 2:
                        return DESCRIPTIVEPROP;
                    case 3:
                        return BASEPROP;
                    case 10:
                        return CONFIGPROP;
                    case 0:
                        return THEPROP_NOT_SET;
                    default:
                        return null;
                }
            }

            @Override
            public int getNumber() {
                return this.value;
            }
        };

        @Override
        public ThePropCase
        getThePropCase() {
            // Converts the stored number on every call instead of caching the enum constant.
            return ThePropCase.forNumber(
                thePropCase_);
        }

        public static final int RANK_FIELD_NUMBER = 1;
        /**
         * Proto3 int32 without presence: rank 0 means unset and is not written. A negative rank is
         * encoded as a 10-byte sign-extended varint.
         */
        private int rank_ = 0;

        /**
         * <code>int32 rank = 1;</code>
         *
         * @return The rank.
         */
        @Override
        public int getRank() {
            return rank_;
        }

        public static final int DESCRIPTIVEPROP_FIELD_NUMBER = 2;

        /**
         * <code>.common.protobuf.BasicDescriptivePropertyPB descriptiveProp = 2;</code>
         *
         * @return Whether the descriptiveProp field is set.
         */
        @Override
        public boolean hasDescriptiveProp() {
            // Presence of a oneof member depends only on the case number, so it stays true even
            // when the stored message equals the default instance.
            return thePropCase_ == 2;
        }

        /**
         * <code>.common.protobuf.BasicDescriptivePropertyPB descriptiveProp = 2;</code>
         *
         * @return The descriptiveProp.
         */
        @Override
        public BasicDescriptivePropertyPB getDescriptiveProp() {
            // The cast is valid because only descriptiveProp messages are stored while the case is
            // 2.
            if (thePropCase_ == 2) {
                return (BasicDescriptivePropertyPB) theProp_;
            }
            // When another member or none is active, the default instance is returned instead of
            // null, so callers can chain getters without checking.
            return BasicDescriptivePropertyPB.getDefaultInstance();
        }

        /**
         * <code>.common.protobuf.BasicDescriptivePropertyPB descriptiveProp = 2;</code>
         */
        @Override
        public BasicDescriptivePropertyPBOrBuilder getDescriptivePropOrBuilder() {
            if (thePropCase_ == 2) {
                return (BasicDescriptivePropertyPB) theProp_;
            }
            // Same case check as above, returning the message as its own OrBuilder view.
            return BasicDescriptivePropertyPB.getDefaultInstance();
        }

        public static final int BASEPROP_FIELD_NUMBER = 3;

        /**
         * <code>.common.protobuf.BasicPropertyPB baseProp = 3;</code>
         *
         * @return Whether the baseProp field is set.
         */
        @Override
        public boolean hasBaseProp() {
            // True only while baseProp is the active member; setting another member makes this
            // false.
            return thePropCase_ == 3;
        }

        /**
         * <code>.common.protobuf.BasicPropertyPB baseProp = 3;</code>
         *
         * @return The baseProp.
         */
        @Override
        public BasicPropertyPB getBaseProp() {
            if (thePropCase_ == 3) {
                return (BasicPropertyPB) theProp_;
            }
            // Default BasicPropertyPB whenever baseProp is not the active member, never null.
            return BasicPropertyPB.getDefaultInstance();
        }

        /**
         * <code>.common.protobuf.BasicPropertyPB baseProp = 3;</code>
         */
        @Override
        public BasicPropertyPBOrBuilder getBasePropOrBuilder() {
            if (thePropCase_ == 3) {
                return (BasicPropertyPB) theProp_;
            }
            return BasicPropertyPB.getDefaultInstance();
        }

        /**
         * configProp uses field number 10 although it is declared next to fields 2 and 3. It is
         * part of the same oneof and is written last by writeTo, in field-number order.
         */
        public static final int CONFIGPROP_FIELD_NUMBER = 10;

        /**
         * <code>.common.protobuf.BasicConfigPropertyPB configProp = 10;</code>
         *
         * @return Whether the configProp field is set.
         */
        @Override
        public boolean hasConfigProp() {
            return thePropCase_ == 10;
        }

        /**
         * <code>.common.protobuf.BasicConfigPropertyPB configProp = 10;</code>
         *
         * @return The configProp.
         */
        @Override
        public BasicConfigPropertyPB getConfigProp() {
            if (thePropCase_ == 10) {
                return (BasicConfigPropertyPB) theProp_;
            }
            // Default BasicConfigPropertyPB whenever configProp is not the active member.
            return BasicConfigPropertyPB.getDefaultInstance();
        }

        /**
         * <code>.common.protobuf.BasicConfigPropertyPB configProp = 10;</code>
         */
        @Override
        public BasicConfigPropertyPBOrBuilder getConfigPropOrBuilder() {
            if (thePropCase_ == 10) {
                return (BasicConfigPropertyPB) theProp_;
            }
            return BasicConfigPropertyPB.getDefaultInstance();
        }

        public static final int CLASSIFICATION_FIELD_NUMBER = 4;
        /**
         * Holds either a String or a ByteString and converts lazily between them. volatile makes a
         * form cached by one thread visible to others.
         */
        @SuppressWarnings("serial")
        private volatile Object classification_ = "";

        /**
         * <code>optional string classification = 4;</code>
         *
         * @return Whether the classification field is set.
         */
        @Override
        public boolean hasClassification() {
            // classification is declared optional, so presence is tracked separately from the
            // value: an empty string that was set explicitly still counts as present and is
            // written.
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>optional string classification = 4;</code>
         *
         * @return The classification.
         */
        @Override
        public String getClassification() {
            Object ref = classification_;
            if (ref instanceof String) {
                String s = (String) ref;
                // Fast path: the value is already a String and is returned without conversion.
                return s;
            } else {
                ByteString bs =
                    (ByteString) ref;
                // A ByteString, for example from setClassificationBytes, is decoded as UTF-8. The
                // decoded String is cached so the next call takes the fast path.
                String s = bs.toStringUtf8();
                classification_ = s;
                return s;
            }
        }

        /**
         * <code>optional string classification = 4;</code>
         *
         * @return The bytes for classification.
         */
        @Override
        public ByteString
        getClassificationBytes() {
            Object ref = classification_;
            if (ref instanceof String) {
                // The reverse conversion: the String is encoded once to UTF-8 bytes and cached.
                // Each getter stores its own form, so calls that alternate between the two getters
                // convert every time.
                ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
                classification_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int IMMUTABLE_FIELD_NUMBER = 5;
        /**
         * Proto3 bool without presence: false is the default and is never written, so only true
         * values reach the wire.
         */
        private boolean immutable_ = false;

        /**
         * <code>bool immutable = 5;</code>
         *
         * @return The immutable.
         */
        @Override
        public boolean getImmutable() {
            return immutable_;
        }

        public static final int EXCLUDEFROMUDT_FIELD_NUMBER = 6;
        /**
         * Same rules as immutable_: false is omitted, and a merge copies only true.
         */
        private boolean excludeFromUdt_ = false;

        /**
         * <code>bool excludeFromUdt = 6;</code>
         *
         * @return The excludeFromUdt.
         */
        @Override
        public boolean getExcludeFromUdt() {
            return excludeFromUdt_;
        }

        public static final int CUSTOMIZABLE_FIELD_NUMBER = 7;
        /**
         * Same rules as the other flags; it is written as field 7 only when true.
         */
        private boolean customizable_ = false;

        /**
         * <code>bool customizable = 7;</code>
         *
         * @return The customizable.
         */
        @Override
        public boolean getCustomizable() {
            return customizable_;
        }

        public static final int ALLOWEDLISTVALUES_FIELD_NUMBER = 8;
        /**
         * Built-message list of allowed values, never null and never reassigned after
         * construction.
         */
        private List<AnyObjectPB> allowedListValues_;

        /**
         * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
         */
        @Override
        public List<AnyObjectPB>
        getAllowedListValuesList() {
            // Returns the stored list itself; the builder only installs lists it will not change
            // again.
            return allowedListValues_;
        }

        /**
         * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
         */
        @Override
        public List<? extends AnyObjectPBOrBuilder>
        getAllowedListValuesOrBuilderList() {
            return allowedListValues_;
        }

        /**
         * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
         */
        @Override
        public int getAllowedListValuesCount() {
            return allowedListValues_.size();
        }

        /**
         * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
         */
        @Override
        public AnyObjectPB getAllowedListValues(int index) {
            // Delegates to List.get, so an out-of-range index throws IndexOutOfBoundsException.
            return allowedListValues_.get(index);
        }

        /**
         * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
         */
        @Override
        public AnyObjectPBOrBuilder getAllowedListValuesOrBuilder(
            int index) {
            return allowedListValues_.get(index);
        }

        public static final int DEPENDENTPROPS_FIELD_NUMBER = 9;
        /**
         * Each PropDependencyPB in turn holds InternalPropertyPB values, so a property can contain
         * dependent properties to any depth.
         */
        private List<PropDependencyPB> dependentProps_;

        /**
         * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
         */
        @Override
        public List<PropDependencyPB>
        getDependentPropsList() {
            // Returns the stored list object directly, without copying.
            return dependentProps_;
        }

        /**
         * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
         */
        @Override
        public List<? extends PropDependencyPBOrBuilder>
        getDependentPropsOrBuilderList() {
            return dependentProps_;
        }

        /**
         * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
         */
        @Override
        public int getDependentPropsCount() {
            return dependentProps_.size();
        }

        /**
         * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
         */
        @Override
        public PropDependencyPB getDependentProps(int index) {
            return dependentProps_.get(index);
        }

        /**
         * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
         */
        @Override
        public PropDependencyPBOrBuilder getDependentPropsOrBuilder(
            int index) {
            return dependentProps_.get(index);
        }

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

            // No required fields exist in this type or in the fields checked here, so the first
            // call caches 1 and returns true.
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Fields are written in ascending field-number order: rank 1, the oneof at 2 or 3,
         * classification 4, flags 5 to 7, lists 8 and 9, and configProp last at 10.
         */
        @Override
        public void writeTo(CodedOutputStream output)
            throws IOException {
            // rank 0 is skipped; rank 5 is written as tag byte 8 followed by the value byte 5.
            if (rank_ != 0) {
                output.writeInt32(1, rank_);
            }
            // At most one of the three oneof checks matches, so at most one member is written. The
            // cast relies on the case number staying in step with theProp_.
            if (thePropCase_ == 2) {
                output.writeMessage(2, (BasicDescriptivePropertyPB) theProp_);
            }
            if (thePropCase_ == 3) {
                output.writeMessage(3, (BasicPropertyPB) theProp_);
            }
            // Written whenever present, even if empty. writeString accepts either stored form,
            // String or ByteString.
            if (((bitField0_ & 0x00000001) != 0)) {
                GeneratedMessageV3.writeString(output, 4, classification_);
            }
            // Each flag is written only when true, using one tag byte and one value byte.
            if (immutable_ != false) {
                output.writeBool(5, immutable_);
            }
            if (excludeFromUdt_ != false) {
                output.writeBool(6, excludeFromUdt_);
            }
            if (customizable_ != false) {
                output.writeBool(7, customizable_);
            }
            // Each allowed value is its own field-8 record in list order; readers append them back
            // in the same order.
            for (int i = 0; i < allowedListValues_.size(); i++) {
                output.writeMessage(8, allowedListValues_.get(i));
            }
            for (int i = 0; i < dependentProps_.size(); i++) {
                output.writeMessage(9, dependentProps_.get(i));
            }
            // configProp comes after dependentProps because its field number, 10, is the highest.
            if (thePropCase_ == 10) {
                output.writeMessage(10, (BasicConfigPropertyPB) theProp_);
            }
            // Unrecognised fields picked up during parsing are written back unchanged at the end.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // The size is cached after the first computation, which is valid because the message
            // cannot change afterwards.
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            // int32 is a varint. Rank 5 costs 1 + 1 = 2 bytes; rank -1 is sign-extended to 10
            // bytes, making 11.
            if (rank_ != 0) {
                size += CodedOutputStream
                    .computeInt32Size(1, rank_);
            }
            // A nested message costs one tag byte, a varint length and its own serialized size,
            // which that message caches itself.
            if (thePropCase_ == 2) {
                size += CodedOutputStream
                    .computeMessageSize(2, (BasicDescriptivePropertyPB) theProp_);
            }
            if (thePropCase_ == 3) {
                size += CodedOutputStream
                    .computeMessageSize(3, (BasicPropertyPB) theProp_);
            }
            // Present classification costs one tag byte, a varint length and the UTF-8 byte count,
            // whichever form it is stored in.
            if (((bitField0_ & 0x00000001) != 0)) {
                size += GeneratedMessageV3.computeStringSize(4, classification_);
            }
            // Each true flag adds exactly 2 bytes: one tag byte and one value byte.
            if (immutable_ != false) {
                size += CodedOutputStream
                    .computeBoolSize(5, immutable_);
            }
            if (excludeFromUdt_ != false) {
                size += CodedOutputStream
                    .computeBoolSize(6, excludeFromUdt_);
            }
            if (customizable_ != false) {
                size += CodedOutputStream
                    .computeBoolSize(7, customizable_);
            }
            // Every list element pays its own tag and length prefix; fields 8 and 9 each have a
            // one-byte tag.
            for (int i = 0; i < allowedListValues_.size(); i++) {
                size += CodedOutputStream
                    .computeMessageSize(8, allowedListValues_.get(i));
            }
            for (int i = 0; i < dependentProps_.size(); i++) {
                size += CodedOutputStream
                    .computeMessageSize(9, dependentProps_.get(i));
            }
            if (thePropCase_ == 10) {
                size += CodedOutputStream
                    .computeMessageSize(10, (BasicConfigPropertyPB) theProp_);
            }
            size += getUnknownFields().getSerializedSize();
            // Must match writeTo field for field; an enclosing message uses this number as the
            // length prefix of this record.
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            // Identity shortcut: a message always equals itself.
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof InternalPropertyPB)) {
                // Objects of other classes are compared by the superclass implementation.
                return super.equals(obj);
            }
            InternalPropertyPB other =
                (InternalPropertyPB) obj;

            if (getRank()
                != other.getRank()) {
                return false;
            }
            // Presence is compared before the value. An explicitly set empty classification does
            // not equal an unset one, although both getters return the same value.
            if (hasClassification() != other.hasClassification()) {
                return false;
            }
            if (hasClassification()) {
                if (!getClassification()
                    .equals(other.getClassification())) {
                    return false;
                }
            }
            // The flags are compared directly; a false flag and an unwritten flag are the same
            // value.
            if (getImmutable()
                != other.getImmutable()) {
                return false;
            }
            if (getExcludeFromUdt()
                != other.getExcludeFromUdt()) {
                return false;
            }
            if (getCustomizable()
                != other.getCustomizable()) {
                return false;
            }
            // Both lists are compared element by element in order, so reordering either list
            // breaks equality.
            if (!getAllowedListValuesList()
                .equals(other.getAllowedListValuesList())) {
                return false;
            }
            if (!getDependentPropsList()
                .equals(other.getDependentPropsList())) {
                return false;
            }
            // The active case is compared first. A descriptiveProp set to the default instance
            // differs from no member at all, because DESCRIPTIVEPROP is not THEPROP_NOT_SET.
            if (!getThePropCase().equals(other.getThePropCase())) {
                return false;
            }
            // Once the cases match, only the active member is compared; the stored reference for
            // inactive members is never looked at.
            switch (thePropCase_) {
                case 2:
                    if (!getDescriptiveProp()
                        .equals(other.getDescriptiveProp())) {
                        return false;
                    }
                    break;
                case 3:
                    if (!getBaseProp()
                        .equals(other.getBaseProp())) {
                        return false;
                    }
                    break;
                case 10:
                    if (!getConfigProp()
                        .equals(other.getConfigProp())) {
                        return false;
                    }
                    break;
                case 0:
                default:
            }
            // Unknown fields must also match, so data from a newer schema makes two otherwise
            // equal messages differ.
            if (!getUnknownFields().equals(other.getUnknownFields())) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // 0 means not yet computed; a real hash of 0 is simply recomputed on later calls.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            // rank is always mixed in, even when 0, because this field has no presence.
            hash = (37 * hash) + RANK_FIELD_NUMBER;
            hash = (53 * hash) + getRank();
            // classification is mixed in only when present, matching equals, where presence is
            // compared first.
            if (hasClassification()) {
                hash = (37 * hash) + CLASSIFICATION_FIELD_NUMBER;
                hash = (53 * hash) + getClassification().hashCode();
            }
            hash = (37 * hash) + IMMUTABLE_FIELD_NUMBER;
            // Internal.hashBoolean gives 1231 for true and 1237 for false, the same values as
            // Boolean.hashCode.
            hash = (53 * hash) + Internal.hashBoolean(
                getImmutable());
            hash = (37 * hash) + EXCLUDEFROMUDT_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashBoolean(
                getExcludeFromUdt());
            hash = (37 * hash) + CUSTOMIZABLE_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashBoolean(
                getCustomizable());
            // Lists are mixed in only when non-empty. An empty list adds nothing, so every empty
            // list hashes alike.
            if (getAllowedListValuesCount() > 0) {
                hash = (37 * hash) + ALLOWEDLISTVALUES_FIELD_NUMBER;
                hash = (53 * hash) + getAllowedListValuesList().hashCode();
            }
            if (getDependentPropsCount() > 0) {
                hash = (37 * hash) + DEPENDENTPROPS_FIELD_NUMBER;
                hash = (53 * hash) + getDependentPropsList().hashCode();
            }
            // Only the active oneof member is mixed in, together with its field number, so the
            // same message stored as baseProp or as configProp hashes differently.
            switch (thePropCase_) {
                case 2:
                    hash = (37 * hash) + DESCRIPTIVEPROP_FIELD_NUMBER;
                    hash = (53 * hash) + getDescriptiveProp().hashCode();
                    break;
                case 3:
                    hash = (37 * hash) + BASEPROP_FIELD_NUMBER;
                    hash = (53 * hash) + getBaseProp().hashCode();
                    break;
                case 10:
                    hash = (37 * hash) + CONFIGPROP_FIELD_NUMBER;
                    hash = (53 * hash) + getConfigProp().hashCode();
                    break;
                case 0:
                default:
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            // Caching is valid because the message is immutable.
            memoizedHashCode = hash;
            return hash;
        }

        public static InternalPropertyPB parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
            // All parse overloads delegate to PARSER and fail with InvalidProtocolBufferException
            // on malformed input or trailing garbage.
            return PARSER.parseFrom(data);
        }

        public static InternalPropertyPB parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static InternalPropertyPB parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static InternalPropertyPB parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static InternalPropertyPB parseFrom(
            byte[] data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static InternalPropertyPB parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static InternalPropertyPB parseFrom(InputStream input)
            throws IOException {
            // Stream parsing rethrows a real I/O failure as the original IOException.
            return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
        }

        public static InternalPropertyPB parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static InternalPropertyPB parseDelimitedFrom(InputStream input)
            throws IOException {
            // Reads a varint length prefix and then that many bytes; by the library's contract it
            // returns null at end of stream.
            return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
        }

        public static InternalPropertyPB parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static InternalPropertyPB parseFrom(
            CodedInputStream input)
            throws IOException {
            return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
        }

        public static InternalPropertyPB parseFrom(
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
            // Static factory for an empty builder; toBuilder on the default instance skips the
            // merge.
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(InternalPropertyPB prototype) {
            // Builds a builder holding a copy of the prototype's set fields, using the typed merge
            // rules.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            // Non-default messages are merged into a fresh builder. Lists are adopted by reference
            // and copied only on the builder's first edit to them.
            return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
            BuilderParent parent) {
            // Builder attached to a parent builder, used when this property is edited as part of a
            // containing model or dependency.
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code common.protobuf.InternalPropertyPB}
         */
        public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            InternalPropertyPBOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                // The Builder shares its message's descriptor, so reflection treats both alike.
                return BasicConfigPropModelProto.internal_static_common_protobuf_InternalPropertyPB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                // Same accessor table as the message, bound for the Builder class as well.
                return BasicConfigPropModelProto.internal_static_common_protobuf_InternalPropertyPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                        InternalPropertyPB.class, Builder.class);
            }

            // Construct using com.garvozo.ignition.common.protocolbuffers.BasicConfigPropModelProto.InternalPropertyPB.newBuilder()
            private Builder() {

            }

            private Builder(
                BuilderParent parent) {
                // The parent reference lets onChanged mark the enclosing builder as changed.
                super(parent);

            }

            @Override
            public Builder clear() {
                // Drops unknown fields collected by earlier merges or parsing.
                super.clear();
                // Clears every presence and ownership bit at once.
                bitField0_ = 0;
                rank_ = 0;
                // Existing oneof sub-builders are emptied but kept; the case reset further down
                // decides that none of them is active.
                if (descriptivePropBuilder_ != null) {
                    descriptivePropBuilder_.clear();
                }
                if (basePropBuilder_ != null) {
                    basePropBuilder_.clear();
                }
                if (configPropBuilder_ != null) {
                    configPropBuilder_.clear();
                }
                // Reset to the unset state; with bit 0x10 cleared, the value is not copied into a
                // build.
                classification_ = "";
                immutable_ = false;
                excludeFromUdt_ = false;
                customizable_ = false;
                // As in the model builder, an existing repeated-field builder is emptied in place
                // and the plain list stays null.
                if (allowedListValuesBuilder_ == null) {
                    allowedListValues_ = Collections.emptyList();
                } else {
                    allowedListValues_ = null;
                    allowedListValuesBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000100);
                if (dependentPropsBuilder_ == null) {
                    dependentProps_ = Collections.emptyList();
                } else {
                    dependentProps_ = null;
                    dependentPropsBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000200);
                // No oneof member remains active, so buildPartialOneofs will copy case 0 and a
                // null value.
                thePropCase_ = 0;
                theProp_ = null;
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return BasicConfigPropModelProto.internal_static_common_protobuf_InternalPropertyPB_descriptor;
            }

            @Override
            public InternalPropertyPB getDefaultInstanceForType() {
                return InternalPropertyPB.getDefaultInstance();
            }

            @Override
            public InternalPropertyPB build() {
                InternalPropertyPB result = buildPartial();
                // Never throws for this type, because isInitialized always returns true.
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public InternalPropertyPB buildPartial() {
                InternalPropertyPB result = new InternalPropertyPB(this);
                // The order matters: lists are frozen first, then scalars are copied if any bit
                // remains, and the oneof is copied last.
                buildPartialRepeatedFields(result);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                // The oneof is always copied because it is tracked by thePropCase_, not by
                // bitField0_, so the check above does not cover it.
                buildPartialOneofs(result);
                // Marks this builder clean so that later edits notify the parent again.
                onBuilt();
                return result;
            }

            private void buildPartialRepeatedFields(
                InternalPropertyPB result) {
                if (allowedListValuesBuilder_ == null) {
                    // Freezes the owned list and gives up ownership, so later builder edits copy
                    // it instead of changing the built message's list.
                    if (((bitField0_ & 0x00000100) != 0)) {
                        allowedListValues_ = Collections.unmodifiableList(allowedListValues_);
                        bitField0_ = (bitField0_ & ~0x00000100);
                    }
                    result.allowedListValues_ = allowedListValues_;
                } else {
                    result.allowedListValues_ = allowedListValuesBuilder_.build();
                }
                if (dependentPropsBuilder_ == null) {
                    // Same freezing for dependentProps, using its own ownership bit 0x200.
                    if (((bitField0_ & 0x00000200) != 0)) {
                        dependentProps_ = Collections.unmodifiableList(dependentProps_);
                        bitField0_ = (bitField0_ & ~0x00000200);
                    }
                    result.dependentProps_ = dependentProps_;
                } else {
                    result.dependentProps_ = dependentPropsBuilder_.build();
                }
            }

            private void buildPartial0(
                InternalPropertyPB result) {
                int from_bitField0_ = bitField0_;
                // Copies rank only if it was set; otherwise the message keeps its field default of
                // 0.
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.rank_ = rank_;
                }
                // Builder and message use different bit layouts. Builder bit 0x10 (classification
                // set) becomes message bit 0x1. For example, builder bits 0x31 (rank,
                // classification, immutable) give message bits 0x1.
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000010) != 0)) {
                    result.classification_ = classification_;
                    to_bitField0_ |= 0x00000001;
                }
                // The flags are copied only when their bits are set; unset flags stay at the
                // message's false default.
                if (((from_bitField0_ & 0x00000020) != 0)) {
                    result.immutable_ = immutable_;
                }
                if (((from_bitField0_ & 0x00000040) != 0)) {
                    result.excludeFromUdt_ = excludeFromUdt_;
                }
                if (((from_bitField0_ & 0x00000080) != 0)) {
                    result.customizable_ = customizable_;
                }
                // ORs in the translated presence bits; the message constructor started with none
                // set.
                result.bitField0_ |= to_bitField0_;
            }

            private void buildPartialOneofs(
                InternalPropertyPB result) {
                // The case number is copied as is, including 0 when no member is set.
                result.thePropCase_ = thePropCase_;
                // Copies the stored value first. It is null when the active member's value lives
                // in a field builder, which the checks below handle.
                result.theProp_ = this.theProp_;
                // When the active member has a field builder, its built message replaces the
                // stored value. Builders of inactive members are ignored.
                if (thePropCase_ == 2 && descriptivePropBuilder_ != null) {
                    result.theProp_ = descriptivePropBuilder_.build();
                }
                if (thePropCase_ == 3 && basePropBuilder_ != null) {
                    result.theProp_ = basePropBuilder_.build();
                }
                if (thePropCase_ == 10 && configPropBuilder_ != null) {
                    result.theProp_ = configPropBuilder_.build();
                }
            }

            @Override
            public Builder clone() {
                // Superclass clone with the return type narrowed to Builder.
                return super.clone();
            }

            @Override
            public Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
                // Reflective edits keep the superclass behaviour; these overrides exist only for
                // the Builder return type.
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
                // A typed merge for this class; any other Message type is merged by the superclass
                // through reflection.
                if (other instanceof InternalPropertyPB) {
                    return mergeFrom((InternalPropertyPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(InternalPropertyPB other) {
                // The default instance has nothing to contribute, so the merge returns early.
                if (other == InternalPropertyPB.getDefaultInstance()) {
                    return this;
                }
                // Non-zero ranks overwrite ours and zero leaves ours alone: ours 3 with other 0
                // stays 3; with other 5 it becomes 5.
                if (other.getRank() != 0) {
                    setRank(other.getRank());
                }
                if (other.hasClassification()) {
                    // Copies the stored form directly, String or ByteString, without converting
                    // it, and marks it present.
                    classification_ = other.classification_;
                    bitField0_ |= 0x00000010;
                    onChanged();
                }
                // Only true flags are copied, so a merge can never turn a true flag false: ours
                // immutable=true merged with other immutable=false stays true.
                if (other.getImmutable() != false) {
                    setImmutable(other.getImmutable());
                }
                if (other.getExcludeFromUdt() != false) {
                    setExcludeFromUdt(other.getExcludeFromUdt());
                }
                if (other.getCustomizable() != false) {
                    setCustomizable(other.getCustomizable());
                }
                if (allowedListValuesBuilder_ == null) {
                    if (!other.allowedListValues_.isEmpty()) {
                        // An empty list here adopts the other message's list by reference, and bit
                        // 0x100 is cleared so the first edit copies it.
                        if (allowedListValues_.isEmpty()) {
                            allowedListValues_ = other.allowedListValues_;
                            bitField0_ = (bitField0_ & ~0x00000100);
                        } else {
                            // Otherwise the list is copied if needed and the other message's
                            // elements are appended after ours.
                            ensureAllowedListValuesIsMutable();
                            allowedListValues_.addAll(other.allowedListValues_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.allowedListValues_.isEmpty()) {
                        // An empty field builder is discarded so the other list can be adopted
                        // without building each element.
                        if (allowedListValuesBuilder_.isEmpty()) {
                            allowedListValuesBuilder_.dispose();
                            allowedListValuesBuilder_ = null;
                            allowedListValues_ = other.allowedListValues_;
                            bitField0_ = (bitField0_ & ~0x00000100);
                            // Recreated at once only when the library flag alwaysUseFieldBuilders
                            // is on.
                            allowedListValuesBuilder_ =
                                GeneratedMessageV3.alwaysUseFieldBuilders ?
                                getAllowedListValuesFieldBuilder() : null;
                        } else {
                            allowedListValuesBuilder_.addAllMessages(other.allowedListValues_);
                        }
                    }
                }
                // dependentProps follows the same append-or-adopt rules with its own bit 0x200.
                if (dependentPropsBuilder_ == null) {
                    if (!other.dependentProps_.isEmpty()) {
                        if (dependentProps_.isEmpty()) {
                            dependentProps_ = other.dependentProps_;
                            bitField0_ = (bitField0_ & ~0x00000200);
                        } else {
                            ensureDependentPropsIsMutable();
                            dependentProps_.addAll(other.dependentProps_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.dependentProps_.isEmpty()) {
                        if (dependentPropsBuilder_.isEmpty()) {
                            dependentPropsBuilder_.dispose();
                            dependentPropsBuilder_ = null;
                            dependentProps_ = other.dependentProps_;
                            bitField0_ = (bitField0_ & ~0x00000200);
                            dependentPropsBuilder_ =
                                GeneratedMessageV3.alwaysUseFieldBuilders ?
                                getDependentPropsFieldBuilder() : null;
                        } else {
                            dependentPropsBuilder_.addAllMessages(other.dependentProps_);
                        }
                    }
                }
                // A matching member is merged message into message. A different member replaces
                // ours: if ours holds baseProp and other holds configProp, the result holds only
                // configProp.
                switch (other.getThePropCase()) {
                    case DESCRIPTIVEPROP: {
                        mergeDescriptiveProp(other.getDescriptiveProp());
                        break;
                    }
                    case BASEPROP: {
                        mergeBaseProp(other.getBaseProp());
                        break;
                    }
                    case CONFIGPROP: {
                        mergeConfigProp(other.getConfigProp());
                        break;
                    }
                    case THEPROP_NOT_SET: {
                        break;
                    }
                }
                // Unknown fields from both sides are kept.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // No required fields, so the builder always reports itself initialized.
                return true;
            }

            @Override
            public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
                // The registry must be non-null, since it is handed to nested readMessage calls.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // 0 means end of input or end of the current nested limit, and stops the
                        // loop.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // Tag 8 is field 1 as a varint (1 << 3 | 0). A repeated occurrence
                            // overwrites rank with the later value.
                            case 8: {
                                rank_ = input.readInt32();
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 8
                            // Tag 18 is field 2, length-delimited (2 << 3 | 2). The bytes are
                            // merged into the descriptiveProp builder, and
                            // getDescriptivePropFieldBuilder makes it the active member.
                            case 18: {
                                input.readMessage(
                                    getDescriptivePropFieldBuilder().getBuilder(),
                                    extensionRegistry);
                                // Written again after the read, so the case reflects the member
                                // read last; baseProp then descriptiveProp leaves case 2.
                                thePropCase_ = 2;
                                break;
                            } // case 18
                            // Tag 26 is field 3 (3 << 3 | 2). It is handled like descriptiveProp,
                            // but through the baseProp builder.
                            case 26: {
                                input.readMessage(
                                    getBasePropFieldBuilder().getBuilder(),
                                    extensionRegistry);
                                thePropCase_ = 3;
                                break;
                            } // case 26
                            // Tag 34 is field 4 (4 << 3 | 2). readStringRequireUtf8 rejects
                            // invalid UTF-8 with InvalidProtocolBufferException instead of storing
                            // garbled text.
                            case 34: {
                                classification_ = input.readStringRequireUtf8();
                                bitField0_ |= 0x00000010;
                                break;
                            } // case 34
                            // Tag 40 is field 5 as a varint; any non-zero varint reads as true.
                            case 40: {
                                immutable_ = input.readBool();
                                bitField0_ |= 0x00000020;
                                break;
                            } // case 40
                            // Tag 48 is field 6 as a varint, marked present with bit 0x40.
                            case 48: {
                                excludeFromUdt_ = input.readBool();
                                bitField0_ |= 0x00000040;
                                break;
                            } // case 48
                            // Tag 56 is field 7 as a varint, marked present with bit 0x80.
                            case 56: {
                                customizable_ = input.readBool();
                                bitField0_ |= 0x00000080;
                                break;
                            } // case 56
                            // Tag 66 is field 8 (8 << 3 | 2). Each record becomes one AnyObjectPB
                            // appended to allowedListValues.
                            case 66: {
                                AnyObjectPB m =
                                    input.readMessage(
                                        AnyObjectPB.parser(),
                                        extensionRegistry);
                                if (allowedListValuesBuilder_ == null) {
                                    ensureAllowedListValuesIsMutable();
                                    allowedListValues_.add(m);
                                } else {
                                    allowedListValuesBuilder_.addMessage(m);
                                }
                                break;
                            } // case 66
                            // Tag 74 is field 9 (9 << 3 | 2). Each record is a full
                            // PropDependencyPB, which may itself contain nested InternalPropertyPB
                            // values.
                            case 74: {
                                PropDependencyPB m =
                                    input.readMessage(
                                        PropDependencyPB.parser(),
                                        extensionRegistry);
                                if (dependentPropsBuilder_ == null) {
                                    ensureDependentPropsIsMutable();
                                    dependentProps_.add(m);
                                } else {
                                    dependentPropsBuilder_.addMessage(m);
                                }
                                break;
                            } // case 74
                            // Tag 82 is field 10 (10 << 3 | 2), read into the configProp builder,
                            // which becomes the active member.
                            case 82: {
                                input.readMessage(
                                    getConfigPropFieldBuilder().getBuilder(),
                                    extensionRegistry);
                                thePropCase_ = 10;
                                break;
                            } // case 82
                            default: {
                                // Unrecognised tags go into the unknown field set; an end-group
                                // tag makes parseUnknownField return false and ends this message.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true;
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // Restores the original IOException if one was wrapped, so I/O errors and
                    // malformed data can be told apart.
                    throw e.unwrapIOException();
                } finally {
                    // Runs on failure as well, so the parent builder is told about partially
                    // merged fields.
                    onChanged();
                }
                return this;
            }

            /**
             * Active oneof member as a field number (0, 2, 3 or 10). Every set, merge and builder
             * accessor for a member overwrites it.
             */
            private int thePropCase_ = 0;
            /**
             * Holds the active member's message only while that member has no field builder; once
             * its builder is created, the value moves there and this is null.
             */
            private Object theProp_;

            public ThePropCase
            getThePropCase() {
                // Converts the stored number on every call; it stays in step with whatever set or
                // merge ran last.
                return ThePropCase.forNumber(
                    thePropCase_);
            }

            public Builder clearTheProp() {
                // Deactivates whichever member was set and drops the stored value.
                thePropCase_ = 0;
                theProp_ = null;
                onChanged();
                return this;
            }

            /**
             * Builder presence and ownership bits: 0x1 rank, 0x10 classification, 0x20 immutable,
             * 0x40 excludeFromUdt, 0x80 customizable. 0x100 and 0x200 mean this builder owns a
             * mutable allowedListValues or dependentProps list.
             */
            private int bitField0_;

            /**
             * rank being built; it is copied into the message only when bit 0x1 is set.
             */
            private int rank_;

            /**
             * <code>int32 rank = 1;</code>
             *
             * @return The rank.
             */
            @Override
            public int getRank() {
                return rank_;
            }

            /**
             * <code>int32 rank = 1;</code>
             *
             * @param value The rank to set.
             * @return This builder for chaining.
             */
            public Builder setRank(int value) {

                // Any int is accepted; setting 0 marks the field set, but writeTo still omits it.
                rank_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * <code>int32 rank = 1;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearRank() {
                // Drops the presence bit and the value, so a build leaves rank at 0.
                bitField0_ = (bitField0_ & ~0x00000001);
                rank_ = 0;
                onChanged();
                return this;
            }

            /**
             * Created only when a builder for descriptiveProp is requested or the parser needs
             * one; until then the member lives in theProp_.
             */
            private SingleFieldBuilderV3<
                BasicDescriptivePropertyPB, BasicDescriptivePropertyPB.Builder, BasicDescriptivePropertyPBOrBuilder> descriptivePropBuilder_;

            /**
             * <code>.common.protobuf.BasicDescriptivePropertyPB descriptiveProp = 2;</code>
             *
             * @return Whether the descriptiveProp field is set.
             */
            @Override
            public boolean hasDescriptiveProp() {
                // True only while descriptiveProp is the active member.
                return thePropCase_ == 2;
            }

            /**
             * <code>.common.protobuf.BasicDescriptivePropertyPB descriptiveProp = 2;</code>
             *
             * @return The descriptiveProp.
             */
            @Override
            public BasicDescriptivePropertyPB getDescriptiveProp() {
                // Chooses between the stored message and the field builder's current message,
                // returning the default instance whenever another member is active.
                if (descriptivePropBuilder_ == null) {
                    if (thePropCase_ == 2) {
                        return (BasicDescriptivePropertyPB) theProp_;
                    }
                    return BasicDescriptivePropertyPB.getDefaultInstance();
                } else {
                    if (thePropCase_ == 2) {
                        // getMessage builds the sub-builder's current state, so edits made through
                        // getDescriptivePropBuilder show up here.
                        return descriptivePropBuilder_.getMessage();
                    }
                    return BasicDescriptivePropertyPB.getDefaultInstance();
                }
            }

            /**
             * <code>.common.protobuf.BasicDescriptivePropertyPB descriptiveProp = 2;</code>
             */
            public Builder setDescriptiveProp(BasicDescriptivePropertyPB value) {
                if (descriptivePropBuilder_ == null) {
                    // Null is rejected on the plain path; with a field builder, setMessage applies
                    // its own null check.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    theProp_ = value;
                    onChanged();
                } else {
                    descriptivePropBuilder_.setMessage(value);
                }
                // Setting the case last switches the oneof to descriptiveProp; whatever member was
                // active before is no longer reported.
                thePropCase_ = 2;
                return this;
            }

            /**
             * <code>.common.protobuf.BasicDescriptivePropertyPB descriptiveProp = 2;</code>
             */
            public Builder setDescriptiveProp(
                BasicDescriptivePropertyPB.Builder builderForValue) {
                if (descriptivePropBuilder_ == null) {
                    // Built immediately, so later changes to builderForValue have no effect on the
                    // stored value.
                    theProp_ = builderForValue.build();
                    onChanged();
                } else {
                    descriptivePropBuilder_.setMessage(builderForValue.build());
                }
                thePropCase_ = 2;
                return this;
            }

            /**
             * <code>.common.protobuf.BasicDescriptivePropertyPB descriptiveProp = 2;</code>
             */
            public Builder mergeDescriptiveProp(BasicDescriptivePropertyPB value) {
                if (descriptivePropBuilder_ == null) {
                    // Merges field by field only when descriptiveProp is already active and not
                    // the shared default instance. In every other case the value replaces the
                    // stored one, because merging into a default changes nothing.
                    if (thePropCase_ == 2 &&
                        theProp_ != BasicDescriptivePropertyPB.getDefaultInstance()) {
                        // A new builder copies the current value, merges the incoming one and
                        // builds partially. The result replaces the stored message, which itself
                        // stays unchanged.
                        theProp_ = BasicDescriptivePropertyPB.newBuilder((BasicDescriptivePropertyPB) theProp_)
                            .mergeFrom(value).buildPartial();
                    } else {
                        theProp_ = value;
                    }
                    onChanged();
                } else {
                    if (thePropCase_ == 2) {
                        // With a field builder, an active member is merged in place and an
                        // inactive one is overwritten with the incoming value.
                        descriptivePropBuilder_.mergeFrom(value);
                    } else {
                        descriptivePropBuilder_.setMessage(value);
                    }
                }
                thePropCase_ = 2;
                return this;
            }

            /**
             * <code>.common.protobuf.BasicDescriptivePropertyPB descriptiveProp = 2;</code>
             */
            public Builder clearDescriptiveProp() {
                if (descriptivePropBuilder_ == null) {
                    // Clears only if descriptiveProp is active; clearing an inactive member leaves
                    // the other member untouched.
                    if (thePropCase_ == 2) {
                        thePropCase_ = 0;
                        theProp_ = null;
                        onChanged();
                    }
                } else {
                    if (thePropCase_ == 2) {
                        thePropCase_ = 0;
                        theProp_ = null;
                    }
                    // An existing field builder is also emptied, so a later
                    // getDescriptivePropBuilder starts from an empty message.
                    descriptivePropBuilder_.clear();
                }
                return this;
            }

            /**
             * <code>.common.protobuf.BasicDescriptivePropertyPB descriptiveProp = 2;</code>
             */
            public BasicDescriptivePropertyPB.Builder getDescriptivePropBuilder() {
                // Side effect: this makes descriptiveProp the active member even if the caller
                // never edits the returned builder, so hasDescriptiveProp turns true at once.
                return getDescriptivePropFieldBuilder().getBuilder();
            }

            /**
             * <code>.common.protobuf.BasicDescriptivePropertyPB descriptiveProp = 2;</code>
             */
            @Override
            public
            BasicDescriptivePropertyPBOrBuilder
            getDescriptivePropOrBuilder() {
                if (thePropCase_ == 2 && descriptivePropBuilder_ != null) {
                    // When a field builder is active, its live view is returned, with changes in
                    // progress visible.
                    return descriptivePropBuilder_.getMessageOrBuilder();
                } else {
                    if (thePropCase_ == 2) {
                        return (BasicDescriptivePropertyPB) theProp_;
                    }
                    return BasicDescriptivePropertyPB.getDefaultInstance();
                }
            }

            /**
             * <code>.common.protobuf.BasicDescriptivePropertyPB descriptiveProp = 2;</code>
             */
            private SingleFieldBuilderV3<
                BasicDescriptivePropertyPB, BasicDescriptivePropertyPB.Builder, BasicDescriptivePropertyPBOrBuilder>
            getDescriptivePropFieldBuilder() {
                if (descriptivePropBuilder_ == null) {
                    // If another member or none is active, the new field builder starts from the
                    // default message instead of an unrelated stored value.
                    if (!(thePropCase_ == 2)) {
                        theProp_ = BasicDescriptivePropertyPB.getDefaultInstance();
                    }
                    // The stored message moves into the field builder, and isClean decides whether
                    // parent notifications are needed.
                    descriptivePropBuilder_ = new SingleFieldBuilderV3<
                        BasicDescriptivePropertyPB, BasicDescriptivePropertyPB.Builder, BasicDescriptivePropertyPBOrBuilder>(
                        (BasicDescriptivePropertyPB) theProp_,
                        getParentForChildren(),
                        isClean());
                    // Nulled because the field builder now owns the value; buildPartialOneofs
                    // reads from the builder when the case is 2.
                    theProp_ = null;
                }
                // Every call activates descriptiveProp and sends a change notification, which is
                // why the getter and the parser both switch the case.
                thePropCase_ = 2;
                onChanged();
                return descriptivePropBuilder_;
            }

            /**
             * Holds the baseProp member once a builder for it is requested; the rules match
             * descriptivePropBuilder_ with case 3.
             */
            private SingleFieldBuilderV3<
                BasicPropertyPB, BasicPropertyPB.Builder, BasicPropertyPBOrBuilder> basePropBuilder_;

            /**
             * <code>.common.protobuf.BasicPropertyPB baseProp = 3;</code>
             *
             * @return Whether the baseProp field is set.
             */
            @Override
            public boolean hasBaseProp() {
                // True only while the case is 3.
                return thePropCase_ == 3;
            }

            /**
             * <code>.common.protobuf.BasicPropertyPB baseProp = 3;</code>
             *
             * @return The baseProp.
             */
            @Override
            public BasicPropertyPB getBaseProp() {
                // Same lookup as for descriptiveProp: stored message, field builder, or the
                // default instance when baseProp is inactive.
                if (basePropBuilder_ == null) {
                    if (thePropCase_ == 3) {
                        return (BasicPropertyPB) theProp_;
                    }
                    return BasicPropertyPB.getDefaultInstance();
                } else {
                    if (thePropCase_ == 3) {
                        return basePropBuilder_.getMessage();
                    }
                    return BasicPropertyPB.getDefaultInstance();
                }
            }

            /**
             * <code>.common.protobuf.BasicPropertyPB baseProp = 3;</code>
             */
            public Builder setBaseProp(BasicPropertyPB value) {
                if (basePropBuilder_ == null) {
                    // Plain path rejects null; setting baseProp replaces any other active member.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    theProp_ = value;
                    onChanged();
                } else {
                    basePropBuilder_.setMessage(value);
                }
                // The case is updated last, making baseProp the single active member.
                thePropCase_ = 3;
                return this;
            }

            /**
             * <code>.common.protobuf.BasicPropertyPB baseProp = 3;</code>
             */
            public Builder setBaseProp(
                BasicPropertyPB.Builder builderForValue) {
                if (basePropBuilder_ == null) {
                    // Snapshot of the builder at call time.
                    theProp_ = builderForValue.build();
                    onChanged();
                } else {
                    basePropBuilder_.setMessage(builderForValue.build());
                }
                thePropCase_ = 3;
                return this;
            }

            /**
             * <code>.common.protobuf.BasicPropertyPB baseProp = 3;</code>
             */
            public Builder mergeBaseProp(BasicPropertyPB value) {
                if (basePropBuilder_ == null) {
                    // Merges only into an active, non-default baseProp; otherwise the incoming
                    // message becomes the value.
                    if (thePropCase_ == 3 &&
                        theProp_ != BasicPropertyPB.getDefaultInstance()) {
                        theProp_ = BasicPropertyPB.newBuilder((BasicPropertyPB) theProp_)
                            .mergeFrom(value).buildPartial();
                    } else {
                        theProp_ = value;
                    }
                    onChanged();
                } else {
                    // With a field builder, an active member is merged and an inactive one is
                    // overwritten.
                    if (thePropCase_ == 3) {
                        basePropBuilder_.mergeFrom(value);
                    } else {
                        basePropBuilder_.setMessage(value);
                    }
                }
                thePropCase_ = 3;
                return this;
            }

            /**
             * <code>.common.protobuf.BasicPropertyPB baseProp = 3;</code>
             */
            public Builder clearBaseProp() {
                if (basePropBuilder_ == null) {
                    // Only an active baseProp is cleared; the field builder, if any, is emptied as
                    // well.
                    if (thePropCase_ == 3) {
                        thePropCase_ = 0;
                        theProp_ = null;
                        onChanged();
                    }
                } else {
                    if (thePropCase_ == 3) {
                        thePropCase_ = 0;
                        theProp_ = null;
                    }
                    basePropBuilder_.clear();
                }
                return this;
            }

            /**
             * <code>.common.protobuf.BasicPropertyPB baseProp = 3;</code>
             */
            public BasicPropertyPB.Builder getBasePropBuilder() {
                // Also activates baseProp, replacing any other member, before returning its
                // builder.
                return getBasePropFieldBuilder().getBuilder();
            }

            /**
             * <code>.common.protobuf.BasicPropertyPB baseProp = 3;</code>
             */
            @Override
            public BasicPropertyPBOrBuilder getBasePropOrBuilder() {
                // The live builder view when one exists for the active member; otherwise the
                // stored message or the default.
                if ((thePropCase_ == 3) && (basePropBuilder_ != null)) {
                    return basePropBuilder_.getMessageOrBuilder();
                } else {
                    if (thePropCase_ == 3) {
                        return (BasicPropertyPB) theProp_;
                    }
                    return BasicPropertyPB.getDefaultInstance();
                }
            }

            /**
             * <code>.common.protobuf.BasicPropertyPB baseProp = 3;</code>
             */
            private SingleFieldBuilderV3<
                BasicPropertyPB, BasicPropertyPB.Builder, BasicPropertyPBOrBuilder>
            getBasePropFieldBuilder() {
                if (basePropBuilder_ == null) {
                    // Starts from the default when baseProp was not active, so no message of
                    // another type is cast.
                    if (!(thePropCase_ == 3)) {
                        theProp_ = BasicPropertyPB.getDefaultInstance();
                    }
                    basePropBuilder_ = new SingleFieldBuilderV3<
                        BasicPropertyPB, BasicPropertyPB.Builder, BasicPropertyPBOrBuilder>(
                        (BasicPropertyPB) theProp_,
                        getParentForChildren(),
                        isClean());
                    // The field builder now holds the value, so buildPartialOneofs reads from it
                    // for case 3.
                    theProp_ = null;
                }
                // Activates baseProp and notifies the parent on every call.
                thePropCase_ = 3;
                onChanged();
                return basePropBuilder_;
            }

            /**
             * Field builder for configProp, the member with field number 10; the same ownership
             * handoff applies.
             */
            private SingleFieldBuilderV3<
                BasicConfigPropertyPB, BasicConfigPropertyPB.Builder, BasicConfigPropertyPBOrBuilder> configPropBuilder_;

            /**
             * <code>.common.protobuf.BasicConfigPropertyPB configProp = 10;</code>
             *
             * @return Whether the configProp field is set.
             */
            @Override
            public boolean hasConfigProp() {
                // True only while the case is 10.
                return thePropCase_ == 10;
            }

            /**
             * <code>.common.protobuf.BasicConfigPropertyPB configProp = 10;</code>
             *
             * @return The configProp.
             */
            @Override
            public BasicConfigPropertyPB getConfigProp() {
                // Stored message, field builder's current message, or the default when configProp
                // is inactive.
                if (configPropBuilder_ == null) {
                    if (thePropCase_ == 10) {
                        return (BasicConfigPropertyPB) theProp_;
                    }
                    return BasicConfigPropertyPB.getDefaultInstance();
                } else {
                    if (thePropCase_ == 10) {
                        return configPropBuilder_.getMessage();
                    }
                    return BasicConfigPropertyPB.getDefaultInstance();
                }
            }

            /**
             * <code>.common.protobuf.BasicConfigPropertyPB configProp = 10;</code>
             */
            public Builder setConfigProp(BasicConfigPropertyPB value) {
                if (configPropBuilder_ == null) {
                    // Plain path rejects null; the member becomes active below.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    theProp_ = value;
                    onChanged();
                } else {
                    configPropBuilder_.setMessage(value);
                }
                // Activates configProp, so descriptiveProp or baseProp is no longer reported.
                thePropCase_ = 10;
                return this;
            }

            /**
             * <code>.common.protobuf.BasicConfigPropertyPB configProp = 10;</code>
             */
            public Builder setConfigProp(
                BasicConfigPropertyPB.Builder builderForValue) {
                if (configPropBuilder_ == null) {
                    // Built now; later changes to builderForValue do not reach the stored value.
                    theProp_ = builderForValue.build();
                    onChanged();
                } else {
                    configPropBuilder_.setMessage(builderForValue.build());
                }
                thePropCase_ = 10;
                return this;
            }

            /**
             * <code>.common.protobuf.BasicConfigPropertyPB configProp = 10;</code>
             */
            public Builder mergeConfigProp(BasicConfigPropertyPB value) {
                if (configPropBuilder_ == null) {
                    // Field-by-field merge only into an active, non-default configProp; otherwise
                    // the value is replaced.
                    if (thePropCase_ == 10 &&
                        theProp_ != BasicConfigPropertyPB.getDefaultInstance()) {
                        theProp_ = BasicConfigPropertyPB.newBuilder((BasicConfigPropertyPB) theProp_)
                            .mergeFrom(value).buildPartial();
                    } else {
                        theProp_ = value;
                    }
                    onChanged();
                } else {
                    // With a field builder, merges when active and overwrites when inactive.
                    if (thePropCase_ == 10) {
                        configPropBuilder_.mergeFrom(value);
                    } else {
                        configPropBuilder_.setMessage(value);
                    }
                }
                thePropCase_ = 10;
                return this;
            }

            /**
             * <code>.common.protobuf.BasicConfigPropertyPB configProp = 10;</code>
             */
            public Builder clearConfigProp() {
                if (configPropBuilder_ == null) {
                    // Clears only an active configProp; any existing field builder is emptied too.
                    if (thePropCase_ == 10) {
                        thePropCase_ = 0;
                        theProp_ = null;
                        onChanged();
                    }
                } else {
                    if (thePropCase_ == 10) {
                        thePropCase_ = 0;
                        theProp_ = null;
                    }
                    configPropBuilder_.clear();
                }
                return this;
            }

            /**
             * <code>.common.protobuf.BasicConfigPropertyPB configProp = 10;</code>
             */
            public BasicConfigPropertyPB.Builder getConfigPropBuilder() {
                // Switches the oneof to configProp before returning the builder.
                return getConfigPropFieldBuilder().getBuilder();
            }

            /**
             * <code>.common.protobuf.BasicConfigPropertyPB configProp = 10;</code>
             */
            @Override
            public BasicConfigPropertyPBOrBuilder getConfigPropOrBuilder() {
                // The live builder view if the active member has one.
                if ((thePropCase_ == 10) && (configPropBuilder_ != null)) {
                    return configPropBuilder_.getMessageOrBuilder();
                } else {
                    if (thePropCase_ == 10) {
                        return (BasicConfigPropertyPB) theProp_;
                    }
                    return BasicConfigPropertyPB.getDefaultInstance();
                }
            }

            /**
             * <code>.common.protobuf.BasicConfigPropertyPB configProp = 10;</code>
             */
            private SingleFieldBuilderV3<
                BasicConfigPropertyPB, BasicConfigPropertyPB.Builder, BasicConfigPropertyPBOrBuilder>
            getConfigPropFieldBuilder() {
                if (configPropBuilder_ == null) {
                    // Seeds a default configProp when another member was active.
                    if (!(thePropCase_ == 10)) {
                        theProp_ = BasicConfigPropertyPB.getDefaultInstance();
                    }
                    configPropBuilder_ = new SingleFieldBuilderV3<
                        BasicConfigPropertyPB, BasicConfigPropertyPB.Builder, BasicConfigPropertyPBOrBuilder>(
                        (BasicConfigPropertyPB) theProp_,
                        getParentForChildren(),
                        isClean());
                    // The stored value is now owned by the field builder.
                    theProp_ = null;
                }
                // Activates configProp on every call, including calls made from the parser for tag
                // 82.
                thePropCase_ = 10;
                onChanged();
                return configPropBuilder_;
            }

            /**
             * Either a String or a ByteString, like the message field, but not volatile because a
             * builder is not meant to be shared between threads.
             */
            private Object classification_ = "";

            /**
             * <code>optional string classification = 4;</code>
             *
             * @return Whether the classification field is set.
             */
            public boolean hasClassification() {
                // Builder presence bit 0x10, which buildPartial0 turns into message bit 0x1.
                return ((bitField0_ & 0x00000010) != 0);
            }

            /**
             * <code>optional string classification = 4;</code>
             *
             * @return The classification.
             */
            public String getClassification() {
                Object ref = classification_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                        (ByteString) ref;
                    // Decodes a stored ByteString once and caches the String.
                    String s = bs.toStringUtf8();
                    classification_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>optional string classification = 4;</code>
             *
             * @return The bytes for classification.
             */
            public ByteString
            getClassificationBytes() {
                Object ref = classification_;
                if (ref instanceof String) {
                    // Encodes a stored String to UTF-8 once and caches the bytes.
                    ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                    classification_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * <code>optional string classification = 4;</code>
             *
             * @param value The classification to set.
             * @return This builder for chaining.
             */
            public Builder setClassification(
                String value) {
                if (value == null) {
                    // Null is rejected; to remove the value, use clearClassification.
                    throw new NullPointerException();
                }
                classification_ = value;
                // Marks the field present even for an empty string, so the value is written and
                // hasClassification returns true.
                bitField0_ |= 0x00000010;
                onChanged();
                return this;
            }

            /**
             * <code>optional string classification = 4;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearClassification() {
                // Restores the default instance's value and clears the presence bit, so the field
                // is not copied or written.
                classification_ = getDefaultInstance().getClassification();
                bitField0_ = (bitField0_ & ~0x00000010);
                onChanged();
                return this;
            }

            /**
             * <code>optional string classification = 4;</code>
             *
             * @param value The bytes for classification to set.
             * @return This builder for chaining.
             */
            public Builder setClassificationBytes(
                ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                // checkByteStringIsUtf8 throws IllegalArgumentException for bytes that are not
                // valid UTF-8 before anything is stored, so getClassification can always decode.
                checkByteStringIsUtf8(value);
                classification_ = value;
                bitField0_ |= 0x00000010;
                onChanged();
                return this;
            }

            /**
             * Builder copy of the flag; it is copied into the message only with bit 0x20 set.
             */
            private boolean immutable_;

            /**
             * <code>bool immutable = 5;</code>
             *
             * @return The immutable.
             */
            @Override
            public boolean getImmutable() {
                return immutable_;
            }

            /**
             * <code>bool immutable = 5;</code>
             *
             * @param value The immutable to set.
             * @return This builder for chaining.
             */
            public Builder setImmutable(boolean value) {

                // Setting false still sets the bit, but writeTo omits false, so a round trip loses
                // that distinction.
                immutable_ = value;
                bitField0_ |= 0x00000020;
                onChanged();
                return this;
            }

            /**
             * <code>bool immutable = 5;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearImmutable() {
                // Drops the presence bit and resets the flag to false.
                bitField0_ = (bitField0_ & ~0x00000020);
                immutable_ = false;
                onChanged();
                return this;
            }

            private boolean excludeFromUdt_;

            /**
             * <code>bool excludeFromUdt = 6;</code>
             *
             * @return The excludeFromUdt.
             */
            @Override
            public boolean getExcludeFromUdt() {
                return excludeFromUdt_;
            }

            /**
             * <code>bool excludeFromUdt = 6;</code>
             *
             * @param value The excludeFromUdt to set.
             * @return This builder for chaining.
             */
            public Builder setExcludeFromUdt(boolean value) {

                // Marks excludeFromUdt as set with bit 0x40.
                excludeFromUdt_ = value;
                bitField0_ |= 0x00000040;
                onChanged();
                return this;
            }

            /**
             * <code>bool excludeFromUdt = 6;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearExcludeFromUdt() {
                // Resets excludeFromUdt and its presence bit.
                bitField0_ = (bitField0_ & ~0x00000040);
                excludeFromUdt_ = false;
                onChanged();
                return this;
            }

            private boolean customizable_;

            /**
             * <code>bool customizable = 7;</code>
             *
             * @return The customizable.
             */
            @Override
            public boolean getCustomizable() {
                return customizable_;
            }

            /**
             * <code>bool customizable = 7;</code>
             *
             * @param value The customizable to set.
             * @return This builder for chaining.
             */
            public Builder setCustomizable(boolean value) {

                // Marks customizable as set with bit 0x80.
                customizable_ = value;
                bitField0_ |= 0x00000080;
                onChanged();
                return this;
            }

            /**
             * <code>bool customizable = 7;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearCustomizable() {
                // Resets customizable and its presence bit.
                bitField0_ = (bitField0_ & ~0x00000080);
                customizable_ = false;
                onChanged();
                return this;
            }

            /**
             * Starts as the shared empty list; bit 0x100 says whether this builder owns a mutable
             * copy.
             */
            private List<AnyObjectPB> allowedListValues_ =
                Collections.emptyList();

            private void ensureAllowedListValuesIsMutable() {
                // Copy-on-write before the first edit of a shared or frozen list.
                if (!((bitField0_ & 0x00000100) != 0)) {
                    allowedListValues_ = new ArrayList<AnyObjectPB>(allowedListValues_);
                    bitField0_ |= 0x00000100;
                }
            }

            /**
             * Once created, it owns all allowed values, and every accessor below goes through it.
             */
            private RepeatedFieldBuilderV3<
                AnyObjectPB, AnyObjectPB.Builder, AnyObjectPBOrBuilder> allowedListValuesBuilder_;

            /**
             * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
             */
            public List<AnyObjectPB> getAllowedListValuesList() {
                if (allowedListValuesBuilder_ == null) {
                    // An unmodifiable view, so direct changes cannot skip the ownership and
                    // notification steps.
                    return Collections.unmodifiableList(allowedListValues_);
                } else {
                    return allowedListValuesBuilder_.getMessageList();
                }
            }

            /**
             * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
             */
            public int getAllowedListValuesCount() {
                if (allowedListValuesBuilder_ == null) {
                    return allowedListValues_.size();
                } else {
                    return allowedListValuesBuilder_.getCount();
                }
            }

            /**
             * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
             */
            public AnyObjectPB getAllowedListValues(int index) {
                if (allowedListValuesBuilder_ == null) {
                    return allowedListValues_.get(index);
                } else {
                    return allowedListValuesBuilder_.getMessage(index);
                }
            }

            /**
             * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
             */
            public Builder setAllowedListValues(
                int index, AnyObjectPB value) {
                if (allowedListValuesBuilder_ == null) {
                    // Null elements are rejected on the plain path.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureAllowedListValuesIsMutable();
                    // Requires an existing index; otherwise IndexOutOfBoundsException is thrown by
                    // ArrayList.set.
                    allowedListValues_.set(index, value);
                    onChanged();
                } else {
                    allowedListValuesBuilder_.setMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
             */
            public Builder setAllowedListValues(
                int index, AnyObjectPB.Builder builderForValue) {
                if (allowedListValuesBuilder_ == null) {
                    ensureAllowedListValuesIsMutable();
                    // The element is a snapshot taken by build() at the time of the call.
                    allowedListValues_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    allowedListValuesBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
             */
            public Builder addAllowedListValues(AnyObjectPB value) {
                if (allowedListValuesBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureAllowedListValuesIsMutable();
                    // Appends to the end of the owned list.
                    allowedListValues_.add(value);
                    onChanged();
                } else {
                    allowedListValuesBuilder_.addMessage(value);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
             */
            public Builder addAllowedListValues(
                int index, AnyObjectPB value) {
                if (allowedListValuesBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureAllowedListValuesIsMutable();
                    // Inserts at index from 0 to size and shifts later values right.
                    allowedListValues_.add(index, value);
                    onChanged();
                } else {
                    allowedListValuesBuilder_.addMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
             */
            public Builder addAllowedListValues(
                AnyObjectPB.Builder builderForValue) {
                if (allowedListValuesBuilder_ == null) {
                    ensureAllowedListValuesIsMutable();
                    allowedListValues_.add(builderForValue.build());
                    onChanged();
                } else {
                    allowedListValuesBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
             */
            public Builder addAllowedListValues(
                int index, AnyObjectPB.Builder builderForValue) {
                if (allowedListValuesBuilder_ == null) {
                    ensureAllowedListValuesIsMutable();
                    allowedListValues_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    allowedListValuesBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
             */
            public Builder addAllAllowedListValues(
                Iterable<? extends AnyObjectPB> values) {
                if (allowedListValuesBuilder_ == null) {
                    ensureAllowedListValuesIsMutable();
                    // Appends in iteration order; a null element makes the library call throw
                    // NullPointerException.
                    AbstractMessageLite.Builder.addAll(
                        values, allowedListValues_);
                    onChanged();
                } else {
                    allowedListValuesBuilder_.addAllMessages(values);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
             */
            public Builder clearAllowedListValues() {
                if (allowedListValuesBuilder_ == null) {
                    // Goes back to the shared empty list and gives up ownership.
                    allowedListValues_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000100);
                    onChanged();
                } else {
                    allowedListValuesBuilder_.clear();
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
             */
            public Builder removeAllowedListValues(int index) {
                if (allowedListValuesBuilder_ == null) {
                    ensureAllowedListValuesIsMutable();
                    // Removes the element and shifts later ones left.
                    allowedListValues_.remove(index);
                    onChanged();
                } else {
                    allowedListValuesBuilder_.remove(index);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
             */
            public AnyObjectPB.Builder getAllowedListValuesBuilder(
                int index) {
                // Switches allowed values to field-builder mode and returns an editable builder
                // for one element.
                return getAllowedListValuesFieldBuilder().getBuilder(index);
            }

            /**
             * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
             */
            @Override
            public AnyObjectPBOrBuilder getAllowedListValuesOrBuilder(
                int index) {
                if (allowedListValuesBuilder_ == null) {
                    return allowedListValues_.get(index);
                } else {
                    return allowedListValuesBuilder_.getMessageOrBuilder(index);
                }
            }

            /**
             * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
             */
            @Override
            public List<? extends AnyObjectPBOrBuilder>
            getAllowedListValuesOrBuilderList() {
                if (allowedListValuesBuilder_ != null) {
                    return allowedListValuesBuilder_.getMessageOrBuilderList();
                } else {
                    return Collections.unmodifiableList(allowedListValues_);
                }
            }

            /**
             * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
             */
            public AnyObjectPB.Builder addAllowedListValuesBuilder() {
                // Appends a default AnyObjectPB and returns its builder for in-place editing.
                return getAllowedListValuesFieldBuilder().addBuilder(
                    AnyObjectPB.getDefaultInstance());
            }

            /**
             * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
             */
            public AnyObjectPB.Builder addAllowedListValuesBuilder(
                int index) {
                return getAllowedListValuesFieldBuilder().addBuilder(
                    index, AnyObjectPB.getDefaultInstance());
            }

            /**
             * <code>repeated .common.protobuf.AnyObjectPB allowedListValues = 8;</code>
             */
            public List<AnyObjectPB.Builder>
            getAllowedListValuesBuilderList() {
                // Turns every element into an editable builder.
                return getAllowedListValuesFieldBuilder().getBuilderList();
            }

            private RepeatedFieldBuilderV3<
                AnyObjectPB, AnyObjectPB.Builder, AnyObjectPBOrBuilder>
            getAllowedListValuesFieldBuilder() {
                if (allowedListValuesBuilder_ == null) {
                    // Hands the list and its ownership flag to the field builder; afterwards
                    // allowedListValues_ is null.
                    allowedListValuesBuilder_ = new RepeatedFieldBuilderV3<
                        AnyObjectPB, AnyObjectPB.Builder, AnyObjectPBOrBuilder>(
                        allowedListValues_,
                        ((bitField0_ & 0x00000100) != 0),
                        getParentForChildren(),
                        isClean());
                    allowedListValues_ = null;
                }
                return allowedListValuesBuilder_;
            }

            /**
             * Starts as the shared empty list; bit 0x200 marks ownership of a mutable copy.
             */
            private List<PropDependencyPB> dependentProps_ =
                Collections.emptyList();

            private void ensureDependentPropsIsMutable() {
                // Copy-on-write for dependentProps, with its own ownership bit.
                if (!((bitField0_ & 0x00000200) != 0)) {
                    dependentProps_ = new ArrayList<PropDependencyPB>(dependentProps_);
                    bitField0_ |= 0x00000200;
                }
            }

            /**
             * Once created, every dependentProps operation goes through this field builder.
             */
            private RepeatedFieldBuilderV3<
                PropDependencyPB, PropDependencyPB.Builder, PropDependencyPBOrBuilder> dependentPropsBuilder_;

            /**
             * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
             */
            public List<PropDependencyPB> getDependentPropsList() {
                if (dependentPropsBuilder_ == null) {
                    // An unmodifiable view, to keep ownership tracking intact.
                    return Collections.unmodifiableList(dependentProps_);
                } else {
                    return dependentPropsBuilder_.getMessageList();
                }
            }

            /**
             * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
             */
            public int getDependentPropsCount() {
                if (dependentPropsBuilder_ == null) {
                    return dependentProps_.size();
                } else {
                    return dependentPropsBuilder_.getCount();
                }
            }

            /**
             * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
             */
            public PropDependencyPB getDependentProps(int index) {
                if (dependentPropsBuilder_ == null) {
                    return dependentProps_.get(index);
                } else {
                    return dependentPropsBuilder_.getMessage(index);
                }
            }

            /**
             * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
             */
            public Builder setDependentProps(
                int index, PropDependencyPB value) {
                if (dependentPropsBuilder_ == null) {
                    // Rejects null on the plain path.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureDependentPropsIsMutable();
                    // Replaces an existing index; an index out of range throws.
                    dependentProps_.set(index, value);
                    onChanged();
                } else {
                    dependentPropsBuilder_.setMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
             */
            public Builder setDependentProps(
                int index, PropDependencyPB.Builder builderForValue) {
                if (dependentPropsBuilder_ == null) {
                    ensureDependentPropsIsMutable();
                    // Stores a snapshot built from builderForValue.
                    dependentProps_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    dependentPropsBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
             */
            public Builder addDependentProps(PropDependencyPB value) {
                if (dependentPropsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureDependentPropsIsMutable();
                    // Appends one dependency at the end.
                    dependentProps_.add(value);
                    onChanged();
                } else {
                    dependentPropsBuilder_.addMessage(value);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
             */
            public Builder addDependentProps(
                int index, PropDependencyPB value) {
                if (dependentPropsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureDependentPropsIsMutable();
                    // Inserts at index and shifts later dependencies right.
                    dependentProps_.add(index, value);
                    onChanged();
                } else {
                    dependentPropsBuilder_.addMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
             */
            public Builder addDependentProps(
                PropDependencyPB.Builder builderForValue) {
                if (dependentPropsBuilder_ == null) {
                    ensureDependentPropsIsMutable();
                    // Appends a snapshot of the given builder.
                    dependentProps_.add(builderForValue.build());
                    onChanged();
                } else {
                    dependentPropsBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
             */
            public Builder addDependentProps(
                int index, PropDependencyPB.Builder builderForValue) {
                if (dependentPropsBuilder_ == null) {
                    ensureDependentPropsIsMutable();
                    dependentProps_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    dependentPropsBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
             */
            public Builder addAllDependentProps(
                Iterable<? extends PropDependencyPB> values) {
                if (dependentPropsBuilder_ == null) {
                    ensureDependentPropsIsMutable();
                    // Appends all values in order, throwing on a null element.
                    AbstractMessageLite.Builder.addAll(
                        values, dependentProps_);
                    onChanged();
                } else {
                    dependentPropsBuilder_.addAllMessages(values);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
             */
            public Builder clearDependentProps() {
                if (dependentPropsBuilder_ == null) {
                    // Resets to the shared empty list and gives up ownership.
                    dependentProps_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000200);
                    onChanged();
                } else {
                    dependentPropsBuilder_.clear();
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
             */
            public Builder removeDependentProps(int index) {
                if (dependentPropsBuilder_ == null) {
                    ensureDependentPropsIsMutable();
                    // Removes the dependency and shifts later ones left.
                    dependentProps_.remove(index);
                    onChanged();
                } else {
                    dependentPropsBuilder_.remove(index);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
             */
            public PropDependencyPB.Builder getDependentPropsBuilder(
                int index) {
                // Enters field-builder mode and returns an editable builder for the dependency at
                // index.
                return getDependentPropsFieldBuilder().getBuilder(index);
            }

            /**
             * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
             */
            @Override
            public PropDependencyPBOrBuilder getDependentPropsOrBuilder(
                int index) {
                if (dependentPropsBuilder_ == null) {
                    return dependentProps_.get(index);
                } else {
                    return dependentPropsBuilder_.getMessageOrBuilder(index);
                }
            }

            /**
             * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
             */
            @Override
            public List<? extends PropDependencyPBOrBuilder>
            getDependentPropsOrBuilderList() {
                if (dependentPropsBuilder_ != null) {
                    return dependentPropsBuilder_.getMessageOrBuilderList();
                } else {
                    return Collections.unmodifiableList(dependentProps_);
                }
            }

            /**
             * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
             */
            public PropDependencyPB.Builder addDependentPropsBuilder() {
                // Appends a default PropDependencyPB and returns its builder.
                return getDependentPropsFieldBuilder().addBuilder(
                    PropDependencyPB.getDefaultInstance());
            }

            /**
             * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
             */
            public PropDependencyPB.Builder addDependentPropsBuilder(
                int index) {
                return getDependentPropsFieldBuilder().addBuilder(
                    index, PropDependencyPB.getDefaultInstance());
            }

            /**
             * <code>repeated .common.protobuf.PropDependencyPB dependentProps = 9;</code>
             */
            public List<PropDependencyPB.Builder>
            getDependentPropsBuilderList() {
                // Builders for all dependencies, each editable in place.
                return getDependentPropsFieldBuilder().getBuilderList();
            }

            private RepeatedFieldBuilderV3<
                PropDependencyPB, PropDependencyPB.Builder, PropDependencyPBOrBuilder>
            getDependentPropsFieldBuilder() {
                if (dependentPropsBuilder_ == null) {
                    // Transfers the list and ownership flag to the field builder and nulls the
                    // plain list.
                    dependentPropsBuilder_ = new RepeatedFieldBuilderV3<
                        PropDependencyPB, PropDependencyPB.Builder, PropDependencyPBOrBuilder>(
                        dependentProps_,
                        ((bitField0_ & 0x00000200) != 0),
                        getParentForChildren(),
                        isClean());
                    dependentProps_ = null;
                }
                return dependentPropsBuilder_;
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


            // @@protoc_insertion_point(builder_scope:common.protobuf.InternalPropertyPB)
        }

        // @@protoc_insertion_point(class_scope:common.protobuf.InternalPropertyPB)
        private static final InternalPropertyPB DEFAULT_INSTANCE;

        static {
            // Shared empty InternalPropertyPB: no oneof member, empty lists, no classification.
            // Merges and toBuilder compare against it by identity.
            DEFAULT_INSTANCE = new InternalPropertyPB();
        }

        public static InternalPropertyPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Stateless parser shared by everyone. It is also used by the model and dependency
         * builders to read nested InternalPropertyPB records.
         */
        private static final Parser<InternalPropertyPB>
            PARSER = new AbstractParser<InternalPropertyPB>() {
            @Override
            public InternalPropertyPB parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
                // Parses by merging into a fresh builder.
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // Attaches whatever was read before the error.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
                }
                // Returns without an initialization check, which is never an issue for this type.
                return builder.buildPartial();
            }
        };

        public static Parser<InternalPropertyPB> parser() {
            // Public access so nested readers, for example in PropDependencyPB.Builder, can parse
            // elements of this type.
            return PARSER;
        }

        @Override
        public Parser<InternalPropertyPB> getParserForType() {
            return PARSER;
        }

        @Override
        public InternalPropertyPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Read-only view shared by PropDependencyPB and its Builder: an optional key plus a list of
     * InternalPropertyPB values.
     */
    public interface PropDependencyPBOrBuilder extends MessageOrBuilder {
        /**
         * <code>.common.protobuf.AnyObjectPB key = 1;</code>
         *
         * @return Whether the key field is set.
         */
        boolean hasKey();

        /**
         * <code>.common.protobuf.AnyObjectPB key = 1;</code>
         *
         * @return The key.
         */
        AnyObjectPB getKey();

        /**
         * <code>.common.protobuf.AnyObjectPB key = 1;</code>
         */
        AnyObjectPBOrBuilder getKeyOrBuilder();

        /**
         * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
         */
        List<InternalPropertyPB>
        getValueSetList();

        /**
         * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
         */
        InternalPropertyPB getValueSet(int index);

        /**
         * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
         */
        int getValueSetCount();

        /**
         * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
         */
        List<? extends InternalPropertyPBOrBuilder>
        getValueSetOrBuilderList();

        /**
         * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
         */
        InternalPropertyPBOrBuilder getValueSetOrBuilder(
            int index);
    }

    /**
     * Protobuf type {@code common.protobuf.PropDependencyPB}
     */
    public static final class PropDependencyPB extends GeneratedMessageV3
        implements PropDependencyPBOrBuilder {
        /**
         * Java-serialization id only.
         */
        private static final long serialVersionUID = 0L;

        // Use PropDependencyPB.newBuilder() to construct.
        private PropDependencyPB(GeneratedMessageV3.Builder<?> builder) {
            // Unknown fields come from the builder; key_, valueSet_ and the presence bit are
            // assigned by buildPartial helpers.
            super(builder);
        }

        private PropDependencyPB() {
            // The list starts as the shared empty list and key_ stays null, which the getters map
            // to the default AnyObjectPB.
            valueSet_ = Collections.emptyList();
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
            UnusedPrivateParameter unused) {
            // Fresh empty instance for the runtime.
            return new PropDependencyPB();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            // Descriptor at index 2 of the file's message types.
            return BasicConfigPropModelProto.internal_static_common_protobuf_PropDependencyPB_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Binds "Key" and "ValueSet" to the accessor methods the first time reflection needs
            // them.
            return BasicConfigPropModelProto.internal_static_common_protobuf_PropDependencyPB_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                    PropDependencyPB.class, Builder.class);
        }

        /**
         * Bit 0x1 records whether a key is present. Message fields track presence even in proto3.
         */
        private int bitField0_;
        public static final int KEY_FIELD_NUMBER = 1;
        /**
         * null when no key was set; callers see the default AnyObjectPB through getKey instead.
         */
        private AnyObjectPB key_;

        /**
         * <code>.common.protobuf.AnyObjectPB key = 1;</code>
         *
         * @return Whether the key field is set.
         */
        @Override
        public boolean hasKey() {
            // Presence comes from the bit, not from key_ being non-null, so an explicitly set
            // default key still counts as present.
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>.common.protobuf.AnyObjectPB key = 1;</code>
         *
         * @return The key.
         */
        @Override
        public AnyObjectPB getKey() {
            // Never returns null: an absent key is reported as the default AnyObjectPB.
            return key_ == null ? AnyObjectPB.getDefaultInstance() : key_;
        }

        /**
         * <code>.common.protobuf.AnyObjectPB key = 1;</code>
         */
        @Override
        public AnyObjectPBOrBuilder getKeyOrBuilder() {
            // Same null-to-default mapping for the OrBuilder view.
            return key_ == null ? AnyObjectPB.getDefaultInstance() : key_;
        }

        public static final int VALUESET_FIELD_NUMBER = 2;
        /**
         * Built-message list of values for this dependency; never null.
         */
        private List<InternalPropertyPB> valueSet_;

        /**
         * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
         */
        @Override
        public List<InternalPropertyPB>
        getValueSetList() {
            // Returns the stored list directly.
            return valueSet_;
        }

        /**
         * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
         */
        @Override
        public List<? extends InternalPropertyPBOrBuilder>
        getValueSetOrBuilderList() {
            return valueSet_;
        }

        /**
         * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
         */
        @Override
        public int getValueSetCount() {
            return valueSet_.size();
        }

        /**
         * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
         */
        @Override
        public InternalPropertyPB getValueSet(int index) {
            // An out-of-range index throws IndexOutOfBoundsException from List.get.
            return valueSet_.get(index);
        }

        /**
         * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
         */
        @Override
        public InternalPropertyPBOrBuilder getValueSetOrBuilder(
            int index) {
            return valueSet_.get(index);
        }

        /**
         * Cached initialization state, with the same meaning as in the other two types.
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

            // No required fields, so the check always succeeds and is cached as 1.
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
            throws IOException {
            // Written whenever present, even when the key equals the default instance. In that
            // case it is a zero-length field-1 record, the bytes 10, 0.
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeMessage(1, getKey());
            }
            // Each value is a separate field-2 record; nested InternalPropertyPB elements
            // serialize their own dependencies recursively.
            for (int i = 0; i < valueSet_.size(); i++) {
                output.writeMessage(2, valueSet_.get(i));
            }
            // Unrecognised fields go last, preserved from parsing.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // Cached size, valid because the message is immutable.
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            // The key costs a tag byte, a varint length and the key's own size whenever present.
            if (((bitField0_ & 0x00000001) != 0)) {
                size += CodedOutputStream
                    .computeMessageSize(1, getKey());
            }
            // Every value element adds its own tag, length and body.
            for (int i = 0; i < valueSet_.size(); i++) {
                size += CodedOutputStream
                    .computeMessageSize(2, valueSet_.get(i));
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
            if (!(obj instanceof PropDependencyPB)) {
                return super.equals(obj);
            }
            PropDependencyPB other =
                (PropDependencyPB) obj;

            // Presence must match before key values are compared, so an explicitly set default key
            // differs from no key.
            if (hasKey() != other.hasKey()) {
                return false;
            }
            if (hasKey()) {
                if (!getKey()
                    .equals(other.getKey())) {
                    return false;
                }
            }
            // The value lists are compared element by element in order.
            if (!getValueSetList()
                .equals(other.getValueSetList())) {
                return false;
            }
            // Unknown fields take part in equality too.
            if (!getUnknownFields().equals(other.getUnknownFields())) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Cached hash; 0 means not computed.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            // The key is mixed in only when present, matching equals.
            if (hasKey()) {
                hash = (37 * hash) + KEY_FIELD_NUMBER;
                hash = (53 * hash) + getKey().hashCode();
            }
            // Values are mixed in only when the list is non-empty.
            if (getValueSetCount() > 0) {
                hash = (37 * hash) + VALUESET_FIELD_NUMBER;
                hash = (53 * hash) + getValueSetList().hashCode();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            // Caching is valid because built messages never change.
            memoizedHashCode = hash;
            return hash;
        }

        public static PropDependencyPB parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
            // Delegates to PARSER; malformed bytes throw InvalidProtocolBufferException.
            return PARSER.parseFrom(data);
        }

        public static PropDependencyPB parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PropDependencyPB parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PropDependencyPB parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PropDependencyPB parseFrom(
            byte[] data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PropDependencyPB parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PropDependencyPB parseFrom(InputStream input)
            throws IOException {
            // Stream parsing that surfaces I/O failures as the original IOException.
            return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
        }

        public static PropDependencyPB parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static PropDependencyPB parseDelimitedFrom(InputStream input)
            throws IOException {
            // Length-prefixed read; by the library's contract it returns null at end of stream.
            return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
        }

        public static PropDependencyPB parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static PropDependencyPB parseFrom(
            CodedInputStream input)
            throws IOException {
            return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
        }

        public static PropDependencyPB parseFrom(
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
            // Empty builder obtained through the default instance's short path.
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(PropDependencyPB prototype) {
            // Copy of the prototype's set fields, using merge rules.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            // Non-default messages are merged into a fresh builder. The key is adopted by
            // reference and the list is shared until the first edit.
            return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
            BuilderParent parent) {
            // Builder tied to a parent, used when a dependency is edited inside an
            // InternalPropertyPB builder.
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code common.protobuf.PropDependencyPB}
         */
        public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            PropDependencyPBOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                // The Builder reports the message's descriptor.
                return BasicConfigPropModelProto.internal_static_common_protobuf_PropDependencyPB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                // Binds the accessor table for the Builder class.
                return BasicConfigPropModelProto.internal_static_common_protobuf_PropDependencyPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                        PropDependencyPB.class, Builder.class);
            }

            // Construct using com.garvozo.ignition.common.protocolbuffers.BasicConfigPropModelProto.PropDependencyPB.newBuilder()
            private Builder() {
                // Unlike the other two builders, this one may create its field builders at once,
                // depending on the library flag checked below.
                maybeForceBuilderInitialization();
            }

            private Builder(
                BuilderParent parent) {
                super(parent);
                // The parent is registered before field builders may be created, so they are wired
                // to the right parent.
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                // With the library flag alwaysUseFieldBuilders on, both field builders are created
                // eagerly; otherwise they appear only when needed.
                if (GeneratedMessageV3.alwaysUseFieldBuilders) {
                    getKeyFieldBuilder();
                    getValueSetFieldBuilder();
                }
            }

            @Override
            public Builder clear() {
                // Drops unknown fields.
                super.clear();
                bitField0_ = 0;
                // The key is discarded outright; an existing key builder is disposed and dropped
                // instead of emptied.
                key_ = null;
                if (keyBuilder_ != null) {
                    keyBuilder_.dispose();
                    keyBuilder_ = null;
                }
                // An existing values field builder is emptied in place; otherwise the shared empty
                // list is restored.
                if (valueSetBuilder_ == null) {
                    valueSet_ = Collections.emptyList();
                } else {
                    valueSet_ = null;
                    valueSetBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000002);
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return BasicConfigPropModelProto.internal_static_common_protobuf_PropDependencyPB_descriptor;
            }

            @Override
            public PropDependencyPB getDefaultInstanceForType() {
                return PropDependencyPB.getDefaultInstance();
            }

            @Override
            public PropDependencyPB build() {
                PropDependencyPB result = buildPartial();
                // Never throws for this type, since isInitialized is always true.
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public PropDependencyPB buildPartial() {
                PropDependencyPB result = new PropDependencyPB(this);
                // Freezes the values list first; afterwards only the key bit can keep bitField0_
                // non-zero.
                buildPartialRepeatedFields(result);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                // Marks the builder clean for later parent notifications.
                onBuilt();
                return result;
            }

            private void buildPartialRepeatedFields(
                PropDependencyPB result) {
                if (valueSetBuilder_ == null) {
                    // Wraps the owned list and gives up ownership, so later edits copy it and the
                    // built message keeps its contents.
                    if (((bitField0_ & 0x00000002) != 0)) {
                        valueSet_ = Collections.unmodifiableList(valueSet_);
                        bitField0_ = (bitField0_ & ~0x00000002);
                    }
                    result.valueSet_ = valueSet_;
                } else {
                    // The field builder produces the value list, building any open element
                    // builders.
                    result.valueSet_ = valueSetBuilder_.build();
                }
            }

            private void buildPartial0(
                PropDependencyPB result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                // Copies the key only when present, taking it from the key builder when one
                // exists.
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.key_ = keyBuilder_ == null
                        ? key_ : keyBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                // Sets the message's presence bit for the key.
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public Builder clone() {
                // Superclass clone with a narrowed return type.
                return super.clone();
            }

            @Override
            public Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
                // Reflective mutators keep the superclass behaviour and only narrow the return
                // type.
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
                // Typed merge for this class; other message types are merged reflectively.
                if (other instanceof PropDependencyPB) {
                    return mergeFrom((PropDependencyPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(PropDependencyPB other) {
                // The default instance contributes nothing, so the merge returns early.
                if (other == PropDependencyPB.getDefaultInstance()) {
                    return this;
                }
                // A present key in other is merged into ours through mergeKey; an absent one
                // leaves ours unchanged.
                if (other.hasKey()) {
                    mergeKey(other.getKey());
                }
                if (valueSetBuilder_ == null) {
                    if (!other.valueSet_.isEmpty()) {
                        // Adopts the other list by reference when ours is empty, and clears
                        // ownership so the first edit copies it.
                        if (valueSet_.isEmpty()) {
                            valueSet_ = other.valueSet_;
                            bitField0_ = (bitField0_ & ~0x00000002);
                        } else {
                            // Otherwise the other values are appended after ours.
                            ensureValueSetIsMutable();
                            valueSet_.addAll(other.valueSet_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.valueSet_.isEmpty()) {
                        // An empty field builder is discarded in favour of adopting the other
                        // list.
                        if (valueSetBuilder_.isEmpty()) {
                            valueSetBuilder_.dispose();
                            valueSetBuilder_ = null;
                            valueSet_ = other.valueSet_;
                            bitField0_ = (bitField0_ & ~0x00000002);
                            valueSetBuilder_ =
                                GeneratedMessageV3.alwaysUseFieldBuilders ?
                                getValueSetFieldBuilder() : null;
                        } else {
                            // A non-empty field builder appends copies of the other values.
                            valueSetBuilder_.addAllMessages(other.valueSet_);
                        }
                    }
                }
                // Unknown fields from both sides are kept.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // No required fields here.
                return true;
            }

            @Override
            public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
                if (extensionRegistry == null) {
                    // Rejects a null registry before reading any input.
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // 0 marks the end of input or the end of the nested limit.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // Tag 10 is field 1, length-delimited (1 << 3 | 2). The key bytes are
                            // merged into the key builder, so two key records combine rather than
                            // the second replacing the first.
                            case 10: {
                                input.readMessage(
                                    getKeyFieldBuilder().getBuilder(),
                                    extensionRegistry);
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            // Tag 18 is field 2 (2 << 3 | 2). Each record is parsed by
                            // InternalPropertyPB's parser and appended to the values.
                            case 18: {
                                InternalPropertyPB m =
                                    input.readMessage(
                                        InternalPropertyPB.parser(),
                                        extensionRegistry);
                                if (valueSetBuilder_ == null) {
                                    ensureValueSetIsMutable();
                                    valueSet_.add(m);
                                } else {
                                    valueSetBuilder_.addMessage(m);
                                }
                                break;
                            } // case 18
                            default: {
                                // Unrecognised tags are kept as unknown fields; an end-group tag
                                // stops this message.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true;
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // Rethrows the original IOException when one was wrapped.
                    throw e.unwrapIOException();
                } finally {
                    // Notifies the parent even after a failure, since fields may already have been
                    // merged.
                    onChanged();
                }
                return this;
            }

            /**
             * Bit 0x1 means a key is set. Bit 0x2 means this builder owns a mutable valueSet_
             * list.
             */
            private int bitField0_;

            /**
             * Plain key storage, used only while keyBuilder_ is null; it is nulled once the key
             * builder takes over.
             */
            private AnyObjectPB key_;
            private SingleFieldBuilderV3<
                AnyObjectPB, AnyObjectPB.Builder, AnyObjectPBOrBuilder> keyBuilder_;

            /**
             * <code>.common.protobuf.AnyObjectPB key = 1;</code>
             *
             * @return Whether the key field is set.
             */
            public boolean hasKey() {
                // Presence comes from the bit, which getKeyBuilder sets even before any edit.
                return ((bitField0_ & 0x00000001) != 0);
            }

            /**
             * <code>.common.protobuf.AnyObjectPB key = 1;</code>
             *
             * @return The key.
             */
            @Override
            public AnyObjectPB getKey() {
                if (keyBuilder_ == null) {
                    // Without a key builder, an unset key reads as the default AnyObjectPB.
                    return key_ == null ? AnyObjectPB.getDefaultInstance() : key_;
                } else {
                    // With a key builder, its current state is built and returned.
                    return keyBuilder_.getMessage();
                }
            }

            /**
             * <code>.common.protobuf.AnyObjectPB key = 1;</code>
             */
            public Builder setKey(AnyObjectPB value) {
                if (keyBuilder_ == null) {
                    // Null is rejected on the plain path.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    key_ = value;
                } else {
                    keyBuilder_.setMessage(value);
                }
                // Marks the key present whichever storage path was used.
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * <code>.common.protobuf.AnyObjectPB key = 1;</code>
             */
            public Builder setKey(
                AnyObjectPB.Builder builderForValue) {
                if (keyBuilder_ == null) {
                    // Stores a snapshot built from builderForValue.
                    key_ = builderForValue.build();
                } else {
                    keyBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * <code>.common.protobuf.AnyObjectPB key = 1;</code>
             */
            public Builder mergeKey(AnyObjectPB value) {
                if (keyBuilder_ == null) {
                    // Merges field by field only into a present, non-null, non-default key;
                    // otherwise the incoming key is taken as is. For example, with no key set,
                    // mergeKey(k) simply stores k.
                    if (((bitField0_ & 0x00000001) != 0) &&
                        key_ != null &&
                        key_ != AnyObjectPB.getDefaultInstance()) {
                        // Merging goes through getKeyBuilder, which creates the key builder and
                        // moves the current key into it.
                        getKeyBuilder().mergeFrom(value);
                    } else {
                        key_ = value;
                    }
                } else {
                    // With a key builder already present, the value is merged into it directly.
                    keyBuilder_.mergeFrom(value);
                }
                if (key_ != null) {
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                return this;
            }

            /**
             * <code>.common.protobuf.AnyObjectPB key = 1;</code>
             */
            public Builder clearKey() {
                // Drops the presence bit and the value, and disposes any key builder so the next
                // access starts fresh.
                bitField0_ = (bitField0_ & ~0x00000001);
                key_ = null;
                if (keyBuilder_ != null) {
                    keyBuilder_.dispose();
                    keyBuilder_ = null;
                }
                onChanged();
                return this;
            }

            /**
             * <code>.common.protobuf.AnyObjectPB key = 1;</code>
             */
            public AnyObjectPB.Builder getKeyBuilder() {
                // Marks the key present before returning the builder, so even an unedited builder
                // results in a written, possibly empty key.
                bitField0_ |= 0x00000001;
                onChanged();
                return getKeyFieldBuilder().getBuilder();
            }

            /**
             * <code>.common.protobuf.AnyObjectPB key = 1;</code>
             */
            @Override
            public AnyObjectPBOrBuilder getKeyOrBuilder() {
                if (keyBuilder_ != null) {
                    // Live view from the key builder when one exists.
                    return keyBuilder_.getMessageOrBuilder();
                } else {
                    // Otherwise the stored key, or the default AnyObjectPB when none is set.
                    return key_ == null ?
                        AnyObjectPB.getDefaultInstance() : key_;
                }
            }

            /**
             * <code>.common.protobuf.AnyObjectPB key = 1;</code>
             */
            private SingleFieldBuilderV3<
                AnyObjectPB, AnyObjectPB.Builder, AnyObjectPBOrBuilder>
            getKeyFieldBuilder() {
                // Creates the key builder seeded from getKey(), which is the default instance when
                // no key is set.
                if (keyBuilder_ == null) {
                    keyBuilder_ = new SingleFieldBuilderV3<
                        AnyObjectPB, AnyObjectPB.Builder, AnyObjectPBOrBuilder>(
                        getKey(),
                        getParentForChildren(),
                        isClean());
                    // The key builder now owns the value, so later reads go through it.
                    key_ = null;
                }
                return keyBuilder_;
            }

            /**
             * Starts as the shared empty list; bit 0x2 marks ownership of a mutable copy.
             */
            private List<InternalPropertyPB> valueSet_ =
                Collections.emptyList();

            private void ensureValueSetIsMutable() {
                // Copy-on-write before the first edit of an adopted or frozen list.
                if (!((bitField0_ & 0x00000002) != 0)) {
                    valueSet_ = new ArrayList<InternalPropertyPB>(valueSet_);
                    bitField0_ |= 0x00000002;
                }
            }

            /**
             * Once created, every value operation goes through this field builder.
             */
            private RepeatedFieldBuilderV3<
                InternalPropertyPB, InternalPropertyPB.Builder, InternalPropertyPBOrBuilder> valueSetBuilder_;

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
             */
            public List<InternalPropertyPB> getValueSetList() {
                if (valueSetBuilder_ == null) {
                    // An unmodifiable view, so ownership tracking and notifications cannot be
                    // skipped.
                    return Collections.unmodifiableList(valueSet_);
                } else {
                    return valueSetBuilder_.getMessageList();
                }
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
             */
            public int getValueSetCount() {
                if (valueSetBuilder_ == null) {
                    return valueSet_.size();
                } else {
                    return valueSetBuilder_.getCount();
                }
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
             */
            public InternalPropertyPB getValueSet(int index) {
                if (valueSetBuilder_ == null) {
                    return valueSet_.get(index);
                } else {
                    return valueSetBuilder_.getMessage(index);
                }
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
             */
            public Builder setValueSet(
                int index, InternalPropertyPB value) {
                if (valueSetBuilder_ == null) {
                    // Rejects null on the plain path.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureValueSetIsMutable();
                    // Replaces an existing element; an index out of range throws after the
                    // copy-on-write step.
                    valueSet_.set(index, value);
                    onChanged();
                } else {
                    valueSetBuilder_.setMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
             */
            public Builder setValueSet(
                int index, InternalPropertyPB.Builder builderForValue) {
                if (valueSetBuilder_ == null) {
                    ensureValueSetIsMutable();
                    // Stores a snapshot built from the given builder.
                    valueSet_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    valueSetBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
             */
            public Builder addValueSet(InternalPropertyPB value) {
                if (valueSetBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureValueSetIsMutable();
                    // Appends one value at the end.
                    valueSet_.add(value);
                    onChanged();
                } else {
                    valueSetBuilder_.addMessage(value);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
             */
            public Builder addValueSet(
                int index, InternalPropertyPB value) {
                if (valueSetBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureValueSetIsMutable();
                    // Inserts at index and shifts later values right.
                    valueSet_.add(index, value);
                    onChanged();
                } else {
                    valueSetBuilder_.addMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
             */
            public Builder addValueSet(
                InternalPropertyPB.Builder builderForValue) {
                if (valueSetBuilder_ == null) {
                    ensureValueSetIsMutable();
                    // Appends a snapshot of the given builder.
                    valueSet_.add(builderForValue.build());
                    onChanged();
                } else {
                    valueSetBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
             */
            public Builder addValueSet(
                int index, InternalPropertyPB.Builder builderForValue) {
                if (valueSetBuilder_ == null) {
                    ensureValueSetIsMutable();
                    valueSet_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    valueSetBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
             */
            public Builder addAllValueSet(
                Iterable<? extends InternalPropertyPB> values) {
                if (valueSetBuilder_ == null) {
                    ensureValueSetIsMutable();
                    // Appends every value in order and throws NullPointerException on a null
                    // element.
                    AbstractMessageLite.Builder.addAll(
                        values, valueSet_);
                    onChanged();
                } else {
                    valueSetBuilder_.addAllMessages(values);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
             */
            public Builder clearValueSet() {
                if (valueSetBuilder_ == null) {
                    // Returns to the shared empty list and gives up ownership.
                    valueSet_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000002);
                    onChanged();
                } else {
                    valueSetBuilder_.clear();
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
             */
            public Builder removeValueSet(int index) {
                if (valueSetBuilder_ == null) {
                    ensureValueSetIsMutable();
                    // Removes one value and shifts later ones left.
                    valueSet_.remove(index);
                    onChanged();
                } else {
                    valueSetBuilder_.remove(index);
                }
                return this;
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
             */
            public InternalPropertyPB.Builder getValueSetBuilder(
                int index) {
                // Enters field-builder mode and returns the element's editable builder.
                return getValueSetFieldBuilder().getBuilder(index);
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
             */
            @Override
            public InternalPropertyPBOrBuilder getValueSetOrBuilder(
                int index) {
                if (valueSetBuilder_ == null) {
                    return valueSet_.get(index);
                } else {
                    return valueSetBuilder_.getMessageOrBuilder(index);
                }
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
             */
            @Override
            public List<? extends InternalPropertyPBOrBuilder>
            getValueSetOrBuilderList() {
                if (valueSetBuilder_ != null) {
                    return valueSetBuilder_.getMessageOrBuilderList();
                } else {
                    return Collections.unmodifiableList(valueSet_);
                }
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
             */
            public InternalPropertyPB.Builder addValueSetBuilder() {
                // Appends a default InternalPropertyPB and returns its builder.
                return getValueSetFieldBuilder().addBuilder(
                    InternalPropertyPB.getDefaultInstance());
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
             */
            public InternalPropertyPB.Builder addValueSetBuilder(
                int index) {
                return getValueSetFieldBuilder().addBuilder(
                    index, InternalPropertyPB.getDefaultInstance());
            }

            /**
             * <code>repeated .common.protobuf.InternalPropertyPB valueSet = 2;</code>
             */
            public List<InternalPropertyPB.Builder>
            getValueSetBuilderList() {
                // Returns builders for all values.
                return getValueSetFieldBuilder().getBuilderList();
            }

            private RepeatedFieldBuilderV3<
                InternalPropertyPB, InternalPropertyPB.Builder, InternalPropertyPBOrBuilder>
            getValueSetFieldBuilder() {
                if (valueSetBuilder_ == null) {
                    // Hands over the list and ownership flag; valueSet_ is null from here on.
                    valueSetBuilder_ = new RepeatedFieldBuilderV3<
                        InternalPropertyPB, InternalPropertyPB.Builder, InternalPropertyPBOrBuilder>(
                        valueSet_,
                        ((bitField0_ & 0x00000002) != 0),
                        getParentForChildren(),
                        isClean());
                    valueSet_ = null;
                }
                return valueSetBuilder_;
            }

            @Override
            public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
                // Replaces the unknown fields instead of merging them.
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:common.protobuf.PropDependencyPB)
        }

        // @@protoc_insertion_point(class_scope:common.protobuf.PropDependencyPB)
        private static final PropDependencyPB DEFAULT_INSTANCE;

        static {
            // Shared empty dependency with no key and no values, used for identity shortcuts in
            // merges and toBuilder.
            DEFAULT_INSTANCE = new PropDependencyPB();
        }

        public static PropDependencyPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Stateless parser shared by every caller; each parse uses its own builder.
         */
        private static final Parser<PropDependencyPB>
            PARSER = new AbstractParser<PropDependencyPB>() {
            @Override
            public PropDependencyPB parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
                // Parses by merging into a fresh builder.
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // The partial message travels with the exception.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
                }
                // Returns without an initialization check; none is needed for this type.
                return builder.buildPartial();
            }
        };

        public static Parser<PropDependencyPB> parser() {
            // Public access to the shared parser for reading this type as a nested field.
            return PARSER;
        }

        @Override
        public Parser<PropDependencyPB> getParserForType() {
            return PARSER;
        }

        @Override
        public PropDependencyPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Assigned once in the static initializer below; the nested message classes read it through
     * their getDescriptor methods.
     */
    private static final Descriptors.Descriptor
        internal_static_common_protobuf_BasicConfigPropModelPB_descriptor;
    /**
     * Reflection table for the model type. It is bound to accessor methods lazily by
     * ensureFieldAccessorsInitialized.
     */
    private static final
    GeneratedMessageV3.FieldAccessorTable
        internal_static_common_protobuf_BasicConfigPropModelPB_fieldAccessorTable;
    /**
     * Descriptor for InternalPropertyPB, taken at index 1 of the file's message types.
     */
    private static final Descriptors.Descriptor
        internal_static_common_protobuf_InternalPropertyPB_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable
        internal_static_common_protobuf_InternalPropertyPB_fieldAccessorTable;
    /**
     * Descriptor for PropDependencyPB, taken at index 2.
     */
    private static final Descriptors.Descriptor
        internal_static_common_protobuf_PropDependencyPB_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable
        internal_static_common_protobuf_PropDependencyPB_fieldAccessorTable;

    public static Descriptors.FileDescriptor
    getDescriptor() {
        // Returns the file descriptor built by the static initializer; it is non-null once this
        // class has been initialized.
        return descriptor;
    }

    private static Descriptors.FileDescriptor
        descriptor;

    static {
        // Serialized form of the schema that the library parses to build the file descriptor.
        // Field numbers and names in it must agree with the constants and accessor names used by
        // the classes above.
        String[] descriptorData = {
            "\n-common/protobuf/basic_config_prop_mo" +
                "del.proto\022\017common.protobuf\032 common/protobuf/any_object.proto\032" +
                "+common/protobuf/basic_config_property.prot" +
                "o\0320common/protobuf/basic_descriptive_prop" +
                "erty.proto\032$common/protobuf/basic_propert" +
                "y.proto\"]\n\026BasicConfigPropModelPB\0222\n\005prop" +
                "s\030\001 \003(\0132#.common.protobuf.InternalPropert" +
                "yPB\022\017\n\007version\030\002 \001(\003\"\316\003\n\022InternalPropert" +
                "yPB\022\014\n\004rank\030\001 \001(\005\022F\n\017descriptiveProp\030\002 \001" +
                "(\0132+.common.protobuf.BasicDescriptivePro" +
                "pertyPBH\000\0224\n\010baseProp\030\003 \001(\0132 .common.pro" +
                "tobuf.BasicPropertyPBH\000\022<\n\nconfigProp\030\n " +
                "\001(\0132&.common.protobuf.BasicConfigPropert" +
                "yPBH\000\022\033\n\016classification\030\004 \001(\tH\001\210\001\001\022\021\n\timm" +
                "utable\030\005 \001(\010\022\026\n\016excludeFromUdt\030\006 \001(\010\022\024\n\fc" +
                "ustomizable\030\007 \001(\010\0227\n\021allowedListValues\030\010" +
                " \003(\0132\034.common.protobuf.AnyObjectPB\0229\n\016dep" +
                "endentProps\030\t \003(\0132!.common.protobuf.Prop" +
                "DependencyPBB\t\n\007thePropB\021\n\017_classificati" +
                "on\"t\n\020PropDependencyPB\022)\n\003key\030\001 \001(\0132\034.co" +
                "mmon.protobuf.AnyObjectPB\0225\n\010valueSet\030\002 " +
                "\003(\0132#.common.protobuf.InternalPropertyPBB" +
                "H\n+com.garvozo.ignition.comm" +
                "on.protocolbuffersB\031BasicConfigPropModelP" +
                "rotob\006proto3"
        };
        // Builds the file descriptor from the serialized data and the descriptors of the four
        // imported schema files. Each dependency's getDescriptor call also runs that class's
        // initializer first.
        descriptor = Descriptors.FileDescriptor
            .internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[]{
                    AnyObjectProto.getDescriptor(),
                    BasicConfigPropertyProto.getDescriptor(),
                    BasicDescriptivePropertyProto.getDescriptor(),
                    BasicPropertyProto.getDescriptor(),
                });
        // Message types are looked up by position: index 0 is taken as BasicConfigPropModelPB, so
        // the index must match the order of message types in the serialized data.
        internal_static_common_protobuf_BasicConfigPropModelPB_descriptor =
            getDescriptor().getMessageTypes().get(0);
        // The names are camel-case field names that the accessor table matches to methods such as
        // getPropsList and getVersion on the message and Builder.
        internal_static_common_protobuf_BasicConfigPropModelPB_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
            internal_static_common_protobuf_BasicConfigPropModelPB_descriptor,
            new String[]{"Props", "Version",});
        internal_static_common_protobuf_InternalPropertyPB_descriptor =
            getDescriptor().getMessageTypes().get(1);
        // The last name, "TheProp", is the oneof, matched to getThePropCase and clearTheProp. The
        // other entries follow the schema's field order, not the field numbers.
        internal_static_common_protobuf_InternalPropertyPB_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
            internal_static_common_protobuf_InternalPropertyPB_descriptor,
            new String[]{"Rank", "DescriptiveProp", "BaseProp", "ConfigProp", "Classification", "Immutable", "ExcludeFromUdt", "Customizable", "AllowedListValues", "DependentProps", "TheProp",});
        internal_static_common_protobuf_PropDependencyPB_descriptor =
            getDescriptor().getMessageTypes().get(2);
        // Accessor names for PropDependencyPB, bound the same way to getKey and getValueSetList.
        internal_static_common_protobuf_PropDependencyPB_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
            internal_static_common_protobuf_PropDependencyPB_descriptor,
            new String[]{"Key", "ValueSet",});
        // Calling getDescriptor on each dependency forces its class initialization, so the
        // imported descriptors are ready for use along with this file's.
        AnyObjectProto.getDescriptor();
        BasicConfigPropertyProto.getDescriptor();
        BasicDescriptivePropertyProto.getDescriptor();
        BasicPropertyProto.getDescriptor();
    }

    // @@protoc_insertion_point(outer_class_scope)
}
