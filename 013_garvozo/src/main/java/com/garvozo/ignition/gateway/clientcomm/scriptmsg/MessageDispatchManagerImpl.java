/*
 * Routes script messages and requests either to remote Gateways over the gateway network or to
 * local recipients: the local Gateway handler, Perspective sessions and running project clients.
 * dispatch posts a message to each listed remote server's queue and collects one status string per
 * recipient. dispatchRequest targets a single server and reports back through a
 * MessageResultHandler. Both paths end in dispatchLocal when the target is this Gateway. startup
 * must run before any remote send or shutdown, because the two intents whose diagnostic ids and
 * names those paths use are only created there.
 */
package com.garvozo.ignition.gateway.clientcomm.scriptmsg;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.script.builtin.SendRequestResult;
import com.garvozo.ignition.common.script.message.MessageDispatchManager;
import com.garvozo.ignition.common.script.message.MessageHandlerException;
import com.garvozo.ignition.common.script.message.MessageResultHandler;
import com.garvozo.ignition.common.script.message.ScriptMessage;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.scriptmsg.event.SessionMessageDispatchEvent;
import com.garvozo.ignition.gateway.clientcomm.scriptmsg.event.SessionMessageDispatchHandler;
import com.garvozo.ignition.gateway.gan.GanNodeDetailsService;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManagerImpl;
import com.garvozo.ignition.gateway.gan.security.GatewayNetworkSecurityManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.GatewayModuleHook;
import com.garvozo.ignition.gateway.servlets.GWSession;
import com.garvozo.metro.api.DiagnosticIdentifier;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerListener;
import com.garvozo.metro.api.ServerState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.python.core.PyDictionary;

public class MessageDispatchManagerImpl implements MessageDispatchManager {
    /**
     * Appended as ",sendStatus=..." to remote recipient entries; SENT is recorded as soon as the
     * message is handed to the queue, before any reply exists.
     */
    private static final String REMOTE_SEND_STATUS_GOOD = "SENT";
    private static final String REMOTE_SEND_STATUS_UNK_SVR = "UNKNOWN_GATEWAY";

    private GatewayContext context;
    private LoggerEx logger;
    private ServerListener ganServerListener;
    /**
     * Null until startup runs; dispatch reads its diagnostic id for every remote post.
     */
    private ScriptMsgIntent intent;
    private ScriptRequestIntent reqIntent;
    /**
     * Used only when a remote server has no "scriptMsgQueue" yet; its "name" value matches the
     * queue name that dispatch and dispatchRequest look up.
     */
    private final Properties queueProps;

    /**
     * Remote platform version per server, filled lazily by the loader below and dropped by
     * ganServerListener whenever that server changes state.
     */
    private LoadingCache<ServerId, Version> remoteVersions;

    public MessageDispatchManagerImpl(GatewayContext context) {
        this.logger = LoggerEx.newBuilder().build("Scripting.Message.DispatchManager");
        this.queueProps = new Properties();
        // The loader asks the remote node-details service for its platform version string, and any
        // failure along the way is logged at debug and becomes a null result. Guava's LoadingCache
        // does not store null from a loader, so a failed lookup surfaces as an exception from get,
        // and the next get tries again.
        this.remoteVersions = CacheBuilder.newBuilder().build(new CacheLoader<ServerId, Version>() {
            @Override
            public Version load(ServerId key) throws Exception {
                Version version = null;
                try {
                    String versionStr = context.getGatewayNetworkManager().getServiceManager().getService(key,
                            GanNodeDetailsService.class).get().getPlatformVersion();
                    version = Version.parse(versionStr);
                } catch (Exception e) {
                    logger.debug("Cannot look up remote platform version. Returning null for version", e);
                }
                return version;
            }
        });
        this.context = context;
        // Invalidating on every state change means a server that comes back with a different
        // version is queried again on its next lookup instead of serving the old entry.
        this.ganServerListener = new ServerListener() {
            @Override
            public void serverStateChanged(ServerId server, ServerState state) {
                remoteVersions.invalidate( server );
            }
        };

        queueProps.setProperty("name", "scriptMsgQueue");
        queueProps.setProperty("friendlyName", "Scripting Queue");
        queueProps.setProperty("description", "Dispatches script messages and requests to remote Gateways via system.util functions");
    }

