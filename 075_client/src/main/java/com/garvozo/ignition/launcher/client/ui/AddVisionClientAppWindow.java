/*
 * Window for adding Vision client applications to the launcher. The user picks a gateway, or one
 * is given up front. gatewaySelected then shows a VisionApplicationPane for that gateway.
 * applicationsSelected copies each chosen application into a new bean built with the launcher's
 * client defaults and registers it on the shared VisionLauncherBean.
 */
package com.garvozo.ignition.launcher.client.ui;

import com.garvozo.ignition.launcher.client.config.VisionClientApplicationBean;
import com.garvozo.ignition.launcher.client.config.VisionLauncherBean;
import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.java.GlobalLaunchConfigBean;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.AddGatewayPane;
import com.garvozo.ignition.launcher.common.ui.GatewayListTable;
import com.garvozo.ignition.launcher.common.ui.base.AddApplicationWindow;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;

import java.util.List;

public class AddVisionClientAppWindow
        extends AddApplicationWindow<VisionClientApplicationBean, GlobalLaunchConfigBean, VisionLauncherBean> {

    private final VisionLauncherBean launcherBean;

    /**
     * Offers three ways to pick a gateway: multicast discovery, recent gateways, and manual entry.
     */
    public AddVisionClientAppWindow(VisionLauncherBean launcherBean) {
        super(BaseLauncher.bundleGet("App.Add"));

        this.launcherBean = launcherBean;

        addTab(BaseLauncher.bundleGet("Add.Table.Multicast.Header"),
                new MulticastTable(BaseLauncherApplication.getMultiCastGatewayMap()));

        addTab(BaseLauncher.bundleGet("Add.Table.Recent.Header"),
                new GatewayListTable(BaseLauncherApplication.getRecentGatewayMap()));

        addTab(BaseLauncher.bundleGet("Add.Manual"),
                new AddGatewayPane());

        show();
    }

    /**
     * Skips the picker tabs and moves straight to the known gateway. It passes false as allowBack
     * to checkThenSelect.
     */
    public AddVisionClientAppWindow(VisionLauncherBean launcherBean,
                                    GatewayInfoBean gatewayInfoBean) {
        super(BaseLauncher.bundleGet("App.Add"));

        this.launcherBean = launcherBean;

        checkThenSelect(gatewayInfoBean, false);

        show();
    }

    @Override
    public void gatewaySelected(GatewayInfoBean gatewayInfoBean, boolean allowBack) {
        setTitle(BaseLauncher.bundleGet("App.Add") + " - " + gatewayInfoBean.getGatewayAddress());
        // Passing close as the pane's callback lets the pane shut this window.
        VisionApplicationPane selectionPane = new VisionApplicationPane(gatewayInfoBean, launcherBean, this::close);
        setSelection(selectionPane, allowBack);
    }

    @Override
    public void applicationsSelected(List<VisionClientApplicationBean> selectedApplications) {

        // Each selected bean only serves as a template. A new bean combines its name, project and
        // settings with the current client defaults, and is added with the flag set to true.
        selectedApplications.forEach(app -> {
            VisionClientApplicationBean realBean = new VisionClientApplicationBean(
                    app.getName(),
                    app.getProject(),
                    app,
                    launcherBean.getGlobalLaunchConfigBean().getClientDefaults());

            launcherBean.addApplicationConfig(realBean, true);
        });
    }
}
