/*
 * Stores the settings an OPC UA client connection uses as one row in the gateway's local database,
 * keyed by the id of the OPC server settings record it belongs to. Each property reads or writes
 * one column through the PersistentRecord getters and setters, using the static field descriptors
 * in the companion object as keys. Most string getters turn a null column into an empty string,
 * and the two security enum getters fall back to None. The companion must build META first, then
 * the fields that refer to it, then the init block and the categories that use those fields.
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

import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaSubscriptionManager
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode

import fenmevik.dataset.SFieldFlags

/**
 * Serves the settings through the OpcUaConnectionSettings interface; username, password and
 * hostOverride are read-only there and can be written only through the setter functions near the
 * end of the class.
 */
class OpcUaConnectionSettingsRecord : PersistentRecord(), OpcUaConnectionSettings {

    /**
     * Returns the shared META so the persistence layer maps every instance to the same table
     * definition the companion fields were registered against.
     */
    override fun getMeta(): RecordMeta<*> {
        return META
    }

    override var isEnabled: Boolean
        get() =
            getBoolean(ENABLED)
        set(enabled) {
            setBoolean(ENABLED, enabled)
        }
    /**
     * Not part of the interface; it defaults to 1 and is hidden from the generated form by the
     * companion init block.
     */
    var version: Int
        get() =
            getInt(VERSION)
        set(version) {
            setInt(VERSION, version)
        }

    /**
     * A null column reads as an empty string, while setHostOverride below still accepts null.
     */
    override val hostOverride: String
        get() =
            getString(HOST_OVERRIDE) ?: ""

    override var keepAliveFailuresAllowed: Long
        get() =
            getLong(KEEP_ALIVE_FAILURES_ALLOWED)
        set(keepAliveFailuresAllowed) {
            setLong(KEEP_ALIVE_FAILURES_ALLOWED, keepAliveFailuresAllowed)
        }

    override var keepAliveInterval: Long
        get() =
            getLong(KEEP_ALIVE_INTERVAL)
        set(keepAliveInterval) {
            setLong(KEEP_ALIVE_INTERVAL, keepAliveInterval)
        }

    override var keepAliveTimeout: Long
        get() =
            getLong(KEEP_ALIVE_TIMEOUT)
        set(keepAliveTimeout) {
            setLong(KEEP_ALIVE_TIMEOUT, keepAliveTimeout)
        }

    override var discoveryUrl: String
        get() =
            getString(DISCOVERY_URL) ?: ""
        set(discoveryUrl) {
            setString(DISCOVERY_URL, discoveryUrl)
        }
    override var endpointUrl: String
        get() =
            getString(ENDPOINT_URL) ?: ""
        set(endpointUrl) {
            setString(ENDPOINT_URL, endpointUrl)
        }

    /**
     * The four timeout columns share this pattern, with defaults of 5_000, 5_000, 60_000 and
     * 120_000 set on their fields in the companion.
     */
    override var connectTimeout: Long
        get() =
            getLong(CONNECT_TIMEOUT)
        set(timeout) {
            setLong(CONNECT_TIMEOUT, timeout)
        }

    override var acknowledgeTimeout: Long
        get() =
            getLong(ACKNOWLEDGE_TIMEOUT)
        set(timeout) {
            setLong(ACKNOWLEDGE_TIMEOUT, timeout)
        }

    override var requestTimeout: Long
        get() =
            getLong(REQUEST_TIMEOUT)
        set(timeout) {
            setLong(REQUEST_TIMEOUT, timeout)
        }

    override var sessionTimeout: Long
        get() =
            getLong(SESSION_TIMEOUT)
        set(timeout) {
            setLong(SESSION_TIMEOUT, timeout)
        }

    override var maxPerOperation: Int
        get() =
            getInt(MAX_PER_OPERATION)
        set(maxPerOperation) {
            setInt(MAX_PER_OPERATION, maxPerOperation)
        }

    override var maxReferencesPerNode: Int
        get() =
            getInt(MAX_REFERENCES_PER_NODE)
        set(maxPerNode) {
            setInt(MAX_REFERENCES_PER_NODE, maxPerNode)
        }

    override var maxPendingPublishRequests: Int
        get() =
            getInt(MAX_PENDING_PUBLISH_REQUESTS)
        set(maxPendingPublishRequests) {
            setInt(MAX_PENDING_PUBLISH_REQUESTS, maxPendingPublishRequests)
        }

    override var maxNotificationsPerPublish: Int
        get() =
            getInt(MAX_NOTIFICATIONS_PER_PUBLISH)
        set(maxNotificationsPerPublish) {
            setInt(MAX_NOTIFICATIONS_PER_PUBLISH, maxNotificationsPerPublish)
        }

