/*
 * Builds the workstation settings window from titled config panes. The General pane is always
 * added. The Certificates pane is added only when TrustStoreContext allows certificate management.
 * Saving runs the base window save first and then persists through WorkstationApplication.
 */
package com.garvozo.ignition.launcher.workstation.ui;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.model.truststores.TrustStoreContext;
import com.garvozo.ignition.launcher.common.ui.base.config.BaseLauncherConfigPane;
import com.garvozo.ignition.launcher.common.ui.base.config.CertificateConfigPane;
import com.garvozo.ignition.launcher.common.ui.base.config.ConfigPaneWindow;
import com.garvozo.ignition.launcher.workstation.model.WorkstationApplicationBean;
import com.garvozo.ignition.launcher.workstation.model.WorkstationBean;
import com.garvozo.ignition.launcher.workstation.model.WorkstationGlobalConfig;

public class WorkstationConfigWindow extends ConfigPaneWindow {
    public WorkstationConfigWindow(WorkstationBean launcherConfig) {
        super(BaseLauncher.bundleGet("Config.Workstation"));

        // The window's close method is passed as the pane's close callback, so the pane can close
        // the whole window.
        addConfigPane(BaseLauncher.bundleGet("App.Config.General"), new WorkstationConfigPane(launcherConfig, WorkstationApplicationBean.class, this::close));

        if (TrustStoreContext.allowCertificateManagement()) {
            addConfigPane(BaseLauncher.bundleGet("App.Config.Certificates"), new CertificateConfigPane(getStage()));
        }
    }

    @Override
    public void save() {
        super.save();
        // Runs after super.save(), so anything the base save changes is included in what
        // WorkstationApplication persists.
        WorkstationApplication.save();
    }

    /**
     * General pane: the base launcher settings, then a divider, then the advanced settings. The
     * advanced settings receive the bean class as importClass.
     */
    private static class WorkstationConfigPane extends BaseLauncherConfigPane<WorkstationApplicationBean, WorkstationGlobalConfig, WorkstationBean> {
        public WorkstationConfigPane(WorkstationBean launcherConfig, Class<WorkstationApplicationBean> importClass, Runnable closeCallback) {
            super(launcherConfig, closeCallback);
            add(getDivider());
            addAdvancedSettings(launcherConfig, importClass);
        }
    }
}
