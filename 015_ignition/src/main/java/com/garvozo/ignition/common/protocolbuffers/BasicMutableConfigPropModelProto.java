/*
 * Defines three nested protobuf message types and the static schema state they share.
 * BasicMutableConfigPropModelPB holds an optional BasicConfigPropModelPB, an int64 modelVersion
 * and a list of ClassifiedPropertyPB. Each ClassifiedPropertyPB holds a typeId string and a list
 * of ClassifiedChildPropPB, and each of those holds an optional parent BasicDescriptivePropertyPB
 * plus a list of child ones. Every type pairs an immutable message with a Builder: the builder
 * collects values through setters, merges or wire parsing, and buildPartial freezes them into a
 * new message; the static PARSER decodes bytes by filling a fresh builder. A static initializer
 * builds the file descriptor from an encoded form plus the two imported descriptors, and every
 * getDescriptor and reflective accessor call reads the state it assigns.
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
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Serves only as a namespace: it nests the three message types, their builders and read-only
 * interfaces, and owns the static descriptor state those types reach through getDescriptor and
 * internalGetFieldAccessorTable.
 */
public final class BasicMutableConfigPropModelProto {

    /**
     * The private constructor keeps the holder from being instantiated, since every member is
     * static or a nested type.
     */
    private BasicMutableConfigPropModelProto() {
    }

    /**
     * The schema declares no extensions, so this overload leaves the registry exactly as it was;
     * the parameter exists only to match the usual registration signature.
     */
    public static void registerAllExtensions(@SuppressWarnings("unused") ExtensionRegistryLite registry) {
    }

