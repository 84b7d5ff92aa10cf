/*
 * Handles requests arriving through GcuRequestReceiver and turns each one into a GcuResponse.
 * requestReceieved picks a private handler by the request's runtime type. Handlers read or change
 * the web server through webManager, the gateway through IgnitionGateway.get(), commissioning
 * through CommissioningContext.get(), and certificates through the SslManager. Several handlers
 * reach gateway members by reflection using fixed field or method names, so renaming those members
 * breaks them only at runtime. Many handlers catch exceptions and report them in the response as
 * text, while the rest let exceptions reach the caller.
 */
package com.garvozo.ignition.gateway;

import com.garvozo.catapult.GcuRequestReceiver;
import com.garvozo.catapult.requests.ApplyLicenseRequest;
import com.garvozo.catapult.requests.ClearSslKeyStoreRequest;
import com.garvozo.catapult.requests.ExportSslAssetRequest;
import com.garvozo.catapult.requests.GatewayBackupRequest;
import com.garvozo.catapult.requests.GcuRequest;
import com.garvozo.catapult.requests.GetContextStateRequest;
import com.garvozo.catapult.requests.GetMainContextDetailsRequest;
import com.garvozo.catapult.requests.GetThreadDumpRequest;
import com.garvozo.catapult.requests.GetWebServerStateRequest;
import com.garvozo.catapult.requests.GetWebSettingsRequest;
import com.garvozo.catapult.requests.OfflineActivationRequest;
import com.garvozo.catapult.requests.OfflineUnactivateRequest;
import com.garvozo.catapult.requests.ReloadSslKeyStoreRequest;
import com.garvozo.catapult.requests.ResetPasswordRequest;
import com.garvozo.catapult.requests.RestartJVMRequest;
import com.garvozo.catapult.requests.RestoreGatewayBackupRequest;
import com.garvozo.catapult.requests.SetWebSettingsRequest;
import com.garvozo.catapult.requests.UnactivateLicenseRequest;
import com.garvozo.catapult.responses.ApplyLicenseResponse;
import com.garvozo.catapult.responses.ErrorResponse;
import com.garvozo.catapult.responses.GatewayBackupResponse;
import com.garvozo.catapult.responses.GcuResponse;
import com.garvozo.catapult.responses.GetContextStateResponse;
import com.garvozo.catapult.responses.GetMainContextDetailsResponse;
import com.garvozo.catapult.responses.GetThreadDumpResponse;
import com.garvozo.catapult.responses.GetWebServerStateResponse;
import com.garvozo.catapult.responses.GetWebSettingsResponse;
import com.garvozo.catapult.responses.OfflineActivationResponse;
import com.garvozo.catapult.responses.OfflineUnactivateResponse;
import com.garvozo.catapult.responses.ResetPasswordResponse;
import com.garvozo.catapult.responses.RestartJvmResponse;
import com.garvozo.catapult.responses.RestoreGatewayBackupResponse;
import com.garvozo.catapult.responses.SetWebSettingsResponse;
import com.garvozo.catapult.responses.SslKeyStoreResponse;
import com.garvozo.catapult.responses.UnactivateLicenseResponse;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.commissioning.CommissioningContext;
import com.garvozo.ignition.gateway.ssl.SslManager;
import com.garvozo.ignition.gateway.web.WebResourceManagerImpl;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

public class GcuInterface implements GcuRequestReceiver {
    private static final int WRAPPER_RESTART_EXIT_CODE = 2;

    private final LoggerEx logger;

    /**
     * Package-private and not final, so same-package code can replace the manager after
     * construction; every web-related handler reads it at call time.
     */
    WebResourceManagerImpl webManager;

    public GcuInterface(WebResourceManagerImpl webManager) {
        this.webManager = webManager;
        this.logger = LoggerEx.newBuilder().build(getClass().getSimpleName());
    }

    /**
     * <p>Restart the JVM.</p>
     *
     * <p>Stops the web server and exits with {@code WRAPPER_RESTART_EXIT_CODE}, leaving the restart itself
     * to the external wrapper service.</p>
     */
    private GcuResponse restartJvm() {

        // stop the web server and exit on a separate thread
        Thread t = new Thread(() -> {
            try {
                webManager.stop();
                // exit w/ code 2 which triggers restart w/ wrapper service
                System.exit(WRAPPER_RESTART_EXIT_CODE);
            } catch (Exception e) {
                // If stop() throws, System.exit is never reached and the JVM keeps running, with
                // this log line as the only record of the failure.
                logger.error("Error running JVM restart from GCU.", e);
            }
        });

        // The response is returned right after start() without waiting on the thread, so it is
        // built before the web server stops and the process exits.
        t.start();

        return new RestartJvmResponse();
    }

