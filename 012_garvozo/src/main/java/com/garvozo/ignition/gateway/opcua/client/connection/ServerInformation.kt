/*
 * Holds server build info, diagnostics and status as lists of name-value pairs, plus an enabled
 * flag.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType

/**
 * ListType names this type as the element shape of those lists, in place of the Pair type they
 * really hold.
 */
internal data class ParameterValue(
    val parameter: String?,
    val value: Any?,
)

data class ServerInformation(
    @ListType(ParameterValue::class) val buildInfo: ArrayList<Pair<String, Any?>>,
    @ListType(ParameterValue::class) val serverDiagnostics: ArrayList<Pair<String, Any?>>,
    @ListType(ParameterValue::class) val serverStatus: ArrayList<Pair<String, Any?>>,
    val enabledFlag: Boolean
) {
}
