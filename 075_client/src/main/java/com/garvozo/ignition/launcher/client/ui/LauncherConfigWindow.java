/*
 * Builds the launcher preferences window for the Vision client from shared config panes bound to
 * the given VisionLauncherBean. Closing the general pane closes this window.
 */
package com.garvozo.ignition.launcher.client.ui;

import com.garvozo.ignition.launcher.client.config.VisionClientApplicationBean;
import com.garvozo.ignition.launcher.client.config.VisionLauncherBean;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.model.truststores.TrustStoreContext;
import com.garvozo.ignition.launcher.common.ui.base.config.CertificateConfigPane;
import com.garvozo.ignition.launcher.common.ui.base.config.ConfigPaneWindow;
import com.garvozo.ignition.launcher.common.ui.java.config.LauncherConfigPane;
import com.garvozo.ignition.launcher.common.ui.java.config.LauncherDefaultAppConfigPane;

/**
 * The "preferences" window: general launcher settings, client defaults and,
 * when allowed, certificate management.
 */
public class LauncherConfigWindow extends ConfigPaneWindow {

    public LauncherConfigWindow(VisionLauncherBean launcherBean) {
        super(BaseLauncher.bundleGet("Config.Launcher"));

        addConfigPane(BaseLauncher.bundleGet("App.Config.General"),
                new LauncherConfigPane<>(launcherBean,
                        VisionClientApplicationBean.class, this::close));

        // The default-app pane is created with the flag set to true.
        addConfigPane(BaseLauncher.bundleGet("App.Config.ClientDefaults"),
                new LauncherDefaultAppConfigPane<>(launcherBean, true));

        // The certificate pane is added only when TrustStoreContext allows certificate management,
        // and it receives this window's stage.
        if (TrustStoreContext.allowCertificateManagement()) {
            addConfigPane(BaseLauncher.bundleGet("App.Config.Certificates"),
                    new CertificateConfigPane(getStage()));
        }
    }
}
