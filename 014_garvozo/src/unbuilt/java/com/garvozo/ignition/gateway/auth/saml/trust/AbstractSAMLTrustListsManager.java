package com.garvozo.ignition.gateway.auth.saml.trust;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.util.LoggerEx;

import javax.annotation.Nonnull;

import org.apache.xml.security.signature.XMLSignatureException;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractSAMLTrustListsManager implements SAMLTrustListsManager {

    @FunctionalInterface
    private interface XMLSignatureVerifier<T> {
        boolean verify(@Nonnull T item) throws XMLSignatureException;
    }

    /**
     * Returns the {@link LoggerEx} for this class.
     *
     * @return the {@link LoggerEx} for this class. It <em>could</em> be the same object returned by another
     * {@link AbstractSAMLTrustListsManager} class or an object specific to this class.
     */
    @Nonnull
    protected abstract LoggerEx getLog();

    /**
     * True as soon as any one item verifies the signature; an item whose check throws is logged
     * and skipped, and an empty list gives false.
     */
    private <T> boolean isSignatureValid(@Nonnull ImmutableList<T> items, @Nonnull XMLSignatureVerifier<T> signatureVerifier) {
        for (T item : items) {
            boolean isSignatureValid;
            try {
                isSignatureValid = signatureVerifier.verify(item);
            } catch (XMLSignatureException e) {
                getLog().debug("Unable to check the XML signature value", e);
                continue;
            }

            if (isSignatureValid) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if the XML signature is considered valid by the set of one or more certificates or keys (see {@link
     * #getTrustLists()}) obtainable by this instance or false otherwise.
     *
     * @param xmlSignatureWrapper the signature to be considered.
     *
     * @return if the XML signature is considered valid by the set of one or more certificates or keys (see {@link
     * #getTrustLists()}) obtainable by this instance or false otherwise.
     */
    @Override
    public boolean isSignatureValid(@NotNull XMLSignatureWrapper xmlSignatureWrapper) {
        var trustLists = getTrustLists();

        var signingCertificates = trustLists.getCertificates();
        // Certificates are tried before keys, and keys are only checked when no certificate
        // verifies.
        if (isSignatureValid(signingCertificates, xmlSignatureWrapper::checkSignatureValue)) {
            return true;
        }

        var signingKeys = trustLists.getKeys();
        return isSignatureValid(signingKeys, xmlSignatureWrapper::checkSignatureValue);
    }
}
