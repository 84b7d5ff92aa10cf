/*
 * Runs the JavaFX launcher window for Vision client applications. On start it can reload the saved
 * configuration, then shows either a launch-interrupt pane for the default application or the
 * application list. The list pane is rebuilt through setVisionPane whenever an application or
 * gateway is added or the settings action runs. grabAppConfigs refreshes each stored application's
 * gateway details on a background service. Shortcut launches go through VisionClientLaunchUtil,
 * while saving and shutdown are handed to ClientLauncher using the static launcher configuration
 * shared with other classes.
 */
package com.garvozo.ignition.launcher.client.ui;

import com.garvozo.ignition.launcher.client.ClientLauncher;
import com.garvozo.ignition.launcher.client.config.VisionClientApplicationBean;
import com.garvozo.ignition.launcher.client.config.VisionLauncherBean;
import com.garvozo.ignition.launcher.client.utils.VisionClientLaunchUtil;
import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.java.ApplicationLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.java.GlobalLaunchConfigBean;
import com.garvozo.ignition.launcher.common.launch.Launcher;
import com.garvozo.ignition.launcher.common.model.Version;
import com.garvozo.ignition.launcher.common.service.SimpleService;
import com.garvozo.ignition.launcher.common.ui.GatewayMulticastMatchAlert;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;
import com.garvozo.ignition.launcher.common.ui.base.BaseTitleBar;
import com.garvozo.ignition.launcher.common.ui.java.LauncherApplication;
import com.garvozo.ignition.launcher.common.utils.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

public class VisionLauncherApplication extends LauncherApplication<VisionClientApplicationBean, VisionLauncherBean> {

    @Override
    public void start(Stage stage) {
        super.start(stage);

        // When started from a shortcut, the configuration is re-read from the JSON file so the
        // launch sees current settings; on IOException the bean loaded by super.start stays in use
        // and only a warning is logged.
        if(getShortcutLaunchBean() != null){
            try {
                setLauncherConfigBean(JsonUtils.readObject(new File(Launcher.getJsonConfigPath()), VisionLauncherBean.class));
            } catch (IOException e) {
                ClientLauncher.LOGGER.warnf("Unable to refresh launcher configuration");
            }
        }

        /*
        Display the Launch Interrupt Window if a default application is set.
         */
        VisionClientApplicationBean app = getLauncherConfigBean().getApplicationConfig(getLauncherConfigBean().getGlobalLaunchConfigBean().getDefaultApplication());
        // Three cases: if there is a default application and no shortcut, the interrupt pane is
        // shown and its callback opens the list later; if there is a shortcut, building the list
        // waits until the stage is shown; otherwise the list is shown at once.
        if(app != null && getShortcutLaunchBean() == null){
            var launchInterruptPane = new LaunchInterruptPane(app, this::setVisionPane);
            setContent(launchInterruptPane);

        }else if(getShortcutLaunchBean() != null){
            BaseLauncherApplication.onStageShown(this::setVisionPane);
        } else {
            setVisionPane();
        }
    }

    /**
     * Each call builds a new pane from the current configuration and replaces the window content;
     * the add callback opens the add window and then calls setVisionPane again, so the pane is
     * rebuilt from the configuration.
     */
    public void setVisionPane(){
        var applicationPane = new VisionApplicationPane(
                getLauncherConfigBean(),
                true,
                () -> {
                    new AddVisionClientAppWindow(getLauncherConfigBean());
                    setVisionPane();
                });

        grabAppConfigs(applicationPane::addApplications);

        setContent(applicationPane);
    }

    @Override
    protected void grabAppConfigs(Runnable displayCardsInPane) {
        VisionLauncherBean launcherBean = getLauncherConfigBean();
        // The recent-gateway map is emptied and then filled again from every stored application;
        // putIfAbsent keeps the first application's gateway info when several share an address.
        getRecentGatewayMap().clear();

        SimpleService<Boolean> updateConfigs = new SimpleService<>(() -> {
            launcherBean.getApplicationConfigBeans().forEach(it -> {
                getRecentGatewayMap().putIfAbsent(it.getGatewayAddress(), it.getGatewayInfo());
                // The fallback link is set again by name on each refresh, using whatever the
                // current configuration returns for that name.
                it.setFallbackApplication(launcherBean.getApplicationConfig(it.getFallbackApplicationName()));

                updateAppConfig(it);
            });

            return true;
        });
        updateConfigs.start();
        // Once the refresh callable returns true, the finished service is cancelled.
        updateConfigs.setOnSucceeded((e) -> updateConfigs.cancel());
    }

