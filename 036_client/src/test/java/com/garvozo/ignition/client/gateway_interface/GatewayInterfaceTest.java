package com.garvozo.ignition.client.gateway_interface;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.model.ScopeVersionHash;
import com.garvozo.ignition.common.model.Version;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class GatewayInterfaceTest {

    /**
     * With one request at a time allowed, a Gateway that redirects to its SSL address gets the
     * message resent there; the call ends (here with an error, nothing listens at that address)
     * instead of waiting for a second permit.
     */
    @Test
    void redirectWithConcurrencyOneDoesNotHang() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int closedPort;
        // A port is bound and released straight away, so nothing listens on it when the redirect
        // points there.
        try (ServerSocket socket = new ServerSocket(0, 1, loopback)) {
            closedPort = socket.getLocalPort();
        }
        HttpServer gateway = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        gateway.createContext("/", exchange -> {
            // The request body is read before replying, so the client's write completes.
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Location",
                "https://" + loopback.getHostAddress() + ":" + closedPort + "/");
            // A 302 status with length -1 sends no body, only the Location header.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        gateway.start();
        try {
            GatewayInterface gi = new GatewayInterface(
                new ScopeVersionHash(4, new Version(8, 1, 0, 0)),
                new HttpURL("http", loopback.getHostAddress(), gateway.getAddress().getPort(), null),
                false, 5000, 5000, 1, 5000);

            // The preemptive timeout turns a hang into a failure after 20 s instead of blocking
            // the test run.
            assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> assertThrows(GatewayException.class, () -> gi.getResponse("<Msg/>")));
        } finally {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            gateway.stop(0);
        }
    }
}
