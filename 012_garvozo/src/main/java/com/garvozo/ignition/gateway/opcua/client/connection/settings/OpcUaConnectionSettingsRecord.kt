/*
 * Persists the settings of one OPC UA client connection as a row keyed by the id of an OPC server
 * settings record. The companion object builds one RecordMeta and registers a typed field
 * descriptor per column against it, many with defaults that a new record starts with. The class
 * body exposes typed properties whose getters and setters go through those descriptors via the
 * PersistentRecord accessors. Each string getter turns a stored null into an empty string, and the
 * two security enum getters fall back to None, so callers never see null from them.
 */
package com.garvozo.ignition.gateway.opcua.client.connection.settings

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField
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

import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode

import fenmevik.dataset.SFieldFlags

@Deprecated("since 8.3.0")
class OpcUaConnectionSettingsRecord : PersistentRecord() {

    companion object {
        /**
         * Companion initializers run in textual order, so META must stay first: every descriptor
         * below passes it to its constructor and would otherwise receive an uninitialized
         * reference.
         */
        @JvmField
        val META = RecordMeta(OpcUaConnectionSettingsRecord::class.java, "OpcUaConnectionSettings")

        /*
         * Connections are associated with a server settings instance.
         */
        @JvmField
        val SERVER_SETTINGS_ID: LongField = LongField(META, "ServerSettingsId", SFieldFlags.SPRIMARY_KEY)

        /**
         * Links this record to an OPCServerSettingsRecord through SERVER_SETTINGS_ID; because that
         * id is also the primary key, there can be at most one connection settings row per server
         * settings record.
         */
        @JvmField
        val SERVER_SETTINGS = ReferenceField(
            META,
            OPCServerSettingsRecord.META,
            "ServerSettings",
            SERVER_SETTINGS_ID
        )

        /**
         * A new record starts at version 1; the value is only read and written here through the
         * version property.
         */
        @JvmField
        val VERSION = IntField(META, "Version").setDefault(1)

        @JvmField
        val ENABLED = BooleanField(META, "Enabled").setDefault(true)

        /**
         * Has no default, so an unset URL is stored as null and the discoveryUrl getter reports it
         * as "".
         */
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

        /**
         * Stored as an encoded string and read back through getString; the empty default keeps the
         * password getter from returning null on a fresh record.
         */
        @JvmField
        val PASSWORD: EncodedStringField = EncodedStringField(META, "Password").setDefault("")

        @JvmField
        val HOST_OVERRIDE: StringField = StringField(META, "HostOverride")

        /**
         * The timeouts default to 5000 for connect and acknowledge, 60000 for requests and 120000
         * for sessions.
         */
        @JvmField
        val CONNECT_TIMEOUT = IntField(META, "ConnectTimeout").setDefault(5000)

        @JvmField
        val ACKNOWLEDGE_TIMEOUT = IntField(META, "AcknowledgeTimeout")
            .setDefault(5000)

        @JvmField
        val REQUEST_TIMEOUT = IntField(META, "RequestTimeout").setDefault(60000)

        @JvmField
        val SESSION_TIMEOUT = IntField(META, "SessionTimeout").setDefault(120000)

        @JvmField
        val MAX_PER_OPERATION = IntField(META, "MaxPerOperation").setDefault(8192)

        @JvmField
        val MAX_REFERENCES_PER_NODE = IntField(META, "MaxReferencesPerNode").setDefault(8192)

        @JvmField
        val MAX_PENDING_PUBLISH_REQUESTS =
            IntField(META, "MaxPendingPublishRequests").setDefault(2)

        @JvmField
        val MAX_NOTIFICATIONS_PER_PUBLISH =
            IntField(META, "MaxNotificationsPerPublish").setDefault(65535)

        /**
         * The default of 33554432 equals 32 × 1024 × 1024.
         */
        @JvmField
        val MAX_MESSAGE_SIZE = IntField(META, "MaxMessageSize").setDefault(33554432)

        /**
         * Int.MAX_VALUE is the largest Int, so by default these settings add no smaller cap on
         * array or string lengths.
         */
        @JvmField
        val MAX_ARRAY_LENGTH =
            IntField(META, "MaxArrayLength").setDefault(Int.MAX_VALUE)

        @JvmField
        val MAX_STRING_LENGTH =
            IntField(META, "MaxStringLength").setDefault(Int.MAX_VALUE)

        @JvmField
        val TYPE_DICTIONARY_FRAGMENT_SIZE = IntField(META, "TypeDictionaryFragmentSize").setDefault(8192)

        /**
         * The keep-alive settings are LongFields and are read with getLong; the defaults are 1
         * allowed failure, an interval of 15000 and a timeout of 10000.
         */
        @JvmField
        val KEEP_ALIVE_FAILURES_ALLOWED =
            LongField(META, "KeepAliveFailuresAllowed").setDefault(1L)

        @JvmField
        val KEEP_ALIVE_INTERVAL =
            LongField(META, "KeepAliveInterval").setDefault(15000L)

        @JvmField
        val KEEP_ALIVE_TIMEOUT =
            LongField(META, "KeepAliveTimeout").setDefault(10000L)

        /**
         * The browseOrigin getter casts the stored value without a null check, so this column must
         * hold a value; the OBJECTS_FOLDER default supplies one for new records.
         */
        @JvmField
        val BROWSE_ORIGIN = EnumField(META, "BrowseOrigin", BrowseOrigin::class.java)
            .setDefault(BrowseOrigin.OBJECTS_FOLDER)

        @JvmField
        val DEPRECATED_DATA_TYPE_DICTIONARY_SUPPORT_ENABLED =
            BooleanField(META, "DeprecatedDataTypeDictionarySupportEnabled").setDefault(false)

        @JvmField
        val CERTIFICATE_VALIDATION_ENABLED =
            BooleanField(META, "CertificateValidationEnabled").setDefault(true)

        /**
         * The key store alias and its encoded password both get non-empty defaults, so their
         * getters return those values until changed.
         */
        @JvmField
        val KEY_STORE_ALIAS = StringField(META, "KeyStoreAlias").setDefault("client")

        @JvmField
        val KEY_STORE_ALIAS_PASSWORD =
            EncodedStringField(META, "KeyStoreAliasPassword").setDefault("password")

        /**
         * Failover is off by default; when enabled, the threshold (default 3) and the three
         * failover URL and host fields mirror the primary discovery URL, endpoint URL and host
         * override.
         */
        @JvmField
        val FAILOVER_ENABLED = BooleanField(META, "FailoverEnabled").setDefault(false)

        @JvmField
        val FAILOVER_THRESHOLD = IntField(META, "FailoverThreshold").setDefault(3)

        @JvmField
        val FAILOVER_DISCOVERY_URL: StringField = StringField(META, "FailoverDiscoveryUrl")

        @JvmField
        val FAILOVER_ENDPOINT_URL: StringField = StringField(META, "FailoverEndpointUrl")

        @JvmField
        val FAILOVER_HOST_OVERRIDE: StringField = StringField(META, "FailoverHostOverride")
    }

