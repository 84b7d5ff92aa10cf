/*
 * A single OPC UA write request, together with a callback that receives its resulting status code.
 */
package com.garvozo.ignition.gateway.opcua.drivers

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

interface WriteItem {
    val writeValue: WriteValue
    fun setStatus(status: StatusCode)
}
