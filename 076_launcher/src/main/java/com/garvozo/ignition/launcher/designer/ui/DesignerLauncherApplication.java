/*
 * JavaFX application behind the Designer launcher window. On start it re-reads the JSON config
 * when launched from a shortcut, then shows one of three panes: an interrupt pane offering to
 * launch the default application, a designer pane deferred until the stage is shown for shortcut
 * launches, or the designer pane directly. The designer pane lists the stored application configs,
 * and each config is refreshed by asking its gateway for designer info. Gateways come from the add
 * window or from a multicast match alert. Each new gateway becomes a stored bean that is then
 * refreshed, and the pane is rebuilt. The static save and getLauncherConfig methods expose the
 * shared launcher config bean to the title bar and the launch utilities.
 */
package com.garvozo.ignition.launcher.designer.ui;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.java.ApplicationLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.java.GlobalLaunchConfigBean;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.model.Version;
import com.garvozo.ignition.launcher.common.service.SimpleService;
import com.garvozo.ignition.launcher.common.ui.GatewayMulticastMatchAlert;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;
import com.garvozo.ignition.launcher.common.ui.base.BaseTitleBar;
import com.garvozo.ignition.launcher.common.ui.java.LauncherApplication;
import com.garvozo.ignition.launcher.common.utils.JsonUtils;
import com.garvozo.ignition.launcher.designer.DesignerLauncher;
import com.garvozo.ignition.launcher.designer.config.DesignerApplicationBean;
import com.garvozo.ignition.launcher.designer.config.DesignerLauncherBean;
import com.garvozo.ignition.launcher.designer.utils.DesignerLaunchUtil;
import com.garvozo.ignition.launcher.designer.utils.DesignerLauncherCommUtil;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

public class DesignerLauncherApplication extends LauncherApplication<DesignerApplicationBean, DesignerLauncherBean> {

    @Override
    public void start(Stage stage) {
        super.start(stage);

        // A shortcut launch reloads the config file so the pane shows what is saved on disk. If
        // the read fails, the bean already loaded is kept and only a warning is logged.
        if (getShortcutLaunchBean() != null) {
            try {
                setLauncherConfigBean(JsonUtils.readObject(new File(BaseLauncher.getJsonConfigPath()),
                    DesignerLauncherBean.class));
            } catch (IOException e) {
                DesignerLauncher.LOGGER.warnf("Unable to refresh launcher configuration");
            }
        }

        // Looks up the application named as the global default; the result is null-checked below
        // before it is used.
        DesignerApplicationBean app = getLauncherConfigBean().getApplicationConfig(getLauncherConfigBean()
            .getGlobalLaunchConfigBean()
            .getDefaultApplication());
        // A default application is offered only for normal starts. Shortcut starts wait for the
        // stage so the pane is built once the window exists.
        if (app != null && getShortcutLaunchBean() == null) {
            // The launcher has a default application, so offer to launch it
            setContent(new LaunchInterruptPane(app, this::setDesignerPane));
        } else if (getShortcutLaunchBean() != null) {
            // Launched from a shortcut; show the designer pane once the stage is shown
            BaseLauncherApplication.onStageShown(this::setDesignerPane);
        } else {
            setDesignerPane();
        }
    }

    /**
     * Builds a fresh pane from the current config on every call. It serves as the cancel callback
     * of the interrupt pane, the settings callback of the title bar, and the final step of
     * addGateway.
     */
    private void setDesignerPane() {
        DesignerApplicationPane applicationPane = new DesignerApplicationPane(getLauncherConfigBean(),
            this::onAddGateway);
        grabAppConfigs(applicationPane::addApplications);
        setContent(applicationPane);
    }

    private void onAddGateway() {
        // The window hands back the entered gateway info. addGateway accepts null and then only
        // rebuilds the pane.
        new AddDesignerAppWindow(gwInfoBean -> addGateway(gwInfoBean, getLauncherConfigBean()));
    }