    /**
     * Returns the shared companion META, so every instance maps onto the same set of field
     * descriptors.
     */
    override fun getMeta(): RecordMeta<*> = META

    /**
     * Corresponds to the "Enabled" property.
     */
    var isEnabled: Boolean
        get() = getBoolean(ENABLED)
        set(value) {
            setBoolean(ENABLED, value)
        }

    var version: Int
        get() = getInt(VERSION)
        set(value) {
            setInt(VERSION, value)
        }

    /**
     * Read-only here because writes go through setHostOverride, which accepts null; a stored null
     * still reads back as "".
     */
    val hostOverride: String
        get() = getString(HOST_OVERRIDE) ?: ""

    var keepAliveFailuresAllowed: Long
        get() = getLong(KEEP_ALIVE_FAILURES_ALLOWED)
        set(value) {
            setLong(KEEP_ALIVE_FAILURES_ALLOWED, value)
        }

    var keepAliveInterval: Long
        get() = getLong(KEEP_ALIVE_INTERVAL)
        set(value) {
            setLong(KEEP_ALIVE_INTERVAL, value)
        }

    var keepAliveTimeout: Long
        get() = getLong(KEEP_ALIVE_TIMEOUT)
        set(value) {
            setLong(KEEP_ALIVE_TIMEOUT, value)
        }

    var discoveryUrl: String
        get() = getString(DISCOVERY_URL) ?: ""
        set(value) {
            setString(DISCOVERY_URL, value)
        }

    var endpointUrl: String
        get() = getString(ENDPOINT_URL) ?: ""
        set(value) {
            setString(ENDPOINT_URL, value)
        }

    var connectTimeout: Long
        get() = getLong(CONNECT_TIMEOUT)
        set(value) {
            setLong(CONNECT_TIMEOUT, value)
        }

    var acknowledgeTimeout: Long
        get() = getLong(ACKNOWLEDGE_TIMEOUT)
        set(value) {
            setLong(ACKNOWLEDGE_TIMEOUT, value)
        }

    var requestTimeout: Long
        get() = getLong(REQUEST_TIMEOUT)
        set(value) {
            setLong(REQUEST_TIMEOUT, value)
        }

    var sessionTimeout: Long
        get() = getLong(SESSION_TIMEOUT)
        set(value) {
            setLong(SESSION_TIMEOUT, value)
        }

    var maxPerOperation: Int
        get() = getInt(MAX_PER_OPERATION)
        set(value) {
            setInt(MAX_PER_OPERATION, value)
        }

    var maxReferencesPerNode: Int
        get() = getInt(MAX_REFERENCES_PER_NODE)
        set(value) {
            setInt(MAX_REFERENCES_PER_NODE, value)
        }

