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
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class DatasetProto {
    private DatasetProto() {}

    public static void registerAllExtensions(ExtensionRegistryLite registry) {}

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public interface DatasetPBOrBuilder extends MessageOrBuilder {
        boolean hasBasicDataset();

        BasicDatasetProto.BasicDatasetPB getBasicDataset();

        BasicDatasetProto.BasicDatasetPBOrBuilder getBasicDatasetOrBuilder();

        DatasetPB.DatasetCase getDatasetCase();
    }

    public static final class DatasetPB extends GeneratedMessageV3 implements DatasetPBOrBuilder {
        private static final long serialVersionUID = 0L;

        private DatasetPB(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        private DatasetPB() {}

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(UnusedPrivateParameter unused) {
            return new DatasetPB();
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return DatasetProto.internal_static_common_protobuf_DatasetPB_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return DatasetProto.internal_static_common_protobuf_DatasetPB_fieldAccessorTable.ensureFieldAccessorsInitialized(
                    DatasetPB.class, Builder.class);
        }

        public enum DatasetCase implements Internal.EnumLite, AbstractMessageLite.InternalOneOfEnum {
            BASICDATASET(1),
            DATASET_NOT_SET(0);

            private final int value;

            DatasetCase(int value) {
                this.value = value;
            }

            /**
             * @deprecated Use {@link #forNumber(int)} instead.
             */
            @Deprecated
            public static DatasetCase valueOf(int value) {
                return forNumber(value);
            }

            public static DatasetCase forNumber(int value) {
                switch (value) {
                    case 1:
                        return BASICDATASET;
                    case 0:
                        return DATASET_NOT_SET;
                    default:
                        return null;
                }
            }

            @Override
            public int getNumber() {
                return this.value;
            }
        }

        private int datasetCase_ = 0;
        private Object dataset_;

        @Override
        public DatasetCase getDatasetCase() {
            return DatasetCase.forNumber(datasetCase_);
        }

        public static final int BASICDATASET_FIELD_NUMBER = 1;

        /**
         * <code>.common.protobuf.BasicDatasetPB basicDataset = 1;</code>
         * @return Whether the basicDataset field is set.
         */
        @Override
        public boolean hasBasicDataset() {
            return datasetCase_ == 1;
        }

        /**
         * <code>.common.protobuf.BasicDatasetPB basicDataset = 1;</code>
         * @return The basicDataset.
         */
        @Override
        public BasicDatasetProto.BasicDatasetPB getBasicDataset() {
            if (datasetCase_ == 1) {
                return (BasicDatasetProto.BasicDatasetPB) dataset_;
            }
            return BasicDatasetProto.BasicDatasetPB.getDefaultInstance();
        }

        /**
         * <code>.common.protobuf.BasicDatasetPB basicDataset = 1;</code>
         */
        @Override
        public BasicDatasetProto.BasicDatasetPBOrBuilder getBasicDatasetOrBuilder() {
            if (datasetCase_ == 1) {
                return (BasicDatasetProto.BasicDatasetPB) dataset_;
            }
            return BasicDatasetProto.BasicDatasetPB.getDefaultInstance();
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

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
        throws IOException {
            if (datasetCase_ == 1) {
                output.writeMessage(1, (BasicDatasetProto.BasicDatasetPB) dataset_);
            }
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (datasetCase_ == 1) {
                size += CodedOutputStream
                        .computeMessageSize(1, (BasicDatasetProto.BasicDatasetPB) dataset_);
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
            if (!(obj instanceof DatasetPB)) {
                return super.equals(obj);
            }
            DatasetPB other = (DatasetPB) obj;

            if (!getDatasetCase().equals(other.getDatasetCase())) {
                return false;
            }
            switch (datasetCase_) {
                case 1:
                    if (!getBasicDataset().equals(other.getBasicDataset())) {
                        return false;
                    }
                    break;
                case 0:
                default:
            }
            if (!getUnknownFields().equals(other.getUnknownFields())) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            switch (datasetCase_) {
                case 1:
                    hash = (37 * hash) + BASICDATASET_FIELD_NUMBER;
                    hash = (53 * hash) + getBasicDataset().hashCode();
                    break;
                case 0:
                default:
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static DatasetPB parseFrom(ByteBuffer data)
        throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static DatasetPB parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static DatasetPB parseFrom(ByteString data)
        throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static DatasetPB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static DatasetPB parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static DatasetPB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static DatasetPB parseFrom(InputStream input)
        throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static DatasetPB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
        throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static DatasetPB parseDelimitedFrom(InputStream input)
        throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static DatasetPB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
        throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static DatasetPB parseFrom(CodedInputStream input)
        throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static DatasetPB parseFrom(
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
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(DatasetPB prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code common.protobuf.DatasetPB}
         */
        public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements DatasetPBOrBuilder {
            public static final Descriptors.Descriptor getDescriptor() {
                return DatasetProto.internal_static_common_protobuf_DatasetPB_descriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return DatasetProto.internal_static_common_protobuf_DatasetPB_fieldAccessorTable.ensureFieldAccessorsInitialized(
                        DatasetPB.class, Builder.class);
            }

            private Builder() {}

            private Builder(BuilderParent parent) {
                super(parent);
            }

            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                if (basicDatasetBuilder_ != null) {
                    basicDatasetBuilder_.clear();
                }
                datasetCase_ = 0;
                dataset_ = null;
                return this;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return DatasetProto.internal_static_common_protobuf_DatasetPB_descriptor;
            }

            @Override
            public DatasetPB getDefaultInstanceForType() {
                return DatasetPB.getDefaultInstance();
            }

            @Override
            public DatasetPB build() {
                DatasetPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public DatasetPB buildPartial() {
                DatasetPB result = new DatasetPB(this);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                buildPartialOneofs(result);
                onBuilt();
                return result;
            }

            private void buildPartial0(DatasetPB result) {
                int from_bitField0_ = bitField0_;
            }

            private void buildPartialOneofs(DatasetPB result) {
                result.datasetCase_ = datasetCase_;
                result.dataset_ = dataset_;
                if (datasetCase_ == 1 && basicDatasetBuilder_ != null) {
                    result.dataset_ = basicDatasetBuilder_.build();
                }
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
                if (other instanceof DatasetPB) {
                    return mergeFrom((DatasetPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(DatasetPB other) {
                if (other == DatasetPB.getDefaultInstance()) {
                    return this;
                }
                switch (other.getDatasetCase()) {
                    case BASICDATASET: {
                        mergeBasicDataset(other.getBasicDataset());
                        break;
                    }
                    case DATASET_NOT_SET: {
                        break;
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
                                input.readMessage(
                                        getBasicDatasetFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                datasetCase_ = 1;
                                break;
                            } // case 10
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

            private int datasetCase_ = 0;
            private Object dataset_;

            public DatasetCase getDatasetCase() {
                return DatasetCase.forNumber(
                        datasetCase_);
            }

            public Builder clearDataset() {
                datasetCase_ = 0;
                dataset_ = null;
                onChanged();
                return this;
            }

            private int bitField0_;

            private SingleFieldBuilderV3<
                    BasicDatasetProto.BasicDatasetPB,
                    BasicDatasetProto.BasicDatasetPB.Builder,
                    BasicDatasetProto.BasicDatasetPBOrBuilder> basicDatasetBuilder_;

            /**
             * <code>.common.protobuf.BasicDatasetPB basicDataset = 1;</code>
             * @return Whether the basicDataset field is set.
             */
            @Override
            public boolean hasBasicDataset() {
                return datasetCase_ == 1;
            }

            /**
             * <code>.common.protobuf.BasicDatasetPB basicDataset = 1;</code>
             * @return The basicDataset.
             */
            @Override
            public BasicDatasetProto.BasicDatasetPB getBasicDataset() {
                if (basicDatasetBuilder_ == null) {
                    if (datasetCase_ == 1) {
                        return (BasicDatasetProto.BasicDatasetPB) dataset_;
                    }
                    return BasicDatasetProto.BasicDatasetPB.getDefaultInstance();
                } else {
                    if (datasetCase_ == 1) {
                        return basicDatasetBuilder_.getMessage();
                    }
                    return BasicDatasetProto.BasicDatasetPB.getDefaultInstance();
                }
            }

            /**
             * <code>.common.protobuf.BasicDatasetPB basicDataset = 1;</code>
             */
            public Builder setBasicDataset(BasicDatasetProto.BasicDatasetPB value) {
                if (basicDatasetBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    dataset_ = value;
                    onChanged();
                } else {
                    basicDatasetBuilder_.setMessage(value);
                }
                datasetCase_ = 1;
                return this;
            }

            /**
             * <code>.common.protobuf.BasicDatasetPB basicDataset = 1;</code>
             */
            public Builder setBasicDataset(BasicDatasetProto.BasicDatasetPB.Builder builderForValue) {
                if (basicDatasetBuilder_ == null) {
                    dataset_ = builderForValue.build();
                    onChanged();
                } else {
                    basicDatasetBuilder_.setMessage(builderForValue.build());
                }
                datasetCase_ = 1;
                return this;
            }

            /**
             * <code>.common.protobuf.BasicDatasetPB basicDataset = 1;</code>
             */
            public Builder mergeBasicDataset(BasicDatasetProto.BasicDatasetPB value) {
                if (basicDatasetBuilder_ == null) {
                    if (datasetCase_ == 1 &&
                            dataset_ != BasicDatasetProto.BasicDatasetPB.getDefaultInstance()) {
                        dataset_ = BasicDatasetProto.BasicDatasetPB.newBuilder((BasicDatasetProto.BasicDatasetPB) dataset_)
                                .mergeFrom(value)
                                .buildPartial();
                    } else {
                        dataset_ = value;
                    }
                    onChanged();
                } else {
                    if (datasetCase_ == 1) {
                        basicDatasetBuilder_.mergeFrom(value);
                    } else {
                        basicDatasetBuilder_.setMessage(value);
                    }
                }
                datasetCase_ = 1;
                return this;
            }

            /**
             * <code>.common.protobuf.BasicDatasetPB basicDataset = 1;</code>
             */
            public Builder clearBasicDataset() {
                if (basicDatasetBuilder_ == null) {
                    if (datasetCase_ == 1) {
                        datasetCase_ = 0;
                        dataset_ = null;
                        onChanged();
                    }
                } else {
                    if (datasetCase_ == 1) {
                        datasetCase_ = 0;
                        dataset_ = null;
                    }
                    basicDatasetBuilder_.clear();
                }
                return this;
            }

            /**
             * <code>.common.protobuf.BasicDatasetPB basicDataset = 1;</code>
             */
            public BasicDatasetProto.BasicDatasetPB.Builder getBasicDatasetBuilder() {
                return getBasicDatasetFieldBuilder().getBuilder();
            }

            /**
             * <code>.common.protobuf.BasicDatasetPB basicDataset = 1;</code>
             */
            @Override
            public BasicDatasetProto.BasicDatasetPBOrBuilder getBasicDatasetOrBuilder() {
                if ((datasetCase_ == 1) && (basicDatasetBuilder_ != null)) {
                    return basicDatasetBuilder_.getMessageOrBuilder();
                } else {
                    if (datasetCase_ == 1) {
                        return (BasicDatasetProto.BasicDatasetPB) dataset_;
                    }
                    return BasicDatasetProto.BasicDatasetPB.getDefaultInstance();
                }
            }

            /**
             * <code>.common.protobuf.BasicDatasetPB basicDataset = 1;</code>
             */
            private SingleFieldBuilderV3<
                    BasicDatasetProto.BasicDatasetPB,
                    BasicDatasetProto.BasicDatasetPB.Builder,
                    BasicDatasetProto.BasicDatasetPBOrBuilder> getBasicDatasetFieldBuilder() {
                if (basicDatasetBuilder_ == null) {
                    if (!(datasetCase_ == 1)) {
                        dataset_ = BasicDatasetProto.BasicDatasetPB.getDefaultInstance();
                    }
                    basicDatasetBuilder_ = new SingleFieldBuilderV3<>((BasicDatasetProto.BasicDatasetPB) dataset_,
                            getParentForChildren(), isClean());
                    dataset_ = null;
                }
                datasetCase_ = 1;
                onChanged();
                return basicDatasetBuilder_;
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

        private static final DatasetPB DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new DatasetPB();
        }

        public static DatasetPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<DatasetPB> PARSER = new AbstractParser<DatasetPB>() {
            @Override
            public DatasetPB parsePartialFrom(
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

        public static Parser<DatasetPB> parser() {
            return PARSER;
        }

        @Override
        public Parser<DatasetPB> getParserForType() {
            return PARSER;
        }

        @Override
        public DatasetPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    private static final Descriptors.Descriptor internal_static_common_protobuf_DatasetPB_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_common_protobuf_DatasetPB_fieldAccessorTable;

    public static Descriptors.FileDescriptor getDescriptor() {
        return DatasetProto.descriptor;
    }

    private static Descriptors.FileDescriptor descriptor;

    static {
        String[] descriptorData = {
                "\n" +
                        "\u001dcommon/protobuf/dataset.proto\u0012\u000fcommon.protobuf\u001a" +
                        "#common/protobuf/basic_dataset.proto\"O\n" +
                        "\tDatasetPB\u00127\n" +
                        "\fbasicDataset\u0018\u0001 \u0001(\u000b2\u001f.common.protobuf.BasicDatasetPBH\u0000B\t\n" +
                        "\u0007datasetB;\n" +
                        "+com.garvozo.ignition.common.protocolbuffersB\fDatasetProtob\u0006proto3"
        };
        descriptor = Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[]{
                                BasicDatasetProto.getDescriptor()
                        });
        internal_static_common_protobuf_DatasetPB_descriptor = getDescriptor().getMessageTypes().get(0);
        internal_static_common_protobuf_DatasetPB_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_common_protobuf_DatasetPB_descriptor,
                new String[]{"BasicDataset", "Dataset",});
        BasicDatasetProto.getDescriptor();
    }

    // @@protoc_insertion_point(outer_class_scope)
}
