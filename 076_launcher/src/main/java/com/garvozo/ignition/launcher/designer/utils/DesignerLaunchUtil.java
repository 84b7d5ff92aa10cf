/*
 * Launches a designer application in asynchronous stages. A gateway connection service first
 * checks the gateway. On success, verifyThenLaunch refreshes the project info, fetches and
 * verifies the client jar, then starts the application. The shared future completes false on
 * cancel, service failure, an unreachable or commissioning gateway, a jar failure or a null jar,
 * and otherwise with LaunchUtil's launch result. The shortcut handler and the interrupt pane react
 * only through this future.
 */
package com.garvozo.ignition.launcher.designer.utils;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.service.GatewayConnectionService;
import com.garvozo.ignition.launcher.common.service.LaunchClientJarService;
import com.garvozo.ignition.launcher.common.signverify.SignatureVerifier;
import com.garvozo.ignition.launcher.common.utils.LaunchUtil;
import com.garvozo.ignition.launcher.designer.config.DesignerApplicationBean;
import com.garvozo.ignition.launcher.designer.ui.DesignerLauncherApplication;

import java.util.concurrent.CompletableFuture;

public class DesignerLaunchUtil extends LaunchUtil {

    /**
     * The future completes false whenever the launch fails, including when the gateway
     * check is cancelled or fails.
     */
    public static CompletableFuture<Boolean> launchApplication(
        DesignerApplicationBean launchConfigBean, boolean fromShortcut) {
        // Validate Gateway
        CompletableFuture<Boolean> launchSuccess = new CompletableFuture<>();
        // fromShortcut is passed through to the connection service and later to the jar service
        // and the launch.
        GatewayConnectionService gatewayService = new GatewayConnectionService(launchConfigBean, fromShortcut);
        gatewayService.setOnCancelled(event -> {
            LOGGER.debugf("Launch attempt cancelled");
            launchSuccess.complete(false);
        });
        gatewayService.setOnFailed(event -> {
            LOGGER.debugf("Launch error occurred", gatewayService.getException());
            launchSuccess.complete(false);
        });
        gatewayService.setOnSucceeded(event -> {
            // The service is disposed before the next stage, which runs within this success
            // callback.
            gatewayService.dispose();
            verifyThenLaunch(gatewayService.getValue(), launchConfigBean, fromShortcut, launchSuccess);
        });
        gatewayService.start();
        // Returned at once, uncompleted. One of the service callbacks completes it later.
        return launchSuccess;

    }

    private static void verifyThenLaunch(GatewayInfoBean targetGateway,
            DesignerApplicationBean application,
            boolean fromShortcut,
            CompletableFuture<Boolean> successCallback) {
        // A null service value means the gateway could not be reached or was inactive.
        if (targetGateway == null) {
            logErrorWithModal(false, "Gateway could not be reached or was inactive");
            successCallback.complete(false);
            return;
        }

        // The exact status string is matched; any other status carries on to the launch.
        if ("NEEDS_COMMISSIONING".equals(targetGateway.getContextStatus())) {
            logErrorWithModal(true, "Gateway requires Commissioning");
            successCallback.complete(false);
            return;
        }

        // Grab project information and populate
        DesignerApplicationBean designerInfo = DesignerLauncherCommUtil.getDesignerInfo(
            application.getGatewayAddress(),
            application.getTimeout());
        // If project info cannot be fetched, the launch goes ahead with the bean's stored
        // settings.
        if (designerInfo != null) {
            application.setGatewayProjectInfo(designerInfo);
        }

        // Signature strength comes from the global launcher config, not from the per-application
        // bean.
        SignatureVerifier.Strength strength =
            DesignerLauncherApplication.getLauncherConfig().getGlobalLaunchConfigBean().getSignVerifyStrength();
        boolean suppressUnsigned = application.isSuppressLegacyUnsigned();
        // The application's timeout is used both for the project info request above and for the
        // jar service.
        int timeout = application.getTimeout();
        // Verify application is safe to launch
        new LaunchClientJarService(targetGateway, suppressUnsigned, fromShortcut, timeout, strength)
            .onFailedWithErrorModal(() -> successCallback.complete(false))
            .onSuppressUnsignedWarnings(application::setSuppressLegacyUnsigned)
            .onSuccess(launchClientJar -> {
                // A null jar from a successful service still counts as a failed launch.
                if (launchClientJar != null) {
                    successCallback.complete(LaunchUtil.launchApplication(targetGateway,
                        application,
                        fromShortcut,
                        launchClientJar));
                } else {
                    successCallback.complete(false);
                }
            }).start();
    }

    private DesignerLaunchUtil() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

}
