/*
 * Delegates to the shared OpcUa coroutine context; invoking it adds a CoroutineName.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineName

object OpcUaCtx : CoroutineContext by OpcUa.SHARED_COROUTINE_CONTEXT {
    operator fun invoke(name: String) = this + CoroutineName(name)
}
