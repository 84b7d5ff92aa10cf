package com.garvozo.ignition.gateway.dataroutes;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

/**
 * A route handler that returns a list of items. More useful when combined with {@link FilterSortPageRouteAdapter}.
 */
@FunctionalInterface
public interface ItemListRouteHandler<T> {

    /**
     * Returning null means this handler has already written the response, so the adapter skips
     * filtering and paging.
     */
    List<T> handle(RequestContext requestContext, HttpServletResponse response) throws Exception;
}
