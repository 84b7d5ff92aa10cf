/*
 * Per-application settings window opened from an application card. It edits the card's config
 * through a general pane and a client tag override pane, then saves the launcher.
 */
package com.garvozo.ignition.launcher.client.ui;

import com.garvozo.ignition.launcher.client.config.VisionClientApplicationBean;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.base.ApplicationUiContext;
import com.garvozo.ignition.launcher.common.ui.base.config.ConfigPaneWindow;
import com.garvozo.ignition.launcher.common.ui.java.config.ClientTagConfig;

public class VisionAppConfigWindow extends ConfigPaneWindow {

    public VisionAppConfigWindow(ApplicationUiContext<VisionClientApplicationBean> card) {
        super("Configure " + card.getApplicationConfig().getName());

        addConfigPane(BaseLauncher.bundleGet("Config.General"), new VisionApplicationConfigPane(
                card.getApplicationConfig(), card.getNameProperty()));

        addConfigPane(BaseLauncher.bundleGet("Config.ClientTagOverrides"), new ClientTagConfig<>(card.getApplicationConfig()));
    }

    /**
     * The panes save first, then VisionLauncherApplication.save() runs, so the launcher saves the
     * updated config.
     */
    @Override
    public void save() {
        super.save();
        VisionLauncherApplication.save();
    }
}
