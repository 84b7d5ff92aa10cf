package com.garvozo.ignition.drivers.dnp3.v2;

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
 * run there, and a DNP3 device created through the device resource route is listed with the status
 * its health check reports.
 * No outstation listens on the device's port, so the device does not connect.
 */
class Dnp3ModuleIT {

    @Test
    void gatewayRunsTheDriverModuleAndListsADnp3Device() throws Exception {
        // Both module files must already have been built. The paths are relative to the working
        // directory of the test.
        try (TestGateway gateway = TestGateway.start(TestGateway.withModules("../012_garvozo/target/opcua.modl", "target/dnp3.modl"))) {
            gateway.commission();
            assertTrue(gateway.logIn(TestGateway.PASSWORD));
            assertEquals("ACTIVE", gateway.moduleState("com.garvozo.opcua.drivers.dnp3v2"), "driver module listed as running");

            int port;
            // Port 0 asks the system for a free port. The socket closes at the end of this block,
            // so nothing listens there when the device tries to connect.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // The freed port is spliced into the settings, so the device targets an address where
            // no outstation answers.
            String settings = "{\"connectivity\":{\"hostname\":\"localhost\",\"port\":" + port + ",\"sourceAddress\":3,"
                + "\"destinationAddress\":4,\"responseTimeout\":5000,\"keepAliveTimeout\":3600000},"
                + "\"dataAcquisition\":{\"integrityPollPeriod\":3600000,\"class1PollPeriod\":10000,\"class2PollPeriod\":10000,"
                + "\"class3PollPeriod\":10000,\"unsolicitedEventClasses\":{\"class1\":false,\"class2\":false,\"class3\":false}},"
                + "\"analogOperation\":{\"commandMode\":\"DIRECT_OPERATE\",\"readAfterOperate\":false,\"readAfterOperateDelay\":0},"
                + "\"binaryOperation\":{\"commandMode\":\"DIRECT_OPERATE\",\"readAfterOperate\":false,\"readAfterOperateDelay\":0,"
                + "\"tcc\":\"NUL\",\"ot\":\"LATCH\",\"count\":1,\"onTime\":0,\"offTime\":0},"
                + "\"advanced\":{\"autoTimeSync\":true,\"appLayerDebugLogging\":false,\"physLayerDebugLogging\":false,"
                + "\"octetStringsAreStrings\":false}}";
            // no outstation answers, so the driver reports the device's connection state as unhealthy
            JsonObject status = gateway.createAndAwaitStatus("com.garvozo.opcua/device", "Outstation",
                "{\"profile\":{\"type\":\"com.garvozo.Dnp3DeviceType\"},\"settings\":" + settings + "}");
            // The message is only checked for presence, not for its text.
            assertFalse(status.get("healthy").getAsBoolean(), status.toString());
            assertNotNull(status.get("message"), status.toString());
        }
    }
}
