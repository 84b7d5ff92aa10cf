package com.garvozo.ignition.alarming.roster

import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.gateway.config.ResourceTypeMeta
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType

/**
 * A named roster resource: the ordered list of its users, each stored as a user id and the name of
 * the user source profile it belongs to. The resource's name is the roster's name and its
 * documentation the roster's description.
 */
data class RosterConfig(
    @Description("The users on the roster, in notification order")
    @ListType(RosterEntry::class)
    val users: List<RosterEntry> = emptyList()
) {

    /**
     * One user on a roster. The user id is required; the profile name may be null. As with any
     * data class, entries with equal fields are equal.
     */
    data class RosterEntry(
        @Description("The id of the user in its user source")
        val userId: String,
        @Description("The name of the user source profile the user belongs to")
        val profile: String?
    )

    companion object {
        /**
         * The type the one-way profile's roster field refers to ("ignition/roster-config").
         */
        @JvmField
        val RESOURCE_TYPE: ResourceType = ResourceType("ignition", "roster-config")

        /**
         * The description of the roster resource type: its category, and routes grouped with the
         * notification profiles, using RosterConfig as the config schema.
         */
        @JvmField
        val META: ResourceTypeMeta<RosterConfig> = ResourceTypeMeta.newBuilder(RosterConfig::class.java)
            .resourceType(RESOURCE_TYPE)
            .categoryName("Alarm Rosters")
            .buildRouteDelegate { delegate ->
                delegate.openApiGroupName("Alarm Notification")
                    .openApiTagName("roster-config")
                    .configSchema(RosterConfig::class.java)
            }
            .build()
    }
}
