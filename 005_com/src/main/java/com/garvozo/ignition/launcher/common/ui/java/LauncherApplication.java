/*
 * Titles the launcher window and refreshes an application's gateway status in the background.
 * updateAppConfig pings the configured gateway and stores the returned info and any project
 * details on the application bean. When the ping fails, it records either an SSL or an unknown
 * state. For gateways that use SSL it then registers a certificate-list listener that restarts the
 * same ping job whenever the certificates change. A static helper reads the auto-exit flag from
 * the shared launcher config.
 */
package com.garvozo.ignition.launcher.common.ui.java;

import com.garvozo.ignition.launcher.common.config.java.ApplicationLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.java.GlobalLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.java.LauncherConfigBean;
import com.garvozo.ignition.launcher.common.launch.Launcher;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.service.SimpleService;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;
import com.garvozo.ignition.launcher.common.utils.CertificateUtilities;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;

import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.function.Supplier;

import javafx.collections.ListChangeListener;
import javafx.stage.Stage;

import javax.net.ssl.SSLException;

/**
 * This is the JavaFX Application for the Launcher, which titles and starts the primary Stage.
 */
public abstract class LauncherApplication<T extends ApplicationLaunchConfigBean, U extends LauncherConfigBean<T>> extends BaseLauncherApplication<T, GlobalLaunchConfigBean, U> {

    @Override
    public void start(Stage stage) {
        stage.setTitle("Ignition " + Launcher.LAUNCHER_NAME);
        super.start(stage);
    }

    protected void updateAppConfig(T applicationBean, Supplier<Optional<T>> appConfigSupplier) {
        SimpleService<Boolean> appService = new SimpleService<>(() -> {
            try {
                // Marks the old status UNKNOWN before pinging so the previous result is not shown
                // as current; if the ping throws, the bean keeps this old info with the UNKNOWN
                // mark.
                if (applicationBean.getGatewayInfo() != null) {
                    applicationBean.getGatewayInfo().setContextStatus(GatewayCommUtil.ContextState.UNKNOWN.toString());
                }
                applicationBean.setGatewayInfo(GatewayCommUtil.pingGateway(applicationBean.getGatewayAddress(), applicationBean.getTimeout()));
                // Project info is fetched only after fresh gateway info is stored, and is set only
                // when the supplier returns a value.
                appConfigSupplier.get().ifPresent(applicationBean::setGatewayProjectInfo);
            } catch (SSLException e) {
                BaseLauncher.LOGGER.warnf("Gateway %s certificate is missing or invalid", applicationBean.getGatewayAddress());
                if (applicationBean.getGatewayInfo() != null) {
                    applicationBean.getGatewayInfo().setContextStatus(GatewayCommUtil.ContextState.SSL_CERTIFICATE_MISSING.toString());
                }
            } catch (Exception e) {
                BaseLauncher.LOGGER.warnf("Gateway %s could not be reached", applicationBean.getGatewayAddress());
            }

            // Returns true on every path, so failures surface only through the log and the context
            // status, never as a failed task.
            return true;
        });

        // Restarting re-runs the whole ping, so the status is recomputed after the certificate
        // list changes.
        ListChangeListener<X509Certificate> change = c -> appService.restart();

        // Reads the gateway info as it stands after the ping: the new info, or the old info when
        // the ping threw.
        appService.setOnSucceeded(event -> {
            // Only ssl enabled gateways need to listen for certificate changes.
            if (applicationBean.getGatewayInfo() != null && (applicationBean.getGatewayInfo().isRequiresSsl() ||
                    GatewayAddress.parse(applicationBean.getGatewayInfo().getGatewayAddress()).isSecure())) {
                CertificateUtilities.addListener(change);
            }
        });

        appService.start();
    }

    /**
     * Reads the static launcherConfigBean, so the result reflects whatever config the base
     * application holds at call time.
     */
    public static boolean autoExitOnClientLaunch() {
        return ((GlobalLaunchConfigBean) launcherConfigBean.getGlobalLaunchConfigBean()).isAutoExitOnLaunch();
    }
}
