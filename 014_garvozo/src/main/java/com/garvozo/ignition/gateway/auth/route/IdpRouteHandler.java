/*
 * Route callback that takes a provider-scoped request context and returns the result.
 */
package com.garvozo.ignition.gateway.auth.route;

@FunctionalInterface
public interface IdpRouteHandler {

    Object handle(IdpRequestContext context) throws Exception;
}
