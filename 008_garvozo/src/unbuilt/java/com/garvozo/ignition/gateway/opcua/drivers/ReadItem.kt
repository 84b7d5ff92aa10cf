/*
 * A single OPC UA read request, with callbacks for a successful value or an error status.
 */
package com.garvozo.ignition.gateway.opcua.drivers

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

interface ReadItem {
    val readValueId: ReadValueId
    fun setValue(value: Any?)
    fun setError(error: StatusCode)
    /**
     * Wraps a raw numeric status code in a StatusCode before passing it on.
     */
    fun setError(error: Long) = setError(StatusCode(error))
}
