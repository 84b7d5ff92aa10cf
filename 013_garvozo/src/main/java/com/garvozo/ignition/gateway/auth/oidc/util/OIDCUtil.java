/*
 * Gateway helpers for OpenID Connect identity providers. One method downloads a provider's JSON
 * Web Key Set through the gateway's shared HTTP client and parses it with a Gson instance that has
 * jose4j adapters registered. The other turns discovered provider metadata plus such a key set
 * into an OIDCIdentityProviderConfig with default settings. The two methods do not call each
 * other; a key set returned by the first is the kind of value the second takes as providerKeys.
 * Both depend on IgnitionGateway.get(): the first for the HTTP client and the second for the
 * encryption service.
 */
package com.garvozo.ignition.gateway.auth.oidc.util;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.idp.oidc.OIDCAuthorizationResponseMode;
import com.garvozo.ignition.gateway.auth.idp.oidc.OIDCIdentityProviderConfig;
import com.garvozo.ignition.gateway.auth.jwk.JsonWebKeyGsonAdapter;
import com.garvozo.ignition.gateway.auth.jwk.JsonWebKeySetGsonAdapter;
import com.garvozo.ignition.gateway.auth.oidc.provider.meta.OIDCProviderMetadata;
import com.garvozo.ignition.gateway.auth.util.URIUtils;
import com.garvozo.ignition.gateway.secrets.Plaintext;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.log4j.Level;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;

public class OIDCUtil {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.OIDCUtil");

    /**
     * Built once and shared by every call; the two adapters let Gson read JsonWebKey and
     * JsonWebKeySet directly, which getJsonWebKeys depends on.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(JsonWebKey.class, new JsonWebKeyGsonAdapter())
        .registerTypeAdapter(JsonWebKeySet.class, new JsonWebKeySetGsonAdapter())
        .create();

    /**
     * Private, so the class is used only through its static methods.
     */
    private OIDCUtil() {
    }

    /**
     * Sends a GET to uri and parses the body as a JWK set. It throws IOException from the request
     * or the read, and NullPointerException when Gson yields null instead of a set.
     */
    public static JsonWebKeySet getJsonWebKeys(URI uri) throws IOException {
        // A non-https URI is still fetched; it only causes a warning, logged at most once per
        // minute so repeated fetches do not flood the log.
        if (!URIUtils.isHttpsUri(uri)) {
            LogUtil.logOncePerMinute(
                LOG,
                Level.WARN,
                String.format("Fetching IdP JWKs from insecure URL '%s'. It is recommended to use a secure https:// URL", uri)
            );
        }

        HttpClient httpClient = IgnitionGateway.get().getHttpClientManager().getHttpClient();
        HttpResponse httpResponse = httpClient.execute(RequestBuilder.get(uri).build());
        HttpEntity responseEntity = httpResponse.getEntity();
        // The charset comes from the entity's Content-Type. It falls back to UTF-8 when no charset
        // parameter is present, for example with a bare application/json.
        Charset charset = Optional.of(responseEntity)
            .map(ContentType::getOrDefault)
            .map(ContentType::getCharset)
            .orElse(StandardCharsets.UTF_8);
        // The stream and the reader are both closed when parsing ends, whether it returns or
        // throws.
        try (
            InputStream content = responseEntity.getContent();
            Reader reader = new InputStreamReader(content, charset)
        ) {
            return Objects.requireNonNull(GSON.fromJson(reader, JsonWebKeySet.class), "JWK set cannot be null");
        }
    }

    /**
     * Imports OIDC Provider metadata and produces an OIDCIdentityProviderConfig.
     *
     * @param providerMetadata Input provider metadata.
     * @param providerKeys Input provider keys.
     * @return Constructed OIDCIdentityProviderConfig.
     */
    public static OIDCIdentityProviderConfig importProviderMetadata(
        OIDCProviderMetadata providerMetadata,
        JsonWebKeySet providerKeys
    ) {
        // An empty plaintext is encrypted so the config holds an embedded secret in the gateway's
        // encrypted JSON form; the client ID below is likewise left empty.
        SystemEncryptionService systemEncryptionService = IgnitionGateway.get().getSystemEncryptionService();
        JsonElement ciphertext;
        // try-with-resources closes the Plaintext after encryption, and any failure, checked or
        // unchecked, is rethrown as IllegalStateException.
        try (Plaintext plaintext = Plaintext.fromString("")) {
            ciphertext = systemEncryptionService.encryptToJson(plaintext);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to encrypt client secret", e);
        }

        SecretConfig clientSecretConfig = SecretConfig.embedded(ciphertext);

        // The comparison ignores case, so a supported list of RS256 and NONE keeps only RS256; the
        // other values pass through in their original order.
        ImmutableList<String> allowedIdTokenSigningAlgorithms = providerMetadata.getIdTokenSigningAlgValuesSupported()
            .stream()
            // Disallow "none"
            .filter(Predicate.not("none"::equalsIgnoreCase))
            .collect(ImmutableList.toImmutableList());

        // Only the token endpoint is mandatory: if it is missing, IllegalArgumentException is
        // thrown, while a missing end-session or userinfo endpoint is stored as null. The response
        // mode is FORM_POST only when the supported modes contain exactly "form_post"; if the list
        // is absent it is treated as empty and the mode becomes null.
        return OIDCIdentityProviderConfig.builder()
            .setClientId("")
            .setClientSecret(clientSecretConfig)
            .setAuthorizationEndpoint(providerMetadata.getAuthorizationEndpoint())
            .setTokenEndpoint(providerMetadata.getTokenEndpoint()
                .orElseThrow(() -> new IllegalArgumentException("Token endpoint is required")))
            .setEndSessionEndpoint(providerMetadata.getEndSessionEndpoint().orElse(null))
            .setJsonWebKeysEndpoint(providerMetadata.getJwksUri())
            .setUserInfoEndpoint(providerMetadata.getUserInfoEndpoint().orElse(null))
            .setProviderId(providerMetadata.getIssuer()) // Set the provider ID to the IdP's Issuer ID.
            .setAllowedIdTokenSigningAlgorithms(allowedIdTokenSigningAlgorithms)
            .setProviderKeys(providerKeys)
            .setScope(ImmutableList.of()) // Populate the scopes list with an empty list by default
            .setJsonWebKeysEndpointEnabled(true) // Enable use of the JWKS endpoint by default
            .setAuthorizationResponseMode(providerMetadata.getResponseModesSupported().orElseGet(ImmutableList::of).contains("form_post")?OIDCAuthorizationResponseMode.FORM_POST:null)
            .build();
    }
}
