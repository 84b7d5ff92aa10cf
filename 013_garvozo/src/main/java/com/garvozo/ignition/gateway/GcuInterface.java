/*
 * Answers requests arriving through the GcuRequestReceiver interface. requestReceieved picks a
 * private handler by the request's runtime type. Each handler reads or acts on the
 * WebResourceManagerImpl passed to the constructor, or on the IgnitionGateway and
 * CommissioningContext singletons, and returns a response object. Handlers that can fail mostly
 * catch their exceptions and put them in the response's message or error fields instead of
 * throwing. Some reach private members by reflection: the gateway's state and stateMessage fields,
 * the commissioning state field, and the restoreBackup and activate methods.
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
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ThreadDumpUtil;
import com.garvozo.ignition.gateway.commissioning.CommissioningContext;
import com.garvozo.ignition.gateway.ssl.SslManager;
import com.garvozo.ignition.gateway.web.WebResourceManagerImpl;

import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Function;

public class GcuInterface implements GcuRequestReceiver {

    private static final int WRAPPER_RESTART_EXIT_CODE = 2;
    private final LoggerEx logger;
    WebResourceManagerImpl webManager;

    public GcuInterface(WebResourceManagerImpl webManager) {
        this.webManager = webManager;
        this.logger = LoggerEx.newBuilder().build(getClass().getSimpleName());
    }

    /**
     * Stopping the web server and exiting run on a new thread, so this method can return
     * RestartJvmResponse to the requester first. If stop throws, the error is logged and
     * System.exit is never reached.
     */
    private GcuResponse restartJvm() {
        Thread t = new Thread(() -> {
            try {
                webManager.stop();
                System.exit(WRAPPER_RESTART_EXIT_CODE);
            } catch (Exception e) {
                logger.error("Error running JVM restart from GCU.", e);
            }
        });
        t.start();

        return new RestartJvmResponse();
    }

    private GcuResponse getMainContextDetails() {
        int port = webManager.getHttpPort();
        int sslPort = webManager.getHttpsPort();
        String gatewayVersion = webManager.getGatewayVersion();
        String arch = webManager.getArch();
        String edition = getGatewayEdition();
        // This name is kept when the system properties lookup throws, for example when
        // IgnitionGateway.get() returns null and the chained call fails.
        String name = "Commissioning";
        try {
            name = IgnitionGateway.get().getSystemPropertiesManager().getSystemName();
        } catch (Exception e) {
            // ignore, "Commissioning" fits for that name.
        }
        return new GetMainContextDetailsResponse(name, gatewayVersion, edition, arch, port, sslPort);
    }

    private GcuResponse getWebSettings() {
        int port = webManager.getHttpPort();
        int sslPort = webManager.getHttpsPort();
        return new GetWebSettingsResponse(new GetWebSettingsResponse.WebServerDetails(port, sslPort));
    }

    private GcuResponse getContextState() {
        try {
            IgnitionGateway webAppObj = IgnitionGateway.get();
            // The gateway and commissioning states sit in private fields, so they are read by
            // reflection. A renamed or missing field throws NoSuchFieldException, which the catch
            // below turns into an empty state and message.
            Field stateField = webAppObj.getClass().getDeclaredField("state");
            stateField.setAccessible(true);
            Object stateObj = stateField.get(webAppObj);
            Field stateMessageField = webAppObj.getClass().getDeclaredField("stateMessage");
            stateMessageField.setAccessible(true);
            Object stateMessageObj = stateMessageField.get(webAppObj);
            CommissioningContext commissioningContext = CommissioningContext.get();
            Field commissioningStateField = commissioningContext.getClass().getDeclaredField("state");
            commissioningStateField.setAccessible(true);
            Object commisStateObject = commissioningStateField.get(commissioningContext);

            // Null values become empty strings, so neither the comparison nor the response sees
            // null.
            String comState = commisStateObject != null ? commisStateObject.toString() : "";
            String state = stateObj != null ? stateObj.toString() : "";
            String stateMessage = stateMessageObj != null ? stateMessageObj.toString() : "";
            // Report the commissioning state while the gateway still needs commissioning
            if (CommissioningContext.CommissioningState.NEEDS_COMMISSIONING.toString().equals(comState)) {
                state = "Commissioning";
                stateMessage = "Needs Commissioning.";
            }

            return new GetContextStateResponse(state, stateMessage);
        } catch (Exception e) {
            logger.error("Uncaught exception during getContextState().", e);
            return new GetContextStateResponse("", "");
        }
    }

    private GcuResponse setWebSettings(SetWebSettingsRequest request) {
        int httpPort = request.getDetails().getPort();
        int sslPort = request.getDetails().getSslPort();

        // A port of zero or less means leave that port unchanged, so one request can change a
        // single port. For example, port 0 with sslPort 8043 updates only the HTTPS port.
        if (httpPort > 0) {
            webManager.setHttpPort(httpPort);
        }

        if (sslPort > 0) {
            webManager.setSslPort(sslPort);
        }

        return new SetWebSettingsResponse();
    }

    private GcuResponse getWebServerState() {
        return new GetWebServerStateResponse(webManager.isServerStarted());
    }

    private GetThreadDumpResponse getThreadDump() {
        IgnitionGateway ignitionGateway = IgnitionGateway.get();
        // Stays null when no gateway exists, and ThreadDumpUtil then receives null instead of a
        // CPU function.
        Function<ThreadInfo, Double> cpuUsage = null;
        if (ignitionGateway != null) {
            // The per-thread CPU value from the gateway's performance monitor is multiplied by 100
            // before it goes into the dump.
            cpuUsage = ti -> ignitionGateway.performanceMonitor.getThreadCpuUsage(ti.getThreadId()) * 100.0;
        }
        // The dump is serialized as pretty-printed JSON with HTML escaping turned off, and that
        // text is what the response carries.
        Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

        return new GetThreadDumpResponse(gson.toJson(ThreadDumpUtil.threadDump(cpuUsage)));
    }

    private String getGatewayEdition() {
        return SystemProps.PLATFORM_EDITION.getValueOrNull();
    }

    private GcuResponse restoreGatewayBackup(RestoreGatewayBackupRequest request) {
        final String dataDir = request.getDataDirPath();
        final String gwbkPath = request.getGwbkFilePath();
        final boolean restoreDisabled = request.isRestoreDisabled();
        final String newGatewayName = request.getNewGatewayName();

        RestoreGatewayBackupResponse response = new RestoreGatewayBackupResponse();

        try {
            IgnitionGateway context = IgnitionGateway.get();
            if (context != null) {
                // restoreBackup is looked up by its exact five-parameter signature (String,
                // String, boolean, String, boolean), and the last argument is always passed as
                // false.
                Method restoreBackupMethod = context.getClass()
                        .getDeclaredMethod("restoreBackup",
                                String.class,
                                String.class,
                                boolean.class,
                                String.class,
                                boolean.class);
                restoreBackupMethod.setAccessible(true);
                Object returnVal = restoreBackupMethod.invoke(context,
                        dataDir,
                        gwbkPath,
                        restoreDisabled,
                        newGatewayName,
                        false);
                // Only a String result is copied into the response. Any other return value, or a
                // null gateway, leaves the message unset, and if anything throws, the exception's
                // toString becomes the message.
                if ((returnVal instanceof String)) {
                    response.setResponseMessage((String) returnVal);
                }
            }
        } catch (Exception e) {
            response.setResponseMessage(e.toString());
        }

        return response;
    }

    private GcuResponse resetPassword() {
        try {
            CommissioningContext context = CommissioningContext.get();

            // With no commissioning context nothing is reset, yet a ResetPasswordResponse is still
            // returned. An exception from either the lookup or the reset becomes an ErrorResponse
            // carrying its toString.
            if (context != null) {
                try {
                    context.resetAdminPassword();
                } catch (Exception e) {
                    ErrorResponse response = new ErrorResponse(e.toString());
                    return response;
                }
            }
        } catch (Exception e) {
            return new ErrorResponse(e.toString());
        }

        return new ResetPasswordResponse();
    }

    private GcuResponse unactivateLicense() {
        UnactivateLicenseResponse response = new UnactivateLicenseResponse();

        try {
            IgnitionGateway context = IgnitionGateway.get();

            if (context != null) {
                try {
                    String returnVal = context.sendUnactivation();
                    if (returnVal != null) {
                        String responseText = returnVal;
                        // The returned text is sorted by its prefix. Text starting with FAIL gives
                        // a FAIL message with the full text as the error. Text starting with
                        // SUCCESS gives SUCCESS. Anything else is returned as RETURNED_FILE with
                        // the text attached. A null result leaves the response unset.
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
                    // Both catch blocks report FAIL with the exception's message, which may be
                    // null.
                    response.setResponseMessage("FAIL");
                response.setErrorMessage(e.getMessage());
              }
            }
        } catch (Exception e) {
            response.setResponseMessage("FAIL");
            response.setErrorMessage(e.getMessage());
        }

        return response;
    }

    private GcuResponse offlineUnactivateLicense() {
        return offlineUnactivateLicense(null);
    }

    /**
     * A null key selects the gateway's no-argument sendOfflineUnactivation. A failure sets only
     * the error message and leaves the unactivation text unset.
     */
    private GcuResponse offlineUnactivateLicense(String licenseKey) {
        OfflineUnactivateResponse response = new OfflineUnactivateResponse();

        try {
            IgnitionGateway context = IgnitionGateway.get();

            if (context != null) {
                try {
                    String returnVal;
                    if (licenseKey != null) {
                        returnVal = context.sendOfflineUnactivation(licenseKey);
                    } else {
                        returnVal = context.sendOfflineUnactivation();
                    }
                    if (returnVal != null) {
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

    private GcuResponse getGatewayBackup() {
        GatewayBackupResponse response = new GatewayBackupResponse();

        try {
            IgnitionGateway context = IgnitionGateway.get();

            if (context != null) {
                String responseText = context.generateGatewayBackup();
                if (responseText != null) {
                    // A result starting with FAIL is reported whole as the error, and any other
                    // non-null result is taken as the backup file path. Exceptions are reported
                    // with a FAIL: prefix, so both error forms start with FAIL.
                    if (responseText.startsWith("FAIL")) {
                        response.setErrorMessage(responseText);
                    } else {
                        response.setFilePath(responseText);
                    }
                }
            }
        } catch (Exception e1) {
            response.setErrorMessage("FAIL:" + e1.getMessage());
        }

        return response;
    }

    private GcuResponse createOfflineActivation(GcuRequest request) {
        OfflineActivationResponse response = new OfflineActivationResponse();

        try {
            IgnitionGateway context = IgnitionGateway.get();

            if (context != null) {
                // The cast is inside the try, so a request of another type would be reported as a
                // FAIL: error instead of thrown; requestReceieved sends only
                // OfflineActivationRequest here.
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
        // This cast is outside the try, so the argument must be an ApplyLicenseRequest; the
        // dispatcher's instanceof branch ensures that.
        ApplyLicenseRequest alr = (ApplyLicenseRequest) request;
        ApplyLicenseResponse response = new ApplyLicenseResponse();

        try {
            IgnitionGateway context = IgnitionGateway.get();

            if (context != null) {
                // activate(byte[]) is found and called by reflection with the license file bytes.
                // An empty response means it returned without throwing, or that no gateway
                // existed.
                Method activateMethod = context.getClass()
                        .getDeclaredMethod("activate",
                                byte[].class);
                activateMethod.setAccessible(true);
                activateMethod.invoke(context, alr.getLicenseFile());
            }
        } catch (Exception e1) {
            String errorMessage = "License not activated, check gateway logs for more information.";
            // An exception thrown inside activate arrives wrapped in InvocationTargetException,
            // whose own message is normally null, so such failures usually report the generic
            // text.
            if (e1.getMessage() != null) {
                errorMessage = e1.getMessage();
            }
            response.setErrorMessage("ERROR: " + errorMessage);
        }

        return response;
    }

    private SslKeyStoreResponse exportSslAsset(ExportSslAssetRequest request) {
        // IgnitionGateway.get() and the manager chain are read before the try, so a failure there
        // reaches requestReceieved's caller. Only the SSL operation itself is caught and stored on
        // the response; the clear and reload handlers below follow the same pattern.
        SslManager sslManager = IgnitionGateway.get().getWebResourceManager().getSslManager();
        SslKeyStoreResponse response = new SslKeyStoreResponse();
        try {
            request.export(sslManager);
        } catch (Exception e) {
            response.setException(e);
        }
        return response;
    }

    private SslKeyStoreResponse clearSslKeyStore() {
        SslManager sslManager = IgnitionGateway.get().getWebResourceManager().getSslManager();
        SslKeyStoreResponse response = new SslKeyStoreResponse();
        try {
            sslManager.toNoCertificate();
        } catch (Exception e) {
            response.setException(e);
        }
        return response;
    }

    private SslKeyStoreResponse reloadSslKeyStore() {
        SslManager sslManager = IgnitionGateway.get().getWebResourceManager().getSslManager();
        SslKeyStoreResponse response = new SslKeyStoreResponse();
        try {
            sslManager.refresh();
        } catch (Exception e) {
            response.setException(e);
        }
        return response;
    }

    @Override
    public GcuResponse requestReceieved(GcuRequest request) {
        // Stays null if no branch matches, and that null is what the caller receives for an
        // unhandled request type.
        GcuResponse response = null;
        // Start time for the elapsed milliseconds in the closing debug log. That log is written
        // only when the request asks for logging and a response was produced.
        long start = System.currentTimeMillis();

        if (request.shouldLog()) {
            logger.debugf("Received %s", request.getClass().getSimpleName());
        }

        // Each request type maps to one handler. A new request type needs its own branch here, or
        // it falls through to the error log and gets a null response.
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
        } else if ((request instanceof OfflineUnactivateRequest)) {
            OfflineUnactivateRequest unactivateRequest = (OfflineUnactivateRequest) request;
            // Both branches end in offlineUnactivateLicense(String), because the no-argument
            // overload simply passes null.
            if (unactivateRequest.getLicenseKey() != null) {
                response = offlineUnactivateLicense(unactivateRequest.getLicenseKey());
            } else {
                response = offlineUnactivateLicense();
            }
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

        if (request.shouldLog() && response != null) {
            logger.debugf("Returning %s (%dms)", response.getClass().getSimpleName(), System.currentTimeMillis() - start);
        }
        return response;
    }
}
