/*
 * Declares one remote call that pulls pending push notifications, with its own serializer instead
 * of a proto builder. The call takes no arguments, so the serializer writes no parameters and
 * reads back an empty list. The result is a PushNotifications protobuf message written
 * length-delimited, so the reader knows where it ends.
 */
package com.garvozo.ignition.common.rpc.impl;

import com.garvozo.ignition.common.rpc.RpcCall;
import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.rpc.RpcSerializer;
import com.garvozo.ignition.common.rpc.proto.gen.WebsocketProtoMessage.PushNotifications;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@RpcInterface(packageId = "notifications")
public interface PushNotificationRpc {

    RpcSerializer SERIALIZER = new RpcSerializer() {

        @Override
        public void writeParameters(@NonNull OutputStream stream, @NonNull RpcCall call, Object @NonNull ... parameters) { }

        @Override
        public @NonNull List<Object> readParameters(@NonNull InputStream stream, @NonNull RpcCall call) {
            return List.of();
        }

        @Override
        public void writeReturnValue(@NonNull OutputStream stream, @NonNull RpcCall call, @NonNull Object value) throws IOException {
            // Any value other than a PushNotifications message is rejected with an IOException
            // instead of being written.
            if (value instanceof PushNotifications notifications) {
                notifications.writeDelimitedTo(stream);
            }
            else {
                throw new IOException("Unexpected/invalid return type: %s".formatted(value));
            }
        }

        @Override
        public @Nullable Object readReturnValue(@NonNull InputStream stream, @NonNull RpcCall call) throws IOException {
            // parseDelimitedFrom returns null when the stream is already at its end, hence the
            // nullable result.
            return PushNotifications.parseDelimitedFrom(stream);
        }
    };

    PushNotifications pullPendingNotifications();

}
