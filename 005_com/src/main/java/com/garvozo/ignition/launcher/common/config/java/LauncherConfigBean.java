package com.garvozo.ignition.launcher.common.config.java;

import com.garvozo.ignition.launcher.common.config.base.BaseLauncherConfig;

/**
 * Launcher configuration of a Java client launcher: its global settings and its applications,
 * which are keyed by name.
 */
public abstract class LauncherConfigBean<T extends ApplicationLaunchConfigBean>
    extends BaseLauncherConfig<T, GlobalLaunchConfigBean> {

    public LauncherConfigBean(GlobalLaunchConfigBean globalLaunchConfigBean) {
        super(globalLaunchConfigBean);
    }

    /**
     * A duplicate name is rejected with false and the list stays unchanged.
     */
    @Override
    public boolean addApplicationConfig(T applicationConfig) {
        // Names act as unique keys: a config is added only when no config with the same name is
        // stored yet.
        if (getApplicationConfig(applicationConfig.getName()) == null) {
            return applicationLaunchConfigBeans.add(applicationConfig);
        }
        return false;
    }
}
