/*
 * Hosts the launcher's JavaFX window and the gateway data behind it, keeping shared UI nodes,
 * gateway maps and the pane history in static fields so other classes can reach them. A config
 * bean must be supplied through setLauncherConfigBean before init runs. Then init loads recent
 * gateways, starts a thread pool and begins polling localhost, and start builds the window,
 * handles any shortcut launch, shows queued pre-launch errors and starts multicast discovery.
 * Multicast and localhost findings go into one observable map and saved applications into another;
 * a five-second task refreshes entries still marked "Checking..." and drops or flags gateways that
 * keep failing.
 */
package com.garvozo.ignition.launcher.common.ui;

import com.garvozo.ignition.launcher.common.config.ApplicationLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.LauncherConfigBean;
import com.garvozo.ignition.launcher.common.launch.Launcher;
import com.garvozo.ignition.launcher.common.utils.ApplicationHandler;
import com.garvozo.ignition.launcher.common.utils.CertificateUtilities;
import com.garvozo.ignition.launcher.common.utils.DaemonThreadFactory;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;
import com.garvozo.ignition.launcher.common.utils.GatewayInfoRetrieverService;
import com.garvozo.ignition.launcher.common.utils.JsonUtils;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.garvozo.ignition.launcher.common.utils.LaunchUtil;
import com.garvozo.ignition.launcher.common.utils.MulticastReceiverService;
import com.garvozo.ignition.launcher.common.utils.SimpleScheduledService;
import com.garvozo.ignition.launcher.common.utils.SimpleService;
import com.garvozo.ignition.launcher.common.utils.SslContextFactory;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableMap;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.net.ssl.SSLHandshakeException;

/**
 * Base Launcher Application that contains scene graph root, transition framework, and application data.
 * <code>LauncherApplication</code> is abstract and requires sub classing.
 */

public abstract class LauncherApplication<T extends ApplicationLaunchConfigBean> extends Application {

    /**
     * Kept per instance, unlike most state here, and used for startup, discovery and
     * gateway-refresh messages.
     */
    private LaunchLogger logger = LaunchLogger.newBuilder().build(LauncherApplication.class);

    /**
     * Size of the fixed pool that runs gateway lookups, so at most 15 of them run at once and the
     * rest wait in its queue.
     */
    private static final int MAX_THREADS = 15;
    /**
     * Preferred viewport size of the main scroll pane, in pixels.
     */
    public static final int INTERIOR_W = 780;
    public static final int INTERIOR_H = 600;

    /**
     * Shared with every static helper below, so calling any of them before setLauncherConfigBean
     * throws a NullPointerException.
     */
    private static LauncherConfigBean launcherConfigBean;
    private static Stage stage;
    private static HostServices hostServices;
    private static ScrollPane scrollPane;
    private static GridPane gridPane;
    private static StackPane resizeOverlay;
    private static Stack<BasePane> previousPanes;
    protected static TitleBar titleBar;

    /**
     * Gateways found by multicast or on localhost, keyed by gateway address; entries that keep
     * failing are removed.
     */
    private static final ObservableMap<String, GatewayInfoBean> multiCastGatewayMap =
        FXCollections.observableMap(new HashMap<>());
    /**
     * Gateways of saved applications, keyed by address; entries that keep failing are kept and get
     * a failure status instead.
     */
    private static final ObservableMap<String, GatewayInfoBean> recentGatewayMap =
        FXCollections.observableMap(new HashMap<>());
    /**
     * Failure count per gateway address. It is only read and written in service callbacks on the
     * FX thread, so it needs no locking.
     */
    private Map<String, Integer> communicationFailMap = new HashMap<>();
    /**
     * Backs the static filter accessors; callers can bind to or listen on it through
     * filterStringProperty.
     */
    private static SimpleStringProperty filterString = new SimpleStringProperty("");

    private ExecutorService gatewayInfoUpdaterExecutor;
    private MulticastReceiverService receiver;
    private SimpleScheduledService<GatewayInfoBean> localHostService;

