/*
 * A one-method contract, usable as a lambda, that turns a web auth response into an attribute
 * source or throws.
 */
package com.garvozo.ignition.gateway.auth.saml.binding.http.response;

import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;

@FunctionalInterface
public interface SAMLHttpResponseFactory {
    AttributeSource create(WebAuthResponseContext warc) throws SAMLHttpResponseFactoryException;
}
