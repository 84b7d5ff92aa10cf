/*
 * Pane that offers to launch one designer application and can be cancelled through the given
 * callback. handleLaunch starts a non-shortcut launch and calls onLaunchDone once the launch
 * future completes, whether it succeeded, returned false or threw.
 */
package com.garvozo.ignition.launcher.designer.ui;

import com.garvozo.ignition.launcher.common.ui.base.BaseLaunchInterruptPane;
import com.garvozo.ignition.launcher.designer.config.DesignerApplicationBean;
import com.garvozo.ignition.launcher.designer.utils.DesignerLaunchUtil;

public class LaunchInterruptPane extends BaseLaunchInterruptPane<DesignerApplicationBean> {

    public LaunchInterruptPane(DesignerApplicationBean application, Runnable cancelCallback) {
        super(application, cancelCallback);
    }

    @Override
    public void handleLaunch(DesignerApplicationBean application, Runnable onLaunchDone) {
        DesignerLaunchUtil.launchApplication(application, false)
            .whenComplete((success, throwable) -> onLaunchDone.run());
    }
}
