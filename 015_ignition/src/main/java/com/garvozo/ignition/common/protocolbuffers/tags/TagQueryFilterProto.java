/*
 * Defines the TagQueryFilterPB protocol buffer message, which carries an int32 max_results, an
 * optional continuation_point string and an optional tag_query_json string, together with its
 * Builder, wire encoder and parser. Callers set values on a Builder, whose presence bits record
 * what was set, and buildPartial copies those values into an immutable message, translating the
 * bits into the message's own layout. writeTo and getSerializedSize encode only non-default or
 * present fields. PARSER decodes bytes through Builder.mergeFrom(CodedInputStream) and then
 * buildPartial. The outer static block builds the file descriptor and field accessor table that
 * the reflective methods of both classes need. Both string fields are stored as either a String or
 * a UTF-8 ByteString and are converted and cached on demand.
 */
package com.garvozo.ignition.common.protocolbuffers.tags;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.Descriptors.OneofDescriptor;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Holder for the message and the static descriptor state it shares with its builder. It is never
 * instantiated, and every member is reached statically.
 */
public final class TagQueryFilterProto {
    private TagQueryFilterProto() {
    }

    /**
     * This descriptor declares no extensions, so the lite overload has an empty body and the
     * full-registry overload only forwards to it.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    /**
     * Read-only view shared by the message and its builder, so code can accept either one.
     * max_results has no has-method because a zero value cannot be told apart from an unset one,
     * while both string fields track presence.
     */
    public interface TagQueryFilterPBOrBuilder extends
            MessageOrBuilder {

        /**
         * <code>int32 max_results = 1;</code>
         *
         * @return The maxResults.
         */
        int getMaxResults();

        /**
         * <code>optional string continuation_point = 2;</code>
         *
         * @return Whether the continuationPoint field is set.
         */
        boolean hasContinuationPoint();

        /**
         * <code>optional string continuation_point = 2;</code>
         *
         * @return The continuationPoint.
         */
        String getContinuationPoint();

        /**
         * <code>optional string continuation_point = 2;</code>
         *
         * @return The bytes for continuationPoint.
         */
        ByteString
        getContinuationPointBytes();

        /**
         * <code>optional string tag_query_json = 3;</code>
         *
         * @return Whether the tagQueryJson field is set.
         */
        boolean hasTagQueryJson();

        /**
         * <code>optional string tag_query_json = 3;</code>
         *
         * @return The tagQueryJson.
         */
        String getTagQueryJson();

        /**
         * <code>optional string tag_query_json = 3;</code>
         *
         * @return The bytes for tagQueryJson.
         */
        ByteString
        getTagQueryJsonBytes();
    }

