package com.garvozo.ignition.gateway.opcua.server

import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue

/**
 * Forwards read results to [AttributeServices.ReadContext.success].
 */
internal class DeviceManagerNamespaceDeviceAddressSpaceReadClosure(private val context: AttributeServices.ReadContext) :
    (List<DataValue>) -> Unit by { values -> context.success(values) }
