/*
 * Holds the settings of an email notification profile as an immutable value built from three
 * nested groups: Settings, Criteria and Advanced. The annotations on each field give a form its
 * category, label, field type, reference type and default text. Changes are made by copying, so
 * the set methods return a new instance and never alter the receiver. The companion object
 * supplies a preset instance with both Settings references named.
 */
package com.garvozo.ignition.alarming.notification.email

import com.garvozo.ignition.common.alarming.AlarmPriority
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormReferenceType
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Pattern
import com.garvozo.ignition.gateway.web.nav.FormFieldType

import kotlin.jvm.JvmField

/**
 * Every parameter has a default, so a no-argument call gives null profile references, a priority
 * range from Low to AlarmPriority.highest() and no from address.
 */
data class OneWayNotificationProfileConfig(
    @field:DescriptionKey("OneWayNotificationProfileConfig.Category.Settings")
    val settings: Settings = Settings(),

    @field:DescriptionKey("OneWayNotificationProfileConfig.Category.Criteria")
    val criteria: Criteria = Criteria(),

    @field:DescriptionKey("OneWayNotificationProfileConfig.Category.Advanced")
    val advanced: Advanced = Advanced(),
) {
    data class Settings(
        @field:FormCategory("EMAIL SETTINGS")
        @field:Label("SMTP Profile")
        @field:FormReferenceType("ignition/email-profile")
        @field:FormField(FormFieldType.REFERENCE)
        @field:DefaultValue("null")
        val emailProfile: String? = null,

        @field:FormCategory("EMAIL SETTINGS")
        @field:Label("On-Call Roster")
        @field:FormReferenceType("ignition/roster-config")
        @field:FormField(FormFieldType.REFERENCE)
        @field:DefaultValue("null")
        val roster: String? = null,
    )

    data class Criteria(
        @field:FormCategory("ALARM CRITERIA")
        @field:Label("Minimum Priority")
        @field:FormField(FormFieldType.SELECT)
        @field:DefaultValue("\"Low\"")
        val minPriority: AlarmPriority = AlarmPriority.Low,

        @field:FormCategory("ALARM CRITERIA")
        @field:Label("Maximum Priority")
        @field:FormField(FormFieldType.SELECT)
        @field:DefaultValue("\"Critical\"")
        val maxPriority: AlarmPriority = AlarmPriority.highest(),
    )

    data class Advanced(
        @field:FormCategory("ADVANCED")
        @field:Label("From Address")
        @field:FormField(FormFieldType.TEXT)
        @field:Pattern("EMAIL")
        @field:DescriptionKey("OneWayNotificationProfileConfig.FromAddress.Desc")
        @field:DefaultValue("null")
        val fromAddress: String? = null,
    )

    /**
     * Has no backing field and reads settings.roster on every access.
     */
    val rosterName: String?
        get() = settings.roster

    /**
     * Copies only Settings with the new roster and keeps criteria and advanced as they are, so
     * callers must use the returned instance.
     */
    fun setRoster(roster: String?): OneWayNotificationProfileConfig =
        copy(settings = settings.copy(roster = roster))

    fun setEmailProfile(emailProfile: String?): OneWayNotificationProfileConfig =
        copy(settings = settings.copy(emailProfile = emailProfile))

    companion object {
        // @JvmField exposes this to Java as a static field with no getter, and it differs from the
        // no-argument constructor only in its two named Settings references.
        @JvmField
        val DEFAULT_SETTINGS = OneWayNotificationProfileConfig(
            settings = Settings(
                emailProfile = "Email Profile",
                roster = "On-Call Roster",
            ),
            criteria = Criteria(),
            advanced = Advanced(),
        )
    }
}