    private GcuResponse getMainContextDetails() {
        int port = webManager.getHttpPort();
        int sslPort = webManager.getHttpsPort();
        String gatewayVersion = webManager.getGatewayVersion();
        String arch = webManager.getArch();

        String edition = getGatewayEdition();
        // Fallback name, kept whenever reading the system name throws for any reason.
        String name = "Commissioning";

        try {
            name = IgnitionGateway.get().getSystemProperties().getSystemName();
        } catch (Exception e) {
            //We leave name as defined above.
        }
        return new GetMainContextDetailsResponse(name, gatewayVersion, edition, arch, port, sslPort);
    }

    /**
     * Retrieve the HTTP and HTTPS ports as {@code WebServerDetails}.
     */

    private GcuResponse getWebSettings() {
        int port = webManager.getHttpPort();
        int sslPort = webManager.getHttpsPort();

        return new GetWebSettingsResponse(new GetWebSettingsResponse.WebServerDetails(port, sslPort));
    }

    private GcuResponse getContextState() {
        try {
            IgnitionGateway webAppObj = IgnitionGateway.get();
            // getClass() is the runtime class, and getDeclaredField searches only that class, so
            // the field must be declared directly on it. Otherwise NoSuchFieldException falls to
            // the catch and an empty state is returned.
            Field stateField = webAppObj.getClass().getDeclaredField("state");
            stateField.setAccessible(true);
            Object stateObj = stateField.get(webAppObj);

            Field stateMessageField = webAppObj.getClass().getDeclaredField("stateMessage");
            stateMessageField.setAccessible(true);
            Object stateMessageObj = stateMessageField.get(webAppObj);

            CommissioningContext commissioningContext = CommissioningContext.get();

            // Same reflective lookup on the commissioning context; its value is later compared by
            // toString() with NEEDS_COMMISSIONING.
            Field commissioningStateField = commissioningContext.getClass().getDeclaredField("state");
            commissioningStateField.setAccessible(true);
            Object commisStateObject = commissioningStateField.get(commissioningContext);

            // Null fields become empty strings, so the response carries no null state text.
            String comState = commisStateObject != null ? commisStateObject.toString() : "";
            String state = stateObj != null ? stateObj.toString() : "";
            String stateMessage = stateMessageObj != null ? stateMessageObj.toString() : "";

            //while commissioning is still needed, report that instead of the gateway state
            if (CommissioningContext.CommissioningState.NEEDS_COMMISSIONING.toString().equals(comState)) {
                state = "Commissioning";
                stateMessage = "Needs Commissioning.";
            }

            return new GetContextStateResponse(state, stateMessage);
        } catch (Exception e) {
            logger.error("Uncaught exception during getContextState().", e);
            // Any failure, including a null context from either get(), yields two empty strings
            // rather than an exception.
            return new GetContextStateResponse("", "");
        }
    }

    /**
     * Set the HTTP and HTTPS ports for the configured WebResourceManager
     *
     * @param request the {@code SetWebSettingsRequest}
     */
    private GcuResponse setWebSettings(SetWebSettingsRequest request) {
        int httpPort = request.getDetails().getPort();
        int sslPort = request.getDetails().getSslPort();
        // Only positive values are applied: a request with port 0 and sslPort 8043 changes only
        // the HTTPS port.
        if (httpPort > 0) {
            webManager.setHttpPort(httpPort);
        }
        if (sslPort > 0) {
            webManager.setSslPort(sslPort);
        }
        return new SetWebSettingsResponse();
    }

    /**
     * A GCU method to return whether the web server is started.
     *
     * @return the web server state
     */
    private GcuResponse getWebServerState() {
        return new GetWebServerStateResponse(webManager.isServerStarted());
    }

    /**
     * Orders the dump by thread name ignoring case, so 'jetty-1' and 'Jetty-2' sort next to each
     * other.
     */
    private final Comparator<ThreadInfo> threadComparator = (o1, o2) ->
            o1.getThreadName().compareToIgnoreCase(o2.getThreadName());

