/*
 * Base for device write items; the written status is stored in an atomic holder that can be set
 * from another thread.
 */
package com.garvozo.ignition.gateway.opcua.drivers

import java.util.concurrent.atomic.AtomicReference

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

abstract class PendingWriteItem<T>(override val writeValue: WriteValue) : DeviceWriteItem<T> {
    /**
     * Holds null until setStatus is first called, and each later call overwrites the stored
     * status.
     */
    val result = AtomicReference<StatusCode>()

    override fun setStatus(status: StatusCode) {
        result.set(status)
    }
}
