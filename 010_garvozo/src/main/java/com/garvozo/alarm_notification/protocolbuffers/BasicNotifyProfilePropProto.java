/*
 * Defines a Protocol Buffers message with three fields: an optional nested config property (field
 * 1), a boolean expressionSource flag (field 2) and a repeated list of descriptive properties
 * (field 3). It also defines the message's builder, its parser and its file descriptor. Immutable
 * BasicNotifyProfilePropPB instances come out of the nested Builder, which is filled through
 * setters, by merging another message, or by reading wire bytes; PARSER wraps that stream merge.
 * Each class keeps a bit field recording which fields were set, and in the builder one extra bit
 * tracks whether the variables list is privately owned, which makes building and later edits
 * copy-on-write. The static initializer at the bottom builds the descriptor that the message's
 * reflective accessors and descriptor methods depend on.
 */
package com.garvozo.alarm_notification.protocolbuffers;

import com.garvozo.ignition.common.protocolbuffers.BasicConfigPropertyProto;
import com.garvozo.ignition.common.protocolbuffers.BasicDescriptivePropertyProto;

/**
 * Holder class that cannot be instantiated; besides the nested message types it only exposes
 * static descriptor and extension-registration entry points.
 */
public final class BasicNotifyProfilePropProto
{
    private BasicNotifyProfilePropProto() {}

