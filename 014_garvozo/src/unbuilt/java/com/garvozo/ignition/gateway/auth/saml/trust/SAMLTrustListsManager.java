/*
 * Contract for supplying SAML trust lists and checking XML signatures against them.
 */
package com.garvozo.ignition.gateway.auth.saml.trust;

import javax.annotation.Nonnull;

public interface SAMLTrustListsManager {
    @Nonnull
    SAMLTrustLists getTrustLists();

    boolean isSignatureValid(@Nonnull XMLSignatureWrapper xmlSignatureWrapper);
}
