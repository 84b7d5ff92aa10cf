/*
 * Holds the configuration of an email notification profile as immutable nested data classes:
 * outgoing mail settings, two-way settings, POP3 two-way settings, an audit profile reference and
 * advanced options. Each field carries annotations naming its form category, label, field type,
 * description key and default, written as strings such as "null" or "25". Changes go through
 * copy-returning setters that rebuild only the touched section and leave the receiver untouched,
 * so callers must keep the returned instance. Whether authentication is needed is derived from the
 * username and is not stored.
 */
package com.garvozo.ignition.alarming.notification.email

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormReferenceType
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.IsNullable
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required
import com.garvozo.ignition.gateway.secrets.SecretConfig
import com.garvozo.ignition.gateway.web.nav.FormFieldType

/**
 * Every constructor parameter has a default, so a no-argument call yields a complete profile with
 * SMTP port 25, POP3 port 110, POP3 polling interval 60_000, SMTP timeout 10_000, every flag false
 * and every nullable field null. Being a data class, equality compares all five sections, and with
 * them each nested field.
 */
data class EmailNotificationProfileConfig(
    @DescriptionKey("EmailNotificationProfileConfig.Category.Settings")
    val settings: Settings = Settings(),

    @DescriptionKey("EmailNotificationProfileConfig.Category.TwoWay")
    val twoWay: TwoWay = TwoWay(),

    @DescriptionKey("EmailNotificationProfileConfig.Category.Pop3TwoWay")
    val twoWayPop3: TwoWayPop3 = TwoWayPop3(),

    @FormCategory("AUDITING")
    @Label("Audit Profile")
    @FormReferenceType("ignition/audit-profile")
    @FormField(FormFieldType.REFERENCE)
    @DescriptionKey("EmailNotificationProfileConfig.AuditProfile.Desc")
    @DefaultValue("null")
    @IsNullable
    val auditProfile: String? = null,

    @DescriptionKey("EmailNotificationProfileConfig.Category.Advanced")
    val advanced: Advanced = Advanced()
) {
    /**
     * Only the username is checked: null, "" or "   " give false, and any non-blank name gives
     * true even when the password is null.
     */
    val isAuthenticationRequired: Boolean
        get() = !settings.username.isNullOrBlank()

    /**
     * Copies both this object and its Settings, so hostname, port, username and the other Settings
     * fields carry over; passing null clears the stored password in the returned instance.
     */
    fun setPassword(password: SecretConfig?): EmailNotificationProfileConfig {
        return copy(settings = settings.copy(password = password))
    }

    /**
     * Works like setPassword but on the POP3 section, keeping every other POP3 field, such as
     * host, port and polling interval, as it was.
     */
    fun setPop3Password(pop3Password: SecretConfig?): EmailNotificationProfileConfig {
        return copy(twoWayPop3 = twoWayPop3.copy(pop3Password = pop3Password))
    }

    /**
     * Returns a copy with the reference replaced; null removes the audit profile reference.
     */
    fun setAuditProfile(auditProfile: String?): EmailNotificationProfileConfig {
        return copy(auditProfile = auditProfile)
    }

    data class Settings(
        @FormCategory("EMAIL SETTINGS")
        @Label("Use SMTP Profile")
        @FormField(FormFieldType.CHECKBOX)
        @DescriptionKey("EmailNotificationProfileConfig.UseSMTPProfile.Desc")
        @DefaultValue("false")
        @get:JvmName("isUseSmtpProfile")
        val useSmtpProfile: Boolean = false,

        @FormCategory("EMAIL SETTINGS")
        @Label("SMTP Profile")
        @FormReferenceType("ignition/email-profile")
        @FormField(FormFieldType.REFERENCE)
        @DescriptionKey("EmailNotificationProfileConfig.EmailProfile.Desc")
        @DefaultValue("null")
        @IsNullable
        val emailProfile: String? = null,

        @FormCategory("EMAIL SETTINGS")
        @Label("Hostname")
        @FormField(FormFieldType.TEXT)
        @DescriptionKey("EmailNotificationProfileConfig.Hostname.Desc")
        @DefaultValue("null")
        @IsNullable
        val hostname: String? = null,

        @Required
        @FormCategory("EMAIL SETTINGS")
        @Label("Port *")
        @FormField(FormFieldType.NUMBER)
        @DescriptionKey("EmailNotificationProfileConfig.Port.Desc")
        @DefaultValue("25")
        val port: Int = 25,

        @FormCategory("EMAIL SETTINGS")
        @Label("Enable SSL/TLS")
        @FormField(FormFieldType.CHECKBOX)
        @DescriptionKey("EmailNotificationProfileConfig.SSLEnabled.Desc")
        @DefaultValue("false")
        @get:JvmName("isSslEnabled")
        val sslEnabled: Boolean = false,

        @FormCategory("EMAIL SETTINGS")
        @Label("Username")
        @FormField(FormFieldType.TEXT)
        @DescriptionKey("EmailNotificationProfileConfig.Username.Desc")
        @DefaultValue("null")
        @IsNullable
        val username: String? = null,

        @FormCategory("EMAIL SETTINGS")
        @Label("Password")
        @FormField(FormFieldType.SECRET)
        @DescriptionKey("EmailNotificationProfileConfig.Password.Desc")
        @DefaultValue("null")
        @IsNullable
        val password: SecretConfig? = null,
    )

    /**
     * Two-way section with one text field and two flags, all off or null by default; the getters
     * are exposed to Java as isTwoWayEnabled() and isHttpsLinkEnabled().
     */
    data class TwoWay(
        @FormCategory("TWO-WAY SETTINGS")
        @Label("Two-way Enabled")
        @FormField(FormFieldType.CHECKBOX)
        @DefaultValue("false")
        @get:JvmName("isTwoWayEnabled")
        val twoWayEnabled: Boolean = false,

        @FormCategory("TWO-WAY SETTINGS")
        @Label("Gateway")
        @FormField(FormFieldType.TEXT)
        @DescriptionKey("EmailNotificationProfileConfig.GatewayAddress.Desc")
        @DefaultValue("null")
        @IsNullable
        val gatewayAddress: String? = null,

        @FormCategory("TWO-WAY SETTINGS")
        @Label("Send HTTPS Link")
        @FormField(FormFieldType.CHECKBOX)
        @DefaultValue("false")
        @get:JvmName("isHttpsLinkEnabled")
        val httpsLinkEnabled: Boolean = false
    )

    data class TwoWayPop3(
        @FormCategory("POP3 TWO-WAY SETTINGS")
        @Label("Pop3 Two-way Enabled")
        @FormField(FormFieldType.CHECKBOX)
        @DefaultValue("false")
        @get:JvmName("isPop3TwoWayEnabled")
        val pop3TwoWayEnabled: Boolean = false,

        @FormCategory("POP3 TWO-WAY SETTINGS")
        @Label("Enable SSL/TLS")
        @FormField(FormFieldType.CHECKBOX)
        @DefaultValue("false")
        @get:JvmName("isPop3SslEnabled")
        val pop3SslEnabled: Boolean = false,

        @FormCategory("POP3 TWO-WAY SETTINGS")
        @Label("Delete on Acknowledge")
        @FormField(FormFieldType.CHECKBOX)
        @DescriptionKey("EmailNotificationProfileConfig.Pop3DeleteMessage.Desc")
        @DefaultValue("false")
        @get:JvmName("isPop3DeleteMessage")
        val pop3DeleteMessage: Boolean = false,

        @FormCategory("POP3 TWO-WAY SETTINGS")
        @Label("Hostname")
        @FormField(FormFieldType.TEXT)
        @DefaultValue("null")
        @IsNullable
        val pop3Hostname: String? = null,

        @Required
        @FormCategory("POP3 TWO-WAY SETTINGS")
        @Label("Port *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("110")
        val pop3Port: Int = 110,

        @FormCategory("POP3 TWO-WAY SETTINGS")
        @Label("Username")
        @FormField(FormFieldType.TEXT)
        @DefaultValue("null")
        @IsNullable
        val pop3Username: String? = null,

        @FormCategory("POP3 TWO-WAY SETTINGS")
        @Label("Password")
        @FormField(FormFieldType.SECRET)
        @DefaultValue("null")
        @IsNullable
        val pop3Password: SecretConfig? = null,

        @FormCategory("POP3 TWO-WAY SETTINGS")
        @Label("Custom Message")
        @FormField(FormFieldType.TEXTAREA)
        @DescriptionKey("EmailNotificationProfileConfig.Pop3CustomMessage.Desc")
        @DefaultValue("null")
        @IsNullable
        val pop3CustomMessage: String? = null,

        @Required
        @FormCategory("POP3 TWO-WAY SETTINGS")
        @Label("Polling Interval *")
        @FormField(FormFieldType.NUMBER)
        @DescriptionKey("EmailNotificationProfileConfig.Pop3PollingInterval.Desc")
        @DefaultValue("60000")
        val pop3PollingInterval: Long = 60_000L,
    )

    data class Advanced(
        @Required
        @FormCategory("ADVANCED")
        @Label("SMTP Timeout *")
        @FormField(FormFieldType.NUMBER)
        @DescriptionKey("EmailNotificationProfileConfig.SmtpTimeout.Desc")
        @DefaultValue("10000")
        val smtpTimeout: Long = 10_000L,

        @FormCategory("ADVANCED")
        @Label("Debug Mode Enabled")
        @FormField(FormFieldType.CHECKBOX)
        @DescriptionKey("EmailNotificationProfileConfig.DebugModeEnabled.Desc")
        @DefaultValue("false")
        @get:JvmName("isDebugModeEnabled")
        val debugModeEnabled: Boolean = false,

        @FormCategory("ADVANCED")
        @Label("STARTTLS Enabled")
        @FormField(FormFieldType.CHECKBOX)
        @DescriptionKey("EmailNotificationProfileConfig.StartTLSEnabled.Desc")
        @DefaultValue("false")
        @get:JvmName("isStartTlsEnabled")
        val startTlsEnabled: Boolean = false,
    )
}
