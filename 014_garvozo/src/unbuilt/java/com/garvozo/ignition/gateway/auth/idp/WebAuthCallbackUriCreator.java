package com.garvozo.ignition.gateway.auth.idp;

import java.net.URI;

import javax.annotation.Nonnull;

/**
 * Builds the URI an identity provider redirects back to after web authentication.
 */
@FunctionalInterface
public interface WebAuthCallbackUriCreator {

    /**
     * Create a callback URI.
     *
     * @return the callback URI
     * @throws Exception if there is a problem creating the callback URI
     */
    @Nonnull
    URI create(@Nonnull String subProject, @Nonnull URI resource) throws Exception;
}
