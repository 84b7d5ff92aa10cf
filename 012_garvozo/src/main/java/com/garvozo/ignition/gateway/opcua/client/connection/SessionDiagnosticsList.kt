/*
 * Wraps diagnostics for any number of sessions in one object.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

data class SessionDiagnosticsList(
    val sessions: List<SessionDiagnostics>,
)