    override var maxMessageSize: Int
        get() =
            getInt(MAX_MESSAGE_SIZE)
        set(maxMessageSize) {
            setInt(MAX_MESSAGE_SIZE, maxMessageSize)
        }

    override var maxArrayLength: Int
        get() =
            getInt(MAX_ARRAY_LENGTH)
        set(maxArrayLength) {
            setInt(MAX_ARRAY_LENGTH, maxArrayLength)
        }

    override var maxStringLength: Int
        get() =
            getInt(MAX_STRING_LENGTH)
        set(maxStringLength) {
            setInt(MAX_STRING_LENGTH, maxStringLength)
        }

    /**
     * SECURITY_POLICY is declared without a default, so a new record reads SecurityPolicy.None
     * here until a policy is stored.
     */
    override var securityPolicy: SecurityPolicy
        get() =
            getEnum(SECURITY_POLICY) as SecurityPolicy? ?: SecurityPolicy.None
        set(securityPolicy) {
            setEnum(SECURITY_POLICY, securityPolicy)
        }

    /**
     * Falls back to MessageSecurityMode.None in the same way, because SECURITY_MODE also has no
     * default.
     */
    override var securityMode: MessageSecurityMode
        get() =
            getEnum(SECURITY_MODE) as MessageSecurityMode? ?: MessageSecurityMode.None
        set(securityMode) {
            setEnum(SECURITY_MODE, securityMode)
        }

    override var typeDictionaryFragmentSize: Int
        get() =
            getInt(TYPE_DICTIONARY_FRAGMENT_SIZE)
        set(typeDictionaryFragmentSize) {
            setInt(TYPE_DICTIONARY_FRAGMENT_SIZE, typeDictionaryFragmentSize)
        }

    override val username: String
        get() =
            getString(USERNAME) ?: ""

    /**
     * Reads from an EncodedStringField whose default is an empty string, so a record that was
     * never given a password returns "".
     */
    override val password: String
        get() =
            getString(PASSWORD) ?: ""

    override var isFailoverEnabled: Boolean
        get() =
            getBoolean(FAILOVER_ENABLED)
        set(failoverEnabled) {
            setBoolean(FAILOVER_ENABLED, failoverEnabled)
        }

    override var failoverThreshold: Int
        get() =
            getInt(FAILOVER_THRESHOLD)
        set(failoverThreshold) {
            setInt(FAILOVER_THRESHOLD, failoverThreshold)
        }

    override var failoverDiscoveryUrl: String
        get() =
            getString(FAILOVER_DISCOVERY_URL) ?: ""
        set(failoverDiscoveryUrl) {
            setString(FAILOVER_DISCOVERY_URL, failoverDiscoveryUrl)
        }

    override var failoverEndpointUrl: String
        get() =
            getString(FAILOVER_ENDPOINT_URL) ?: ""
        set(failoverEndpointUrl) {
            setString(FAILOVER_ENDPOINT_URL, failoverEndpointUrl)
        }

    override var failoverHostOverride: String
        get() =
            getString(FAILOVER_HOST_OVERRIDE) ?: ""
        set(failoverHostOverride) {
            setString(FAILOVER_HOST_OVERRIDE, failoverHostOverride)
        }

    /**
     * Unlike the security enums this has no fallback: it depends on the OBJECTS_FOLDER default on
     * BROWSE_ORIGIN, and a null stored value makes the cast throw.
     */
    override fun getBrowseOrigin(): BrowseOrigin {
        return getEnum(BROWSE_ORIGIN) as BrowseOrigin
    }

    override val certificateValidationEnabled: Boolean
        get() =
            getBoolean(CERTIFICATE_VALIDATION_ENABLED)

    /**
     * Neither the key store alias nor its password is in the interface; they default to "client"
     * and "password" on their fields.
     */
    val keyStoreAlias: String
        get() = getString(KEY_STORE_ALIAS) ?: ""
    val keyStoreAliasPassword: String
        get() = getString(KEY_STORE_ALIAS_PASSWORD) ?: ""
    /**
     * This is the primary key and also the column behind the SERVER_SETTINGS reference, so setting
     * it ties this row to one OPC server settings record.
     */
    var serverSettingsId: Long
        get() = getLong(SERVER_SETTINGS_ID)
        set(id) = setLong(SERVER_SETTINGS_ID, id)

    /**
     * These setters take nullable strings even though the matching getters return non-null values;
     * a stored null reads back as "".
     */
    fun setUsername(username: String?) = setString(USERNAME, username)

    fun setPassword(password: String?) = setString(PASSWORD, password)