    /**
     * Protobuf type {@code common.protobuf.tags.TagQueryFilterPB}
     */
    public static final class TagQueryFilterPB extends
            GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:common.protobuf.tags.TagQueryFilterPB)
            TagQueryFilterPBOrBuilder {
        private static final long serialVersionUID = 0L;

        // Use TagQueryFilterPB.newBuilder() to construct.
        private TagQueryFilterPB(GeneratedMessageV3.Builder<?> builder) {
            // The field initializers leave the defaults (0 and empty strings);
            // Builder.buildPartial0 then copies in only the fields whose builder bits are set.
            super(builder);
        }

        /**
         * Backs DEFAULT_INSTANCE and newInstance, and sets both strings to empty so the getters
         * return "" rather than null.
         */
        private TagQueryFilterPB() {
            continuationPoint_ = "";
            tagQueryJson_ = "";
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            // Lets the protobuf runtime create a blank instance; the parameter only selects this
            // overload.
            return new TagQueryFilterPB();
        }

        /**
         * Reads the outer class's static field, so it depends on the outer static block having
         * run; the message is entry 0 of the file's message types.
         */
        public static final Descriptor getDescriptor() {
            return TagQueryFilterProto.internal_static_common_protobuf_tags_TagQueryFilterPB_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // The table is bound to the message and builder classes on first reflective access,
            // and its entries resolve to the camel-case accessor names registered in the outer
            // static block.
            return TagQueryFilterProto.internal_static_common_protobuf_tags_TagQueryFilterPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            TagQueryFilterPB.class, TagQueryFilterPB.Builder.class);
        }

        /**
         * Message presence bits: 0x1 means continuation_point is set and 0x2 means tag_query_json
         * is set. The builder uses different positions (0x2 and 0x4, with 0x1 for max_results),
         * and buildPartial0 shifts between the two.
         */
        private int bitField0_;
        public static final int MAX_RESULTS_FIELD_NUMBER = 1;
        /**
         * No presence bit backs this field, so 0 is both the default and the unset state: writeTo
         * skips it, and equals and hashCode compare it by value.
         */
        private int maxResults_ = 0;

        /**
         * <code>int32 max_results = 1;</code>
         *
         * @return The maxResults.
         */
        @Override
        public int getMaxResults() {
            return maxResults_;
        }

        public static final int CONTINUATION_POINT_FIELD_NUMBER = 2;
        @SuppressWarnings("serial")
        private volatile Object continuationPoint_ = "";

        /**
         * <code>optional string continuation_point = 2;</code>
         *
         * @return Whether the continuationPoint field is set.
         */
        @Override
        public boolean hasContinuationPoint() {
            // Presence comes from the bit, not the content, so an empty string that was explicitly
            // set still reports true.
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>optional string continuation_point = 2;</code>
         *
         * @return The continuationPoint.
         */
        @Override
        public String getContinuationPoint() {
            // After parsing, the field holds a ByteString. The first call decodes it as UTF-8 and
            // stores the String back, so later calls return it without decoding again.
            Object ref = continuationPoint_;
            if (ref instanceof String) {
                return (String) ref;
            }
            else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                continuationPoint_ = s;
                return s;
            }
        }

        /**
         * <code>optional string continuation_point = 2;</code>
         *
         * @return The bytes for continuationPoint.
         */
        @Override
        public ByteString
        getContinuationPointBytes() {
            // Mirror of getContinuationPoint: a String is encoded to UTF-8 once and the resulting
            // ByteString replaces it, so repeated byte access does not re-encode.
            Object ref = continuationPoint_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                continuationPoint_ = b;
                return b;
            }
            else {
                return (ByteString) ref;
            }
        }

        public static final int TAG_QUERY_JSON_FIELD_NUMBER = 3;
        @SuppressWarnings("serial")
        private volatile Object tagQueryJson_ = "";

        /**
         * <code>optional string tag_query_json = 3;</code>
         *
         * @return Whether the tagQueryJson field is set.
         */
        @Override
        public boolean hasTagQueryJson() {
            // Presence test on message bit 0x2; as with continuation_point, an explicitly set
            // empty string counts as present.
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <code>optional string tag_query_json = 3;</code>
         *
         * @return The tagQueryJson.
         */
        @Override
        public String getTagQueryJson() {
            // Same lazy decode-and-cache as getContinuationPoint, applied to the tag_query_json
            // field.
            Object ref = tagQueryJson_;
            if (ref instanceof String) {
                return (String) ref;
            }
            else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                tagQueryJson_ = s;
                return s;
            }
        }

        /**
         * <code>optional string tag_query_json = 3;</code>
         *
         * @return The bytes for tagQueryJson.
         */
        @Override
        public ByteString
        getTagQueryJsonBytes() {
            Object ref = tagQueryJson_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                tagQueryJson_ = b;
                return b;
            }
            else {
                return (ByteString) ref;
            }
        }

        /**
         * Tri-state cache: -1 means not yet computed, 0 means false and 1 means true.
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

            // The message has no required fields, so the first call has nothing to check; it
            // records 1 and returns true.
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Field 1 is written only when nonzero. For example, 150 is written as tag byte 8
            // followed by the varint bytes 0x96 0x01. A negative int32 is sign-extended to a
            // ten-byte varint.
            if (maxResults_ != 0) {
                output.writeInt32(1, maxResults_);
            }
            // The string fields are gated on their presence bits, not on emptiness, so a set but
            // empty string is still written as a zero-length field.
            if (((bitField0_ & 0x00000001) != 0)) {
                GeneratedMessageV3.writeString(output, 2, continuationPoint_);
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                GeneratedMessageV3.writeString(output, 3, tagQueryJson_);
            }
            // Unknown fields kept from parsing are written last, so data from unrecognised field
            // numbers survives a parse-and-write round trip.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // memoizedSize starts at -1. Once computed, the size is reused, which relies on the
            // message never changing after it is built.
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (maxResults_ != 0) {
                // Worked example: maxResults_ = 150 costs 1 tag byte plus 2 varint bytes, which is
                // 3. A present continuation point "abc" adds 1 tag byte, 1 length byte and 3 data
                // bytes, which is 5, giving 8 in total.
                size += CodedOutputStream
                        .computeInt32Size(1, maxResults_);
            }
            if (((bitField0_ & 0x00000001) != 0)) {
                size += GeneratedMessageV3.computeStringSize(2, continuationPoint_);
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                size += GeneratedMessageV3.computeStringSize(3, tagQueryJson_);
            }
            // Every condition here must match writeTo exactly; otherwise the size computed up
            // front would disagree with the number of bytes actually written.
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            // An object of any other type is passed to the base class comparison.
            if (!(obj instanceof TagQueryFilterPB)) {
                return super.equals(obj);
            }
            TagQueryFilterPB other = (TagQueryFilterPB) obj;

            // max_results is compared by value alone. The strings compare presence first, so an
            // absent field and an explicitly empty one make the messages unequal.
            if (getMaxResults() != other.getMaxResults()) {
                return false;
            }
            if (hasContinuationPoint() != other.hasContinuationPoint()) {
                return false;
            }
            if (hasContinuationPoint()) {
                if (!getContinuationPoint()
                        .equals(other.getContinuationPoint())) {
                    return false;
                }
            }
            if (hasTagQueryJson() != other.hasTagQueryJson()) {
                return false;
            }
            if (hasTagQueryJson()) {
                if (!getTagQueryJson()
                        .equals(other.getTagQueryJson())) {
                    return false;
                }
            }
            // Unknown fields take part in equality, so two messages that differ only in
            // unrecognised parsed data are unequal.
            if (!getUnknownFields().equals(other.getUnknownFields())) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // 0 marks "not computed". A hash that really works out to 0 is recomputed on each call
            // but is still correct.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            // The hash mixes in the descriptor, then each field's number and value. Field 1 is
            // always included, matching equals, while absent strings add nothing, so an absent
            // string and an empty one hash differently.
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + MAX_RESULTS_FIELD_NUMBER;
            hash = (53 * hash) + getMaxResults();
            if (hasContinuationPoint()) {
                hash = (37 * hash) + CONTINUATION_POINT_FIELD_NUMBER;
                hash = (53 * hash) + getContinuationPoint().hashCode();
            }
            if (hasTagQueryJson()) {
                hash = (37 * hash) + TAG_QUERY_JSON_FIELD_NUMBER;
                hash = (53 * hash) + getTagQueryJson().hashCode();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Every parseFrom overload delegates to PARSER. The buffer and array forms report
         * malformed input as InvalidProtocolBufferException.
         */
        public static TagQueryFilterPB parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static TagQueryFilterPB parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static TagQueryFilterPB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static TagQueryFilterPB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static TagQueryFilterPB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static TagQueryFilterPB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * parseWithIOException rethrows a stream read failure as the underlying IOException
         * instead of a protocol exception.
         */
        public static TagQueryFilterPB parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static TagQueryFilterPB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * The delimited form first reads a varint length prefix, so several messages written back
         * to back can be read one after another from the same stream.
         */
        public static TagQueryFilterPB parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static TagQueryFilterPB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static TagQueryFilterPB parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static TagQueryFilterPB parseFrom(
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
            // Starts from the default instance, which takes toBuilder's shortcut and returns an
            // empty Builder.
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(
                TagQueryFilterPB prototype) {
            // The prototype's values are laid over an empty builder using the rules of
            // mergeFrom(TagQueryFilterPB); for example, a max_results of 0 is not copied.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            // The default instance has nothing to copy, so the merge step is skipped.
            return this == DEFAULT_INSTANCE
                   ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            // Creates a builder tied to a parent builder, so that edits made while this message is
            // nested inside another builder are reported upward.
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code common.protobuf.tags.TagQueryFilterPB}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                // @@protoc_insertion_point(builder_implements:common.protobuf.tags.TagQueryFilterPB)
                TagQueryFilterPBOrBuilder {
            public static final Descriptor getDescriptor() {
                return TagQueryFilterProto.internal_static_common_protobuf_tags_TagQueryFilterPB_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return TagQueryFilterProto.internal_static_common_protobuf_tags_TagQueryFilterPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                TagQueryFilterPB.class, Builder.class);
            }

            // Construct using com.garvozo.ignition.common.protocolbuffers.tags.TagQueryFilterProto.TagQueryFilterPB.newBuilder()
            private Builder() {
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
            }

            @Override
            public Builder clear() {
                super.clear();
                // Resets the presence bits together with the values, so every has-method returns
                // false and buildPartial copies nothing.
                bitField0_ = 0;
                maxResults_ = 0;
                continuationPoint_ = "";
                tagQueryJson_ = "";
                return this;
            }

            @Override
            public Descriptor
            getDescriptorForType() {
                return TagQueryFilterProto.internal_static_common_protobuf_tags_TagQueryFilterPB_descriptor;
            }

            @Override
            public TagQueryFilterPB getDefaultInstanceForType() {
                return TagQueryFilterPB.getDefaultInstance();
            }

            @Override
            public TagQueryFilterPB build() {
                // isInitialized is always true for this message, so build gives the same result as
                // buildPartial; the exception path exists only to satisfy the contract.
                TagQueryFilterPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public TagQueryFilterPB buildPartial() {
                TagQueryFilterPB result = new TagQueryFilterPB(this);
                // With no bits set, the new message keeps its constructor defaults and the copy
                // step can be skipped.
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            private void buildPartial0(TagQueryFilterPB result) {
                // Worked example of the bit translation: builder bits 0x7 copy maxResults (which
                // has no message bit), map 0x2 to 0x1 and map 0x4 to 0x2, so the result's
                // bitField0_ ends up as 0x3.
                int from_bitField0_ = bitField0_;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.maxResults_ = maxResults_;
                }
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    // The stored reference, String or ByteString, is shared as is without
                    // conversion; both types are immutable.
                    result.continuationPoint_ = continuationPoint_;
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000004) != 0)) {
                    result.tagQueryJson_ = tagQueryJson_;
                    to_bitField0_ |= 0x00000002;
                }
                // OR-ed into the result's bits, which start at 0 on a newly constructed message.
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public Builder clone() {
                return super.clone();
            }

            @Override
            public Builder setField(
                    FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }

            @Override
            public Builder clearField(
                    FieldDescriptor field) {
                return super.clearField(field);
            }

            @Override
            public Builder clearOneof(
                    OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            @Override
            public Builder setRepeatedField(
                    FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            @Override
            public Builder addRepeatedField(
                    FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            @Override
            public Builder mergeFrom(Message other) {
                // Messages of other types go through the base class's descriptor-driven merge.
                if (other instanceof TagQueryFilterPB) {
                    return mergeFrom((TagQueryFilterPB) other);
                }
                else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(TagQueryFilterPB other) {
                // Merging the default instance would change nothing, so the method returns at
                // once.
                if (other == TagQueryFilterPB.getDefaultInstance()) {
                    return this;
                }
                // max_results is copied only when nonzero, so merging a message whose value is 0
                // never overwrites a value already in the builder.
                if (other.getMaxResults() != 0) {
                    setMaxResults(other.getMaxResults());
                }
                if (other.hasContinuationPoint()) {
                    // The raw reference is copied so that a cached String or ByteString carries
                    // over without conversion; presence is set even when the string is empty.
                    continuationPoint_ = other.continuationPoint_;
                    bitField0_ |= 0x00000002;
                    onChanged();
                }
                if (other.hasTagQueryJson()) {
                    tagQueryJson_ = other.tagQueryJson_;
                    bitField0_ |= 0x00000004;
                    onChanged();
                }
                // Unknown fields from other are merged into this builder, and onChanged notifies
                // any parent builder.
                mergeUnknownFields(other.getUnknownFields());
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
                // A null registry is rejected up front even though this message declares no
                // extensions.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // Each tag packs (field number << 3) | wire type: 8 is field 1 as a
                        // varint, and 18 and 26 are fields 2 and 3 as length-delimited values. A
                        // tag of 0 means the end of the input.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 8: {
                                // A repeated occurrence overwrites the earlier one, so the last
                                // value wins. Bit 0x1 is set even when the value read is 0.
                                maxResults_ = input.readInt32();
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 8
                            case 18: {
                                // readStringRequireUtf8 throws InvalidProtocolBufferException on
                                // malformed UTF-8; fields read before that point stay in the
                                // builder.
                                continuationPoint_ = input.readStringRequireUtf8();
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 18
                            case 26: {
                                tagQueryJson_ = input.readStringRequireUtf8();
                                bitField0_ |= 0x00000004;
                                break;
                            } // case 26
                            default: {
                                // Unrecognised tags are kept in the unknown field set. A false
                                // return means an end-group tag closed this message, so the loop
                                // stops.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                }
                catch (InvalidProtocolBufferException e) {
                    // If the protocol exception wraps an IOException, that IOException is
                    // rethrown; otherwise the protocol exception itself is rethrown.
                    throw e.unwrapIOException();
                }
                finally {
                    // Runs on both success and failure, so a parent builder learns about fields
                    // that were read before an error.
                    onChanged();
                } // finally
                return this;
            }

            /**
             * Builder presence bits: 0x1 for max_results, 0x2 for continuation_point and 0x4 for
             * tag_query_json. Unlike the message, the builder also tracks max_results.
             */
            private int bitField0_;

            private int maxResults_;

            /**
             * <code>int32 max_results = 1;</code>
             *
             * @return The maxResults.
             */
            public int getMaxResults() {
                return maxResults_;
            }

            /**
             * <code>int32 max_results = 1;</code>
             *
             * @param value The maxResults to set.
             * @return This builder for chaining.
             */
            public Builder setMaxResults(int value) {

                // Setting 0 still sets bit 0x1, but because writeTo skips zero and the message
                // keeps no bit for this field, the built result looks the same as an unset one.
                maxResults_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * <code>int32 max_results = 1;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearMaxResults() {
                // Clears both the bit and the value, so a later buildPartial0 copies nothing for
                // this field.
                bitField0_ = (bitField0_ & ~0x00000001);
                maxResults_ = 0;
                onChanged();
                return this;
            }

            private Object continuationPoint_ = "";

            /**
             * <code>optional string continuation_point = 2;</code>
             *
             * @return Whether the continuationPoint field is set.
             */
            public boolean hasContinuationPoint() {
                return ((bitField0_ & 0x00000002) != 0);
            }

            /**
             * <code>optional string continuation_point = 2;</code>
             *
             * @return The continuationPoint.
             */
            public String getContinuationPoint() {
                Object ref = continuationPoint_;
                // Same decode-and-cache as the message getter, operating on the builder's own
                // field.
                if (!(ref instanceof String)) {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    continuationPoint_ = s;
                    return s;
                }
                else {
                    return (String) ref;
                }
            }

            /**
             * <code>optional string continuation_point = 2;</code>
             *
             * @return The bytes for continuationPoint.
             */
            public ByteString
            getContinuationPointBytes() {
                Object ref = continuationPoint_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    continuationPoint_ = b;
                    return b;
                }
                else {
                    return (ByteString) ref;
                }
            }

            /**
             * <code>optional string continuation_point = 2;</code>
             *
             * @param value The continuationPoint to set.
             * @return This builder for chaining.
             */
            public Builder setContinuationPoint(
                    String value) {
                // null is rejected; use clearContinuationPoint to remove the value.
                if (value == null) {
                    throw new NullPointerException();
                }
                continuationPoint_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * <code>optional string continuation_point = 2;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearContinuationPoint() {
                // Restores the default instance's value, the empty string, and drops the presence
                // bit, so hasContinuationPoint returns false.
                continuationPoint_ = getDefaultInstance().getContinuationPoint();
                bitField0_ = (bitField0_ & ~0x00000002);
                onChanged();
                return this;
            }

            /**
             * <code>optional string continuation_point = 2;</code>
             *
             * @param value The bytes for continuationPoint to set.
             * @return This builder for chaining.
             */
            public Builder setContinuationPointBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                // checkByteStringIsUtf8 throws IllegalArgumentException on invalid UTF-8, so any
                // stored ByteString decodes cleanly in the getters.
                checkByteStringIsUtf8(value);
                continuationPoint_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * Backs tag_query_json in the same String-or-ByteString form as continuationPoint_,
             * with presence held in builder bit 0x4.
             */
            private Object tagQueryJson_ = "";

            /**
             * <code>optional string tag_query_json = 3;</code>
             *
             * @return Whether the tagQueryJson field is set.
             */
            public boolean hasTagQueryJson() {
                return ((bitField0_ & 0x00000004) != 0);
            }

            /**
             * <code>optional string tag_query_json = 3;</code>
             *
             * @return The tagQueryJson.
             */
            public String getTagQueryJson() {
                Object ref = tagQueryJson_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    tagQueryJson_ = s;
                    return s;
                }
                else {
                    return (String) ref;
                }
            }

            /**
             * <code>optional string tag_query_json = 3;</code>
             *
             * @return The bytes for tagQueryJson.
             */
            public ByteString
            getTagQueryJsonBytes() {
                Object ref = tagQueryJson_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    tagQueryJson_ = b;
                    return b;
                }
                else {
                    return (ByteString) ref;
                }
            }

            /**
             * <code>optional string tag_query_json = 3;</code>
             *
             * @param value The tagQueryJson to set.
             * @return This builder for chaining.
             */
            public Builder setTagQueryJson(
                    String value) {
                // null is rejected; use clearTagQueryJson to remove the value.
                if (value == null) {
                    throw new NullPointerException();
                }
                tagQueryJson_ = value;
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }

            /**
             * <code>optional string tag_query_json = 3;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearTagQueryJson() {
                // Restores the empty default and clears bit 0x4, so hasTagQueryJson returns false.
                tagQueryJson_ = getDefaultInstance().getTagQueryJson();
                bitField0_ = (bitField0_ & ~0x00000004);
                onChanged();
                return this;
            }

            /**
             * <code>optional string tag_query_json = 3;</code>
             *
             * @param value The bytes for tagQueryJson to set.
             * @return This builder for chaining.
             */
            public Builder setTagQueryJsonBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                // The same UTF-8 check as setContinuationPointBytes, applied before the bytes are
                // stored.
                checkByteStringIsUtf8(value);
                tagQueryJson_ = value;
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }

            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Overridden only to narrow the return type to Builder so calls can be chained.
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }

            // @@protoc_insertion_point(builder_scope:common.protobuf.tags.TagQueryFilterPB)
        }

        // @@protoc_insertion_point(class_scope:common.protobuf.tags.TagQueryFilterPB)
        private static final TagQueryFilterPB DEFAULT_INSTANCE;

        static {
            // Created once at class load. getDefaultInstance, newBuilder and the shortcuts in
            // toBuilder and mergeFrom all compare against or start from this instance.
            DEFAULT_INSTANCE = new TagQueryFilterPB();
        }

        public static TagQueryFilterPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<TagQueryFilterPB>
                PARSER = new AbstractParser<>() {
            @Override
            public TagQueryFilterPB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // Each parse starts from a new, empty builder, so no state carries over between
                // calls.
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                }
                catch (InvalidProtocolBufferException e) {
                    // On failure, the partly decoded message is attached to the exception so
                    // callers can inspect what was read before the error.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                }
                catch (UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException()
                            .setUnfinishedMessage(builder.buildPartial());
                }
                catch (IOException e) {
                    // Any other IOException is wrapped so that this method only ever throws
                    // InvalidProtocolBufferException.
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                // buildPartial skips the initialization check, which is fine here because no field
                // is required.
                return builder.buildPartial();
            }
        };

        public static Parser<TagQueryFilterPB> parser() {
            return PARSER;
        }

        @Override
        public Parser<TagQueryFilterPB> getParserForType() {
            return PARSER;
        }

        @Override
        public TagQueryFilterPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Both fields are assigned once in the static block below, which must finish before
     * getDescriptor or the accessor tables are used.
     */
    private static final Descriptor internal_static_common_protobuf_tags_TagQueryFilterPB_descriptor;
    private static final FieldAccessorTable internal_static_common_protobuf_tags_TagQueryFilterPB_fieldAccessorTable;

    public static FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    private static FileDescriptor
            descriptor;

    static {
        // Serialized form of the file descriptor, kept as escaped string literals and parsed at
        // class load. The file has no dependencies, hence the empty array that follows.
        String[] descriptorData = {
                "\n+common/protobuf/tags/tag_query_filter.proto\022\024c" +
                        "ommon.protobuf.tags\"\217\001\n\020TagQueryFilterPB" +
                        "\022\023\n\013max_results\030\001 \001(\005\022\037\n\022continuation_p" +
                        "oint\030\002 \001(\tH\000\210\001\001\022\033\n\016tag_query_json\030\003 \001(\t" +
                        "H\001\210\001\001B\025\n\023_continuation_pointB\021\n\017_tag_que" +
                        "ry_jsonBG\n0com.garvozo.ignit" +
                        "ion.common.protocolbuffers.tagsB\023TagQueryFi" +
                        "lterProtob\006proto3"
        };
        descriptor = FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new FileDescriptor[] {});
        // The message type is the first and only entry in the file's message list.
        internal_static_common_protobuf_tags_TagQueryFilterPB_descriptor = getDescriptor().getMessageTypes().get(0);
        // The names must follow the descriptor's field order. Each is the camel-case stem that
        // reflection combines with get, set, has and clear to find accessor methods.
        internal_static_common_protobuf_tags_TagQueryFilterPB_fieldAccessorTable = new FieldAccessorTable(
                internal_static_common_protobuf_tags_TagQueryFilterPB_descriptor,
                new String[] {
                        "MaxResults",
                        "ContinuationPoint",
                        "TagQueryJson",
                });
    }

    // @@protoc_insertion_point(outer_class_scope)
}
