package com.garvozo.ignition.launcher;

import com.garvozo.ignition.gateway.TestGateway;
import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.java.GlobalLaunchConfigBean;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.service.GatewayInfoRetrieverService;
import com.garvozo.ignition.launcher.common.service.LaunchClientJarService;
import com.garvozo.ignition.launcher.common.service.StatusPingService;
import com.garvozo.ignition.launcher.common.signverify.SignatureVerifier;
import com.garvozo.ignition.launcher.common.ui.ErrorModal;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;
import com.garvozo.ignition.launcher.common.utils.LaunchUtil;
import com.garvozo.ignition.launcher.designer.DesignerLauncher;
import com.garvozo.ignition.launcher.designer.config.DesignerApplicationBean;
import com.garvozo.ignition.launcher.designer.config.DesignerLauncherBean;
import com.garvozo.ignition.launcher.designer.ui.DesignerLauncherApplication;
import com.garvozo.ignition.launcher.designer.utils.DesignerLauncherCommUtil;
import com.garvozo.ignition.launcher.workstation.service.SwingContinuityService;
import com.teamdev.jxbrowser.engine.Engine;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Worker;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The launchers' own services against a gateway started here, as
 * {@code IgnitionGateway.main} starts it, from a fresh install (013_garvozo/src/main/dist) on free
 * ports, commissioned through its first-run steps. The install serves the launchclient.jar that
 * the gateway's build lays out in lib/core/launch. JavaFX runs on its headless Monocle glass.
 */
class LauncherGatewayTest {
    private static TestGateway gateway;
    private static String address;

    @BeforeAll
    static void startCommissionedGateway() throws Exception {
        // the gateway runs on the built gateway's own class path, as gateway.sh starts it (the
        // launcher's logging, reload4j, must not stand in for the gateway's log4j bridge)
        gateway = TestGateway.start(
            install -> {
                try {
                    // the jars it serves to clients (linked): launchclient.jar and the common, client and designer jars
                    for (String folder : List.of("launch", "common", "client", "designer")) {
                        Path from = Path.of("../013_garvozo/target/gateway/lib/core", folder);
                        Files.createDirectories(install.resolve("lib/core").resolve(folder));
                        try (Stream<Path> jars = Files.list(from)) {
                            for (Path jar : jars.toList()) {
                                Files.createSymbolicLink(install.resolve("lib/core").resolve(folder).resolve(jar.getFileName()), jar.toAbsolutePath());
                            }
                        }
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            },
            Path.of("../013_garvozo/target/gateway/lib/core/gateway").toAbsolutePath() + "/*");
        gateway.commission();
        address = "http://localhost:" + gateway.port;
        // the launchers keep their data and download cache under user.home/.ignition
        System.setProperty("user.home", gateway.install.resolve("home").toString());

        // the launcher's main window, which its modals (the jar download and verify progress) sit on
        CompletableFuture<Void> fxStarted = new CompletableFuture<>();
        Platform.startup(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(new StackPane(), 400, 300));
            BaseLauncherApplication.setStage(stage);
            fxStarted.complete(null);
        });
        fxStarted.get(30, TimeUnit.SECONDS);
        // that window is never shown, so the first modal to close would otherwise end the FX platform
        Platform.setImplicitExit(false);

        Class.forName(DesignerLauncher.class.getName());
        BaseLauncher.APP_HOME = gateway.install.resolve("home") + File.separator;
        DesignerLauncherApplication.setLauncherConfigBean(new DesignerLauncherBean(new GlobalLaunchConfigBean()));
    }

    @AfterAll
    static void stop() throws InterruptedException {
        gateway.close();
        Platform.exit();
    }