    /**
     * Registers both intents and the listener with the gateway network manager; the intent fields
     * must exist before dispatch, dispatchRequest or shutdown touch them.
     */
    public void startup() {
        this.intent = new ScriptMsgIntent(this);
        this.reqIntent = new ScriptRequestIntent(this);
        context.getGatewayNetworkManager().registerIntent(intent);
        context.getGatewayNetworkManager().registerIntent(reqIntent);
        context.getGatewayNetworkManager().addServerListener(ganServerListener);
    }

    /**
     * Reverses startup using the intent names, so it relies on startup having set both intent
     * fields.
     */
    public void shutdown() {
        context.getGatewayNetworkManager().unregisterIntent(intent.getName());
        context.getGatewayNetworkManager().unregisterIntent(reqIntent.getName());
        context.getGatewayNetworkManager().removeServerListener(ganServerListener);
    }

    /**
     * Convenience form with an empty payload, so the remote and local paths always have a
     * dictionary to copy or inspect.
     */
    public List<String> dispatch(String project, String messageHandler, Properties filterParams) {
        return dispatch(project, messageHandler, new PyDictionary(), filterParams);
    }

    /**
     * Dispatches a script message to the remote Gateways listed in the "remoteServers" filter parameter and,
     * when no remote servers are listed or the local Gateway is among them, to local recipients.
     * <p>
     * Local recipients are selected by the following filter parameters:
     * <p>
     * scope: String containing letters C, G, or S. <p> C - Client scope: Messages are sent to running
     * clients of the project that match clientSessionId, user, hasRole and hostName. <p> G - Gateway
     * scope: The Gateway's message handler will be triggered. <p> S - Perspective Session scope: the
     * message is handed to the Perspective module, if it is installed. <p> If no scope is given, it
     * defaults to 'CS' when any of clientSessionId, user, hasRole or hostName is set, otherwise to 'GCS'.
     *
     * @param project       the project where the message handler resides.
     * @param filterParams  Properties that filter who should receive the message.
     * @param messageHandler the handler corresponding to the message. Should be set up in
     *      the project's message handlers.
     * @param messagePayload A PyDictionary containing a map of payload properties for the
     *      message.
     * @return A list of strings describing the recipients and their send status.
     */
    @Override
    public List<String> dispatch(String project, String messageHandler, PyDictionary messagePayload, Properties filterParams) {
        // handle null filterParams
        if (filterParams == null) {
            // A fresh Properties replaces null so the getProperty calls below and the copy made in
            // RemoteScriptMsg need no null checks.
            filterParams = new Properties();
        }

        List<String> ret = new ArrayList<>();

        // Parse "remoteServers" property and send appropriately
        String remoteServersStr = filterParams.getProperty("remoteServers");
        boolean isLocalMatch = false;
        // An empty or null remoteServers value means purely local delivery. For example, "gw1,gw2"
        // on a Gateway named gw2 posts one message to gw1 and records its status. It then runs
        // local dispatch once, because gw2 matches the local server name case-insensitively.
        if (!StringUtils.isEmpty(remoteServersStr)) {
            // Send messages to remote Gateways first, then to the local Gateway if it was listed.
            String[] serversParsed = remoteServersStr.split(",");
            GatewayNetworkManager gm = context.getGatewayNetworkManager();
            ServerId localServer = gm.getServerAddress();
            for (String aServersParsed : serversParsed) {
                ServerId remoteServer = ServerId.fromString(aServersParsed);
                // An entry that ServerId.fromString cannot parse still takes the remote branch.
                // Its null server leads to UNKNOWN_GATEWAY, and the raw text is reported as the
                // address.
                if (remoteServer == null || !remoteServer.getServerName().equalsIgnoreCase(localServer.getServerName())) {
                    // Send to remote gateway
                    RemoteScriptMsg msg = new RemoteScriptMsg(project, messageHandler, messagePayload, filterParams, localServer);
                    // Only servers the network manager already knows are used; an unknown one
                    // yields UNKNOWN_GATEWAY without throwing.
                    ServerInterface svr = remoteServer == null ? null : gm.getServerIfKnown(remoteServer);
                    String sendStatus;
                    if (svr != null) {
                        // Reuses the remote server's existing script queue or creates it from
                        // queueProps on first use.
                        MessageQueue queue = svr.getQueue("scriptMsgQueue").orElseGet(() -> svr.createQueue(queueProps));
                        DiagnosticIdentifier id = intent.getDiagnosticId();
                        // Uses post with no reply callback, whereas dispatchRequest uses call with
                        // a callback and a timeout.
                        queue.post(Message.MessageBuilder.newMessage("PLATFORM_SCRIPT_MSG").data(msg).diagnosticId(id).build());
                        sendStatus = REMOTE_SEND_STATUS_GOOD;
                    } else {
                        sendStatus = REMOTE_SEND_STATUS_UNK_SVR;
                    }

                    StringBuilder recipient = new StringBuilder();
                    recipient.append("type=Remote Gateway,address=");
                    recipient.append(remoteServer == null ? aServersParsed : remoteServer.toDescriptiveString());
                    recipient.append(",sendStatus=").append(sendStatus);
                    logger.debug(recipient.toString());
                    ret.add(recipient.toString());
                } else {
                    isLocalMatch = true;
                }
            }
        } else {
            isLocalMatch = true;
        }

        // Local dispatch runs at most once even when the local Gateway is listed several times,
        // because the loop only sets a flag.
        if (isLocalMatch) {
            // Send to local Gateway
            List<String> local = dispatchLocal(project, messageHandler, messagePayload, filterParams, null);
            if (local != null && !local.isEmpty()) {
                ret.addAll(local);
            }
        }

        return ret;
    }

