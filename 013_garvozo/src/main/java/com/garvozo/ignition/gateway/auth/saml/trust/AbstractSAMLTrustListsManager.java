/*
 * Decides whether an XML signature verifies against any trusted signer. The subclass supplies the
 * trust lists and a logger, and certificates are tried before raw keys, stopping at the first
 * success.
 */
package com.garvozo.ignition.gateway.auth.saml.trust;

import com.garvozo.ignition.common.util.LoggerEx;

import org.apache.xml.security.signature.XMLSignatureException;

public abstract class AbstractSAMLTrustListsManager implements SAMLTrustListsManager {

    protected abstract LoggerEx getLog();

    @FunctionalInterface
    private interface XMLSignatureVerifier<T> {
        boolean verify(T candidate) throws XMLSignatureException;
    }

    /**
     * Returns true on the first candidate that verifies. A candidate whose check throws is logged
     * at debug and skipped, so an empty list, or one where every check throws, yields false.
     */
    private <T> boolean isSignatureValid(Iterable<T> ts, XMLSignatureVerifier<T> signatureVerifier) {

        for (T t : ts) {
            boolean isSignatureValid;

            try {
                isSignatureValid = signatureVerifier.verify(t);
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

    @Override
    public boolean isSignatureValid(XMLSignatureWrapper xmlSignatureWrapper) {
        var trustLists = getTrustLists();

        var signingCertificates = trustLists.certificates();
        if (isSignatureValid(signingCertificates, xmlSignatureWrapper::checkSignatureValue)) {
            return true;
        }

        var signingKeys = trustLists.keys();
        return isSignatureValid(signingKeys, xmlSignatureWrapper::checkSignatureValue);
    }

}
