/*
 * Contract every verification strength implements: check a file against a gateway version and
 * expose progress. It also holds the checked exception used when building a verifier fails.
 */
package com.garvozo.ignition.launcher.common.signverify;

import com.garvozo.ignition.launcher.common.model.Version;

import java.io.File;
import java.security.cert.CertPathValidatorException;

import javafx.beans.property.DoubleProperty;

public interface SignatureVerifiable {

    /**
     * The outcome is either a Warning value or a thrown CertPathValidatorException, which the
     * Moderate and Strict modes throw to block a gateway.
     */
    Warning verify(File file, Version gatewayVersion) throws CertPathValidatorException;

    DoubleProperty progressProperty();

    enum Warning {

        NONE,

        OLD_GATEWAY,

        EXPIRED_CERTIFICATE

    }

    class SignatureVerifyInitializationException extends Exception {

        SignatureVerifyInitializationException(String message) {
            super(message);
        }

        SignatureVerifyInitializationException(Throwable throwable) {
            super(throwable);
        }

        SignatureVerifyInitializationException(String message, Throwable throwable) {
            super(message, throwable);
        }
    }

}
