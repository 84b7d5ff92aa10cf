package com.garvozo.ignition.common.protocolbuffers;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.OneofDescriptor;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;
import com.garvozo.ignition.common.protocolbuffers.BasicPropertySetProto.BasicPropertySetPB;
import com.garvozo.ignition.common.protocolbuffers.BasicPropertySetProto.BasicPropertySetPBOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BrowseFilterProto {
   private BrowseFilterProto() {
   }

   public static void registerAllExtensions(ExtensionRegistryLite registry) {
   }

   public static void registerAllExtensions(ExtensionRegistry registry) {
      registerAllExtensions((ExtensionRegistryLite)registry);
   }

   public static com.google.protobuf.Descriptors.FileDescriptor getDescriptor() {
      return descriptor;
   }

   private static com.google.protobuf.Descriptors.FileDescriptor descriptor;
   private static final Descriptors.Descriptor internal_static_common_protobuf_BrowseFilterPB_descriptor;
   private static final GeneratedMessageV3.FieldAccessorTable internal_static_common_protobuf_BrowseFilterPB_fieldAccessorTable;
   private static final Descriptors.Descriptor internal_static_common_protobuf_NameFilterPB_descriptor;
   private static final GeneratedMessageV3.FieldAccessorTable internal_static_common_protobuf_NameFilterPB_fieldAccessorTable;
   private static final Descriptors.Descriptor internal_static_common_protobuf_MetaPB_descriptor;
   private static final GeneratedMessageV3.FieldAccessorTable internal_static_common_protobuf_MetaPB_fieldAccessorTable;

   static {
      String[] descriptorData = new String[]{"\n#common/protobuf/browse_filter.proto\u0012\u000fcommon.protobuf\u001a(common/protobuf/basic_property_set.proto\"\u00f0\u0003\n\u000eBrowseFilterPB\u00122\n\u000bnameFilters\u0018\u0001 \u0003(\u000b2\u001d.common.protobuf.NameFilterPB\u0012<\n\nproperties\u0018\u0002 \u0001(\u000b2#.common.protobuf.BasicPropertySetPBH\u0000\u0088\u0001\u0001\u0012C\n\u0011excludeProperties\u0018\u0003 \u0001(\u000b2#.common.protobuf.BasicPropertySetPBH\u0001\u0088\u0001\u0001\u0012\u0012\n\nmaxResults\u0018\u0004 \u0001(\u0005\u0012\u000e\n\u0006offset\u0018\u0005 \u0001(\u0005\u0012\u001e\n\u0011continuationPoint\u0018\u0006 \u0001(\tH\u0002\u0088\u0001\u0001\u0012\u0011\n\trecursive\u0018\u0007 \u0001(\b\u00128\n\u0006traits\u0018\b \u0001(\u000b2#.common.protobuf.BasicPropertySetPBH\u0003\u0088\u0001\u0001\u0012*\n\u0004meta\u0018\t \u0001(\u000b2\u0017.common.protobuf.MetaPBH\u0004\u0088\u0001\u0001\u0012\u001b\n\u0013includeAlarmMetrics\u0018\n \u0001(\bB\r\n\u000b_propertiesB\u0014\n\u0012_excludePropertiesB\u0014\n\u0012_continuationPointB\t\n\u0007_traitsB\u0007\n\u0005_meta\"/\n\fNameFilterPB\u0012\u000e\n\u0006typeId\u0018\u0001 \u0001(\t\u0012\u000f\n\u0007filters\u0018\u0002 \u0003(\t\"$\n\u0006MetaPB\u0012\u001a\n\u0012addFolderOverrides\u0018\u0001 \u0001(\bBL\n7com.inductiveautomation.ignition.common.protocolbuffersB\u0011BrowseFilterProtob\u0006proto3"};
      descriptor = com.google.protobuf.Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new com.google.protobuf.Descriptors.FileDescriptor[]{BasicPropertySetProto.getDescriptor()});
      internal_static_common_protobuf_BrowseFilterPB_descriptor = (com.google.protobuf.Descriptors.Descriptor)getDescriptor().getMessageTypes().get(0);
      internal_static_common_protobuf_BrowseFilterPB_fieldAccessorTable = new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(internal_static_common_protobuf_BrowseFilterPB_descriptor, new String[]{"NameFilters", "Properties", "ExcludeProperties", "MaxResults", "Offset", "ContinuationPoint", "Recursive", "Traits", "Meta", "IncludeAlarmMetrics"});
      internal_static_common_protobuf_NameFilterPB_descriptor = (com.google.protobuf.Descriptors.Descriptor)getDescriptor().getMessageTypes().get(1);
      internal_static_common_protobuf_NameFilterPB_fieldAccessorTable = new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(internal_static_common_protobuf_NameFilterPB_descriptor, new String[]{"TypeId", "Filters"});
      internal_static_common_protobuf_MetaPB_descriptor = (com.google.protobuf.Descriptors.Descriptor)getDescriptor().getMessageTypes().get(2);
      internal_static_common_protobuf_MetaPB_fieldAccessorTable = new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(internal_static_common_protobuf_MetaPB_descriptor, new String[]{"AddFolderOverrides"});
      BasicPropertySetProto.getDescriptor();
   }

   public interface BrowseFilterPBOrBuilder extends MessageOrBuilder {
      List<NameFilterPB> getNameFiltersList();

      NameFilterPB getNameFilters(int index);

      int getNameFiltersCount();

      List<? extends NameFilterPBOrBuilder> getNameFiltersOrBuilderList();

      NameFilterPBOrBuilder getNameFiltersOrBuilder(int index);

      boolean hasProperties();

      BasicPropertySetPB getProperties();

      BasicPropertySetPBOrBuilder getPropertiesOrBuilder();

      boolean hasExcludeProperties();

      BasicPropertySetPB getExcludeProperties();

      BasicPropertySetPBOrBuilder getExcludePropertiesOrBuilder();

      int getMaxResults();

      int getOffset();

      boolean hasContinuationPoint();

      String getContinuationPoint();

      ByteString getContinuationPointBytes();

      boolean getRecursive();

      boolean hasTraits();

      BasicPropertySetPB getTraits();

      BasicPropertySetPBOrBuilder getTraitsOrBuilder();

      boolean hasMeta();

      MetaPB getMeta();

      MetaPBOrBuilder getMetaOrBuilder();

      boolean getIncludeAlarmMetrics();
   }

   public static final class BrowseFilterPB extends GeneratedMessageV3 implements BrowseFilterPBOrBuilder {
      private static final long serialVersionUID = 0L;
      private int bitField0_;
      public static final int NAMEFILTERS_FIELD_NUMBER = 1;
      private List<NameFilterPB> nameFilters_;
      public static final int PROPERTIES_FIELD_NUMBER = 2;
      private BasicPropertySetPB properties_;
      public static final int EXCLUDEPROPERTIES_FIELD_NUMBER = 3;
      private BasicPropertySetPB excludeProperties_;
      public static final int MAXRESULTS_FIELD_NUMBER = 4;
      private int maxResults_;
      public static final int OFFSET_FIELD_NUMBER = 5;
      private int offset_;
      public static final int CONTINUATIONPOINT_FIELD_NUMBER = 6;
      private volatile Object continuationPoint_;
      public static final int RECURSIVE_FIELD_NUMBER = 7;
      private boolean recursive_;
      public static final int TRAITS_FIELD_NUMBER = 8;
      private BasicPropertySetPB traits_;
      public static final int META_FIELD_NUMBER = 9;
      private MetaPB meta_;
      public static final int INCLUDEALARMMETRICS_FIELD_NUMBER = 10;
      private boolean includeAlarmMetrics_;
      private byte memoizedIsInitialized;
      private static final BrowseFilterPB DEFAULT_INSTANCE = new BrowseFilterPB();
      private static final Parser<BrowseFilterPB> PARSER = new AbstractParser<BrowseFilterPB>() {
         public BrowseFilterPB parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            Builder builder = BrowseFilterProto.BrowseFilterPB.newBuilder();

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

      private BrowseFilterPB(GeneratedMessageV3.Builder<?> builder) {
         super(builder);
         this.maxResults_ = 0;
         this.offset_ = 0;
         this.continuationPoint_ = "";
         this.recursive_ = false;
         this.includeAlarmMetrics_ = false;
         this.memoizedIsInitialized = -1;
      }

      private BrowseFilterPB() {
         this.maxResults_ = 0;
         this.offset_ = 0;
         this.continuationPoint_ = "";
         this.recursive_ = false;
         this.includeAlarmMetrics_ = false;
         this.memoizedIsInitialized = -1;
         this.nameFilters_ = Collections.emptyList();
         this.continuationPoint_ = "";
      }

      protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
         return new BrowseFilterPB();
      }

      public static final Descriptor getDescriptor() {
         return BrowseFilterProto.internal_static_common_protobuf_BrowseFilterPB_descriptor;
      }

      protected FieldAccessorTable internalGetFieldAccessorTable() {
         return BrowseFilterProto.internal_static_common_protobuf_BrowseFilterPB_fieldAccessorTable.ensureFieldAccessorsInitialized(BrowseFilterPB.class, Builder.class);
      }

      public List<NameFilterPB> getNameFiltersList() {
         return this.nameFilters_;
      }

      public List<? extends NameFilterPBOrBuilder> getNameFiltersOrBuilderList() {
         return this.nameFilters_;
      }

      public int getNameFiltersCount() {
         return this.nameFilters_.size();
      }

      public NameFilterPB getNameFilters(int index) {
         return this.nameFilters_.get(index);
      }

      public NameFilterPBOrBuilder getNameFiltersOrBuilder(int index) {
         return this.nameFilters_.get(index);
      }

      public boolean hasProperties() {
         return (this.bitField0_ & 1) != 0;
      }

      public BasicPropertySetPB getProperties() {
         return this.properties_ == null ? BasicPropertySetPB.getDefaultInstance() : this.properties_;
      }

      public BasicPropertySetPBOrBuilder getPropertiesOrBuilder() {
         return this.properties_ == null ? BasicPropertySetPB.getDefaultInstance() : this.properties_;
      }

      public boolean hasExcludeProperties() {
         return (this.bitField0_ & 2) != 0;
      }

      public BasicPropertySetPB getExcludeProperties() {
         return this.excludeProperties_ == null ? BasicPropertySetPB.getDefaultInstance() : this.excludeProperties_;
      }

      public BasicPropertySetPBOrBuilder getExcludePropertiesOrBuilder() {
         return this.excludeProperties_ == null ? BasicPropertySetPB.getDefaultInstance() : this.excludeProperties_;
      }

      public int getMaxResults() {
         return this.maxResults_;
      }

      public int getOffset() {
         return this.offset_;
      }

      public boolean hasContinuationPoint() {
         return (this.bitField0_ & 4) != 0;
      }

      public String getContinuationPoint() {
         Object ref = this.continuationPoint_;
         if (ref instanceof String) {
            return (String)ref;
         } else {
            ByteString bs = (ByteString)ref;
            String s = bs.toStringUtf8();
            this.continuationPoint_ = s;
            return s;
         }
      }

      public ByteString getContinuationPointBytes() {
         Object ref = this.continuationPoint_;
         if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String)ref);
            this.continuationPoint_ = b;
            return b;
         } else {
            return (ByteString)ref;
         }
      }

      public boolean getRecursive() {
         return this.recursive_;
      }

      public boolean hasTraits() {
         return (this.bitField0_ & 8) != 0;
      }

      public BasicPropertySetPB getTraits() {
         return this.traits_ == null ? BasicPropertySetPB.getDefaultInstance() : this.traits_;
      }

      public BasicPropertySetPBOrBuilder getTraitsOrBuilder() {
         return this.traits_ == null ? BasicPropertySetPB.getDefaultInstance() : this.traits_;
      }

      public boolean hasMeta() {
         return (this.bitField0_ & 16) != 0;
      }

      public MetaPB getMeta() {
         return this.meta_ == null ? MetaPB.getDefaultInstance() : this.meta_;
      }

      public MetaPBOrBuilder getMetaOrBuilder() {
         return this.meta_ == null ? MetaPB.getDefaultInstance() : this.meta_;
      }

      public boolean getIncludeAlarmMetrics() {
         return this.includeAlarmMetrics_;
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
         for(int i = 0; i < this.nameFilters_.size(); ++i) {
            output.writeMessage(1, this.nameFilters_.get(i));
         }

         if ((this.bitField0_ & 1) != 0) {
            output.writeMessage(2, this.getProperties());
         }

         if ((this.bitField0_ & 2) != 0) {
            output.writeMessage(3, this.getExcludeProperties());
         }

         if (this.maxResults_ != 0) {
            output.writeInt32(4, this.maxResults_);
         }

         if (this.offset_ != 0) {
            output.writeInt32(5, this.offset_);
         }

         if ((this.bitField0_ & 4) != 0) {
            GeneratedMessageV3.writeString(output, 6, this.continuationPoint_);
         }

         if (this.recursive_) {
            output.writeBool(7, this.recursive_);
         }

         if ((this.bitField0_ & 8) != 0) {
            output.writeMessage(8, this.getTraits());
         }

         if ((this.bitField0_ & 16) != 0) {
            output.writeMessage(9, this.getMeta());
         }

         if (this.includeAlarmMetrics_) {
            output.writeBool(10, this.includeAlarmMetrics_);
         }

         this.getUnknownFields().writeTo(output);
      }

      public int getSerializedSize() {
         int size = this.memoizedSize;
         if (size != -1) {
            return size;
         } else {
            size = 0;

            for(int i = 0; i < this.nameFilters_.size(); ++i) {
               size += CodedOutputStream.computeMessageSize(1, this.nameFilters_.get(i));
            }

            if ((this.bitField0_ & 1) != 0) {
               size += CodedOutputStream.computeMessageSize(2, this.getProperties());
            }

            if ((this.bitField0_ & 2) != 0) {
               size += CodedOutputStream.computeMessageSize(3, this.getExcludeProperties());
            }

            if (this.maxResults_ != 0) {
               size += CodedOutputStream.computeInt32Size(4, this.maxResults_);
            }

            if (this.offset_ != 0) {
               size += CodedOutputStream.computeInt32Size(5, this.offset_);
            }

            if ((this.bitField0_ & 4) != 0) {
               size += GeneratedMessageV3.computeStringSize(6, this.continuationPoint_);
            }

            if (this.recursive_) {
               size += CodedOutputStream.computeBoolSize(7, this.recursive_);
            }

            if ((this.bitField0_ & 8) != 0) {
               size += CodedOutputStream.computeMessageSize(8, this.getTraits());
            }

            if ((this.bitField0_ & 16) != 0) {
               size += CodedOutputStream.computeMessageSize(9, this.getMeta());
            }

            if (this.includeAlarmMetrics_) {
               size += CodedOutputStream.computeBoolSize(10, this.includeAlarmMetrics_);
            }

            size += this.getUnknownFields().getSerializedSize();
            this.memoizedSize = size;
            return size;
         }
      }

      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         } else if (!(obj instanceof BrowseFilterPB)) {
            return super.equals(obj);
         } else {
            BrowseFilterPB other = (BrowseFilterPB)obj;
            if (!this.getNameFiltersList().equals(other.getNameFiltersList())) {
               return false;
            } else if (this.hasProperties() != other.hasProperties()) {
               return false;
            } else if (this.hasProperties() && !this.getProperties().equals(other.getProperties())) {
               return false;
            } else if (this.hasExcludeProperties() != other.hasExcludeProperties()) {
               return false;
            } else if (this.hasExcludeProperties() && !this.getExcludeProperties().equals(other.getExcludeProperties())) {
               return false;
            } else if (this.getMaxResults() != other.getMaxResults()) {
               return false;
            } else if (this.getOffset() != other.getOffset()) {
               return false;
            } else if (this.hasContinuationPoint() != other.hasContinuationPoint()) {
               return false;
            } else if (this.hasContinuationPoint() && !this.getContinuationPoint().equals(other.getContinuationPoint())) {
               return false;
            } else if (this.getRecursive() != other.getRecursive()) {
               return false;
            } else if (this.hasTraits() != other.hasTraits()) {
               return false;
            } else if (this.hasTraits() && !this.getTraits().equals(other.getTraits())) {
               return false;
            } else if (this.hasMeta() != other.hasMeta()) {
               return false;
            } else if (this.hasMeta() && !this.getMeta().equals(other.getMeta())) {
               return false;
            } else if (this.getIncludeAlarmMetrics() != other.getIncludeAlarmMetrics()) {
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
            if (this.getNameFiltersCount() > 0) {
               hash = 37 * hash + 1;
               hash = 53 * hash + this.getNameFiltersList().hashCode();
            }

            if (this.hasProperties()) {
               hash = 37 * hash + 2;
               hash = 53 * hash + this.getProperties().hashCode();
            }

            if (this.hasExcludeProperties()) {
               hash = 37 * hash + 3;
               hash = 53 * hash + this.getExcludeProperties().hashCode();
            }

            hash = 37 * hash + 4;
            hash = 53 * hash + this.getMaxResults();
            hash = 37 * hash + 5;
            hash = 53 * hash + this.getOffset();
            if (this.hasContinuationPoint()) {
               hash = 37 * hash + 6;
               hash = 53 * hash + this.getContinuationPoint().hashCode();
            }

            hash = 37 * hash + 7;
            hash = 53 * hash + Internal.hashBoolean(this.getRecursive());
            if (this.hasTraits()) {
               hash = 37 * hash + 8;
               hash = 53 * hash + this.getTraits().hashCode();
            }

            if (this.hasMeta()) {
               hash = 37 * hash + 9;
               hash = 53 * hash + this.getMeta().hashCode();
            }

            hash = 37 * hash + 10;
            hash = 53 * hash + Internal.hashBoolean(this.getIncludeAlarmMetrics());
            hash = 29 * hash + this.getUnknownFields().hashCode();
            this.memoizedHashCode = hash;
            return hash;
         }
      }

      public static BrowseFilterPB parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
         return (BrowseFilterPB)PARSER.parseFrom(data);
      }

      public static BrowseFilterPB parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (BrowseFilterPB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static BrowseFilterPB parseFrom(ByteString data) throws InvalidProtocolBufferException {
         return (BrowseFilterPB)PARSER.parseFrom(data);
      }

      public static BrowseFilterPB parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (BrowseFilterPB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static BrowseFilterPB parseFrom(byte[] data) throws InvalidProtocolBufferException {
         return (BrowseFilterPB)PARSER.parseFrom(data);
      }

      public static BrowseFilterPB parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (BrowseFilterPB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static BrowseFilterPB parseFrom(InputStream input) throws IOException {
         return (BrowseFilterPB)GeneratedMessageV3.parseWithIOException(PARSER, input);
      }

      public static BrowseFilterPB parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (BrowseFilterPB)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
      }

      public static BrowseFilterPB parseDelimitedFrom(InputStream input) throws IOException {
         return (BrowseFilterPB)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
      }

      public static BrowseFilterPB parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (BrowseFilterPB)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
      }

      public static BrowseFilterPB parseFrom(CodedInputStream input) throws IOException {
         return (BrowseFilterPB)GeneratedMessageV3.parseWithIOException(PARSER, input);
      }

      public static BrowseFilterPB parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (BrowseFilterPB)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
      }

      public Builder newBuilderForType() {
         return newBuilder();
      }

      public static Builder newBuilder() {
         return DEFAULT_INSTANCE.toBuilder();
      }

      public static Builder newBuilder(BrowseFilterPB prototype) {
         return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
      }

      public Builder toBuilder() {
         return this == DEFAULT_INSTANCE ? new Builder() : (new Builder()).mergeFrom(this);
      }

      protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
         Builder builder = new Builder(parent);
         return builder;
      }

      public static BrowseFilterPB getDefaultInstance() {
         return DEFAULT_INSTANCE;
      }

      public static Parser<BrowseFilterPB> parser() {
         return PARSER;
      }

      public Parser<BrowseFilterPB> getParserForType() {
         return PARSER;
      }

      public BrowseFilterPB getDefaultInstanceForType() {
         return DEFAULT_INSTANCE;
      }

      public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements BrowseFilterPBOrBuilder {
         private int bitField0_;
         private List<NameFilterPB> nameFilters_;
         private RepeatedFieldBuilderV3<NameFilterPB, NameFilterPB.Builder, NameFilterPBOrBuilder> nameFiltersBuilder_;
         private BasicPropertySetPB properties_;
         private SingleFieldBuilderV3<BasicPropertySetPB, BasicPropertySetPB.Builder, BasicPropertySetPBOrBuilder> propertiesBuilder_;
         private BasicPropertySetPB excludeProperties_;
         private SingleFieldBuilderV3<BasicPropertySetPB, BasicPropertySetPB.Builder, BasicPropertySetPBOrBuilder> excludePropertiesBuilder_;
         private int maxResults_;
         private int offset_;
         private Object continuationPoint_;
         private boolean recursive_;
         private BasicPropertySetPB traits_;
         private SingleFieldBuilderV3<BasicPropertySetPB, BasicPropertySetPB.Builder, BasicPropertySetPBOrBuilder> traitsBuilder_;
         private MetaPB meta_;
         private SingleFieldBuilderV3<MetaPB, MetaPB.Builder, MetaPBOrBuilder> metaBuilder_;
         private boolean includeAlarmMetrics_;

         public static final Descriptor getDescriptor() {
            return BrowseFilterProto.internal_static_common_protobuf_BrowseFilterPB_descriptor;
         }

         protected FieldAccessorTable internalGetFieldAccessorTable() {
            return BrowseFilterProto.internal_static_common_protobuf_BrowseFilterPB_fieldAccessorTable.ensureFieldAccessorsInitialized(BrowseFilterPB.class, Builder.class);
         }

         private Builder() {
            this.maxResults_ = 0;
            this.offset_ = 0;
            this.continuationPoint_ = "";
            this.recursive_ = false;
            this.includeAlarmMetrics_ = false;
            this.nameFilters_ = Collections.emptyList();
            this.continuationPoint_ = "";
            this.maybeForceBuilderInitialization();
         }

         private Builder(BuilderParent parent) {
            super(parent);
            this.maxResults_ = 0;
            this.offset_ = 0;
            this.continuationPoint_ = "";
            this.recursive_ = false;
            this.includeAlarmMetrics_ = false;
            this.nameFilters_ = Collections.emptyList();
            this.maybeForceBuilderInitialization();
         }

         private void maybeForceBuilderInitialization() {
            if (BrowseFilterPB.alwaysUseFieldBuilders) {
               this.getNameFiltersFieldBuilder();
               this.getPropertiesFieldBuilder();
               this.getExcludePropertiesFieldBuilder();
               this.getTraitsFieldBuilder();
               this.getMetaFieldBuilder();
            }

         }

         public Builder clear() {
            super.clear();
            this.bitField0_ = 0;
            if (this.nameFiltersBuilder_ == null) {
               this.nameFilters_ = Collections.emptyList();
            } else {
               this.nameFilters_ = null;
               this.nameFiltersBuilder_.clear();
            }

            this.bitField0_ &= -2;
            this.properties_ = null;
            if (this.propertiesBuilder_ != null) {
               this.propertiesBuilder_.dispose();
               this.propertiesBuilder_ = null;
            }

            this.excludeProperties_ = null;
            if (this.excludePropertiesBuilder_ != null) {
               this.excludePropertiesBuilder_.dispose();
               this.excludePropertiesBuilder_ = null;
            }

            this.maxResults_ = 0;
            this.offset_ = 0;
            this.continuationPoint_ = "";
            this.recursive_ = false;
            this.traits_ = null;
            if (this.traitsBuilder_ != null) {
               this.traitsBuilder_.dispose();
               this.traitsBuilder_ = null;
            }

            this.meta_ = null;
            if (this.metaBuilder_ != null) {
               this.metaBuilder_.dispose();
               this.metaBuilder_ = null;
            }

            this.includeAlarmMetrics_ = false;
            return this;
         }

         public Descriptor getDescriptorForType() {
            return BrowseFilterProto.internal_static_common_protobuf_BrowseFilterPB_descriptor;
         }

         public BrowseFilterPB getDefaultInstanceForType() {
            return BrowseFilterPB.getDefaultInstance();
         }

         public BrowseFilterPB build() {
            BrowseFilterPB result = this.buildPartial();
            if (!result.isInitialized()) {
               throw newUninitializedMessageException(result);
            } else {
               return result;
            }
         }

         public BrowseFilterPB buildPartial() {
            BrowseFilterPB result = new BrowseFilterPB(this);
            this.buildPartialRepeatedFields(result);
            if (this.bitField0_ != 0) {
               this.buildPartial0(result);
            }

            this.onBuilt();
            return result;
         }

         private void buildPartialRepeatedFields(BrowseFilterPB result) {
            if (this.nameFiltersBuilder_ == null) {
               if ((this.bitField0_ & 1) != 0) {
                  this.nameFilters_ = Collections.unmodifiableList(this.nameFilters_);
                  this.bitField0_ &= -2;
               }

               result.nameFilters_ = this.nameFilters_;
            } else {
               result.nameFilters_ = this.nameFiltersBuilder_.build();
            }

         }

         private void buildPartial0(BrowseFilterPB result) {
            int from_bitField0_ = this.bitField0_;
            int to_bitField0_ = 0;
            if ((from_bitField0_ & 2) != 0) {
               result.properties_ = this.propertiesBuilder_ == null ? this.properties_ : (BasicPropertySetPB)this.propertiesBuilder_.build();
               to_bitField0_ |= 1;
            }

            if ((from_bitField0_ & 4) != 0) {
               result.excludeProperties_ = this.excludePropertiesBuilder_ == null ? this.excludeProperties_ : (BasicPropertySetPB)this.excludePropertiesBuilder_.build();
               to_bitField0_ |= 2;
            }

            if ((from_bitField0_ & 8) != 0) {
               result.maxResults_ = this.maxResults_;
            }

            if ((from_bitField0_ & 16) != 0) {
               result.offset_ = this.offset_;
            }

            if ((from_bitField0_ & 32) != 0) {
               result.continuationPoint_ = this.continuationPoint_;
               to_bitField0_ |= 4;
            }

            if ((from_bitField0_ & 64) != 0) {
               result.recursive_ = this.recursive_;
            }

            if ((from_bitField0_ & 128) != 0) {
               result.traits_ = this.traitsBuilder_ == null ? this.traits_ : (BasicPropertySetPB)this.traitsBuilder_.build();
               to_bitField0_ |= 8;
            }

            if ((from_bitField0_ & 256) != 0) {
               result.meta_ = this.metaBuilder_ == null ? this.meta_ : (MetaPB)this.metaBuilder_.build();
               to_bitField0_ |= 16;
            }

            if ((from_bitField0_ & 512) != 0) {
               result.includeAlarmMetrics_ = this.includeAlarmMetrics_;
            }

            result.bitField0_ |= to_bitField0_;
         }

         public Builder clone() {
            return (Builder)super.clone();
         }

         public Builder setField(FieldDescriptor field, Object value) {
            return (Builder)super.setField(field, value);
         }

         public Builder clearField(FieldDescriptor field) {
            return (Builder)super.clearField(field);
         }

         public Builder clearOneof(OneofDescriptor oneof) {
            return (Builder)super.clearOneof(oneof);
         }

         public Builder setRepeatedField(FieldDescriptor field, int index, Object value) {
            return (Builder)super.setRepeatedField(field, index, value);
         }

         public Builder addRepeatedField(FieldDescriptor field, Object value) {
            return (Builder)super.addRepeatedField(field, value);
         }

         public Builder mergeFrom(Message other) {
            if (other instanceof BrowseFilterPB) {
               return this.mergeFrom((BrowseFilterPB)other);
            } else {
               super.mergeFrom(other);
               return this;
            }
         }

         public Builder mergeFrom(BrowseFilterPB other) {
            if (other == BrowseFilterPB.getDefaultInstance()) {
               return this;
            } else {
               if (this.nameFiltersBuilder_ == null) {
                  if (!other.nameFilters_.isEmpty()) {
                     if (this.nameFilters_.isEmpty()) {
                        this.nameFilters_ = other.nameFilters_;
                        this.bitField0_ &= -2;
                     } else {
                        this.ensureNameFiltersIsMutable();
                        this.nameFilters_.addAll(other.nameFilters_);
                     }

                     this.onChanged();
                  }
               } else if (!other.nameFilters_.isEmpty()) {
                  if (this.nameFiltersBuilder_.isEmpty()) {
                     this.nameFiltersBuilder_.dispose();
                     this.nameFiltersBuilder_ = null;
                     this.nameFilters_ = other.nameFilters_;
                     this.bitField0_ &= -2;
                     this.nameFiltersBuilder_ = BrowseFilterPB.alwaysUseFieldBuilders ? this.getNameFiltersFieldBuilder() : null;
                  } else {
                     this.nameFiltersBuilder_.addAllMessages(other.nameFilters_);
                  }
               }

               if (other.hasProperties()) {
                  this.mergeProperties(other.getProperties());
               }

               if (other.hasExcludeProperties()) {
                  this.mergeExcludeProperties(other.getExcludeProperties());
               }

               if (other.getMaxResults() != 0) {
                  this.setMaxResults(other.getMaxResults());
               }

               if (other.getOffset() != 0) {
                  this.setOffset(other.getOffset());
               }

               if (other.hasContinuationPoint()) {
                  this.continuationPoint_ = other.continuationPoint_;
                  this.bitField0_ |= 32;
                  this.onChanged();
               }

               if (other.getRecursive()) {
                  this.setRecursive(other.getRecursive());
               }

               if (other.hasTraits()) {
                  this.mergeTraits(other.getTraits());
               }

               if (other.hasMeta()) {
                  this.mergeMeta(other.getMeta());
               }

               if (other.getIncludeAlarmMetrics()) {
                  this.setIncludeAlarmMetrics(other.getIncludeAlarmMetrics());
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
                           NameFilterPB m = (NameFilterPB)input.readMessage(NameFilterPB.parser(), extensionRegistry);
                           if (this.nameFiltersBuilder_ == null) {
                              this.ensureNameFiltersIsMutable();
                              this.nameFilters_.add(m);
                           } else {
                              this.nameFiltersBuilder_.addMessage(m);
                           }
                           break;
                        case 18:
                           input.readMessage(this.getPropertiesFieldBuilder().getBuilder(), extensionRegistry);
                           this.bitField0_ |= 2;
                           break;
                        case 26:
                           input.readMessage(this.getExcludePropertiesFieldBuilder().getBuilder(), extensionRegistry);
                           this.bitField0_ |= 4;
                           break;
                        case 32:
                           this.maxResults_ = input.readInt32();
                           this.bitField0_ |= 8;
                           break;
                        case 40:
                           this.offset_ = input.readInt32();
                           this.bitField0_ |= 16;
                           break;
                        case 50:
                           this.continuationPoint_ = input.readStringRequireUtf8();
                           this.bitField0_ |= 32;
                           break;
                        case 56:
                           this.recursive_ = input.readBool();
                           this.bitField0_ |= 64;
                           break;
                        case 66:
                           input.readMessage(this.getTraitsFieldBuilder().getBuilder(), extensionRegistry);
                           this.bitField0_ |= 128;
                           break;
                        case 74:
                           input.readMessage(this.getMetaFieldBuilder().getBuilder(), extensionRegistry);
                           this.bitField0_ |= 256;
                           break;
                        case 80:
                           this.includeAlarmMetrics_ = input.readBool();
                           this.bitField0_ |= 512;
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

         private void ensureNameFiltersIsMutable() {
            if ((this.bitField0_ & 1) == 0) {
               this.nameFilters_ = new ArrayList(this.nameFilters_);
               this.bitField0_ |= 1;
            }

         }

         public List<NameFilterPB> getNameFiltersList() {
            return this.nameFiltersBuilder_ == null ? Collections.unmodifiableList(this.nameFilters_) : this.nameFiltersBuilder_.getMessageList();
         }

         public int getNameFiltersCount() {
            return this.nameFiltersBuilder_ == null ? this.nameFilters_.size() : this.nameFiltersBuilder_.getCount();
         }

         public NameFilterPB getNameFilters(int index) {
            return this.nameFiltersBuilder_ == null ? this.nameFilters_.get(index) : (NameFilterPB)this.nameFiltersBuilder_.getMessage(index);
         }

         public Builder setNameFilters(int index, NameFilterPB value) {
            if (this.nameFiltersBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.ensureNameFiltersIsMutable();
               this.nameFilters_.set(index, value);
               this.onChanged();
            } else {
               this.nameFiltersBuilder_.setMessage(index, value);
            }

            return this;
         }

         public Builder setNameFilters(int index, NameFilterPB.Builder builderForValue) {
            if (this.nameFiltersBuilder_ == null) {
               this.ensureNameFiltersIsMutable();
               this.nameFilters_.set(index, builderForValue.build());
               this.onChanged();
            } else {
               this.nameFiltersBuilder_.setMessage(index, builderForValue.build());
            }

            return this;
         }

         public Builder addNameFilters(NameFilterPB value) {
            if (this.nameFiltersBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.ensureNameFiltersIsMutable();
               this.nameFilters_.add(value);
               this.onChanged();
            } else {
               this.nameFiltersBuilder_.addMessage(value);
            }

            return this;
         }

         public Builder addNameFilters(int index, NameFilterPB value) {
            if (this.nameFiltersBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.ensureNameFiltersIsMutable();
               this.nameFilters_.add(index, value);
               this.onChanged();
            } else {
               this.nameFiltersBuilder_.addMessage(index, value);
            }

            return this;
         }

         public Builder addNameFilters(NameFilterPB.Builder builderForValue) {
            if (this.nameFiltersBuilder_ == null) {
               this.ensureNameFiltersIsMutable();
               this.nameFilters_.add(builderForValue.build());
               this.onChanged();
            } else {
               this.nameFiltersBuilder_.addMessage(builderForValue.build());
            }

            return this;
         }

         public Builder addNameFilters(int index, NameFilterPB.Builder builderForValue) {
            if (this.nameFiltersBuilder_ == null) {
               this.ensureNameFiltersIsMutable();
               this.nameFilters_.add(index, builderForValue.build());
               this.onChanged();
            } else {
               this.nameFiltersBuilder_.addMessage(index, builderForValue.build());
            }

            return this;
         }

         public Builder addAllNameFilters(Iterable<? extends NameFilterPB> values) {
            if (this.nameFiltersBuilder_ == null) {
               this.ensureNameFiltersIsMutable();
               AbstractMessageLite.Builder.addAll(values, this.nameFilters_);
               this.onChanged();
            } else {
               this.nameFiltersBuilder_.addAllMessages(values);
            }

            return this;
         }

         public Builder clearNameFilters() {
            if (this.nameFiltersBuilder_ == null) {
               this.nameFilters_ = Collections.emptyList();
               this.bitField0_ &= -2;
               this.onChanged();
            } else {
               this.nameFiltersBuilder_.clear();
            }

            return this;
         }

         public Builder removeNameFilters(int index) {
            if (this.nameFiltersBuilder_ == null) {
               this.ensureNameFiltersIsMutable();
               this.nameFilters_.remove(index);
               this.onChanged();
            } else {
               this.nameFiltersBuilder_.remove(index);
            }

            return this;
         }

         public NameFilterPB.Builder getNameFiltersBuilder(int index) {
            return (NameFilterPB.Builder)this.getNameFiltersFieldBuilder().getBuilder(index);
         }

         public NameFilterPBOrBuilder getNameFiltersOrBuilder(int index) {
            return this.nameFiltersBuilder_ == null ? this.nameFilters_.get(index) : (NameFilterPBOrBuilder)this.nameFiltersBuilder_.getMessageOrBuilder(index);
         }

         public List<? extends NameFilterPBOrBuilder> getNameFiltersOrBuilderList() {
            return this.nameFiltersBuilder_ != null ? this.nameFiltersBuilder_.getMessageOrBuilderList() : Collections.unmodifiableList(this.nameFilters_);
         }

         public NameFilterPB.Builder addNameFiltersBuilder() {
            return (NameFilterPB.Builder)this.getNameFiltersFieldBuilder().addBuilder(NameFilterPB.getDefaultInstance());
         }

         public NameFilterPB.Builder addNameFiltersBuilder(int index) {
            return (NameFilterPB.Builder)this.getNameFiltersFieldBuilder().addBuilder(index, NameFilterPB.getDefaultInstance());
         }

         public List<NameFilterPB.Builder> getNameFiltersBuilderList() {
            return this.getNameFiltersFieldBuilder().getBuilderList();
         }

         private RepeatedFieldBuilderV3<NameFilterPB, NameFilterPB.Builder, NameFilterPBOrBuilder> getNameFiltersFieldBuilder() {
            if (this.nameFiltersBuilder_ == null) {
               this.nameFiltersBuilder_ = new RepeatedFieldBuilderV3(this.nameFilters_, (this.bitField0_ & 1) != 0, this.getParentForChildren(), this.isClean());
               this.nameFilters_ = null;
            }

            return this.nameFiltersBuilder_;
         }

         public boolean hasProperties() {
            return (this.bitField0_ & 2) != 0;
         }

         public BasicPropertySetPB getProperties() {
            if (this.propertiesBuilder_ == null) {
               return this.properties_ == null ? BasicPropertySetPB.getDefaultInstance() : this.properties_;
            } else {
               return (BasicPropertySetPB)this.propertiesBuilder_.getMessage();
            }
         }

         public Builder setProperties(BasicPropertySetPB value) {
            if (this.propertiesBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.properties_ = value;
            } else {
               this.propertiesBuilder_.setMessage(value);
            }

            this.bitField0_ |= 2;
            this.onChanged();
            return this;
         }

         public Builder setProperties(BasicPropertySetPB.Builder builderForValue) {
            if (this.propertiesBuilder_ == null) {
               this.properties_ = builderForValue.build();
            } else {
               this.propertiesBuilder_.setMessage(builderForValue.build());
            }

            this.bitField0_ |= 2;
            this.onChanged();
            return this;
         }

         public Builder mergeProperties(BasicPropertySetPB value) {
            if (this.propertiesBuilder_ == null) {
               if ((this.bitField0_ & 2) != 0 && this.properties_ != null && this.properties_ != BasicPropertySetPB.getDefaultInstance()) {
                  this.getPropertiesBuilder().mergeFrom(value);
               } else {
                  this.properties_ = value;
               }
            } else {
               this.propertiesBuilder_.mergeFrom(value);
            }

            if (this.properties_ != null) {
               this.bitField0_ |= 2;
               this.onChanged();
            }

            return this;
         }

         public Builder clearProperties() {
            this.bitField0_ &= -3;
            this.properties_ = null;
            if (this.propertiesBuilder_ != null) {
               this.propertiesBuilder_.dispose();
               this.propertiesBuilder_ = null;
            }

            this.onChanged();
            return this;
         }

         public BasicPropertySetPB.Builder getPropertiesBuilder() {
            this.bitField0_ |= 2;
            this.onChanged();
            return (BasicPropertySetPB.Builder)this.getPropertiesFieldBuilder().getBuilder();
         }

         public BasicPropertySetPBOrBuilder getPropertiesOrBuilder() {
            if (this.propertiesBuilder_ != null) {
               return (BasicPropertySetPBOrBuilder)this.propertiesBuilder_.getMessageOrBuilder();
            } else {
               return this.properties_ == null ? BasicPropertySetPB.getDefaultInstance() : this.properties_;
            }
         }

         private SingleFieldBuilderV3<BasicPropertySetPB, BasicPropertySetPB.Builder, BasicPropertySetPBOrBuilder> getPropertiesFieldBuilder() {
            if (this.propertiesBuilder_ == null) {
               this.propertiesBuilder_ = new SingleFieldBuilderV3(this.getProperties(), this.getParentForChildren(), this.isClean());
               this.properties_ = null;
            }

            return this.propertiesBuilder_;
         }

         public boolean hasExcludeProperties() {
            return (this.bitField0_ & 4) != 0;
         }

         public BasicPropertySetPB getExcludeProperties() {
            if (this.excludePropertiesBuilder_ == null) {
               return this.excludeProperties_ == null ? BasicPropertySetPB.getDefaultInstance() : this.excludeProperties_;
            } else {
               return (BasicPropertySetPB)this.excludePropertiesBuilder_.getMessage();
            }
         }

         public Builder setExcludeProperties(BasicPropertySetPB value) {
            if (this.excludePropertiesBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.excludeProperties_ = value;
            } else {
               this.excludePropertiesBuilder_.setMessage(value);
            }

            this.bitField0_ |= 4;
            this.onChanged();
            return this;
         }

         public Builder setExcludeProperties(BasicPropertySetPB.Builder builderForValue) {
            if (this.excludePropertiesBuilder_ == null) {
               this.excludeProperties_ = builderForValue.build();
            } else {
               this.excludePropertiesBuilder_.setMessage(builderForValue.build());
            }

            this.bitField0_ |= 4;
            this.onChanged();
            return this;
         }

         public Builder mergeExcludeProperties(BasicPropertySetPB value) {
            if (this.excludePropertiesBuilder_ == null) {
               if ((this.bitField0_ & 4) != 0 && this.excludeProperties_ != null && this.excludeProperties_ != BasicPropertySetPB.getDefaultInstance()) {
                  this.getExcludePropertiesBuilder().mergeFrom(value);
               } else {
                  this.excludeProperties_ = value;
               }
            } else {
               this.excludePropertiesBuilder_.mergeFrom(value);
            }

            if (this.excludeProperties_ != null) {
               this.bitField0_ |= 4;
               this.onChanged();
            }

            return this;
         }

         public Builder clearExcludeProperties() {
            this.bitField0_ &= -5;
            this.excludeProperties_ = null;
            if (this.excludePropertiesBuilder_ != null) {
               this.excludePropertiesBuilder_.dispose();
               this.excludePropertiesBuilder_ = null;
            }

            this.onChanged();
            return this;
         }

         public BasicPropertySetPB.Builder getExcludePropertiesBuilder() {
            this.bitField0_ |= 4;
            this.onChanged();
            return (BasicPropertySetPB.Builder)this.getExcludePropertiesFieldBuilder().getBuilder();
         }

         public BasicPropertySetPBOrBuilder getExcludePropertiesOrBuilder() {
            if (this.excludePropertiesBuilder_ != null) {
               return (BasicPropertySetPBOrBuilder)this.excludePropertiesBuilder_.getMessageOrBuilder();
            } else {
               return this.excludeProperties_ == null ? BasicPropertySetPB.getDefaultInstance() : this.excludeProperties_;
            }
         }

         private SingleFieldBuilderV3<BasicPropertySetPB, BasicPropertySetPB.Builder, BasicPropertySetPBOrBuilder> getExcludePropertiesFieldBuilder() {
            if (this.excludePropertiesBuilder_ == null) {
               this.excludePropertiesBuilder_ = new SingleFieldBuilderV3(this.getExcludeProperties(), this.getParentForChildren(), this.isClean());
               this.excludeProperties_ = null;
            }

            return this.excludePropertiesBuilder_;
         }

         public int getMaxResults() {
            return this.maxResults_;
         }

         public Builder setMaxResults(int value) {
            this.maxResults_ = value;
            this.bitField0_ |= 8;
            this.onChanged();
            return this;
         }

         public Builder clearMaxResults() {
            this.bitField0_ &= -9;
            this.maxResults_ = 0;
            this.onChanged();
            return this;
         }

         public int getOffset() {
            return this.offset_;
         }

         public Builder setOffset(int value) {
            this.offset_ = value;
            this.bitField0_ |= 16;
            this.onChanged();
            return this;
         }

         public Builder clearOffset() {
            this.bitField0_ &= -17;
            this.offset_ = 0;
            this.onChanged();
            return this;
         }

         public boolean hasContinuationPoint() {
            return (this.bitField0_ & 32) != 0;
         }

         public String getContinuationPoint() {
            Object ref = this.continuationPoint_;
            if (!(ref instanceof String)) {
               ByteString bs = (ByteString)ref;
               String s = bs.toStringUtf8();
               this.continuationPoint_ = s;
               return s;
            } else {
               return (String)ref;
            }
         }

         public ByteString getContinuationPointBytes() {
            Object ref = this.continuationPoint_;
            if (ref instanceof String) {
               ByteString b = ByteString.copyFromUtf8((String)ref);
               this.continuationPoint_ = b;
               return b;
            } else {
               return (ByteString)ref;
            }
         }

         public Builder setContinuationPoint(String value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.continuationPoint_ = value;
               this.bitField0_ |= 32;
               this.onChanged();
               return this;
            }
         }

         public Builder clearContinuationPoint() {
            this.continuationPoint_ = BrowseFilterPB.getDefaultInstance().getContinuationPoint();
            this.bitField0_ &= -33;
            this.onChanged();
            return this;
         }

         public Builder setContinuationPointBytes(ByteString value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               BrowseFilterPB.checkByteStringIsUtf8(value);
               this.continuationPoint_ = value;
               this.bitField0_ |= 32;
               this.onChanged();
               return this;
            }
         }

         public boolean getRecursive() {
            return this.recursive_;
         }

         public Builder setRecursive(boolean value) {
            this.recursive_ = value;
            this.bitField0_ |= 64;
            this.onChanged();
            return this;
         }

         public Builder clearRecursive() {
            this.bitField0_ &= -65;
            this.recursive_ = false;
            this.onChanged();
            return this;
         }

         public boolean hasTraits() {
            return (this.bitField0_ & 128) != 0;
         }

         public BasicPropertySetPB getTraits() {
            if (this.traitsBuilder_ == null) {
               return this.traits_ == null ? BasicPropertySetPB.getDefaultInstance() : this.traits_;
            } else {
               return (BasicPropertySetPB)this.traitsBuilder_.getMessage();
            }
         }

         public Builder setTraits(BasicPropertySetPB value) {
            if (this.traitsBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.traits_ = value;
            } else {
               this.traitsBuilder_.setMessage(value);
            }

            this.bitField0_ |= 128;
            this.onChanged();
            return this;
         }

         public Builder setTraits(BasicPropertySetPB.Builder builderForValue) {
            if (this.traitsBuilder_ == null) {
               this.traits_ = builderForValue.build();
            } else {
               this.traitsBuilder_.setMessage(builderForValue.build());
            }

            this.bitField0_ |= 128;
            this.onChanged();
            return this;
         }

         public Builder mergeTraits(BasicPropertySetPB value) {
            if (this.traitsBuilder_ == null) {
               if ((this.bitField0_ & 128) != 0 && this.traits_ != null && this.traits_ != BasicPropertySetPB.getDefaultInstance()) {
                  this.getTraitsBuilder().mergeFrom(value);
               } else {
                  this.traits_ = value;
               }
            } else {
               this.traitsBuilder_.mergeFrom(value);
            }

            if (this.traits_ != null) {
               this.bitField0_ |= 128;
               this.onChanged();
            }

            return this;
         }

         public Builder clearTraits() {
            this.bitField0_ &= -129;
            this.traits_ = null;
            if (this.traitsBuilder_ != null) {
               this.traitsBuilder_.dispose();
               this.traitsBuilder_ = null;
            }

            this.onChanged();
            return this;
         }

         public BasicPropertySetPB.Builder getTraitsBuilder() {
            this.bitField0_ |= 128;
            this.onChanged();
            return (BasicPropertySetPB.Builder)this.getTraitsFieldBuilder().getBuilder();
         }

         public BasicPropertySetPBOrBuilder getTraitsOrBuilder() {
            if (this.traitsBuilder_ != null) {
               return (BasicPropertySetPBOrBuilder)this.traitsBuilder_.getMessageOrBuilder();
            } else {
               return this.traits_ == null ? BasicPropertySetPB.getDefaultInstance() : this.traits_;
            }
         }

         private SingleFieldBuilderV3<BasicPropertySetPB, BasicPropertySetPB.Builder, BasicPropertySetPBOrBuilder> getTraitsFieldBuilder() {
            if (this.traitsBuilder_ == null) {
               this.traitsBuilder_ = new SingleFieldBuilderV3(this.getTraits(), this.getParentForChildren(), this.isClean());
               this.traits_ = null;
            }

            return this.traitsBuilder_;
         }

         public boolean hasMeta() {
            return (this.bitField0_ & 256) != 0;
         }

         public MetaPB getMeta() {
            if (this.metaBuilder_ == null) {
               return this.meta_ == null ? MetaPB.getDefaultInstance() : this.meta_;
            } else {
               return (MetaPB)this.metaBuilder_.getMessage();
            }
         }

         public Builder setMeta(MetaPB value) {
            if (this.metaBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.meta_ = value;
            } else {
               this.metaBuilder_.setMessage(value);
            }

            this.bitField0_ |= 256;
            this.onChanged();
            return this;
         }

         public Builder setMeta(MetaPB.Builder builderForValue) {
            if (this.metaBuilder_ == null) {
               this.meta_ = builderForValue.build();
            } else {
               this.metaBuilder_.setMessage(builderForValue.build());
            }

            this.bitField0_ |= 256;
            this.onChanged();
            return this;
         }

         public Builder mergeMeta(MetaPB value) {
            if (this.metaBuilder_ == null) {
               if ((this.bitField0_ & 256) != 0 && this.meta_ != null && this.meta_ != MetaPB.getDefaultInstance()) {
                  this.getMetaBuilder().mergeFrom(value);
               } else {
                  this.meta_ = value;
               }
            } else {
               this.metaBuilder_.mergeFrom(value);
            }

            if (this.meta_ != null) {
               this.bitField0_ |= 256;
               this.onChanged();
            }

            return this;
         }

         public Builder clearMeta() {
            this.bitField0_ &= -257;
            this.meta_ = null;
            if (this.metaBuilder_ != null) {
               this.metaBuilder_.dispose();
               this.metaBuilder_ = null;
            }

            this.onChanged();
            return this;
         }

         public MetaPB.Builder getMetaBuilder() {
            this.bitField0_ |= 256;
            this.onChanged();
            return (MetaPB.Builder)this.getMetaFieldBuilder().getBuilder();
         }

         public MetaPBOrBuilder getMetaOrBuilder() {
            if (this.metaBuilder_ != null) {
               return (MetaPBOrBuilder)this.metaBuilder_.getMessageOrBuilder();
            } else {
               return this.meta_ == null ? MetaPB.getDefaultInstance() : this.meta_;
            }
         }

         private SingleFieldBuilderV3<MetaPB, MetaPB.Builder, MetaPBOrBuilder> getMetaFieldBuilder() {
            if (this.metaBuilder_ == null) {
               this.metaBuilder_ = new SingleFieldBuilderV3(this.getMeta(), this.getParentForChildren(), this.isClean());
               this.meta_ = null;
            }

            return this.metaBuilder_;
         }

         public boolean getIncludeAlarmMetrics() {
            return this.includeAlarmMetrics_;
         }

         public Builder setIncludeAlarmMetrics(boolean value) {
            this.includeAlarmMetrics_ = value;
            this.bitField0_ |= 512;
            this.onChanged();
            return this;
         }

         public Builder clearIncludeAlarmMetrics() {
            this.bitField0_ &= -513;
            this.includeAlarmMetrics_ = false;
            this.onChanged();
            return this;
         }

         public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
            return (Builder)super.setUnknownFields(unknownFields);
         }

         public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
            return (Builder)super.mergeUnknownFields(unknownFields);
         }
      }
   }

   public interface NameFilterPBOrBuilder extends MessageOrBuilder {
      String getTypeId();

      ByteString getTypeIdBytes();

      List<String> getFiltersList();

      int getFiltersCount();

      String getFilters(int index);

      ByteString getFiltersBytes(int index);
   }

   public static final class NameFilterPB extends GeneratedMessageV3 implements NameFilterPBOrBuilder {
      private static final long serialVersionUID = 0L;
      public static final int TYPEID_FIELD_NUMBER = 1;
      private volatile Object typeId_;
      public static final int FILTERS_FIELD_NUMBER = 2;
      private LazyStringArrayList filters_;
      private byte memoizedIsInitialized;
      private static final NameFilterPB DEFAULT_INSTANCE = new NameFilterPB();
      private static final Parser<NameFilterPB> PARSER = new AbstractParser<NameFilterPB>() {
         public NameFilterPB parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            Builder builder = BrowseFilterProto.NameFilterPB.newBuilder();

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

      private NameFilterPB(GeneratedMessageV3.Builder<?> builder) {
         super(builder);
         this.typeId_ = "";
         this.filters_ = LazyStringArrayList.emptyList();
         this.memoizedIsInitialized = -1;
      }

      private NameFilterPB() {
         this.memoizedIsInitialized = -1;
         this.typeId_ = "";
         this.filters_ = LazyStringArrayList.emptyList();
      }

      protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
         return new NameFilterPB();
      }

      public static final Descriptor getDescriptor() {
         return BrowseFilterProto.internal_static_common_protobuf_NameFilterPB_descriptor;
      }

      protected FieldAccessorTable internalGetFieldAccessorTable() {
         return BrowseFilterProto.internal_static_common_protobuf_NameFilterPB_fieldAccessorTable.ensureFieldAccessorsInitialized(NameFilterPB.class, Builder.class);
      }

      public String getTypeId() {
         Object ref = this.typeId_;
         if (ref instanceof String) {
            return (String)ref;
         } else {
            ByteString bs = (ByteString)ref;
            String s = bs.toStringUtf8();
            this.typeId_ = s;
            return s;
         }
      }

      public ByteString getTypeIdBytes() {
         Object ref = this.typeId_;
         if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String)ref);
            this.typeId_ = b;
            return b;
         } else {
            return (ByteString)ref;
         }
      }

      public ProtocolStringList getFiltersList() {
         return this.filters_;
      }

      public int getFiltersCount() {
         return this.filters_.size();
      }

      public String getFilters(int index) {
         return this.filters_.get(index);
      }

      public ByteString getFiltersBytes(int index) {
         return this.filters_.getByteString(index);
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
         if (!GeneratedMessageV3.isStringEmpty(this.typeId_)) {
            GeneratedMessageV3.writeString(output, 1, this.typeId_);
         }

         for(int i = 0; i < this.filters_.size(); ++i) {
            GeneratedMessageV3.writeString(output, 2, this.filters_.getRaw(i));
         }

         this.getUnknownFields().writeTo(output);
      }

      public int getSerializedSize() {
         int size = this.memoizedSize;
         if (size != -1) {
            return size;
         } else {
            size = 0;
            if (!GeneratedMessageV3.isStringEmpty(this.typeId_)) {
               size += GeneratedMessageV3.computeStringSize(1, this.typeId_);
            }

            int dataSize = 0;

            for(int i = 0; i < this.filters_.size(); ++i) {
               dataSize += computeStringSizeNoTag(this.filters_.getRaw(i));
            }

            size += dataSize;
            size += 1 * this.getFiltersList().size();
            size += this.getUnknownFields().getSerializedSize();
            this.memoizedSize = size;
            return size;
         }
      }

      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         } else if (!(obj instanceof NameFilterPB)) {
            return super.equals(obj);
         } else {
            NameFilterPB other = (NameFilterPB)obj;
            if (!this.getTypeId().equals(other.getTypeId())) {
               return false;
            } else if (!this.getFiltersList().equals(other.getFiltersList())) {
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
            hash = 53 * hash + this.getTypeId().hashCode();
            if (this.getFiltersCount() > 0) {
               hash = 37 * hash + 2;
               hash = 53 * hash + this.getFiltersList().hashCode();
            }

            hash = 29 * hash + this.getUnknownFields().hashCode();
            this.memoizedHashCode = hash;
            return hash;
         }
      }

      public static NameFilterPB parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
         return (NameFilterPB)PARSER.parseFrom(data);
      }

      public static NameFilterPB parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (NameFilterPB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static NameFilterPB parseFrom(ByteString data) throws InvalidProtocolBufferException {
         return (NameFilterPB)PARSER.parseFrom(data);
      }

      public static NameFilterPB parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (NameFilterPB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static NameFilterPB parseFrom(byte[] data) throws InvalidProtocolBufferException {
         return (NameFilterPB)PARSER.parseFrom(data);
      }

      public static NameFilterPB parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (NameFilterPB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static NameFilterPB parseFrom(InputStream input) throws IOException {
         return (NameFilterPB)GeneratedMessageV3.parseWithIOException(PARSER, input);
      }

      public static NameFilterPB parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (NameFilterPB)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
      }

      public static NameFilterPB parseDelimitedFrom(InputStream input) throws IOException {
         return (NameFilterPB)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
      }

      public static NameFilterPB parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (NameFilterPB)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
      }

      public static NameFilterPB parseFrom(CodedInputStream input) throws IOException {
         return (NameFilterPB)GeneratedMessageV3.parseWithIOException(PARSER, input);
      }

      public static NameFilterPB parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (NameFilterPB)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
      }

      public Builder newBuilderForType() {
         return newBuilder();
      }

      public static Builder newBuilder() {
         return DEFAULT_INSTANCE.toBuilder();
      }

      public static Builder newBuilder(NameFilterPB prototype) {
         return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
      }

      public Builder toBuilder() {
         return this == DEFAULT_INSTANCE ? new Builder() : (new Builder()).mergeFrom(this);
      }

      protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
         Builder builder = new Builder(parent);
         return builder;
      }

      public static NameFilterPB getDefaultInstance() {
         return DEFAULT_INSTANCE;
      }

      public static Parser<NameFilterPB> parser() {
         return PARSER;
      }

      public Parser<NameFilterPB> getParserForType() {
         return PARSER;
      }

      public NameFilterPB getDefaultInstanceForType() {
         return DEFAULT_INSTANCE;
      }

      public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements NameFilterPBOrBuilder {
         private int bitField0_;
         private Object typeId_;
         private LazyStringArrayList filters_;

         public static final Descriptor getDescriptor() {
            return BrowseFilterProto.internal_static_common_protobuf_NameFilterPB_descriptor;
         }

         protected FieldAccessorTable internalGetFieldAccessorTable() {
            return BrowseFilterProto.internal_static_common_protobuf_NameFilterPB_fieldAccessorTable.ensureFieldAccessorsInitialized(NameFilterPB.class, Builder.class);
         }

         private Builder() {
            this.typeId_ = "";
            this.filters_ = LazyStringArrayList.emptyList();
         }

         private Builder(BuilderParent parent) {
            super(parent);
            this.typeId_ = "";
            this.filters_ = LazyStringArrayList.emptyList();
         }

         public Builder clear() {
            super.clear();
            this.bitField0_ = 0;
            this.typeId_ = "";
            this.filters_ = LazyStringArrayList.emptyList();
            return this;
         }

         public Descriptor getDescriptorForType() {
            return BrowseFilterProto.internal_static_common_protobuf_NameFilterPB_descriptor;
         }

         public NameFilterPB getDefaultInstanceForType() {
            return BrowseFilterProto.NameFilterPB.getDefaultInstance();
         }

         public NameFilterPB build() {
            NameFilterPB result = this.buildPartial();
            if (!result.isInitialized()) {
               throw newUninitializedMessageException(result);
            } else {
               return result;
            }
         }

         public NameFilterPB buildPartial() {
            NameFilterPB result = new NameFilterPB(this);
            if (this.bitField0_ != 0) {
               this.buildPartial0(result);
            }

            this.onBuilt();
            return result;
         }

         private void buildPartial0(NameFilterPB result) {
            int from_bitField0_ = this.bitField0_;
            if ((from_bitField0_ & 1) != 0) {
               result.typeId_ = this.typeId_;
            }

            if ((from_bitField0_ & 2) != 0) {
               this.filters_.makeImmutable();
               result.filters_ = this.filters_;
            }

         }

         public Builder clone() {
            return (Builder)super.clone();
         }

         public Builder setField(FieldDescriptor field, Object value) {
            return (Builder)super.setField(field, value);
         }

         public Builder clearField(FieldDescriptor field) {
            return (Builder)super.clearField(field);
         }

         public Builder clearOneof(OneofDescriptor oneof) {
            return (Builder)super.clearOneof(oneof);
         }

         public Builder setRepeatedField(FieldDescriptor field, int index, Object value) {
            return (Builder)super.setRepeatedField(field, index, value);
         }

         public Builder addRepeatedField(FieldDescriptor field, Object value) {
            return (Builder)super.addRepeatedField(field, value);
         }

         public Builder mergeFrom(Message other) {
            if (other instanceof NameFilterPB) {
               return this.mergeFrom((NameFilterPB)other);
            } else {
               super.mergeFrom(other);
               return this;
            }
         }

         public Builder mergeFrom(NameFilterPB other) {
            if (other == BrowseFilterProto.NameFilterPB.getDefaultInstance()) {
               return this;
            } else {
               if (!other.getTypeId().isEmpty()) {
                  this.typeId_ = other.typeId_;
                  this.bitField0_ |= 1;
                  this.onChanged();
               }

               if (!other.filters_.isEmpty()) {
                  if (this.filters_.isEmpty()) {
                     this.filters_ = other.filters_;
                     this.bitField0_ |= 2;
                  } else {
                     this.ensureFiltersIsMutable();
                     this.filters_.addAll(other.filters_);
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

                  while(!done) {
                     int tag = input.readTag();
                     switch (tag) {
                        case 0:
                           done = true;
                           break;
                        case 10:
                           this.typeId_ = input.readStringRequireUtf8();
                           this.bitField0_ |= 1;
                           break;
                        case 18:
                           String s = input.readStringRequireUtf8();
                           this.ensureFiltersIsMutable();
                           this.filters_.add(s);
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

         public String getTypeId() {
            Object ref = this.typeId_;
            if (!(ref instanceof String)) {
               ByteString bs = (ByteString)ref;
               String s = bs.toStringUtf8();
               this.typeId_ = s;
               return s;
            } else {
               return (String)ref;
            }
         }

         public ByteString getTypeIdBytes() {
            Object ref = this.typeId_;
            if (ref instanceof String) {
               ByteString b = ByteString.copyFromUtf8((String)ref);
               this.typeId_ = b;
               return b;
            } else {
               return (ByteString)ref;
            }
         }

         public Builder setTypeId(String value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.typeId_ = value;
               this.bitField0_ |= 1;
               this.onChanged();
               return this;
            }
         }

         public Builder clearTypeId() {
            this.typeId_ = BrowseFilterProto.NameFilterPB.getDefaultInstance().getTypeId();
            this.bitField0_ &= -2;
            this.onChanged();
            return this;
         }

         public Builder setTypeIdBytes(ByteString value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               BrowseFilterProto.NameFilterPB.checkByteStringIsUtf8(value);
               this.typeId_ = value;
               this.bitField0_ |= 1;
               this.onChanged();
               return this;
            }
         }

         private void ensureFiltersIsMutable() {
            if (!this.filters_.isModifiable()) {
               this.filters_ = new LazyStringArrayList(this.filters_);
            }

            this.bitField0_ |= 2;
         }

         public ProtocolStringList getFiltersList() {
            this.filters_.makeImmutable();
            return this.filters_;
         }

         public int getFiltersCount() {
            return this.filters_.size();
         }

         public String getFilters(int index) {
            return this.filters_.get(index);
         }

         public ByteString getFiltersBytes(int index) {
            return this.filters_.getByteString(index);
         }

         public Builder setFilters(int index, String value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.ensureFiltersIsMutable();
               this.filters_.set(index, value);
               this.bitField0_ |= 2;
               this.onChanged();
               return this;
            }
         }

         public Builder addFilters(String value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.ensureFiltersIsMutable();
               this.filters_.add(value);
               this.bitField0_ |= 2;
               this.onChanged();
               return this;
            }
         }

         public Builder addAllFilters(Iterable<String> values) {
            this.ensureFiltersIsMutable();
            AbstractMessageLite.Builder.addAll(values, this.filters_);
            this.bitField0_ |= 2;
            this.onChanged();
            return this;
         }

         public Builder clearFilters() {
            this.filters_ = LazyStringArrayList.emptyList();
            this.bitField0_ &= -3;
            this.onChanged();
            return this;
         }

         public Builder addFiltersBytes(ByteString value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               BrowseFilterProto.NameFilterPB.checkByteStringIsUtf8(value);
               this.ensureFiltersIsMutable();
               this.filters_.add(value);
               this.bitField0_ |= 2;
               this.onChanged();
               return this;
            }
         }

         public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
            return (Builder)super.setUnknownFields(unknownFields);
         }

         public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
            return (Builder)super.mergeUnknownFields(unknownFields);
         }
      }
   }

   public interface MetaPBOrBuilder extends MessageOrBuilder {
      boolean getAddFolderOverrides();
   }

   public static final class MetaPB extends GeneratedMessageV3 implements MetaPBOrBuilder {
      private static final long serialVersionUID = 0L;
      public static final int ADDFOLDEROVERRIDES_FIELD_NUMBER = 1;
      private boolean addFolderOverrides_;
      private byte memoizedIsInitialized;
      private static final MetaPB DEFAULT_INSTANCE = new MetaPB();
      private static final Parser<MetaPB> PARSER = new AbstractParser<MetaPB>() {
         public MetaPB parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            Builder builder = BrowseFilterProto.MetaPB.newBuilder();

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

      private MetaPB(GeneratedMessageV3.Builder<?> builder) {
         super(builder);
         this.addFolderOverrides_ = false;
         this.memoizedIsInitialized = -1;
      }

      private MetaPB() {
         this.addFolderOverrides_ = false;
         this.memoizedIsInitialized = -1;
      }

      protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
         return new MetaPB();
      }

      public static final Descriptor getDescriptor() {
         return BrowseFilterProto.internal_static_common_protobuf_MetaPB_descriptor;
      }

      protected FieldAccessorTable internalGetFieldAccessorTable() {
         return BrowseFilterProto.internal_static_common_protobuf_MetaPB_fieldAccessorTable.ensureFieldAccessorsInitialized(MetaPB.class, Builder.class);
      }

      public boolean getAddFolderOverrides() {
         return this.addFolderOverrides_;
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
         if (this.addFolderOverrides_) {
            output.writeBool(1, this.addFolderOverrides_);
         }

         this.getUnknownFields().writeTo(output);
      }

      public int getSerializedSize() {
         int size = this.memoizedSize;
         if (size != -1) {
            return size;
         } else {
            size = 0;
            if (this.addFolderOverrides_) {
               size += CodedOutputStream.computeBoolSize(1, this.addFolderOverrides_);
            }

            size += this.getUnknownFields().getSerializedSize();
            this.memoizedSize = size;
            return size;
         }
      }

      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         } else if (!(obj instanceof MetaPB)) {
            return super.equals(obj);
         } else {
            MetaPB other = (MetaPB)obj;
            if (this.getAddFolderOverrides() != other.getAddFolderOverrides()) {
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
            hash = 53 * hash + Internal.hashBoolean(this.getAddFolderOverrides());
            hash = 29 * hash + this.getUnknownFields().hashCode();
            this.memoizedHashCode = hash;
            return hash;
         }
      }

      public static MetaPB parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
         return (MetaPB)PARSER.parseFrom(data);
      }

      public static MetaPB parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (MetaPB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static MetaPB parseFrom(ByteString data) throws InvalidProtocolBufferException {
         return (MetaPB)PARSER.parseFrom(data);
      }

      public static MetaPB parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (MetaPB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static MetaPB parseFrom(byte[] data) throws InvalidProtocolBufferException {
         return (MetaPB)PARSER.parseFrom(data);
      }

      public static MetaPB parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (MetaPB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static MetaPB parseFrom(InputStream input) throws IOException {
         return (MetaPB)GeneratedMessageV3.parseWithIOException(PARSER, input);
      }

      public static MetaPB parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (MetaPB)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
      }

      public static MetaPB parseDelimitedFrom(InputStream input) throws IOException {
         return (MetaPB)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
      }

      public static MetaPB parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (MetaPB)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
      }

      public static MetaPB parseFrom(CodedInputStream input) throws IOException {
         return (MetaPB)GeneratedMessageV3.parseWithIOException(PARSER, input);
      }

      public static MetaPB parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (MetaPB)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
      }

      public Builder newBuilderForType() {
         return newBuilder();
      }

      public static Builder newBuilder() {
         return DEFAULT_INSTANCE.toBuilder();
      }

      public static Builder newBuilder(MetaPB prototype) {
         return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
      }

      public Builder toBuilder() {
         return this == DEFAULT_INSTANCE ? new Builder() : (new Builder()).mergeFrom(this);
      }

      protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
         Builder builder = new Builder(parent);
         return builder;
      }

      public static MetaPB getDefaultInstance() {
         return DEFAULT_INSTANCE;
      }

      public static Parser<MetaPB> parser() {
         return PARSER;
      }

      public Parser<MetaPB> getParserForType() {
         return PARSER;
      }

      public MetaPB getDefaultInstanceForType() {
         return DEFAULT_INSTANCE;
      }

      public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements MetaPBOrBuilder {
         private int bitField0_;
         private boolean addFolderOverrides_;

         public static final Descriptor getDescriptor() {
            return BrowseFilterProto.internal_static_common_protobuf_MetaPB_descriptor;
         }

         protected FieldAccessorTable internalGetFieldAccessorTable() {
            return BrowseFilterProto.internal_static_common_protobuf_MetaPB_fieldAccessorTable.ensureFieldAccessorsInitialized(MetaPB.class, Builder.class);
         }

         private Builder() {
         }

         private Builder(BuilderParent parent) {
            super(parent);
         }

         public Builder clear() {
            super.clear();
            this.bitField0_ = 0;
            this.addFolderOverrides_ = false;
            return this;
         }

         public Descriptor getDescriptorForType() {
            return BrowseFilterProto.internal_static_common_protobuf_MetaPB_descriptor;
         }

         public MetaPB getDefaultInstanceForType() {
            return BrowseFilterProto.MetaPB.getDefaultInstance();
         }

         public MetaPB build() {
            MetaPB result = this.buildPartial();
            if (!result.isInitialized()) {
               throw newUninitializedMessageException(result);
            } else {
               return result;
            }
         }

         public MetaPB buildPartial() {
            MetaPB result = new MetaPB(this);
            if (this.bitField0_ != 0) {
               this.buildPartial0(result);
            }

            this.onBuilt();
            return result;
         }

         private void buildPartial0(MetaPB result) {
            int from_bitField0_ = this.bitField0_;
            if ((from_bitField0_ & 1) != 0) {
               result.addFolderOverrides_ = this.addFolderOverrides_;
            }

         }

         public Builder clone() {
            return (Builder)super.clone();
         }

         public Builder setField(FieldDescriptor field, Object value) {
            return (Builder)super.setField(field, value);
         }

         public Builder clearField(FieldDescriptor field) {
            return (Builder)super.clearField(field);
         }

         public Builder clearOneof(OneofDescriptor oneof) {
            return (Builder)super.clearOneof(oneof);
         }

         public Builder setRepeatedField(FieldDescriptor field, int index, Object value) {
            return (Builder)super.setRepeatedField(field, index, value);
         }

         public Builder addRepeatedField(FieldDescriptor field, Object value) {
            return (Builder)super.addRepeatedField(field, value);
         }

         public Builder mergeFrom(Message other) {
            if (other instanceof MetaPB) {
               return this.mergeFrom((MetaPB)other);
            } else {
               super.mergeFrom(other);
               return this;
            }
         }

         public Builder mergeFrom(MetaPB other) {
            if (other == BrowseFilterProto.MetaPB.getDefaultInstance()) {
               return this;
            } else {
               if (other.getAddFolderOverrides()) {
                  this.setAddFolderOverrides(other.getAddFolderOverrides());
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
                        case 8:
                           this.addFolderOverrides_ = input.readBool();
                           this.bitField0_ |= 1;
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

         public boolean getAddFolderOverrides() {
            return this.addFolderOverrides_;
         }

         public Builder setAddFolderOverrides(boolean value) {
            this.addFolderOverrides_ = value;
            this.bitField0_ |= 1;
            this.onChanged();
            return this;
         }

         public Builder clearAddFolderOverrides() {
            this.bitField0_ &= -2;
            this.addFolderOverrides_ = false;
            this.onChanged();
            return this;
         }

         public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
            return (Builder)super.setUnknownFields(unknownFields);
         }

         public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
            return (Builder)super.mergeUnknownFields(unknownFields);
         }
      }
   }
}
