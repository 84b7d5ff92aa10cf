/*
 * Represents the authorization response that carries the code, and possibly the state, back to a
 * redirect URI. toUri appends code and state to the redirect URI's query, and fromUri reads them
 * back, requiring a non-blank code and keeping the URI without its query as the redirect URI.
 */
package com.garvozo.ignition.gateway.auth.oidc.flows.authcode;

import com.garvozo.ignition.gateway.auth.util.URLEncodedData;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;

public class OIDCAuthCodeResponse {
    private final static String CODE_PARAM = "code";
    private final static String STATE_PARAM = "state";

    private final URI redirectUri;
    private final String code;
    private final String state;

    public OIDCAuthCodeResponse(URI redirectUri, String code, String state) {
        this.redirectUri = Objects.requireNonNull(redirectUri, "redirectUri cannot be null");
        // Only non-null is checked here; the non-blank rule is applied by fromUri alone, so an
        // empty code can still be constructed directly.
        this.code = Objects.requireNonNull(code, "code cannot be null");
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OIDCAuthCodeResponse that = (OIDCAuthCodeResponse) o;
        return Objects.equals(redirectUri, that.redirectUri)
                   && Objects.equals(code, that.code)
                   && Objects.equals(state, that.state);
    }

    @Override
    public int hashCode() {
        return Objects.hash(redirectUri, code, state);
    }

    public URI toUri() throws URISyntaxException {
        // addParameter appends rather than replaces, so any query the redirect URI already has is
        // kept and code and state follow it.
        var uriBuilder = new URIBuilder(redirectUri)
            .addParameter("code", code);

        if (state != null) {
            uriBuilder.addParameter("state", state);
        }

        return uriBuilder.build();
    }

    public static OIDCAuthCodeResponse fromUri(URI uri) {
        URLEncodedData parsedArgs = URLEncodedData.parse(uri);

        // A missing, empty or whitespace-only code is rejected, while state stays optional.
        String code = parsedArgs.getLast(CODE_PARAM)
                                .filter(StringUtils::isNotBlank)
                                .orElseThrow(() -> new IllegalArgumentException("code cannot be blank"));
        String state = parsedArgs.getLast(STATE_PARAM).orElse(null);

        try {
            // The query is dropped from the stored redirect URI, so other parameters it held are
            // lost and a later toUri does not reproduce them.
            return new OIDCAuthCodeResponse(
                new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, uri.getFragment()),
                code,
                state);
        }
        catch (URISyntaxException e) {
            throw new IllegalArgumentException(
                "Problem parsing the OIDC auth code response from the given URI",
                e);
        }
    }
}