    @Override
    public void dispatchRequest(String project, String messageHandler, PyDictionary messagePayload, Properties params, MessageResultHandler resultHandler) {
        // handle null params
        if (params == null) {
            params = new Properties();
        }

        // handle necessary properties
        String remoteServerStr = params.getProperty("remoteServers");
        // Defaults to 30000 ms and becomes the remote call's timeout; a non-numeric value throws
        // NumberFormatException before anything is sent.
        int timeout = Integer.parseInt(params.getProperty("timeout", "30000"));

        GatewayNetworkManager gm = context.getGatewayNetworkManager();
        ServerId localServer = gm.getServerAddress();
        // Unlike dispatch, the whole remoteServers value is parsed as one server id, so a request
        // reaches at most one Gateway. A blank value, or a name equal to the local server's, falls
        // through to dispatchLocal.
        ServerId remoteServer = StringUtils.isBlank(remoteServerStr) ? null : ServerId.fromString(remoteServerStr);

        // check if remote target
        if (!StringUtils.isBlank(remoteServerStr)
                && (remoteServer == null || !localServer.getServerName().equalsIgnoreCase(remoteServer.getServerName()))) {

            // send request to remote Gateway
            if (remoteServer != null) {  // verify resolved server
                RemoteScriptMsg msg = new RemoteScriptMsg(project, messageHandler, messagePayload, params, localServer);
                ServerInterface svr = gm.getServerIfKnown(remoteServer);
                String sendStatus;

                if (svr != null) {
                    MessageQueue queue = svr.getQueue("scriptMsgQueue").orElseGet(() -> svr.createQueue(queueProps));
                    DiagnosticIdentifier id = reqIntent.getDiagnosticId();
                    // The reply arrives asynchronously through handleSendResult, which unpacks the
                    // remote SendRequestResult into the caller's handler.
                    queue.call(Message.MessageBuilder.newMessage("PLATFORM_SCRIPT_REQ").data(msg).timeoutMS(timeout).diagnosticId(id).build(), (r, t) ->
                            handleSendResult(resultHandler, r, t));
                    sendStatus = REMOTE_SEND_STATUS_GOOD;
                } else {
                    sendStatus = REMOTE_SEND_STATUS_UNK_SVR;
                    // An unknown Gateway is reported to the handler at once, so it is not left
                    // without any result.
                    if (resultHandler != null) {
                        resultHandler.errorResult(new IllegalArgumentException(String.format("Unknown gateway '%s'", remoteServer.getServerName())));
                    }
                }

                StringBuilder recipient = new StringBuilder();
                recipient.append("type=Remote Gateway Request,address=");
                // This status string is only logged; dispatchRequest returns nothing.
                recipient.append(remoteServer.toDescriptiveString());
                recipient.append(",sendStatus=").append(sendStatus);
                logger.debug(recipient.toString());
            } else if (resultHandler != null) {
                // Text was given but did not parse as a server id; with no handler nothing else
                // happens.
                resultHandler.errorResult(new IllegalArgumentException("Invalid target gateway."));
            }

        } else {
            // send request to local Gateway
            dispatchLocal(project, messageHandler, messagePayload, params, resultHandler);
        }

    }

