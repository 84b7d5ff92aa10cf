/*
 * Holds three lists of label-value pairs for a server's build info, diagnostics and status, plus
 * an enabled flag.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import kotlin.Pair

data class ServerInformation(
    val buildInfo: ArrayList<Pair<String, Any>>,
    val serverDiagnostics: ArrayList<Pair<String, Any>>,
    val serverStatus: ArrayList<Pair<String, Any>>,
    val enabledFlag: Boolean
)
