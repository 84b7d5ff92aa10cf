package com.garvozo.ignition.gateway.auth.oidc.session;

import com.google.common.collect.ImmutableMultimap;
import com.garvozo.ignition.common.functional.Reducers;
import com.garvozo.ignition.gateway.auth.exception.ParseFromUriException;
import com.garvozo.ignition.gateway.auth.util.URLEncodedData;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;

/**
 * Requests to end an OIDC session.
 * <p>
 * The request is serializable to a {@link URI} as well as deserializable from a {@link URI}. All properties defined in
 * the OpenID Connect specification are available as defined types. Any other non-empty/empty parameters are preserved
 * and retrievable through {@link #getParam(String)}.
 */
public class OIDCEndSessionRequest {
    private static final String ID_TOKEN_HINT_PARAM = "id_token_hint";
    private static final String POST_LOGOUT_REDIRECT_URI_PARAM = "post_logout_redirect_uri";
    private static final String STATE_PARAM = "state";

    private final URI endSessionEndpoint;
    private final String idTokenHint;
    private final URI postLogoutRedirectUri;
    private final String state;
    private final ImmutableMultimap<String, String> params;

    /**
     * Construct an OIDC end session request.
     */
    public OIDCEndSessionRequest(
        @Nonnull URI endSessionEndpoint,
        @Nullable String idTokenHint,
        @Nullable URI postLogoutRedirectUri,
        @Nullable String state,
        @Nonnull ImmutableMultimap<String, String> params) {

        this.endSessionEndpoint = endSessionEndpoint;
        this.idTokenHint = idTokenHint;
        this.postLogoutRedirectUri = postLogoutRedirectUri;
        this.state = state;
        this.params = params;
    }

    /**
     * The end session endpoint.
     *
     * @return the end session endpoint
     */
    @Nonnull
    public URI getEndSessionEndpoint() {
        return endSessionEndpoint;
    }

    /**
     * The ID Token to be used to fill the OIDC `id_token_hint` query parameter.
     *
     * @return the contents of the `id_token_hint` if present; {@link Optional#empty()} otherwise
     */
    @Nonnull
    public Optional<String> getIdTokenHint() {
        return Optional.ofNullable(idTokenHint);
    }

    /**
     * The URI to be used to fill the OIDC `post_logout_redirect_uri` parameter.
     *
     * @return the contents of the `post_logout_redirect_uri` if present; {@link Optional#empty()} otherwise
     */
    @Nonnull
    public Optional<URI> getPostLogoutRedirectUri() {
        return Optional.ofNullable(postLogoutRedirectUri);
    }

    /**
     * The state to be used to fill the OIDC `state` query parameter.
     *
     * @return the contents of the `state` query parameter if present; {@link Optional#empty()} otherwise
     */
    @Nonnull
    public Optional<String> getState() {
        return Optional.ofNullable(state);
    }

    /**
     * Gets an OIDC parameter value from this OIDC end session request.
     *
     * @param name The name of the parameter to get
     * @return the value of the given parameter if present; {@link Optional#empty()} otherwise
     */
    @Nonnull
    public Optional<String> getParam(@Nonnull String name) {
        // When a parameter repeats, the reduction keeps its last value, e.g. "a=1&a=2" yields "2";
        // a parameter that never appears gives an empty Optional.
        return params.get(name).stream()
            .reduce(Reducers::reduceRight);
    }

    /**
     * Converts this OIDC end session request to a {@link URI}.
     *
     * @return the request formatted as URI
     * @throws URISyntaxException If not a valid {@link URI}
     */
    @Nonnull
    public URI toURI() throws URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder(endSessionEndpoint);

        // Raw parameters are copied first, so the typed fields set below replace any same-named
        // raw entry instead of sitting next to it as a duplicate.
        for (Map.Entry<String, String> entry : params.entries()) {
            uriBuilder.addParameter(entry.getKey(), entry.getValue());
        }

        // A blank hint is left out, and any raw id_token_hint copied above then stays in the URI
        // unchanged.
        getIdTokenHint()
            .filter(StringUtils::isNotBlank)
            .ifPresent(idToken -> uriBuilder.setParameter(ID_TOKEN_HINT_PARAM, idToken));

        // Unlike the hint and state, the redirect URI has no blank filter; any non-null value
        // replaces the raw parameter.
        getPostLogoutRedirectUri()
            .map(URI::toString)
            .ifPresent(postLogoutRedirectUri -> uriBuilder.setParameter(POST_LOGOUT_REDIRECT_URI_PARAM, postLogoutRedirectUri));

        getState()
            .filter(StringUtils::isNotBlank)
            .ifPresent(state -> uriBuilder.setParameter(STATE_PARAM, state));

        // Query parameters are encoded as UTF-8 when the URI is built.
        return uriBuilder
            .setCharset(StandardCharsets.UTF_8)
            .build();
    }

    /**
     * Parses an {@link OIDCEndSessionRequest} from a given {@link URI}.
     *
     * @param uri The URI to parse
     * @return The given URI parsed as an {@link OIDCEndSessionRequest}
     * @throws ParseFromUriException If not an OIDC end session request
     */
    @Nonnull
    public static OIDCEndSessionRequest fromUri(@Nonnull URI uri) throws ParseFromUriException {
        // Repeated and empty parameters are all kept in the parsed data and passed to the request
        // through getAll(), which includes the three typed parameters as well.
        URLEncodedData data = URLEncodedData.parse(uri);

        // A blank or missing value becomes null, so the getter returns an empty Optional, not an
        // empty string.
        String idTokenHint = data.getLast(ID_TOKEN_HINT_PARAM)
            .filter(StringUtils::isNotBlank)
            .orElse(null);

        String postLogoutRedirectUri = data.getLast(POST_LOGOUT_REDIRECT_URI_PARAM)
            .filter(StringUtils::isNotBlank)
            .orElse(null);

        String state = data.getLast(STATE_PARAM)
            .filter(StringUtils::isNotBlank)
            .orElse(null);

        // Both the endpoint and the redirect value can fail URI parsing, and either failure is
        // wrapped as ParseFromUriException.
        try {
            // The endpoint is rebuilt from scheme, authority, path and fragment with a null query,
            // so parameters are held only in params and are not also part of the endpoint.
            return new OIDCEndSessionRequest(
                (new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, uri.getFragment())),
                idTokenHint,
                postLogoutRedirectUri == null ? null: (new URI(postLogoutRedirectUri)),
                state,
                data.getAll());
        } catch (URISyntaxException e) {
            throw new ParseFromUriException("Problem parsing the OIDC end session request from the given URI", e);
        }
    }
}