    /**
     * When a handler exists, exactly one of errorResult or successResult is called per reply. A
     * transport throwable wins, then an exception carried inside the SendRequestResult, else its
     * result value.
     */
    private void handleSendResult(MessageResultHandler resultHandler, Object r, Throwable t) {
        if (resultHandler != null) {
            if (t != null) {
                resultHandler.errorResult((Exception) t);
            } else {
                SendRequestResult result = (SendRequestResult) r;
                if (result.getException() != null) {
                    resultHandler.errorResult(result.getException());
                } else {
                    resultHandler.successResult(result.getResult());
                }
            }
        }
    }

    /**
     * Returns the recipient descriptions for local delivery. A missing project yields an empty
     * list after logging and, for requests, an error to the handler. Scope is resolved first, and
     * recipients are then served in order: Gateway handler, Perspective sessions, clients. Client
     * notifications go out only after every session has been filtered.
     */
    @SuppressWarnings("Convert2streamapi")
    protected List<String> dispatchLocal(String project, String messageHandler, PyDictionary messagePayload, Properties filterParams, MessageResultHandler resultHandler) {
        List<GWSession> recipientClients = new ArrayList<>();
        List<String> recipientInfo = new ArrayList<>();

        // Verify that the project exists. Report if it does not.
        boolean exists = context.getProjectManager().getNames().contains(project);
        if (!exists) {
            logger.error(String.format("Error during message dispatch: Project '%s' was not found!", project));
            if (resultHandler != null) {
                resultHandler.errorResult(new IllegalArgumentException(String.format("Project '%s' was not found.", project)));
            }
            return recipientInfo;
        }

        String scope = filterParams.getProperty("scope");
        String clientSessionId = filterParams.getProperty("clientSessionId");
        String user = filterParams.getProperty("user");
        String userRole = filterParams.getProperty("hasRole");
        // "hostName" is matched against the client session's remote host.
        String hostname = filterParams.getProperty("hostName");

        // If the message came from a remote Gateway, record its security zone in the filter params.
        checkGatewayNetworkSecurityZones(messagePayload, filterParams);

        // if an explicit scope is set
        if (scope != null && !scope.isEmpty()) {
            // Scope letters are matched case-insensitively by upper-casing. Letters other than C,
            // G and S are ignored, so a scope such as "x" selects nobody.
            scope = scope.toUpperCase();
        // if other filtering properties are set
        } else if ((clientSessionId != null && !clientSessionId.isEmpty()) || (user != null && !user.isEmpty()) || (userRole != null && !userRole.isEmpty()) || (hostname != null && !hostname.isEmpty())) {
            // Setting any client filter without a scope drops Gateway delivery. For example,
            // user="operator" alone gives "CS", so only matching clients and Perspective sessions
            // receive it.
            scope = "CS";
        // default client and gateway scope
        } else {
            scope = "GCS";
        }
        boolean clientScopedMessage = scope.contains("C");
        boolean gatewayScopedMessage = scope.contains("G");
        boolean sessionScopedMessage = scope.contains("S");

        if (gatewayScopedMessage) {
            // Invoke the local Gateway message handler and record it as a recipient.
            String recipient = buildRecipientInfo("Gateway", project, messageHandler, filterParams, resultHandler);
            // The entry is marked SENT whatever the handler does. Handler errors reach the result
            // handler or the log inside doGatewayNotification.
            doGatewayNotification(project, messageHandler, messagePayload, resultHandler, filterParams);
            recipient += ",sendStatus=SENT";
            logger.debug(recipient);
            recipientInfo.add(recipient);
        }

        // Perspective sessions are reached through the Perspective module's handler, if installed.
        if (sessionScopedMessage) {
            // The Perspective handler builds its own recipient entries, which are appended as
            // returned; without that module nothing is added.
            getPerspectiveMessageHandler().ifPresent(handler -> recipientInfo.addAll(handler.handleMessage(
                new SessionMessageDispatchEvent(project, messageHandler, messagePayload, resultHandler, filterParams))));
        }

        if (clientScopedMessage) {
            List<ClientReqSession> clients = context.getGatewaySessionManager().findSessions();
            for (ClientReqSession client : clients) {
                GWSession clientSession = (GWSession) client;
                String sessionProjectName = (String) clientSession.getAttribute("projectName");
                // Designer sessions and sessions of other projects are skipped with no entry.
                // Matching-project clients get SENT or SKIPPED, and SKIPPED entries are only
                // logged, not returned.
                if (!clientSession.isDesigner() && sessionProjectName.equals(project)) {
                    StringBuilder recipient = buildRecipientMessage(clientSession, project, messageHandler, filterParams);

                    if (isRecipient(clientSession, clientSessionId, user, userRole, hostname)) {
                        recipient.append(",sendStatus=SENT");
                        recipientInfo.add(recipient.toString());
                        logger.debug(recipient.toString());
                        recipientClients.add(clientSession);
                    } else {
                        recipient.append(",sendStatus=SKIPPED:Filter requirements not met");
                        logger.debug(recipient.toString());
                    }
                }
            }
        }

        // One ScriptMessage is shared by all chosen clients and is only built when at least one
        // matched.
        if (!recipientClients.isEmpty()) {
            ScriptMessage message = new ScriptMessage(messageHandler, messagePayload);
            doClientNotifications(recipientClients, message);
        }

        return recipientInfo;
    }

