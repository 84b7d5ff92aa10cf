/*
 * Declares calls for reading server and session diagnostics and setting an enabled flag.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

interface ServerDiagnostics {
    fun getServerDiagnostics(): ServerInformation?

    fun getSessionDiagnostics(): Map<String, SessionInfo>?

    fun setEnabledFlag(value: Boolean): Boolean?
}
