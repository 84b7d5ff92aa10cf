/*
 * Stores the settings of one OPC UA client connection as a row in the gateway's local persistence
 * layer and exposes them through the OpcUaConnectionSettings interface. Each read-only property
 * reads its column through the typed getters inherited from PersistentRecord, and string getters
 * turn a null column into an empty string. A few setters write the columns that the settings form
 * hides. The companion object builds things in a fixed order: the record metadata first, then the
 * fields that register against it, then form visibility and editor adjustments, and finally the
 * visible fields grouped into form categories. Each row is keyed by the id of an OPC server
 * settings record.
 */
package com.garvozo.ignition.gateway.opcua.client.connection.settings

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField
import com.garvozo.ignition.gateway.localdb.persistence.Category
import com.garvozo.ignition.gateway.localdb.persistence.EncodedStringField
import com.garvozo.ignition.gateway.localdb.persistence.EnumField
import com.garvozo.ignition.gateway.localdb.persistence.IntField
import com.garvozo.ignition.gateway.localdb.persistence.LongField
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField
import com.garvozo.ignition.gateway.localdb.persistence.StringField
import com.garvozo.ignition.gateway.opc.OPCServerSettingsRecord
import com.garvozo.ignition.gateway.opcua.client.connection.BrowseOrigin
import com.garvozo.ignition.gateway.web.components.editors.PasswordEditorSource

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaSubscriptionManager
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode

import fenmevik.dataset.SFieldFlags

/**
 * Each property access reads the current column value through a PersistentRecord getter rather
 * than a cached copy, so callers holding this as OpcUaConnectionSettings see whatever the record
 * holds at that moment.
 */
