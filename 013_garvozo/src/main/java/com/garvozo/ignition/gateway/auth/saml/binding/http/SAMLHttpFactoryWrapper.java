/*
 * Pairs a SAML HTTP request factory with a response factory so both can be passed around as one
 * value.
 */
package com.garvozo.ignition.gateway.auth.saml.binding.http;

import com.garvozo.ignition.gateway.auth.saml.binding.http.request.SAMLHttpRequestFactory;
import com.garvozo.ignition.gateway.auth.saml.binding.http.response.SAMLHttpResponseFactory;

import java.util.Objects;

public record SAMLHttpFactoryWrapper(SAMLHttpRequestFactory requestFactory, SAMLHttpResponseFactory responseFactory) {
    public SAMLHttpFactoryWrapper(
            SAMLHttpRequestFactory requestFactory, SAMLHttpResponseFactory responseFactory) {
        // A null component fails construction with a NullPointerException naming that component.
        this.requestFactory = Objects.requireNonNull(requestFactory, "requestFactory cannot be null");
        this.responseFactory = Objects.requireNonNull(responseFactory, "responseFactory cannot be null");
    }
}
