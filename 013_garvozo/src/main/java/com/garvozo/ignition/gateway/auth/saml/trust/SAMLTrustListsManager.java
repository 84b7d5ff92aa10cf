/*
 * Contract for supplying trust lists and checking XML signatures against them.
 */
package com.garvozo.ignition.gateway.auth.saml.trust;

public interface SAMLTrustListsManager {

    SAMLTrustLists getTrustLists();

    boolean isSignatureValid(XMLSignatureWrapper xmlSignatureWrapper);
}