    /**
     * A GCU method to retrieve the thread dump.
     */
    private GetThreadDumpResponse getThreadDump() {

        // The Formatter writes into the same StringBuilder, so output from f.format and sb.append
        // appears in call order.
        String nl = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        try (Formatter f = new Formatter(sb)) {
            // findDeadlockedThreads returns null when no deadlock exists, which the null check
            // covers before the header is written.
            long[] deadlocks = ManagementFactory.getThreadMXBean().findDeadlockedThreads();
            if (deadlocks != null && deadlocks.length > 0) {
                sb.append("Deadlock detected! The following threads are involved in a deadlock:").append(nl);
                sb.append("\t").append(Arrays.toString(deadlocks)).append(nl).append(nl);
            }

            /**
             * Map thread ids to Threads
             * Used later to determine whether a Thread is a daemon-thread
             */
            Map<Long, Thread> tMap = new HashMap<>();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                tMap.put(t.getId(), t);
            }

            // The two flags request locked monitors and ownable synchronizers, which feed the
            // per-thread 'owns' lines below.
            ThreadInfo[] threads = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);
            Arrays.sort(threads, threadComparator);

            for (ThreadInfo ti : threads) {
                // A thread that ended or started between the two snapshots has no entry and is
                // printed without the Daemon prefix.
                Thread thread = tMap.get(ti.getThreadId());
                if (thread != null && thread.isDaemon())
                    f.format("Daemon ");

                // Example line: 'Daemon Thread [worker-3] id=42, (WAITING)', with ' (native)'
                // appended for a thread running native code.
                f.format("Thread [%s] id=%d, (%s)",
                        ti.getThreadName(),
                        ti.getThreadId(),
                        ti.getThreadState());

                if (ti.isInNative())
                    sb.append(" (native)");
                sb.append(nl);

                MonitorInfo[] monitors = ti.getLockedMonitors();
                LockInfo[] locks = ti.getLockedSynchronizers();

                for (MonitorInfo mi : monitors) {
                    sb.append("\towns monitor: ").append(mi.toString()).append(nl);
                }

                for (LockInfo mi : locks) {
                    sb.append("\towns synchronizer: ").append(mi.toString()).append(nl);
                }

                LockInfo waitingFor = ti.getLockInfo();
                // getLockOwnerId is -1 when no thread owns the awaited lock, and then the owner
                // note is left out.
                long waitingForId = ti.getLockOwnerId();
                if (waitingFor != null) {
                    sb.append("\twaiting for: ").append(waitingFor.toString());
                    if (waitingForId != -1) {
                        sb.append(" (owned by ").append(waitingForId).append(")");
                    }
                    sb.append(nl);
                }

                StackTraceElement[] stack = ti.getStackTrace();
                if (stack != null && stack.length > 0) {
                    for (StackTraceElement elm : stack) {
                        sb.append("\t").append(elm.toString()).append(nl);
                    }
                }
            }
        }

        return new GetThreadDumpResponse(sb.toString());
    }

    private String getGatewayEdition() {
        // Read from the 'edition' system property, so it is null when the JVM was started without
        // it.
        return System.getProperty("edition");
    }

    /**
     * Restores a gateway backup via GCU.
     *
     * @param request the request
     * @return the response
     */
    private GcuResponse restoreGatewayBackup(RestoreGatewayBackupRequest request) {
        String dataDir = request.getDataDirPath();
        String gwbkPath = request.getGwbkFilePath();
        boolean restoreDisabled = request.isRestoreDisabled();
        String newGatewayName = request.getNewGatewayName();
        RestoreGatewayBackupResponse response = new RestoreGatewayBackupResponse();
        try {
            IgnitionGateway context = IgnitionGateway.get();
            if (context != null) {
                // Looked up by name and exact parameter types on the runtime class; any mismatch
                // throws NoSuchMethodException, whose text becomes the response message.
                Method restoreBackupMethod = context.getClass().getDeclaredMethod("restoreBackup", String.class, String.class, boolean.class, String.class);
                restoreBackupMethod.setAccessible(true);
                Object returnVal = restoreBackupMethod.invoke(context, dataDir, gwbkPath, restoreDisabled, newGatewayName);
                // A null or non-String result leaves the message unset, and a null context
                // likewise returns the empty response.
                if (returnVal instanceof String) {
                    response.setResponseMessage((String) returnVal);
                }
            }
        } catch (Exception e) {
            // Exceptions raised inside restoreBackup arrive wrapped in InvocationTargetException,
            // so in that case this is the wrapper's text.
            response.setResponseMessage(e.toString());
        }
        return response;
    }

    /**
     * Reset the admin password.
     *
     * @return the response
     */
    private GcuResponse resetPassword() {
        try {
            CommissioningContext context = CommissioningContext.get();
            // When get() returns null, no reset is attempted and a plain ResetPasswordResponse is
            // still returned.
            if (context != null) {
                try {
                    context.resetAdminPassword();
                } catch (Exception e) {
                    // A reset failure is reported as an ErrorResponse, a different type from the
                    // success response, so callers tell the outcomes apart by type.
                    ErrorResponse response = new ErrorResponse(e.toString());
                    return response;
                }
            }
        } catch (Exception e) {
            return new ErrorResponse(e.toString());
        }
        return new ResetPasswordResponse();
    }

    /**
     * This is to unactivate a licence online.
     *
     * @return the response
     */
    private GcuResponse unactivateLicense() {
        UnactivateLicenseResponse response = new UnactivateLicenseResponse();
        try {
            IgnitionGateway context = IgnitionGateway.get();
            if (context != null) {
                try {
                    String returnVal = context.sendUnactivation();
                    // A null return leaves the response with no message set.
                    if (returnVal != null) {
                        String responseText = returnVal;
                        // The text is classified by prefix: 'FAIL...' keeps the full text as the
                        // error, 'SUCCESS...' reports success, and any other text is passed back
                        // as unactivation text.
                        if (responseText.startsWith("FAIL")) {
                            response.setResponseMessage("FAIL");
                            response.setErrorMessage(responseText);
                        } else if (responseText.startsWith("SUCCESS")) {
                            response.setResponseMessage("SUCCESS");
                        } else {
                            response.setResponseMessage("RETURNED_FILE");
                            response.setUnactivationText(responseText);
                        }
                    }
                } catch (Exception e) {
                    response.setResponseMessage("FAIL");
                    // getMessage may be null, so the response can say FAIL with a null error
                    // message.
                    response.setErrorMessage(e.getMessage());
                }
            }
        } catch (Exception e) {
            response.setResponseMessage("FAIL");
            response.setErrorMessage(e.getMessage());
        }

        return response;
    }

    /**
     * This is to unactivate a licence offline.
     *
     * @return the response
     */
    private GcuResponse offlineUnactivateLicense() {
        OfflineUnactivateResponse response = new OfflineUnactivateResponse();
        try {
            IgnitionGateway context = IgnitionGateway.get();
            if (context != null) {
                try {
                    String returnVal = context.sendOfflineUnactivation();
                    if (returnVal != null) {
                        // Only a non-null result is copied; on failure only the error message is
                        // set.
                        response.setUnactivationText(returnVal);
                    }
                } catch (Exception e) {
                    response.setErrorMessage(e.getMessage());
                }
            }
        } catch (Exception e) {
            response.setErrorMessage(e.getMessage());
        }
        return response;
    }


    /**
     * Generates a gateway backup via GCU.
     *
     * @return the response
     */
    private GcuResponse getGatewayBackup() {
        GatewayBackupResponse response = new GatewayBackupResponse();
        try {
            IgnitionGateway context = IgnitionGateway.get();
            if (context != null) {
                String responseText = context.generateGatewayBackup();
                if (responseText != null) {
                    // Text starting with FAIL is an error; anything else is taken as the path of
                    // the backup file.
                    if (responseText.startsWith("FAIL")) {
                        response.setErrorMessage(responseText);
                    } else {
                        response.setFilePath(responseText);
                    }
                }
            }
        } catch (Exception e1) {
            // The 'FAIL:' prefix gives callers the same marker whether the failure came back as
            // text or as an exception.
            response.setErrorMessage("FAIL:" + e1.getMessage());
        }
        return response;
    }


    private GcuResponse createOfflineActivation(GcuRequest request) {
        OfflineActivationResponse response = new OfflineActivationResponse();
        try {
            IgnitionGateway context = IgnitionGateway.get();
            if (context != null) {
                // The cast relies on the dispatcher having matched OfflineActivationRequest before
                // calling this method.
                OfflineActivationRequest oar = (OfflineActivationRequest) request;
                String responseText = context.createOfflineActivation(oar.getCdKeyStr());
                if (responseText != null) {
                    if (responseText.startsWith("FAIL")) {
                        response.setErrorMessage(responseText);
                    } else {
                        response.setEncodedRequest(responseText);
                    }
                }
            }
        } catch (Exception e1) {
            response.setErrorMessage("FAIL:" + e1.getMessage());
        }
        return response;
    }


    private GcuResponse activateLicense(GcuRequest request) {
        ApplyLicenseRequest alr = (ApplyLicenseRequest) request;
        ApplyLicenseResponse response = new ApplyLicenseResponse();
        try {
            IgnitionGateway context = IgnitionGateway.get();
            if (context != null) {

                // Looked up reflectively as activate(byte[]); the license file bytes are passed
                // through unchanged.
                Class<?> params[] = new Class[1];
                params[0] = byte[].class;

                Method activateMethod = context.getClass().getDeclaredMethod("activate", params);
                activateMethod.setAccessible(true);
                // Success and a null context both return a response with no error message.
                activateMethod.invoke(context, alr.getLicenseFile());
            }
        } catch (Exception e1) {
            String errorMessage = "License not activated, check gateway logs for more information.";
            // Method.invoke wraps failures from activate in an InvocationTargetException that has
            // no message, so those fall back to the generic text; lookup or access failures supply
            // their own message.
            if (e1.getMessage() != null) {
                errorMessage = e1.getMessage();
            }
            response.setErrorMessage("ERROR: " + errorMessage);
        }
        return response;
    }

    private SslKeyStoreResponse exportSslAsset(ExportSslAssetRequest request) {
        // The SslManager is fetched outside the try, so a failure reaching it propagates to the
        // caller instead of being stored on the response.
        final SslManager sslManager = IgnitionGateway.get().getWebResourceManager().getSslManager();
        final SslKeyStoreResponse response = new SslKeyStoreResponse();

        try {
            // The request decides what to export; this handler only supplies the manager and
            // captures the failure.
            request.export(sslManager);
        } catch (Exception e) {
            response.setException(e);
        }

        return response;
    }

    private SslKeyStoreResponse clearSslKeyStore() {
        final SslManager sslManager = IgnitionGateway.get().getWebResourceManager().getSslManager();
        final SslKeyStoreResponse response = new SslKeyStoreResponse();

        try {
            sslManager.toNoCertificate();
        } catch (Exception e) {
            response.setException(e);
        }

        return response;
    }

    private SslKeyStoreResponse reloadSslKeyStore() {
        final SslManager sslManager = IgnitionGateway.get().getWebResourceManager().getSslManager();
        final SslKeyStoreResponse response = new SslKeyStoreResponse();

        try {
            sslManager.refresh();
        } catch (Exception e) {
            response.setException(e);
        }

        return response;
    }

    @Override
    public GcuResponse requestReceieved(GcuRequest request) {
        // Stays null when no branch matches, and the caller then receives null.
        GcuResponse response = null;

        long start = System.currentTimeMillis();

        if (request.shouldLog())
            logger.debugf("Received %s", request.getClass().getSimpleName());

        // Dispatch is by runtime type and the first matching branch wins, so a request type that
        // extended another listed type would go to whichever branch appears first.
        if (request instanceof RestartJVMRequest) {
            response = restartJvm();
        } else if (request instanceof GetMainContextDetailsRequest) {
            response = getMainContextDetails();
        } else if (request instanceof GetWebSettingsRequest) {
            response = getWebSettings();
        } else if (request instanceof SetWebSettingsRequest) {
            response = setWebSettings((SetWebSettingsRequest) request);
        } else if (request instanceof GetContextStateRequest) {
            response = getContextState();
        } else if (request instanceof GetWebServerStateRequest) {
            response = getWebServerState();
        } else if (request instanceof GetThreadDumpRequest) {
            response = getThreadDump();
        } else if (request instanceof ResetPasswordRequest) {
            response = resetPassword();
        } else if (request instanceof UnactivateLicenseRequest) {
            response = unactivateLicense();
        } else if (request instanceof OfflineUnactivateRequest) {
            response = offlineUnactivateLicense();
        } else if (request instanceof RestoreGatewayBackupRequest) {
            response = restoreGatewayBackup((RestoreGatewayBackupRequest) request);
        } else if (request instanceof GatewayBackupRequest) {
            response = getGatewayBackup();
        } else if (request instanceof OfflineActivationRequest) {
            response = createOfflineActivation(request);
        } else if (request instanceof ApplyLicenseRequest) {
            response = activateLicense(request);
        } else if (request instanceof ExportSslAssetRequest) {
            response = exportSslAsset((ExportSslAssetRequest) request);
        } else if (request instanceof ClearSslKeyStoreRequest) {
            response = clearSslKeyStore();
        } else if (request instanceof ReloadSslKeyStoreRequest) {
            response = reloadSslKeyStore();
        } else {
            logger.errorf("Error! No Catapult response programmed for %s.", request.getClass().getSimpleName());
        }

        // Timing is logged only for requests that opt into logging and that produced a response,
        // e.g. 'Returning GetWebSettingsResponse (15ms)'.
        if (request.shouldLog() && response != null) {
            logger.debugf("Returning %s (%dms)",
                    response.getClass().getSimpleName(),
                    System.currentTimeMillis() - start);
        }
        return response;
    }
}