    /**
     * The message declares no extensions, so registration does nothing; the overload below
     * forwards the full registry here so both registry kinds behave the same.
     */
    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistryLite registry)
    {
    }

    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistry registry)
    {
        registerAllExtensions((com.google.protobuf.ExtensionRegistryLite) registry);
    }

    /**
     * Read-only view shared by the message and its Builder, so callers can accept either a
     * finished message or one still being edited.
     */
    public interface BasicNotifyProfilePropPBOrBuilder extends
            com.google.protobuf.MessageOrBuilder
    {
        
        /**
         * Presence of field 1 is tracked explicitly; getConfigProp still returns a default
         * instance rather than null when this is false.
         */
        boolean hasConfigProp();

        BasicConfigPropertyProto.BasicConfigPropertyPB getConfigProp();

        BasicConfigPropertyProto.BasicConfigPropertyPBOrBuilder getConfigPropOrBuilder();

        
        /**
         * Field 2 has no presence bit in the message: false and unset read the same, and false is
         * never written to the wire.
         */
        boolean getExpressionSource();

        
        /**
         * Field 3 is repeated; element order is kept exactly as parsed or added.
         */
        java.util.List<BasicDescriptivePropertyProto.BasicDescriptivePropertyPB> getVariablesList();

        BasicDescriptivePropertyProto.BasicDescriptivePropertyPB getVariables(int index);

        int getVariablesCount();

        java.util.List<? extends BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder>
                getVariablesOrBuilderList();

        BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder getVariablesOrBuilder(
                int index);
    }

    
    /**
     * Immutable message whose state is filled in once by Builder.buildPartial, which is why its
     * serialized size and hash can be cached after the first computation.
     */
    public static final class BasicNotifyProfilePropPB extends
            com.google.protobuf.GeneratedMessageV3 implements
            BasicNotifyProfilePropPBOrBuilder
    {
        private static final long serialVersionUID = 0L;

        
        /**
         * Used only by Builder.buildPartial; the superclass takes the builder's unknown fields,
         * and the builder then assigns the field values directly.
         */
        private BasicNotifyProfilePropPB(
                com.google.protobuf.GeneratedMessageV3.Builder<?> builder)
        {
            super(builder);
        }

        
        /**
         * Builds the empty state used for DEFAULT_INSTANCE: config property null (so getters fall
         * back to its default instance), flag false, and the shared immutable empty list.
         */
        private BasicNotifyProfilePropPB()
        {
            variables_ = java.util.Collections.emptyList();
        }

        /**
         * Hook the library uses to create a fresh empty instance reflectively; the parameter type
         * only marks the call as internal.
         */
        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused)
        {
            return new BasicNotifyProfilePropPB();
        }

        /**
         * Reading the outer class's static field forces the outer static initializer to run first,
         * so the descriptor is ready before it is returned.
         */
        public static final com.google.protobuf.Descriptors.Descriptor getDescriptor()
        {
            return BasicNotifyProfilePropProto.internal_static_alarm_notification_protobuf_BasicNotifyProfilePropPB_descriptor;
        }

        /**
         * Binds the reflective accessors to this class and to Builder on first use; later calls
         * get the already prepared table.
         */
        @Override
        protected FieldAccessorTable internalGetFieldAccessorTable()
        {
            return BasicNotifyProfilePropProto.internal_static_alarm_notification_protobuf_BasicNotifyProfilePropPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(BasicNotifyProfilePropPB.class,
                                                     Builder.class);
        }

        /**
         * Bit 0x1 marks field 1 as present; the message keeps no other bits.
         */
        private int bitField0_;
        public static final int CONFIGPROP_FIELD_NUMBER = 1;
        private BasicConfigPropertyProto.BasicConfigPropertyPB configProp_;

        
        @Override
        public boolean hasConfigProp() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        
        @Override
        public BasicConfigPropertyProto.BasicConfigPropertyPB getConfigProp() {
            // Never returns null: an unset field reads as the nested type's default instance, so
            // hasConfigProp is the only way to tell unset from set-to-default.
            return configProp_ == null ? BasicConfigPropertyProto.BasicConfigPropertyPB.getDefaultInstance() : configProp_;
        }

        
        @Override
        public BasicConfigPropertyProto.BasicConfigPropertyPBOrBuilder getConfigPropOrBuilder() {
            return configProp_ == null ? BasicConfigPropertyProto.BasicConfigPropertyPB.getDefaultInstance() : configProp_;
        }

        public static final int EXPRESSIONSOURCE_FIELD_NUMBER = 2;
        private boolean expressionSource_;

        
        @Override
        public boolean getExpressionSource()
        {
            return expressionSource_;
        }

        public static final int VARIABLES_FIELD_NUMBER = 3;
        private java.util.List<BasicDescriptivePropertyProto.BasicDescriptivePropertyPB> variables_;

        
        /**
         * Returns the internal list itself; on the plain-list path Builder wraps it as
         * unmodifiable, or leaves the shared empty list, before handing it over.
         */
        @Override
        public java.util.List<BasicDescriptivePropertyProto.BasicDescriptivePropertyPB> getVariablesList()
        {
            return variables_;
        }

        
        @Override
        public java.util.List<? extends BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder>
        getVariablesOrBuilderList()
        {
            return variables_;
        }

        
        @Override
        public int getVariablesCount()
        {
            return variables_.size();
        }

        
        @Override
        public BasicDescriptivePropertyProto.BasicDescriptivePropertyPB getVariables(int index)
        {
            // Index must lie in 0..getVariablesCount()-1, otherwise the list throws
            // IndexOutOfBoundsException.
            return variables_.get(index);
        }

        
        @Override
        public BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder getVariablesOrBuilder(
                int index)
        {
            return variables_.get(index);
        }

        /**
         * Cache for isInitialized: -1 means not yet computed, 1 means true.
         */
        private byte memoizedIsInitialized = -1;

        /**
         * No field is required, so the first call stores 1 and every call returns true.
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
         * Writes the fields in field-number order, then the unknown fields. Field 1 is written
         * only when its presence bit is set, field 2 only when true, and each list element as its
         * own field-3 record. For example, with field 1 unset, the flag true and two variables,
         * the output is one field-2 record followed by two field-3 records.
         */
        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output)
        throws java.io.IOException
        {
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeMessage(1, getConfigProp());
            }
            if (expressionSource_ != false) {
                output.writeBool(2, expressionSource_);
            }
            for (int i = 0; i < variables_.size(); i++) {
                output.writeMessage(3, variables_.get(i));
            }
            // Unknown fields kept from parsing are written back unchanged, so a parse-then-write
            // round trip preserves them.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize()
        {
            // -1 means the size has not been computed yet; because the message is immutable, the
            // first computed size stays valid.
            int size = memoizedSize;
            if (size != -1) return size;

            // These conditions mirror writeTo exactly; if one changes without the other, the
            // reported size disagrees with the bytes actually written.
            size = 0;
            if (((bitField0_ & 0x00000001) != 0)) {
                size += com.google.protobuf.CodedOutputStream
                        .computeMessageSize(1, getConfigProp());
            }
            if (expressionSource_ != false) {
                size += com.google.protobuf.CodedOutputStream
                        .computeBoolSize(2, expressionSource_);
            }
            for (int i = 0; i < variables_.size(); i++) {
                size += com.google.protobuf.CodedOutputStream
                        .computeMessageSize(3, variables_.get(i));
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        /**
         * Field 1 is compared by presence before value, so an unset field and one set to its
         * default instance are unequal; objects of other types defer to the superclass comparison.
         */
        @Override
        public boolean equals(final Object obj)
        {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof BasicNotifyProfilePropPB)) {
                return super.equals(obj);
            }
            BasicNotifyProfilePropPB other = (BasicNotifyProfilePropPB) obj;

            if (hasConfigProp() != other.hasConfigProp()) return false;
            if (hasConfigProp()) {
                if (!getConfigProp().equals(other.getConfigProp())) return false;
            }
            if (getExpressionSource() != other.getExpressionSource()) return false;
            // List equality is element-wise and order-sensitive, so the same variables in a
            // different order make the messages unequal.
            if (!getVariablesList().equals(other.getVariablesList())) return false;
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        /**
         * A cached 0 means not yet computed, so a true hash of 0 is simply recomputed on each
         * call. The hash mixes in the descriptor and then each field as a number-and-value pair:
         * field 1 only when present, field 2 always, field 3 only when non-empty, and finally the
         * unknown fields.
         */
        @Override
        public int hashCode()
        {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = 19 * hash + getDescriptor().hashCode();
            if (hasConfigProp()) {
                hash = (37 * hash) + CONFIGPROP_FIELD_NUMBER;
                hash = (53 * hash) + getConfigProp().hashCode();
            }
            hash = (37 * hash) + EXPRESSIONSOURCE_FIELD_NUMBER;
            hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
                    getExpressionSource());
            if (getVariablesCount() > 0) {
                hash = (37 * hash) + VARIABLES_FIELD_NUMBER;
                hash = (53 * hash) + getVariablesList().hashCode();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Every parseFrom overload delegates to PARSER and reports malformed input as
         * InvalidProtocolBufferException carrying the partly read message.
         */
        public static BasicNotifyProfilePropPB parseFrom(
                java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException
        {
            return PARSER.parseFrom(data);
        }

        public static BasicNotifyProfilePropPB parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException
        {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static BasicNotifyProfilePropPB parseFrom(
                com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException
        {
            return PARSER.parseFrom(data);
        }

        public static BasicNotifyProfilePropPB parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException
        {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static BasicNotifyProfilePropPB parseFrom(
                byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException
        {
            return PARSER.parseFrom(data);
        }

        public static BasicNotifyProfilePropPB parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException
        {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Stream variants go through parseWithIOException, so an I/O failure of the stream
         * surfaces as IOException instead of being wrapped.
         */
        public static BasicNotifyProfilePropPB parseFrom(java.io.InputStream input)
        throws java.io.IOException
        {
            return com.google.protobuf.GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static BasicNotifyProfilePropPB parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException
        {
            return com.google.protobuf.GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix first and parses only that many bytes, so several messages
         * can be read back to back from one stream.
         */
        public static BasicNotifyProfilePropPB parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException
        {
            return com.google.protobuf.GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static BasicNotifyProfilePropPB parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException
        {
            return com.google.protobuf.GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static BasicNotifyProfilePropPB parseFrom(
                com.google.protobuf.CodedInputStream input)
        throws java.io.IOException
        {
            return com.google.protobuf.GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static BasicNotifyProfilePropPB parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException
        {
            return com.google.protobuf.GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType()
        {
            return newBuilder();
        }

        /**
         * DEFAULT_INSTANCE.toBuilder() yields an empty Builder without copying anything.
         */
        public static Builder newBuilder()
        {
            return DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Copies the prototype's set fields into a fresh builder; the prototype itself stays
         * unchanged.
         */
        public static Builder newBuilder(BasicNotifyProfilePropPB prototype)
        {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        /**
         * The default instance has nothing to copy, so the merge is skipped for it.
         */
        @Override
        public Builder toBuilder()
        {
            return this == DEFAULT_INSTANCE
                    ? new Builder()
                    : new Builder().mergeFrom(this);
        }

        /**
         * Variant used when this message is edited inside an enclosing builder, which is then
         * notified of changes.
         */
        @Override
        protected Builder newBuilderForType(
                BuilderParent parent)
        {
            Builder builder = new Builder(parent);
            return builder;
        }

        
        /**
         * Holds each field either as a plain value or list, or, once a nested editor is requested,
         * inside a field builder. Only one of each pair is live at a time, which is why most
         * methods branch on whether the matching field builder is null.
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
                BasicNotifyProfilePropPBOrBuilder
        {
            public static final com.google.protobuf.Descriptors.Descriptor getDescriptor()
            {
                return BasicNotifyProfilePropProto.internal_static_alarm_notification_protobuf_BasicNotifyProfilePropPB_descriptor;
            }

            @Override
            protected FieldAccessorTable internalGetFieldAccessorTable()
            {
                return BasicNotifyProfilePropProto.internal_static_alarm_notification_protobuf_BasicNotifyProfilePropPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(BasicNotifyProfilePropPB.class,
                                                         Builder.class);
            }

            
            /**
             * Top-level builder with no parent to notify.
             */
            private Builder()
            {
                maybeForceBuilderInitialization();
            }

            private Builder(BuilderParent parent)
            {
                super(parent);
                maybeForceBuilderInitialization();
            }

            /**
             * When the library flag is set, both field builders are created up front, so every
             * later call takes the field-builder branch.
             */
            private void maybeForceBuilderInitialization()
            {
                if (com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders) {
                    getConfigPropFieldBuilder();
                    getVariablesFieldBuilder();
                }
            }

            /**
             * Resets every field and disposes of the nested config builder so it no longer reports
             * to this builder; an existing variables field builder is kept but emptied.
             */
            @Override
            public Builder clear()
            {
                super.clear();
                bitField0_ = 0;
                configProp_ = null;
                if (configPropBuilder_ != null) {
                    configPropBuilder_.dispose();
                    configPropBuilder_ = null;
                }
                expressionSource_ = false;
                if (variablesBuilder_ == null) {
                    variables_ = java.util.Collections.emptyList();
                } else {
                    variables_ = null;
                    variablesBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000004);
                return this;
            }

            @Override
            public com.google.protobuf.Descriptors.Descriptor getDescriptorForType()
            {
                return BasicNotifyProfilePropProto.internal_static_alarm_notification_protobuf_BasicNotifyProfilePropPB_descriptor;
            }

            @Override
            public BasicNotifyProfilePropPB getDefaultInstanceForType()
            {
                return BasicNotifyProfilePropPB.getDefaultInstance();
            }

            /**
             * The initialization check cannot fail here because isInitialized only ever yields
             * true for this type, so build returns the same result as buildPartial.
             */
            @Override
            public BasicNotifyProfilePropPB build()
            {
                BasicNotifyProfilePropPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Hands over the repeated field first, then copies field 1 and field 2 only if any
             * builder bit is set, and finally calls onBuilt.
             */
            @Override
            public BasicNotifyProfilePropPB buildPartial()
            {
                BasicNotifyProfilePropPB result = new BasicNotifyProfilePropPB(this);
                buildPartialRepeatedFields(result);
                if (bitField0_ != 0) {buildPartial0(result);}
                onBuilt();
                return result;
            }

            /**
             * Copy-on-write handoff. Example: adding A and B sets bit 0x4 and leaves a private
             * ArrayList [A, B]. Building wraps that list as unmodifiable, gives it to the result
             * and clears the bit. A following addVariables(C) then copies into a new ArrayList [A,
             * B, C], while the built message still sees [A, B].
             */
            private void buildPartialRepeatedFields(BasicNotifyProfilePropPB result)
            {
                if (variablesBuilder_ == null) {
                    if (((bitField0_ & 0x00000004) != 0)) {
                        variables_ = java.util.Collections.unmodifiableList(variables_);
                        bitField0_ = (bitField0_ & ~0x00000004);
                    }
                    result.variables_ = variables_;
                } else {
                    result.variables_ = variablesBuilder_.build();
                }
            }

            /**
             * Only field 1's presence carries into the message's bit field; field 2 is copied when
             * its builder bit is set and otherwise keeps the message's false default. For example,
             * builder bits 0x3 give a result bitField0_ of 0x1.
             */
            private void buildPartial0(BasicNotifyProfilePropPB result)
            {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    // When a nested field builder is live it holds the current value and
                    // configProp_ is null, so the value is built from it.
                    result.configProp_ = configPropBuilder_ == null
                            ? configProp_
                            : configPropBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    result.expressionSource_ = expressionSource_;
                }
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public Builder clone()
            {
                return super.clone();
            }

            /**
             * These overrides only narrow the return type to Builder so calls can be chained; the
             * behavior is the superclass's.
             */
            @Override
            public Builder setField(
                    com.google.protobuf.Descriptors.FieldDescriptor field,
                    Object value)
            {
                return super.setField(field, value);
            }

            @Override
            public Builder clearField(
                    com.google.protobuf.Descriptors.FieldDescriptor field)
            {
                return super.clearField(field);
            }

            @Override
            public Builder clearOneof(
                    com.google.protobuf.Descriptors.OneofDescriptor oneof)
            {
                return super.clearOneof(oneof);
            }

            @Override
            public Builder setRepeatedField(
                    com.google.protobuf.Descriptors.FieldDescriptor field,
                    int index,
                    Object value)
            {
                return super.setRepeatedField(field, index, value);
            }

            @Override
            public Builder addRepeatedField(
                    com.google.protobuf.Descriptors.FieldDescriptor field,
                    Object value)
            {
                return super.addRepeatedField(field, value);
            }

            /**
             * Same-type messages take the typed merge below; other message types go through the
             * generic descriptor-based merge.
             */
            @Override
            public Builder mergeFrom(com.google.protobuf.Message other)
            {
                if (other instanceof BasicNotifyProfilePropPB) {
                    return mergeFrom((BasicNotifyProfilePropPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Merging the default instance does nothing. Field 1 is merged recursively into any
             * existing value rather than replacing it. Field 2 is copied only when other's is
             * true, so a merge never turns a true flag back to false. Field 3 appends other's
             * elements after this builder's own.
             */
            public Builder mergeFrom(BasicNotifyProfilePropPB other)
            {
                if (other == BasicNotifyProfilePropPB.getDefaultInstance()) {
                    return this;
                }
                if (other.hasConfigProp()) {
                    mergeConfigProp(other.getConfigProp());
                }
                if (other.getExpressionSource() != false) {
                    setExpressionSource(other.getExpressionSource());
                }
                if (variablesBuilder_ == null) {
                    if (!other.variables_.isEmpty()) {
                        // When the local list is empty, the other message's immutable list is
                        // shared instead of copied; clearing the ownership bit makes the next
                        // mutation copy it first.
                        if (variables_.isEmpty()) {
                            variables_ = other.variables_;
                            bitField0_ = (bitField0_ & ~0x00000004);
                        } else {
                            ensureVariablesIsMutable();
                            variables_.addAll(other.variables_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.variables_.isEmpty()) {
                        // An empty field builder is dropped and replaced by the shared list for
                        // the same reason, and is recreated right away only when the library flag
                        // forces field builders.
                        if (variablesBuilder_.isEmpty()) {
                            variablesBuilder_.dispose();
                            variablesBuilder_ = null;
                            variables_ = other.variables_;
                            bitField0_ = (bitField0_ & ~0x00000004);
                            variablesBuilder_ =
                                    com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders
                                            ? getVariablesFieldBuilder()
                                            : null;
                        } else {
                            variablesBuilder_.addAllMessages(other.variables_);
                        }
                    }
                }
                // Unknown fields from other are merged too, so they survive into the built
                // message.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            /**
             * No field is required, so build never rejects this builder's contents.
             */
            @Override
            public final boolean isInitialized()
            {
                return true;
            }

            /**
             * Reads tagged fields until the end of input. Each tag is the field number shifted
             * left three bits, ORed with the wire type. Field 1 as a length-delimited message
             * gives (1<<3)|2 = 10, field 2 as a varint gives (2<<3)|0 = 16, and field 3 as
             * length-delimited gives (3<<3)|2 = 26.
             */
            @Override
            public Builder mergeFrom(
                    com.google.protobuf.CodedInputStream input,
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException
            {
                // A registry is required even though this type declares no extensions, because it
                // is passed on to the nested message reads.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            // readTag returns 0 at the end of the input or of the current length
                            // limit, which ends the loop.
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                // Reads into the nested builder, so repeated occurrences of field
                                // 1 merge into one value instead of the last one replacing the
                                // earlier ones.
                                input.readMessage(
                                        getConfigPropFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            case 16: {
                                // The last occurrence of field 2 wins, and the bit records the
                                // field as set even when the value read is false.
                                expressionSource_ = input.readBool();
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 16
                            case 26: {
                                // Each field-3 record is parsed completely and appended, so list
                                // order follows wire order.
                                BasicDescriptivePropertyProto.BasicDescriptivePropertyPB m =
                                        input.readMessage(
                                                BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.parser(),
                                                extensionRegistry);
                                if (variablesBuilder_ == null) {
                                    ensureVariablesIsMutable();
                                    variables_.add(m);
                                } else {
                                    variablesBuilder_.addMessage(m);
                                }
                                break;
                            } // case 26
                            default: {
                                // Unrecognized tags are kept in the unknown field set;
                                // parseUnknownField returns false only for an end-group tag, which
                                // ends this message.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                    // If the protobuf exception only wraps an I/O error, that underlying
                    // IOException is rethrown instead.
                    throw e.unwrapIOException();
                } finally {
                    // Runs even on failure, so fields read before the error stay in the builder;
                    // PARSER relies on this when it attaches the partial message.
                    onChanged();
                } // finally
                return this;
            }

            /**
             * Builder bits: 0x1 means field 1 is set, 0x2 means field 2 is set, and 0x4 means
             * variables_ is a private mutable list this builder may change in place.
             */
            private int bitField0_;

            /**
             * Holds field 1 only while configPropBuilder_ is null; once the field builder exists,
             * it holds the value and this field is null.
             */
            private BasicConfigPropertyProto.BasicConfigPropertyPB configProp_;
            private com.google.protobuf.SingleFieldBuilderV3<
                    BasicConfigPropertyProto.BasicConfigPropertyPB, BasicConfigPropertyProto.BasicConfigPropertyPB.Builder, BasicConfigPropertyProto.BasicConfigPropertyPBOrBuilder>
                    configPropBuilder_;

            
            public boolean hasConfigProp() {
                return ((bitField0_ & 0x00000001) != 0);
            }

            
            /**
             * Never returns null: unset reads as the nested type's default instance, and a live
             * field builder supplies its current message.
             */
            public BasicConfigPropertyProto.BasicConfigPropertyPB getConfigProp() {
                if (configPropBuilder_ == null) {
                    return configProp_ == null ? BasicConfigPropertyProto.BasicConfigPropertyPB.getDefaultInstance() : configProp_;
                } else {
                    return configPropBuilder_.getMessage();
                }
            }

            
            /**
             * Replaces any current value wholesale, unlike mergeConfigProp; on the plain-value
             * path a null value is rejected with NullPointerException.
             */
            public Builder setConfigProp(BasicConfigPropertyProto.BasicConfigPropertyPB value) {
                if (configPropBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    configProp_ = value;
                } else {
                    configPropBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            
            /**
             * Builds the passed builder immediately, so later edits to builderForValue do not
             * reach this builder.
             */
            public Builder setConfigProp(
                    BasicConfigPropertyProto.BasicConfigPropertyPB.Builder builderForValue) {
                if (configPropBuilder_ == null) {
                    configProp_ = builderForValue.build();
                } else {
                    configPropBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            
            /**
             * If a non-default value is already set, value is merged into it field by field
             * through the nested builder; otherwise value replaces the current one. For example,
             * after setConfigProp(x), calling mergeConfigProp(y) yields x with y's set fields laid
             * over it.
             */
            public Builder mergeConfigProp(BasicConfigPropertyProto.BasicConfigPropertyPB value) {
                if (configPropBuilder_ == null) {
                    if (((bitField0_ & 0x00000001) != 0) &&
                            configProp_ != null &&
                            configProp_ != BasicConfigPropertyProto.BasicConfigPropertyPB.getDefaultInstance()) {
                        // getConfigPropBuilder also sets the presence bit and moves this field
                        // onto the nested-builder path for the rest of this builder's life.
                        getConfigPropBuilder().mergeFrom(value);
                    } else {
                        configProp_ = value;
                    }
                } else {
                    configPropBuilder_.mergeFrom(value);
                }
                if (configProp_ != null) {
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                return this;
            }

            
            /**
             * Disposes the nested builder so it stops reporting changes here; the next nested
             * access creates a fresh one.
             */
            public Builder clearConfigProp() {
                bitField0_ = (bitField0_ & ~0x00000001);
                configProp_ = null;
                if (configPropBuilder_ != null) {
                    configPropBuilder_.dispose();
                    configPropBuilder_ = null;
                }
                onChanged();
                return this;
            }

            
            /**
             * Marks field 1 present even if the returned builder is never edited, so building
             * afterwards yields a set field with default contents.
             */
            public BasicConfigPropertyProto.BasicConfigPropertyPB.Builder getConfigPropBuilder() {
                bitField0_ |= 0x00000001;
                onChanged();
                return getConfigPropFieldBuilder().getBuilder();
            }

            
            /**
             * Returns the live nested builder when one exists, so the returned view changes as
             * that builder is edited.
             */
            public BasicConfigPropertyProto.BasicConfigPropertyPBOrBuilder getConfigPropOrBuilder() {
                if (configPropBuilder_ != null) {
                    return configPropBuilder_.getMessageOrBuilder();
                } else {
                    return configProp_ == null ?
                            BasicConfigPropertyProto.BasicConfigPropertyPB.getDefaultInstance() : configProp_;
                }
            }

            
            /**
             * Created lazily and seeded with the current value, or the default instance if none;
             * configProp_ is then nulled so the field builder is the only holder.
             */
            private com.google.protobuf.SingleFieldBuilderV3<
                    BasicConfigPropertyProto.BasicConfigPropertyPB, BasicConfigPropertyProto.BasicConfigPropertyPB.Builder, BasicConfigPropertyProto.BasicConfigPropertyPBOrBuilder>
            getConfigPropFieldBuilder() {
                if (configPropBuilder_ == null) {
                    configPropBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                            BasicConfigPropertyProto.BasicConfigPropertyPB, BasicConfigPropertyProto.BasicConfigPropertyPB.Builder, BasicConfigPropertyProto.BasicConfigPropertyPBOrBuilder>(
                            getConfigProp(),
                            getParentForChildren(),
                            isClean());
                    configProp_ = null;
                }
                return configPropBuilder_;
            }

            private boolean expressionSource_;

            
            @Override
            public boolean getExpressionSource()
            {
                return expressionSource_;
            }

            
            /**
             * Sets the builder bit even for false, yet in the built message false stays
             * indistinguishable from unset.
             */
            public Builder setExpressionSource(boolean value)
            {

                expressionSource_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            
            public Builder clearExpressionSource()
            {
                bitField0_ = (bitField0_ & ~0x00000002);
                expressionSource_ = false;
                onChanged();
                return this;
            }

            /**
             * Starts as the shared immutable empty list; ensureVariablesIsMutable must run before
             * any in-place change.
             */
            private java.util.List<BasicDescriptivePropertyProto.BasicDescriptivePropertyPB> variables_ =
                    java.util.Collections.emptyList();

            /**
             * Copies into a fresh ArrayList the first time after construction, build, clear or a
             * shared-list merge, then sets 0x4 so later edits mutate in place without copying
             * again.
             */
            private void ensureVariablesIsMutable()
            {
                if (!((bitField0_ & 0x00000004) != 0)) {
                    variables_ = new java.util.ArrayList<BasicDescriptivePropertyProto.BasicDescriptivePropertyPB>(variables_);
                    bitField0_ |= 0x00000004;
                }
            }

            /**
             * Once created, it takes over field 3 entirely and variables_ stays null, which is why
             * every list method checks it first.
             */
            private com.google.protobuf.RepeatedFieldBuilderV3<
                        BasicDescriptivePropertyProto.BasicDescriptivePropertyPB, BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder, BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder> variablesBuilder_;

            
            /**
             * Callers get a read-only view and must use the builder methods to change the list.
             */
            public java.util.List<BasicDescriptivePropertyProto.BasicDescriptivePropertyPB> getVariablesList()
            {
                if (variablesBuilder_ == null) {
                    return java.util.Collections.unmodifiableList(variables_);
                } else {
                    return variablesBuilder_.getMessageList();
                }
            }

            
            public int getVariablesCount()
            {
                if (variablesBuilder_ == null) {
                    return variables_.size();

                } else {
                    return variablesBuilder_.getCount();
                }
            }

            
            public BasicDescriptivePropertyProto.BasicDescriptivePropertyPB getVariables(int index)
            {
                if (variablesBuilder_ == null) {
                    return variables_.get(index);
                } else {
                    return variablesBuilder_.getMessage(index);
                }
            }

            
            /**
             * The index must already exist, as with List.set; an index outside 0..count-1 throws
             * IndexOutOfBoundsException.
             */
            public Builder setVariables(
                    int index, BasicDescriptivePropertyProto.BasicDescriptivePropertyPB value)
            {
                if (variablesBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureVariablesIsMutable();
                    variables_.set(index, value);
                    onChanged();
                } else {
                    variablesBuilder_.setMessage(index, value);
                }
                return this;
            }

            
            public Builder setVariables(
                    int index, BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder builderForValue)
            {
                if (variablesBuilder_ == null) {
                    ensureVariablesIsMutable();
                    variables_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    variablesBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            
            /**
             * Appends at the end; on the plain-list path a null value is rejected with
             * NullPointerException.
             */
            public Builder addVariables(BasicDescriptivePropertyProto.BasicDescriptivePropertyPB value)
            {
                if (variablesBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureVariablesIsMutable();
                    variables_.add(value);
                    onChanged();
                } else {
                    variablesBuilder_.addMessage(value);
                }
                return this;
            }

            
            /**
             * Inserts at index and shifts later elements right; an index equal to the count
             * appends.
             */
            public Builder addVariables(
                    int index, BasicDescriptivePropertyProto.BasicDescriptivePropertyPB value)
            {
                if (variablesBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureVariablesIsMutable();
                    variables_.add(index, value);
                    onChanged();
                } else {
                    variablesBuilder_.addMessage(index, value);
                }
                return this;
            }

            
            public Builder addVariables(
                    BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder builderForValue)
            {
                if (variablesBuilder_ == null) {
                    ensureVariablesIsMutable();
                    variables_.add(builderForValue.build());
                    onChanged();
                } else {
                    variablesBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            
            public Builder addVariables(
                    int index, BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder builderForValue)
            {
                if (variablesBuilder_ == null) {
                    ensureVariablesIsMutable();
                    variables_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    variablesBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }

            
            /**
             * Adds every element of values to the owned list in iteration order, after any
             * existing elements.
             */
            public Builder addAllVariables(
                    Iterable<? extends BasicDescriptivePropertyProto.BasicDescriptivePropertyPB> values)
            {
                if (variablesBuilder_ == null) {
                    ensureVariablesIsMutable();
                    com.google.protobuf.AbstractMessageLite.Builder.addAll(
                            values, variables_);
                    onChanged();
                } else {
                    variablesBuilder_.addAllMessages(values);
                }
                return this;
            }

            
            /**
             * Returns to the shared empty list and drops ownership, so nothing is copied until the
             * next add.
             */
            public Builder clearVariables()
            {
                if (variablesBuilder_ == null) {
                    variables_ = java.util.Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000004);
                    onChanged();
                } else {
                    variablesBuilder_.clear();
                }
                return this;
            }

            
            /**
             * Shifts later elements left; for example, removing index 0 from [A, B, C] leaves [B,
             * C].
             */
            public Builder removeVariables(int index)
            {
                if (variablesBuilder_ == null) {
                    ensureVariablesIsMutable();
                    variables_.remove(index);
                    onChanged();
                } else {
                    variablesBuilder_.remove(index);
                }
                return this;
            }

            
            /**
             * Moves field 3 onto the field-builder path for the rest of this builder's life; the
             * returned nested builder edits that element in place.
             */
            public BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder getVariablesBuilder(
                    int index)
            {
                return getVariablesFieldBuilder().getBuilder(index);
            }

            
            public BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder getVariablesOrBuilder(
                    int index)
            {
                if (variablesBuilder_ == null) {
                    return variables_.get(index);
                } else {
                    return variablesBuilder_.getMessageOrBuilder(index);
                }
            }

            
            public java.util.List<? extends BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder>
            getVariablesOrBuilderList()
            {
                if (variablesBuilder_ != null) {
                    return variablesBuilder_.getMessageOrBuilderList();
                } else {
                    return java.util.Collections.unmodifiableList(variables_);
                }
            }

            
            /**
             * Appends a default-valued element and returns its builder for editing; like
             * getVariablesBuilder, it moves the field onto the field-builder path.
             */
            public BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder addVariablesBuilder()
            {
                return getVariablesFieldBuilder().addBuilder(
                        BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.getDefaultInstance());
            }

            
            public BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder addVariablesBuilder(
                    int index)
            {
                return getVariablesFieldBuilder().addBuilder(
                        index, BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.getDefaultInstance());
            }

            
            public java.util.List<BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder>
            getVariablesBuilderList()
            {
                return getVariablesFieldBuilder().getBuilderList();
            }

            /**
             * Seeded with the current list and with whether this builder owns it, so the field
             * builder knows whether it must copy before changing it; variables_ is then nulled so
             * only one holder remains.
             */
            private com.google.protobuf.RepeatedFieldBuilderV3<
                    BasicDescriptivePropertyProto.BasicDescriptivePropertyPB, BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder, BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder>
            getVariablesFieldBuilder()
            {
                if (variablesBuilder_ == null) {
                    variablesBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
                            BasicDescriptivePropertyProto.BasicDescriptivePropertyPB, BasicDescriptivePropertyProto.BasicDescriptivePropertyPB.Builder, BasicDescriptivePropertyProto.BasicDescriptivePropertyPBOrBuilder>(
                            variables_,
                            ((bitField0_ & 0x00000004) != 0),
                            getParentForChildren(),
                            isClean());
                    variables_ = null;
                }
                return variablesBuilder_;
            }

            @Override
            public final Builder setUnknownFields(
                    final com.google.protobuf.UnknownFieldSet unknownFields)
            {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final com.google.protobuf.UnknownFieldSet unknownFields)
            {
                return super.mergeUnknownFields(unknownFields);
            }

        }

        
        /**
         * Shared empty message; builders and toBuilder compare against it by identity to skip
         * work, so it must stay unchanged.
         */
        private static final BasicNotifyProfilePropPB DEFAULT_INSTANCE;

        static
        {
            DEFAULT_INSTANCE = new BasicNotifyProfilePropPB();
        }

        public static BasicNotifyProfilePropPB getDefaultInstance()
        {
            return DEFAULT_INSTANCE;
        }

        /**
         * Parses through a fresh builder and returns buildPartial without an initialization check.
         * On any failure, the partly filled message is attached to the thrown
         * InvalidProtocolBufferException so callers can inspect what was read.
         */
        private static final com.google.protobuf.Parser<BasicNotifyProfilePropPB>
                PARSER = new com.google.protobuf.AbstractParser<BasicNotifyProfilePropPB>()
        {
            @Override
            public BasicNotifyProfilePropPB parsePartialFrom(
                    com.google.protobuf.CodedInputStream input,
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException
            {
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (com.google.protobuf.UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(
                            builder.buildPartial());
                } catch (java.io.IOException e) {
                    throw new com.google.protobuf.InvalidProtocolBufferException(
                            e).setUnfinishedMessage(builder.buildPartial());
                }
                return builder.buildPartial();
            }
        };

        /**
         * Lets enclosing messages and generic code parse this type, for example when it appears as
         * a nested field.
         */
        public static com.google.protobuf.Parser<BasicNotifyProfilePropPB> parser()
        {
            return PARSER;
        }

        @Override
        public com.google.protobuf.Parser<BasicNotifyProfilePropPB> getParserForType()
        {
            return PARSER;
        }

        @Override
        public BasicNotifyProfilePropPB getDefaultInstanceForType()
        {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Set once by the static initializer below: the descriptor of the single message type and its
     * reflective accessor table.
     */
    private static final com.google.protobuf.Descriptors.Descriptor
            internal_static_alarm_notification_protobuf_BasicNotifyProfilePropPB_descriptor;
    private static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_alarm_notification_protobuf_BasicNotifyProfilePropPB_fieldAccessorTable;

    public static com.google.protobuf.Descriptors.FileDescriptor getDescriptor()
    {
        return descriptor;
    }

    private static com.google.protobuf.Descriptors.FileDescriptor descriptor;

    /**
     * Builds the file descriptor from the serialized definition together with the two dependency
     * file descriptors, which fields 1 and 3 refer to. The message descriptor is the first message
     * type. The accessor table lists field names in field-number order so that reflective access
     * finds the matching getter and setter methods.
     */
    static
    {
        String[] descriptorData = {
                "\n;alarm_notification/protobuf/basic_notif" +
                "y_profile_prop.proto\022\033alarm_notification." +
                "protobuf\0320common/protobuf/basic_descript" +
                "ive_property.proto\032+common/protobuf/basi" +
                "c_config_property.proto\"\260\001\n\030BasicNotifyP" +
                "rofilePropPB\022:\n\nconfigProp\030\001 \001(\0132&.commo" +
                "n.protobuf.BasicConfigPropertyPB\022\030\n\020expr" +
                "essionSource\030\002 \001(\010\022>\n\tvariables\030\003 \003(\0132+." +
                "common.protobuf.BasicDescriptivePropertyP" +
                "BBM\n.com.garvozo.alarm_notifi" +
                "cation.protocolbuffersB\033BasicNotifyProfi" +
                "lePropProtob\006proto3"
        };
        descriptor = com.google.protobuf.Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(
                descriptorData,
                new com.google.protobuf.Descriptors.FileDescriptor[]{
                        BasicDescriptivePropertyProto.getDescriptor(),
                        BasicConfigPropertyProto.getDescriptor(),
                });
        internal_static_alarm_notification_protobuf_BasicNotifyProfilePropPB_descriptor =
                getDescriptor().getMessageTypes().get(0);
        internal_static_alarm_notification_protobuf_BasicNotifyProfilePropPB_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_alarm_notification_protobuf_BasicNotifyProfilePropPB_descriptor,
                new String[]{"ConfigProp", "ExpressionSource", "Variables",});
        BasicDescriptivePropertyProto.getDescriptor();
        BasicConfigPropertyProto.getDescriptor();
    }
}
