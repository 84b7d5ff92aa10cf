/*
 * Builds the window for adding workstation applications from a gateway. One constructor offers
 * multicast, recent and manual gateway tabs, and the other goes straight to a given gateway.
 * Choosing a gateway swaps in a WorkstationPane, and the chosen applications are added to the held
 * WorkstationBean.
 */
package com.garvozo.ignition.launcher.workstation.ui;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.AddGatewayPane;
import com.garvozo.ignition.launcher.common.ui.GatewayListTable;
import com.garvozo.ignition.launcher.common.ui.base.AddApplicationWindow;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;
import com.garvozo.ignition.launcher.workstation.model.WorkstationApplicationBean;
import com.garvozo.ignition.launcher.workstation.model.WorkstationBean;
import com.garvozo.ignition.launcher.workstation.model.WorkstationGlobalConfig;

import java.util.List;

public class AddWorkstationAppWindow
    extends AddApplicationWindow<WorkstationApplicationBean, WorkstationGlobalConfig, WorkstationBean> {

    private final WorkstationBean launcherBean;

    /**
     * Each tab supplies a gateway from a different source: the multicast map, the recent map, or
     * manual entry.
     */
    public AddWorkstationAppWindow(WorkstationBean launcherBean) {
        super(BaseLauncher.bundleGet("App.Add"));

        this.launcherBean = launcherBean;

        addTab(
            BaseLauncher.bundleGet("Add.Table.Multicast.Header"),
            new MulticastTable(BaseLauncherApplication.getMultiCastGatewayMap())
        );

        addTab(
            BaseLauncher.bundleGet("Add.Table.Recent.Header"),
            new GatewayListTable(BaseLauncherApplication.getRecentGatewayMap())
        );

        addTab(
            BaseLauncher.bundleGet("Add.Manual"),
            new AddGatewayPane()
        );

        show();
    }

    public AddWorkstationAppWindow(WorkstationBean launcherBean, GatewayInfoBean gatewayInfoBean) {
        super(BaseLauncher.bundleGet("App.Add"));

        this.launcherBean = launcherBean;

        // Skips the tabs and checks the given gateway directly.
        checkThenSelect(gatewayInfoBean, false);

        show();
    }

    @Override
    public void gatewaySelected(GatewayInfoBean gatewayInfoBean, boolean allowBack) {
        // The title becomes the add-app title, then a dash, then the gateway address.
        setTitle(BaseLauncher.bundleGet("App.Add") + " - " + gatewayInfoBean.getGatewayAddress());

        // The pane closes this window through its callback.
        WorkstationPane selectionPane = new WorkstationPane(gatewayInfoBean, launcherBean, this::close);
        setSelection(selectionPane, allowBack);
    }

    @Override
    public void applicationsSelected(List<WorkstationApplicationBean> selectedApplications) {
        // Applications are added in list order, and an empty list adds nothing.
        selectedApplications.forEach(app -> launcherBean.addApplicationConfig(app, true));
    }
}
