package com.garvozo.ignition.launcher.workstation.ui.swing;

import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;
import com.garvozo.ignition.launcher.workstation.bridge.NativeLifecycle;
import com.garvozo.ignition.launcher.workstation.bridge.WorkstationInterface;
import com.garvozo.ignition.launcher.workstation.model.WorkstationApplicationBean;
import com.teamdev.jxbrowser.browser.Browser;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;

public interface BrowserWindow {
    void open();

    void setLaunchMode(WorkstationApplicationBean.LaunchMode mode);

    WorkstationApplicationBean.LaunchMode getLaunchMode();

    Browser getBrowser();

    void bindLifecycle(ObjectProperty<NativeLifecycle> lifecycleState);

    WorkstationApplicationBean.Display getDisplay();

    /*
     closes and disposes the window
     */
    void close();

    /**
     * Runs after the window is closed and disposed; callbacks run in the order they were added.
     */
    void whenClosed(Runnable whenClosed);


    /**
     * Passes the gateway state on to the disconnect notification bar; the bar is hidden once the gateway is running.
     */
    void setGatewayState(GatewayCommUtil.ContextState state);

    /**
     * @param isLegacySession if a legacy JFrame based dialog is running in browser frame; the notification bar is
     *                        then shown in a compact form without its header
     */
    void subscribeTimeout(IntegerProperty timeoutTimer, boolean isLegacySession);

    /**
     * Stops countdown updates but leaves the bar visible.
     */
    void unsubscribeTimeout(IntegerProperty timeoutTimer);

    /*
     * top level communication endpoint.
     */
    void setInterface(WorkstationInterface workstationInterface);

    WorkstationInterface getInterface();
}
