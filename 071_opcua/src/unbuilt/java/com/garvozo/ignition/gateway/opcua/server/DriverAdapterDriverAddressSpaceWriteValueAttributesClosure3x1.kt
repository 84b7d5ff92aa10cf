package com.garvozo.ignition.gateway.opcua.server

import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.stack.core.StatusCodes.Bad_NotWritable
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

internal class DriverAdapterDriverAddressSpaceWriteValueAttributesClosure3x1(
  private val accessLevels: Set<AccessLevel>,
  private val space: DriverAdapter.DriverAddressSpace
) : suspend (List<WriteValue>) -> List<StatusCode> {

  override suspend fun invoke(values: List<WriteValue>): List<StatusCode> {
    // Only CurrentWrite allows a write; any other set rejects the whole group.
    if (accessLevels.contains(AccessLevel.CurrentWrite)) {
      // the access level is writable so we will stage the write requests
      val items = values.map {
        // The NodeId must parse to a device address here; a failed parse throws.
        val address = parseNda(it.nodeId)!!
        DriverAdapter.DeferredWriteItem(address, it.value.value)
      }
      // start the writes for these values
      space.driver.writeItems(items)
      // wait for the driver write results
      val results = items.map { it.deferred.await() }

      return results
    } else {
      // the value is not writable so there is no write result to wait for
      return List(values.size) { StatusCode(Bad_NotWritable) }
    }
  }
}
