/*
 * Exposes the request, its gateway context, and a name scorer to searches.
 */
package com.garvozo.ignition.gateway.web.search;

import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Optional;
import java.util.stream.Stream;

public interface QueryContext {

    RequestContext getRequestContext();

    default GatewayContext getGatewayContext() {
        return getRequestContext().getGatewayContext();
    }

    Optional<Integer> matches(String string);

    default Stream<ItemResult> matchItemName(String name) {
        // Optional.stream yields an empty stream on no match, else one scored result, ready for
        // flatMap.
        return matches(name).map(r -> new ItemResult(name, r)).stream();
    }
}