    /** The add-gateway lookup of a typed address, and the gateway status the launchers poll. */
    @Test
    void addedGatewayIsLookedUpAndItsStatusShownAndABadAddressReported() throws Exception {
        GatewayInfoRetrieverService lookup = new GatewayInfoRetrieverService();
        lookup.setGatewayInfoBean(new GatewayInfoBean(address));
        assertEquals(Worker.State.SUCCEEDED, run(lookup));
        assertEquals(GatewayInfoRetrieverService.Status.VALID, lookup.getStatusProperty().get());
        assertEquals("RUNNING", lookup.getGatewayInfoBean().getContextStatus());
        assertEquals(5, lookup.getGatewayInfoBean().getLauncherApiVersion());

        // the status poll that the launchers run against their gateways, first round
        StatusPingService ping = new StatusPingService(address);
        CompletableFuture<GatewayCommUtil.ContextState> status = new CompletableFuture<>();
        Platform.runLater(() -> {
            ping.lastValueProperty().addListener((observable, old, state) -> status.complete(state));
            ping.start();
        });
        assertEquals(GatewayCommUtil.ContextState.RUNNING, status.get(30, TimeUnit.SECONDS));
        Platform.runLater(ping::cancel);

        // nothing listens on a fresh free port: the lookup fails into a status, and the ping reports
        // the gateway's state as unknown
        String nowhere = "http://localhost:" + freePort();
        GatewayInfoRetrieverService bad = new GatewayInfoRetrieverService();
        bad.setGatewayInfoBean(new GatewayInfoBean(nowhere));
        assertEquals(Worker.State.FAILED, run(bad));
        assertEquals(GatewayInfoRetrieverService.Status.UNREACHABLE, bad.getStatusProperty().get());
        assertEquals(GatewayCommUtil.ContextState.UNKNOWN, GatewayCommUtil.getGatewayContextState(nowhere, 3));
    }

    /**
     * The designer launcher's steps before it starts BootstrapSwing: the gateway's designer
     * launch settings (/system/launchDesigner), then launchclient.jar found by its advertised
     * length and CRC (/system/launchclient-info) and downloaded from /system/launchbin.
     */
    @Test
    void designerLaunchReadsLaunchInfoAndDownloadsTheLaunchJar() throws Exception {
        DesignerApplicationBean designer = DesignerLauncherCommUtil.getDesignerInfo(address, 10);
        assertNotNull(designer);
        assertEquals(address, designer.getGatewayAddress());
        assertEquals("1024M", designer.getMaxHeap());

        GatewayInfoBean target = GatewayCommUtil.getGatewayInfo(address);
        LaunchClientJarService download = new LaunchClientJarService(target, true, false, 10, SignatureVerifier.Strength.LOOSE);
        CompletableFuture<Path> jar = new CompletableFuture<>();
        download.onSuccess(jar::complete);
        assertEquals(Worker.State.SUCCEEDED, run(download));
        Path launchClientJar = jar.get(5, TimeUnit.SECONDS);

        assertTrue(launchClientJar.startsWith(gateway.install.resolve("home/.ignition")), launchClientJar.toString());
        assertArrayEquals(Files.readAllBytes(gateway.install.resolve("lib/core/launch/launchclient.jar")), Files.readAllBytes(launchClientJar));
        assertTrue(Files.exists(launchClientJar.resolveSibling("launchclient.jar.chk")));
        try (JarFile launch = new JarFile(launchClientJar.toFile())) {
            assertNotNull(launch.getEntry("com/garvozo/ignition/client/launch/BootstrapSwing.class"));
            // the bootstrap's loader is the parent of the client's: SerializationUtils loaded here could not
            // deserialize the client's classes (the designer's RPC results)
            assertNull(launch.getEntry("org/apache/commons/lang3/SerializationUtils.class"));
        }
    }

