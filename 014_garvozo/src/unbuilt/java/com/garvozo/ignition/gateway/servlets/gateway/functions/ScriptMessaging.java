/*
 * Lets clients send script messages through the gateway's message dispatch manager, either as
 * one-way messages or as requests that produce a reply. Every entry point first copies the session
 * user's roles and security zones into the dispatch properties as comma-separated text.
 * dispatchRequest takes its result from a handle built with a timeout. dispatchRequestAsync
 * returns at once, and RequestHandler later delivers the reply or error to the client session as a
 * notification keyed by the operation UUID.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.script.builtin.SendRequestResult;
import com.garvozo.ignition.common.script.message.MessageResultHandler;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.clientcomm.AsyncFunction;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.script.GatewaySystemUtilities;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSession;

import org.apache.wicket.util.string.Strings;
import org.python.core.PyDictionary;

public class ScriptMessaging extends AbstractGatewayFunction {

    private static final LoggerEx log = LoggerEx.newBuilder().build("Scripting.Message.GatewayInterface");

    /**
     * Client has asked gateway to dispatch a message to the given message handler.
     * @param context Gateway context
     * @param session A session.
     * @param sessionProjectName Name of session project
     * @param projectName Name of the project to dispatch to
     * @param messageHandler Name of message handler to dispatch
     * @param payload payload from client
     * @param properties dispatch properties
     */
    @GatewayFunction
    public List<String> dispatchMessage(GatewayContext context, HttpSession session, String sessionProjectName, String projectName, String messageHandler, PyDictionary payload, Properties properties) {
        // The session must hold an authUser attribute; the role and zone helpers call methods on
        // it, so a missing user ends in a NullPointerException.
        ClientReqSession.User clientUser = (ClientReqSession.User) session.getAttribute("authUser");
        properties.setProperty("userRoles", getUserRolesAsString(clientUser));
        properties.setProperty("userZones", getUserZonesAsString(clientUser));

        List<String> recipients;
        // A null payload selects the dispatch overload without a payload; the recipient list comes
        // back to the client.
        if (payload == null) {
            recipients = context.getMessageDispatchManager().dispatch(projectName, messageHandler, properties);
        } else {
            recipients = context.getMessageDispatchManager().dispatch(projectName, messageHandler, payload, properties);
        }

        return recipients;
    }

    @AsyncFunction
    @GatewayFunction
    public Object dispatchRequest(GatewayContext context, HttpSession session, String sessionProjectName, String projectName, String messageHandler, PyDictionary payload, UUID opUuid, Properties params) throws Exception {
        ClientReqSession.User clientUser = (ClientReqSession.User) session.getAttribute("authUser");
        params.setProperty("userRoles", getUserRolesAsString(clientUser));
        params.setProperty("userZones", getUserZonesAsString(clientUser));
        // The timeout comes from the "timeout" property in milliseconds and defaults to 30000; a
        // non-numeric value makes parseInt throw before anything is dispatched.
        int timeoutMS = Integer.parseInt(params.getProperty("timeout", "30000"));

        GatewaySystemUtilities.SendRequestHandle handle = new GatewaySystemUtilities.SendRequestHandle(timeoutMS);
        context.getMessageDispatchManager().dispatchRequest(projectName, messageHandler, payload, params, handle);
        // The result is taken from the handle after dispatch; the handle was built with the
        // timeout above.
        return handle.get();
    }


    @AsyncFunction
    @GatewayFunction
    public void dispatchRequestAsync(GatewayContext context, HttpSession session, String sessionProjectName, String projectName, String messageHandler, PyDictionary payload, UUID opUuid, Properties params) {
        ClientReqSession.User clientUser = (ClientReqSession.User) session.getAttribute("authUser");
        params.setProperty("userRoles", getUserRolesAsString(clientUser));
        params.setProperty("userZones", getUserZonesAsString(clientUser));

        // Only the session id is kept, not the session itself, so the handler can find the session
        // again when the reply arrives later.
        String sessionId = session.getId();
        log.debugf("Dispatching sendRequest operation id '%s' for session '%s'", opUuid.toString(), sessionId);
        context.getMessageDispatchManager().dispatchRequest(projectName, messageHandler, payload, params, new RequestHandler(context, sessionId, opUuid));
    }

    /**
     * Joins the roles with ", ", so roles Admin and Operator become "Admin, Operator"; the order
     * is that of the user's role collection.
     */
    private String getUserRolesAsString(@Nonnull final ClientReqSession.User user) {
        final List<String> userRoles = new ArrayList<>(user.getRoles());
        return Strings.join(", ", userRoles);
    }

    private String getUserZonesAsString(@Nonnull final ClientReqSession.User user) {
        final List<String> userZones = new ArrayList<>(user.getSecurityZones());
        return Strings.join(", ", userZones);
    }

    /**
     * Receives the outcome of one asynchronous request and forwards it to the client session that
     * started it.
     */
    protected class RequestHandler implements MessageResultHandler {

        GatewayContext context;
        String sessionId;
        UUID uuid;
        public RequestHandler(GatewayContext context, String sessionId, UUID uuid) {
            this.context = context;
            this.sessionId = sessionId;
            this.uuid = uuid;
        }

        @Override
        public void errorResult(Exception e) {

            // The client always gets a new exception: a generic message when e is null, or
            // otherwise one embedding e's text. The full stack trace is logged only at debug
            // level.
            Exception toSend = null;

            if (e == null) {
                toSend = new Exception("Unspecified gateway side exception.");
            } else {
                toSend = new Exception(String.format("Gateway-side exception: %s", e));
                if (log.isDebugEnabled()) {
                    log.debug(String.format("sendRequest operation failed with exception. Operation=%s, session=%s", uuid, sessionId), e);
                }
            }

            sendResult(null, toSend);
        }

        @Override
        public void successResult(Object v) {
            sendResult(v, null);
        }


        protected void sendResult(Object result, Exception e) {
            // The session is resolved at completion time; if it has ended, the result is dropped
            // with a warning log.
            ClientReqSession session = context.getGatewaySessionManager().findSession(sessionId);

            if (session == null) {
                if (e == null) {
                    log.warnf("Attempted to send sendRequest completion result for invalid session '%s', operation '%s'", sessionId, uuid);
                } else {
                    log.warnf("Attempted to send sendRequest completion result for invalid session '%s', operation '%s'", sessionId, uuid, e);
                }
            } else {
                // The notification carries the operation UUID so the client can match this result
                // to its pending request.
                session.addNotification("", "send-req-result", new SendRequestResult(uuid, result, e));

                if (e == null) {
                    log.debugf("Send sendRequest result for operation '%s' on session '%s', success=%s", uuid, sessionId, true);
                } else {
                    log.debugf("Send sendRequest result for operation '%s' on session '%s', success=%s", uuid, sessionId, false, e);
                }
            }
        }
    }
}
