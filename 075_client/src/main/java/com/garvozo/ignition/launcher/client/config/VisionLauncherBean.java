/*
 * Ties the generic launcher settings to Vision client entries, passing the global settings
 * straight to the parent constructor.
 */
package com.garvozo.ignition.launcher.client.config;

import com.garvozo.ignition.launcher.common.config.java.GlobalLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.java.LauncherConfigBean;

public class VisionLauncherBean extends LauncherConfigBean<VisionClientApplicationBean> {

    public VisionLauncherBean(GlobalLaunchConfigBean globalLaunchConfigBean) {
        super(globalLaunchConfigBean);
    }
}
