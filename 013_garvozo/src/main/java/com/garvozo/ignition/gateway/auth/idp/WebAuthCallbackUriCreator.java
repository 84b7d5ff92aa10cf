/*
 * Builds a URI from a node id and a request URI, and may throw any exception.
 */
package com.garvozo.ignition.gateway.auth.idp;

import java.net.URI;

@FunctionalInterface
public interface WebAuthCallbackUriCreator {

    URI create(String nodeId, URI requestUri) throws Exception;
}
