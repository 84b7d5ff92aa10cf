/*
 * Read callback that completes the given read context by passing the whole list of received values
 * to its success method.
 */
package com.garvozo.ignition.gateway.opcua.server

import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue

internal class DeviceManagerDeviceAddressSpaceReadClosure(private val context: AttributeServices.ReadContext) :
    Function1<List<DataValue>, Unit> {
    override fun invoke(values: List<DataValue>) {
        context.success(values)
    }
}
