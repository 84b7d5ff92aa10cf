package com.garvozo.ignition.gateway.auth.oidc.session;

import com.garvozo.ignition.gateway.auth.exception.ParseFromUriException;
import com.garvozo.ignition.gateway.auth.util.URLEncodedData;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.client.utils.URIBuilder;

/**
 * Responses to an OIDC end session request.
 * <p>
 * The response is serializable to a {@link URI} as well as deserializable from a {@link URI}. Only properties defined
 * in the OpenID Connect specification are available as defined types.
 */
public class OIDCEndSessionResponse {
    private static final String STATE_PARAM = "state";

    private final URI redirectUri;
    private final String state;

    public OIDCEndSessionResponse(@Nonnull URI redirectUri, @Nullable String state) {
        this.redirectUri = redirectUri;
        this.state = state;
    }

    public URI getRedirectUri() {
        return redirectUri;
    }

    public Optional<String> getState() {
        return Optional.ofNullable(state);
    }

    /**
     * Converts this OIDC end session response to a {@link URI}.
     *
     * @return the response formatted as URI
     * @throws URISyntaxException If not a valid {@link URI}
     */
    @Nonnull
    public URI toUri() throws URISyntaxException {
        // Parameters already in the redirect URI's query are kept, and state is added after them.
        URIBuilder uriBuilder = new URIBuilder(redirectUri);

        // Only null is skipped, so an empty state is still written, as "state=".
        if (state != null) {
            uriBuilder.addParameter(STATE_PARAM, state);
        }

        // No charset is set here, unlike the request's toURI.
        return uriBuilder.build();
    }

    /**
     * Parses an {@link OIDCEndSessionResponse} from a given {@link URI}.
     *
     * @param uri The URI to parse
     * @return The given URI parsed as an {@link OIDCEndSessionResponse}
     * @throws ParseFromUriException If not an OIDC end session response
     */
    @Nonnull
    public static OIDCEndSessionResponse fromUri(@Nonnull URI uri) throws ParseFromUriException {
        // Unlike the request, a blank state is kept as it is, not turned into null.
        URLEncodedData data = URLEncodedData.parse(uri);

        String state = data.getLast(STATE_PARAM)
            .orElse(null);

        try {
            // The query is dropped, so the redirect URI holds only scheme, authority, path and
            // fragment, and the parsed state lives only in the state field.
            return new OIDCEndSessionResponse(
                new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, uri.getFragment()),
                state);
        } catch (URISyntaxException e) {
            throw new ParseFromUriException("Problem parsing the OIDC end session response from the given URI", e);
        }
    }
}
