/*
 * Decorates another provider so it reports a fixed remembered-subject session manager, while every
 * other call still goes to the wrapped provider.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider;

import com.garvozo.ignition.gateway.auth.oidc.provider.rm.RememberedSubjectSessionManager;

import java.util.Objects;
import java.util.Optional;

/**
 * Wraps a provider so that it returns a non-empty {@link RememberedSubjectSessionManager}.
 */
public class RememberedSubjectOIDCProvider extends OIDCProviderWrapper {

    private final RememberedSubjectSessionManager rememberedSubjectSessionManager;

    RememberedSubjectOIDCProvider(OIDCProvider provider, RememberedSubjectSessionManager rememberedSubjectSessionManager) {
        super(provider);
        // Null is rejected here, which is what lets the override below wrap the manager with
        // Optional.of instead of Optional.ofNullable.
        this.rememberedSubjectSessionManager = Objects.requireNonNull(rememberedSubjectSessionManager, "rememberedSubjectSessionManager cannot be null");
    }

    @Override
    public Optional<RememberedSubjectSessionManager> getRememberedSubjectSessionManager() {
        return Optional.of(rememberedSubjectSessionManager);
    }

}
