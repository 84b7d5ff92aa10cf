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
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class DatasetHeaderProto {

    private static final Descriptors.Descriptor internal_static_common_protobuf_DatasetHeaderPB_descriptor;

    private static final GeneratedMessageV3.FieldAccessorTable internal_static_common_protobuf_DatasetHeaderPB_fieldAccessorTable;

    private static Descriptors.FileDescriptor descriptor;

    static {
        String[] descriptorData = {
                "\n$common/protobuf/dataset_header.proto\u0012\u000fcommon.protobuf\"=\n\u000fDatasetHeaderPB\u0012\u0013\n\u000bcolumnNames\u0018\u0001 \u0003(\t\u0012\u0015\n\rcolumnClasses\u0018\u0002 \u0003(\tBA\n+com.garvozo.ignition.common.protocolbuffersB\u0012DatasetHeaderProtob\u0006proto3"
        };
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0]);
        internal_static_common_protobuf_DatasetHeaderPB_descriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(0);
        internal_static_common_protobuf_DatasetHeaderPB_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_common_protobuf_DatasetHeaderPB_descriptor, new String[]{"ColumnNames", "ColumnClasses"});
    }

    private DatasetHeaderProto() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    public interface DatasetHeaderPBOrBuilder extends MessageOrBuilder {

        List<String> getColumnNamesList();

        int getColumnNamesCount();

        String getColumnNames(int index);

        ByteString getColumnNamesBytes(int index);

        List<String> getColumnClassesList();

        int getColumnClassesCount();

        String getColumnClasses(int index);

        ByteString getColumnClassesBytes(int index);
    }

    public static final class DatasetHeaderPB extends GeneratedMessageV3 implements DatasetHeaderPBOrBuilder {

        public static final int COLUMNNAMES_FIELD_NUMBER = 1;
        public static final int COLUMNCLASSES_FIELD_NUMBER = 2;
        private static final long serialVersionUID = 0L;
        private static final DatasetHeaderProto.DatasetHeaderPB DEFAULT_INSTANCE;

        private static final Parser<DatasetHeaderPB> PARSER;

        static {
            DEFAULT_INSTANCE = new DatasetHeaderProto.DatasetHeaderPB();
            PARSER = new AbstractParser<DatasetHeaderProto.DatasetHeaderPB>() {

                public DatasetHeaderProto.DatasetHeaderPB parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                    Builder builder = DatasetHeaderProto.DatasetHeaderPB.newBuilder();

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
        }

        private LazyStringArrayList columnNames_;
        private LazyStringArrayList columnClasses_;
        private byte memoizedIsInitialized;

        private DatasetHeaderPB(GeneratedMessageV3.Builder<?> builder) {
            super((GeneratedMessageV3.Builder<?>) builder);
            this.columnNames_ = LazyStringArrayList.emptyList();
            this.columnClasses_ = LazyStringArrayList.emptyList();
            this.memoizedIsInitialized = -1;
        }

        private DatasetHeaderPB() {
            this.columnNames_ = LazyStringArrayList.emptyList();
            this.columnClasses_ = LazyStringArrayList.emptyList();
            this.memoizedIsInitialized = -1;
        }

        protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new DatasetHeaderProto.DatasetHeaderPB();
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return DatasetHeaderProto.internal_static_common_protobuf_DatasetHeaderPB_descriptor;
        }

        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return DatasetHeaderProto.internal_static_common_protobuf_DatasetHeaderPB_fieldAccessorTable.ensureFieldAccessorsInitialized(DatasetHeaderProto.DatasetHeaderPB.class, DatasetHeaderProto.DatasetHeaderPB.Builder.class);
        }

        public ProtocolStringList getColumnNamesList() {
            return this.columnNames_;
        }

        public int getColumnNamesCount() {
            return this.columnNames_.size();
        }

        public String getColumnNames(int index) {
            return this.columnNames_.get(index);
        }

        public ByteString getColumnNamesBytes(int index) {
            return this.columnNames_.getByteString(index);
        }

        public ProtocolStringList getColumnClassesList() {
            return this.columnClasses_;
        }

        public int getColumnClassesCount() {
            return this.columnClasses_.size();
        }

        public String getColumnClasses(int index) {
            return this.columnClasses_.get(index);
        }

        public ByteString getColumnClassesBytes(int index) {
            return this.columnClasses_.getByteString(index);
        }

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
            for (int i = 0; i < this.columnNames_.size(); ++i) {
                GeneratedMessageV3.writeString(output, 1, this.columnNames_.getRaw(i));
            }

            for (int i = 0; i < this.columnClasses_.size(); ++i) {
                GeneratedMessageV3.writeString(output, 2, this.columnClasses_.getRaw(i));
            }

            this.getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSize;
            if (size != -1) {
                return size;
            } else {
                size = 0;

                int dataSize = 0;
                for (int i = 0; i < this.columnNames_.size(); ++i) {
                    dataSize += computeStringSizeNoTag(this.columnNames_.getRaw(i));
                }

                size += dataSize;
                // one tag byte per element
                size += 1 * this.getColumnNamesList().size();

                int dataSize1 = 0;
                for (int i = 0; i < this.columnClasses_.size(); ++i) {
                    dataSize1 += computeStringSizeNoTag(this.columnClasses_.getRaw(i));
                }

                size += dataSize1;
                size += 1 * this.getColumnClassesList().size();
                size += this.getUnknownFields().getSerializedSize();
                this.memoizedSize = size;
                return size;
            }
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof DatasetHeaderProto.DatasetHeaderPB other)) {
                return super.equals(obj);
            } else if (!this.getColumnNamesList().equals(other.getColumnNamesList())) {
                return false;
            } else if (!this.getColumnClassesList().equals(other.getColumnClassesList())) {
                return false;
            } else {
                return this.getUnknownFields().equals(other.getUnknownFields());
            }
        }

        public int hashCode() {
            if (this.memoizedHashCode != 0) {
                return this.memoizedHashCode;
            } else {
                int hash = 41;
                hash = 19 * hash + getDescriptor().hashCode();
                if (this.getColumnNamesCount() > 0) {
                    hash = 37 * hash + 1;
                    hash = 53 * hash + this.getColumnNamesList().hashCode();
                }

                if (this.getColumnClassesCount() > 0) {
                    hash = 37 * hash + 2;
                    hash = 53 * hash + this.getColumnClassesList().hashCode();
                }

                hash = 29 * hash + this.getUnknownFields().hashCode();
                this.memoizedHashCode = hash;
                return hash;
            }
        }

        public static DatasetHeaderProto.DatasetHeaderPB parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return (DatasetHeaderProto.DatasetHeaderPB) PARSER.parseFrom(data);
        }

        public static DatasetHeaderProto.DatasetHeaderPB parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (DatasetHeaderProto.DatasetHeaderPB) PARSER.parseFrom(data, extensionRegistry);
        }

        public static DatasetHeaderProto.DatasetHeaderPB parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (DatasetHeaderProto.DatasetHeaderPB) PARSER.parseFrom(data);
        }

        public static DatasetHeaderProto.DatasetHeaderPB parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (DatasetHeaderProto.DatasetHeaderPB) PARSER.parseFrom(data, extensionRegistry);
        }

        public static DatasetHeaderProto.DatasetHeaderPB parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (DatasetHeaderProto.DatasetHeaderPB) PARSER.parseFrom(data);
        }

        public static DatasetHeaderProto.DatasetHeaderPB parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (DatasetHeaderProto.DatasetHeaderPB) PARSER.parseFrom(data, extensionRegistry);
        }

        public static DatasetHeaderProto.DatasetHeaderPB parseFrom(InputStream input) throws IOException {
            return (DatasetHeaderProto.DatasetHeaderPB) GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static DatasetHeaderProto.DatasetHeaderPB parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (DatasetHeaderProto.DatasetHeaderPB) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static DatasetHeaderProto.DatasetHeaderPB parseDelimitedFrom(InputStream input) throws IOException {
            return (DatasetHeaderProto.DatasetHeaderPB) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static DatasetHeaderProto.DatasetHeaderPB parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (DatasetHeaderProto.DatasetHeaderPB) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static DatasetHeaderProto.DatasetHeaderPB parseFrom(CodedInputStream input) throws IOException {
            return (DatasetHeaderProto.DatasetHeaderPB) GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static DatasetHeaderProto.DatasetHeaderPB parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (DatasetHeaderProto.DatasetHeaderPB) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(DatasetHeaderProto.DatasetHeaderPB prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new Builder() : (new Builder()).mergeFrom(this);
        }

        protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        public static DatasetHeaderProto.DatasetHeaderPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<DatasetHeaderProto.DatasetHeaderPB> parser() {
            return PARSER;
        }

        public Parser<DatasetHeaderProto.DatasetHeaderPB> getParserForType() {
            return PARSER;
        }

        public DatasetHeaderProto.DatasetHeaderPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements DatasetHeaderProto.DatasetHeaderPBOrBuilder {

            private int bitField0_;
            private LazyStringArrayList columnNames_ = LazyStringArrayList.emptyList();
            private LazyStringArrayList columnClasses_ = LazyStringArrayList.emptyList();

            public static final Descriptors.Descriptor getDescriptor() {
                return DatasetHeaderProto.internal_static_common_protobuf_DatasetHeaderPB_descriptor;
            }

            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return DatasetHeaderProto.internal_static_common_protobuf_DatasetHeaderPB_fieldAccessorTable.ensureFieldAccessorsInitialized(DatasetHeaderProto.DatasetHeaderPB.class, DatasetHeaderProto.DatasetHeaderPB.Builder.class);
            }

            private Builder() {
            }

            private Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
            }

            public Builder clear() {
                super.clear();
                this.bitField0_ = 0;
                this.columnNames_ = LazyStringArrayList.emptyList();
                this.columnClasses_ = LazyStringArrayList.emptyList();
                return this;
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return DatasetHeaderProto.internal_static_common_protobuf_DatasetHeaderPB_descriptor;
            }

            public DatasetHeaderProto.DatasetHeaderPB getDefaultInstanceForType() {
                return DatasetHeaderProto.DatasetHeaderPB.getDefaultInstance();
            }

            public DatasetHeaderProto.DatasetHeaderPB build() {
                DatasetHeaderProto.DatasetHeaderPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                } else {
                    return result;
                }
            }

            public DatasetHeaderProto.DatasetHeaderPB buildPartial() {
                DatasetHeaderProto.DatasetHeaderPB result = new DatasetHeaderProto.DatasetHeaderPB(this);
                if (this.bitField0_ != 0) {
                    this.buildPartial0(result);
                }

                this.onBuilt();
                return result;
            }

            private void buildPartial0(DatasetHeaderProto.DatasetHeaderPB result) {
                int from_bitField0_ = this.bitField0_;
                if ((from_bitField0_ & 1) != 0) {
                    this.columnNames_.makeImmutable();
                    result.columnNames_ = this.columnNames_;
                }

                if ((from_bitField0_ & 2) != 0) {
                    this.columnClasses_.makeImmutable();
                    result.columnClasses_ = this.columnClasses_;
                }

            }

            public Builder clone() {
                return (Builder) super.clone();
            }

            public Builder setField(Descriptors.FieldDescriptor field, Object value) {
                return (Builder) super.setField(field, value);
            }

            public Builder clearField(Descriptors.FieldDescriptor field) {
                return (Builder) super.clearField(field);
            }

            public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
                return (Builder) super.clearOneof(oneof);
            }

            public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                return (Builder) super.setRepeatedField(field, index, value);
            }

            public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                return (Builder) super.addRepeatedField(field, value);
            }

            public Builder mergeFrom(Message other) {
                if (other instanceof DatasetHeaderProto.DatasetHeaderPB) {
                    return this.mergeFrom((DatasetHeaderProto.DatasetHeaderPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(DatasetHeaderProto.DatasetHeaderPB other) {
                if (other == DatasetHeaderProto.DatasetHeaderPB.getDefaultInstance()) {
                    return this;
                } else {
                    if (!other.columnNames_.isEmpty()) {
                        if (this.columnNames_.isEmpty()) {
                            this.columnNames_ = other.columnNames_;
                            this.bitField0_ |= 1;
                        } else {
                            this.ensureColumnNamesIsMutable();
                            this.columnNames_.addAll(other.columnNames_);
                        }

                        this.onChanged();
                    }

                    if (!other.columnClasses_.isEmpty()) {
                        if (this.columnClasses_.isEmpty()) {
                            this.columnClasses_ = other.columnClasses_;
                            this.bitField0_ |= 2;
                        } else {
                            this.ensureColumnClassesIsMutable();
                            this.columnClasses_.addAll(other.columnClasses_);
                        }

                        this.onChanged();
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
                                // field 1 (columnNames), length-delimited
                                case 10: {
                                    String s = input.readStringRequireUtf8();
                                    this.ensureColumnNamesIsMutable();
                                    this.columnNames_.add(s);
                                    break;
                                }
                                // field 2 (columnClasses), length-delimited
                                case 18: {
                                    String s = input.readStringRequireUtf8();
                                    this.ensureColumnClassesIsMutable();
                                    this.columnClasses_.add(s);
                                    break;
                                }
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

            private void ensureColumnNamesIsMutable() {
                if (!this.columnNames_.isModifiable()) {
                    this.columnNames_ = new LazyStringArrayList(this.columnNames_);
                }

                this.bitField0_ |= 1;
            }

            public ProtocolStringList getColumnNamesList() {
                this.columnNames_.makeImmutable();
                return this.columnNames_;
            }

            public int getColumnNamesCount() {
                return this.columnNames_.size();
            }

            public String getColumnNames(int index) {
                return this.columnNames_.get(index);
            }

            public ByteString getColumnNamesBytes(int index) {
                return this.columnNames_.getByteString(index);
            }

            public Builder setColumnNames(int index, String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.ensureColumnNamesIsMutable();
                    this.columnNames_.set(index, value);
                    this.bitField0_ |= 1;
                    this.onChanged();
                    return this;
                }
            }

            public Builder addColumnNames(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.ensureColumnNamesIsMutable();
                    this.columnNames_.add(value);
                    this.bitField0_ |= 1;
                    this.onChanged();
                    return this;
                }
            }

            public Builder addAllColumnNames(Iterable<String> values) {
                this.ensureColumnNamesIsMutable();
                AbstractMessageLite.Builder.addAll(values, this.columnNames_);
                this.bitField0_ |= 1;
                this.onChanged();
                return this;
            }

            public Builder clearColumnNames() {
                this.columnNames_ = LazyStringArrayList.emptyList();
                this.bitField0_ &= -2;
                this.onChanged();
                return this;
            }

            public Builder addColumnNamesBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    DatasetHeaderPB.checkByteStringIsUtf8(value);
                    this.ensureColumnNamesIsMutable();
                    this.columnNames_.add(value);
                    this.bitField0_ |= 1;
                    this.onChanged();
                    return this;
                }
            }

            private void ensureColumnClassesIsMutable() {
                if (!this.columnClasses_.isModifiable()) {
                    this.columnClasses_ = new LazyStringArrayList(this.columnClasses_);
                }

                this.bitField0_ |= 2;
            }

            public ProtocolStringList getColumnClassesList() {
                this.columnClasses_.makeImmutable();
                return this.columnClasses_;
            }

            public int getColumnClassesCount() {
                return this.columnClasses_.size();
            }

            public String getColumnClasses(int index) {
                return this.columnClasses_.get(index);
            }

            public ByteString getColumnClassesBytes(int index) {
                return this.columnClasses_.getByteString(index);
            }

            public Builder setColumnClasses(int index, String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.ensureColumnClassesIsMutable();
                    this.columnClasses_.set(index, value);
                    this.bitField0_ |= 2;
                    this.onChanged();
                    return this;
                }
            }

            public Builder addColumnClasses(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.ensureColumnClassesIsMutable();
                    this.columnClasses_.add(value);
                    this.bitField0_ |= 2;
                    this.onChanged();
                    return this;
                }
            }

            public Builder addAllColumnClasses(Iterable<String> values) {
                this.ensureColumnClassesIsMutable();
                AbstractMessageLite.Builder.addAll(values, this.columnClasses_);
                this.bitField0_ |= 2;
                this.onChanged();
                return this;
            }

            public Builder clearColumnClasses() {
                this.columnClasses_ = LazyStringArrayList.emptyList();
                this.bitField0_ &= -3;
                this.onChanged();
                return this;
            }

            public Builder addColumnClassesBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    DatasetHeaderPB.checkByteStringIsUtf8(value);
                    this.ensureColumnClassesIsMutable();
                    this.columnClasses_.add(value);
                    this.bitField0_ |= 2;
                    this.onChanged();
                    return this;
                }
            }

            public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
                return (Builder) super.setUnknownFields(unknownFields);
            }

            public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                return (Builder) super.mergeUnknownFields(unknownFields);
            }
        }
    }
}
