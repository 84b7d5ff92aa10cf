package com.garvozo.ignition.common.script.message;

import java.util.List;
import java.util.Properties;

import org.python.core.PyDictionary;

/**
 * Interface used to send script messages.
 */
public interface MessageDispatchManager {

    /**
     * Thirty seconds, held as a String like the other filter values carried in Properties.
     */
    String DEFAULT_REQUEST_TIMEOUT_MS = "30000";

    String MESSAGE_TYPE = "script-message";
    String KEY_CLIENT_SESSION_ID = "clientSessionId";
    String KEY_SCOPE = "scope";
    String KEY_USER = "user";
    String KEY_HAS_ROLE = "hasRole";
    String KEY_HOSTNAME = "hostName";
    String KEY_REMOTE_SERVERS = "remoteServers";
    String KEY_SEND_SERVER_ID = "sendServerId";
    String KEY_TIMEOUT = "timeout";

    /**
     * Values are comma-separated lists. MessageHandlerManager.processRequest splits them on commas
     * before the permission check.
     */
    String SECURITY_USER_ZONES = "userZones";
    String SECURITY_USER_ROLES = "userRoles";

    /**
     * Scope codes: client only, gateway only, both client and gateway, and session.
     */
    String SCOPE_CLIENT_ONLY = "C";
    String SCOPE_GATEWAY_ONLY = "G";
    String SCOPE_CLIENT_GATEWAY = "CG";
    String SCOPE_SESSION = "S";

    /**
     * Used to signal that a message meets the filter requirements and was dispatched to be processed.
     */
    String STATUS_SENT = "sendStatus=SENT";

    /**
     * Used to signal that a message did NOT meet the filter requirements and the filter process stopped.
     */
    String STATUS_SKIPPED = "sendStatus=SKIPPED:Filter requirements not met";

    /**
     * Global network Queue ID for scriptMsgQueue
     */
    String GATEWAY_NETWORK_QUEUE_ID = "scriptMsgQueue";

    /**
     * Dispatch a local OR remote message based on scope value.
     *
     * @param projectName     name of the project
     * @param handlerName     name of the message handler
     * @param filterParamsMap parameters for filtering and handling the message
     * @return status messages of which server the message was sent to
     */
    List<String> dispatch(String projectName, String handlerName, Properties filterParamsMap);


    /**
     * Dispatch a local OR remote message based on scope value.
     *
     * @param projectName     name of the project
     * @param handlerName     name of the message handler
     * @param messagePayload  key-value pairs of message content
     * @param filterParamsMap parameters for filtering and handling the message
     * @return status messages of which server the message was sent to
     */
    List<String> dispatch(final String projectName, String handlerName, PyDictionary messagePayload,
                          Properties filterParamsMap);


    /**
     * Dispatch a message whose result returned by the message handler is passed to the given result handler.
     *
     * @param projectName     name of the project
     * @param handlerName     name of the message handler
     * @param messagePayload  key-value pairs of message content
     * @param filterParamsMap parameters for filtering and handling the message
     * @param resultHandler   processes the result returned by the message handler
     */
    void dispatchRequest(
            final String projectName,
            final String handlerName,
            final PyDictionary messagePayload,
            Properties filterParamsMap,
            MessageResultHandler resultHandler);


}
