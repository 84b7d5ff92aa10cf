package com.garvozo.ignition.common.protocolbuffers;

import com.google.protobuf.AbstractMessageLite;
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
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;
import com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB;
import com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPBOrBuilder;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPBOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ParameterModelProto {
    private static final Descriptor internal_static_common_protobuf_ParameterModelPB_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_common_protobuf_ParameterModelPB_fieldAccessorTable;
    private static final Descriptor internal_static_common_protobuf_ParameterModelEntryPB_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_common_protobuf_ParameterModelEntryPB_fieldAccessorTable;
    private static FileDescriptor descriptor;

    static {
        // serialized form of common/protobuf/parameter_model.proto
        String[] descriptorData = {"\n%common/protobuf/parameter_model.proto\u0012\u000fcommon.protobuf\u001a\"common/protobuf/property_set.proto\u001a\u001ecommon/protobuf/tag_path.proto\"\u00aa\u0001\n\u0010ParameterModelPB\u0012+\n\u0007udtPath\u0018\u0001 \u0001(\u000b2\u001a.common.protobuf.TagPathPB\u00122\n\nrootParams\u0018\u0002 \u0001(\u000b2\u001e.common.protobuf.PropertySetPB\u00125\n\u0005model\u0018\u0003 \u0003(\u000b2&.common.protobuf.ParameterModelEntryPB\"p\n\u0015ParameterModelEntryPB\u0012(\n\u0004path\u0018\u0001 \u0001(\u000b2\u001a.common.protobuf.TagPathPB\u0012-\n\u0005props\u0018\u0002 \u0001(\u000b2\u001e.common.protobuf.PropertySetPBBN\n7com.inductiveautomation.ignition.common.protocolbuffersB\u0013ParameterModelProtob\u0006proto3"};
        descriptor = FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new FileDescriptor[]{PropertySetProto.getDescriptor(), TagPathProto.getDescriptor()});
        internal_static_common_protobuf_ParameterModelPB_descriptor = getDescriptor().getMessageTypes().get(0);
        internal_static_common_protobuf_ParameterModelPB_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_common_protobuf_ParameterModelPB_descriptor,
                new String[]{"UdtPath", "RootParams", "Model"});
        internal_static_common_protobuf_ParameterModelEntryPB_descriptor = getDescriptor().getMessageTypes().get(1);
        internal_static_common_protobuf_ParameterModelEntryPB_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_common_protobuf_ParameterModelEntryPB_descriptor,
                new String[]{"Path", "Props"});
        PropertySetProto.getDescriptor();
        TagPathProto.getDescriptor();
    }

    private ParameterModelProto() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public interface ParameterModelPBOrBuilder extends MessageOrBuilder {
        boolean hasUdtPath();

        TagPathPB getUdtPath();

        TagPathPBOrBuilder getUdtPathOrBuilder();

        boolean hasRootParams();

        PropertySetPB getRootParams();

        PropertySetPBOrBuilder getRootParamsOrBuilder();

        List<ParameterModelEntryPB> getModelList();

        ParameterModelEntryPB getModel(int index);

        int getModelCount();

        List<? extends ParameterModelEntryPBOrBuilder> getModelOrBuilderList();

        ParameterModelEntryPBOrBuilder getModelOrBuilder(int index);
    }

    public static final class ParameterModelPB extends GeneratedMessageV3 implements ParameterModelPBOrBuilder {
        private int bitField0_;
        public static final int UDTPATH_FIELD_NUMBER = 1;
        private TagPathPB udtPath_;
        public static final int ROOTPARAMS_FIELD_NUMBER = 2;
        private PropertySetPB rootParams_;
        public static final int MODEL_FIELD_NUMBER = 3;
        private List<ParameterModelEntryPB> model_;
        private static final long serialVersionUID = 0L;

        private ParameterModelPB(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        private ParameterModelPB() {
            this.model_ = Collections.emptyList();
        }

        protected Object newInstance(UnusedPrivateParameter unused) {
            return new ParameterModelPB();
        }

        public static final Descriptor getDescriptor() {
            return ParameterModelProto.internal_static_common_protobuf_ParameterModelPB_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return ParameterModelProto.internal_static_common_protobuf_ParameterModelPB_fieldAccessorTable.ensureFieldAccessorsInitialized(ParameterModelPB.class, Builder.class);
        }

        public boolean hasUdtPath() {
            return (this.bitField0_ & 1) != 0;
        }

        public TagPathPB getUdtPath() {
            return this.udtPath_ == null ? TagPathPB.getDefaultInstance() : this.udtPath_;
        }

        public TagPathPBOrBuilder getUdtPathOrBuilder() {
            return this.udtPath_ == null ? TagPathPB.getDefaultInstance() : this.udtPath_;
        }

        public boolean hasRootParams() {
            return (this.bitField0_ & 2) != 0;
        }

        public PropertySetPB getRootParams() {
            return this.rootParams_ == null ? PropertySetPB.getDefaultInstance() : this.rootParams_;
        }

        public PropertySetPBOrBuilder getRootParamsOrBuilder() {
            return this.rootParams_ == null ? PropertySetPB.getDefaultInstance() : this.rootParams_;
        }

        public List<ParameterModelEntryPB> getModelList() {
            return this.model_;
        }

        public List<? extends ParameterModelEntryPBOrBuilder> getModelOrBuilderList() {
            return this.model_;
        }

        public int getModelCount() {
            return this.model_.size();
        }

        public ParameterModelEntryPB getModel(int index) {
            return this.model_.get(index);
        }

        public ParameterModelEntryPBOrBuilder getModelOrBuilder(int index) {
            return this.model_.get(index);
        }

        private byte memoizedIsInitialized = -1;

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            } else if (isInitialized == 0) {
                return false;
            } else {
                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            if ((this.bitField0_ & 1) != 0) {
                output.writeMessage(1, this.getUdtPath());
            }

            if ((this.bitField0_ & 2) != 0) {
                output.writeMessage(2, this.getRootParams());
            }

            for (int i = 0; i < this.model_.size(); ++i) {
                output.writeMessage(3, this.model_.get(i));
            }

            this.getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSize;
            if (size != -1) {
                return size;
            } else {
                size = 0;
                if ((this.bitField0_ & 1) != 0) {
                    size += CodedOutputStream.computeMessageSize(1, this.getUdtPath());
                }

                if ((this.bitField0_ & 2) != 0) {
                    size += CodedOutputStream.computeMessageSize(2, this.getRootParams());
                }

                for (int i = 0; i < this.model_.size(); ++i) {
                    size += CodedOutputStream.computeMessageSize(3, this.model_.get(i));
                }

                size += this.getUnknownFields().getSerializedSize();
                this.memoizedSize = size;
                return size;
            }
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof ParameterModelPB)) {
                return super.equals(obj);
            } else {
                ParameterModelPB other = (ParameterModelPB) obj;
                if (this.hasUdtPath() != other.hasUdtPath()) {
                    return false;
                } else if (this.hasUdtPath() && !this.getUdtPath().equals(other.getUdtPath())) {
                    return false;
                } else if (this.hasRootParams() != other.hasRootParams()) {
                    return false;
                } else if (this.hasRootParams() && !this.getRootParams().equals(other.getRootParams())) {
                    return false;
                } else if (!this.getModelList().equals(other.getModelList())) {
                    return false;
                } else {
                    return this.getUnknownFields().equals(other.getUnknownFields());
                }
            }
        }

        public int hashCode() {
            if (this.memoizedHashCode != 0) {
                return this.memoizedHashCode;
            } else {
                int hash = 41;
                hash = 19 * hash + getDescriptor().hashCode();
                if (this.hasUdtPath()) {
                    hash = 37 * hash + 1;
                    hash = 53 * hash + this.getUdtPath().hashCode();
                }

                if (this.hasRootParams()) {
                    hash = 37 * hash + 2;
                    hash = 53 * hash + this.getRootParams().hashCode();
                }

                if (this.getModelCount() > 0) {
                    hash = 37 * hash + 3;
                    hash = 53 * hash + this.getModelList().hashCode();
                }

                hash = 29 * hash + this.getUnknownFields().hashCode();
                this.memoizedHashCode = hash;
                return hash;
            }
        }

        public static ParameterModelPB parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return (ParameterModelPB) PARSER.parseFrom(data);
        }

        public static ParameterModelPB parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (ParameterModelPB) PARSER.parseFrom(data, extensionRegistry);
        }

        public static ParameterModelPB parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (ParameterModelPB) PARSER.parseFrom(data);
        }

        public static ParameterModelPB parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (ParameterModelPB) PARSER.parseFrom(data, extensionRegistry);
        }

        public static ParameterModelPB parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (ParameterModelPB) PARSER.parseFrom(data);
        }

        public static ParameterModelPB parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (ParameterModelPB) PARSER.parseFrom(data, extensionRegistry);
        }

        public static ParameterModelPB parseFrom(InputStream input) throws IOException {
            return (ParameterModelPB) GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ParameterModelPB parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (ParameterModelPB) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static ParameterModelPB parseDelimitedFrom(InputStream input) throws IOException {
            return (ParameterModelPB) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static ParameterModelPB parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (ParameterModelPB) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static ParameterModelPB parseFrom(CodedInputStream input) throws IOException {
            return (ParameterModelPB) GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ParameterModelPB parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (ParameterModelPB) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(ParameterModelPB prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new Builder() : (new Builder()).mergeFrom(this);
        }

        protected Builder newBuilderForType(BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        public static final class Builder extends com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements ParameterModelPBOrBuilder {
            private int bitField0_;
            private TagPathPB udtPath_;
            private SingleFieldBuilderV3<TagPathPB, TagPathPB.Builder, TagPathPBOrBuilder> udtPathBuilder_;
            private PropertySetPB rootParams_;
            private SingleFieldBuilderV3<PropertySetPB, PropertySetPB.Builder, PropertySetPBOrBuilder> rootParamsBuilder_;

            public static final Descriptor getDescriptor() {
                return ParameterModelProto.internal_static_common_protobuf_ParameterModelPB_descriptor;
            }

            protected FieldAccessorTable internalGetFieldAccessorTable() {
                return ParameterModelProto.internal_static_common_protobuf_ParameterModelPB_fieldAccessorTable.ensureFieldAccessorsInitialized(ParameterModelPB.class, Builder.class);
            }

            private Builder() {
                this.maybeForceBuilderInitialization();
            }

            private Builder(BuilderParent parent) {
                super(parent);
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (ParameterModelPB.alwaysUseFieldBuilders) {
                    this.getUdtPathFieldBuilder();
                    this.getRootParamsFieldBuilder();
                    this.getModelFieldBuilder();
                }
            }

            public Builder clear() {
                super.clear();
                this.bitField0_ = 0;
                this.udtPath_ = null;
                if (this.udtPathBuilder_ != null) {
                    this.udtPathBuilder_.dispose();
                    this.udtPathBuilder_ = null;
                }

                this.rootParams_ = null;
                if (this.rootParamsBuilder_ != null) {
                    this.rootParamsBuilder_.dispose();
                    this.rootParamsBuilder_ = null;
                }

                if (this.modelBuilder_ == null) {
                    this.model_ = Collections.emptyList();
                } else {
                    this.model_ = null;
                    this.modelBuilder_.clear();
                }

                this.bitField0_ &= -5;
                return this;
            }

            public Descriptor getDescriptorForType() {
                return ParameterModelProto.internal_static_common_protobuf_ParameterModelPB_descriptor;
            }

            public ParameterModelPB getDefaultInstanceForType() {
                return ParameterModelPB.getDefaultInstance();
            }

            public ParameterModelPB build() {
                ParameterModelPB result = this.buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                } else {
                    return result;
                }
            }

            public ParameterModelPB buildPartial() {
                ParameterModelPB result = new ParameterModelPB(this);
                this.buildPartialRepeatedFields(result);
                if (this.bitField0_ != 0) {
                    this.buildPartial0(result);
                }

                this.onBuilt();
                return result;
            }

            private void buildPartialRepeatedFields(ParameterModelPB result) {
                if (this.modelBuilder_ == null) {
                    if ((this.bitField0_ & 4) != 0) {
                        this.model_ = Collections.unmodifiableList(this.model_);
                        this.bitField0_ &= -5;
                    }

                    result.model_ = this.model_;
                } else {
                    result.model_ = this.modelBuilder_.build();
                }

            }

            private void buildPartial0(ParameterModelPB result) {
                int fromBitField0 = this.bitField0_;
                int toBitField0 = 0;
                if ((fromBitField0 & 1) != 0) {
                    result.udtPath_ = this.udtPathBuilder_ == null ? this.udtPath_ : (TagPathPB) this.udtPathBuilder_.build();
                    toBitField0 |= 1;
                }

                if ((fromBitField0 & 2) != 0) {
                    result.rootParams_ = this.rootParamsBuilder_ == null ? this.rootParams_ : (PropertySetPB) this.rootParamsBuilder_.build();
                    toBitField0 |= 2;
                }

                result.bitField0_ |= toBitField0;
            }

            public Builder clone() {
                return (Builder) super.clone();
            }

            public Builder setField(FieldDescriptor field, Object value) {
                return (Builder) super.setField(field, value);
            }

            public Builder clearField(FieldDescriptor field) {
                return (Builder) super.clearField(field);
            }

            public Builder clearOneof(OneofDescriptor oneof) {
                return (Builder) super.clearOneof(oneof);
            }

            public Builder setRepeatedField(FieldDescriptor field, int index, Object value) {
                return (Builder) super.setRepeatedField(field, index, value);
            }

            public Builder addRepeatedField(FieldDescriptor field, Object value) {
                return (Builder) super.addRepeatedField(field, value);
            }

            public Builder mergeFrom(Message other) {
                if (other instanceof ParameterModelPB) {
                    return this.mergeFrom((ParameterModelPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(ParameterModelPB other) {
                if (other == ParameterModelPB.getDefaultInstance()) {
                    return this;
                } else {
                    if (other.hasUdtPath()) {
                        this.mergeUdtPath(other.getUdtPath());
                    }

                    if (other.hasRootParams()) {
                        this.mergeRootParams(other.getRootParams());
                    }

                    if (this.modelBuilder_ == null) {
                        if (!other.model_.isEmpty()) {
                            if (this.model_.isEmpty()) {
                                this.model_ = other.model_;
                                this.bitField0_ &= -5;
                            } else {
                                this.ensureModelIsMutable();
                                this.model_.addAll(other.model_);
                            }

                            this.onChanged();
                        }
                    } else if (!other.model_.isEmpty()) {
                        if (this.modelBuilder_.isEmpty()) {
                            this.modelBuilder_.dispose();
                            this.modelBuilder_ = null;
                            this.model_ = other.model_;
                            this.bitField0_ &= -5;
                            this.modelBuilder_ = ParameterModelPB.alwaysUseFieldBuilders ? this.getModelFieldBuilder() : null;
                        } else {
                            this.modelBuilder_.addAllMessages(other.model_);
                        }
                    }

                    this.mergeUnknownFields(other.getUnknownFields());
                    this.onChanged();
                    return this;
                }
            }

            public final boolean isInitialized() {
                return true;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                } else {
                    try {
                        boolean done = false;

                        while (!done) {
                            int tag = input.readTag();
                            ParameterModelEntryPB entry;
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 10:
                                    input.readMessage(this.getUdtPathFieldBuilder().getBuilder(), extensionRegistry);
                                    this.bitField0_ |= 1;
                                    break;
                                case 18:
                                    input.readMessage(this.getRootParamsFieldBuilder().getBuilder(), extensionRegistry);
                                    this.bitField0_ |= 2;
                                    break;
                                case 26:
                                    entry = (ParameterModelEntryPB) input.readMessage(ParameterModelEntryPB.parser(), extensionRegistry);
                                    if (this.modelBuilder_ == null) {
                                        this.ensureModelIsMutable();
                                        this.model_.add(entry);
                                    } else {
                                        this.modelBuilder_.addMessage(entry);
                                    }
                                    break;
                                default:
                                    if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                        done = true;
                                    }
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw e.unwrapIOException();
                    } finally {
                        this.onChanged();
                    }

                    return this;
                }
            }

            public boolean hasUdtPath() {
                return (this.bitField0_ & 1) != 0;
            }

            public TagPathPB getUdtPath() {
                if (this.udtPathBuilder_ == null) {
                    return this.udtPath_ == null ? TagPathPB.getDefaultInstance() : this.udtPath_;
                } else {
                    return (TagPathPB) this.udtPathBuilder_.getMessage();
                }
            }

            public Builder setUdtPath(TagPathPB value) {
                if (this.udtPathBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }

                    this.udtPath_ = value;
                } else {
                    this.udtPathBuilder_.setMessage(value);
                }

                this.bitField0_ |= 1;
                this.onChanged();
                return this;
            }

            public Builder setUdtPath(com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB.Builder builderForValue) {
                if (this.udtPathBuilder_ == null) {
                    this.udtPath_ = builderForValue.build();
                } else {
                    this.udtPathBuilder_.setMessage(builderForValue.build());
                }

                this.bitField0_ |= 1;
                this.onChanged();
                return this;
            }

            public Builder mergeUdtPath(TagPathPB value) {
                if (this.udtPathBuilder_ == null) {
                    if ((this.bitField0_ & 1) != 0 && this.udtPath_ != null && this.udtPath_ != TagPathPB.getDefaultInstance()) {
                        this.getUdtPathBuilder().mergeFrom(value);
                    } else {
                        this.udtPath_ = value;
                    }
                } else {
                    this.udtPathBuilder_.mergeFrom(value);
                }

                if (this.udtPath_ != null) {
                    this.bitField0_ |= 1;
                    this.onChanged();
                }

                return this;
            }

            public Builder clearUdtPath() {
                this.bitField0_ &= -2;
                this.udtPath_ = null;
                if (this.udtPathBuilder_ != null) {
                    this.udtPathBuilder_.dispose();
                    this.udtPathBuilder_ = null;
                }

                this.onChanged();
                return this;
            }

            public com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB.Builder getUdtPathBuilder() {
                this.bitField0_ |= 1;
                this.onChanged();
                return (com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB.Builder) this.getUdtPathFieldBuilder().getBuilder();
            }

            public TagPathPBOrBuilder getUdtPathOrBuilder() {
                if (this.udtPathBuilder_ != null) {
                    return (TagPathPBOrBuilder) this.udtPathBuilder_.getMessageOrBuilder();
                } else {
                    return this.udtPath_ == null ? TagPathPB.getDefaultInstance() : this.udtPath_;
                }
            }

            private SingleFieldBuilderV3<TagPathPB, com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB.Builder, TagPathPBOrBuilder> getUdtPathFieldBuilder() {
                if (this.udtPathBuilder_ == null) {
                    this.udtPathBuilder_ = new SingleFieldBuilderV3(this.getUdtPath(), this.getParentForChildren(), this.isClean());
                    this.udtPath_ = null;
                }

                return this.udtPathBuilder_;
            }

            public boolean hasRootParams() {
                return (this.bitField0_ & 2) != 0;
            }

            public PropertySetPB getRootParams() {
                if (this.rootParamsBuilder_ == null) {
                    return this.rootParams_ == null ? PropertySetPB.getDefaultInstance() : this.rootParams_;
                } else {
                    return (PropertySetPB) this.rootParamsBuilder_.getMessage();
                }
            }

            public Builder setRootParams(PropertySetPB value) {
                if (this.rootParamsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }

                    this.rootParams_ = value;
                } else {
                    this.rootParamsBuilder_.setMessage(value);
                }

                this.bitField0_ |= 2;
                this.onChanged();
                return this;
            }

            public Builder setRootParams(com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.Builder builderForValue) {
                if (this.rootParamsBuilder_ == null) {
                    this.rootParams_ = builderForValue.build();
                } else {
                    this.rootParamsBuilder_.setMessage(builderForValue.build());
                }

                this.bitField0_ |= 2;
                this.onChanged();
                return this;
            }

            public Builder mergeRootParams(PropertySetPB value) {
                if (this.rootParamsBuilder_ == null) {
                    if ((this.bitField0_ & 2) != 0 && this.rootParams_ != null && this.rootParams_ != PropertySetPB.getDefaultInstance()) {
                        this.getRootParamsBuilder().mergeFrom(value);
                    } else {
                        this.rootParams_ = value;
                    }
                } else {
                    this.rootParamsBuilder_.mergeFrom(value);
                }

                if (this.rootParams_ != null) {
                    this.bitField0_ |= 2;
                    this.onChanged();
                }

                return this;
            }

            public Builder clearRootParams() {
                this.bitField0_ &= -3;
                this.rootParams_ = null;
                if (this.rootParamsBuilder_ != null) {
                    this.rootParamsBuilder_.dispose();
                    this.rootParamsBuilder_ = null;
                }

                this.onChanged();
                return this;
            }

            public com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.Builder getRootParamsBuilder() {
                this.bitField0_ |= 2;
                this.onChanged();
                return (com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.Builder) this.getRootParamsFieldBuilder().getBuilder();
            }

            public PropertySetPBOrBuilder getRootParamsOrBuilder() {
                if (this.rootParamsBuilder_ != null) {
                    return (PropertySetPBOrBuilder) this.rootParamsBuilder_.getMessageOrBuilder();
                } else {
                    return this.rootParams_ == null ? PropertySetPB.getDefaultInstance() : this.rootParams_;
                }
            }

            private SingleFieldBuilderV3<PropertySetPB, com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.Builder, PropertySetPBOrBuilder> getRootParamsFieldBuilder() {
                if (this.rootParamsBuilder_ == null) {
                    this.rootParamsBuilder_ = new SingleFieldBuilderV3(this.getRootParams(), this.getParentForChildren(), this.isClean());
                    this.rootParams_ = null;
                }

                return this.rootParamsBuilder_;
            }

            private List<ParameterModelEntryPB> model_ = Collections.emptyList();
            private RepeatedFieldBuilderV3<ParameterModelEntryPB, com.garvozo.ignition.common.protocolbuffers.ParameterModelProto.ParameterModelEntryPB.Builder, ParameterModelEntryPBOrBuilder> modelBuilder_;

            private void ensureModelIsMutable() {
                if ((this.bitField0_ & 4) == 0) {
                    this.model_ = new ArrayList<>(this.model_);
                    this.bitField0_ |= 4;
                }

            }

            public List<ParameterModelEntryPB> getModelList() {
                if (this.modelBuilder_ == null) {
                    return Collections.unmodifiableList(this.model_);
                } else {
                    return this.modelBuilder_.getMessageList();
                }
            }

            public int getModelCount() {
                if (this.modelBuilder_ == null) {
                    return this.model_.size();
                } else {
                    return this.modelBuilder_.getCount();
                }
            }

            public ParameterModelEntryPB getModel(int index) {
                if (this.modelBuilder_ == null) {
                    return this.model_.get(index);
                } else {
                    return (ParameterModelEntryPB) this.modelBuilder_.getMessage(index);
                }
            }

            public Builder setModel(int index, ParameterModelEntryPB value) {
                if (this.modelBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }

                    this.ensureModelIsMutable();
                    this.model_.set(index, value);
                    this.onChanged();
                } else {
                    this.modelBuilder_.setMessage(index, value);
                }

                return this;
            }

            public Builder setModel(int index, com.garvozo.ignition.common.protocolbuffers.ParameterModelProto.ParameterModelEntryPB.Builder builderForValue) {
                if (this.modelBuilder_ == null) {
                    this.ensureModelIsMutable();
                    this.model_.set(index, builderForValue.build());
                    this.onChanged();
                } else {
                    this.modelBuilder_.setMessage(index, builderForValue.build());
                }

                return this;
            }

            public Builder addModel(ParameterModelEntryPB value) {
                if (this.modelBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }

                    this.ensureModelIsMutable();
                    this.model_.add(value);
                    this.onChanged();
                } else {
                    this.modelBuilder_.addMessage(value);
                }

                return this;
            }

            public Builder addModel(int index, ParameterModelEntryPB value) {
                if (this.modelBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }

                    this.ensureModelIsMutable();
                    this.model_.add(index, value);
                    this.onChanged();
                } else {
                    this.modelBuilder_.addMessage(index, value);
                }

                return this;
            }

            public Builder addModel(com.garvozo.ignition.common.protocolbuffers.ParameterModelProto.ParameterModelEntryPB.Builder builderForValue) {
                if (this.modelBuilder_ == null) {
                    this.ensureModelIsMutable();
                    this.model_.add(builderForValue.build());
                    this.onChanged();
                } else {
                    this.modelBuilder_.addMessage(builderForValue.build());
                }

                return this;
            }

            public Builder addModel(int index, com.garvozo.ignition.common.protocolbuffers.ParameterModelProto.ParameterModelEntryPB.Builder builderForValue) {
                if (this.modelBuilder_ == null) {
                    this.ensureModelIsMutable();
                    this.model_.add(index, builderForValue.build());
                    this.onChanged();
                } else {
                    this.modelBuilder_.addMessage(index, builderForValue.build());
                }

                return this;
            }

            public Builder addAllModel(Iterable<? extends ParameterModelEntryPB> values) {
                if (this.modelBuilder_ == null) {
                    this.ensureModelIsMutable();
                    AbstractMessageLite.Builder.addAll(values, this.model_);
                    this.onChanged();
                } else {
                    this.modelBuilder_.addAllMessages(values);
                }

                return this;
            }

            public Builder clearModel() {
                if (this.modelBuilder_ == null) {
                    this.model_ = Collections.emptyList();
                    this.bitField0_ &= -5;
                    this.onChanged();
                } else {
                    this.modelBuilder_.clear();
                }

                return this;
            }

            public Builder removeModel(int index) {
                if (this.modelBuilder_ == null) {
                    this.ensureModelIsMutable();
                    this.model_.remove(index);
                    this.onChanged();
                } else {
                    this.modelBuilder_.remove(index);
                }

                return this;
            }

            public com.garvozo.ignition.common.protocolbuffers.ParameterModelProto.ParameterModelEntryPB.Builder getModelBuilder(int index) {
                return (com.garvozo.ignition.common.protocolbuffers.ParameterModelProto.ParameterModelEntryPB.Builder) this.getModelFieldBuilder().getBuilder(index);
            }

            public ParameterModelEntryPBOrBuilder getModelOrBuilder(int index) {
                if (this.modelBuilder_ == null) {
                    return this.model_.get(index);
                } else {
                    return (ParameterModelEntryPBOrBuilder) this.modelBuilder_.getMessageOrBuilder(index);
                }
            }

            public List<? extends ParameterModelEntryPBOrBuilder> getModelOrBuilderList() {
                if (this.modelBuilder_ != null) {
                    return this.modelBuilder_.getMessageOrBuilderList();
                } else {
                    return Collections.unmodifiableList(this.model_);
                }
            }

            public com.garvozo.ignition.common.protocolbuffers.ParameterModelProto.ParameterModelEntryPB.Builder addModelBuilder() {
                return (com.garvozo.ignition.common.protocolbuffers.ParameterModelProto.ParameterModelEntryPB.Builder) this.getModelFieldBuilder().addBuilder(ParameterModelEntryPB.getDefaultInstance());
            }

            public com.garvozo.ignition.common.protocolbuffers.ParameterModelProto.ParameterModelEntryPB.Builder addModelBuilder(int index) {
                return (com.garvozo.ignition.common.protocolbuffers.ParameterModelProto.ParameterModelEntryPB.Builder) this.getModelFieldBuilder().addBuilder(index, ParameterModelEntryPB.getDefaultInstance());
            }

            public List<com.garvozo.ignition.common.protocolbuffers.ParameterModelProto.ParameterModelEntryPB.Builder> getModelBuilderList() {
                return this.getModelFieldBuilder().getBuilderList();
            }

            private RepeatedFieldBuilderV3<ParameterModelEntryPB, com.garvozo.ignition.common.protocolbuffers.ParameterModelProto.ParameterModelEntryPB.Builder, ParameterModelEntryPBOrBuilder> getModelFieldBuilder() {
                if (this.modelBuilder_ == null) {
                    this.modelBuilder_ = new RepeatedFieldBuilderV3(this.model_, (this.bitField0_ & 4) != 0, this.getParentForChildren(), this.isClean());
                    this.model_ = null;
                }

                return this.modelBuilder_;
            }

            public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
                return (Builder) super.setUnknownFields(unknownFields);
            }

            public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                return (Builder) super.mergeUnknownFields(unknownFields);
            }
        }

        private static final ParameterModelPB DEFAULT_INSTANCE = new ParameterModelPB();

        public static ParameterModelPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<ParameterModelPB> PARSER = new AbstractParser<ParameterModelPB>() {
            public ParameterModelPB parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                Builder builder = ParameterModelPB.newBuilder();

                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(builder.buildPartial());
                }

                return builder.buildPartial();
            }
        };

        public static Parser<ParameterModelPB> parser() {
            return PARSER;
        }

        public Parser<ParameterModelPB> getParserForType() {
            return PARSER;
        }

        public ParameterModelPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }
    }

    public interface ParameterModelEntryPBOrBuilder extends MessageOrBuilder {
        boolean hasPath();

        TagPathPB getPath();

        TagPathPBOrBuilder getPathOrBuilder();

        boolean hasProps();

        PropertySetPB getProps();

        PropertySetPBOrBuilder getPropsOrBuilder();
    }

    public static final class ParameterModelEntryPB extends GeneratedMessageV3 implements ParameterModelEntryPBOrBuilder {
        private int bitField0_;
        public static final int PATH_FIELD_NUMBER = 1;
        private TagPathPB path_;
        public static final int PROPS_FIELD_NUMBER = 2;
        private PropertySetPB props_;
        private static final long serialVersionUID = 0L;

        private ParameterModelEntryPB(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        private ParameterModelEntryPB() {
        }

        protected Object newInstance(UnusedPrivateParameter unused) {
            return new ParameterModelEntryPB();
        }

        public static final Descriptor getDescriptor() {
            return ParameterModelProto.internal_static_common_protobuf_ParameterModelEntryPB_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return ParameterModelProto.internal_static_common_protobuf_ParameterModelEntryPB_fieldAccessorTable.ensureFieldAccessorsInitialized(ParameterModelEntryPB.class, Builder.class);
        }

        public boolean hasPath() {
            return (this.bitField0_ & 1) != 0;
        }

        public TagPathPB getPath() {
            return this.path_ == null ? TagPathPB.getDefaultInstance() : this.path_;
        }

        public TagPathPBOrBuilder getPathOrBuilder() {
            return this.path_ == null ? TagPathPB.getDefaultInstance() : this.path_;
        }

        public boolean hasProps() {
            return (this.bitField0_ & 2) != 0;
        }

        public PropertySetPB getProps() {
            return this.props_ == null ? PropertySetPB.getDefaultInstance() : this.props_;
        }

        public PropertySetPBOrBuilder getPropsOrBuilder() {
            return this.props_ == null ? PropertySetPB.getDefaultInstance() : this.props_;
        }

        private byte memoizedIsInitialized = -1;

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            } else if (isInitialized == 0) {
                return false;
            } else {
                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            if ((this.bitField0_ & 1) != 0) {
                output.writeMessage(1, this.getPath());
            }

            if ((this.bitField0_ & 2) != 0) {
                output.writeMessage(2, this.getProps());
            }

            this.getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSize;
            if (size != -1) {
                return size;
            } else {
                size = 0;
                if ((this.bitField0_ & 1) != 0) {
                    size += CodedOutputStream.computeMessageSize(1, this.getPath());
                }

                if ((this.bitField0_ & 2) != 0) {
                    size += CodedOutputStream.computeMessageSize(2, this.getProps());
                }

                size += this.getUnknownFields().getSerializedSize();
                this.memoizedSize = size;
                return size;
            }
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof ParameterModelEntryPB)) {
                return super.equals(obj);
            } else {
                ParameterModelEntryPB other = (ParameterModelEntryPB) obj;
                if (this.hasPath() != other.hasPath()) {
                    return false;
                } else if (this.hasPath() && !this.getPath().equals(other.getPath())) {
                    return false;
                } else if (this.hasProps() != other.hasProps()) {
                    return false;
                } else if (this.hasProps() && !this.getProps().equals(other.getProps())) {
                    return false;
                } else {
                    return this.getUnknownFields().equals(other.getUnknownFields());
                }
            }
        }

        public int hashCode() {
            if (this.memoizedHashCode != 0) {
                return this.memoizedHashCode;
            } else {
                int hash = 41;
                hash = 19 * hash + getDescriptor().hashCode();
                if (this.hasPath()) {
                    hash = 37 * hash + 1;
                    hash = 53 * hash + this.getPath().hashCode();
                }

                if (this.hasProps()) {
                    hash = 37 * hash + 2;
                    hash = 53 * hash + this.getProps().hashCode();
                }

                hash = 29 * hash + this.getUnknownFields().hashCode();
                this.memoizedHashCode = hash;
                return hash;
            }
        }

        public static ParameterModelEntryPB parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return (ParameterModelEntryPB) PARSER.parseFrom(data);
        }

        public static ParameterModelEntryPB parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (ParameterModelEntryPB) PARSER.parseFrom(data, extensionRegistry);
        }

        public static ParameterModelEntryPB parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (ParameterModelEntryPB) PARSER.parseFrom(data);
        }

        public static ParameterModelEntryPB parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (ParameterModelEntryPB) PARSER.parseFrom(data, extensionRegistry);
        }

        public static ParameterModelEntryPB parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (ParameterModelEntryPB) PARSER.parseFrom(data);
        }

        public static ParameterModelEntryPB parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (ParameterModelEntryPB) PARSER.parseFrom(data, extensionRegistry);
        }

        public static ParameterModelEntryPB parseFrom(InputStream input) throws IOException {
            return (ParameterModelEntryPB) GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ParameterModelEntryPB parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (ParameterModelEntryPB) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static ParameterModelEntryPB parseDelimitedFrom(InputStream input) throws IOException {
            return (ParameterModelEntryPB) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static ParameterModelEntryPB parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (ParameterModelEntryPB) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static ParameterModelEntryPB parseFrom(CodedInputStream input) throws IOException {
            return (ParameterModelEntryPB) GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ParameterModelEntryPB parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (ParameterModelEntryPB) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(ParameterModelEntryPB prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new Builder() : (new Builder()).mergeFrom(this);
        }

        protected Builder newBuilderForType(BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements ParameterModelEntryPBOrBuilder {
            private int bitField0_;
            private TagPathPB path_;
            private SingleFieldBuilderV3<TagPathPB, TagPathPB.Builder, TagPathPBOrBuilder> pathBuilder_;
            private PropertySetPB props_;
            private SingleFieldBuilderV3<PropertySetPB, com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.Builder, PropertySetPBOrBuilder> propsBuilder_;

            public static final Descriptor getDescriptor() {
                return ParameterModelProto.internal_static_common_protobuf_ParameterModelEntryPB_descriptor;
            }

            protected FieldAccessorTable internalGetFieldAccessorTable() {
                return ParameterModelProto.internal_static_common_protobuf_ParameterModelEntryPB_fieldAccessorTable.ensureFieldAccessorsInitialized(ParameterModelEntryPB.class, Builder.class);
            }

            private Builder() {
                this.maybeForceBuilderInitialization();
            }

            private Builder(BuilderParent parent) {
                super(parent);
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (ParameterModelEntryPB.alwaysUseFieldBuilders) {
                    this.getPathFieldBuilder();
                    this.getPropsFieldBuilder();
                }
            }

            public Builder clear() {
                super.clear();
                this.bitField0_ = 0;
                this.path_ = null;
                if (this.pathBuilder_ != null) {
                    this.pathBuilder_.dispose();
                    this.pathBuilder_ = null;
                }

                this.props_ = null;
                if (this.propsBuilder_ != null) {
                    this.propsBuilder_.dispose();
                    this.propsBuilder_ = null;
                }

                return this;
            }

            public Descriptor getDescriptorForType() {
                return ParameterModelProto.internal_static_common_protobuf_ParameterModelEntryPB_descriptor;
            }

            public ParameterModelEntryPB getDefaultInstanceForType() {
                return ParameterModelEntryPB.getDefaultInstance();
            }

            public ParameterModelEntryPB build() {
                ParameterModelEntryPB result = this.buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                } else {
                    return result;
                }
            }

            public ParameterModelEntryPB buildPartial() {
                ParameterModelEntryPB result = new ParameterModelEntryPB(this);
                if (this.bitField0_ != 0) {
                    this.buildPartial0(result);
                }

                this.onBuilt();
                return result;
            }

            private void buildPartial0(ParameterModelEntryPB result) {
                int fromBitField0 = this.bitField0_;
                int toBitField0 = 0;
                if ((fromBitField0 & 1) != 0) {
                    result.path_ = this.pathBuilder_ == null ? this.path_ : (TagPathPB) this.pathBuilder_.build();
                    toBitField0 |= 1;
                }

                if ((fromBitField0 & 2) != 0) {
                    result.props_ = this.propsBuilder_ == null ? this.props_ : (PropertySetPB) this.propsBuilder_.build();
                    toBitField0 |= 2;
                }

                result.bitField0_ |= toBitField0;
            }

            public Builder clone() {
                return (Builder) super.clone();
            }

            public Builder setField(FieldDescriptor field, Object value) {
                return (Builder) super.setField(field, value);
            }

            public Builder clearField(FieldDescriptor field) {
                return (Builder) super.clearField(field);
            }

            public Builder clearOneof(OneofDescriptor oneof) {
                return (Builder) super.clearOneof(oneof);
            }

            public Builder setRepeatedField(FieldDescriptor field, int index, Object value) {
                return (Builder) super.setRepeatedField(field, index, value);
            }

            public Builder addRepeatedField(FieldDescriptor field, Object value) {
                return (Builder) super.addRepeatedField(field, value);
            }

            public Builder mergeFrom(Message other) {
                if (other instanceof ParameterModelEntryPB) {
                    return this.mergeFrom((ParameterModelEntryPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(ParameterModelEntryPB other) {
                if (other == ParameterModelEntryPB.getDefaultInstance()) {
                    return this;
                } else {
                    if (other.hasPath()) {
                        this.mergePath(other.getPath());
                    }

                    if (other.hasProps()) {
                        this.mergeProps(other.getProps());
                    }

                    this.mergeUnknownFields(other.getUnknownFields());
                    this.onChanged();
                    return this;
                }
            }

            public final boolean isInitialized() {
                return true;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                } else {
                    try {
                        boolean done = false;

                        while (!done) {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 10:
                                    input.readMessage(this.getPathFieldBuilder().getBuilder(), extensionRegistry);
                                    this.bitField0_ |= 1;
                                    break;
                                case 18:
                                    input.readMessage(this.getPropsFieldBuilder().getBuilder(), extensionRegistry);
                                    this.bitField0_ |= 2;
                                    break;
                                default:
                                    if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                        done = true;
                                    }
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw e.unwrapIOException();
                    } finally {
                        this.onChanged();
                    }

                    return this;
                }
            }

            public boolean hasPath() {
                return (this.bitField0_ & 1) != 0;
            }

            public TagPathPB getPath() {
                if (this.pathBuilder_ == null) {
                    return this.path_ == null ? TagPathPB.getDefaultInstance() : this.path_;
                } else {
                    return (TagPathPB) this.pathBuilder_.getMessage();
                }
            }

            public Builder setPath(TagPathPB value) {
                if (this.pathBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }

                    this.path_ = value;
                } else {
                    this.pathBuilder_.setMessage(value);
                }

                this.bitField0_ |= 1;
                this.onChanged();
                return this;
            }

            public Builder setPath(com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB.Builder builderForValue) {
                if (this.pathBuilder_ == null) {
                    this.path_ = builderForValue.build();
                } else {
                    this.pathBuilder_.setMessage(builderForValue.build());
                }

                this.bitField0_ |= 1;
                this.onChanged();
                return this;
            }

            public Builder mergePath(TagPathPB value) {
                if (this.pathBuilder_ == null) {
                    if ((this.bitField0_ & 1) != 0 && this.path_ != null && this.path_ != TagPathPB.getDefaultInstance()) {
                        this.getPathBuilder().mergeFrom(value);
                    } else {
                        this.path_ = value;
                    }
                } else {
                    this.pathBuilder_.mergeFrom(value);
                }

                if (this.path_ != null) {
                    this.bitField0_ |= 1;
                    this.onChanged();
                }

                return this;
            }

            public Builder clearPath() {
                this.bitField0_ &= -2;
                this.path_ = null;
                if (this.pathBuilder_ != null) {
                    this.pathBuilder_.dispose();
                    this.pathBuilder_ = null;
                }

                this.onChanged();
                return this;
            }

            public com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB.Builder getPathBuilder() {
                this.bitField0_ |= 1;
                this.onChanged();
                return (com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB.Builder) this.getPathFieldBuilder().getBuilder();
            }

            public TagPathPBOrBuilder getPathOrBuilder() {
                if (this.pathBuilder_ != null) {
                    return (TagPathPBOrBuilder) this.pathBuilder_.getMessageOrBuilder();
                } else {
                    return this.path_ == null ? TagPathPB.getDefaultInstance() : this.path_;
                }
            }

            private SingleFieldBuilderV3<TagPathPB, com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB.Builder, TagPathPBOrBuilder> getPathFieldBuilder() {
                if (this.pathBuilder_ == null) {
                    this.pathBuilder_ = new SingleFieldBuilderV3(this.getPath(), this.getParentForChildren(), this.isClean());
                    this.path_ = null;
                }

                return this.pathBuilder_;
            }

            public boolean hasProps() {
                return (this.bitField0_ & 2) != 0;
            }

            public PropertySetPB getProps() {
                if (this.propsBuilder_ == null) {
                    return this.props_ == null ? PropertySetPB.getDefaultInstance() : this.props_;
                } else {
                    return (PropertySetPB) this.propsBuilder_.getMessage();
                }
            }

            public Builder setProps(PropertySetPB value) {
                if (this.propsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }

                    this.props_ = value;
                } else {
                    this.propsBuilder_.setMessage(value);
                }

                this.bitField0_ |= 2;
                this.onChanged();
                return this;
            }

            public Builder setProps(com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.Builder builderForValue) {
                if (this.propsBuilder_ == null) {
                    this.props_ = builderForValue.build();
                } else {
                    this.propsBuilder_.setMessage(builderForValue.build());
                }

                this.bitField0_ |= 2;
                this.onChanged();
                return this;
            }

            public Builder mergeProps(PropertySetPB value) {
                if (this.propsBuilder_ == null) {
                    if ((this.bitField0_ & 2) != 0 && this.props_ != null && this.props_ != PropertySetPB.getDefaultInstance()) {
                        this.getPropsBuilder().mergeFrom(value);
                    } else {
                        this.props_ = value;
                    }
                } else {
                    this.propsBuilder_.mergeFrom(value);
                }

                if (this.props_ != null) {
                    this.bitField0_ |= 2;
                    this.onChanged();
                }

                return this;
            }

            public Builder clearProps() {
                this.bitField0_ &= -3;
                this.props_ = null;
                if (this.propsBuilder_ != null) {
                    this.propsBuilder_.dispose();
                    this.propsBuilder_ = null;
                }

                this.onChanged();
                return this;
            }

            public com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.Builder getPropsBuilder() {
                this.bitField0_ |= 2;
                this.onChanged();
                return (com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.Builder) this.getPropsFieldBuilder().getBuilder();
            }

            public PropertySetPBOrBuilder getPropsOrBuilder() {
                if (this.propsBuilder_ != null) {
                    return (PropertySetPBOrBuilder) this.propsBuilder_.getMessageOrBuilder();
                } else {
                    return this.props_ == null ? PropertySetPB.getDefaultInstance() : this.props_;
                }
            }

            private SingleFieldBuilderV3<PropertySetPB, com.garvozo.ignition.common.protocolbuffers.PropertySetProto.PropertySetPB.Builder, PropertySetPBOrBuilder> getPropsFieldBuilder() {
                if (this.propsBuilder_ == null) {
                    this.propsBuilder_ = new SingleFieldBuilderV3(this.getProps(), this.getParentForChildren(), this.isClean());
                    this.props_ = null;
                }

                return this.propsBuilder_;
            }

            public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
                return (Builder) super.setUnknownFields(unknownFields);
            }

            public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                return (Builder) super.mergeUnknownFields(unknownFields);
            }
        }

        private static final ParameterModelEntryPB DEFAULT_INSTANCE = new ParameterModelEntryPB();

        public static ParameterModelEntryPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<ParameterModelEntryPB> PARSER = new AbstractParser<ParameterModelEntryPB>() {
            public ParameterModelEntryPB parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                Builder builder = ParameterModelEntryPB.newBuilder();

                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(builder.buildPartial());
                }

                return builder.buildPartial();
            }
        };

        public static Parser<ParameterModelEntryPB> parser() {
            return PARSER;
        }

        public Parser<ParameterModelEntryPB> getParserForType() {
            return PARSER;
        }

        public ParameterModelEntryPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }
    }

    public static FileDescriptor getDescriptor() {
        return descriptor;
    }
}
