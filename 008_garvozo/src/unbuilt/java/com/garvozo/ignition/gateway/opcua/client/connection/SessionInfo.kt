/*
 * Groups a session's diagnostics as label-value pair lists; every field defaults to a new empty
 * list, so any of them can be left out.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import kotlin.Pair

data class SessionInfo(
    val sessionDiagnostics: ArrayList<Pair<String, Any>> = ArrayList(),
    val sessionSecurityDiagnostics: ArrayList<Pair<String, Any>> = ArrayList(),
    val subscriptionDiagnostics: ArrayList<List<Pair<String, Any>>> = ArrayList()
)
