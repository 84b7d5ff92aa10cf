/*
 * Maps each route type to the lowercase path value that handlers compare routeType against.
 */
package com.garvozo.ignition.gateway.opcua.routes.api.v1

enum class RouteType(val value: String) {
    SERVER("server"),
    CLIENT("client"),
}
