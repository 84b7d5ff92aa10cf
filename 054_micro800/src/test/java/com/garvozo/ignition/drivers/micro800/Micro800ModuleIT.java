package com.garvozo.ignition.drivers.micro800;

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
 * run there, and a Micro800 device created through the device resource route is listed with the status
 * its health check reports.
 * No controller listens on the device's port, so the device does not connect.
 */
class Micro800ModuleIT {

    @Test
    void gatewayRunsTheDriverModuleAndListsAMicro800Device() throws Exception {
        try (TestGateway gateway = TestGateway.start(install -> {
            copy(Path.of("../012_garvozo/target/opcua.modl"), install.resolve("user-lib/modules/opcua.modl"));
            copy(Path.of("target/micro800.modl"), install.resolve("user-lib/modules/micro800.modl"));
        })) {
            gateway.commission();
            assertTrue(gateway.logIn(TestGateway.PASSWORD));

            JsonObject module = null;
            for (JsonElement item : TestGateway.json(gateway.get("/data/api/v1/modules/healthy")).getAsJsonArray("items")) {
                if ("com.garvozo.opcua.drivers.micro800".equals(item.getAsJsonObject().get("id").getAsString())) {
                    module = item.getAsJsonObject();
                }
            }
            assertEquals("ACTIVE", module == null ? null : module.get("state").getAsString(), "driver module listed as running");

            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            String settings = "{\"connectivity\":{\"hostname\":\"localhost\",\"port\":" + port + ",\"localAddress\":\"\","
                + "\"timeout\":2000,\"connectionPath\":\"\"},\"advanced\":{\"writePriorityRatio\":5,\"autoRebrowseEnabled\":true,"
                + "\"cipConnectionSize\":500,\"cipConnectionTimeout\":16000,\"concurrentRequests\":2}}";
            HttpResponse<String> created = gateway.post("/data/api/v1/resources/com.garvozo.opcua/device",
                "[{\"name\":\"Controller\",\"config\":{\"profile\":{\"type\":\"com.garvozo.Micro800DeviceType\"},\"settings\":" + settings + "}}]",
                "X-CSRF-Token", gateway.csrfToken());
            assertEquals(200, created.statusCode(), created.body());

            JsonObject[] device = new JsonObject[1];
            gateway.await(() -> {
                for (JsonElement item : TestGateway.json(gateway.get("/data/api/v1/resources/list/com.garvozo.opcua/device")).getAsJsonArray("items")) {
                    JsonObject checks = item.getAsJsonObject().getAsJsonObject("healthchecks");
                    if ("Controller".equals(item.getAsJsonObject().get("name").getAsString()) && checks != null && !checks.isEmpty()) {
                        device[0] = item.getAsJsonObject();
                        return true;
                    }
                }
                return false;
            }, 60);
            // no controller answers, so the driver reports the device's connection state as unhealthy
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
