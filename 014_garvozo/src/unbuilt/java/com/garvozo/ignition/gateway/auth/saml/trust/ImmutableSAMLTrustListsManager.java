package com.garvozo.ignition.gateway.auth.saml.trust;

import com.garvozo.ignition.common.util.LoggerEx;

import javax.annotation.Nonnull;

/**
 * Trust lists manager holding a fixed set of SAML certificates and keys intended to be used to verify the signature of
 * a SAML message received from an Identity Provider.
 */
public class ImmutableSAMLTrustListsManager extends AbstractSAMLTrustListsManager {
    /**
     * Logger specific to this instance, returned by getLog.
     */
    private final LoggerEx log = LoggerEx.newBuilder().build("gateway.ImmutableSAMLTrustListsManager");

    /**
     * Fixed at construction and never refreshed.
     */
    private final SAMLTrustLists trustLists;

    public ImmutableSAMLTrustListsManager(@Nonnull SAMLTrustLists trustLists) {
        this.trustLists = trustLists;
    }

    /**
     * @return the set of {@link SAMLTrustLists#getCertificates()} and {@link SAMLTrustLists#getKeys()} for this
     * instance.
     */
    @Override
    @Nonnull
    public SAMLTrustLists getTrustLists() {
        return trustLists;
    }

    @Override
    @Nonnull
    protected LoggerEx getLog() {
        return log;
    }

}
