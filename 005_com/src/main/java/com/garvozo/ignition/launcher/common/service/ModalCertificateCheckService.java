/*
 * Supplies the user's decision for CertificateCheckService. askUser opens a
 * CertificateModal.Import on the FX thread and blocks the calling thread until the modal's accept
 * or reject callback completes the future with true or false.
 */
package com.garvozo.ignition.launcher.common.service;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.ui.certificate.CertificateModal;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;

import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;

public class ModalCertificateCheckService extends CertificateCheckService {
    public ModalCertificateCheckService(GatewayInfoBean targetGateway) {
        super(targetGateway);
    }

    @Override
    protected boolean askUser(
        final GatewayAddress target,
        final GatewayAddress gatewayToCheck,
        final X509Certificate certificate
    ) {
        /*
        Ask the user via a modal whether the certificate should be accepted, and wait for the answer.
         */
        CompletableFuture<Boolean> addCert = new CompletableFuture<>();

        // The modal is created on the FX thread; if askUser itself ran on that thread, the get()
        // below would block before the modal could appear.
        Platform.runLater(() ->
            new CertificateModal.Import(
                target,
                gatewayToCheck,
                certificate,
                () -> addCert.complete(true),
                () -> addCert.complete(false)
            )
        );

        try {
            return addCert.get();
        } catch (InterruptedException | ExecutionException e) {
            // An interrupted or failed wait counts as rejecting the certificate.
            return false;
        }
    }
}
