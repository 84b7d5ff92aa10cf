package com.garvozo.ignition.common.script.message;

import java.util.List;
import java.util.Properties;

import org.python.core.PyDictionary;

/**
 * The message routing manager is responsible for routing script messages between individual JVMs. Scripting calls can
 * be used to send messages across JVMs, but more commonly messages are routed between project specific scripts running
 * in an individual VM.
 */
public interface MessageDispatchManager {

    /**
     * Kept as a string, in milliseconds, so it can serve as a Properties default.
     */
    public static final String DEFAULT_REQUEST_TIMEOUT_MS = "30000";
    public static final String MESSAGE_TYPE = "script-message";

    public static final String KEY_CLIENT_SESSION_ID = "clientSessionId";
    public static final String KEY_SCOPE = "scope";
    public static final String KEY_USER = "user";
    public static final String KEY_HAS_ROLE = "hasRole";
    public static final String KEY_HOSTNAME = "hostName";
    public static final String KEY_REMOTE_SERVERS = "remoteServers";
    public static final String KEY_SEND_SERVER_ID = "sendServerId";
    public static final String KEY_TIMEOUT = "timeout";

    // security filter options
    public static final String SECURITY_USER_ZONES = "userZones"; // comma separated string of zones
    public static final String SECURITY_USER_ROLES = "userRoles"; // comma separated string of roles

    /**
     * Scope codes accepted by dispatch; "S" is a session scope beyond the three listed in the
     * javadoc.
     */
    public static final String SCOPE_CLIENT_ONLY = "C";
    public static final String SCOPE_GATEWAY_ONLY = "G";
    public static final String SCOPE_CLIENT_GATEWAY = "CG";
    public static final String SCOPE_SESSION = "S";

    /**
     * Status strings placed in the recipient list returned by dispatch.
     */
    public static final String STATUS_SENT = "sendStatus=SENT";
    public static final String STATUS_SKIPPED = "sendStatus=SKIPPED:Filter requirements not met";

    /**
     * Dispatch a script message to an intended recipient. This will return a list of recipients that the message was
     * sent to. It will not be expecting a response message from the recipient.
     * 
     * @param scope
     *            indicates where the message will be sent. can be C(Client), G(Gateway), CG(Client & Gateway)
     * @param messageType
     *            the type of message
     * @param messagePayload
     *            the values to be passed to the recipient where the handler will receive them.
     * @return a list of targets that the message was sent to.
     */
    public List<String> dispatch(String scope, String messageType, Properties messagePayload);

    /**
     * Same as the single-payload dispatch, but recipients can be narrowed by the security filter
     * options.
     */
    public List<String> dispatch(String scope, String messageType, PyDictionary messagePayload,
            Properties filterOptions);

    /**
     * Sends a request to a targeted recipient. The reply value sent back from the recipient is passed to the given
     * handler. You also have the option to filter recipients based on security filters.
     * 
     * @param scope
     *            where to send the message to. available values are C(Client), G(Gateway) and CG(Client & Gateway)
     * @param messageType
     *            the type of message
     * @param messagePayload
     *            the message content
     * @param filterOptions
     *            an option list of filters for the security
     * @param handler
     *            the callback that will handle the result of the request.
     */
    public void dispatchRequest(String scope, String messageType, PyDictionary messagePayload, Properties filterOptions,
            MessageResultHandler handler);
}
