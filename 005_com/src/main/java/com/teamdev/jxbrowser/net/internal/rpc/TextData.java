/*
 * Holds a protocol buffers message with an optional nested ByteData in field 1 and a UTF-8 string
 * in field 2, and exposes it through the public TextData interface. A built message does not
 * change: a Builder collects field values and presence bits, buildPartial copies the set ones into
 * a new message, and the shared PARSER fills a fresh Builder from a CodedInputStream before
 * building. On output, field 1 is written, then field 2, then any unknown fields kept from
 * parsing, and the serialized size and hash are memoized. The string field is held as either a
 * String or a ByteString and converted lazily on first access in the other form.
 */
package com.teamdev.jxbrowser.net.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.AbstractMessage;
import com.teamdev.jxbrowser.deps.com.google.protobuf.AbstractParser;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString;
import com.teamdev.jxbrowser.deps.com.google.protobuf.CodedInputStream;
import com.teamdev.jxbrowser.deps.com.google.protobuf.CodedOutputStream;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite;
import com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage;
import com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Message;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Parser;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;
import com.teamdev.jxbrowser.deps.com.google.protobuf.SingleFieldBuilder;
import com.teamdev.jxbrowser.deps.com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code rpc.net.TextData}
 */
public final class TextData extends
        GeneratedMessage implements com.teamdev.jxbrowser.net.TextData, TextDataOrBuilder {
    private static final long serialVersionUID = 0L;

    static {
        // Runs at class load and fails class initialization if the protobuf runtime in use does
        // not accept the declared version 4.33.2, so a mismatch shows up before any message is
        // created.
        RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, /* major= */ 4, /* minor= */ 33, /* patch= */ 2, /* suffix= */ "", "TextData");
    }

    // Use TextData.newBuilder() to construct.
    private TextData(GeneratedMessage.Builder<?> builder) {
        // Field values reach the new instance through the Builder's buildPartial0 after this
        // constructor returns, not here.
        super(builder);
    }

    /**
     * Only used for DEFAULT_INSTANCE; bytes_ stays null and bitField0_ stays zero, so the default
     * reports hasBytes() as false.
     */
    private TextData() {
        data_ = "";
    }

    public static final Descriptors.Descriptor
    getDescriptor() { return NetworkProto.internal_static_rpc_net_TextData_descriptor; }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // ensureFieldAccessorsInitialized binds the reflective accessors for this class and its
        // Builder on first use, which the descriptor-based reflection API relies on.
        return NetworkProto.internal_static_rpc_net_TextData_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        TextData.class, Builder.class);
    }

    /**
     * Presence bits of the built message; only bit 0x1 (the bytes field) is ever set here, because
     * the string field has no presence and is judged by emptiness.
     */
    private int bitField0_;
    public static final int BYTES_FIELD_NUMBER = 1;
    /**
     * Null means unset; both getters substitute ByteData's default instance, so callers never
     * receive null.
     */
    private ByteData bytes_;

    /**
     * <code>optional .rpc.net.ByteData bytes = 1;</code>
     *
     * @return Whether the bytes field is set.
     */
    @Override
    public boolean hasBytes() {
        // Presence comes from the bit, not from bytes_ being non-null, so a field explicitly set
        // to ByteData's default instance still counts as present.
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * <code>optional .rpc.net.ByteData bytes = 1;</code>
     *
     * @return The bytes.
     */
    @Override
    public ByteData getBytes() {
        return bytes_ == null ? ByteData.getDefaultInstance() : bytes_;
    }

    /**
     * <code>optional .rpc.net.ByteData bytes = 1;</code>
     */
    @Override
    public ByteDataOrBuilder getBytesOrBuilder() {
        return bytes_ == null ? ByteData.getDefaultInstance() : bytes_;
    }

    public static final int DATA_FIELD_NUMBER = 2;
    @SuppressWarnings("serial")
    private volatile Object data_ = "";

    /**
     * <code>string data = 2;</code>
     *
     * @return The data.
     */
    @Override
    public String getData() {
        Object ref = data_;
        // After parsing, data_ holds the ByteString read from the wire; the first call decodes it
        // as UTF-8 and stores the String back, so later calls return it directly.
        if (ref instanceof String) {
            return (String) ref;
        } else {
            com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString bs =
                    (com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString) ref;
            String s = bs.toStringUtf8();
            data_ = s;
            return s;
        }
    }

    /**
     * <code>string data = 2;</code>
     *
     * @return The bytes for data.
     */
    @Override
    public com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString
    getDataBytes() {
        Object ref = data_;
        // The reverse of getData: a String is encoded to UTF-8 once and the resulting ByteString
        // replaces it in data_, so repeated serialization skips the encoding.
        if (ref instanceof String) {
            com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString b =
                    com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString.copyFromUtf8((String) ref);
            data_ = b;
            return b;
        } else {
            return (com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString) ref;
        }
    }

    /**
     * -1 means not yet computed, 0 means false and 1 means true.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // No field of this message is required, so the check always succeeds and the result is
        // cached as 1.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Field 1 is written only when its presence bit is set, even when the value equals
        // ByteData's default instance.
        if (((bitField0_ & 0x00000001) != 0)) {
            output.writeMessage(1, getBytes());
        }
        // An empty string is skipped, so on the wire an empty data value and an unset one look the
        // same and both parse back as empty.
        if (!GeneratedMessage.isStringEmpty(data_)) {
            GeneratedMessage.writeString(output, 2, data_);
        }
        // Unknown fields kept from parsing are written back last, so fields this class does not
        // know survive a parse-and-write round trip.
        getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize is -1 until first computed; the message does not change afterwards, so the
        // cached value stays valid.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        // Uses the same conditions as writeTo so the computed size matches the bytes actually
        // written.
        if (((bitField0_ & 0x00000001) != 0)) {
            size += CodedOutputStream.computeMessageSize(1, getBytes());
        }
        if (!GeneratedMessage.isStringEmpty(data_)) {
            size += GeneratedMessage.computeStringSize(2, data_);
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
        // Objects that are not TextData are left to the superclass comparison.
        if (!(obj instanceof TextData)) {
            return super.equals(obj);
        }
        TextData other = (TextData) obj;

        // Presence must agree first; the nested values are compared only when both sides have
        // bytes.
        if (hasBytes() != other.hasBytes()) return false;
        if (hasBytes()) {
            if (!getBytes()
                    .equals(other.getBytes())) return false;
        }
        // data is compared as decoded strings, so a String on one side and an equal UTF-8
        // ByteString on the other still match.
        if (!getData()
                .equals(other.getData())) return false;
        if (!getUnknownFields().equals(other.getUnknownFields())) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Zero is treated as not yet computed, so a hash that really comes out as 0 is recomputed
        // on each call, with the same result.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Mixes the descriptor, each field's number and value, and the unknown fields with fixed
        // primes; bytes contributes only when present, matching equals, while data always
        // contributes.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasBytes()) {
            hash = (37 * hash) + BYTES_FIELD_NUMBER;
            hash = (53 * hash) + getBytes().hashCode();
        }
        hash = (37 * hash) + DATA_FIELD_NUMBER;
        hash = (53 * hash) + getData().hashCode();
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Every parseFrom overload delegates to PARSER, which fills a new Builder and throws
     * InvalidProtocolBufferException carrying the partly read message on malformed input.
     */
    public static TextData parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static TextData parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static TextData parseFrom(
            com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static TextData parseFrom(
            com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static TextData parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static TextData parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * The stream variants let an IOException from the stream pass through to the caller instead of
     * leaving it wrapped.
     */
    public static TextData parseFrom(InputStream input)
            throws IOException {
        return
                GeneratedMessage
                        .parseWithIOException(PARSER, input);
    }

    public static TextData parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return
                GeneratedMessage
                        .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix and then exactly that many bytes, so several messages can be
     * read one after another from one stream.
     */
    public static TextData parseDelimitedFrom(InputStream input)
            throws IOException {
        return
                GeneratedMessage
                        .parseDelimitedWithIOException(PARSER, input);
    }

    public static TextData parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return
                GeneratedMessage
                        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static TextData parseFrom(
            CodedInputStream input)
            throws IOException {
        return
                GeneratedMessage
                        .parseWithIOException(PARSER, input);
    }

    public static TextData parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return
                GeneratedMessage
                        .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder() {
        // For the default instance toBuilder returns an empty Builder, so the new builder starts
        // with no fields set.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(TextData prototype) {
        // Copies the prototype's set bytes, non-empty data and unknown fields into a fresh
        // Builder.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // The default instance has nothing to copy, so the merge is skipped for it.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(AbstractMessage.BuilderParent parent) {
        // A builder made with a parent reports its changes to that parent through onChanged.
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code rpc.net.TextData}
     */
    public static final class Builder extends
            GeneratedMessage.Builder<Builder> implements TextDataOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
            return NetworkProto.internal_static_rpc_net_TextData_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return NetworkProto.internal_static_rpc_net_TextData_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            TextData.class, Builder.class);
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
         * When the library flag alwaysUseFieldBuilders is on, the nested field builder is created
         * eagerly instead of on the first getBytesBuilder call.
         */
        private void maybeForceBuilderInitialization() {
            if (GeneratedMessage.alwaysUseFieldBuilders) {
                internalGetBytesFieldBuilder();
            }
        }

        @Override
        public Builder clear() {
            super.clear();
            bitField0_ = 0;
            bytes_ = null;
            // The nested builder is disposed and dropped so that the next access to bytes starts
            // from an unset field instead of the old value.
            if (bytesBuilder_ != null) {
                bytesBuilder_.dispose();
                bytesBuilder_ = null;
            }
            data_ = "";
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return NetworkProto.internal_static_rpc_net_TextData_descriptor;
        }

        @Override
        public TextData getDefaultInstanceForType() {
            return TextData.getDefaultInstance();
        }

        @Override
        public TextData build() {
            TextData result = buildPartial();
            // Since isInitialized always returns true for this message, build never throws here
            // and returns the same as buildPartial.
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public TextData buildPartial() {
            TextData result = new TextData(this);
            // With no bits set nothing needs copying; the new message already holds the default
            // field values.
            if (bitField0_ != 0) {
                buildPartial0(result);
            }
            onBuilt();
            return result;
        }

        /**
         * Example: a builder where only setData was called has bitField0_ 0x2; the string is
         * copied, but to_bitField0_ stays 0 because the message tracks presence only for bytes.
         */
        private void buildPartial0(TextData result) {
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                // When a nested builder exists it holds the current value, so it is built here;
                // otherwise the plain bytes_ value is used.
                result.bytes_ = bytesBuilder_ == null
                        ? bytes_
                        : bytesBuilder_.build();
                to_bitField0_ |= 0x00000001;
            }
            if (((from_bitField0_ & 0x00000002) != 0)) {
                result.data_ = data_;
            }
            result.bitField0_ |= to_bitField0_;
        }

        @Override
        public Builder mergeFrom(Message other) {
            // Messages of other types are merged through the descriptor-based superclass path.
            if (other instanceof TextData) {
                return mergeFrom((TextData) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(TextData other) {
            // Merging the default instance changes nothing, so it returns at once.
            if (other == TextData.getDefaultInstance()) return this;
            // The incoming bytes are merged into any existing nested value rather than replacing
            // it.
            if (other.hasBytes()) {
                mergeBytes(other.getBytes());
            }
            // Only a non-empty string overwrites, so an empty data in other leaves this builder's
            // data as it was; other.data_ is taken as is, in whichever String or ByteString form
            // it holds.
            if (!other.getData().isEmpty()) {
                data_ = other.data_;
                bitField0_ |= 0x00000002;
                onChanged();
            }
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
            // A null registry is rejected before any input is read.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            try {
                boolean done = false;
                while (!done) {
                    // Each tag is the field number times 8 plus the wire type; 0 means the input
                    // has ended.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // 10 is field 1 with wire type 2 (1 × 8 + 2), a length-delimited ByteData;
                        // it is merged into the field builder, so repeated occurrences combine
                        // instead of replacing each other.
                        case 10: {
                            input.readMessage(
                                    internalGetBytesFieldBuilder().getBuilder(),
                                    extensionRegistry);
                            bitField0_ |= 0x00000001;
                            break;
                        } // case 10
                        // 18 is field 2 with wire type 2 (2 × 8 + 2); readStringRequireUtf8 throws
                        // on bytes that are not valid UTF-8, so data_ always holds a String after
                        // this step.
                        case 18: {
                            data_ = input.readStringRequireUtf8();
                            bitField0_ |= 0x00000002;
                            break;
                        } // case 18
                        default: {
                            // Unrecognized fields go into the unknown field set; a false result
                            // means an end-group tag, which ends this message.
                            if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        } // default:
                    } // switch (tag)
                } // while (!done)
            } catch (InvalidProtocolBufferException e) {
                // unwrapIOException rethrows the underlying IOException when the protobuf
                // exception wraps one.
                throw e.unwrapIOException();
            } finally {
                // Runs even after a failure, so a parent builder learns of the fields merged
                // before the error.
                onChanged();
            } // finally
            return this;
        }

        /**
         * Bit 0x1 marks bytes as set and bit 0x2 marks data as set.
         */
        private int bitField0_;

        /**
         * Once bytesBuilder_ exists, bytes_ is set to null and the field builder holds the value;
         * until then bytes_ is the only holder.
         */
        private ByteData bytes_;
        private SingleFieldBuilder<
                ByteData, ByteData.Builder, ByteDataOrBuilder> bytesBuilder_;

        /**
         * <code>optional .rpc.net.ByteData bytes = 1;</code>
         *
         * @return Whether the bytes field is set.
         */
        public boolean hasBytes() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>optional .rpc.net.ByteData bytes = 1;</code>
         *
         * @return The bytes.
         */
        public ByteData getBytes() {
            // Reads from whichever of the two holders currently has the value.
            if (bytesBuilder_ == null) {
                return bytes_ == null ? ByteData.getDefaultInstance() : bytes_;
            } else {
                return bytesBuilder_.getMessage();
            }
        }

        /**
         * <code>optional .rpc.net.ByteData bytes = 1;</code>
         */
        public Builder setBytes(ByteData value) {
            // The null check here covers only the plain path; with a field builder the value goes
            // straight to setMessage.
            if (bytesBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bytes_ = value;
            } else {
                bytesBuilder_.setMessage(value);
            }
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <code>optional .rpc.net.ByteData bytes = 1;</code>
         */
        public Builder setBytes(ByteData.Builder builderForValue) {
            if (bytesBuilder_ == null) {
                // The given builder is built at once, so later changes to it do not reach this
                // field.
                bytes_ = builderForValue.build();
            } else {
                bytesBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <code>optional .rpc.net.ByteData bytes = 1;</code>
         */
        public Builder mergeBytes(ByteData value) {
            if (bytesBuilder_ == null) {
                // An existing value that is set and not the default instance is merged field by
                // field through the nested builder, which also moves the field into builder mode;
                // otherwise the incoming value simply replaces it, e.g. on an empty builder
                // mergeBytes(v) just stores v.
                if (((bitField0_ & 0x00000001) != 0) &&
                        bytes_ != null &&
                        bytes_ != ByteData.getDefaultInstance()) {
                    getBytesBuilder().mergeFrom(value);
                } else {
                    bytes_ = value;
                }
            } else {
                bytesBuilder_.mergeFrom(value);
            }
            if (bytes_ != null) {
                bitField0_ |= 0x00000001;
                onChanged();
            }
            return this;
        }

        /**
         * <code>optional .rpc.net.ByteData bytes = 1;</code>
         */
        public Builder clearBytes() {
            // Clears the presence bit and drops both holders, disposing the field builder if one
            // was made.
            bitField0_ = (bitField0_ & ~0x00000001);
            bytes_ = null;
            if (bytesBuilder_ != null) {
                bytesBuilder_.dispose();
                bytesBuilder_ = null;
            }
            onChanged();
            return this;
        }

        /**
         * <code>optional .rpc.net.ByteData bytes = 1;</code>
         */
        public ByteData.Builder getBytesBuilder() {
            // Marks the field present even if the caller never changes the returned builder; the
            // first call moves the current value into a new field builder.
            bitField0_ |= 0x00000001;
            onChanged();
            return internalGetBytesFieldBuilder().getBuilder();
        }

        /**
         * <code>optional .rpc.net.ByteData bytes = 1;</code>
         */
        public ByteDataOrBuilder getBytesOrBuilder() {
            // Returns the live builder view when one exists, so reads reflect edits not yet built.
            if (bytesBuilder_ != null) {
                return bytesBuilder_.getMessageOrBuilder();
            } else {
                return bytes_ == null ?
                        ByteData.getDefaultInstance() : bytes_;
            }
        }

        /**
         * <code>optional .rpc.net.ByteData bytes = 1;</code>
         */
        private SingleFieldBuilder<
                ByteData, ByteData.Builder, ByteDataOrBuilder>
        internalGetBytesFieldBuilder() {
            // Seeds the new field builder with the current value, then nulls bytes_ so the field
            // builder alone holds it from now on.
            if (bytesBuilder_ == null) {
                bytesBuilder_ = new SingleFieldBuilder<>(
                        getBytes(),
                        getParentForChildren(),
                        isClean());
                bytes_ = null;
            }
            return bytesBuilder_;
        }

        /**
         * Same String-or-ByteString scheme as the message's field, but not volatile here.
         */
        private Object data_ = "";

        /**
         * <code>string data = 2;</code>
         *
         * @return The data.
         */
        public String getData() {
            Object ref = data_;
            if (!(ref instanceof String)) {
                com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString bs =
                        (com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                data_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <code>string data = 2;</code>
         *
         * @return The bytes for data.
         */
        public com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString
        getDataBytes() {
            Object ref = data_;
            if (ref instanceof String) {
                com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString b =
                        com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                data_ = b;
                return b;
            } else {
                return (com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString) ref;
            }
        }

        /**
         * <code>string data = 2;</code>
         *
         * @param value The data to set.
         * @return This builder for chaining.
         */
        public Builder setData(
                String value) {
            // Null throws NullPointerException; an empty string is accepted and sets bit 0x2,
            // though the built message's writeTo still skips it.
            if (value == null) { throw new NullPointerException(); }
            data_ = value;
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }

        /**
         * <code>string data = 2;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearData() {
            // Resets to the default instance's value and clears bit 0x2.
            data_ = getDefaultInstance().getData();
            bitField0_ = (bitField0_ & ~0x00000002);
            onChanged();
            return this;
        }

        /**
         * <code>string data = 2;</code>
         *
         * @param value The bytes for data to set.
         * @return This builder for chaining.
         */
        public Builder setDataBytes(
                com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString value) {
            if (value == null) { throw new NullPointerException(); }
            // Bytes that are not valid UTF-8 are rejected here, so the field can always be decoded
            // as a string later.
            checkByteStringIsUtf8(value);
            data_ = value;
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }
    }

    /**
     * Converts the public interface type back to this class; null throws NullPointerException and
     * an implementation of any other class throws IllegalArgumentException.
     */
    public static TextData cast(com.teamdev.jxbrowser.net.TextData publicType) {
        Preconditions.checkNotNull(publicType);
        Preconditions.checkArgument(publicType instanceof TextData);
        return (TextData)publicType;
    }

    private static final TextData DEFAULT_INSTANCE;

    static {
        // newBuilder, toBuilder and mergeFrom compare against this instance by identity.
        DEFAULT_INSTANCE = new TextData();
    }

    public static TextData getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final Parser<TextData>
            PARSER = new AbstractParser<TextData>() {
        @Override
        public TextData parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Each call parses into a new Builder, so PARSER keeps no state between calls.
            Builder builder = newBuilder();
            try {
                builder.mergeFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // Each failure path attaches the part read so far via buildPartial, so callers can
                // inspect the partial message from the exception.
                throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (UninitializedMessageException e) {
                throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (IOException e) {
                // Other IOExceptions are wrapped, so parsePartialFrom throws only
                // InvalidProtocolBufferException.
                throw new InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
            }
            // buildPartial skips the initialization check; since isInitialized always returns
            // true, this gives the same as build.
            return builder.buildPartial();
        }
    };

    public static Parser<TextData> parser() {
        return PARSER;
    }

    @Override
    public Parser<TextData> getParserForType() {
        return PARSER;
    }

    @Override
    public TextData getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
