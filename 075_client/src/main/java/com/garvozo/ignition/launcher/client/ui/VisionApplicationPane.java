/*
 * Lists Vision client applications in two modes. The package-private constructor discovers
 * projects. It runs a background service against one gateway and turns each visible project added
 * to appList into a selectable card and box, preselecting a sole project. The public constructor
 * shows the saved configuration instead. addApplications groups the configured beans by gateway
 * address and builds a card pane and a list pane for each gateway. A removal from a group is
 * carried to the launcher config, to the default-application setting and to appList. loading and
 * loadingMessage feed the empty pane while discovery runs.
 */
package com.garvozo.ignition.launcher.client.ui;

import com.garvozo.ignition.launcher.client.ClientLauncher;
import com.garvozo.ignition.launcher.client.config.VisionClientApplicationBean;
import com.garvozo.ignition.launcher.client.config.VisionLauncherBean;
import com.garvozo.ignition.launcher.client.utils.VisionClientLaunchUtil;
import com.garvozo.ignition.launcher.client.utils.VisionClientLauncherCommUtil;
import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.service.SimpleService;
import com.garvozo.ignition.launcher.common.ui.base.EmptyAppPane;
import com.garvozo.ignition.launcher.common.ui.java.ApplicationPane;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;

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

public class VisionApplicationPane extends ApplicationPane<VisionClientApplicationBean, VisionLauncherBean> {

    private final LaunchLogger logger = LaunchLogger.newBuilder().build(ClientLauncher.class);
    private final ResourceBundle bundle = ResourceBundle.getBundle("launchervisionclient");
    /**
     * Used twice. It is the retry count passed to getProjectInfo, and it also caps the number of
     * service runs in startApplicationService.
     */
    public static final int MAX_RETRIES = 5;

    // state for the project discovery service
    private final ObservableList<VisionClientApplicationBean> appList = FXCollections.observableArrayList();
    /**
     * Starts with the fetching text. It is replaced only when discovery finds nothing, or when the
     * last failure carries a message.
     */
    private final StringProperty loadingMessage = new SimpleStringProperty(bundle.getString("Empty.Client.Fetching"));
    /**
     * Starts true and is set false only when discovery yields no visible project or fails for the
     * last time.
     */
    private final BooleanProperty loading = new SimpleBooleanProperty(true);

    /**
     * Only the public constructor sets this. Discovery cards are always built with launching off.
     */
    private boolean allowLaunching = false;

    // Selection pane for the projects found on a single gateway
    VisionApplicationPane(GatewayInfoBean gatewayInfoBean, VisionLauncherBean launcherConfigBean, Runnable onAddGateway) {
        super(launcherConfigBean, onAddGateway);

        setEmptyAppPane(new EmptyAppPane(loadingMessage, loading));
        // The discovery view has no footer.
        setFooter(null);
        setSimpleNavBar();
        listsPane.setSpacing(0d);

        // The listener reads only the first change with a single next(), which fits the one addAll
        // made by the success handler. A change that leaves the list empty is skipped. Cards are
        // built with launching off, editing on and no delete action.
        appList.addListener((ListChangeListener<? super VisionClientApplicationBean>) c -> {
            if (!c.getList().isEmpty()) {
                c.next();
                c.getAddedSubList().forEach(
                        app -> {
                            var card = new VisionApplicationCard(app, false, true, null);
                            var box = new VisionApplicationBox(app, false, null);
                            addSelectionOnly(card, box);

                            //Automatically select the application if it is the only one
                            if (appList.size() == 1) {
                                // appList.size() is read after the whole addAll. If three projects
                                // arrive together, none is preselected. If one arrives, both its
                                // card and its box are selected.
                                card.selectedProperty().set(true);
                                box.selectedProperty().set(true);
                            }
                        }
                );
            }
        });

        // Search for projects on the gateway
        startApplicationService(gatewayInfoBean);
        // Edit mode is set as soon as the service starts. The cards appear later, when the success
        // handler fills appList.
        editModeProperty().set(true);
    }



    /**
     * Shows the saved configuration. The empty pane offers the add button, and isLockConfiguration
     * is passed to it.
     */
    public VisionApplicationPane(VisionLauncherBean launcherConfigBean, boolean allowLaunching, Runnable onAddGateway) {
        super(launcherConfigBean, onAddGateway);
        this.allowLaunching = allowLaunching;
        setEmptyAppPane(
                new EmptyAppPane(
                        bundle.getString("Empty.Client.Configuration"),
                        bundle.getString("Empty.Client.Configuration.Details"),
                        "/images/no_configured.png",
                        bundle.getString("Button.Add"),
                        onAddGateway,
                        getLauncherConfigBean().getGlobalLaunchConfigBean().isLockConfiguration()));
        addApplications();
    }

