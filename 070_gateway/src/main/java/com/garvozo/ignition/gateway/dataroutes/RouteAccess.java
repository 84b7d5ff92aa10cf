package com.garvozo.ignition.gateway.dataroutes;

/**
 * The result of request authorization.
 *
 * @see RouteHandler
 */
public enum RouteAccess {
    GRANTED,
    UNAUTHORIZED,
    FORBIDDEN
}
