/*
 * Holds an SMTP email profile config as two nested groups, `Settings` and `Advanced`, whose
 * annotations drive form rendering and OpenAPI metadata. The outer class implements
 * `SmtpEmailProfileSettingsConfig` by forwarding each interface property to the matching group
 * field. All values are immutable `val`s, so changing the password goes through `setPassword`,
 * which returns a new copy. With the defaults, a profile has an empty hostname, port 25, no SSL
 * port and no STARTTLS, a 10000 timeout and `TLSv1.2` protocols.
 */
package com.garvozo.ignition.gateway.mail.smtp

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.IsNullable
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required
import com.garvozo.ignition.gateway.secrets.SecretConfig
import com.garvozo.ignition.gateway.web.nav.FormFieldType
import kotlin.jvm.JvmField

/**
 * Every constructor parameter has a default, so the no-argument call used by `DEFAULT_SETTINGS` is
 * valid.
 */
data class ClassicSmtpEmailProfileSettingsConfig(
    @Required
    @DescriptionKey("ClassicSmtpEmailProfileSettingsConfig.Category.Settings")
    val settings: Settings = Settings(),

    @DescriptionKey("ClassicSmtpEmailProfileSettingsConfig.Category.Advanced")
    val advanced: Advanced = Advanced()
) : SmtpEmailProfileSettingsConfig {

    /**
     * These getters are computed on each read, not stored. They always reflect the nested groups
     * held by this instance.
     */
    override val hostname: String get() = settings.hostname

    override val port: Int get() = settings.port

    override val isUseSSLPort: Boolean get() = settings.useSslPort

    override val isStartTlsEnabled: Boolean get() = settings.startTlsEnabled

    /**
     * `sslProtocols`, `smtpTimeout` and `isDebugModeEnabled` read from `advanced`, while the
     * others read from `settings`.
     */
    override val sslProtocols: String get() = advanced.sslProtocols

    /**
     * Stays null unless a username is set, since the default is null.
     */
    override val username: String? get() = settings.username

    override val smtpTimeout: Long get() = advanced.smtpTimeout

    override val isDebugModeEnabled: Boolean get() = advanced.debugModeEnabled

    /**
     * Builds a new outer instance around a copied `Settings` with only the password replaced.
     * Every other field is carried over, and passing null clears the password.
     */
    fun setPassword(password: SecretConfig?): ClassicSmtpEmailProfileSettingsConfig =
        copy(settings = settings.copy(password = password))

    data class Settings(
        @Required
        @FormCategory("SMTP SERVER SETTINGS")
        @FormField(FormFieldType.TEXT)
        @Label("Hostname *")
        @DescriptionKey("ClassicSmtpEmailProfileSettingsConfig.Hostname.Desc")
        val hostname: String = "",

        @FormCategory("SMTP SERVER SETTINGS")
        @FormField(FormFieldType.NUMBER)
        @Label("Port")
        @DescriptionKey("ClassicSmtpEmailProfileSettingsConfig.Port.Desc")
        @DefaultValue("25")
        val port: Int = 25,

        @FormCategory("SMTP SERVER SETTINGS")
        @FormField(FormFieldType.CHECKBOX)
        @Label("Use SSL/TLS port")
        @DescriptionKey("ClassicSmtpEmailProfileSettingsConfig.UseSSLPort.Desc")
        @DefaultValue("false")
        val useSslPort: Boolean = false,

        @FormCategory("SMTP SERVER SETTINGS")
        @FormField(FormFieldType.CHECKBOX)
        @Label("Use STARTTLS")
        @DescriptionKey("ClassicSmtpEmailProfileSettingsConfig.StartTlsEnabled.Desc")
        @DefaultValue("false")
        val startTlsEnabled: Boolean = false,

        @FormCategory("SMTP SERVER SETTINGS")
        @FormField(FormFieldType.TEXT)
        @Label("Username")
        @DescriptionKey("ClassicSmtpEmailProfileSettingsConfig.Username.Desc")
        @IsNullable
        val username: String? = null,

        @FormCategory("SMTP SERVER SETTINGS")
        @FormField(FormFieldType.SECRET)
        @Label("Password *")
        @DescriptionKey("ClassicSmtpEmailProfileSettingsConfig.Password.Desc")
        @IsNullable
        val password: SecretConfig? = null
    )

    data class Advanced(
        @FormCategory("ADVANCED")
        @FormField(FormFieldType.NUMBER)
        @Label("SMTP Timeout")
        @DescriptionKey("ClassicSmtpEmailProfileSettingsConfig.SmtpTimeout.Desc")
        @DefaultValue("10000")
        val smtpTimeout: Long = 10000L,

        @FormCategory("ADVANCED")
        @FormField(FormFieldType.CHECKBOX)
        @Label("Debug Mode Enabled")
        @DescriptionKey("ClassicSmtpEmailProfileSettingsConfig.DebugModeEnabled.Desc")
        @DefaultValue("false")
        val debugModeEnabled: Boolean = false,

        @FormCategory("ADVANCED")
        @FormField(FormFieldType.TEXT)
        @Label("SSL Protocols")
        @DescriptionKey("ClassicSmtpEmailProfileSettingsConfig.SSLProtocols.Desc")
        @DefaultValue("TLSv1.2")
        val sslProtocols: String = "TLSv1.2"
    )

    companion object {
        // One shared instance is built from all defaults. Its properties are `val`s, so holders of
        // this instance cannot reassign them.
        @JvmField
        val DEFAULT_SETTINGS = ClassicSmtpEmailProfileSettingsConfig()
    }
}
