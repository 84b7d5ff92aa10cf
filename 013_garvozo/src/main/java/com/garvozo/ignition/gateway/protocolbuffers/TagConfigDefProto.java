/*
 * Defines the TagConfigDefPB protocol-buffer message and converts it to and from the protobuf wire
 * format. The message holds two lists of AnyObjectPB values (id and folder), an optional
 * BasicBoundPropertySetPB config, and two int32 numbers, rank and index. Messages are immutable.
 * Values are gathered in the nested Builder, whose buildPartial copies its fields into a fresh
 * message. Parsing runs the other way: PARSER feeds the bytes into a new Builder's stream
 * mergeFrom and then builds the result. Both classes read the descriptor and field accessor table
 * that the outer class's static block builds once, after the two imported descriptors it depends
 * on are available.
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
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;
import com.garvozo.ignition.common.protocolbuffers.AnyObjectProto;
import com.garvozo.ignition.common.protocolbuffers.BasicBoundPropertySetProto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TagConfigDefProto {
    /**
     * Only holds static members and nested types, so the private constructor keeps it from being
     * instantiated.
     */
    private TagConfigDefProto() {
    }

    /**
     * No extensions are registered for this file, so the body is empty and calling it has no
     * effect.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    /**
     * Casting to the lite type picks the other overload, so both registry kinds get the same, here
     * empty, registration.
     */
    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    /**
     * Read-only view shared by the immutable message and its Builder, so code that only reads can
     * take either one without building first. Repeated fields come in list, indexed, count and
     * OrBuilder forms. For config, hasConfig reports presence separately, because both
     * implementations here return a default instance from getConfig rather than null.
     */
    public interface TagConfigDefPBOrBuilder extends MessageOrBuilder {

        /**
         * repeated .common.protobuf.AnyObjectPB id = 1;
         */
        List<AnyObjectProto.AnyObjectPB>
        getIdList();

        /**
         * repeated .common.protobuf.AnyObjectPB id = 1;
         */
        AnyObjectProto.AnyObjectPB getId(int index);

        /**
         * repeated .common.protobuf.AnyObjectPB id = 1;
         */
        int getIdCount();

        /**
         * repeated .common.protobuf.AnyObjectPB id = 1;
         */
        List<? extends AnyObjectProto.AnyObjectPBOrBuilder>
        getIdOrBuilderList();

        /**
         * repeated .common.protobuf.AnyObjectPB id = 1;
         */
        AnyObjectProto.AnyObjectPBOrBuilder getIdOrBuilder(
                int index);

        /**
         * repeated .common.protobuf.AnyObjectPB folder = 2;
         */
        List<AnyObjectProto.AnyObjectPB>
        getFolderList();

        /**
         * repeated .common.protobuf.AnyObjectPB folder = 2;
         */
        AnyObjectProto.AnyObjectPB getFolder(int index);

        /**
         * repeated .common.protobuf.AnyObjectPB folder = 2;
         */
        int getFolderCount();

        /**
         * repeated .common.protobuf.AnyObjectPB folder = 2;
         */
        List<? extends AnyObjectProto.AnyObjectPBOrBuilder>
        getFolderOrBuilderList();

        /**
         * repeated .common.protobuf.AnyObjectPB folder = 2;
         */
        AnyObjectProto.AnyObjectPBOrBuilder getFolderOrBuilder(
                int index);

        /**
         * .common.protobuf.BasicBoundPropertySetPB config = 3;
         */
        boolean hasConfig();

        /**
         * .common.protobuf.BasicBoundPropertySetPB config = 3;
         */
        BasicBoundPropertySetProto.BasicBoundPropertySetPB getConfig();

        /**
         * .common.protobuf.BasicBoundPropertySetPB config = 3;
         */
        BasicBoundPropertySetProto.BasicBoundPropertySetPBOrBuilder getConfigOrBuilder();

        /**
         * int32 rank = 4;
         */
        int getRank();

        /**
         * int32 index = 5;
         */
        int getIndex();
    }

    /**
     * Protobuf type {@code gateway.protobuf.TagConfigDefPB}
     */
    public static final class TagConfigDefPB extends
            GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:gateway.protobuf.TagConfigDefPB)
            TagConfigDefPBOrBuilder {
        private static final long serialVersionUID = 0L;

        // Use TagConfigDefPB.newBuilder() to construct.
        private TagConfigDefPB(GeneratedMessageV3.Builder<?> builder) {
            // The superclass constructor takes the builder's unknown fields. The declared fields
            // stay at their Java defaults until Builder.buildPartial assigns them.
            super(builder);
        }

        /**
         * Empty state used for DEFAULT_INSTANCE and newInstance. Both lists are the shared
         * immutable empty list and config_ stays null, so hasConfig is false and getConfig yields
         * the default. rank_ and index_ start at 0.
         */
        private TagConfigDefPB() {
            id_ = Collections.emptyList();
            folder_ = Collections.emptyList();
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            return new TagConfigDefPB();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            // Reads the static field set in the outer class's static block, so the first reference
            // here triggers that block if it has not yet run.
            return TagConfigDefProto.internal_static_gateway_protobuf_TagConfigDefPB_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // ensureFieldAccessorsInitialized binds the reflective accessors to this class and
            // Builder on first use. Reflection-based calls such as getField and setField depend on
            // that binding.
            return TagConfigDefProto.internal_static_gateway_protobuf_TagConfigDefPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            TagConfigDefPB.class, Builder.class);
        }

        /**
         * Presence bits for the built message. Only 0x1 is used: it means config was set in the
         * builder that produced this message. Builder.buildPartial0 fills it in.
         */
        private int bitField0_;
        public static final int ID_FIELD_NUMBER = 1;
        /**
         * Never null. It is the immutable empty list by default; after a build it is either an
         * unmodifiable wrapper or the list built by the field builder. Callers must not try to
         * change what getIdList returns.
         */
        @SuppressWarnings("serial")
        private List<AnyObjectProto.AnyObjectPB> id_;

        /**
         * repeated .common.protobuf.AnyObjectPB id = 1;
         */
        @Override
        public List<AnyObjectProto.AnyObjectPB> getIdList() {
            // Returns the stored list itself, with no copy and no extra wrapper, so repeated calls
            // are cheap and return the same object.
            return id_;
        }

        /**
         * repeated .common.protobuf.AnyObjectPB id = 1;
         */
        @Override
        public List<? extends AnyObjectProto.AnyObjectPBOrBuilder>
        getIdOrBuilderList() {
            // Same list as getIdList. Each AnyObjectPB is already an AnyObjectPBOrBuilder, so no
            // conversion is needed.
            return id_;
        }

        /**
         * repeated .common.protobuf.AnyObjectPB id = 1;
         */
        @Override
        public int getIdCount() {
            return id_.size();
        }

        /**
         * repeated .common.protobuf.AnyObjectPB id = 1;
         */
        @Override
        public AnyObjectProto.AnyObjectPB getId(int index) {
            // As with List.get, an index outside 0 to getIdCount()-1 throws
            // IndexOutOfBoundsException.
            return id_.get(index);
        }

        /**
         * repeated .common.protobuf.AnyObjectPB id = 1;
         */
        @Override
        public AnyObjectProto.AnyObjectPBOrBuilder getIdOrBuilder(
                int index) {
            return id_.get(index);
        }

        public static final int FOLDER_FIELD_NUMBER = 2;
        /**
         * Storage for field 2. It follows the same never-null, read-only rules as id_ but is kept
         * apart from it.
         */
        @SuppressWarnings("serial")
        private List<AnyObjectProto.AnyObjectPB> folder_;

        /**
         * repeated .common.protobuf.AnyObjectPB folder = 2;
         */
        @Override
        public List<AnyObjectProto.AnyObjectPB> getFolderList() {
            return folder_;
        }

        /**
         * repeated .common.protobuf.AnyObjectPB folder = 2;
         */
        @Override
        public List<? extends AnyObjectProto.AnyObjectPBOrBuilder>
        getFolderOrBuilderList() {
            return folder_;
        }

        /**
         * repeated .common.protobuf.AnyObjectPB folder = 2;
         */
        @Override
        public int getFolderCount() {
            return folder_.size();
        }

        /**
         * repeated .common.protobuf.AnyObjectPB folder = 2;
         */
        @Override
        public AnyObjectProto.AnyObjectPB getFolder(int index) {
            return folder_.get(index);
        }

        /**
         * repeated .common.protobuf.AnyObjectPB folder = 2;
         */
        @Override
        public AnyObjectProto.AnyObjectPBOrBuilder getFolderOrBuilder(
                int index) {
            return folder_.get(index);
        }

        public static final int CONFIG_FIELD_NUMBER = 3;
        /**
         * Null when unset. The getters below swap null for the default instance. Presence is
         * judged by bit 0x1 of bitField0_, not by whether this is null.
         */
        private BasicBoundPropertySetProto.BasicBoundPropertySetPB config_;

        /**
         * .common.protobuf.BasicBoundPropertySetPB config = 3;
         *
         * @return Whether the config field is set.
         */
        @Override
        public boolean hasConfig() {
            // True whenever the builder had config set, even if the value set was empty. This is
            // what lets writeTo emit an empty config as a present field.
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * .common.protobuf.BasicBoundPropertySetPB config = 3;
         *
         * @return The config.
         */
        @Override
        public BasicBoundPropertySetProto.BasicBoundPropertySetPB getConfig() {
            // Never returns null, so callers can read nested values without first checking
            // hasConfig.
            return config_ == null ? BasicBoundPropertySetProto.BasicBoundPropertySetPB.getDefaultInstance() : config_;
        }

        /**
         * .common.protobuf.BasicBoundPropertySetPB config = 3;
         */
        @Override
        public BasicBoundPropertySetProto.BasicBoundPropertySetPBOrBuilder getConfigOrBuilder() {
            return config_ == null ? BasicBoundPropertySetProto.BasicBoundPropertySetPB.getDefaultInstance() : config_;
        }

        public static final int RANK_FIELD_NUMBER = 4;
        /**
         * A proto3 scalar with no presence bit: 0 stands for both unset and explicitly zero, and
         * writeTo leaves it out.
         */
        private int rank_ = 0;

        /**
         * int32 rank = 4;
         *
         * @return The rank.
         */
        @Override
        public int getRank() {
            return rank_;
        }

        public static final int INDEX_FIELD_NUMBER = 5;
        /**
         * Same rules as rank_: no presence tracking, and 0 is not written.
         */
        private int index_ = 0;

        /**
         * int32 index = 5;
         *
         * @return The index.
         */
        @Override
        public int getIndex() {
            return index_;
        }

        /**
         * Cached result of isInitialized: -1 means not yet computed, 0 false, 1 true.
         */
        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized() {
            // This message declares no required fields, so the first call caches 1 and the answer
            // is true for every instance.
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes fields in ascending field-number order. Each id element goes out as a
         * length-delimited field 1, then each folder element as field 2. config is written when
         * its presence bit is set, and rank and index only when non-zero. Unknown fields kept from
         * parsing come last. getSerializedSize must count exactly the same items, because length
         * prefixes written for nested messages come from it.
         */
        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            for (int i = 0; i < id_.size(); i++) {
                output.writeMessage(1, id_.get(i));
            }
            for (int i = 0; i < folder_.size(); i++) {
                output.writeMessage(2, folder_.get(i));
            }
            // The test uses the presence bit rather than config_ != null, so a config set to an
            // empty value is still written with a zero length.
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeMessage(3, getConfig());
            }
            // Skipping zero means a reader sees 0 whether rank was set to 0 or never set.
            if (rank_ != 0) {
                output.writeInt32(4, rank_);
            }
            if (index_ != 0) {
                output.writeInt32(5, index_);
            }
            // Re-emitting unknown fields lets data from fields this class does not know survive a
            // parse-and-write round trip.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // memoizedSize comes from the superclass, and -1 there means not yet computed. Caching
            // is sound because a built message never changes.
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            // Example: a message holding only rank 5 gives computeInt32Size(4, 5) = 1 tag byte + 1
            // value byte = 2. A rank of -1 costs 1 + 10 = 11, because a negative int32 is written
            // as a ten-byte varint.
            size = 0;
            for (int i = 0; i < id_.size(); i++) {
                size += CodedOutputStream.computeMessageSize(1, id_.get(i));
            }
            for (int i = 0; i < folder_.size(); i++) {
                size += CodedOutputStream.computeMessageSize(2, folder_.get(i));
            }
            if (((bitField0_ & 0x00000001) != 0)) {
                size += CodedOutputStream.computeMessageSize(3, getConfig());
            }
            if (rank_ != 0) {
                size += CodedOutputStream.computeInt32Size(4, rank_);
            }
            if (index_ != 0) {
                size += CodedOutputStream.computeInt32Size(5, index_);
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            // Same reference is equal at once. An object of another type goes to the superclass
            // comparison.
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof TagConfigDefPB)) {
                return super.equals(obj);
            }
            TagConfigDefPB other = (TagConfigDefPB) obj;

            // Lists compare element by element in order, so the same elements in a different order
            // make the messages unequal.
            if (!getIdList()
                    .equals(other.getIdList())) {
                return false;
            }
            if (!getFolderList()
                    .equals(other.getFolderList())) {
                return false;
            }
            // Presence must match first. Two messages that both lack config are then equal on that
            // field without their values being compared.
            if (hasConfig() != other.hasConfig()) {
                return false;
            }
            if (hasConfig()) {
                if (!getConfig()
                        .equals(other.getConfig())) {
                    return false;
                }
            }
            // rank and index compare by plain value, so an unset rank and a rank explicitly set to
            // 0 are equal.
            if (getRank()
                    != other.getRank()) {
                return false;
            }
            if (getIndex()
                    != other.getIndex()) {
                return false;
            }
            // Unknown fields take part too, so two messages parsed from bytes that differ only in
            // unrecognised fields are not equal.
            if (!getUnknownFields().equals(other.getUnknownFields())) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // 0 in memoizedHashCode means not computed. A hash that happens to come out 0 is
            // worked out again on each call, with the same result.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // Example for the default instance: hash starts at 41 and becomes 779 + D after the
            // descriptor step, where D is the descriptor's hash. Both lists are empty and config
            // is absent, so those steps are skipped. Rank gives 37*h + 4 and then 53*h + 0, index
            // does the same with 5, and unknown fields are folded in last.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            // Lists join the hash only when non-empty and config only when present. This keeps the
            // hash in step with equals, which treats absent and empty alike.
            if (getIdCount() > 0) {
                hash = (37 * hash) + ID_FIELD_NUMBER;
                hash = (53 * hash) + getIdList().hashCode();
            }
            if (getFolderCount() > 0) {
                hash = (37 * hash) + FOLDER_FIELD_NUMBER;
                hash = (53 * hash) + getFolderList().hashCode();
            }
            if (hasConfig()) {
                hash = (37 * hash) + CONFIG_FIELD_NUMBER;
                hash = (53 * hash) + getConfig().hashCode();
            }
            // rank and index always join the hash, even at 0. This matches equals, which compares
            // them whatever their value.
            hash = (37 * hash) + RANK_FIELD_NUMBER;
            hash = (53 * hash) + getRank();
            hash = (37 * hash) + INDEX_FIELD_NUMBER;
            hash = (53 * hash) + getIndex();
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Each buffer-based overload parses the whole input as one message through PARSER.
         * Malformed bytes raise InvalidProtocolBufferException. Fields missing from the input keep
         * their defaults.
         */
        public static TagConfigDefPB parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        /**
         * The registry is passed down to nested message parsing. A null registry is rejected
         * inside the Builder's stream mergeFrom.
         */
        public static TagConfigDefPB parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static TagConfigDefPB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static TagConfigDefPB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static TagConfigDefPB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static TagConfigDefPB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Stream overloads go through parseWithIOException, so a failure to read the stream
         * surfaces as a plain IOException and not a wrapped parse error.
         */
        public static TagConfigDefPB parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static TagConfigDefPB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix and then exactly that many bytes. This lets several
         * messages be read one after another from the same stream, as writeDelimitedTo lays them
         * out.
         */
        public static TagConfigDefPB parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static TagConfigDefPB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Parses from the stream's current position until its end or current limit, so callers can
         * set a limit to read one embedded message.
         */
        public static TagConfigDefPB parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static TagConfigDefPB parseFrom(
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
            // DEFAULT_INSTANCE.toBuilder() takes the this == DEFAULT_INSTANCE branch and returns a
            // fresh empty Builder without any merge.
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(TagConfigDefPB prototype) {
            // Starts empty and merges the prototype. Because merging into empty lists shares them,
            // the new builder at first points at the prototype's lists and copies them only on its
            // first change.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            // The default instance has nothing to copy, so skipping mergeFrom avoids useless work.
            // Any other instance is merged field by field into a new builder.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            // A builder created with a parent reports its changes to that parent through
            // onChanged. This is how nested builders obtained from an outer builder stay linked to
            // it.
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code gateway.protobuf.TagConfigDefPB}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                // @@protoc_insertion_point(builder_implements:gateway.protobuf.TagConfigDefPB)
                TagConfigDefPBOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                // The Builder shares the message's descriptor and accessor table, so reflective
                // access on either side sees the same field layout.
                return TagConfigDefProto.internal_static_gateway_protobuf_TagConfigDefPB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return TagConfigDefProto.internal_static_gateway_protobuf_TagConfigDefPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                TagConfigDefPB.class, Builder.class);
            }

            // Construct using com.garvozo.ignition.gateway.protocolbuffers.TagConfigDefProto.TagConfigDefPB.newBuilder()
            private Builder() {
                // Lists start as the shared empty list. Field builders are created only on first
                // need unless maybeForceBuilderInitialization creates them now.
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                // Keeps the parent link before any field builder is made, because
                // getParentForChildren passes it on to each nested field builder.
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                // alwaysUseFieldBuilders is a static flag of GeneratedMessageV3. When it is on,
                // all three field builders exist from the start, so every accessor below takes its
                // field-builder branch.
                if (TagConfigDefPB.alwaysUseFieldBuilders) {
                    getIdFieldBuilder();
                    getFolderFieldBuilder();
                    getConfigFieldBuilder();
                }
            }

            @Override
            public Builder clear() {
                // Resets this builder to the empty state while keeping whichever storage mode each
                // list is in. A list without a field builder returns to the shared empty list.
                // With a field builder, the builder is cleared and id_ stays null because the
                // field builder remains the holder.
                super.clear();
                bitField0_ = 0;
                if (idBuilder_ == null) {
                    id_ = Collections.emptyList();
                } else {
                    id_ = null;
                    idBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000001);
                if (folderBuilder_ == null) {
                    folder_ = Collections.emptyList();
                } else {
                    folder_ = null;
                    folderBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000002);
                // The config field builder is disposed and dropped, so a later getConfigBuilder
                // starts again from the default value and not from stale contents.
                config_ = null;
                if (configBuilder_ != null) {
                    configBuilder_.dispose();
                    configBuilder_ = null;
                }
                // bitField0_ was already reset above, so rank and index return both to 0 and to
                // unset.
                rank_ = 0;
                index_ = 0;
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return TagConfigDefProto.internal_static_gateway_protobuf_TagConfigDefPB_descriptor;
            }

            @Override
            public TagConfigDefPB getDefaultInstanceForType() {
                return TagConfigDefPB.getDefaultInstance();
            }

            @Override
            public TagConfigDefPB build() {
                // Both this builder's and the message's isInitialized return true, so build never
                // throws here and returns the same as buildPartial.
                TagConfigDefPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public TagConfigDefPB buildPartial() {
                // The new message takes the unknown fields first. The lists are handed over next,
                // then config, rank and index, and onBuilt runs last. The builder stays usable
                // afterwards, and later edits to it do not reach the message just returned.
                TagConfigDefPB result = new TagConfigDefPB(this);
                buildPartialRepeatedFields(result);
                // When plain lists are used, buildPartialRepeatedFields has already cleared the
                // list bits. With no other bit set there is nothing to copy and buildPartial0 can
                // be skipped.
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            /**
             * Hands each list to the message without copying it. A plain list that is still
             * mutable is first wrapped as unmodifiable and its mutable bit cleared, so the next
             * edit in the builder makes a fresh copy. Example: after addId(a) and build, the
             * message holds [a]. A later addId(b) copies [a] into a new ArrayList and yields [a,
             * b] in the builder, while the message still holds [a].
             */
            private void buildPartialRepeatedFields(TagConfigDefPB result) {
                if (idBuilder_ == null) {
                    if (((bitField0_ & 0x00000001) != 0)) {
                        id_ = Collections.unmodifiableList(id_);
                        bitField0_ = (bitField0_ & ~0x00000001);
                    }
                    result.id_ = id_;
                } else {
                    // With a field builder, build() returns the list of built elements, including
                    // any changes made through nested element builders.
                    result.id_ = idBuilder_.build();
                }
                if (folderBuilder_ == null) {
                    if (((bitField0_ & 0x00000002) != 0)) {
                        folder_ = Collections.unmodifiableList(folder_);
                        bitField0_ = (bitField0_ & ~0x00000002);
                    }
                    result.folder_ = folder_;
                } else {
                    result.folder_ = folderBuilder_.build();
                }
            }

            /**
             * Works from a snapshot of the builder bits. Builder bit 0x4 (config set) becomes
             * message bit 0x1. Rank and index are copied only when their set bits are on, and
             * otherwise the message keeps 0. Example: bits 0xC mean config and rank are set, so
             * the message gets config with bit 0x1 and the rank value, and index stays 0.
             */
            private void buildPartial0(TagConfigDefPB result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000004) != 0)) {
                    // If a field builder exists it holds the current value, because config_ was
                    // nulled when it was created. Otherwise config_ itself is used.
                    result.config_ = configBuilder_ == null
                            ? config_ : configBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000008) != 0)) {
                    result.rank_ = rank_;
                }
                if (((from_bitField0_ & 0x00000010) != 0)) {
                    result.index_ = index_;
                }
                // OR-ing into the result's bits keeps anything already recorded on the new
                // message.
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
                // These overrides only narrow the return type to Builder for chaining. Reflective
                // edits go through the field accessor table built from the names Id, Folder,
                // Config, Rank and Index.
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
                // A message of this type takes the typed merge below, which avoids reflection. Any
                // other message goes to the superclass's generic merge.
                if (other instanceof TagConfigDefPB) {
                    return mergeFrom((TagConfigDefPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(TagConfigDefPB other) {
                // Compared by identity: the default instance holds nothing, so the merge returns
                // at once and onChanged is not called.
                if (other == TagConfigDefPB.getDefaultInstance()) {
                    return this;
                }
                if (idBuilder_ == null) {
                    // Merge appends lists. When this builder's list is empty it shares the other
                    // message's list instead of copying, and clears bit 0x1 so the shared list is
                    // copied before any later change.
                    if (!other.id_.isEmpty()) {
                        if (id_.isEmpty()) {
                            id_ = other.id_;
                            bitField0_ = (bitField0_ & ~0x00000001);
                        } else {
                            ensureIdIsMutable();
                            id_.addAll(other.id_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.id_.isEmpty()) {
                        // An empty field builder is thrown away so that the other list can be
                        // shared cheaply. It is rebuilt straight away only when
                        // alwaysUseFieldBuilders is on.
                        if (idBuilder_.isEmpty()) {
                            idBuilder_.dispose();
                            idBuilder_ = null;
                            id_ = other.id_;
                            bitField0_ = (bitField0_ & ~0x00000001);
                            idBuilder_ =
                                    TagConfigDefPB.alwaysUseFieldBuilders ?
                                            getIdFieldBuilder() : null;
                        } else {
                            // A non-empty field builder keeps its elements and gets the other
                            // message's elements appended after them.
                            idBuilder_.addAllMessages(other.id_);
                        }
                    }
                }
                if (folderBuilder_ == null) {
                    // Same sharing and appending as for id, using bit 0x2 for folder's mutable
                    // state.
                    if (!other.folder_.isEmpty()) {
                        if (folder_.isEmpty()) {
                            folder_ = other.folder_;
                            bitField0_ = (bitField0_ & ~0x00000002);
                        } else {
                            ensureFolderIsMutable();
                            folder_.addAll(other.folder_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.folder_.isEmpty()) {
                        if (folderBuilder_.isEmpty()) {
                            folderBuilder_.dispose();
                            folderBuilder_ = null;
                            folder_ = other.folder_;
                            bitField0_ = (bitField0_ & ~0x00000002);
                            folderBuilder_ =
                                    TagConfigDefPB.alwaysUseFieldBuilders ?
                                            getFolderFieldBuilder() : null;
                        } else {
                            folderBuilder_.addAllMessages(other.folder_);
                        }
                    }
                }
                // config is merged field by field into any config already present, not replaced.
                if (other.hasConfig()) {
                    mergeConfig(other.getConfig());
                }
                // Proto3 merge rule: zero means not set, so it never overwrites. Example: this
                // builder's rank is 5. Merging a message with rank 0 leaves 5, and merging one
                // with rank 3 gives 3.
                if (other.getRank() != 0) {
                    setRank(other.getRank());
                }
                if (other.getIndex() != 0) {
                    setIndex(other.getIndex());
                }
                // Unknown fields of the other message are added to this builder's, so they too
                // survive the merge.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // No field is required, so a builder is always ready to build.
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // A null registry is rejected before reading starts. Nested readMessage calls need
                // a registry.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // Each tag is the field number shifted left by 3, OR the wire type.
                        // readTag returns 0 at the end of input or at the current limit, which
                        // ends the loop.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // 10 = (1 << 3) | 2, field 1 as a length-delimited message. Each
                            // occurrence appends one element, so elements keep their wire order.
                            case 10: {
                                AnyObjectProto.AnyObjectPB m =
                                        input.readMessage(
                                                AnyObjectProto.AnyObjectPB.parser(),
                                                extensionRegistry);
                                if (idBuilder_ == null) {
                                    ensureIdIsMutable();
                                    id_.add(m);
                                } else {
                                    idBuilder_.addMessage(m);
                                }
                                break;
                            } // case 10
                            // 18 = (2 << 3) | 2, field 2 as a length-delimited message, appended
                            // to folder the same way.
                            case 18: {
                                AnyObjectProto.AnyObjectPB m =
                                        input.readMessage(
                                                AnyObjectProto.AnyObjectPB.parser(),
                                                extensionRegistry);
                                if (folderBuilder_ == null) {
                                    ensureFolderIsMutable();
                                    folder_.add(m);
                                } else {
                                    folderBuilder_.addMessage(m);
                                }
                                break;
                            } // case 18
                            // 26 = (3 << 3) | 2. The bytes are read into the field builder's
                            // nested builder, so a second occurrence of field 3 merges into the
                            // first rather than replacing it. The presence bit is set only after
                            // the read succeeds.
                            case 26: {
                                input.readMessage(
                                        getConfigFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000004;
                                break;
                            } // case 26
                            // 32 = (4 << 3) | 0, a varint. If rank occurs more than once, the last
                            // value wins.
                            case 32: {
                                rank_ = input.readInt32();
                                bitField0_ |= 0x00000008;
                                break;
                            } // case 32
                            // 40 = (5 << 3) | 0, a varint, read like rank. The last occurrence
                            // wins.
                            case 40: {
                                index_ = input.readInt32();
                                bitField0_ |= 0x00000010;
                                break;
                            } // case 40
                            // Any other tag is kept among the unknown fields so writeTo can emit
                            // it again. This includes a known field sent with another wire type,
                            // such as tag 34 for field 4, which is stored rather than read as
                            // rank. parseUnknownField returns false for an end-group tag, and that
                            // ends the loop.
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // If the parse error wraps an underlying IOException, that IOException is
                    // thrown in its place so callers see the real I/O cause.
                    throw e.unwrapIOException();
                } finally {
                    // Runs on success and on failure, so a parent builder learns of fields that
                    // were changed before an error.
                    onChanged();
                } // finally
                return this;
            }

            /**
             * Builder bits: 0x1 means id_ is this builder's own ArrayList and may be changed in
             * place, and 0x2 means the same for folder_. 0x4 means config is set, 0x8 rank is set
             * and 0x10 index is set. These bits differ from the message's bits; buildPartial0
             * translates them.
             */
            private int bitField0_;

            /**
             * Plain storage for field 1. It is used until getIdFieldBuilder moves the elements
             * into idBuilder_, and from then on it stays null.
             */
            private List<AnyObjectProto.AnyObjectPB> id_ =
                    Collections.emptyList();

            /**
             * Copy-on-write: a list that may be shared with a built message or another builder is
             * copied into a new ArrayList before the first change, and bit 0x1 records that the
             * copy is owned here.
             */
            private void ensureIdIsMutable() {
                if (!((bitField0_ & 0x00000001) != 0)) {
                    id_ = new ArrayList<AnyObjectProto.AnyObjectPB>(id_);
                    bitField0_ |= 0x00000001;
                }
            }

            /**
             * Null until a nested-builder accessor needs it. Once created it holds field 1 for the
             * rest of the builder's life, except where clear or mergeFrom replaces it.
             */
            private RepeatedFieldBuilderV3<
                    AnyObjectProto.AnyObjectPB, AnyObjectProto.AnyObjectPB.Builder, AnyObjectProto.AnyObjectPBOrBuilder> idBuilder_;

            /**
             * repeated .common.protobuf.AnyObjectPB id = 1;
             */
            public List<AnyObjectProto.AnyObjectPB> getIdList() {
                // In plain mode this returns a read-only view, not a copy.
                if (idBuilder_ == null) {
                    return Collections.unmodifiableList(id_);
                } else {
                    return idBuilder_.getMessageList();
                }
            }

            /**
             * repeated .common.protobuf.AnyObjectPB id = 1;
             */
            public int getIdCount() {
                if (idBuilder_ == null) {
                    return id_.size();
                } else {
                    return idBuilder_.getCount();
                }
            }

            /**
             * repeated .common.protobuf.AnyObjectPB id = 1;
             */
            public AnyObjectProto.AnyObjectPB getId(int index) {
                if (idBuilder_ == null) {
                    return id_.get(index);
                } else {
                    return idBuilder_.getMessage(index);
                }
            }

            /**
             * repeated .common.protobuf.AnyObjectPB id = 1;
             */
            public Builder setId(
                    int index, AnyObjectProto.AnyObjectPB value) {
                // In plain mode a null element is rejected here, and an index outside the list
                // throws IndexOutOfBoundsException from List.set.
                if (idBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureIdIsMutable();
                    id_.set(index, value);
                    onChanged();
                } else {
                    idBuilder_.setMessage(index, value);
                }
                return this;
            }

            /**
             * repeated .common.protobuf.AnyObjectPB id = 1;
             */
            public Builder setId(
                    int index, AnyObjectProto.AnyObjectPB.Builder builderForValue) {
                // The given builder is built now. Later changes to builderForValue are not seen
                // here, and a null builder fails at the build() call.
                if (idBuilder_ == null) {
                    ensureIdIsMutable();
                    id_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    idBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * repeated .common.protobuf.AnyObjectPB id = 1;
             */
            public Builder addId(AnyObjectProto.AnyObjectPB value) {
                // Appends at the end. The copy-on-write step means a message built earlier keeps
                // its own list unchanged.
                if (idBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureIdIsMutable();
                    id_.add(value);
                    onChanged();
                } else {
                    idBuilder_.addMessage(value);
                }
                return this;
            }

            /**
             * repeated .common.protobuf.AnyObjectPB id = 1;
             */
            public Builder addId(
                    int index, AnyObjectProto.AnyObjectPB value) {
                // Inserts at index and shifts later elements right. Valid positions run from 0 to
                // getIdCount(), where the count itself appends.
                if (idBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureIdIsMutable();
                    id_.add(index, value);
                    onChanged();
                } else {
                    idBuilder_.addMessage(index, value);
                }
                return this;
            }

            /**
             * repeated .common.protobuf.AnyObjectPB id = 1;
             */
            public Builder addId(
                    AnyObjectProto.AnyObjectPB.Builder builderForValue) {
                if (idBuilder_ == null) {
                    ensureIdIsMutable();
                    id_.add(builderForValue.build());
                    onChanged();
                } else {
                    idBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            /**
             * repeated .common.protobuf.AnyObjectPB id = 1;
             */
            public Builder addId(
                    int index, AnyObjectProto.AnyObjectPB.Builder builderForValue) {
                if (idBuilder_ == null) {
                    ensureIdIsMutable();
                    id_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    idBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * repeated .common.protobuf.AnyObjectPB id = 1;
             */
            public Builder addAllId(
                    Iterable<? extends AnyObjectProto.AnyObjectPB> values) {
                // Appends the values in iteration order after copying the current list if it was
                // shared.
                if (idBuilder_ == null) {
                    ensureIdIsMutable();
                    AbstractMessageLite.Builder.addAll(
                            values, id_);
                    onChanged();
                } else {
                    idBuilder_.addAllMessages(values);
                }
                return this;
            }

            /**
             * repeated .common.protobuf.AnyObjectPB id = 1;
             */
            public Builder clearId() {
                // In plain mode the list is replaced by the shared empty list instead of being
                // emptied in place. A message that shares the old list therefore keeps its
                // elements.
                if (idBuilder_ == null) {
                    id_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000001);
                    onChanged();
                } else {
                    idBuilder_.clear();
                }
                return this;
            }

            /**
             * repeated .common.protobuf.AnyObjectPB id = 1;
             */
            public Builder removeId(int index) {
                // Copies first when shared, so a removal never reaches a built message's list.
                // Example: [a, b] with removeId(0) leaves [b].
                if (idBuilder_ == null) {
                    ensureIdIsMutable();
                    id_.remove(index);
                    onChanged();
                } else {
                    idBuilder_.remove(index);
                }
                return this;
            }

            /**
             * repeated .common.protobuf.AnyObjectPB id = 1;
             */
            public AnyObjectProto.AnyObjectPB.Builder getIdBuilder(
                    int index) {
                // Switches field 1 to field-builder mode for good. Edits to the returned nested
                // builder appear in the next build.
                return getIdFieldBuilder().getBuilder(index);
            }

            /**
             * repeated .common.protobuf.AnyObjectPB id = 1;
             */
            public AnyObjectProto.AnyObjectPBOrBuilder getIdOrBuilder(
                    int index) {
                if (idBuilder_ == null) {
                    return id_.get(index);
                } else {
                    return idBuilder_.getMessageOrBuilder(index);
                }
            }

            /**
             * repeated .common.protobuf.AnyObjectPB id = 1;
             */
            public List<? extends AnyObjectProto.AnyObjectPBOrBuilder>
            getIdOrBuilderList() {
                if (idBuilder_ != null) {
                    return idBuilder_.getMessageOrBuilderList();
                } else {
                    return Collections.unmodifiableList(id_);
                }
            }

            /**
             * repeated .common.protobuf.AnyObjectPB id = 1;
             */
            public AnyObjectProto.AnyObjectPB.Builder addIdBuilder() {
                // Appends a default element and returns its builder, so the new element can be
                // filled in place.
                return getIdFieldBuilder().addBuilder(
                        AnyObjectProto.AnyObjectPB.getDefaultInstance());
            }

            /**
             * repeated .common.protobuf.AnyObjectPB id = 1;
             */
            public AnyObjectProto.AnyObjectPB.Builder addIdBuilder(
                    int index) {
                // Inserts a default element at index, shifting later ones, and returns its
                // builder.
                return getIdFieldBuilder().addBuilder(
                        index, AnyObjectProto.AnyObjectPB.getDefaultInstance());
            }

            /**
             * repeated .common.protobuf.AnyObjectPB id = 1;
             */
            public List<AnyObjectProto.AnyObjectPB.Builder>
            getIdBuilderList() {
                // Also forces field-builder mode. The returned builders edit the elements in
                // place.
                return getIdFieldBuilder().getBuilderList();
            }

            private RepeatedFieldBuilderV3<
                    AnyObjectProto.AnyObjectPB, AnyObjectProto.AnyObjectPB.Builder, AnyObjectProto.AnyObjectPBOrBuilder>
            getIdFieldBuilder() {
                // Moves the current elements into a new RepeatedFieldBuilderV3. The mutable bit
                // tells it whether it may change the list in place or must copy it first. id_ is
                // then nulled so no code keeps using the stale list.
                if (idBuilder_ == null) {
                    idBuilder_ = new RepeatedFieldBuilderV3<
                            AnyObjectProto.AnyObjectPB, AnyObjectProto.AnyObjectPB.Builder, AnyObjectProto.AnyObjectPBOrBuilder>(
                            id_,
                            ((bitField0_ & 0x00000001) != 0),
                            getParentForChildren(),
                            isClean());
                    id_ = null;
                }
                return idBuilder_;
            }

            /**
             * Plain storage for field 2. It starts as the shared empty list and becomes null once
             * folderBuilder_ takes over.
             */
            private List<AnyObjectProto.AnyObjectPB> folder_ =
                    Collections.emptyList();

            /**
             * Copy-on-write for folder, with ownership recorded in bit 0x2.
             */
            private void ensureFolderIsMutable() {
                if (!((bitField0_ & 0x00000002) != 0)) {
                    folder_ = new ArrayList<AnyObjectProto.AnyObjectPB>(folder_);
                    bitField0_ |= 0x00000002;
                }
            }

            private RepeatedFieldBuilderV3<
                    AnyObjectProto.AnyObjectPB, AnyObjectProto.AnyObjectPB.Builder, AnyObjectProto.AnyObjectPBOrBuilder> folderBuilder_;

            /**
             * repeated .common.protobuf.AnyObjectPB folder = 2;
             */
            public List<AnyObjectProto.AnyObjectPB> getFolderList() {
                // In plain mode this returns a read-only view of folder_.
                if (folderBuilder_ == null) {
                    return Collections.unmodifiableList(folder_);
                } else {
                    return folderBuilder_.getMessageList();
                }
            }

            /**
             * repeated .common.protobuf.AnyObjectPB folder = 2;
             */
            public int getFolderCount() {
                if (folderBuilder_ == null) {
                    return folder_.size();
                } else {
                    return folderBuilder_.getCount();
                }
            }

            /**
             * repeated .common.protobuf.AnyObjectPB folder = 2;
             */
            public AnyObjectProto.AnyObjectPB getFolder(int index) {
                if (folderBuilder_ == null) {
                    return folder_.get(index);
                } else {
                    return folderBuilder_.getMessage(index);
                }
            }

            /**
             * repeated .common.protobuf.AnyObjectPB folder = 2;
             */
            public Builder setFolder(
                    int index, AnyObjectProto.AnyObjectPB value) {
                // In plain mode a null element is rejected, and an index outside the list throws
                // IndexOutOfBoundsException.
                if (folderBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureFolderIsMutable();
                    folder_.set(index, value);
                    onChanged();
                } else {
                    folderBuilder_.setMessage(index, value);
                }
                return this;
            }

            /**
             * repeated .common.protobuf.AnyObjectPB folder = 2;
             */
            public Builder setFolder(
                    int index, AnyObjectProto.AnyObjectPB.Builder builderForValue) {
                if (folderBuilder_ == null) {
                    ensureFolderIsMutable();
                    folder_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    folderBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * repeated .common.protobuf.AnyObjectPB folder = 2;
             */
            public Builder addFolder(AnyObjectProto.AnyObjectPB value) {
                // Appends after the copy-on-write step, so messages built earlier keep their
                // folder lists.
                if (folderBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureFolderIsMutable();
                    folder_.add(value);
                    onChanged();
                } else {
                    folderBuilder_.addMessage(value);
                }
                return this;
            }

            /**
             * repeated .common.protobuf.AnyObjectPB folder = 2;
             */
            public Builder addFolder(
                    int index, AnyObjectProto.AnyObjectPB value) {
                if (folderBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureFolderIsMutable();
                    folder_.add(index, value);
                    onChanged();
                } else {
                    folderBuilder_.addMessage(index, value);
                }
                return this;
            }

            /**
             * repeated .common.protobuf.AnyObjectPB folder = 2;
             */
            public Builder addFolder(
                    AnyObjectProto.AnyObjectPB.Builder builderForValue) {
                if (folderBuilder_ == null) {
                    ensureFolderIsMutable();
                    folder_.add(builderForValue.build());
                    onChanged();
                } else {
                    folderBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            /**
             * repeated .common.protobuf.AnyObjectPB folder = 2;
             */
            public Builder addFolder(
                    int index, AnyObjectProto.AnyObjectPB.Builder builderForValue) {
                if (folderBuilder_ == null) {
                    ensureFolderIsMutable();
                    folder_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    folderBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * repeated .common.protobuf.AnyObjectPB folder = 2;
             */
            public Builder addAllFolder(
                    Iterable<? extends AnyObjectProto.AnyObjectPB> values) {
                if (folderBuilder_ == null) {
                    ensureFolderIsMutable();
                    AbstractMessageLite.Builder.addAll(
                            values, folder_);
                    onChanged();
                } else {
                    folderBuilder_.addAllMessages(values);
                }
                return this;
            }

            /**
             * repeated .common.protobuf.AnyObjectPB folder = 2;
             */
            public Builder clearFolder() {
                // In plain mode this drops to the shared empty list and clears bit 0x2, leaving
                // any list shared with a message untouched.
                if (folderBuilder_ == null) {
                    folder_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000002);
                    onChanged();
                } else {
                    folderBuilder_.clear();
                }
                return this;
            }

            /**
             * repeated .common.protobuf.AnyObjectPB folder = 2;
             */
            public Builder removeFolder(int index) {
                // Example: folder [x, y, z] with removeFolder(1) becomes [x, z]. A shared list is
                // copied before the removal.
                if (folderBuilder_ == null) {
                    ensureFolderIsMutable();
                    folder_.remove(index);
                    onChanged();
                } else {
                    folderBuilder_.remove(index);
                }
                return this;
            }

            /**
             * repeated .common.protobuf.AnyObjectPB folder = 2;
             */
            public AnyObjectProto.AnyObjectPB.Builder getFolderBuilder(
                    int index) {
                // Forces field-builder mode for folder. Edits to the returned builder show up in
                // the next build.
                return getFolderFieldBuilder().getBuilder(index);
            }

            /**
             * repeated .common.protobuf.AnyObjectPB folder = 2;
             */
            public AnyObjectProto.AnyObjectPBOrBuilder getFolderOrBuilder(
                    int index) {
                if (folderBuilder_ == null) {
                    return folder_.get(index);
                } else {
                    return folderBuilder_.getMessageOrBuilder(index);
                }
            }

            /**
             * repeated .common.protobuf.AnyObjectPB folder = 2;
             */
            public List<? extends AnyObjectProto.AnyObjectPBOrBuilder>
            getFolderOrBuilderList() {
                if (folderBuilder_ != null) {
                    return folderBuilder_.getMessageOrBuilderList();
                } else {
                    return Collections.unmodifiableList(folder_);
                }
            }

            /**
             * repeated .common.protobuf.AnyObjectPB folder = 2;
             */
            public AnyObjectProto.AnyObjectPB.Builder addFolderBuilder() {
                return getFolderFieldBuilder().addBuilder(
                        AnyObjectProto.AnyObjectPB.getDefaultInstance());
            }

            /**
             * repeated .common.protobuf.AnyObjectPB folder = 2;
             */
            public AnyObjectProto.AnyObjectPB.Builder addFolderBuilder(
                    int index) {
                return getFolderFieldBuilder().addBuilder(
                        index, AnyObjectProto.AnyObjectPB.getDefaultInstance());
            }

            /**
             * repeated .common.protobuf.AnyObjectPB folder = 2;
             */
            public List<AnyObjectProto.AnyObjectPB.Builder>
            getFolderBuilderList() {
                return getFolderFieldBuilder().getBuilderList();
            }

            private RepeatedFieldBuilderV3<
                    AnyObjectProto.AnyObjectPB, AnyObjectProto.AnyObjectPB.Builder, AnyObjectProto.AnyObjectPBOrBuilder>
            getFolderFieldBuilder() {
                // Hands the folder elements to a new field builder, passing bit 0x2 as the
                // ownership flag, and nulls folder_ afterwards.
                if (folderBuilder_ == null) {
                    folderBuilder_ = new RepeatedFieldBuilderV3<
                            AnyObjectProto.AnyObjectPB, AnyObjectProto.AnyObjectPB.Builder, AnyObjectProto.AnyObjectPBOrBuilder>(
                            folder_,
                            ((bitField0_ & 0x00000002) != 0),
                            getParentForChildren(),
                            isClean());
                    folder_ = null;
                }
                return folderBuilder_;
            }

            /**
             * Plain storage for config, used until getConfigFieldBuilder creates configBuilder_
             * and nulls it. Presence is tracked by bit 0x4, not by whether this is null.
             */
            private BasicBoundPropertySetProto.BasicBoundPropertySetPB config_;
            private SingleFieldBuilderV3<
                    BasicBoundPropertySetProto.BasicBoundPropertySetPB, BasicBoundPropertySetProto.BasicBoundPropertySetPB.Builder, BasicBoundPropertySetProto.BasicBoundPropertySetPBOrBuilder> configBuilder_;

            /**
             * .common.protobuf.BasicBoundPropertySetPB config = 3;
             *
             * @return Whether the config field is set.
             */
            public boolean hasConfig() {
                // getConfigBuilder also sets bit 0x4, so merely asking for the nested builder
                // marks config as present even if nothing is edited.
                return ((bitField0_ & 0x00000004) != 0);
            }

            /**
             * .common.protobuf.BasicBoundPropertySetPB config = 3;
             *
             * @return The config.
             */
            public BasicBoundPropertySetProto.BasicBoundPropertySetPB getConfig() {
                // Never null. An unset config reads as the default instance.
                if (configBuilder_ == null) {
                    return config_ == null ? BasicBoundPropertySetProto.BasicBoundPropertySetPB.getDefaultInstance() : config_;
                } else {
                    return configBuilder_.getMessage();
                }
            }

            /**
             * .common.protobuf.BasicBoundPropertySetPB config = 3;
             */
            public Builder setConfig(BasicBoundPropertySetProto.BasicBoundPropertySetPB value) {
                // Replaces the whole value, unlike mergeConfig. In plain mode null is rejected
                // before the presence bit is set.
                if (configBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    config_ = value;
                } else {
                    configBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }

            /**
             * .common.protobuf.BasicBoundPropertySetPB config = 3;
             */
            public Builder setConfig(
                    BasicBoundPropertySetProto.BasicBoundPropertySetPB.Builder builderForValue) {
                // The value is built at once, so later changes to builderForValue do not reach
                // this builder.
                if (configBuilder_ == null) {
                    config_ = builderForValue.build();
                } else {
                    configBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }

            /**
             * .common.protobuf.BasicBoundPropertySetPB config = 3;
             */
            public Builder mergeConfig(BasicBoundPropertySetProto.BasicBoundPropertySetPB value) {
                // When a real non-default value is already set, the incoming fields are merged
                // into it through a nested builder. Otherwise the value is stored directly without
                // a copy. Example: with config unset, mergeConfig(v) just keeps v.
                if (configBuilder_ == null) {
                    if (((bitField0_ & 0x00000004) != 0)
                            && config_ != null
                            && config_ != BasicBoundPropertySetProto.BasicBoundPropertySetPB.getDefaultInstance()) {
                        getConfigBuilder().mergeFrom(value);
                    } else {
                        config_ = value;
                    }
                } else {
                    configBuilder_.mergeFrom(value);
                }
                // Only the branch that stores value directly leaves config_ non-null, so only it
                // sets the presence bit here. The getConfigBuilder route sets the bit itself.
                if (config_ != null) {
                    bitField0_ |= 0x00000004;
                    onChanged();
                }
                return this;
            }

            /**
             * .common.protobuf.BasicBoundPropertySetPB config = 3;
             */
            public Builder clearConfig() {
                // Clears presence and both storage forms. Disposing the field builder detaches it
                // from this builder, so edits through a builder handed out earlier no longer land
                // here.
                bitField0_ = (bitField0_ & ~0x00000004);
                config_ = null;
                if (configBuilder_ != null) {
                    configBuilder_.dispose();
                    configBuilder_ = null;
                }
                onChanged();
                return this;
            }

            /**
             * .common.protobuf.BasicBoundPropertySetPB config = 3;
             */
            public BasicBoundPropertySetProto.BasicBoundPropertySetPB.Builder getConfigBuilder() {
                // Marks config present before returning, because the caller is expected to fill it
                // in.
                bitField0_ |= 0x00000004;
                onChanged();
                return getConfigFieldBuilder().getBuilder();
            }

            /**
             * .common.protobuf.BasicBoundPropertySetPB config = 3;
             */
            public BasicBoundPropertySetProto.BasicBoundPropertySetPBOrBuilder getConfigOrBuilder() {
                // Prefers the field builder when it exists, since config_ is null in that mode.
                // Never returns null.
                if (configBuilder_ != null) {
                    return configBuilder_.getMessageOrBuilder();
                } else {
                    return config_ == null ?
                            BasicBoundPropertySetProto.BasicBoundPropertySetPB.getDefaultInstance() : config_;
                }
            }

            /**
             * .common.protobuf.BasicBoundPropertySetPB config = 3;
             */
            private SingleFieldBuilderV3<
                    BasicBoundPropertySetProto.BasicBoundPropertySetPB, BasicBoundPropertySetProto.BasicBoundPropertySetPB.Builder, BasicBoundPropertySetProto.BasicBoundPropertySetPBOrBuilder>
            getConfigFieldBuilder() {
                // The field builder is seeded from getConfig(), so it starts from the default when
                // nothing was set. config_ is then nulled and the field builder holds the value
                // from here on.
                if (configBuilder_ == null) {
                    configBuilder_ = new SingleFieldBuilderV3<
                            BasicBoundPropertySetProto.BasicBoundPropertySetPB, BasicBoundPropertySetProto.BasicBoundPropertySetPB.Builder, BasicBoundPropertySetProto.BasicBoundPropertySetPBOrBuilder>(
                            getConfig(),
                            getParentForChildren(),
                            isClean());
                    config_ = null;
                }
                return configBuilder_;
            }

            private int rank_;

            /**
             * int32 rank = 4;
             *
             * @return The rank.
             */
            @Override
            public int getRank() {
                return rank_;
            }

            /**
             * int32 rank = 4;
             *
             * @param value The rank to set.
             * @return This builder for chaining.
             */
            public Builder setRank(int value) {

                // The set bit is raised even for 0, so buildPartial0 copies the value. writeTo
                // still leaves out a zero rank.
                rank_ = value;
                bitField0_ |= 0x00000008;
                onChanged();
                return this;
            }

            /**
             * int32 rank = 4;
             *
             * @return This builder for chaining.
             */
            public Builder clearRank() {
                // Clears both the value and its set bit. A build afterwards leaves the message's
                // rank at 0.
                bitField0_ = (bitField0_ & ~0x00000008);
                rank_ = 0;
                onChanged();
                return this;
            }

            private int index_;

            /**
             * int32 index = 5;
             *
             * @return The index.
             */
            @Override
            public int getIndex() {
                return index_;
            }

            /**
             * int32 index = 5;
             *
             * @param value The index to set.
             * @return This builder for chaining.
             */
            public Builder setIndex(int value) {

                // Like setRank: sets bit 0x10 for any value, including 0.
                index_ = value;
                bitField0_ |= 0x00000010;
                onChanged();
                return this;
            }

            /**
             * int32 index = 5;
             *
             * @return This builder for chaining.
             */
            public Builder clearIndex() {
                // Resets index to 0 and unset.
                bitField0_ = (bitField0_ & ~0x00000010);
                index_ = 0;
                onChanged();
                return this;
            }

            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Replaces all unknown fields with the given set. mergeUnknownFields below
                // combines the new set with the existing one instead.
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:gateway.protobuf.TagConfigDefPB)
        }

        // @@protoc_insertion_point(class_scope:gateway.protobuf.TagConfigDefPB)
        private static final TagConfigDefPB DEFAULT_INSTANCE;

        static {
            // Created once when the class loads. It holds the empty state and is compared by
            // identity in toBuilder and mergeFrom.
            DEFAULT_INSTANCE = new TagConfigDefPB();
        }

        /**
         * Returns the same shared immutable instance every time, which callers may use as an empty
         * value.
         */
        public static TagConfigDefPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<TagConfigDefPB>
                PARSER = new AbstractParser<TagConfigDefPB>() {
            @Override
            public TagConfigDefPB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // Each parse gets a fresh builder, so PARSER has no state of its own and one
                // instance serves every caller.
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // The partly read message is attached to the error, so callers can inspect the
                    // fields read before the failure.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    // Turned into an InvalidProtocolBufferException so callers deal with a single
                    // parse-error type.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    // Other I/O failures are wrapped the same way and keep the partial message.
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                // Uses buildPartial with no initialization check, which is why the method is named
                // parsePartialFrom.
                return builder.buildPartial();
            }
        };

        /**
         * Exposes the shared parser, for example for nested readMessage calls made from other
         * message classes.
         */
        public static Parser<TagConfigDefPB> parser() {
            return PARSER;
        }

        @Override
        public Parser<TagConfigDefPB> getParserForType() {
            return PARSER;
        }

        @Override
        public TagConfigDefPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Set once in the static block below. Message and Builder read them to resolve the message's
     * descriptor and its reflective accessors.
     */
    private static final Descriptors.Descriptor
            internal_static_gateway_protobuf_TagConfigDefPB_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable
            internal_static_gateway_protobuf_TagConfigDefPB_fieldAccessorTable;

    public static Descriptors.FileDescriptor
    getDescriptor() {
        // Returns the file-level descriptor built in the static block, which exists before this
        // method can be called.
        return descriptor;
    }

    private static Descriptors.FileDescriptor descriptor;

    static {
        // Serialized description of the message's source file, split into pieces. It is parsed
        // when the class loads and must stay consistent with the field numbers and wire types used
        // in the code above.
        String[] descriptorData = {
                "\n%gateway/protobuf/tag_config_def.proto\022\020g" +
                        "ateway.protobuf\032 common/protobuf/any_obj" +
                        "ect.proto\032.common/protobuf/basic_bound_p" +
                        "roperty_set.proto\"\277\001\n\016TagConfigDefPB\022(\n\002" +
                        "id\030\001 \003(\0132\034.common.protobuf.AnyObjectPB\022," +
                        "\n\006folder\030\002 \003(\0132\034.common.protobuf.AnyObje" +
                        "ctPB\0228\n\006config\030\003 \001(\0132(.common.protobuf.B" +
                        "asicBoundPropertySetPB\022\014\n\004rank\030\004 \001(\005\022\r\n\005" +
                        "index\030\005 \001(\005BA\n,com.garvozo.ig" +
                        "nition.gateway.protocolbuffersB\021TagConfig" +
                        "DefProtob\006proto3"
        };
        // Builds the file descriptor and links it to the descriptors of the two imported files it
        // depends on. Calling getDescriptor on those classes makes sure they are loaded first.
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[]{
                AnyObjectProto.getDescriptor(),
                BasicBoundPropertySetProto.getDescriptor(),
        });
        // Takes the first message type declared in the file, which the Message and Builder
        // getDescriptor methods return.
        internal_static_gateway_protobuf_TagConfigDefPB_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The camel-case names are matched by reflection to accessor methods such as getId,
        // setRank and hasConfig. Their order follows the fields' order in the descriptor.
        internal_static_gateway_protobuf_TagConfigDefPB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_gateway_protobuf_TagConfigDefPB_descriptor,
                new String[]{"Id", "Folder", "Config", "Rank", "Index",});
        // Called only for their side effect of making sure the dependency classes are initialized.
        // The returned descriptors are not kept.
        AnyObjectProto.getDescriptor();
        BasicBoundPropertySetProto.getDescriptor();
    }

    // @@protoc_insertion_point(outer_class_scope)
}