class OpcUaNextConnectionSettingsRecord
    : PersistentRecord(), OpcUaConnectionSettings {

    // Returns the shared companion META, so every instance maps to the same table description,
    // named OpcUaConnectionSettings2.
    override fun getMeta(): RecordMeta<*> = META

    // Reads the primary key column, which is also the local column of the ServerSettings
    // reference, so there is at most one connection settings row per server settings row.
    val serverSettingsId: Long get() = getLong(SERVER_SETTINGS_ID)

    override val isEnabled: Boolean get() = getBoolean(ENABLED)

    override val connectTimeout: Long get() = getLong(CONNECT_TIMEOUT)

    override val acknowledgeTimeout: Long get() = getLong(ACKNOWLEDGE_TIMEOUT)

    override val requestTimeout: Long get() = getLong(REQUEST_TIMEOUT)

    override val sessionTimeout: Long get() = getLong(SESSION_TIMEOUT)

    override val keepAliveInterval: Long get() = getLong(KEEP_ALIVE_FREQUENCY)

    override val keepAliveTimeout: Long get() = getLong(KEEP_ALIVE_TIMEOUT)

    override val keepAliveFailuresAllowed: Long get() = getLong(KEEP_ALIVE_FAILURES_ALLOWED)

    // String columns can hold null, which the getter maps to an empty string so callers need no
    // null check; the URL, host, username and password getters follow the same pattern.
    override val discoveryUrl: String get() = getString(DISCOVERY_URL) ?: ""

    override val endpointUrl: String get() = getString(ENDPOINT_URL) ?: ""

    override val securityPolicy: SecurityPolicy get() = getEnum(SECURITY_POLICY)

    override val securityMode: MessageSecurityMode get() = getEnum(SECURITY_MODE)

    override val hostOverride: String get() = getString(HOST_OVERRIDE) ?: ""

    // Mutable flag that starts false through its field default; it is placed in no form category
    // below, so it changes only through this setter.
    var isUpgraded: Boolean
        get() = getBoolean(UPGRADED)
        set(value) = setBoolean(UPGRADED, value)

    override val username: String get() = getString(USERNAME) ?: ""

    override val password: String get() = getString(PASSWORD) ?: ""

    // Fixed values rather than columns: validation is reported as on and browsing starts at the
    // objects folder for every record, whatever is stored.
    override val certificateValidationEnabled: Boolean get() = true

    override val browseOrigin: BrowseOrigin get() = BrowseOrigin.OBJECTS_FOLDER

    override val maxPerOperation: Int get() = getInt(MAX_PER_OPERATION)

    override val maxReferencesPerNode: Int get() = getInt(MAX_REFERENCES_PER_NODE)

    override val maxPendingPublishRequests: Int get() = getInt(MAX_PENDING_PUBLISH_REQUESTS)

    override val maxNotificationsPerPublish: Int get() = getInt(MAX_NOTIFICATIONS_PER_PUBLISH)

    override val maxMessageSize: Int get() = getInt(MAX_MESSAGE_SIZE)

    override val maxArrayLength: Int get() = getInt(MAX_ARRAY_LENGTH)

    override val maxStringLength: Int get() = getInt(MAX_STRING_LENGTH)

    override val typeDictionaryFragmentSize: Int get() = getInt(TYPE_DICTIONARY_FRAGMENT_SIZE)

    override val isFailoverEnabled: Boolean get() = getBoolean(FAILOVER_ENABLED)

    override val failoverThreshold: Int get() = getInt(FAILOVER_THRESHOLD)

    override val failoverDiscoveryUrl: String get() = getString(FAILOVER_DISCOVERY_URL) ?: ""

    override val failoverEndpointUrl: String get() = getString(FAILOVER_ENDPOINT_URL) ?: ""

    override val failoverHostOverride: String get() = getString(FAILOVER_HOST_OVERRIDE) ?: ""

    // These setters cover the enabled switch and the four connection identity columns hidden from
    // the form, letting code fill in values a user cannot edit there.
    fun setEnabled(enabled: Boolean) = setBoolean(ENABLED, enabled)

    fun setDiscoveryUrl(discoveryUrl: String) = setString(DISCOVERY_URL, discoveryUrl)

    fun setEndpointUrl(endpointUrl: String) = setString(ENDPOINT_URL, endpointUrl)

    fun setSecurityPolicy(securityPolicy: SecurityPolicy) = setEnum(SECURITY_POLICY, securityPolicy)

    fun setSecurityMode(securityMode: MessageSecurityMode) = setEnum(SECURITY_MODE, securityMode)

    companion object {

        // Declared first in the companion because every field constructor below takes META, and
        // companion initializers run in textual order.
        @JvmStatic
        val META = RecordMeta(
            OpcUaNextConnectionSettingsRecord::class.java,
            "OpcUaConnectionSettings2"
        )

        @JvmStatic
        val UPGRADED = BooleanField(META, "Upgraded").setDefault(false)

        // Primary key column; SERVER_SETTINGS reuses it as the local side of its reference to
        // OPCServerSettingsRecord.
        @JvmStatic
        val SERVER_SETTINGS_ID = LongField(META, "ServerSettingsId", SFieldFlags.SPRIMARY_KEY)

        @JvmStatic
        val SERVER_SETTINGS = ReferenceField(
            META,
            OPCServerSettingsRecord.META,
            "ServerSettings",
            SERVER_SETTINGS_ID
        )

        @JvmStatic
        val ENABLED = BooleanField(META, "Enabled").setDefault(true)

        @JvmStatic
        val DISCOVERY_URL = StringField(META, "DiscoveryUrl")

        @JvmStatic
        val ENDPOINT_URL = StringField(META, "EndpointUrl")

        @JvmStatic
        val SECURITY_POLICY = EnumField(
            META,
            "SecurityPolicy",
            SecurityPolicy::class.java
        )

        @JvmStatic
        val SECURITY_MODE = EnumField(
            META,
            "SecurityMode",
            MessageSecurityMode::class.java
        )

        @JvmStatic
        val USERNAME = StringField(META, "Username")

        // Stored through EncodedStringField rather than a plain StringField; the init block also
        // assigns the shared password editor for the form.
        @JvmStatic
        val PASSWORD = EncodedStringField(META, "Password")

        @JvmStatic
        val HOST_OVERRIDE = StringField(META, "HostOverride")

        // Like ACKNOWLEDGE_TIMEOUT and SESSION_TIMEOUT, this column is placed in none of the
        // categories built below.
        @JvmField
        val CONNECT_TIMEOUT = IntField(META, "ConnectTimeout").setDefault(5000)

        @JvmField
        val ACKNOWLEDGE_TIMEOUT = IntField(META, "AcknowledgeTimeout").setDefault(5000)

        // Default 60000 is twelve times the 5000 connect timeout; the session timeout below
        // defaults to 120000, twice this.
        @JvmStatic
        val REQUEST_TIMEOUT = IntField(META, "RequestTimeout").setDefault(60000)

        @JvmField
        val SESSION_TIMEOUT = IntField(META, "SessionTimeout").setDefault(120000)

        @JvmStatic
        val MAX_PER_OPERATION = IntField(META, "MaxPerOperation").setDefault(8192)

        @JvmStatic
        val MAX_REFERENCES_PER_NODE = IntField(META, "MaxReferencesPerNode").setDefault(8192)

        @JvmStatic
        val MAX_PENDING_PUBLISH_REQUESTS = IntField(META, "MaxPendingPublishRequests").setDefault(2)

        // Default comes from the subscription manager constant in the Milo client library,
        // converted with toInt so it fits this IntField.
        @JvmStatic
        val MAX_NOTIFICATIONS_PER_PUBLISH = IntField(META, "MaxNotificationsPerPublish")
            .setDefault(OpcUaSubscriptionManager.DEFAULT_MAX_NOTIFICATIONS_PER_PUBLISH.toInt())

        // 32 * 1024 * 1024 = 33,554,432. The array and string limits below default to 8 * 1024 *
        // 1024 = 8,388,608, a quarter of that, and the type dictionary fragment size defaults to 8
        // * 1024 = 8192.
        @JvmStatic
        val MAX_MESSAGE_SIZE = IntField(META, "MaxMessageSize").setDefault(32 * 1024 * 1024)

        @JvmStatic
        val MAX_ARRAY_LENGTH = IntField(META, "MaxArrayLength").setDefault(8 * 1024 * 1024)

        @JvmStatic
        val MAX_STRING_LENGTH = IntField(META, "MaxStringLength").setDefault(8 * 1024 * 1024)

        @JvmStatic
        val TYPE_DICTIONARY_FRAGMENT_SIZE = IntField(META, "TypeDictionaryFragmentSize").setDefault(8 * 1024)

        // Backs the keepAliveInterval property; its default of 15000 is larger than the 10000
        // keep-alive timeout below.
        @JvmStatic
        val KEEP_ALIVE_FREQUENCY = LongField(META, "KeepAliveFrequency").setDefault(15000L)

        @JvmStatic
        val KEEP_ALIVE_TIMEOUT = LongField(META, "KeepAliveTimeout").setDefault(10000L)

        // Default 1, exposed as a Long by the keepAliveFailuresAllowed property.
        @JvmStatic
        val KEEP_ALIVE_FAILURES_ALLOWED = IntField(META, "KeepAliveFailuresAllowed").setDefault(1)

        // The failover columns reach the form only through FAILOVER_CATEGORY. The threshold
        // defaults to 3, and the failover URL and host override getters map a null column to an
        // empty string.
        val FAILOVER_ENABLED = BooleanField(META, "FailoverEnabled").setDefault(false)

        val FAILOVER_THRESHOLD = IntField(META, "FailoverThreshold").setDefault(3)

        val FAILOVER_DISCOVERY_URL = StringField(META, "FailoverDiscoveryUrl")

        val FAILOVER_ENDPOINT_URL = StringField(META, "FailoverEndpointUrl")

        val FAILOVER_HOST_OVERRIDE = StringField(META, "FailoverHostOverride")

        // Runs after every field above has been built, because companion initializers and init
        // blocks execute in textual order; placed above the field declarations, it would touch
        // fields that are not yet initialized.
        init {
            // Connection identity fields are managed elsewhere and hidden from the settings form.
            SERVER_SETTINGS.formMeta.isVisible = false
            DISCOVERY_URL.formMeta.isVisible = false
            ENDPOINT_URL.formMeta.isVisible = false
            SECURITY_POLICY.formMeta.isVisible = false
            SECURITY_MODE.formMeta.isVisible = false
            // The password stays visible in the form, unlike the hidden identity fields, but it is
            // edited through the shared password editor instance.
            PASSWORD.formMeta.editorSource = PasswordEditorSource.getSharedInstance()
        }

        // Categories are declared after the init block, so the fields they include already carry
        // their adjusted form settings; MAIN holds only the enabled switch.
        @JvmField
        val MAIN = Category("ConnectionSettingsRecord.Category.Main", 0)
            .include(ENABLED)

        @JvmField
        val AUTHENTICATION_CATEGORY = Category("ConnectionSettingsRecord.Category.Authentication", 1001)
            .include(USERNAME, PASSWORD)

        // The advanced and failover categories pass an extra true argument that the main and
        // authentication categories omit. This one gathers the request timeout, host override,
        // size and count limits, and keep-alive settings.
        @JvmField
        val ADVANCED_CATEGORY = Category("ConnectionSettingsRecord.Category.Advanced", 1002, true).include(
            HOST_OVERRIDE,
            REQUEST_TIMEOUT,
            MAX_PER_OPERATION,
            MAX_REFERENCES_PER_NODE,
            MAX_PENDING_PUBLISH_REQUESTS,
            MAX_NOTIFICATIONS_PER_PUBLISH,
            MAX_MESSAGE_SIZE,
            MAX_ARRAY_LENGTH,
            MAX_STRING_LENGTH,
            TYPE_DICTIONARY_FRAGMENT_SIZE,
            KEEP_ALIVE_FREQUENCY,
            KEEP_ALIVE_TIMEOUT,
            KEEP_ALIVE_FAILURES_ALLOWED,
        )

        @JvmField
        val FAILOVER_CATEGORY = Category("ConnectionSettingsRecord.Category.Failover", 1003, true).include(
            FAILOVER_ENABLED,
            FAILOVER_THRESHOLD,
            FAILOVER_DISCOVERY_URL,
            FAILOVER_ENDPOINT_URL,
            FAILOVER_HOST_OVERRIDE,
        )
    }
}
