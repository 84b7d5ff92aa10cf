package com.garvozo.ignition.drivers.micro800;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.TestGateway;
import java.net.ServerSocket;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/**
 * The driver's module file and the OPC UA module file it depends on, installed into a fresh gateway,
 * run there, and a Micro800 device created through the device resource route is listed with the status
 * its health check reports.
 * No controller listens on the device's port, so the device does not connect.
 */
class Micro800ModuleIT {

    @Test
    void gatewayRunsTheDriverModuleAndListsAMicro800Device() throws Exception {
        // Module paths are relative to the working directory. The OPC UA module file is read from
        // a sibling project's target directory, so it must already exist.
        try (TestGateway gateway = TestGateway.start(TestGateway.withModules("../012_garvozo/target/opcua.modl", "target/micro800.modl"))) {
            gateway.commission();
            assertTrue(gateway.logIn(TestGateway.PASSWORD));
            assertEquals("ACTIVE", gateway.moduleState("com.garvozo.opcua.drivers.micro800"), "driver module listed as running");

            int port;
            // Port 0 binds any free port. The socket is closed right away, so nothing listens on
            // the port handed to the device.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            String settings = "{\"connectivity\":{\"hostname\":\"localhost\",\"port\":" + port + ",\"localAddress\":\"\","
                + "\"timeout\":2000,\"connectionPath\":\"\"},\"advanced\":{\"writePriorityRatio\":5,\"autoRebrowseEnabled\":true,"
                + "\"cipConnectionSize\":500,\"cipConnectionTimeout\":16000,\"concurrentRequests\":2}}";
            // no controller answers, so the driver reports the device's connection state as unhealthy
            JsonObject status = gateway.createAndAwaitStatus("com.garvozo.opcua/device", "Controller",
                "{\"profile\":{\"type\":\"com.garvozo.Micro800DeviceType\"},\"settings\":" + settings + "}");
            // Only the health flag and the presence of a message are checked; the message text is
            // not.
            assertFalse(status.get("healthy").getAsBoolean(), status.toString());
            assertNotNull(status.get("message"), status.toString());
        }
    }
}