    @Override
    protected void updateAppConfig(VisionClientApplicationBean applicationBean) {
        // Gives the base class a supplier that asks the application's own gateway for its current
        // project info.
        super.updateAppConfig(applicationBean,() -> VisionClientLaunchUtil.retrieveFromGateway(applicationBean));
    }

    @Override
    protected void addGateway(GatewayInfoBean gatewayInfoBean, VisionLauncherBean launcherConfigBean) {
        // A null gateway skips the add window, but the list pane is still rebuilt.
        if( gatewayInfoBean != null ) {
            new AddVisionClientAppWindow(launcherConfigBean, gatewayInfoBean);
        }
        setVisionPane();
    }

    @Override
    protected void handleShortcut(VisionClientApplicationBean shortcutBean) {

        String fallbackName = shortcutBean.getFallbackApplicationName();
        // An empty fallback name means there is no fallback; a name that is not in the
        // configuration only logs a warning, and the shortcut launches without a fallback.
        if (!"".equals(fallbackName)) {
            ApplicationLaunchConfigBean fallback;
            if ((fallback = getLauncherConfigBean().getApplicationConfig(fallbackName)) != null) {
                shortcutBean.setFallbackApplication(fallback);
            } else {
                ClientLauncher.LOGGER.warnf("fallback application '%s' doesn't exist", fallbackName);
            }
        }

        // Implicit exit is turned off so that closing the last window does not end the JavaFX
        // runtime mid-launch; whenComplete turns it back on whether the future completes normally
        // or with an exception.
        Platform.setImplicitExit(false);
        VisionClientLaunchUtil.launchApplication(
                shortcutBean, true
        ).whenComplete((success, thrown) -> Platform.setImplicitExit(true));

    }

    @Override
    public void init() throws Exception {
        super.init();

        addStyle(VisionLauncherApplication.class.getResource("/client-launcher.css").toExternalForm());

        // The development stylesheet is added after the base one, and only when the launcher
        // version parses as a development build.
        if (Version.parse(Launcher.VERSION).isDev()) {
            addStyle(VisionLauncherApplication.class.getResource("/dev-client-launcher.css").toExternalForm());
        }
    }

    @Override public void stop() throws IOException {
        // Shutdown hands the current configuration bean to ClientLauncher.stop instead of running
        // the base stop logic.
        ClientLauncher.stop(getLauncherConfigBean());
    }

    public static void save() {
        try {
            // Failures are logged, not rethrown, so callers such as the settings window continue
            // after a failed save.
            ClientLauncher.save(getLauncherConfig());
        } catch (IOException e) {
            ClientLauncher.LOGGER.errorf("Unable to save Workstation configuration", e);
        }
    }

    public static VisionLauncherBean getLauncherConfig() {
        // Casts the static launcherConfigBean field, which lets static callers such as save and
        // VisionClientLaunchUtil reach the configuration without an instance.
        return (VisionLauncherBean) launcherConfigBean;
    }

    @Override
    protected BaseTitleBar<VisionClientApplicationBean, GlobalLaunchConfigBean, VisionLauncherBean> getTitleBar() {
        // The title bar's settings callback rebuilds the list pane with setVisionPane.
        return new VisionLauncherTitleBar(getLauncherConfigBean(), this::setVisionPane);
    }

    @Override
    protected void gatewayMatchFound(GatewayInfoBean bean){
        var matchAlert = new GatewayMulticastMatchAlert(bean);
        Optional<ButtonType> result = matchAlert.showAndWait();

        // Only an explicit YES adds the gateway; closing the alert or choosing any other button
        // leaves the configuration unchanged.
        if (result.isPresent() && result.get() == ButtonType.YES) {
            addGateway(bean, getLauncherConfigBean());
        }
    }


}
