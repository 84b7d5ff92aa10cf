/*
 * Records whether the default auth profile and the default OPC UA connection have been created. It
 * is stored as a singleton resource whose flags both start false.
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.gateway.config.ResourceTypeMeta

/**
 * Used to track whether default resources were created.
 */
data class OneTimeConfig(
    val defaultAuthProfileCreated: Boolean = false,
    val defaultOpcUaConnectionCreated: Boolean = false,
) {
    companion object {
        private val RESOURCE_TYPE =
            ResourceType("com.garvozo.opcua", "one-time")

        /**
         * Built once from RESOURCE_TYPE; defaultConfig supplies OneTimeConfig() with both flags
         * false, and singleton allows only one instance.
         */
        val RESOURCE_TYPE_META: ResourceTypeMeta<OneTimeConfig> = ResourceTypeMeta.newBuilder(OneTimeConfig::class.java)
                .resourceType(RESOURCE_TYPE)
                .categoryName("OPC UA Server Config")
                .singleton()
                .defaultConfig(OneTimeConfig())
                .build()
    }
}
