package com.garvozo.ignition.gateway.opcua.server.api

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.structured.PermissionType
import org.eclipse.milo.opcua.stack.core.types.structured.RolePermissionType

/**
 * JSON representation of the permissions granted to a role.
 */
data class RolePermissionMapping(
    val role: String,
    @ListType(String::class)
    val permissions: List<String>,
) {
    /**
     * Converts this mapping to the Milo [RolePermissionType] structure.
     * Unknown permission names are skipped; unknown roles map to a NodeId in namespace 1.
     */
    fun toRolePermissionType(): RolePermissionType =
        RolePermissionType(
            when (role) {
                "Observer" -> NodeIds.WellKnownRole_Observer
                "Operator" -> NodeIds.WellKnownRole_Operator
                "AuthenticatedUser" -> NodeIds.WellKnownRole_AuthenticatedUser
                "Anonymous" -> NodeIds.WellKnownRole_Anonymous
                "SecurityAdmin" -> NodeIds.WellKnownRole_SecurityAdmin
                else -> NodeId(1, role)
            },
            PermissionType.of(
                *
                    permissions
                        .mapNotNull { perm ->
                            when (perm) {
                                "Read" -> PermissionType.Field.Read
                                "Write" -> PermissionType.Field.Write
                                "Browse" -> PermissionType.Field.Browse
                                "Call" -> PermissionType.Field.Call
                                else -> null
                            }
                        }.toTypedArray(),
            ),
        )
}