    @Override
    public void addApplications() {
        // Clearing appList and the displayed apps first lets repeated calls rebuild without
        // duplicates. In this mode appList has no listener, so clearing it builds or removes no
        // cards.
        appList.clear();
        removeAllApps();

        List<VisionClientApplicationBean> beans = getLauncherConfigBean().getApplicationConfigBeans();
        // groupingBy keeps each gateway's beans in configuration order but promises no order
        // between gateways. A bean with a null gateway address makes collect throw
        // NullPointerException.
        Map<String, List<VisionClientApplicationBean>> gatewayToApps = beans
                .stream()
                .collect(Collectors.groupingBy(BaseApplicationConfig::getGatewayAddress));
        gatewayToApps.forEach((key, value) -> {
            // The observable list wraps the grouped list. The card pane and the list pane share
            // it, so a delete from either pane passes through the one listener below.
            ObservableList<VisionClientApplicationBean> apps = FXCollections.observableList(value);
            appList.addAll(apps);

            boolean allowEdits = !getLauncherConfigBean().getGlobalLaunchConfigBean().isLockConfiguration();

            VisionGatewayApplicationCardPane cardPane
                    = new VisionGatewayApplicationCardPane(apps, allowLaunching, allowEdits);
            // Both panes bind to the same edit mode, favorites and selection.
            cardPane.bind(editModeProperty(), favoritesProperty(), getSelected());

            VisionGatewayApplicationListPane listPane
                    = new VisionGatewayApplicationListPane(apps);
            listPane.bind(editModeProperty(), favoritesProperty(), getSelected());

            addGatewayApplicationTitledPanes(cardPane, listPane);

            // Each removed bean is dropped from the launcher config. If its name was the default
            // application, the default is cleared. The bean is also taken out of appList. When a
            // gateway's last app is deleted, apps is empty and both of its titled panes are
            // removed.
            apps.addListener((ListChangeListener<VisionClientApplicationBean>) c -> {
                c.next();

                c.getRemoved().forEach(app -> {

                    getLauncherConfigBean().removeApplicationConfig(app);
                    if (app.getName().equals(getLauncherConfigBean().getGlobalLaunchConfigBean().
                            getDefaultApplication())) {
                        getLauncherConfigBean().getGlobalLaunchConfigBean().setDefaultApplication(null);
                    }
                    appList.remove(app);
                });

                if (apps.isEmpty()) removeGatewayApplicationTitledPanes(cardPane, listPane);
            });
        });
    }

    @Override
    protected void launch(VisionClientApplicationBean application) {
        VisionClientLaunchUtil.launchApplication(application, false);
    }

    private void startApplicationService(GatewayInfoBean gatewayInfoBean) {
        logger.debugf("application info service started for gateway %s",
                gatewayInfoBean.getGatewayAddress());

        // Failures are counted from 1, and getAndIncrement compares before it increments. Failures
        // 1 to 4 restart the service, and the fifth stops it. That gives at most five runs, each
        // passing MAX_RETRIES to getProjectInfo.
        AtomicInteger failCount = new AtomicInteger(1);
        Service<ObservableList<VisionClientApplicationBean>> service = new SimpleService<>(() -> FXCollections.observableArrayList(
                VisionClientLauncherCommUtil.getProjectInfo(gatewayInfoBean.getGatewayAddress(), MAX_RETRIES)));

        service.setOnSucceeded(e -> {
            @SuppressWarnings("unchecked") ObservableList<VisionClientApplicationBean> applicationBeans
                    = (ObservableList<VisionClientApplicationBean>) e.getSource().getValue();
            // Hidden projects are filtered out before the add, so they never become cards. If
            // every project is hidden, the "no launchable projects" message is shown.
            appList.addAll(applicationBeans.filtered(applicationBean -> !applicationBean.isHidden()));
            if (appList.isEmpty()) {
                loading.set(false);
                loadingMessage.set(bundle.getString("No.Launchable.Projects"));
            }
        });

        // After the last retry the service is cancelled and loading stops, showing the failure
        // message when one is available.
        service.setOnFailed(e -> {
            if (failCount.getAndIncrement() < MAX_RETRIES)
                service.restart();
            else {
                service.cancel();
                loading.set(false);
                // The message is replaced only when the exception has a localized message.
                // Otherwise the fetching text stays while loading is false.
                Throwable error = service.getException();
                if (error != null && error.getLocalizedMessage() != null) {
                    loadingMessage.set(error.getLocalizedMessage());
                }
            }
        });

        service.start();
    }
}
