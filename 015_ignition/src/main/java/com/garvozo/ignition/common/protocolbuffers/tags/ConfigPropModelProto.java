/*
 * Serializes, parses and builds a nested protobuf model of configurable properties.
 * ConfigPropModelPB lists InternalPropertyWrapperPB entries, and each entry may hold
 * PropertyDependencyPB entries whose value sets are again InternalPropertyWrapperPB lists, so the
 * tree can nest to any depth. Built messages never change: each Builder tracks field state in a
 * bit mask and hands its lists over at build time, and each static PARSER feeds wire bytes through
 * the builder's stream mergeFrom. The static initializer at the end has to finish before any
 * descriptor or reflective access, because it builds every descriptor and field accessor table.
 */
package com.garvozo.ignition.common.protocolbuffers.tags;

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

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Container for the three message classes, their read-only interfaces and the shared descriptor
 * state. Nothing here keeps per-instance data; all state is static and is set up once by the
 * static block at the bottom of the class.
 */
public final class ConfigPropModelProto {
    /**
     * Only static members are used, so the private constructor keeps the holder from being
     * instantiated.
     */
    private ConfigPropModelProto() {}

    /**
     * No extensions are declared for these messages, so the registry passed in is left unchanged.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    /**
     * Upcasts to the lite registry type so that both overloads share the same (empty) registration
     * body.
     */
    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    /**
     * Read-only view of the props list, implemented both by the immutable message and by its
     * Builder, so code that only reads can accept either one without forcing a build.
     */
    public interface ConfigPropModelPBOrBuilder extends com.google.protobuf.MessageOrBuilder {

        List<InternalPropertyWrapperPB>
                getPropsList();

        InternalPropertyWrapperPB getProps(int index);

        int getPropsCount();

        List<? extends InternalPropertyWrapperPBOrBuilder>
                getPropsOrBuilderList();

        InternalPropertyWrapperPBOrBuilder getPropsOrBuilder(
                int index);
    }

    /**
     * Top-level message: an ordered list of property wrappers and nothing else. Instances are
     * immutable after construction; every change goes through Builder, and toBuilder copies the
     * current contents into a new builder.
     */
    public static final class ConfigPropModelPB extends GeneratedMessageV3 implements ConfigPropModelPBOrBuilder {
        private static final long serialVersionUID = 0L;

        /**
         * Used by Builder.buildPartial; the base constructor takes the builder's unknown fields,
         * and buildPartialRepeatedFields then sets props_ on the new object.
         */
        private ConfigPropModelPB(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        /**
         * Used only for the default instance and for newInstance; starts with the shared empty
         * list so that reads never meet null.
         */
        private ConfigPropModelPB() {
            props_ = Collections.emptyList();
        }

        /**
         * Called reflectively by the base class when it needs a blank instance of this exact type;
         * the parameter exists only to select this overload.
         */
        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new ConfigPropModelPB();
        }

