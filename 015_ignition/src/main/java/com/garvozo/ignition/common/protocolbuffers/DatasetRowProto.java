package com.garvozo.ignition.common.protocolbuffers;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.AnyProto;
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
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DatasetRowProto {
   private static final Descriptors.Descriptor internal_static_common_protobuf_DatasetRowsPB_descriptor;
   private static final GeneratedMessageV3.FieldAccessorTable internal_static_common_protobuf_DatasetRowsPB_fieldAccessorTable;
   private static final Descriptors.Descriptor internal_static_common_protobuf_DatasetRowPB_descriptor;
   private static final GeneratedMessageV3.FieldAccessorTable internal_static_common_protobuf_DatasetRowPB_fieldAccessorTable;
   private static Descriptors.FileDescriptor descriptor;

   static {
      String[] descriptorData = {"\n!common/protobuf/dataset_row.proto\u0012\u000fcommon.protobuf\u001a\u0019google/protobuf/any.proto\u001a\"common/protobuf/quality_code.proto\u001a\"common/protobuf/any_optional.proto\"<\n\rDatasetRowsPB\u0012+\n\u0004rows\u0018\u0001 \u0003(\u000b2\u001d.common.protobuf.DatasetRowPB\"\u00a9\u0001\n\fDatasetRowPB\u0012'\n\u0006anyOpt\u0018\u0001 \u0003(\u000b2\u0017.common.protobuf.AnyOpt\u0012\u001e\n\u0016usingJavaSerialization\u0018\u0002 \u0001(\b\u0012\u001a\n\u0012javaSerializedArgs\u0018\u0003 \u0003(\f\u00124\n\fqualityCodes\u0018\u0004 \u0003(\u000b2\u001e.common.protobuf.QualityCodePBBJ\n7com.inductiveautomation.ignition.common.protocolbuffersB\u000fDatasetRowProtob\u0006proto3"};
      descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[]{AnyProto.getDescriptor(), QualityCodeProto.getDescriptor(), AnyOptionalProto.getDescriptor()});
      internal_static_common_protobuf_DatasetRowsPB_descriptor = getDescriptor().getMessageTypes().get(0);
      internal_static_common_protobuf_DatasetRowsPB_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_common_protobuf_DatasetRowsPB_descriptor, new String[]{"Rows"});
      internal_static_common_protobuf_DatasetRowPB_descriptor = getDescriptor().getMessageTypes().get(1);
      internal_static_common_protobuf_DatasetRowPB_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_common_protobuf_DatasetRowPB_descriptor, new String[]{"AnyOpt", "UsingJavaSerialization", "JavaSerializedArgs", "QualityCodes"});
      AnyProto.getDescriptor();
      QualityCodeProto.getDescriptor();
      AnyOptionalProto.getDescriptor();
   }

   private DatasetRowProto() {}

   public static void registerAllExtensions(ExtensionRegistryLite registry) {
   }

   public static void registerAllExtensions(ExtensionRegistry registry) {
      registerAllExtensions((ExtensionRegistryLite)registry);
   }

   public interface DatasetRowsPBOrBuilder extends MessageOrBuilder {
      List<DatasetRowPB> getRowsList();

      DatasetRowPB getRows(int index);

      int getRowsCount();

      List<? extends DatasetRowPBOrBuilder> getRowsOrBuilderList();

      DatasetRowPBOrBuilder getRowsOrBuilder(int index);
   }

   public static final class DatasetRowsPB extends GeneratedMessageV3 implements DatasetRowsPBOrBuilder {
      private static final long serialVersionUID = 0L;
      public static final int ROWS_FIELD_NUMBER = 1;
      private List<DatasetRowPB> rows_;
      private byte memoizedIsInitialized;
      private static final DatasetRowsPB DEFAULT_INSTANCE = new DatasetRowsPB();
      private static final Parser<DatasetRowsPB> PARSER = new AbstractParser<DatasetRowsPB>() {
         public DatasetRowsPB parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            Builder builder = DatasetRowProto.DatasetRowsPB.newBuilder();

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

      private DatasetRowsPB(GeneratedMessageV3.Builder<?> builder) {
         super(builder);
         this.memoizedIsInitialized = -1;
      }

      private DatasetRowsPB() {
         this.memoizedIsInitialized = -1;
         this.rows_ = Collections.emptyList();
      }

      protected Object newInstance(UnusedPrivateParameter unused) {
         return new DatasetRowsPB();
      }

      public static final Descriptors.Descriptor getDescriptor() {
         return DatasetRowProto.internal_static_common_protobuf_DatasetRowsPB_descriptor;
      }

      protected FieldAccessorTable internalGetFieldAccessorTable() {
         return DatasetRowProto.internal_static_common_protobuf_DatasetRowsPB_fieldAccessorTable.ensureFieldAccessorsInitialized(DatasetRowProto.DatasetRowsPB.class, Builder.class);
      }

      public List<DatasetRowPB> getRowsList() {
         return this.rows_;
      }

      public List<? extends DatasetRowPBOrBuilder> getRowsOrBuilderList() {
         return this.rows_;
      }

      public int getRowsCount() {
         return this.rows_.size();
      }

      public DatasetRowPB getRows(int index) {
         return this.rows_.get(index);
      }

      public DatasetRowPBOrBuilder getRowsOrBuilder(int index) {
         return this.rows_.get(index);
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
         for(int i = 0; i < this.rows_.size(); ++i) {
            output.writeMessage(1, this.rows_.get(i));
         }

         this.getUnknownFields().writeTo(output);
      }

      public int getSerializedSize() {
         int size = this.memoizedSize;
         if (size != -1) {
            return size;
         } else {
            size = 0;

            for(int i = 0; i < this.rows_.size(); ++i) {
               size += CodedOutputStream.computeMessageSize(1, this.rows_.get(i));
            }

            size += this.getUnknownFields().getSerializedSize();
            this.memoizedSize = size;
            return size;
         }
      }

      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         } else if (!(obj instanceof DatasetRowsPB)) {
            return super.equals(obj);
         } else {
            DatasetRowsPB other = (DatasetRowsPB)obj;
            if (!this.getRowsList().equals(other.getRowsList())) {
               return false;
            } else {
               return !this.getUnknownFields().equals(other.getUnknownFields()) ? false : true;
            }
         }
      }

      public int hashCode() {
         if (this.memoizedHashCode != 0) {
            return this.memoizedHashCode;
         } else {
            int hash = 41;
            hash = 19 * hash + getDescriptor().hashCode();
            if (this.getRowsCount() > 0) {
               hash = 37 * hash + 1;
               hash = 53 * hash + this.getRowsList().hashCode();
            }

            hash = 29 * hash + this.getUnknownFields().hashCode();
            this.memoizedHashCode = hash;
            return hash;
         }
      }

      public static DatasetRowsPB parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
         return (DatasetRowsPB)PARSER.parseFrom(data);
      }

      public static DatasetRowsPB parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (DatasetRowsPB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static DatasetRowsPB parseFrom(ByteString data) throws InvalidProtocolBufferException {
         return (DatasetRowsPB)PARSER.parseFrom(data);
      }

      public static DatasetRowsPB parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (DatasetRowsPB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static DatasetRowsPB parseFrom(byte[] data) throws InvalidProtocolBufferException {
         return (DatasetRowsPB)PARSER.parseFrom(data);
      }

      public static DatasetRowsPB parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (DatasetRowsPB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static DatasetRowsPB parseFrom(InputStream input) throws IOException {
         return (DatasetRowsPB)GeneratedMessageV3.parseWithIOException(PARSER, input);
      }

      public static DatasetRowsPB parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (DatasetRowsPB)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
      }

      public static DatasetRowsPB parseDelimitedFrom(InputStream input) throws IOException {
         return (DatasetRowsPB)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
      }

      public static DatasetRowsPB parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (DatasetRowsPB)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
      }

      public static DatasetRowsPB parseFrom(CodedInputStream input) throws IOException {
         return (DatasetRowsPB)GeneratedMessageV3.parseWithIOException(PARSER, input);
      }

      public static DatasetRowsPB parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (DatasetRowsPB)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
      }

      public Builder newBuilderForType() {
         return newBuilder();
      }

      public static Builder newBuilder() {
         return DEFAULT_INSTANCE.toBuilder();
      }

      public static Builder newBuilder(DatasetRowsPB prototype) {
         return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
      }

      public Builder toBuilder() {
         return this == DEFAULT_INSTANCE ? new Builder() : (new Builder()).mergeFrom(this);
      }

      protected Builder newBuilderForType(BuilderParent parent) {
         Builder builder = new Builder(parent);
         return builder;
      }

      public static DatasetRowsPB getDefaultInstance() {
         return DEFAULT_INSTANCE;
      }

      public static Parser<DatasetRowsPB> parser() {
         return PARSER;
      }

      public Parser<DatasetRowsPB> getParserForType() {
         return PARSER;
      }

      public DatasetRowsPB getDefaultInstanceForType() {
         return DEFAULT_INSTANCE;
      }

      public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements DatasetRowsPBOrBuilder {
         private int bitField0_;
         private List<DatasetRowPB> rows_;
         private RepeatedFieldBuilderV3<DatasetRowPB, DatasetRowPB.Builder, DatasetRowPBOrBuilder> rowsBuilder_;

         public static final Descriptors.Descriptor getDescriptor() {
            return DatasetRowProto.internal_static_common_protobuf_DatasetRowsPB_descriptor;
         }

         protected FieldAccessorTable internalGetFieldAccessorTable() {
            return DatasetRowProto.internal_static_common_protobuf_DatasetRowsPB_fieldAccessorTable.ensureFieldAccessorsInitialized(DatasetRowProto.DatasetRowsPB.class, Builder.class);
         }

         private Builder() {
            this.rows_ = Collections.emptyList();
         }

         private Builder(BuilderParent parent) {
            super(parent);
            this.rows_ = Collections.emptyList();
         }

         public Builder clear() {
            super.clear();
            this.bitField0_ = 0;
            if (this.rowsBuilder_ == null) {
               this.rows_ = Collections.emptyList();
            } else {
               this.rows_ = null;
               this.rowsBuilder_.clear();
            }

            this.bitField0_ &= -2;
            return this;
         }

         public Descriptors.Descriptor getDescriptorForType() {
            return DatasetRowProto.internal_static_common_protobuf_DatasetRowsPB_descriptor;
         }

         public DatasetRowsPB getDefaultInstanceForType() {
            return DatasetRowProto.DatasetRowsPB.getDefaultInstance();
         }

         public DatasetRowsPB build() {
            DatasetRowsPB result = this.buildPartial();
            if (!result.isInitialized()) {
               throw newUninitializedMessageException(result);
            } else {
               return result;
            }
         }

         public DatasetRowsPB buildPartial() {
            DatasetRowsPB result = new DatasetRowsPB(this);
            this.buildPartialRepeatedFields(result);
            if (this.bitField0_ != 0) {
               this.buildPartial0(result);
            }

            this.onBuilt();
            return result;
         }

         private void buildPartialRepeatedFields(DatasetRowsPB result) {
            if (this.rowsBuilder_ == null) {
               if ((this.bitField0_ & 1) != 0) {
                  this.rows_ = Collections.unmodifiableList(this.rows_);
                  this.bitField0_ &= -2;
               }

               result.rows_ = this.rows_;
            } else {
               result.rows_ = this.rowsBuilder_.build();
            }

         }

         private void buildPartial0(DatasetRowsPB result) {
            int from_bitField0_ = this.bitField0_;
         }

         public Builder clone() {
            return (Builder)super.clone();
         }

         public Builder setField(Descriptors.FieldDescriptor field, Object value) {
            return (Builder)super.setField(field, value);
         }

         public Builder clearField(Descriptors.FieldDescriptor field) {
            return (Builder)super.clearField(field);
         }

         public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
            return (Builder)super.clearOneof(oneof);
         }

         public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
            return (Builder)super.setRepeatedField(field, index, value);
         }

         public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
            return (Builder)super.addRepeatedField(field, value);
         }

         public Builder mergeFrom(Message other) {
            if (other instanceof DatasetRowsPB) {
               return this.mergeFrom((DatasetRowsPB)other);
            } else {
               super.mergeFrom(other);
               return this;
            }
         }

         public Builder mergeFrom(DatasetRowsPB other) {
            if (other == DatasetRowProto.DatasetRowsPB.getDefaultInstance()) {
               return this;
            } else {
               if (this.rowsBuilder_ == null) {
                  if (!other.rows_.isEmpty()) {
                     if (this.rows_.isEmpty()) {
                        this.rows_ = other.rows_;
                        this.bitField0_ &= -2;
                     } else {
                        this.ensureRowsIsMutable();
                        this.rows_.addAll(other.rows_);
                     }

                     this.onChanged();
                  }
               } else if (!other.rows_.isEmpty()) {
                  if (this.rowsBuilder_.isEmpty()) {
                     this.rowsBuilder_.dispose();
                     this.rowsBuilder_ = null;
                     this.rows_ = other.rows_;
                     this.bitField0_ &= -2;
                     this.rowsBuilder_ = DatasetRowProto.DatasetRowsPB.alwaysUseFieldBuilders ? this.getRowsFieldBuilder() : null;
                  } else {
                     this.rowsBuilder_.addAllMessages(other.rows_);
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

                  while(!done) {
                     int tag = input.readTag();
                     switch (tag) {
                        case 0:
                           done = true;
                           break;
                        case 10:
                           DatasetRowPB m = (DatasetRowPB)input.readMessage(DatasetRowPB.parser(), extensionRegistry);
                           if (this.rowsBuilder_ == null) {
                              this.ensureRowsIsMutable();
                              this.rows_.add(m);
                           } else {
                              this.rowsBuilder_.addMessage(m);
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

         private void ensureRowsIsMutable() {
            if ((this.bitField0_ & 1) == 0) {
               this.rows_ = new ArrayList<>(this.rows_);
               this.bitField0_ |= 1;
            }

         }

         public List<DatasetRowPB> getRowsList() {
            return this.rowsBuilder_ == null ? Collections.unmodifiableList(this.rows_) : this.rowsBuilder_.getMessageList();
         }

         public int getRowsCount() {
            return this.rowsBuilder_ == null ? this.rows_.size() : this.rowsBuilder_.getCount();
         }

         public DatasetRowPB getRows(int index) {
            return this.rowsBuilder_ == null ? this.rows_.get(index) : (DatasetRowPB)this.rowsBuilder_.getMessage(index);
         }

         public Builder setRows(int index, DatasetRowPB value) {
            if (this.rowsBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.ensureRowsIsMutable();
               this.rows_.set(index, value);
               this.onChanged();
            } else {
               this.rowsBuilder_.setMessage(index, value);
            }

            return this;
         }

         public Builder setRows(int index, DatasetRowPB.Builder builderForValue) {
            if (this.rowsBuilder_ == null) {
               this.ensureRowsIsMutable();
               this.rows_.set(index, builderForValue.build());
               this.onChanged();
            } else {
               this.rowsBuilder_.setMessage(index, builderForValue.build());
            }

            return this;
         }

         public Builder addRows(DatasetRowPB value) {
            if (this.rowsBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.ensureRowsIsMutable();
               this.rows_.add(value);
               this.onChanged();
            } else {
               this.rowsBuilder_.addMessage(value);
            }

            return this;
         }

         public Builder addRows(int index, DatasetRowPB value) {
            if (this.rowsBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.ensureRowsIsMutable();
               this.rows_.add(index, value);
               this.onChanged();
            } else {
               this.rowsBuilder_.addMessage(index, value);
            }

            return this;
         }

         public Builder addRows(DatasetRowPB.Builder builderForValue) {
            if (this.rowsBuilder_ == null) {
               this.ensureRowsIsMutable();
               this.rows_.add(builderForValue.build());
               this.onChanged();
            } else {
               this.rowsBuilder_.addMessage(builderForValue.build());
            }

            return this;
         }

         public Builder addRows(int index, DatasetRowPB.Builder builderForValue) {
            if (this.rowsBuilder_ == null) {
               this.ensureRowsIsMutable();
               this.rows_.add(index, builderForValue.build());
               this.onChanged();
            } else {
               this.rowsBuilder_.addMessage(index, builderForValue.build());
            }

            return this;
         }

         public Builder addAllRows(Iterable<? extends DatasetRowPB> values) {
            if (this.rowsBuilder_ == null) {
               this.ensureRowsIsMutable();
               AbstractMessageLite.Builder.addAll(values, this.rows_);
               this.onChanged();
            } else {
               this.rowsBuilder_.addAllMessages(values);
            }

            return this;
         }

         public Builder clearRows() {
            if (this.rowsBuilder_ == null) {
               this.rows_ = Collections.emptyList();
               this.bitField0_ &= -2;
               this.onChanged();
            } else {
               this.rowsBuilder_.clear();
            }

            return this;
         }

         public Builder removeRows(int index) {
            if (this.rowsBuilder_ == null) {
               this.ensureRowsIsMutable();
               this.rows_.remove(index);
               this.onChanged();
            } else {
               this.rowsBuilder_.remove(index);
            }

            return this;
         }

         public DatasetRowPB.Builder getRowsBuilder(int index) {
            return (DatasetRowPB.Builder)this.getRowsFieldBuilder().getBuilder(index);
         }

         public DatasetRowPBOrBuilder getRowsOrBuilder(int index) {
            return this.rowsBuilder_ == null ? this.rows_.get(index) : (DatasetRowPBOrBuilder)this.rowsBuilder_.getMessageOrBuilder(index);
         }

         public List<? extends DatasetRowPBOrBuilder> getRowsOrBuilderList() {
            return this.rowsBuilder_ != null ? this.rowsBuilder_.getMessageOrBuilderList() : Collections.unmodifiableList(this.rows_);
         }

         public DatasetRowPB.Builder addRowsBuilder() {
            return (DatasetRowPB.Builder)this.getRowsFieldBuilder().addBuilder(DatasetRowPB.getDefaultInstance());
         }

         public DatasetRowPB.Builder addRowsBuilder(int index) {
            return (DatasetRowPB.Builder)this.getRowsFieldBuilder().addBuilder(index, DatasetRowPB.getDefaultInstance());
         }

         public List<DatasetRowPB.Builder> getRowsBuilderList() {
            return this.getRowsFieldBuilder().getBuilderList();
         }

         private RepeatedFieldBuilderV3<DatasetRowPB, DatasetRowPB.Builder, DatasetRowPBOrBuilder> getRowsFieldBuilder() {
            if (this.rowsBuilder_ == null) {
               this.rowsBuilder_ = new RepeatedFieldBuilderV3(this.rows_, (this.bitField0_ & 1) != 0, this.getParentForChildren(), this.isClean());
               this.rows_ = null;
            }

            return this.rowsBuilder_;
         }

         public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
            return (Builder)super.setUnknownFields(unknownFields);
         }

         public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
            return (Builder)super.mergeUnknownFields(unknownFields);
         }
      }
   }

   public interface DatasetRowPBOrBuilder extends MessageOrBuilder {
      List<AnyOptionalProto.AnyOpt> getAnyOptList();

      AnyOptionalProto.AnyOpt getAnyOpt(int index);

      int getAnyOptCount();

      List<? extends AnyOptionalProto.AnyOptOrBuilder> getAnyOptOrBuilderList();

      AnyOptionalProto.AnyOptOrBuilder getAnyOptOrBuilder(int index);

      boolean getUsingJavaSerialization();

      List<ByteString> getJavaSerializedArgsList();

      int getJavaSerializedArgsCount();

      ByteString getJavaSerializedArgs(int index);

      List<QualityCodeProto.QualityCodePB> getQualityCodesList();

      QualityCodeProto.QualityCodePB getQualityCodes(int index);

      int getQualityCodesCount();

      List<? extends QualityCodeProto.QualityCodePBOrBuilder> getQualityCodesOrBuilderList();

      QualityCodeProto.QualityCodePBOrBuilder getQualityCodesOrBuilder(int index);
   }

   public static final class DatasetRowPB extends GeneratedMessageV3 implements DatasetRowPBOrBuilder {
      private static final long serialVersionUID = 0L;
      public static final int ANYOPT_FIELD_NUMBER = 1;
      private List<AnyOptionalProto.AnyOpt> anyOpt_;
      public static final int USINGJAVASERIALIZATION_FIELD_NUMBER = 2;
      private boolean usingJavaSerialization_;
      public static final int JAVASERIALIZEDARGS_FIELD_NUMBER = 3;
      private Internal.ProtobufList<ByteString> javaSerializedArgs_;
      public static final int QUALITYCODES_FIELD_NUMBER = 4;
      private List<QualityCodeProto.QualityCodePB> qualityCodes_;
      private byte memoizedIsInitialized;
      private static final DatasetRowPB DEFAULT_INSTANCE = new DatasetRowPB();
      private static final Parser<DatasetRowPB> PARSER = new AbstractParser<DatasetRowPB>() {
         public DatasetRowPB parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            Builder builder = DatasetRowProto.DatasetRowPB.newBuilder();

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

      private DatasetRowPB(GeneratedMessageV3.Builder<?> builder) {
         super(builder);
         this.usingJavaSerialization_ = false;
         this.javaSerializedArgs_ = GeneratedMessageV3.emptyList(ByteString.class);
         this.memoizedIsInitialized = -1;
      }

      private DatasetRowPB() {
         this.usingJavaSerialization_ = false;
         this.memoizedIsInitialized = -1;
         this.anyOpt_ = Collections.emptyList();
         this.javaSerializedArgs_ = GeneratedMessageV3.emptyList(ByteString.class);
         this.qualityCodes_ = Collections.emptyList();
      }

      protected Object newInstance(UnusedPrivateParameter unused) {
         return new DatasetRowPB();
      }

      public static final Descriptors.Descriptor getDescriptor() {
         return DatasetRowProto.internal_static_common_protobuf_DatasetRowPB_descriptor;
      }

      protected FieldAccessorTable internalGetFieldAccessorTable() {
         return DatasetRowProto.internal_static_common_protobuf_DatasetRowPB_fieldAccessorTable.ensureFieldAccessorsInitialized(DatasetRowProto.DatasetRowPB.class, Builder.class);
      }

      public List<AnyOptionalProto.AnyOpt> getAnyOptList() {
         return this.anyOpt_;
      }

      public List<? extends AnyOptionalProto.AnyOptOrBuilder> getAnyOptOrBuilderList() {
         return this.anyOpt_;
      }

      public int getAnyOptCount() {
         return this.anyOpt_.size();
      }

      public AnyOptionalProto.AnyOpt getAnyOpt(int index) {
         return this.anyOpt_.get(index);
      }

      public AnyOptionalProto.AnyOptOrBuilder getAnyOptOrBuilder(int index) {
         return this.anyOpt_.get(index);
      }

      public boolean getUsingJavaSerialization() {
         return this.usingJavaSerialization_;
      }

      public List<ByteString> getJavaSerializedArgsList() {
         return this.javaSerializedArgs_;
      }

      public int getJavaSerializedArgsCount() {
         return this.javaSerializedArgs_.size();
      }

      public ByteString getJavaSerializedArgs(int index) {
         return (ByteString)this.javaSerializedArgs_.get(index);
      }

      public List<QualityCodeProto.QualityCodePB> getQualityCodesList() {
         return this.qualityCodes_;
      }

      public List<? extends QualityCodeProto.QualityCodePBOrBuilder> getQualityCodesOrBuilderList() {
         return this.qualityCodes_;
      }

      public int getQualityCodesCount() {
         return this.qualityCodes_.size();
      }

      public QualityCodeProto.QualityCodePB getQualityCodes(int index) {
         return this.qualityCodes_.get(index);
      }

      public QualityCodeProto.QualityCodePBOrBuilder getQualityCodesOrBuilder(int index) {
         return this.qualityCodes_.get(index);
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
         for(int i = 0; i < this.anyOpt_.size(); ++i) {
            output.writeMessage(1, this.anyOpt_.get(i));
         }

         if (this.usingJavaSerialization_) {
            output.writeBool(2, this.usingJavaSerialization_);
         }

         for(int i = 0; i < this.javaSerializedArgs_.size(); ++i) {
            output.writeBytes(3, (ByteString)this.javaSerializedArgs_.get(i));
         }

         for(int i = 0; i < this.qualityCodes_.size(); ++i) {
            output.writeMessage(4, this.qualityCodes_.get(i));
         }

         this.getUnknownFields().writeTo(output);
      }

      public int getSerializedSize() {
         int size = this.memoizedSize;
         if (size != -1) {
            return size;
         } else {
            size = 0;

            for(int i = 0; i < this.anyOpt_.size(); ++i) {
               size += CodedOutputStream.computeMessageSize(1, this.anyOpt_.get(i));
            }

            if (this.usingJavaSerialization_) {
               size += CodedOutputStream.computeBoolSize(2, this.usingJavaSerialization_);
            }

            int dataSize = 0;

            for(int i = 0; i < this.javaSerializedArgs_.size(); ++i) {
               dataSize += CodedOutputStream.computeBytesSizeNoTag((ByteString)this.javaSerializedArgs_.get(i));
            }

            size += dataSize;
            size += 1 * this.getJavaSerializedArgsList().size();

            for(int i = 0; i < this.qualityCodes_.size(); ++i) {
               size += CodedOutputStream.computeMessageSize(4, this.qualityCodes_.get(i));
            }

            size += this.getUnknownFields().getSerializedSize();
            this.memoizedSize = size;
            return size;
         }
      }

      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         } else if (!(obj instanceof DatasetRowPB)) {
            return super.equals(obj);
         } else {
            DatasetRowPB other = (DatasetRowPB)obj;
            if (!this.getAnyOptList().equals(other.getAnyOptList())) {
               return false;
            } else if (this.getUsingJavaSerialization() != other.getUsingJavaSerialization()) {
               return false;
            } else if (!this.getJavaSerializedArgsList().equals(other.getJavaSerializedArgsList())) {
               return false;
            } else if (!this.getQualityCodesList().equals(other.getQualityCodesList())) {
               return false;
            } else {
               return !this.getUnknownFields().equals(other.getUnknownFields()) ? false : true;
            }
         }
      }

      public int hashCode() {
         if (this.memoizedHashCode != 0) {
            return this.memoizedHashCode;
         } else {
            int hash = 41;
            hash = 19 * hash + getDescriptor().hashCode();
            if (this.getAnyOptCount() > 0) {
               hash = 37 * hash + 1;
               hash = 53 * hash + this.getAnyOptList().hashCode();
            }

            hash = 37 * hash + 2;
            hash = 53 * hash + Internal.hashBoolean(this.getUsingJavaSerialization());
            if (this.getJavaSerializedArgsCount() > 0) {
               hash = 37 * hash + 3;
               hash = 53 * hash + this.getJavaSerializedArgsList().hashCode();
            }

            if (this.getQualityCodesCount() > 0) {
               hash = 37 * hash + 4;
               hash = 53 * hash + this.getQualityCodesList().hashCode();
            }

            hash = 29 * hash + this.getUnknownFields().hashCode();
            this.memoizedHashCode = hash;
            return hash;
         }
      }

      public static DatasetRowPB parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
         return (DatasetRowPB)PARSER.parseFrom(data);
      }

      public static DatasetRowPB parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (DatasetRowPB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static DatasetRowPB parseFrom(ByteString data) throws InvalidProtocolBufferException {
         return (DatasetRowPB)PARSER.parseFrom(data);
      }

      public static DatasetRowPB parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (DatasetRowPB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static DatasetRowPB parseFrom(byte[] data) throws InvalidProtocolBufferException {
         return (DatasetRowPB)PARSER.parseFrom(data);
      }

      public static DatasetRowPB parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (DatasetRowPB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static DatasetRowPB parseFrom(InputStream input) throws IOException {
         return (DatasetRowPB)GeneratedMessageV3.parseWithIOException(PARSER, input);
      }

      public static DatasetRowPB parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (DatasetRowPB)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
      }

      public static DatasetRowPB parseDelimitedFrom(InputStream input) throws IOException {
         return (DatasetRowPB)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
      }

      public static DatasetRowPB parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (DatasetRowPB)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
      }

      public static DatasetRowPB parseFrom(CodedInputStream input) throws IOException {
         return (DatasetRowPB)GeneratedMessageV3.parseWithIOException(PARSER, input);
      }

      public static DatasetRowPB parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (DatasetRowPB)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
      }

      public Builder newBuilderForType() {
         return newBuilder();
      }

      public static Builder newBuilder() {
         return DEFAULT_INSTANCE.toBuilder();
      }

      public static Builder newBuilder(DatasetRowPB prototype) {
         return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
      }

      public Builder toBuilder() {
         return this == DEFAULT_INSTANCE ? new Builder() : (new Builder()).mergeFrom(this);
      }

      protected Builder newBuilderForType(BuilderParent parent) {
         Builder builder = new Builder(parent);
         return builder;
      }

      public static DatasetRowPB getDefaultInstance() {
         return DEFAULT_INSTANCE;
      }

      public static Parser<DatasetRowPB> parser() {
         return PARSER;
      }

      public Parser<DatasetRowPB> getParserForType() {
         return PARSER;
      }

      public DatasetRowPB getDefaultInstanceForType() {
         return DEFAULT_INSTANCE;
      }

      public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements DatasetRowPBOrBuilder {
         private int bitField0_;
         private List<AnyOptionalProto.AnyOpt> anyOpt_;
         private RepeatedFieldBuilderV3<AnyOptionalProto.AnyOpt, AnyOptionalProto.AnyOpt.Builder, AnyOptionalProto.AnyOptOrBuilder> anyOptBuilder_;
         private boolean usingJavaSerialization_;
         private Internal.ProtobufList<ByteString> javaSerializedArgs_;
         private List<QualityCodeProto.QualityCodePB> qualityCodes_;
         private RepeatedFieldBuilderV3<QualityCodeProto.QualityCodePB, QualityCodeProto.QualityCodePB.Builder, QualityCodeProto.QualityCodePBOrBuilder> qualityCodesBuilder_;

         public static final Descriptors.Descriptor getDescriptor() {
            return DatasetRowProto.internal_static_common_protobuf_DatasetRowPB_descriptor;
         }

         protected FieldAccessorTable internalGetFieldAccessorTable() {
            return DatasetRowProto.internal_static_common_protobuf_DatasetRowPB_fieldAccessorTable.ensureFieldAccessorsInitialized(DatasetRowProto.DatasetRowPB.class, Builder.class);
         }

         private Builder() {
            this.anyOpt_ = Collections.emptyList();
            this.javaSerializedArgs_ = GeneratedMessageV3.emptyList(ByteString.class);
            this.qualityCodes_ = Collections.emptyList();
         }

         private Builder(BuilderParent parent) {
            super(parent);
            this.anyOpt_ = Collections.emptyList();
            this.javaSerializedArgs_ = GeneratedMessageV3.emptyList(ByteString.class);
            this.qualityCodes_ = Collections.emptyList();
         }

         public Builder clear() {
            super.clear();
            this.bitField0_ = 0;
            if (this.anyOptBuilder_ == null) {
               this.anyOpt_ = Collections.emptyList();
            } else {
               this.anyOpt_ = null;
               this.anyOptBuilder_.clear();
            }

            this.bitField0_ &= -2;
            this.usingJavaSerialization_ = false;
            this.javaSerializedArgs_ = GeneratedMessageV3.emptyList(ByteString.class);
            if (this.qualityCodesBuilder_ == null) {
               this.qualityCodes_ = Collections.emptyList();
            } else {
               this.qualityCodes_ = null;
               this.qualityCodesBuilder_.clear();
            }

            this.bitField0_ &= -9;
            return this;
         }

         public Descriptors.Descriptor getDescriptorForType() {
            return DatasetRowProto.internal_static_common_protobuf_DatasetRowPB_descriptor;
         }

         public DatasetRowPB getDefaultInstanceForType() {
            return DatasetRowProto.DatasetRowPB.getDefaultInstance();
         }

         public DatasetRowPB build() {
            DatasetRowPB result = this.buildPartial();
            if (!result.isInitialized()) {
               throw newUninitializedMessageException(result);
            } else {
               return result;
            }
         }

         public DatasetRowPB buildPartial() {
            DatasetRowPB result = new DatasetRowPB(this);
            this.buildPartialRepeatedFields(result);
            if (this.bitField0_ != 0) {
               this.buildPartial0(result);
            }

            this.onBuilt();
            return result;
         }

         private void buildPartialRepeatedFields(DatasetRowPB result) {
            if (this.anyOptBuilder_ == null) {
               if ((this.bitField0_ & 1) != 0) {
                  this.anyOpt_ = Collections.unmodifiableList(this.anyOpt_);
                  this.bitField0_ &= -2;
               }

               result.anyOpt_ = this.anyOpt_;
            } else {
               result.anyOpt_ = this.anyOptBuilder_.build();
            }

            if (this.qualityCodesBuilder_ == null) {
               if ((this.bitField0_ & 8) != 0) {
                  this.qualityCodes_ = Collections.unmodifiableList(this.qualityCodes_);
                  this.bitField0_ &= -9;
               }

               result.qualityCodes_ = this.qualityCodes_;
            } else {
               result.qualityCodes_ = this.qualityCodesBuilder_.build();
            }

         }

         private void buildPartial0(DatasetRowPB result) {
            int from_bitField0_ = this.bitField0_;
            if ((from_bitField0_ & 2) != 0) {
               result.usingJavaSerialization_ = this.usingJavaSerialization_;
            }

            if ((from_bitField0_ & 4) != 0) {
               this.javaSerializedArgs_.makeImmutable();
               result.javaSerializedArgs_ = this.javaSerializedArgs_;
            }

         }

         public Builder clone() {
            return (Builder)super.clone();
         }

         public Builder setField(Descriptors.FieldDescriptor field, Object value) {
            return (Builder)super.setField(field, value);
         }

         public Builder clearField(Descriptors.FieldDescriptor field) {
            return (Builder)super.clearField(field);
         }

         public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
            return (Builder)super.clearOneof(oneof);
         }

         public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
            return (Builder)super.setRepeatedField(field, index, value);
         }

         public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
            return (Builder)super.addRepeatedField(field, value);
         }

         public Builder mergeFrom(Message other) {
            if (other instanceof DatasetRowPB) {
               return this.mergeFrom((DatasetRowPB)other);
            } else {
               super.mergeFrom(other);
               return this;
            }
         }

         public Builder mergeFrom(DatasetRowPB other) {
            if (other == DatasetRowProto.DatasetRowPB.getDefaultInstance()) {
               return this;
            } else {
               if (this.anyOptBuilder_ == null) {
                  if (!other.anyOpt_.isEmpty()) {
                     if (this.anyOpt_.isEmpty()) {
                        this.anyOpt_ = other.anyOpt_;
                        this.bitField0_ &= -2;
                     } else {
                        this.ensureAnyOptIsMutable();
                        this.anyOpt_.addAll(other.anyOpt_);
                     }

                     this.onChanged();
                  }
               } else if (!other.anyOpt_.isEmpty()) {
                  if (this.anyOptBuilder_.isEmpty()) {
                     this.anyOptBuilder_.dispose();
                     this.anyOptBuilder_ = null;
                     this.anyOpt_ = other.anyOpt_;
                     this.bitField0_ &= -2;
                     this.anyOptBuilder_ = DatasetRowProto.DatasetRowPB.alwaysUseFieldBuilders ? this.getAnyOptFieldBuilder() : null;
                  } else {
                     this.anyOptBuilder_.addAllMessages(other.anyOpt_);
                  }
               }

               if (other.getUsingJavaSerialization()) {
                  this.setUsingJavaSerialization(other.getUsingJavaSerialization());
               }

               if (!other.javaSerializedArgs_.isEmpty()) {
                  if (this.javaSerializedArgs_.isEmpty()) {
                     this.javaSerializedArgs_ = other.javaSerializedArgs_;
                     this.javaSerializedArgs_.makeImmutable();
                     this.bitField0_ |= 4;
                  } else {
                     this.ensureJavaSerializedArgsIsMutable();
                     this.javaSerializedArgs_.addAll(other.javaSerializedArgs_);
                  }

                  this.onChanged();
               }

               if (this.qualityCodesBuilder_ == null) {
                  if (!other.qualityCodes_.isEmpty()) {
                     if (this.qualityCodes_.isEmpty()) {
                        this.qualityCodes_ = other.qualityCodes_;
                        this.bitField0_ &= -9;
                     } else {
                        this.ensureQualityCodesIsMutable();
                        this.qualityCodes_.addAll(other.qualityCodes_);
                     }

                     this.onChanged();
                  }
               } else if (!other.qualityCodes_.isEmpty()) {
                  if (this.qualityCodesBuilder_.isEmpty()) {
                     this.qualityCodesBuilder_.dispose();
                     this.qualityCodesBuilder_ = null;
                     this.qualityCodes_ = other.qualityCodes_;
                     this.bitField0_ &= -9;
                     this.qualityCodesBuilder_ = DatasetRowProto.DatasetRowPB.alwaysUseFieldBuilders ? this.getQualityCodesFieldBuilder() : null;
                  } else {
                     this.qualityCodesBuilder_.addAllMessages(other.qualityCodes_);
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

                  while(!done) {
                     int tag = input.readTag();
                     switch (tag) {
                        case 0:
                           done = true;
                           break;
                        case 10: {
                           AnyOptionalProto.AnyOpt m = (AnyOptionalProto.AnyOpt)input.readMessage(AnyOptionalProto.AnyOpt.parser(), extensionRegistry);
                           if (this.anyOptBuilder_ == null) {
                              this.ensureAnyOptIsMutable();
                              this.anyOpt_.add(m);
                           } else {
                              this.anyOptBuilder_.addMessage(m);
                           }
                           break;
                        }
                        case 16:
                           this.usingJavaSerialization_ = input.readBool();
                           this.bitField0_ |= 2;
                           break;
                        case 26: {
                           ByteString v = input.readBytes();
                           this.ensureJavaSerializedArgsIsMutable();
                           this.javaSerializedArgs_.add(v);
                           break;
                        }
                        case 34: {
                           QualityCodeProto.QualityCodePB m = (QualityCodeProto.QualityCodePB)input.readMessage(QualityCodeProto.QualityCodePB.parser(), extensionRegistry);
                           if (this.qualityCodesBuilder_ == null) {
                              this.ensureQualityCodesIsMutable();
                              this.qualityCodes_.add(m);
                           } else {
                              this.qualityCodesBuilder_.addMessage(m);
                           }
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

         private void ensureAnyOptIsMutable() {
            if ((this.bitField0_ & 1) == 0) {
               this.anyOpt_ = new ArrayList<>(this.anyOpt_);
               this.bitField0_ |= 1;
            }

         }

         public List<AnyOptionalProto.AnyOpt> getAnyOptList() {
            return this.anyOptBuilder_ == null ? Collections.unmodifiableList(this.anyOpt_) : this.anyOptBuilder_.getMessageList();
         }

         public int getAnyOptCount() {
            return this.anyOptBuilder_ == null ? this.anyOpt_.size() : this.anyOptBuilder_.getCount();
         }

         public AnyOptionalProto.AnyOpt getAnyOpt(int index) {
            return this.anyOptBuilder_ == null ? this.anyOpt_.get(index) : (AnyOptionalProto.AnyOpt)this.anyOptBuilder_.getMessage(index);
         }

         public Builder setAnyOpt(int index, AnyOptionalProto.AnyOpt value) {
            if (this.anyOptBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.ensureAnyOptIsMutable();
               this.anyOpt_.set(index, value);
               this.onChanged();
            } else {
               this.anyOptBuilder_.setMessage(index, value);
            }

            return this;
         }

         public Builder setAnyOpt(int index, AnyOptionalProto.AnyOpt.Builder builderForValue) {
            if (this.anyOptBuilder_ == null) {
               this.ensureAnyOptIsMutable();
               this.anyOpt_.set(index, builderForValue.build());
               this.onChanged();
            } else {
               this.anyOptBuilder_.setMessage(index, builderForValue.build());
            }

            return this;
         }

         public Builder addAnyOpt(AnyOptionalProto.AnyOpt value) {
            if (this.anyOptBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.ensureAnyOptIsMutable();
               this.anyOpt_.add(value);
               this.onChanged();
            } else {
               this.anyOptBuilder_.addMessage(value);
            }

            return this;
         }

         public Builder addAnyOpt(int index, AnyOptionalProto.AnyOpt value) {
            if (this.anyOptBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.ensureAnyOptIsMutable();
               this.anyOpt_.add(index, value);
               this.onChanged();
            } else {
               this.anyOptBuilder_.addMessage(index, value);
            }

            return this;
         }

         public Builder addAnyOpt(AnyOptionalProto.AnyOpt.Builder builderForValue) {
            if (this.anyOptBuilder_ == null) {
               this.ensureAnyOptIsMutable();
               this.anyOpt_.add(builderForValue.build());
               this.onChanged();
            } else {
               this.anyOptBuilder_.addMessage(builderForValue.build());
            }

            return this;
         }

         public Builder addAnyOpt(int index, AnyOptionalProto.AnyOpt.Builder builderForValue) {
            if (this.anyOptBuilder_ == null) {
               this.ensureAnyOptIsMutable();
               this.anyOpt_.add(index, builderForValue.build());
               this.onChanged();
            } else {
               this.anyOptBuilder_.addMessage(index, builderForValue.build());
            }

            return this;
         }

         public Builder addAllAnyOpt(Iterable<? extends AnyOptionalProto.AnyOpt> values) {
            if (this.anyOptBuilder_ == null) {
               this.ensureAnyOptIsMutable();
               AbstractMessageLite.Builder.addAll(values, this.anyOpt_);
               this.onChanged();
            } else {
               this.anyOptBuilder_.addAllMessages(values);
            }

            return this;
         }

         public Builder clearAnyOpt() {
            if (this.anyOptBuilder_ == null) {
               this.anyOpt_ = Collections.emptyList();
               this.bitField0_ &= -2;
               this.onChanged();
            } else {
               this.anyOptBuilder_.clear();
            }

            return this;
         }

         public Builder removeAnyOpt(int index) {
            if (this.anyOptBuilder_ == null) {
               this.ensureAnyOptIsMutable();
               this.anyOpt_.remove(index);
               this.onChanged();
            } else {
               this.anyOptBuilder_.remove(index);
            }

            return this;
         }

         public AnyOptionalProto.AnyOpt.Builder getAnyOptBuilder(int index) {
            return (AnyOptionalProto.AnyOpt.Builder)this.getAnyOptFieldBuilder().getBuilder(index);
         }

         public AnyOptionalProto.AnyOptOrBuilder getAnyOptOrBuilder(int index) {
            return this.anyOptBuilder_ == null ? this.anyOpt_.get(index) : (AnyOptionalProto.AnyOptOrBuilder)this.anyOptBuilder_.getMessageOrBuilder(index);
         }

         public List<? extends AnyOptionalProto.AnyOptOrBuilder> getAnyOptOrBuilderList() {
            return this.anyOptBuilder_ != null ? this.anyOptBuilder_.getMessageOrBuilderList() : Collections.unmodifiableList(this.anyOpt_);
         }

         public AnyOptionalProto.AnyOpt.Builder addAnyOptBuilder() {
            return (AnyOptionalProto.AnyOpt.Builder)this.getAnyOptFieldBuilder().addBuilder(AnyOptionalProto.AnyOpt.getDefaultInstance());
         }

         public AnyOptionalProto.AnyOpt.Builder addAnyOptBuilder(int index) {
            return (AnyOptionalProto.AnyOpt.Builder)this.getAnyOptFieldBuilder().addBuilder(index, AnyOptionalProto.AnyOpt.getDefaultInstance());
         }

         public List<AnyOptionalProto.AnyOpt.Builder> getAnyOptBuilderList() {
            return this.getAnyOptFieldBuilder().getBuilderList();
         }

         private RepeatedFieldBuilderV3<AnyOptionalProto.AnyOpt, AnyOptionalProto.AnyOpt.Builder, AnyOptionalProto.AnyOptOrBuilder> getAnyOptFieldBuilder() {
            if (this.anyOptBuilder_ == null) {
               this.anyOptBuilder_ = new RepeatedFieldBuilderV3(this.anyOpt_, (this.bitField0_ & 1) != 0, this.getParentForChildren(), this.isClean());
               this.anyOpt_ = null;
            }

            return this.anyOptBuilder_;
         }

         public boolean getUsingJavaSerialization() {
            return this.usingJavaSerialization_;
         }

         public Builder setUsingJavaSerialization(boolean value) {
            this.usingJavaSerialization_ = value;
            this.bitField0_ |= 2;
            this.onChanged();
            return this;
         }

         public Builder clearUsingJavaSerialization() {
            this.bitField0_ &= -3;
            this.usingJavaSerialization_ = false;
            this.onChanged();
            return this;
         }

         private void ensureJavaSerializedArgsIsMutable() {
            if (!this.javaSerializedArgs_.isModifiable()) {
               this.javaSerializedArgs_ = GeneratedMessageV3.makeMutableCopy(this.javaSerializedArgs_);
            }

            this.bitField0_ |= 4;
         }

         public List<ByteString> getJavaSerializedArgsList() {
            this.javaSerializedArgs_.makeImmutable();
            return this.javaSerializedArgs_;
         }

         public int getJavaSerializedArgsCount() {
            return this.javaSerializedArgs_.size();
         }

         public ByteString getJavaSerializedArgs(int index) {
            return (ByteString)this.javaSerializedArgs_.get(index);
         }

         public Builder setJavaSerializedArgs(int index, ByteString value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.ensureJavaSerializedArgsIsMutable();
               this.javaSerializedArgs_.set(index, value);
               this.bitField0_ |= 4;
               this.onChanged();
               return this;
            }
         }

         public Builder addJavaSerializedArgs(ByteString value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.ensureJavaSerializedArgsIsMutable();
               this.javaSerializedArgs_.add(value);
               this.bitField0_ |= 4;
               this.onChanged();
               return this;
            }
         }

         public Builder addAllJavaSerializedArgs(Iterable<? extends ByteString> values) {
            this.ensureJavaSerializedArgsIsMutable();
            AbstractMessageLite.Builder.addAll(values, this.javaSerializedArgs_);
            this.bitField0_ |= 4;
            this.onChanged();
            return this;
         }

         public Builder clearJavaSerializedArgs() {
            this.javaSerializedArgs_ = GeneratedMessageV3.emptyList(ByteString.class);
            this.bitField0_ &= -5;
            this.onChanged();
            return this;
         }

         private void ensureQualityCodesIsMutable() {
            if ((this.bitField0_ & 8) == 0) {
               this.qualityCodes_ = new ArrayList<>(this.qualityCodes_);
               this.bitField0_ |= 8;
            }

         }

         public List<QualityCodeProto.QualityCodePB> getQualityCodesList() {
            return this.qualityCodesBuilder_ == null ? Collections.unmodifiableList(this.qualityCodes_) : this.qualityCodesBuilder_.getMessageList();
         }

         public int getQualityCodesCount() {
            return this.qualityCodesBuilder_ == null ? this.qualityCodes_.size() : this.qualityCodesBuilder_.getCount();
         }

         public QualityCodeProto.QualityCodePB getQualityCodes(int index) {
            return this.qualityCodesBuilder_ == null ? this.qualityCodes_.get(index) : (QualityCodeProto.QualityCodePB)this.qualityCodesBuilder_.getMessage(index);
         }

         public Builder setQualityCodes(int index, QualityCodeProto.QualityCodePB value) {
            if (this.qualityCodesBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.ensureQualityCodesIsMutable();
               this.qualityCodes_.set(index, value);
               this.onChanged();
            } else {
               this.qualityCodesBuilder_.setMessage(index, value);
            }

            return this;
         }

         public Builder setQualityCodes(int index, QualityCodeProto.QualityCodePB.Builder builderForValue) {
            if (this.qualityCodesBuilder_ == null) {
               this.ensureQualityCodesIsMutable();
               this.qualityCodes_.set(index, builderForValue.build());
               this.onChanged();
            } else {
               this.qualityCodesBuilder_.setMessage(index, builderForValue.build());
            }

            return this;
         }

         public Builder addQualityCodes(QualityCodeProto.QualityCodePB value) {
            if (this.qualityCodesBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.ensureQualityCodesIsMutable();
               this.qualityCodes_.add(value);
               this.onChanged();
            } else {
               this.qualityCodesBuilder_.addMessage(value);
            }

            return this;
         }

         public Builder addQualityCodes(int index, QualityCodeProto.QualityCodePB value) {
            if (this.qualityCodesBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.ensureQualityCodesIsMutable();
               this.qualityCodes_.add(index, value);
               this.onChanged();
            } else {
               this.qualityCodesBuilder_.addMessage(index, value);
            }

            return this;
         }

         public Builder addQualityCodes(QualityCodeProto.QualityCodePB.Builder builderForValue) {
            if (this.qualityCodesBuilder_ == null) {
               this.ensureQualityCodesIsMutable();
               this.qualityCodes_.add(builderForValue.build());
               this.onChanged();
            } else {
               this.qualityCodesBuilder_.addMessage(builderForValue.build());
            }

            return this;
         }

         public Builder addQualityCodes(int index, QualityCodeProto.QualityCodePB.Builder builderForValue) {
            if (this.qualityCodesBuilder_ == null) {
               this.ensureQualityCodesIsMutable();
               this.qualityCodes_.add(index, builderForValue.build());
               this.onChanged();
            } else {
               this.qualityCodesBuilder_.addMessage(index, builderForValue.build());
            }

            return this;
         }

         public Builder addAllQualityCodes(Iterable<? extends QualityCodeProto.QualityCodePB> values) {
            if (this.qualityCodesBuilder_ == null) {
               this.ensureQualityCodesIsMutable();
               AbstractMessageLite.Builder.addAll(values, this.qualityCodes_);
               this.onChanged();
            } else {
               this.qualityCodesBuilder_.addAllMessages(values);
            }

            return this;
         }

         public Builder clearQualityCodes() {
            if (this.qualityCodesBuilder_ == null) {
               this.qualityCodes_ = Collections.emptyList();
               this.bitField0_ &= -9;
               this.onChanged();
            } else {
               this.qualityCodesBuilder_.clear();
            }

            return this;
         }

         public Builder removeQualityCodes(int index) {
            if (this.qualityCodesBuilder_ == null) {
               this.ensureQualityCodesIsMutable();
               this.qualityCodes_.remove(index);
               this.onChanged();
            } else {
               this.qualityCodesBuilder_.remove(index);
            }

            return this;
         }

         public QualityCodeProto.QualityCodePB.Builder getQualityCodesBuilder(int index) {
            return (QualityCodeProto.QualityCodePB.Builder)this.getQualityCodesFieldBuilder().getBuilder(index);
         }

         public QualityCodeProto.QualityCodePBOrBuilder getQualityCodesOrBuilder(int index) {
            return this.qualityCodesBuilder_ == null ? this.qualityCodes_.get(index) : (QualityCodeProto.QualityCodePBOrBuilder)this.qualityCodesBuilder_.getMessageOrBuilder(index);
         }

         public List<? extends QualityCodeProto.QualityCodePBOrBuilder> getQualityCodesOrBuilderList() {
            return this.qualityCodesBuilder_ != null ? this.qualityCodesBuilder_.getMessageOrBuilderList() : Collections.unmodifiableList(this.qualityCodes_);
         }

         public QualityCodeProto.QualityCodePB.Builder addQualityCodesBuilder() {
            return (QualityCodeProto.QualityCodePB.Builder)this.getQualityCodesFieldBuilder().addBuilder(QualityCodeProto.QualityCodePB.getDefaultInstance());
         }

         public QualityCodeProto.QualityCodePB.Builder addQualityCodesBuilder(int index) {
            return (QualityCodeProto.QualityCodePB.Builder)this.getQualityCodesFieldBuilder().addBuilder(index, QualityCodeProto.QualityCodePB.getDefaultInstance());
         }

         public List<QualityCodeProto.QualityCodePB.Builder> getQualityCodesBuilderList() {
            return this.getQualityCodesFieldBuilder().getBuilderList();
         }

         private RepeatedFieldBuilderV3<QualityCodeProto.QualityCodePB, QualityCodeProto.QualityCodePB.Builder, QualityCodeProto.QualityCodePBOrBuilder> getQualityCodesFieldBuilder() {
            if (this.qualityCodesBuilder_ == null) {
               this.qualityCodesBuilder_ = new RepeatedFieldBuilderV3(this.qualityCodes_, (this.bitField0_ & 8) != 0, this.getParentForChildren(), this.isClean());
               this.qualityCodes_ = null;
            }

            return this.qualityCodesBuilder_;
         }

         public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
            return (Builder)super.setUnknownFields(unknownFields);
         }

         public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
            return (Builder)super.mergeUnknownFields(unknownFields);
         }
      }
   }

   public static Descriptors.FileDescriptor getDescriptor() {
      return descriptor;
   }
}