    private static List<String> styles = new ArrayList<>();

    /**
     * A LinkedHashMap keeps errors in the order they were added. Adding a title that is already
     * present replaces its message but keeps its original position.
     */
    private static Map<String, String> PRE_LAUNCH_ERRORS = new LinkedHashMap<>();
    private static ApplicationLaunchConfigBean shortcutLaunchBean;
    /**
     * Once true it stays true, and every queued error modal then exits the application when
     * closed.
     */
    private static boolean HALT_STARTUP = false;

    public static boolean autoExitOnClientLaunch() {
        // Reads the global flag from the shared config bean, so it fails if no bean has been set.
        return launcherConfigBean.getGlobalLaunchConfigBean().isAutoExitOnLaunch();
    }

    public static <T extends ApplicationLaunchConfigBean> void setLauncherConfigBean(
        LauncherConfigBean<T> launcherConfigBean) {
        LauncherApplication.launcherConfigBean = launcherConfigBean;
    }

    public static void addPreLaunchError(String title, String message, boolean haltStartup) {
        // Errors added after start has run are stored but never shown, because start reads this
        // map only once.
        PRE_LAUNCH_ERRORS.put(title, message);
        // The OR makes halting sticky: one halting error is enough, and a later non-halting call
        // cannot clear it.
        HALT_STARTUP = HALT_STARTUP || haltStartup;
    }

    public static void setShortcutLaunchBean(ApplicationLaunchConfigBean bean) {
        shortcutLaunchBean = bean;
    }

    public static ApplicationLaunchConfigBean getShortcutLaunchBean() {
        return shortcutLaunchBean;
    }

    @Override
    public void init() throws Exception {
        super.init();
        // Each saved application adds its gateway keyed by address, so two applications on the
        // same gateway leave a single entry holding the bean of the later one.
        launcherConfigBean.getApplicationConfigBeans().forEach(app -> {
            GatewayInfoBean gatewayInfoBean = ((ApplicationLaunchConfigBean) app).getGatewayInfo();
            recentGatewayMap.put(gatewayInfoBean.getGatewayAddress(), gatewayInfoBean);
        });

        // Has to exist before any call to setContent or returnToLastBasePane, which push onto and
        // pop from this stack.
        setPreviousPanes(new Stack<>());
        // Added before any scene is built, so sceneCssWrapper copies it into the main scene.
        addStyle(LauncherApplication.class.getResource("/common.css").toExternalForm());

        // Daemon threads from this factory do not keep the JVM running after the window closes.
        gatewayInfoUpdaterExecutor = Executors.newFixedThreadPool(MAX_THREADS, new DaemonThreadFactory());
        // getTitleBar is the subclass hook. It is called here, before start, so the bar exists
        // when start places it in row 0.
        setTitleBar(getTitleBar());
        // Polling starts here rather than in start, so a local gateway can be found while the
        // window is still being built.
        checkForLocalhost();
    }

