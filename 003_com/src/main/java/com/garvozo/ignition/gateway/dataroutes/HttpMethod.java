/*
 * Names the HTTP methods RequestContext parses from each request's method.
 */
package com.garvozo.ignition.gateway.dataroutes;

public enum HttpMethod {
    GET,
    HEAD,
    POST,
    PUT,
    DELETE,
    TRACE,
    OPTIONS,
    CONNECT,
    PATCH
}
