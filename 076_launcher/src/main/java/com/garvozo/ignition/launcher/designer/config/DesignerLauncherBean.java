/*
 * Designer launcher configuration: the shared launcher config specialized to
 * DesignerApplicationBean entries and built around a global launch settings bean.
 */
package com.garvozo.ignition.launcher.designer.config;

import com.garvozo.ignition.launcher.common.config.java.GlobalLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.java.LauncherConfigBean;

public class DesignerLauncherBean extends LauncherConfigBean<DesignerApplicationBean> {
    public DesignerLauncherBean(GlobalLaunchConfigBean globalLaunchConfigBean) {
        super(globalLaunchConfigBean);
    }
}
