/*
 * Models the OPC UA server's access-control settings as an immutable data class and registers them
 * as a configuration resource type. The companion builds a JSON schema that mirrors the class's
 * three properties, a default role-permission list, and a ResourceTypeMeta that ties together the
 * resource type, a default config and schema-backed routes. Companion fields initialize top to
 * bottom, so the schema and defaults exist before the meta builder reads them.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.jsonschema.JsonType
import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.gateway.config.ResourceTypeMeta
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil
import com.garvozo.ignition.gateway.opcua.server.api.RolePermissionMapping
import java.util.function.Consumer

/**
 * Both default lists point to the same DEFAULT_ROLE_PERMISSION_MAPPINGS list unless a caller
 * overrides them, and the per-provider map starts empty.
 */
data class AccessControlConfig(
    val defaultDeviceRolePermissionMappings: List<RolePermissionMapping> = DEFAULT_ROLE_PERMISSION_MAPPINGS,
    val defaultTagProviderRolePermissionMappings: List<RolePermissionMapping> = DEFAULT_ROLE_PERMISSION_MAPPINGS,
    val tagProviderRolePermissionMappings: Map<String, List<RolePermissionMapping>> = mapOf(),
) {

    companion object {
        private val SCHEMA: JsonObject = SchemaUtil.builder()
            .property("defaultDeviceRolePermissionMappings", Consumer<SchemaUtil.Builder> {
                it.description("Default role permission mappings for devices.")
                it.type(JsonType.ARRAY)
                it.items(SchemaUtil.fromType(RolePermissionMapping::class.java))
            })
            .property("defaultTagProviderRolePermissionMappings", Consumer<SchemaUtil.Builder> {
                it.description("Default role permission mappings for tags.")
                it.type(JsonType.ARRAY)
                it.items(SchemaUtil.fromType(RolePermissionMapping::class.java))
            })
            .property("tagProviderRolePermissionMappings", Consumer<SchemaUtil.Builder> {
                it.description("Role permission mappings for specific tag providers.")
                it.type(JsonType.OBJECT)
                // Any key is allowed in this object. Each value must be an array of
                // RolePermissionMapping, matching the Map<String, List> field.
                it.additionalProperties { subSchema ->
                    subSchema.type(JsonType.ARRAY)
                    subSchema.items(SchemaUtil.fromType(RolePermissionMapping::class.java))
                }
            })
            .build()

        val RESOURCE_TYPE = ResourceType("com.garvozo.opcua", "access-control")

        /**
         * Anonymous gets Browse and Read, and AuthenticatedUser adds Write and Call. This must
         * stay above RESOURCE_TYPE_META because defaultConfig calls AccessControlConfig(), which
         * reads this list while the companion is still initializing.
         */
        val DEFAULT_ROLE_PERMISSION_MAPPINGS = listOf(
            RolePermissionMapping(
                "Anonymous",
                listOf("Browse", "Read")
            ),
            RolePermissionMapping(
                "AuthenticatedUser",
                listOf("Browse", "Read", "Write", "Call")
            ),
        )

        val RESOURCE_TYPE_META: ResourceTypeMeta<AccessControlConfig> =
            ResourceTypeMeta.newBuilder(AccessControlConfig::class.java).apply {
                categoryName("OPC UA Access Control Config")
                resourceType(RESOURCE_TYPE)
                singleton()
                defaultConfig(AccessControlConfig())
                // Attaches SCHEMA to the generated config routes and files them under the "OPC UA"
                // OpenAPI group with the "access-control" tag.
                buildRouteDelegate { routes ->
                    routes.configSchema(SCHEMA)
                    routes.openApiGroupName("OPC UA")
                    routes.openApiTagName("access-control")
                }
            }.build()
    }
}