    @Override
    public void start(Stage stage) {
        try {

            setStage(stage);
            setHostServices(getHostServices());

            stage.getIcons().add(
                new Image(LauncherApplication.class.getResource("/images/launcher.png").toExternalForm()));
            // The title is "Ignition " followed by a constant from Launcher.
            stage.setTitle("Ignition " + Launcher.LAUNCHER_EXEC_MAC);

            // The grid sits inside this StackPane, so modals can be layered above the whole
            // window.
            setResizeOverlay(new StackPane());
            setGridPane(new GridPane());
            gridPane.getStyleClass().add("off-white-background");

            // Top titleBar
            gridPane.add(titleBar, 0, 0);

            // Main content scroll pane
            ColumnConstraints columnConstraints = new ColumnConstraints();
            // A single growing column lets the title bar, nav bar and scroll pane stretch to the
            // window width.
            columnConstraints.setFillWidth(true);
            columnConstraints.setHgrow(Priority.ALWAYS);
            gridPane.getColumnConstraints().add(columnConstraints);

            setScrollPane(new ScrollPane());
            scrollPane.getStyleClass().add("off-white-background");
            // Sets the starting size of the content area. Since the window is not sized anywhere
            // else, this shapes its initial size.
            scrollPane.setPrefViewportHeight(INTERIOR_H);
            scrollPane.setPrefViewportWidth(INTERIOR_W);
            // Horizontal scrolling is turned off and fitToWidth is on, so panes are squeezed to
            // the viewport width and never scroll sideways.
            scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            scrollPane.setFitToWidth(true);
            scrollPane.setFitToHeight(true);
            HBox.setHgrow(scrollPane, Priority.ALWAYS);
            VBox.setVgrow(scrollPane, Priority.ALWAYS);
            gridPane.add(scrollPane, 0, 2);

            RowConstraints rowConstraints = new RowConstraints();
            rowConstraints.setFillHeight(true);
            rowConstraints.setVgrow(Priority.ALWAYS);
            // Three rows are declared: row 0 for the title bar, row 1 for a pane's nav bar, added
            // by transitionToPane, and row 2 for the scroll pane. Only row 2 has a constraint that
            // grows, so it takes all extra height.
            gridPane.getRowConstraints().addAll(new RowConstraints(), new RowConstraints(), rowConstraints);

            // Overlay for modal
            resizeOverlay.getChildren().add(gridPane);
            // The scene is made after common.css and any subclass styles are registered, because
            // sceneCssWrapper copies the list only once.
            stage.setScene(sceneCssWrapper(resizeOverlay));
            stage.show();

            // A shortcut bean is set before launch when the launcher runs a specific application
            // straight away.
            if (shortcutLaunchBean != null) {
                // An empty fallback name means no fallback. A name that does not match any
                // configured application leaves the fallback unset.
                if (!"".equals(shortcutLaunchBean.getFallbackApplicationName())) {
                    ApplicationLaunchConfigBean fallback =
                        launcherConfigBean.getApplicationConfig(shortcutLaunchBean.getFallbackApplicationName());

                    if (fallback != null) {
                        shortcutLaunchBean.setFallbackApplication(fallback);
                    }
                }

                // setGatewayAppDefaults, the subclass hook, is passed as the callback used during
                // this launch.
                LaunchUtil.launchApplication(shortcutLaunchBean, this::setGatewayAppDefaults, true);
            }

            // One modal per queued error. HALT_STARTUP is read for each one, so once any error
            // halted startup, every modal, even one queued as non-halting, exits with status 0
            // when closed.
            PRE_LAUNCH_ERRORS.forEach((title, message) -> {
                if (HALT_STARTUP) {
                    new ErrorModal(title, message, () -> System.exit(0), true);
                } else {
                    new ErrorModal(title, message);
                }
            });

            // Guards against starting a second receiver if start runs again while one is already
            // active.
            if (receiver == null || !receiver.isRunning()) {
                logger.debugf("Starting multicast receiver service...");
                startMultiCastReceiverService();
            }
        } catch (Exception e) {
            logger.errorf("Unable to start launcher", e);
            System.exit(1);
        }
    }

    @Override
    public void stop() throws Exception {
        // Background services are cancelled and the pool is given up to 3 seconds to finish
        // lookups before JavaFX shuts down.
        super.stop();
        receiver.cancel();
        localHostService.cancel();
        gatewayInfoUpdaterExecutor.shutdown();
        gatewayInfoUpdaterExecutor.awaitTermination(3, TimeUnit.SECONDS);
    }

    /**
     * Checks for a gateway running on localhost and if so, adds it to the multicast map.
     */
    private void checkForLocalhost() {
        // Only the default local address and port are probed.
        localHostService = new SimpleScheduledService<>(() -> GatewayCommUtil.getGatewayInfo("http://localhost:8088"));

        // Poll localhost:8088 until a gateway is found
        localHostService.setPeriod(Duration.seconds(15));
        // A null result means nothing answered, so the service keeps polling every 15 seconds. The
        // first non-null bean is stored in the multicast map and polling stops for good.
        localHostService.setOnSucceeded(event -> {
            GatewayInfoBean bean = (GatewayInfoBean) event.getSource().getValue();
            if (bean != null) {
                logger.tracef("Found server running on localhost: %s", bean);
                multiCastGatewayMap.put(bean.getGatewayAddress(), bean);
                localHostService.cancel();
            }
        });
        localHostService.start();
    }

