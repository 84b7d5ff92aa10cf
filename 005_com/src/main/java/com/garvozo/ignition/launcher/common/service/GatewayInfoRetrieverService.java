/*
 * Checks one gateway address on a JavaFX background service and turns the outcome into a localized
 * Status held in an observable property. A caller sets a GatewayInfoBean holding the address and
 * then starts the service. The task reads that address, fetches gateway info through
 * GatewayCommUtil and replaces the shared gatewayInfoBean field with the fetched bean, saving any
 * exception it catches. The succeeded and failed handlers then read that field and the saved
 * exception to pick exactly one status, while the running handler shows VALIDATING. The bean must
 * be set before each start, since the task reads its address first.
 */
package com.garvozo.ignition.launcher.common.service;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.error.InvalidResponseException;
import com.garvozo.ignition.launcher.common.model.truststores.TrustStoreContext;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.garvozo.ignition.launcher.common.utils.SslContextFactory;

import java.util.ResourceBundle;

import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import javax.net.ssl.SSLHandshakeException;

public class GatewayInfoRetrieverService extends Service<GatewayInfoBean> {
    /**
     * Raw context-status text that also counts as commissioning, alongside the
     * ContextState.COMMISSIONING name.
     */
    public static final String GW_STATUS_COMMISSIONING = "NEEDS_COMMISSIONING";

    /**
     * Outcomes of a check; each constant carries text from the launchercommon bundle, and toString
     * returns that text so a Status can be shown directly in the UI.
     */
    public enum Status {
        VALID(BUNDLE.getString("Address.Valid")),
        INVALID(BUNDLE.getString("Address.Invalid")),
        VALIDATING(BUNDLE.getString("Address.Validating")),
        UNREACHABLE(BUNDLE.getString("Address.Unreachable")),
        MASTER_OR_INDEPENDENT(BUNDLE.getString("Address.MasterOrIndependent")),
        NEEDS_COMMISSIONING(BUNDLE.getString("Address.Commissioning")),
        INCOMPATIBLE_VERSION(BUNDLE.getString("Address.Incompatible")),
        INCOMPATIBLE_API_VERSION(BUNDLE.getString("Address.Api.Incompatible")),
        SSL_CERT_MISSING(BUNDLE.getString("Address.MissingCert")),
        SSL_CERT_INVALID(BUNDLE.getString("Address.MissingCert.No.Manage")),
        INVALID_ADDRESS_FORMAT(BUNDLE.getString("Address.InvalidFormat"));

        private final String value;

