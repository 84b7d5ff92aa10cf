/*
 * Fixes the title bar's global config type to GlobalLaunchConfigBean while leaving the application
 * and launcher config types generic. The constructor forwards the config and the settings callback
 * to BaseTitleBar.
 */
package com.garvozo.ignition.launcher.common.ui.java;

import com.garvozo.ignition.launcher.common.config.java.ApplicationLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.java.GlobalLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.java.LauncherConfigBean;
import com.garvozo.ignition.launcher.common.ui.base.BaseTitleBar;

public abstract class TitleBar<T extends ApplicationLaunchConfigBean, V extends LauncherConfigBean<T>> extends BaseTitleBar<T, GlobalLaunchConfigBean, V> {

    public TitleBar(V launcherConfigBean, Runnable onSettingsRun) {
        super(launcherConfigBean, onSettingsRun);
    }

}
