package com.garvozo.ignition.gateway.mail.smtp

/**
 * Type for SmtpEmailProfileSettings properties that does not mandate any concrete
 * implementation
 */
interface SmtpEmailProfileSettingsConfig {
    /**
     * Hostname and username may be null when not configured.
     */
    val hostname: String?
    val port: Int
    val isUseSSLPort: Boolean
    val isStartTlsEnabled: Boolean
    val sslProtocols: String
    val username: String?
    val smtpTimeout: Long
    val isDebugModeEnabled: Boolean
}
