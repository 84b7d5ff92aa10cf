package com.garvozo.ignition.launcher.workstation.ui;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.service.SimpleService;
import com.garvozo.ignition.launcher.common.ui.base.BaseApplicationPane;
import com.garvozo.ignition.launcher.common.ui.base.EmptyAppPane;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.garvozo.ignition.launcher.workstation.launch.WorkstationLauncher;
import com.garvozo.ignition.launcher.workstation.model.WorkstationApplicationBean;
import com.garvozo.ignition.launcher.workstation.model.WorkstationBean;
import com.garvozo.ignition.launcher.workstation.model.WorkstationGlobalConfig;
import com.garvozo.ignition.launcher.workstation.utils.BrowserUtils;
import com.garvozo.ignition.launcher.workstation.utils.WorkstationCommUtil;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;

public class WorkstationPane extends BaseApplicationPane<WorkstationApplicationBean, WorkstationGlobalConfig,
    WorkstationBean> {

    private final LaunchLogger logger = LaunchLogger.newBuilder().build(WorkstationLauncher.class);

    private final ResourceBundle bundle = ResourceBundle.getBundle("workstation");

    private final ObservableList<WorkstationApplicationBean> appList = FXCollections.observableArrayList();

    private final StringProperty loadingMessage = new SimpleStringProperty(bundle.getString(
        "Empty.Workstation.Fetching"));
    private final BooleanProperty loading = new SimpleBooleanProperty(true);

    private boolean allowLaunching = false;

    /**
     * Populates the app list and builds the UI from the projects of the given gateway
     * <p>
     * starts a service that fetches the projects, retrying a few times on failure
     */
    WorkstationPane(GatewayInfoBean gatewayInfoBean,
                    WorkstationBean launcherConfigBean,
                    Runnable onAddGateway) {
        super(launcherConfigBean, onAddGateway);
        setEmptyAppPane(new EmptyAppPane(loadingMessage, loading));
        // A null footer leaves the gateway-import pane without the footer bar.
        setFooter(null);
        listsPane.setSpacing(0);
        setSimpleNavBar();

        //add a card and box every time new items are added to the list
        appList.addListener((ListChangeListener<WorkstationApplicationBean>) c -> {
            // Only the first change in the batch is read; a clear() leaves the list empty and is
            // skipped, so next() is never called on it.
            if (!c.getList().isEmpty()) {
                c.next();
                //populates app card ui
                c.getAddedSubList().forEach(app -> {
                    WorkstationApplicationCard card = new WorkstationApplicationCard(app, false, true, null);
                    WorkstationApplicationBox box = new WorkstationApplicationBox(app, false, null);
                    addSelectionOnly(card, box);

                    //automatically select the only app if it is the only app being added to the pane
                    if (appList.size() == 1) {
                        card.selectedProperty().set(true);
                        box.selectedProperty().set(true);
                    }
                });
            }
        });
        startApplicationService(gatewayInfoBean);
        // Edit mode is turned on after the fetch starts; the cards built from this list allow
        // selection only, not launching.
        editModeProperty().set(true);
    }

    /**
     * Builds the WorkstationPane from the applications saved in the config bean
     *
     * @param launcherConfigBean the config bean whose applications are shown
     * @param allowLaunching     whether the application cards allow launching
     * @param onAddGateway       the action run when adding a gateway
     */
    public WorkstationPane(WorkstationBean launcherConfigBean, boolean allowLaunching, Runnable onAddGateway) {


        super(launcherConfigBean, onAddGateway);

        this.allowLaunching = allowLaunching;

        setEmptyAppPane(new EmptyAppPane(bundle.getString("Empty.Workstation.Configuration"), bundle.getString(
            "Empty.Workstation.Configuration.Details"), "/images/no_configured.png", bundle.getString("Button.Add"),
            onAddGateway, getLauncherConfigBean()
            .getGlobalLaunchConfigBean()
            .isLockConfiguration()));

        addApplications();
    }

    @Override
    public void addApplications() {
        // Both the backing list and the UI are cleared first, so calling this again rebuilds
        // everything instead of adding duplicates.
        appList.clear();
        removeAllApps();

        List<WorkstationApplicationBean> beans =
            getLauncherConfigBean().getApplicationConfigBeans();

        //group all WorkstationApplicationBeans by gateway address
        Map<String, List<WorkstationApplicationBean>> gatewayToApps =
            beans.stream().collect(Collectors.groupingBy(BaseApplicationConfig::getGatewayAddress));

        gatewayToApps.forEach((key, value) -> {
            // Wraps the grouped list without copying, so removing an app through the panes also
            // changes the group list and fires the listener below.
            ObservableList<WorkstationApplicationBean> apps = FXCollections.observableList(value);

            appList.addAll(apps);

            // Read for each gateway but the same global lock flag applies to all of them.
            boolean allowEdits = !getLauncherConfigBean().getGlobalLaunchConfigBean().isLockConfiguration();

            WorkstationGatewayAppCardPane cardPane =
                new WorkstationGatewayAppCardPane(apps, allowLaunching, allowEdits);

            WorkstationGatewayAppListPane listPane =
                new WorkstationGatewayAppListPane(apps);

            cardPane.bind(editModeProperty(), favoritesProperty(), getSelected());
            listPane.bind(editModeProperty(), favoritesProperty(), getSelected());

            addGatewayApplicationTitledPanes(cardPane, listPane);

            //listens for app removal from the apps list
            apps.addListener((ListChangeListener<WorkstationApplicationBean>) c -> {
                // Only the first change in the batch is handled, so only removals from that first
                // change reach the config bean.
                c.next();

                c.getRemoved().forEach(app -> {
                    getLauncherConfigBean().removeApplicationConfig(app);

                    //in case we removed the default app, make sure to remove the default app name saved in the global bean
                    if (app.getName().equals(
                        getLauncherConfigBean().getGlobalLaunchConfigBean().getDefaultApplication())) {

                        getLauncherConfigBean().getGlobalLaunchConfigBean().setDefaultApplication(null);
                    }

                    cardPane.uiContexts().removeIf(it -> it.getApplicationConfig().equals(app));
                    listPane.uiContexts().removeIf(it -> it.getApplicationConfig().equals(app));
                    // Keeps appList in step with the config so that it holds only apps that are
                    // still configured.
                    appList.remove(app);
                });

                // When the last app of a gateway is removed, that gateway's panes are taken off
                // the screen too.
                if (apps.isEmpty()) {
                    removeGatewayApplicationTitledPanes(cardPane, listPane);
                }
            });
        });
    }

    @Override
    protected void launch(WorkstationApplicationBean application) {
        BrowserUtils.open(application, null, false,
            WorkstationApplication.getLauncherConfig().getLinuxSandbox());
    }

    private void startApplicationService(GatewayInfoBean gatewayInfoBean) {
        logger.debugf("application info service started for gateway %s", gatewayInfoBean.getGatewayAddress());
        // Starts at 1 so the check below allows four restarts, giving five fetch attempts in all
        // before the service is cancelled.
        AtomicInteger failCount = new AtomicInteger(1);
        Service<ObservableList<WorkstationApplicationBean>> service = new SimpleService<>(() ->
            FXCollections.observableArrayList(WorkstationCommUtil.getProjectInfo(gatewayInfoBean,
                WorkstationLauncher.TIMEOUT)));


        service.setOnSucceeded(e -> {
            appList.addAll(service.getValue());

            // An empty result only switches the empty pane to the no-projects message; a non-empty
            // one builds cards through the appList listener.
            if (appList.isEmpty()) {
                loading.set(false);
                loadingMessage.set(bundle.getString("No.Launchable.Projects"));
            }
        });

        service.setOnFailed(e -> {
            // Reads and then bumps the count, so values 1 to 4 restart and the fifth failure
            // cancels and stops loading, showing the failure message when one is available.
            if (failCount.getAndIncrement() < 5) {
                service.restart();
            } else {
                service.cancel();
                loading.set(false);
                Throwable error = service.getException();
                if (error != null && error.getLocalizedMessage() != null) {
                    loadingMessage.set(error.getLocalizedMessage());
                }
            }
        });

        service.start();
    }

}
