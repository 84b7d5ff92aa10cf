/*
 * Card-style view of one Vision client application, wiring ApplicationCard's launch, options and
 * desktop-shortcut actions to the same Vision code as the list-style box.
 */
package com.garvozo.ignition.launcher.client.ui;

import com.garvozo.ignition.launcher.client.ClientLauncher;
import com.garvozo.ignition.launcher.client.config.VisionClientApplicationBean;
import com.garvozo.ignition.launcher.client.utils.VisionClientLaunchUtil;
import com.garvozo.ignition.launcher.common.ui.ApplicationCard;
import com.garvozo.ignition.launcher.common.ui.base.OptionalDecorator;

import java.util.function.Consumer;

public class VisionApplicationCard extends ApplicationCard<VisionClientApplicationBean> {
    public VisionApplicationCard(VisionClientApplicationBean appInfo, boolean allowLaunching, boolean allowEditing, Consumer<ApplicationCard<VisionClientApplicationBean>> deleteCallback) {
        super(appInfo, allowLaunching, allowEditing, deleteCallback);
    }

    @Override
    public void handleLaunch() {
        // Launches with the flag false and ignores any result, unlike the interrupt pane, which
        // waits for completion.
        VisionClientLaunchUtil.launchApplication(getApplicationConfig(), false);
    }

    @Override
    public OptionalDecorator getOptionsRegion() {
        // A fresh decorator is built on each call, bound to the card's current config.
        return new VisionClientOptionalDecorator(getApplicationConfig());
    }

    @Override
    public void sendToDesktop() {
        ClientLauncher.sendToDesktop(getApplicationConfig());
    }
}
