package com.garvozo.ignition.client.nativelaunch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.client.nativelaunch.config.LaunchConfigBean;
import com.garvozo.ignition.client.nativelaunch.ui.GatewayConfigPanel;
import com.garvozo.ignition.gateway.TestGateway;
import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gateway configuration window's Manual tab, where a typed
 * address is pinged (its PingWorker) against a commissioned gateway started from a fresh install.
 */
class NativeLaunchGatewayTest {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("nativelaunch");
    /**
     * Shared by every test of the class. It is started and commissioned once, then closed after
     * all tests.
     */
    private static TestGateway gateway;

    @BeforeAll
    static void startCommissionedGateway() throws Exception {
        // the gateway's class path: the test class path less this module's classes and its log4j
        // 1.2, so that the gateway's log4j calls go through its bridge to logback
        gateway = TestGateway.start(install -> { },
            entry -> !entry.toAbsolutePath().startsWith(Path.of("target").toAbsolutePath())
                && !entry.getFileName().toString().startsWith("log4j-1."));
        gateway.commission();
    }

    @AfterAll
    static void stop() throws InterruptedException {
        gateway.close();
    }

    @Test
    void typedAddressIsPingedWhereTheGatewayAnswersAndAnAbsentOneShowsAnError(@TempDir Path dir) throws Exception {
        LaunchConfigBean config = new LaunchConfigBean();
        config.setDataFolder(dir.toString());
        config.setTimeoutSecs(10, false);
        // One-element holder so that the lambda run on the event thread can hand the panel back.
        GatewayConfigPanel[] panel = new GatewayConfigPanel[1];
        // The panel is built on the event dispatch thread, like every other touch of its
        // components here.
        SwingUtilities.invokeAndWait(() -> panel[0] = new GatewayConfigPanel(BUNDLE, config));
        click(panel[0], BUNDLE.getString("GWConfig.Tabs.Manual"));

        // as typed, with a scheme and a trailing slash: pinged at the gateway's root
        assertEquals("Running", apply(panel[0], "http://localhost:" + gateway.port + "/"));
        // The header shows the address without its scheme and trailing slash.
        assertTrue(labels(panel[0]).contains("localhost:" + gateway.port));
        assertTrue(config.isPrimaryGatewayReachable());

        // nothing listens on a fresh free port
        assertEquals("Error", apply(panel[0], "localhost:" + freePort()));
        assertFalse(config.isPrimaryGatewayReachable());
    }

    /** Types the address into the Manual tab, applies it and returns the status that the header shows. */
    private static String apply(GatewayConfigPanel panel, String address) throws Exception {
        // The first combo box in component order is taken as the address field.
        SwingUtilities.invokeAndWait(() -> find(panel, JComboBox.class).get(0).getEditor().setItem(address));
        click(panel, BUNDLE.getString("GWConfig.ManualPanel.Apply"));
        // The ping answers asynchronously, so the header is polled up to 300 times every 100 ms,
        // about 30 seconds.
        for (int i = 0; i < 300; i++) {
            List<String> texts = labels(panel);
            for (String status : List.of("Running", "Error")) {
                if (texts.contains(status)) {
                    return status;
                }
            }
            Thread.sleep(100);
        }
        // On timeout, returns every label text so that the failed assertion shows what the header
        // held.
        return labels(panel).toString();
    }

    /** Clicks the button, then lets the event queue run what the click queued (twice over). */
    private static void click(Container panel, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> find(panel, AbstractButton.class).stream()
            .filter(button -> text.equals(button.getText())).findFirst().orElseThrow().doClick());
        // Each empty invokeAndWait returns only after the events queued before it have run. Two of
        // them cover a click whose handler queues one more step.
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static List<String> labels(Container panel) throws Exception {
        List<String> texts = new ArrayList<>();
        // Label texts are read on the event thread; invokeAndWait returns only once the list is
        // full.
        SwingUtilities.invokeAndWait(() -> find(panel, JLabel.class).forEach(label -> texts.add(label.getText())));
        return texts;
    }

    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            // Depth-first in component order. A match that is itself a container is searched too.
            if (component instanceof Container child) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
