package com.garvozo.ignition.common.rpc.proto.gen;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

public final class RPC {

    static final Descriptors.Descriptor internal_static_ignition_rpc_RpcMessage_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_ignition_rpc_RpcMessage_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_ignition_rpc_Value_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_ignition_rpc_Value_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_ignition_rpc_Value_ValueCollection_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_ignition_rpc_Value_ValueCollection_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_ignition_rpc_Error_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_ignition_rpc_Error_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_ignition_rpc_Error_StackTrace_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_ignition_rpc_Error_StackTrace_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_ignition_rpc_StreamingDatasetPb_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_ignition_rpc_StreamingDatasetPb_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_ignition_rpc_StreamingDatasetPb_Handshake_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_ignition_rpc_StreamingDatasetPb_Handshake_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_ignition_rpc_StreamingDatasetPb_Column_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_ignition_rpc_StreamingDatasetPb_Column_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_ignition_rpc_StreamingDatasetPb_Data_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_ignition_rpc_StreamingDatasetPb_Data_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_ignition_rpc_StreamingDatasetPb_Row_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_ignition_rpc_StreamingDatasetPb_Row_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_ignition_rpc_StreamingDatasetPb_Cell_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_ignition_rpc_StreamingDatasetPb_Cell_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_ignition_rpc_WebsocketProtoMessage_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_ignition_rpc_WebsocketProtoMessage_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_ignition_rpc_WebsocketProtoMessage_NotificationsPending_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_ignition_rpc_WebsocketProtoMessage_NotificationsPending_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_ignition_rpc_WebsocketProtoMessage_ConnectionMode_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_ignition_rpc_WebsocketProtoMessage_ConnectionMode_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_ignition_rpc_WebsocketProtoMessage_PushNotifications_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_ignition_rpc_WebsocketProtoMessage_PushNotifications_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_ignition_rpc_WebsocketProtoMessage_PushNotification_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_ignition_rpc_WebsocketProtoMessage_PushNotification_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_ignition_rpc_WebsocketProtoMessage_Ping_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_ignition_rpc_WebsocketProtoMessage_Ping_fieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    static {
        String[] descriptorData = {
            "\n\tRPC.proto\u0012\fignition.rpc\"b\n\nRpcMessage\u0012" +
            "%\n\u0006actual\u0018\u0001 \u0001(\u000b2\u0013.ignition.rpc." +
            "ValueH\u0000\u0012$\n\u0005error\u0018\u0003 \u0001(\u000b2\u0013." +
            "ignition.rpc.ErrorH\u0000B\u0007\n\u0005value\"\u00e3\u0003\n\u0005" +
            "Value\u0012\u0017\n\nidentifier\u0018\u0001 \u0001(\tH\u0001" +
            "\u0088\u0001\u0001\u0012\u0014\n\nbool_value\u0018\u0002 \u0001(" +
            "\bH\u0000\u0012\u0013\n\tint_value\u0018\u0003 \u0001(\u0011H\u0000" +
            "\u0012\u0014\n\nlong_value\u0018\u0004 \u0001(\u0012H\u0000\u0012\u0015\n" +
            "\u000bfloat_value\u0018\u0005 \u0001(\u0002H\u0000\u0012\u0016\n\f" +
            "double_value\u0018\u0006 \u0001(\u0001H\u0000\u0012\u0016\n\fstr" +
            "ing_value\u0018\u0007 \u0001(\tH\u0000\u0012\u0016\n\fbinary_val" +
            "ue\u0018\b \u0001(\fH\u0000\u0012?\n\u0010collection_value\u0018" +
            "\t \u0001(\u000b2#.ignition.rpc.Value.ValueCo" +
            "llectionH\u0000\u001a\u00c7\u0001\n\u000fValueCollectio" +
            "n\u0012\"\n\u0005value\u0018\u0001 \u0003(\u000b2\u0013.ignition.r" +
            "pc.Value\u0012O\n\u000eimplementation\u0018\u0002" +
            " \u0001(\u000e22.ignition.rpc.Value.ValueCol" +
            "lection.ImplementationH\u0000\u0088\u0001\u0001\",\n\u000eI" +
            "mplementation\u0012\b\n\u0004LIST\u0010\u0000\u0012\u0007\n\u0003SE" +
            "T\u0010\u0001\u0012\u0007\n\u0003MAP\u0010\u0002B\u0011\n\u000f_implementati" +
            "onB\u0007\n\u0005valueB\r\n\u000b_identifier\"\u00aa\u0002\n\u0005" +
            "Error\u0012\u000f\n\u0007message\u0018\u0001 \u0001(\t\u0012\u0012" +
            "\n\nclass_name\u0018\u0002 \u0001(\t\u00122\n\nstacktr" +
            "ace\u0018\u0003 \u0003(\u000b2\u001e.ignition.rpc.Erro" +
            "r.StackTrace\u0012\u0019\n\ferror_number\u0018\u0004" +
            " \u0001(\u0005H\u0000\u0088\u0001\u0001\u0012\'\n\u0005cause\u0018\u0005 \u0001(" +
            "\u000b2\u0013.ignition.rpc.ErrorH\u0001\u0088\u0001\u0001\u001ai\n\n" +
            "StackTrace\u0012\u0012\n\nclass_name\u0018\u0001 \u0001(\t\u0012" +
            "\u0013\n\u000bmethod_name\u0018\u0002 \u0001(\t\u0012\u0016\n\tfile_nam" +
            "e\u0018\u0003 \u0001(\tH\u0000\u0088\u0001\u0001\u0012\f\n\u0004line\u0018\u0004 \u0001(\u0005B\f\n\n_f" +
            "ile_nameB\u000f\n\r_error_numberB\b\n\u0006_cause\"\u00a8\u0003" +
            "\n\u0012StreamingDatasetPb\u001au\n\tHandshake\u00127\n" +
            "\u0006column\u0018\u0001 \u0003(\u000b2\'.ignition.rpc.St" +
            "reamingDatasetPb.Column\u0012\u0018\n\u0010supports" +
            "_quality\u0018\u0002 \u0001(\b\u0012\u0015\n\rexpected_row" +
            "s\u0018\u0003 \u0001(\u0005\u001a$\n\u0006Column\u0012\f\n\u0004name\u0018" +
            "\u0001 \u0001(\t\u0012\f\n\u0004type\u0018\u0002 \u0001(\u0005\u001aj\n\u0004Dat" +
            "a\u00123\n\u0003row\u0018\u0001 \u0001(\u000b2$.ignition.rpc." +
            "StreamingDatasetPb.RowH\u0000\u0012$\n\u0005error\u0018\u0002" +
            " \u0001(\u000b2\u0013.ignition.rpc.ErrorH\u0000B\u0007\n\u0005value\u001a" +
            ";\n\u0003Row\u00124\n\u0005value\u0018\u0001 \u0003(\u000b2%.ignition." +
            "rpc.StreamingDatasetPb.Cell\u001aL\n\u0004Cell\u0012\"" +
            "\n\u0005value\u0018\u0001 \u0001(\u000b2\u0013.ignition.rpc.Val" +
            "ue\u0012\u0014\n\u0007quality\u0018\u0002 \u0001(\u0005H\u0000\u0088\u0001\u0001B\n\n\b" +
            "_quality\"\u00d8\u0005\n\u0015WebsocketProtoMessage\u0012" +
            "M\n\u000fconnection_mode\u0018\u0001 \u0001(\u000b22.ign" +
            "ition.rpc.WebsocketProtoMessage.Connectio" +
            "nModeH\u0000\u0012S\n\u0012push_notifications\u0018\u0002 \u0001(" +
            "\u000b25.ignition.rpc.WebsocketProtoMessage" +
            ".PushNotificationsH\u0000\u0012Y\n\u0015notifications_pe" +
            "nding\u0018\u0003 \u0001(\u000b28.ignition.rpc.Websocket" +
            "ProtoMessage.NotificationsPendingH\u0000\u001a" +
            "\u0016\n\u0014NotificationsPending\u001a\u00a1\u0001\n\u000eCo" +
            "nnectionMode\u0012E\n\u0004mode\u0018\u0001 \u0001(\u000e27.ig" +
            "nition.rpc.WebsocketProtoMessage.Connecti" +
            "onMode.Mode\"H\n\u0004Mode\u0012\u000f\n\u000bUNSPECIFIED\u0010" +
            "\u0000\u0012\u0010\n\fDISCONNECTED\u0010\u0001\u0012\r\n\tREAD_ONLY\u0010\u0002" +
            "\u0012\u000e\n\nREAD_WRITE\u0010\u0003\u001a`\n\u0011PushNotifi" +
            "cations\u0012K\n\rnotifications\u0018\u0001 \u0003(\u000b24" +
            ".ignition.rpc.WebsocketProtoMessage.Push" +
            "Notification\u001aX\n\u0010PushNotification\u0012" +
            "\u0011\n\tmodule_id\u0018\u0001 \u0001(\t\u0012\u000f\n\u0007type_id\u0018" +
            "\u0002 \u0001(\t\u0012\u0014\n\u0007payload\u0018\u0003 \u0001(\fH\u0000" +
            "\u0088\u0001\u0001B\n\n\b_payload\u001a=\n\u0004Ping\u0012\f\n\u0004" +
            "uuid\u0018\u0001 \u0001(\t\u0012\u0013\n\u000bmemory_used\u0018\u0002 " +
            "\u0001(\u0003\u0012\u0012\n\nmemory_max\u0018\u0003 \u0001(\u0003B\t\n\u0007" +
            "messageB-\n)com.garvozo.ignit" +
            "ion.common.rpc.proto.genP\u0001b\u0006proto3"
        };
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[]{});
        internal_static_ignition_rpc_RpcMessage_descriptor = getDescriptor().getMessageTypes().get(0);
        internal_static_ignition_rpc_RpcMessage_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_ignition_rpc_RpcMessage_descriptor, new String[]{"Actual", "Error", "Value", });
        internal_static_ignition_rpc_Value_descriptor = getDescriptor().getMessageTypes().get(1);
        internal_static_ignition_rpc_Value_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_ignition_rpc_Value_descriptor, new String[]{"Identifier", "BoolValue", "IntValue", "LongValue", "FloatValue", "DoubleValue", "StringValue", "BinaryValue", "CollectionValue", "Value", });
        internal_static_ignition_rpc_Value_ValueCollection_descriptor = internal_static_ignition_rpc_Value_descriptor.getNestedTypes().get(0);
        internal_static_ignition_rpc_Value_ValueCollection_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_ignition_rpc_Value_ValueCollection_descriptor, new String[]{"Value", "Implementation", });
        internal_static_ignition_rpc_Error_descriptor = getDescriptor().getMessageTypes().get(2);
        internal_static_ignition_rpc_Error_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_ignition_rpc_Error_descriptor, new String[]{"Message", "ClassName", "Stacktrace", "ErrorNumber", "Cause", });
        internal_static_ignition_rpc_Error_StackTrace_descriptor = internal_static_ignition_rpc_Error_descriptor.getNestedTypes().get(0);
        internal_static_ignition_rpc_Error_StackTrace_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_ignition_rpc_Error_StackTrace_descriptor, new String[]{"ClassName", "MethodName", "FileName", "Line", });
        internal_static_ignition_rpc_StreamingDatasetPb_descriptor = getDescriptor().getMessageTypes().get(3);
        internal_static_ignition_rpc_StreamingDatasetPb_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_ignition_rpc_StreamingDatasetPb_descriptor, new String[]{});
        internal_static_ignition_rpc_StreamingDatasetPb_Handshake_descriptor = internal_static_ignition_rpc_StreamingDatasetPb_descriptor.getNestedTypes().get(0);
        internal_static_ignition_rpc_StreamingDatasetPb_Handshake_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_ignition_rpc_StreamingDatasetPb_Handshake_descriptor, new String[]{"Column", "SupportsQuality", "ExpectedRows", });
        internal_static_ignition_rpc_StreamingDatasetPb_Column_descriptor = internal_static_ignition_rpc_StreamingDatasetPb_descriptor.getNestedTypes().get(1);
        internal_static_ignition_rpc_StreamingDatasetPb_Column_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_ignition_rpc_StreamingDatasetPb_Column_descriptor, new String[]{"Name", "Type", });
        internal_static_ignition_rpc_StreamingDatasetPb_Data_descriptor = internal_static_ignition_rpc_StreamingDatasetPb_descriptor.getNestedTypes().get(2);
        internal_static_ignition_rpc_StreamingDatasetPb_Data_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_ignition_rpc_StreamingDatasetPb_Data_descriptor, new String[]{"Row", "Error", "Value", });
        internal_static_ignition_rpc_StreamingDatasetPb_Row_descriptor = internal_static_ignition_rpc_StreamingDatasetPb_descriptor.getNestedTypes().get(3);
        internal_static_ignition_rpc_StreamingDatasetPb_Row_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_ignition_rpc_StreamingDatasetPb_Row_descriptor, new String[]{"Value", });
        internal_static_ignition_rpc_StreamingDatasetPb_Cell_descriptor = internal_static_ignition_rpc_StreamingDatasetPb_descriptor.getNestedTypes().get(4);
        internal_static_ignition_rpc_StreamingDatasetPb_Cell_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_ignition_rpc_StreamingDatasetPb_Cell_descriptor, new String[]{"Value", "Quality", });
        internal_static_ignition_rpc_WebsocketProtoMessage_descriptor = getDescriptor().getMessageTypes().get(4);
        internal_static_ignition_rpc_WebsocketProtoMessage_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_ignition_rpc_WebsocketProtoMessage_descriptor, new String[]{"ConnectionMode", "PushNotifications", "NotificationsPending", "Message", });
        internal_static_ignition_rpc_WebsocketProtoMessage_NotificationsPending_descriptor = internal_static_ignition_rpc_WebsocketProtoMessage_descriptor.getNestedTypes().get(0);
        internal_static_ignition_rpc_WebsocketProtoMessage_NotificationsPending_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_ignition_rpc_WebsocketProtoMessage_NotificationsPending_descriptor, new String[]{});
        internal_static_ignition_rpc_WebsocketProtoMessage_ConnectionMode_descriptor = internal_static_ignition_rpc_WebsocketProtoMessage_descriptor.getNestedTypes().get(1);
        internal_static_ignition_rpc_WebsocketProtoMessage_ConnectionMode_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_ignition_rpc_WebsocketProtoMessage_ConnectionMode_descriptor, new String[]{"Mode", });
        internal_static_ignition_rpc_WebsocketProtoMessage_PushNotifications_descriptor = internal_static_ignition_rpc_WebsocketProtoMessage_descriptor.getNestedTypes().get(2);
        internal_static_ignition_rpc_WebsocketProtoMessage_PushNotifications_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_ignition_rpc_WebsocketProtoMessage_PushNotifications_descriptor, new String[]{"Notifications", });
        internal_static_ignition_rpc_WebsocketProtoMessage_PushNotification_descriptor = internal_static_ignition_rpc_WebsocketProtoMessage_descriptor.getNestedTypes().get(3);
        internal_static_ignition_rpc_WebsocketProtoMessage_PushNotification_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_ignition_rpc_WebsocketProtoMessage_PushNotification_descriptor, new String[]{"ModuleId", "TypeId", "Payload", });
        internal_static_ignition_rpc_WebsocketProtoMessage_Ping_descriptor = internal_static_ignition_rpc_WebsocketProtoMessage_descriptor.getNestedTypes().get(4);
        internal_static_ignition_rpc_WebsocketProtoMessage_Ping_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_ignition_rpc_WebsocketProtoMessage_Ping_descriptor, new String[]{"Uuid", "MemoryUsed", "MemoryMax", });
    }

    private RPC() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
}
