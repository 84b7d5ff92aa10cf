/*
 * Decides, for each websocket upgrade request, which endpoint object will serve it. It looks up
 * the gateway session tied to the HTTP request and asks that session to connect. A missing session
 * gets 403 and a session that refuses a second connection gets 409; in both cases no endpoint is
 * returned.
 */
package com.garvozo.ignition.gateway.designer;

import com.garvozo.ignition.gateway.servlets.GWSession;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeResponse;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DesignerWebSocketCreator implements JettyWebSocketCreator {
    private static final Logger LOGGER = LoggerFactory.getLogger(DesignerWebSocketCreator.class);

    @Override
    public Object createWebSocket(JettyServerUpgradeRequest req, JettyServerUpgradeResponse resp) throws IOException {
        HttpServletRequest httpReq = req.getHttpServletRequest();
        Optional<GWSession> optSession = DesignerRoutes.getSession(httpReq);
        if (optSession.isEmpty()) {
            // Returning null after sending the error keeps Jetty from completing the upgrade, so
            // the client receives the 403 instead of an open socket.
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "session not found");
            return null;
        }
        GWSession session = optSession.get();
        try {
            // connect reports an existing connection by throwing IllegalStateException, which the
            // catch below turns into a 409 response.
            return session.connect();
        } catch (IllegalStateException e) {
            LOGGER.debug("Session '{}' already connected", session.getPublicId(), e);
            resp.sendError(HttpServletResponse.SC_CONFLICT, "session already connected");
            return null;
        }
    }
}
