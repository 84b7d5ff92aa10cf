/*
 * Lets a client fetch the push notifications queued on its own gateway session through an RPC call
 * that carries the 'unrestricted' permission id.
 */
package com.garvozo.ignition.gateway.rpc.impl;

import com.garvozo.ignition.common.rpc.impl.PushNotificationRpc;
import com.garvozo.ignition.common.rpc.proto.gen.WebsocketProtoMessage;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;
import com.garvozo.ignition.gateway.servlets.GWSession;

/**
 * Server-side implementation of {@link PushNotificationRpc}.
 *
 * <p>Drains the calling session's pending-notification queue. Sessions that are not a
 * {@link GWSession} get an empty envelope.
 */
public class PushNotificationRpcImpl implements PushNotificationRpc {

    private static final LoggerEx log = LoggerEx.newBuilder().build("gateway.rpc.notifications");

    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public WebsocketProtoMessage.PushNotifications pullPendingNotifications() {
        var session = RpcDelegate.session();

        // Only a GWSession has a queue to drain; other session kinds fall through to the warning.
        if (session instanceof GWSession gwSession) {
            return gwSession.drainPendingNotifications();
        }

        log.warnf("pullPendingNotifications invoked for non-GWSession '%s'; returning empty envelope", session);

        // The protobuf default instance is an empty message, so callers get an envelope with no
        // notifications instead of null.
        return WebsocketProtoMessage.PushNotifications.getDefaultInstance();
    }

}
