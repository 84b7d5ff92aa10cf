/*
 * Completes a read request by passing the list of read results, in the order received, to the
 * request's context as a success.
 */
package com.garvozo.ignition.gateway.opcua.server

import java.util.function.Consumer

import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue

internal class DriverAdapterReadClosure3(private val context: AttributeServices.ReadContext)
    : Consumer<List<DataValue>> {

    override fun accept(it: List<DataValue>) = context.success(it)
}