    /**
     * The launch: the designer launcher starts BootstrapSwing from the downloaded
     * launchclient.jar on the application's custom Java runtime (this JVM's) with the application's
     * JVM arguments; the bootstrap downloads the designer's jars by the launch manifest and starts
     * the designer's startup hook, whose setup marks the JVM as a Designer; the launch opens the
     * packages that the gateway names for clients (/system/clientJavaModules). BootstrapSwing opens
     * its splash window before its first step, so this needs a display.
     */
    @Test
    void designerLauncherStartsBootstrapSwingWhichStartsTheDesigner() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "BootstrapSwing opens a window: no display");
        DesignerApplicationBean designer = DesignerLauncherCommUtil.getDesignerInfo(address, 10);
        GatewayInfoBean target = GatewayCommUtil.getGatewayInfo(address);
        LaunchClientJarService download = new LaunchClientJarService(target, true, false, 10, SignatureVerifier.Strength.LOOSE);
        CompletableFuture<Path> launchClientJar = new CompletableFuture<>();
        download.onSuccess(launchClientJar::complete);
        assertEquals(Worker.State.SUCCEEDED, run(download));

        Path home = Files.createDirectories(gateway.install.resolve("designer-home"));
        designer.setUseCustomJre(true);
        designer.setCustomJrePath(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        designer.setJvmArguments(List.of("-Duser.home=" + home));
        assertTrue(Launch.start(target, designer, launchClientJar.get(5, TimeUnit.SECONDS)));
        ProcessHandle bootstrap = ProcessHandle.current().descendants()
            .filter(p -> p.info().arguments().map(a -> List.of(a).contains("com.garvozo.ignition.client.launch.BootstrapSwing")).orElse(false))
            .findFirst().orElseThrow();
        try {
            // the packages the gateway's install names in lib/runtime/client-opens.conf are opened to the designer
            assertTrue(bootstrap.info().arguments().map(List::of).orElseThrow().contains("--add-opens=java.desktop/javax.swing=ALL-UNNAMED"));
            // first the designer's jar in the bootstrap's cache (its JVM is up by then, ready for jcmd)
            long deadline = System.currentTimeMillis() + 120_000;
            while (!hasDesignerJar(home.resolve(".ignition/cache")) && bootstrap.isAlive() && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
            }
            assertTrue(hasDesignerJar(home.resolve(".ignition/cache")));
            String jcmd = Path.of(System.getProperty("java.home"), "bin", "jcmd").toString();
            String properties = "";
            while (!properties.contains("fpmi.client.type=Designer") && bootstrap.isAlive() && System.currentTimeMillis() < deadline) {
                Process query = new ProcessBuilder(jcmd, String.valueOf(bootstrap.pid()), "VM.system_properties").redirectErrorStream(true).start();
                properties = new String(query.getInputStream().readAllBytes());
                Thread.sleep(500);
            }
            assertTrue(properties.contains("fpmi.client.type=Designer"), properties);
        } finally {
            bootstrap.destroyForcibly();
        }
    }

    private static boolean hasDesignerJar(Path cache) throws IOException {
        try (Stream<Path> files = Files.walk(cache)) {
            return files.anyMatch(f -> f.getFileName().toString().matches("designer-.*\\.jar"));
        } catch (NoSuchFileException | UncheckedIOException e) {
            return false;
        }
    }

    /** An error modal that hides the launcher's window while it is open shows the window again once dismissed. */
    @Test
    void errorModalThatHidesTheWindowShowsItAgainWhenDismissed() throws Exception {
        CompletableFuture<Boolean> shownAfter = new CompletableFuture<>();
        Platform.runLater(() -> {
            Stage stage = BaseLauncherApplication.getStage();
            stage.show();
            // the user presses OK once the modal is open (showAndWait runs this in its own event loop)
            Platform.runLater(() -> Window.getWindows().stream()
                .map(window -> window.getScene().getRoot().lookup(".dialog-pane"))
                .filter(DialogPane.class::isInstance)
                .toList().forEach(pane -> ((Button) ((DialogPane) pane).lookupButton(ButtonType.OK)).fire()));
            new ErrorModal("Launch Error", "The launch failed", null, true);
            shownAfter.complete(stage.isShowing());
            stage.hide();
        });
        assertTrue(shownAfter.get(30, TimeUnit.SECONDS));
    }

    /** The workstation's monitor of its browser engine runs on its own thread. */
    @Test
    void engineMonitorRunsOnItsOwnThread() throws Exception {
        Engine engine = (Engine) Proxy.newProxyInstance(Engine.class.getClassLoader(), new Class<?>[] {Engine.class}, (proxy, method, args) -> null);
        Platform.runLater(() -> SwingContinuityService.monitor(new SwingContinuityService.TrackableEngine(engine)));
        long deadline = System.currentTimeMillis() + 10_000;
        while (!hasThread("swing-continuity-service") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(hasThread("swing-continuity-service"));
    }

    private static boolean hasThread(String name) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals(name));
    }

    /** LaunchUtil's start of the application process, as the launchers call it. */
    private static final class Launch extends LaunchUtil {
        static boolean start(GatewayInfoBean target, DesignerApplicationBean application, Path launchClientJar) {
            return launchApplication(target, application, false, launchClientJar);
        }
    }

    /** Starts the service on the FX thread and waits until it ends. */
    private static Worker.State run(Service<?> service) throws Exception {
        CompletableFuture<Worker.State> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            service.stateProperty().addListener((observable, old, state) -> {
                if (state == Worker.State.SUCCEEDED || state == Worker.State.FAILED || state == Worker.State.CANCELLED) {
                    // read after the service's own handlers for this state have run
                    Platform.runLater(() -> done.complete(state));
                }
            });
            service.start();
        });
        return done.get(60, TimeUnit.SECONDS);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
