/*
 * Runs a batch of write requests as a suspending block. It passes the write values and two
 * closures, the second bound to the address space, to groupMapCollateSuspending. It then reports
 * the returned status list to the write context.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending
import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

internal class DriverAdapterDriverAddressSpaceWriteClosure3(
  private val writeValues: List<WriteValue>,
  private val context: AttributeServices.WriteContext,
  private val space: DriverAdapter.DriverAddressSpace) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    val results = writeValues
      .groupMapCollateSuspending(
        DriverAdapterDriverAddressSpaceWriteResultsClosure3x1,
        DriverAdapterDriverAddressSpaceWriteResultsClosure3x2(space)
      )

    // success runs once, after the suspending collation call has returned its results.
    context.success(results)
  }
}
