package com.garvozo.ignition.drivers.siemens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.TestGateway;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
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
        try (TestGateway gateway = TestGateway.start(install -> {
            copy(Path.of("../012_garvozo/target/opcua.modl"), install.resolve("user-lib/modules/opcua.modl"));
            copy(Path.of("target/siemens.modl"), install.resolve("user-lib/modules/siemens.modl"));
            // the module's setup copies the AGLink native libraries into lib/core/gateway, which an
            // installed gateway holds its own jars in
            try {
                Files.createDirectories(install.resolve("lib/core/gateway"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        })) {
            gateway.commission();
            assertTrue(gateway.logIn(TestGateway.PASSWORD));

            JsonObject module = null;
            for (JsonElement item : TestGateway.json(gateway.get("/data/api/v1/modules/healthy")).getAsJsonArray("items")) {
                if ("com.garvozo.opcua.drivers.siemens-symbolic".equals(item.getAsJsonObject().get("id").getAsString())) {
                    module = item.getAsJsonObject();
                }
            }
            assertEquals("ACTIVE", module == null ? null : module.get("state").getAsString(), "driver module listed as running");

            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            String settings = "{\"connectivity\":{\"hostname\":\"localhost\",\"port\":" + port + ",\"timeout\":2000},"
                + "\"deviceSettings\":{\"deviceType\":\"S7_1500\",\"addressType\":\"SYMBOLIC\",\"rack\":0,\"slot\":0},"
                + "\"requestOptimization\":{\"writePriorityRatio\":5},"
                + "\"advanced\":{\"optimizeWrites\":false,\"secureConnectionMode\":\"PREFERRED\"},\"configVersion\":3}";
            HttpResponse<String> created = gateway.post("/data/api/v1/resources/com.garvozo.opcua/device",
                "[{\"name\":\"Plc\",\"config\":{\"profile\":{\"type\":\"com.garvozo.ignition.siemens\"},\"settings\":" + settings + "}}]",
                "X-CSRF-Token", gateway.csrfToken());
            assertEquals(200, created.statusCode(), created.body());

            JsonObject[] device = new JsonObject[1];
            gateway.await(() -> {
                for (JsonElement item : TestGateway.json(gateway.get("/data/api/v1/resources/list/com.garvozo.opcua/device")).getAsJsonArray("items")) {
                    JsonObject checks = item.getAsJsonObject().getAsJsonObject("healthchecks");
                    if ("Plc".equals(item.getAsJsonObject().get("name").getAsString()) && checks != null && !checks.isEmpty()) {
                        device[0] = item.getAsJsonObject();
                        return true;
                    }
                }
                return false;
            }, 60);
            // no PLC answers, so the driver reports the device's connection state as unhealthy
            JsonObject status = device[0].getAsJsonObject("healthchecks").getAsJsonObject("status").getAsJsonObject("result");
            assertFalse(status.get("healthy").getAsBoolean(), status.toString());
            assertNotNull(status.get("message"), status.toString());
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
