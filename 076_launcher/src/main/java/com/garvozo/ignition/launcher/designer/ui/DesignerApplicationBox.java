/*
 * Shows one Designer configuration as a compact box. It adds a menu item that opens the gateway
 * address and routes launch, desktop shortcut and options-region requests to Designer-specific
 * helpers. Editing is allowed only while the launcher configuration is not locked.
 */
package com.garvozo.ignition.launcher.designer.ui;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.ApplicationBox;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;
import com.garvozo.ignition.launcher.common.ui.base.OptionalDecorator;
import com.garvozo.ignition.launcher.designer.DesignerLauncher;
import com.garvozo.ignition.launcher.designer.config.DesignerApplicationBean;
import com.garvozo.ignition.launcher.designer.utils.DesignerLaunchUtil;

import java.util.function.Consumer;

import javafx.scene.control.MenuItem;

/**
 * Shows a configured Designer as an {@link ApplicationBox}.
 *
 * @see ApplicationBox
 */
public class DesignerApplicationBox extends ApplicationBox<DesignerApplicationBean> {

    public DesignerApplicationBox(
            DesignerApplicationBean appInfo,
            Consumer<ApplicationBox<DesignerApplicationBean>> deleteCallback) {

        // Editability is the inverse of the global lock flag, read once when the box is built.
        super(appInfo, !BaseLauncherApplication.isLockedConfiguration(), deleteCallback);

        var goToGateway = new MenuItem(BaseLauncher.bundleGet("App.Config.GoToGateway"));
        // HostServices.showDocument hands the gateway address to the platform, which normally
        // opens it in the default browser.
        goToGateway.setOnAction(evt -> BaseLauncherApplication.getHostService()
                .showDocument(appInfo.getGatewayAddress()));
        // Inserts the item at position 1 of the box's menu rather than appending it.
        addMenuItem(1, goToGateway);
    }

    @Override
    public boolean useGatewayAddress() {
        return true;
    }

    @Override
    public void sendToDesktop() {
        DesignerLauncher.sendToDesktop(getApplicationConfig());
    }

    @Override
    public void handleLaunch() {
        DesignerLaunchUtil.launchApplication(getApplicationConfig(), false);
    }

    /**
     * Gets the designer-specific region showing optional configurations
     * for this box.
     *
     * @return the region to show
     */
    @Override
    public OptionalDecorator getOptionsRegion() {
        // Builds a fresh decorator on each call, reading the current bean state.
        return new DesignerOptionalDecorator(getApplicationConfig());
    }
}