    fun setHostOverride(hostOverride: String?) = setString(HOST_OVERRIDE, hostOverride)

    companion object {
        // Declares the table name "OpcUaConnectionSettings"; every field below registers against
        // this instance, so it has to come first.
        @JvmField
        val META = RecordMeta(
            OpcUaConnectionSettingsRecord::class.java,
            "OpcUaConnectionSettings"
        )

        @JvmField
        val SERVER_SETTINGS_ID: LongField = LongField(
            META,
            "ServerSettingsId",
            SFieldFlags.SPRIMARY_KEY
        )
        // Reuses SERVER_SETTINGS_ID as its column instead of adding one, so the primary key
        // doubles as the link to OPCServerSettingsRecord.
        @JvmField
        val SERVER_SETTINGS: ReferenceField<OPCServerSettingsRecord> =
            ReferenceField(META, OPCServerSettingsRecord.META, "ServerSettings", SERVER_SETTINGS_ID)

        @JvmField
        val VERSION = IntField(META, "Version").setDefault(1)
        @JvmField
        val ENABLED: BooleanField = BooleanField(META, "Enabled").setDefault(true)
        @JvmField
        val DISCOVERY_URL: StringField = StringField(META, "DiscoveryUrl")
        @JvmField
        val ENDPOINT_URL: StringField = StringField(META, "EndpointUrl")
        @JvmField
        val SECURITY_POLICY = EnumField(META, "SecurityPolicy", SecurityPolicy::class.java)
        @JvmField
        val SECURITY_MODE = EnumField(META, "SecurityMode", MessageSecurityMode::class.java)
        @JvmField
        val USERNAME: StringField = StringField(META, "Username")
        // Set to an empty-string default so the password getter's fallback seldom comes into play;
        // the init block assigns a password editor to it.
        @JvmField
        val PASSWORD: EncodedStringField = EncodedStringField(META, "Password").setDefault("")
        @JvmField
        val HOST_OVERRIDE: StringField = StringField(META, "HostOverride")
        @JvmField
        val CONNECT_TIMEOUT = IntField(META, "ConnectTimeout").setDefault(5_000)
        @JvmField
        val ACKNOWLEDGE_TIMEOUT = IntField(META, "AcknowledgeTimeout").setDefault(5_000)
        @JvmField
        val REQUEST_TIMEOUT = IntField(META, "RequestTimeout").setDefault(60_000)
        @JvmField
        val SESSION_TIMEOUT = IntField(META, "SessionTimeout").setDefault(120_000)
        @JvmField
        val MAX_PER_OPERATION = IntField(META, "MaxPerOperation").setDefault(8192)
        @JvmField
        val MAX_REFERENCES_PER_NODE = IntField(META, "MaxReferencesPerNode").setDefault(8192)
        @JvmField
        val MAX_PENDING_PUBLISH_REQUESTS = IntField(META, "MaxPendingPublishRequests").setDefault(2)
        // Takes its default from the Milo subscription manager constant, converted with toInt
        // because IntField needs an Int.
        @JvmField
        val MAX_NOTIFICATIONS_PER_PUBLISH =
            IntField(META, "MaxNotificationsPerPublish").setDefault(OpcUaSubscriptionManager.DEFAULT_MAX_NOTIFICATIONS_PER_PUBLISH.toInt())
        // 0x200_0000 is 2^25, which is 33,554,432.
        @JvmField
        val MAX_MESSAGE_SIZE = IntField(META, "MaxMessageSize").setDefault(0x200_0000) // 32MB
        // The array and string length limits both default to the largest Int, 2,147,483,647.
        @JvmField
        val MAX_ARRAY_LENGTH = IntField(META, "MaxArrayLength").setDefault(Int.MAX_VALUE)
        @JvmField
        val MAX_STRING_LENGTH = IntField(META, "MaxStringLength").setDefault(Int.MAX_VALUE)
        @JvmField
        val TYPE_DICTIONARY_FRAGMENT_SIZE = IntField(META, "TypeDictionaryFragmentSize").setDefault(8192)
        @JvmField
        val KEEP_ALIVE_FAILURES_ALLOWED = LongField(META, "KeepAliveFailuresAllowed").setDefault(1)
        @JvmField
        val KEEP_ALIVE_INTERVAL = LongField(META, "KeepAliveInterval").setDefault(15_000)
        @JvmField
        val KEEP_ALIVE_TIMEOUT = LongField(META, "KeepAliveTimeout").setDefault(10_000)
        // This default is what lets getBrowseOrigin cast without a null check on new records.
        @JvmField
        val BROWSE_ORIGIN = EnumField(META, "BrowseOrigin", BrowseOrigin::class.java).setDefault(BrowseOrigin.OBJECTS_FOLDER)
        @JvmField
        val CERTIFICATE_VALIDATION_ENABLED = BooleanField(META, "CertificateValidationEnabled").setDefault(true)
        @JvmField
        val KEY_STORE_ALIAS = StringField(META, "KeyStoreAlias").setDefault("client")
        // Like PASSWORD, this is stored through an EncodedStringField and gets the password editor
        // in init.
        @JvmField
        val KEY_STORE_ALIAS_PASSWORD: EncodedStringField = EncodedStringField(META, "KeyStoreAliasPassword")
            .setDefault("password")
        // Failover is off by default with a threshold of 3; its URL and host override fields have
        // no default, so their getters return "" until they are set.
        @JvmField
        val FAILOVER_ENABLED = BooleanField(META, "FailoverEnabled").setDefault(false)
        @JvmField
        val FAILOVER_THRESHOLD = IntField(META, "FailoverThreshold").setDefault(3)
        @JvmField
        val FAILOVER_DISCOVERY_URL = StringField(META, "FailoverDiscoveryUrl")
        @JvmField
        val FAILOVER_ENDPOINT_URL = StringField(META, "FailoverEndpointUrl")
        @JvmField
        val FAILOVER_HOST_OVERRIDE = StringField(META, "FailoverHostOverride")

        // Companion members are initialized in declaration order, so this block has to stay below
        // the fields it touches. It hides the server reference, version, URLs and security
        // settings from the generated form, and it puts a password editor on both encoded fields.
        init {
            SERVER_SETTINGS.formMeta.setVisible(false)
            VERSION.formMeta.setVisible(false)
            DISCOVERY_URL.formMeta.setVisible(false)
            ENDPOINT_URL.formMeta.setVisible(false)
            SECURITY_POLICY.formMeta.setVisible(false)
            SECURITY_MODE.formMeta.setVisible(false)

            PASSWORD.formMeta.setEditorSource(PasswordEditorSource.getSharedInstance())
            KEY_STORE_ALIAS_PASSWORD.formMeta.setEditorSource(PasswordEditorSource.getSharedInstance())
        }

        // Fields in a category appear in that group on the generated form. The hidden fields and
        // SERVER_SETTINGS_ID belong to no category.
        @JvmField
        val MAIN = Category("OpcUaConnectionSettingsRecord.Category.Main", 0)
            .include(ENABLED)

        @JvmField
        val AUTHENTICATION_CATEGORY = Category("OpcUaConnectionSettingsRecord.Category.Authentication", 1001)
            .include(USERNAME, PASSWORD)

        // Unlike MAIN and AUTHENTICATION_CATEGORY, this category and the two after it pass an
        // extra true argument. It holds the host override, timeouts, size limits, keep-alive
        // values and browse origin.
        @JvmField
        val ADVANCED_CATEGORY = Category("OpcUaConnectionSettingsRecord.Category.Advanced", 1002, true)
            .include(
                HOST_OVERRIDE, CONNECT_TIMEOUT, ACKNOWLEDGE_TIMEOUT, REQUEST_TIMEOUT, SESSION_TIMEOUT,
                MAX_PER_OPERATION, MAX_REFERENCES_PER_NODE, MAX_PENDING_PUBLISH_REQUESTS,
                MAX_NOTIFICATIONS_PER_PUBLISH, MAX_MESSAGE_SIZE, MAX_ARRAY_LENGTH, MAX_STRING_LENGTH,
                TYPE_DICTIONARY_FRAGMENT_SIZE,
                KEEP_ALIVE_FAILURES_ALLOWED, KEEP_ALIVE_INTERVAL, KEEP_ALIVE_TIMEOUT, BROWSE_ORIGIN
            )

        // Groups every failover field, so the failover host override and URLs are edited apart
        // from the primary connection settings.
        @JvmField
        val FAILOVER_CATEGORY = Category("OpcUaConnectionSettingsRecord.Category.Failover", 1003, true)
            .include(
                FAILOVER_ENABLED, FAILOVER_THRESHOLD, FAILOVER_DISCOVERY_URL, FAILOVER_ENDPOINT_URL,
                FAILOVER_HOST_OVERRIDE
            )

        // Groups certificate validation, which defaults to true, with the key store alias and its
        // password.
        @JvmField
        val SECURITY_CATEGORY = Category("OpcUaConnectionSettingsRecord.Category.Security", 1004, true)
            .include(CERTIFICATE_VALIDATION_ENABLED, KEY_STORE_ALIAS, KEY_STORE_ALIAS_PASSWORD)
    }
}
