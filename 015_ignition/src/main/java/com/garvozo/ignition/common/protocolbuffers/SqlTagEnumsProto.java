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
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class SqlTagEnumsProto {
   private static final Descriptors.Descriptor internal_static_common_protobuf_SqlTagEnumsPB_descriptor;
   private static final GeneratedMessageV3.FieldAccessorTable internal_static_common_protobuf_SqlTagEnumsPB_fieldAccessorTable;
   private static Descriptors.FileDescriptor descriptor;

   private SqlTagEnumsProto() {
   }

   public static void registerAllExtensions(ExtensionRegistryLite registry) {
   }

   public static void registerAllExtensions(ExtensionRegistry registry) {
      registerAllExtensions((ExtensionRegistryLite)registry);
   }

   public static Descriptors.FileDescriptor getDescriptor() {
      return descriptor;
   }

   static {
      String[] descriptorData = new String[]{"\n\"common/protobuf/sqltag_enums.proto\u0012\u000fcommon.protobuf\"Ö\u0005\n\rSqlTagEnumsPB\u00127\n\fdeadbandMode\u0018\u0001 \u0001(\u000e2\u001f.common.protobuf.DeadbandModePBH\u0000\u0012=\n\u000ftimestampSource\u0018\u0002 \u0001(\u000e2\".common.protobuf.TimestampSourcePBH\u0000\u00127\n\falertAckMode\u0018\u0003 \u0001(\u000e2\u001f.common.protobuf.AlertAckModePBH\u0000\u0012/\n\bdataType\u0018\u0004 \u0001(\u000e2\u001b.common.protobuf.DataTypePBH\u0000\u00121\n\tscaleMode\u0018\u0005 \u0001(\u000e2\u001c.common.protobuf.ScaleModePBH\u0000\u0012A\n\u0011interpolationMode\u0018\u0006 \u0001(\u000e2$.common.protobuf.InterpolationModePBH\u0000\u00127\n\freturnFormat\u0018\u0007 \u0001(\u000e2\u001f.common.protobuf.ReturnFormatPBH\u0000\u00121\n\tclampMode\u0018\b \u0001(\u000e2\u001c.common.protobuf.ClampModePBH\u0000\u00127\n\fsqlQueryType\u0018\t \u0001(\u000e2\u001f.common.protobuf.SQLQueryTypePBH\u0000\u00125\n\u000bopcDataMode\u0018\n \u0001(\u000e2\u001e.common.protobuf.OpcDataModePBH\u0000\u0012E\n\u0013scanClassComparison\u0018\u000b \u0001(\u000e2&.common.protobuf.ScanClassComparisonPBH\u0000\u0012?\n\u0010accessRightsType\u0018\f \u0001(\u000e2#.common.protobuf.AccessRightsTypePBH\u0000B\t\n\u0007theEnum*O\n\u000eDeadbandModePB\u0012\u0015\n\u0011Deadband_Absolute\u0010\u0000\u0012\u0014\n\u0010Deadband_Percent\u0010\u0001\u0012\u0010\n\fDeadband_Off\u0010\u0002*D\n\u0011TimestampSourcePB\u0012\u0017\n\u0013TimestampSrc_System\u0010\u0000\u0012\u0016\n\u0012TimestampSrc_Value\u0010\u0001*Y\n\u000eAlertAckModePB\u0012\u0017\n\u0013AlertAckMode_Unused\u0010\u0000\u0012\u0015\n\u0011AlertAckMode_Auto\u0010\u0001\u0012\u0017\n\u0013AlertAckMode_Manual\u0010\u0002*\u0081\u0004\n\nDataTypePB\u0012\u0011\n\rDataType_Int1\u0010\u0000\u0012\u0011\n\rDataType_Int2\u0010\u0001\u0012\u0011\n\rDataType_Int4\u0010\u0002\u0012\u0011\n\rDataType_Int8\u0010\u0003\u0012\u0013\n\u000fDataType_Float4\u0010\u0004\u0012\u0013\n\u000fDataType_Float8\u0010\u0005\u0012\u0014\n\u0010DataType_Boolean\u0010\u0006\u0012\u0013\n\u000fDataType_String\u0010\u0007\u0012\u0015\n\u0011DataType_DateTime\u0010\b\u0012\u0014\n\u0010DataType_DataSet\u0010\t\u0012\u0011\n\rDataType_Text\u0010\n\u0012\u0016\n\u0012DataType_Int4Array\u0010\u000b\u0012\u0016\n\u0012DataType_Int8Array\u0010\f\u0012\u0018\n\u0014DataType_Float8Array\u0010\r\u0012\u0019\n\u0015DataType_BooleanArray\u0010\u000e\u0012\u0018\n\u0014DataType_StringArray\u0010\u000f\u0012\u001a\n\u0016DataType_DateTimeArray\u0010\u0010\u0012\u0016\n\u0012DataType_Int1Array\u0010\u0011\u0012\u0016\n\u0012DataType_Int2Array\u0010\u0012\u0012\u0018\n\u0014DataType_Float4Array\u0010\u0013\u0012\u0016\n\u0012DataType_ByteArray\u0010\u0014\u0012\u0015\n\u0011DataType_Document\u0010\u001d*\u008d\u0001\n\u000bScaleModePB\u0012\u0011\n\rScaleMode_Off\u0010\u0000\u0012\u0014\n\u0010ScaleMode_Linear\u0010\u0001\u0012\u0018\n\u0014ScaleMode_SquareRoot\u0010\u0002\u0012\u001f\n\u001bScaleMode_ExponentialFilter\u0010\u0003\u0012\u001a\n\u0016ScaleMode_BitInversion\u0010\u0004*¿\u0001\n\u0013InterpolationModePB\u0012\u001e\n\u001aInterpolationMode_Discrete\u0010\u0000\u0012\u001c\n\u0018InterpolationMode_Analog\u0010\u0001\u0012%\n!InterpolationMode_Analog_Deadband\u0010\u0002\u0012'\n#InterpolationMode_Analog_Compressed\u0010\u0003\u0012\u001a\n\u0016InterpolationMode_Auto\u0010\u0004*]\n\u000eReturnFormatPB\u0012\u0015\n\u0011ReturnFormat_Wide\u0010\u0000\u0012\u0015\n\u0011ReturnFormat_Tall\u0010\u0001\u0012\u001d\n\u0019ReturnFormat_Calculations\u0010\u0002*J\n\u000bClampModePB\u0012\f\n\bNo_Clamp\u0010\u0000\u0012\r\n\tClamp_Low\u0010\u0001\u0012\u000e\n\nClamp_High\u0010\u0002\u0012\u000e\n\nClamp_Both\u0010\u0003*V\n\u000eSQLQueryTypePB\u0012\u0018\n\u0014QueryType_AutoDetect\u0010\u0000\u0012\u0014\n\u0010QueryType_Select\u0010\u0001\u0012\u0014\n\u0010QueryType_Update\u0010\u0002*C\n\rOpcDataModePB\u0012\u0016\n\u0012OpcDataMode_Polled\u0010\u0000\u0012\u001a\n\u0016OpcDataMode_Subscribed\u0010\u0001*Õ\u0001\n\u0015ScanClassComparisonPB\u0012\u0013\n\u000fScanClass_Equal\u0010\u0000\u0012\u0017\n\u0013ScanClass_Not_Equal\u0010\u0001\u0012\u0017\n\u0013ScanClass_Less_Than\u0010\u0002\u0012\u001d\n\u0019ScanClass_Less_Than_or_Eq\u0010\u0003\u0012\u001a\n\u0016ScanClass_Greater_Than\u0010\u0004\u0012 \n\u001cScanClass_Greater_Than_or_Eq\u0010\u0005\u0012\u0018\n\u0014ScanClass_Any_Change\u0010\u0006*p\n\u0012AccessRightsTypePB\u0012\u001d\n\u0019AccessRightsType_ReadOnly\u0010\u0000\u0012\u001e\n\u001aAccessRightsType_ReadWrite\u0010\u0001\u0012\u001b\n\u0017AccessRightsType_Custom\u0010\u0003BK\n7com.inductiveautomation.ignition.common.protocolbuffersB\u0010SqlTagEnumsProtob\u0006proto3"};
      descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0]);
      internal_static_common_protobuf_SqlTagEnumsPB_descriptor = (Descriptors.Descriptor)getDescriptor().getMessageTypes().get(0);
      internal_static_common_protobuf_SqlTagEnumsPB_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_common_protobuf_SqlTagEnumsPB_descriptor, new String[]{"DeadbandMode", "TimestampSource", "AlertAckMode", "DataType", "ScaleMode", "InterpolationMode", "ReturnFormat", "ClampMode", "SqlQueryType", "OpcDataMode", "ScanClassComparison", "AccessRightsType", "TheEnum"});
   }

   public static final class SqlTagEnumsPB extends GeneratedMessageV3 implements SqlTagEnumsProto.SqlTagEnumsPBOrBuilder {
      private static final long serialVersionUID = 0L;
      private int theEnumCase_;
      private Object theEnum_;
      public static final int DEADBANDMODE_FIELD_NUMBER = 1;
      public static final int TIMESTAMPSOURCE_FIELD_NUMBER = 2;
      public static final int ALERTACKMODE_FIELD_NUMBER = 3;
      public static final int DATATYPE_FIELD_NUMBER = 4;
      public static final int SCALEMODE_FIELD_NUMBER = 5;
      public static final int INTERPOLATIONMODE_FIELD_NUMBER = 6;
      public static final int RETURNFORMAT_FIELD_NUMBER = 7;
      public static final int CLAMPMODE_FIELD_NUMBER = 8;
      public static final int SQLQUERYTYPE_FIELD_NUMBER = 9;
      public static final int OPCDATAMODE_FIELD_NUMBER = 10;
      public static final int SCANCLASSCOMPARISON_FIELD_NUMBER = 11;
      public static final int ACCESSRIGHTSTYPE_FIELD_NUMBER = 12;
      private byte memoizedIsInitialized;
      private static final SqlTagEnumsProto.SqlTagEnumsPB DEFAULT_INSTANCE = new SqlTagEnumsProto.SqlTagEnumsPB();
      private static final Parser<SqlTagEnumsProto.SqlTagEnumsPB> PARSER = new AbstractParser<SqlTagEnumsProto.SqlTagEnumsPB>() {
         public SqlTagEnumsProto.SqlTagEnumsPB parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            SqlTagEnumsProto.SqlTagEnumsPB.Builder builder = SqlTagEnumsProto.SqlTagEnumsPB.newBuilder();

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

      private SqlTagEnumsPB(GeneratedMessageV3.Builder<?> builder) {
         super(builder);
         this.theEnumCase_ = 0;
         this.memoizedIsInitialized = -1;
      }

      private SqlTagEnumsPB() {
         this.theEnumCase_ = 0;
         this.memoizedIsInitialized = -1;
      }

      protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
         return new SqlTagEnumsProto.SqlTagEnumsPB();
      }

      public static final Descriptors.Descriptor getDescriptor() {
         return SqlTagEnumsProto.internal_static_common_protobuf_SqlTagEnumsPB_descriptor;
      }

      protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
         return SqlTagEnumsProto.internal_static_common_protobuf_SqlTagEnumsPB_fieldAccessorTable.ensureFieldAccessorsInitialized(SqlTagEnumsProto.SqlTagEnumsPB.class, Builder.class);
      }

      public TheEnumCase getTheEnumCase() {
         return SqlTagEnumsProto.SqlTagEnumsPB.TheEnumCase.forNumber(this.theEnumCase_);
      }

      public boolean hasDeadbandMode() {
         return this.theEnumCase_ == 1;
      }

      public int getDeadbandModeValue() {
         return this.theEnumCase_ == 1 ? (Integer)this.theEnum_ : 0;
      }

      public DeadbandModePB getDeadbandMode() {
         if (this.theEnumCase_ == 1) {
            DeadbandModePB result = DeadbandModePB.forNumber((Integer)this.theEnum_);
            return result == null ? DeadbandModePB.UNRECOGNIZED : result;
         } else {
            return DeadbandModePB.Deadband_Absolute;
         }
      }

      public boolean hasTimestampSource() {
         return this.theEnumCase_ == 2;
      }

      public int getTimestampSourceValue() {
         return this.theEnumCase_ == 2 ? (Integer)this.theEnum_ : 0;
      }

      public TimestampSourcePB getTimestampSource() {
         if (this.theEnumCase_ == 2) {
            TimestampSourcePB result = TimestampSourcePB.forNumber((Integer)this.theEnum_);
            return result == null ? TimestampSourcePB.UNRECOGNIZED : result;
         } else {
            return TimestampSourcePB.TimestampSrc_System;
         }
      }

      public boolean hasAlertAckMode() {
         return this.theEnumCase_ == 3;
      }

      public int getAlertAckModeValue() {
         return this.theEnumCase_ == 3 ? (Integer)this.theEnum_ : 0;
      }

      public AlertAckModePB getAlertAckMode() {
         if (this.theEnumCase_ == 3) {
            AlertAckModePB result = AlertAckModePB.forNumber((Integer)this.theEnum_);
            return result == null ? AlertAckModePB.UNRECOGNIZED : result;
         } else {
            return AlertAckModePB.AlertAckMode_Unused;
         }
      }

      public boolean hasDataType() {
         return this.theEnumCase_ == 4;
      }

      public int getDataTypeValue() {
         return this.theEnumCase_ == 4 ? (Integer)this.theEnum_ : 0;
      }

      public DataTypePB getDataType() {
         if (this.theEnumCase_ == 4) {
            DataTypePB result = DataTypePB.forNumber((Integer)this.theEnum_);
            return result == null ? DataTypePB.UNRECOGNIZED : result;
         } else {
            return DataTypePB.DataType_Int1;
         }
      }

      public boolean hasScaleMode() {
         return this.theEnumCase_ == 5;
      }

      public int getScaleModeValue() {
         return this.theEnumCase_ == 5 ? (Integer)this.theEnum_ : 0;
      }

      public ScaleModePB getScaleMode() {
         if (this.theEnumCase_ == 5) {
            ScaleModePB result = ScaleModePB.forNumber((Integer)this.theEnum_);
            return result == null ? ScaleModePB.UNRECOGNIZED : result;
         } else {
            return ScaleModePB.ScaleMode_Off;
         }
      }

      public boolean hasInterpolationMode() {
         return this.theEnumCase_ == 6;
      }

      public int getInterpolationModeValue() {
         return this.theEnumCase_ == 6 ? (Integer)this.theEnum_ : 0;
      }

      public InterpolationModePB getInterpolationMode() {
         if (this.theEnumCase_ == 6) {
            InterpolationModePB result = InterpolationModePB.forNumber((Integer)this.theEnum_);
            return result == null ? InterpolationModePB.UNRECOGNIZED : result;
         } else {
            return InterpolationModePB.InterpolationMode_Discrete;
         }
      }

      public boolean hasReturnFormat() {
         return this.theEnumCase_ == 7;
      }

      public int getReturnFormatValue() {
         return this.theEnumCase_ == 7 ? (Integer)this.theEnum_ : 0;
      }

      public ReturnFormatPB getReturnFormat() {
         if (this.theEnumCase_ == 7) {
            ReturnFormatPB result = ReturnFormatPB.forNumber((Integer)this.theEnum_);
            return result == null ? ReturnFormatPB.UNRECOGNIZED : result;
         } else {
            return ReturnFormatPB.ReturnFormat_Wide;
         }
      }

      public boolean hasClampMode() {
         return this.theEnumCase_ == 8;
      }

      public int getClampModeValue() {
         return this.theEnumCase_ == 8 ? (Integer)this.theEnum_ : 0;
      }

      public ClampModePB getClampMode() {
         if (this.theEnumCase_ == 8) {
            ClampModePB result = ClampModePB.forNumber((Integer)this.theEnum_);
            return result == null ? ClampModePB.UNRECOGNIZED : result;
         } else {
            return ClampModePB.No_Clamp;
         }
      }

      public boolean hasSqlQueryType() {
         return this.theEnumCase_ == 9;
      }

      public int getSqlQueryTypeValue() {
         return this.theEnumCase_ == 9 ? (Integer)this.theEnum_ : 0;
      }

      public SQLQueryTypePB getSqlQueryType() {
         if (this.theEnumCase_ == 9) {
            SQLQueryTypePB result = SQLQueryTypePB.forNumber((Integer)this.theEnum_);
            return result == null ? SQLQueryTypePB.UNRECOGNIZED : result;
         } else {
            return SQLQueryTypePB.QueryType_AutoDetect;
         }
      }

      public boolean hasOpcDataMode() {
         return this.theEnumCase_ == 10;
      }

      public int getOpcDataModeValue() {
         return this.theEnumCase_ == 10 ? (Integer)this.theEnum_ : 0;
      }

      public OpcDataModePB getOpcDataMode() {
         if (this.theEnumCase_ == 10) {
            OpcDataModePB result = OpcDataModePB.forNumber((Integer)this.theEnum_);
            return result == null ? OpcDataModePB.UNRECOGNIZED : result;
         } else {
            return OpcDataModePB.OpcDataMode_Polled;
         }
      }

      public boolean hasScanClassComparison() {
         return this.theEnumCase_ == 11;
      }

      public int getScanClassComparisonValue() {
         return this.theEnumCase_ == 11 ? (Integer)this.theEnum_ : 0;
      }

      public ScanClassComparisonPB getScanClassComparison() {
         if (this.theEnumCase_ == 11) {
            ScanClassComparisonPB result = ScanClassComparisonPB.forNumber((Integer)this.theEnum_);
            return result == null ? ScanClassComparisonPB.UNRECOGNIZED : result;
         } else {
            return ScanClassComparisonPB.ScanClass_Equal;
         }
      }

      public boolean hasAccessRightsType() {
         return this.theEnumCase_ == 12;
      }

      public int getAccessRightsTypeValue() {
         return this.theEnumCase_ == 12 ? (Integer)this.theEnum_ : 0;
      }

      public AccessRightsTypePB getAccessRightsType() {
         if (this.theEnumCase_ == 12) {
            AccessRightsTypePB result = AccessRightsTypePB.forNumber((Integer)this.theEnum_);
            return result == null ? AccessRightsTypePB.UNRECOGNIZED : result;
         } else {
            return AccessRightsTypePB.AccessRightsType_ReadOnly;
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
         if (this.theEnumCase_ == 1) {
            output.writeEnum(1, (Integer)this.theEnum_);
         }

         if (this.theEnumCase_ == 2) {
            output.writeEnum(2, (Integer)this.theEnum_);
         }

         if (this.theEnumCase_ == 3) {
            output.writeEnum(3, (Integer)this.theEnum_);
         }

         if (this.theEnumCase_ == 4) {
            output.writeEnum(4, (Integer)this.theEnum_);
         }

         if (this.theEnumCase_ == 5) {
            output.writeEnum(5, (Integer)this.theEnum_);
         }

         if (this.theEnumCase_ == 6) {
            output.writeEnum(6, (Integer)this.theEnum_);
         }

         if (this.theEnumCase_ == 7) {
            output.writeEnum(7, (Integer)this.theEnum_);
         }

         if (this.theEnumCase_ == 8) {
            output.writeEnum(8, (Integer)this.theEnum_);
         }

         if (this.theEnumCase_ == 9) {
            output.writeEnum(9, (Integer)this.theEnum_);
         }

         if (this.theEnumCase_ == 10) {
            output.writeEnum(10, (Integer)this.theEnum_);
         }

         if (this.theEnumCase_ == 11) {
            output.writeEnum(11, (Integer)this.theEnum_);
         }

         if (this.theEnumCase_ == 12) {
            output.writeEnum(12, (Integer)this.theEnum_);
         }

         this.getUnknownFields().writeTo(output);
      }

      public int getSerializedSize() {
         int size = this.memoizedSize;
         if (size != -1) {
            return size;
         } else {
            size = 0;
            if (this.theEnumCase_ == 1) {
               size += CodedOutputStream.computeEnumSize(1, (Integer)this.theEnum_);
            }

            if (this.theEnumCase_ == 2) {
               size += CodedOutputStream.computeEnumSize(2, (Integer)this.theEnum_);
            }

            if (this.theEnumCase_ == 3) {
               size += CodedOutputStream.computeEnumSize(3, (Integer)this.theEnum_);
            }

            if (this.theEnumCase_ == 4) {
               size += CodedOutputStream.computeEnumSize(4, (Integer)this.theEnum_);
            }

            if (this.theEnumCase_ == 5) {
               size += CodedOutputStream.computeEnumSize(5, (Integer)this.theEnum_);
            }

            if (this.theEnumCase_ == 6) {
               size += CodedOutputStream.computeEnumSize(6, (Integer)this.theEnum_);
            }

            if (this.theEnumCase_ == 7) {
               size += CodedOutputStream.computeEnumSize(7, (Integer)this.theEnum_);
            }

            if (this.theEnumCase_ == 8) {
               size += CodedOutputStream.computeEnumSize(8, (Integer)this.theEnum_);
            }

            if (this.theEnumCase_ == 9) {
               size += CodedOutputStream.computeEnumSize(9, (Integer)this.theEnum_);
            }

            if (this.theEnumCase_ == 10) {
               size += CodedOutputStream.computeEnumSize(10, (Integer)this.theEnum_);
            }

            if (this.theEnumCase_ == 11) {
               size += CodedOutputStream.computeEnumSize(11, (Integer)this.theEnum_);
            }

            if (this.theEnumCase_ == 12) {
               size += CodedOutputStream.computeEnumSize(12, (Integer)this.theEnum_);
            }

            size += this.getUnknownFields().getSerializedSize();
            this.memoizedSize = size;
            return size;
         }
      }

      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         } else if (!(obj instanceof SqlTagEnumsProto.SqlTagEnumsPB)) {
            return super.equals(obj);
         } else {
            SqlTagEnumsProto.SqlTagEnumsPB other = (SqlTagEnumsProto.SqlTagEnumsPB)obj;
            if (!this.getTheEnumCase().equals(other.getTheEnumCase())) {
               return false;
            } else {
               switch(this.theEnumCase_) {
               case 1:
                  if (this.getDeadbandModeValue() != other.getDeadbandModeValue()) {
                     return false;
                  }
                  break;
               case 2:
                  if (this.getTimestampSourceValue() != other.getTimestampSourceValue()) {
                     return false;
                  }
                  break;
               case 3:
                  if (this.getAlertAckModeValue() != other.getAlertAckModeValue()) {
                     return false;
                  }
                  break;
               case 4:
                  if (this.getDataTypeValue() != other.getDataTypeValue()) {
                     return false;
                  }
                  break;
               case 5:
                  if (this.getScaleModeValue() != other.getScaleModeValue()) {
                     return false;
                  }
                  break;
               case 6:
                  if (this.getInterpolationModeValue() != other.getInterpolationModeValue()) {
                     return false;
                  }
                  break;
               case 7:
                  if (this.getReturnFormatValue() != other.getReturnFormatValue()) {
                     return false;
                  }
                  break;
               case 8:
                  if (this.getClampModeValue() != other.getClampModeValue()) {
                     return false;
                  }
                  break;
               case 9:
                  if (this.getSqlQueryTypeValue() != other.getSqlQueryTypeValue()) {
                     return false;
                  }
                  break;
               case 10:
                  if (this.getOpcDataModeValue() != other.getOpcDataModeValue()) {
                     return false;
                  }
                  break;
               case 11:
                  if (this.getScanClassComparisonValue() != other.getScanClassComparisonValue()) {
                     return false;
                  }
                  break;
               case 12:
                  if (this.getAccessRightsTypeValue() != other.getAccessRightsTypeValue()) {
                     return false;
                  }
               }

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
            switch(this.theEnumCase_) {
            case 1:
               hash = 37 * hash + 1;
               hash = 53 * hash + this.getDeadbandModeValue();
               break;
            case 2:
               hash = 37 * hash + 2;
               hash = 53 * hash + this.getTimestampSourceValue();
               break;
            case 3:
               hash = 37 * hash + 3;
               hash = 53 * hash + this.getAlertAckModeValue();
               break;
            case 4:
               hash = 37 * hash + 4;
               hash = 53 * hash + this.getDataTypeValue();
               break;
            case 5:
               hash = 37 * hash + 5;
               hash = 53 * hash + this.getScaleModeValue();
               break;
            case 6:
               hash = 37 * hash + 6;
               hash = 53 * hash + this.getInterpolationModeValue();
               break;
            case 7:
               hash = 37 * hash + 7;
               hash = 53 * hash + this.getReturnFormatValue();
               break;
            case 8:
               hash = 37 * hash + 8;
               hash = 53 * hash + this.getClampModeValue();
               break;
            case 9:
               hash = 37 * hash + 9;
               hash = 53 * hash + this.getSqlQueryTypeValue();
               break;
            case 10:
               hash = 37 * hash + 10;
               hash = 53 * hash + this.getOpcDataModeValue();
               break;
            case 11:
               hash = 37 * hash + 11;
               hash = 53 * hash + this.getScanClassComparisonValue();
               break;
            case 12:
               hash = 37 * hash + 12;
               hash = 53 * hash + this.getAccessRightsTypeValue();
            }

            hash = 29 * hash + this.getUnknownFields().hashCode();
            this.memoizedHashCode = hash;
            return hash;
         }
      }

      public static SqlTagEnumsProto.SqlTagEnumsPB parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
         return (SqlTagEnumsProto.SqlTagEnumsPB)PARSER.parseFrom(data);
      }

      public static SqlTagEnumsProto.SqlTagEnumsPB parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (SqlTagEnumsProto.SqlTagEnumsPB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static SqlTagEnumsProto.SqlTagEnumsPB parseFrom(ByteString data) throws InvalidProtocolBufferException {
         return (SqlTagEnumsProto.SqlTagEnumsPB)PARSER.parseFrom(data);
      }

      public static SqlTagEnumsProto.SqlTagEnumsPB parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (SqlTagEnumsProto.SqlTagEnumsPB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static SqlTagEnumsProto.SqlTagEnumsPB parseFrom(byte[] data) throws InvalidProtocolBufferException {
         return (SqlTagEnumsProto.SqlTagEnumsPB)PARSER.parseFrom(data);
      }

      public static SqlTagEnumsProto.SqlTagEnumsPB parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (SqlTagEnumsProto.SqlTagEnumsPB)PARSER.parseFrom(data, extensionRegistry);
      }

      public static SqlTagEnumsProto.SqlTagEnumsPB parseFrom(InputStream input) throws IOException {
         return (SqlTagEnumsProto.SqlTagEnumsPB)GeneratedMessageV3.parseWithIOException(PARSER, input);
      }

      public static SqlTagEnumsProto.SqlTagEnumsPB parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (SqlTagEnumsProto.SqlTagEnumsPB)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
      }

      public static SqlTagEnumsProto.SqlTagEnumsPB parseDelimitedFrom(InputStream input) throws IOException {
         return (SqlTagEnumsProto.SqlTagEnumsPB)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
      }

      public static SqlTagEnumsProto.SqlTagEnumsPB parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (SqlTagEnumsProto.SqlTagEnumsPB)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
      }

      public static SqlTagEnumsProto.SqlTagEnumsPB parseFrom(CodedInputStream input) throws IOException {
         return (SqlTagEnumsProto.SqlTagEnumsPB)GeneratedMessageV3.parseWithIOException(PARSER, input);
      }

      public static SqlTagEnumsProto.SqlTagEnumsPB parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (SqlTagEnumsProto.SqlTagEnumsPB)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
      }

      public SqlTagEnumsProto.SqlTagEnumsPB.Builder newBuilderForType() {
         return newBuilder();
      }

      public static SqlTagEnumsProto.SqlTagEnumsPB.Builder newBuilder() {
         return DEFAULT_INSTANCE.toBuilder();
      }

      public static SqlTagEnumsProto.SqlTagEnumsPB.Builder newBuilder(SqlTagEnumsProto.SqlTagEnumsPB prototype) {
         return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
      }

      public SqlTagEnumsProto.SqlTagEnumsPB.Builder toBuilder() {
         return this == DEFAULT_INSTANCE ? new SqlTagEnumsProto.SqlTagEnumsPB.Builder() : (new SqlTagEnumsProto.SqlTagEnumsPB.Builder()).mergeFrom(this);
      }

      protected SqlTagEnumsProto.SqlTagEnumsPB.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
         SqlTagEnumsProto.SqlTagEnumsPB.Builder builder = new SqlTagEnumsProto.SqlTagEnumsPB.Builder(parent);
         return builder;
      }

      public static SqlTagEnumsProto.SqlTagEnumsPB getDefaultInstance() {
         return DEFAULT_INSTANCE;
      }

      public static Parser<SqlTagEnumsProto.SqlTagEnumsPB> parser() {
         return PARSER;
      }

      public Parser<SqlTagEnumsProto.SqlTagEnumsPB> getParserForType() {
         return PARSER;
      }

      public SqlTagEnumsProto.SqlTagEnumsPB getDefaultInstanceForType() {
         return DEFAULT_INSTANCE;
      }

      public static enum TheEnumCase implements Internal.EnumLite, AbstractMessageLite.InternalOneOfEnum {
         DEADBANDMODE(1),
         TIMESTAMPSOURCE(2),
         ALERTACKMODE(3),
         DATATYPE(4),
         SCALEMODE(5),
         INTERPOLATIONMODE(6),
         RETURNFORMAT(7),
         CLAMPMODE(8),
         SQLQUERYTYPE(9),
         OPCDATAMODE(10),
         SCANCLASSCOMPARISON(11),
         ACCESSRIGHTSTYPE(12),
         THEENUM_NOT_SET(0);

         private final int value;

         private TheEnumCase(int value) {
            this.value = value;
         }

         @Deprecated
         public static TheEnumCase valueOf(int value) {
            return forNumber(value);
         }

         public static TheEnumCase forNumber(int value) {
            switch(value) {
            case 0:
               return THEENUM_NOT_SET;
            case 1:
               return DEADBANDMODE;
            case 2:
               return TIMESTAMPSOURCE;
            case 3:
               return ALERTACKMODE;
            case 4:
               return DATATYPE;
            case 5:
               return SCALEMODE;
            case 6:
               return INTERPOLATIONMODE;
            case 7:
               return RETURNFORMAT;
            case 8:
               return CLAMPMODE;
            case 9:
               return SQLQUERYTYPE;
            case 10:
               return OPCDATAMODE;
            case 11:
               return SCANCLASSCOMPARISON;
            case 12:
               return ACCESSRIGHTSTYPE;
            default:
               return null;
            }
         }

         public int getNumber() {
            return this.value;
         }
      }

      public static final class Builder extends GeneratedMessageV3.Builder<SqlTagEnumsProto.SqlTagEnumsPB.Builder> implements SqlTagEnumsProto.SqlTagEnumsPBOrBuilder {
         private int theEnumCase_;
         private Object theEnum_;
         private int bitField0_;

         public static final Descriptors.Descriptor getDescriptor() {
            return SqlTagEnumsProto.internal_static_common_protobuf_SqlTagEnumsPB_descriptor;
         }

         protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return SqlTagEnumsProto.internal_static_common_protobuf_SqlTagEnumsPB_fieldAccessorTable.ensureFieldAccessorsInitialized(SqlTagEnumsProto.SqlTagEnumsPB.class, SqlTagEnumsProto.SqlTagEnumsPB.Builder.class);
         }

         private Builder() {
            this.theEnumCase_ = 0;
         }

         private Builder(GeneratedMessageV3.BuilderParent parent) {
            super(parent);
            this.theEnumCase_ = 0;
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder clear() {
            super.clear();
            this.bitField0_ = 0;
            this.theEnumCase_ = 0;
            this.theEnum_ = null;
            return this;
         }

         public Descriptors.Descriptor getDescriptorForType() {
            return SqlTagEnumsProto.internal_static_common_protobuf_SqlTagEnumsPB_descriptor;
         }

         public SqlTagEnumsProto.SqlTagEnumsPB getDefaultInstanceForType() {
            return SqlTagEnumsProto.SqlTagEnumsPB.getDefaultInstance();
         }

         public SqlTagEnumsProto.SqlTagEnumsPB build() {
            SqlTagEnumsProto.SqlTagEnumsPB result = this.buildPartial();
            if (!result.isInitialized()) {
               throw newUninitializedMessageException(result);
            } else {
               return result;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB buildPartial() {
            SqlTagEnumsProto.SqlTagEnumsPB result = new SqlTagEnumsProto.SqlTagEnumsPB(this);
            if (this.bitField0_ != 0) {
               this.buildPartial0(result);
            }

            this.buildPartialOneofs(result);
            this.onBuilt();
            return result;
         }

         private void buildPartial0(SqlTagEnumsProto.SqlTagEnumsPB result) {
            int from_bitField0_ = this.bitField0_;
         }

         private void buildPartialOneofs(SqlTagEnumsProto.SqlTagEnumsPB result) {
            result.theEnumCase_ = this.theEnumCase_;
            result.theEnum_ = this.theEnum_;
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder clone() {
            return (SqlTagEnumsProto.SqlTagEnumsPB.Builder)super.clone();
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setField(Descriptors.FieldDescriptor field, Object value) {
            return (SqlTagEnumsProto.SqlTagEnumsPB.Builder)super.setField(field, value);
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder clearField(Descriptors.FieldDescriptor field) {
            return (SqlTagEnumsProto.SqlTagEnumsPB.Builder)super.clearField(field);
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder clearOneof(Descriptors.OneofDescriptor oneof) {
            return (SqlTagEnumsProto.SqlTagEnumsPB.Builder)super.clearOneof(oneof);
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
            return (SqlTagEnumsProto.SqlTagEnumsPB.Builder)super.setRepeatedField(field, index, value);
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
            return (SqlTagEnumsProto.SqlTagEnumsPB.Builder)super.addRepeatedField(field, value);
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder mergeFrom(Message other) {
            if (other instanceof SqlTagEnumsProto.SqlTagEnumsPB) {
               return this.mergeFrom((SqlTagEnumsProto.SqlTagEnumsPB)other);
            } else {
               super.mergeFrom(other);
               return this;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder mergeFrom(SqlTagEnumsProto.SqlTagEnumsPB other) {
            if (other == SqlTagEnumsProto.SqlTagEnumsPB.getDefaultInstance()) {
               return this;
            } else {
               switch(other.getTheEnumCase()) {
               case DEADBANDMODE:
                  this.setDeadbandModeValue(other.getDeadbandModeValue());
                  break;
               case TIMESTAMPSOURCE:
                  this.setTimestampSourceValue(other.getTimestampSourceValue());
                  break;
               case ALERTACKMODE:
                  this.setAlertAckModeValue(other.getAlertAckModeValue());
                  break;
               case DATATYPE:
                  this.setDataTypeValue(other.getDataTypeValue());
                  break;
               case SCALEMODE:
                  this.setScaleModeValue(other.getScaleModeValue());
                  break;
               case INTERPOLATIONMODE:
                  this.setInterpolationModeValue(other.getInterpolationModeValue());
                  break;
               case RETURNFORMAT:
                  this.setReturnFormatValue(other.getReturnFormatValue());
                  break;
               case CLAMPMODE:
                  this.setClampModeValue(other.getClampModeValue());
                  break;
               case SQLQUERYTYPE:
                  this.setSqlQueryTypeValue(other.getSqlQueryTypeValue());
                  break;
               case OPCDATAMODE:
                  this.setOpcDataModeValue(other.getOpcDataModeValue());
                  break;
               case SCANCLASSCOMPARISON:
                  this.setScanClassComparisonValue(other.getScanClassComparisonValue());
                  break;
               case ACCESSRIGHTSTYPE:
                  this.setAccessRightsTypeValue(other.getAccessRightsTypeValue());
               }

               this.mergeUnknownFields(other.getUnknownFields());
               this.onChanged();
               return this;
            }
         }

         public final boolean isInitialized() {
            return true;
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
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
                     case 8:
                        int rawValue = input.readEnum();
                        this.theEnumCase_ = 1;
                        this.theEnum_ = rawValue;
                        break;
                     case 16:
                        rawValue = input.readEnum();
                        this.theEnumCase_ = 2;
                        this.theEnum_ = rawValue;
                        break;
                     case 24:
                        rawValue = input.readEnum();
                        this.theEnumCase_ = 3;
                        this.theEnum_ = rawValue;
                        break;
                     case 32:
                        rawValue = input.readEnum();
                        this.theEnumCase_ = 4;
                        this.theEnum_ = rawValue;
                        break;
                     case 40:
                        rawValue = input.readEnum();
                        this.theEnumCase_ = 5;
                        this.theEnum_ = rawValue;
                        break;
                     case 48:
                        rawValue = input.readEnum();
                        this.theEnumCase_ = 6;
                        this.theEnum_ = rawValue;
                        break;
                     case 56:
                        rawValue = input.readEnum();
                        this.theEnumCase_ = 7;
                        this.theEnum_ = rawValue;
                        break;
                     case 64:
                        rawValue = input.readEnum();
                        this.theEnumCase_ = 8;
                        this.theEnum_ = rawValue;
                        break;
                     case 72:
                        rawValue = input.readEnum();
                        this.theEnumCase_ = 9;
                        this.theEnum_ = rawValue;
                        break;
                     case 80:
                        rawValue = input.readEnum();
                        this.theEnumCase_ = 10;
                        this.theEnum_ = rawValue;
                        break;
                     case 88:
                        rawValue = input.readEnum();
                        this.theEnumCase_ = 11;
                        this.theEnum_ = rawValue;
                        break;
                     case 96:
                        rawValue = input.readEnum();
                        this.theEnumCase_ = 12;
                        this.theEnum_ = rawValue;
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

         public TheEnumCase getTheEnumCase() {
            return SqlTagEnumsProto.SqlTagEnumsPB.TheEnumCase.forNumber(this.theEnumCase_);
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder clearTheEnum() {
            this.theEnumCase_ = 0;
            this.theEnum_ = null;
            this.onChanged();
            return this;
         }

         public boolean hasDeadbandMode() {
            return this.theEnumCase_ == 1;
         }

         public int getDeadbandModeValue() {
            return this.theEnumCase_ == 1 ? (Integer)this.theEnum_ : 0;
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setDeadbandModeValue(int value) {
            this.theEnumCase_ = 1;
            this.theEnum_ = value;
            this.onChanged();
            return this;
         }

         public DeadbandModePB getDeadbandMode() {
            if (this.theEnumCase_ == 1) {
               DeadbandModePB result = DeadbandModePB.forNumber((Integer)this.theEnum_);
               return result == null ? DeadbandModePB.UNRECOGNIZED : result;
            } else {
               return DeadbandModePB.Deadband_Absolute;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setDeadbandMode(DeadbandModePB value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.theEnumCase_ = 1;
               this.theEnum_ = value.getNumber();
               this.onChanged();
               return this;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder clearDeadbandMode() {
            if (this.theEnumCase_ == 1) {
               this.theEnumCase_ = 0;
               this.theEnum_ = null;
               this.onChanged();
            }

            return this;
         }

         public boolean hasTimestampSource() {
            return this.theEnumCase_ == 2;
         }

         public int getTimestampSourceValue() {
            return this.theEnumCase_ == 2 ? (Integer)this.theEnum_ : 0;
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setTimestampSourceValue(int value) {
            this.theEnumCase_ = 2;
            this.theEnum_ = value;
            this.onChanged();
            return this;
         }

         public TimestampSourcePB getTimestampSource() {
            if (this.theEnumCase_ == 2) {
               TimestampSourcePB result = TimestampSourcePB.forNumber((Integer)this.theEnum_);
               return result == null ? TimestampSourcePB.UNRECOGNIZED : result;
            } else {
               return TimestampSourcePB.TimestampSrc_System;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setTimestampSource(TimestampSourcePB value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.theEnumCase_ = 2;
               this.theEnum_ = value.getNumber();
               this.onChanged();
               return this;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder clearTimestampSource() {
            if (this.theEnumCase_ == 2) {
               this.theEnumCase_ = 0;
               this.theEnum_ = null;
               this.onChanged();
            }

            return this;
         }

         public boolean hasAlertAckMode() {
            return this.theEnumCase_ == 3;
         }

         public int getAlertAckModeValue() {
            return this.theEnumCase_ == 3 ? (Integer)this.theEnum_ : 0;
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setAlertAckModeValue(int value) {
            this.theEnumCase_ = 3;
            this.theEnum_ = value;
            this.onChanged();
            return this;
         }

         public AlertAckModePB getAlertAckMode() {
            if (this.theEnumCase_ == 3) {
               AlertAckModePB result = AlertAckModePB.forNumber((Integer)this.theEnum_);
               return result == null ? AlertAckModePB.UNRECOGNIZED : result;
            } else {
               return AlertAckModePB.AlertAckMode_Unused;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setAlertAckMode(AlertAckModePB value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.theEnumCase_ = 3;
               this.theEnum_ = value.getNumber();
               this.onChanged();
               return this;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder clearAlertAckMode() {
            if (this.theEnumCase_ == 3) {
               this.theEnumCase_ = 0;
               this.theEnum_ = null;
               this.onChanged();
            }

            return this;
         }

         public boolean hasDataType() {
            return this.theEnumCase_ == 4;
         }

         public int getDataTypeValue() {
            return this.theEnumCase_ == 4 ? (Integer)this.theEnum_ : 0;
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setDataTypeValue(int value) {
            this.theEnumCase_ = 4;
            this.theEnum_ = value;
            this.onChanged();
            return this;
         }

         public DataTypePB getDataType() {
            if (this.theEnumCase_ == 4) {
               DataTypePB result = DataTypePB.forNumber((Integer)this.theEnum_);
               return result == null ? DataTypePB.UNRECOGNIZED : result;
            } else {
               return DataTypePB.DataType_Int1;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setDataType(DataTypePB value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.theEnumCase_ = 4;
               this.theEnum_ = value.getNumber();
               this.onChanged();
               return this;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder clearDataType() {
            if (this.theEnumCase_ == 4) {
               this.theEnumCase_ = 0;
               this.theEnum_ = null;
               this.onChanged();
            }

            return this;
         }

         public boolean hasScaleMode() {
            return this.theEnumCase_ == 5;
         }

         public int getScaleModeValue() {
            return this.theEnumCase_ == 5 ? (Integer)this.theEnum_ : 0;
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setScaleModeValue(int value) {
            this.theEnumCase_ = 5;
            this.theEnum_ = value;
            this.onChanged();
            return this;
         }

         public ScaleModePB getScaleMode() {
            if (this.theEnumCase_ == 5) {
               ScaleModePB result = ScaleModePB.forNumber((Integer)this.theEnum_);
               return result == null ? ScaleModePB.UNRECOGNIZED : result;
            } else {
               return ScaleModePB.ScaleMode_Off;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setScaleMode(ScaleModePB value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.theEnumCase_ = 5;
               this.theEnum_ = value.getNumber();
               this.onChanged();
               return this;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder clearScaleMode() {
            if (this.theEnumCase_ == 5) {
               this.theEnumCase_ = 0;
               this.theEnum_ = null;
               this.onChanged();
            }

            return this;
         }

         public boolean hasInterpolationMode() {
            return this.theEnumCase_ == 6;
         }

         public int getInterpolationModeValue() {
            return this.theEnumCase_ == 6 ? (Integer)this.theEnum_ : 0;
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setInterpolationModeValue(int value) {
            this.theEnumCase_ = 6;
            this.theEnum_ = value;
            this.onChanged();
            return this;
         }

         public InterpolationModePB getInterpolationMode() {
            if (this.theEnumCase_ == 6) {
               InterpolationModePB result = InterpolationModePB.forNumber((Integer)this.theEnum_);
               return result == null ? InterpolationModePB.UNRECOGNIZED : result;
            } else {
               return InterpolationModePB.InterpolationMode_Discrete;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setInterpolationMode(InterpolationModePB value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.theEnumCase_ = 6;
               this.theEnum_ = value.getNumber();
               this.onChanged();
               return this;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder clearInterpolationMode() {
            if (this.theEnumCase_ == 6) {
               this.theEnumCase_ = 0;
               this.theEnum_ = null;
               this.onChanged();
            }

            return this;
         }

         public boolean hasReturnFormat() {
            return this.theEnumCase_ == 7;
         }

         public int getReturnFormatValue() {
            return this.theEnumCase_ == 7 ? (Integer)this.theEnum_ : 0;
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setReturnFormatValue(int value) {
            this.theEnumCase_ = 7;
            this.theEnum_ = value;
            this.onChanged();
            return this;
         }

         public ReturnFormatPB getReturnFormat() {
            if (this.theEnumCase_ == 7) {
               ReturnFormatPB result = ReturnFormatPB.forNumber((Integer)this.theEnum_);
               return result == null ? ReturnFormatPB.UNRECOGNIZED : result;
            } else {
               return ReturnFormatPB.ReturnFormat_Wide;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setReturnFormat(ReturnFormatPB value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.theEnumCase_ = 7;
               this.theEnum_ = value.getNumber();
               this.onChanged();
               return this;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder clearReturnFormat() {
            if (this.theEnumCase_ == 7) {
               this.theEnumCase_ = 0;
               this.theEnum_ = null;
               this.onChanged();
            }

            return this;
         }

         public boolean hasClampMode() {
            return this.theEnumCase_ == 8;
         }

         public int getClampModeValue() {
            return this.theEnumCase_ == 8 ? (Integer)this.theEnum_ : 0;
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setClampModeValue(int value) {
            this.theEnumCase_ = 8;
            this.theEnum_ = value;
            this.onChanged();
            return this;
         }

         public ClampModePB getClampMode() {
            if (this.theEnumCase_ == 8) {
               ClampModePB result = ClampModePB.forNumber((Integer)this.theEnum_);
               return result == null ? ClampModePB.UNRECOGNIZED : result;
            } else {
               return ClampModePB.No_Clamp;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setClampMode(ClampModePB value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.theEnumCase_ = 8;
               this.theEnum_ = value.getNumber();
               this.onChanged();
               return this;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder clearClampMode() {
            if (this.theEnumCase_ == 8) {
               this.theEnumCase_ = 0;
               this.theEnum_ = null;
               this.onChanged();
            }

            return this;
         }

         public boolean hasSqlQueryType() {
            return this.theEnumCase_ == 9;
         }

         public int getSqlQueryTypeValue() {
            return this.theEnumCase_ == 9 ? (Integer)this.theEnum_ : 0;
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setSqlQueryTypeValue(int value) {
            this.theEnumCase_ = 9;
            this.theEnum_ = value;
            this.onChanged();
            return this;
         }

         public SQLQueryTypePB getSqlQueryType() {
            if (this.theEnumCase_ == 9) {
               SQLQueryTypePB result = SQLQueryTypePB.forNumber((Integer)this.theEnum_);
               return result == null ? SQLQueryTypePB.UNRECOGNIZED : result;
            } else {
               return SQLQueryTypePB.QueryType_AutoDetect;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setSqlQueryType(SQLQueryTypePB value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.theEnumCase_ = 9;
               this.theEnum_ = value.getNumber();
               this.onChanged();
               return this;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder clearSqlQueryType() {
            if (this.theEnumCase_ == 9) {
               this.theEnumCase_ = 0;
               this.theEnum_ = null;
               this.onChanged();
            }

            return this;
         }

         public boolean hasOpcDataMode() {
            return this.theEnumCase_ == 10;
         }

         public int getOpcDataModeValue() {
            return this.theEnumCase_ == 10 ? (Integer)this.theEnum_ : 0;
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setOpcDataModeValue(int value) {
            this.theEnumCase_ = 10;
            this.theEnum_ = value;
            this.onChanged();
            return this;
         }

         public OpcDataModePB getOpcDataMode() {
            if (this.theEnumCase_ == 10) {
               OpcDataModePB result = OpcDataModePB.forNumber((Integer)this.theEnum_);
               return result == null ? OpcDataModePB.UNRECOGNIZED : result;
            } else {
               return OpcDataModePB.OpcDataMode_Polled;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setOpcDataMode(OpcDataModePB value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.theEnumCase_ = 10;
               this.theEnum_ = value.getNumber();
               this.onChanged();
               return this;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder clearOpcDataMode() {
            if (this.theEnumCase_ == 10) {
               this.theEnumCase_ = 0;
               this.theEnum_ = null;
               this.onChanged();
            }

            return this;
         }

         public boolean hasScanClassComparison() {
            return this.theEnumCase_ == 11;
         }

         public int getScanClassComparisonValue() {
            return this.theEnumCase_ == 11 ? (Integer)this.theEnum_ : 0;
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setScanClassComparisonValue(int value) {
            this.theEnumCase_ = 11;
            this.theEnum_ = value;
            this.onChanged();
            return this;
         }

         public ScanClassComparisonPB getScanClassComparison() {
            if (this.theEnumCase_ == 11) {
               ScanClassComparisonPB result = ScanClassComparisonPB.forNumber((Integer)this.theEnum_);
               return result == null ? ScanClassComparisonPB.UNRECOGNIZED : result;
            } else {
               return ScanClassComparisonPB.ScanClass_Equal;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setScanClassComparison(ScanClassComparisonPB value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.theEnumCase_ = 11;
               this.theEnum_ = value.getNumber();
               this.onChanged();
               return this;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder clearScanClassComparison() {
            if (this.theEnumCase_ == 11) {
               this.theEnumCase_ = 0;
               this.theEnum_ = null;
               this.onChanged();
            }

            return this;
         }

         public boolean hasAccessRightsType() {
            return this.theEnumCase_ == 12;
         }

         public int getAccessRightsTypeValue() {
            return this.theEnumCase_ == 12 ? (Integer)this.theEnum_ : 0;
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setAccessRightsTypeValue(int value) {
            this.theEnumCase_ = 12;
            this.theEnum_ = value;
            this.onChanged();
            return this;
         }

         public AccessRightsTypePB getAccessRightsType() {
            if (this.theEnumCase_ == 12) {
               AccessRightsTypePB result = AccessRightsTypePB.forNumber((Integer)this.theEnum_);
               return result == null ? AccessRightsTypePB.UNRECOGNIZED : result;
            } else {
               return AccessRightsTypePB.AccessRightsType_ReadOnly;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder setAccessRightsType(AccessRightsTypePB value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.theEnumCase_ = 12;
               this.theEnum_ = value.getNumber();
               this.onChanged();
               return this;
            }
         }

         public SqlTagEnumsProto.SqlTagEnumsPB.Builder clearAccessRightsType() {
            if (this.theEnumCase_ == 12) {
               this.theEnumCase_ = 0;
               this.theEnum_ = null;
               this.onChanged();
            }

            return this;
         }

         public final SqlTagEnumsProto.SqlTagEnumsPB.Builder setUnknownFields(UnknownFieldSet unknownFields) {
            return (SqlTagEnumsProto.SqlTagEnumsPB.Builder)super.setUnknownFields(unknownFields);
         }

         public final SqlTagEnumsProto.SqlTagEnumsPB.Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
            return (SqlTagEnumsProto.SqlTagEnumsPB.Builder)super.mergeUnknownFields(unknownFields);
         }
      }
   }

   public interface SqlTagEnumsPBOrBuilder extends MessageOrBuilder {
      boolean hasDeadbandMode();

      int getDeadbandModeValue();

      DeadbandModePB getDeadbandMode();

      boolean hasTimestampSource();

      int getTimestampSourceValue();

      TimestampSourcePB getTimestampSource();

      boolean hasAlertAckMode();

      int getAlertAckModeValue();

      AlertAckModePB getAlertAckMode();

      boolean hasDataType();

      int getDataTypeValue();

      DataTypePB getDataType();

      boolean hasScaleMode();

      int getScaleModeValue();

      ScaleModePB getScaleMode();

      boolean hasInterpolationMode();

      int getInterpolationModeValue();

      InterpolationModePB getInterpolationMode();

      boolean hasReturnFormat();

      int getReturnFormatValue();

      ReturnFormatPB getReturnFormat();

      boolean hasClampMode();

      int getClampModeValue();

      ClampModePB getClampMode();

      boolean hasSqlQueryType();

      int getSqlQueryTypeValue();

      SQLQueryTypePB getSqlQueryType();

      boolean hasOpcDataMode();

      int getOpcDataModeValue();

      OpcDataModePB getOpcDataMode();

      boolean hasScanClassComparison();

      int getScanClassComparisonValue();

      ScanClassComparisonPB getScanClassComparison();

      boolean hasAccessRightsType();

      int getAccessRightsTypeValue();

      AccessRightsTypePB getAccessRightsType();

      SqlTagEnumsPB.TheEnumCase getTheEnumCase();
   }

   public static enum AccessRightsTypePB implements ProtocolMessageEnum {
      AccessRightsType_ReadOnly(0),
      AccessRightsType_ReadWrite(1),
      AccessRightsType_Custom(3),
      UNRECOGNIZED(-1);

      public static final int AccessRightsType_ReadOnly_VALUE = 0;
      public static final int AccessRightsType_ReadWrite_VALUE = 1;
      public static final int AccessRightsType_Custom_VALUE = 3;
      private static final Internal.EnumLiteMap<AccessRightsTypePB> internalValueMap = new Internal.EnumLiteMap<AccessRightsTypePB>() {
         public AccessRightsTypePB findValueByNumber(int number) {
            return SqlTagEnumsProto.AccessRightsTypePB.forNumber(number);
         }
      };
      private static final AccessRightsTypePB[] VALUES = values();
      private final int value;

      public final int getNumber() {
         if (this == UNRECOGNIZED) {
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
         } else {
            return this.value;
         }
      }

      @Deprecated
      public static AccessRightsTypePB valueOf(int value) {
         return forNumber(value);
      }

      public static AccessRightsTypePB forNumber(int value) {
         switch(value) {
         case 0:
            return AccessRightsType_ReadOnly;
         case 1:
            return AccessRightsType_ReadWrite;
         case 2:
         default:
            return null;
         case 3:
            return AccessRightsType_Custom;
         }
      }

      public static Internal.EnumLiteMap<AccessRightsTypePB> internalGetValueMap() {
         return internalValueMap;
      }

      public final Descriptors.EnumValueDescriptor getValueDescriptor() {
         if (this == UNRECOGNIZED) {
            throw new IllegalStateException("Can't get the descriptor of an unrecognized enum value.");
         } else {
            return getDescriptor().getValues().get(this.ordinal());
         }
      }

      public final Descriptors.EnumDescriptor getDescriptorForType() {
         return getDescriptor();
      }

      public static final Descriptors.EnumDescriptor getDescriptor() {
         return SqlTagEnumsProto.getDescriptor().getEnumTypes().get(11);
      }

      public static AccessRightsTypePB valueOf(Descriptors.EnumValueDescriptor desc) {
         if (desc.getType() != getDescriptor()) {
            throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
         } else {
            return desc.getIndex() == -1 ? UNRECOGNIZED : VALUES[desc.getIndex()];
         }
      }

      private AccessRightsTypePB(int value) {
         this.value = value;
      }
   }

   public static enum ScanClassComparisonPB implements ProtocolMessageEnum {
      ScanClass_Equal(0),
      ScanClass_Not_Equal(1),
      ScanClass_Less_Than(2),
      ScanClass_Less_Than_or_Eq(3),
      ScanClass_Greater_Than(4),
      ScanClass_Greater_Than_or_Eq(5),
      ScanClass_Any_Change(6),
      UNRECOGNIZED(-1);

      public static final int ScanClass_Equal_VALUE = 0;
      public static final int ScanClass_Not_Equal_VALUE = 1;
      public static final int ScanClass_Less_Than_VALUE = 2;
      public static final int ScanClass_Less_Than_or_Eq_VALUE = 3;
      public static final int ScanClass_Greater_Than_VALUE = 4;
      public static final int ScanClass_Greater_Than_or_Eq_VALUE = 5;
      public static final int ScanClass_Any_Change_VALUE = 6;
      private static final Internal.EnumLiteMap<ScanClassComparisonPB> internalValueMap = new Internal.EnumLiteMap<ScanClassComparisonPB>() {
         public ScanClassComparisonPB findValueByNumber(int number) {
            return SqlTagEnumsProto.ScanClassComparisonPB.forNumber(number);
         }
      };
      private static final ScanClassComparisonPB[] VALUES = values();
      private final int value;

      public final int getNumber() {
         if (this == UNRECOGNIZED) {
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
         } else {
            return this.value;
         }
      }

      @Deprecated
      public static ScanClassComparisonPB valueOf(int value) {
         return forNumber(value);
      }

      public static ScanClassComparisonPB forNumber(int value) {
         switch(value) {
         case 0:
            return ScanClass_Equal;
         case 1:
            return ScanClass_Not_Equal;
         case 2:
            return ScanClass_Less_Than;
         case 3:
            return ScanClass_Less_Than_or_Eq;
         case 4:
            return ScanClass_Greater_Than;
         case 5:
            return ScanClass_Greater_Than_or_Eq;
         case 6:
            return ScanClass_Any_Change;
         default:
            return null;
         }
      }

      public static Internal.EnumLiteMap<ScanClassComparisonPB> internalGetValueMap() {
         return internalValueMap;
      }

      public final Descriptors.EnumValueDescriptor getValueDescriptor() {
         if (this == UNRECOGNIZED) {
            throw new IllegalStateException("Can't get the descriptor of an unrecognized enum value.");
         } else {
            return getDescriptor().getValues().get(this.ordinal());
         }
      }

      public final Descriptors.EnumDescriptor getDescriptorForType() {
         return getDescriptor();
      }

      public static final Descriptors.EnumDescriptor getDescriptor() {
         return SqlTagEnumsProto.getDescriptor().getEnumTypes().get(10);
      }

      public static ScanClassComparisonPB valueOf(Descriptors.EnumValueDescriptor desc) {
         if (desc.getType() != getDescriptor()) {
            throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
         } else {
            return desc.getIndex() == -1 ? UNRECOGNIZED : VALUES[desc.getIndex()];
         }
      }

      private ScanClassComparisonPB(int value) {
         this.value = value;
      }
   }

   public static enum OpcDataModePB implements ProtocolMessageEnum {
      OpcDataMode_Polled(0),
      OpcDataMode_Subscribed(1),
      UNRECOGNIZED(-1);

      public static final int OpcDataMode_Polled_VALUE = 0;
      public static final int OpcDataMode_Subscribed_VALUE = 1;
      private static final Internal.EnumLiteMap<OpcDataModePB> internalValueMap = new Internal.EnumLiteMap<OpcDataModePB>() {
         public OpcDataModePB findValueByNumber(int number) {
            return SqlTagEnumsProto.OpcDataModePB.forNumber(number);
         }
      };
      private static final OpcDataModePB[] VALUES = values();
      private final int value;

      public final int getNumber() {
         if (this == UNRECOGNIZED) {
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
         } else {
            return this.value;
         }
      }

      @Deprecated
      public static OpcDataModePB valueOf(int value) {
         return forNumber(value);
      }

      public static OpcDataModePB forNumber(int value) {
         switch(value) {
         case 0:
            return OpcDataMode_Polled;
         case 1:
            return OpcDataMode_Subscribed;
         default:
            return null;
         }
      }

      public static Internal.EnumLiteMap<OpcDataModePB> internalGetValueMap() {
         return internalValueMap;
      }

      public final Descriptors.EnumValueDescriptor getValueDescriptor() {
         if (this == UNRECOGNIZED) {
            throw new IllegalStateException("Can't get the descriptor of an unrecognized enum value.");
         } else {
            return getDescriptor().getValues().get(this.ordinal());
         }
      }

      public final Descriptors.EnumDescriptor getDescriptorForType() {
         return getDescriptor();
      }

      public static final Descriptors.EnumDescriptor getDescriptor() {
         return SqlTagEnumsProto.getDescriptor().getEnumTypes().get(9);
      }

      public static OpcDataModePB valueOf(Descriptors.EnumValueDescriptor desc) {
         if (desc.getType() != getDescriptor()) {
            throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
         } else {
            return desc.getIndex() == -1 ? UNRECOGNIZED : VALUES[desc.getIndex()];
         }
      }

      private OpcDataModePB(int value) {
         this.value = value;
      }
   }

   public static enum SQLQueryTypePB implements ProtocolMessageEnum {
      QueryType_AutoDetect(0),
      QueryType_Select(1),
      QueryType_Update(2),
      UNRECOGNIZED(-1);

      public static final int QueryType_AutoDetect_VALUE = 0;
      public static final int QueryType_Select_VALUE = 1;
      public static final int QueryType_Update_VALUE = 2;
      private static final Internal.EnumLiteMap<SQLQueryTypePB> internalValueMap = new Internal.EnumLiteMap<SQLQueryTypePB>() {
         public SQLQueryTypePB findValueByNumber(int number) {
            return SqlTagEnumsProto.SQLQueryTypePB.forNumber(number);
         }
      };
      private static final SQLQueryTypePB[] VALUES = values();
      private final int value;

      public final int getNumber() {
         if (this == UNRECOGNIZED) {
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
         } else {
            return this.value;
         }
      }

      @Deprecated
      public static SQLQueryTypePB valueOf(int value) {
         return forNumber(value);
      }

      public static SQLQueryTypePB forNumber(int value) {
         switch(value) {
         case 0:
            return QueryType_AutoDetect;
         case 1:
            return QueryType_Select;
         case 2:
            return QueryType_Update;
         default:
            return null;
         }
      }

      public static Internal.EnumLiteMap<SQLQueryTypePB> internalGetValueMap() {
         return internalValueMap;
      }

      public final Descriptors.EnumValueDescriptor getValueDescriptor() {
         if (this == UNRECOGNIZED) {
            throw new IllegalStateException("Can't get the descriptor of an unrecognized enum value.");
         } else {
            return getDescriptor().getValues().get(this.ordinal());
         }
      }

      public final Descriptors.EnumDescriptor getDescriptorForType() {
         return getDescriptor();
      }

      public static final Descriptors.EnumDescriptor getDescriptor() {
         return SqlTagEnumsProto.getDescriptor().getEnumTypes().get(8);
      }

      public static SQLQueryTypePB valueOf(Descriptors.EnumValueDescriptor desc) {
         if (desc.getType() != getDescriptor()) {
            throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
         } else {
            return desc.getIndex() == -1 ? UNRECOGNIZED : VALUES[desc.getIndex()];
         }
      }

      private SQLQueryTypePB(int value) {
         this.value = value;
      }
   }

   public static enum ClampModePB implements ProtocolMessageEnum {
      No_Clamp(0),
      Clamp_Low(1),
      Clamp_High(2),
      Clamp_Both(3),
      UNRECOGNIZED(-1);

      public static final int No_Clamp_VALUE = 0;
      public static final int Clamp_Low_VALUE = 1;
      public static final int Clamp_High_VALUE = 2;
      public static final int Clamp_Both_VALUE = 3;
      private static final Internal.EnumLiteMap<ClampModePB> internalValueMap = new Internal.EnumLiteMap<ClampModePB>() {
         public ClampModePB findValueByNumber(int number) {
            return SqlTagEnumsProto.ClampModePB.forNumber(number);
         }
      };
      private static final ClampModePB[] VALUES = values();
      private final int value;

      public final int getNumber() {
         if (this == UNRECOGNIZED) {
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
         } else {
            return this.value;
         }
      }

      @Deprecated
      public static ClampModePB valueOf(int value) {
         return forNumber(value);
      }

      public static ClampModePB forNumber(int value) {
         switch(value) {
         case 0:
            return No_Clamp;
         case 1:
            return Clamp_Low;
         case 2:
            return Clamp_High;
         case 3:
            return Clamp_Both;
         default:
            return null;
         }
      }

      public static Internal.EnumLiteMap<ClampModePB> internalGetValueMap() {
         return internalValueMap;
      }

      public final Descriptors.EnumValueDescriptor getValueDescriptor() {
         if (this == UNRECOGNIZED) {
            throw new IllegalStateException("Can't get the descriptor of an unrecognized enum value.");
         } else {
            return getDescriptor().getValues().get(this.ordinal());
         }
      }

      public final Descriptors.EnumDescriptor getDescriptorForType() {
         return getDescriptor();
      }

      public static final Descriptors.EnumDescriptor getDescriptor() {
         return SqlTagEnumsProto.getDescriptor().getEnumTypes().get(7);
      }

      public static ClampModePB valueOf(Descriptors.EnumValueDescriptor desc) {
         if (desc.getType() != getDescriptor()) {
            throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
         } else {
            return desc.getIndex() == -1 ? UNRECOGNIZED : VALUES[desc.getIndex()];
         }
      }

      private ClampModePB(int value) {
         this.value = value;
      }
   }

   public static enum ReturnFormatPB implements ProtocolMessageEnum {
      ReturnFormat_Wide(0),
      ReturnFormat_Tall(1),
      ReturnFormat_Calculations(2),
      UNRECOGNIZED(-1);

      public static final int ReturnFormat_Wide_VALUE = 0;
      public static final int ReturnFormat_Tall_VALUE = 1;
      public static final int ReturnFormat_Calculations_VALUE = 2;
      private static final Internal.EnumLiteMap<ReturnFormatPB> internalValueMap = new Internal.EnumLiteMap<ReturnFormatPB>() {
         public ReturnFormatPB findValueByNumber(int number) {
            return SqlTagEnumsProto.ReturnFormatPB.forNumber(number);
         }
      };
      private static final ReturnFormatPB[] VALUES = values();
      private final int value;

      public final int getNumber() {
         if (this == UNRECOGNIZED) {
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
         } else {
            return this.value;
         }
      }

      @Deprecated
      public static ReturnFormatPB valueOf(int value) {
         return forNumber(value);
      }

      public static ReturnFormatPB forNumber(int value) {
         switch(value) {
         case 0:
            return ReturnFormat_Wide;
         case 1:
            return ReturnFormat_Tall;
         case 2:
            return ReturnFormat_Calculations;
         default:
            return null;
         }
      }

      public static Internal.EnumLiteMap<ReturnFormatPB> internalGetValueMap() {
         return internalValueMap;
      }

      public final Descriptors.EnumValueDescriptor getValueDescriptor() {
         if (this == UNRECOGNIZED) {
            throw new IllegalStateException("Can't get the descriptor of an unrecognized enum value.");
         } else {
            return getDescriptor().getValues().get(this.ordinal());
         }
      }

      public final Descriptors.EnumDescriptor getDescriptorForType() {
         return getDescriptor();
      }

      public static final Descriptors.EnumDescriptor getDescriptor() {
         return SqlTagEnumsProto.getDescriptor().getEnumTypes().get(6);
      }

      public static ReturnFormatPB valueOf(Descriptors.EnumValueDescriptor desc) {
         if (desc.getType() != getDescriptor()) {
            throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
         } else {
            return desc.getIndex() == -1 ? UNRECOGNIZED : VALUES[desc.getIndex()];
         }
      }

      private ReturnFormatPB(int value) {
         this.value = value;
      }
   }

   public static enum InterpolationModePB implements ProtocolMessageEnum {
      InterpolationMode_Discrete(0),
      InterpolationMode_Analog(1),
      InterpolationMode_Analog_Deadband(2),
      InterpolationMode_Analog_Compressed(3),
      InterpolationMode_Auto(4),
      UNRECOGNIZED(-1);

      public static final int InterpolationMode_Discrete_VALUE = 0;
      public static final int InterpolationMode_Analog_VALUE = 1;
      public static final int InterpolationMode_Analog_Deadband_VALUE = 2;
      public static final int InterpolationMode_Analog_Compressed_VALUE = 3;
      public static final int InterpolationMode_Auto_VALUE = 4;
      private static final Internal.EnumLiteMap<InterpolationModePB> internalValueMap = new Internal.EnumLiteMap<InterpolationModePB>() {
         public InterpolationModePB findValueByNumber(int number) {
            return SqlTagEnumsProto.InterpolationModePB.forNumber(number);
         }
      };
      private static final InterpolationModePB[] VALUES = values();
      private final int value;

      public final int getNumber() {
         if (this == UNRECOGNIZED) {
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
         } else {
            return this.value;
         }
      }

      @Deprecated
      public static InterpolationModePB valueOf(int value) {
         return forNumber(value);
      }

      public static InterpolationModePB forNumber(int value) {
         switch(value) {
         case 0:
            return InterpolationMode_Discrete;
         case 1:
            return InterpolationMode_Analog;
         case 2:
            return InterpolationMode_Analog_Deadband;
         case 3:
            return InterpolationMode_Analog_Compressed;
         case 4:
            return InterpolationMode_Auto;
         default:
            return null;
         }
      }

      public static Internal.EnumLiteMap<InterpolationModePB> internalGetValueMap() {
         return internalValueMap;
      }

      public final Descriptors.EnumValueDescriptor getValueDescriptor() {
         if (this == UNRECOGNIZED) {
            throw new IllegalStateException("Can't get the descriptor of an unrecognized enum value.");
         } else {
            return getDescriptor().getValues().get(this.ordinal());
         }
      }

      public final Descriptors.EnumDescriptor getDescriptorForType() {
         return getDescriptor();
      }

      public static final Descriptors.EnumDescriptor getDescriptor() {
         return SqlTagEnumsProto.getDescriptor().getEnumTypes().get(5);
      }

      public static InterpolationModePB valueOf(Descriptors.EnumValueDescriptor desc) {
         if (desc.getType() != getDescriptor()) {
            throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
         } else {
            return desc.getIndex() == -1 ? UNRECOGNIZED : VALUES[desc.getIndex()];
         }
      }

      private InterpolationModePB(int value) {
         this.value = value;
      }
   }

   public static enum ScaleModePB implements ProtocolMessageEnum {
      ScaleMode_Off(0),
      ScaleMode_Linear(1),
      ScaleMode_SquareRoot(2),
      ScaleMode_ExponentialFilter(3),
      ScaleMode_BitInversion(4),
      UNRECOGNIZED(-1);

      public static final int ScaleMode_Off_VALUE = 0;
      public static final int ScaleMode_Linear_VALUE = 1;
      public static final int ScaleMode_SquareRoot_VALUE = 2;
      public static final int ScaleMode_ExponentialFilter_VALUE = 3;
      public static final int ScaleMode_BitInversion_VALUE = 4;
      private static final Internal.EnumLiteMap<ScaleModePB> internalValueMap = new Internal.EnumLiteMap<ScaleModePB>() {
         public ScaleModePB findValueByNumber(int number) {
            return SqlTagEnumsProto.ScaleModePB.forNumber(number);
         }
      };
      private static final ScaleModePB[] VALUES = values();
      private final int value;

      public final int getNumber() {
         if (this == UNRECOGNIZED) {
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
         } else {
            return this.value;
         }
      }

      @Deprecated
      public static ScaleModePB valueOf(int value) {
         return forNumber(value);
      }

      public static ScaleModePB forNumber(int value) {
         switch(value) {
         case 0:
            return ScaleMode_Off;
         case 1:
            return ScaleMode_Linear;
         case 2:
            return ScaleMode_SquareRoot;
         case 3:
            return ScaleMode_ExponentialFilter;
         case 4:
            return ScaleMode_BitInversion;
         default:
            return null;
         }
      }

      public static Internal.EnumLiteMap<ScaleModePB> internalGetValueMap() {
         return internalValueMap;
      }

      public final Descriptors.EnumValueDescriptor getValueDescriptor() {
         if (this == UNRECOGNIZED) {
            throw new IllegalStateException("Can't get the descriptor of an unrecognized enum value.");
         } else {
            return getDescriptor().getValues().get(this.ordinal());
         }
      }

      public final Descriptors.EnumDescriptor getDescriptorForType() {
         return getDescriptor();
      }

      public static final Descriptors.EnumDescriptor getDescriptor() {
         return SqlTagEnumsProto.getDescriptor().getEnumTypes().get(4);
      }

      public static ScaleModePB valueOf(Descriptors.EnumValueDescriptor desc) {
         if (desc.getType() != getDescriptor()) {
            throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
         } else {
            return desc.getIndex() == -1 ? UNRECOGNIZED : VALUES[desc.getIndex()];
         }
      }

      private ScaleModePB(int value) {
         this.value = value;
      }
   }

   public static enum DataTypePB implements ProtocolMessageEnum {
      DataType_Int1(0),
      DataType_Int2(1),
      DataType_Int4(2),
      DataType_Int8(3),
      DataType_Float4(4),
      DataType_Float8(5),
      DataType_Boolean(6),
      DataType_String(7),
      DataType_DateTime(8),
      DataType_DataSet(9),
      DataType_Text(10),
      DataType_Int4Array(11),
      DataType_Int8Array(12),
      DataType_Float8Array(13),
      DataType_BooleanArray(14),
      DataType_StringArray(15),
      DataType_DateTimeArray(16),
      DataType_Int1Array(17),
      DataType_Int2Array(18),
      DataType_Float4Array(19),
      DataType_ByteArray(20),
      DataType_Document(29),
      UNRECOGNIZED(-1);

      public static final int DataType_Int1_VALUE = 0;
      public static final int DataType_Int2_VALUE = 1;
      public static final int DataType_Int4_VALUE = 2;
      public static final int DataType_Int8_VALUE = 3;
      public static final int DataType_Float4_VALUE = 4;
      public static final int DataType_Float8_VALUE = 5;
      public static final int DataType_Boolean_VALUE = 6;
      public static final int DataType_String_VALUE = 7;
      public static final int DataType_DateTime_VALUE = 8;
      public static final int DataType_DataSet_VALUE = 9;
      public static final int DataType_Text_VALUE = 10;
      public static final int DataType_Int4Array_VALUE = 11;
      public static final int DataType_Int8Array_VALUE = 12;
      public static final int DataType_Float8Array_VALUE = 13;
      public static final int DataType_BooleanArray_VALUE = 14;
      public static final int DataType_StringArray_VALUE = 15;
      public static final int DataType_DateTimeArray_VALUE = 16;
      public static final int DataType_Int1Array_VALUE = 17;
      public static final int DataType_Int2Array_VALUE = 18;
      public static final int DataType_Float4Array_VALUE = 19;
      public static final int DataType_ByteArray_VALUE = 20;
      public static final int DataType_Document_VALUE = 29;
      private static final Internal.EnumLiteMap<DataTypePB> internalValueMap = new Internal.EnumLiteMap<DataTypePB>() {
         public DataTypePB findValueByNumber(int number) {
            return SqlTagEnumsProto.DataTypePB.forNumber(number);
         }
      };
      private static final DataTypePB[] VALUES = values();
      private final int value;

      public final int getNumber() {
         if (this == UNRECOGNIZED) {
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
         } else {
            return this.value;
         }
      }

      @Deprecated
      public static DataTypePB valueOf(int value) {
         return forNumber(value);
      }

      public static DataTypePB forNumber(int value) {
         switch(value) {
         case 0:
            return DataType_Int1;
         case 1:
            return DataType_Int2;
         case 2:
            return DataType_Int4;
         case 3:
            return DataType_Int8;
         case 4:
            return DataType_Float4;
         case 5:
            return DataType_Float8;
         case 6:
            return DataType_Boolean;
         case 7:
            return DataType_String;
         case 8:
            return DataType_DateTime;
         case 9:
            return DataType_DataSet;
         case 10:
            return DataType_Text;
         case 11:
            return DataType_Int4Array;
         case 12:
            return DataType_Int8Array;
         case 13:
            return DataType_Float8Array;
         case 14:
            return DataType_BooleanArray;
         case 15:
            return DataType_StringArray;
         case 16:
            return DataType_DateTimeArray;
         case 17:
            return DataType_Int1Array;
         case 18:
            return DataType_Int2Array;
         case 19:
            return DataType_Float4Array;
         case 20:
            return DataType_ByteArray;
         case 29:
            return DataType_Document;
         default:
            return null;
         }
      }

      public static Internal.EnumLiteMap<DataTypePB> internalGetValueMap() {
         return internalValueMap;
      }

      public final Descriptors.EnumValueDescriptor getValueDescriptor() {
         if (this == UNRECOGNIZED) {
            throw new IllegalStateException("Can't get the descriptor of an unrecognized enum value.");
         } else {
            return getDescriptor().getValues().get(this.ordinal());
         }
      }

      public final Descriptors.EnumDescriptor getDescriptorForType() {
         return getDescriptor();
      }

      public static final Descriptors.EnumDescriptor getDescriptor() {
         return SqlTagEnumsProto.getDescriptor().getEnumTypes().get(3);
      }

      public static DataTypePB valueOf(Descriptors.EnumValueDescriptor desc) {
         if (desc.getType() != getDescriptor()) {
            throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
         } else {
            return desc.getIndex() == -1 ? UNRECOGNIZED : VALUES[desc.getIndex()];
         }
      }

      private DataTypePB(int value) {
         this.value = value;
      }
   }

   public static enum AlertAckModePB implements ProtocolMessageEnum {
      AlertAckMode_Unused(0),
      AlertAckMode_Auto(1),
      AlertAckMode_Manual(2),
      UNRECOGNIZED(-1);

      public static final int AlertAckMode_Unused_VALUE = 0;
      public static final int AlertAckMode_Auto_VALUE = 1;
      public static final int AlertAckMode_Manual_VALUE = 2;
      private static final Internal.EnumLiteMap<AlertAckModePB> internalValueMap = new Internal.EnumLiteMap<AlertAckModePB>() {
         public AlertAckModePB findValueByNumber(int number) {
            return SqlTagEnumsProto.AlertAckModePB.forNumber(number);
         }
      };
      private static final AlertAckModePB[] VALUES = values();
      private final int value;

      public final int getNumber() {
         if (this == UNRECOGNIZED) {
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
         } else {
            return this.value;
         }
      }

      @Deprecated
      public static AlertAckModePB valueOf(int value) {
         return forNumber(value);
      }

      public static AlertAckModePB forNumber(int value) {
         switch(value) {
         case 0:
            return AlertAckMode_Unused;
         case 1:
            return AlertAckMode_Auto;
         case 2:
            return AlertAckMode_Manual;
         default:
            return null;
         }
      }

      public static Internal.EnumLiteMap<AlertAckModePB> internalGetValueMap() {
         return internalValueMap;
      }

      public final Descriptors.EnumValueDescriptor getValueDescriptor() {
         if (this == UNRECOGNIZED) {
            throw new IllegalStateException("Can't get the descriptor of an unrecognized enum value.");
         } else {
            return getDescriptor().getValues().get(this.ordinal());
         }
      }

      public final Descriptors.EnumDescriptor getDescriptorForType() {
         return getDescriptor();
      }

      public static final Descriptors.EnumDescriptor getDescriptor() {
         return SqlTagEnumsProto.getDescriptor().getEnumTypes().get(2);
      }

      public static AlertAckModePB valueOf(Descriptors.EnumValueDescriptor desc) {
         if (desc.getType() != getDescriptor()) {
            throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
         } else {
            return desc.getIndex() == -1 ? UNRECOGNIZED : VALUES[desc.getIndex()];
         }
      }

      private AlertAckModePB(int value) {
         this.value = value;
      }
   }

   public static enum TimestampSourcePB implements ProtocolMessageEnum {
      TimestampSrc_System(0),
      TimestampSrc_Value(1),
      UNRECOGNIZED(-1);

      public static final int TimestampSrc_System_VALUE = 0;
      public static final int TimestampSrc_Value_VALUE = 1;
      private static final Internal.EnumLiteMap<TimestampSourcePB> internalValueMap = new Internal.EnumLiteMap<TimestampSourcePB>() {
         public TimestampSourcePB findValueByNumber(int number) {
            return SqlTagEnumsProto.TimestampSourcePB.forNumber(number);
         }
      };
      private static final TimestampSourcePB[] VALUES = values();
      private final int value;

      public final int getNumber() {
         if (this == UNRECOGNIZED) {
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
         } else {
            return this.value;
         }
      }

      @Deprecated
      public static TimestampSourcePB valueOf(int value) {
         return forNumber(value);
      }

      public static TimestampSourcePB forNumber(int value) {
         switch(value) {
         case 0:
            return TimestampSrc_System;
         case 1:
            return TimestampSrc_Value;
         default:
            return null;
         }
      }

      public static Internal.EnumLiteMap<TimestampSourcePB> internalGetValueMap() {
         return internalValueMap;
      }

      public final Descriptors.EnumValueDescriptor getValueDescriptor() {
         if (this == UNRECOGNIZED) {
            throw new IllegalStateException("Can't get the descriptor of an unrecognized enum value.");
         } else {
            return getDescriptor().getValues().get(this.ordinal());
         }
      }

      public final Descriptors.EnumDescriptor getDescriptorForType() {
         return getDescriptor();
      }

      public static final Descriptors.EnumDescriptor getDescriptor() {
         return SqlTagEnumsProto.getDescriptor().getEnumTypes().get(1);
      }

      public static TimestampSourcePB valueOf(Descriptors.EnumValueDescriptor desc) {
         if (desc.getType() != getDescriptor()) {
            throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
         } else {
            return desc.getIndex() == -1 ? UNRECOGNIZED : VALUES[desc.getIndex()];
         }
      }

      private TimestampSourcePB(int value) {
         this.value = value;
      }
   }

   public static enum DeadbandModePB implements ProtocolMessageEnum {
      Deadband_Absolute(0),
      Deadband_Percent(1),
      Deadband_Off(2),
      UNRECOGNIZED(-1);

      public static final int Deadband_Absolute_VALUE = 0;
      public static final int Deadband_Percent_VALUE = 1;
      public static final int Deadband_Off_VALUE = 2;
      private static final Internal.EnumLiteMap<DeadbandModePB> internalValueMap = new Internal.EnumLiteMap<DeadbandModePB>() {
         public DeadbandModePB findValueByNumber(int number) {
            return SqlTagEnumsProto.DeadbandModePB.forNumber(number);
         }
      };
      private static final DeadbandModePB[] VALUES = values();
      private final int value;

      public final int getNumber() {
         if (this == UNRECOGNIZED) {
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
         } else {
            return this.value;
         }
      }

      @Deprecated
      public static DeadbandModePB valueOf(int value) {
         return forNumber(value);
      }

      public static DeadbandModePB forNumber(int value) {
         switch(value) {
         case 0:
            return Deadband_Absolute;
         case 1:
            return Deadband_Percent;
         case 2:
            return Deadband_Off;
         default:
            return null;
         }
      }

      public static Internal.EnumLiteMap<DeadbandModePB> internalGetValueMap() {
         return internalValueMap;
      }

      public final Descriptors.EnumValueDescriptor getValueDescriptor() {
         if (this == UNRECOGNIZED) {
            throw new IllegalStateException("Can't get the descriptor of an unrecognized enum value.");
         } else {
            return getDescriptor().getValues().get(this.ordinal());
         }
      }

      public final Descriptors.EnumDescriptor getDescriptorForType() {
         return getDescriptor();
      }

      public static final Descriptors.EnumDescriptor getDescriptor() {
         return SqlTagEnumsProto.getDescriptor().getEnumTypes().get(0);
      }

      public static DeadbandModePB valueOf(Descriptors.EnumValueDescriptor desc) {
         if (desc.getType() != getDescriptor()) {
            throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
         } else {
            return desc.getIndex() == -1 ? UNRECOGNIZED : VALUES[desc.getIndex()];
         }
      }

      private DeadbandModePB(int value) {
         this.value = value;
      }
   }
}
