/*
 * Serves a one-line settings string on a fixed TCP port to any client that connects: HTTP and
 * HTTPS ports, fallback project name, seconds to fallback and system name, as semicolon-separated
 * key=value pairs. startup reads the web ports, subscribes to system property changes and
 * schedules once with the current values. Each schedule first tears down any previous socket and
 * thread, then reopens them only when fallback is enabled and both project name and seconds are
 * set. A dedicated thread runs the accept loop; scheduleLock serialises register and unregister,
 * while the stopped flag and the controllerThread identity check let an old thread exit.
 */
package com.garvozo.ignition.gateway.fallback;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;

import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

public class FallbackSocketController implements Runnable {
    private static final int FALLBACK_PORT = 6501;

    private final Object scheduleLock = new Object();
    private LoggerEx log = LoggerEx.newBuilder().build("gateway.ClientFallbackController");
    private IgnitionGateway context;
    private ServerSocket server;
    private volatile Thread controllerThread;
    /**
     * Starts true so nothing is served until register opens the socket.
     */
    private volatile boolean stopped;
    private String fallbackProjectName;
    private Integer secondsToFallback;
    private Integer httpPort;
    private Integer httpsPort;
    private String systemName;

    public FallbackSocketController(IgnitionGateway context) {
        this.stopped = true;
        this.context = context;
    }

    public void startup() {
        log.info("Fallback Socket Controller starting.");

        try {
            this.httpPort = context.getWebResourceManager().getHttpPort();
            this.httpsPort = context.getWebResourceManager().getHttpsPort();

            context.getSystemPropertiesManager().addSystemPropsListener(
                    gatewayProps -> {
                        log.debug("Received update notification for system properties.");
                        schedule(gatewayProps);
                    });

            schedule(context.getSystemPropertiesManager().getPropertyValues());
        } catch (Exception ex) {
            log.error("Error starting Fallback Socket Controller.", ex);
        }
    }

    private void schedule(SystemPropertiesManager.PropertyMap settings) {
        /* called on SystemPropsListener notification and once on gateway startup */
        unregister();   //unregister server socket from last run, so we don't neglect that on property changes
        // Cleared before reading so that a disabled or incomplete configuration leaves them null
        // and register refuses to start.
        fallbackProjectName = null;
        secondsToFallback = null;

        boolean enabled = settings.get(GatewaySystemProperties.ClientFallbackEnabled);
        if (enabled) {
            if (settings.get(GatewaySystemProperties.FallbackProjectName) != null) {
                fallbackProjectName = settings.get(GatewaySystemProperties.FallbackProjectName);
            }
            if (settings.get(GatewaySystemProperties.SecondsBeforeFailover) != null) {
                secondsToFallback = settings.get(GatewaySystemProperties.SecondsBeforeFailover);
            }
            systemName = settings.get(GatewaySystemProperties.SystemName);
            register();
        }
    }

    private void register() {
        synchronized (scheduleLock) {
            if (fallbackProjectName == null) {
                log.error("A fallback project was not set! It can be set on the Gateway Settings page.");
            } else if (secondsToFallback == null) {
                log.error("The 'seconds to fallback' property was not set! It can be set on the Gateway Settings page.");
            } else {
                try {
                    // A backlog of 1 keeps at most one pending connection queued; an IOException,
                    // for example when the port is already in use, is logged, stopped stays true
                    // and no thread is started.
                    server = new ServerSocket(FALLBACK_PORT, 1);
                    stopped = false;

                    if (controllerThread != null) {
                        controllerThread.interrupt();
                    }
                    // The thread delegates to run, which keeps looping only while it is the
                    // current controllerThread, so replacing or clearing the field retires an
                    // older thread once its accept returns.
                    controllerThread = new Thread("gateway-client-fallback-socket") {
                        public void run() {
                            FallbackSocketController.this.run();
                        }
                    };
                    controllerThread.start();
                    log.infof("Started Fallback Socket on port %d", FALLBACK_PORT);
                } catch (IOException e) {
                    log.errorf("Could not start Fallback Socket on port %d: %s", FALLBACK_PORT, e.getMessage());
                }
            }
        }

    }

    private void unregister() {
        synchronized (scheduleLock) {
            // Stop this thread
            stopped = true;

            // Closing this will stop and interrupt the waiting server.accept()
            if (server != null) {
                log.debug("Stopping Fallback Socket.");
                try {
                    server.close();
                } catch (IOException e) {
                    // Ignore
                }
            }

            // Interrupt the controller thread
            if (controllerThread != null) {
                controllerThread.interrupt();
                // Clearing the field makes the identity check in run fail for the old thread even
                // if a new register follows.
                controllerThread = null;
            }
        }
    }

    public void shutdown() {
        // context is nulled after the first call, so later calls do nothing.
        if (context != null) {
            log.info("Fallback Socket Controller shutting down.");

            unregister();
            context = null;
        }
    }

    public void run() {
        // Captures the socket once, so this thread keeps using the socket it was started for even
        // after a later register replaces server.
        ServerSocket serverSocket = server;
        if (serverSocket != null) {
            while (!stopped && Thread.currentThread() == controllerThread) {
                try {
                    Socket socket = serverSocket.accept();
                    // A connection that arrives as stopping begins is closed unanswered; continue
                    // then re-tests the loop condition, which now fails.
                    if (stopped) {
                        if (socket != null) {
                            socket.close();
                        }
                        continue;
                    }
                    PrintStream ps = null;
                    try {
                        // Example reply for ports 8088 and 8043, project "Fallback", 10 seconds
                        // and system "GW1":
                        // httpPort=8088;httpsPort=8043;FallbackProjectName=Fallback;SecondsToFallback=10;SystemName=GW1,
                        // with no trailing separator. Closing the print stream closes the socket's
                        // output stream and so ends the connection.
                        ps = new PrintStream(socket.getOutputStream());
                        ps.append("httpPort=");
                        ps.append(httpPort.toString());
                        ps.append(";");

                        ps.append("httpsPort=");
                        ps.append(httpsPort.toString());
                        ps.append(";");

                        ps.append("FallbackProjectName=");
                        ps.append(fallbackProjectName);
                        ps.append(";");

                        ps.append("SecondsToFallback=");
                        ps.append(Integer.toString(secondsToFallback));
                        ps.append(";");

                        ps.append("SystemName=");
                        ps.append(systemName);
                    } finally {
                        if (ps != null) {
                            ps.flush();
                            ps.close();
                        }
                    }
                } catch (Exception e) {
                    // Suppressing closure related exceptions.
                    if (e.getMessage() == null || !e.getMessage().toLowerCase().contains("closed")) {
                        log.error("Exception thrown in FallbackSocketController.run()", e);
                    }
                }

            }
        }
    }
}
