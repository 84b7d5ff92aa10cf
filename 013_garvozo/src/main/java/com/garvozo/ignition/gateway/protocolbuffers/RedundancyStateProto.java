package com.garvozo.ignition.gateway.protocolbuffers;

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
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;
import com.garvozo.ignition.common.protocolbuffers.AnyObjectProto;
import com.garvozo.ignition.common.protocolbuffers.QualityCodeProto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class RedundancyStateProto {
   private static final Descriptors.Descriptor internal_static_gateway_protobuf_StatePB_descriptor;
   private static final GeneratedMessageV3.FieldAccessorTable internal_static_gateway_protobuf_StatePB_fieldAccessorTable;
   private static Descriptors.FileDescriptor descriptor;

   static {
      // Serialized form of gateway/protobuf/redundancy_state.proto
      String[] descriptorData = new String[]{"\n'gateway/protobuf/redundancy_state.proto\u0012\u0010gateway.protobuf\u001a\"common/protobuf/quality_code.proto\u001a common/protobuf/any_object.proto\u001a$gateway/protobuf/version_token.proto\"\u00c1\u0001\n\u0007StatePB\u0012.\n\u0006result\u0018\u0001 \u0001(\u000b2\u001e.common.protobuf.QualityCodePB\u0012;\n\fversionToken\u0018\u0002 \u0001(\u000b2 .gateway.protobuf.VersionTokenPBH\0\u0088\u0001\u0001\u0012/\n\u0004data\u0018\u0003 \u0001(\u000b2\u001c.common.protobuf.AnyObjectPBH\u0001\u0088\u0001\u0001B\u000f\n\r_versionTokenB\u0007\n\u0005_dataBD\n,com.garvozo.ignition.gateway.protocolbuffersB\u0014RedundancyStateProtob\u0006proto3"};
      descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[]{QualityCodeProto.getDescriptor(), AnyObjectProto.getDescriptor(), VersionTokenProto.getDescriptor()});
      internal_static_gateway_protobuf_StatePB_descriptor = (Descriptors.Descriptor)getDescriptor().getMessageTypes().get(0);
      internal_static_gateway_protobuf_StatePB_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_gateway_protobuf_StatePB_descriptor, new String[]{"Result", "VersionToken", "Data"});
      QualityCodeProto.getDescriptor();
      AnyObjectProto.getDescriptor();
      VersionTokenProto.getDescriptor();
   }

   private RedundancyStateProto() {
   }

   public static void registerAllExtensions(ExtensionRegistryLite registry) {
   }

   public static void registerAllExtensions(ExtensionRegistry registry) {
      registerAllExtensions((ExtensionRegistryLite)registry);
   }

   public static Descriptors.FileDescriptor getDescriptor() {
      return descriptor;
   }

   public interface StatePBOrBuilder extends MessageOrBuilder {
      boolean hasResult();

      QualityCodeProto.QualityCodePB getResult();

      QualityCodeProto.QualityCodePBOrBuilder getResultOrBuilder();

      boolean hasVersionToken();

      VersionTokenProto.VersionTokenPB getVersionToken();

      VersionTokenProto.VersionTokenPBOrBuilder getVersionTokenOrBuilder();

      boolean hasData();

      AnyObjectProto.AnyObjectPB getData();

      AnyObjectProto.AnyObjectPBOrBuilder getDataOrBuilder();
   }

   public static final class StatePB extends GeneratedMessageV3 implements StatePBOrBuilder {
      private static final long serialVersionUID = 0L;
      private int bitField0_;
      public static final int RESULT_FIELD_NUMBER = 1;
      private QualityCodeProto.QualityCodePB result_;
      public static final int VERSIONTOKEN_FIELD_NUMBER = 2;
      private VersionTokenProto.VersionTokenPB versionToken_;
      public static final int DATA_FIELD_NUMBER = 3;
      private AnyObjectProto.AnyObjectPB data_;

      private StatePB(GeneratedMessageV3.Builder<?> builder) {
         super(builder);
      }

      private StatePB() {
      }

      protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
         return new StatePB();
      }

      public static final Descriptors.Descriptor getDescriptor() {
         return RedundancyStateProto.internal_static_gateway_protobuf_StatePB_descriptor;
      }

      protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
         return RedundancyStateProto.internal_static_gateway_protobuf_StatePB_fieldAccessorTable.ensureFieldAccessorsInitialized(RedundancyStateProto.StatePB.class, RedundancyStateProto.StatePB.Builder.class);
      }

      public boolean hasResult() {
         return (this.bitField0_ & 1) != 0;
      }

      public QualityCodeProto.QualityCodePB getResult() {
         return this.result_ == null ? QualityCodeProto.QualityCodePB.getDefaultInstance() : this.result_;
      }

      public QualityCodeProto.QualityCodePBOrBuilder getResultOrBuilder() {
         return this.result_ == null ? QualityCodeProto.QualityCodePB.getDefaultInstance() : this.result_;
      }

      public boolean hasVersionToken() {
         return (this.bitField0_ & 2) != 0;
      }

      public VersionTokenProto.VersionTokenPB getVersionToken() {
         return this.versionToken_ == null ? VersionTokenProto.VersionTokenPB.getDefaultInstance() : this.versionToken_;
      }

      public VersionTokenProto.VersionTokenPBOrBuilder getVersionTokenOrBuilder() {
         return this.versionToken_ == null ? VersionTokenProto.VersionTokenPB.getDefaultInstance() : this.versionToken_;
      }

      public boolean hasData() {
         return (this.bitField0_ & 4) != 0;
      }

      public AnyObjectProto.AnyObjectPB getData() {
         return this.data_ == null ? AnyObjectProto.AnyObjectPB.getDefaultInstance() : this.data_;
      }

      public AnyObjectProto.AnyObjectPBOrBuilder getDataOrBuilder() {
         return this.data_ == null ? AnyObjectProto.AnyObjectPB.getDefaultInstance() : this.data_;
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
            output.writeMessage(1, this.getResult());
         }

         if ((this.bitField0_ & 2) != 0) {
            output.writeMessage(2, this.getVersionToken());
         }

         if ((this.bitField0_ & 4) != 0) {
            output.writeMessage(3, this.getData());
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
               size += CodedOutputStream.computeMessageSize(1, this.getResult());
            }

            if ((this.bitField0_ & 2) != 0) {
               size += CodedOutputStream.computeMessageSize(2, this.getVersionToken());
            }

            if ((this.bitField0_ & 4) != 0) {
               size += CodedOutputStream.computeMessageSize(3, this.getData());
            }

            size += this.getUnknownFields().getSerializedSize();
            this.memoizedSize = size;
            return size;
         }
      }

      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         } else if (!(obj instanceof RedundancyStateProto.StatePB)) {
            return super.equals(obj);
         } else {
            RedundancyStateProto.StatePB other = (RedundancyStateProto.StatePB)obj;
            if (this.hasResult() != other.hasResult()) {
               return false;
            } else if (this.hasResult() && !this.getResult().equals(other.getResult())) {
               return false;
            } else if (this.hasVersionToken() != other.hasVersionToken()) {
               return false;
            } else if (this.hasVersionToken() && !this.getVersionToken().equals(other.getVersionToken())) {
               return false;
            } else if (this.hasData() != other.hasData()) {
               return false;
            } else if (this.hasData() && !this.getData().equals(other.getData())) {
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
            if (this.hasResult()) {
               hash = 37 * hash + 1;
               hash = 53 * hash + this.getResult().hashCode();
            }

            if (this.hasVersionToken()) {
               hash = 37 * hash + 2;
               hash = 53 * hash + this.getVersionToken().hashCode();
            }

            if (this.hasData()) {
               hash = 37 * hash + 3;
               hash = 53 * hash + this.getData().hashCode();
            }

            hash = 29 * hash + this.getUnknownFields().hashCode();
            this.memoizedHashCode = hash;
            return hash;
         }
      }

      public static RedundancyStateProto.StatePB parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
         return (RedundancyStateProto.StatePB)PARSER.parseFrom(data);
      }

      public static RedundancyStateProto.StatePB parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (RedundancyStateProto.StatePB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static RedundancyStateProto.StatePB parseFrom(ByteString data) throws InvalidProtocolBufferException {
         return (RedundancyStateProto.StatePB)PARSER.parseFrom(data);
      }

      public static RedundancyStateProto.StatePB parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (RedundancyStateProto.StatePB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static RedundancyStateProto.StatePB parseFrom(byte[] data) throws InvalidProtocolBufferException {
         return (RedundancyStateProto.StatePB)PARSER.parseFrom(data);
      }

      public static RedundancyStateProto.StatePB parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (RedundancyStateProto.StatePB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static RedundancyStateProto.StatePB parseFrom(InputStream input) throws IOException {
         return (RedundancyStateProto.StatePB)GeneratedMessageV3.parseWithIOException(PARSER, input);
      }

      public static RedundancyStateProto.StatePB parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (RedundancyStateProto.StatePB)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
      }

      public static RedundancyStateProto.StatePB parseDelimitedFrom(InputStream input) throws IOException {
         return (RedundancyStateProto.StatePB)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
      }

      public static RedundancyStateProto.StatePB parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (RedundancyStateProto.StatePB)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
      }

      public static RedundancyStateProto.StatePB parseFrom(CodedInputStream input) throws IOException {
         return (RedundancyStateProto.StatePB)GeneratedMessageV3.parseWithIOException(PARSER, input);
      }

      public static RedundancyStateProto.StatePB parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (RedundancyStateProto.StatePB)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
      }

      public RedundancyStateProto.StatePB.Builder newBuilderForType() {
         return newBuilder();
      }

      public static RedundancyStateProto.StatePB.Builder newBuilder() {
         return DEFAULT_INSTANCE.toBuilder();
      }

      public static RedundancyStateProto.StatePB.Builder newBuilder(RedundancyStateProto.StatePB prototype) {
         return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
      }

      public RedundancyStateProto.StatePB.Builder toBuilder() {
         return this == DEFAULT_INSTANCE ? new RedundancyStateProto.StatePB.Builder() : (new RedundancyStateProto.StatePB.Builder()).mergeFrom(this);
      }

      protected RedundancyStateProto.StatePB.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
         return new RedundancyStateProto.StatePB.Builder(parent);
      }

      public static final class Builder extends GeneratedMessageV3.Builder<RedundancyStateProto.StatePB.Builder> implements RedundancyStateProto.StatePBOrBuilder {
         private int bitField0_;
         private QualityCodeProto.QualityCodePB result_;
         private SingleFieldBuilderV3<QualityCodeProto.QualityCodePB, QualityCodeProto.QualityCodePB.Builder, QualityCodeProto.QualityCodePBOrBuilder> resultBuilder_;
         private VersionTokenProto.VersionTokenPB versionToken_;
         private SingleFieldBuilderV3<VersionTokenProto.VersionTokenPB, VersionTokenProto.VersionTokenPB.Builder, VersionTokenProto.VersionTokenPBOrBuilder> versionTokenBuilder_;
         private AnyObjectProto.AnyObjectPB data_;
         private SingleFieldBuilderV3<AnyObjectProto.AnyObjectPB, AnyObjectProto.AnyObjectPB.Builder, AnyObjectProto.AnyObjectPBOrBuilder> dataBuilder_;

         public static final Descriptors.Descriptor getDescriptor() {
            return RedundancyStateProto.internal_static_gateway_protobuf_StatePB_descriptor;
         }

         protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return RedundancyStateProto.internal_static_gateway_protobuf_StatePB_fieldAccessorTable.ensureFieldAccessorsInitialized(RedundancyStateProto.StatePB.class, RedundancyStateProto.StatePB.Builder.class);
         }

         private Builder() {
            this.maybeForceBuilderInitialization();
         }

         private Builder(GeneratedMessageV3.BuilderParent parent) {
            super(parent);
            this.maybeForceBuilderInitialization();
         }

         private void maybeForceBuilderInitialization() {
            if (RedundancyStateProto.StatePB.alwaysUseFieldBuilders) {
               this.getResultFieldBuilder();
               this.getVersionTokenFieldBuilder();
               this.getDataFieldBuilder();
            }

         }

         public RedundancyStateProto.StatePB.Builder clear() {
            super.clear();
            this.bitField0_ = 0;
            this.result_ = null;
            if (this.resultBuilder_ != null) {
               this.resultBuilder_.dispose();
               this.resultBuilder_ = null;
            }

            this.versionToken_ = null;
            if (this.versionTokenBuilder_ != null) {
               this.versionTokenBuilder_.dispose();
               this.versionTokenBuilder_ = null;
            }

            this.data_ = null;
            if (this.dataBuilder_ != null) {
               this.dataBuilder_.dispose();
               this.dataBuilder_ = null;
            }

            return this;
         }

         public Descriptors.Descriptor getDescriptorForType() {
            return RedundancyStateProto.internal_static_gateway_protobuf_StatePB_descriptor;
         }

         public RedundancyStateProto.StatePB getDefaultInstanceForType() {
            return RedundancyStateProto.StatePB.getDefaultInstance();
         }

         public RedundancyStateProto.StatePB build() {
            RedundancyStateProto.StatePB result = this.buildPartial();
            if (!result.isInitialized()) {
               throw newUninitializedMessageException(result);
            } else {
               return result;
            }
         }

         public RedundancyStateProto.StatePB buildPartial() {
            RedundancyStateProto.StatePB result = new RedundancyStateProto.StatePB(this);
            if (this.bitField0_ != 0) {
               this.buildPartial0(result);
            }

            this.onBuilt();
            return result;
         }

         private void buildPartial0(RedundancyStateProto.StatePB result) {
            int from_bitField0_ = this.bitField0_;
            int to_bitField0_ = 0;
            if ((from_bitField0_ & 1) != 0) {
               result.result_ = this.resultBuilder_ == null ? this.result_ : (QualityCodeProto.QualityCodePB)this.resultBuilder_.build();
               to_bitField0_ |= 1;
            }

            if ((from_bitField0_ & 2) != 0) {
               result.versionToken_ = this.versionTokenBuilder_ == null ? this.versionToken_ : (VersionTokenProto.VersionTokenPB)this.versionTokenBuilder_.build();
               to_bitField0_ |= 2;
            }

            if ((from_bitField0_ & 4) != 0) {
               result.data_ = this.dataBuilder_ == null ? this.data_ : (AnyObjectProto.AnyObjectPB)this.dataBuilder_.build();
               to_bitField0_ |= 4;
            }

            result.bitField0_ |= to_bitField0_;
         }

         public RedundancyStateProto.StatePB.Builder clone() {
            return (RedundancyStateProto.StatePB.Builder)super.clone();
         }

         public RedundancyStateProto.StatePB.Builder setField(Descriptors.FieldDescriptor field, Object value) {
            return (RedundancyStateProto.StatePB.Builder)super.setField(field, value);
         }

         public RedundancyStateProto.StatePB.Builder clearField(Descriptors.FieldDescriptor field) {
            return (RedundancyStateProto.StatePB.Builder)super.clearField(field);
         }

         public RedundancyStateProto.StatePB.Builder clearOneof(Descriptors.OneofDescriptor oneof) {
            return (RedundancyStateProto.StatePB.Builder)super.clearOneof(oneof);
         }

         public RedundancyStateProto.StatePB.Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
            return (RedundancyStateProto.StatePB.Builder)super.setRepeatedField(field, index, value);
         }

         public RedundancyStateProto.StatePB.Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
            return (RedundancyStateProto.StatePB.Builder)super.addRepeatedField(field, value);
         }

         public RedundancyStateProto.StatePB.Builder mergeFrom(Message other) {
            if (other instanceof RedundancyStateProto.StatePB) {
               return this.mergeFrom((RedundancyStateProto.StatePB)other);
            } else {
               super.mergeFrom(other);
               return this;
            }
         }

         public RedundancyStateProto.StatePB.Builder mergeFrom(RedundancyStateProto.StatePB other) {
            if (other == RedundancyStateProto.StatePB.getDefaultInstance()) {
               return this;
            } else {
               if (other.hasResult()) {
                  this.mergeResult(other.getResult());
               }

               if (other.hasVersionToken()) {
                  this.mergeVersionToken(other.getVersionToken());
               }

               if (other.hasData()) {
                  this.mergeData(other.getData());
               }

               this.mergeUnknownFields(other.getUnknownFields());
               this.onChanged();
               return this;
            }
         }

         public final boolean isInitialized() {
            return true;
         }

         public RedundancyStateProto.StatePB.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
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
                           input.readMessage(this.getResultFieldBuilder().getBuilder(), extensionRegistry);
                           this.bitField0_ |= 1;
                           break;
                        case 18:
                           input.readMessage(this.getVersionTokenFieldBuilder().getBuilder(), extensionRegistry);
                           this.bitField0_ |= 2;
                           break;
                        case 26:
                           input.readMessage(this.getDataFieldBuilder().getBuilder(), extensionRegistry);
                           this.bitField0_ |= 4;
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

         public boolean hasResult() {
            return (this.bitField0_ & 1) != 0;
         }

         public QualityCodeProto.QualityCodePB getResult() {
            if (this.resultBuilder_ == null) {
               return this.result_ == null ? QualityCodeProto.QualityCodePB.getDefaultInstance() : this.result_;
            } else {
               return (QualityCodeProto.QualityCodePB)this.resultBuilder_.getMessage();
            }
         }

         public RedundancyStateProto.StatePB.Builder setResult(QualityCodeProto.QualityCodePB value) {
            if (this.resultBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.result_ = value;
            } else {
               this.resultBuilder_.setMessage(value);
            }

            this.bitField0_ |= 1;
            this.onChanged();
            return this;
         }

         public RedundancyStateProto.StatePB.Builder setResult(QualityCodeProto.QualityCodePB.Builder builderForValue) {
            if (this.resultBuilder_ == null) {
               this.result_ = builderForValue.build();
            } else {
               this.resultBuilder_.setMessage(builderForValue.build());
            }

            this.bitField0_ |= 1;
            this.onChanged();
            return this;
         }

         public RedundancyStateProto.StatePB.Builder mergeResult(QualityCodeProto.QualityCodePB value) {
            if (this.resultBuilder_ == null) {
               if ((this.bitField0_ & 1) != 0 && this.result_ != null && this.result_ != QualityCodeProto.QualityCodePB.getDefaultInstance()) {
                  this.getResultBuilder().mergeFrom(value);
               } else {
                  this.result_ = value;
               }
            } else {
               this.resultBuilder_.mergeFrom(value);
            }

            if (this.result_ != null) {
               this.bitField0_ |= 1;
               this.onChanged();
            }

            return this;
         }

         public RedundancyStateProto.StatePB.Builder clearResult() {
            this.bitField0_ &= -2;
            this.result_ = null;
            if (this.resultBuilder_ != null) {
               this.resultBuilder_.dispose();
               this.resultBuilder_ = null;
            }

            this.onChanged();
            return this;
         }

         public QualityCodeProto.QualityCodePB.Builder getResultBuilder() {
            this.bitField0_ |= 1;
            this.onChanged();
            return (QualityCodeProto.QualityCodePB.Builder)this.getResultFieldBuilder().getBuilder();
         }

         public QualityCodeProto.QualityCodePBOrBuilder getResultOrBuilder() {
            if (this.resultBuilder_ != null) {
               return (QualityCodeProto.QualityCodePBOrBuilder)this.resultBuilder_.getMessageOrBuilder();
            } else {
               return this.result_ == null ? QualityCodeProto.QualityCodePB.getDefaultInstance() : this.result_;
            }
         }

         private SingleFieldBuilderV3<QualityCodeProto.QualityCodePB, QualityCodeProto.QualityCodePB.Builder, QualityCodeProto.QualityCodePBOrBuilder> getResultFieldBuilder() {
            if (this.resultBuilder_ == null) {
               this.resultBuilder_ = new SingleFieldBuilderV3(this.getResult(), this.getParentForChildren(), this.isClean());
               this.result_ = null;
            }

            return this.resultBuilder_;
         }

         public boolean hasVersionToken() {
            return (this.bitField0_ & 2) != 0;
         }

         public VersionTokenProto.VersionTokenPB getVersionToken() {
            if (this.versionTokenBuilder_ == null) {
               return this.versionToken_ == null ? VersionTokenProto.VersionTokenPB.getDefaultInstance() : this.versionToken_;
            } else {
               return (VersionTokenProto.VersionTokenPB)this.versionTokenBuilder_.getMessage();
            }
         }

         public RedundancyStateProto.StatePB.Builder setVersionToken(VersionTokenProto.VersionTokenPB value) {
            if (this.versionTokenBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.versionToken_ = value;
            } else {
               this.versionTokenBuilder_.setMessage(value);
            }

            this.bitField0_ |= 2;
            this.onChanged();
            return this;
         }

         public RedundancyStateProto.StatePB.Builder setVersionToken(VersionTokenProto.VersionTokenPB.Builder builderForValue) {
            if (this.versionTokenBuilder_ == null) {
               this.versionToken_ = builderForValue.build();
            } else {
               this.versionTokenBuilder_.setMessage(builderForValue.build());
            }

            this.bitField0_ |= 2;
            this.onChanged();
            return this;
         }

         public RedundancyStateProto.StatePB.Builder mergeVersionToken(VersionTokenProto.VersionTokenPB value) {
            if (this.versionTokenBuilder_ == null) {
               if ((this.bitField0_ & 2) != 0 && this.versionToken_ != null && this.versionToken_ != VersionTokenProto.VersionTokenPB.getDefaultInstance()) {
                  this.getVersionTokenBuilder().mergeFrom(value);
               } else {
                  this.versionToken_ = value;
               }
            } else {
               this.versionTokenBuilder_.mergeFrom(value);
            }

            if (this.versionToken_ != null) {
               this.bitField0_ |= 2;
               this.onChanged();
            }

            return this;
         }

         public RedundancyStateProto.StatePB.Builder clearVersionToken() {
            this.bitField0_ &= -3;
            this.versionToken_ = null;
            if (this.versionTokenBuilder_ != null) {
               this.versionTokenBuilder_.dispose();
               this.versionTokenBuilder_ = null;
            }

            this.onChanged();
            return this;
         }

         public VersionTokenProto.VersionTokenPB.Builder getVersionTokenBuilder() {
            this.bitField0_ |= 2;
            this.onChanged();
            return (VersionTokenProto.VersionTokenPB.Builder)this.getVersionTokenFieldBuilder().getBuilder();
         }

         public VersionTokenProto.VersionTokenPBOrBuilder getVersionTokenOrBuilder() {
            if (this.versionTokenBuilder_ != null) {
               return (VersionTokenProto.VersionTokenPBOrBuilder)this.versionTokenBuilder_.getMessageOrBuilder();
            } else {
               return this.versionToken_ == null ? VersionTokenProto.VersionTokenPB.getDefaultInstance() : this.versionToken_;
            }
         }

         private SingleFieldBuilderV3<VersionTokenProto.VersionTokenPB, VersionTokenProto.VersionTokenPB.Builder, VersionTokenProto.VersionTokenPBOrBuilder> getVersionTokenFieldBuilder() {
            if (this.versionTokenBuilder_ == null) {
               this.versionTokenBuilder_ = new SingleFieldBuilderV3(this.getVersionToken(), this.getParentForChildren(), this.isClean());
               this.versionToken_ = null;
            }

            return this.versionTokenBuilder_;
         }

         public boolean hasData() {
            return (this.bitField0_ & 4) != 0;
         }

         public AnyObjectProto.AnyObjectPB getData() {
            if (this.dataBuilder_ == null) {
               return this.data_ == null ? AnyObjectProto.AnyObjectPB.getDefaultInstance() : this.data_;
            } else {
               return (AnyObjectProto.AnyObjectPB)this.dataBuilder_.getMessage();
            }
         }

         public RedundancyStateProto.StatePB.Builder setData(AnyObjectProto.AnyObjectPB value) {
            if (this.dataBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.data_ = value;
            } else {
               this.dataBuilder_.setMessage(value);
            }

            this.bitField0_ |= 4;
            this.onChanged();
            return this;
         }

         public RedundancyStateProto.StatePB.Builder setData(AnyObjectProto.AnyObjectPB.Builder builderForValue) {
            if (this.dataBuilder_ == null) {
               this.data_ = builderForValue.build();
            } else {
               this.dataBuilder_.setMessage(builderForValue.build());
            }

            this.bitField0_ |= 4;
            this.onChanged();
            return this;
         }

         public RedundancyStateProto.StatePB.Builder mergeData(AnyObjectProto.AnyObjectPB value) {
            if (this.dataBuilder_ == null) {
               if ((this.bitField0_ & 4) != 0 && this.data_ != null && this.data_ != AnyObjectProto.AnyObjectPB.getDefaultInstance()) {
                  this.getDataBuilder().mergeFrom(value);
               } else {
                  this.data_ = value;
               }
            } else {
               this.dataBuilder_.mergeFrom(value);
            }

            if (this.data_ != null) {
               this.bitField0_ |= 4;
               this.onChanged();
            }

            return this;
         }

         public RedundancyStateProto.StatePB.Builder clearData() {
            this.bitField0_ &= -5;
            this.data_ = null;
            if (this.dataBuilder_ != null) {
               this.dataBuilder_.dispose();
               this.dataBuilder_ = null;
            }

            this.onChanged();
            return this;
         }

         public AnyObjectProto.AnyObjectPB.Builder getDataBuilder() {
            this.bitField0_ |= 4;
            this.onChanged();
            return (AnyObjectProto.AnyObjectPB.Builder)this.getDataFieldBuilder().getBuilder();
         }

         public AnyObjectProto.AnyObjectPBOrBuilder getDataOrBuilder() {
            if (this.dataBuilder_ != null) {
               return (AnyObjectProto.AnyObjectPBOrBuilder)this.dataBuilder_.getMessageOrBuilder();
            } else {
               return this.data_ == null ? AnyObjectProto.AnyObjectPB.getDefaultInstance() : this.data_;
            }
         }

         private SingleFieldBuilderV3<AnyObjectProto.AnyObjectPB, AnyObjectProto.AnyObjectPB.Builder, AnyObjectProto.AnyObjectPBOrBuilder> getDataFieldBuilder() {
            if (this.dataBuilder_ == null) {
               this.dataBuilder_ = new SingleFieldBuilderV3(this.getData(), this.getParentForChildren(), this.isClean());
               this.data_ = null;
            }

            return this.dataBuilder_;
         }

         public final RedundancyStateProto.StatePB.Builder setUnknownFields(UnknownFieldSet unknownFields) {
            return (RedundancyStateProto.StatePB.Builder)super.setUnknownFields(unknownFields);
         }

         public final RedundancyStateProto.StatePB.Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
            return (RedundancyStateProto.StatePB.Builder)super.mergeUnknownFields(unknownFields);
         }
      }

      private static final RedundancyStateProto.StatePB DEFAULT_INSTANCE = new RedundancyStateProto.StatePB();

      public static RedundancyStateProto.StatePB getDefaultInstance() {
         return DEFAULT_INSTANCE;
      }

      private static final Parser<RedundancyStateProto.StatePB> PARSER = new AbstractParser<RedundancyStateProto.StatePB>() {
         public RedundancyStateProto.StatePB parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            RedundancyStateProto.StatePB.Builder builder = RedundancyStateProto.StatePB.newBuilder();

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

      public static Parser<RedundancyStateProto.StatePB> parser() {
         return PARSER;
      }

      public Parser<RedundancyStateProto.StatePB> getParserForType() {
         return PARSER;
      }

      public RedundancyStateProto.StatePB getDefaultInstanceForType() {
         return DEFAULT_INSTANCE;
      }
   }
}
