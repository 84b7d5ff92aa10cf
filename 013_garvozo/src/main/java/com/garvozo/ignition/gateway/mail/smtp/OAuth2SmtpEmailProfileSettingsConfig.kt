package com.garvozo.ignition.gateway.mail.smtp

import com.google.common.collect.LinkedListMultimap
import com.google.common.collect.ListMultimap
import com.google.common.collect.Multimaps
import com.garvozo.ignition.gateway.auth.oauth2.OAuth2Scope
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.IsNullable
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.NonSecret
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required
import com.garvozo.ignition.gateway.mail.smtp.OAuth2SmtpEmailProfileSettingsConfig.AdvancedOAuth2.AdditionalRequestParameter
import java.util.Optional
import kotlin.jvm.JvmField
import kotlin.jvm.JvmName

/**
 * An [SmtpEmailProfileSettingsConfig] that authenticates using OAuth 2.0.
 *
 * @property settings see [OAuth2SmtpEmailProfileSettingsConfig.Settings]
 * @property oAuth2 see [OAuth2SmtpEmailProfileSettingsConfig.OAuth2]
 * @property advanced see [OAuth2SmtpEmailProfileSettingsConfig.Advanced]
 * @property advancedOAuth2 see [OAuth2SmtpEmailProfileSettingsConfig.AdvancedOAuth2]
 */
