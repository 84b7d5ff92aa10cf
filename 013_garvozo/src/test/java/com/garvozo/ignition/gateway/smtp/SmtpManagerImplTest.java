/*
 * Points an SMTP manager at a loopback server that takes connections but never greets, and expects
 * a MessagingException in two timeout cases. In the first, a 500 ms per-send timeout overrides a
 * 60 s profile timeout. In the second, a zero per-send timeout falls back to a 500 ms profile
 * timeout. The preemptive ten-second limit fails the test if either send hangs.
 */
package com.garvozo.ignition.gateway.smtp;

import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.WebResourceManager;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import javax.mail.MessagingException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class SmtpManagerImplTest {

    @Test
    void theTimeoutArgumentOrElseTheProfileTimeoutEndsASendToASilentServer() throws Exception {
        // a server on this machine that takes the connection and never greets
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
                assertThrows(MessagingException.class, () -> send(server.getLocalPort(), 60000L, 500));
                assertThrows(MessagingException.class, () -> send(server.getLocalPort(), 500L, 0));
            });
        }
    }

    /**
     * Builds settings for a profile named mail on the given port and wires a proxied gateway
     * context whose persistence interface returns those settings for any query. It then sends one
     * message, passing attemptTimeout as the per-send timeout.
     */
    private static void send(int port, long profileTimeout, int attemptTimeout) throws Exception {
        SmtpSettings settings = new SmtpSettings();
        // Defaults are installed first so that fields the test does not set still hold values.
        settings.installDefaultValues();
        settings.setString(SmtpSettings.Name, "mail");
        settings.setString(SmtpSettings.Hostname, "127.0.0.1");
        settings.setInt(SmtpSettings.Port, port);
        settings.setLong(SmtpSettings.SmtpTimeout, profileTimeout);
        SmtpManagerImpl manager = new SmtpManagerImpl();
        manager.context = proxy(GatewayContext.class, method -> switch (method) {
            case "getWebResourceManager" -> proxy(WebResourceManager.class, m -> null);
            case "getPersistenceInterface" -> proxy(PersistenceInterface.class, m -> List.of(settings));
            default -> null;
        });
        manager.sendEmail("mail", "from@example.com", "subject", "body", "text/plain", List.of("to@example.com"),
            null, null, null, null, attemptTimeout, 0, "3", null);
    }

    private static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
        return type.cast(Proxy.newProxyInstance(SmtpManagerImplTest.class.getClassLoader(), new Class<?>[]{type},
            (p, method, args) -> answer.apply(method.getName())));
    }
}
