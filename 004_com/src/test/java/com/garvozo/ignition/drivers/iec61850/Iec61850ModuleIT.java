package com.garvozo.ignition.drivers.iec61850;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.TestGateway;
import java.net.ServerSocket;
import org.junit.jupiter.api.Test;

/**
 * The driver's module file and the OPC UA module file it depends on, installed into a fresh gateway,
 * run there, and an IEC 61850 device created through the device resource route is listed with the status
 * its health check reports.
 * No IED listens on the device's port, so the device does not connect.
 */
class Iec61850ModuleIT {

    @Test
    void gatewayRunsTheDriverModuleAndListsAnIec61850Device() throws Exception {
        try (TestGateway gateway = TestGateway.start(TestGateway.withModules("../012_garvozo/target/opcua.modl", "target/iec61850.modl"))) {
            gateway.commission();
            assertTrue(gateway.logIn(TestGateway.PASSWORD));
            assertEquals("ACTIVE", gateway.moduleState("com.garvozo.opcua.drivers.iec61850"), "driver module listed as running");

            // Binds a free port and closes it at once, so the device points at a port that nothing
            // listens on.
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // The same OSI settings serve as both client and server parameters.
            String osi = "{\"aeQualifier\":12,\"apTitle\":\"1, 1, 1, 999, 1\",\"pSel\":\"00000001\",\"sSel\":\"0001\",\"tSel\":\"0001\"}";
            // With SCD use switched off, the device is set up from these connection and OSI
            // settings alone.
            String settings = "{\"connectivity\":{\"hostname\":\"localhost\",\"port\":" + port + ",\"requestTimeout\":2000},"
                + "\"scd\":{\"useScdFile\":false,\"useConfiguredHostname\":false,\"useConfiguredOsiParams\":false,"
                + "\"iedName\":\"\",\"accessPointName\":\"\"},\"clientParameters\":" + osi + ",\"serverParameters\":" + osi + ","
                + "\"advanced\":{\"useReportTimestamp\":false}}";
            // no IED answers, so the driver reports the device's connection state as unhealthy
            JsonObject status = gateway.createAndAwaitStatus("com.garvozo.opcua/device", "Ied",
                "{\"profile\":{\"type\":\"com.garvozo.Iec61850DeviceType\"},\"settings\":" + settings + "}");
            // The message text is not checked, only that a message is present.
            assertFalse(status.get("healthy").getAsBoolean(), status.toString());
            assertNotNull(status.get("message"), status.toString());
        }
    }
}
