package com.garvozo.ignition.drivers.omron;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.TestGateway;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.Test;

/**
 * The driver's module file and the OPC UA module file it depends on, installed into a fresh gateway,
 * run there, and an Omron FINS/TCP device created through the device resource route is listed with the status
 * its health check reports; its tag import route stores the tags with the device.
 * No PLC listens on the device's port, so the device does not connect.
 */
class OmronModuleIT {

    @Test
    void gatewayRunsTheDriverModuleAndListsAFinsTcpDevice() throws Exception {
        // The module file paths are relative to the working directory, so the OPC UA module must
        // be built first.
        try (TestGateway gateway = TestGateway.start(TestGateway.withModules("../012_garvozo/target/opcua.modl", "target/omron.modl"))) {
            gateway.commission();
            assertTrue(gateway.logIn(TestGateway.PASSWORD));
            assertEquals("ACTIVE", gateway.moduleState("com.garvozo.opcua.drivers.omron"), "driver module listed as running");

            int port;
            // This takes a free port and closes the socket before the device uses it, so nothing
            // listens there.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // With all nodes 0, the client node is to be assigned and the PLC node taken from a
            // handshake that never comes here.
            String settings = "{\"connectivity\":{\"hostname\":\"localhost\",\"port\":" + port + ",\"localAddress\":\"\","
                + "\"timeout\":2000},\"finsSettings\":{\"sourceNetwork\":0,\"sourceNode\":0,\"sourceUnit\":0,"
                + "\"destinationNetwork\":0,\"destinationNode\":0,\"destinationUnit\":0},"
                + "\"requestOptimization\":{\"concurrentRequests\":2,\"maxRequestSize\":240,\"maxGapSize\":0,\"writePriorityRatio\":5}}";
            // no PLC answers, so the driver reports the device's connection state as unhealthy
            JsonObject status = gateway.createAndAwaitStatus("com.garvozo.opcua/device", "Plc",
                "{\"profile\":{\"type\":\"com.garvozo.FinsTcpDeviceType\"},\"settings\":" + settings + "}");
            // An unhealthy status with a message is the expected outcome.
            assertFalse(status.get("healthy").getAsBoolean(), status.toString());
            assertNotNull(status.get("message"), status.toString());

            // a tag CSV, parsed and imported through the driver's routes, is stored with the device, which restarts with it
            String[] csrf = {"X-CSRF-Token", gateway.csrfToken()};
            // The parse route's body goes unchanged into the import route. Both posts carry the
            // CSRF header pair.
            String tags = gateway.post("/data/com.garvozo.opcua.drivers.omron/fins/parse", "Line/Speed,D100,\n", csrf).body();
            HttpResponse<String> imported = gateway.post("/data/com.garvozo.opcua.drivers.omron/fins/Plc/import", tags, csrf);
            assertEquals(200, imported.statusCode(), imported.body());
            // The stored device resource lists tags.csv only after the import has succeeded.
            assertTrue(gateway.get("/data/api/v1/resources/find/com.garvozo.opcua/device/Plc").body().contains("tags.csv"));
        }
    }
}
