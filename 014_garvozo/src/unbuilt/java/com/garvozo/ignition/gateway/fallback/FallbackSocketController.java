/*
 * Runs a small TCP server that, while client fallback is enabled in the gateway system properties,
 * answers each connection with the HTTP and HTTPS ports, fallback project name, fallback delay and
 * system name, then closes it. startup reads the ports, registers a system-properties listener and
 * calls schedule. schedule stops any running server and, when fallback is enabled, calls register,
 * which opens the socket and starts the accept thread only if both the project name and delay are
 * set. The accept loop, register and unregister coordinate through the volatile stopped flag and
 * controllerThread, with scheduleLock serializing start and stop.
 */
package com.garvozo.ignition.gateway.fallback;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Class for handling client fallback. When fallback is enabled, a socket
 * is opened that sends the information a client needs to fall back
 * to the configured fallback project.
 **/

public class FallbackSocketController implements Runnable {
    private static final int FALLBACK_PORT = 6501;
    private final Object scheduleLock = new Object();
    private LoggerEx log = LoggerEx.newBuilder().build("gateway.ClientFallbackController");
    private IgnitionGateway context;
    private ServerSocket server;
    /**
     * Volatile so the accept loop sees a replacement or null; run keeps looping only while its own
     * thread is the one recorded here.
     */
    private volatile Thread controllerThread;
    private String fallbackProjectName;
    private Integer secondsToFallback;
    private Integer httpPort;
    private Integer httpsPort;
    private String systemName;
    private volatile boolean stopped;


    public FallbackSocketController(IgnitionGateway context) {
        // Stays true until register successfully binds a socket.
        stopped = true;
        this.context = context;
    }

    public void startup() {
        log.info("Fallback Socket Controller starting.");
        try {

            httpPort = context.getWebResourceManager().getHttpPort();
            httpsPort = context.getWebResourceManager().getHttpsPort();

            SystemPropertiesRecord sysProps = context.getSystemProperties();
            // Registered before the first schedule so that later settings changes restart or stop
            // the socket.
            SystemPropertiesRecord.META.addRecordListener(sysPropsListener);

            // Create a fallback socket and listen for incoming connections
            schedule(sysProps);
        } catch (Exception e) {
            log.error("Error starting Fallback Socket Controller.", e);
        }
    }

    private void schedule(SystemPropertiesRecord sysProps) {
        // The previous socket is closed first because a new ServerSocket on the same port would
        // fail to bind while the old one is open.
        unregister();

        // Cleared so values from earlier settings never survive when the new record leaves them
        // null.
        fallbackProjectName = null;
        secondsToFallback = null;
        boolean enabled = sysProps.getBoolean(SystemPropertiesRecord.ClientFallbackEnabled);
        if (enabled) {
            if (!sysProps.isNull(SystemPropertiesRecord.FallbackProjectName)) {
                fallbackProjectName = sysProps.getString(SystemPropertiesRecord.FallbackProjectName);
            }
            if (!sysProps.isNull(SystemPropertiesRecord.SecondsBeforeFailover)) {
                secondsToFallback = sysProps.getInt(SystemPropertiesRecord.SecondsBeforeFailover);
            }
            systemName = sysProps.getSystemName();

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
                    // Backlog of 1, so at most one pending connection waits while another is being
                    // answered.
                    server = new ServerSocket(FALLBACK_PORT, 1 /*allow only a single backlog connection*/);
                    stopped = false;
                    // Any thread still recorded is interrupted; it also leaves its loop once
                    // controllerThread points to the new thread.
                    if (controllerThread != null) {
                        controllerThread.interrupt();
                    }
                    controllerThread = new Thread("gateway-client-fallback-socket") {
                        @Override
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
            stopped = true;
            if (server != null) {
                log.debug("Stopping Fallback Socket.");
                try {
                    // Closing the socket makes a blocked accept in run throw, which is what lets
                    // the loop notice stopped and end.
                    server.close();
                } catch (IOException ioe) {
                    // errors while closing the server socket are ignored
                }
            }

            // Interrupting alone does not unblock accept; the close above does that.
            if (controllerThread != null) {
                controllerThread.interrupt();
                controllerThread = null;
            }
        }
    }

    public void shutdown() {
        if (context != null) {
            log.info("Fallback Socket Controller shutting down.");
            unregister();
            context = null;
        }
    }

    /**
     * When a client connects to this socket, send back the
     * ports, fallback project, fallback delay and system name
     * it needs to perform a fallback.
     **/
    public void run() {
        // Local copy, so the loop keeps using the socket it started with even if register later
        // replaces the field.
        ServerSocket serverSocket = server;
        if (serverSocket != null) {
            while (!stopped && Thread.currentThread() == controllerThread) {
                try {
                    Socket socket = serverSocket.accept();
                    // A connection accepted just as the server stops is closed without a reply.
                    if (stopped) {
                        if (socket != null) {
                            socket.close();
                        }
                        continue;
                    }

                    PrintStream ps = null;

                    try {
                        // The reply looks like
                        // httpPort=80;httpsPort=443;FallbackProjectName=P;SecondsToFallback=30;SystemName=S,
                        // with no trailing semicolon. Closing the stream in the finally block also
                        // closes the client socket.
                        ps = new PrintStream(socket.getOutputStream());
                        // Write the settings as key=value pairs separated by semicolons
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
                    // Messages containing "closed" are expected when unregister closes the server
                    // socket during accept, so they are not logged.
                    if (!e.getMessage().toLowerCase().contains("closed")) {
                        log.error("Exception thrown in FallbackSocketController.run()", e);
                    }
                }
            }
        }
    }

    private IRecordListener<SystemPropertiesRecord> sysPropsListener = new IRecordListener<SystemPropertiesRecord>() {

        // Every update reschedules, so any settings change restarts or stops the socket.
        public void recordUpdated(SystemPropertiesRecord record) {
            log.debug("FallbackSocketController: Received record update notification for system properties record.");
            schedule(record);
        }

        // Added and deleted records trigger nothing; only updates reschedule.
        public void recordAdded(SystemPropertiesRecord record) {

        }

        public void recordDeleted(KeyValue key) {

        }
    };
}
