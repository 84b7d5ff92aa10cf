/*
 * Card form of the workstation application entry. Launch, options and send-to-desktop work the
 * same way as in WorkstationApplicationBox, acting on the bean returned by getApplicationConfig.
 * The card's constructor also takes an allowLaunching flag, which it passes to the base card.
 */
package com.garvozo.ignition.launcher.workstation.ui;

import com.garvozo.ignition.launcher.common.ui.ApplicationCard;
import com.garvozo.ignition.launcher.common.ui.base.OptionalDecorator;
import com.garvozo.ignition.launcher.workstation.launch.WorkstationLauncher;
import com.garvozo.ignition.launcher.workstation.model.WorkstationApplicationBean;
import com.garvozo.ignition.launcher.workstation.utils.BrowserUtils;

import java.util.function.Consumer;

public class WorkstationApplicationCard extends ApplicationCard<WorkstationApplicationBean> {
    public WorkstationApplicationCard(WorkstationApplicationBean appInfo, boolean allowLaunching, boolean allowEditing, Consumer<ApplicationCard<WorkstationApplicationBean>> deleteCallback) {
        super(appInfo, allowLaunching, allowEditing, deleteCallback);
    }

    @Override
    public void handleLaunch() {
        // The sandbox flag is read from the shared launcher config at launch time, so a change
        // saved in the config window applies to the next launch.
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
