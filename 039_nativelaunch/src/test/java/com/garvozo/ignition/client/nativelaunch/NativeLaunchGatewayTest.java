package com.garvozo.ignition.client.nativelaunch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garvozo.ignition.client.nativelaunch.config.GatewayInfoBean;
import com.garvozo.ignition.client.nativelaunch.util.GatewayCommUtil;
import com.garvozo.ignition.gateway.TestGateway;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Issue 10, job 4: the gateway configuration window's ping (its PingWorker calls
 * {@link GatewayCommUtil#pingGateway}) against a commissioned gateway started from a fresh install.
 */
class NativeLaunchGatewayTest {
    private static TestGateway gateway;
    private static String address;

    @BeforeAll
    static void startCommissionedGateway() throws Exception {
        // the gateway's class path: the test class path less this module's classes and its log4j
        // 1.2, so that the gateway's log4j calls go through its bridge to logback
        gateway = TestGateway.start(install -> { },
            entry -> !entry.toAbsolutePath().startsWith(Path.of("target").toAbsolutePath())
                && !entry.getFileName().toString().startsWith("log4j-1."));
        gateway.commission();
        address = "localhost:" + gateway.port;
    }

    @AfterAll
    static void stop() throws InterruptedException {
        gateway.close();
    }

    @Test
    void configWindowPingsTheRunningGatewayAndAnAbsentOneFails() throws Exception {
        // the address as the window takes it, with a scheme and a trailing slash
        GatewayInfoBean info = GatewayCommUtil.pingGateway("http://" + address + "/", 10);
        assertEquals("RUNNING", info.getContextStatus());
        assertEquals("Active", info.getRedundantNodeActiveStatus());
        assertEquals("Independent", info.getRedundantStatus());
        assertEquals(System.getProperty("os.name"), info.getOperatingSystem());
        assertEquals(0, info.getRedundantBackups().size());

        // nothing listens on a fresh free port: the ping throws, which the window shows as the status
        assertThrows(IOException.class, () -> GatewayCommUtil.pingGateway("localhost:" + freePort(), 5));
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
