/*
 * Configures the Jetty websocket servlet for designer connections. It first installs the creator
 * that binds each socket to a gateway session, then applies optional system-property overrides for
 * compression, message size limits and idle timeout. An override is applied only when its property
 * has a value; otherwise Jetty's defaults stay in place.
 */
package com.garvozo.ignition.gateway.designer;

import com.garvozo.ignition.common.SystemProps;

import java.time.Duration;

import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServletFactory;

public class DesignerWebSocketServlet extends JettyWebSocketServlet {
    /**
     * A path mount point that web sockets may register under.
     */
    public static final String MOUNT_PATH = "dws";

    /**
     * Size properties are given in kilobytes, and multiplying by this long turns them into bytes,
     * so 64 becomes 65536. Because one operand is a long, the product is computed in long, so
     * large kilobyte values cannot overflow an int.
     */
    private static final long KB = 1024;

    @Override
    protected void configure(JettyWebSocketServletFactory factory) {
        DesignerWebSocketCreator webSocketCreator = new DesignerWebSocketCreator();
        factory.setCreator(webSocketCreator);

        Boolean disablePerMessageDeflateExtension = SystemProps.DISABLE_PER_MESSAGE_DEFLATE_EXT.getValueOrNull();
        if (Boolean.TRUE.equals(disablePerMessageDeflateExtension)) {
            // Removing the name from the available extension set stops Jetty from negotiating
            // per-message compression with clients.
            factory.getAvailableExtensionNames().remove("permessage-deflate");
        }

        Integer maxBinaryMessageSizeKb = SystemProps.WEBSOCKET_MAX_BINARY_MESSAGE_SIZE.getValueOrNull();
        if (maxBinaryMessageSizeKb != null) {
            factory.setMaxBinaryMessageSize(maxBinaryMessageSizeKb * KB);
        }

        Integer maxTextMessageSizeKb = SystemProps.WEBSOCKET_MAX_TEXT_MESSAGE_SIZE.getValueOrNull();
        if (maxTextMessageSizeKb != null) {
            factory.setMaxTextMessageSize(maxTextMessageSizeKb * KB);
        }

        Long idleTimeoutMs = SystemProps.WEBSOCKET_IDLE_TIMEOUT.getValueOrNull();
        if (idleTimeoutMs != null) {
            factory.setIdleTimeout(Duration.ofMillis(idleTimeoutMs));
        }
    }
}
