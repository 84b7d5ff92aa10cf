/*
 * Runs the workstation launcher's JavaFX application and chooses its first screen. A shortcut
 * launch reloads the configuration from its JSON file and shows the application list once the
 * stage appears. A default application with known gateway info gets an interrupt pane that opens
 * it in the browser and then returns to the list. Every time the list is rebuilt, background
 * services ping each application's gateway and refresh its project; secure gateways re-check
 * whenever trusted certificates change. Static helpers expose the shared launcherConfigBean so the
 * config panes can list application names, look up applications and save.
 */
package com.garvozo.ignition.launcher.workstation.ui;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.service.SimpleService;
import com.garvozo.ignition.launcher.common.ui.ErrorModal;
import com.garvozo.ignition.launcher.common.ui.GatewayMulticastMatchAlert;
import com.garvozo.ignition.launcher.common.ui.base.BaseLaunchInterruptPane;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;
import com.garvozo.ignition.launcher.common.ui.base.BaseTitleBar;
import com.garvozo.ignition.launcher.common.utils.CertificateUtilities;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;
import com.garvozo.ignition.launcher.common.utils.JsonUtils;
import com.garvozo.ignition.launcher.common.utils.SslContextFactory;
import com.garvozo.ignition.launcher.workstation.launch.WorkstationLauncher;
import com.garvozo.ignition.launcher.workstation.model.WorkstationApplicationBean;
import com.garvozo.ignition.launcher.workstation.model.WorkstationBean;
import com.garvozo.ignition.launcher.workstation.model.WorkstationGlobalConfig;
import com.garvozo.ignition.launcher.workstation.utils.BrowserUtils;
import com.garvozo.ignition.launcher.workstation.utils.WorkstationCommUtil;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

public class WorkstationApplication extends BaseLauncherApplication<WorkstationApplicationBean, WorkstationGlobalConfig, WorkstationBean> {

    @Override
    public void start(Stage stage) {
        stage.setTitle("Perspective Workstation");

        super.start(stage);

        // A shortcut launch re-reads the configuration from the JSON path. If that read fails, the
        // configuration already loaded stays in use and only a warning is logged.
        if (getShortcutLaunchBean() != null) {
            try {
                setLauncherConfigBean(JsonUtils.readObject(new File(BaseLauncher.getJsonConfigPath()), WorkstationBean.class));
            } catch (IOException e) {
                WorkstationLauncher.LOGGER.warnf("Unable to refresh configuration");
            }
        }

        // Looks up the global default application by name. The result may be null, which the next
        // branch handles.
        WorkstationApplicationBean app = getLauncherConfigBean().getApplicationConfig(getLauncherConfigBean().getGlobalLaunchConfigBean().getDefaultApplication());

        // There are three cases: a default application and no shortcut, a shortcut launch, or
        // neither.
        if (app != null && getShortcutLaunchBean() == null) {

            // With no gateway info, there is nothing to launch against, so the list is shown
            // directly.
            if (app.getGatewayInfo() != null) {
                BaseLaunchInterruptPane<WorkstationApplicationBean> launchInterruptPane = new BaseLaunchInterruptPane<>(app, this::setWorkstationPane) {
                    @Override
                    protected void handleLaunch(WorkstationApplicationBean application, Runnable onLaunchDone) {
                        // whenComplete runs whether the browser open succeeds or fails, so the
                        // launcher always returns to the application list afterwards.
                        BrowserUtils.open(application, () -> WorkstationApplication.this.setWorkstationPane(), false, WorkstationApplication.this.getLauncherConfigBean().getLinuxSandbox())
                                .whenComplete((browserWindows, throwable) ->  WorkstationApplication.this.setWorkstationPane());
                    }
                };

                setContent(launchInterruptPane);
            } else {
                setWorkstationPane();
            }
        } else if (getShortcutLaunchBean() != null) {
            // For a shortcut launch, building the list waits until the stage is shown.
            BaseLauncherApplication.onStageShown(this::setWorkstationPane);
        } else {
            // If building the list throws, the error is shown in a modal instead of propagating
            // out of start().
            try {
                setWorkstationPane();
            } catch (Throwable t) {
                new ErrorModal("Open Error", t.getMessage());
            }
        }
    }

    public void setWorkstationPane() {
        // The add callback opens the add-application window and then rebuilds the whole pane, so a
        // newly added application appears in the list.
        WorkstationPane pane = new WorkstationPane(getLauncherConfigBean(), true, () -> {
            new AddWorkstationAppWindow(getLauncherConfigBean());
            setWorkstationPane();
        });

        grabAppConfigs(pane::addApplications);

        setContent(pane);
    }

    @Override
    protected void grabAppConfigs(Runnable updateAppCards) {
        WorkstationBean launcherBean = getLauncherConfigBean();
        // The map is cleared first, so gateways of removed applications do not linger in it.
        getRecentGatewayMap().clear();

        SimpleService<Boolean> updateConfigs = new SimpleService<>(() -> {
            launcherBean.getApplicationConfigBeans().forEach(it -> {
                // putIfAbsent keeps the first application's gateway info for each address. If two
                // applications share an address, the first one in the list wins, even when its
                // info is still null.
                getRecentGatewayMap().putIfAbsent(it.getGatewayAddress(), it.getGatewayInfo());

                updateAppConfig(it);
            });

            return true;
        });
        updateConfigs.start();

        // Once all updates have been started successfully, the service is cancelled.
        updateConfigs.setOnSucceeded(event -> updateConfigs.cancel());
    }