    /**
     * Returns the Perspective module's hook when that module is loaded and its hook implements the
     * session dispatch interface, otherwise empty.
     */
    private Optional<SessionMessageDispatchHandler> getPerspectiveMessageHandler() {
        GatewayModule perspective = context.getModuleManager().getModule("com.garvozo.perspective");
        if (perspective != null) {
            GatewayModuleHook hook = perspective.getHook();
            if (hook instanceof SessionMessageDispatchHandler) {
                return Optional.of((SessionMessageDispatchHandler) hook);
            }
        }
        return Optional.empty();
    }


    // Build part of the info string used in processing actual dispatches to local recipients.
    private String buildRecipientInfo(String scope, String project, String messageHandler,
        Properties filterParams, MessageResultHandler resultHandler) {
        // filterParams is rendered with Properties.toString, so it shows any userZones entry added
        // earlier in dispatchLocal.
        return "type=" + scope + ",project=" + project + ",messageHandler=" + messageHandler + ",filterParams="
            + filterParams + ",isRequest=" + (resultHandler == null ? "no" : "yes");
    }

    // If the payload carries a sending server id, store the first zone the Gateway Network
    // SecurityManager grants that server as the "userZones" filter parameter.
    private void checkGatewayNetworkSecurityZones(PyDictionary messagePayload, Properties filterParams) {
        // Only payloads carrying sendServerId, as the first RemoteScriptMsg constructor adds, are
        // checked. Writing userZones into filterParams changes the caller's Properties, so the
        // zone is seen by every later recipient and appears in the recipient strings.
        if (messagePayload.containsKey("sendServerId")) {
            GatewayNetworkManager gm = context.getGatewayNetworkManager();
            // The cast requires the context's network manager to be a GatewayNetworkManagerImpl,
            // the type that exposes the security manager.
            GatewayNetworkSecurityManager securityManager = ((GatewayNetworkManagerImpl) gm).getSecurityManager();
            List<String> zones = securityManager.validateZoneAccess(messagePayload.get("sendServerId").toString());
            if (!zones.isEmpty()) {
                // use the first zone
                filterParams.setProperty("userZones", zones.get(0));
            }
        }
    }

