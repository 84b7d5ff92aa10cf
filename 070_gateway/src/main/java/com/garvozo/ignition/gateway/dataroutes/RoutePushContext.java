/*
 * Captures a request's HTTP method, full URI and actor as a ResourceAction context object.
 * forRequest reads all three from the RequestContext, and getActor exposes the actor to the
 * ResourceAction interface.
 */
package com.garvozo.ignition.gateway.dataroutes;

import com.garvozo.ignition.gateway.config.actions.ResourceAction;

import java.net.URI;

public record RoutePushContext(HttpMethod method, URI uri, String actor) implements ResourceAction.ContextObject {

    public static RoutePushContext forRequest(RequestContext requestContext) {
        return new RoutePushContext(
            requestContext.getMethod(),
            RequestUtils.getRequestUri(requestContext.getRequest()),
            requestContext.getActor()
        );
    }

    @Override
    public String getActor() {
        return actor;
    }
}
