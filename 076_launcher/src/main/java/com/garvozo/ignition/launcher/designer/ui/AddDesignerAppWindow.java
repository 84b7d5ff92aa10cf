package com.garvozo.ignition.launcher.designer.ui;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.java.GlobalLaunchConfigBean;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.AddGatewayPane;
import com.garvozo.ignition.launcher.common.ui.base.AddApplicationWindow;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;
import com.garvozo.ignition.launcher.designer.config.DesignerApplicationBean;
import com.garvozo.ignition.launcher.designer.config.DesignerLauncherBean;

import java.util.List;
import java.util.function.Consumer;

/**
 * <strong>Description</strong> : This is the window for adding a new designer config.
 */
public class AddDesignerAppWindow extends AddApplicationWindow<DesignerApplicationBean,GlobalLaunchConfigBean,DesignerLauncherBean> {
    /**
     * Receives the chosen gateway after this window has closed.
     */
    private final Consumer<GatewayInfoBean> gatewayInfoBeanConsumer;

    /**
     * Create a new AddDesignerAppWindow
     * @param gatewayInfoBeanConsumer - a callback for when a gateway is selected
     */
    public AddDesignerAppWindow(Consumer<GatewayInfoBean> gatewayInfoBeanConsumer) {
        super(BaseLauncher.bundleGet("App.Add"));
        this.gatewayInfoBeanConsumer = gatewayInfoBeanConsumer;

        // Two ways to pick a gateway: from those found by multicast, or by typing an address
        // manually.
        addTab(BaseLauncher.bundleGet("Add.Table.Multicast.Header"),
            new AddApplicationWindow.MulticastTable(BaseLauncherApplication.getMultiCastGatewayMap()));
        addTab(BaseLauncher.bundleGet("Add.Manual"), new AddGatewayPane());
        // The window shows itself at construction, so callers only need to create it.
        show();
    }

    @Override
    public void gatewaySelected(GatewayInfoBean gatewayInfoBean, boolean allowBack) {
        // Closed before the callback runs, so the callback can open its own window without this
        // one still on screen.
        close();
        gatewayInfoBeanConsumer.accept(gatewayInfoBean);
    }

    /**
     * This method cannot be used, and throws an {@code UnsupportedOperationException}
     * @param appInfoBeans - this object goes unused
     */
    @Override
    public void applicationsSelected(List<DesignerApplicationBean> appInfoBeans) {
        // Designers are chosen by gateway only, so this path always throws; selection goes through
        // gatewaySelected.
        throw new UnsupportedOperationException("Designers are 1:1 with each gateway. Individual apps are not needed");
    }

}