    @Override
    protected void addGateway(GatewayInfoBean gatewayInfoBean, DesignerLauncherBean launcherBean) {
        if (gatewayInfoBean != null) {
            // The bean is built in two steps: first one named after the gateway's platform name
            // carrying its gateway info, then a copy merged with the global client defaults. Only
            // that second bean is stored and refreshed.
            DesignerApplicationBean applicationBean = new DesignerApplicationBean(gatewayInfoBean.getPlatformName());
            applicationBean.setGatewayInfo(gatewayInfoBean);
            DesignerApplicationBean realBean = new DesignerApplicationBean(applicationBean.getName(),
                applicationBean,
                launcherBean.getGlobalLaunchConfigBean().getClientDefaults());
            launcherBean.addApplicationConfig(realBean, true);
            updateAppConfig(realBean);
        }
        // Runs even for a null bean, so the pane is rebuilt after the add window is dismissed too.
        setDesignerPane();
    }

    @Override
    protected void grabAppConfigs(Runnable updateAppCards) {
        DesignerLauncherBean launcherBean = getLauncherConfigBean();
        // Each configured application is refreshed in turn inside one SimpleService task, with one
        // gateway request per bean.
        SimpleService<Boolean> updateConfigs = new SimpleService<>(() -> {
            launcherBean.getApplicationConfigBeans().forEach(this::updateAppConfig);
            return true;
        });
        updateConfigs.start();
        updateConfigs.setOnSucceeded(event -> updateConfigs.cancel());
    }

    @Override
    protected void updateAppConfig(DesignerApplicationBean applicationBean) {
        // The supplier queries the bean's gateway with the bean's timeout. A null answer becomes
        // an empty Optional.
        super.updateAppConfig(applicationBean,
            () -> Optional.ofNullable(DesignerLauncherCommUtil.getDesignerInfo(applicationBean.getGatewayAddress(),
                applicationBean.getTimeout())));
    }

    @Override
    protected void handleShortcut(DesignerApplicationBean shortcutBean) {
        // An empty fallback name means no fallback. A named fallback that is missing from the
        // config is logged, and the launch goes ahead without it.
        String fallbackName = shortcutBean.getFallbackApplicationName();
        if (!"".equals(fallbackName)) {
            ApplicationLaunchConfigBean fallback =
                getLauncherConfigBean().getApplicationConfig(fallbackName);
            if (fallback != null) {
                shortcutBean.setFallbackApplication(fallback);
            } else {
                DesignerLauncher.LOGGER.warnf("fallback application '%s' doesn't exist", fallbackName);
            }
        }

        // Temporarily set implicit exit to false, so we can take appropriate action if this launch doesn't work
        Platform.setImplicitExit(false);
        // The completion handler restores implicit exit whether the launch succeeded, returned
        // false or threw.
        DesignerLaunchUtil.launchApplication(shortcutBean, true)
            .whenComplete((success, thrown) -> Platform.setImplicitExit(true));
    }

    @Override
    public void init() throws Exception {
        super.init();
        // The base stylesheet is always added. The dev stylesheet is layered on top only when the
        // launcher version parses as a dev build.
        addStyle(DesignerLauncherApplication.class.getResource("/designer-launcher.css").toExternalForm());

        if (Version.parse(BaseLauncher.VERSION).isDev()) {
            addStyle(DesignerLauncherApplication.class
                .getResource("/dev-designer-launcher.css")
                .toExternalForm());
        }
    }

    @Override
    public void stop() throws IOException {
        DesignerLauncher.stop(getLauncherConfigBean());
    }

    public static void save() {
        try {
            // A failed save is logged, not rethrown, so callers such as the config window's save
            // carry on.
            DesignerLauncher.save(getLauncherConfig());
        } catch (IOException e) {
            DesignerLauncher.LOGGER.errorf("Unable to save Designer configuration", e);
        }
    }

    public static DesignerLauncherBean getLauncherConfig() {
        // Casts the shared config field inherited from the base application so static callers get
        // the designer type.
        return (DesignerLauncherBean)launcherConfigBean;
    }

    @Override
    protected BaseTitleBar<DesignerApplicationBean, GlobalLaunchConfigBean, DesignerLauncherBean> getTitleBar() {
        // The settings action of the title bar rebuilds the designer pane.
        return new DesignerTitleBar(getLauncherConfigBean(), this::setDesignerPane);
    }

    @Override
    protected void gatewayMatchFound(GatewayInfoBean bean) {
        GatewayMulticastMatchAlert matchAlert = new GatewayMulticastMatchAlert(bean);

        // Blocks until the user answers. Only an explicit YES adds the gateway; any other button
        // or closing the dialog adds nothing.
        Optional<ButtonType> result = matchAlert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.YES) {
            addGateway(bean, getLauncherConfigBean());
        }
    }
}
