/*
 * Base for OIDC identity provider types that forwards the type id and localisation keys unchanged
 * and adds reading the state value from an incoming callback. The state comes from the form body
 * when the first Content-Type header is application/x-www-form-urlencoded, as an OIDC form_post
 * response uses, and otherwise from the request URI.
 */
package com.garvozo.ignition.gateway.auth.idp.oidc;

import com.garvozo.ignition.gateway.auth.http.HttpRequest;
import com.garvozo.ignition.gateway.auth.idp.AbstractIdentityProviderType;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderTypeException;
import com.garvozo.ignition.gateway.auth.util.URLEncodedData;

import java.util.Collection;

/**
 * An {@link AbstractIdentityProviderType} implementation that supports OIDC.
 *
 * @param <S> settings type
 */
public abstract class AbstractOIDCIdentityProviderType<S> extends AbstractIdentityProviderType<S> {

    /**
     * @param typeId         Identity provider type ID
     * @param nameKey        Identity provider type display name localization key
     * @param descriptionKey Identity provider type description localization key
     */
    protected AbstractOIDCIdentityProviderType(String typeId, String nameKey, String descriptionKey) {
        super(typeId, nameKey, descriptionKey);
    }

    @Override
    public String parseState(HttpRequest httpRequest) throws IdentityProviderTypeException {
        // Only the first Content-Type value is checked; when the header is absent contentType
        // stays null and the URI branch is taken, since equalsIgnoreCase(null) is false.
        String contentType = null;
        Collection<String> contentTypes = httpRequest.getHeaders().get("Content-Type");
        if (!contentTypes.isEmpty()) {
            contentType = contentTypes.iterator().next();
        }

        if ("application/x-www-form-urlencoded".equalsIgnoreCase(contentType)) {
            String entity = httpRequest
                .getEntity()
                .orElseThrow(() -> new IdentityProviderTypeException("No content found for form post."));
            // If state appears more than once the last value wins; a missing state raises
            // IdentityProviderTypeException.
            return URLEncodedData
                .parse(entity)
                .getLast("state")
                .orElseThrow(() -> new IdentityProviderTypeException("No state query param exists"));
        } else {
            return URLEncodedData
                .parse(httpRequest.getUri())
                .getLast("state")
                .orElseThrow(() -> new IdentityProviderTypeException("No state query param exists"));
        }
    }

}