    /**
     * Refreshes one application's gateway and project info in the background. handlerCreator
     * builds the handler for the project request from the gateway info that was just pinged.
     */
    protected void updateAppConfig(T applicationBean,
                                   Function<GatewayInfoBean, ApplicationHandler<T>> handlerCreator) {

        SimpleService<Boolean> appService = new SimpleService<>(() -> {
            try {
                // The status is reset to UNKNOWN first. If the ping then fails with a general
                // exception, the bean is left with UNKNOWN rather than its previous status.
                applicationBean.getGatewayInfo().setContextStatus(GatewayCommUtil.ContextState.UNKNOWN.toString());
                // The ping result replaces the gateway info object, so the handler and project
                // request below see the fresh info.
                applicationBean.setGatewayInfo(GatewayCommUtil.pingGateway(applicationBean.getGatewayAddress(),
                    applicationBean.getTimeout()));
                // Only the first project returned is kept. An empty result throws here and ends up
                // in the general catch below.
                applicationBean.setGatewayProjectInfo(GatewayCommUtil.getProjectInfo(
                    applicationBean.getGatewayAddress(),
                    applicationBean.getTimeout(),
                    handlerCreator.apply(applicationBean.getGatewayInfo())).get(0));
            } catch (SslContextFactory.InvalidCertificateChainException e) {
                logger.warnf("Gateway %s certificate is missing", applicationBean.getGatewayAddress());
                applicationBean.getGatewayInfo()
                    .setContextStatus(GatewayCommUtil.ContextState.SSL_CERTIFICATE_MISSING.toString());
            } catch (Exception e) {
                logger.warnf("Gateway %s could not be reached", applicationBean.getGatewayAddress());
            }
            // Always returns true, so onSucceeded runs even when the gateway could not be reached.
            return true;
        });

        // Any change to the certificate list restarts this service, which repeats the ping and the
        // project fetch.
        ListChangeListener<X509Certificate> change = c -> appService.restart();

        appService.setOnSucceeded(event -> {
            // The listener is only added for gateways that require SSL or whose address parses as
            // secure, since certificate changes matter only to them.
            if (applicationBean.getGatewayInfo().isRequiresSsl()
                || GatewayAddress.parse(applicationBean.getGatewayInfo().getGatewayAddress()).isSecure()) {
                CertificateUtilities.addListener(change);
            }
        });

        appService.start();
    }

