package com.garvozo.ignition.drivers.dnp3.v2;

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
 * run there, and a DNP3 device created through the device resource route is listed with the status
 * its health check reports.
 * No outstation listens on the device's port, so the device does not connect.
 */
class Dnp3ModuleIT {

    @Test
    void gatewayRunsTheDriverModuleAndListsADnp3Device() throws Exception {
        try (TestGateway gateway = TestGateway.start(install -> {
            copy(Path.of("../012_garvozo/target/opcua.modl"), install.resolve("user-lib/modules/opcua.modl"));
            copy(Path.of("target/dnp3.modl"), install.resolve("user-lib/modules/dnp3.modl"));
        })) {
            gateway.commission();
            assertTrue(gateway.logIn(TestGateway.PASSWORD));

            JsonObject module = null;
            for (JsonElement item : TestGateway.json(gateway.get("/data/api/v1/modules/healthy")).getAsJsonArray("items")) {
                if ("com.garvozo.opcua.drivers.dnp3v2".equals(item.getAsJsonObject().get("id").getAsString())) {
                    module = item.getAsJsonObject();
                }
            }
            assertEquals("ACTIVE", module == null ? null : module.get("state").getAsString(), "driver module listed as running");

            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            String settings = "{\"connectivity\":{\"hostname\":\"localhost\",\"port\":" + port + ",\"sourceAddress\":3,"
                + "\"destinationAddress\":4,\"responseTimeout\":5000,\"keepAliveTimeout\":3600000},"
                + "\"dataAcquisition\":{\"integrityPollPeriod\":3600000,\"class1PollPeriod\":10000,\"class2PollPeriod\":10000,"
                + "\"class3PollPeriod\":10000,\"unsolicitedEventClasses\":{\"class1\":false,\"class2\":false,\"class3\":false}},"
                + "\"analogOperation\":{\"commandMode\":\"DIRECT_OPERATE\",\"readAfterOperate\":false,\"readAfterOperateDelay\":0},"
                + "\"binaryOperation\":{\"commandMode\":\"DIRECT_OPERATE\",\"readAfterOperate\":false,\"readAfterOperateDelay\":0,"
                + "\"tcc\":\"NUL\",\"ot\":\"LATCH\",\"count\":1,\"onTime\":0,\"offTime\":0},"
                + "\"advanced\":{\"autoTimeSync\":true,\"appLayerDebugLogging\":false,\"physLayerDebugLogging\":false,"
                + "\"octetStringsAreStrings\":false}}";
            HttpResponse<String> created = gateway.post("/data/api/v1/resources/com.garvozo.opcua/device",
                "[{\"name\":\"Outstation\",\"config\":{\"profile\":{\"type\":\"com.garvozo.Dnp3DeviceType\"},\"settings\":" + settings + "}}]",
                "X-CSRF-Token", gateway.csrfToken());
            assertEquals(200, created.statusCode(), created.body());

            JsonObject[] device = new JsonObject[1];
            gateway.await(() -> {
                for (JsonElement item : TestGateway.json(gateway.get("/data/api/v1/resources/list/com.garvozo.opcua/device")).getAsJsonArray("items")) {
                    JsonObject checks = item.getAsJsonObject().getAsJsonObject("healthchecks");
                    if ("Outstation".equals(item.getAsJsonObject().get("name").getAsString()) && checks != null && !checks.isEmpty()) {
                        device[0] = item.getAsJsonObject();
                        return true;
                    }
                }
                return false;
            }, 60);
            // no outstation answers, so the driver reports the device's connection state as unhealthy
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
