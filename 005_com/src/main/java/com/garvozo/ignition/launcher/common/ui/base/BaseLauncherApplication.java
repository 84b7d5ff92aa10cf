/*
 * Runs the JavaFX launcher window and keeps two shared, observable gateway maps filled: one with
 * saved and known gateways, one with gateways found at run time by a localhost poll and a
 * multicast receiver. Static setters run before launch to supply the config bean, an optional
 * shortcut bean and any pre-launch errors. init then seeds the recent map and the title bar, and
 * start builds a grid with the title bar above a scroll pane. Once the stage is shown, queued
 * errors appear and discovery begins; every 5 seconds, entries still marked as checking are looked
 * up on a shared thread pool, with failures counted per address. Hiding the stage or stopping the
 * app shuts these services down, and subclasses supply the title bar, shortcut handling and
 * reactions to matched gateways.
 */
package com.garvozo.ignition.launcher.common.ui.base;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.config.base.BaseGlobalConfig;
import com.garvozo.ignition.launcher.common.config.base.BaseLauncherConfig;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.model.truststores.TrustStore;
import com.garvozo.ignition.launcher.common.model.truststores.TrustStoreContext;
import com.garvozo.ignition.launcher.common.service.DaemonThreadFactory;
import com.garvozo.ignition.launcher.common.service.GatewayInfoRetrieverService;
import com.garvozo.ignition.launcher.common.service.MulticastReceiverService;
import com.garvozo.ignition.launcher.common.service.SimpleScheduledService;
import com.garvozo.ignition.launcher.common.ui.ErrorModal;
import com.garvozo.ignition.launcher.common.ui.FirstLaunchGatewayModal;
import com.garvozo.ignition.launcher.common.utils.FxUtils;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;
import com.garvozo.ignition.launcher.common.utils.JsonUtils;
import com.garvozo.ignition.launcher.common.utils.KnownGateways;
import com.garvozo.ignition.launcher.common.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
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

import static com.garvozo.ignition.launcher.common.launch.base.BaseLauncher.LOGGER;
import static com.garvozo.ignition.launcher.common.launch.base.BaseLauncher.bundleGet;
import static com.garvozo.ignition.launcher.common.launch.base.BaseLauncher.bundleGetFormatted;

/**
 * Base class for launcher applications. Extending this class provides the standard launcher functionality
 * such as discovering gateways on a local network via multicast.
 */
