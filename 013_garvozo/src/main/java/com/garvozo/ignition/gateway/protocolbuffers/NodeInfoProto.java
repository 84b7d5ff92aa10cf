package com.garvozo.ignition.gateway.protocolbuffers;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.EnumDescriptor;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.Descriptors.OneofDescriptor;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;
import com.google.protobuf.Internal;
import com.google.protobuf.Internal.EnumLiteMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;
import com.garvozo.ignition.common.protocolbuffers.VersionProto;
import com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPB;
import com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPBOrBuilder;
import com.garvozo.ignition.gateway.protocolbuffers.ActivityLevelProto.Redundancy_ActivityLevel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NodeInfoProto {
   private static final Descriptor internal_static_gateway_protobuf_NodeInfoPB_descriptor;
   private static final FieldAccessorTable internal_static_gateway_protobuf_NodeInfoPB_fieldAccessorTable;
   private static final Descriptor internal_static_gateway_protobuf_HttpURL_PB_descriptor;
   private static final FieldAccessorTable internal_static_gateway_protobuf_HttpURL_PB_fieldAccessorTable;
   private static FileDescriptor descriptor;

   private NodeInfoProto() {
   }

   public static void registerAllExtensions(ExtensionRegistryLite registry) {
   }

   public static void registerAllExtensions(ExtensionRegistry registry) {
      registerAllExtensions((ExtensionRegistryLite)registry);
   }

   public static FileDescriptor getDescriptor() {
      return descriptor;
   }

   static {
      String[] descriptorData = new String[]{"\n gateway/protobuf/node_info.proto\u0012\u0010gateway.protobuf\u001a\u001dcommon/protobuf/version.proto\u001a%gateway/protobuf/activity_level.proto\"Ç\u0002\n\nNodeInfoPB\u0012\u000f\n\u0007address\u0018\u0001 \u0001(\t\u0012*\n\u0004urls\u0018\u0002 \u0003(\u000b2\u001c.gateway.protobuf.HttpURL_PB\u0012+\n\u0007version\u0018\u0003 \u0001(\u000b2\u001a.common.protobuf.VersionPB\u0012A\n\ractivityLevel\u0018\u0004 \u0001(\u000e2*.gateway.protobuf.Redundancy_ActivityLevel\u0012?\n\fprojectState\u0018\u0005 \u0001(\u000e2).gateway.protobuf.Redundancy_ProjectState\u0012\u0012\n\nmoduleHash\u0018\u0006 \u0001(\u0003\u0012\u0012\n\nactiveTime\u0018\u0007 \u0001(\u0003\u0012\u0012\n\nactiveMode\u0018\b \u0001(\t\u0012\u000f\n\u0007edition\u0018\t \u0001(\t\"p\n\nHttpURL_PB\u0012\u0010\n\bprotocol\u0018\u0001 \u0001(\t\u0012\u000f\n\u0007address\u0018\u0002 \u0001(\t\u0012\u0010\n\bhttpPort\u0018\u0003 \u0001(\u0005\u0012\u0011\n\thttpsPort\u0018\u0004 \u0001(\u0005\u0012\u0011\n\u0004path\u0018\u0005 \u0001(\tH\u0000\u0088\u0001\u0001B\u0007\n\u0005_path*Ó\u0001\n\u0017Redundancy_ProjectState\u0012\u0018\n\u0014ProjectState_Unknown\u0010\u0000\u0012\u001d\n\u0019ProjectState_Incompatible\u0010\u0001\u0012%\n!ProjectState_Edition_Incompatible\u0010\u0002\u0012%\n!ProjectState_Modules_Incompatible\u0010\u0003\u0012\u001a\n\u0016ProjectState_OutOfDate\u0010\u0004\u0012\u0015\n\u0011ProjectState_Good\u0010\u0005BI\n8com.inductiveautomation.ignition.gateway.protocolbuffersB\rNodeInfoProtob\u0006proto3"};
      descriptor = FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new FileDescriptor[]{VersionProto.getDescriptor(), ActivityLevelProto.getDescriptor()});
      internal_static_gateway_protobuf_NodeInfoPB_descriptor = (Descriptor)getDescriptor().getMessageTypes().get(0);
      internal_static_gateway_protobuf_NodeInfoPB_fieldAccessorTable = new FieldAccessorTable(internal_static_gateway_protobuf_NodeInfoPB_descriptor, new String[]{"Address", "Urls", "Version", "ActivityLevel", "ProjectState", "ModuleHash", "ActiveTime", "ActiveMode", "Edition"});
      internal_static_gateway_protobuf_HttpURL_PB_descriptor = (Descriptor)getDescriptor().getMessageTypes().get(1);
      internal_static_gateway_protobuf_HttpURL_PB_fieldAccessorTable = new FieldAccessorTable(internal_static_gateway_protobuf_HttpURL_PB_descriptor, new String[]{"Protocol", "Address", "HttpPort", "HttpsPort", "Path"});
      VersionProto.getDescriptor();
      ActivityLevelProto.getDescriptor();
   }

   public static enum Redundancy_ProjectState implements ProtocolMessageEnum {
      ProjectState_Unknown(0),
      ProjectState_Incompatible(1),
      ProjectState_Edition_Incompatible(2),
      ProjectState_Modules_Incompatible(3),
      ProjectState_OutOfDate(4),
      ProjectState_Good(5),
      UNRECOGNIZED(-1);

      public static final int ProjectState_Unknown_VALUE = 0;
      public static final int ProjectState_Incompatible_VALUE = 1;
      public static final int ProjectState_Edition_Incompatible_VALUE = 2;
      public static final int ProjectState_Modules_Incompatible_VALUE = 3;
      public static final int ProjectState_OutOfDate_VALUE = 4;
      public static final int ProjectState_Good_VALUE = 5;
      private static final EnumLiteMap<Redundancy_ProjectState> internalValueMap = new EnumLiteMap<Redundancy_ProjectState>() {
         public Redundancy_ProjectState findValueByNumber(int number) {
            return Redundancy_ProjectState.forNumber(number);
         }
      };
      private static final Redundancy_ProjectState[] VALUES = values();
      private final int value;

      public final int getNumber() {
         if (this == UNRECOGNIZED) {
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
         } else {
            return this.value;
         }
      }

      @Deprecated
      public static Redundancy_ProjectState valueOf(int value) {
         return forNumber(value);
      }

      public static Redundancy_ProjectState forNumber(int value) {
         switch(value) {
            case 0:
               return ProjectState_Unknown;
            case 1:
               return ProjectState_Incompatible;
            case 2:
               return ProjectState_Edition_Incompatible;
            case 3:
               return ProjectState_Modules_Incompatible;
            case 4:
               return ProjectState_OutOfDate;
            case 5:
               return ProjectState_Good;
            default:
               return null;
         }
      }

      public static EnumLiteMap<Redundancy_ProjectState> internalGetValueMap() {
         return internalValueMap;
      }

      public final EnumValueDescriptor getValueDescriptor() {
         if (this == UNRECOGNIZED) {
            throw new IllegalStateException("Can't get the descriptor of an unrecognized enum value.");
         } else {
            return (EnumValueDescriptor)getDescriptor().getValues().get(this.ordinal());
         }
      }

      public final EnumDescriptor getDescriptorForType() {
         return getDescriptor();
      }

      public static final EnumDescriptor getDescriptor() {
         return (EnumDescriptor)NodeInfoProto.getDescriptor().getEnumTypes().get(0);
      }

      public static Redundancy_ProjectState valueOf(EnumValueDescriptor desc) {
         if (desc.getType() != getDescriptor()) {
            throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
         } else {
            return desc.getIndex() == -1 ? UNRECOGNIZED : VALUES[desc.getIndex()];
         }
      }

      private Redundancy_ProjectState(int value) {
         this.value = value;
      }
   }

   public interface HttpURL_PBOrBuilder extends MessageOrBuilder {
      String getProtocol();

      ByteString getProtocolBytes();

      String getAddress();

      ByteString getAddressBytes();

      int getHttpPort();

      int getHttpsPort();

      boolean hasPath();

      String getPath();

      ByteString getPathBytes();
   }

   public static final class HttpURL_PB extends GeneratedMessageV3 implements HttpURL_PBOrBuilder {
      private static final long serialVersionUID = 0L;
      private int bitField0_;
      public static final int PROTOCOL_FIELD_NUMBER = 1;
      private volatile Object protocol_ = "";
      public static final int ADDRESS_FIELD_NUMBER = 2;
      private volatile Object address_ = "";
      public static final int HTTPPORT_FIELD_NUMBER = 3;
      private int httpPort_;
      public static final int HTTPSPORT_FIELD_NUMBER = 4;
      private int httpsPort_;
      public static final int PATH_FIELD_NUMBER = 5;
      private volatile Object path_ = "";
      private byte memoizedIsInitialized;
      private static final HttpURL_PB DEFAULT_INSTANCE = new HttpURL_PB();
      private static final Parser<HttpURL_PB> PARSER = new AbstractParser<HttpURL_PB>() {
         public HttpURL_PB parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            HttpURL_PB.Builder builder = HttpURL_PB.newBuilder();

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

      private HttpURL_PB(GeneratedMessageV3.Builder<?> builder) {
         super(builder);
         this.memoizedIsInitialized = -1;
      }

      private HttpURL_PB() {
         this.memoizedIsInitialized = -1;
         this.protocol_ = "";
         this.address_ = "";
         this.path_ = "";
      }

      protected Object newInstance(UnusedPrivateParameter unused) {
         return new HttpURL_PB();
      }

      public static final Descriptor getDescriptor() {
         return NodeInfoProto.internal_static_gateway_protobuf_HttpURL_PB_descriptor;
      }

      protected FieldAccessorTable internalGetFieldAccessorTable() {
         return NodeInfoProto.internal_static_gateway_protobuf_HttpURL_PB_fieldAccessorTable.ensureFieldAccessorsInitialized(HttpURL_PB.class, HttpURL_PB.Builder.class);
      }

      public String getProtocol() {
         Object ref = this.protocol_;
         if (ref instanceof String) {
            return (String)ref;
         } else {
            ByteString bs = (ByteString)ref;
            String s = bs.toStringUtf8();
            this.protocol_ = s;
            return s;
         }
      }

      public ByteString getProtocolBytes() {
         Object ref = this.protocol_;
         if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String)ref);
            this.protocol_ = b;
            return b;
         } else {
            return (ByteString)ref;
         }
      }

      public String getAddress() {
         Object ref = this.address_;
         if (ref instanceof String) {
            return (String)ref;
         } else {
            ByteString bs = (ByteString)ref;
            String s = bs.toStringUtf8();
            this.address_ = s;
            return s;
         }
      }

      public ByteString getAddressBytes() {
         Object ref = this.address_;
         if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String)ref);
            this.address_ = b;
            return b;
         } else {
            return (ByteString)ref;
         }
      }

      public int getHttpPort() {
         return this.httpPort_;
      }

      public int getHttpsPort() {
         return this.httpsPort_;
      }

      public boolean hasPath() {
         return (this.bitField0_ & 1) != 0;
      }

      public String getPath() {
         Object ref = this.path_;
         if (ref instanceof String) {
            return (String)ref;
         } else {
            ByteString bs = (ByteString)ref;
            String s = bs.toStringUtf8();
            this.path_ = s;
            return s;
         }
      }

      public ByteString getPathBytes() {
         Object ref = this.path_;
         if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String)ref);
            this.path_ = b;
            return b;
         } else {
            return (ByteString)ref;
         }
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
         if (!GeneratedMessageV3.isStringEmpty(this.protocol_)) {
            GeneratedMessageV3.writeString(output, 1, this.protocol_);
         }

         if (!GeneratedMessageV3.isStringEmpty(this.address_)) {
            GeneratedMessageV3.writeString(output, 2, this.address_);
         }

         if (this.httpPort_ != 0) {
            output.writeInt32(3, this.httpPort_);
         }

         if (this.httpsPort_ != 0) {
            output.writeInt32(4, this.httpsPort_);
         }

         if ((this.bitField0_ & 1) != 0) {
            GeneratedMessageV3.writeString(output, 5, this.path_);
         }

         this.getUnknownFields().writeTo(output);
      }

      public int getSerializedSize() {
         int size = this.memoizedSize;
         if (size != -1) {
            return size;
         } else {
            size = 0;
            if (!GeneratedMessageV3.isStringEmpty(this.protocol_)) {
               size += GeneratedMessageV3.computeStringSize(1, this.protocol_);
            }

            if (!GeneratedMessageV3.isStringEmpty(this.address_)) {
               size += GeneratedMessageV3.computeStringSize(2, this.address_);
            }

            if (this.httpPort_ != 0) {
               size += CodedOutputStream.computeInt32Size(3, this.httpPort_);
            }

            if (this.httpsPort_ != 0) {
               size += CodedOutputStream.computeInt32Size(4, this.httpsPort_);
            }

            if ((this.bitField0_ & 1) != 0) {
               size += GeneratedMessageV3.computeStringSize(5, this.path_);
            }

            size += this.getUnknownFields().getSerializedSize();
            this.memoizedSize = size;
            return size;
         }
      }

      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         } else if (!(obj instanceof HttpURL_PB)) {
            return super.equals(obj);
         } else {
            HttpURL_PB other = (HttpURL_PB)obj;
            if (!this.getProtocol().equals(other.getProtocol())) {
               return false;
            } else if (!this.getAddress().equals(other.getAddress())) {
               return false;
            } else if (this.getHttpPort() != other.getHttpPort()) {
               return false;
            } else if (this.getHttpsPort() != other.getHttpsPort()) {
               return false;
            } else if (this.hasPath() != other.hasPath()) {
               return false;
            } else if (this.hasPath() && !this.getPath().equals(other.getPath())) {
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
            hash = 37 * hash + 1;
            hash = 53 * hash + this.getProtocol().hashCode();
            hash = 37 * hash + 2;
            hash = 53 * hash + this.getAddress().hashCode();
            hash = 37 * hash + 3;
            hash = 53 * hash + this.getHttpPort();
            hash = 37 * hash + 4;
            hash = 53 * hash + this.getHttpsPort();
            if (this.hasPath()) {
               hash = 37 * hash + 5;
               hash = 53 * hash + this.getPath().hashCode();
            }

            hash = 29 * hash + this.getUnknownFields().hashCode();
            this.memoizedHashCode = hash;
            return hash;
         }
      }

      public static HttpURL_PB parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
         return (HttpURL_PB)PARSER.parseFrom(data);
      }

      public static HttpURL_PB parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (HttpURL_PB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static HttpURL_PB parseFrom(ByteString data) throws InvalidProtocolBufferException {
         return (HttpURL_PB)PARSER.parseFrom(data);
      }

      public static HttpURL_PB parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (HttpURL_PB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static HttpURL_PB parseFrom(byte[] data) throws InvalidProtocolBufferException {
         return (HttpURL_PB)PARSER.parseFrom(data);
      }

      public static HttpURL_PB parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (HttpURL_PB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static HttpURL_PB parseFrom(InputStream input) throws IOException {
         return (HttpURL_PB)GeneratedMessageV3.parseWithIOException(PARSER, input);
      }

      public static HttpURL_PB parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (HttpURL_PB)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
      }

      public static HttpURL_PB parseDelimitedFrom(InputStream input) throws IOException {
         return (HttpURL_PB)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
      }

      public static HttpURL_PB parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (HttpURL_PB)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
      }

      public static HttpURL_PB parseFrom(CodedInputStream input) throws IOException {
         return (HttpURL_PB)GeneratedMessageV3.parseWithIOException(PARSER, input);
      }

      public static HttpURL_PB parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (HttpURL_PB)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
      }

      public HttpURL_PB.Builder newBuilderForType() {
         return newBuilder();
      }

      public static HttpURL_PB.Builder newBuilder() {
         return DEFAULT_INSTANCE.toBuilder();
      }

      public static HttpURL_PB.Builder newBuilder(HttpURL_PB prototype) {
         return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
      }

      public HttpURL_PB.Builder toBuilder() {
         return this == DEFAULT_INSTANCE ? new HttpURL_PB.Builder() : (new HttpURL_PB.Builder()).mergeFrom(this);
      }

      protected HttpURL_PB.Builder newBuilderForType(BuilderParent parent) {
         HttpURL_PB.Builder builder = new HttpURL_PB.Builder(parent);
         return builder;
      }

      public static HttpURL_PB getDefaultInstance() {
         return DEFAULT_INSTANCE;
      }

      public static Parser<HttpURL_PB> parser() {
         return PARSER;
      }

      public Parser<HttpURL_PB> getParserForType() {
         return PARSER;
      }

      public HttpURL_PB getDefaultInstanceForType() {
         return DEFAULT_INSTANCE;
      }

      public static final class Builder extends GeneratedMessageV3.Builder<HttpURL_PB.Builder> implements HttpURL_PBOrBuilder {
         private int bitField0_;
         private Object protocol_;
         private Object address_;
         private int httpPort_;
         private int httpsPort_;
         private Object path_;

         public static final Descriptor getDescriptor() {
            return NodeInfoProto.internal_static_gateway_protobuf_HttpURL_PB_descriptor;
         }

         protected FieldAccessorTable internalGetFieldAccessorTable() {
            return NodeInfoProto.internal_static_gateway_protobuf_HttpURL_PB_fieldAccessorTable.ensureFieldAccessorsInitialized(HttpURL_PB.class, HttpURL_PB.Builder.class);
         }

         private Builder() {
            this.protocol_ = "";
            this.address_ = "";
            this.path_ = "";
         }

         private Builder(BuilderParent parent) {
            super(parent);
            this.protocol_ = "";
            this.address_ = "";
            this.path_ = "";
         }

         public HttpURL_PB.Builder clear() {
            super.clear();
            this.bitField0_ = 0;
            this.protocol_ = "";
            this.address_ = "";
            this.httpPort_ = 0;
            this.httpsPort_ = 0;
            this.path_ = "";
            return this;
         }

         public Descriptor getDescriptorForType() {
            return NodeInfoProto.internal_static_gateway_protobuf_HttpURL_PB_descriptor;
         }

         public HttpURL_PB getDefaultInstanceForType() {
            return HttpURL_PB.getDefaultInstance();
         }

         public HttpURL_PB build() {
            HttpURL_PB result = this.buildPartial();
            if (!result.isInitialized()) {
               throw newUninitializedMessageException(result);
            } else {
               return result;
            }
         }

         public HttpURL_PB buildPartial() {
            HttpURL_PB result = new HttpURL_PB(this);
            if (this.bitField0_ != 0) {
               this.buildPartial0(result);
            }

            this.onBuilt();
            return result;
         }

         private void buildPartial0(HttpURL_PB result) {
            int from_bitField0_ = this.bitField0_;
            if ((from_bitField0_ & 1) != 0) {
               result.protocol_ = this.protocol_;
            }

            if ((from_bitField0_ & 2) != 0) {
               result.address_ = this.address_;
            }

            if ((from_bitField0_ & 4) != 0) {
               result.httpPort_ = this.httpPort_;
            }

            if ((from_bitField0_ & 8) != 0) {
               result.httpsPort_ = this.httpsPort_;
            }

            int to_bitField0_ = 0;
            if ((from_bitField0_ & 16) != 0) {
               result.path_ = this.path_;
               to_bitField0_ |= 1;
            }

            result.bitField0_ |= to_bitField0_;
         }

         public HttpURL_PB.Builder clone() {
            return (HttpURL_PB.Builder)super.clone();
         }

         public HttpURL_PB.Builder setField(FieldDescriptor field, Object value) {
            return (HttpURL_PB.Builder)super.setField(field, value);
         }

         public HttpURL_PB.Builder clearField(FieldDescriptor field) {
            return (HttpURL_PB.Builder)super.clearField(field);
         }

         public HttpURL_PB.Builder clearOneof(OneofDescriptor oneof) {
            return (HttpURL_PB.Builder)super.clearOneof(oneof);
         }

         public HttpURL_PB.Builder setRepeatedField(FieldDescriptor field, int index, Object value) {
            return (HttpURL_PB.Builder)super.setRepeatedField(field, index, value);
         }

         public HttpURL_PB.Builder addRepeatedField(FieldDescriptor field, Object value) {
            return (HttpURL_PB.Builder)super.addRepeatedField(field, value);
         }

         public HttpURL_PB.Builder mergeFrom(Message other) {
            if (other instanceof HttpURL_PB) {
               return this.mergeFrom((HttpURL_PB)other);
            } else {
               super.mergeFrom(other);
               return this;
            }
         }

         public HttpURL_PB.Builder mergeFrom(HttpURL_PB other) {
            if (other == HttpURL_PB.getDefaultInstance()) {
               return this;
            } else {
               if (!other.getProtocol().isEmpty()) {
                  this.protocol_ = other.protocol_;
                  this.bitField0_ |= 1;
                  this.onChanged();
               }

               if (!other.getAddress().isEmpty()) {
                  this.address_ = other.address_;
                  this.bitField0_ |= 2;
                  this.onChanged();
               }

               if (other.getHttpPort() != 0) {
                  this.setHttpPort(other.getHttpPort());
               }

               if (other.getHttpsPort() != 0) {
                  this.setHttpsPort(other.getHttpsPort());
               }

               if (other.hasPath()) {
                  this.path_ = other.path_;
                  this.bitField0_ |= 16;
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

         public HttpURL_PB.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            if (extensionRegistry == null) {
               throw new NullPointerException();
            } else {
               try {
                  boolean done = false;

                  while(!done) {
                     int tag = input.readTag();
                     switch(tag) {
                     case 0:
                        done = true;
                        break;
                     case 10:
                        this.protocol_ = input.readStringRequireUtf8();
                        this.bitField0_ |= 1;
                        break;
                     case 18:
                        this.address_ = input.readStringRequireUtf8();
                        this.bitField0_ |= 2;
                        break;
                     case 24:
                        this.httpPort_ = input.readInt32();
                        this.bitField0_ |= 4;
                        break;
                     case 32:
                        this.httpsPort_ = input.readInt32();
                        this.bitField0_ |= 8;
                        break;
                     case 42:
                        this.path_ = input.readStringRequireUtf8();
                        this.bitField0_ |= 16;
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

         public String getProtocol() {
            Object ref = this.protocol_;
            if (!(ref instanceof String)) {
               ByteString bs = (ByteString)ref;
               String s = bs.toStringUtf8();
               this.protocol_ = s;
               return s;
            } else {
               return (String)ref;
            }
         }

         public ByteString getProtocolBytes() {
            Object ref = this.protocol_;
            if (ref instanceof String) {
               ByteString b = ByteString.copyFromUtf8((String)ref);
               this.protocol_ = b;
               return b;
            } else {
               return (ByteString)ref;
            }
         }

         public HttpURL_PB.Builder setProtocol(String value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.protocol_ = value;
               this.bitField0_ |= 1;
               this.onChanged();
               return this;
            }
         }

         public HttpURL_PB.Builder clearProtocol() {
            this.protocol_ = HttpURL_PB.getDefaultInstance().getProtocol();
            this.bitField0_ &= -2;
            this.onChanged();
            return this;
         }

         public HttpURL_PB.Builder setProtocolBytes(ByteString value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               HttpURL_PB.checkByteStringIsUtf8(value);
               this.protocol_ = value;
               this.bitField0_ |= 1;
               this.onChanged();
               return this;
            }
         }

         public String getAddress() {
            Object ref = this.address_;
            if (!(ref instanceof String)) {
               ByteString bs = (ByteString)ref;
               String s = bs.toStringUtf8();
               this.address_ = s;
               return s;
            } else {
               return (String)ref;
            }
         }

         public ByteString getAddressBytes() {
            Object ref = this.address_;
            if (ref instanceof String) {
               ByteString b = ByteString.copyFromUtf8((String)ref);
               this.address_ = b;
               return b;
            } else {
               return (ByteString)ref;
            }
         }

         public HttpURL_PB.Builder setAddress(String value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.address_ = value;
               this.bitField0_ |= 2;
               this.onChanged();
               return this;
            }
         }

         public HttpURL_PB.Builder clearAddress() {
            this.address_ = HttpURL_PB.getDefaultInstance().getAddress();
            this.bitField0_ &= -3;
            this.onChanged();
            return this;
         }

         public HttpURL_PB.Builder setAddressBytes(ByteString value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               HttpURL_PB.checkByteStringIsUtf8(value);
               this.address_ = value;
               this.bitField0_ |= 2;
               this.onChanged();
               return this;
            }
         }

         public int getHttpPort() {
            return this.httpPort_;
         }

         public HttpURL_PB.Builder setHttpPort(int value) {
            this.httpPort_ = value;
            this.bitField0_ |= 4;
            this.onChanged();
            return this;
         }

         public HttpURL_PB.Builder clearHttpPort() {
            this.bitField0_ &= -5;
            this.httpPort_ = 0;
            this.onChanged();
            return this;
         }

         public int getHttpsPort() {
            return this.httpsPort_;
         }

         public HttpURL_PB.Builder setHttpsPort(int value) {
            this.httpsPort_ = value;
            this.bitField0_ |= 8;
            this.onChanged();
            return this;
         }

         public HttpURL_PB.Builder clearHttpsPort() {
            this.bitField0_ &= -9;
            this.httpsPort_ = 0;
            this.onChanged();
            return this;
         }

         public boolean hasPath() {
            return (this.bitField0_ & 16) != 0;
         }

         public String getPath() {
            Object ref = this.path_;
            if (!(ref instanceof String)) {
               ByteString bs = (ByteString)ref;
               String s = bs.toStringUtf8();
               this.path_ = s;
               return s;
            } else {
               return (String)ref;
            }
         }

         public ByteString getPathBytes() {
            Object ref = this.path_;
            if (ref instanceof String) {
               ByteString b = ByteString.copyFromUtf8((String)ref);
               this.path_ = b;
               return b;
            } else {
               return (ByteString)ref;
            }
         }

         public HttpURL_PB.Builder setPath(String value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.path_ = value;
               this.bitField0_ |= 16;
               this.onChanged();
               return this;
            }
         }

         public HttpURL_PB.Builder clearPath() {
            this.path_ = HttpURL_PB.getDefaultInstance().getPath();
            this.bitField0_ &= -17;
            this.onChanged();
            return this;
         }

         public HttpURL_PB.Builder setPathBytes(ByteString value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               HttpURL_PB.checkByteStringIsUtf8(value);
               this.path_ = value;
               this.bitField0_ |= 16;
               this.onChanged();
               return this;
            }
         }

         public final HttpURL_PB.Builder setUnknownFields(UnknownFieldSet unknownFields) {
            return (HttpURL_PB.Builder)super.setUnknownFields(unknownFields);
         }

         public final HttpURL_PB.Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
            return (HttpURL_PB.Builder)super.mergeUnknownFields(unknownFields);
         }
      }
   }

   public interface NodeInfoPBOrBuilder extends MessageOrBuilder {
      String getAddress();

      ByteString getAddressBytes();

      List<HttpURL_PB> getUrlsList();

      HttpURL_PB getUrls(int index);

      int getUrlsCount();

      List<? extends HttpURL_PBOrBuilder> getUrlsOrBuilderList();

      HttpURL_PBOrBuilder getUrlsOrBuilder(int index);

      boolean hasVersion();

      VersionPB getVersion();

      VersionPBOrBuilder getVersionOrBuilder();

      int getActivityLevelValue();

      Redundancy_ActivityLevel getActivityLevel();

      int getProjectStateValue();

      Redundancy_ProjectState getProjectState();

      long getModuleHash();

      long getActiveTime();

      String getActiveMode();

      ByteString getActiveModeBytes();

      String getEdition();

      ByteString getEditionBytes();
   }

   public static final class NodeInfoPB extends GeneratedMessageV3 implements NodeInfoPBOrBuilder {
      private static final long serialVersionUID = 0L;
      private int bitField0_;
      public static final int ADDRESS_FIELD_NUMBER = 1;
      private volatile Object address_ = "";
      public static final int URLS_FIELD_NUMBER = 2;
      private List<HttpURL_PB> urls_;
      public static final int VERSION_FIELD_NUMBER = 3;
      private VersionPB version_;
      public static final int ACTIVITYLEVEL_FIELD_NUMBER = 4;
      private int activityLevel_;
      public static final int PROJECTSTATE_FIELD_NUMBER = 5;
      private int projectState_;
      public static final int MODULEHASH_FIELD_NUMBER = 6;
      private long moduleHash_;
      public static final int ACTIVETIME_FIELD_NUMBER = 7;
      private long activeTime_;
      public static final int ACTIVEMODE_FIELD_NUMBER = 8;
      private volatile Object activeMode_ = "";
      public static final int EDITION_FIELD_NUMBER = 9;
      private volatile Object edition_ = "";
      private byte memoizedIsInitialized;
      private static final NodeInfoPB DEFAULT_INSTANCE = new NodeInfoPB();
      private static final Parser<NodeInfoPB> PARSER = new AbstractParser<NodeInfoPB>() {
         public NodeInfoPB parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            NodeInfoPB.Builder builder = NodeInfoPB.newBuilder();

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

      private NodeInfoPB(GeneratedMessageV3.Builder<?> builder) {
         super(builder);
         this.activityLevel_ = 0;
         this.projectState_ = 0;
         this.memoizedIsInitialized = -1;
      }

      private NodeInfoPB() {
         this.activityLevel_ = 0;
         this.projectState_ = 0;
         this.memoizedIsInitialized = -1;
         this.address_ = "";
         this.urls_ = Collections.emptyList();
         this.activityLevel_ = 0;
         this.projectState_ = 0;
         this.activeMode_ = "";
         this.edition_ = "";
      }

      protected Object newInstance(UnusedPrivateParameter unused) {
         return new NodeInfoPB();
      }

      public static final Descriptor getDescriptor() {
         return NodeInfoProto.internal_static_gateway_protobuf_NodeInfoPB_descriptor;
      }

      protected FieldAccessorTable internalGetFieldAccessorTable() {
         return NodeInfoProto.internal_static_gateway_protobuf_NodeInfoPB_fieldAccessorTable.ensureFieldAccessorsInitialized(NodeInfoPB.class, NodeInfoPB.Builder.class);
      }

      public String getAddress() {
         Object ref = this.address_;
         if (ref instanceof String) {
            return (String)ref;
         } else {
            ByteString bs = (ByteString)ref;
            String s = bs.toStringUtf8();
            this.address_ = s;
            return s;
         }
      }

      public ByteString getAddressBytes() {
         Object ref = this.address_;
         if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String)ref);
            this.address_ = b;
            return b;
         } else {
            return (ByteString)ref;
         }
      }

      public List<HttpURL_PB> getUrlsList() {
         return this.urls_;
      }

      public List<? extends HttpURL_PBOrBuilder> getUrlsOrBuilderList() {
         return this.urls_;
      }

      public int getUrlsCount() {
         return this.urls_.size();
      }

      public HttpURL_PB getUrls(int index) {
         return this.urls_.get(index);
      }

      public HttpURL_PBOrBuilder getUrlsOrBuilder(int index) {
         return this.urls_.get(index);
      }

      public boolean hasVersion() {
         return (this.bitField0_ & 1) != 0;
      }

      public VersionPB getVersion() {
         return this.version_ == null ? VersionPB.getDefaultInstance() : this.version_;
      }

      public VersionPBOrBuilder getVersionOrBuilder() {
         return this.version_ == null ? VersionPB.getDefaultInstance() : this.version_;
      }

      public int getActivityLevelValue() {
         return this.activityLevel_;
      }

      public Redundancy_ActivityLevel getActivityLevel() {
         Redundancy_ActivityLevel result = Redundancy_ActivityLevel.forNumber(this.activityLevel_);
         return result == null ? Redundancy_ActivityLevel.UNRECOGNIZED : result;
      }

      public int getProjectStateValue() {
         return this.projectState_;
      }

      public Redundancy_ProjectState getProjectState() {
         Redundancy_ProjectState result = Redundancy_ProjectState.forNumber(this.projectState_);
         return result == null ? Redundancy_ProjectState.UNRECOGNIZED : result;
      }

      public long getModuleHash() {
         return this.moduleHash_;
      }

      public long getActiveTime() {
         return this.activeTime_;
      }

      public String getActiveMode() {
         Object ref = this.activeMode_;
         if (ref instanceof String) {
            return (String)ref;
         } else {
            ByteString bs = (ByteString)ref;
            String s = bs.toStringUtf8();
            this.activeMode_ = s;
            return s;
         }
      }

      public ByteString getActiveModeBytes() {
         Object ref = this.activeMode_;
         if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String)ref);
            this.activeMode_ = b;
            return b;
         } else {
            return (ByteString)ref;
         }
      }

      public String getEdition() {
         Object ref = this.edition_;
         if (ref instanceof String) {
            return (String)ref;
         } else {
            ByteString bs = (ByteString)ref;
            String s = bs.toStringUtf8();
            this.edition_ = s;
            return s;
         }
      }

      public ByteString getEditionBytes() {
         Object ref = this.edition_;
         if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String)ref);
            this.edition_ = b;
            return b;
         } else {
            return (ByteString)ref;
         }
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
         if (!GeneratedMessageV3.isStringEmpty(this.address_)) {
            GeneratedMessageV3.writeString(output, 1, this.address_);
         }

         for(int i = 0; i < this.urls_.size(); ++i) {
            output.writeMessage(2, this.urls_.get(i));
         }

         if ((this.bitField0_ & 1) != 0) {
            output.writeMessage(3, this.getVersion());
         }

         if (this.activityLevel_ != Redundancy_ActivityLevel.ActivityLevel_Undecided.getNumber()) {
            output.writeEnum(4, this.activityLevel_);
         }

         if (this.projectState_ != Redundancy_ProjectState.ProjectState_Unknown.getNumber()) {
            output.writeEnum(5, this.projectState_);
         }

         if (this.moduleHash_ != 0L) {
            output.writeInt64(6, this.moduleHash_);
         }

         if (this.activeTime_ != 0L) {
            output.writeInt64(7, this.activeTime_);
         }

         if (!GeneratedMessageV3.isStringEmpty(this.activeMode_)) {
            GeneratedMessageV3.writeString(output, 8, this.activeMode_);
         }

         if (!GeneratedMessageV3.isStringEmpty(this.edition_)) {
            GeneratedMessageV3.writeString(output, 9, this.edition_);
         }

         this.getUnknownFields().writeTo(output);
      }

      public int getSerializedSize() {
         int size = this.memoizedSize;
         if (size != -1) {
            return size;
         } else {
            size = 0;
            if (!GeneratedMessageV3.isStringEmpty(this.address_)) {
               size += GeneratedMessageV3.computeStringSize(1, this.address_);
            }

            for(int i = 0; i < this.urls_.size(); ++i) {
               size += CodedOutputStream.computeMessageSize(2, this.urls_.get(i));
            }

            if ((this.bitField0_ & 1) != 0) {
               size += CodedOutputStream.computeMessageSize(3, this.getVersion());
            }

            if (this.activityLevel_ != Redundancy_ActivityLevel.ActivityLevel_Undecided.getNumber()) {
               size += CodedOutputStream.computeEnumSize(4, this.activityLevel_);
            }

            if (this.projectState_ != Redundancy_ProjectState.ProjectState_Unknown.getNumber()) {
               size += CodedOutputStream.computeEnumSize(5, this.projectState_);
            }

            if (this.moduleHash_ != 0L) {
               size += CodedOutputStream.computeInt64Size(6, this.moduleHash_);
            }

            if (this.activeTime_ != 0L) {
               size += CodedOutputStream.computeInt64Size(7, this.activeTime_);
            }

            if (!GeneratedMessageV3.isStringEmpty(this.activeMode_)) {
               size += GeneratedMessageV3.computeStringSize(8, this.activeMode_);
            }

            if (!GeneratedMessageV3.isStringEmpty(this.edition_)) {
               size += GeneratedMessageV3.computeStringSize(9, this.edition_);
            }

            size += this.getUnknownFields().getSerializedSize();
            this.memoizedSize = size;
            return size;
         }
      }

      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         } else if (!(obj instanceof NodeInfoPB)) {
            return super.equals(obj);
         } else {
            NodeInfoPB other = (NodeInfoPB)obj;
            if (!this.getAddress().equals(other.getAddress())) {
               return false;
            } else if (!this.getUrlsList().equals(other.getUrlsList())) {
               return false;
            } else if (this.hasVersion() != other.hasVersion()) {
               return false;
            } else if (this.hasVersion() && !this.getVersion().equals(other.getVersion())) {
               return false;
            } else if (this.activityLevel_ != other.activityLevel_) {
               return false;
            } else if (this.projectState_ != other.projectState_) {
               return false;
            } else if (this.getModuleHash() != other.getModuleHash()) {
               return false;
            } else if (this.getActiveTime() != other.getActiveTime()) {
               return false;
            } else if (!this.getActiveMode().equals(other.getActiveMode())) {
               return false;
            } else if (!this.getEdition().equals(other.getEdition())) {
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
            hash = 37 * hash + 1;
            hash = 53 * hash + this.getAddress().hashCode();
            if (this.getUrlsCount() > 0) {
               hash = 37 * hash + 2;
               hash = 53 * hash + this.getUrlsList().hashCode();
            }

            if (this.hasVersion()) {
               hash = 37 * hash + 3;
               hash = 53 * hash + this.getVersion().hashCode();
            }

            hash = 37 * hash + 4;
            hash = 53 * hash + this.activityLevel_;
            hash = 37 * hash + 5;
            hash = 53 * hash + this.projectState_;
            hash = 37 * hash + 6;
            hash = 53 * hash + Internal.hashLong(this.getModuleHash());
            hash = 37 * hash + 7;
            hash = 53 * hash + Internal.hashLong(this.getActiveTime());
            hash = 37 * hash + 8;
            hash = 53 * hash + this.getActiveMode().hashCode();
            hash = 37 * hash + 9;
            hash = 53 * hash + this.getEdition().hashCode();
            hash = 29 * hash + this.getUnknownFields().hashCode();
            this.memoizedHashCode = hash;
            return hash;
         }
      }

      public static NodeInfoPB parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
         return (NodeInfoPB)PARSER.parseFrom(data);
      }

      public static NodeInfoPB parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (NodeInfoPB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static NodeInfoPB parseFrom(ByteString data) throws InvalidProtocolBufferException {
         return (NodeInfoPB)PARSER.parseFrom(data);
      }

      public static NodeInfoPB parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (NodeInfoPB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static NodeInfoPB parseFrom(byte[] data) throws InvalidProtocolBufferException {
         return (NodeInfoPB)PARSER.parseFrom(data);
      }

      public static NodeInfoPB parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (NodeInfoPB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static NodeInfoPB parseFrom(InputStream input) throws IOException {
         return (NodeInfoPB)GeneratedMessageV3.parseWithIOException(PARSER, input);
      }

      public static NodeInfoPB parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (NodeInfoPB)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
      }

      public static NodeInfoPB parseDelimitedFrom(InputStream input) throws IOException {
         return (NodeInfoPB)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
      }

      public static NodeInfoPB parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (NodeInfoPB)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
      }

      public static NodeInfoPB parseFrom(CodedInputStream input) throws IOException {
         return (NodeInfoPB)GeneratedMessageV3.parseWithIOException(PARSER, input);
      }

      public static NodeInfoPB parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (NodeInfoPB)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
      }

      public NodeInfoPB.Builder newBuilderForType() {
         return newBuilder();
      }

      public static NodeInfoPB.Builder newBuilder() {
         return DEFAULT_INSTANCE.toBuilder();
      }

      public static NodeInfoPB.Builder newBuilder(NodeInfoPB prototype) {
         return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
      }

      public NodeInfoPB.Builder toBuilder() {
         return this == DEFAULT_INSTANCE ? new NodeInfoPB.Builder() : (new NodeInfoPB.Builder()).mergeFrom(this);
      }

      protected NodeInfoPB.Builder newBuilderForType(BuilderParent parent) {
         NodeInfoPB.Builder builder = new NodeInfoPB.Builder(parent);
         return builder;
      }

      public static NodeInfoPB getDefaultInstance() {
         return DEFAULT_INSTANCE;
      }

      public static Parser<NodeInfoPB> parser() {
         return PARSER;
      }

      public Parser<NodeInfoPB> getParserForType() {
         return PARSER;
      }

      public NodeInfoPB getDefaultInstanceForType() {
         return DEFAULT_INSTANCE;
      }

      public static final class Builder extends GeneratedMessageV3.Builder<NodeInfoPB.Builder> implements NodeInfoPBOrBuilder {
         private int bitField0_;
         private Object address_;
         private List<HttpURL_PB> urls_;
         private RepeatedFieldBuilderV3<HttpURL_PB, HttpURL_PB.Builder, HttpURL_PBOrBuilder> urlsBuilder_;
         private VersionPB version_;
         private SingleFieldBuilderV3<VersionPB, VersionPB.Builder, VersionPBOrBuilder> versionBuilder_;
         private int activityLevel_;
         private int projectState_;
         private long moduleHash_;
         private long activeTime_;
         private Object activeMode_;
         private Object edition_;

         public static final Descriptor getDescriptor() {
            return NodeInfoProto.internal_static_gateway_protobuf_NodeInfoPB_descriptor;
         }

         protected FieldAccessorTable internalGetFieldAccessorTable() {
            return NodeInfoProto.internal_static_gateway_protobuf_NodeInfoPB_fieldAccessorTable.ensureFieldAccessorsInitialized(NodeInfoPB.class, NodeInfoPB.Builder.class);
         }

         private Builder() {
            this.address_ = "";
            this.urls_ = Collections.emptyList();
            this.activityLevel_ = 0;
            this.projectState_ = 0;
            this.activeMode_ = "";
            this.edition_ = "";
            this.maybeForceBuilderInitialization();
         }

         private Builder(BuilderParent parent) {
            super(parent);
            this.address_ = "";
            this.urls_ = Collections.emptyList();
            this.activityLevel_ = 0;
            this.projectState_ = 0;
            this.activeMode_ = "";
            this.edition_ = "";
            this.maybeForceBuilderInitialization();
         }

         private void maybeForceBuilderInitialization() {
            if (NodeInfoPB.alwaysUseFieldBuilders) {
               this.getUrlsFieldBuilder();
               this.getVersionFieldBuilder();
            }

         }

         public NodeInfoPB.Builder clear() {
            super.clear();
            this.bitField0_ = 0;
            this.address_ = "";
            if (this.urlsBuilder_ == null) {
               this.urls_ = Collections.emptyList();
            } else {
               this.urls_ = null;
               this.urlsBuilder_.clear();
            }

            this.bitField0_ &= -3;
            this.version_ = null;
            if (this.versionBuilder_ != null) {
               this.versionBuilder_.dispose();
               this.versionBuilder_ = null;
            }

            this.activityLevel_ = 0;
            this.projectState_ = 0;
            this.moduleHash_ = 0L;
            this.activeTime_ = 0L;
            this.activeMode_ = "";
            this.edition_ = "";
            return this;
         }

         public Descriptor getDescriptorForType() {
            return NodeInfoProto.internal_static_gateway_protobuf_NodeInfoPB_descriptor;
         }

         public NodeInfoPB getDefaultInstanceForType() {
            return NodeInfoPB.getDefaultInstance();
         }

         public NodeInfoPB build() {
            NodeInfoPB result = this.buildPartial();
            if (!result.isInitialized()) {
               throw newUninitializedMessageException(result);
            } else {
               return result;
            }
         }

         public NodeInfoPB buildPartial() {
            NodeInfoPB result = new NodeInfoPB(this);
            this.buildPartialRepeatedFields(result);
            if (this.bitField0_ != 0) {
               this.buildPartial0(result);
            }

            this.onBuilt();
            return result;
         }

         private void buildPartialRepeatedFields(NodeInfoPB result) {
            if (this.urlsBuilder_ == null) {
               if ((this.bitField0_ & 2) != 0) {
                  this.urls_ = Collections.unmodifiableList(this.urls_);
                  this.bitField0_ &= -3;
               }

               result.urls_ = this.urls_;
            } else {
               result.urls_ = this.urlsBuilder_.build();
            }

         }

         private void buildPartial0(NodeInfoPB result) {
            int from_bitField0_ = this.bitField0_;
            if ((from_bitField0_ & 1) != 0) {
               result.address_ = this.address_;
            }

            int to_bitField0_ = 0;
            if ((from_bitField0_ & 4) != 0) {
               result.version_ = this.versionBuilder_ == null ? this.version_ : (VersionPB)this.versionBuilder_.build();
               to_bitField0_ |= 1;
            }

            if ((from_bitField0_ & 8) != 0) {
               result.activityLevel_ = this.activityLevel_;
            }

            if ((from_bitField0_ & 16) != 0) {
               result.projectState_ = this.projectState_;
            }

            if ((from_bitField0_ & 32) != 0) {
               result.moduleHash_ = this.moduleHash_;
            }

            if ((from_bitField0_ & 64) != 0) {
               result.activeTime_ = this.activeTime_;
            }

            if ((from_bitField0_ & 128) != 0) {
               result.activeMode_ = this.activeMode_;
            }

            if ((from_bitField0_ & 256) != 0) {
               result.edition_ = this.edition_;
            }

            result.bitField0_ |= to_bitField0_;
         }

         public NodeInfoPB.Builder clone() {
            return (NodeInfoPB.Builder)super.clone();
         }

         public NodeInfoPB.Builder setField(FieldDescriptor field, Object value) {
            return (NodeInfoPB.Builder)super.setField(field, value);
         }

         public NodeInfoPB.Builder clearField(FieldDescriptor field) {
            return (NodeInfoPB.Builder)super.clearField(field);
         }

         public NodeInfoPB.Builder clearOneof(OneofDescriptor oneof) {
            return (NodeInfoPB.Builder)super.clearOneof(oneof);
         }

         public NodeInfoPB.Builder setRepeatedField(FieldDescriptor field, int index, Object value) {
            return (NodeInfoPB.Builder)super.setRepeatedField(field, index, value);
         }

         public NodeInfoPB.Builder addRepeatedField(FieldDescriptor field, Object value) {
            return (NodeInfoPB.Builder)super.addRepeatedField(field, value);
         }

         public NodeInfoPB.Builder mergeFrom(Message other) {
            if (other instanceof NodeInfoPB) {
               return this.mergeFrom((NodeInfoPB)other);
            } else {
               super.mergeFrom(other);
               return this;
            }
         }

         public NodeInfoPB.Builder mergeFrom(NodeInfoPB other) {
            if (other == NodeInfoPB.getDefaultInstance()) {
               return this;
            } else {
               if (!other.getAddress().isEmpty()) {
                  this.address_ = other.address_;
                  this.bitField0_ |= 1;
                  this.onChanged();
               }

               if (this.urlsBuilder_ == null) {
                  if (!other.urls_.isEmpty()) {
                     if (this.urls_.isEmpty()) {
                        this.urls_ = other.urls_;
                        this.bitField0_ &= -3;
                     } else {
                        this.ensureUrlsIsMutable();
                        this.urls_.addAll(other.urls_);
                     }

                     this.onChanged();
                  }
               } else if (!other.urls_.isEmpty()) {
                  if (this.urlsBuilder_.isEmpty()) {
                     this.urlsBuilder_.dispose();
                     this.urlsBuilder_ = null;
                     this.urls_ = other.urls_;
                     this.bitField0_ &= -3;
                     this.urlsBuilder_ = NodeInfoPB.alwaysUseFieldBuilders ? this.getUrlsFieldBuilder() : null;
                  } else {
                     this.urlsBuilder_.addAllMessages(other.urls_);
                  }
               }

               if (other.hasVersion()) {
                  this.mergeVersion(other.getVersion());
               }

               if (other.activityLevel_ != 0) {
                  this.setActivityLevelValue(other.getActivityLevelValue());
               }

               if (other.projectState_ != 0) {
                  this.setProjectStateValue(other.getProjectStateValue());
               }

               if (other.getModuleHash() != 0L) {
                  this.setModuleHash(other.getModuleHash());
               }

               if (other.getActiveTime() != 0L) {
                  this.setActiveTime(other.getActiveTime());
               }

               if (!other.getActiveMode().isEmpty()) {
                  this.activeMode_ = other.activeMode_;
                  this.bitField0_ |= 128;
                  this.onChanged();
               }

               if (!other.getEdition().isEmpty()) {
                  this.edition_ = other.edition_;
                  this.bitField0_ |= 256;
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

         public NodeInfoPB.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            if (extensionRegistry == null) {
               throw new NullPointerException();
            } else {
               try {
                  boolean done = false;

                  while(!done) {
                     int tag = input.readTag();
                     switch(tag) {
                     case 0:
                        done = true;
                        break;
                     case 10:
                        this.address_ = input.readStringRequireUtf8();
                        this.bitField0_ |= 1;
                        break;
                     case 18:
                        HttpURL_PB m = (HttpURL_PB)input.readMessage(HttpURL_PB.parser(), extensionRegistry);
                        if (this.urlsBuilder_ == null) {
                           this.ensureUrlsIsMutable();
                           this.urls_.add(m);
                        } else {
                           this.urlsBuilder_.addMessage(m);
                        }
                        break;
                     case 26:
                        input.readMessage(this.getVersionFieldBuilder().getBuilder(), extensionRegistry);
                        this.bitField0_ |= 4;
                        break;
                     case 32:
                        this.activityLevel_ = input.readEnum();
                        this.bitField0_ |= 8;
                        break;
                     case 40:
                        this.projectState_ = input.readEnum();
                        this.bitField0_ |= 16;
                        break;
                     case 48:
                        this.moduleHash_ = input.readInt64();
                        this.bitField0_ |= 32;
                        break;
                     case 56:
                        this.activeTime_ = input.readInt64();
                        this.bitField0_ |= 64;
                        break;
                     case 66:
                        this.activeMode_ = input.readStringRequireUtf8();
                        this.bitField0_ |= 128;
                        break;
                     case 74:
                        this.edition_ = input.readStringRequireUtf8();
                        this.bitField0_ |= 256;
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

         public String getAddress() {
            Object ref = this.address_;
            if (!(ref instanceof String)) {
               ByteString bs = (ByteString)ref;
               String s = bs.toStringUtf8();
               this.address_ = s;
               return s;
            } else {
               return (String)ref;
            }
         }

         public ByteString getAddressBytes() {
            Object ref = this.address_;
            if (ref instanceof String) {
               ByteString b = ByteString.copyFromUtf8((String)ref);
               this.address_ = b;
               return b;
            } else {
               return (ByteString)ref;
            }
         }

         public NodeInfoPB.Builder setAddress(String value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.address_ = value;
               this.bitField0_ |= 1;
               this.onChanged();
               return this;
            }
         }

         public NodeInfoPB.Builder clearAddress() {
            this.address_ = NodeInfoPB.getDefaultInstance().getAddress();
            this.bitField0_ &= -2;
            this.onChanged();
            return this;
         }

         public NodeInfoPB.Builder setAddressBytes(ByteString value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               NodeInfoPB.checkByteStringIsUtf8(value);
               this.address_ = value;
               this.bitField0_ |= 1;
               this.onChanged();
               return this;
            }
         }

         private void ensureUrlsIsMutable() {
            if ((this.bitField0_ & 2) == 0) {
               this.urls_ = new ArrayList<>(this.urls_);
               this.bitField0_ |= 2;
            }

         }

         public List<HttpURL_PB> getUrlsList() {
            return this.urlsBuilder_ == null ? Collections.unmodifiableList(this.urls_) : this.urlsBuilder_.getMessageList();
         }

         public int getUrlsCount() {
            return this.urlsBuilder_ == null ? this.urls_.size() : this.urlsBuilder_.getCount();
         }

         public HttpURL_PB getUrls(int index) {
            return this.urlsBuilder_ == null ? this.urls_.get(index) : (HttpURL_PB)this.urlsBuilder_.getMessage(index);
         }

         public NodeInfoPB.Builder setUrls(int index, HttpURL_PB value) {
            if (this.urlsBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.ensureUrlsIsMutable();
               this.urls_.set(index, value);
               this.onChanged();
            } else {
               this.urlsBuilder_.setMessage(index, value);
            }

            return this;
         }

         public NodeInfoPB.Builder setUrls(int index, HttpURL_PB.Builder builderForValue) {
            if (this.urlsBuilder_ == null) {
               this.ensureUrlsIsMutable();
               this.urls_.set(index, builderForValue.build());
               this.onChanged();
            } else {
               this.urlsBuilder_.setMessage(index, builderForValue.build());
            }

            return this;
         }

         public NodeInfoPB.Builder addUrls(HttpURL_PB value) {
            if (this.urlsBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.ensureUrlsIsMutable();
               this.urls_.add(value);
               this.onChanged();
            } else {
               this.urlsBuilder_.addMessage(value);
            }

            return this;
         }

         public NodeInfoPB.Builder addUrls(int index, HttpURL_PB value) {
            if (this.urlsBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.ensureUrlsIsMutable();
               this.urls_.add(index, value);
               this.onChanged();
            } else {
               this.urlsBuilder_.addMessage(index, value);
            }

            return this;
         }

         public NodeInfoPB.Builder addUrls(HttpURL_PB.Builder builderForValue) {
            if (this.urlsBuilder_ == null) {
               this.ensureUrlsIsMutable();
               this.urls_.add(builderForValue.build());
               this.onChanged();
            } else {
               this.urlsBuilder_.addMessage(builderForValue.build());
            }

            return this;
         }

         public NodeInfoPB.Builder addUrls(int index, HttpURL_PB.Builder builderForValue) {
            if (this.urlsBuilder_ == null) {
               this.ensureUrlsIsMutable();
               this.urls_.add(index, builderForValue.build());
               this.onChanged();
            } else {
               this.urlsBuilder_.addMessage(index, builderForValue.build());
            }

            return this;
         }

         public NodeInfoPB.Builder addAllUrls(Iterable<? extends HttpURL_PB> values) {
            if (this.urlsBuilder_ == null) {
               this.ensureUrlsIsMutable();
               AbstractMessageLite.Builder.addAll(values, this.urls_);
               this.onChanged();
            } else {
               this.urlsBuilder_.addAllMessages(values);
            }

            return this;
         }

         public NodeInfoPB.Builder clearUrls() {
            if (this.urlsBuilder_ == null) {
               this.urls_ = Collections.emptyList();
               this.bitField0_ &= -3;
               this.onChanged();
            } else {
               this.urlsBuilder_.clear();
            }

            return this;
         }

         public NodeInfoPB.Builder removeUrls(int index) {
            if (this.urlsBuilder_ == null) {
               this.ensureUrlsIsMutable();
               this.urls_.remove(index);
               this.onChanged();
            } else {
               this.urlsBuilder_.remove(index);
            }

            return this;
         }

         public HttpURL_PB.Builder getUrlsBuilder(int index) {
            return (HttpURL_PB.Builder)this.getUrlsFieldBuilder().getBuilder(index);
         }

         public HttpURL_PBOrBuilder getUrlsOrBuilder(int index) {
            return this.urlsBuilder_ == null ? this.urls_.get(index) : (HttpURL_PBOrBuilder)this.urlsBuilder_.getMessageOrBuilder(index);
         }

         public List<? extends HttpURL_PBOrBuilder> getUrlsOrBuilderList() {
            return this.urlsBuilder_ != null ? this.urlsBuilder_.getMessageOrBuilderList() : Collections.unmodifiableList(this.urls_);
         }

         public HttpURL_PB.Builder addUrlsBuilder() {
            return (HttpURL_PB.Builder)this.getUrlsFieldBuilder().addBuilder(HttpURL_PB.getDefaultInstance());
         }

         public HttpURL_PB.Builder addUrlsBuilder(int index) {
            return (HttpURL_PB.Builder)this.getUrlsFieldBuilder().addBuilder(index, HttpURL_PB.getDefaultInstance());
         }

         public List<HttpURL_PB.Builder> getUrlsBuilderList() {
            return this.getUrlsFieldBuilder().getBuilderList();
         }

         private RepeatedFieldBuilderV3<HttpURL_PB, HttpURL_PB.Builder, HttpURL_PBOrBuilder> getUrlsFieldBuilder() {
            if (this.urlsBuilder_ == null) {
               this.urlsBuilder_ = new RepeatedFieldBuilderV3(this.urls_, (this.bitField0_ & 2) != 0, this.getParentForChildren(), this.isClean());
               this.urls_ = null;
            }

            return this.urlsBuilder_;
         }

         public boolean hasVersion() {
            return (this.bitField0_ & 4) != 0;
         }

         public VersionPB getVersion() {
            if (this.versionBuilder_ == null) {
               return this.version_ == null ? VersionPB.getDefaultInstance() : this.version_;
            } else {
               return (VersionPB)this.versionBuilder_.getMessage();
            }
         }

         public NodeInfoPB.Builder setVersion(VersionPB value) {
            if (this.versionBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.version_ = value;
            } else {
               this.versionBuilder_.setMessage(value);
            }

            this.bitField0_ |= 4;
            this.onChanged();
            return this;
         }

         public NodeInfoPB.Builder setVersion(VersionPB.Builder builderForValue) {
            if (this.versionBuilder_ == null) {
               this.version_ = builderForValue.build();
            } else {
               this.versionBuilder_.setMessage(builderForValue.build());
            }

            this.bitField0_ |= 4;
            this.onChanged();
            return this;
         }

         public NodeInfoPB.Builder mergeVersion(VersionPB value) {
            if (this.versionBuilder_ == null) {
               if ((this.bitField0_ & 4) != 0 && this.version_ != null && this.version_ != VersionPB.getDefaultInstance()) {
                  this.getVersionBuilder().mergeFrom(value);
               } else {
                  this.version_ = value;
               }
            } else {
               this.versionBuilder_.mergeFrom(value);
            }

            if (this.version_ != null) {
               this.bitField0_ |= 4;
               this.onChanged();
            }

            return this;
         }

         public NodeInfoPB.Builder clearVersion() {
            this.bitField0_ &= -5;
            this.version_ = null;
            if (this.versionBuilder_ != null) {
               this.versionBuilder_.dispose();
               this.versionBuilder_ = null;
            }

            this.onChanged();
            return this;
         }

         public VersionPB.Builder getVersionBuilder() {
            this.bitField0_ |= 4;
            this.onChanged();
            return (VersionPB.Builder)this.getVersionFieldBuilder().getBuilder();
         }

         public VersionPBOrBuilder getVersionOrBuilder() {
            if (this.versionBuilder_ != null) {
               return (VersionPBOrBuilder)this.versionBuilder_.getMessageOrBuilder();
            } else {
               return this.version_ == null ? VersionPB.getDefaultInstance() : this.version_;
            }
         }

         private SingleFieldBuilderV3<VersionPB, VersionPB.Builder, VersionPBOrBuilder> getVersionFieldBuilder() {
            if (this.versionBuilder_ == null) {
               this.versionBuilder_ = new SingleFieldBuilderV3(this.getVersion(), this.getParentForChildren(), this.isClean());
               this.version_ = null;
            }

            return this.versionBuilder_;
         }

         public int getActivityLevelValue() {
            return this.activityLevel_;
         }

         public NodeInfoPB.Builder setActivityLevelValue(int value) {
            this.activityLevel_ = value;
            this.bitField0_ |= 8;
            this.onChanged();
            return this;
         }

         public Redundancy_ActivityLevel getActivityLevel() {
            Redundancy_ActivityLevel result = Redundancy_ActivityLevel.forNumber(this.activityLevel_);
            return result == null ? Redundancy_ActivityLevel.UNRECOGNIZED : result;
         }

         public NodeInfoPB.Builder setActivityLevel(Redundancy_ActivityLevel value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.bitField0_ |= 8;
               this.activityLevel_ = value.getNumber();
               this.onChanged();
               return this;
            }
         }

         public NodeInfoPB.Builder clearActivityLevel() {
            this.bitField0_ &= -9;
            this.activityLevel_ = 0;
            this.onChanged();
            return this;
         }

         public int getProjectStateValue() {
            return this.projectState_;
         }

         public NodeInfoPB.Builder setProjectStateValue(int value) {
            this.projectState_ = value;
            this.bitField0_ |= 16;
            this.onChanged();
            return this;
         }

         public Redundancy_ProjectState getProjectState() {
            Redundancy_ProjectState result = Redundancy_ProjectState.forNumber(this.projectState_);
            return result == null ? Redundancy_ProjectState.UNRECOGNIZED : result;
         }

         public NodeInfoPB.Builder setProjectState(Redundancy_ProjectState value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.bitField0_ |= 16;
               this.projectState_ = value.getNumber();
               this.onChanged();
               return this;
            }
         }

         public NodeInfoPB.Builder clearProjectState() {
            this.bitField0_ &= -17;
            this.projectState_ = 0;
            this.onChanged();
            return this;
         }

         public long getModuleHash() {
            return this.moduleHash_;
         }

         public NodeInfoPB.Builder setModuleHash(long value) {
            this.moduleHash_ = value;
            this.bitField0_ |= 32;
            this.onChanged();
            return this;
         }

         public NodeInfoPB.Builder clearModuleHash() {
            this.bitField0_ &= -33;
            this.moduleHash_ = 0L;
            this.onChanged();
            return this;
         }

         public long getActiveTime() {
            return this.activeTime_;
         }

         public NodeInfoPB.Builder setActiveTime(long value) {
            this.activeTime_ = value;
            this.bitField0_ |= 64;
            this.onChanged();
            return this;
         }

         public NodeInfoPB.Builder clearActiveTime() {
            this.bitField0_ &= -65;
            this.activeTime_ = 0L;
            this.onChanged();
            return this;
         }

         public String getActiveMode() {
            Object ref = this.activeMode_;
            if (!(ref instanceof String)) {
               ByteString bs = (ByteString)ref;
               String s = bs.toStringUtf8();
               this.activeMode_ = s;
               return s;
            } else {
               return (String)ref;
            }
         }

         public ByteString getActiveModeBytes() {
            Object ref = this.activeMode_;
            if (ref instanceof String) {
               ByteString b = ByteString.copyFromUtf8((String)ref);
               this.activeMode_ = b;
               return b;
            } else {
               return (ByteString)ref;
            }
         }

         public NodeInfoPB.Builder setActiveMode(String value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.activeMode_ = value;
               this.bitField0_ |= 128;
               this.onChanged();
               return this;
            }
         }

         public NodeInfoPB.Builder clearActiveMode() {
            this.activeMode_ = NodeInfoPB.getDefaultInstance().getActiveMode();
            this.bitField0_ &= -129;
            this.onChanged();
            return this;
         }

         public NodeInfoPB.Builder setActiveModeBytes(ByteString value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               NodeInfoPB.checkByteStringIsUtf8(value);
               this.activeMode_ = value;
               this.bitField0_ |= 128;
               this.onChanged();
               return this;
            }
         }

         public String getEdition() {
            Object ref = this.edition_;
            if (!(ref instanceof String)) {
               ByteString bs = (ByteString)ref;
               String s = bs.toStringUtf8();
               this.edition_ = s;
               return s;
            } else {
               return (String)ref;
            }
         }

         public ByteString getEditionBytes() {
            Object ref = this.edition_;
            if (ref instanceof String) {
               ByteString b = ByteString.copyFromUtf8((String)ref);
               this.edition_ = b;
               return b;
            } else {
               return (ByteString)ref;
            }
         }

         public NodeInfoPB.Builder setEdition(String value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.edition_ = value;
               this.bitField0_ |= 256;
               this.onChanged();
               return this;
            }
         }

         public NodeInfoPB.Builder clearEdition() {
            this.edition_ = NodeInfoPB.getDefaultInstance().getEdition();
            this.bitField0_ &= -257;
            this.onChanged();
            return this;
         }

         public NodeInfoPB.Builder setEditionBytes(ByteString value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               NodeInfoPB.checkByteStringIsUtf8(value);
               this.edition_ = value;
               this.bitField0_ |= 256;
               this.onChanged();
               return this;
            }
         }

         public final NodeInfoPB.Builder setUnknownFields(UnknownFieldSet unknownFields) {
            return (NodeInfoPB.Builder)super.setUnknownFields(unknownFields);
         }

         public final NodeInfoPB.Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
            return (NodeInfoPB.Builder)super.mergeUnknownFields(unknownFields);
         }
      }
   }
}
