/*
 * Formats one write request as a single log line with its node id, attribute and raw value.
 */
package com.garvozo.ignition.gateway.opcua.server

import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

/*
 * Describes a write value in a readable manner for logging.
 */
internal object DriverAdapterDriverAddressSpaceWriteClosure1x1 : (WriteValue) -> CharSequence {
  override fun invoke(it: WriteValue): CharSequence {
    val nodeId = it.nodeId
    val attributeId = AttributeId.from(it.attributeId)
    // Safe calls make a missing value wrapper print as "null" instead of throwing.
    val value = it.value?.value?.value

    return "write $nodeId attribute=${attributeId} value=${value}"
  }
}
