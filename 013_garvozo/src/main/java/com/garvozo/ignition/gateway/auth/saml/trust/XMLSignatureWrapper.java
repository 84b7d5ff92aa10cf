/*
 * Wraps an XML signature so it can be checked against a given certificate or key, with each check
 * passed straight to the wrapped signature.
 */
package com.garvozo.ignition.gateway.auth.saml.trust;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.Objects;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.w3c.dom.Element;

public class XMLSignatureWrapper {

    private final XMLSignature xmlSignature;

    public XMLSignatureWrapper(XMLSignature xmlSignature) {
        this.xmlSignature = Objects.requireNonNull(xmlSignature, "XMLSignature cannot be null");
    }

    public boolean checkSignatureValue(X509Certificate x509Certificate) throws XMLSignatureException {
        return xmlSignature.checkSignatureValue(x509Certificate);
    }

    public boolean checkSignatureValue(Key key) throws XMLSignatureException {
        return xmlSignature.checkSignatureValue(key);
    }

    /**
     * Factory for wrappers built from a DOM element, a base URI and a secure-validation flag;
     * creation may throw an XML security exception.
     */
    @FunctionalInterface
    public interface Creator {
        XMLSignatureWrapper create(Element element, String baseUri, boolean secureValidation)
            throws XMLSecurityException;
    }
}
