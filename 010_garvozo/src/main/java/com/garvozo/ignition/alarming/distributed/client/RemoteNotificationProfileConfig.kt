/*
 * Holds the settings for a notification profile that targets a profile on another gateway. The
 * settings are split into a remote-target section and an advanced section. The annotations on each
 * field set how a form renders, labels, groups, defaults and requires it.
 */
package com.garvozo.ignition.alarming.distributed.client

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormReferenceType
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required
import com.garvozo.ignition.gateway.web.nav.FormFieldType

/**
 * Every property has a default, so a no-argument instance comes with both sections filled by their
 * own defaults.
 */
internal data class RemoteNotificationProfileConfig(
    @DescriptionKey("RemoteNotificationProfileConfig.Category.RemoteInfo")
    val remoteInfo: RemoteInfo = RemoteInfo(),

    @DescriptionKey("RemoteNotificationProfileConfig.Category.Advanced")
    val advanced: Advanced = Advanced()
) {
    /**
     * Computed from remoteInfo on each read, so it stays null until a gateway is chosen; being
     * outside the constructor, it takes no part in equals or copy.
     */
    val server: String?
        get() = this.remoteInfo.serverName

    /**
     * The gateway is picked from a reference list, while the target profile is typed as free text.
     */
    data class RemoteInfo(
        @FormField(FormFieldType.REFERENCE)
        @FormReferenceType("ignition/gateway-network/gateways")
        @FormCategory("REMOTE GATEWAY")
        @Label("Gateway *")
        @Required
        val serverName: String? = null,

        @FormField(FormFieldType.TEXT)
        @FormCategory("REMOTE GATEWAY")
        @Label("Notification Profile *")
        @Required
        val targetProfile: String? = null
    )

    /**
     * The Kotlin defaults of 10000 match the DefaultValue strings, so an instance built in code
     * and a fresh form start from the same numbers.
     */
    data class Advanced(
        @FormField(FormFieldType.NUMBER)
        @FormCategory("ADVANCED")
        @Label("Retry Delay (Milliseconds) *")
        @DescriptionKey("RemoteNotificationProfileConfig.RetryDelayMillis.Desc")
        @DefaultValue("10000")
        @Required
        val retryDelayMillis: Int = 10000,

        @FormField(FormFieldType.NUMBER)
        @FormCategory("ADVANCED")
        @Label("Max Queued Alarm Transitions *")
        @DescriptionKey("RemoteNotificationProfileConfig.MaxEvaluationQueueSize.Desc")
        @DefaultValue("10000")
        @Required
        val maxEvaluationQueueSize: Int = 10000
    )
}
