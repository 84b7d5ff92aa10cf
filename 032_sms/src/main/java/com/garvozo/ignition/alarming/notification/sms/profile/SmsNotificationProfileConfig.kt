/*
 * Holds the settings of an SMS notification profile: a primary and a backup host with send and
 * receive ports, two feature flags, and an optional audit profile reference. The annotations on
 * each constructor parameter describe how that value appears in a settings form: its category,
 * label, field type, default text, and whether it is required or nullable. Every property is a
 * val, so changes go through copy, as setAuditProfile does.
 */
package com.garvozo.ignition.alarming.notification.sms.profile

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormReferenceType
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.IsNullable
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required
import com.garvozo.ignition.gateway.web.nav.FormFieldType

import kotlin.jvm.JvmField

/**
 * hostAddress has no Kotlin default, so every construction must pass it. The ports fall back to
 * the same numbers their DefaultValue text shows. backupHostAddress and auditProfile fall back to
 * null in Kotlin even though their DefaultValue text is set. The JvmName getters let Java callers
 * use isTwoWayEnabled and isNumericOnlyAckCode.
 */
data class SmsNotificationProfileConfig(
    @FormCategory("SMS SETTINGS")
    @Label("Airlink Host Address *")
    @FormField(FormFieldType.TEXT)
    @DefaultValue("0.0.0.0")
    @Required
    val hostAddress: String,

    @Required
    @FormCategory("SMS SETTINGS")
    @Label("Send Port *")
    @FormField(FormFieldType.NUMBER)
    @DefaultValue("17341")
    val sendPort: Int = 17341,

    @Required
    @FormCategory("SMS SETTINGS")
    @Label("Receive Port *")
    @FormField(FormFieldType.NUMBER)
    @DefaultValue("17342")
    val receivePort: Int = 17342,

    @Required
    @FormCategory("SMS SETTINGS")
    @Label("Airlink Backup Host Address *")
    @FormField(FormFieldType.TEXT)
    @DefaultValue("0.0.0.0")
    @DescriptionKey("SmsNotificationProfileConfig.BackupHostAddress.Desc")
    @IsNullable
    val backupHostAddress: String? = null,

    @Required
    @FormCategory("SMS SETTINGS")
    @Label("Backup Send Port *")
    @FormField(FormFieldType.NUMBER)
    @DescriptionKey("SmsNotificationProfileConfig.BackupSendPort.Desc")
    @DefaultValue("17341")
    val backupSendPort: Int = 17341,

    @Required
    @FormCategory("SMS SETTINGS")
    @Label("Backup Receive Port *")
    @FormField(FormFieldType.NUMBER)
    @DescriptionKey("SmsNotificationProfileConfig.BackupReceivePort.Desc")
    @DefaultValue("17342")
    val backupReceivePort: Int = 17342,

    @FormCategory("SMS SETTINGS")
    @Label("Two-way Enabled")
    @FormField(FormFieldType.CHECKBOX)
    @DefaultValue("false")
    @get:JvmName("isTwoWayEnabled")
    val twoWayEnabled: Boolean = false,

    @FormCategory("SMS SETTINGS")
    @Label("Numeric Only Ack Code")
    @FormField(FormFieldType.CHECKBOX)
    @DefaultValue("false")
    @get:JvmName("isNumericOnlyAckCode")
    val numericOnlyAckCode: Boolean = false,

    @FormCategory("AUDITING")
    @Label("Audit Profile")
    @FormReferenceType("ignition/audit-profile")
    @FormField(FormFieldType.REFERENCE)
    @DescriptionKey("SmsNotificationProfileConfig.AuditProfile.Desc")
    @DefaultValue("null")
    @IsNullable
    val auditProfile: String? = null
) {

    // Despite the setter name, this returns a new instance and leaves the receiver unchanged, so
    // callers must keep the result. Passing null clears the reference.
    fun setAuditProfile(auditProfile: String?): SmsNotificationProfileConfig {
        return copy(
            auditProfile = auditProfile
        )
    }

    companion object {
        @JvmField
        val DEFAULT_SETTINGS = SmsNotificationProfileConfig(
            hostAddress = "0.0.0.0",
            backupHostAddress = "0.0.0.0",
            auditProfile = "Audit Profile Name"
        )
    }
}
