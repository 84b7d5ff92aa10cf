/*
 * Wraps an Apache XML Security XMLSignature so that callers can check its signature value against
 * either an X.509 certificate or a raw key. Creator is the factory shape for building a wrapper
 * from a DOM element and a base URI.
 */
package com.garvozo.ignition.gateway.auth.saml.trust;

import java.security.Key;
import java.security.cert.X509Certificate;

import javax.annotation.Nonnull;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.w3c.dom.Element;

/**
 * Wraps the underlying {@link XMLSignature} instance.
 */
public class XMLSignatureWrapper {

    private final XMLSignature xmlSignature;

    public XMLSignatureWrapper(@Nonnull XMLSignature xmlSignature) {
        this.xmlSignature = xmlSignature;
    }

    /**
     * A false result means the value did not verify, while XMLSignatureException means the check
     * itself could not be done.
     */
    public boolean checkSignatureValue(@Nonnull X509Certificate x509Certificate) throws XMLSignatureException {
        return xmlSignature.checkSignatureValue(x509Certificate);
    }

    public boolean checkSignatureValue(@Nonnull Key key) throws XMLSignatureException {
        return xmlSignature.checkSignatureValue(key);
    }

    @FunctionalInterface
    public interface Creator {
        @Nonnull
        XMLSignatureWrapper create(@Nonnull Element element, @Nonnull String baseUri, boolean disableXSDValidation) throws XMLSecurityException;
    }
}