        Status(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Source of every Status display text; a missing key makes enum initialization fail with
     * MissingResourceException.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("launchercommon");

    private final LaunchLogger logger = LaunchLogger.newBuilder().build(GatewayInfoRetrieverService.class);

    /**
     * Shared between the caller and the task: before a run it holds the address to check, after a
     * successful run it holds the bean fetched from the gateway.
     */
    private GatewayInfoBean gatewayInfoBean;
    /**
     * Set only inside the task's catch blocks, and read by the failed handler through
     * getCommException to choose a status.
     */
    private Exception exception;
    /**
     * Observable result for the UI; Service event handlers run on the JavaFX application thread,
     * so listeners are notified there.
     */
    private final SimpleObjectProperty<Status> status = new SimpleObjectProperty<>();

    public GatewayInfoRetrieverService() {
        super();

        // VALIDATING is shown while the task runs and is replaced by the succeeded or failed
        // handler.
        setOnRunning(e -> status.set(Status.VALIDATING));

        setOnSucceeded(e -> {
            // Check the context status to see if the gateway is commissioning
            String gwStatus = gatewayInfoBean == null ? null : gatewayInfoBean.getContextStatus();
            // Either spelling of the commissioning state is accepted, compared case-insensitively.
            // A missing bean or null context status counts as not commissioning.
            boolean commissioning = gwStatus != null &&
                (gwStatus.equalsIgnoreCase(GatewayCommUtil.ContextState.COMMISSIONING.toString()) ||
                gwStatus.equalsIgnoreCase(GW_STATUS_COMMISSIONING));

            // The checks run in order and the first match wins: a null task value means
            // unreachable, a "Backup" redundancy role (any case) beats commissioning, and the
            // version checks come last; for example redundant status "backup", API version 3 and
            // platform "8.1.0" ends as MASTER_OR_INDEPENDENT.
            if ((e.getSource().getValue() == null)) {
                status.set(GatewayInfoRetrieverService.Status.UNREACHABLE);
            }
            else if (gatewayInfoBean.getRedundantStatus().equalsIgnoreCase("Backup")) {
                status.set(GatewayInfoRetrieverService.Status.MASTER_OR_INDEPENDENT);
            } else if (commissioning) {
                status.set(GatewayInfoRetrieverService.Status.NEEDS_COMMISSIONING);
            } else if (gatewayInfoBean.getLauncherApiVersion() > 5) {
                status.set(GatewayInfoRetrieverService.Status.INCOMPATIBLE_API_VERSION);
            } else if (!(gatewayInfoBean.getPlatformVersion().startsWith("8")) && // major version 8 is required.
                !(gatewayInfoBean.getPlatformVersion().toLowerCase().contains("dev"))) { // dev builds are also allowed.
                status.set(GatewayInfoRetrieverService.Status.INCOMPATIBLE_VERSION);
            } else {
                status.set(GatewayInfoRetrieverService.Status.VALID);
            }
        });

        // Classifies using the exception saved by the task rather than the Service's own exception
        // property; any exception type not listed below counts as unreachable.
        setOnFailed(e -> {
            if (getCommException() instanceof SslContextFactory.InvalidCertificateChainException) {
                // Marks the same bean the task already marked, so readers of getGatewayInfoBean
                // see the certificate state; the status depends on whether the trust store allows
                // certificate management.
                gatewayInfoBean.setContextStatus(
                    GatewayCommUtil.ContextState.SSL_CERTIFICATE_MISSING.toString()
                );
                status.set(
                    TrustStoreContext.allowCertificateManagement()
                        ? GatewayInfoRetrieverService.Status.SSL_CERT_MISSING
                        : GatewayInfoRetrieverService.Status.SSL_CERT_INVALID
                );
            } else if (getCommException() instanceof SSLHandshakeException) {
                // A handshake failure gets the same status choice as a bad certificate chain but
                // leaves the bean's context status unchanged.
                status.set(
                    TrustStoreContext.allowCertificateManagement()
                        ? GatewayInfoRetrieverService.Status.SSL_CERT_MISSING
                        : GatewayInfoRetrieverService.Status.SSL_CERT_INVALID
                );
            } else if (getCommException() instanceof GatewayAddress.GatewayAddressFormatException) {
                status.set(GatewayInfoRetrieverService.Status.INVALID_ADDRESS_FORMAT);
            } else if (getCommException() instanceof InvalidResponseException) {
                status.set(GatewayInfoRetrieverService.Status.INVALID);
            } else {
                status.set(GatewayInfoRetrieverService.Status.UNREACHABLE);
            }
        });
    }

    @Override
    protected Task createTask() {
        // The bean this task returns becomes the service value, which the succeeded handler tests
        // for null.
        return new Task<GatewayInfoBean>() {
            @Override
            protected GatewayInfoBean call() throws Exception {
                try {
                    logger.debugf(
                        "Task has been called for gateway %s",
                        getGatewayInfoBean().getGatewayAddress()
                    );

                    // Replaces the caller's bean with the fetched one, so after success
                    // getGatewayInfoBean returns the gateway's own info.
                    gatewayInfoBean = GatewayCommUtil.getGatewayInfo(
                        getGatewayInfoBean().getGatewayAddress()
                    );
                } catch (SslContextFactory.InvalidCertificateChainException e) {
                    // Set exception
                    exception = e;

                    // Mark the gateway as missing its SSL certificate
                    getGatewayInfoBean().setContextStatus(
                        GatewayCommUtil.ContextState.SSL_CERTIFICATE_MISSING.toString()
                    );
                    // Leaves the field pointing at the caller's bean, now marked, so the failed
                    // handler still sees the address and the certificate state.
                    gatewayInfoBean = getGatewayInfoBean();

                    // Rethrowing moves the service to FAILED, which runs the handler set in
                    // setOnFailed.
                    throw e;
                } catch (Exception e) {
                    // Set exception
                    exception = e;

                    throw e;
                }

                return gatewayInfoBean;

            }
        };
    }

    /**
     * Bind to or listen on this property to follow each check's result.
     */
    public SimpleObjectProperty<Status> getStatusProperty() {
        return status;
    }

    public GatewayInfoBean getGatewayInfoBean() {
        return gatewayInfoBean;
    }

    public void setGatewayInfoBean(GatewayInfoBean gatewayInfoBean) {
        this.gatewayInfoBean = gatewayInfoBean;
    }

    public Exception getCommException() {
        return exception;
    }
}
