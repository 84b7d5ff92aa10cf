package com.garvozo.ignition.drivers.siemens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.TestGateway;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/**
 * The driver's module file and the OPC UA module file it depends on, installed into a fresh gateway,
 * run there, and a Siemens S7 device created through the device resource route is listed with the status
 * its health check reports.
 * No PLC listens on the device's port, so the device does not connect.
 */
class SiemensModuleIT {

    @Test
    void gatewayRunsTheDriverModuleAndListsASiemensDevice() throws Exception {
        // The gateway is stopped when the try block ends, even when an assertion fails.
        try (TestGateway gateway = TestGateway.start(install -> {
            TestGateway.withModules("../012_garvozo/target/opcua.modl", "target/siemens.modl").accept(install);
            // the module's setup copies the AGLink native libraries into lib/core/gateway, which an
            // installed gateway holds its own jars in
            try {
                Files.createDirectories(install.resolve("lib/core/gateway"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        })) {
            // The gateway is commissioned before the login and the module query.
            gateway.commission();
            assertTrue(gateway.logIn(TestGateway.PASSWORD));
            assertEquals("ACTIVE", gateway.moduleState("com.garvozo.opcua.drivers.siemens-symbolic"), "driver module listed as running");

            int port;
            // Port 0 gets a free port. The socket closes before the device is created, so nothing
            // listens there.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            String settings = "{\"connectivity\":{\"hostname\":\"localhost\",\"port\":" + port + ",\"timeout\":2000},"
                + "\"deviceSettings\":{\"deviceType\":\"S7_1500\",\"addressType\":\"SYMBOLIC\",\"rack\":0,\"slot\":0},"
                + "\"requestOptimization\":{\"writePriorityRatio\":5},"
                + "\"advanced\":{\"optimizeWrites\":false,\"secureConnectionMode\":\"PREFERRED\"},\"configVersion\":3}";
            // no PLC answers, so the driver reports the device's connection state as unhealthy
            JsonObject status = gateway.createAndAwaitStatus("com.garvozo.opcua/device", "Plc",
                "{\"profile\":{\"type\":\"com.garvozo.ignition.siemens\"},\"settings\":" + settings + "}");
            // The device cannot connect, so the status must be unhealthy and still carry a message
            // that says why.
            assertFalse(status.get("healthy").getAsBoolean(), status.toString());
            assertNotNull(status.get("message"), status.toString());
        }
    }
}
