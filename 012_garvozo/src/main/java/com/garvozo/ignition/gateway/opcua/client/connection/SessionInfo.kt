/*
 * Groups a session's diagnostics as name-value pair lists, each of which defaults to an empty
 * list.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType

data class SessionInfo(
    @field:ListType(ParameterValue::class)
    val sessionDiagnostics: ArrayList<Pair<String, Any?>> = arrayListOf(),
    @field:ListType(ParameterValue::class)
    val sessionSecurityDiagnostics: ArrayList<Pair<String, Any?>> = arrayListOf(),
    @field:ListType(ParameterValue::class)
    val subscriptionDiagnostics: ArrayList<List<Pair<String, Any?>>> = arrayListOf(),
)
