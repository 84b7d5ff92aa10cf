/*
 * Title bar whose settings window is the designer LauncherConfigWindow. Saving in that window also
 * writes the whole designer config to disk through DesignerLauncherApplication.save.
 */
package com.garvozo.ignition.launcher.designer.ui;

import com.garvozo.ignition.launcher.common.ui.base.config.ConfigPaneWindow;
import com.garvozo.ignition.launcher.common.ui.java.TitleBar;
import com.garvozo.ignition.launcher.designer.config.DesignerApplicationBean;
import com.garvozo.ignition.launcher.designer.config.DesignerLauncherBean;

public class DesignerTitleBar extends TitleBar<DesignerApplicationBean, DesignerLauncherBean> {

    /**
     * Kept here because getConfigWindow builds a new window on each call.
     */
    private final DesignerLauncherBean launcherConfigBean;

    public DesignerTitleBar(DesignerLauncherBean launcherConfigBean, Runnable onSettingsRun) {
        super(launcherConfigBean, onSettingsRun);

        this.launcherConfigBean = launcherConfigBean;
    }

    @Override
    public ConfigPaneWindow getConfigWindow() {
        return new LauncherConfigWindow(launcherConfigBean) {

            @Override
            public void save() {
                // The window's own save runs first, so the edits reach the bean before the config
                // is persisted.
                super.save();
                DesignerLauncherApplication.save();
            }
        };
    }

}
