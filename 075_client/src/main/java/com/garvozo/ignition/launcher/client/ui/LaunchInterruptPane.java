/*
 * Launch-interrupt pane for Vision clients: it starts the launch and signals when it has ended.
 */
package com.garvozo.ignition.launcher.client.ui;

import com.garvozo.ignition.launcher.client.config.VisionClientApplicationBean;
import com.garvozo.ignition.launcher.client.utils.VisionClientLaunchUtil;
import com.garvozo.ignition.launcher.common.ui.base.BaseLaunchInterruptPane;

public class LaunchInterruptPane extends BaseLaunchInterruptPane<VisionClientApplicationBean> {

    public LaunchInterruptPane(VisionClientApplicationBean application, Runnable cancelCallback) {
        super(application, cancelCallback);
    }

    @Override
    public void handleLaunch(VisionClientApplicationBean application, Runnable onLaunchDone) {
        // The launch outcome is ignored: onLaunchDone runs when the future completes, whether it
        // succeeded or threw.
        VisionClientLaunchUtil.launchApplication(application, false)
                .whenComplete((success, throwable) -> {
                    onLaunchDone.run();
                });
    }
}
