package com.garvozo.ignition.launcher.common.model.truststores;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.List;

/**
 * A source of trusted certificates for the launcher's SSL connections (the JVM's cacerts, the
 * operating system's store, ...), which the launched client is told to use as well.
 */
public interface TrustStore {

    /**
     * @return the JVM arguments that make a launched client use the same trust store
     */
    List<String> getRuntimeArguments();

    /**
     * @return the key store holding the trusted certificates
     */
    KeyStore getKeyStore() throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException;

    /**
     * A trust store could not be set up or read.
     */
    class TrustStoreException extends Exception {
        public TrustStoreException(String message) {
            super(message);
        }

        public TrustStoreException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The trust store type asked for is unknown, not available on this operating system, or was
     * never set up.
     */
    class TrustStoreTypeException extends TrustStoreException {
        /**
         * A subclass of TrustStoreException, so a catch of the parent also handles an unknown or
         * unavailable type.
         */
        public TrustStoreTypeException(String message) {
            super(message);
        }
    }
}