    /**
     * Starts the multicast receiver service with a period of 2 seconds. Also starts a simple scheduled service
     * that runs the gateway info updater every 5 seconds for the multicast and recent gateway maps.
     */
    private void startMultiCastReceiverService() {
        // Address and port come from the global config. The receiver is also given both maps so it
        // can check incoming packets against known gateways.
        receiver = new MulticastReceiverService(
            launcherConfigBean.getGlobalLaunchConfigBean().getMulticastAddress(),
            launcherConfigBean.getGlobalLaunchConfigBean().getMulticastReceivePort());

        receiver.setRecentGateways(recentGatewayMap);
        receiver.setMulticastGateways(multiCastGatewayMap);

        // JavaFX runs this callback on the FX thread. A null value means nothing useful arrived in
        // that period.
        receiver.setOnSucceeded(event -> {
            GatewayInfoBean bean = (GatewayInfoBean) event.getSource().getValue();
            if (bean != null) {
                // When the packet matches this client, fuller info is fetched on a pool thread so
                // the network call does not block the UI. If the fetch throws an IOException, the
                // multicast bean is used as is, and gatewayMatchFound always gets its result back
                // on the FX thread.
                if (bean.isSourceClientMatch()) {
                    gatewayInfoUpdaterExecutor.execute(() -> {
                        GatewayInfoBean info;
                        try {
                            info = GatewayCommUtil.getGatewayInfo(bean.getGatewayAddress());
                        } catch (IOException commError) {
                            info = bean;
                        }
                        final GatewayInfoBean matched = info;
                        Platform.runLater(() -> gatewayMatchFound(matched));
                    });
                }
                // Each non-null announcement is stored or overwritten by address, whether it
                // matched this client or not.
                multiCastGatewayMap.put(bean.getGatewayAddress(), bean);
            }
        });

        // The receiver runs every 2 seconds. The refresh below runs every 5 seconds.
        receiver.setPeriod(Duration.seconds(2));
        receiver.start();
        logger.debugf("Multicast receiver service started.");

        // The delegator does no network work itself. It hands both refresh passes to the FX
        // thread, because the gateway maps and their listeners belong to the UI.
        SimpleScheduledService<Void> multicastUpdateDelegatorService = new SimpleScheduledService<>(() -> {
            Platform.runLater(() -> {
                // The multicast map drops failing gateways (true). The recent map keeps them with
                // a failure status (false).
                runGatewayInfoUpdater(getMultiCastGatewayMap(), true);
                runGatewayInfoUpdater(getRecentGatewayMap(), false);
            });
            return null;
        });

        multicastUpdateDelegatorService.setPeriod(Duration.seconds(5));
        multicastUpdateDelegatorService.start();

        // The trace listener is only attached when debug logging is enabled.
        if (logger.getLogger().isDebugEnabled()) {
            multicastUpdateDelegatorService.setOnSucceeded(e -> logger.tracef("Multicast data update finished"));
        }
    }

    /**
     * Runs gateway info updater service for each gateway in map, if context status is "Checking...".
     * @param map multicast gateway map or recent gateway map
     * @param removeOnFail true for multicast map, false for recent map. After repeated failures the gateway is
     *                     removed from the map; if removeOnFail = false it is put back with the failure status.
     */
    private void runGatewayInfoUpdater(ObservableMap<String, GatewayInfoBean> map, boolean removeOnFail) {
        // All queries are async on the pool and their callbacks also run on the FX thread, so no
        // callback can change the map while this loop is still iterating.
        for (GatewayInfoBean bean : map.values()) {
            // Only entries still marked "Checking..." are queried. Once a callback gives a bean
            // another status, it is no longer polled.
            if (bean.getContextStatus().equals("Checking...")) {
                GatewayInfoRetrieverService service = new GatewayInfoRetrieverService();
                service.setGatewayInfoBean(bean);
                service.setExecutor(gatewayInfoUpdaterExecutor);
                service.setOnSucceeded(event -> {
                    GatewayInfoBean fullBean = ((GatewayInfoRetrieverService) event.getTarget()).getGatewayInfoBean();
                    // A gateway counts as compatible when its platform version starts with "8",
                    // contains "dev" in any case, or is waiting for commissioning. For example,
                    // "8.1.0" and "7.9-DEV" pass, while "7.9.14" with a running context is marked
                    // INCOMPATIBLE.
                    if (fullBean != null &&
                        (fullBean.getPlatformVersion().startsWith("8") || fullBean.getPlatformVersion().toLowerCase().contains("dev") ||
                        "NEEDS_COMMISSIONING".equals(fullBean.getContextStatus()))) {
                        // A gateway reporting its redundant status as "Backup" is dropped from the
                        // map rather than listed.
                        if (fullBean.getRedundantStatus().equalsIgnoreCase("Backup")) {
                            map.remove(bean.getGatewayAddress());
                        } else {
                            // The existing bean is updated in place, so anything already holding
                            // it sees the new data.
                            bean.updateFrom(fullBean);
                        }
                    } else if (fullBean != null) {
                        fullBean.setContextStatus("INCOMPATIBLE");
                        bean.updateFrom(fullBean);
                    }
                    // Runs on every success, even after the entry was removed, and passes the
                    // address to the receiver's mask.
                    receiver.addMulticastMask(bean.getGatewayAddress());
                });

                service.setOnFailed(event -> {
                    GatewayInfoBean fullBean = ((GatewayInfoRetrieverService) event.getTarget()).getGatewayInfoBean();
                    // The count is kept per address and is not cleared by a later success, so
                    // failures add up over time.
                    int count = communicationFailMap.getOrDefault(fullBean.getGatewayAddress(), 0);
                    GatewayInfoRetrieverService.Status status = (GatewayInfoRetrieverService.Status) service.getStatusProperty().get();

                    // retry 4 times before removing
                    // if there is an SSL exception, remove immediately
                    if (service.getCommException() instanceof SSLHandshakeException) {
                        count = 5;
                    }
                    // The count starts at 0 and is stored as 1, 2, 3 and then 4, so with no SSL
                    // failure the entry is removed on the fifth failure for its address.
                    if (count >= 4) {
                        communicationFailMap.remove(fullBean.getGatewayAddress());
                        fullBean.setContextStatus(status.toString());
                        // Removing and then putting, as the recent map does, replaces the entry
                        // with the failed bean and its status, and listeners see one removal and
                        // one addition.
                        map.remove(fullBean.getGatewayAddress());
                        if (!removeOnFail) {
                            map.put(fullBean.getGatewayAddress(), fullBean);
                        }
                    } else {
                        communicationFailMap.put(fullBean.getGatewayAddress(), count + 1);
                    }
                });
                service.start();
            }
        }
    }

