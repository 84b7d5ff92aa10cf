/*
 * Builds, for each attribute id, a function that serves one group of read requests for that
 * attribute and returns a future of its results. Each group gets a fresh read context built from
 * the shared context's server, session and diagnostics, so each group completes its own future.
 * maxAge and timestamps are passed to the device unchanged.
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

internal class DeviceManagerDeviceAddressSpaceReadFutureClosure2(
    private val deviceAddressSpace: DeviceManager.DeviceAddressSpace,
    private val context: AttributeServices.ReadContext,
    private val maxAge: Double?,
    private val timestamps: TimestampsToReturn
) : Function1<UInteger, Function1<List<ReadValueId>, CompletableFuture<List<DataValue>>>> {
    override fun invoke(attributeId: UInteger): Function1<List<ReadValueId>, CompletableFuture<List<DataValue>>> {
        // The attribute id is captured here, so every request in the group is treated as asking
        // for that one attribute, and groups must already be split by attribute.
        return { group: List<ReadValueId> ->
            val ctx = AttributeServices.ReadContext(
                context.server,
                context.session.orElse(null),
                context.diagnosticsContext
            )
            // Access levels are answered locally as read-only; everything else goes to the device
            if (attributeId == AttributeId.AccessLevel.uid() || attributeId == AttributeId.UserAccessLevel.uid()) {
                val readOnly = AccessLevel.toValue(
                    AccessLevel.READ_ONLY
                )
                // Adds one read-only value per request in request order, so results line up with
                // the group. An empty group succeeds with an empty list.
                val values: MutableList<DataValue> = ArrayList<DataValue>(group.size)
                for (ignored in group) {
                    values.add(DataValue(Variant(readOnly)))
                }
                ctx.success(values)
            } else {
                // ctx is handed to the device read, so this branch's results come back through the
                // future of ctx returned below.
                deviceAddressSpace.device.read(ctx, maxAge, timestamps, group)
            }
            ctx.future
        }
    }
}
