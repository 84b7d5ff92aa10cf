/*
 * Checks a gateway and then each of its redundant backups on a JavaFX background task by fetching
 * gateway info over the connection. When the certificate chain is rejected, an import modal asks
 * the user whether to trust the first certificate, and the check is retried once. The primary
 * check refreshes the shared targetGateway bean before any backup is tried. The service value is
 * that bean, or null if the user declined or a backup could not be reached. The on-methods return
 * this for chaining, and every failure variant calls setOnFailed, so the one installed last
 * replaces the earlier ones.
 */
package com.garvozo.ignition.launcher.common.utils;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.ui.ErrorModal;
import com.garvozo.ignition.launcher.common.ui.certificate.CertificateModal;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class CertificateCheckService extends Service<GatewayInfoBean> {

    private static final LaunchLogger LOGGER = LaunchLogger.newBuilder().build(CertificateCheckService.class);

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("launchercommon");

    private final GatewayInfoBean targetGateway;
    /**
     * Set when this service adds a certificate to the observable list, so that a later rejection
     * of the same chain can remove it again.
     */
    private final AtomicBoolean certWasAdded = new AtomicBoolean(false);

    /**
     * Address under check right now. The task thread writes it, and the two-argument failure
     * handler reads it to report which gateway failed.
     */
    private String currentTarget;

    public CertificateCheckService(GatewayInfoBean targetGateway) {
        this.targetGateway = targetGateway;
    }

    public CertificateCheckService onSuccess(Consumer<GatewayInfoBean> gatewayInfo) {
        // The event source is this service, so getValue returns the bean the task returned.
        setOnSucceeded(event -> gatewayInfo.accept((GatewayInfoBean) event.getSource().getValue()));
        return this;
    }

    public CertificateCheckService onFailed(Consumer<Throwable> exception) {
        setOnFailed(event -> exception.accept(event.getSource().getException()));
        return this;
    }

    /**
     * Shows an error modal instead of handing the exception to the caller. A rejected certificate
     * chain gets the fixed invalid-certificate text; any other failure shows the exception's own
     * message.
     */
    public CertificateCheckService onFailedWithModal(Runnable onModalClosed) {
        setOnFailed(event -> {
            if (event.getSource().getException() instanceof SslContextFactory.InvalidCertificateChainException) {
                LOGGER.errorf(BUNDLE.getString("Certificate.Invalid.Header"), event.getSource().getException());
                new ErrorModal(BUNDLE.getString("Certificate.Invalid.Header"),
                        BUNDLE.getString("Certificate.Invalid.Message"),
                        onModalClosed,
                        false);
            } else {
                LOGGER.errorf(BUNDLE.getString("Connect.Error.Title"), event.getSource().getException());
                new ErrorModal(BUNDLE.getString("Connect.Error.Title"),
                        event.getSource().getException().getMessage(),
                        onModalClosed,
                        false);
            }
        });
        return this;
    }

    public CertificateCheckService onFailed(BiConsumer<String, Throwable> targetAndException) {
        setOnFailed(event -> targetAndException.accept(currentTarget, event.getSource().getException()));
        return this;
    }

    @Override
    protected Task<GatewayInfoBean> createTask() {
        return new Task<GatewayInfoBean>() {
            @Override
            protected GatewayInfoBean call() throws Exception {
                // Becomes true once any check returns null, which happens when the user declines a
                // certificate.
                SimpleBooleanProperty anyCancel = new SimpleBooleanProperty(false);
                GatewayAddress target = GatewayAddress.parse(targetGateway.getGatewayAddress());

                currentTarget = targetGateway.getGatewayAddress();
                GatewayInfoBean newBean = checkGateway(target, target, true);
                anyCancel.set(anyCancel.get() || newBean == null);

                // Update the gateway info bean before checking the backups.
                if (newBean != null) {
                    targetGateway.updateFrom(newBean);
                }

                // Declining the primary gateway's certificate ends the run before any backup is
                // contacted.
                if (anyCancel.get()) {
                    return null;
                }

                for (String backup : targetGateway.getRedundantBackups()) {
                    currentTarget = backup;
                    try {
                        // The primary address is passed as the target so the import modal can name
                        // it alongside the backup being checked.
                        anyCancel.set(anyCancel.get() || (checkGateway(target, GatewayAddress.parse(backup), true) == null));
                    } catch (SslContextFactory.InvalidCertificateChainException e) {
                        LOGGER.warnf("The Certificate was accepted but failed to be validated for the target gateway", backup, e);
                        throw e;
                    } catch (Exception e) {
                        // Communication failures on backups must not stop the launch process.
                        LOGGER.warnf(
                            "A Communication error occurred when attempted to communicate with the backup gateway '%s'. Launching will continue, but no certificate checking can be performed while it is down",
                            backup, e);
                        // Any other backup failure ends the loop with a null result instead of
                        // failing the service.
                        return null;
                    }
                }

                if (anyCancel.get()) {
                    return null;
                }

                // The bean was already updated from the primary check, so it is returned as is.
                return targetGateway;
            }
        };
    }

    /**
     * Fetches gateway info for gatewayToCheck on a separate SimpleService and blocks the calling
     * thread on the future until it completes. If a first check fails on a rejected chain, the
     * user is asked about the leaf certificate. Accepting retries once with firstCheck false, and
     * declining returns null. If the retry is rejected again, a certificate this service added is
     * removed and the cause is rethrown.
     */
    private GatewayInfoBean checkGateway(GatewayAddress targetGateway, GatewayAddress gatewayToCheck, boolean firstCheck) throws Exception {
        CompletableFuture<GatewayInfoBean> updatedBean = new CompletableFuture<>();
        SimpleService<Void> checker = new SimpleService<>(() -> {
            try {
                updatedBean.complete(GatewayCommUtil.getGatewayInfo(gatewayToCheck.toString()));
            } catch (IOException | RuntimeException ioe) {
                updatedBean.completeExceptionally(ioe);
            }
            return null;
        });
        checker.start();
        try {
            return updatedBean.get();
        } catch (Exception e) {
            if (firstCheck && e.getCause() instanceof SslContextFactory.InvalidCertificateChainException) {
                CompletableFuture<Boolean> again = new CompletableFuture<>();

                // Element 0 of the chain is the certificate offered for import and later added or
                // removed.
                X509Certificate certificate = (X509Certificate) ((SslContextFactory.InvalidCertificateChainException) e.getCause())
                    .getCertificateChain()
                    .get(0);
                Runnable ask = () -> new CertificateModal.Import(targetGateway,
                    gatewayToCheck,
                    certificate,
                    () -> {
                        // The certificate is added only if it is not already present, so
                        // certWasAdded marks only certificates this service itself added.
                        if (!CertificateUtilities.getObservableCertificates().contains(certificate)) {
                            certWasAdded.set(true);
                            CertificateUtilities.getObservableCertificates().add(certificate);
                        }
                        again.complete(true);
                    },
                    () -> again.complete(false)
                );
                // The modal is built on the FX thread. From the worker thread it is queued with
                // runLater, and the worker then blocks on the future until one of the two
                // callbacks completes it.
                if (Platform.isFxApplicationThread()) {
                    ask.run();
                } else {
                    Platform.runLater(ask);
                }

                try {
                    if (!again.get()) {
                        return null;
                    } else {
                        return checkGateway(targetGateway, gatewayToCheck, false);
                    }
                } catch (InterruptedException | ExecutionException ignored) {
                    return null;
                }
            } else {
                if (!firstCheck && e.getCause() instanceof SslContextFactory.InvalidCertificateChainException) {
                    if (certWasAdded.get()) {
                        // The removal is queued on the FX thread, the same thread the import
                        // callback that added the certificate runs on.
                        Platform.runLater(() -> CertificateUtilities.getObservableCertificates()
                            .remove(((SslContextFactory.InvalidCertificateChainException) e.getCause())
                                .getCertificateChain()
                                .get(0)));
                    }
                    throw (Exception) e.getCause();
                }
                // Unwraps the ExecutionException so callers see the original exception. A cause
                // that is not an Exception, such as an Error, is wrapped in a plain Exception.
                if (e.getCause() instanceof Exception) {
                    throw (Exception) e.getCause();
                } else {
                    throw new Exception(e.getCause());
                }
            }
        }
    }

}
