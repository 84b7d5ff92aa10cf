package com.garvozo.ignition.gateway.clientcomm;

import com.garvozo.ignition.common.rpc.PushNotificationSerializer;

import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A manager of client sessions.
 */
public interface GatewaySessionManager {


    /**
     * Keys under which session details are put into the logging diagnostic context.
     */
    String MDC_REMOTE_ADDR = "request-origin";

    String MDC_USERNAME = "session-user";
    String MDC_SESSION_ID = "session-id";
    String MDC_PROJECT_NAME = "session-project";


    /**
     * Looks up by public ID, which is shared across scopes, and returns null when no session has
     * that ID.
     */
    @Nullable ClientReqSession findSession(String publicId);

    /**
     * Finds all active client session objects.
     *
     * @return a list of client session objects, empty if there are none
     */
    @NonNull List<ClientReqSession> findSessions();

    /**
     * Finds a limited number of active client session objects.
     *
     * @param limit the maximum number of sessions to return
     * @return a list of client session objects, empty if there are none
     */
    @NonNull List<ClientReqSession> findSessions(int limit);

    /**
     * Returns the number of session objects within this manager.
     *
     * @return the number of active sessions
     */
    int getSessionCount();


    /**
     * <p> Sends a push notification to all clients connected to this server in the given scopes.
     * Push notifications are simple string categories and identifiers accompanied with a payload.
     * The client can then make a decision on whether or not to act upon a push notification based on the ID,
     * and then take action using the payload if necessary. </p>
     *
     * @param scope the scope of the clients to target, as a bitmask.
     * @param category the category of the push notification, for routing on the client. Can be thought of as a "namespace".
     * @param id the ID of the notification, can be thought of as a "key".
     * @param payload payload to be sent with the push notification.
     * @param serializer logic for serializing the payload.
     * @param <T> the type of the payload
     */
    <T> void sendNotification(int scope, String category, String id, T payload,
            PushNotificationSerializer<T> serializer) throws Exception;

    /**
     * Sends a notification with no payload to sessions whose scope matches the bitmask, telling
     * clients only that something changed.
     */
    void sendNotification(int scope, String category, String id) throws Exception;


}
