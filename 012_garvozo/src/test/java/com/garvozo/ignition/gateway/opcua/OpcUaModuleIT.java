package com.garvozo.ignition.gateway.opcua;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.gateway.TestGateway;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.enumerated.ServerState;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.util.EndpointUtil;
import org.junit.jupiter.api.Test;

/**
 * The module file that {@code mvn package} builds, installed into a fresh gateway, runs there, and
 * the gateway's OPC UA server answers an OPC UA client. The default server config offers only
 * Basic256Sha256 and no anonymous access, so the test first sets a None endpoint with anonymous
 * access on a free port through the server config resource (the server restarts on the change).
 * Eclipse Milo stays off the gateway's class path: the gateway loads it from the .modl.
 */
class OpcUaModuleIT {

    @Test
    void gatewayRunsTheModuleAndItsServerAnswersAnOpcUaClient() throws Exception {
        Path modl = Path.of("target/opcua.modl");
        try (TestGateway gateway = TestGateway.start(install -> copy(modl, install.resolve("user-lib/modules/opcua.modl")),
            entry -> !entry.toString().contains("milo") && !entry.toString().contains("digitalpetri"))) {
            gateway.commission();
            assertTrue(gateway.logIn(TestGateway.PASSWORD));
            assertEquals("ACTIVE", gateway.moduleState("com.garvozo.opcua"), "module listed as running");

            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            JsonObject serverConfig = TestGateway.json(gateway.get("/data/api/v1/resources/singleton/com.garvozo.opcua/server-config"));
            JsonObject config = serverConfig.getAsJsonObject("config");
            config.add("endpoint", JsonParser.parseString("{\"bindPort\":" + port + ",\"bindAddresses\":[\"localhost\"],"
                + "\"endpointAddresses\":[\"localhost\"],\"securityPolicies\":[\"None\",\"Basic256Sha256\"],"
                + "\"messageSecurityModes\":[\"None\",\"SignAndEncrypt\"]}"));
            // keeps the default authentication profile "opcua-module", which the module creates
            config.getAsJsonObject("authentication").addProperty("anonymousAccessAllowed", true);
            HttpResponse<String> put = gateway.send("PUT", "/data/api/v1/resources/com.garvozo.opcua/server-config",
                "[{\"signature\":\"" + serverConfig.get("signature").getAsString() + "\",\"config\":" + config + "}]",
                "X-CSRF-Token", gateway.csrfToken());
            assertEquals(200, put.statusCode(), put.body());

            gateway.await(() -> {
                try (ServerSocket probe = new ServerSocket(port)) {
                    return false;
                } catch (IOException listening) {
                    return true;
                }
            }, 60);
            OpcUaClient client = OpcUaClient.create("opc.tcp://localhost:" + port,
                endpoints -> endpoints.stream()
                    .filter(e -> SecurityPolicy.None.getUri().equals(e.getSecurityPolicyUri()) && !e.getEndpointUrl().endsWith("/discovery"))
                    .findFirst().map(e -> EndpointUtil.updateUrl(e, "localhost", port)),
                transport -> { },
                builder -> { });
            try {
                client.connect();
                Object state = client.readValue(0, TimestampsToReturn.Neither, NodeIds.Server_ServerStatus_State).getValue().getValue();
                assertEquals(ServerState.Running.getValue(), state instanceof ServerState s ? s.getValue() : state);
                List<String> namespaces = Arrays.asList(client.readNamespaceTable().toArray());
                assertTrue(namespaces.contains("urn:garvozo:ignition:opcua:tags"), namespaces.toString());
            } finally {
                client.disconnect();
            }

            // the loopback connection that the module makes (to port 62541, pointed here at the server's port) connects
            JsonObject loopback = TestGateway.json(gateway.get("/data/api/v1/resources/find/ignition/opc-connection/Ignition%20OPC%20UA%20Server"));
            JsonObject endpoint = loopback.getAsJsonObject("config").getAsJsonObject("settings").getAsJsonObject("endpoint");
            endpoint.addProperty("discoveryUrl", "opc.tcp://localhost:" + port + "/discovery");
            endpoint.addProperty("endpointUrl", "opc.tcp://localhost:" + port);
            put = gateway.send("PUT", "/data/api/v1/resources/ignition/opc-connection", "[" + loopback + "]", "X-CSRF-Token", gateway.csrfToken());
            assertEquals(200, put.statusCode(), put.body());
            // and the quick client reads and browses through it
            String quickClient = "/data/api/v1/opc/quickclient/%s?server=Ignition%%20OPC%%20UA%%20Server";
            String[] csrf = {"X-CSRF-Token", gateway.csrfToken()};
            gateway.await(() -> gateway.get(quickClient.formatted("read") + "&nodeId=i%3D2259", csrf).body().contains("\"quality\":\"Good\""), 60);
            assertTrue(gateway.get(quickClient.formatted("browse"), csrf).body().contains("\"nodeId\":\"i=2253\""));

            // the server certificate is regenerated with its DNS names given as a comma-separated list
            HttpResponse<String> regenerate = gateway.send("POST", "/data/opc-ua/api/v1/server/certificate/regenerate",
                "{\"validPeriodDays\":365,\"dnsNames\":\"localhost, opcua.local\"}", csrf);
            assertEquals(200, regenerate.statusCode(), regenerate.body());
        }
    }

    private static void copy(Path from, Path to) {
        try {
            Files.copy(from, to);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
