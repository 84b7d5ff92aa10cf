/*
 * Pairs a parsed flat program list with an error message string.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.web.FlatProgramObject

internal class ParseResponse(
    val program: List<FlatProgramObject>,
    val error: String
)