    var maxPendingPublishRequests: Int
        get() = getInt(MAX_PENDING_PUBLISH_REQUESTS)
        set(value) {
            setInt(MAX_PENDING_PUBLISH_REQUESTS, value)
        }

    var maxNotificationsPerPublish: Int
        get() = getInt(MAX_NOTIFICATIONS_PER_PUBLISH)
        set(value) {
            setInt(MAX_NOTIFICATIONS_PER_PUBLISH, value)
        }

    var maxMessageSize: Int
        get() = getInt(MAX_MESSAGE_SIZE)
        set(value) {
            setInt(MAX_MESSAGE_SIZE, value)
        }

    var maxArrayLength: Int
        get() = getInt(MAX_ARRAY_LENGTH)
        set(value) {
            setInt(MAX_ARRAY_LENGTH, value)
        }

    var maxStringLength: Int
        get() = getInt(MAX_STRING_LENGTH)
        set(value) {
            setInt(MAX_STRING_LENGTH, value)
        }

    /**
     * Reads the enum and substitutes SecurityPolicy.None when nothing is stored, e.g. a freshly
     * created record with no policy set reports None.
     */
    var securityPolicy: SecurityPolicy
        get() {
            val e = getEnum(SECURITY_POLICY)
            return if (e == null) SecurityPolicy.None else e
        }
        set(value) = setEnum(SECURITY_POLICY, value)

    /**
     * Same fallback as securityPolicy: a missing value reads as MessageSecurityMode.None, while
     * the setter only accepts a non-null mode.
     */
    var securityMode: MessageSecurityMode
        get() {
            val e = getEnum(SECURITY_MODE)
            return if (e == null) MessageSecurityMode.None else e
        }
        set(value) = setEnum(SECURITY_MODE, value)

    var typeDictionaryFragmentSize: Int
        get() = getInt(TYPE_DICTIONARY_FRAGMENT_SIZE)
        set(value) {
            setInt(TYPE_DICTIONARY_FRAGMENT_SIZE, value)
        }

    val username: String
        get() = getString(USERNAME) ?: ""

    /**
     * Accepts null, which clears the column; the username getter then returns "".
     */
    fun setUsername(username: String?) {
        setString(USERNAME, username)
    }

    val password: String
        get() = getString(PASSWORD) ?: ""

    /**
     * Writes through the PASSWORD descriptor, so the value is stored as an encoded string; passing
     * null clears it and the getter then returns "".
     */
    fun setPassword(password: String?) {
        setString(PASSWORD, password)
    }

    var isFailoverEnabled: Boolean
        get() = getBoolean(FAILOVER_ENABLED)
        set(value) {
            setBoolean(FAILOVER_ENABLED, value)
        }

    var failoverThreshold: Int
        get() = getInt(FAILOVER_THRESHOLD)
        set(value) {
            setInt(FAILOVER_THRESHOLD, value)
        }

    var failoverDiscoveryUrl: String
        get() = getString(FAILOVER_DISCOVERY_URL) ?: ""
        set(value) {
            setString(FAILOVER_DISCOVERY_URL, value)
        }

    var failoverEndpointUrl: String
        get() = getString(FAILOVER_ENDPOINT_URL) ?: ""
        set(value) {
            setString(FAILOVER_ENDPOINT_URL, value)
        }

    var failoverHostOverride: String
        get() = getString(FAILOVER_HOST_OVERRIDE) ?: ""
        set(value) {
            setString(FAILOVER_HOST_OVERRIDE, value)
        }

    /**
     * Like setUsername, a null argument clears the override, and hostOverride then reads as "".
     */
    fun setHostOverride(hostOverride: String?) {
        setString(HOST_OVERRIDE, hostOverride)
    }

    /**
     * The cast throws if the column is null, so this relies on the OBJECTS_FOLDER default or a
     * value set elsewhere.
     */
    val browseOrigin: BrowseOrigin
        get() = getEnum(BROWSE_ORIGIN) as BrowseOrigin

    val deprecatedDataTypeDictionarySupportEnabled: Boolean
        get() = getBoolean(DEPRECATED_DATA_TYPE_DICTIONARY_SUPPORT_ENABLED)

    val certificateValidationEnabled: Boolean
        get() = getBoolean(CERTIFICATE_VALIDATION_ENABLED)

    val keyStoreAlias: String
        get() = getString(KEY_STORE_ALIAS) ?: ""

    val keyStoreAliasPassword: String
        get() = getString(KEY_STORE_ALIAS_PASSWORD) ?: ""

    /**
     * This id is both the primary key and the value behind the SERVER_SETTINGS reference, so it
     * identifies which server settings record this connection belongs to.
     */
    fun getServerSettingsId(): Long {
        return getLong(SERVER_SETTINGS_ID)
    }

    /**
     * Setting the id changes the primary key and therefore which server settings record this row
     * is linked to.
     */
    fun setServerSettingsId(id: Long) {
        setLong(SERVER_SETTINGS_ID, id)
    }
}
