package com.garvozo.ignition.drivers.bacnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.TestGateway;
import java.net.ServerSocket;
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
        // The OPC UA module file is read from another module's target folder, so that module must
        // be packaged before this test runs.
        try (TestGateway gateway = TestGateway.start(TestGateway.withModules("../012_garvozo/target/opcua.modl", "target/bacnet.modl"))) {
            gateway.commission();
            assertTrue(gateway.logIn(TestGateway.PASSWORD));
            assertEquals("ACTIVE", gateway.moduleState("com.garvozo.opcua.drivers.bacnet"), "driver module listed as running");

            int localPort;
            int remotePort;
            // Binding both sockets to port 0 at once gives two distinct free ports; both close at
            // the end of the block so the gateway can bind them.
            try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
                localPort = a.getLocalPort();
                remotePort = b.getLocalPort();
            }
            String local = "{\"ipConnectivity\":{\"bindAddress\":\"localhost\",\"bindPort\":" + localPort
                + ",\"broadcastAddress\":\"localhost\",\"networkPrefixLength\":8},"
                + "\"bacnetConnectivity\":{\"deviceNumber\":1000,\"networkNumber\":1},"
                + "\"broadcastManagement\":{\"foreignDeviceRegistrationEnabled\":false,\"address\":\"\",\"port\":47808},"
                + "\"redundancy\":{\"backupDeviceNumber\":1001}}";
            // The local device is created first because the device settings refer to it by the
            // name Local.
            JsonObject localStatus = gateway.createAndAwaitStatus("com.garvozo.opcua.drivers.bacnet/BacnetIpLocalDeviceConfig", "Local", local);
            assertTrue(localStatus.get("healthy").getAsBoolean(), "local device started: " + localStatus);

            // remotePort is the port freed above, which nothing listens on, so discovery gets no
            // answer; a discoveryTimeout of 1 keeps that failure short.
            String settings = "{\"connectivity\":{\"localDevice\":\"Local\",\"remoteAddress\":\"localhost\",\"remotePort\":" + remotePort
                + ",\"remoteDeviceNumber\":1},\"cov\":{\"enabled\":true,\"heartbeatInterval\":5,\"subscriptionLifetime\":900,"
                + "\"subscriptionRetryInterval\":120},\"advanced\":{\"confirmedNotificationsEnabled\":false,\"discoveryTimeout\":1,"
                + "\"writePriority\":8}}";
            // the driver reports the state of its client: no device answers the discovery, so it never becomes initialized
            JsonObject status = gateway.createAndAwaitStatus("com.garvozo.opcua/device", "Bms",
                "{\"profile\":{\"type\":\"com.garvozo.BacnetIpDeviceType\"},\"settings\":" + settings + "}");
            assertTrue(status.has("message"), status.toString());
            assertNotEquals("Initialized", status.get("message").getAsString(), status.toString());
        }
    }
}