    /**
     * Casting to the lite type sends the full registry to the empty overload, so both entry points
     * have the same effect of registering nothing.
     */
    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }
    /**
     * Read-only contract shared by the message and its Builder, so code that only reads fields can
     * accept either one without calling build first.
     */
    public interface BasicMutableConfigPropModelPBOrBuilder extends
            // @@protoc_insertion_point(interface_extends:common.protobuf.BasicMutableConfigPropModelPB)
            MessageOrBuilder {

        /**
         * <code>.common.protobuf.BasicConfigPropModelPB basicConfigPropModel = 1;</code>
         * @return Whether the basicConfigPropModel field is set.
         */
        boolean hasBasicConfigPropModel();

        /**
         * <code>.common.protobuf.BasicConfigPropModelPB basicConfigPropModel = 1;</code>
         * @return The basicConfigPropModel.
         */
        BasicConfigPropModelProto.BasicConfigPropModelPB getBasicConfigPropModel();

        /**
         * <code>.common.protobuf.BasicConfigPropModelPB basicConfigPropModel = 1;</code>
         */
        BasicConfigPropModelProto.BasicConfigPropModelPBOrBuilder getBasicConfigPropModelOrBuilder();

        /**
         * <code>int64 modelVersion = 2;</code>
         * @return The modelVersion.
         */
        long getModelVersion();

        /**
         * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
         */
        java.util.List<ClassifiedPropertyPB>
            getClassifiedPropsList();
        /**
         * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
         */
        ClassifiedPropertyPB getClassifiedProps(int index);
        /**
         * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
         */
        int getClassifiedPropsCount();
        /**
         * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
         */
        java.util.List<? extends ClassifiedPropertyPBOrBuilder>
            getClassifiedPropsOrBuilderList();
        /**
         * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
         */
        ClassifiedPropertyPBOrBuilder getClassifiedPropsOrBuilder(
                int index);
    }
    /**
     * Protobuf type {@code common.protobuf.BasicMutableConfigPropModelPB}
     */
    public static final class BasicMutableConfigPropModelPB extends
            GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:common.protobuf.BasicMutableConfigPropModelPB)
            BasicMutableConfigPropModelPBOrBuilder {
    /**
     * Pins the Java serialization version of the class to zero instead of letting the JVM derive
     * one from its members.
     */
    private static final long serialVersionUID = 0L;
        // Use BasicMutableConfigPropModelPB.newBuilder() to construct.
        private BasicMutableConfigPropModelPB(GeneratedMessageV3.Builder<?> builder) {
            // Reached only from Builder.buildPartial; the superclass takes the builder's unknown
            // fields here, and the field values are copied in afterwards by
            // buildPartialRepeatedFields and buildPartial0, so the object is incomplete until
            // those return.
            super(builder);
        }
        /**
         * Builds the empty state behind DEFAULT_INSTANCE and newInstance: basicConfigPropModel_
         * stays null, which the getters turn into the default submessage, modelVersion_ stays 0,
         * and the list gets the shared immutable empty list so size and iteration never meet null.
         */
        private BasicMutableConfigPropModelPB() {
            classifiedProps_ = java.util.Collections.emptyList();
        }

        /**
         * Runtime hook that hands back a fresh empty message, equal in content to DEFAULT_INSTANCE
         * but a separate object; the UnusedPrivateParameter argument only selects this overload.
         */
        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            return new BasicMutableConfigPropModelPB();
        }

        /**
         * Returns the descriptor that the outer static initializer took from index 0 of the file's
         * message types, so the order of messages in the encoded schema fixes which type this is.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
            return BasicMutableConfigPropModelProto.internal_static_common_protobuf_BasicMutableConfigPropModelPB_descriptor;
        }

        /**
         * Reflective calls such as getField and setField go through this table;
         * ensureFieldAccessorsInitialized binds the camel-case names listed in the static
         * initializer to this class's and its Builder's accessors on first use and reuses the
         * binding afterwards.
         */
        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return BasicMutableConfigPropModelProto.internal_static_common_protobuf_BasicMutableConfigPropModelPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB.class, BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB.Builder.class);
        }

        /**
         * In a built message only bit 0x1 is used, marking that basicConfigPropModel was set;
         * modelVersion carries no presence bit and counts as set when nonzero, and the list counts
         * as set when non-empty.
         */
        private int bitField0_;
        /**
         * Field numbers also feed hashCode, so equal values in different fields mix into the hash
         * differently.
         */
        public static final int BASICCONFIGPROPMODEL_FIELD_NUMBER = 1;
        /**
         * Null means unset; both accessors below substitute the default BasicConfigPropModelPB
         * rather than expose null.
         */
        private BasicConfigPropModelProto.BasicConfigPropModelPB basicConfigPropModel_;
        /**
         * <code>.common.protobuf.BasicConfigPropModelPB basicConfigPropModel = 1;</code>
         * @return Whether the basicConfigPropModel field is set.
         */
        @Override
        public boolean hasBasicConfigPropModel() {
            // Presence comes from the bit, not the value: a message built after
            // getBasicConfigPropModelBuilder was called reports true even if the submessage holds
            // only default values.
            return ((bitField0_ & 0x00000001) != 0);
        }
        /**
         * <code>.common.protobuf.BasicConfigPropModelPB basicConfigPropModel = 1;</code>
         * @return The basicConfigPropModel.
         */
        @Override
        public BasicConfigPropModelProto.BasicConfigPropModelPB getBasicConfigPropModel() {
            // Never returns null: when unset it yields BasicConfigPropModelPB's shared default
            // instance, so nested reads need no null check, but only hasBasicConfigPropModel tells
            // unset apart from set-but-empty.
            return basicConfigPropModel_ == null ? BasicConfigPropModelProto.BasicConfigPropModelPB.getDefaultInstance() : basicConfigPropModel_;
        }
        /**
         * <code>.common.protobuf.BasicConfigPropModelPB basicConfigPropModel = 1;</code>
         */
        @Override
        public BasicConfigPropModelProto.BasicConfigPropModelPBOrBuilder getBasicConfigPropModelOrBuilder() {
            // A built message is its own read-only view, so this returns the very object the plain
            // getter returns.
            return basicConfigPropModel_ == null ? BasicConfigPropModelProto.BasicConfigPropModelPB.getDefaultInstance() : basicConfigPropModel_;
        }

        public static final int MODELVERSION_FIELD_NUMBER = 2;
        /**
         * A plain long with no presence flag: 0 stands both for never set and for explicitly zero,
         * because the encoder omits zero and the parser then leaves the default in place.
         */
        private long modelVersion_;
        /**
         * <code>int64 modelVersion = 2;</code>
         * @return The modelVersion.
         */
        @Override
        public long getModelVersion() {
            return modelVersion_;
        }

        public static final int CLASSIFIEDPROPS_FIELD_NUMBER = 3;
        /**
         * Holds an immutable list: the shared empty list, an unmodifiable wrapper frozen by the
         * builder, a list adopted by reference from another message during a merge, or the list a
         * RepeatedFieldBuilderV3 builds.
         */
        @SuppressWarnings("serial")
        private java.util.List<ClassifiedPropertyPB> classifiedProps_;
        /**
         * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
         */
        @Override
        public java.util.List<ClassifiedPropertyPB> getClassifiedPropsList() {
            // Hands out the internal list without copying; the message still cannot be altered
            // through it because the stored list rejects modification.
            return classifiedProps_;
        }
        /**
         * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
         */
        @Override
        public java.util.List<? extends ClassifiedPropertyPBOrBuilder>
            getClassifiedPropsOrBuilderList() {
            // The same list object as getClassifiedPropsList, typed as read-only views for callers
            // that accept either messages or builders.
            return classifiedProps_;
        }
        /**
         * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
         */
        @Override
        public int getClassifiedPropsCount() {
            return classifiedProps_.size();
        }
        /**
         * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
         */
        @Override
        public ClassifiedPropertyPB getClassifiedProps(int index) {
            // No range check happens here; the list itself throws IndexOutOfBoundsException, for
            // example for index 3 when the count is 3.
            return classifiedProps_.get(index);
        }
        /**
         * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
         */
        @Override
        public ClassifiedPropertyPBOrBuilder getClassifiedPropsOrBuilder(
                int index) {
            return classifiedProps_.get(index);
        }

        /**
         * Cache for isInitialized: -1 means not yet computed, 1 means initialized and 0 means not.
         */
        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            // The schema has no required fields and nested messages are not inspected, so the
            // first call simply records 1 and every later call returns true from the cache.
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                                throws java.io.IOException {
            // Fields are written in field-number order; field 1 depends only on the presence bit,
            // so a set but empty submessage is still written and parses back as present.
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeMessage(1, getBasicConfigPropModel());
            }
            // Zero is skipped: modelVersion 0 adds no bytes and parses back as 0, while 5 adds one
            // tag byte and a one-byte varint.
            if (modelVersion_ != 0L) {
                output.writeInt64(2, modelVersion_);
            }
            // Each element goes out as its own field-3 record with a length prefix, in list order,
            // so the parser rebuilds the list by appending one element per record.
            for (int i = 0; i < classifiedProps_.size(); i++) {
                output.writeMessage(3, classifiedProps_.get(i));
            }
            // Fields the parser did not recognise were kept in the unknown-field set and are
            // written last, so data for field numbers this class doesn't know survives being read
            // and rewritten.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // memoizedSize starts at -1 in the superclass; any other value is a size computed
            // earlier, which stays valid because a built message never changes.
            int size = memoizedSize;
            if (size != -1) return size;

            // The conditions below must match writeTo case for case, because callers size buffers
            // and length prefixes from this number before the bytes are written.
            size = 0;
            if (((bitField0_ & 0x00000001) != 0)) {
                size += CodedOutputStream.computeMessageSize(1, getBasicConfigPropModel());
            }
            if (modelVersion_ != 0L) {
                // The tag for field 2 takes one byte, so value 5 costs 2 bytes in total, while a
                // negative value such as -1 becomes a ten-byte varint and costs 11.
                size += CodedOutputStream.computeInt64Size(2, modelVersion_);
            }
            for (int i = 0; i < classifiedProps_.size(); i++) {
                // computeMessageSize counts the tag, the length prefix and the element's own
                // getSerializedSize, which that element memoizes in turn.
                size += CodedOutputStream.computeMessageSize(3, classifiedProps_.get(i));
            }
            // Unknown fields count toward the size exactly as writeTo emits them, keeping the two
            // in step for parsed messages that carried extra fields.
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            // The identity check avoids walking the fields when a message is compared with itself.
            if (obj == this) {
                return true;
            }
            // Any other object, including other message types, goes to the superclass comparison.
            if (!(obj instanceof BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB)) {
                return super.equals(obj);
            }
            BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB other = (BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB) obj;

            // Presence is compared before content, so an unset submessage and one set to an empty
            // BasicConfigPropModelPB are unequal although both getters return equal values.
            if (hasBasicConfigPropModel() != other.hasBasicConfigPropModel()) return false;
            if (hasBasicConfigPropModel()) {
                if (!getBasicConfigPropModel()
                        .equals(other.getBasicConfigPropModel())) return false;
            }
            // modelVersion is compared by value alone, matching its lack of a presence flag.
            if (getModelVersion()
                    != other.getModelVersion()) return false;
            // List.equals compares sizes and then pairs in order, so lists [a, b] and [b, a] make
            // the messages unequal.
            if (!getClassifiedPropsList()
                    .equals(other.getClassifiedPropsList())) return false;
            // Unknown fields take part too, so two messages parsed from inputs that differ only in
            // unrecognised fields are unequal.
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // memoizedHashCode 0 means not yet computed; a hash that truly comes out as 0 is just
            // recomputed on each call.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // The seed 41 is mixed with the descriptor hash by 19; each included field then adds
            // its field number times 37 and its value hash times 53, and unknown fields come last
            // with 29, all in int arithmetic that may wrap.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            // Only a present submessage contributes, matching equals, which ignores the value when
            // both sides are unset.
            if (hasBasicConfigPropModel()) {
                hash = (37 * hash) + BASICCONFIGPROPMODEL_FIELD_NUMBER;
                hash = (53 * hash) + getBasicConfigPropModel().hashCode();
            }
            // modelVersion is folded in unconditionally, matching equals, which compares it even
            // when both sides hold 0.
            hash = (37 * hash) + MODELVERSION_FIELD_NUMBER;
            // Internal.hashLong folds the high and low 32 bits together: 5 hashes to 5, and 1L
            // shifted left by 32 hashes to 1.
            hash = (53 * hash) + Internal.hashLong(
                    getModelVersion());
            // An empty list adds nothing, which stays consistent with equals since every empty
            // list equals every other.
            if (getClassifiedPropsCount() > 0) {
                hash = (37 * hash) + CLASSIFIEDPROPS_FIELD_NUMBER;
                hash = (53 * hash) + getClassifiedPropsList().hashCode();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * All parseFrom variants funnel into PARSER; the in-memory ones report malformed bytes as
         * InvalidProtocolBufferException, and the initialization check the parser adds cannot fail
         * for this type.
         */
        public static BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB parseFrom(
                java.nio.ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        /**
         * Same as above, with the registry forwarded to every nested readMessage call the
         * builder's parse loop makes.
         */
        public static BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB parseFrom(
                java.nio.ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * A ByteString source is read without copying it into a byte array first.
         */
        public static BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Plain byte-array entry point; the whole array is taken as one message.
         */
        public static BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Reads until the stream ends, since the encoding carries no overall length;
         * parseWithIOException rethrows the stream's own IOException instead of a wrapped parse
         * error.
         */
        public static BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }
        /**
         * Reads a varint length prefix first, so several messages written with writeDelimitedTo
         * can be read back one at a time from a single stream; at end of stream it returns null
         * rather than an empty message.
         */
        public static BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }
        public static BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        /**
         * Lets the caller reuse a CodedInputStream that is already configured, for example with
         * size or recursion limits.
         */
        public static BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Gives a blank builder, the same as the static newBuilder.
         */
        @Override
        public Builder newBuilderForType() { return newBuilder(); }
        /**
         * Going through DEFAULT_INSTANCE.toBuilder takes the branch that skips merging, so the
         * builder starts empty.
         */
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }
        /**
         * The prototype is copied by mergeFrom, which merges its submessage and adopts its list by
         * reference until the builder first edits that list.
         */
        public static Builder newBuilder(BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            // The default instance has nothing to copy; any other message is merged into a new
            // builder, so edits to the builder never reach this immutable instance.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        /**
         * Creates a builder tied to a parent, used when this message is edited as a nested field
         * of another builder, so its changes mark the parent as modified.
         */
        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code common.protobuf.BasicMutableConfigPropModelPB}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                // @@protoc_insertion_point(builder_implements:common.protobuf.BasicMutableConfigPropModelPB)
                BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPBOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                // The builder answers with the same descriptor as the message, so reflective code
                // treats both alike.
                return BasicMutableConfigPropModelProto.internal_static_common_protobuf_BasicMutableConfigPropModelPB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                // Same table as the message uses; it binds names to both classes, which is why the
                // Builder class is passed alongside the message class.
                return BasicMutableConfigPropModelProto.internal_static_common_protobuf_BasicMutableConfigPropModelPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB.class, BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB.Builder.class);
            }

            // Construct using com.garvozo.ignition.common.protocolbuffers.BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB.newBuilder()
            private Builder() {
                // A standalone builder has no parent; it may still switch its message fields to
                // builder mode at once.
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                // Registers the parent so that onChanged in this builder propagates upward.
                super(parent);
                maybeForceBuilderInitialization();
            }
            private void maybeForceBuilderInitialization() {
                // When the runtime flag alwaysUseFieldBuilders is on, both message-typed fields
                // move into field-builder mode straight away; otherwise they stay plain values
                // until a nested builder is first requested.
                if (BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB.alwaysUseFieldBuilders) {
                    getBasicConfigPropModelFieldBuilder();
                    getClassifiedPropsFieldBuilder();
                }
            }
            @Override
            public Builder clear() {
                // Returns the builder to the empty state: the submessage builder is disposed and
                // dropped, while a list builder, if one exists, is kept and emptied, so
                // list-builder mode outlives a clear.
                super.clear();
                // Setting bitField0_ to 0 drops field 1's presence, the modelVersion flag and the
                // mutable-list flag in one step.
                bitField0_ = 0;
                basicConfigPropModel_ = null;
                if (basicConfigPropModelBuilder_ != null) {
                    basicConfigPropModelBuilder_.dispose();
                    basicConfigPropModelBuilder_ = null;
                }
                modelVersion_ = 0L;
                // In plain mode the list goes back to the shared empty list; in builder mode
                // classifiedProps_ is nulled because the field builder owns the elements.
                if (classifiedPropsBuilder_ == null) {
                    classifiedProps_ = java.util.Collections.emptyList();
                } else {
                    classifiedProps_ = null;
                    classifiedPropsBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000004);
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return BasicMutableConfigPropModelProto.internal_static_common_protobuf_BasicMutableConfigPropModelPB_descriptor;
            }

            @Override
            public BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB getDefaultInstanceForType() {
                // Lets generic code reach the matching message type's default instance from a
                // builder.
                return BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB.getDefaultInstance();
            }

            @Override
            public BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB build() {
                // isInitialized only returns true here, so build hands back the same result
                // buildPartial does and never throws for this type.
                BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB buildPartial() {
                // Order matters: buildPartialRepeatedFields may clear bit 0x4, so with only a
                // mutable list pending bitField0_ is 0 afterwards and buildPartial0 is skipped;
                // bits 0x5 become 0x1 and field 1 is copied.
                BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB result = new BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB(this);
                buildPartialRepeatedFields(result);
                if (bitField0_ != 0) { buildPartial0(result); }
                // onBuilt resets the builder's change state so that its next edit notifies a
                // parent again.
                onBuilt();
                return result;
            }

            /**
             * Freezes the list before handing it over: message and builder share the same list
             * object, wrapped unmodifiable and with bit 0x4 cleared, so the builder's next edit
             * copies it instead of hitting the wrapper and throwing UnsupportedOperationException.
             */
            private void buildPartialRepeatedFields(BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB result) {
                if (classifiedPropsBuilder_ == null) {
                    if (((bitField0_ & 0x00000004) != 0)) {
                        classifiedProps_ = java.util.Collections.unmodifiableList(classifiedProps_);
                        bitField0_ = (bitField0_ & ~0x00000004);
                    }
                    result.classifiedProps_ = classifiedProps_;
                } else {
                    // In builder mode the field builder produces an immutable list of each
                    // element's built message.
                    result.classifiedProps_ = classifiedPropsBuilder_.build();
                }
            }

            /**
             * Copies the two singular fields according to the builder's bits: bit 0x1 carries over
             * as the message's presence bit, while bit 0x2 only decides whether modelVersion is
             * copied, since the message keeps no flag for it.
             */
            private void buildPartial0(BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    // In field-builder mode the nested builder is built here, so edits made to it
                    // later don't reach this message.
                    result.basicConfigPropModel_ = basicConfigPropModelBuilder_ == null
                            ? basicConfigPropModel_
                            : basicConfigPropModelBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                // If the version was never set the message keeps the 0 it was created with.
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    result.modelVersion_ = modelVersion_;
                }
                // Only presence bits reach the message; the mutable-list flag 0x4 has no meaning
                // there.
                result.bitField0_ |= to_bitField0_;
            }

            /**
             * The overrides from clone through addRepeatedField only narrow the return type to
             * this Builder for call chaining; their behaviour is the superclass's.
             */
            @Override
            public Builder clone() {
                return super.clone();
            }
            /**
             * Reflective setters resolve the field through the accessor table bound in
             * internalGetFieldAccessorTable, so a descriptor from another type won't match these
             * fields.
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
                // A message of this exact type takes the typed merge below; any other Message
                // falls back to the superclass's field-by-field reflective merge.
                if (other instanceof BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB) {
                    return mergeFrom((BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB other) {
                // Merging the default instance would change nothing, so the identity check returns
                // before any onChanged notification.
                if (other == BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB.getDefaultInstance()) return this;
                // The submessage is merged into ours through mergeBasicConfigPropModel rather than
                // replacing it outright.
                if (other.hasBasicConfigPropModel()) {
                    mergeBasicConfigPropModel(other.getBasicConfigPropModel());
                }
                // Only a nonzero version overwrites ours: 7 merged with 0 stays 7, and 7 merged
                // with 9 becomes 9.
                if (other.getModelVersion() != 0L) {
                    setModelVersion(other.getModelVersion());
                }
                // Lists are concatenated in order: ours [a, b] merged with [c] gives [a, b, c].
                if (classifiedPropsBuilder_ == null) {
                    if (!other.classifiedProps_.isEmpty()) {
                        // When our list is empty the other message's immutable list is adopted by
                        // reference instead of copied.
                        if (classifiedProps_.isEmpty()) {
                            classifiedProps_ = other.classifiedProps_;
                            // Clearing bit 0x4 marks the adopted list as not ours, so the next
                            // edit copies it rather than modifying the other message's list.
                            bitField0_ = (bitField0_ & ~0x00000004);
                        } else {
                            ensureClassifiedPropsIsMutable();
                            classifiedProps_.addAll(other.classifiedProps_);
                        }
                        // Reports the change so a parent builder, if any, learns that this nested
                        // builder was modified.
                        onChanged();
                    }
                } else {
                    if (!other.classifiedProps_.isEmpty()) {
                        // An empty field builder is thrown away so the other list can be adopted
                        // cheaply; it is rebuilt at once only when the runtime flag demands
                        // builder mode.
                        if (classifiedPropsBuilder_.isEmpty()) {
                            classifiedPropsBuilder_.dispose();
                            classifiedPropsBuilder_ = null;
                            classifiedProps_ = other.classifiedProps_;
                            bitField0_ = (bitField0_ & ~0x00000004);
                            classifiedPropsBuilder_ =
                                    BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB.alwaysUseFieldBuilders ?
                                             getClassifiedPropsFieldBuilder() : null;
                        } else {
                            // A non-empty field builder keeps its elements and appends the other
                            // message's elements after them.
                            classifiedPropsBuilder_.addAllMessages(other.classifiedProps_);
                        }
                    }
                }
                // Unknown fields are merged as well, so data this schema can't read is carried
                // from the other message.
                this.mergeUnknownFields(other.getUnknownFields());
                // This notification happens even when only unknown fields changed.
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // No required fields exist, so a builder in any state is ready to build.
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // A null registry is rejected before any bytes are consumed.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // readTag returns 0 at end of input or at the current length limit, which
                        // ends this message; a nested message's limit is the end of its
                        // length-delimited bytes.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // Tag 10 is field 1 shifted left by 3 with wire type 2; the bytes are
                            // read straight into the nested builder, so repeated field-1 records
                            // merge rather than replace, and bit 0x1 is set even for an empty
                            // record.
                            case 10: {
                                input.readMessage(
                                        getBasicConfigPropModelFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            // Tag 16 is field 2 with varint wire type 0; a later record overwrites
                            // an earlier one, and bit 0x2 is set even when the value read is 0.
                            case 16: {
                                modelVersion_ = input.readInt64();
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 16
                            // Tag 26 is field 3 with wire type 2; each record becomes one element
                            // parsed by ClassifiedPropertyPB's own parser and appended to
                            // whichever representation is active.
                            case 26: {
                                ClassifiedPropertyPB m =
                                        input.readMessage(
                                                ClassifiedPropertyPB.parser(),
                                                extensionRegistry);
                                if (classifiedPropsBuilder_ == null) {
                                    ensureClassifiedPropsIsMutable();
                                    classifiedProps_.add(m);
                                } else {
                                    classifiedPropsBuilder_.addMessage(m);
                                }
                                break;
                            } // case 26
                            // Any other tag, including a known field number sent with a different
                            // wire type such as tag 8, is kept as an unknown field;
                            // parseUnknownField returns false only for an end-group tag, which
                            // ends this message.
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // unwrapIOException turns a parse error that wraps a stream failure back into
                    // the original IOException, so stream callers see the real cause.
                    throw e.unwrapIOException();
                } finally {
                    // Runs even when parsing fails, so a parent hears about the fields read before
                    // the failure; those fields stay in the builder and PARSER returns them as the
                    // unfinished message.
                    onChanged();
                } // finally
                return this;
            }
            /**
             * Bit 0x1 marks basicConfigPropModel as set, 0x2 marks modelVersion as set, and 0x4
             * means classifiedProps_ is a private ArrayList this builder may change in place.
             */
            private int bitField0_;

            /**
             * Exactly one representation is active: this plain field while
             * basicConfigPropModelBuilder_ is null, and the field builder once it exists, at which
             * point this field is set to null.
             */
            private BasicConfigPropModelProto.BasicConfigPropModelPB basicConfigPropModel_;
            private SingleFieldBuilderV3<
                    BasicConfigPropModelProto.BasicConfigPropModelPB, BasicConfigPropModelProto.BasicConfigPropModelPB.Builder, BasicConfigPropModelProto.BasicConfigPropModelPBOrBuilder> basicConfigPropModelBuilder_;
            /**
             * <code>.common.protobuf.BasicConfigPropModelPB basicConfigPropModel = 1;</code>
             * @return Whether the basicConfigPropModel field is set.
             */
            public boolean hasBasicConfigPropModel() {
                // Reflects the builder's own bit, which setters, merges, parsing and
                // getBasicConfigPropModelBuilder set and clear.
                return ((bitField0_ & 0x00000001) != 0);
            }
            /**
             * <code>.common.protobuf.BasicConfigPropModelPB basicConfigPropModel = 1;</code>
             * @return The basicConfigPropModel.
             */
            public BasicConfigPropModelProto.BasicConfigPropModelPB getBasicConfigPropModel() {
                // In field-builder mode the value comes from the nested builder, which builds a
                // message from its current state when asked.
                if (basicConfigPropModelBuilder_ == null) {
                    return basicConfigPropModel_ == null ? BasicConfigPropModelProto.BasicConfigPropModelPB.getDefaultInstance() : basicConfigPropModel_;
                } else {
                    return basicConfigPropModelBuilder_.getMessage();
                }
            }
            /**
             * <code>.common.protobuf.BasicConfigPropModelPB basicConfigPropModel = 1;</code>
             */
            public Builder setBasicConfigPropModel(BasicConfigPropModelProto.BasicConfigPropModelPB value) {
                // In plain mode null is rejected before it can be stored; in builder mode the
                // value is handed to the field builder.
                if (basicConfigPropModelBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    basicConfigPropModel_ = value;
                } else {
                    basicConfigPropModelBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }
            /**
             * <code>.common.protobuf.BasicConfigPropModelPB basicConfigPropModel = 1;</code>
             */
            public Builder setBasicConfigPropModel(
                    BasicConfigPropModelProto.BasicConfigPropModelPB.Builder builderForValue) {
                // The passed builder is built immediately, so edits made to it afterwards don't
                // show up in this builder.
                if (basicConfigPropModelBuilder_ == null) {
                    basicConfigPropModel_ = builderForValue.build();
                } else {
                    basicConfigPropModelBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }
            /**
             * <code>.common.protobuf.BasicConfigPropModelPB basicConfigPropModel = 1;</code>
             */
            public Builder mergeBasicConfigPropModel(BasicConfigPropModelProto.BasicConfigPropModelPB value) {
                // If a real value is already held it is merged field by field through the nested
                // builder, which switches this field to builder mode; if nothing or only the
                // default is held, the incoming value is taken as is.
                if (basicConfigPropModelBuilder_ == null) {
                    if (((bitField0_ & 0x00000001) != 0) &&
                            basicConfigPropModel_ != null &&
                            basicConfigPropModel_ != BasicConfigPropModelProto.BasicConfigPropModelPB.getDefaultInstance()) {
                        getBasicConfigPropModelBuilder().mergeFrom(value);
                    } else {
                        basicConfigPropModel_ = value;
                    }
                } else {
                    basicConfigPropModelBuilder_.mergeFrom(value);
                }
                if (basicConfigPropModel_ != null) {
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                return this;
            }
            /**
             * <code>.common.protobuf.BasicConfigPropModelPB basicConfigPropModel = 1;</code>
             */
            public Builder clearBasicConfigPropModel() {
                // Disposing detaches the nested builder, so edits made through a builder handed
                // out earlier no longer reach this one.
                bitField0_ = (bitField0_ & ~0x00000001);
                basicConfigPropModel_ = null;
                if (basicConfigPropModelBuilder_ != null) {
                    basicConfigPropModelBuilder_.dispose();
                    basicConfigPropModelBuilder_ = null;
                }
                onChanged();
                return this;
            }
            /**
             * <code>.common.protobuf.BasicConfigPropModelPB basicConfigPropModel = 1;</code>
             */
            public BasicConfigPropModelProto.BasicConfigPropModelPB.Builder getBasicConfigPropModelBuilder() {
                // Marks the field present before returning, so a message built afterwards reports
                // hasBasicConfigPropModel as true even if the returned builder is never touched.
                bitField0_ |= 0x00000001;
                onChanged();
                return getBasicConfigPropModelFieldBuilder().getBuilder();
            }
            /**
             * <code>.common.protobuf.BasicConfigPropModelPB basicConfigPropModel = 1;</code>
             */
            public BasicConfigPropModelProto.BasicConfigPropModelPBOrBuilder getBasicConfigPropModelOrBuilder() {
                // Returns a view without forcing a build, which avoids creating a message just to
                // read a field.
                if (basicConfigPropModelBuilder_ != null) {
                    return basicConfigPropModelBuilder_.getMessageOrBuilder();
                } else {
                    return basicConfigPropModel_ == null ?
                            BasicConfigPropModelProto.BasicConfigPropModelPB.getDefaultInstance() : basicConfigPropModel_;
                }
            }
            /**
             * <code>.common.protobuf.BasicConfigPropModelPB basicConfigPropModel = 1;</code>
             */
            private SingleFieldBuilderV3<
                    BasicConfigPropModelProto.BasicConfigPropModelPB, BasicConfigPropModelProto.BasicConfigPropModelPB.Builder, BasicConfigPropModelProto.BasicConfigPropModelPBOrBuilder>
                    getBasicConfigPropModelFieldBuilder() {
                // Created lazily, seeded with the current value, this builder as parent for change
                // notices and the current change state; the plain field is then nulled so only one
                // representation holds the value.
                if (basicConfigPropModelBuilder_ == null) {
                    basicConfigPropModelBuilder_ = new SingleFieldBuilderV3<>(
                            getBasicConfigPropModel(),
                            getParentForChildren(),
                            isClean());
                    basicConfigPropModel_ = null;
                }
                return basicConfigPropModelBuilder_;
            }

            /**
             * Zero until set; the builder tracks whether it was set through bit 0x2, not through
             * the value.
             */
            private long modelVersion_ ;
            /**
             * <code>int64 modelVersion = 2;</code>
             * @return The modelVersion.
             */
            @Override
            public long getModelVersion() {
                return modelVersion_;
            }
            /**
             * <code>int64 modelVersion = 2;</code>
             * @param value The modelVersion to set.
             * @return This builder for chaining.
             */
            public Builder setModelVersion(long value) {

                // Any value, including 0, sets bit 0x2; a 0 still won't be written, since the
                // message omits a zero version when serializing.
                modelVersion_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }
            /**
             * <code>int64 modelVersion = 2;</code>
             * @return This builder for chaining.
             */
            public Builder clearModelVersion() {
                // Clears the flag and restores 0, which makes buildPartial0 skip the field.
                bitField0_ = (bitField0_ & ~0x00000002);
                modelVersion_ = 0L;
                onChanged();
                return this;
            }

            /**
             * Starts as the shared immutable empty list with bit 0x4 clear, so no ArrayList is
             * allocated until the first edit.
             */
            private java.util.List<ClassifiedPropertyPB> classifiedProps_ =
                    java.util.Collections.emptyList();
            /**
             * Copy on write: the first edit after a share or freeze copies the list into a new
             * ArrayList and sets bit 0x4; a list of 2 adopted from a message becomes a private
             * copy of 2, and later calls do nothing.
             */
            private void ensureClassifiedPropsIsMutable() {
                if (!((bitField0_ & 0x00000004) != 0)) {
                    classifiedProps_ = new java.util.ArrayList<ClassifiedPropertyPB>(classifiedProps_);
                    bitField0_ |= 0x00000004;
                }
            }

            /**
             * While non-null this builder owns the elements and classifiedProps_ is null, so every
             * list method branches on it first.
             */
            private RepeatedFieldBuilderV3<
                    ClassifiedPropertyPB, ClassifiedPropertyPB.Builder, ClassifiedPropertyPBOrBuilder> classifiedPropsBuilder_;

            /**
             * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
             */
            public java.util.List<ClassifiedPropertyPB> getClassifiedPropsList() {
                // Returns a read-only view so callers can't add to the list behind the
                // copy-on-write flag.
                if (classifiedPropsBuilder_ == null) {
                    return java.util.Collections.unmodifiableList(classifiedProps_);
                } else {
                    return classifiedPropsBuilder_.getMessageList();
                }
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
             */
            public int getClassifiedPropsCount() {
                // Counts whichever representation is active, so the answer is the same before and
                // after switching to builder mode.
                if (classifiedPropsBuilder_ == null) {
                    return classifiedProps_.size();
                } else {
                    return classifiedPropsBuilder_.getCount();
                }
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
             */
            public ClassifiedPropertyPB getClassifiedProps(int index) {
                if (classifiedPropsBuilder_ == null) {
                    return classifiedProps_.get(index);
                } else {
                    return classifiedPropsBuilder_.getMessage(index);
                }
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
             */
            public Builder setClassifiedProps(
                    int index, ClassifiedPropertyPB value) {
                // Null is rejected in plain mode, the list is made private first, and a bad index
                // makes the list throw IndexOutOfBoundsException.
                if (classifiedPropsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureClassifiedPropsIsMutable();
                    classifiedProps_.set(index, value);
                    onChanged();
                } else {
                    classifiedPropsBuilder_.setMessage(index, value);
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
             */
            public Builder setClassifiedProps(
                    int index, ClassifiedPropertyPB.Builder builderForValue) {
                // Builds the passed builder now, so later changes to it are not seen here.
                if (classifiedPropsBuilder_ == null) {
                    ensureClassifiedPropsIsMutable();
                    classifiedProps_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    classifiedPropsBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
             */
            public Builder addClassifiedProps(ClassifiedPropertyPB value) {
                // Appends at the end after making the list private, so an adopted or frozen list
                // is never changed in place.
                if (classifiedPropsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureClassifiedPropsIsMutable();
                    classifiedProps_.add(value);
                    onChanged();
                } else {
                    classifiedPropsBuilder_.addMessage(value);
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
             */
            public Builder addClassifiedProps(
                    int index, ClassifiedPropertyPB value) {
                // Inserts before the element at index, shifting later ones: adding x at 1 to [a,
                // b] gives [a, x, b].
                if (classifiedPropsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureClassifiedPropsIsMutable();
                    classifiedProps_.add(index, value);
                    onChanged();
                } else {
                    classifiedPropsBuilder_.addMessage(index, value);
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
             */
            public Builder addClassifiedProps(
                    ClassifiedPropertyPB.Builder builderForValue) {
                if (classifiedPropsBuilder_ == null) {
                    ensureClassifiedPropsIsMutable();
                    classifiedProps_.add(builderForValue.build());
                    onChanged();
                } else {
                    classifiedPropsBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
             */
            public Builder addClassifiedProps(
                    int index, ClassifiedPropertyPB.Builder builderForValue) {
                if (classifiedPropsBuilder_ == null) {
                    ensureClassifiedPropsIsMutable();
                    classifiedProps_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    classifiedPropsBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
             */
            public Builder addAllClassifiedProps(
                    Iterable<? extends ClassifiedPropertyPB> values) {
                // Makes the list private, then lets the runtime helper append each value in
                // iteration order.
                if (classifiedPropsBuilder_ == null) {
                    ensureClassifiedPropsIsMutable();
                    com.google.protobuf.AbstractMessageLite.Builder.addAll(
                            values, classifiedProps_);
                    onChanged();
                } else {
                    classifiedPropsBuilder_.addAllMessages(values);
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
             */
            public Builder clearClassifiedProps() {
                // Plain mode goes back to the shared empty list and clears the flag; builder mode
                // empties the field builder, which reports its own change.
                if (classifiedPropsBuilder_ == null) {
                    classifiedProps_ = java.util.Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000004);
                    onChanged();
                } else {
                    classifiedPropsBuilder_.clear();
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
             */
            public Builder removeClassifiedProps(int index) {
                // Removal shifts later elements down: removing index 0 from [a, b, c] leaves [b,
                // c].
                if (classifiedPropsBuilder_ == null) {
                    ensureClassifiedPropsIsMutable();
                    classifiedProps_.remove(index);
                    onChanged();
                } else {
                    classifiedPropsBuilder_.remove(index);
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
             */
            public ClassifiedPropertyPB.Builder getClassifiedPropsBuilder(
                    int index) {
                // Switches the list to builder mode for good; edits to the returned element
                // builder show up in this builder's later reads and builds.
                return getClassifiedPropsFieldBuilder().getBuilder(index);
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
             */
            public ClassifiedPropertyPBOrBuilder getClassifiedPropsOrBuilder(
                    int index) {
                if (classifiedPropsBuilder_ == null) {
                    // Plain mode returns the stored message; builder mode may return a live
                    // element builder.
                    return classifiedProps_.get(index);  } else {
                    return classifiedPropsBuilder_.getMessageOrBuilder(index);
                }
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
             */
            public java.util.List<? extends ClassifiedPropertyPBOrBuilder>
                getClassifiedPropsOrBuilderList() {
                // Builder mode can return a mix of messages and element builders, depending on
                // which elements have been opened for editing.
                if (classifiedPropsBuilder_ != null) {
                    return classifiedPropsBuilder_.getMessageOrBuilderList();
                } else {
                    return java.util.Collections.unmodifiableList(classifiedProps_);
                }
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
             */
            public ClassifiedPropertyPB.Builder addClassifiedPropsBuilder() {
                // Appends a default element and returns its builder, so fields can be filled in
                // place without building a separate message.
                return getClassifiedPropsFieldBuilder().addBuilder(
                        ClassifiedPropertyPB.getDefaultInstance());
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
             */
            public ClassifiedPropertyPB.Builder addClassifiedPropsBuilder(
                    int index) {
                // Same as above but inserts the default element at index, shifting later elements.
                return getClassifiedPropsFieldBuilder().addBuilder(
                        index, ClassifiedPropertyPB.getDefaultInstance());
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedPropertyPB classifiedProps = 3;</code>
             */
            public java.util.List<ClassifiedPropertyPB.Builder>
                getClassifiedPropsBuilderList() {
                // Gives a builder for every element, which puts each one into editable form.
                return getClassifiedPropsFieldBuilder().getBuilderList();
            }
            private RepeatedFieldBuilderV3<
                    ClassifiedPropertyPB, ClassifiedPropertyPB.Builder, ClassifiedPropertyPBOrBuilder>
                    getClassifiedPropsFieldBuilder() {
                // Created lazily from the current list, passing bit 0x4 so the field builder knows
                // whether it may change that list or must copy it; the plain list is then nulled
                // to keep a single representation.
                if (classifiedPropsBuilder_ == null) {
                    classifiedPropsBuilder_ = new RepeatedFieldBuilderV3<>(
                            classifiedProps_,
                            ((bitField0_ & 0x00000004) != 0),
                            getParentForChildren(),
                            isClean());
                    classifiedProps_ = null;
                }
                return classifiedPropsBuilder_;
            }
            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Overridden only to return this Builder type; the superclass replaces the unknown
                // fields.
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Merges rather than replaces, so unknown fields already held are kept.
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:common.protobuf.BasicMutableConfigPropModelPB)
        }

        // @@protoc_insertion_point(class_scope:common.protobuf.BasicMutableConfigPropModelPB)
        private static final BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB DEFAULT_INSTANCE;
        static {
            // One shared empty message; toBuilder and the typed mergeFrom compare against this
            // exact object, so it has to stay the single default.
            DEFAULT_INSTANCE = new BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB();
        }

        /**
         * Callers get the same object on every call; as a built message it cannot be changed.
         */
        public static BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<BasicMutableConfigPropModelPB>
                PARSER = new AbstractParser<>() {
            @Override
            public BasicMutableConfigPropModelPB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // Each parse starts from a fresh blank builder, so nothing carries over between
                // calls.
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // On malformed input, whatever was read before the failure is attached so
                    // callers can recover it through getUnfinishedMessage.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    // An initialization failure is turned into the parse exception type, again
                    // with the partial message attached.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    // A plain IOException is wrapped so this method keeps to its declared
                    // exception type.
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                // Returns the unchecked result; AbstractParser's parseFrom adds the initialization
                // check, which always passes for this type.
                return builder.buildPartial();
            }
        };

        /**
         * Lets other code parse this type without naming the class's static parse methods.
         */
        public static Parser<BasicMutableConfigPropModelPB> parser() {
            return PARSER;
        }

        @Override
        public Parser<BasicMutableConfigPropModelPB> getParserForType() {
            // Same parser instance as parser(), reached through a message object instead of the
            // class.
            return PARSER;
        }

        @Override
        public BasicMutableConfigPropModelProto.BasicMutableConfigPropModelPB getDefaultInstanceForType() {
            // Instance-level route to the shared default, used by generic code that holds only a
            // message.
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Read-only contract for a ClassifiedPropertyPB message or builder, covering the type id
     * string and its list of child entries.
     */
    public interface ClassifiedPropertyPBOrBuilder extends
            // @@protoc_insertion_point(interface_extends:common.protobuf.ClassifiedPropertyPB)
            MessageOrBuilder {

        /**
         * <code>string typeId = 1;</code>
         * @return The typeId.
         */
        String getTypeId();
        /**
         * <code>string typeId = 1;</code>
         * @return The bytes for typeId.
         */
        ByteString
                getTypeIdBytes();

        /**
         * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
         */
        java.util.List<ClassifiedChildPropPB>
            getPropsList();
        /**
         * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
         */
        ClassifiedChildPropPB getProps(int index);
        /**
         * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
         */
        int getPropsCount();
        /**
         * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
         */
        java.util.List<? extends ClassifiedChildPropPBOrBuilder>
            getPropsOrBuilderList();
        /**
         * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
         */
        ClassifiedChildPropPBOrBuilder getPropsOrBuilder(
                int index);
    }
    /**
     * Protobuf type {@code common.protobuf.ClassifiedPropertyPB}
     */
    public static final class ClassifiedPropertyPB extends
            GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:common.protobuf.ClassifiedPropertyPB)
            ClassifiedPropertyPBOrBuilder {
    /**
     * Pins the Java serialization version of the class to zero rather than deriving it from the
     * members.
     */
    private static final long serialVersionUID = 0L;
        // Use ClassifiedPropertyPB.newBuilder() to construct.
        private ClassifiedPropertyPB(GeneratedMessageV3.Builder<?> builder) {
            // Reached only from this type's Builder.buildPartial; values are filled in after the
            // superclass takes the builder's unknown fields.
            super(builder);
        }
        /**
         * typeId_ starts as the empty string and props_ as the shared empty list, so the default
         * instance reads as an empty id with no entries.
         */
        private ClassifiedPropertyPB() {
            typeId_ = "";
            props_ = java.util.Collections.emptyList();
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            // A fresh empty message, equal to DEFAULT_INSTANCE but a separate object.
            return new ClassifiedPropertyPB();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            // Index 1 of the file's message types, assigned in the outer static initializer.
            return BasicMutableConfigPropModelProto.internal_static_common_protobuf_ClassifiedPropertyPB_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Binds the names TypeId and Props to this class's and its Builder's accessors on
            // first reflective use.
            return BasicMutableConfigPropModelProto.internal_static_common_protobuf_ClassifiedPropertyPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            BasicMutableConfigPropModelProto.ClassifiedPropertyPB.class, BasicMutableConfigPropModelProto.ClassifiedPropertyPB.Builder.class);
        }

        /**
         * Used in hashCode together with the type id's string hash.
         */
        public static final int TYPEID_FIELD_NUMBER = 1;
        /**
         * Holds either a String or a ByteString, whichever form was asked for last; volatile so
         * the converted form one thread stores is seen by others.
         */
        @SuppressWarnings("serial")
        private volatile Object typeId_ = "";
        /**
         * <code>string typeId = 1;</code>
         * @return The typeId.
         */
        @Override
        public String getTypeId() {
            // Decodes UTF-8 the first time and caches the String; concurrent callers may each
            // decode, but they store equal strings.
            Object ref = typeId_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                typeId_ = s;
                return s;
            }
        }
        /**
         * <code>string typeId = 1;</code>
         * @return The bytes for typeId.
         */
        @Override
        public ByteString
        getTypeIdBytes() {
            // Encodes to UTF-8 and caches the bytes, so "ab" becomes a two-byte ByteString and
            // later calls return it without encoding again.
            Object ref = typeId_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                typeId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Mixed into the hash only when the list is non-empty.
         */
        public static final int PROPS_FIELD_NUMBER = 2;
        /**
         * Holds an immutable list: the shared empty list, a wrapper frozen by the builder, a list
         * adopted during a merge, or a field builder's output.
         */
        @SuppressWarnings("serial")
        private java.util.List<ClassifiedChildPropPB> props_;
        /**
         * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
         */
        @Override
        public java.util.List<ClassifiedChildPropPB> getPropsList() {
            // Returned without copying; the stored list already rejects modification.
            return props_;
        }
        /**
         * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
         */
        @Override
        public java.util.List<? extends ClassifiedChildPropPBOrBuilder>
            getPropsOrBuilderList() {
            return props_;
        }
        /**
         * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
         */
        @Override
        public int getPropsCount() {
            return props_.size();
        }
        /**
         * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
         */
        @Override
        public ClassifiedChildPropPB getProps(int index) {
            // A bad index makes the list throw IndexOutOfBoundsException.
            return props_.get(index);
        }
        /**
         * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
         */
        @Override
        public ClassifiedChildPropPBOrBuilder getPropsOrBuilder(
                int index) {
            return props_.get(index);
        }

        /**
         * Same -1, 1, 0 cache as the other types.
         */
        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            // No required fields exist and the entries aren't inspected, so the first call records
            // 1 and returns true.
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                                throws java.io.IOException {
            // The id is written only when non-empty, whichever form typeId_ holds, so an empty id
            // and a never-set id encode identically.
            if (!GeneratedMessageV3.isStringEmpty(typeId_)) {
                GeneratedMessageV3.writeString(output, 1, typeId_);
            }
            // Each entry is its own field-2 record with a length prefix, in list order.
            for (int i = 0; i < props_.size(); i++) {
                output.writeMessage(2, props_.get(i));
            }
            // Unrecognised fields from parsing are written last so they survive a round trip.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            // A stored size other than -1 stays valid because the message never changes after
            // build.
            if (size != -1) return size;

            size = 0;
            // Must match writeTo; an id "ab" costs one tag byte, one length byte and two data
            // bytes, 4 in total.
            if (!GeneratedMessageV3.isStringEmpty(typeId_)) {
                size += GeneratedMessageV3.computeStringSize(1, typeId_);
            }
            for (int i = 0; i < props_.size(); i++) {
                // Each entry adds its tag, length prefix and its own memoized size.
                size += CodedOutputStream.computeMessageSize(2, props_.get(i));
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
            // Other objects go to the superclass comparison.
            if (!(obj instanceof BasicMutableConfigPropModelProto.ClassifiedPropertyPB)) {
                return super.equals(obj);
            }
            BasicMutableConfigPropModelProto.ClassifiedPropertyPB other = (BasicMutableConfigPropModelProto.ClassifiedPropertyPB) obj;

            // The id is compared as decoded text, so a message holding bytes and one holding a
            // String with the same text are equal.
            if (!getTypeId()
                    .equals(other.getTypeId())) return false;
            // Entries are compared pairwise in order.
            if (!getPropsList()
                    .equals(other.getPropsList())) return false;
            // Unknown fields take part, so messages that differ only in unrecognised fields are
            // unequal.
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // 0 means not yet computed, so a real hash of 0 is recomputed each call.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + TYPEID_FIELD_NUMBER;
            // The id is always mixed in, even when empty; getTypeId may decode and cache the
            // String form on the way.
            hash = (53 * hash) + getTypeId().hashCode();
            // An empty list contributes nothing, consistent with equals.
            if (getPropsCount() > 0) {
                hash = (37 * hash) + PROPS_FIELD_NUMBER;
                hash = (53 * hash) + getPropsList().hashCode();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Every parseFrom variant hands off to PARSER; the buffer-based ones report bad bytes as
         * InvalidProtocolBufferException.
         */
        public static BasicMutableConfigPropModelProto.ClassifiedPropertyPB parseFrom(
                java.nio.ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static BasicMutableConfigPropModelProto.ClassifiedPropertyPB parseFrom(
                java.nio.ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static BasicMutableConfigPropModelProto.ClassifiedPropertyPB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static BasicMutableConfigPropModelProto.ClassifiedPropertyPB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static BasicMutableConfigPropModelProto.ClassifiedPropertyPB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static BasicMutableConfigPropModelProto.ClassifiedPropertyPB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Reads to end of stream, since the encoding has no overall length.
         */
        public static BasicMutableConfigPropModelProto.ClassifiedPropertyPB parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static BasicMutableConfigPropModelProto.ClassifiedPropertyPB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }
        /**
         * Expects a varint length prefix, so messages written with writeDelimitedTo can be read
         * back one by one; returns null at end of stream.
         */
        public static BasicMutableConfigPropModelProto.ClassifiedPropertyPB parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }
        public static BasicMutableConfigPropModelProto.ClassifiedPropertyPB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        /**
         * Reuses a CodedInputStream the caller has already configured.
         */
        public static BasicMutableConfigPropModelProto.ClassifiedPropertyPB parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static BasicMutableConfigPropModelProto.ClassifiedPropertyPB parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() { return newBuilder(); }
        public static Builder newBuilder() {
            // Blank builder via the default instance, which skips the merge branch.
            return DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(BasicMutableConfigPropModelProto.ClassifiedPropertyPB prototype) {
            // Copies the prototype, adopting its entry list by reference until the first edit.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            // Any non-default message is merged into a new builder, so builder edits never touch
            // this message.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            // Parent-aware builder used when this type is edited as an element of a parent's entry
            // list.
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code common.protobuf.ClassifiedPropertyPB}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                // @@protoc_insertion_point(builder_implements:common.protobuf.ClassifiedPropertyPB)
                BasicMutableConfigPropModelProto.ClassifiedPropertyPBOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                // Same descriptor as the message type.
                return BasicMutableConfigPropModelProto.internal_static_common_protobuf_ClassifiedPropertyPB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                // Same table as the message, bound to both message and Builder classes.
                return BasicMutableConfigPropModelProto.internal_static_common_protobuf_ClassifiedPropertyPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                BasicMutableConfigPropModelProto.ClassifiedPropertyPB.class, BasicMutableConfigPropModelProto.ClassifiedPropertyPB.Builder.class);
            }

            // Construct using com.garvozo.ignition.common.protocolbuffers.BasicMutableConfigPropModelProto.ClassifiedPropertyPB.newBuilder()
            private Builder() {

            }

            /**
             * Registers the parent so onChanged notices reach it; unlike the other builders here,
             * it creates no field builder up front, and props stays a plain list until a nested
             * builder is asked for.
             */
            private Builder(
                    BuilderParent parent) {
                super(parent);

            }
            @Override
            public Builder clear() {
                // Resets the id to the empty string and empties the entries; an existing list
                // builder is kept and emptied rather than dropped.
                super.clear();
                // Clearing all bits drops the id flag and the mutable-list flag together.
                bitField0_ = 0;
                typeId_ = "";
                if (propsBuilder_ == null) {
                    props_ = java.util.Collections.emptyList();
                } else {
                    props_ = null;
                    propsBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000002);
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return BasicMutableConfigPropModelProto.internal_static_common_protobuf_ClassifiedPropertyPB_descriptor;
            }

            @Override
            public BasicMutableConfigPropModelProto.ClassifiedPropertyPB getDefaultInstanceForType() {
                // Generic code reaches the message's default through this.
                return BasicMutableConfigPropModelProto.ClassifiedPropertyPB.getDefaultInstance();
            }

            @Override
            public BasicMutableConfigPropModelProto.ClassifiedPropertyPB build() {
                // isInitialized only returns true here, so build returns the buildPartial result
                // unchanged.
                BasicMutableConfigPropModelProto.ClassifiedPropertyPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public BasicMutableConfigPropModelProto.ClassifiedPropertyPB buildPartial() {
                // Repeated field first, because it may clear bit 0x2; if only that bit was set,
                // buildPartial0 is then skipped.
                BasicMutableConfigPropModelProto.ClassifiedPropertyPB result = new BasicMutableConfigPropModelProto.ClassifiedPropertyPB(this);
                buildPartialRepeatedFields(result);
                if (bitField0_ != 0) { buildPartial0(result); }
                // Resets change state so later edits notify a parent again.
                onBuilt();
                return result;
            }

            /**
             * Freezes the list by wrapping it unmodifiable and clearing bit 0x2, so the builder
             * copies before its next edit instead of failing on the shared wrapper.
             */
            private void buildPartialRepeatedFields(BasicMutableConfigPropModelProto.ClassifiedPropertyPB result) {
                if (propsBuilder_ == null) {
                    if (((bitField0_ & 0x00000002) != 0)) {
                        props_ = java.util.Collections.unmodifiableList(props_);
                        bitField0_ = (bitField0_ & ~0x00000002);
                    }
                    result.props_ = props_;
                } else {
                    // In builder mode each element's builder is built and the result list is
                    // immutable.
                    result.props_ = propsBuilder_.build();
                }
            }

            /**
             * The id is copied only when bit 0x1 is set; the message keeps no presence bits, so
             * nothing else is carried over.
             */
            private void buildPartial0(BasicMutableConfigPropModelProto.ClassifiedPropertyPB result) {
                int from_bitField0_ = bitField0_;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    // The raw form is copied, String or ByteString, so no conversion happens at
                    // build time.
                    result.typeId_ = typeId_;
                }
            }

            /**
             * The overrides from clone through addRepeatedField only narrow the return type for
             * chaining.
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
                // This exact type gets the typed merge; other messages use the superclass's
                // reflective merge.
                if (other instanceof BasicMutableConfigPropModelProto.ClassifiedPropertyPB) {
                    return mergeFrom((BasicMutableConfigPropModelProto.ClassifiedPropertyPB)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(BasicMutableConfigPropModelProto.ClassifiedPropertyPB other) {
                // Merging the default changes nothing, so it returns at once.
                if (other == BasicMutableConfigPropModelProto.ClassifiedPropertyPB.getDefaultInstance()) return this;
                // Only a non-empty id overwrites ours: "x" merged with "" stays "x", merged with
                // "y" becomes "y".
                if (!other.getTypeId().isEmpty()) {
                    // Takes the other message's raw representation directly, without decoding or
                    // encoding.
                    typeId_ = other.typeId_;
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                if (propsBuilder_ == null) {
                    if (!other.props_.isEmpty()) {
                        // When our list is empty the other immutable list is adopted by reference
                        // and the flag cleared, so the next edit copies it.
                        if (props_.isEmpty()) {
                            props_ = other.props_;
                            bitField0_ = (bitField0_ & ~0x00000002);
                        } else {
                            // Otherwise the list is made private and the other entries are
                            // appended after ours.
                            ensurePropsIsMutable();
                            props_.addAll(other.props_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.props_.isEmpty()) {
                        // An empty field builder is dropped so the other list can be adopted; it
                        // comes back immediately only under alwaysUseFieldBuilders.
                        if (propsBuilder_.isEmpty()) {
                            propsBuilder_.dispose();
                            propsBuilder_ = null;
                            props_ = other.props_;
                            bitField0_ = (bitField0_ & ~0x00000002);
                            propsBuilder_ =
                                    BasicMutableConfigPropModelProto.ClassifiedPropertyPB.alwaysUseFieldBuilders ?
                                             getPropsFieldBuilder() : null;
                        } else {
                            // A non-empty field builder keeps its entries and appends the other
                            // ones.
                            propsBuilder_.addAllMessages(other.props_);
                        }
                    }
                }
                // Carries the other message's unknown fields into this builder.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // No required fields, so every builder state can be built.
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // Rejects a null registry before reading anything.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // Zero marks end of input or of this message's length limit and ends the
                        // loop.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // Tag 10 is field 1 with wire type 2; readStringRequireUtf8 rejects
                            // invalid UTF-8 with a parse exception, and a later id record replaces
                            // an earlier one.
                            case 10: {
                                typeId_ = input.readStringRequireUtf8();
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            // Tag 18 is field 2 with wire type 2; each record becomes one
                            // ClassifiedChildPropPB appended to the active representation.
                            case 18: {
                                ClassifiedChildPropPB m =
                                        input.readMessage(
                                                ClassifiedChildPropPB.parser(),
                                                extensionRegistry);
                                if (propsBuilder_ == null) {
                                    ensurePropsIsMutable();
                                    props_.add(m);
                                } else {
                                    propsBuilder_.addMessage(m);
                                }
                                break;
                            } // case 18
                            // Other tags, including field 1 or 2 sent with another wire type, are
                            // kept as unknown fields; only an end-group tag stops the loop here.
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // Restores the original IOException when a parse error wraps one.
                    throw e.unwrapIOException();
                } finally {
                    // Notifies a parent even after a failure; entries read so far stay in the
                    // builder for PARSER's unfinished message.
                    onChanged();
                } // finally
                return this;
            }
            /**
             * Bit 0x1 marks the id as set and bit 0x2 means props_ is a private ArrayList this
             * builder may change in place.
             */
            private int bitField0_;

            /**
             * String or ByteString, like the message's field, starting as the empty string.
             */
            private Object typeId_ = "";
            /**
             * <code>string typeId = 1;</code>
             * @return The typeId.
             */
            public String getTypeId() {
                // Decodes stored bytes once and caches the String for later reads.
                Object ref = typeId_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    typeId_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <code>string typeId = 1;</code>
             * @return The bytes for typeId.
             */
            public ByteString
            getTypeIdBytes() {
                // Encodes a stored String once and caches the bytes, which buildPartial0 then
                // copies as they are.
                Object ref = typeId_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    typeId_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }
            /**
             * <code>string typeId = 1;</code>
             * @param value The typeId to set.
             * @return This builder for chaining.
             */
            public Builder setTypeId(
                    String value) {
                // Null is rejected; the empty string is accepted and sets bit 0x1, though the
                // encoder omits it.
                if (value == null) { throw new NullPointerException(); }
                typeId_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }
            /**
             * <code>string typeId = 1;</code>
             * @return This builder for chaining.
             */
            public Builder clearTypeId() {
                // Restores the default instance's id, the empty string, and clears the flag.
                typeId_ = getDefaultInstance().getTypeId();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
                return this;
            }
            /**
             * <code>string typeId = 1;</code>
             * @param value The bytes for typeId to set.
             * @return This builder for chaining.
             */
            public Builder setTypeIdBytes(
                    ByteString value) {
                if (value == null) { throw new NullPointerException(); }
                // Bytes that aren't valid UTF-8 are rejected before being stored, so getTypeId can
                // always decode them.
                checkByteStringIsUtf8(value);
                typeId_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * Starts as the shared immutable empty list with bit 0x2 clear.
             */
            private java.util.List<ClassifiedChildPropPB> props_ =
                    java.util.Collections.emptyList();
            /**
             * Copy on write: the first edit after sharing or freezing copies into a new ArrayList
             * and sets bit 0x2; later calls do nothing.
             */
            private void ensurePropsIsMutable() {
                if (!((bitField0_ & 0x00000002) != 0)) {
                    props_ = new java.util.ArrayList<ClassifiedChildPropPB>(props_);
                    bitField0_ |= 0x00000002;
                }
            }

            /**
             * While non-null it owns the entries and props_ is null, so each list method checks it
             * first.
             */
            private RepeatedFieldBuilderV3<
                    ClassifiedChildPropPB, ClassifiedChildPropPB.Builder, ClassifiedChildPropPBOrBuilder> propsBuilder_;

            /**
             * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
             */
            public java.util.List<ClassifiedChildPropPB> getPropsList() {
                // Read-only view, so callers can't change the list behind the copy-on-write flag.
                if (propsBuilder_ == null) {
                    return java.util.Collections.unmodifiableList(props_);
                } else {
                    return propsBuilder_.getMessageList();
                }
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
             */
            public int getPropsCount() {
                if (propsBuilder_ == null) {
                    return props_.size();
                } else {
                    return propsBuilder_.getCount();
                }
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
             */
            public ClassifiedChildPropPB getProps(int index) {
                if (propsBuilder_ == null) {
                    return props_.get(index);
                } else {
                    return propsBuilder_.getMessage(index);
                }
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
             */
            public Builder setProps(
                    int index, ClassifiedChildPropPB value) {
                // Null is rejected in plain mode; a bad index makes the list throw
                // IndexOutOfBoundsException.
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
             * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
             */
            public Builder setProps(
                    int index, ClassifiedChildPropPB.Builder builderForValue) {
                // Builds the given builder now; later changes to it aren't seen.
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
             * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
             */
            public Builder addProps(ClassifiedChildPropPB value) {
                // Appends after making the list private, so a shared list is never changed in
                // place.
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
             * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
             */
            public Builder addProps(
                    int index, ClassifiedChildPropPB value) {
                // Inserts at index and shifts the rest: adding x at 0 to [a] gives [x, a].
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
             * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
             */
            public Builder addProps(
                    ClassifiedChildPropPB.Builder builderForValue) {
                // Builds the given builder at once and appends the result.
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
             * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
             */
            public Builder addProps(
                    int index, ClassifiedChildPropPB.Builder builderForValue) {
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
             * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
             */
            public Builder addAllProps(
                    Iterable<? extends ClassifiedChildPropPB> values) {
                // Makes the list private, then the runtime helper appends each value in order.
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
             * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
             */
            public Builder clearProps() {
                // Plain mode returns to the shared empty list; builder mode empties the field
                // builder.
                if (propsBuilder_ == null) {
                    props_ = java.util.Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000002);
                    onChanged();
                } else {
                    propsBuilder_.clear();
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
             */
            public Builder removeProps(int index) {
                // Removal shifts later entries down by one.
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
             * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
             */
            public ClassifiedChildPropPB.Builder getPropsBuilder(
                    int index) {
                // Puts the list into builder mode for good; edits through the returned builder
                // appear in later reads.
                return getPropsFieldBuilder().getBuilder(index);
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
             */
            public ClassifiedChildPropPBOrBuilder getPropsOrBuilder(
                    int index) {
                if (propsBuilder_ == null) {
                    // May return a live element builder in builder mode rather than a message.
                    return props_.get(index);  } else {
                    return propsBuilder_.getMessageOrBuilder(index);
                }
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
             */
            public java.util.List<? extends ClassifiedChildPropPBOrBuilder>
                getPropsOrBuilderList() {
                // Builder mode can mix messages and element builders in the returned list.
                if (propsBuilder_ != null) {
                    return propsBuilder_.getMessageOrBuilderList();
                } else {
                    return java.util.Collections.unmodifiableList(props_);
                }
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
             */
            public ClassifiedChildPropPB.Builder addPropsBuilder() {
                // Appends a default entry and returns its builder for in-place filling.
                return getPropsFieldBuilder().addBuilder(
                        ClassifiedChildPropPB.getDefaultInstance());
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
             */
            public ClassifiedChildPropPB.Builder addPropsBuilder(
                    int index) {
                // Inserts a default entry at index and returns its builder.
                return getPropsFieldBuilder().addBuilder(
                        index, ClassifiedChildPropPB.getDefaultInstance());
            }
            /**
             * <code>repeated .common.protobuf.ClassifiedChildPropPB props = 2;</code>
             */
            public java.util.List<ClassifiedChildPropPB.Builder>
                getPropsBuilderList() {
                // Returns a builder for every entry, turning each one editable.
                return getPropsFieldBuilder().getBuilderList();
            }
            private RepeatedFieldBuilderV3<
                    ClassifiedChildPropPB, ClassifiedChildPropPB.Builder, ClassifiedChildPropPBOrBuilder>
                    getPropsFieldBuilder() {
                // Created lazily from the current list, with bit 0x2 telling it whether it may
                // change that list; props_ is then nulled.
                if (propsBuilder_ == null) {
                    propsBuilder_ = new RepeatedFieldBuilderV3<>(
                            props_,
                            ((bitField0_ & 0x00000002) != 0),
                            getParentForChildren(),
                            isClean());
                    props_ = null;
                }
                return propsBuilder_;
            }
            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Overridden only for the return type; the superclass replaces the unknown fields.
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Merges into the unknown fields already held instead of replacing them.
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:common.protobuf.ClassifiedPropertyPB)
        }

        // @@protoc_insertion_point(class_scope:common.protobuf.ClassifiedPropertyPB)
        private static final BasicMutableConfigPropModelProto.ClassifiedPropertyPB DEFAULT_INSTANCE;
        static {
            // The single empty ClassifiedPropertyPB that identity checks compare against.
            DEFAULT_INSTANCE = new BasicMutableConfigPropModelProto.ClassifiedPropertyPB();
        }

        /**
         * Always returns the same immutable object.
         */
        public static BasicMutableConfigPropModelProto.ClassifiedPropertyPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<ClassifiedPropertyPB>
                PARSER = new AbstractParser<>() {
            @Override
            public ClassifiedPropertyPB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // Each parse fills a fresh builder.
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // Attaches what was read before the failure as the unfinished message.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    // Converts an initialization failure into the parse exception type with the
                    // partial message attached.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    // Wraps other IO failures to keep the declared exception type.
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                return builder.buildPartial();
            }
        };

        /**
         * Used by the top-level message's parse loop to read each field-3 record into one
         * ClassifiedPropertyPB.
         */
        public static Parser<ClassifiedPropertyPB> parser() {
            return PARSER;
        }

        @Override
        public Parser<ClassifiedPropertyPB> getParserForType() {
            // Same parser, reached through an instance.
            return PARSER;
        }

        @Override
        public BasicMutableConfigPropModelProto.ClassifiedPropertyPB getDefaultInstanceForType() {
            // Instance route to the shared default.
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Read-only contract for a ClassifiedChildPropPB message or builder: one optional parent
     * property and a list of child properties, both BasicDescriptivePropertyPB.
     */
    public interface ClassifiedChildPropPBOrBuilder extends
            // @@protoc_insertion_point(interface_extends:common.protobuf.ClassifiedChildPropPB)
            MessageOrBuilder {

        /**
         * <code>.common.protobuf.BasicDescriptivePropertyPB parentProp = 1;</code>
         * @return Whether the parentProp field is set.
         */
        boolean hasParentProp();
        /**
         * <code>.common.protobuf.BasicDescriptivePropertyPB parentProp = 1;</code>
         * @return The parentProp.
         */
        BasicDescriptivePropertyProto.BasicDescriptivePropertyPB getParentProp();
        /**
         * <code>.common.protobuf.BasicDescriptivePropertyPB parentProp = 1;</code>
         */
        BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder getParentPropOrBuilder();

        /**
         * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
         */
        java.util.List<BasicDescriptivePropertyProto.BasicDescriptivePropertyPB>
            getChildPropsList();
        /**
         * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
         */
        BasicDescriptivePropertyProto.BasicDescriptivePropertyPB getChildProps(int index);
        /**
         * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
         */
        int getChildPropsCount();
        /**
         * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
         */
        java.util.List<? extends BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder>
            getChildPropsOrBuilderList();
        /**
         * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
         */
        BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder getChildPropsOrBuilder(
                int index);
    }
    /**
     * Protobuf type {@code common.protobuf.ClassifiedChildPropPB}
     */
    public static final class ClassifiedChildPropPB extends
            GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:common.protobuf.ClassifiedChildPropPB)
            ClassifiedChildPropPBOrBuilder {
    /**
     * Pins the Java serialization version of the class to zero.
     */
    private static final long serialVersionUID = 0L;
        // Use ClassifiedChildPropPB.newBuilder() to construct.
        private ClassifiedChildPropPB(GeneratedMessageV3.Builder<?> builder) {
            // Reached only from this type's Builder.buildPartial, which fills in the fields
            // afterwards.
            super(builder);
        }
        private ClassifiedChildPropPB() {
            // Only the list needs setting; parentProp_ stays null, which the getters map to the
            // default property.
            childProps_ = java.util.Collections.emptyList();
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            // A fresh empty message, a separate object from DEFAULT_INSTANCE.
            return new ClassifiedChildPropPB();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            // Index 2 of the file's message types, from the outer static initializer.
            return BasicMutableConfigPropModelProto.internal_static_common_protobuf_ClassifiedChildPropPB_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Binds the names ParentProp and ChildProps for reflective access on first use.
            return BasicMutableConfigPropModelProto.internal_static_common_protobuf_ClassifiedChildPropPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            BasicMutableConfigPropModelProto.ClassifiedChildPropPB.class, BasicMutableConfigPropModelProto.ClassifiedChildPropPB.Builder.class);
        }

        /**
         * Only bit 0x1 is used in the message, marking parentProp as set; the child list counts as
         * set when non-empty.
         */
        private int bitField0_;
        public static final int PARENTPROP_FIELD_NUMBER = 1;
        /**
         * Null means unset; accessors return the default BasicDescriptivePropertyPB instead.
         */
        private BasicDescriptivePropertyProto.BasicDescriptivePropertyPB parentProp_;
        /**
         * <code>.common.protobuf.BasicDescriptivePropertyPB parentProp = 1;</code>
         * @return Whether the parentProp field is set.
         */
        @Override
        public boolean hasParentProp() {
            // Presence comes from the bit, so a parent set to an empty property still counts as
            // present.
            return ((bitField0_ & 0x00000001) != 0);
        }
        /**
         * <code>.common.protobuf.BasicDescriptivePropertyPB parentProp = 1;</code>
         * @return The parentProp.
         */
        @Override
        public BasicDescriptivePropertyProto.BasicDescriptivePropertyPB getParentProp() {
            // Never null; hasParentProp is the only way to tell unset from empty.
            return parentProp_ == null ? BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.getDefaultInstance() : parentProp_;
        }
        /**
         * <code>.common.protobuf.BasicDescriptivePropertyPB parentProp = 1;</code>
         */
        @Override
        public BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder getParentPropOrBuilder() {
            // The built message is its own view, so this returns the same object as getParentProp.
            return parentProp_ == null ? BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.getDefaultInstance() : parentProp_;
        }

        public static final int CHILDPROPS_FIELD_NUMBER = 2;
        /**
         * Holds an immutable list: the shared empty list, a frozen wrapper, an adopted list or a
         * field builder's output.
         */
        @SuppressWarnings("serial")
        private java.util.List<BasicDescriptivePropertyProto.BasicDescriptivePropertyPB> childProps_;
        /**
         * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
         */
        @Override
        public java.util.List<BasicDescriptivePropertyProto.BasicDescriptivePropertyPB> getChildPropsList() {
            // Returned without copying; the stored list rejects changes.
            return childProps_;
        }
        /**
         * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
         */
        @Override
        public java.util.List<? extends BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder>
            getChildPropsOrBuilderList() {
            return childProps_;
        }
        /**
         * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
         */
        @Override
        public int getChildPropsCount() {
            return childProps_.size();
        }
        /**
         * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
         */
        @Override
        public BasicDescriptivePropertyProto.BasicDescriptivePropertyPB getChildProps(int index) {
            // Out-of-range indexes throw IndexOutOfBoundsException from the list.
            return childProps_.get(index);
        }
        /**
         * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
         */
        @Override
        public BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder getChildPropsOrBuilder(
                int index) {
            return childProps_.get(index);
        }

        /**
         * Same -1, 1, 0 cache pattern as the other types.
         */
        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            // No required fields and no nested checks, so the first call records 1 and returns
            // true.
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                                throws java.io.IOException {
            // The parent is written whenever its bit is set, even if empty, so presence survives a
            // round trip.
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeMessage(1, getParentProp());
            }
            // Each child becomes its own field-2 record in list order.
            for (int i = 0; i < childProps_.size(); i++) {
                output.writeMessage(2, childProps_.get(i));
            }
            // Unknown fields go last, preserved from parsing.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            // A stored size other than -1 is reused, since the message can't change.
            if (size != -1) return size;

            size = 0;
            // Mirrors writeTo condition for condition, as callers size output from this value.
            if (((bitField0_ & 0x00000001) != 0)) {
                size += CodedOutputStream.computeMessageSize(1, getParentProp());
            }
            for (int i = 0; i < childProps_.size(); i++) {
                size += CodedOutputStream.computeMessageSize(2, childProps_.get(i));
            }
            // Adds the unknown fields' encoded size, matching what writeTo emits.
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            // Other objects use the superclass comparison.
            if (!(obj instanceof BasicMutableConfigPropModelProto.ClassifiedChildPropPB)) {
                return super.equals(obj);
            }
            BasicMutableConfigPropModelProto.ClassifiedChildPropPB other = (BasicMutableConfigPropModelProto.ClassifiedChildPropPB) obj;

            // Presence is compared first, so unset and set-to-empty parents make the messages
            // unequal.
            if (hasParentProp() != other.hasParentProp()) return false;
            if (hasParentProp()) {
                if (!getParentProp()
                        .equals(other.getParentProp())) return false;
            }
            // Children are compared pairwise in order.
            if (!getChildPropsList()
                    .equals(other.getChildPropsList())) return false;
            // Differing unknown fields make messages unequal.
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // 0 means not yet computed; a real hash of 0 is recomputed each call.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            // The parent contributes only when present, matching equals.
            if (hasParentProp()) {
                hash = (37 * hash) + PARENTPROP_FIELD_NUMBER;
                hash = (53 * hash) + getParentProp().hashCode();
            }
            // An empty child list adds nothing, consistent with equals.
            if (getChildPropsCount() > 0) {
                hash = (37 * hash) + CHILDPROPS_FIELD_NUMBER;
                hash = (53 * hash) + getChildPropsList().hashCode();
            }
            // Unknown fields come in last with multiplier 29, as in the other types.
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * All parseFrom variants hand off to PARSER; in-memory ones report bad bytes as
         * InvalidProtocolBufferException.
         */
        public static BasicMutableConfigPropModelProto.ClassifiedChildPropPB parseFrom(
                java.nio.ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static BasicMutableConfigPropModelProto.ClassifiedChildPropPB parseFrom(
                java.nio.ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static BasicMutableConfigPropModelProto.ClassifiedChildPropPB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static BasicMutableConfigPropModelProto.ClassifiedChildPropPB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static BasicMutableConfigPropModelProto.ClassifiedChildPropPB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static BasicMutableConfigPropModelProto.ClassifiedChildPropPB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Reads to end of stream, since there is no overall length.
         */
        public static BasicMutableConfigPropModelProto.ClassifiedChildPropPB parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static BasicMutableConfigPropModelProto.ClassifiedChildPropPB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }
        /**
         * Reads a varint length prefix first and returns null at end of stream.
         */
        public static BasicMutableConfigPropModelProto.ClassifiedChildPropPB parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }
        public static BasicMutableConfigPropModelProto.ClassifiedChildPropPB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        /**
         * Reuses a caller-configured CodedInputStream.
         */
        public static BasicMutableConfigPropModelProto.ClassifiedChildPropPB parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static BasicMutableConfigPropModelProto.ClassifiedChildPropPB parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() { return newBuilder(); }
        public static Builder newBuilder() {
            // Blank builder via the default instance's no-merge branch.
            return DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(BasicMutableConfigPropModelProto.ClassifiedChildPropPB prototype) {
            // Copies the prototype, adopting its child list by reference until the first edit.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            // A non-default message is merged into a new builder, leaving this message untouched
            // by later edits.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            // Parent-aware builder used when this type is edited inside a ClassifiedPropertyPB
            // builder's entry list.
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code common.protobuf.ClassifiedChildPropPB}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                // @@protoc_insertion_point(builder_implements:common.protobuf.ClassifiedChildPropPB)
                BasicMutableConfigPropModelProto.ClassifiedChildPropPBOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                // Same descriptor as the message.
                return BasicMutableConfigPropModelProto.internal_static_common_protobuf_ClassifiedChildPropPB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                // Same accessor table, bound to message and Builder classes.
                return BasicMutableConfigPropModelProto.internal_static_common_protobuf_ClassifiedChildPropPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                BasicMutableConfigPropModelProto.ClassifiedChildPropPB.class, BasicMutableConfigPropModelProto.ClassifiedChildPropPB.Builder.class);
            }

            // Construct using com.garvozo.ignition.common.protocolbuffers.BasicMutableConfigPropModelProto.ClassifiedChildPropPB.newBuilder()
            private Builder() {
                // May switch both message fields to builder mode at once.
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                // Registers the parent for change propagation before any field builder is created.
                super(parent);
                maybeForceBuilderInitialization();
            }
            private void maybeForceBuilderInitialization() {
                // Under alwaysUseFieldBuilders both the parent field and the child list enter
                // builder mode immediately.
                if (BasicMutableConfigPropModelProto.ClassifiedChildPropPB.alwaysUseFieldBuilders) {
                    getParentPropFieldBuilder();
                    getChildPropsFieldBuilder();
                }
            }
            @Override
            public Builder clear() {
                // The parent's builder is disposed and dropped, while a child-list builder is kept
                // and emptied.
                super.clear();
                // Drops the parent's presence bit and the mutable-list flag together.
                bitField0_ = 0;
                parentProp_ = null;
                if (parentPropBuilder_ != null) {
                    parentPropBuilder_.dispose();
                    parentPropBuilder_ = null;
                }
                if (childPropsBuilder_ == null) {
                    childProps_ = java.util.Collections.emptyList();
                } else {
                    childProps_ = null;
                    childPropsBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000002);
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return BasicMutableConfigPropModelProto.internal_static_common_protobuf_ClassifiedChildPropPB_descriptor;
            }

            @Override
            public BasicMutableConfigPropModelProto.ClassifiedChildPropPB getDefaultInstanceForType() {
                // Generic code reaches the message's default through this.
                return BasicMutableConfigPropModelProto.ClassifiedChildPropPB.getDefaultInstance();
            }

            @Override
            public BasicMutableConfigPropModelProto.ClassifiedChildPropPB build() {
                // isInitialized only returns true, so build equals buildPartial here.
                BasicMutableConfigPropModelProto.ClassifiedChildPropPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public BasicMutableConfigPropModelProto.ClassifiedChildPropPB buildPartial() {
                // List first, since it may clear bit 0x2; bits 0x2 alone become 0 and
                // buildPartial0 is skipped, while 0x3 become 0x1 and the parent is copied.
                BasicMutableConfigPropModelProto.ClassifiedChildPropPB result = new BasicMutableConfigPropModelProto.ClassifiedChildPropPB(this);
                buildPartialRepeatedFields(result);
                if (bitField0_ != 0) { buildPartial0(result); }
                // Resets change state so the next edit notifies a parent again.
                onBuilt();
                return result;
            }

            /**
             * Freezes the list by wrapping it and clearing bit 0x2, so the builder's next edit
             * copies instead of failing on the wrapper.
             */
            private void buildPartialRepeatedFields(BasicMutableConfigPropModelProto.ClassifiedChildPropPB result) {
                if (childPropsBuilder_ == null) {
                    if (((bitField0_ & 0x00000002) != 0)) {
                        childProps_ = java.util.Collections.unmodifiableList(childProps_);
                        bitField0_ = (bitField0_ & ~0x00000002);
                    }
                    result.childProps_ = childProps_;
                } else {
                    // In builder mode the field builder yields an immutable list of built
                    // children.
                    result.childProps_ = childPropsBuilder_.build();
                }
            }

            /**
             * Copies the parent only when bit 0x1 is set, building a nested builder if one is
             * active, and carries that bit to the message.
             */
            private void buildPartial0(BasicMutableConfigPropModelProto.ClassifiedChildPropPB result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    // Building here means later edits to the nested builder don't alter this
                    // message.
                    result.parentProp_ = parentPropBuilder_ == null
                            ? parentProp_
                            : parentPropBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                // Only the parent's presence bit reaches the message.
                result.bitField0_ |= to_bitField0_;
            }

            /**
             * The overrides from clone through addRepeatedField only narrow the return type for
             * chaining.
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
                // This exact type takes the typed merge; other messages fall back to the
                // reflective superclass merge.
                if (other instanceof BasicMutableConfigPropModelProto.ClassifiedChildPropPB) {
                    return mergeFrom((BasicMutableConfigPropModelProto.ClassifiedChildPropPB)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(BasicMutableConfigPropModelProto.ClassifiedChildPropPB other) {
                // Merging the default changes nothing and returns immediately.
                if (other == BasicMutableConfigPropModelProto.ClassifiedChildPropPB.getDefaultInstance()) return this;
                // The parent is merged into ours field by field rather than replaced.
                if (other.hasParentProp()) {
                    mergeParentProp(other.getParentProp());
                }
                if (childPropsBuilder_ == null) {
                    if (!other.childProps_.isEmpty()) {
                        // An empty list adopts the other's immutable list by reference and clears
                        // the flag, so the next edit copies it.
                        if (childProps_.isEmpty()) {
                            childProps_ = other.childProps_;
                            bitField0_ = (bitField0_ & ~0x00000002);
                        } else {
                            // Otherwise our list is made private and the other children are
                            // appended after ours.
                            ensureChildPropsIsMutable();
                            childProps_.addAll(other.childProps_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.childProps_.isEmpty()) {
                        // An empty field builder is dropped so the other list can be adopted, and
                        // recreated at once only under alwaysUseFieldBuilders.
                        if (childPropsBuilder_.isEmpty()) {
                            childPropsBuilder_.dispose();
                            childPropsBuilder_ = null;
                            childProps_ = other.childProps_;
                            bitField0_ = (bitField0_ & ~0x00000002);
                            childPropsBuilder_ =
                                    BasicMutableConfigPropModelProto.ClassifiedChildPropPB.alwaysUseFieldBuilders ?
                                             getChildPropsFieldBuilder() : null;
                        } else {
                            // A non-empty field builder keeps its children and appends the others.
                            childPropsBuilder_.addAllMessages(other.childProps_);
                        }
                    }
                }
                // Unrecognised fields from the other message are carried over.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // No required fields, so the builder can always build.
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // Rejects a null registry before reading.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // Zero ends the loop at end of input or of this message's length limit.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // Tag 10 is field 1 with wire type 2; it is read into the parent's
                            // nested builder, so repeated records merge, and bit 0x1 is set even
                            // for an empty record.
                            case 10: {
                                input.readMessage(
                                        getParentPropFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            // Tag 18 is field 2 with wire type 2; each record becomes one child
                            // appended to the active representation.
                            case 18: {
                                BasicDescriptivePropertyProto.BasicDescriptivePropertyPB m =
                                        input.readMessage(
                                                BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.parser(),
                                                extensionRegistry);
                                if (childPropsBuilder_ == null) {
                                    ensureChildPropsIsMutable();
                                    childProps_.add(m);
                                } else {
                                    childPropsBuilder_.addMessage(m);
                                }
                                break;
                            } // case 18
                            // Other tags become unknown fields; an end-group tag stops the loop.
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // Restores the original IOException wrapped in a parse error.
                    throw e.unwrapIOException();
                } finally {
                    // Notifies a parent even after failure; children read so far remain for the
                    // unfinished message.
                    onChanged();
                } // finally
                return this;
            }
            /**
             * Bit 0x1 marks the parent as set and bit 0x2 means childProps_ is a private ArrayList
             * this builder may change.
             */
            private int bitField0_;

            /**
             * Active only while parentPropBuilder_ is null; once that builder exists this field is
             * nulled.
             */
            private BasicDescriptivePropertyProto.BasicDescriptivePropertyPB parentProp_;
            private SingleFieldBuilderV3<
                    BasicDescriptivePropertyProto.BasicDescriptivePropertyPB, BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder, BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder> parentPropBuilder_;
            /**
             * <code>.common.protobuf.BasicDescriptivePropertyPB parentProp = 1;</code>
             * @return Whether the parentProp field is set.
             */
            public boolean hasParentProp() {
                // Reflects the builder's bit, set by setters, merges, parsing and
                // getParentPropBuilder.
                return ((bitField0_ & 0x00000001) != 0);
            }
            /**
             * <code>.common.protobuf.BasicDescriptivePropertyPB parentProp = 1;</code>
             * @return The parentProp.
             */
            public BasicDescriptivePropertyProto.BasicDescriptivePropertyPB getParentProp() {
                // In builder mode the nested builder supplies a message built from its current
                // state.
                if (parentPropBuilder_ == null) {
                    return parentProp_ == null ? BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.getDefaultInstance() : parentProp_;
                } else {
                    return parentPropBuilder_.getMessage();
                }
            }
            /**
             * <code>.common.protobuf.BasicDescriptivePropertyPB parentProp = 1;</code>
             */
            public Builder setParentProp(BasicDescriptivePropertyProto.BasicDescriptivePropertyPB value) {
                // Null is rejected in plain mode; in builder mode the value goes to the field
                // builder.
                if (parentPropBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    parentProp_ = value;
                } else {
                    parentPropBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }
            /**
             * <code>.common.protobuf.BasicDescriptivePropertyPB parentProp = 1;</code>
             */
            public Builder setParentProp(
                    BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder builderForValue) {
                // Builds the given builder at once; later changes to it aren't seen here.
                if (parentPropBuilder_ == null) {
                    parentProp_ = builderForValue.build();
                } else {
                    parentPropBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }
            /**
             * <code>.common.protobuf.BasicDescriptivePropertyPB parentProp = 1;</code>
             */
            public Builder mergeParentProp(BasicDescriptivePropertyProto.BasicDescriptivePropertyPB value) {
                // A real value already held is merged field by field through the nested builder;
                // an unset or default value is simply replaced by the incoming one.
                if (parentPropBuilder_ == null) {
                    if (((bitField0_ & 0x00000001) != 0) &&
                            parentProp_ != null &&
                            parentProp_ != BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.getDefaultInstance()) {
                        getParentPropBuilder().mergeFrom(value);
                    } else {
                        parentProp_ = value;
                    }
                } else {
                    parentPropBuilder_.mergeFrom(value);
                }
                if (parentProp_ != null) {
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                return this;
            }
            /**
             * <code>.common.protobuf.BasicDescriptivePropertyPB parentProp = 1;</code>
             */
            public Builder clearParentProp() {
                // Disposing detaches the nested builder so builders handed out earlier no longer
                // affect this one.
                bitField0_ = (bitField0_ & ~0x00000001);
                parentProp_ = null;
                if (parentPropBuilder_ != null) {
                    parentPropBuilder_.dispose();
                    parentPropBuilder_ = null;
                }
                onChanged();
                return this;
            }
            /**
             * <code>.common.protobuf.BasicDescriptivePropertyPB parentProp = 1;</code>
             */
            public BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder getParentPropBuilder() {
                // Marks the parent present before returning, so a build reports it present even if
                // the returned builder is never edited.
                bitField0_ |= 0x00000001;
                onChanged();
                return getParentPropFieldBuilder().getBuilder();
            }
            /**
             * <code>.common.protobuf.BasicDescriptivePropertyPB parentProp = 1;</code>
             */
            public BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder getParentPropOrBuilder() {
                // Returns a view without building a message.
                if (parentPropBuilder_ != null) {
                    return parentPropBuilder_.getMessageOrBuilder();
                } else {
                    return parentProp_ == null ?
                            BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.getDefaultInstance() : parentProp_;
                }
            }
            /**
             * <code>.common.protobuf.BasicDescriptivePropertyPB parentProp = 1;</code>
             */
            private SingleFieldBuilderV3<
                    BasicDescriptivePropertyProto.BasicDescriptivePropertyPB, BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder, BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder>
                    getParentPropFieldBuilder() {
                // Created lazily, seeded with the current parent and this builder as its parent;
                // the plain field is then nulled to keep one representation.
                if (parentPropBuilder_ == null) {
                    parentPropBuilder_ = new SingleFieldBuilderV3<>(
                            getParentProp(),
                            getParentForChildren(),
                            isClean());
                    parentProp_ = null;
                }
                return parentPropBuilder_;
            }

            /**
             * Starts as the shared immutable empty list with bit 0x2 clear.
             */
            private java.util.List<BasicDescriptivePropertyProto.BasicDescriptivePropertyPB> childProps_ =
                    java.util.Collections.emptyList();
            /**
             * Copy on write: first edit after sharing copies to a new ArrayList and sets bit 0x2.
             */
            private void ensureChildPropsIsMutable() {
                if (!((bitField0_ & 0x00000002) != 0)) {
                    childProps_ = new java.util.ArrayList<BasicDescriptivePropertyProto.BasicDescriptivePropertyPB>(childProps_);
                    bitField0_ |= 0x00000002;
                }
            }

            /**
             * While non-null it owns the children and childProps_ is null.
             */
            private RepeatedFieldBuilderV3<
                    BasicDescriptivePropertyProto.BasicDescriptivePropertyPB, BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder, BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder> childPropsBuilder_;

            /**
             * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
             */
            public java.util.List<BasicDescriptivePropertyProto.BasicDescriptivePropertyPB> getChildPropsList() {
                // Read-only view, so the copy-on-write flag can't be bypassed.
                if (childPropsBuilder_ == null) {
                    return java.util.Collections.unmodifiableList(childProps_);
                } else {
                    return childPropsBuilder_.getMessageList();
                }
            }
            /**
             * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
             */
            public int getChildPropsCount() {
                // Counts whichever representation is active.
                if (childPropsBuilder_ == null) {
                    return childProps_.size();
                } else {
                    return childPropsBuilder_.getCount();
                }
            }
            /**
             * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
             */
            public BasicDescriptivePropertyProto.BasicDescriptivePropertyPB getChildProps(int index) {
                if (childPropsBuilder_ == null) {
                    return childProps_.get(index);
                } else {
                    return childPropsBuilder_.getMessage(index);
                }
            }
            /**
             * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
             */
            public Builder setChildProps(
                    int index, BasicDescriptivePropertyProto.BasicDescriptivePropertyPB value) {
                // Rejects null in plain mode; bad indexes throw IndexOutOfBoundsException from the
                // list.
                if (childPropsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureChildPropsIsMutable();
                    childProps_.set(index, value);
                    onChanged();
                } else {
                    childPropsBuilder_.setMessage(index, value);
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
             */
            public Builder setChildProps(
                    int index, BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder builderForValue) {
                // Builds the given builder now and stores the result.
                if (childPropsBuilder_ == null) {
                    ensureChildPropsIsMutable();
                    childProps_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    childPropsBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
             */
            public Builder addChildProps(BasicDescriptivePropertyProto.BasicDescriptivePropertyPB value) {
                // Appends after making the list private.
                if (childPropsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureChildPropsIsMutable();
                    childProps_.add(value);
                    onChanged();
                } else {
                    childPropsBuilder_.addMessage(value);
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
             */
            public Builder addChildProps(
                    int index, BasicDescriptivePropertyProto.BasicDescriptivePropertyPB value) {
                // Inserts at index, shifting later children up by one.
                if (childPropsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureChildPropsIsMutable();
                    childProps_.add(index, value);
                    onChanged();
                } else {
                    childPropsBuilder_.addMessage(index, value);
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
             */
            public Builder addChildProps(
                    BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder builderForValue) {
                // Builds the given builder at once and appends it.
                if (childPropsBuilder_ == null) {
                    ensureChildPropsIsMutable();
                    childProps_.add(builderForValue.build());
                    onChanged();
                } else {
                    childPropsBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
             */
            public Builder addChildProps(
                    int index, BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder builderForValue) {
                // Builds the given builder and inserts it at index.
                if (childPropsBuilder_ == null) {
                    ensureChildPropsIsMutable();
                    childProps_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    childPropsBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
             */
            public Builder addAllChildProps(
                    Iterable<? extends BasicDescriptivePropertyProto.BasicDescriptivePropertyPB> values) {
                // Makes the list private, then the runtime helper appends each value in order.
                if (childPropsBuilder_ == null) {
                    ensureChildPropsIsMutable();
                    com.google.protobuf.AbstractMessageLite.Builder.addAll(
                            values, childProps_);
                    onChanged();
                } else {
                    childPropsBuilder_.addAllMessages(values);
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
             */
            public Builder clearChildProps() {
                // Plain mode returns to the shared empty list; builder mode empties the field
                // builder.
                if (childPropsBuilder_ == null) {
                    childProps_ = java.util.Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000002);
                    onChanged();
                } else {
                    childPropsBuilder_.clear();
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
             */
            public Builder removeChildProps(int index) {
                // Removal shifts later children down by one.
                if (childPropsBuilder_ == null) {
                    ensureChildPropsIsMutable();
                    childProps_.remove(index);
                    onChanged();
                } else {
                    childPropsBuilder_.remove(index);
                }
                return this;
            }
            /**
             * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
             */
            public BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder getChildPropsBuilder(
                    int index) {
                // Switches the list to builder mode for good; edits through the returned builder
                // show in later reads.
                return getChildPropsFieldBuilder().getBuilder(index);
            }
            /**
             * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
             */
            public BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder getChildPropsOrBuilder(
                    int index) {
                if (childPropsBuilder_ == null) {
                    // May return a live element builder in builder mode.
                    return childProps_.get(index);  } else {
                    return childPropsBuilder_.getMessageOrBuilder(index);
                }
            }
            /**
             * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
             */
            public java.util.List<? extends BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder>
                getChildPropsOrBuilderList() {
                // Builder mode can mix messages and element builders.
                if (childPropsBuilder_ != null) {
                    return childPropsBuilder_.getMessageOrBuilderList();
                } else {
                    return java.util.Collections.unmodifiableList(childProps_);
                }
            }
            /**
             * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
             */
            public BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder addChildPropsBuilder() {
                // Appends a default child and returns its builder for in-place editing.
                return getChildPropsFieldBuilder().addBuilder(
                        BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.getDefaultInstance());
            }
            /**
             * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
             */
            public BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder addChildPropsBuilder(
                    int index) {
                // Inserts a default child at index and returns its builder.
                return getChildPropsFieldBuilder().addBuilder(
                        index, BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.getDefaultInstance());
            }
            /**
             * <code>repeated .common.protobuf.BasicDescriptivePropertyPB childProps = 2;</code>
             */
            public java.util.List<BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder>
                getChildPropsBuilderList() {
                // Gives a builder for every child, making each editable.
                return getChildPropsFieldBuilder().getBuilderList();
            }
            private RepeatedFieldBuilderV3<
                    BasicDescriptivePropertyProto.BasicDescriptivePropertyPB, BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder, BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder>
                    getChildPropsFieldBuilder() {
                // Created lazily from the current list, with bit 0x2 telling it whether it may
                // change that list; childProps_ is then nulled.
                if (childPropsBuilder_ == null) {
                    childPropsBuilder_ = new RepeatedFieldBuilderV3<>(
                            childProps_,
                            ((bitField0_ & 0x00000002) != 0),
                            getParentForChildren(),
                            isClean());
                    childProps_ = null;
                }
                return childPropsBuilder_;
            }
            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Overridden only for the return type.
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Merges into the unknown fields already held.
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:common.protobuf.ClassifiedChildPropPB)
        }

        // @@protoc_insertion_point(class_scope:common.protobuf.ClassifiedChildPropPB)
        private static final BasicMutableConfigPropModelProto.ClassifiedChildPropPB DEFAULT_INSTANCE;
        static {
            // The single empty ClassifiedChildPropPB used in identity checks.
            DEFAULT_INSTANCE = new BasicMutableConfigPropModelProto.ClassifiedChildPropPB();
        }

        /**
         * Always the same immutable object.
         */
        public static BasicMutableConfigPropModelProto.ClassifiedChildPropPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<ClassifiedChildPropPB>
                PARSER = new AbstractParser<>() {
            @Override
            public ClassifiedChildPropPB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // Each parse fills a fresh builder.
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // Attaches what was read before the failure.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    // Converts an initialization failure into a parse exception with the partial
                    // message.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    // Wraps other IO failures in the declared exception type.
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                return builder.buildPartial();
            }
        };

        /**
         * Used by ClassifiedPropertyPB's parse loop to read each field-2 record into one
         * ClassifiedChildPropPB.
         */
        public static Parser<ClassifiedChildPropPB> parser() {
            return PARSER;
        }

        @Override
        public Parser<ClassifiedChildPropPB> getParserForType() {
            // Same parser reached through an instance.
            return PARSER;
        }

        @Override
        public BasicMutableConfigPropModelProto.ClassifiedChildPropPB getDefaultInstanceForType() {
            // Instance route to the shared default.
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * The three descriptor and accessor-table pairs are assigned once in the static block below
     * and read by every nested getDescriptor and internalGetFieldAccessorTable.
     */
    private static final Descriptors.Descriptor
            internal_static_common_protobuf_BasicMutableConfigPropModelPB_descriptor;
    private static final
            GeneratedMessageV3.FieldAccessorTable
            internal_static_common_protobuf_BasicMutableConfigPropModelPB_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_common_protobuf_ClassifiedPropertyPB_descriptor;
    private static final
            GeneratedMessageV3.FieldAccessorTable
            internal_static_common_protobuf_ClassifiedPropertyPB_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_common_protobuf_ClassifiedChildPropPB_descriptor;
    private static final
            GeneratedMessageV3.FieldAccessorTable
            internal_static_common_protobuf_ClassifiedChildPropPB_fieldAccessorTable;

    /**
     * Exposes the file descriptor that the other message holders importing this schema would pass
     * as a dependency.
     */
    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }
    /**
     * Assigned once in the static block; the message descriptors are taken from it by index.
     */
    private static  Descriptors.FileDescriptor
            descriptor;
    static {
        // The literal is the encoded file descriptor that internalBuildGeneratedFileFrom parses;
        // the order of messages inside it fixes the indexes 0, 1 and 2 used below.
        String[] descriptorData = {
                "\n5common/protobuf/basic_mutable_config_pr" +
                        "op_model.proto\022\017common.protobuf\032-common/" +
                        "protobuf/basic_config_prop_model.proto\0320" +
                        "common/protobuf/basic_descriptive_propert" +
                        "y.proto\"\274\001\n\035BasicMutableConfigPropModelP" +
                        "B\022E\n\024basicConfigPropModel\030\001 \001(\0132\'.common" +
                        ".protobuf.BasicConfigPropModelPB\022\024\n\fmode" +
                        "lVersion\030\002 \001(\003\022>\n\017classifiedProps\030\003 \003(\013" +
                        "2%.common.protobuf.ClassifiedPropertyPB\"" +
                        "]\n\024ClassifiedPropertyPB\022\016\n\006typeId\030\001 \001(\t" +
                        "\0225\n\005props\030\002 \003(\0132&.common.protobuf.Classi" +
                        "fiedChildPropPB\"\231\001\n\025ClassifiedChildPropP" +
                        "B\022?\n\nparentProp\030\001 \001(\0132+.common.protobuf" +
                        ".BasicDescriptivePropertyPB\022?\n\nchildProp" +
                        "s\030\002 \003(\0132+.common.protobuf.BasicDescripti" +
                        "vePropertyPBBO\n+com.garvozo." +
                        "ignition.common.protocolbuffersB BasicMut" +
                        "ableConfigPropModelProtob\006proto3"
        };
        // The dependency descriptors let references to BasicConfigPropModelPB and
        // BasicDescriptivePropertyPB resolve, and calling their getDescriptor first triggers those
        // classes' static initialization.
        descriptor = Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom( descriptorData,
                        new Descriptors.FileDescriptor[] {
                                BasicConfigPropModelProto.getDescriptor(),
                                BasicDescriptivePropertyProto.getDescriptor(),
                        });
        // Index 0 in the encoded schema is the top-level message type.
        internal_static_common_protobuf_BasicMutableConfigPropModelPB_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // Names are in field-number order and are matched to accessor methods such as
        // getBasicConfigPropModel, getModelVersion and getClassifiedPropsList.
        internal_static_common_protobuf_BasicMutableConfigPropModelPB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_common_protobuf_BasicMutableConfigPropModelPB_descriptor,
                new String[] { "BasicConfigPropModel", "ModelVersion", "ClassifiedProps", });
        // Index 1 is the type-id entry type.
        internal_static_common_protobuf_ClassifiedPropertyPB_descriptor =
                getDescriptor().getMessageTypes().get(1);
        // TypeId and Props map to the getters and setters of ClassifiedPropertyPB and its Builder.
        internal_static_common_protobuf_ClassifiedPropertyPB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_common_protobuf_ClassifiedPropertyPB_descriptor,
                new String[] { "TypeId", "Props", });
        // Index 2 is the parent-and-children entry type.
        internal_static_common_protobuf_ClassifiedChildPropPB_descriptor =
                getDescriptor().getMessageTypes().get(2);
        // ParentProp and ChildProps map to ClassifiedChildPropPB's accessors.
        internal_static_common_protobuf_ClassifiedChildPropPB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_common_protobuf_ClassifiedChildPropPB_descriptor,
                new String[] { "ParentProp", "ChildProps", });
        // Touching both dependency descriptors again keeps their classes initialized before any
        // message here is used.
        BasicConfigPropModelProto.getDescriptor();
        BasicDescriptivePropertyProto.getDescriptor();
    }


// @@protoc_insertion_point(outer_class_scope)
}
