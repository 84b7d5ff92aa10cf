/*
 * Starts a local HTTP server that answers only the designer handshake route with one fixed JSON
 * reply, points a new designer connection at it, and checks the connection's state once connect
 * has returned. The server is stopped as soon as connect returns, so each check reads only the
 * state that connect left behind. The launch context the connection needs is a dynamic proxy, not
 * a real launch.
 */
package com.garvozo.ignition.designer;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionContext;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.gateway.GatewayConstants;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.messages.HandshakeResponse;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The designer's connection probes the Gateway through its handshake route (the Gateway answers
 * the older XML protocol with a version mismatch only): a successful handshake brings the
 * connection up, a version mismatch leaves it disconnected.
 */
class DesignerGatewayConnectionTest {

    @Test
    void connectsThroughTheHandshakeAndStopsOnAVersionMismatch() throws Exception {
        // as the designer's start sets up
        ApplicationScope.init(ApplicationScope.DESIGNER);
        BundleUtil.get().addCommonBundle("runtime");
        // The Gateway says authentication is required and the user is not authorized, yet the test
        // still expects the connection to come up, so a successful handshake alone must be enough
        // for that.
        HandshakeResponse success = HandshakeResponse.Success.builder()
            .setTimeZoneId("UTC")
            .setNodeRole(NodeRole.Independent)
            .setActivityLevel(ActivityLevel.Active)
            .setProjectState(ProjectState.Good)
            .setAutoDetectPublicAddress(true)
            .setAuthenticationRequired(true)
            .setAuthenticationStrategy(AuthenticationStrategy.CLASSIC)
            .setAuthorized(false)
            .build();
        assertTrue(connect(success).isConnectionUp());

        // The mismatch case checks isConnected, not isConnectionUp, so connect must leave the
        // connection not connected at all when the Gateway refuses the version.
        DesignerGatewayConnection mismatch = connect(HandshakeResponse.Error.of(HandshakeResponse.Error.Code.VersionMismatch));
        assertFalse(mismatch.isConnected());
    }

    /** Connects a designer connection to a Gateway whose handshake route gives this answer. */
    private static DesignerGatewayConnection connect(HandshakeResponse answer) throws Exception {
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort() when the URL is built; a backlog of 0 takes the system default.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        gateway.createContext("/data/designer/handshake", exchange -> {
            // The reply is serialized with the shared Gson instance, and the Content-Length sent
            // equals the body's byte count; closing the exchange ends the response.
            byte[] body = GatewayConstants.GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        gateway.start();
        try {
            // The proxy answers every boolean method with false and every other method with null.
            LaunchContext launch = (LaunchContext) Proxy.newProxyInstance(LaunchContext.class.getClassLoader(),
                new Class<?>[]{LaunchContext.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
            DesignerGatewayConnection connection = new DesignerGatewayConnection(GatewayConnectionContext.builder(launch).build());
            connection.connect(List.of(new HttpURL("http", "localhost", gateway.getAddress().getPort(), null)));
            return connection;
        } finally {
            // stop(0) shuts the server down without waiting, so the handshake must already have
            // finished inside connect.
            gateway.stop(0);
        }
    }
}
