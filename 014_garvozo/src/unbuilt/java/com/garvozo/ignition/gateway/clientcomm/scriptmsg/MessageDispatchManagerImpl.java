/*
 * Routes script messages and requests to remote gateways over the gateway network and to local
 * recipients: the gateway message handler, a session handler supplied by another module, and
 * client sessions. dispatch splits the remoteServers filter, posts a RemoteScriptMsg to each known
 * remote gateway, and calls dispatchLocal if the list is empty or names this gateway.
 * dispatchRequest targets a single gateway and reports back through a MessageResultHandler. Remote
 * platform versions are cached per ServerId to choose plain or JSON intents, and entries are
 * evicted when a server's state changes. startup must run before any remote send or shutdown,
 * because it creates and registers the four intents.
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
import com.garvozo.ignition.gateway.gan.GatewayAreaNetworkManagerImpl;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.gan.security.GatewayNetworkSecurityManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.GatewayModuleHook;
import com.garvozo.ignition.gateway.servlets.GWSession;
import com.garvozo.ignition.gateway.servlets.Gateway;
import com.garvozo.metro.api.DiagnosticIdentifier;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerListener;
import com.garvozo.metro.api.ServerState;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.python.core.PyDictionary;

public class MessageDispatchManagerImpl implements MessageDispatchManager {

    /**
     * Status text appended to each recipient string. It means the message was posted or handed
     * over, not that it was handled.
     */
    private static final String REMOTE_SEND_STATUS_GOOD = "SENT";
    /**
     * Status used when the target id does not parse or the network manager does not know the
     * gateway.
     */
    private static final String REMOTE_SEND_STATUS_UNK_SVR = "UNKNOWN_GATEWAY";

    private GatewayContext context;

    private LoggerEx logger = LoggerEx.newBuilder().build("Scripting.Message.DispatchManager");

    /**
     * Built in the constructor but only attached to the network manager in startup, so evictions
     * start only after startup.
     */
    private ServerListener ganServerListener;

    /**
     * The intents are created in startup with a back-reference to this manager; until then these
     * fields are null, and shutdown would fail on them.
     */
    private ScriptMsgIntent intent;
    private ScriptRequestIntent reqIntent;
    private ScriptMsgJsonIntent jsonIntent;
    private ScriptRequestJsonIntent jsonReqIntent;

    /**
     * Lazily loads and caches each remote gateway's version with no expiry; only the server
     * listener evicts entries. A failed lookup makes load return null, which Guava's get rejects
     * with an exception, so nothing is cached and the next send retries the lookup.
     */
    private LoadingCache<ServerId, Version> remoteVersions = CacheBuilder.newBuilder().build(
            new CacheLoader<ServerId, Version>() {
                @Override
                public Version load(ServerId key) throws Exception {
                    // ask the remote gateway's node details service for its platform version
                    Version version = null;
                    try {
                        final String versionStr = context
                                .getGatewayAreaNetworkManager()
                                .getServiceManager()
                                .getService(key, GanNodeDetailsService.class)
                                .get()
                                .getPlatformVersion();
                        // Reached only if the remote node details service answered; a parse
                        // failure falls into the catch below like any lookup failure.
                        version = Version.parse(versionStr);
                    } catch (Exception e) {
                        logger.debug(
                                "Cannot look up remote platform version. Returning null for version", e);
                    }

                    return version;
                }
            });

    /**
     * Only prepares the listener; nothing is registered with the gateway network until startup is
     * called.
     */
    public MessageDispatchManagerImpl(GatewayContext context) {
        this.context = context;
        this.ganServerListener = new ServerListener() {
            @Override
            public void serverStateChanged(ServerId server, ServerState serverState) {
                // Evicting on any state change forces the next isJsonIntentNeeded call to re-ask
                // the gateway, so an upgraded remote gets the right intent after it reconnects.
                remoteVersions.invalidate(server);
            }
        };
    }

    /**
     * Each intent must exist before it is registered, and registration is what lets remote
     * gateways' messages reach dispatch and dispatchRequest here.
     */
    public void startup() {
        this.intent = new ScriptMsgIntent(this);
        this.reqIntent = new ScriptRequestIntent(this);
        this.jsonIntent = new ScriptMsgJsonIntent(this);
        this.jsonReqIntent = new ScriptRequestJsonIntent(this);

        this.context.getGatewayAreaNetworkManager().registerIntent(this.intent);
        this.context.getGatewayAreaNetworkManager().registerIntent(this.reqIntent);
        this.context.getGatewayAreaNetworkManager().registerIntent(this.jsonIntent);
        this.context.getGatewayAreaNetworkManager().registerIntent(this.jsonReqIntent);
        this.context.getGatewayAreaNetworkManager().addServerListener(this.ganServerListener);
    }

    /**
     * Uses each intent's own name to unregister it, so it depends on startup having created all
     * four intents.
     */
    public void shutdown() {
        this.context.getGatewayAreaNetworkManager().unregisterIntent(this.intent.getName());
        this.context.getGatewayAreaNetworkManager().unregisterIntent(this.reqIntent.getName());
        this.context.getGatewayAreaNetworkManager().unregisterIntent(this.jsonIntent.getName());
        this.context.getGatewayAreaNetworkManager().unregisterIntent(this.jsonReqIntent.getName());
        this.context.getGatewayAreaNetworkManager().removeServerListener(ganServerListener);
    }

    @Override
    public List<String> dispatch(
            String project,
            String messageHandler,
            Properties filterParams
    ) {
        // A fresh empty payload is needed because dispatchLocal calls containsKey on the payload
        // and RemoteScriptMsg copies it.
        return dispatch(project, messageHandler, new PyDictionary(), filterParams);
    }

    @Override
    public List<String> dispatch(
            String project,
            String messageHandler,
            PyDictionary messagePayload,
            Properties filterParams
    ) {
        // Replacing a null with empty properties lets the getProperty calls below run and sends
        // the message down the local-only path.
        if (filterParams == null) {
            filterParams = new Properties();
        }

        List<String> ret = new ArrayList<>();

        // Comma separated list of remote gateways to send the message to
        final String remoteServersStr = filterParams.getProperty("remoteServers");
        boolean isLocalMatch = false;
        // An empty or missing remoteServers value skips all remote handling and delivers locally
        // only.
        if (!StringUtils.isEmpty(remoteServersStr)) {
            // send the call to the remote gateway

            String[] serversParsed = remoteServersStr.split(",");

            GatewayNetworkManager gm = context.getGatewayAreaNetworkManager();
            ServerId localServer = gm.getServerAddress();

            for (String aServersParsed : serversParsed) {
                // always create the ID even if you don't know if it is invalid
                ServerId remoteServer = ServerId.fromString(aServersParsed);

                // you need to check if you are sending a message to yourself
                // by being passed the identical filter param
                if (remoteServer != null && remoteServer.getServerName().equalsIgnoreCase(localServer.getServerName())) {
                    isLocalMatch = true;
                } else {
                    // remote, validate if the gateway is known
                    RemoteScriptMsg msg = new RemoteScriptMsg(
                        project, messageHandler, messagePayload, filterParams, localServer);
                    // An id that failed to parse is treated the same as an unknown gateway and is
                    // reported as UNKNOWN_GATEWAY instead of throwing.
                    ServerInterface svr = remoteServer == null ? null : gm.getServerIfKnown(remoteServer);

                    // Figuring out the version of the remote server is going to have implications on if a normal or JSON intent will
                    // need to be created.
                    String sendStatus;
                    if (svr != null) {
                        // Older remote gateways get a JSON-adapted copy under the JSON message
                        // name; all others get the serialized RemoteScriptMsg under
                        // ScriptMsgIntent.NAME.
                        boolean useJsonIntent = isJsonIntentNeeded(remoteServer);
                        DiagnosticIdentifier id;
                        if (useJsonIntent) {
                            id = jsonIntent.getDiagnosticId();
                            RemoteScriptMsg newMsg = ScriptMsgJsonAdapter.adaptOutgoingInvocation(msg);
                            svr.post(Message.MessageBuilder.newMessage("PLATFORM_SCRIPT_MSG_JSON")
                                    .data(newMsg)
                                    .diagnosticId(id)
                                    .build());
                        } else {
                            id = intent.getDiagnosticId();
                            // post does not wait for a reply, so a later failure on the remote
                            // side never reaches this method's result list.
                            svr.post(Message.MessageBuilder.newMessage(ScriptMsgIntent.NAME)
                                    .data(msg)
                                    .diagnosticId(id)
                                    .build());
                        }
                        sendStatus = REMOTE_SEND_STATUS_GOOD;
                    } else {
                        sendStatus = REMOTE_SEND_STATUS_UNK_SVR;
                    }


                    // For example, this produces "type=Remote
                    // Gateway,address=<id>,sendStatus=UNKNOWN_GATEWAY". The raw entry text is used
                    // when the id could not be parsed.
                    final StringBuilder recipient = new StringBuilder();
                    recipient.append("type=Remote Gateway,address=");
                    recipient.append(remoteServer == null
                            ? aServersParsed
                            : remoteServer.toDescriptiveString());
                    recipient.append(",sendStatus=").append(sendStatus);
                    logger.debug(recipient.toString());
                    ret.add(recipient.toString());
                }
            }
        } else {
            // No remote list means the message is meant for this gateway.
            isLocalMatch = true;
        }

        // If this is a local send and there is at least one local recipient, add those to the list.
        if (isLocalMatch) {
            // just do it locally
            List<String> local = dispatchLocal(project, messageHandler, messagePayload, filterParams, null);
            // Local recipient entries are appended after all remote entries, so the returned list
            // gives remote results first.
            if (local != null && !local.isEmpty()) {
                ret.addAll(local);
            }
        }

        return ret;
    }

    /**
     * Sends a request to at most one gateway and answers asynchronously through resultHandler.
     * Nothing is returned, and a null resultHandler means every outcome is dropped.
     */
    @Override
    public void dispatchRequest(
            String project,
            String messageHandler,
            PyDictionary messagePayload,
            Properties params,
            MessageResultHandler resultHandler
    ) {
        if (params == null) {
            params = new Properties();
        }

        final String remoteServerStr = params.getProperty("remoteServers");
        // The timeout defaults to 30000 ms. A non-numeric value throws NumberFormatException here,
        // before anything is sent.
        final int timeout = Integer.parseInt(params.getProperty("timeout", "30000"));

        GatewayNetworkManager gm = context.getGatewayAreaNetworkManager();
        ServerId localServer = gm.getServerAddress();

        // The whole value is parsed as one id; unlike dispatch, a comma list is not split, so a
        // list with several entries goes to the remote path or the invalid-target path.
        ServerId remoteServer = StringUtils.isBlank(remoteServerStr)
                ? null
                : ServerId.fromString(remoteServerStr);


        // For requests, we can only send to one recipient. First, figure out if we are sending to anyone other than ourselves.
        if (StringUtils.isBlank(remoteServerStr) || remoteServer != null && localServer.getServerName().equalsIgnoreCase(
            remoteServer.getServerName())) {
            // A blank target, or this gateway's own name in any case, is handled locally, with the
            // result handler passed through.
            dispatchLocal(project, messageHandler, messagePayload, params, resultHandler);
        } else if (remoteServer != null) {
            // need to send a request to a remote gateway.

            RemoteScriptMsg msg = new RemoteScriptMsg(
                project, messageHandler, messagePayload, params, localServer);
            // An unknown gateway is rejected below through the error result instead of being
            // called.
            ServerInterface svr = gm.getServerIfKnown(remoteServer);


            // check if this is a compatible version
            String sendStatus;
            if (svr != null) {
                boolean useJsonIntent = isJsonIntentNeeded(remoteServer);
                ServerInterface server = gm.getServer(remoteServer);
                DiagnosticIdentifier id;
                // send it
                if (useJsonIntent) {
                    id = jsonReqIntent.getDiagnosticId();
                    RemoteScriptMsg newMsg = ScriptMsgJsonAdapter.adaptOutgoingInvocation(msg);
                    server.call(
                        Message.MessageBuilder.newMessage("PLATFORM_SCRIPT_REQ_JSON")
                            .data(newMsg)
                            .timeoutMS(timeout)
                            .diagnosticId(id)
                            .build(),
                        (r, t) -> {
                            // A JSON-path reply is converted back to the local result type. If
                            // conversion fails, r keeps its raw value, but the replaced t makes
                            // handleSendResult report an error.
                            if (r != null) {
                                try {
                                    r = ScriptMsgJsonAdapter.adaptOutgoingReturn(((SendRequestResult) r));
                                } catch (Exception e) {
                                    // Replace the exception
                                    t = new Exception("Exception when parsing response data into Python object", e);
                                }
                            }
                            handleSendResult(resultHandler, r, t);
                        });
                } else {
                    id = reqIntent.getDiagnosticId();

                    // Plain requests need no conversion, so the raw reply and throwable go
                    // straight to handleSendResult.
                    server.call(
                        Message.MessageBuilder.newMessage("PLATFORM_SCRIPT_REQ")
                            .data(msg)
                            .timeoutMS(timeout)
                            .diagnosticId(id)
                            .build(),
                        (r, t) -> handleSendResult(resultHandler, r, t));
                }
                // SENT here only means the call was issued; the actual outcome arrives later
                // through the callback.
                sendStatus = REMOTE_SEND_STATUS_GOOD;
            } else {
                // The remote gateway is not known
                sendStatus = REMOTE_SEND_STATUS_UNK_SVR;
                if (resultHandler != null) {
                    // The caller is told at once, because no callback will ever fire for a gateway
                    // that was never called.
                    resultHandler.errorResult(new IllegalArgumentException(String.format("Unknown gateway '%s'", remoteServer.getServerName())));
                }
            }

            // log the message
            final StringBuilder recipient = new StringBuilder();
            // The request outcome is only logged at debug level; unlike dispatch, no recipient
            // list is returned.
            recipient.append("type=Remote Gateway Request,address=");
            recipient.append(remoteServer.toDescriptiveString());
            recipient.append(",sendStatus=").append(sendStatus);
            logger.debug(recipient.toString());
        } else {
            if (resultHandler != null) {
                // Reached when remoteServers was non-blank but did not parse into a ServerId.
                resultHandler.errorResult(new IllegalArgumentException("Invalid target gateway."));
            }
        }
    }

    /**
     * A transport failure such as a timeout takes priority. Otherwise the reply is unwrapped as a
     * SendRequestResult, and an exception raised by the remote handler goes to errorResult, for
     * example, instead of successResult.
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
     * Delivers the message on this gateway: to the gateway message handler, to sessions and to clients,
     * depending on the scope and filter params.
     */
    protected List<String> dispatchLocal(
            String project,
            String messageHandler,
            PyDictionary messagePayload,
            Properties filterParams,
            MessageResultHandler resultHandler
    ) {
        // Sessions that pass the filters are collected here and notified together after the scan.
        final List<GWSession> recipientClients = new ArrayList<>();
        final List<String> recipientInfo = new ArrayList<>();

        // Message scope can contain G, C and S. Without a scope, CS is used when client filters are given, else GCS.
        final boolean exists = context.getProjectManager().getProjectNames().contains(project);

        // An unknown project ends delivery before any scope handling and returns the empty
        // recipient list.
        if (!exists) {
            logger.error(String.format(
                "Error during message dispatch: Project '%s' was not found!",
                project));
            if (resultHandler != null) {
                resultHandler.errorResult(new IllegalArgumentException(
                    String.format("Project '%s' was not found.", project)));
            }
            return recipientInfo;
        }

        String scope = filterParams.getProperty("scope");
        // Get the rest of the filter params 
        final String clientSessionId = filterParams.getProperty("clientSessionId");
        final String user = filterParams.getProperty("user");
        final String userRole = filterParams.getProperty("hasRole");
        final String hostname = filterParams.getProperty("hostName");

        // Include the gateway network security zone when checking who can receive the message.
        checkGatewayNetworkSecurityZones(messagePayload, filterParams);

        // If the scope is not found, fall back to a default
        if (scope != null && !scope.isEmpty()) {
            // Letters are checked with contains, so "gc" becomes "GC" and reaches the gateway and
            // clients. A scope such as "X" matches nothing and returns an empty list.
            scope = scope.toUpperCase();
        } else if ((clientSessionId != null && !clientSessionId.isEmpty()) || (user != null && !user.isEmpty()) || (userRole != null && !userRole.isEmpty()) || (
                hostname != null && !hostname.isEmpty())) {
            // Client filters were given, so only clients and sessions
            scope = "CS";
        } else {
            // Otherwise gateway, clients and sessions
            scope = "GCS";
        }

        final boolean clientScopedMessage = scope.contains("C");
        final boolean gatewayScopedMessage = scope.contains("G");
        final boolean sessionScopedMessage = scope.contains("S");

        if (gatewayScopedMessage) {
            // Message scope is local Gateway.

            String recipient = buildRecipientInfo("Gateway", project, messageHandler, filterParams, resultHandler);
            doGatewayNotification(project, messageHandler, messagePayload, resultHandler, filterParams);
            recipient += ",sendStatus=" + REMOTE_SEND_STATUS_GOOD;
            logger.debug(recipient);
            recipientInfo.add(recipient);
        }

        // If the module or its hook is missing, session scope is silently skipped; the hook
        // supplies its own recipient strings.
        if (sessionScopedMessage) {
            // Session scoped messages are handed to the Perspective module, if it is installed.
            getPerspectiveMessageHandler().ifPresent(handler ->
                recipientInfo.addAll(handler.handleMessage(
                    new SessionMessageDispatchEvent(
                    project,
                    messageHandler,
                    messagePayload,
                    resultHandler,
                    filterParams
                )))
            );
        }

        // client scope, we send out notification to either all clients or to specific sessions
        if (clientScopedMessage) {
            // get all sessions from sessionManager
            final List<ClientReqSession> clients = context.getGatewaySessionManager().findSessions();

            // go through the sessions and dispatch messages only to
            // appropriate sessions
            for (ClientReqSession client : clients) {
                final GWSession clientSession = (GWSession) client;
                // The session's project attribute is compared exactly, so a project name that
                // differs only in case is not matched.
                final String sessionProjectName = (String) clientSession.getAttribute("projectName");

                // skip designer sessions and sessions of other projects
                if (Gateway.isSessionDesigner(clientSession) || !sessionProjectName.equals(project)) {
                    continue;
                }

                final StringBuilder recipient = buildRecipientMessage(clientSession, project, messageHandler, filterParams);

                // Sessions that fail a filter still produce a log line but are left out of the
                // returned list.
                if (isRecipient(clientSession, clientSessionId, user, userRole, hostname)) {
                    recipient.append(",sendStatus=").append(REMOTE_SEND_STATUS_GOOD);
                    recipientInfo.add(recipient.toString());
                    logger.debug(recipient.toString());
                    recipientClients.add(clientSession);
                } else {
                    // we'll skip the ones that failed our filtering
                    recipient.append(",sendStatus=SKIPPED:Filter requirements not met");
                    logger.debug(recipient.toString());
                }
            }
        }

        // One ScriptMessage instance is shared by all matching sessions, and none is created when
        // no session matched.
        if (!recipientClients.isEmpty()) {
            final ScriptMessage message = new ScriptMessage(messageHandler, messagePayload);
            doClientNotifications(recipientClients, message);
        }

        return recipientInfo;
    }

    /**
     * Looks up the module by its id and returns its hook only if the hook implements
     * SessionMessageDispatchHandler; otherwise it returns empty.
     */
    private Optional<SessionMessageDispatchHandler> getPerspectiveMessageHandler() {
        final GatewayModule perspective =
            context.getModuleManager().getModule ("com.garvozo.perspective");
        if (perspective != null) {
            final GatewayModuleHook hook = perspective.getHook();
            if (hook instanceof SessionMessageDispatchHandler) {
                return Optional.of((SessionMessageDispatchHandler)hook);
            }
        }
        return Optional.empty();
    }

    /**
     * For example, a gateway delivery with a result handler yields
     * "type=Gateway,project=P,messageHandler=h,filterParams={...},isRequest=yes".
     */
    private String buildRecipientInfo(String scope, String project, String messageHandler, Properties filterParams, MessageResultHandler resultHandler) {
        return "type=" + scope + ",project=" + project + ",messageHandler=" + messageHandler + ",filterParams=" +
            filterParams.toString() + ",isRequest=" + (resultHandler == null ? "no" : "yes");
    }

    /**
     * Runs only when the payload carries sendServerId, which ScriptMsgIntent and RemoteScriptMsg
     * set for messages from other gateways. It requires the network manager to be a
     * GatewayAreaNetworkManagerImpl, and if several zones are returned, only the first is
     * recorded.
     */
    private void checkGatewayNetworkSecurityZones(PyDictionary messagePayload, Properties filterParams) {
        // Check if the security zones of the receiving gateway match the security zones of the sending gateway,
        // so that clients are not receiving messages from sources they don't normally receive data from.
        if (messagePayload.containsKey("sendServerId")) {
            GatewayNetworkManager gm = context.getGatewayAreaNetworkManager();
            GatewayNetworkSecurityManager securityManager = ((GatewayAreaNetworkManagerImpl) gm).getSecurityManager();
            List<String> zones = securityManager.validateZoneAccess(messagePayload.get("sendServerId").toString());
            if (!zones.isEmpty()) {
                // Just use the first available zone for filtering purposes
                filterParams.setProperty("userZones", zones.get(0));
            }
        }
    }

    /**
     * Gives each client session a recipient string with its public id, address, host name and the
     * full filter params, which are later suffixed with a send status.
     */
    private StringBuilder buildRecipientMessage(GWSession clientSession, String project, String messageHandler, Properties filterParams) {
        StringBuilder recipient = new StringBuilder();
        final boolean isDesigner = Gateway.isSessionDesigner(clientSession);

        if (isDesigner) {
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
        recipient.append(filterParams.toString());
        return recipient;
    }

    // Filter based on filterParams
    private boolean isRecipient(GWSession clientSession, String clientSessionId, String user, String userRole, String hostName) {
        // The session is a recipient only if it passes every filter that is set.
        boolean isRecipient = true;

        if (clientSessionId != null && (!clientSessionId.isEmpty())) {
            String sessionId = clientSession.getPublicId();
            //filter matches...
            if (!clientSessionId.equals(sessionId)) {
                isRecipient = false;
            }
        }

        if (user != null && (!user.isEmpty())) {
            final Object sessionUser = clientSession.getAttribute("userName");
            //filter matches...
            if (!user.equals(sessionUser)) {
                isRecipient = false;
            }
        }

        if (hostName != null && (!hostName.isEmpty())) {
            //filter matches...
            if (!hostName.equals(clientSession.getAttribute("remoteHost"))) {
                isRecipient = false;
            }
        }

        if (userRole != null && (!userRole.isEmpty())) {
            final ClientReqSession.User clientUser = (ClientReqSession.User) clientSession.getAttribute("authUser");
            // a session without an authenticated user has no roles
            if (clientUser == null || !clientUser.getRoles().contains(userRole)) {
                isRecipient = false;
            }
        }

        return isRecipient;
    }

    /**
     * Queues the message on each session under the key "script-message"; nothing is delivered
     * synchronously here.
     */
    private void doClientNotifications(List<GWSession> filteredSessions, ScriptMessage message) {
        for (GWSession clientSession : filteredSessions) {
            clientSession.addNotification("script-message", message);
        }
    }

    /**
     * Uses the static gateway instance's project manager, not the context field. For requests the
     * handler exception goes to resultHandler; otherwise it is logged at ERROR through
     * LogUtil.logOncePerMinute, so repeats are throttled.
     */
    void doGatewayNotification(String projectName, String messageHandlerName, PyDictionary messageParams, MessageResultHandler resultHandler, Properties filterParams) {
        try {
            IgnitionGateway.get().getProjectManager().invokeGWMessageHandler(projectName, messageHandlerName, messageParams, resultHandler, filterParams);
        } catch (MessageHandlerException mhe) {
            if (resultHandler != null) {
                logger.debugf("Gateway script MessageHandlerException, project '%s', message handler '%s', isRequest=true", projectName, messageHandlerName, mhe);
                resultHandler.errorResult(mhe);
            } else {
                LogUtil.logOncePerMinute(logger, Level.ERROR, String.format("Gateway script MessageHandlerException, project '%s', message handler '%s': %s", projectName, messageHandlerName, mhe));
            }
        }
    }

    /**
     * For example, a non-dev remote reporting 7.9 gets JSON intents, while 8.0 or a dev build gets
     * plain intents. An unknown version or a failed lookup also falls back to plain intents.
     */
    private boolean isJsonIntentNeeded(ServerId serverId) {
        // Remote gateways with a major version of 7 or lower (except dev builds) are sent messages
        // through the JSON intents.
        boolean useJsonIntent = false;
        Version remoteVersion = null;
        try {
            // A null loader result surfaces here as an exception from the cache, which the catch
            // turns into a plain-intent decision.
            remoteVersion = remoteVersions.get(serverId);
            if (remoteVersion != null && remoteVersion.getMajor() <= 7 && !remoteVersion.isDev()) {
                useJsonIntent = true;
            }
        } catch (Exception e) {
            logger.debug("Error loading intent version from cache", e);
        }
        return useJsonIntent;
    }
}