    /**
     * Saves the launcher configuration and transitions pane into the scrollpane. For config panes, the current
     * content is pushed onto the stack of previous panes.
     *
     * @param pane      basepane
     * @param direction transition direction to play
     */
    public static void setContent(BasePane pane, TransitionDirection direction) {
        // update launcher configuration file on every scene transition.
        JsonUtils.writeAllProps(new File(Launcher.getJsonConfigPath()), launcherConfigBean);

        // A config pane already in the history is not opened again. The config file has been
        // written by this point anyway.
        if ((pane instanceof ConfigPane) && previousPanes.contains(pane)) {
            return;
        } else if (pane instanceof ConfigPane) {
            // Only config panes record the current content, so returnToLastBasePane can go back to
            // it. Going to any other pane leaves the history as it is.
            previousPanes.add((BasePane) scrollPane.getContent());
        }

        transitionToPane(pane, direction);
    }

    /**
     * Returns to the last BasePane by popping off the Stack of previous panes.
     */
    public static void returnToLastBasePane() {
        // Popping an empty java.util.Stack throws EmptyStackException, so this needs a config pane
        // to have been opened through setContent first.
        BasePane pane = previousPanes.pop();
        transitionToPane(pane, TransitionDirection.RIGHT);

        // Settings are turned back on when leaving a config pane. Nothing here turns them off.
        titleBar.setSettingsEnabled(true);

        // An application pane reloads its configs on return, so edits made in the config pane show
        // up.
        if (pane instanceof ApplicationPane) {
            ((ApplicationPane) pane).updateAppConfigs();
        }

        // Saving again after the return keeps any changes made while the config pane was open.
        JsonUtils.writeAllProps(new File(Launcher.getJsonConfigPath()), launcherConfigBean);
    }

