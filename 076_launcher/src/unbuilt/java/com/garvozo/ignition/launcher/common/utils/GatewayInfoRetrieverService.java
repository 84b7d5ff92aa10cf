/*
 * Looks up a gateway's info on a JavaFX worker thread and turns the outcome into a Status property
 * a UI can bind to. The caller sets a bean holding the address and then starts the service. The
 * running handler shows VALIDATING, and call() either replaces the bean with the fetched one or
 * records the exception. The succeeded or failed handler, run on the FX thread, then picks the
 * final Status from the bean or the stored exception, so both fields are shared between the worker
 * and those handlers.
 */
package com.garvozo.ignition.launcher.common.utils;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;

import java.util.ResourceBundle;

import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import javax.net.ssl.SSLHandshakeException;

/**
 * Fetches gateway info for the bean set through setGatewayInfoBean and maps the result or failure
 * to a Status for display.
 */
public class GatewayInfoRetrieverService extends Service<GatewayInfoBean> {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("launchercommon");

    private final LaunchLogger logger = LaunchLogger.newBuilder().build(DaemonThreadFactory.class);
    private GatewayInfoBean gatewayInfoBean;
    private Exception exception;
    private SimpleObjectProperty<Status> status = new SimpleObjectProperty<>();

    /**
     * Each constant's display text is read from the bundle when the enum is first used, and
     * toString returns it so a Status can be shown directly.
     */
    public enum Status {
        VALID(BUNDLE.getString("Address.Valid")),
        VALIDATING(BUNDLE.getString("Address.Validating")),
        UNREACHABLE(BUNDLE.getString("Address.Unreachable")),
        MASTER_OR_INDEPENDENT(BUNDLE.getString("Address.MasterOrIndependent")),
        NEEDS_COMMISSIONING(BUNDLE.getString("Address.Commissioning")),
        INCOMPATIBLE_VERSION(BUNDLE.getString("Address.Incompatible")),
        SSL_CERT_MISSING(BUNDLE.getString("Address.MissingCert")),
        INVALID_ADDRESS_FORMAT(BUNDLE.getString("Address.InvalidFormat"));

        private String value;

        Status(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * setGatewayInfoBean must be called before start, or call() dereferences null.
     */
    public GatewayInfoRetrieverService() {
        setOnRunning(e -> status.set(Status.VALIDATING));
        // The checks run in order and the first match wins, so a bean whose redundant status is
        // "Backup" and whose version is "7.9.1" ends as MASTER_OR_INDEPENDENT and never reaches
        // the version test.
        setOnSucceeded(e -> {
            if (e.getSource().getValue() == null) {
                status.set(Status.UNREACHABLE);
            } else if (gatewayInfoBean.getRedundantStatus().equalsIgnoreCase("Backup")) {
                status.set(Status.MASTER_OR_INDEPENDENT);
            } else if (GatewayCommUtil.ContextState.COMMISSIONING.toString().equalsIgnoreCase(gatewayInfoBean.getContextStatus())) {
                status.set(Status.NEEDS_COMMISSIONING);
            } else if (!gatewayInfoBean.getPlatformVersion().startsWith("8") && !gatewayInfoBean.getPlatformVersion().toLowerCase().contains("dev")) {
                status.set(Status.INCOMPATIBLE_VERSION);
            } else {
                status.set(Status.VALID);
            }
        });
        setOnFailed(e -> {
            // The exception is stored by call() before it is rethrown, so it is already set when
            // this handler runs.
            if (getCommException() instanceof SslContextFactory.InvalidCertificateChainException) {
                gatewayInfoBean.setContextStatus(GatewayCommUtil.ContextState.SSL_CERTIFICATE_MISSING.toString());
                status.set(Status.SSL_CERT_MISSING);
            } else if (getCommException() instanceof SSLHandshakeException) {
                status.set(Status.SSL_CERT_MISSING);
            } else if (getCommException() instanceof GatewayAddress.GatewayAddressFormatException) {
                status.set(Status.INVALID_ADDRESS_FORMAT);
            } else {
                // Any other failure, including an unexpected one, is shown as UNREACHABLE.
                status.set(Status.UNREACHABLE);
            }
        });
    }

    @Override
    protected Task createTask() {
        return new Task<GatewayInfoBean>() {
            @Override
            protected GatewayInfoBean call() throws Exception {
                try {
                    logger.debugf("Task has been called for gateway %s", getGatewayInfoBean().getGatewayAddress());
                    // The address is read from the current field before the field is overwritten,
                    // so a later start queries the address held by the fetched bean.
                    gatewayInfoBean = GatewayCommUtil.getGatewayInfo(getGatewayInfoBean().getGatewayAddress());
                } catch (SslContextFactory.InvalidCertificateChainException e) {
                    exception = e;
                    // The existing bean is kept and marked, rather than cleared, so the UI can
                    // still show the address with the certificate status.
                    getGatewayInfoBean().setContextStatus(GatewayCommUtil.ContextState.SSL_CERTIFICATE_MISSING.toString());
                    gatewayInfoBean = getGatewayInfoBean();
                    throw e;
                } catch (Exception e) {
                    // On a general failure the field keeps the bean that was set before the run.
                    exception = e;
                    throw e;
                }

                return gatewayInfoBean;
            }
        };
    }

    public SimpleObjectProperty<Status> getStatusProperty() {
        return this.status;
    }

    public GatewayInfoBean getGatewayInfoBean() {
        return gatewayInfoBean;
    }

    public void setGatewayInfoBean(GatewayInfoBean gatewayInfoBean) {
        this.gatewayInfoBean = gatewayInfoBean;
    }

    public Exception getCommException() {
        // Stays null until a run fails.
        return exception;
    }
}
