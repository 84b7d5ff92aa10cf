// Stands in for com.garvozo.metro.impl.protoserializers.ProtobufUtil of the gateway network library.
package com.garvozo.metro.impl.protoserializers;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.TextFormat;
import com.google.protobuf.util.JsonFormat;

/**
 * Helpers for protobuf messages.
 */
public final class ProtobufUtil {
    private ProtobufUtil() {
    }

    /**
     * The message as JSON text, for log lines and error messages. A message that JSON cannot
     * express (an Any of a type unknown here) is given in protobuf text form instead.
     */
    public static String protobufMsgToJson(MessageOrBuilder message) {
        if (message == null) {
            return "null";
        }
        try {
            return JsonFormat.printer().print(message);
        } catch (InvalidProtocolBufferException e) {
            return TextFormat.printer().shortDebugString(message);
        }
    }
}
