/*
 * Connects to one of the configured gateways while a ConnectModal shows progress, then checks the
 * result's certificate and whether the launcher needs an update. The task runs a
 * GatewayConnectSupplier in the connectAttempt service and shows the modal on the JavaFX thread.
 * It then blocks on a future that ends up holding the connectable gateway or null. A successful
 * attempt goes to a ModalCertificateCheckService whose success completes the future. A failed
 * attempt with an SSLException checks the configured gateway's certificate and restarts the
 * attempt if accepted. Modals, supplier and sub-services live in fields so dispose can cancel and
 * close them.
 */
package com.garvozo.ignition.launcher.common.service;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.config.java.ApplicationLaunchConfigBean;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.model.ConnectionTarget;
import com.garvozo.ignition.launcher.common.model.Version;
import com.garvozo.ignition.launcher.common.ui.ConnectModal;
import com.garvozo.ignition.launcher.common.ui.LauncherUpdateModal;
import com.garvozo.ignition.launcher.common.ui.ModalPane;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;
import com.garvozo.ignition.launcher.common.utils.FxUtils;
import com.garvozo.ignition.launcher.common.utils.GatewayConnectSupplier;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.garvozo.ignition.launcher.common.utils.LaunchUtil;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.input.KeyCode;

import javax.net.ssl.SSLException;

/**
 * Service that attempts to connect to the selected host gateway at a specified interval for a specified amount
 * of time.  Presents the user with a modal during connection and attempts to establish a protocol that will allow
 * them to interrupt the task.
 */
