/*
 * Answers one batch of OPC UA attribute reads for a device address space, where every item in the
 * batch asks for the same attribute. AccessLevel, UserAccessLevel, RolePermissions and
 * UserRolePermissions are answered from the address space's read-only flag and role permissions.
 * All other attributes, and AccessLevel on a writable space, go to the device's own read. Each
 * result is returned in an already completed future.
 */
package com.garvozo.ignition.gateway.opcua.server

import java.util.concurrent.CompletableFuture
import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.sdk.server.AddressSpace
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import org.eclipse.milo.opcua.stack.core.types.structured.RolePermissionType

/**
 * Binds the attribute and read settings once, so the instance can be called with each group of
 * nodes; maxAge and timestamps are only passed on to the device read.
 */
internal class ReadDeviceAttributeGroup(
    private val attributeId: UInteger,
    private val deviceAddressSpace: DeviceManager.DeviceAddressSpace,
    private val context: AddressSpace.ReadContext,
    private val maxAge: Double?,
    private val timestamps: TimestampsToReturn,
) : (List<ReadValueId>) -> CompletableFuture<List<DataValue>> {
    /**
     * Tests the attribute against four ids in turn; the first match returns, and an unmatched
     * attribute falls through to the device read.
     */
    override fun invoke(group: List<ReadValueId>): CompletableFuture<List<DataValue>> {
        if (attributeId == AttributeId.AccessLevel.uid()) {
            // a read-only address space reports READ_ONLY for every node
            val results = if (deviceAddressSpace.isReadOnly()) {
                val readOnly: UByte = AccessLevel.toValue(AccessLevel.READ_ONLY)
                group.map { DataValue(Variant(readOnly)) }
            } else {
                // On a writable space the access level is whatever the device reports for these
                // nodes.
                deviceAddressSpace.device.read(context, maxAge, timestamps, group)!!
            }
            return CompletableFuture.completedFuture(results)
        }

        if (attributeId == AttributeId.UserAccessLevel.uid()) {
            // compute the user access level based on the user's role permissions
            val results = if (deviceAddressSpace.isReadOnly()) {
                val readOnly: UByte = AccessLevel.toValue(AccessLevel.READ_ONLY)
                group.map { DataValue(Variant(readOnly)) }
            } else {
                // Without a session this throws from invoke itself instead of returning a failed
                // future.
                val session = context.session.orElseThrow()
                val rolePermissions = deviceAddressSpace.getUserRolePermissions(session)

                // Bits are granted if any one of the user's roles allows them: a role with read
                // and another with write give CurrentRead plus CurrentWrite, and no such roles
                // give an empty set.
                val accessLevels = LinkedHashSet<AccessLevel>()
                if (rolePermissions.any { it.permissions.read }) {
                    accessLevels += AccessLevel.CurrentRead
                }
                if (rolePermissions.any { it.permissions.write }) {
                    accessLevels += AccessLevel.CurrentWrite
                }
                // The level is computed once for the user, so every node in the group gets the
                // same value.
                group.map { DataValue(Variant.ofByte(AccessLevel.toValue(accessLevels))) }
            }

            return CompletableFuture.completedFuture(results)
        }

        if (attributeId == AttributeId.RolePermissions.uid()) {
            // every node in the group reports the address space's role permissions
            val rolePermissions = deviceAddressSpace.rolePermissions
            val results = group
                .map { DataValue(Variant(rolePermissions.toTypedArray<RolePermissionType>())) }
            return CompletableFuture.completedFuture(results)
        }

        if (attributeId == AttributeId.UserRolePermissions.uid()) {
            // every node in the group reports the role permissions of the session's user
            val session = context.session.orElseThrow()
            val rolePermissions = deviceAddressSpace.getUserRolePermissions(session)
            val results = group
                .map { DataValue(Variant(rolePermissions.toTypedArray<RolePermissionType>())) }
            return CompletableFuture.completedFuture(results)
        }

        val results = deviceAddressSpace.device.read(context, maxAge, timestamps, group)
        return CompletableFuture.completedFuture(results)
    }
}