    @Override
    protected void updateAppConfig(WorkstationApplicationBean applicationBean) {
        // Each application gets its own service, so one unreachable gateway does not delay checks
        // for the others.
        SimpleService<Boolean> appService = new SimpleService<>(() -> {
            try {
                if (applicationBean.getGatewayInfo() != null) {
                    // Marks the old status UNKNOWN before pinging, so stale state does not show
                    // while the check runs.
                    applicationBean.getGatewayInfo().setContextStatus(GatewayCommUtil.ContextState.UNKNOWN.toString());
                }
                // If the ping throws, updateProject is skipped and the gateway info keeps its
                // UNKNOWN status, except in the certificate case below.
                applicationBean.setGatewayInfo(GatewayCommUtil.pingGateway(applicationBean.getGatewayAddress(), applicationBean.getTimeout()));
                WorkstationCommUtil.updateProject(applicationBean, applicationBean.getTimeout());
            } catch (SslContextFactory.InvalidCertificateChainException e) {
                WorkstationLauncher.LOGGER.warnf("Gateway %s certificate is missing", applicationBean.getGatewayAddress());
                if (applicationBean.getGatewayInfo() != null) {
                    // Only an existing gateway info object gets the missing-certificate status;
                    // when it is null, the failure is only logged.
                    applicationBean.getGatewayInfo().setContextStatus(GatewayCommUtil.ContextState.SSL_CERTIFICATE_MISSING.toString());
                }
            } catch (WorkstationCommUtil.ProjectNotFoundException e) {
                WorkstationLauncher.LOGGER.warnf("Project %s not found on gateway", applicationBean.getProject());
            } catch (Exception e) {
                WorkstationLauncher.LOGGER.warnf("Gateway %s could not be reached", applicationBean.getGatewayAddress());
            }

            // Every path returns true, so the success handler always runs, even after a failed
            // check.
            return true;
        });

        // Re-run the check whenever the trusted certificates change
        ListChangeListener<X509Certificate> change = c -> appService.restart();
        // The certificate listener is attached only when the gateway requires SSL or its address
        // parses as secure. Plain gateways are not re-checked on certificate changes.
        appService.setOnSucceeded(event -> {
            if (applicationBean.getGatewayInfo() != null && (applicationBean.getGatewayInfo().isRequiresSsl() || GatewayAddress.parse(applicationBean.getGatewayInfo().getGatewayAddress()).isSecure())) {
                CertificateUtilities.addListener(change);
            }
        });

        appService.start();
    }

    @Override
    protected void addGateway(GatewayInfoBean gatewayInfoBean, WorkstationBean launcherConfigBean) {
        // With a null bean, the list is refreshed without opening the add-application window.
        if (gatewayInfoBean != null) {
            new AddWorkstationAppWindow(launcherConfigBean, gatewayInfoBean);
        }
        setWorkstationPane();
    }

    @Override
    protected void handleShortcut(WorkstationApplicationBean shortcutBean) {
        // Shortcut launches open the browser with no return callback.
        BrowserUtils.open(shortcutBean, null, true, getLauncherConfigBean().getLinuxSandbox());
    }

    @Override
    public void init() throws Exception {
        super.init();

        // The stylesheets are added after the base initialisation.
        addStyle(WorkstationApplication.class.getResource("/workstation.css").toExternalForm());
        addStyle(WorkstationApplication.class.getResource("/fxvk.css").toExternalForm());
    }

    @Override
    public void stop() throws IOException {
        // Shutdown is delegated to the launcher, together with the current configuration.
        WorkstationLauncher.stop(getLauncherConfigBean());
    }

    public static void save() {
        try {
            // Save failures are logged and not rethrown, so callers such as the config window
            // carry on.
            WorkstationLauncher.save((WorkstationBean) launcherConfigBean);
        } catch (IOException e) {
            WorkstationLauncher.LOGGER.errorf("Unable to save Workstation configuration", e);
        }
    }

    /**
     * Synchronized on the class, as is getApplicationNames.
     */
    public static synchronized WorkstationApplicationBean getApplication(String name) {
        return (WorkstationApplicationBean) launcherConfigBean.getApplicationConfig(name);
    }

    public static WorkstationGlobalConfig getGlobalConfig() {
        return (WorkstationGlobalConfig) launcherConfigBean.getGlobalLaunchConfigBean();
    }

    public static synchronized ObservableList<String> getApplicationNames() {
        // Builds a new list on every call, so later changes to the application list do not show up
        // in lists already returned.
        return FXCollections.observableList(launcherConfigBean.readOnlyAppList().stream().map(BaseApplicationConfig::getName).collect(Collectors.toList()));
    }

    @Override
    protected BaseTitleBar<WorkstationApplicationBean, WorkstationGlobalConfig, WorkstationBean> getTitleBar() {
        return new WorkstationTitleBar(getLauncherConfigBean(), this::setWorkstationPane);
    }

    @Override
    protected void gatewayMatchFound(GatewayInfoBean bean) {
        GatewayMulticastMatchAlert matchAlert = new GatewayMulticastMatchAlert(bean);

        Optional<ButtonType> result = matchAlert.showAndWait();

        // Only an explicit YES adds the gateway; any other button or closing the alert does
        // nothing.
        if (result.isPresent() && result.get() == ButtonType.YES) {
            addGateway(bean, getLauncherConfigBean());
        }
    }

    public static WorkstationBean getLauncherConfig() {
        return (WorkstationBean) launcherConfigBean;
    }
}