public class GatewayConnectionService
        extends Service<GatewayInfoBean> {

    private static final LaunchLogger LOGGER = LaunchLogger.newBuilder().build( GatewayConnectionService.class );

    /**
     * One cached pool of daemon threads, shared by every instance and by each connectAttempt.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newCachedThreadPool(
            new DaemonThreadFactory( "connectable-gateway-service-thread-%s" )
    );

    private final BaseApplicationConfig launchConfigBean;

    private final List<ConnectionTarget> gatewaysToTry;
    private final boolean fromShortcut;

    /**
     * When true, the launcher update check is skipped and any connectable gateway is returned as
     * it is.
     */
    private final boolean reduceInterruptions;

    private final int timeout;
    private final int retries;

    // Services and modals that must be cancelled or closed upon service disposal
    private ConnectModal modal;
    private GatewayConnectSupplier supplier;

    private ModalCertificateCheckService onSucceededModalCertCheckService;
    private ModalCertificateCheckService onFailedModalCertCheckService;

    private SimpleService<GatewayInfoBean> connectAttempt;

    private LauncherUpdateModal launcherUpdateModal;

    /**
     * Set before restarting connectAttempt so its cancel handler does not complete the future with
     * null; the onReady handler clears it again.
     */
    private AtomicBoolean isRestart = new AtomicBoolean( false );


    public GatewayConnectionService( ApplicationLaunchConfigBean launchConfigBean, boolean fromShortcut ) {
        this.launchConfigBean = launchConfigBean;
        this.fromShortcut = fromShortcut;

        gatewaysToTry = ConnectionTarget.getTargets( launchConfigBean );

        // This constructor takes timeout and retries from the launch config and leaves update
        // prompts enabled.
        timeout = launchConfigBean.getTimeout();
        retries = launchConfigBean.getRetries();

        reduceInterruptions = false;

        setExecutor( EXECUTOR_SERVICE );
    }

    public GatewayConnectionService(
            BaseApplicationConfig launchConfigBean,
            boolean fromShortcut,
            boolean reduceInterruptions,
            int timeout,
            int retries ) {
        this.launchConfigBean = launchConfigBean;
        this.fromShortcut = fromShortcut;
        this.reduceInterruptions = reduceInterruptions;

        // Unlike the other constructor, this one also passes timeout into getTargets.
        gatewaysToTry = ConnectionTarget.getTargets( launchConfigBean, timeout );

        this.timeout = timeout;
        this.retries = retries;

        setExecutor( EXECUTOR_SERVICE );
    }

    /**
     * Cancels this service first, then marks the supplier cancelled, cancels the attempt and both
     * certificate checks, and closes the modals; each field is null-checked because it may not
     * have been created yet.
     */
    public void dispose() {
        this.cancel();
        if ( supplier != null ) {
            supplier.setCancelled( true );
        }
        if ( connectAttempt != null ) {
            connectAttempt.cancel();
        }
        if ( modal != null ) {
            modal.close();
        }
        if ( onSucceededModalCertCheckService != null ) {
            onSucceededModalCertCheckService.cancel();
        }
        if ( onFailedModalCertCheckService != null ) {
            onFailedModalCertCheckService.cancel();
        }
        if ( launcherUpdateModal != null ) {
            launcherUpdateModal.close();
        }
    }

    @Override
    protected void failed() {
        LOGGER.errorf( "Connect Failure", getException() );
    }

    @Override
    protected Task<GatewayInfoBean> createTask() {
        return new Task<GatewayInfoBean>() {
            @Override
            protected GatewayInfoBean call() throws Exception {

                CompletableFuture<GatewayInfoBean> connectableGateway = new CompletableFuture<>();
                // secondsRemaining, retryAttempts and targetGateway are shared by the supplier and
                // the modal, so the modal displays the supplier's progress.
                SimpleIntegerProperty secondsRemaining = new SimpleIntegerProperty( timeout );
                SimpleIntegerProperty retryAttempts = new SimpleIntegerProperty( 0 );
                SimpleObjectProperty<ConnectionTarget> targetGateway = new SimpleObjectProperty<>();

                supplier = new GatewayConnectSupplier(
                        launchConfigBean,
                        gatewaysToTry,
                        targetGateway,
                        secondsRemaining,
                        retryAttempts,
                        retries );

                connectAttempt = new SimpleService<>( supplier );
                connectAttempt.setExecutor( EXECUTOR_SERVICE );
                // Each time the attempt returns to READY, through reset or restart, both the
                // restart flag and the supplier's cancel flag are cleared.
                connectAttempt.setOnReady( ( event ) -> {
                    isRestart.set( false );
                    supplier.setCancelled( false );
                } );
                // A cancel outside a restart completes the future with null, which unblocks call
                // and makes the task return null.
                connectAttempt.setOnCancelled( ( event ) -> {
                    if ( !isRestart.get() ) {
                        connectableGateway.complete( null );
                    }
                    supplier.setCancelled( true );
                } );
                connectAttempt.setOnSucceeded( ( event ) -> {
                    validateSucceededCert( (GatewayInfoBean) event.getSource().getValue(), connectableGateway );
                } );
                connectAttempt.setOnFailed( ( event ) -> {
                    validateFailedCert( event.getSource().getException() );
                } );
                // Starts with the first target; an empty target list throws
                // IndexOutOfBoundsException here.
                targetGateway.setValue( gatewaysToTry.get( 0 ) );

                // Invalidate the connect attempt when nulled out
                targetGateway.addListener( ( observable, oldValue, newValue ) -> {
                    if ( newValue == null ) {
                        LOGGER.infof(
                                "connect attempt to %s cancelled",
                                gatewaysToTry.get( 0 ).getGatewayAddress()
                        );
                        connectAttempt.cancel();
                    }
                } );

                connectAttempt.start();

                FxUtils.supplyFxFuture( () -> {
                    // This local shadows the modal field; the field is assigned in whenComplete
                    // below, after the modal is shown.
                    ConnectModal modal = new ConnectModal(
                            gatewaysToTry,
                            targetGateway,
                            secondsRemaining,
                            retryAttempts,
                            retries,
                            fromShortcut
                    );

                    modal.show( BaseLauncherApplication.getStage(), false );

                    // Exiting the modal cancels the attempt and turns implicit exit back on, so
                    // closing the last window can end the application.
                    modal.setExitEvent( ( event ) -> {
                        connectAttempt.cancel();
                        Platform.setImplicitExit( true );
                    } );

                    Platform.runLater( modal::toFront );

                    return modal;
                } ).whenComplete( ( connectModal, throwable ) -> {
                    modal = connectModal;
                    // Escape cancels the attempt; the modal is closed only when the launch did not
                    // come from a shortcut.
                    connectModal.getDialog().getScene().setOnKeyPressed( event -> {
                        if ( event.getCode() == KeyCode.ESCAPE ) {
                            connectAttempt.cancel();
                            if ( !fromShortcut ) {
                                ModalPane.setRootFade( false );
                                connectModal.close();
                            }
                        }
                    } );
                } );

                // Blocks the task thread until a certificate check or a cancel completes the
                // future.
                GatewayInfoBean connectable = connectableGateway.get();

                // A null bean or a declined launcher update makes the service's value null.
                if ( checkAndConfirmUpgradedLauncher( connectable ) ) {
                    return connectable;
                } else {
                    return null;
                }
            }
        };
    }


    /**
     * A non-null bean goes through a certificate check; on success the future is completed and the
     * attempt cancelled, and a later complete(null) from the cancel handler is ignored because the
     * future is already done. On failure the attempt is cancelled and the modal shows the target
     * and message. A null bean only resets the attempt to READY without starting it.
     */
    private void validateSucceededCert( GatewayInfoBean gwInfoBean,
                                        CompletableFuture<GatewayInfoBean> connectableGateway ) {

        if ( gwInfoBean != null ) {
            onSucceededModalCertCheckService =
                    new ModalCertificateCheckService( gwInfoBean );
            onSucceededModalCertCheckService.onSuccess( ( bean -> {
                            connectableGateway.complete( bean );
                            connectAttempt.cancel();
                        } ) )
                        .onFailed( ( ( target, thrown ) -> {
                            LOGGER.errorf( "Connect error to gateway %s", target, thrown );
                            connectAttempt.cancel();
                            Platform.runLater( () -> {
                                modal.setConnectFailureNoGwLink(
                                        String.format( "Connect error to target '%s'", target ),
                                        thrown.getMessage()
                                );
                            } );
                        } ) )
                        .start();
        } else {
            connectAttempt.reset();
        }
    }

    /**
     * Only an SSLException triggers a certificate check, which runs on the configured gateway info
     * rather than on the target being tried. A null bean from that check means declined, so the
     * attempt is cancelled; otherwise isRestart is set before restart so the cancel handler leaves
     * the future alone. Other failures mark the modal as failed and log the error.
     */
    private void validateFailedCert( Throwable thrown ) {
        if ( thrown instanceof SSLException ) {
            onFailedModalCertCheckService =
                    new ModalCertificateCheckService( launchConfigBean.getGatewayInfo() );
            onFailedModalCertCheckService.onSuccess( ( bean -> {
                            if ( bean == null ) {
                                isRestart.set( false );
                                connectAttempt.cancel();
                            } else {
                                isRestart.set( true );
                                connectAttempt.restart();
                            }
                        } ) )
                        .onFailed( ( ( target, certThrown ) -> {
                            LOGGER.errorf(
                                    "Connection to gateway '%s' failed due to an SSL certificate issue.",
                                    target,
                                    certThrown
                            );
                            Platform.runLater( () -> {
                                modal.setConnectFailureNoGwLink(
                                        String.format(
                                                "Could not establish a secure connection to '%s'."
                                                        +
                                                        "The SSL certificate was not trusted or is missing. Ensure the gateway has "
                                                        +
                                                        "a valid certificate or adjust your connection settings.",
                                                target
                                        ),
                                        certThrown.getMessage()
                                );
                            } );
                        } ) )
                        .start();
        } else {
            Platform.runLater( () -> modal.setConnectFailure() );
            LOGGER.errorf( "Unable to connect to gateway", thrown );
        }
    }

    /**
     * Returns false for a null bean, or when showing the update modal is interrupted or throws.
     * The prompt appears only when interruptions are not reduced, update requests are on, and the
     * launcher is older than the gateway's platform version with an update required or
     * recommended. Then the user's answer is returned; in every other case the result is true.
     */
    private boolean checkAndConfirmUpgradedLauncher( GatewayInfoBean bean ) {

        if ( bean == null ) {
            return false;
        }

        if ( !reduceInterruptions ) {
            if ( BaseLauncherApplication.isRequestVersionUpdates() ) {
                Version gwVersion = Version.parse( bean.getPlatformVersion(), true );
                Version launcherVersion = Version.parse( BaseLauncher.VERSION );

                if ( launcherVersion.isOlderThan( gwVersion ) ) {

                    boolean required = LaunchUtil.isRequiredUpdate(
                            launcherVersion,
                            gwVersion,
                            bean.getLauncherApiVersion(),
                            5
                    );

                    boolean recommended = LaunchUtil.isRecommendedUpdate(
                            launcherVersion,
                            gwVersion,
                            BaseLauncherApplication.upgradeMinorVersionChanges()
                    );

                    if ( recommended || required ) {

                        // A gateway older than 8.3.0 gets the legacy download path in the log
                        // line.
                        if ( gwVersion.isOlderThan( Version.V_8_3_0 ) ) {
                            LOGGER.infof(
                                    BaseLauncher.bundleGet( "Version.Update.Log" ),
                                    bean.getGatewayAddress() + BaseLauncher.LAUNCHER_LEGACY_DOWNLOAD_PATH
                            );
                        } else {
                            LOGGER.infof(
                                    BaseLauncher.bundleGet( "Version.Update.Log" ),
                                    bean.getGatewayAddress() + BaseLauncher.LAUNCHER_DOWNLOAD_PATH
                            );
                        }

                        try {
                            return FxUtils.supplyFxFuture( () -> {
                                // The connect modal is closed before the update modal is shown,
                                // and the answer from ask becomes this method's result.
                                modal.close();

                                launcherUpdateModal = new LauncherUpdateModal( bean, required, fromShortcut );
                                return launcherUpdateModal.ask();
                            } ).get();
                        } catch ( InterruptedException e ) {
                            // Restores the interrupt flag so code further up the task thread can
                            // still see the interrupt.
                            Thread.currentThread().interrupt();
                            return false;
                        } catch ( Exception e ) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
