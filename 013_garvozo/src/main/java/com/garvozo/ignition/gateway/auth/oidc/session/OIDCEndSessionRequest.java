/*
 * Models an OIDC end-session (logout) request as an endpoint URI with an optional id_token_hint,
 * post_logout_redirect_uri and state, plus the full multimap of parameters it was parsed from.
 * fromRequestContext builds one from an incoming GET query or POST form body and strips the query
 * from the endpoint. toURI turns it back into a redirect URI: it re-adds every stored parameter,
 * then overwrites the three known ones with the typed fields. Instances are immutable and compared
 * by value across all five fields.
 */
package com.garvozo.ignition.gateway.auth.oidc.session;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.net.MediaType;
import com.garvozo.ignition.common.functional.Reducers;
import com.garvozo.ignition.gateway.auth.util.URLEncodedData;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;

public class OIDCEndSessionRequest {
    private static final String ID_TOKEN_HINT_PARAM = "id_token_hint";
    private static final String POST_LOGOUT_REDIRECT_URI_PARAM = "post_logout_redirect_uri";
    private static final String STATE_PARAM = "state";

    /**
     * When built by fromRequestContext this holds only scheme, authority, path and fragment; the
     * original query has been moved into params.
     */
    private final URI endSessionEndpoint;
    private final String idTokenHint;
    private final URI postLogoutRedirectUri;
    private final String state;
    /**
     * Every parsed name/value pair, including duplicates and the three known names, so unknown
     * parameters are carried through to toURI.
     */
    private final ImmutableMultimap<String, String> params;

    /**
     * The endpoint and params must be non-null; the three other values may be null and are exposed
     * as Optional.
     */
    public OIDCEndSessionRequest(
        URI endSessionEndpoint,
        String idTokenHint,
        URI postLogoutRedirectUri,
        String state,
        ImmutableMultimap<String, String> params) {

        this.endSessionEndpoint = Objects.requireNonNull(endSessionEndpoint,
            "endSessionEndpoint cannot be null");
        this.idTokenHint = idTokenHint;
        this.postLogoutRedirectUri = postLogoutRedirectUri;
        this.state = state;
        this.params = Objects.requireNonNull(params,
            "params cannot be null");
    }

    public URI getEndSessionEndpoint() {
        return endSessionEndpoint;
    }

    public Optional<String> getIdTokenHint() {
        return Optional.ofNullable(idTokenHint);
    }

    public Optional<URI> getPostLogoutRedirectUri() {
        return Optional.ofNullable(postLogoutRedirectUri);
    }

    public Optional<String> getState() {
        return Optional.ofNullable(state);
    }

    /**
     * Empty when the name has no values, since a Guava multimap returns an empty collection for an
     * absent key; otherwise all values for the name are folded into one by Reducers::reduceRight.
     */
    public Optional<String> getParam(String name) {
        return this.params.get(name)
            .stream()
            .reduce(Reducers::reduceRight);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OIDCEndSessionRequest that = (OIDCEndSessionRequest) o;
        return Objects.equals(this.endSessionEndpoint, that.endSessionEndpoint) &&
            Objects.equals(this.idTokenHint, that.idTokenHint) &&
            Objects.equals(this.postLogoutRedirectUri, that.postLogoutRedirectUri) &&
            Objects.equals(this.state, that.state) &&
            Objects.equals(this.params, that.params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            endSessionEndpoint,
            idTokenHint,
            postLogoutRedirectUri,
            state,
            params);
    }

    public URI toURI() throws URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder(endSessionEndpoint);

        // addParameter keeps repeated names, so a name stored twice in params appears twice in the
        // query.
        for (Map.Entry<String, String> entry : params.entries()) {
            uriBuilder.addParameter(entry.getKey(), entry.getValue());
        }

        // setParameter replaces every earlier copy of the name, so the typed value wins: params
        // holding state=a with a state field of "b" yields a single state=b. A blank hint or state
        // is skipped, which leaves whatever copy params held.
        getIdTokenHint()
            .filter(StringUtils::isNotBlank)
            .ifPresent(hint -> uriBuilder.setParameter(ID_TOKEN_HINT_PARAM, hint));
        getPostLogoutRedirectUri()
            .map(URI::toString)
            .ifPresent(uri -> uriBuilder.setParameter(POST_LOGOUT_REDIRECT_URI_PARAM, uri));
        getState()
            .filter(StringUtils::isNotBlank)
            .ifPresent(s -> uriBuilder.setParameter(STATE_PARAM, s));

        // Query values are percent-encoded as UTF-8.
        return uriBuilder
            .setCharset(StandardCharsets.UTF_8)
            .build();
    }

    public static OIDCEndSessionRequest fromRequestContext(RequestContext requestContext) throws IOException {
        HttpServletRequest request = requestContext.getRequest();
        URI uri = requestContext.getRequestUri();
        String method = request.getMethod();

        URLEncodedData data;
        // GET takes parameters from the request URI's query, POST from the body; every other
        // method is rejected.
        if ("GET".equalsIgnoreCase(method)) {
            data = URLEncodedData.parse(uri);
        }
        else if ("POST".equalsIgnoreCase(method)) {
            String contentType = request.getContentType();
            MediaType mediaType = MediaType.parse(contentType);
            // Guava's is() tolerates extra parameters, so "application/x-www-form-urlencoded;
            // charset=UTF-8" passes, while any other type is rejected before the body is read.
            if (!mediaType.is(MediaType.FORM_DATA)) {
                throw new IllegalArgumentException("POST requires request content type of "
                + MediaType.FORM_DATA);
            }

            BufferedReader reader = request.getReader();
            StringWriter writer = new StringWriter();
            // The whole body is read into memory as one string before form decoding.
            reader.transferTo(writer);

            String body = writer.toString();
            data = URLEncodedData.parse(body);
        }
        else {
            throw new IllegalArgumentException("Unsupported HTTP method " + method);
        }

        // Blank values are normalised to null, so a parameter that is present but empty behaves
        // like an absent one.
        String idTokenHint = data.getLast(ID_TOKEN_HINT_PARAM)
            .filter(StringUtils::isNotBlank)
            .orElse(null);
        String postLogoutRedirectUri = data.getLast(POST_LOGOUT_REDIRECT_URI_PARAM)
            .filter(StringUtils::isNotBlank)
            .orElse(null);
        String state = data.getLast(STATE_PARAM)
            .filter(StringUtils::isNotBlank)
            .orElse(null);

        try {
            return new OIDCEndSessionRequest(
                new URI(
                    uri.getScheme(),
                    uri.getAuthority(),
                    uri.getPath(),
                    null,
                    uri.getFragment()),
                idTokenHint,
                postLogoutRedirectUri == null ? null : new URI(postLogoutRedirectUri),
                state,
                ImmutableListMultimap.copyOf(data.getAll())
            );
        }
        catch (URISyntaxException e) {
            // A malformed endpoint or post_logout_redirect_uri value is reported as
            // IllegalArgumentException, like the content-type and method checks above.
            throw new IllegalArgumentException("Problem parsing the OIDC end session request from the given URI", e);
        }
    }
}
