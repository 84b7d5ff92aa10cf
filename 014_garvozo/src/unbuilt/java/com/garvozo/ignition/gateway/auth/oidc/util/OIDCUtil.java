/*
 * Static helpers for OIDC client setup. One fetches a JSON Web Key Set over the gateway's shared
 * HTTP client and parses it with a Gson instance that can read jose4j keys. The other turns
 * discovered provider metadata, plus optional keys, into a client service config. The two are
 * independent, and a caller may pass the keys from the first into the second.
 */
package com.garvozo.ignition.gateway.auth.oidc.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.jwk.JsonWebKeyGsonAdapter;
import com.garvozo.ignition.gateway.auth.oidc.client.service.HttpOIDCClientServiceConfig;
import com.garvozo.ignition.gateway.auth.oidc.provider.meta.OIDCProviderMetadata;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.jose4j.jwk.JsonWebKey;

public class OIDCUtil {

    /**
     * Built once and shared; the adapter lets Gson build a JsonWebKey from each entry of the key
     * set.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(JsonWebKey.class, new JsonWebKeyGsonAdapter())
        .create();

    /**
     * Shape of a JWKS document: Gson fills keys from the top-level "keys" array.
     */
    private static class JsonWebKeys {

        Collection<JsonWebKey> keys;
    }

    private OIDCUtil() {
        // Intentionally blank
    }

    /**
     * Issues a GET to uri and returns the parsed keys; network and read errors surface as
     * IOException.
     */
    @Nonnull
    public static ImmutableList<JsonWebKey> getJsonWebKeys(@Nonnull URI uri)
        throws IOException {

        GatewayContext gatewayContext = IgnitionGateway.get();
        HttpClient httpClient = gatewayContext.getHttpClientManager().getHttpClient();
        HttpResponse httpResponse = httpClient.execute(RequestBuilder.get(uri).build());
        HttpEntity responseEntity = httpResponse.getEntity();
        // The charset comes from the response Content-Type; when it names none, the map yields
        // empty and UTF-8 is used.
        Charset charset = Optional.of(responseEntity)
            .map(ContentType::getOrDefault)
            .map(ContentType::getCharset)
            .orElse(StandardCharsets.UTF_8);
        final JsonWebKeys jwks;
        // The stream and the reader are both closed when parsing ends, even if Gson throws.
        try (InputStream content = responseEntity.getContent();
            Reader reader = new InputStreamReader(content, charset)) {
            jwks = GSON.fromJson(reader, JsonWebKeys.class);
        }
        return ImmutableList.copyOf(jwks.keys);
    }

    /**
     * A missing token endpoint throws IllegalArgumentException, while absent end-session and
     * user-info endpoints become null.
     */
    @Nonnull
    public static HttpOIDCClientServiceConfig importProviderMetadata(
        @Nonnull OIDCProviderMetadata providerMetadata,
        @Nullable ImmutableList<JsonWebKey> jwks) {

        return HttpOIDCClientServiceConfig.builder()
            .clientId("")
            .clientSecret("")
            .authorizationEndpoint(providerMetadata.getAuthorizationEndpoint())
            .tokenEndpoint(providerMetadata.getTokenEndpoint()
                .orElseThrow(() -> new IllegalArgumentException("Token endpoint is required")))
            .endSessionEndpoint(providerMetadata.getEndSessionEndpoint().orElse(null))
            .jsonWebKeysEndpoint(providerMetadata.getJwksUri())
            .userInfoEndpoint(providerMetadata.getUserInfoEndpoint().orElse(null))
            .issuer(providerMetadata.getIssuer())
            .supportedIdTokenSigningAlgValues(
                ImmutableSet.copyOf(providerMetadata.getIdTokenSigningAlgValuesSupported()))
            .jsonWebKeys(Optional.ofNullable(jwks).orElseGet(ImmutableList::of))
            .scope(ImmutableSet.of())
            .useJwksUri(true)
            .build();
    }
}
