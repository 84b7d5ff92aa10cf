/*
 * Shows one Designer configuration as a card. It adds a menu item that opens the gateway address
 * and routes launch, desktop shortcut and options-region requests to Designer-specific helpers.
 * Unlike the box, the caller decides through constructor flags whether launching and editing are
 * allowed.
 */
package com.garvozo.ignition.launcher.designer.ui;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.ApplicationCard;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;
import com.garvozo.ignition.launcher.common.ui.base.OptionalDecorator;
import com.garvozo.ignition.launcher.designer.DesignerLauncher;
import com.garvozo.ignition.launcher.designer.config.DesignerApplicationBean;
import com.garvozo.ignition.launcher.designer.utils.DesignerLaunchUtil;

import java.util.function.Consumer;

import javafx.scene.control.MenuItem;

/**
 * Shows a configured Designer as an {@link ApplicationCard}.
 *
 * @see ApplicationCard
 */
public class DesignerApplicationCard extends ApplicationCard<DesignerApplicationBean> {

    public DesignerApplicationCard(
            DesignerApplicationBean appInfo,
            boolean allowLaunching,
            boolean allowEditing,
            Consumer<ApplicationCard<DesignerApplicationBean>> deleteCallback) {

        // The launching and editing flags pass straight to ApplicationCard; the owning pane
        // supplies them.
        super(appInfo, allowLaunching, allowEditing, deleteCallback);

        var goToGateway = new MenuItem(BaseLauncher.bundleGet("App.Config.GoToGateway"));
        // HostServices.showDocument hands the gateway address to the platform, which normally
        // opens it in the default browser.
        goToGateway.setOnAction(evt -> BaseLauncherApplication.getHostService()
                .showDocument(appInfo.getGatewayAddress()));
        // Inserts the item at position 1 of the card's menu rather than appending it.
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
        // Uses the same launch call as the box, so both views start a Designer the same way.
        DesignerLaunchUtil.launchApplication(getApplicationConfig(), false);
    }

    /**
     * Gets the designer-specific region showing optional configurations
     * for this card.
     *
     * @return the region to show
     */
    @Override
    public OptionalDecorator getOptionsRegion() {
        // Builds a fresh decorator on each call, reading the current bean state.
        return new DesignerOptionalDecorator(getApplicationConfig());
    }
}
