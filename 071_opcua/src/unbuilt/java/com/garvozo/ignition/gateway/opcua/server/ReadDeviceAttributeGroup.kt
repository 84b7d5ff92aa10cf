/*
 * Reads one attribute for a batch of device nodes, as a function that takes the ReadValueIds and
 * returns a future of their DataValues. Each call wraps the server, session and diagnostics of the
 * stored context in a new ReadContext, so every batch gets its own future. Access-level attributes
 * are answered locally, and all others go to the device's read.
 */
package com.garvozo.ignition.gateway.opcua.server

import java.util.concurrent.CompletableFuture

import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

internal class ReadDeviceAttributeGroup(
    private val context: AttributeServices.ReadContext,
    private val attributeId: UInteger,
    private val addressSpace: DeviceManager.DeviceAddressSpace,
    private val maxAge: Double?,
    private val timestamps: TimestampsToReturn?
) : (List<ReadValueId>) -> CompletableFuture<List<DataValue>> {
  override fun invoke(reads: List<ReadValueId>): CompletableFuture<List<DataValue>> {
    val ctx = AttributeServices.ReadContext(context.server, context.session.orElse(null), context.diagnosticsContext)
    if (attributeId == AttributeId.AccessLevel.uid() || attributeId == AttributeId.UserAccessLevel.uid()) {
      // AccessLevel and UserAccessLevel are always answered as read-only instead of asking the device
      var level = AccessLevel.toValue(AccessLevel.READ_ONLY)
      // One value per requested read, in the same order; for example, three reads yield three
      // read-only DataValues.
      val results = List(reads.size) { DataValue(Variant(level)) }
      ctx.success(results)
    } else {
      addressSpace.device.read(ctx, maxAge, timestamps, reads)
    }
    return ctx.future
  }
}
