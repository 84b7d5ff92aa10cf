/*
 * Turns an attribute id into a function that reads one group of nodes and returns a future of the
 * group's values. Each call makes a new read context from the caller's server, session and
 * diagnostics, so each group's results arrive through their own future. Access-level and
 * user-access-level attributes are answered here with a read-only mask; all other attributes go to
 * the device's read.
 */
package com.garvozo.ignition.gateway.opcua.server

import java.util.concurrent.CompletableFuture

import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.sdk.server.Session
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

/**
 * Builds, per attribute id, a function that reads a group of nodes in its own read context.
 *
 * @property context source of the server, session and diagnostics for each group's read context.
 */
internal class DeviceManagerNamespaceDeviceAddressSpaceReadFutureClosure2(
    private val space: DeviceManagerNamespace.DeviceAddressSpace,
    private val context: AttributeServices.ReadContext,
    private val maxAge: Double?,
    private val timestamps: TimestampsToReturn
) : (UInteger) -> (List<ReadValueId>) -> CompletableFuture<List<DataValue>> {
    override fun invoke(attributeId: UInteger): (List<ReadValueId>) -> CompletableFuture<List<DataValue>> {
        return { group: List<ReadValueId> ->
            val session: Session? = context.session.orElse(null)

            // A separate context per group keeps each group's results apart from the caller's
            // context and from the other groups.
            val futureReadContext = AttributeServices.ReadContext(
                context.server,
                session,
                context.diagnosticsContext
            )

            when (attributeId) {
                AttributeId.AccessLevel.uid(), AttributeId.UserAccessLevel.uid() -> {
                    val readOnly = Unsigned.ubyte(AccessLevel.getMask(AccessLevel.READ_ONLY))
                    // This gives one value per requested node, so the list matches the group's
                    // size and order; an empty group yields an empty list.
                    futureReadContext.success(List(group.size) { DataValue(Variant(readOnly)) })
                }
                else -> {
                    space.device.read(futureReadContext, maxAge, timestamps, group)
                }
            }

            // For access-level attributes, success has already been called, so this future has
            // already completed.
            futureReadContext.future
        }
    }
}
