/*
 * Wraps a read context as a function of a list of DataValues; invoking it completes that context
 * successfully with the given values, in the order received.
 */
package com.garvozo.ignition.gateway.opcua.server

import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue

internal class DeviceManagerDeviceAddressSpaceReadClosure(private val receiver: AttributeServices.ReadContext) : (List<DataValue>) -> Unit {
  override fun invoke(values: List<DataValue>) {
    return receiver.success(values)
  }
}
