/*
 * Models the authorization-code response sent to a redirect URI: the redirect target, the code and
 * an optional state. toUri appends code and state to the redirect URI, and fromUri does the
 * reverse, reading both parameters and stripping the query to recover the target.
 */
package com.garvozo.ignition.gateway.auth.oidc.flows.authcode;

import com.garvozo.ignition.gateway.auth.exception.ParseFromUriException;
import com.garvozo.ignition.gateway.auth.util.URLEncodedData;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;

/**
 * Holds the result returned from the OIDC provider after a successful client auth code request.
 */
@SuppressWarnings("unused")
public class OIDCAuthCodeResponse {
    private static final String CODE_PARAM = "code";
    private static final String STATE_PARAM = "state";

    private final URI redirectUri;
    private final String code;
    private final String state;

    public OIDCAuthCodeResponse(@Nonnull URI redirectUri, @Nonnull String code, @Nullable String state) {
        this.redirectUri = redirectUri;
        this.code = code;
        this.state = state;
    }

    public URI getRedirectUri() {
        return redirectUri;
    }

    public String getCode() {
        return code;
    }

    public Optional<String> getState() {
        return Optional.ofNullable(state);
    }

    /**
     * addParameter appends, so parameters already in the redirect URI's query stay alongside code
     * and state; a null state is left out entirely.
     */
    @Nonnull
    public URI toUri() throws URISyntaxException {
        final URIBuilder uriBuilder = new URIBuilder(redirectUri)
            .addParameter(CODE_PARAM, code);

        if (state != null) uriBuilder.addParameter(STATE_PARAM, state);

        return uriBuilder.build();
    }

    /**
     * Requires a non-blank code, or ParseFromUriException is thrown, while state is optional and
     * kept as given; if the URI constructor rejects the stripped components, that is also wrapped
     * as ParseFromUriException.
     */
    @Nonnull
    public static OIDCAuthCodeResponse fromUri(@Nonnull URI uri) throws ParseFromUriException {
        URLEncodedData data = URLEncodedData.parse(uri);

        final String code = data.getLast(CODE_PARAM)
            .filter(StringUtils::isNotBlank)
            .orElseThrow(() -> new ParseFromUriException("code cannot be blank"));

        final String state = data.getLast(STATE_PARAM).orElse(null);

        try {
            // The redirect URI is the given URI without its query
            final URI authorizationEndpoint = new URI(
                uri.getScheme(),
                uri.getAuthority(),
                uri.getPath(),
                null,
                uri.getFragment()
            );

            return new OIDCAuthCodeResponse(authorizationEndpoint, code, state);
        } catch (URISyntaxException e) {
            throw new ParseFromUriException("Problem parsing the OIDC auth code response from the given URI", e);
        }
    }
}
