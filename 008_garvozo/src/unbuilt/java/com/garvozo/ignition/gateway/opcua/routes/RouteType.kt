/*
 * Lists the two route kinds, server and client, each with a lowercase string value.
 */
package com.garvozo.ignition.gateway.opcua.routes

enum class RouteType(val value: String) {
    SERVER("server"),
    CLIENT("client")
}
