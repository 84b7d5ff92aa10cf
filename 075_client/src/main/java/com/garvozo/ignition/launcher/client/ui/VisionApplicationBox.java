/*
 * List-style entry for one Vision client application, wiring the shared ApplicationBox actions to
 * Vision launch, options and desktop-shortcut code.
 */
package com.garvozo.ignition.launcher.client.ui;

import com.garvozo.ignition.launcher.client.ClientLauncher;
import com.garvozo.ignition.launcher.client.config.VisionClientApplicationBean;
import com.garvozo.ignition.launcher.client.utils.VisionClientLaunchUtil;
import com.garvozo.ignition.launcher.common.ui.ApplicationBox;
import com.garvozo.ignition.launcher.common.ui.base.OptionalDecorator;

import java.util.function.Consumer;

public class VisionApplicationBox
        extends ApplicationBox<VisionClientApplicationBean> {

    public VisionApplicationBox(VisionClientApplicationBean app,
                                boolean allowEditing,
                                Consumer<ApplicationBox<VisionClientApplicationBean>> deleteCallback) {
        super(app, allowEditing, deleteCallback);
    }

    @Override
    public void handleLaunch() {
        // Starts a launch with the flag false. Any returned future is discarded, so the box does
        // not wait for or react to the outcome.
        VisionClientLaunchUtil.launchApplication(getApplicationConfig(), false);
    }

    @Override
    public OptionalDecorator getOptionsRegion() {
        return new VisionClientOptionalDecorator(getApplicationConfig());
    }

    @Override
    public void sendToDesktop() {
        // Hands the config to ClientLauncher.sendToDesktop to create a desktop shortcut.
        ClientLauncher.sendToDesktop(getApplicationConfig());
    }
}