public abstract class BaseLauncherApplication <T extends BaseApplicationConfig,
                                               U extends BaseGlobalConfig,
                                               V extends BaseLauncherConfig<T,U>> extends Application {

    /**
     * Size of the fixed pool shared by multicast match lookups and every
     * GatewayInfoRetrieverService, so at most 15 gateway queries run at the same time.
     */
    private static final int MAX_THREADS = 15;
    /**
     * Default preferred viewport size of the scroll pane in pixels; subclasses change it by
     * overriding getInteriorW and getInteriorH.
     */
    public static final int INTERIOR_W = 940;
    public static final int INTERIOR_H = 680;

    /**
     * Must be set through setLauncherConfigBean before init runs; init, setContent and the static
     * getters read it without null checks.
     */
    protected static BaseLauncherConfig<?,?> launcherConfigBean;

    private static Stage stage;
    private static HostServices hostServices;
    private static ScrollPane scrollPane;
    private static GridPane gridPane;
    private static BaseTitleBar<?,?,?> titleBar;
    /**
     * Gateways found at run time, keyed by address, filled from the localhost poll and from
     * multicast beans reporting launcher API version 5 or lower; the updater drops entries whose
     * lookups keep failing.
     */
    private static final ObservableMap<String, GatewayInfoBean> multiCastGatewayMap =
            FXCollections.observableMap(new HashMap<>());
    /**
     * Saved and known gateways keyed by address and seeded in init; after repeated failures an
     * entry is put back with its final status instead of being dropped.
     */
    private static final ObservableMap<String, GatewayInfoBean> recentGatewayMap =
            FXCollections.observableMap((new HashMap<>()));
    /**
     * Callbacks run in registration order on the stage's shown event; the stage handler is
     * installed only when the first callback is added.
     */
    private static final List<Runnable> ON_STAGE_SHOWN = new ArrayList<>(0);
    private static final List<Runnable> ON_STAGE_CLOSED = new ArrayList<>(0);
    private static final StringProperty FILTER_STRING = new SimpleStringProperty("");
    private static final List<String> STYLES = new ArrayList<>();
    /**
     * Failed lookup count per gateway address, shared by the updaters of both maps; an address's
     * entry is cleared once it reaches the failure limit.
     */
    private final Map<String,Integer> communicationFailMap = new HashMap<>();

    /**
     * Recreated by startupGatewayServices whenever stopGatewayServices has shut it down, so
     * showing the stage again gets a fresh pool.
     */
    private ExecutorService gatewayInfoUpdaterExecutor;
    private MulticastReceiverService receiver;
    private SimpleScheduledService<GatewayInfoBean> localHostService;

    /**
     * Insertion-ordered, so errors are shown in the order they were recorded; a repeated title
     * overwrites the earlier message but keeps its original position.
     */
    private static final Map<String,String> PRE_LAUNCH_ERRORS = new LinkedHashMap<>();


    /**
     * When set, start passes it to handleShortcut instead of showing the launcher window.
     */
    private static BaseApplicationConfig SHORTCUT_LAUNCH_BEAN;

    /**
     * Sticky: once any pre-launch error asks to halt, it stays true, and every queued error modal
     * is then built with a callback that calls System.exit(0).
     */
    @SuppressWarnings("java:S3008")
    private static boolean HALT_STARTUP = false;

    /**
     * Stores the bean on every call, but only the first call, made while no bean is set,
     * initializes the trust store context. A failed trust store setup is queued as a halting
     * pre-launch error instead of being thrown. For example, a second call that swaps configs
     * keeps the trust store chosen by the first call.
     */
    public static <T extends BaseApplicationConfig,
                    U extends BaseGlobalConfig> void setLauncherConfigBean(BaseLauncherConfig<T, U> launcherConfigBean) {

        // Must be read before the field is overwritten, because afterwards it reflects the new
        // bean.
        final boolean initialSet = BaseLauncherApplication.launcherConfigBean == null;

        BaseLauncherApplication.launcherConfigBean = launcherConfigBean;
        var trustStore = launcherConfigBean.getGlobalLaunchConfigBean().getTrustStore();

        if(!initialSet) {
            return;
        }

        try {
            TrustStoreContext.init(trustStore);
        } catch (TrustStore.TrustStoreTypeException e) {
            // For an unrecognized store type, the message also lists every supported option,
            // joined with commas.
            LOGGER.errorf("Unknown Trust store: %s", trustStore, e);
            addPreLaunchError(
                    bundleGet("TrustStore.Type.Error.Title"),
                    bundleGetFormatted("TrustStore.Type.Error.Message", trustStore, String.join(", ", TrustStoreContext.options())),
                    true
            );
        } catch (TrustStore.TrustStoreException e) {
            LOGGER.errorf("Trust store '%s' encountered an error", trustStore, e);
            addPreLaunchError(
                    bundleGet("TrustStore.Error.Title"),
                    bundleGetFormatted("TrustStore.Error.Message", trustStore),
                    true
            );
        }

    }

    /**
     * Records an error to show once the stage is shown; haltStartup can only turn the shared flag
     * on, never off.
     */
    public static void addPreLaunchError(String title, String message, boolean haltStartup) {
        PRE_LAUNCH_ERRORS.put(title, message);
        HALT_STARTUP = HALT_STARTUP || haltStartup;
    }

    public static void setShortcutLaunchBean(BaseApplicationConfig shortcutLaunchBean) {
        BaseLauncherApplication.SHORTCUT_LAUNCH_BEAN = shortcutLaunchBean;
    }

    public static BaseApplicationConfig getShortcutLaunchBean() {
        return SHORTCUT_LAUNCH_BEAN;
    }

    /**
     * Runs before start and depends on setLauncherConfigBean having been called; it fills the
     * recent map and the style list before any scene exists.
     */
    @Override
    public void init() throws Exception {
        super.init();

        // Populate the map we will use to display recently used gateways with all the saved gateways
        launcherConfigBean.getApplicationConfigBeans().forEach(app -> {
            // Saved apps that share a gateway address collapse into one entry, and the bean of the
            // last such app wins.
            GatewayInfoBean gatewayInfoBean = app.getGatewayInfo();
            recentGatewayMap.put(gatewayInfoBean.getGatewayAddress(), gatewayInfoBean);
        });

        // also add any known gateways
        KnownGateways.getAddresses().forEach(gatewayAddress -> {
            // Known addresses are added after saved apps, so a known address replaces a saved
            // app's bean with a bare bean built from the address alone.
            if (gatewayAddress != null && !gatewayAddress.isBlank()) {
                recentGatewayMap.put(gatewayAddress, new GatewayInfoBean(gatewayAddress));
            }
        });

        // Added before start, so sceneCssWrapper applies it to the main scene.
        addStyle(BaseLauncherApplication.class.getResource("/common.css").toExternalForm());

        // Must happen before start, which places this title bar in the grid's first row.
        setTitleBar(getTitleBar());
    }

    /**
     * Loads all the main UI elements
     *
     * @param stage the stage provided by the JavaFX application thread
     */
    @Override
    public void start(Stage stage) {
        // Any exception while building the window is logged, and the process then ends with status
        // 1.
        try {
            setStage(stage);
            setHostServices(getHostServices());

            // Set icon
            stage.getIcons().add(new Image(BaseLauncherApplication.class.getResource("/images/launcher.png").toExternalForm()));

            // Create overlay
            StackPane resizeOverlay = new StackPane();

            // The grid has one column that always fills the width and two rows: the title bar in
            // row 0 and the scroll pane in row 1.
            setGridPane(new GridPane());
            gridPane.getStyleClass().add("off-white-background");

            // Add the title bar to the top of the window
            gridPane.add(titleBar, 0, 0);
            // Set title bar to fill horizontal space of window at all times
            ColumnConstraints columnConstraints = new ColumnConstraints();
            columnConstraints.setFillWidth(true);
            columnConstraints.setHgrow(Priority.ALWAYS);
            gridPane.getColumnConstraints().add(columnConstraints);

            // Setup the scroll pane, which is the interior of the app (where content is displayed)
            setScrollPane(new ScrollPane());
            scrollPane.getStyleClass().add("off-white-background");
            // Preferred viewport size comes from the overridable getters, while the stage itself
            // cannot shrink below 350 by 350.
            scrollPane.setPrefViewportHeight(getInteriorH());
            scrollPane.setPrefViewportWidth(getInteriorW());
            stage.setMinHeight(350);
            stage.setMinWidth(350);
            scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            scrollPane.setFitToWidth(true);
            scrollPane.setFitToHeight(true);
            HBox.setHgrow(scrollPane, Priority.ALWAYS);
            VBox.setVgrow(scrollPane, Priority.ALWAYS);
            gridPane.add(scrollPane, 0, 1);

            // Set content row to fill vertical space of window at all times
            RowConstraints rowConstraints = new RowConstraints();
            rowConstraints.setFillHeight(true);
            rowConstraints.setVgrow(Priority.ALWAYS);
            // The first, default constraint keeps the title bar row at its natural height, so only
            // the content row grows.
            gridPane.getRowConstraints().addAll(new RowConstraints(), rowConstraints);

            resizeOverlay.getChildren().add(gridPane);
            // The overlay wraps the grid as the scene root, and the scene receives every style
            // registered so far.
            stage.setScene(sceneCssWrapper(resizeOverlay));

            // Registered before the stage is shown so the handler is in place; discovery starts
            // only once the window actually appears.
            onStageShown(() -> {
                // Adjust main window size
                FxUtils.adjustForSmallDisplays(stage);

                // Display any errors encountered up to this point in startup
                showLaunchErrors();

                // Begin searching for gateways on the network
                startupGatewayServices();
            });

            // stop all the services and thread pools when the window is closed
            onStageClosed(this::stopGatewayServices);

            // if we were launched via a shortcut, don't show the launcher
            if(SHORTCUT_LAUNCH_BEAN != null) {
                // A shortcut whose gateway is not yet known must be confirmed once. Confirming
                // records the address, so later shortcuts skip the prompt; declining exits the
                // platform without showing the window.
                String gwAddress = SHORTCUT_LAUNCH_BEAN.getGatewayAddress();

                if(!KnownGateways.contains(gwAddress)) {
                    if(new FirstLaunchGatewayModal(gwAddress).ask()) {
                        KnownGateways.add(gwAddress);
                        // Unchecked cast: the shortcut bean must be of the subclass's application
                        // type.
                        handleShortcut((T)SHORTCUT_LAUNCH_BEAN);
                    } else {
                        Platform.exit();
                    }
                } else {
                    handleShortcut((T) SHORTCUT_LAUNCH_BEAN);
                }

            } else {
                // otherwise show the main launcher window
                stage.show();
            }
        } catch (Exception e) {
            LOGGER.errorf("Unable to start launcher", e);
            System.exit(1);
        }

    }

    /**
     * Called by JavaFX on exit; it shuts the services down and waits up to 3 seconds for tasks
     * already on the pool.
     */
    @Override
    public void stop() throws Exception {
        super.stop();
        stopGatewayServices();
        if (gatewayInfoUpdaterExecutor != null) {
            gatewayInfoUpdaterExecutor.awaitTermination(3, TimeUnit.SECONDS);
        }
    }

    /**
     * Refreshes and re-begins searching for any gateways that may be running locally or on the current network
     */
    private void startupGatewayServices() {

        // Executor is created on first use and recreated after stopGatewayServices shuts it down.
        if (gatewayInfoUpdaterExecutor == null || gatewayInfoUpdaterExecutor.isShutdown()) {
            gatewayInfoUpdaterExecutor = Executors.newFixedThreadPool(
                MAX_THREADS, new DaemonThreadFactory("gateway-info-bean-updater-thread-%s"));
        }

        // Skipped while a localhost poll is still running; after that poll has cancelled itself on
        // a match, a later call starts a new one.
        if (localHostService == null || !localHostService.isRunning()) {
            LOGGER.debugf("Starting localhost receiver service...");

            startLocalHostService();
        }

        // The multicast receiver and its 5-second update scheduler are started together, and only
        // when no receiver is running.
        if (receiver == null || !receiver.isRunning()) {
            LOGGER.debugf("Starting multicast receiver service...");

            startMultiCastReceiverService();

            startMulticastUpdateService();
        }
    }

    /**
     * Each teardown is guarded against the service never having started; shutdown lets queued
     * lookups finish but rejects new ones.
     */
    private void stopGatewayServices() {
        if (receiver != null) {
            LOGGER.debugf("Stopping multicast receiver service...");
            receiver.destroy();
        }
        if (localHostService != null) {
            LOGGER.debugf("Stopping localhost receiver service...");
            localHostService.cancel();
        }
        if (gatewayInfoUpdaterExecutor != null) {
            gatewayInfoUpdaterExecutor.shutdown();
        }
    }

    /**
     * Shows one modal per queued error, then empties the queue so a later shown event does not
     * repeat them; once any error set the halt flag, it applies to every modal.
     */
    private void showLaunchErrors() {
        PRE_LAUNCH_ERRORS.forEach((title, message) -> {
            if(HALT_STARTUP) {
                new ErrorModal(title, message, () -> System.exit(0), true);
            } else {
                new ErrorModal(title, message);
            }
        });
        PRE_LAUNCH_ERRORS.clear();
    }

    @SuppressWarnings({
            "java:S2696",
            "java:S2095"
    })
    private void startLocalHostService() {
        // Polls the fixed localhost URL every 15 seconds.
        localHostService = new SimpleScheduledService<>(
            () -> GatewayCommUtil.getGatewayInfo("http://localhost:8088")
        );
        localHostService.setPeriod(Duration.seconds(15));
        localHostService.setOnSucceeded(event -> {
            GatewayInfoBean bean = (GatewayInfoBean) event.getSource().getValue();

            // A null result or a launcher API version above 5 keeps the poll going; a compatible
            // bean goes into the discovered map and ends further polling.
            if (bean != null && bean.getLauncherApiVersion() <= 5) {
                LOGGER.tracef("Found compatible Ignition server running on localhost: %s", bean);
                multiCastGatewayMap.put(bean.getGatewayAddress(), bean);

                // stop polling localhost once a compatible gateway has been found
                localHostService.cancel();
            }
        });
        localHostService.start();
    }

    @SuppressWarnings("java:S2095")
    private void startMultiCastReceiverService() {
        receiver = new MulticastReceiverService(
                launcherConfigBean.getGlobalLaunchConfigBean().getMulticastAddress(),
                launcherConfigBean.getGlobalLaunchConfigBean().getMulticastReceivePort(),
                getRecentGatewayMap(),
                getMultiCastGatewayMap()
        );
        // Two independent checks run on each received bean: a source-client match triggers a fresh
        // lookup on the pool, and any bean with launcher API version 5 or lower enters the
        // discovered map.
        receiver.setOnSucceeded(event -> {
            GatewayInfoBean bean = (GatewayInfoBean) event.getSource().getValue();

            // only add non-null beans that are valid to the map
            if (bean != null) {
                if(bean.isSourceClientMatch()) {
                    gatewayInfoUpdaterExecutor.execute(() -> {
                        GatewayInfoBean newestInfo;
                        // A communication failure falls back to the multicast bean itself, while a
                        // nonconforming response drops the match entirely.
                        try {
                            newestInfo = GatewayCommUtil.getGatewayInfo(bean.getGatewayAddress());
                        } catch (IOException commError) {
                            newestInfo = bean;
                        } catch (StringUtils.PatternConformanceException e) {
                            LOGGER.warnf("Unexpected response from gateway %s", bean.getGatewayAddress(), e);
                            return;
                        }
                        final GatewayInfoBean matched = newestInfo;
                        // Hands the result to the JavaFX application thread, so gatewayMatchFound
                        // never runs on a pool thread.
                        Platform.runLater(() -> gatewayMatchFound(matched));
                    });
                }

                if (bean.getLauncherApiVersion() <= 5) {
                    multiCastGatewayMap.put(bean.getGatewayAddress(), bean);
                }
            }
        });

        // The receiver is rescheduled every 2 seconds.
        receiver.setPeriod(Duration.seconds(2));
        receiver.start();
        LOGGER.debugf("Multicast receiver service started.");
    }

    @SuppressWarnings("java:S2095")
    private void startMulticastUpdateService() {
        // The scheduled task only posts work to the FX thread and returns at once, so the map
        // iteration and the service starts happen on the FX thread.
        SimpleScheduledService<Void> multicastUpdateDelegatorService = new SimpleScheduledService<>(() -> {
            Platform.runLater(() -> {
                // true for the discovered map, so gateways that keep failing are removed; false
                // for the recent map, so they stay listed with their final status.
                runGatewayInfoUpdater(getMultiCastGatewayMap(), true);
                runGatewayInfoUpdater(getRecentGatewayMap(), false);
            });
            return null;
        });
        multicastUpdateDelegatorService.setPeriod(Duration.seconds(5));
        multicastUpdateDelegatorService.start();

        // The trace handler is attached only if debug logging is enabled when this runs.
        if (LOGGER.getLogger().isDebugEnabled()) {
            multicastUpdateDelegatorService.setOnSucceeded(event -> LOGGER.tracef("Multicast data update finished"));
        }
    }

    /**
     * Coordinates updating of all entries in the given gateway map.
     */
    private void runGatewayInfoUpdater(ObservableMap<String, GatewayInfoBean> map, boolean removeOnFail) {
        // Only beans whose status is exactly "Checking..." get a new retriever service on this
        // pass; any other status is left alone.
        for (GatewayInfoBean bean : map.values()) {
            // Only update gateways that are still being checked
            if (bean.getContextStatus().equals("Checking...")) {

                // Create and initialize updater service
                GatewayInfoRetrieverService service = new GatewayInfoRetrieverService();
                service.setGatewayInfoBean(bean);
                service.setExecutor(gatewayInfoUpdaterExecutor);
                service.setOnSucceeded(event -> {

                    // Checks to see if a gateway has been scanned correctly and if it is a compatible version
                    GatewayInfoBean fullBean = ((GatewayInfoRetrieverService) event.getTarget()).getGatewayInfoBean();
                    // Accepted gateways have a platform version starting with 8, a version
                    // containing dev in any case, or the NEEDS_COMMISSIONING status. For example,
                    // version 8.1 with launcher API 5 is copied in unchanged, 8.1 with API 6 is
                    // copied in as INCOMPATIBLE, and 7.9 falls to the branch below, which also
                    // marks it INCOMPATIBLE.
                    if (fullBean != null && (fullBean.getPlatformVersion().startsWith("8")
                            || fullBean.getPlatformVersion().toLowerCase().contains("dev")
                            || "NEEDS_COMMISSIONING".equals(fullBean.getContextStatus()))) {
                        // Remove backup gateway nodes
                        if (fullBean.getRedundantStatus().equalsIgnoreCase("Backup")) {
                            // Backup nodes are removed by their address, so only primary or
                            // standalone nodes stay listed.
                            map.remove(bean.getGatewayAddress());
                        }
                        // Gateways with a newer launcher API are incompatible
                        else if (fullBean.getLauncherApiVersion() > 5) {
                            fullBean.setContextStatus("INCOMPATIBLE");
                            bean.updateFrom(fullBean);
                        } else {
                            bean.updateFrom(fullBean);
                        }
                    } else if (fullBean != null) {
                        // non 8.x gateways are incompatible
                        fullBean.setContextStatus("INCOMPATIBLE");
                        bean.updateFrom(fullBean);
                    }
                    // Every successful scan masks the address in the receiver, whatever the
                    // outcome was.
                    receiver.addMulticastMask(bean.getGatewayAddress());
                });

                // Handles a failed scan; SSL handshake failures are treated as final immediately
                service.setOnFailed(event -> {

                    GatewayInfoBean fullBean = ((GatewayInfoRetrieverService) event.getTarget()).getGatewayInfoBean();

                    // Failures 1 to 4 only raise the count, from 0 up to 4; the fifth failure
                    // finds a count of 4 and becomes final.
                    int count = communicationFailMap.getOrDefault(fullBean.getGatewayAddress(), 0);

                    GatewayInfoRetrieverService.Status status = service.getStatusProperty().get();

                    if (service.getCommException() instanceof SSLHandshakeException) {
                        // An SSL handshake failure skips the retries and goes straight to the
                        // final branch.
                        count = 5;
                    }

                    if (count >= 4) {
                        communicationFailMap.remove(fullBean.getGatewayAddress());
                        fullBean.setContextStatus(status.toString());
                        // On the final failure, the counter is cleared and the entry is removed,
                        // and it is put back with the service's status text only for the recent
                        // map.
                        map.remove(fullBean.getGatewayAddress());

                        // if we are dealing with a multicast address, don't add it to the recents map after failure
                        if (!removeOnFail) {
                            // Removing and then putting the same address fires separate removal
                            // and addition changes on the observable map, and the new entry
                            // carries the updated status.
                            map.put(fullBean.getGatewayAddress(), fullBean);
                        }

                    } else {
                        communicationFailMap.put(fullBean.getGatewayAddress(), (count + 1));
                    }
                });
                service.start();
            }
        }
    }

    /**
     * Writes the whole config to the JSON config path before swapping the visible pane, so every
     * page change saves the current settings; start must have created the scroll pane first.
     */
    public static void setContent(BasePane pane) {
        JsonUtils.writeAllProps(new File(BaseLauncher.getJsonConfigPath()), launcherConfigBean);
        scrollPane.setContent(pane);
    }

    /**
     * Applies the registered styles in insertion order; styles added later do not reach scenes
     * that are already built.
     */
    public Scene sceneCssWrapper(Parent root) {
        Scene scene = new Scene(root);
        scene.getStylesheets().clear();
        scene.getStylesheets().addAll(getStyles());
        return scene;
    }

    public static List<String> getStyles() {
        return STYLES;
    }
    public void addStyle(String style) {
        STYLES.add(style);
    }

    public static synchronized Stage getStage() {
        return stage;
    }

    /**
     * getStage must already be set when the first callback is added, and a callback added after
     * the stage was shown runs only on a later shown event.
     */
    public static void onStageShown(Runnable onShown) {
        ON_STAGE_SHOWN.add(onShown);
        if(ON_STAGE_SHOWN.size() == 1) {
            getStage().setOnShown(event -> ON_STAGE_SHOWN.forEach(Runnable::run));
        }
    }
    /**
     * Runs on the stage's hidden event, which fires whenever the window is hidden, not only when
     * it is closed.
     */
    public static void onStageClosed(Runnable onClosed) {
        ON_STAGE_CLOSED.add(onClosed);
        if(ON_STAGE_CLOSED.size() == 1) {
            getStage().setOnHidden(event -> ON_STAGE_CLOSED.forEach(Runnable::run));
        }
    }

    public static synchronized HostServices getHostService() {
        return hostServices;
    }
    private static synchronized void setHostServices(HostServices hostServices) {
        BaseLauncherApplication.hostServices = hostServices;
    }

    public static void setFilterString(String filterString) {
        FILTER_STRING.set(filterString);
    }

    public static StringProperty filterStringProperty() {
        return FILTER_STRING;
    }

    /**
     * Returns the shared map itself rather than a copy, so callers see and change the same entries
     * as the services.
     */
    public static ObservableMap<String, GatewayInfoBean> getMultiCastGatewayMap() {
        return multiCastGatewayMap;
    }

    public static ObservableMap<String, GatewayInfoBean> getRecentGatewayMap() {
        return recentGatewayMap;
    }

    /**
     * Unchecked cast of the shared static bean to this subclass's config type.
     */
    @SuppressWarnings("unchecked")
    protected V getLauncherConfigBean() {
        return ((V) launcherConfigBean);
    }

    public static BaseLauncherConfig<?, ?> getLauncherConfig() {
        return launcherConfigBean;
    }
    /**
     * This and the next two getters read the global config each time they are called, so they
     * reflect the current bean.
     */
    public static boolean isLockedConfiguration() {
        return launcherConfigBean.getGlobalLaunchConfigBean().isLockConfiguration();
    }
    public static boolean isRequestVersionUpdates() {
        return launcherConfigBean.getGlobalLaunchConfigBean().isRequestVersionUpdates();
    }
    public static int upgradeMinorVersionChanges() {
        return launcherConfigBean.getGlobalLaunchConfigBean().getRevisionVersionUpdateDifference();
    }
    /**
     * Names are gathered into a new set, so duplicate application names collapse and changing the
     * set leaves the config untouched.
     */
    public static Set<String> getCurrentApplicationNames() {
        Set<String> names = new HashSet<>();
        launcherConfigBean.getApplicationConfigBeans().forEach(app -> names.add(app.getName()));
        return names;
    }
    @SuppressWarnings("unchecked")
    public static synchronized <T extends BaseApplicationConfig> T getApplication(String name) {
        // Unchecked cast: the caller chooses T, and a type mismatch fails only where the result is
        // used.
        return (T) (launcherConfigBean.getApplicationConfig(name));
    }
    public static synchronized void setStage(Stage stage) {
        BaseLauncherApplication.stage = stage;
    }
    public static synchronized void setScrollPane(ScrollPane scrollPane) {
        BaseLauncherApplication.scrollPane = scrollPane;
    }
    public static synchronized void setGridPane(GridPane gridPane) {
        BaseLauncherApplication.gridPane = gridPane;
    }
    private static synchronized <T extends BaseApplicationConfig,
                    U extends BaseGlobalConfig,
                    V extends BaseLauncherConfig<T,U>> void setTitleBar(BaseTitleBar<T, U, V> titleBar) {
        BaseLauncherApplication.titleBar = titleBar;
    }

    /**
     * Returns the title bar used on this launcher window.
     */
    protected abstract BaseTitleBar<T, U, V> getTitleBar();

    /**
     * This method is called when a discovered gateway matches our source client.
     *
     * @param bean   basic gateway info about the matched gateway
     */
    protected abstract void gatewayMatchFound(GatewayInfoBean bean);

    /**
     * @param onComplete a runnable for the implementor to call on completing loading of the
     * configs
     */
    protected abstract void grabAppConfigs(Runnable onComplete);

    protected abstract void updateAppConfig(T app);

    @SuppressWarnings("BusyWait")
    protected abstract void addGateway(GatewayInfoBean gatewayInfo, V launcherConfigBean);

    /**
     * Called from start instead of showing the window when a shortcut bean was set; by then the
     * shortcut's gateway is in the known list.
     */
    protected abstract void handleShortcut(T bean);

    /**
     * Can be overridden by extending classes to change the interior size.
     */
    protected int getInteriorW() {
        return INTERIOR_W;
    }
    /**
     * Read once in start to set the preferred viewport height.
     */
    protected int getInteriorH() {
        return INTERIOR_H;
    }

}
