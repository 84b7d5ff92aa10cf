/*
 * Fetches gateway info for a configured gateway and for each of its redundant backups, off the
 * JavaFX thread. When a certificate is untrusted, the subclass decides through askUser whether to
 * trust it. The task from createTask calls checkGateway for the main gateway, copies the result
 * onto the held bean, and then checks each backup. A null from checkGateway means a certificate
 * was declined, which makes the service's value null. checkGateway runs the fetch in a
 * SimpleService; on an invalid chain with certificate management allowed, it asks the user, adds
 * the certificate to the observable list and retries once. The failure handlers read
 * currentTarget, which the task updates before each check, to name the gateway that failed.
 */
package com.garvozo.ignition.launcher.common.service;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.model.truststores.TrustStoreContext;
import com.garvozo.ignition.launcher.common.ui.ErrorModal;
import com.garvozo.ignition.launcher.common.utils.CertificateUtilities;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.garvozo.ignition.launcher.common.utils.SslContextFactory;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * This service handles checking the certificate of a trusted gateway task.
 */
public abstract class CertificateCheckService
        extends Service<GatewayInfoBean> {

    private static final LaunchLogger LOGGER = LaunchLogger.newBuilder().build( CertificateCheckService.class );
    private final GatewayInfoBean targetGateway;
    /**
     * Holds the answer from the most recent askUser call; the retry in checkGateway reads it to
     * decide whether to remove the certificate it added when validation still fails.
     */
    private final AtomicBoolean certWasAdded = new AtomicBoolean( false );
    /**
     * Address of the gateway being checked; the task thread writes it and the failure handlers
     * read it, so they report either the main gateway or the backup that was in progress.
     */
    private String currentTarget;

    public CertificateCheckService( GatewayInfoBean targetGateway ) {
        this.targetGateway = targetGateway;
    }

    /**
     * Returns this so handlers can be chained before start; the value passed on may be null when
     * the user declined a certificate.
     */
    public CertificateCheckService onSuccess( Consumer<GatewayInfoBean> gatewayInfo ) {
        setOnSucceeded( ( event ) -> gatewayInfo.accept( (GatewayInfoBean) event.getSource().getValue() ) );
        return this;
    }

    /**
     * Each failure variant calls setOnFailed, so only the one registered last runs.
     */
    public CertificateCheckService onFailed( Consumer<Throwable> exception ) {
        setOnFailed( ( event ) -> exception.accept( event.getSource().getException() ) );
        return this;
    }

    public CertificateCheckService onFailedWithModal( Runnable onModalClosed ) {
        setOnFailed( ( event ) -> {
            // An invalid chain gets a certificate-specific modal; any other exception is shown
            // with its own message under the connection-error title.
            if ( event.getSource().getException() instanceof SslContextFactory.InvalidCertificateChainException ) {
                LOGGER.errorf( BaseLauncher.bundleGet( "Certificate.Invalid.Header" ), event.getSource().getException() );

                // If allowCertificateManagement() is false, that means we are only trusting the default store,
                // so the certificate must be missing.
                if ( !TrustStoreContext.allowCertificateManagement() && currentTarget != null ) {
                    new ErrorModal(
                            BaseLauncher.bundleGet( "Certificate.Invalid.Header" ),
                            BaseLauncher.bundleGetFormatted( "Certificate.Missing.Message.Format", currentTarget ),
                            onModalClosed,
                            false );
                } else {
                    new ErrorModal(
                            BaseLauncher.bundleGet( "Certificate.Invalid.Header" ),
                            BaseLauncher.bundleGet( "Certificate.Invalid.Message" ),
                            onModalClosed,
                            false );
                }
            } else {
                LOGGER.errorf( BaseLauncher.bundleGet( "Connect.Error.Title" ), event.getSource().getException() );
                new ErrorModal(
                        BaseLauncher.bundleGet( "Connect.Error.Title" ),
                        event.getSource().getException().getMessage(),
                        onModalClosed,
                        false
                );
            }
        } );
        return this;
    }

    public CertificateCheckService onFailed( BiConsumer<String, Throwable> targetAndException ) {
        // Passes currentTarget so the caller can name the gateway, main or backup, whose check
        // failed.
        setOnFailed( ( event ) -> targetAndException.accept( this.currentTarget, event.getSource().getException() ) );
        return this;
    }

    @Override
    protected Task<GatewayInfoBean> createTask() {
        return new Task<GatewayInfoBean>() {
            @Override
            protected GatewayInfoBean call() throws Exception {
                // Records whether any check returned null; once set it stays set, so a single
                // declined certificate makes the whole result null.
                SimpleBooleanProperty anyCancel = new SimpleBooleanProperty( false );

                GatewayAddress target = GatewayAddress.parse( targetGateway.getGatewayAddress() );
                currentTarget = targetGateway.getGatewayAddress();

                // The main address is both the target and the gateway to check; firstCheck true
                // lets an invalid chain prompt the user.
                GatewayInfoBean newBean = checkGateway(
                        target,
                        target,
                        true
                );

                anyCancel.set( anyCancel.get() || newBean == null );

                // Copy the freshly fetched gateway info onto the existing bean
                if ( newBean != null ) {
                    targetGateway.updateFrom( newBean );
                }

                // Stop if the certificate has been cancelled for the main gateway
                if ( anyCancel.get() ) {
                    // Returning here skips the backups, so they are never prompted for after the
                    // main certificate was declined.
                    return null;
                }

                // Each backup is checked with the main gateway's address as target; only a null
                // result matters, and backup info is never merged into the bean.
                for ( String backup : targetGateway.getRedundantBackups() ) {
                    currentTarget = backup;
                    try {
                        anyCancel.set( anyCancel.get() || checkGateway(
                                target,
                                GatewayAddress.parse( backup ),
                                true ) == null );
                    } catch ( SslContextFactory.InvalidCertificateChainException e ) {
                        LOGGER.warnf( "The Certificate was accepted but failed to be validated for the target gateway", backup, e );
                        // An invalid chain on a backup fails the whole service, while any other
                        // error, such as an unreachable backup, is logged and the loop moves on to
                        // the next backup.
                        throw e;
                    } catch ( Exception e ) {
                        LOGGER.warnf( "A Communication error occurred when attempted to communicate with the backup gateway '%s'. Launching will continue, but no certificate checking can be performed while it is down", backup, e );
                    }
                }

                if ( anyCancel.get() ) {
                    return null;
                }

                // Returns the bean given to the constructor, now updated from the main gateway.
                return targetGateway;
            }
        };
    }

    /**
     * This gets called when a certificate needs to be approved of. A typical implementation would be to prompt the
     * user to validate the certificate.
     *
     * @param targetGateway The main gateway that is being communicated with.
     * @param gatewayToCheck The gateway that has been designated to check.  This could be either the main gateway or
     *                       a redundant backup.
     * @param invalidCertificateChain The invalid certificate.  This generally won't be helpful to the user since its
     *                                just a bunch of numbers and chars, but it can be used to write to a trust store
     *                                that is used for gateway communication.
     * @return true if the certificate should be trusted
     */
    protected abstract boolean askUser(
            GatewayAddress targetGateway,
            GatewayAddress gatewayToCheck,
            X509Certificate invalidCertificateChain );

    /**
     * Fetches gateway info for gatewayToCheck and returns it, or returns null when the user
     * declines the certificate or waiting for the answer fails. With firstCheck true an invalid
     * chain may prompt once and retry; the recursive retry passes false, so a chain that is still
     * invalid is thrown instead of prompting again.
     */
    private GatewayInfoBean checkGateway(
            GatewayAddress targetGateway,
            GatewayAddress gatewayToCheck,
            boolean firstCheck ) throws Exception {

        // The fetch runs in a separate SimpleService and reports through this future, which the
        // calling thread blocks on; IOException and runtime errors become the future's exceptional
        // cause.
        CompletableFuture<GatewayInfoBean> updatedBean = new CompletableFuture<>();
        SimpleService<Void> checker = new SimpleService<>( () -> {
            try {

                updatedBean.complete( GatewayCommUtil.getGatewayInfo( gatewayToCheck.toString() ) );
            } catch ( IOException | RuntimeException e ) {
                updatedBean.completeExceptionally( e );
            }
            return null;
        } );
        checker.start();
        try {
            // get wraps a failure in ExecutionException, so the branches below test e.getCause()
            // rather than e.
            return updatedBean.get();
        } catch ( Exception e ) {
            // A prompt needs all three conditions: certificate management allowed, a first
            // attempt, and an invalid chain as the cause. Without management the error falls to
            // the last branch and is rethrown.
            if ( TrustStoreContext.allowCertificateManagement()
                    && firstCheck
                    && e.getCause() instanceof SslContextFactory.InvalidCertificateChainException ) {
                CompletableFuture<Boolean> again = new CompletableFuture<>();

                // Only the first certificate of the chain is passed to askUser and later added to
                // the trusted list.
                X509Certificate certificate = ( (SslContextFactory.InvalidCertificateChainException)e.getCause() )
                                                                      .getCertificateChain()
                                                                      .get( 0 );

                if ( Platform.isFxApplicationThread() ) {

                    SimpleService<Boolean> askService = new SimpleService<>( () -> askUser(
                            targetGateway,
                            gatewayToCheck,
                            certificate
                    ) );
                    askService.setOnSucceeded( event -> {
                        certWasAdded.set( (Boolean) event.getSource().getValue() );
                        again.complete( certWasAdded.get() );
                    } );
                } else {
                    // Off the JavaFX thread askUser is called directly, and this thread waits for
                    // its answer.
                    certWasAdded.set( askUser(
                            targetGateway,
                            gatewayToCheck,
                            certificate
                    ) );
                    again.complete( certWasAdded.get() );
                }
                try {
                    // A false answer means declined, so null goes back to the caller, which treats
                    // the gateway as cancelled.
                    if ( !again.get() ) {
                        return null;
                    }

                    // The contains check keeps the list free of duplicates; the list is changed on
                    // the JavaFX thread, through runLater when this code runs elsewhere.
                    if ( !CertificateUtilities.getObservableCertificates().contains( certificate ) ) {
                        if ( Platform.isFxApplicationThread() ) {
                            CertificateUtilities.getObservableCertificates().add( certificate );
                        } else {
                            Platform.runLater( () -> CertificateUtilities.getObservableCertificates().add( certificate ) );
                        }

                    }

                    // Retries once with firstCheck false, so a second invalid chain reaches the
                    // next branch rather than prompting again.
                    return checkGateway( targetGateway, gatewayToCheck, false );
                } catch ( InterruptedException | ExecutionException interrupted ) {
                    return null;
                }

            } else if ( !firstCheck && e.getCause() instanceof SslContextFactory.InvalidCertificateChainException ) {
                // If we fail & we're on the second try, we remove the certificate
                if ( certWasAdded.get() ) {
                    // Runs only when the user had accepted, undoing the addition made before the
                    // retry; the chain error is then rethrown.
                    Platform.runLater( () -> CertificateUtilities.getObservableCertificates().remove( ( (SslContextFactory.InvalidCertificateChainException)e.getCause() ).getCertificateChain()
                                                                                                                                                                   .get( 0 ) ) );
                }
                throw (Exception)e.getCause();
            } else {
                // An Exception cause is rethrown as it is; an Error cause is wrapped in a new
                // Exception to fit the throws clause.
                if ( e.getCause() instanceof Exception ) {
                    throw (Exception)e.getCause();
                } else {
                    throw new Exception( e.getCause() );
                }
            }
        }
    }
}
