/*
 * Serves one non-null set of trust lists fixed at construction, so signature checks through the
 * base class never fetch or refresh anything.
 */
package com.garvozo.ignition.gateway.auth.saml.trust;

import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Objects;

public class ImmutableSAMLTrustListsManager extends AbstractSAMLTrustListsManager {

    private final LoggerEx log = LoggerEx.newBuilder()
        .build("gateway.ImmutableSAMLTrustListsManager");

    private final SAMLTrustLists trustLists;

    public ImmutableSAMLTrustListsManager(SAMLTrustLists trustLists) {
        // Rejecting null here keeps getTrustLists from ever returning null.
        this.trustLists = Objects.requireNonNull(trustLists, "trustLists cannot be null");
    }

    @Override
    public SAMLTrustLists getTrustLists() {
        return trustLists;
    }

    @Override
    protected LoggerEx getLog() {
        return log;
    }
}
