/*
 * Fixes the global config type of the shared application pane to GlobalLaunchConfigBean, leaving
 * the application and launcher config types generic. The constructor passes both arguments
 * straight to BaseApplicationPane.
 */
package com.garvozo.ignition.launcher.common.ui.java;

import com.garvozo.ignition.launcher.common.config.java.ApplicationLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.java.GlobalLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.java.LauncherConfigBean;
import com.garvozo.ignition.launcher.common.ui.base.BaseApplicationPane;

public abstract class ApplicationPane<T extends ApplicationLaunchConfigBean, U extends LauncherConfigBean<T>> extends BaseApplicationPane<T, GlobalLaunchConfigBean, U> {

    public ApplicationPane(final U launcherConfigBean, final Runnable addAppSupplier) {
        super(launcherConfigBean, addAppSupplier);
    }

}
