package com.teamdev.jxbrowser.dom.event.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;

/**
 * <pre>
 * Represents DOM event parameters.
 * </pre>
 *
 * Protobuf type {@code rpc.dom.EventParams}
 */
public final class EventParams extends com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage
        implements
        com.teamdev.jxbrowser.dom.event.EventParams,
        EventParamsOrBuilder {

    private static final long serialVersionUID = 0L;

    static {
        // Fails class loading if the protobuf runtime on the classpath is older than the generated
        // code expects, so a version mismatch shows at startup and not as odd behaviour later.
        com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
                com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
                /* major= */ 4,
                /* minor= */ 33,
                /* patch= */ 2,
                /* suffix= */ "",
                "EventParams");
    }

    // Use EventParams.newBuilder() to construct.
    private EventParams(Builder builder) {
        super(builder);
    }

    /**
     * Used only to create DEFAULT_INSTANCE, whose three flags keep their false defaults.
     */
    private EventParams() {
    }

    public static final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.Descriptor getDescriptor() {
        return EventProto.internal_static_rpc_dom_EventParams_descriptor;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        return EventProto.internal_static_rpc_dom_EventParams_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        EventParams.class, Builder.class);
    }

    public static final int BUBBLES_FIELD_NUMBER = 1;
    private boolean bubbles_ = false;

    /**
     * <pre>
     * Determines whether the event is bubbling. When an event is bubbling, it
     * propagates through the DOM tree of the current element and each of its
     * ancestor elements, from the innermost element to the outermost ancestor.
     * </pre>
     *
     * <code>bool bubbles = 1;</code>
     *
     * @return The bubbles.
     */
    @Override
    public boolean getBubbles() {
        return bubbles_;
    }

    public static final int CANCELABLE_FIELD_NUMBER = 2;
    private boolean cancelable_ = false;

    /**
     * <pre>
     * Determines whether the event can be cancelled. If the event is cancelable,
     * it means that you can prevent the default action.
     * </pre>
     *
     * <code>bool cancelable = 2;</code>
     *
     * @return The cancelable.
     */
    @Override
    public boolean getCancelable() {
        return cancelable_;
    }

    public static final int IS_TRUSTED_FIELD_NUMBER = 3;
    private boolean isTrusted_ = false;

    /**
     * <pre>
     * Contains a value of `true` when the event was triggered by user interaction.
     * </pre>
     *
     * <code>bool is_trusted = 3;</code>
     *
     * @return The isTrusted.
     */
    @Override
    public boolean getIsTrusted() {
        return isTrusted_;
    }

    /**
     * Caches isInitialized: -1 means not yet computed, 1 true, 0 false. With no required fields it
     * always ends up 1.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1)
            return true;
        if (isInitialized == 0)
            return false;

        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(com.teamdev.jxbrowser.deps.com.google.protobuf.CodedOutputStream output)
            throws java.io.IOException {
        // Proto3 scalars are written only when they differ from the default, so a message with all
        // flags false serializes to just its unknown fields, possibly zero bytes.
        if (bubbles_ != false) {
            output.writeBool(1, bubbles_);
        }
        if (cancelable_ != false) {
            output.writeBool(2, cancelable_);
        }
        if (isTrusted_ != false) {
            output.writeBool(3, isTrusted_);
        }
        // Unknown fields kept from parsing are written back, so a newer sender's fields survive a
        // round trip through this class.
        getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize starts at -1; the message is immutable, so the first computed size stays
        // valid.
        int size = memoizedSize;
        if (size != -1)
            return size;

        size = 0;
        // Must skip the same fields writeTo skips, or the size would not match the bytes written.
        // Each true flag costs 2 bytes (1 tag byte plus 1 value byte), so all three set gives 6
        // plus unknown fields.
        if (bubbles_ != false) {
            size += com.teamdev.jxbrowser.deps.com.google.protobuf.CodedOutputStream
                    .computeBoolSize(1, bubbles_);
        }
        if (cancelable_ != false) {
            size += com.teamdev.jxbrowser.deps.com.google.protobuf.CodedOutputStream
                    .computeBoolSize(2, cancelable_);
        }
        if (isTrusted_ != false) {
            size += com.teamdev.jxbrowser.deps.com.google.protobuf.CodedOutputStream
                    .computeBoolSize(3, isTrusted_);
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
        // A different message type falls back to the base comparison and does not throw.
        if (!(obj instanceof EventParams)) {
            return super.equals(obj);
        }
        EventParams other = (EventParams) obj;

        if (getBubbles() != other.getBubbles())
            return false;
        if (getCancelable() != other.getCancelable())
            return false;
        if (getIsTrusted() != other.getIsTrusted())
            return false;
        // Two messages with equal flags but different unknown fields are not equal.
        if (!getUnknownFields().equals(other.getUnknownFields()))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Zero means not yet computed. A hash that really is 0 is just recomputed on every call,
        // which gives the same result.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // The descriptor hash and field numbers are mixed in, so a different message type with the
        // same flag values is unlikely to hash the same.
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + BUBBLES_FIELD_NUMBER;
        hash = (53 * hash) + com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.hashBoolean(
                getBubbles());
        hash = (37 * hash) + CANCELABLE_FIELD_NUMBER;
        hash = (53 * hash) + com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.hashBoolean(
                getCancelable());
        hash = (37 * hash) + IS_TRUSTED_FIELD_NUMBER;
        hash = (53 * hash) + com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.hashBoolean(
                getIsTrusted());
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static EventParams parseFrom(
            java.nio.ByteBuffer data)
            throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static EventParams parseFrom(
            java.nio.ByteBuffer data,
            com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static EventParams parseFrom(
            com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString data)
            throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static EventParams parseFrom(
            com.teamdev.jxbrowser.deps.com.google.protobuf.ByteString data,
            com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static EventParams parseFrom(byte[] data)
            throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static EventParams parseFrom(
            byte[] data,
            com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static EventParams parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        return com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.parseWithIOException(
                PARSER, input);
    }

    public static EventParams parseFrom(
            java.io.InputStream input,
            com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.parseWithIOException(
                PARSER, input, extensionRegistry);
    }

    public static EventParams parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        return com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static EventParams parseDelimitedFrom(
            java.io.InputStream input,
            com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static EventParams parseFrom(
            com.teamdev.jxbrowser.deps.com.google.protobuf.CodedInputStream input)
            throws java.io.IOException {
        return com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.parseWithIOException(
                PARSER, input);
    }

    public static EventParams parseFrom(
            com.teamdev.jxbrowser.deps.com.google.protobuf.CodedInputStream input,
            com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.parseWithIOException(
                PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder() {
        // The default instance makes an empty Builder (see toBuilder), so every new builder starts
        // with all flags false.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(EventParams prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // Merging the default instance would do nothing, so that case skips mergeFrom.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * <pre>
     * Represents DOM event parameters.
     * </pre>
     *
     * Protobuf type {@code rpc.dom.EventParams}
     */
    public static final class Builder extends
            com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.Builder<Builder>
            implements
            EventParamsOrBuilder {
        public static final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.Descriptor getDescriptor() {
            return EventProto.internal_static_rpc_dom_EventParams_descriptor;
        }

        @Override
        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return EventProto.internal_static_rpc_dom_EventParams_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            EventParams.class, Builder.class);
        }

        // Construct using EventParams.newBuilder()
        private Builder() {

        }

        private Builder(
                BuilderParent parent) {
            super(parent);

        }

        @Override
        public Builder clear() {
            super.clear();
            // Clearing bitField0_ matters as much as resetting the values; buildPartial copies
            // only fields whose bit is set.
            bitField0_ = 0;
            bubbles_ = false;
            cancelable_ = false;
            isTrusted_ = false;
            return this;
        }

        @Override
        public com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.Descriptor getDescriptorForType() {
            return EventProto.internal_static_rpc_dom_EventParams_descriptor;
        }

        @Override
        public EventParams getDefaultInstanceForType() {
            return EventParams.getDefaultInstance();
        }

        @Override
        public EventParams build() {
            EventParams result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public EventParams buildPartial() {
            EventParams result = new EventParams(this);
            // With no bits set the result keeps its defaults, so no copy is needed.
            if (bitField0_ != 0) {
                buildPartial0(result);
            }
            onBuilt();
            return result;
        }

        private void buildPartial0(EventParams result) {
            int from_bitField0_ = bitField0_;
            // Bit 0x1 is bubbles, 0x2 cancelable, 0x4 is_trusted. The bit marks that a setter or
            // the parser touched the field, even if it was set to false.
            if (((from_bitField0_ & 0x00000001) != 0)) {
                result.bubbles_ = bubbles_;
            }
            if (((from_bitField0_ & 0x00000002) != 0)) {
                result.cancelable_ = cancelable_;
            }
            if (((from_bitField0_ & 0x00000004) != 0)) {
                result.isTrusted_ = isTrusted_;
            }
        }

        @Override
        public Builder mergeFrom(com.teamdev.jxbrowser.deps.com.google.protobuf.Message other) {
            // Only same-type messages take the typed path; any other Message goes through the
            // reflective base merge.
            if (other instanceof EventParams) {
                return mergeFrom((EventParams) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Proto3 merge: a false flag in other cannot tell unset from false, so it never overwrites
         * true in this builder. Merging a false bubbles into a builder holding true leaves it
         * true.
         */
        public Builder mergeFrom(EventParams other) {
            if (other == EventParams.getDefaultInstance())
                return this;
            if (other.getBubbles() != false) {
                setBubbles(other.getBubbles());
            }
            if (other.getCancelable() != false) {
                setCancelable(other.getCancelable());
            }
            if (other.getIsTrusted() != false) {
                setIsTrusted(other.getIsTrusted());
            }
            // Unknown fields are merged too, not replaced.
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
                com.teamdev.jxbrowser.deps.com.google.protobuf.CodedInputStream input,
                com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            // Rejects a null registry up front, even though these fields never use extensions.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            try {
                boolean done = false;
                while (!done) {
                    // Tag is field number shifted left 3 places, ORed with the wire type. Varint
                    // type 0 gives field 1 as 8, field 2 as 16 and field 3 as 24. Tag 0 means end
                    // of input.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 8: {
                            // A field that appears more than once keeps its last value, and its
                            // bit is set again.
                            bubbles_ = input.readBool();
                            bitField0_ |= 0x00000001;
                            break;
                        } // case 8
                        case 16: {
                            cancelable_ = input.readBool();
                            bitField0_ |= 0x00000002;
                            break;
                        } // case 16
                        case 24: {
                            isTrusted_ = input.readBool();
                            bitField0_ |= 0x00000004;
                            break;
                        } // case 24
                        default: {
                            // Fields this class does not know are kept as unknown fields, not
                            // dropped. A false return means an end-group tag, which ends this
                            // message.
                            if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        } // default:
                    } // switch (tag)
                } // while (!done)
            } catch (com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException e) {
                // Passes on the underlying IOException, if there is one, instead of the protobuf
                // wrapper.
                throw e.unwrapIOException();
            } finally {
                // Runs even on failure, so a parent builder is told about the fields read before
                // the error.
                onChanged();
            } // finally
            return this;
        }

        private int bitField0_;

        private boolean bubbles_;

        /**
         * <pre>
         * Determines whether the event is bubbling. When an event is bubbling, it
         * propagates through the DOM tree of the current element and each of its
         * ancestor elements, from the innermost element to the outermost ancestor.
         * </pre>
         *
         * <code>bool bubbles = 1;</code>
         *
         * @return The bubbles.
         */
        @Override
        public boolean getBubbles() {
            return bubbles_;
        }

        /**
         * <pre>
         * Determines whether the event is bubbling. When an event is bubbling, it
         * propagates through the DOM tree of the current element and each of its
         * ancestor elements, from the innermost element to the outermost ancestor.
         * </pre>
         *
         * <code>bool bubbles = 1;</code>
         *
         * @param value The bubbles to set.
         * @return This builder for chaining.
         */
        public Builder setBubbles(boolean value) {

            // Setting false still sets the bit. build then copies false explicitly, which gives
            // the same result as leaving it unset.
            bubbles_ = value;
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Determines whether the event is bubbling. When an event is bubbling, it
         * propagates through the DOM tree of the current element and each of its
         * ancestor elements, from the innermost element to the outermost ancestor.
         * </pre>
         *
         * <code>bool bubbles = 1;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearBubbles() {
            bitField0_ = (bitField0_ & ~0x00000001);
            bubbles_ = false;
            onChanged();
            return this;
        }

        private boolean cancelable_;

        /**
         * <pre>
         * Determines whether the event can be cancelled. If the event is cancelable,
         * it means that you can prevent the default action.
         * </pre>
         *
         * <code>bool cancelable = 2;</code>
         *
         * @return The cancelable.
         */
        @Override
        public boolean getCancelable() {
            return cancelable_;
        }

        /**
         * <pre>
         * Determines whether the event can be cancelled. If the event is cancelable,
         * it means that you can prevent the default action.
         * </pre>
         *
         * <code>bool cancelable = 2;</code>
         *
         * @param value The cancelable to set.
         * @return This builder for chaining.
         */
        public Builder setCancelable(boolean value) {

            cancelable_ = value;
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Determines whether the event can be cancelled. If the event is cancelable,
         * it means that you can prevent the default action.
         * </pre>
         *
         * <code>bool cancelable = 2;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearCancelable() {
            bitField0_ = (bitField0_ & ~0x00000002);
            cancelable_ = false;
            onChanged();
            return this;
        }

        private boolean isTrusted_;

        /**
         * <pre>
         * Contains a value of `true` when the event was triggered by user interaction.
         * </pre>
         *
         * <code>bool is_trusted = 3;</code>
         *
         * @return The isTrusted.
         */
        @Override
        public boolean getIsTrusted() {
            return isTrusted_;
        }

        /**
         * <pre>
         * Contains a value of `true` when the event was triggered by user interaction.
         * </pre>
         *
         * <code>bool is_trusted = 3;</code>
         *
         * @param value The isTrusted to set.
         * @return This builder for chaining.
         */
        public Builder setIsTrusted(boolean value) {

            isTrusted_ = value;
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Contains a value of `true` when the event was triggered by user interaction.
         * </pre>
         *
         * <code>bool is_trusted = 3;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearIsTrusted() {
            bitField0_ = (bitField0_ & ~0x00000004);
            isTrusted_ = false;
            onChanged();
            return this;
        }
    }

    /**
     * Cast to public type
     */
    public static EventParams cast(
            com.teamdev.jxbrowser.dom.event.EventParams publicType) {
        // Only this generated class implements the public interface here; any other implementation
        // fails with IllegalArgumentException instead of ClassCastException.
        Preconditions.checkNotNull(publicType);
        Preconditions.checkArgument(publicType instanceof EventParams);
        return (EventParams) publicType;
    }


    private static final EventParams DEFAULT_INSTANCE;

    static {
        // Created in a static block after the nested types, so every later newBuilder and parser
        // call can depend on it being non-null.
        DEFAULT_INSTANCE = new EventParams();
    }

    public static EventParams getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Parser<EventParams>
            PARSER = new com.teamdev.jxbrowser.deps.com.google.protobuf.AbstractParser<EventParams>() {
        @Override
        public EventParams parsePartialFrom(
                com.teamdev.jxbrowser.deps.com.google.protobuf.CodedInputStream input,
                com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException {
            // Starts from an empty builder, so each parse begins with all flags false.
            Builder builder = newBuilder();
            try {
                builder.mergeFrom(input, extensionRegistry);
            } catch (com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException e) {
                // Attaches what was read before the failure, so callers can inspect the partial
                // message.
                throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (com.teamdev.jxbrowser.deps.com.google.protobuf.UninitializedMessageException e) {
                throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (java.io.IOException e) {
                throw new com.teamdev.jxbrowser.deps.com.google.protobuf.InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
            }
            // buildPartial skips the isInitialized check; this message has no required fields, so
            // that check would never fail anyway.
            return builder.buildPartial();
        }
    };

    public static com.teamdev.jxbrowser.deps.com.google.protobuf.Parser<EventParams> parser() {
        return PARSER;
    }

    @Override
    public com.teamdev.jxbrowser.deps.com.google.protobuf.Parser<EventParams> getParserForType() {
        return PARSER;
    }

    @Override
    public EventParams getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }
}