    /**
     * Sets scrollpane content to {@code pane}. If the pane has a navbar, transitions pane and navbar in given direction,
     * otherwise transitions only the pane. If direction is NONE, no transition occurs and pane/navbar is set.
     *
     * @param pane      the pane to transition to
     * @param direction the direction pane and navbar (if exists) should transition
     */
    private static void transitionToPane(BasePane pane, TransitionDirection direction) {
        // Removes the old nav bar from row 1. Children with no row index give null, and equals
        // returns false for them, so they stay.
        gridPane.getChildren().removeIf(n -> Integer.valueOf(1).equals(GridPane.getRowIndex(n)));
        if (direction.equals(TransitionDirection.NONE)) {
            if (pane.getNavBar() != null) {
                gridPane.add(pane.getNavBar(), 0, 1);
            }
            scrollPane.setContent(pane);
        } else if (direction.equals(TransitionDirection.LEFT)) {
            if (pane.getNavBar() != null) {
                final NavBar navBar = pane.getNavBar();
                final Animation animation = new Transition() {
                    {
                        // Every slide lasts 400 ms, and its distance is the current stage width
                        // read on each frame.
                        setCycleDuration(Duration.millis(400));
                    }

                    @Override
                    protected void interpolate(double frac) {
                        // LEFT slides the pane in from the right edge: with a stage width of 800
                        // and frac 0.25, translateX is 800 × 0.75 = 600, and it reaches 0 at the
                        // end.
                        pane.setTranslateX(stage.getWidth() * (1.0 - frac));
                        navBar.setTranslateX(stage.getWidth() * (1.0 - frac));
                    }
                };
                scrollPane.setContent(pane);
                // Content and nav bar are placed before the animation plays, and both move by the
                // same offset so they slide together.
                gridPane.add(navBar, 0, 1);
                animation.playFromStart();
            } else {
                final Animation animation = new Transition() {
                    {
                        setCycleDuration(Duration.millis(400));
                    }

                    @Override
                    protected void interpolate(double frac) {
                        pane.setTranslateX(stage.getWidth() * (1.0 - frac));
                    }
                };
                scrollPane.setContent(pane);
                animation.playFromStart();
            }
        } else if (direction.equals(TransitionDirection.RIGHT)) {
            if (pane.getNavBar() != null) {
                final NavBar navBar = pane.getNavBar();
                final Animation animation = new Transition() {
                    {
                        setCycleDuration(Duration.millis(400));
                    }

                    @Override
                    protected void interpolate(double frac) {
                        // RIGHT slides in from the left edge: with a width of 800 and frac 0.25,
                        // translateX is -800 + 200 = -600, ending at 0.
                        pane.setTranslateX(-stage.getWidth() + (stage.getWidth() * frac));
                        navBar.setTranslateX(-stage.getWidth() + (stage.getWidth() * frac));
                    }
                };
                scrollPane.setContent(pane);
                gridPane.add(navBar, 0, 1);
                animation.playFromStart();
            } else {
                final Animation animation = new Transition() {
                    {
                        setCycleDuration(Duration.millis(400));
                    }

                    @Override
                    protected void interpolate(double frac) {
                        pane.setTranslateX(-stage.getWidth() + (stage.getWidth() * frac));
                    }
                };
                scrollPane.setContent(pane);
                animation.playFromStart();
            }
        }
    }

    /**
     * NONE swaps the content without animation. LEFT and RIGHT name the edge the new pane slides
     * away from.
     */
    public enum TransitionDirection {LEFT, RIGHT, NONE}

    /**
     * Wraps {@code root} in a new {@link Scene} and adds all styles to the stylesheet collection.
     * @param root the root node to be added to the scene
     * @return a newly created scene
     */
    public Scene sceneCssWrapper(Parent root) {
        Scene scene = new Scene(root);
        // Stylesheets are copied from the shared list in its order, so a later sheet wins when
        // rules of equal specificity conflict. Styles added after this call do not reach this
        // scene.
        scene.getStylesheets().clear();
        scene.getStylesheets().addAll(getStyles());
        return scene;
    }

    /**
     * Returns all style (*.css) files currently added to scene/application.
     * @return css files
     */
    public static List<String> getStyles() {
        // Returns the shared live list. Changes to it affect scenes created after the change.
        return styles;
    }

    /**
     * Adds a style to the launcher application, used for styling any node.
     * @param style The filepath to the style sheet.
     */
    public void addStyle(String style) {
        // Writes to the static list, so it applies to the whole application. Duplicates are not
        // filtered out.
        styles.add(style);
    }