data class OAuth2SmtpEmailProfileSettingsConfig(
  @field:Required
  @field:DescriptionKey("OAuth2SmtpEmailProfileSettingsConfig.Category.Settings")
  val settings: Settings = Settings(),
  @field:Required
  @field:DescriptionKey("OAuth2SmtpEmailProfileSettingsConfig.Category.OAuth2")
  val oAuth2: OAuth2 = OAuth2(),
  @field:DescriptionKey("OAuth2SmtpEmailProfileSettingsConfig.Category.Advanced")
  val advanced: Advanced = Advanced(),
  @field:DescriptionKey("OAuth2SmtpEmailProfileSettingsConfig.Category.AdvancedOAuth2")
  val advancedOAuth2: AdvancedOAuth2 = AdvancedOAuth2(),
) : SmtpEmailProfileSettingsConfig {
  /**
   * Shared defaults: empty hostname, username and client, port 25, no SSL or STARTTLS, a 10000
   * timeout, TLSv1.2, token timeout 120, refresh 300 and expiration 0. The hostname, username and
   * client are required, so this instance is not usable as-is for sending.
   */
  companion object {
    /**
     * Exposed as a static field so Java callers can read it directly without going through the
     * companion.
     */
    @JvmField
    val DEFAULT_SETTINGS = OAuth2SmtpEmailProfileSettingsConfig()

    /**
     * Turns the stored name-value list into a multimap for OAuth 2.0 requests. A null list gives
     * Optional.empty(), while an empty list gives a present but empty multimap, so callers can
     * distinguish "not configured" from "configured with nothing".
     */
    fun decodeAdditionalRequestParameters(
      additionalRequestParameters: MutableList<AdditionalRequestParameter>?,
    ): Optional<ListMultimap<String, String>> =
      if (additionalRequestParameters == null) {
        // A null list means the section was never set, which is the default for every
        // additionalXxx parameter list.
        Optional.empty()
      } else {
        // LinkedListMultimap keeps insertion order across all entries and allows repeated keys.
        // For example, [(a,1),(b,2),(a,3)] keeps a -> [1,3] and iterates entries in the order a=1,
        // b=2, a=3. The list size is passed only as an expected key count.
        val multimap = LinkedListMultimap.create<String, String>(additionalRequestParameters.size)
        // Duplicate names are kept as separate values rather than overwriting each other, so a
        // parameter may be sent more than once.
        additionalRequestParameters.forEach {
          multimap.put(
            it.name,
            it.value,
          )
        }
        // The view is read-only, so callers cannot mutate it, and the multimap behind it is never
        // exposed. Each call builds a fresh multimap, so later edits to the source list are not
        // seen by earlier results.
        Optional.of(Multimaps.unmodifiableListMultimap(multimap))
      }
  }

  /**
   * Basic SMTP parameters
   *
   * @property hostname the hostname of the SMTP server
   * @property port the port number of the SMTP server
   * @property useSslPort whether or not an SSL socket should be used from the start
   * @property startTlsEnabled whether or not the STARTTLS encyption protocol should be used when communicating with the
   * SMTP server
   */
  data class Settings(
    @field:Required
    @field:DescriptionKey("OAuth2SmtpEmailProfileSettingsConfig.Hostname.Desc")
    val hostname: String = "",
    @field:DefaultValue("25")
    @field:DescriptionKey("OAuth2SmtpEmailProfileSettingsConfig.Port.Desc")
    val port: Int = 25,
    @field:DefaultValue("false")
    @field:DescriptionKey("OAuth2SmtpEmailProfileSettingsConfig.UseSSLPort.Desc")
    val useSslPort: Boolean = false,
    @field:DefaultValue("false")
    @field:DescriptionKey("OAuth2SmtpEmailProfileSettingsConfig.StartTlsEnabled.Desc")
    val startTlsEnabled: Boolean = false,
  )

  /**
   * SMTP parameters related specifically to the OAUTHBEARER authentication mechanism.
   * @property username the username to use to authenticate with the SMTP server.
   * @property oAuth2Client the OAuth 2.0 client to use to authenticate/authorize with the SMTP server.
   * @property interactive whether or not the user takes part interactively in the OAuth 2.0 authorization.
   * @property scope the OAuth permission scopes to request
   */
  data class OAuth2(
    @field:Required
    @field:DescriptionKey("OAuth2SmtpEmailProfileSettingsConfig.Username.Desc")
    val username: String = "",
    @field:Required
    @field:DescriptionKey("OAuth2SmtpEmailProfileSettingsConfig.OAuth2Client.Desc")
    val oAuth2Client: String = "",
    @field:DefaultValue("false")
    @field:DescriptionKey("OAuth2SmtpEmailProfileSettingsConfig.Interactive.Desc")
    @get:JvmName("isInteractive")
    val interactive: Boolean = false,
    @field:DefaultValue("null")
    @field:DescriptionKey("OAuth2SmtpEmailProfileSettingsConfig.Scope.Desc")
    @field:ListType(String::class)
    @field:IsNullable
    val scope: MutableList<String>? = null,
  )

  /**
   * Non-basic SMTP parameters given sensible defaults.
   *
   * @property smtpTimeout the amount of time to wait when communicating with the SMTP server before erroring
   * @property debugModeEnabled whether or not Jakarta Mail debug mode should be enabled
   * @property sslProtocols a space or comma separated list of accepted SSL protocols
   */
  data class Advanced(
    @field:DefaultValue("10000")
    @field:DescriptionKey("OAuth2SmtpEmailProfileSettingsConfig.SmtpTimeout.Desc")
    val smtpTimeout: Long = 10_000L,
    @field:DefaultValue("false")
    @field:DescriptionKey("OAuth2SmtpEmailProfileSettingsConfig.DebugModeEnabled.Desc")
    val debugModeEnabled: Boolean = false,
    @field:DefaultValue("TLSv1.2")
    @field:DescriptionKey("OAuth2SmtpEmailProfileSettingsConfig.SSLProtocols.Desc")
    val sslProtocols: String = "TLSv1.2",
  )

  /**
   * Advanced SMTP parameters related specifically to the OAUTHBEARER authentication mechanism.
   *
   * @property accessTokenTimeout the length of time to wait in seconds when making requests to the OAuth 2.0 access
   * token endpoint before erroring.
   * @property defaultAccessTokenExpiration the default amount of time in seconds before an access token is considered
   * expired when the OAuth 2.0 access token endpoint does not return an expiration time.
   * @property refreshBeforeExpiration the amount of time in seconds before an access token expires when it starts
   * being refreshed.
   * @property additionalAuthorizationRequestParameters additional parameters to append to the OAuth 2.0 authorization
   * request
   * @property additionalAuthorizationCodeAccessTokenRequestParameters additional parameters to append to the OAuth 2.0
   * access token request when using the authorization code grant type
   * @property additionalClientCredentialsAccessTokenRequestParameters additional parameters to append to the OAuth 2.0
   * access token request when using the client credentials grant type
   * @property additionalRefreshTokenAccessTokenRequestParameters additional parameters to append to the OAuth 2.0
   * access token request when using the refresh token grant type
   */
  data class AdvancedOAuth2(
    @field:DefaultValue("120")
    @field:DescriptionKey("OAuth2SmtpEmailProfileSettingsConfig.AccessTokenTimeout.Desc")
    @field:NonSecret
    val accessTokenTimeout: Long = 120L,
    @field:DefaultValue("0")
    @field:NonSecret
    @field:DescriptionKey("OAuth2SmtpEmailProfileSettingsConfig.DefaultAccessTokenExpiration.Desc")
    val defaultAccessTokenExpiration: Long = 0L,
    @field:DefaultValue("300")
    @field:DescriptionKey("OAuth2SmtpEmailProfileSettingsConfig.RefreshBeforeExpiration.Desc")
    val refreshBeforeExpiration: Long = 300L,
    @field:DefaultValue("null")
    @field:DescriptionKey("OAuth2SmtpEmailProfileSettingsConfig.AdditionalAuthorizationRequestParameters.Desc")
    @field:ListType(AdditionalRequestParameter::class)
    @field:IsNullable
    val additionalAuthorizationRequestParameters: MutableList<AdditionalRequestParameter>? = null,
    @field:DefaultValue("null")
    @field:DescriptionKey("OAuth2SmtpEmailProfileSettingsConfig.AdditionalAuthorizationCodeAccessTokenRequestParameters.Desc")
    @field:ListType(AdditionalRequestParameter::class)
    @field:NonSecret
    @field:IsNullable
    val additionalAuthorizationCodeAccessTokenRequestParameters: MutableList<AdditionalRequestParameter>? = null,
    @field:DefaultValue("null")
    @field:DescriptionKey("OAuth2SmtpEmailProfileSettingsConfig.AdditionalClientCredentialsAccessTokenRequestParameters.Desc")
    @field:ListType(AdditionalRequestParameter::class)
    @field:NonSecret
    @field:IsNullable
    val additionalClientCredentialsAccessTokenRequestParameters: MutableList<AdditionalRequestParameter>? = null,
    @field:DefaultValue("null")
    @field:DescriptionKey("OAuth2SmtpEmailProfileSettingsConfig.AdditionalRefreshTokenAccessTokenRequestParameters.Desc")
    @field:ListType(AdditionalRequestParameter::class)
    @field:NonSecret
    @field:IsNullable
    val additionalRefreshTokenAccessTokenRequestParameters: MutableList<AdditionalRequestParameter>? = null,
  ) {
    /**
     * A simple name-value pair of additional request parameters appended to OAuth 2.0 requests.
     *
     * @property name the name of the parameter
     * @property value the value of the parameter
     */
    data class AdditionalRequestParameter(
      val name: String,
      val value: String,
    )
  }

  /**
   * These overrides flatten the nested sections into the flat SmtpEmailProfileSettingsConfig view.
   * They read live from the nested data classes, so a copy() with new sections is reflected
   * immediately.
   */
  override val hostname get() = settings.hostname
  override val port get() = settings.port
  override val isUseSSLPort get() = settings.useSslPort
  override val isStartTlsEnabled get() = settings.startTlsEnabled
  override val sslProtocols get() = advanced.sslProtocols
  override val username get() = oAuth2.username
  /**
   * Passed through unchanged. The unit is not converted here, and it differs from the OAuth2
   * values below, which are named in seconds.
   */
  override val smtpTimeout get() = advanced.smtpTimeout
  override val isDebugModeEnabled get() = advanced.debugModeEnabled

  val isInteractive get() = oAuth2.interactive
  /**
   * The values below are seconds, per the AdvancedOAuth2 docs. The property names carry the unit
   * because the stored fields do not.
   */
  val accessTokenTimeoutSeconds get() = advancedOAuth2.accessTokenTimeout
  /**
   * These are recomputed on every access. Callers that read one repeatedly should keep the result
   * rather than rebuild the multimap each time.
   */
  val additionalAuthorizationRequestParameters get() =
    decodeAdditionalRequestParameters(advancedOAuth2.additionalAuthorizationRequestParameters)
  val additionalAuthorizationCodeAccessTokenRequestParameters get() =
    decodeAdditionalRequestParameters(advancedOAuth2.additionalAuthorizationCodeAccessTokenRequestParameters)
  val additionalClientCredentialsAccessTokenRequestParameters get() =
    decodeAdditionalRequestParameters(advancedOAuth2.additionalClientCredentialsAccessTokenRequestParameters)
  val additionalRefreshTokenAccessTokenRequestParameters get() =
    decodeAdditionalRequestParameters(advancedOAuth2.additionalRefreshTokenAccessTokenRequestParameters)
  /**
   * Yields empty when no scope list is configured, so callers can tell "not set" apart from an
   * empty list; getScope is applied only to a non-null list.
   */
  val scope: Optional<OAuth2Scope> get() =
    Optional.ofNullable(oAuth2.scope).map { OAuth2ScopeFromNames(it) }
  /**
   * A default of 0 comes straight from AdvancedOAuth2 and is passed through unchanged, without
   * substitution here.
   */
  val defaultAccessTokenExpirationSeconds get() = advancedOAuth2.defaultAccessTokenExpiration
  /**
   * With the default of 300, refreshing starts five minutes before a token's expiry.
   */
  val refreshBeforeExpirationSeconds get() = advancedOAuth2.refreshBeforeExpiration
}
