/*
 * Settings window for the designer launcher, with pane titles taken from the resource bundle. It
 * always has a general pane and a client-defaults pane, and adds a certificate pane only when the
 * trust store context allows certificate management.
 */
package com.garvozo.ignition.launcher.designer.ui;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.model.truststores.TrustStoreContext;
import com.garvozo.ignition.launcher.common.ui.base.config.CertificateConfigPane;
import com.garvozo.ignition.launcher.common.ui.base.config.ConfigPaneWindow;
import com.garvozo.ignition.launcher.common.ui.java.config.LauncherConfigPane;
import com.garvozo.ignition.launcher.common.ui.java.config.LauncherDefaultAppConfigPane;
import com.garvozo.ignition.launcher.designer.config.DesignerApplicationBean;
import com.garvozo.ignition.launcher.designer.config.DesignerLauncherBean;

public class LauncherConfigWindow extends ConfigPaneWindow {

    public LauncherConfigWindow(DesignerLauncherBean launcherBean) {
        super(BaseLauncher.bundleGet("Config.Launcher"));
        addConfigPane(BaseLauncher.bundleGet("App.Config.General"),
            new LauncherConfigPane<>(launcherBean, DesignerApplicationBean.class, this::close));
        addConfigPane(BaseLauncher.bundleGet("App.Config.ClientDefaults"),
            new LauncherDefaultAppConfigPane<>(launcherBean, false));
        if (TrustStoreContext.allowCertificateManagement()) {
            // The certificate pane is given this window's stage.
            addConfigPane(BaseLauncher.bundleGet("App.Config.Certificates"),
                new CertificateConfigPane(getStage()));
        }
    }
}
