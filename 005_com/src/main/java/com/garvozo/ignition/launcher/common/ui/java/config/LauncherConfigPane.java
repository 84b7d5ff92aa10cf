/*
 * Extends the launcher's settings pane with an auto-exit option tied to the global config's flag.
 * The option sits in a row between a spacer and a divider. The advanced settings section, which
 * receives the import class, follows it.
 */
package com.garvozo.ignition.launcher.common.ui.java.config;

import com.garvozo.ignition.launcher.common.config.java.ApplicationLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.java.GlobalLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.java.LauncherConfigBean;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.base.config.BaseLauncherConfigPane;

import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.HBox;

public class LauncherConfigPane<T extends ApplicationLaunchConfigBean, V extends LauncherConfigBean<T>> extends BaseLauncherConfigPane<T, GlobalLaunchConfigBean, V> {

    public LauncherConfigPane(V launcherConfig, Class<T> importClass, Runnable closeCallback) {
        super(launcherConfig, closeCallback);

        GlobalLaunchConfigBean globalLaunchConfigBean = launcherConfig.getGlobalLaunchConfigBean();
        // Element 1 of the returned array is the node whose value is saved; both elements go side
        // by side in the row below.
        Node[] autoExit = getBooleanConfiguration(BaseLauncher.bundleGet("Launcher.Config.AutoExit"), globalLaunchConfigBean.isAutoExitOnLaunch(), BaseLauncher.bundleGet("Launcher.Config.AutoExit.Tooltip"));
        // Boolean.parseBoolean treats anything other than a case-insensitive "true" as false.
        getNodes().put(autoExit[1], (Consumer<String>) val -> globalLaunchConfigBean.setAutoExitOnLaunch(Boolean.parseBoolean(val)));

        HBox autoExitBox = new HBox(autoExit[0], autoExit[1]);
        autoExitBox.setAlignment(Pos.CENTER_LEFT);
        autoExitBox.setSpacing(8);

        add(getSpacer(4));
        add(autoExitBox);
        add(getDivider());
        addAdvancedSettings(launcherConfig, importClass);
    }
}
