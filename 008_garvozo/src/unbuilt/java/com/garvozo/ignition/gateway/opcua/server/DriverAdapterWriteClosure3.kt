/*
 * Completes a write request by handing the per-item status codes, in the order received, to the
 * request's context as a success.
 */
package com.garvozo.ignition.gateway.opcua.server

import java.util.function.Consumer

import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

internal class DriverAdapterWriteClosure3(private val context: AttributeServices.WriteContext)
    : Consumer<List<StatusCode>> {

    override fun accept(it: List<StatusCode>) = context.success(it)
}
