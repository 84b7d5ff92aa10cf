/*
 * Single-method contract that turns an incoming web auth response into an AttributeSource,
 * throwing SAMLHttpResponseFactoryException when it fails.
 */
package com.garvozo.ignition.gateway.auth.saml.binding.http.response;

import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;

import javax.annotation.Nonnull;

@FunctionalInterface
public interface SAMLHttpResponseFactory {
    @Nonnull
    AttributeSource create(@Nonnull WebAuthResponseContext webAuthResponseContext) throws SAMLHttpResponseFactoryException;
}
