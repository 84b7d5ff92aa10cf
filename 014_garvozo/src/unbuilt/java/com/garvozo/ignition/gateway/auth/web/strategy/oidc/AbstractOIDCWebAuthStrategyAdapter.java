/*
 * Supplies OIDC behaviour shared by concrete adapters. parseState pulls the relay state from the
 * callback request's query string. importProviderMetadata turns a provider metadata JSON document
 * into a stored strategy config, fetching the provider's signing keys over the network along the
 * way. The config is tagged with the concrete subclass's getType(), so each subclass gets configs
 * of its own type.
 */
package com.garvozo.ignition.gateway.auth.web.strategy.oidc;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.gateway.auth.http.HttpRequest;
import com.garvozo.ignition.gateway.auth.oidc.provider.meta.OIDCProviderMetadata;
import com.garvozo.ignition.gateway.auth.oidc.util.OIDCUtil;
import com.garvozo.ignition.gateway.auth.util.URLEncodedData;
import com.garvozo.ignition.gateway.auth.web.strategy.AbstractWebAuthStrategyAdapter;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyAdapterException;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyConfig;

import java.io.IOException;
import java.io.Reader;

import javax.annotation.Nonnull;

import org.jose4j.jwk.JsonWebKey;

public abstract class AbstractOIDCWebAuthStrategyAdapter extends AbstractWebAuthStrategyAdapter {

    @Override
    @Nonnull
    public String parseState(@Nonnull HttpRequest httpRequest) throws WebAuthStrategyAdapterException {
        // The request URI's query is parsed and the "state" value read from it; when it is absent,
        // the caller gets an adapter exception rather than a fallback value.
        return URLEncodedData.parse(httpRequest.getUri())
            .getLast("state")
            .orElseThrow(() -> new WebAuthStrategyAdapterException("No state query param exists"));
    }

    @Nonnull
    @Override
    public WebAuthStrategyConfig importProviderMetadata(
        @Nonnull Reader providerMetadataReader
    ) throws WebAuthStrategyAdapterException {

        // parse the provider metadata document from the reader
        final OIDCProviderMetadata providerMetadata = OIDCProviderMetadata.fromJson(providerMetadataReader);

        // get the JWKs from the provider's jwks_uri document
        final ImmutableList<JsonWebKey> jwks;
        try {
            // This is a live fetch of the jwks_uri document, so importing metadata needs network
            // access to the provider.
            jwks = OIDCUtil.getJsonWebKeys(providerMetadata.getJwksUri());
        } catch (IOException e) {
            // I/O failures are rewrapped so callers only deal with the adapter's own exception
            // type.
            throw new WebAuthStrategyAdapterException(e);
        }

        // create the client service config and return the generated JSON
        return new WebAuthStrategyConfig(getType(),
            OIDCUtil.importProviderMetadata(providerMetadata, jwks).toJsonTree());
    }

}
