/*
 * Pairs a session identifier with that session's grouped diagnostic values.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

data class SessionDiagnostics(
    val sessionId: String,
    val sessionInfo: SessionInfo,
)
