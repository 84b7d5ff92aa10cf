/*
 * Supplies the Vision launcher title bar. Its settings window is a LauncherConfigWindow whose save
 * first runs the window's own save and then saves the whole launcher configuration through
 * VisionLauncherApplication.save.
 */
package com.garvozo.ignition.launcher.client.ui;

import com.garvozo.ignition.launcher.client.config.VisionClientApplicationBean;
import com.garvozo.ignition.launcher.client.config.VisionLauncherBean;
import com.garvozo.ignition.launcher.common.ui.base.config.ConfigPaneWindow;
import com.garvozo.ignition.launcher.common.ui.java.TitleBar;

public class VisionLauncherTitleBar extends TitleBar<VisionClientApplicationBean, VisionLauncherBean> {

    private final VisionLauncherBean launcherBean;

    public VisionLauncherTitleBar(VisionLauncherBean launcherConfigBean, Runnable onSettingsRun) {
        super(launcherConfigBean, onSettingsRun);
        this.launcherBean = launcherConfigBean;
    }

    @Override
    public ConfigPaneWindow getConfigWindow() {
        // Each call creates a new window, and every one is bound to the same launcher bean held
        // since construction.
        return new LauncherConfigWindow(launcherBean){
            @Override
            public void save() {
                super.save();
                VisionLauncherApplication.save();
            }
        };
    }

}
