/*
 * Holds three diagnostic lists, each defaulting to a new empty list, so an instance can be built
 * with no arguments.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import java.util.ArrayList

import kotlin.Pair

/**
 * Each element of subscriptionDiagnostics is a separate list of pairs.
 */
data class SessionInfo(
    val sessionDiagnostics: ArrayList<Pair<String, Any?>> = arrayListOf(),
    val sessionSecurityDiagnostics: ArrayList<Pair<String, Any?>> = arrayListOf(),
    val subscriptionDiagnostics: ArrayList<List<Pair<String, Any?>>> = arrayListOf()
)