    private StringBuilder buildRecipientMessage(GWSession clientSession, String project,
        String messageHandler, Properties filterParams) {
        StringBuilder recipient = new StringBuilder();
        if (clientSession.isDesigner()) {
            recipient.append("type=Designer");
        } else {
            recipient.append("type=Client");
        }
        recipient.append(",sessionId=");
        recipient.append(clientSession.getPublicId());
        recipient.append(",clientAddress=");
        recipient.append(clientSession.getAttribute("remoteAddr"));
        recipient.append(",clientHostName=");
        recipient.append(clientSession.getAttribute("remoteHost"));
        recipient.append(",project=");
        recipient.append(project);
        recipient.append(",");
        recipient.append("messageHandler=");
        recipient.append(messageHandler);
        recipient.append(",");
        recipient.append("filterParams=");
        recipient.append(filterParams);
        return recipient;
    }

    /**
     * Every filter that is set must hold at the same time. For example, user="operator" with
     * hasRole="Admin" picks only sessions whose userName is operator and whose authUser roles
     * contain Admin. A session with no authUser fails any role filter.
     */
    private boolean isRecipient(GWSession clientSession, String clientSessionId, String user, String userRole, String hostName) {
        boolean isRecipient = true;

        // for each filter parameter, null or empty indicates anything should pass through
        // if the param is set, the value of the param must match the value of the field
        if (clientSessionId != null && !clientSessionId.isEmpty() && !clientSessionId.equals(clientSession.getPublicId())) {
            isRecipient = false;
        }

        if (user != null && !user.isEmpty() && !user.equals(clientSession.getAttribute("userName"))) {
            isRecipient = false;
        }

        if (hostName != null && !hostName.isEmpty() && !hostName.equals(clientSession.getAttribute("remoteHost"))) {
            isRecipient = false;
        }

        if (userRole != null && !userRole.isEmpty()) {
            ClientReqSession.User clientUser = (ClientReqSession.User) clientSession.getAttribute("authUser");
            if (clientUser == null || !clientUser.getRoles().contains(userRole)) {
                isRecipient = false;
            }
        }

        return isRecipient;
    }

    /**
     * Each notification carries a serializer that writes the message with Java serialization,
     * casting the object to Serializable at write time.
     */
    private void doClientNotifications(List<GWSession> filteredSessions, ScriptMessage message) {
        for (GWSession clientSession : filteredSessions) {
            clientSession.addNotification("", "script-message", message, (obj, stream) ->
                    SerializationUtils.serialize((Serializable) obj, stream));
        }
    }

    // Handles sending to the local Ignition Gateway specifically.
    void doGatewayNotification(String projectName, String messageHandlerName, PyDictionary messageParams,
                               MessageResultHandler requestHandler, Properties filterParams) {
        // Only MessageHandlerException is caught. For requests it becomes the handler's error
        // result; for plain messages it goes to LogUtil.logOncePerMinute at ERROR level.
        try {
            IgnitionGateway.get().getProjectManager().invokeGWMessageHandler(projectName,
                    messageHandlerName, messageParams, requestHandler, filterParams);
        } catch (MessageHandlerException e) {
            if (requestHandler != null) {
                logger.debugf("Gateway script MessageHandlerException, project '%s', message handler '%s', isRequest=true", projectName, messageHandlerName, e);
                requestHandler.errorResult(e);
            } else {
                LogUtil.logOncePerMinute(logger, Level.ERROR, String.format("Gateway script MessageHandlerException, project '%s', message handler '%s': %s", projectName, messageHandlerName, e));
            }
        }
    }


    /**
     * Check whether a JSON-based intent is needed based on the platform version of the recipient
     */
    private boolean isJsonIntentNeeded(ServerId serverId) {
        // True only for a loaded remote version with major 7 or lower that is not a dev build. A
        // failed or null load is caught and gives false.
        boolean useJsonIntent = false;
        Version remoteVersion = null;
        try {
            remoteVersion = this.remoteVersions.get( serverId );
            if( remoteVersion != null  && remoteVersion.getMajor() <= 7 && !remoteVersion.isDev() ) {
                useJsonIntent = true;
            }
        } catch (Exception e) {
            logger.debug( "Error loading intent version from cache", e);
        }

        return useJsonIntent;
    }

}
