/*
 * Defines the OPC UA server settings as nested immutable data classes whose constructor defaults
 * form a complete configuration, and registers them as a singleton resource type. The metadata
 * built in the companion object uses that no-argument instance as the default config. It links the
 * authentication profile to a user-source resource, exposes the class as a route schema, and
 * validates each section.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.gateway.config.ResourceTypeMeta
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType
import com.garvozo.ignition.gateway.user.UserSourceExtensionPoint

data class IgnitionOpcUaServerConfig(
    val endpoint: Endpoint = Endpoint(),
    val authentication: Authentication = Authentication(),
    val redundancy: Redundancy = Redundancy(),
    val advanced: Advanced = Advanced(),
) {

    /**
     * Each list defaults to a single entry or two, and the validator below rejects any list left
     * empty.
     */
    data class Endpoint(
        val bindPort: Int = 62541,
        @ListType(String::class) val bindAddresses: List<String> = listOf("localhost"),
        @ListType(String::class) val endpointAddresses: List<String> = listOf("<hostname>", "<localhost>"),
        @ListType(String::class) val securityPolicies: List<String> = listOf("Basic256Sha256"),
        @ListType(String::class) val messageSecurityModes: List<String> = listOf("SignAndEncrypt"),
    )

    /**
     * The profile name is case-sensitive and refers to a user-source resource, so renaming that
     * resource rewrites this field through the reference delegate.
     */
    data class Authentication(val anonymousAccessAllowed: Boolean = false, val authenticationProfile: String = "opcua-module")

    data class Redundancy(val readOnlyWhenInactive: Boolean = false)

    data class Advanced(
        val exposedTagsEnabled: Boolean = false,
        val maxSessionCount: Int = 100,
        val gdsPushEnabled: Boolean = false,
    )

    companion object {
        /**
         * The metadata below uses this type, so it must be initialised first, as its declaration
         * order already ensures.
         */
        val RESOURCE_TYPE: ResourceType = ResourceType("com.garvozo.opcua", "server-config")

        /**
         * The run block builds the metadata once, when the companion object is initialised.
         */
        val RESOURCE_TYPE_META: ResourceTypeMeta<IgnitionOpcUaServerConfig> = run {
            // The onUpdate handler copies both the config and the Authentication object, changing
            // only the profile; the !! throws if the new target path is null.
            ResourceTypeMeta
                .newBuilder(IgnitionOpcUaServerConfig::class.java)
                .categoryName("OPC UA Server Config")
                .resourceType(RESOURCE_TYPE)
                .singleton()
                .defaultConfig(IgnitionOpcUaServerConfig())
                .buildReferenceDelegate { reference ->
                    reference.referenceProperty("authenticationProfile") { property -> property
                        .targetType(UserSourceExtensionPoint.RESOURCE_TYPE)
                        .value { it.authentication.authenticationProfile }
                        .caseSensitive(true)
                        .onUpdate { existingConfig, targetPath ->
                            existingConfig.copy(authentication = existingConfig.authentication.copy(authenticationProfile = targetPath!!))
                        }
                    }
                }.buildRouteDelegate { routes -> routes
                    .configSchema(IgnitionOpcUaServerConfig::class.java)
                    .openApiGroupName("OPC UA")
                    .openApiTagName("server")
                }.buildValidator { config, errors ->
                    errors.check((1..65535).contains(config.endpoint.bindPort), "Bind Port must be in the range 1-65535")
                    // Each check adds its message to errors when its condition is false, so one
                    // pass can report several problems.
                    errors.check(config.endpoint.bindAddresses.isNotEmpty(), "Bind Addresses must not be empty")
                    errors.check(config.endpoint.endpointAddresses.isNotEmpty(), "Endpoint Addresses must not be empty")
                    errors.check(config.endpoint.securityPolicies.isNotEmpty(), "Security Policies must not be empty")
                    errors.check(config.endpoint.messageSecurityModes.isNotEmpty(), "Message Security Modes must not be empty")
                    errors.check(
                        config.authentication.authenticationProfile.isNotEmpty(),
                        "Authentication Profile must not be empty"
                    )
                    // The upper bound is Int.MAX_VALUE, so this only demands a positive count: 0
                    // fails, and 100 passes.
                    errors.check(
                        (1..Int.MAX_VALUE).contains(config.advanced.maxSessionCount),
                        "Max Session Count must be in the range 1-${Int.MAX_VALUE}"
                    )
                }.build()
        }
    }
}
