package com.garvozo.ignition.drivers.bacnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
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
 * run there; a local BACnet/IP device created through its resource route starts, and a BACnet/IP
 * device that talks through it, created through the device resource route, is listed with the status
 * its health check reports.
 * No BACnet device answers, so the remote device is never initialized.
 */
class BacnetModuleIT {

    @Test
    void gatewayRunsTheDriverModuleAndListsABacnetDevice() throws Exception {
        try (TestGateway gateway = TestGateway.start(install -> {
            copy(Path.of("../012_garvozo/target/opcua.modl"), install.resolve("user-lib/modules/opcua.modl"));
            copy(Path.of("target/bacnet.modl"), install.resolve("user-lib/modules/bacnet.modl"));
        })) {
            gateway.commission();
            assertTrue(gateway.logIn(TestGateway.PASSWORD));

            JsonObject module = null;
            for (JsonElement item : TestGateway.json(gateway.get("/data/api/v1/modules/healthy")).getAsJsonArray("items")) {
                if ("com.garvozo.opcua.drivers.bacnet".equals(item.getAsJsonObject().get("id").getAsString())) {
                    module = item.getAsJsonObject();
                }
            }
            assertEquals("ACTIVE", module == null ? null : module.get("state").getAsString(), "driver module listed as running");

            int localPort;
            int remotePort;
            try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
                localPort = a.getLocalPort();
                remotePort = b.getLocalPort();
            }
            String local = "{\"ipConnectivity\":{\"bindAddress\":\"localhost\",\"bindPort\":" + localPort
                + ",\"broadcastAddress\":\"localhost\",\"networkPrefixLength\":8},"
                + "\"bacnetConnectivity\":{\"deviceNumber\":1000,\"networkNumber\":1},"
                + "\"broadcastManagement\":{\"foreignDeviceRegistrationEnabled\":false,\"address\":\"\",\"port\":47808},"
                + "\"redundancy\":{\"backupDeviceNumber\":1001}}";
            HttpResponse<String> localCreated = gateway.post("/data/api/v1/resources/com.garvozo.opcua.drivers.bacnet/BacnetIpLocalDeviceConfig",
                "[{\"name\":\"Local\",\"config\":" + local + "}]", "X-CSRF-Token", gateway.csrfToken());
            assertEquals(200, localCreated.statusCode(), localCreated.body());
            JsonObject localStatus = awaitStatus(gateway, "com.garvozo.opcua.drivers.bacnet/BacnetIpLocalDeviceConfig", "Local");
            assertTrue(localStatus.get("healthy").getAsBoolean(), "local device started: " + localStatus);

            String settings = "{\"connectivity\":{\"localDevice\":\"Local\",\"remoteAddress\":\"localhost\",\"remotePort\":" + remotePort
                + ",\"remoteDeviceNumber\":1},\"cov\":{\"enabled\":true,\"heartbeatInterval\":5,\"subscriptionLifetime\":900,"
                + "\"subscriptionRetryInterval\":120},\"advanced\":{\"confirmedNotificationsEnabled\":false,\"discoveryTimeout\":1,"
                + "\"writePriority\":8}}";
            HttpResponse<String> created = gateway.post("/data/api/v1/resources/com.garvozo.opcua/device",
                "[{\"name\":\"Bms\",\"config\":{\"profile\":{\"type\":\"com.garvozo.BacnetIpDeviceType\"},\"settings\":" + settings + "}}]",
                "X-CSRF-Token", gateway.csrfToken());
            assertEquals(200, created.statusCode(), created.body());

            // the driver reports the state of its client: no device answers the discovery, so it never becomes initialized
            JsonObject status = awaitStatus(gateway, "com.garvozo.opcua/device", "Bms");
            assertTrue(status.has("message"), status.toString());
            assertNotEquals("Initialized", status.get("message").getAsString(), status.toString());
        }
    }

    /** The result of the "status" health check of the named resource, once the resource list shows it. */
    private static JsonObject awaitStatus(TestGateway gateway, String type, String name) throws InterruptedException {
        JsonObject[] result = new JsonObject[1];
        gateway.await(() -> {
            for (JsonElement item : TestGateway.json(gateway.get("/data/api/v1/resources/list/" + type)).getAsJsonArray("items")) {
                JsonObject checks = item.getAsJsonObject().getAsJsonObject("healthchecks");
                if (name.equals(item.getAsJsonObject().get("name").getAsString()) && checks != null && checks.has("status")) {
                    result[0] = checks.getAsJsonObject("status").getAsJsonObject("result");
                    return true;
                }
            }
            return false;
        }, 60);
        return result[0];
    }

    private static void copy(Path from, Path to) {
        try {
            Files.copy(from, to);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
