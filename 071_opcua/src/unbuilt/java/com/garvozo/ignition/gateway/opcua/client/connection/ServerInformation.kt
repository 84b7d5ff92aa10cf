/*
 * Groups three lists of name/value pairs with a boolean flag; values in the pairs may be null.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import java.util.ArrayList

import kotlin.Pair

/**
 * The properties are read-only, but each ArrayList stays mutable.
 */
data class ServerInformation(
    val buildInfo: ArrayList<Pair<String, Any?>>,
    val serverDiagnostics: ArrayList<Pair<String, Any?>>,
    val serverStatus: ArrayList<Pair<String, Any?>>,
    val enabledFlag: Boolean
)
