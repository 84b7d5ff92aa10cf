/*
 * Workstation version of the application box. Launching opens the application through
 * BrowserUtils, using the Linux sandbox setting from the global launcher config. The options
 * region shows the workstation decorator icons, and send-to-desktop hands off to
 * WorkstationLauncher. Every action reads the application bean through getApplicationConfig.
 */
package com.garvozo.ignition.launcher.workstation.ui;

import com.garvozo.ignition.launcher.common.ui.ApplicationBox;
import com.garvozo.ignition.launcher.common.ui.base.OptionalDecorator;
import com.garvozo.ignition.launcher.workstation.launch.WorkstationLauncher;
import com.garvozo.ignition.launcher.workstation.model.WorkstationApplicationBean;
import com.garvozo.ignition.launcher.workstation.utils.BrowserUtils;

import java.util.function.Consumer;

public class WorkstationApplicationBox extends ApplicationBox<WorkstationApplicationBean> {

    public WorkstationApplicationBox(WorkstationApplicationBean app, boolean allowEditing, Consumer<ApplicationBox<WorkstationApplicationBean>> deleteCallback) {
        super(app, allowEditing, deleteCallback);
    }

    @Override
    public void handleLaunch() {
        // The second and third arguments are fixed. The sandbox flag comes from
        // WorkstationApplication's shared launcher config, so every box uses the same value.
        BrowserUtils.open(getApplicationConfig(), null, false, WorkstationApplication.getLauncherConfig().getLinuxSandbox());
    }

    @Override
    public OptionalDecorator getOptionsRegion() {
        return new WorkstationOptionalDecorator(getApplicationConfig());
    }

    @Override
    public void sendToDesktop() {
        WorkstationLauncher.sendToDesktop(getApplicationConfig());
    }
}