        /**
         * Reads the static descriptor that the outer class's static block sets; calling this
         * before that block has run would return null.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
            return ConfigPropModelProto.internal_static_common_protobuf_tags_ConfigPropModelPB_descriptor;
        }

        /**
         * Supplies the table that the base class uses for reflective get and set by field; the
         * table binds its accessor methods lazily on the first call and returns itself on later
         * calls.
         */
        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return ConfigPropModelProto.internal_static_common_protobuf_tags_ConfigPropModelPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            ConfigPropModelPB.class, ConfigPropModelPB.Builder.class);
        }

        /**
         * Wire field number of props; hashCode mixes it in so that an empty and a non-empty list
         * hash apart.
         */
        public static final int PROPS_FIELD_NUMBER = 1;
        /**
         * Stored list of entries. It is the shared empty list, a list adopted from another
         * message, or a list wrapped as unmodifiable when built, so it must never be changed in
         * place.
         */
        @SuppressWarnings("serial")
        private List<InternalPropertyWrapperPB> props_;

        /**
         * Hands out the stored list itself, without a copy; callers see the same object on every
         * call and must not try to modify it.
         */
        @Override
        public List<InternalPropertyWrapperPB> getPropsList() {
            return props_;
        }

        /**
         * The same list object as getPropsList, typed as the read-only view interface that the
         * builder also implements.
         */
        @Override
        public List<? extends InternalPropertyWrapperPBOrBuilder>
                getPropsOrBuilderList() {
            return props_;
        }

        @Override
        public int getPropsCount() {
            return props_.size();
        }

        /**
         * An index outside 0 to getPropsCount() minus one throws IndexOutOfBoundsException from
         * List.get; there is no bounds check of its own.
         */
        @Override
        public InternalPropertyWrapperPB getProps(int index) {
            return props_.get(index);
        }

        @Override
        public InternalPropertyWrapperPBOrBuilder getPropsOrBuilder(
                int index) {
            return props_.get(index);
        }

        /**
         * Cache for isInitialized: -1 means not yet computed, 0 means false and 1 means true. It
         * is a byte rather than a boolean so that the three states fit in one field.
         */
        private byte memoizedIsInitialized = -1;

        /**
         * No field is checked before the cache is set to 1, so every instance reports true; the
         * early returns only short-cut later calls.
         */
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes each entry as a length-delimited field 1 in list order, then appends any unknown
         * fields, so data from a newer schema passes through a parse and write cycle unchanged.
         */
        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            for (int i = 0; i < props_.size(); i++) {
                output.writeMessage(1, props_.get(i));
            }
            getUnknownFields().writeTo(output);
        }

        /**
         * The result is cached in memoizedSize, with -1 meaning not yet computed, since a built
         * message never changes. Example: one entry that encodes to 10 bytes costs 1 tag byte, 1
         * length byte and 10 body bytes, giving 12.
         */
        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            for (int i = 0; i < props_.size(); i++) {
                size += CodedOutputStream.computeMessageSize(1, props_.get(i));
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        /**
         * Two messages are equal when their props lists are equal element by element and their
         * unknown fields match; the props list is always compared, even when both lists are empty.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            // Any object of another type is handed to the base class equals, which compares by
            // descriptor and field values.
            if (!(obj instanceof ConfigPropModelPB)) {
                return super.equals(obj);
            }
            ConfigPropModelPB other = (ConfigPropModelPB) obj;

            if (!getPropsList()
                    .equals(other.getPropsList())) return false;
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        /**
         * The result is cached in memoizedHashCode with 0 meaning not yet computed, so a hash that
         * happens to be 0 is worked out again on each call. Example for an empty message: 41, then
         * 19 times 41 plus the descriptor hash, then times 29 plus the unknown-fields hash.
         */
        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            // An empty list adds nothing, so an empty message hashes only from the descriptor and
            // the unknown fields, matching equals, where two empty lists compare equal.
            if (getPropsCount() > 0) {
                hash = (37 * hash) + PROPS_FIELD_NUMBER;
                hash = (53 * hash) + getPropsList().hashCode();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * These parseFrom overloads all go through PARSER; the ones that take an in-memory buffer,
         * ByteString or byte array report bad data only as InvalidProtocolBufferException.
         */
        public static ConfigPropModelPB parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ConfigPropModelPB parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ConfigPropModelPB parseFrom(ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ConfigPropModelPB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ConfigPropModelPB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ConfigPropModelPB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Stream variants use the base-class helper so that a plain IOException from the stream is
         * rethrown as is rather than wrapped in a protobuf exception.
         */
        public static ConfigPropModelPB parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static ConfigPropModelPB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix first and then exactly that many bytes, so several messages
         * can be written back to back on one stream.
         */
        public static ConfigPropModelPB parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static ConfigPropModelPB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static ConfigPropModelPB parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static ConfigPropModelPB parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Returns a fresh empty builder; it is the same as the static newBuilder.
         */
        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * Starts from the default instance, whose toBuilder returns a new empty Builder without
         * merging anything.
         */
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Copies every field of the prototype into a new builder through mergeFrom, so lists are
         * adopted rather than copied element by element.
         */
        public static Builder newBuilder(ConfigPropModelPB prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        /**
         * The default instance is special-cased to skip a needless merge of empty content; any
         * other instance is copied into a new builder through mergeFrom.
         */
        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
        }

        /**
         * Creates a builder attached to a parent so that changes made through it are reported to
         * the enclosing builder through onChanged.
         */
        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Mutable counterpart of ConfigPropModelPB. props_ is held either as a plain list or, once
         * a nested builder is asked for, inside propsBuilder_; the two are never in use at once,
         * and each accessor first checks which mode is active.
         */
        public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements ConfigPropModelPBOrBuilder {
            /**
             * Bit 0x1 is set only while props_ is a private ArrayList that this builder may
             * change; when it is clear, the list may be shared or unmodifiable and must be copied
             * before any edit.
             */
            private int bitField0_;

            public static final Descriptors.Descriptor
            getDescriptor() {
                return ConfigPropModelProto.internal_static_common_protobuf_tags_ConfigPropModelPB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return ConfigPropModelProto.internal_static_common_protobuf_tags_ConfigPropModelPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                ConfigPropModelPB.class, Builder.class);
            }

            /**
             * Plain constructor used by newBuilder and toBuilder; this builder has no parent to
             * notify.
             */
            private Builder() {
            }

            /**
             * Constructor for a builder nested inside a parent builder; change notices go to that
             * parent.
             */
            private Builder(
                    BuilderParent parent) {
                super(parent);
            }

            /**
             * Resets the builder to the default state. In list mode it drops back to the shared
             * empty list; in builder mode it empties the existing field builder instead, which
             * stays in use.
             */
            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                if (propsBuilder_ == null) {
                    props_ = Collections.emptyList();
                } else {
                    props_ = null;
                    propsBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000001);
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return ConfigPropModelProto.internal_static_common_protobuf_tags_ConfigPropModelPB_descriptor;
            }

            @Override
            public ConfigPropModelPB getDefaultInstanceForType() {
                return ConfigPropModelPB.getDefaultInstance();
            }

            /**
             * Builds and then checks isInitialized; the check passes here, so build and
             * buildPartial give the same result.
             */
            @Override
            public ConfigPropModelPB build() {
                ConfigPropModelPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Creates the message from the current state, moves the props list over, and calls
             * onBuilt so that a parent builder sees this builder as clean.
             */
            @Override
            public ConfigPropModelPB buildPartial() {
                ConfigPropModelPB result = new ConfigPropModelPB(this);
                buildPartialRepeatedFields(result);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            /**
             * In list mode a private list is wrapped as unmodifiable and its bit cleared before it
             * is handed to the message, so the next edit on this builder copies it instead of
             * changing the built message. In builder mode the field builder produces the list.
             */
            private void buildPartialRepeatedFields(ConfigPropModelPB result) {
                if (propsBuilder_ == null) {
                    if (((bitField0_ & 0x00000001) != 0)) {
                        props_ = Collections.unmodifiableList(props_);
                        bitField0_ = (bitField0_ & ~0x00000001);
                    }
                    result.props_ = props_;
                } else {
                    result.props_ = propsBuilder_.build();
                }
            }

            private void buildPartial0(ConfigPropModelPB result) {
                int from_bitField0_ = bitField0_;
            }

            /**
             * Copies the builder through the base-class clone, with the return type narrowed to
             * this Builder.
             */
            @Override
            public Builder clone() {
                return super.clone();
            }

            /**
             * This and the following reflective overrides only narrow the return type to this
             * Builder; the work is done by the base class through the field accessor table.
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

            /**
             * Uses the typed merge when other is this message type and otherwise falls back to the
             * base-class merge, which works field by field through descriptors.
             */
            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof ConfigPropModelPB) {
                    return mergeFrom((ConfigPropModelPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Appends other's entries after the current ones; nothing is replaced. Merging the
             * default instance returns at once without marking the builder changed.
             */
            public Builder mergeFrom(ConfigPropModelPB other) {
                if (other == ConfigPropModelPB.getDefaultInstance()) return this;
                if (propsBuilder_ == null) {
                    if (!other.props_.isEmpty()) {
                        // When this builder is empty, other's list is adopted without a copy and
                        // bit 0x1 is cleared, so the first later edit copies the list before
                        // changing it.
                        if (props_.isEmpty()) {
                            props_ = other.props_;
                            bitField0_ = (bitField0_ & ~0x00000001);
                        } else {
                            ensurePropsIsMutable();
                            props_.addAll(other.props_);
                        }
                        onChanged();
                    }
                } else {
                    // In builder mode, an empty field builder is dropped and the list adopted as
                    // in list mode; a new field builder is only made again if the library flag
                    // asks for field builders to be made in every case.
                    if (!other.props_.isEmpty()) {
                        if (propsBuilder_.isEmpty()) {
                            propsBuilder_.dispose();
                            propsBuilder_ = null;
                            props_ = other.props_;
                            bitField0_ = (bitField0_ & ~0x00000001);
                            propsBuilder_ =
                                    GeneratedMessageV3.alwaysUseFieldBuilders ?
                                            getPropsFieldBuilder() : null;
                        } else {
                            propsBuilder_.addAllMessages(other.props_);
                        }
                    }
                }
                // Unknown fields from other are merged too, so data this code does not model
                // survives the merge.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            /**
             * No fields are required, so a builder always reports itself complete.
             */
            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Reads tags until the end of input or an end-group tag. Each tag encodes the field
             * number times 8 plus the wire type; field 1 with the length-delimited wire type 2
             * gives tag 10. Any other tag is kept as an unknown field.
             */
            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // A null registry is rejected at once, before any bytes are read.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            // readTag returns 0 at the end of the input, which ends the loop
                            // normally.
                            case 0:
                                done = true;
                                break;
                            // Each occurrence of field 1 is parsed as a whole entry and appended,
                            // so repeated entries keep their order on the wire.
                            case 10: {
                                InternalPropertyWrapperPB m =
                                        input.readMessage(
                                                InternalPropertyWrapperPB.parser(),
                                                extensionRegistry);
                                if (propsBuilder_ == null) {
                                    ensurePropsIsMutable();
                                    props_.add(m);
                                } else {
                                    propsBuilder_.addMessage(m);
                                }
                                break;
                            } // case 10
                            // parseUnknownField stores the field and returns true; it returns
                            // false on an end-group tag, which ends this message when it was read
                            // as a group.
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
             * Starts as the shared empty list, which cannot be changed; ensurePropsIsMutable
             * replaces it with a private copy before the first write.
             */
            private List<InternalPropertyWrapperPB> props_ =
                    Collections.emptyList();

            /**
             * Copy-on-write guard: when bit 0x1 is clear the current list is copied into a new
             * ArrayList and the bit set, so later calls reuse that copy. Example: after a merge
             * adopts another message's 3 entries, the first addProps copies them and then appends
             * a fourth.
             */
            private void ensurePropsIsMutable() {
                if (!((bitField0_ & 0x00000001) != 0)) {
                    props_ = new ArrayList<InternalPropertyWrapperPB>(props_);
                    bitField0_ |= 0x00000001;
                }
            }

            /**
             * Created on demand by getPropsFieldBuilder; once set, props_ is null and every read
             * and write goes through this builder until clear or a merge into an empty builder
             * drops it.
             */
            private RepeatedFieldBuilderV3<
                    InternalPropertyWrapperPB, InternalPropertyWrapperPB.Builder, InternalPropertyWrapperPBOrBuilder> propsBuilder_;

            /**
             * In list mode an unmodifiable view of the current list is returned, so later edits to
             * the builder show through the view.
             */
            public List<InternalPropertyWrapperPB> getPropsList() {
                if (propsBuilder_ == null) {
                    return Collections.unmodifiableList(props_);
                } else {
                    return propsBuilder_.getMessageList();
                }
            }

            public int getPropsCount() {
                if (propsBuilder_ == null) {
                    return props_.size();
                } else {
                    return propsBuilder_.getCount();
                }
            }

            public InternalPropertyWrapperPB getProps(int index) {
                if (propsBuilder_ == null) {
                    return props_.get(index);
                } else {
                    return propsBuilder_.getMessage(index);
                }
            }

            /**
             * In list mode a null value is rejected here before the copy-on-write step; index must
             * already exist, since List.set does not grow the list.
             */
            public Builder setProps(
                    int index, InternalPropertyWrapperPB value) {
                if (propsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensurePropsIsMutable();
                    props_.set(index, value);
                    onChanged();
                } else {
                    propsBuilder_.setMessage(index, value);
                }
                return this;
            }

            /**
             * The given builder is built at the time of the call, so later changes to
             * builderForValue do not reach this entry.
             */
            public Builder setProps(
                    int index, InternalPropertyWrapperPB.Builder builderForValue) {
                if (propsBuilder_ == null) {
                    ensurePropsIsMutable();
                    props_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    propsBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * Appends one entry at the end, copying a shared list first if needed, and reports the
             * change to any parent.
             */
            public Builder addProps(InternalPropertyWrapperPB value) {
                if (propsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensurePropsIsMutable();
                    props_.add(value);
                    onChanged();
                } else {
                    propsBuilder_.addMessage(value);
                }
                return this;
            }

            /**
             * Inserts before the element now at index; an index equal to the current count
             * appends, and a larger one throws from List.add.
             */
            public Builder addProps(
                    int index, InternalPropertyWrapperPB value) {
                if (propsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensurePropsIsMutable();
                    props_.add(index, value);
                    onChanged();
                } else {
                    propsBuilder_.addMessage(index, value);
                }
                return this;
            }

            /**
             * Builds the value at once and appends it; later edits to builderForValue are not
             * seen.
             */
            public Builder addProps(
                    InternalPropertyWrapperPB.Builder builderForValue) {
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
             * Builds the value at once and inserts it at index, moving later entries up by one.
             */
            public Builder addProps(
                    int index, InternalPropertyWrapperPB.Builder builderForValue) {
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
             * Makes the list private first, then hands it to the library helper that adds every
             * value from the iterable in order.
             */
            public Builder addAllProps(
                    Iterable<? extends InternalPropertyWrapperPB> values) {
                if (propsBuilder_ == null) {
                    ensurePropsIsMutable();
                    com.google.protobuf.AbstractMessageLite.Builder.addAll(
                            values, props_);
                    onChanged();
                } else {
                    propsBuilder_.addAllMessages(values);
                }
                return this;
            }

            /**
             * In list mode the shared empty list is put back and bit 0x1 cleared, so no old
             * storage is kept.
             */
            public Builder clearProps() {
                if (propsBuilder_ == null) {
                    props_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000001);
                    onChanged();
                } else {
                    propsBuilder_.clear();
                }
                return this;
            }

            /**
             * Makes the list private first, then removes the entry at index; the remaining entries
             * move down by one.
             */
            public Builder removeProps(int index) {
                if (propsBuilder_ == null) {
                    ensurePropsIsMutable();
                    props_.remove(index);
                    onChanged();
                } else {
                    propsBuilder_.remove(index);
                }
                return this;
            }

            /**
             * Switches this builder to field-builder mode for good; the returned element builder
             * stays live, and its later edits show up in the next build.
             */
            public InternalPropertyWrapperPB.Builder getPropsBuilder(
                    int index) {
                return getPropsFieldBuilder().getBuilder(index);
            }

            /**
             * Returns the stored element in list mode, or a live view of the element's builder or
             * message in field-builder mode.
             */
            public InternalPropertyWrapperPBOrBuilder getPropsOrBuilder(
                    int index) {
                if (propsBuilder_ == null) {
                    return props_.get(index);
                } else {
                    return propsBuilder_.getMessageOrBuilder(index);
                }
            }

            /**
             * The field-builder list reflects nested builders that are still being edited; the
             * list-mode view is unmodifiable.
             */
            public List<? extends InternalPropertyWrapperPBOrBuilder>
                    getPropsOrBuilderList() {
                if (propsBuilder_ != null) {
                    return propsBuilder_.getMessageOrBuilderList();
                } else {
                    return Collections.unmodifiableList(props_);
                }
            }

            /**
             * Appends a default-valued entry and returns its builder, so an entry can be filled in
             * place without building it first.
             */
            public InternalPropertyWrapperPB.Builder addPropsBuilder() {
                return getPropsFieldBuilder().addBuilder(
                        InternalPropertyWrapperPB.getDefaultInstance());
            }

            /**
             * Inserts a default-valued entry at index and returns its builder for editing in
             * place.
             */
            public InternalPropertyWrapperPB.Builder addPropsBuilder(
                    int index) {
                return getPropsFieldBuilder().addBuilder(
                        index, InternalPropertyWrapperPB.getDefaultInstance());
            }

            /**
             * Returns builders for every entry, which forces each entry into builder form inside
             * the field builder.
             */
            public List<InternalPropertyWrapperPB.Builder>
                    getPropsBuilderList() {
                return getPropsFieldBuilder().getBuilderList();
            }

            /**
             * Switches to builder mode: the current list, a flag saying whether this builder owns
             * it, the parent hook and the clean state are handed to the field builder, and props_
             * is then set to null so the old list is no longer read here.
             */
            private RepeatedFieldBuilderV3<
                    InternalPropertyWrapperPB, InternalPropertyWrapperPB.Builder, InternalPropertyWrapperPBOrBuilder>
                    getPropsFieldBuilder() {
                if (propsBuilder_ == null) {
                    propsBuilder_ = new RepeatedFieldBuilderV3<
                            InternalPropertyWrapperPB, InternalPropertyWrapperPB.Builder, InternalPropertyWrapperPBOrBuilder>(props_, ((bitField0_ & 0x00000001) != 0), getParentForChildren(), isClean());
                    props_ = null;
                }
                return propsBuilder_;
            }

            /**
             * Narrows the return type only; the base class replaces the stored unknown fields.
             */
            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            /**
             * Narrows the return type only; the base class merges the given unknown fields into
             * the ones already stored.
             */
            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }

        /**
         * Shared empty message that newBuilder, mergeFrom and getDefaultInstance compare against
         * by identity.
         */
        private static final ConfigPropModelPB DEFAULT_INSTANCE = new ConfigPropModelPB();

        /**
         * Every call returns the same object, so callers may test for it with ==.
         */
        public static ConfigPropModelPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Parses into a fresh builder and returns the result without checking initialization. On
         * any failure the message built so far is attached to the thrown exception so that callers
         * can see what was read.
         */
        private static final Parser<ConfigPropModelPB>
                PARSER = new AbstractParser<ConfigPropModelPB>() {
            @Override
            public ConfigPropModelPB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // Adds the partial message to the existing protobuf exception before
                    // rethrowing it.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    // Turns a missing-field error into the protobuf exception type, carrying the
                    // partial message.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    // Wraps any other IOException so the method keeps its single checked exception
                    // type, with the partial message attached.
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                return builder.buildPartial();
            }
        };

        /**
         * Shared parser, also used by enclosing messages when they read a nested
         * ConfigPropModelPB.
         */
        public static Parser<ConfigPropModelPB> parser() {
            return PARSER;
        }

        @Override
        public Parser<ConfigPropModelPB> getParserForType() {
            return PARSER;
        }

        @Override
        public ConfigPropModelPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }
    }

    /**
     * Read-only view shared by InternalPropertyWrapperPB and its Builder; hasProp and
     * hasClassification report presence, while the scalar getters cannot tell a value set to its
     * default from an unset one.
     */
    public interface InternalPropertyWrapperPBOrBuilder extends com.google.protobuf.MessageOrBuilder {

        int getRank();

        boolean hasProp();

        PropertyProto.PropertyPB getProp();

        PropertyProto.PropertyPBOrBuilder getPropOrBuilder();

        boolean hasClassification();

        String getClassification();

        ByteString
        getClassificationBytes();

        boolean getImmutable();

        boolean getExcludeFromUdt();

        boolean getCustomizable();

        List<TagValueProto.TagValuePB>
                getAllowedListValuesList();

        TagValueProto.TagValuePB getAllowedListValues(int index);

        int getAllowedListValuesCount();

        List<? extends TagValueProto.TagValuePBOrBuilder>
                getAllowedListValuesOrBuilderList();

        TagValueProto.TagValuePBOrBuilder getAllowedListValuesOrBuilder(
                int index);

        List<PropertyDependencyPB>
                getDependentPropsList();

        PropertyDependencyPB getDependentProps(int index);

        int getDependentPropsCount();

        List<? extends PropertyDependencyPBOrBuilder>
                getDependentPropsOrBuilderList();

        PropertyDependencyPBOrBuilder getDependentPropsOrBuilder(
                int index);
    }

    /**
     * One property entry: rank, an optional nested property, an optional classification string,
     * three flags, allowed values and nested dependency entries. Built instances do not change,
     * and the builder copies presence bits across in buildPartial0.
     */
    public static final class InternalPropertyWrapperPB extends GeneratedMessageV3 implements InternalPropertyWrapperPBOrBuilder {
        private static final long serialVersionUID = 0L;

        private InternalPropertyWrapperPB(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        /**
         * Sets the string and both lists to their empty defaults; the scalars rely on their field
         * initializers.
         */
        private InternalPropertyWrapperPB() {
            classification_ = "";
            allowedListValues_ = Collections.emptyList();
            dependentProps_ = Collections.emptyList();
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new InternalPropertyWrapperPB();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            return ConfigPropModelProto.internal_static_common_protobuf_tags_InternalPropertyWrapperPB_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return ConfigPropModelProto.internal_static_common_protobuf_tags_InternalPropertyWrapperPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            InternalPropertyWrapperPB.class, InternalPropertyWrapperPB.Builder.class);
        }

        /**
         * Presence bits of the built message: 0x1 means prop was set and 0x2 means classification
         * was set. They differ from the builder's bit layout, and buildPartial0 maps one onto the
         * other.
         */
        private int bitField0_;
        public static final int RANK_FIELD_NUMBER = 1;
        /**
         * Plain int with no presence bit, so a rank of 0 cannot be told apart from an unset rank
         * and is left out of the output.
         */
        private int rank_ = 0;

        @Override
        public int getRank() {
            return rank_;
        }

        public static final int PROP_FIELD_NUMBER = 2;
        private PropertyProto.PropertyPB prop_;

        /**
         * Reports whether prop was set explicitly, even to an all-default value, which getProp
         * alone cannot show.
         */
        @Override
        public boolean hasProp() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * Never returns null; an unset prop reads as the default PropertyPB, so use hasProp to
         * tell the two apart.
         */
        @Override
        public PropertyProto.PropertyPB getProp() {
            return prop_ == null ? PropertyProto.PropertyPB.getDefaultInstance() : prop_;
        }

        @Override
        public PropertyProto.PropertyPBOrBuilder getPropOrBuilder() {
            return prop_ == null ? PropertyProto.PropertyPB.getDefaultInstance() : prop_;
        }

        public static final int CLASSIFICATION_FIELD_NUMBER = 3;
        /**
         * Holds either a String or a ByteString and converts between them lazily; it is volatile
         * so that a converted value written by one thread is seen whole by others.
         */
        @SuppressWarnings("serial")
        private volatile Object classification_ = "";

        @Override
        public boolean hasClassification() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * If the field holds bytes, they are decoded as UTF-8 and the String is stored back in
         * place of the bytes, so the decode is done only once.
         */
        @Override
        public String getClassification() {
            Object ref = classification_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                classification_ = s;
                return s;
            }
        }

        /**
         * Mirror of getClassification: a String is encoded to UTF-8 once, and the ByteString is
         * stored back for later calls and for writing.
         */
        @Override
        public ByteString
        getClassificationBytes() {
            Object ref = classification_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                classification_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int IMMUTABLE_FIELD_NUMBER = 4;
        /**
         * Like the other two flags, a plain boolean with no presence bit; only true is written
         * out.
         */
        private boolean immutable_ = false;

        @Override
        public boolean getImmutable() {
            return immutable_;
        }

        public static final int EXCLUDEFROMUDT_FIELD_NUMBER = 5;
        private boolean excludeFromUdt_ = false;

        @Override
        public boolean getExcludeFromUdt() {
            return excludeFromUdt_;
        }

        public static final int CUSTOMIZABLE_FIELD_NUMBER = 6;
        private boolean customizable_ = false;

        @Override
        public boolean getCustomizable() {
            return customizable_;
        }

        public static final int ALLOWEDLISTVALUES_FIELD_NUMBER = 7;
        /**
         * Allowed values for the property, in wire order; the same sharing rules as props_ in
         * ConfigPropModelPB apply, so it must never be changed in place.
         */
        @SuppressWarnings("serial")
        private List<TagValueProto.TagValuePB> allowedListValues_;

        @Override
        public List<TagValueProto.TagValuePB> getAllowedListValuesList() {
            return allowedListValues_;
        }

        @Override
        public List<? extends TagValueProto.TagValuePBOrBuilder>
                getAllowedListValuesOrBuilderList() {
            return allowedListValues_;
        }

        @Override
        public int getAllowedListValuesCount() {
            return allowedListValues_.size();
        }

        @Override
        public TagValueProto.TagValuePB getAllowedListValues(int index) {
            return allowedListValues_.get(index);
        }

        @Override
        public TagValueProto.TagValuePBOrBuilder getAllowedListValuesOrBuilder(
                int index) {
            return allowedListValues_.get(index);
        }

        public static final int DEPENDENTPROPS_FIELD_NUMBER = 8;
        /**
         * Dependency entries, each of which can hold further property wrappers; the list is shared
         * with the builder only after being made unmodifiable.
         */
        @SuppressWarnings("serial")
        private List<PropertyDependencyPB> dependentProps_;

        @Override
        public List<PropertyDependencyPB> getDependentPropsList() {
            return dependentProps_;
        }

        @Override
        public List<? extends PropertyDependencyPBOrBuilder>
                getDependentPropsOrBuilderList() {
            return dependentProps_;
        }

        @Override
        public int getDependentPropsCount() {
            return dependentProps_.size();
        }

        @Override
        public PropertyDependencyPB getDependentProps(int index) {
            return dependentProps_.get(index);
        }

        @Override
        public PropertyDependencyPBOrBuilder getDependentPropsOrBuilder(
                int index) {
            return dependentProps_.get(index);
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

        /**
         * Writes fields in field-number order. Rank and the flags are skipped at their defaults,
         * while prop and classification are written whenever their presence bit is set, so an
         * empty classification that was set explicitly still appears on the wire.
         */
        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (rank_ != 0) {
                output.writeInt32(1, rank_);
            }
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeMessage(2, getProp());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                // The helper writes either stored form, String or ByteString, so no lazy
                // conversion is forced here.
                GeneratedMessageV3.writeString(output, 3, classification_);
            }
            if (immutable_ != false) {
                output.writeBool(4, immutable_);
            }
            if (excludeFromUdt_ != false) {
                output.writeBool(5, excludeFromUdt_);
            }
            if (customizable_ != false) {
                output.writeBool(6, customizable_);
            }
            for (int i = 0; i < allowedListValues_.size(); i++) {
                output.writeMessage(7, allowedListValues_.get(i));
            }
            for (int i = 0; i < dependentProps_.size(); i++) {
                output.writeMessage(8, dependentProps_.get(i));
            }
            getUnknownFields().writeTo(output);
        }

        /**
         * Adds the same parts that writeTo writes, and caches the total. Example: rank 5 and
         * immutable true give 2 bytes each, one tag byte plus one value byte, so 4 in all; a
         * negative rank takes 10 value bytes, since int32 values are sign-extended on the wire.
         */
        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (rank_ != 0) {
                size += CodedOutputStream.computeInt32Size(1, rank_);
            }
            if (((bitField0_ & 0x00000001) != 0)) {
                size += CodedOutputStream.computeMessageSize(2, getProp());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                size += GeneratedMessageV3.computeStringSize(3, classification_);
            }
            if (immutable_ != false) {
                size += CodedOutputStream.computeBoolSize(4, immutable_);
            }
            if (excludeFromUdt_ != false) {
                size += CodedOutputStream.computeBoolSize(5, excludeFromUdt_);
            }
            if (customizable_ != false) {
                size += CodedOutputStream.computeBoolSize(6, customizable_);
            }
            for (int i = 0; i < allowedListValues_.size(); i++) {
                size += CodedOutputStream.computeMessageSize(7, allowedListValues_.get(i));
            }
            for (int i = 0; i < dependentProps_.size(); i++) {
                size += CodedOutputStream.computeMessageSize(8, dependentProps_.get(i));
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        /**
         * Compares presence before value for prop and classification, so a set empty
         * classification differs from an unset one; the scalars are compared by value alone.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof InternalPropertyWrapperPB)) {
                return super.equals(obj);
            }
            InternalPropertyWrapperPB other = (InternalPropertyWrapperPB) obj;

            if (getRank()
                    != other.getRank()) return false;
            if (hasProp() != other.hasProp()) return false;
            if (hasProp()) {
                if (!getProp()
                        .equals(other.getProp())) return false;
            }
            if (hasClassification() != other.hasClassification()) return false;
            if (hasClassification()) {
                if (!getClassification()
                        .equals(other.getClassification())) return false;
            }
            if (getImmutable()
                    != other.getImmutable()) return false;
            if (getExcludeFromUdt()
                    != other.getExcludeFromUdt()) return false;
            if (getCustomizable()
                    != other.getCustomizable()) return false;
            if (!getAllowedListValuesList()
                    .equals(other.getAllowedListValuesList())) return false;
            if (!getDependentPropsList()
                    .equals(other.getDependentPropsList())) return false;
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        /**
         * Rank and the three flags are always mixed in, each after its field number; prop and
         * classification only when present, and each list only when it is non-empty. The
         * multipliers keep equal values in different fields from cancelling each other.
         */
        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + RANK_FIELD_NUMBER;
            hash = (53 * hash) + getRank();
            if (hasProp()) {
                hash = (37 * hash) + PROP_FIELD_NUMBER;
                hash = (53 * hash) + getProp().hashCode();
            }
            if (hasClassification()) {
                hash = (37 * hash) + CLASSIFICATION_FIELD_NUMBER;
                hash = (53 * hash) + getClassification().hashCode();
            }
            hash = (37 * hash) + IMMUTABLE_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashBoolean(
                    getImmutable());
            hash = (37 * hash) + EXCLUDEFROMUDT_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashBoolean(
                    getExcludeFromUdt());
            hash = (37 * hash) + CUSTOMIZABLE_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashBoolean(
                    getCustomizable());
            if (getAllowedListValuesCount() > 0) {
                hash = (37 * hash) + ALLOWEDLISTVALUES_FIELD_NUMBER;
                hash = (53 * hash) + getAllowedListValuesList().hashCode();
            }
            if (getDependentPropsCount() > 0) {
                hash = (37 * hash) + DEPENDENTPROPS_FIELD_NUMBER;
                hash = (53 * hash) + getDependentPropsList().hashCode();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Every parseFrom and parseDelimitedFrom variant below uses PARSER, in the same pattern as
         * ConfigPropModelPB.
         */
        public static InternalPropertyWrapperPB parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static InternalPropertyWrapperPB parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static InternalPropertyWrapperPB parseFrom(ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static InternalPropertyWrapperPB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static InternalPropertyWrapperPB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static InternalPropertyWrapperPB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static InternalPropertyWrapperPB parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static InternalPropertyWrapperPB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static InternalPropertyWrapperPB parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static InternalPropertyWrapperPB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static InternalPropertyWrapperPB parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static InternalPropertyWrapperPB parseFrom(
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

        /**
         * An empty builder from the default instance; no merge work is done.
         */
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(InternalPropertyWrapperPB prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Mutable counterpart of InternalPropertyWrapperPB. Builder bits 0x01 to 0x20 mark rank,
         * prop, classification, immutable, excludeFromUdt and customizable as set; 0x40 and 0x80
         * mean the allowed-values and dependent-props lists are private and may be changed.
         */
        public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements InternalPropertyWrapperPBOrBuilder {
            private int bitField0_;

            public static final Descriptors.Descriptor
            getDescriptor() {
                return ConfigPropModelProto.internal_static_common_protobuf_tags_InternalPropertyWrapperPB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return ConfigPropModelProto.internal_static_common_protobuf_tags_InternalPropertyWrapperPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                InternalPropertyWrapperPB.class, Builder.class);
            }

            /**
             * The optional eager set-up of field builders runs here, so a builder made with the
             * library flag on starts in builder mode for every nested field.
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
             * The library flag is normally off; when it is on, builders for prop and both lists
             * are created at once instead of on first use.
             */
            private void maybeForceBuilderInitialization() {
                if (GeneratedMessageV3.alwaysUseFieldBuilders) {
                    getPropFieldBuilder();
                    getAllowedListValuesFieldBuilder();
                    getDependentPropsFieldBuilder();
                }
            }

            /**
             * Resets every field and drops the prop field builder; list field builders are only
             * emptied and stay in use. The presence and ownership bits all end up clear.
             */
            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                rank_ = 0;
                prop_ = null;
                if (propBuilder_ != null) {
                    propBuilder_.dispose();
                    propBuilder_ = null;
                }
                classification_ = "";
                immutable_ = false;
                excludeFromUdt_ = false;
                customizable_ = false;
                if (allowedListValuesBuilder_ == null) {
                    allowedListValues_ = Collections.emptyList();
                } else {
                    allowedListValues_ = null;
                    allowedListValuesBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000040);
                if (dependentPropsBuilder_ == null) {
                    dependentProps_ = Collections.emptyList();
                } else {
                    dependentProps_ = null;
                    dependentPropsBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000080);
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return ConfigPropModelProto.internal_static_common_protobuf_tags_InternalPropertyWrapperPB_descriptor;
            }

            @Override
            public InternalPropertyWrapperPB getDefaultInstanceForType() {
                return InternalPropertyWrapperPB.getDefaultInstance();
            }

            @Override
            public InternalPropertyWrapperPB build() {
                InternalPropertyWrapperPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Repeated fields are moved first, then buildPartial0 runs only when some builder bit
             * is set, since with no bits set the defaults already hold.
             */
            @Override
            public InternalPropertyWrapperPB buildPartial() {
                InternalPropertyWrapperPB result = new InternalPropertyWrapperPB(this);
                buildPartialRepeatedFields(result);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            /**
             * Each list is wrapped as unmodifiable and its ownership bit cleared before being
             * handed over; the bit clears ensure that the next edit on this builder copies the
             * list instead of changing the built message.
             */
            private void buildPartialRepeatedFields(InternalPropertyWrapperPB result) {
                if (allowedListValuesBuilder_ == null) {
                    if (((bitField0_ & 0x00000040) != 0)) {
                        allowedListValues_ = Collections.unmodifiableList(allowedListValues_);
                        bitField0_ = (bitField0_ & ~0x00000040);
                    }
                    result.allowedListValues_ = allowedListValues_;
                } else {
                    result.allowedListValues_ = allowedListValuesBuilder_.build();
                }
                if (dependentPropsBuilder_ == null) {
                    if (((bitField0_ & 0x00000080) != 0)) {
                        dependentProps_ = Collections.unmodifiableList(dependentProps_);
                        bitField0_ = (bitField0_ & ~0x00000080);
                    }
                    result.dependentProps_ = dependentProps_;
                } else {
                    result.dependentProps_ = dependentPropsBuilder_.build();
                }
            }

            /**
             * Copies only the fields whose builder bit is set and maps the presence bits. Example:
             * builder bits 0x07 (rank, prop and classification set) copy all three and give
             * message bits 0x03; rank sets no message bit because it has no presence.
             */
            private void buildPartial0(InternalPropertyWrapperPB result) {
                int from_bitField0_ = bitField0_;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.rank_ = rank_;
                }
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    // Takes the prop from the field builder when one exists, since prop_ is then
                    // null.
                    result.prop_ = propBuilder_ == null
                            ? prop_
                            : propBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000004) != 0)) {
                    result.classification_ = classification_;
                    to_bitField0_ |= 0x00000002;
                }
                if (((from_bitField0_ & 0x00000008) != 0)) {
                    result.immutable_ = immutable_;
                }
                if (((from_bitField0_ & 0x00000010) != 0)) {
                    result.excludeFromUdt_ = excludeFromUdt_;
                }
                if (((from_bitField0_ & 0x00000020) != 0)) {
                    result.customizable_ = customizable_;
                }
                // ORs the mapped bits into the result, which starts with none set.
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
                if (other instanceof InternalPropertyWrapperPB) {
                    return mergeFrom((InternalPropertyWrapperPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Merges field by field: scalars and flags only overwrite when other's value is not
             * the default, so merging a rank of 0 onto a rank of 3 keeps 3. Prop is merged
             * recursively, classification is replaced whenever other has one, and both lists are
             * appended.
             */
            public Builder mergeFrom(InternalPropertyWrapperPB other) {
                if (other == InternalPropertyWrapperPB.getDefaultInstance()) return this;
                if (other.getRank() != 0) {
                    setRank(other.getRank());
                }
                // Merges into the existing prop rather than replacing it, so fields unset in
                // other's prop keep their current values.
                if (other.hasProp()) {
                    mergeProp(other.getProp());
                }
                // Copies the stored String or ByteString object as it is, without decoding, and
                // marks classification as present.
                if (other.hasClassification()) {
                    classification_ = other.classification_;
                    bitField0_ |= 0x00000004;
                    onChanged();
                }
                if (other.getImmutable() != false) {
                    setImmutable(other.getImmutable());
                }
                if (other.getExcludeFromUdt() != false) {
                    setExcludeFromUdt(other.getExcludeFromUdt());
                }
                if (other.getCustomizable() != false) {
                    setCustomizable(other.getCustomizable());
                }
                // Same adopt-or-append logic as props in ConfigPropModelPB: an empty list takes
                // other's list without a copy, and a non-empty one gets a private copy and then
                // the appended items.
                if (allowedListValuesBuilder_ == null) {
                    if (!other.allowedListValues_.isEmpty()) {
                        if (allowedListValues_.isEmpty()) {
                            allowedListValues_ = other.allowedListValues_;
                            bitField0_ = (bitField0_ & ~0x00000040);
                        } else {
                            ensureAllowedListValuesIsMutable();
                            allowedListValues_.addAll(other.allowedListValues_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.allowedListValues_.isEmpty()) {
                        if (allowedListValuesBuilder_.isEmpty()) {
                            allowedListValuesBuilder_.dispose();
                            allowedListValuesBuilder_ = null;
                            allowedListValues_ = other.allowedListValues_;
                            bitField0_ = (bitField0_ & ~0x00000040);
                            allowedListValuesBuilder_ =
                                    GeneratedMessageV3.alwaysUseFieldBuilders ?
                                            getAllowedListValuesFieldBuilder() : null;
                        } else {
                            allowedListValuesBuilder_.addAllMessages(other.allowedListValues_);
                        }
                    }
                }
                // Same merge rule for the dependent entries, using ownership bit 0x80.
                if (dependentPropsBuilder_ == null) {
                    if (!other.dependentProps_.isEmpty()) {
                        if (dependentProps_.isEmpty()) {
                            dependentProps_ = other.dependentProps_;
                            bitField0_ = (bitField0_ & ~0x00000080);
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
                            bitField0_ = (bitField0_ & ~0x00000080);
                            dependentPropsBuilder_ =
                                    GeneratedMessageV3.alwaysUseFieldBuilders ?
                                            getDependentPropsFieldBuilder() : null;
                        } else {
                            dependentPropsBuilder_.addAllMessages(other.dependentProps_);
                        }
                    }
                }
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Tags are field number times 8 plus wire type: 8 is rank as a varint, 18, 26, 58 and
             * 66 are length-delimited fields 2, 3, 7 and 8, and 32, 40 and 48 are the three flags.
             * A repeated scalar keeps its last value, and list fields append.
             */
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
                            case 8: {
                                // A later rank on the wire replaces an earlier one; the bit
                                // records that rank was read, even as 0.
                                rank_ = input.readInt32();
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 8
                            // Reads into the prop builder rather than replacing prop, so if field
                            // 2 appears twice, the second copy is merged into the first, as the
                            // wire format requires.
                            case 18: {
                                input.readMessage(
                                        getPropFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 18
                            case 26: {
                                // Bytes that are not valid UTF-8 throw
                                // InvalidProtocolBufferException here, so a stored classification
                                // is always valid text.
                                classification_ = input.readStringRequireUtf8();
                                bitField0_ |= 0x00000004;
                                break;
                            } // case 26
                            case 32: {
                                // Each flag is read as a varint; any non-zero value reads as true.
                                immutable_ = input.readBool();
                                bitField0_ |= 0x00000008;
                                break;
                            } // case 32
                            case 40: {
                                excludeFromUdt_ = input.readBool();
                                bitField0_ |= 0x00000010;
                                break;
                            } // case 40
                            case 48: {
                                customizable_ = input.readBool();
                                bitField0_ |= 0x00000020;
                                break;
                            } // case 48
                            // Each allowed value is parsed as a whole message and appended, in
                            // list or builder mode according to which one is active.
                            case 58: {
                                TagValueProto.TagValuePB m =
                                        input.readMessage(
                                                TagValueProto.TagValuePB.parser(),
                                                extensionRegistry);
                                if (allowedListValuesBuilder_ == null) {
                                    ensureAllowedListValuesIsMutable();
                                    allowedListValues_.add(m);
                                } else {
                                    allowedListValuesBuilder_.addMessage(m);
                                }
                                break;
                            } // case 58
                            // Each dependency entry is parsed as a whole and appended; since it
                            // can hold more wrappers, deeply nested input recurses through these
                            // parsers.
                            case 66: {
                                PropertyDependencyPB m =
                                        input.readMessage(
                                                PropertyDependencyPB.parser(),
                                                extensionRegistry);
                                if (dependentPropsBuilder_ == null) {
                                    ensureDependentPropsIsMutable();
                                    dependentProps_.add(m);
                                } else {
                                    dependentPropsBuilder_.addMessage(m);
                                }
                                break;
                            } // case 66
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
             * Builder copy of rank; bit 0x01 says whether it is copied to the built message.
             */
            private int rank_;

            @Override
            public int getRank() {
                return rank_;
            }

            /**
             * Sets the bit even for 0, so an explicit setRank(0) is still copied over by
             * buildPartial0, though with no visible difference.
             */
            public Builder setRank(int value) {

                rank_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * Clears the bit and sets rank back to 0 in one step.
             */
            public Builder clearRank() {
                bitField0_ = (bitField0_ & ~0x00000001);
                rank_ = 0;
                onChanged();
                return this;
            }

            /**
             * prop_ and propBuilder_ are never both in use: once getPropFieldBuilder runs, prop_
             * stays null until clearProp or clear drops the builder.
             */
            private PropertyProto.PropertyPB prop_;
            /**
             * Single-field builder for prop, created on demand when a nested builder is asked for
             * or when an existing prop is merged into.
             */
            private SingleFieldBuilderV3<
                    PropertyProto.PropertyPB, PropertyProto.PropertyPB.Builder, PropertyProto.PropertyPBOrBuilder> propBuilder_;

            @Override
            public boolean hasProp() {
                return ((bitField0_ & 0x00000002) != 0);
            }

            /**
             * Returns the default PropertyPB when nothing is set, so callers never get null.
             */
            @Override
            public PropertyProto.PropertyPB getProp() {
                if (propBuilder_ == null) {
                    return prop_ == null ? PropertyProto.PropertyPB.getDefaultInstance() : prop_;
                } else {
                    return propBuilder_.getMessage();
                }
            }

            /**
             * In plain mode null is rejected; the bit is set in both modes, so an all-default
             * value still counts as present.
             */
            public Builder setProp(PropertyProto.PropertyPB value) {
                if (propBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    prop_ = value;
                } else {
                    propBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * The given builder is built now; later edits to it are not seen here.
             */
            public Builder setProp(
                    PropertyProto.PropertyPB.Builder builderForValue) {
                if (propBuilder_ == null) {
                    prop_ = builderForValue.build();
                } else {
                    propBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * If a non-default prop is already present, value is merged into it field by field
             * through a nested builder; otherwise value replaces it. Example: current prop has two
             * fields set and value sets a third, so all three end up set.
             */
            public Builder mergeProp(PropertyProto.PropertyPB value) {
                if (propBuilder_ == null) {
                    if (((bitField0_ & 0x00000002) != 0) &&
                            prop_ != null &&
                            prop_ != PropertyProto.PropertyPB.getDefaultInstance()) {
                        getPropBuilder().mergeFrom(value);
                    } else {
                        prop_ = value;
                    }
                } else {
                    propBuilder_.mergeFrom(value);
                }
                if (prop_ != null) {
                    bitField0_ |= 0x00000002;
                    onChanged();
                }
                return this;
            }

            /**
             * Drops both the stored prop and any field builder, so the next getProp returns the
             * default instance.
             */
            public Builder clearProp() {
                bitField0_ = (bitField0_ & ~0x00000002);
                prop_ = null;
                if (propBuilder_ != null) {
                    propBuilder_.dispose();
                    propBuilder_ = null;
                }
                onChanged();
                return this;
            }

            /**
             * Marks prop as present at once, even if the returned builder is never edited, so the
             * built message will report hasProp true.
             */
            public PropertyProto.PropertyPB.Builder getPropBuilder() {
                bitField0_ |= 0x00000002;
                onChanged();
                return getPropFieldBuilder().getBuilder();
            }

            /**
             * Gives a live view when a field builder exists, otherwise the stored prop or the
             * default instance.
             */
            public PropertyProto.PropertyPBOrBuilder getPropOrBuilder() {
                if (propBuilder_ != null) {
                    return propBuilder_.getMessageOrBuilder();
                } else {
                    return prop_ == null ?
                            PropertyProto.PropertyPB.getDefaultInstance() : prop_;
                }
            }

            /**
             * Seeds the field builder with the current prop, or with the default instance when
             * none is set, and nulls prop_ so that only the builder holds it from then on.
             */
            private SingleFieldBuilderV3<
                    PropertyProto.PropertyPB, PropertyProto.PropertyPB.Builder, PropertyProto.PropertyPBOrBuilder>
                    getPropFieldBuilder() {
                if (propBuilder_ == null) {
                    propBuilder_ = new SingleFieldBuilderV3<
                            PropertyProto.PropertyPB, PropertyProto.PropertyPB.Builder, PropertyProto.PropertyPBOrBuilder>(getProp(), getParentForChildren(), isClean());
                    prop_ = null;
                }
                return propBuilder_;
            }

            /**
             * String or ByteString, like the message field, but not volatile, since a builder is
             * used from one thread at a time.
             */
            private Object classification_ = "";

            @Override
            public boolean hasClassification() {
                return ((bitField0_ & 0x00000004) != 0);
            }

            /**
             * Decodes stored bytes once and keeps the String; bytes reach here only from
             * setClassificationBytes or parsing, and both require valid UTF-8.
             */
            @Override
            public String getClassification() {
                Object ref = classification_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    classification_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * Encodes a stored String once and keeps the bytes for later calls.
             */
            @Override
            public ByteString
            getClassificationBytes() {
                Object ref = classification_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    classification_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * null is rejected, but an empty string is accepted and counts as present, so it will
             * be written out.
             */
            public Builder setClassification(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                classification_ = value;
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }

            /**
             * Restores the default instance's value and clears the presence bit so the field is
             * neither written nor compared.
             */
            public Builder clearClassification() {
                classification_ = getDefaultInstance().getClassification();
                bitField0_ = (bitField0_ & ~0x00000004);
                onChanged();
                return this;
            }

            /**
             * Checks the bytes for valid UTF-8 and throws if they are not, so getClassification
             * can always decode them later.
             */
            public Builder setClassificationBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                checkByteStringIsUtf8(value);
                classification_ = value;
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }

            /**
             * Builder copy of the flag; bit 0x08 controls whether buildPartial0 copies it.
             */
            private boolean immutable_;

            @Override
            public boolean getImmutable() {
                return immutable_;
            }

            /**
             * Sets the bit even for false; only a true value is written to the wire.
             */
            public Builder setImmutable(boolean value) {

                immutable_ = value;
                bitField0_ |= 0x00000008;
                onChanged();
                return this;
            }

            /**
             * Clears the bit and sets the flag back to false.
             */
            public Builder clearImmutable() {
                bitField0_ = (bitField0_ & ~0x00000008);
                immutable_ = false;
                onChanged();
                return this;
            }

            private boolean excludeFromUdt_;

            @Override
            public boolean getExcludeFromUdt() {
                return excludeFromUdt_;
            }

            /**
             * Sets the value and bit 0x10; mergeFrom only calls this when other's flag is true.
             */
            public Builder setExcludeFromUdt(boolean value) {

                excludeFromUdt_ = value;
                bitField0_ |= 0x00000010;
                onChanged();
                return this;
            }

            /**
             * Clears the bit and sets the flag back to false.
             */
            public Builder clearExcludeFromUdt() {
                bitField0_ = (bitField0_ & ~0x00000010);
                excludeFromUdt_ = false;
                onChanged();
                return this;
            }

            private boolean customizable_;

            @Override
            public boolean getCustomizable() {
                return customizable_;
            }

            /**
             * Sets the value and bit 0x20, which buildPartial0 reads.
             */
            public Builder setCustomizable(boolean value) {

                customizable_ = value;
                bitField0_ |= 0x00000020;
                onChanged();
                return this;
            }

            /**
             * Clears the bit and sets the flag back to false.
             */
            public Builder clearCustomizable() {
                bitField0_ = (bitField0_ & ~0x00000020);
                customizable_ = false;
                onChanged();
                return this;
            }

            /**
             * Starts as the shared empty list; bit 0x40 tells whether it has been replaced by a
             * private copy that may be changed.
             */
            private List<TagValueProto.TagValuePB> allowedListValues_ =
                    Collections.emptyList();

            /**
             * Copy-on-write step for allowed values: the first write after build or adopt copies
             * the list, and later writes reuse that copy.
             */
            private void ensureAllowedListValuesIsMutable() {
                if (!((bitField0_ & 0x00000040) != 0)) {
                    allowedListValues_ = new ArrayList<TagValueProto.TagValuePB>(allowedListValues_);
                    bitField0_ |= 0x00000040;
                }
            }

            /**
             * Field builder for allowed values; once created, allowedListValues_ is null and every
             * access goes through it.
             */
            private RepeatedFieldBuilderV3<
                    TagValueProto.TagValuePB, TagValueProto.TagValuePB.Builder, TagValueProto.TagValuePBOrBuilder> allowedListValuesBuilder_;

            @Override
            public List<TagValueProto.TagValuePB> getAllowedListValuesList() {
                if (allowedListValuesBuilder_ == null) {
                    return Collections.unmodifiableList(allowedListValues_);
                } else {
                    return allowedListValuesBuilder_.getMessageList();
                }
            }

            @Override
            public int getAllowedListValuesCount() {
                if (allowedListValuesBuilder_ == null) {
                    return allowedListValues_.size();
                } else {
                    return allowedListValuesBuilder_.getCount();
                }
            }

            @Override
            public TagValueProto.TagValuePB getAllowedListValues(int index) {
                if (allowedListValuesBuilder_ == null) {
                    return allowedListValues_.get(index);
                } else {
                    return allowedListValuesBuilder_.getMessage(index);
                }
            }

            /**
             * index must be an existing position; in plain mode null is rejected before any copy
             * is made.
             */
            public Builder setAllowedListValues(
                    int index, TagValueProto.TagValuePB value) {
                if (allowedListValuesBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureAllowedListValuesIsMutable();
                    allowedListValues_.set(index, value);
                    onChanged();
                } else {
                    allowedListValuesBuilder_.setMessage(index, value);
                }
                return this;
            }

            public Builder setAllowedListValues(
                    int index, TagValueProto.TagValuePB.Builder builderForValue) {
                if (allowedListValuesBuilder_ == null) {
                    ensureAllowedListValuesIsMutable();
                    allowedListValues_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    allowedListValuesBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * Appends one allowed value, rejecting null in plain mode.
             */
            public Builder addAllowedListValues(TagValueProto.TagValuePB value) {
                if (allowedListValuesBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureAllowedListValuesIsMutable();
                    allowedListValues_.add(value);
                    onChanged();
                } else {
                    allowedListValuesBuilder_.addMessage(value);
                }
                return this;
            }

            public Builder addAllowedListValues(
                    int index, TagValueProto.TagValuePB value) {
                if (allowedListValuesBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureAllowedListValuesIsMutable();
                    allowedListValues_.add(index, value);
                    onChanged();
                } else {
                    allowedListValuesBuilder_.addMessage(index, value);
                }
                return this;
            }

            public Builder addAllowedListValues(
                    TagValueProto.TagValuePB.Builder builderForValue) {
                if (allowedListValuesBuilder_ == null) {
                    ensureAllowedListValuesIsMutable();
                    allowedListValues_.add(builderForValue.build());
                    onChanged();
                } else {
                    allowedListValuesBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            public Builder addAllowedListValues(
                    int index, TagValueProto.TagValuePB.Builder builderForValue) {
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
             * The list is made private first, so the bulk add never changes a list shared with a
             * built message.
             */
            public Builder addAllAllowedListValues(
                    Iterable<? extends TagValueProto.TagValuePB> values) {
                if (allowedListValuesBuilder_ == null) {
                    ensureAllowedListValuesIsMutable();
                    com.google.protobuf.AbstractMessageLite.Builder.addAll(
                            values, allowedListValues_);
                    onChanged();
                } else {
                    allowedListValuesBuilder_.addAllMessages(values);
                }
                return this;
            }

            /**
             * Puts back the shared empty list in plain mode, or empties the field builder, which
             * stays in use.
             */
            public Builder clearAllowedListValues() {
                if (allowedListValuesBuilder_ == null) {
                    allowedListValues_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000040);
                    onChanged();
                } else {
                    allowedListValuesBuilder_.clear();
                }
                return this;
            }

            /**
             * Removes by position; later entries move down by one.
             */
            public Builder removeAllowedListValues(int index) {
                if (allowedListValuesBuilder_ == null) {
                    ensureAllowedListValuesIsMutable();
                    allowedListValues_.remove(index);
                    onChanged();
                } else {
                    allowedListValuesBuilder_.remove(index);
                }
                return this;
            }

            /**
             * Switches allowed values to builder mode for good and returns a live builder for one
             * element.
             */
            public TagValueProto.TagValuePB.Builder getAllowedListValuesBuilder(
                    int index) {
                return getAllowedListValuesFieldBuilder().getBuilder(index);
            }

            @Override
            public TagValueProto.TagValuePBOrBuilder getAllowedListValuesOrBuilder(
                    int index) {
                if (allowedListValuesBuilder_ == null) {
                    return allowedListValues_.get(index);
                } else {
                    return allowedListValuesBuilder_.getMessageOrBuilder(index);
                }
            }

            @Override
            public List<? extends TagValueProto.TagValuePBOrBuilder>
                    getAllowedListValuesOrBuilderList() {
                if (allowedListValuesBuilder_ != null) {
                    return allowedListValuesBuilder_.getMessageOrBuilderList();
                } else {
                    return Collections.unmodifiableList(allowedListValues_);
                }
            }

            /**
             * Appends a default-valued element and returns its builder, whose later edits show up
             * at the next build.
             */
            public TagValueProto.TagValuePB.Builder addAllowedListValuesBuilder() {
                return getAllowedListValuesFieldBuilder().addBuilder(
                        TagValueProto.TagValuePB.getDefaultInstance());
            }

            public TagValueProto.TagValuePB.Builder addAllowedListValuesBuilder(
                    int index) {
                return getAllowedListValuesFieldBuilder().addBuilder(
                        index, TagValueProto.TagValuePB.getDefaultInstance());
            }

            public List<TagValueProto.TagValuePB.Builder>
                    getAllowedListValuesBuilderList() {
                return getAllowedListValuesFieldBuilder().getBuilderList();
            }

            /**
             * Hands the current list and its ownership bit to a new field builder and nulls the
             * plain list, in the same way as the other list fields.
             */
            private RepeatedFieldBuilderV3<
                    TagValueProto.TagValuePB, TagValueProto.TagValuePB.Builder, TagValueProto.TagValuePBOrBuilder>
                    getAllowedListValuesFieldBuilder() {
                if (allowedListValuesBuilder_ == null) {
                    allowedListValuesBuilder_ = new RepeatedFieldBuilderV3<
                            TagValueProto.TagValuePB, TagValueProto.TagValuePB.Builder, TagValueProto.TagValuePBOrBuilder>(allowedListValues_, ((bitField0_ & 0x00000040) != 0), getParentForChildren(), isClean());
                    allowedListValues_ = null;
                }
                return allowedListValuesBuilder_;
            }

            /**
             * Starts as the shared empty list; bit 0x80 tracks whether this builder owns a private
             * copy.
             */
            private List<PropertyDependencyPB> dependentProps_ =
                    Collections.emptyList();

            /**
             * Copies the list on the first write after it was handed to a message or adopted from
             * one.
             */
            private void ensureDependentPropsIsMutable() {
                if (!((bitField0_ & 0x00000080) != 0)) {
                    dependentProps_ = new ArrayList<PropertyDependencyPB>(dependentProps_);
                    bitField0_ |= 0x00000080;
                }
            }

            /**
             * Field builder for dependent entries; the plain list is null while it exists.
             */
            private RepeatedFieldBuilderV3<
                    PropertyDependencyPB, PropertyDependencyPB.Builder, PropertyDependencyPBOrBuilder> dependentPropsBuilder_;

            @Override
            public List<PropertyDependencyPB> getDependentPropsList() {
                if (dependentPropsBuilder_ == null) {
                    return Collections.unmodifiableList(dependentProps_);
                } else {
                    return dependentPropsBuilder_.getMessageList();
                }
            }

            @Override
            public int getDependentPropsCount() {
                if (dependentPropsBuilder_ == null) {
                    return dependentProps_.size();
                } else {
                    return dependentPropsBuilder_.getCount();
                }
            }

            @Override
            public PropertyDependencyPB getDependentProps(int index) {
                if (dependentPropsBuilder_ == null) {
                    return dependentProps_.get(index);
                } else {
                    return dependentPropsBuilder_.getMessage(index);
                }
            }

            /**
             * Replaces the entry at an existing index; in plain mode null is rejected first.
             */
            public Builder setDependentProps(
                    int index, PropertyDependencyPB value) {
                if (dependentPropsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureDependentPropsIsMutable();
                    dependentProps_.set(index, value);
                    onChanged();
                } else {
                    dependentPropsBuilder_.setMessage(index, value);
                }
                return this;
            }

            public Builder setDependentProps(
                    int index, PropertyDependencyPB.Builder builderForValue) {
                if (dependentPropsBuilder_ == null) {
                    ensureDependentPropsIsMutable();
                    dependentProps_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    dependentPropsBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * Appends one dependency entry, copying a shared list first.
             */
            public Builder addDependentProps(PropertyDependencyPB value) {
                if (dependentPropsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureDependentPropsIsMutable();
                    dependentProps_.add(value);
                    onChanged();
                } else {
                    dependentPropsBuilder_.addMessage(value);
                }
                return this;
            }

            public Builder addDependentProps(
                    int index, PropertyDependencyPB value) {
                if (dependentPropsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureDependentPropsIsMutable();
                    dependentProps_.add(index, value);
                    onChanged();
                } else {
                    dependentPropsBuilder_.addMessage(index, value);
                }
                return this;
            }

            public Builder addDependentProps(
                    PropertyDependencyPB.Builder builderForValue) {
                if (dependentPropsBuilder_ == null) {
                    ensureDependentPropsIsMutable();
                    dependentProps_.add(builderForValue.build());
                    onChanged();
                } else {
                    dependentPropsBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            public Builder addDependentProps(
                    int index, PropertyDependencyPB.Builder builderForValue) {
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
             * Makes the list private first, then adds every value from the iterable in order.
             */
            public Builder addAllDependentProps(
                    Iterable<? extends PropertyDependencyPB> values) {
                if (dependentPropsBuilder_ == null) {
                    ensureDependentPropsIsMutable();
                    com.google.protobuf.AbstractMessageLite.Builder.addAll(
                            values, dependentProps_);
                    onChanged();
                } else {
                    dependentPropsBuilder_.addAllMessages(values);
                }
                return this;
            }

            /**
             * Resets to the shared empty list and clears bit 0x80, or empties the field builder if
             * one exists.
             */
            public Builder clearDependentProps() {
                if (dependentPropsBuilder_ == null) {
                    dependentProps_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000080);
                    onChanged();
                } else {
                    dependentPropsBuilder_.clear();
                }
                return this;
            }

            public Builder removeDependentProps(int index) {
                if (dependentPropsBuilder_ == null) {
                    ensureDependentPropsIsMutable();
                    dependentProps_.remove(index);
                    onChanged();
                } else {
                    dependentPropsBuilder_.remove(index);
                }
                return this;
            }

            /**
             * Forces builder mode for dependent entries and returns a live builder for the entry
             * at index.
             */
            public PropertyDependencyPB.Builder getDependentPropsBuilder(
                    int index) {
                return getDependentPropsFieldBuilder().getBuilder(index);
            }

            @Override
            public PropertyDependencyPBOrBuilder getDependentPropsOrBuilder(
                    int index) {
                if (dependentPropsBuilder_ == null) {
                    return dependentProps_.get(index);
                } else {
                    return dependentPropsBuilder_.getMessageOrBuilder(index);
                }
            }

            @Override
            public List<? extends PropertyDependencyPBOrBuilder>
                    getDependentPropsOrBuilderList() {
                if (dependentPropsBuilder_ != null) {
                    return dependentPropsBuilder_.getMessageOrBuilderList();
                } else {
                    return Collections.unmodifiableList(dependentProps_);
                }
            }

            /**
             * Appends a default-valued dependency entry and returns its builder for editing in
             * place.
             */
            public PropertyDependencyPB.Builder addDependentPropsBuilder() {
                return getDependentPropsFieldBuilder().addBuilder(
                        PropertyDependencyPB.getDefaultInstance());
            }

            public PropertyDependencyPB.Builder addDependentPropsBuilder(
                    int index) {
                return getDependentPropsFieldBuilder().addBuilder(
                        index, PropertyDependencyPB.getDefaultInstance());
            }

            public List<PropertyDependencyPB.Builder>
                    getDependentPropsBuilderList() {
                return getDependentPropsFieldBuilder().getBuilderList();
            }

            /**
             * Moves the plain list into a new field builder along with its ownership flag, then
             * nulls the plain list.
             */
            private RepeatedFieldBuilderV3<
                    PropertyDependencyPB, PropertyDependencyPB.Builder, PropertyDependencyPBOrBuilder>
                    getDependentPropsFieldBuilder() {
                if (dependentPropsBuilder_ == null) {
                    dependentPropsBuilder_ = new RepeatedFieldBuilderV3<
                            PropertyDependencyPB, PropertyDependencyPB.Builder, PropertyDependencyPBOrBuilder>(dependentProps_, ((bitField0_ & 0x00000080) != 0), getParentForChildren(), isClean());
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
        }

        /**
         * Shared empty wrapper; its classification is "" and both lists are empty.
         */
        private static final InternalPropertyWrapperPB DEFAULT_INSTANCE = new InternalPropertyWrapperPB();

        public static InternalPropertyWrapperPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Parses into a fresh builder; on failure the partial message goes into the exception, and
         * the result is returned without an initialization check.
         */
        private static final Parser<InternalPropertyWrapperPB>
                PARSER = new AbstractParser<InternalPropertyWrapperPB>() {
            @Override
            public InternalPropertyWrapperPB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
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

        public static Parser<InternalPropertyWrapperPB> parser() {
            return PARSER;
        }

        @Override
        public Parser<InternalPropertyWrapperPB> getParserForType() {
            return PARSER;
        }

        @Override
        public InternalPropertyWrapperPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }
    }

    /**
     * Read-only view of a dependency entry: a key that may be unset and a list of property
     * wrappers.
     */
    public interface PropertyDependencyPBOrBuilder extends com.google.protobuf.MessageOrBuilder {

        boolean hasKey();

        TagValueProto.TagValuePB getKey();

        TagValueProto.TagValuePBOrBuilder getKeyOrBuilder();

        List<InternalPropertyWrapperPB>
                getValueSetList();

        InternalPropertyWrapperPB getValueSet(int index);

        int getValueSetCount();

        List<? extends InternalPropertyWrapperPBOrBuilder>
                getValueSetOrBuilderList();

        InternalPropertyWrapperPBOrBuilder getValueSetOrBuilder(
                int index);
    }

    /**
     * Pairs one TagValuePB key with a list of InternalPropertyWrapperPB entries. Because those
     * entries can hold further dependency entries, parsing and writing recurse through both
     * message types.
     */
    public static final class PropertyDependencyPB extends GeneratedMessageV3 implements PropertyDependencyPBOrBuilder {
        private static final long serialVersionUID = 0L;

        private PropertyDependencyPB(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        /**
         * Only the list needs setting; the key stays null, and getKey turns that into the default
         * instance.
         */
        private PropertyDependencyPB() {
            valueSet_ = Collections.emptyList();
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new PropertyDependencyPB();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            return ConfigPropModelProto.internal_static_common_protobuf_tags_PropertyDependencyPB_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return ConfigPropModelProto.internal_static_common_protobuf_tags_PropertyDependencyPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            PropertyDependencyPB.class, PropertyDependencyPB.Builder.class);
        }

        /**
         * Only bit 0x1 is used here, for key presence; the list needs no bit.
         */
        private int bitField0_;
        public static final int KEY_FIELD_NUMBER = 1;
        /**
         * null when no key was set; readers go through getKey, which never returns null.
         */
        private TagValueProto.TagValuePB key_;

        @Override
        public boolean hasKey() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * Returns the default TagValuePB when the key is unset; hasKey tells an unset key from one
         * set to the default.
         */
        @Override
        public TagValueProto.TagValuePB getKey() {
            return key_ == null ? TagValueProto.TagValuePB.getDefaultInstance() : key_;
        }

        @Override
        public TagValueProto.TagValuePBOrBuilder getKeyOrBuilder() {
            return key_ == null ? TagValueProto.TagValuePB.getDefaultInstance() : key_;
        }

        public static final int VALUESET_FIELD_NUMBER = 2;
        /**
         * Wrappers that go with the key; the list may be shared with builders and must never be
         * changed in place.
         */
        @SuppressWarnings("serial")
        private List<InternalPropertyWrapperPB> valueSet_;

        @Override
        public List<InternalPropertyWrapperPB> getValueSetList() {
            return valueSet_;
        }

        @Override
        public List<? extends InternalPropertyWrapperPBOrBuilder>
                getValueSetOrBuilderList() {
            return valueSet_;
        }

        @Override
        public int getValueSetCount() {
            return valueSet_.size();
        }

        @Override
        public InternalPropertyWrapperPB getValueSet(int index) {
            return valueSet_.get(index);
        }

        @Override
        public InternalPropertyWrapperPBOrBuilder getValueSetOrBuilder(
                int index) {
            return valueSet_.get(index);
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

        /**
         * Key first as field 1, if present, then each wrapper as field 2 in list order, then the
         * unknown fields.
         */
        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeMessage(1, getKey());
            }
            for (int i = 0; i < valueSet_.size(); i++) {
                output.writeMessage(2, valueSet_.get(i));
            }
            getUnknownFields().writeTo(output);
        }

        /**
         * Cached like the other messages. Example: a key of 4 bytes and one wrapper of 6 bytes
         * give 1+1+4 plus 1+1+6, which is 14.
         */
        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (((bitField0_ & 0x00000001) != 0)) {
                size += CodedOutputStream.computeMessageSize(1, getKey());
            }
            for (int i = 0; i < valueSet_.size(); i++) {
                size += CodedOutputStream.computeMessageSize(2, valueSet_.get(i));
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        /**
         * The key is compared only when both sides have one; the lists are compared element by
         * element.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof PropertyDependencyPB)) {
                return super.equals(obj);
            }
            PropertyDependencyPB other = (PropertyDependencyPB) obj;

            if (hasKey() != other.hasKey()) return false;
            if (hasKey()) {
                if (!getKey()
                        .equals(other.getKey())) return false;
            }
            if (!getValueSetList()
                    .equals(other.getValueSetList())) return false;
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        /**
         * The key is mixed in only when present and the list only when non-empty, so an unset key
         * and an empty list both leave the hash at its descriptor-based start.
         */
        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasKey()) {
                hash = (37 * hash) + KEY_FIELD_NUMBER;
                hash = (53 * hash) + getKey().hashCode();
            }
            if (getValueSetCount() > 0) {
                hash = (37 * hash) + VALUESET_FIELD_NUMBER;
                hash = (53 * hash) + getValueSetList().hashCode();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Parsing overloads for this type all go through PARSER, as in the other messages.
         */
        public static PropertyDependencyPB parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PropertyDependencyPB parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PropertyDependencyPB parseFrom(ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PropertyDependencyPB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PropertyDependencyPB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PropertyDependencyPB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PropertyDependencyPB parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static PropertyDependencyPB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static PropertyDependencyPB parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static PropertyDependencyPB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static PropertyDependencyPB parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static PropertyDependencyPB parseFrom(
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

        /**
         * Fresh empty builder from the default instance.
         */
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(PropertyDependencyPB prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Mutable counterpart of PropertyDependencyPB. Bit 0x1 marks the key as set and bit 0x2
         * marks the valueSet list as a private copy that may be changed.
         */
        public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements PropertyDependencyPBOrBuilder {
            private int bitField0_;

            public static final Descriptors.Descriptor
            getDescriptor() {
                return ConfigPropModelProto.internal_static_common_protobuf_tags_PropertyDependencyPB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return ConfigPropModelProto.internal_static_common_protobuf_tags_PropertyDependencyPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                PropertyDependencyPB.class, Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            /**
             * Creates the key and list field builders at once only when the library flag says to.
             */
            private void maybeForceBuilderInitialization() {
                if (GeneratedMessageV3.alwaysUseFieldBuilders) {
                    getKeyFieldBuilder();
                    getValueSetFieldBuilder();
                }
            }

            /**
             * Drops the key and its builder and resets the list, ending with both bits clear.
             */
            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                key_ = null;
                if (keyBuilder_ != null) {
                    keyBuilder_.dispose();
                    keyBuilder_ = null;
                }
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
                return ConfigPropModelProto.internal_static_common_protobuf_tags_PropertyDependencyPB_descriptor;
            }

            @Override
            public PropertyDependencyPB getDefaultInstanceForType() {
                return PropertyDependencyPB.getDefaultInstance();
            }

            @Override
            public PropertyDependencyPB build() {
                PropertyDependencyPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Moves the list first, then copies the key only when some bit is set.
             */
            @Override
            public PropertyDependencyPB buildPartial() {
                PropertyDependencyPB result = new PropertyDependencyPB(this);
                buildPartialRepeatedFields(result);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            /**
             * Wraps a private list as unmodifiable and clears bit 0x2 before handing it to the
             * message, so the builder copies before its next edit.
             */
            private void buildPartialRepeatedFields(PropertyDependencyPB result) {
                if (valueSetBuilder_ == null) {
                    if (((bitField0_ & 0x00000002) != 0)) {
                        valueSet_ = Collections.unmodifiableList(valueSet_);
                        bitField0_ = (bitField0_ & ~0x00000002);
                    }
                    result.valueSet_ = valueSet_;
                } else {
                    result.valueSet_ = valueSetBuilder_.build();
                }
            }

            /**
             * Builder bit 0x1 maps straight to message bit 0x1; the key comes from the field
             * builder when one exists.
             */
            private void buildPartial0(PropertyDependencyPB result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.key_ = keyBuilder_ == null
                            ? key_
                            : keyBuilder_.build();
                    to_bitField0_ |= 0x00000001;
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
                if (other instanceof PropertyDependencyPB) {
                    return mergeFrom((PropertyDependencyPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Merges the key recursively when other has one, and appends other's wrappers after
             * the current ones; merging the default instance does nothing.
             */
            public Builder mergeFrom(PropertyDependencyPB other) {
                if (other == PropertyDependencyPB.getDefaultInstance()) return this;
                if (other.hasKey()) {
                    mergeKey(other.getKey());
                }
                if (valueSetBuilder_ == null) {
                    if (!other.valueSet_.isEmpty()) {
                        if (valueSet_.isEmpty()) {
                            valueSet_ = other.valueSet_;
                            bitField0_ = (bitField0_ & ~0x00000002);
                        } else {
                            ensureValueSetIsMutable();
                            valueSet_.addAll(other.valueSet_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.valueSet_.isEmpty()) {
                        if (valueSetBuilder_.isEmpty()) {
                            valueSetBuilder_.dispose();
                            valueSetBuilder_ = null;
                            valueSet_ = other.valueSet_;
                            bitField0_ = (bitField0_ & ~0x00000002);
                            valueSetBuilder_ =
                                    GeneratedMessageV3.alwaysUseFieldBuilders ?
                                            getValueSetFieldBuilder() : null;
                        } else {
                            valueSetBuilder_.addAllMessages(other.valueSet_);
                        }
                    }
                }
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Tag 10 is the key (field 1, length-delimited) and tag 18 a wrapper (field 2);
             * anything else is kept as an unknown field.
             */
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
                            case 10: {
                                // Reads into the key builder, so a key that appears twice is
                                // merged into the first one rather than replacing it.
                                input.readMessage(
                                        getKeyFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            case 18: {
                                // Each wrapper is parsed in full by its own parser and appended in
                                // wire order.
                                InternalPropertyWrapperPB m =
                                        input.readMessage(
                                                InternalPropertyWrapperPB.parser(),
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
             * Plain key storage; it is null while keyBuilder_ is in use or when no key is set.
             */
            private TagValueProto.TagValuePB key_;
            private SingleFieldBuilderV3<
                    TagValueProto.TagValuePB, TagValueProto.TagValuePB.Builder, TagValueProto.TagValuePBOrBuilder> keyBuilder_;

            @Override
            public boolean hasKey() {
                return ((bitField0_ & 0x00000001) != 0);
            }

            @Override
            public TagValueProto.TagValuePB getKey() {
                if (keyBuilder_ == null) {
                    return key_ == null ? TagValueProto.TagValuePB.getDefaultInstance() : key_;
                } else {
                    return keyBuilder_.getMessage();
                }
            }

            /**
             * Rejects null in plain mode and marks the key as present in both modes.
             */
            public Builder setKey(TagValueProto.TagValuePB value) {
                if (keyBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    key_ = value;
                } else {
                    keyBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            public Builder setKey(
                    TagValueProto.TagValuePB.Builder builderForValue) {
                if (keyBuilder_ == null) {
                    key_ = builderForValue.build();
                } else {
                    keyBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * Merges field by field into an existing non-default key, otherwise takes value as the
             * new key.
             */
            public Builder mergeKey(TagValueProto.TagValuePB value) {
                if (keyBuilder_ == null) {
                    if (((bitField0_ & 0x00000001) != 0) &&
                            key_ != null &&
                            key_ != TagValueProto.TagValuePB.getDefaultInstance()) {
                        getKeyBuilder().mergeFrom(value);
                    } else {
                        key_ = value;
                    }
                } else {
                    keyBuilder_.mergeFrom(value);
                }
                if (key_ != null) {
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                return this;
            }

            /**
             * Drops both the key and its builder and clears the presence bit.
             */
            public Builder clearKey() {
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
             * Marks the key present at once and returns a live builder, which switches the key to
             * builder mode for good.
             */
            public TagValueProto.TagValuePB.Builder getKeyBuilder() {
                bitField0_ |= 0x00000001;
                onChanged();
                return getKeyFieldBuilder().getBuilder();
            }

            @Override
            public TagValueProto.TagValuePBOrBuilder getKeyOrBuilder() {
                if (keyBuilder_ != null) {
                    return keyBuilder_.getMessageOrBuilder();
                } else {
                    return key_ == null ?
                            TagValueProto.TagValuePB.getDefaultInstance() : key_;
                }
            }

            /**
             * Seeds the key builder from getKey, which is the default when unset, then nulls key_.
             */
            private SingleFieldBuilderV3<
                    TagValueProto.TagValuePB, TagValueProto.TagValuePB.Builder, TagValueProto.TagValuePBOrBuilder>
                    getKeyFieldBuilder() {
                if (keyBuilder_ == null) {
                    keyBuilder_ = new SingleFieldBuilderV3<
                            TagValueProto.TagValuePB, TagValueProto.TagValuePB.Builder, TagValueProto.TagValuePBOrBuilder>(getKey(), getParentForChildren(), isClean());
                    key_ = null;
                }
                return keyBuilder_;
            }

            /**
             * Starts as the shared empty list; bit 0x2 tells whether it is a private copy.
             */
            private List<InternalPropertyWrapperPB> valueSet_ =
                    Collections.emptyList();

            /**
             * Copy-on-write guard for valueSet, in the same way as the other list fields.
             */
            private void ensureValueSetIsMutable() {
                if (!((bitField0_ & 0x00000002) != 0)) {
                    valueSet_ = new ArrayList<InternalPropertyWrapperPB>(valueSet_);
                    bitField0_ |= 0x00000002;
                }
            }

            /**
             * Field builder for the wrappers; valueSet_ is null while it exists.
             */
            private RepeatedFieldBuilderV3<
                    InternalPropertyWrapperPB, InternalPropertyWrapperPB.Builder, InternalPropertyWrapperPBOrBuilder> valueSetBuilder_;

            @Override
            public List<InternalPropertyWrapperPB> getValueSetList() {
                if (valueSetBuilder_ == null) {
                    return Collections.unmodifiableList(valueSet_);
                } else {
                    return valueSetBuilder_.getMessageList();
                }
            }

            @Override
            public int getValueSetCount() {
                if (valueSetBuilder_ == null) {
                    return valueSet_.size();
                } else {
                    return valueSetBuilder_.getCount();
                }
            }

            @Override
            public InternalPropertyWrapperPB getValueSet(int index) {
                if (valueSetBuilder_ == null) {
                    return valueSet_.get(index);
                } else {
                    return valueSetBuilder_.getMessage(index);
                }
            }

            /**
             * Replaces an existing entry; in plain mode null is rejected before the list is
             * copied.
             */
            public Builder setValueSet(
                    int index, InternalPropertyWrapperPB value) {
                if (valueSetBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureValueSetIsMutable();
                    valueSet_.set(index, value);
                    onChanged();
                } else {
                    valueSetBuilder_.setMessage(index, value);
                }
                return this;
            }

            public Builder setValueSet(
                    int index, InternalPropertyWrapperPB.Builder builderForValue) {
                if (valueSetBuilder_ == null) {
                    ensureValueSetIsMutable();
                    valueSet_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    valueSetBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * Appends one wrapper, copying a shared list first.
             */
            public Builder addValueSet(InternalPropertyWrapperPB value) {
                if (valueSetBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureValueSetIsMutable();
                    valueSet_.add(value);
                    onChanged();
                } else {
                    valueSetBuilder_.addMessage(value);
                }
                return this;
            }

            public Builder addValueSet(
                    int index, InternalPropertyWrapperPB value) {
                if (valueSetBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureValueSetIsMutable();
                    valueSet_.add(index, value);
                    onChanged();
                } else {
                    valueSetBuilder_.addMessage(index, value);
                }
                return this;
            }

            public Builder addValueSet(
                    InternalPropertyWrapperPB.Builder builderForValue) {
                if (valueSetBuilder_ == null) {
                    ensureValueSetIsMutable();
                    valueSet_.add(builderForValue.build());
                    onChanged();
                } else {
                    valueSetBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            public Builder addValueSet(
                    int index, InternalPropertyWrapperPB.Builder builderForValue) {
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
             * Bulk append after making the list private.
             */
            public Builder addAllValueSet(
                    Iterable<? extends InternalPropertyWrapperPB> values) {
                if (valueSetBuilder_ == null) {
                    ensureValueSetIsMutable();
                    com.google.protobuf.AbstractMessageLite.Builder.addAll(
                            values, valueSet_);
                    onChanged();
                } else {
                    valueSetBuilder_.addAllMessages(values);
                }
                return this;
            }

            /**
             * Resets to the shared empty list, or empties the field builder, which stays in use.
             */
            public Builder clearValueSet() {
                if (valueSetBuilder_ == null) {
                    valueSet_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000002);
                    onChanged();
                } else {
                    valueSetBuilder_.clear();
                }
                return this;
            }

            public Builder removeValueSet(int index) {
                if (valueSetBuilder_ == null) {
                    ensureValueSetIsMutable();
                    valueSet_.remove(index);
                    onChanged();
                } else {
                    valueSetBuilder_.remove(index);
                }
                return this;
            }

            /**
             * Forces builder mode and returns a live builder for one wrapper.
             */
            public InternalPropertyWrapperPB.Builder getValueSetBuilder(
                    int index) {
                return getValueSetFieldBuilder().getBuilder(index);
            }

            @Override
            public InternalPropertyWrapperPBOrBuilder getValueSetOrBuilder(
                    int index) {
                if (valueSetBuilder_ == null) {
                    return valueSet_.get(index);
                } else {
                    return valueSetBuilder_.getMessageOrBuilder(index);
                }
            }

            @Override
            public List<? extends InternalPropertyWrapperPBOrBuilder>
                    getValueSetOrBuilderList() {
                if (valueSetBuilder_ != null) {
                    return valueSetBuilder_.getMessageOrBuilderList();
                } else {
                    return Collections.unmodifiableList(valueSet_);
                }
            }

            /**
             * Appends a default wrapper and returns its builder for editing in place.
             */
            public InternalPropertyWrapperPB.Builder addValueSetBuilder() {
                return getValueSetFieldBuilder().addBuilder(
                        InternalPropertyWrapperPB.getDefaultInstance());
            }

            public InternalPropertyWrapperPB.Builder addValueSetBuilder(
                    int index) {
                return getValueSetFieldBuilder().addBuilder(
                        index, InternalPropertyWrapperPB.getDefaultInstance());
            }

            public List<InternalPropertyWrapperPB.Builder>
                    getValueSetBuilderList() {
                return getValueSetFieldBuilder().getBuilderList();
            }

            /**
             * Moves the plain list and its ownership flag into a new field builder, then nulls the
             * plain list.
             */
            private RepeatedFieldBuilderV3<
                    InternalPropertyWrapperPB, InternalPropertyWrapperPB.Builder, InternalPropertyWrapperPBOrBuilder>
                    getValueSetFieldBuilder() {
                if (valueSetBuilder_ == null) {
                    valueSetBuilder_ = new RepeatedFieldBuilderV3<
                            InternalPropertyWrapperPB, InternalPropertyWrapperPB.Builder, InternalPropertyWrapperPBOrBuilder>(valueSet_, ((bitField0_ & 0x00000002) != 0), getParentForChildren(), isClean());
                    valueSet_ = null;
                }
                return valueSetBuilder_;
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
         * Shared empty dependency entry, compared by identity in mergeFrom and toBuilder.
         */
        private static final PropertyDependencyPB DEFAULT_INSTANCE = new PropertyDependencyPB();

        public static PropertyDependencyPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Parses into a fresh builder and attaches the partial result to any exception thrown.
         */
        private static final Parser<PropertyDependencyPB>
                PARSER = new AbstractParser<PropertyDependencyPB>() {
            @Override
            public PropertyDependencyPB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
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

        public static Parser<PropertyDependencyPB> parser() {
            return PARSER;
        }

        @Override
        public Parser<PropertyDependencyPB> getParserForType() {
            return PARSER;
        }

        @Override
        public PropertyDependencyPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }
    }

    /**
     * Descriptor of the first message type; this and the fields below are assigned once by the
     * static block and read by getDescriptor and internalGetFieldAccessorTable.
     */
    private static final Descriptors.Descriptor
            internal_static_common_protobuf_tags_ConfigPropModelPB_descriptor;
    /**
     * Accessor table for ConfigPropModelPB, built from its descriptor and camel-case field names
     * in the static block.
     */
    private static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_common_protobuf_tags_ConfigPropModelPB_fieldAccessorTable;
    /**
     * Descriptor of the second message type, taken by index from the file descriptor.
     */
    private static final Descriptors.Descriptor
            internal_static_common_protobuf_tags_InternalPropertyWrapperPB_descriptor;
    /**
     * Accessor table for InternalPropertyWrapperPB, bound lazily to the message and builder
     * classes.
     */
    private static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_common_protobuf_tags_InternalPropertyWrapperPB_fieldAccessorTable;
    /**
     * Descriptor of the third message type.
     */
    private static final Descriptors.Descriptor
            internal_static_common_protobuf_tags_PropertyDependencyPB_descriptor;
    /**
     * Accessor table for PropertyDependencyPB.
     */
    private static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_common_protobuf_tags_PropertyDependencyPB_fieldAccessorTable;

    /**
     * File-level descriptor, including the dependency descriptors it was built with.
     */
    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    /**
     * Assigned once in the static block, before any message descriptor is derived from it.
     */
    private static Descriptors.FileDescriptor
            descriptor;

    static {
        // Serialized file descriptor split into string literals and joined at run time; its field
        // numbers, names and types must match the accessors and tag cases above, so change it only
        // together with them.
        String[] descriptorData = {
                "\n,common/protobuf/tags/config_prop_model.proto\022\024common.protobuf.tags\032#common/protob" +
                        "uf/tags/property.proto\032$common/protobuf/tags/tag_value.proto\"S\n\021Confi" +
                        "gPropModelPB\022>\n\005props\030\001 \003(\0132/.common.protobuf.tags.InternalPro" +
                        "pertyWrapperPB\"\313\002\n\031InternalPropertyWrapperPB\022\014\n\004rank\030\001 \001(\005\022" +
                        ".\n\004prop\030\002 \001(\0132 .common.protobuf.tags.PropertyPB\022\033\n\016classification\030\003 \001(\tH" +
                        "\000\210\001\001\022\021\n\timmutable\030\004 \001(\010\022\026\n\016excludeFromUdt\030\005 \001(\010\022\024\n\fcustomizable\030\006 \001" +
                        "(\010\022;\n\021allowedListValues\030\007 \003(\0132 .common.protobuf.tags.TagValuePB\022B\n",
                "\016dependentProps\030\010 \003(\0132*.common.protobuf.tags." +
                        "PropertyDependencyPBB\021\n\017_classification\"\210\001\n\024PropertyDependency" +
                        "PB\022-\n\003key\030\001 \001(\0132 .common.protobuf.tags.TagValuePB\022A\n\010valueSet\030\002" +
                        " \003(\0132/.common.protobuf.tags.InternalPropertyWrapperPBBT\n<com.induct" +
                        "iveautomation.ignition.common.protocolbuffers.tagsB\024ConfigPropModelP" +
                        "rotob\006proto3"
        };
        // Builds the file descriptor from the embedded data; PropertyProto and TagValueProto must
        // supply their descriptors first, since the nested prop, key and allowed-value fields
        // refer to their types.
        descriptor = Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[]{
                        PropertyProto.getDescriptor(),
                        TagValueProto.getDescriptor(),
                });
        // Message types are taken by position, 0, 1 and 2, so this order has to match the order of
        // the messages in the embedded data.
        internal_static_common_protobuf_tags_ConfigPropModelPB_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // Field names are given in field order; the library looks up methods such as getProps and
        // setProps from these names, so a wrong name breaks reflective access.
        internal_static_common_protobuf_tags_ConfigPropModelPB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_common_protobuf_tags_ConfigPropModelPB_descriptor,
                new String[]{"Props",});
        internal_static_common_protobuf_tags_InternalPropertyWrapperPB_descriptor =
                getDescriptor().getMessageTypes().get(1);
        // The eight names follow field numbers 1 to 8 in order.
        internal_static_common_protobuf_tags_InternalPropertyWrapperPB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_common_protobuf_tags_InternalPropertyWrapperPB_descriptor,
                new String[]{"Rank", "Prop", "Classification", "Immutable", "ExcludeFromUdt", "Customizable", "AllowedListValues", "DependentProps",});
        internal_static_common_protobuf_tags_PropertyDependencyPB_descriptor =
                getDescriptor().getMessageTypes().get(2);
        // Key and ValueSet, for fields 1 and 2 of the dependency message.
        internal_static_common_protobuf_tags_PropertyDependencyPB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_common_protobuf_tags_PropertyDependencyPB_descriptor,
                new String[]{"Key", "ValueSet",});
        // These calls make sure both dependency classes have finished their own static set-up.
        PropertyProto.getDescriptor();
        TagValueProto.getDescriptor();
    }
}
