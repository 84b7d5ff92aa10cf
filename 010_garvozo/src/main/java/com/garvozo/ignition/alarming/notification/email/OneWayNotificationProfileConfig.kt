package com.garvozo.ignition.alarming.notification.email

import com.garvozo.ignition.common.alarming.AlarmPriority
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormReferenceType
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.IsNullable
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Pattern
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required
import com.garvozo.ignition.gateway.web.nav.FormFieldType
import kotlin.jvm.JvmField
import kotlin.jvm.JvmName

/**
 * The email notification profile configuration.
 *
 * @property settings The settings
 * @property criteria The criteria for notifications to be sent
 * @property consolidation Consolidation settings
 * @property advanced The advanced settings
 */
data class OneWayNotificationProfileConfig(
    @DescriptionKey("OneWayNotificationProfileConfig.Category.Settings")
    val settings: Settings = Settings(),
    @DescriptionKey("OneWayNotificationProfileConfig.Category.Criteria")
    val criteria: Criteria = Criteria(),
    @DescriptionKey("OneWayNotificationProfileConfig.Category.Consolidation")
    val consolidation: Consolidation = Consolidation(),
    @DescriptionKey("OneWayNotificationProfileConfig.Category.Advanced")
    val advanced: Advanced = Advanced(),
) {

    /**
     * Reads through to settings.roster and is null whenever no roster is set.
     */
    val rosterName: String? get() = settings.roster

    /**
     * The config is immutable, so this returns a new instance with only the roster replaced; the
     * caller must keep the result, since the receiver is left unchanged. Passing null clears the
     * roster.
     */
    fun setRoster(roster: String?): OneWayNotificationProfileConfig {
        return copy(settings = settings.copy(roster = roster))
    }

    /**
     * Like setRoster, this leaves the receiver unchanged and returns a copy with only the email
     * profile replaced; null clears it.
     */
    fun setEmailProfile(emailProfile: String?): OneWayNotificationProfileConfig {
        return copy(settings = settings.copy(emailProfile = emailProfile))
    }

    /**
     * Settings for email profile.
     *
     * @property emailProfile The email profile.
     * @property roster The roster from which notifications should be sent.
     */
    data class Settings(
        @FormCategory("EMAIL SETTINGS")
        @Label("SMTP Profile")
        @FormReferenceType("ignition/email-profile")
        @FormField(FormFieldType.REFERENCE)
        @DefaultValue("null")
        @IsNullable
        val emailProfile: String? = null,
        @FormCategory("EMAIL SETTINGS")
        @Label("On-Call Roster")
        @FormReferenceType("ignition/roster-config")
        @FormField(FormFieldType.REFERENCE)
        @DefaultValue("null")
        @IsNullable
        val roster: String? = null,
    )

    /**
     * The two bounds are separate fields with no check that minPriority is at or below
     * maxPriority, so a reversed pair can be stored. maxPriority defaults to
     * AlarmPriority.highest(), while its form default is the literal "Critical".
     */
    data class Criteria(
        @FormCategory("ALARM CRITERIA")
        @Label("Minimum Priority")
        @FormField(FormFieldType.SELECT)
        @DefaultValue("\"Low\"")
        val minPriority: AlarmPriority = AlarmPriority.Low,
        @FormCategory("ALARM CRITERIA")
        @Label("Maximum Priority")
        @FormField(FormFieldType.SELECT)
        @DefaultValue("\"Critical\"")
        val maxPriority: AlarmPriority = AlarmPriority.highest(),
    )

    /**
     * Both durations are Long seconds with no range check here, so zero or negative values are
     * stored as given. The defaults hold only a 1 second delay and batch changes within a 5 second
     * frequency window.
     */
    data class Consolidation(
        /**
         * If true, only send one notification for multiple state changes within the Consolidation Frequency window.
         */
        @FormCategory("CONSOLIDATION")
        @Label("Consolidation Enabled")
        @FormField(FormFieldType.CHECKBOX)
        @DescriptionKey("OneWayNotificationProfileConfig.ConsolidationEnabled.Desc")
        @DefaultValue("true")
        @get:JvmName("isConsolidationEnabled")
        val consolidationEnabled: Boolean = true,
        /**
         * Amount of seconds to delay the email being sent.
         */
        @Required
        @FormCategory("CONSOLIDATION")
        @Label("Delay (sec) *")
        @FormField(FormFieldType.NUMBER)
        @DescriptionKey("OneWayNotificationProfileConfig.ConsolidationDelay.Desc")
        @DefaultValue("1")
        val delaySeconds: Long = 1L,
        /**
         * Amount of seconds to batch email alert state changes into one email being sent.
         */
        @Required
        @FormCategory("CONSOLIDATION")
        @Label("Frequency (sec) *")
        @FormField(FormFieldType.NUMBER)
        @DescriptionKey("OneWayNotificationProfileConfig.ConsolidationFrequency.Desc")
        @DefaultValue("5")
        val frequencySeconds: Long = 5L,
    )

    /**
     * Advanced settings for email profile.
     *
     * @property fromAddress The from address to use in emails
     */
    data class Advanced(
        @FormCategory("ADVANCED")
        @Label("From Address")
        @FormField(FormFieldType.TEXT)
        @Pattern("EMAIL")
        @DescriptionKey("OneWayNotificationProfileConfig.FromAddress.Desc")
        @DefaultValue("null")
        @IsNullable
        val fromAddress: String? = null,
    )

    /**
     * DEFAULT_SETTINGS passes only a fresh Criteria, so it equals the no-argument constructor: no
     * SMTP profile, no roster, priorities Low through highest, consolidation on with a 1 second
     * delay and 5 second frequency, and no from address.
     */
    companion object {
        // @JvmField exposes DEFAULT_SETTINGS to Java as a static field on the class instead of
        // through a getter on the companion.
        @JvmField
        val DEFAULT_SETTINGS: OneWayNotificationProfileConfig = OneWayNotificationProfileConfig(
            criteria = Criteria(),
        )
    }
}
