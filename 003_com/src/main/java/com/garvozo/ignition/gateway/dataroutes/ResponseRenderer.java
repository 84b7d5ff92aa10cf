package com.garvozo.ignition.gateway.dataroutes;

/**
 * A {@link ResponseRenderer} will transform the response returned from a {@link RouteHandler} into some
 * desired form, the resulting value being returned to the client.
 * <p>
 * A renderer must handle all possible odd data types that the {@link RouteHandler} may return.
 */
@FunctionalInterface
public interface ResponseRenderer {

    /**
     * Transform some object into some desired value that the client can consume
     */
    String render(Object value) throws Exception;
}
