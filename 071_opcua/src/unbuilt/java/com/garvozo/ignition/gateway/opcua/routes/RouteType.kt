package com.garvozo.ignition.gateway.opcua.routes

/**
 * Two route kinds, server and client, each carrying a lowercase string value.
 */
enum class RouteType(val value: String) {
    SERVER("server"),
    CLIENT("client"),
    ;
}
