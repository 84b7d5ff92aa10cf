/*
 * Pairs one request factory with one response factory so both can be passed around as a single
 * object. The constructor only stores the two references, and each getter returns the stored
 * reference unchanged. The non-null annotations state the contract but are not checked here.
 */
package com.garvozo.ignition.gateway.auth.saml.binding.http;

import com.garvozo.ignition.gateway.auth.saml.binding.http.request.SAMLHttpRequestFactory;
import com.garvozo.ignition.gateway.auth.saml.binding.http.response.SAMLHttpResponseFactory;

import javax.annotation.Nonnull;

public class SAMLHttpFactoryWrapper {
  private final SAMLHttpRequestFactory requestFactory;
  private final SAMLHttpResponseFactory responseFactory;

  public SAMLHttpFactoryWrapper(@Nonnull SAMLHttpRequestFactory requestFactory,
                                @Nonnull SAMLHttpResponseFactory responseFactory) {
    this.requestFactory = requestFactory;
    this.responseFactory = responseFactory;
  }

  @Nonnull
  public SAMLHttpRequestFactory getRequestFactory() {
    return requestFactory;
  }

  @Nonnull
  public SAMLHttpResponseFactory getResponseFactory() {
    return responseFactory;
  }
}
