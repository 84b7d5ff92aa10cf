/*
 * Models the redirect back to the client after logout: a target URI with an optional state. toUri
 * appends state to the query of the redirect URI. fromUri does the reverse, reading state from a
 * URI and storing that URI without its query.
 */
package com.garvozo.ignition.gateway.auth.oidc.session;

import com.garvozo.ignition.gateway.auth.util.URLEncodedData;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.Optional;

import org.apache.http.client.utils.URIBuilder;

public class OIDCEndSessionResponse {
    private static final String STATE_PARAM = "state";

    private final URI redirectUri;
    private final String state;

    public OIDCEndSessionResponse(URI redirectUri, String state) {
        this.redirectUri = Objects.requireNonNull(redirectUri,
            "redirectUri cannot be null");
        this.state = state;
    }

    public URI getRedirectUri() {
        return redirectUri;
    }

    public Optional<String> getState() {
        return Optional.ofNullable(state);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OIDCEndSessionResponse that = (OIDCEndSessionResponse) o;
        return Objects.equals(this.redirectUri, that.redirectUri) &&
            Objects.equals(this.state, that.state);
    }

    @Override
    public int hashCode() {
        return Objects.hash(redirectUri, state);
    }

    public URI toUri() throws URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder(redirectUri);

        // addParameter appends rather than replaces, so a redirectUri that already carries a state
        // parameter ends up with two.
        if (state != null) {
            uriBuilder.addParameter(STATE_PARAM, state);
        }

        return uriBuilder.build();
    }

    public static OIDCEndSessionResponse fromUri(URI uri) {
        URLEncodedData data = URLEncodedData.parse(uri);
        // Unlike the request side, a blank state is kept as is rather than turned into null.
        String state = data.getLast(STATE_PARAM)
            .orElse(null);

        // Every other query parameter is dropped; only scheme, authority, path and fragment are
        // kept for the redirect URI.
        try {
            return new OIDCEndSessionResponse(
                new URI(
                    uri.getScheme(),
                    uri.getAuthority(),
                    uri.getPath(),
                    null,
                    uri.getFragment()),
                state);
        }
        catch (URISyntaxException e) {
            throw new IllegalArgumentException("Problem parsing the OIDC end session response from the given URI", e);
        }
    }
}