    /**
     * The synchronized static accessors lock on the class object, so reads and writes of these
     * shared fields do not interleave across threads.
     */
    public static synchronized Stage getStage() {
        return stage;
    }

    public static synchronized HostServices getHostService() {
        return hostServices;
    }

    private static synchronized void setHostServices(HostServices hostServices) {
        LauncherApplication.hostServices = hostServices;
    }

    // Toggle for no modal shown
    public void toggleTitleBarButtonsEnabled(boolean enabled) {
        // Used to show or hide the title bar buttons, for example while a modal is open.
        titleBar.toggleVisible(enabled);
    }

    public static String getFilterString() {
        return filterString.get();
    }

    public static void setFilterString(String filterString) {
        LauncherApplication.filterString.set(filterString);
    }

    public static SimpleStringProperty filterStringProperty() {
        return filterString;
    }

    public static ObservableMap<String, GatewayInfoBean> getMultiCastGatewayMap() {
        return multiCastGatewayMap;
    }

    public static ObservableMap<String, GatewayInfoBean> getRecentGatewayMap() {
        return recentGatewayMap;
    }

    protected LauncherConfigBean<T> getLauncherConfigBean() {
        return launcherConfigBean;
    }

    public static boolean isLockedConfiguration() {
        return launcherConfigBean.getGlobalLaunchConfigBean().isLockConfiguration();
    }

    public static boolean isRequestVersionUpdates() {
        return launcherConfigBean.getGlobalLaunchConfigBean().isRequestVersionUpdates();
    }

    public static int upgradeMinorVersionChanges() {
        return launcherConfigBean.getGlobalLaunchConfigBean().getRevisionVersionUpdateDifference();
    }

    public static Set<String> getCurrentApplicationNames() {
        Set<String> names = new HashSet<>();
        // Collected into a fresh set, so duplicate names collapse and callers can change the
        // result without affecting the config.
        launcherConfigBean.getApplicationConfigBeans().forEach(app -> names.add(((ApplicationLaunchConfigBean) app).getName()));
        return names;
    }

    public static synchronized ApplicationLaunchConfigBean getApplication(String name) {
        return launcherConfigBean.getApplicationConfig(name);
    }

    /**
     * Called once from init, before start, so the returned bar must not depend on the stage
     * existing.
     */
    protected abstract TitleBar<T> getTitleBar();

    /**
     * Called on the FX thread with the fetched info, or the multicast bean if the fetch failed,
     * whenever an announcement matches this client.
     */
    protected abstract void gatewayMatchFound(GatewayInfoBean gatewayInfo);

    protected abstract void grabAppConfigs(Runnable callback);

    /**
     * Passed as the callback when a shortcut launch starts from start.
     */
    protected abstract void setGatewayAppDefaults(ApplicationLaunchConfigBean bean);

    protected GatewayListPane<T> getGatewayListPane() {
        // Returns null by default; subclasses that have a gateway list pane return it here.
        return null;
    }

    public static synchronized void setStage(Stage stage) {
        LauncherApplication.stage = stage;
    }

    public static synchronized ScrollPane getScrollPane() {
        return scrollPane;
    }

    public static synchronized void setScrollPane(ScrollPane scrollPane) {
        LauncherApplication.scrollPane = scrollPane;
    }

    public static synchronized GridPane getGridPane() {
        return gridPane;
    }

    public static synchronized void setGridPane(GridPane gridPane) {
        LauncherApplication.gridPane = gridPane;
    }

    public static synchronized StackPane getResizeOverlay() {
        return resizeOverlay;
    }

    public static synchronized void setResizeOverlay(StackPane resizeOverlay) {
        LauncherApplication.resizeOverlay = resizeOverlay;
    }

    public static synchronized Stack<BasePane> getPreviousPanes() {
        return previousPanes;
    }

    private static synchronized void setPreviousPanes(Stack<BasePane> previousPanes) {
        LauncherApplication.previousPanes = previousPanes;
    }

    private static synchronized void setTitleBar(TitleBar titleBar) {
        LauncherApplication.titleBar = titleBar;
    }
}
