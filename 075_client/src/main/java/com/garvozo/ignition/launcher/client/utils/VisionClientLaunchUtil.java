/*
 * Launches a Vision client in stages. A GatewayConnectionService resolves the gateway to use,
 * verifyThenLaunch checks it and finds the project on it, and a LaunchClientJarService gets the
 * launch jar before handing off to the inherited launchApplication overload. Results come back
 * through one CompletableFuture, and each branch completes it; it is true only when the final
 * launch reports success. retrieveFromGateway is also used on its own to refresh a stored
 * application, and it starts a background image download as a side effect.
 */
package com.garvozo.ignition.launcher.client.utils;

import com.garvozo.ignition.launcher.client.config.VisionClientApplicationBean;
import com.garvozo.ignition.launcher.client.ui.VisionLauncherApplication;
import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.service.GatewayConnectionService;
import com.garvozo.ignition.launcher.common.service.LaunchClientJarService;
import com.garvozo.ignition.launcher.common.service.SimpleService;
import com.garvozo.ignition.launcher.common.utils.LaunchUtil;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public class VisionClientLaunchUtil extends LaunchUtil {

    /**
     * Resolves the gateway on a background service, then verifies and launches. The returned
     * future is completed false on every handled failure path, including a cancelled or failed
     * connection service.
     */
    public static CompletableFuture<Boolean> launchApplication(VisionClientApplicationBean launchConfigBean, boolean fromShortcut) {
        CompletableFuture<Boolean> launchSuccess = new CompletableFuture<>();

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
            gatewayService.dispose();
            // The resolved gateway, which may be null, is passed on; from here verifyThenLaunch is
            // responsible for completing the future.
            verifyThenLaunch(gatewayService.getValue(), launchConfigBean, fromShortcut, launchSuccess);
        });

        gatewayService.start();

        return launchSuccess;
    }

    private static void verifyThenLaunch(GatewayInfoBean targetGateway,
                                         VisionClientApplicationBean application,
                                         boolean fromShortcut,
                                         CompletableFuture<Boolean> successCallback) {

        if (targetGateway == null) {
            logErrorWithModal(false, "Gateway could not be reached or was inactive");
            successCallback.complete(false);
            return;
        }

        // A gateway whose context status is NEEDS_COMMISSIONING stops the launch with false before
        // any project lookup.
        if ("NEEDS_COMMISSIONING".equals(targetGateway.getContextStatus())){
            logErrorWithModal(true,"Gateway requires Commissioning");
            successCallback.complete(false);
            return;
        }

        // Launch the fallback application instead when the reached gateway is the fallback's gateway
        VisionClientApplicationBean fallback = application.getFallbackApplication();
        // The check compares address strings; once swapped, every later step uses the fallback
        // bean, including its timeout and its unsigned-warning setting.
        if (fallback != null && targetGateway.getGatewayAddress().equals(fallback.getGatewayAddress())) {
            application = fallback;
        }

        // An empty result means the gateway returned no project with this application's project
        // name.
        Optional<VisionClientApplicationBean> gwProject = retrieveFromGateway(targetGateway, application);

        if (gwProject.isPresent()){

            //Copy the gateway's project info into the application
            application.setGatewayProjectInfo(gwProject.get());

            var strength = VisionLauncherApplication.getLauncherConfig().getGlobalLaunchConfigBean().getSignVerifyStrength();

            // A final copy is needed because application may be reassigned above, and lambdas can
            // capture only effectively final variables.
            final VisionClientApplicationBean finalApplication = application;

            boolean suppressUnsigned = application.isSuppressLegacyUnsigned();
            int timeout              = application.getTimeout();
            // On failure the future is completed with false. A user choice to suppress unsigned
            // warnings is stored on the application. A null jar completes false; otherwise the
            // future takes the boolean from the inherited launchApplication overload.
            new LaunchClientJarService(targetGateway, suppressUnsigned, fromShortcut, timeout, strength)
                    .onFailedWithErrorModal(() -> successCallback.complete(false))
                    .onSuppressUnsignedWarnings(application::setSuppressLegacyUnsigned)
                    .onSuccess(launchClientJar -> {
                        if (launchClientJar != null) {
                            successCallback.complete(launchApplication(targetGateway, finalApplication, fromShortcut, launchClientJar));
                        } else {
                            successCallback.complete(false);
                        }
                    })
                    .start();


        } else {
            logErrorWithModal(true,"Project not found on Gateway!");
            successCallback.complete(false);
        }
    }

    public static Optional<VisionClientApplicationBean> retrieveFromGateway(VisionClientApplicationBean application){
        return retrieveFromGateway(application.getGatewayInfo(), application);
    }

    public static Optional<VisionClientApplicationBean> retrieveFromGateway(GatewayInfoBean targetGateway, VisionClientApplicationBean application){

        // Because the stream is lazy and findFirst short-circuits, only the first project with a
        // matching name starts an image download. Which match comes first in the returned set is
        // not fixed. The download runs on its own SimpleService, so the Optional is returned
        // before the image path is set.
        return VisionClientLauncherCommUtil
                .getProjectInfo(targetGateway.getGatewayAddress(), application.getTimeout())
                .stream()
                .filter(config -> application.getProject().equals(config.getProject()))
                .map(config -> {
                    new SimpleService<>(() -> {
                        VisionClientLauncherCommUtil.getImage(config.getImagePath(), targetGateway.getGatewayAddress(), config);
                        return null;
                    }).start();

                    return config;
                })
                .findFirst();
    }

    private VisionClientLaunchUtil() {
        // Throwing here blocks instantiation even through reflection.
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }
}
