/*
 * Holds the settings for one remote BACnet/IP device in three nested immutable groups: how to
 * reach it, how COV subscriptions behave, and advanced protocol options. Each field carries
 * annotations that give its form label, input type, description, numeric bounds and default value.
 * The companion's Default instance repeats those annotated defaults as a ready-made value, and no
 * other logic runs here.
 */
package com.garvozo.ignition.drivers.bacnet

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormReferenceType
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Maximum
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Minimum
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required
import com.garvozo.ignition.gateway.web.nav.FormFieldType

/**
 * Being a data class, it has value equality and copy, so one setting can be changed with a call
 * such as copy(cov = cov.copy(enabled = false)) while the original instance stays unchanged.
 */
data class BacnetIpRemoteDeviceConfig(
    val connectivity: Connectivity,
    val cov: Cov,
    val advanced: Advanced
) {
    /**
     * The remote port is bounded from 1 to 65535, the range of a UDP port, and defaults to 47808,
     * the standard BACnet/IP port. The remote device number has a minimum of 0 but no annotated
     * maximum.
     */
    data class Connectivity(
        @FormCategory("CONNECTIVITY")
        @FormReferenceType("com.garvozo.opcua.drivers.bacnet/BacnetIpLocalDeviceConfig")
        @FormField(FormFieldType.REFERENCE)
        @Label("Local Device *")
        @Required
        @Description("The name of the local BACnet device instance that will be used when communicating with the remote device.")
        val localDevice: String,
        @FormCategory("CONNECTIVITY")
        @FormField(FormFieldType.TEXT)
        @Label("Remote Address *")
        @Required
        @Description("The hostname or IP address of the remote device.")
        val remoteAddress: String,
        @FormCategory("CONNECTIVITY")
        @Label("Remote Port *")
        @FormField(FormFieldType.NUMBER)
        @Description("The port that the remote device is listening on.")
        @Minimum("1")
        @Maximum("65535")
        @DefaultValue("47808")
        val remotePort: kotlin.Int,
        @FormCategory("CONNECTIVITY")
        @Label("Remote Device Number *")
        @FormField(FormFieldType.NUMBER)
        @Description("The instance number/id of the remote device.")
        @Minimum("0")
        @DefaultValue("1")
        val remoteDeviceNumber: kotlin.Int
    )

    /**
     * All three intervals are in seconds and bounded from 0 to 86400, which is one day. Zero means
     * something different for each field: for the lifetime it means indefinite, and for the retry
     * interval it means failed items stay polled. As worked examples from the descriptions, the
     * default heartbeat of 5 with three failed reads marks items uncertain after about 15 seconds,
     * and the default 900-second lifetime means renewal every 675 seconds.
     */
    data class Cov(
        @FormCategory("CONNECTIVITY")
        @Label("COV Enabled")
        @FormField(FormFieldType.CHECKBOX)
        @Description("If true a COV subscription is used for properties that support it. If false all properties are polled.")
        @DefaultValue("true")
        val enabled: kotlin.Boolean,
        @FormCategory("CONNECTIVITY")
        @Label("COV Heartbeat Interval")
        @FormField(FormFieldType.NUMBER)
        @Description("Interval, in seconds, between reading the System_Status property of the Device object as a heartbeat. If 3 consecutive attempts fail all COV items will be marked with uncertain quality.")
        @Minimum("0")
        @Maximum("86400")
        @DefaultValue("5")
        val heartbeatInterval: kotlin.Long,
        @FormCategory("CONNECTIVITY")
        @Label("COV Subscription Lifetime")
        @FormField(FormFieldType.NUMBER)
        @Description("Lifetime, in seconds, of COV subscriptions. Use 0 for indefinite. When non-zero COV subscriptions are renewed at a rate of 75% of the lifetime.")
        @Minimum("0")
        @Maximum("86400")
        @DefaultValue("900")
        val subscriptionLifetime: kotlin.Long,
        @FormCategory("CONNECTIVITY")
        @Label("COV Subscription Retry Interval")
        @FormField(FormFieldType.NUMBER)
        @Description("Interval, in seconds, to attempt recreating COV subscriptions that previously failed to be created or renewed. Use 0 to have failed subscription items remain polled.")
        @Minimum("0")
        @Maximum("86400")
        @DefaultValue("120")
        val subscriptionRetryInterval: kotlin.Long
    )

    /**
     * The write priority is bounded from 1 to 16, which matches the sixteen levels of a BACnet
     * priority array, and defaults to 8. The discovery timeout has a minimum of 0 but no annotated
     * maximum.
     */
    data class Advanced(
        @FormCategory("CONNECTIVITY")
        @Label("Confirmed Notifications Enabled")
        @FormField(FormFieldType.CHECKBOX)
        @Description("If true COV subscriptions use confirmed notifications. If false COV subscriptions use unconfirmed notifications.")
        @DefaultValue("false")
        val confirmedNotificationsEnabled: kotlin.Boolean,
        @FormCategory("CONNECTIVITY")
        @Label("Discovery Timeout")
        @FormField(FormFieldType.NUMBER)
        @Description("Duration, in seconds, to wait for the remote device discovery process to complete.")
        @Minimum("0")
        @DefaultValue("5")
        val discoveryTimeout: kotlin.Long,
        @FormCategory("CONNECTIVITY")
        @Label("Write Priority")
        @FormField(FormFieldType.NUMBER)
        @Description("The priority to use when writing to commandable properties.")
        @Minimum("1")
        @Maximum("16")
        @DefaultValue("8")
        val writePriority: kotlin.Int
    )

    companion object {
        // Every numeric and boolean value here matches its annotated default. The literal 5 given
        // for discoveryTimeout compiles as a Long because the parameter's expected type is Long.
        val Default = BacnetIpRemoteDeviceConfig(
            connectivity = Connectivity(
                localDevice = "",
                remoteAddress = "",
                remotePort = 47808,
                remoteDeviceNumber = 1
            ),
            cov = Cov(
                enabled = true,
                heartbeatInterval = 5L,
                subscriptionLifetime = 900L,
                subscriptionRetryInterval = 120L
            ),
            advanced = Advanced(
                confirmedNotificationsEnabled = false,
                discoveryTimeout = 5,
                writePriority = 8
            )
        )
    }
}
