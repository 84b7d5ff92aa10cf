/*
 * Maps one row of the local persistent table named OpcUaConnectionSettings2 to typed properties
 * for an OPC UA client connection: URLs, security, credentials, timeouts, size limits, keep-alive
 * and failover. The companion object first builds a RecordMeta, then one field descriptor per
 * column against it. Each instance property reads or writes its column through the
 * PersistentRecord get and set helpers, using those descriptors. Rows are keyed by
 * ServerSettingsId, which also backs a reference to an OPCServerSettingsRecord. A few properties
 * ignore stored data and return fixed values.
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

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode

import fenmevik.dataset.SFieldFlags

/**
 * The class is open, so subclasses can extend it, and getMeta ties every instance to the single
 * META descriptor declared in the companion object.
 */
@Deprecated("since 8.3.0")
open class OpcUaNextConnectionSettingsRecord : PersistentRecord() {
    override fun getMeta(): RecordMeta<*> = META

    var isUpgraded: Boolean
        get() = getBoolean(UPGRADED)
        set(upgraded) = setBoolean(UPGRADED, upgraded)

    var isEnabled: Boolean
        get() = getBoolean(ENABLED)
        set(enabled) = setBoolean(ENABLED, enabled)

    /**
     * String columns may be unset. This getter and the other string getters turn a null into an
     * empty string, so callers check for emptiness rather than null.
     */
    var discoveryUrl: String
        get() = getString(DISCOVERY_URL) ?: ""
        set(discoveryUrl) = setString(DISCOVERY_URL, discoveryUrl)

    var endpointUrl: String
        get() = getString(ENDPOINT_URL) ?: ""
        set(endpointUrl) = setString(ENDPOINT_URL, endpointUrl)

    /**
     * Only upgraded, enabled, the two URLs and this security pair have setters. Every other
     * property is read-only through this class.
     */
    var securityPolicy: SecurityPolicy
        get() = getEnum(SECURITY_POLICY)
        set(securityPolicy) = setEnum(SECURITY_POLICY, securityPolicy)

    var securityMode: MessageSecurityMode
        get() = getEnum(SECURITY_MODE)
        set(securityMode) = setEnum(SECURITY_MODE, securityMode)

    val username: String
        get() = getString(USERNAME) ?: ""

    /**
     * The password column is declared as an EncodedStringField, while username is a plain
     * StringField, but both are read here through the same getString call.
     */
    val password: String
        get() = getString(PASSWORD) ?: ""

    val hostOverride: String
        get() = getString(HOST_OVERRIDE) ?: ""

    val connectTimeout: Long
        get() = getLong(CONNECT_TIMEOUT)

    val acknowledgeTimeout: Long
        get() = getLong(ACKNOWLEDGE_TIMEOUT)

    val requestTimeout: Long
        get() = getLong(REQUEST_TIMEOUT)

    val sessionTimeout: Long
        get() = getLong(SESSION_TIMEOUT)

    val maxPerOperation: Int
        get() = getInt(MAX_PER_OPERATION)

    val maxReferencesPerNode: Int
        get() = getInt(MAX_REFERENCES_PER_NODE)

    val maxPendingPublishRequests: Int
        get() = getInt(MAX_PENDING_PUBLISH_REQUESTS)

    val maxNotificationsPerPublish: Int
        get() = getInt(MAX_NOTIFICATIONS_PER_PUBLISH)

    val maxMessageSize: Int
        get() = getInt(MAX_MESSAGE_SIZE)

    val maxArrayLength: Int
        get() = getInt(MAX_ARRAY_LENGTH)

    val maxStringLength: Int
        get() = getInt(MAX_STRING_LENGTH)

    val keepAliveInterval: Long
        get() = getLong(KEEP_ALIVE_FREQUENCY)

    val keepAliveTimeout: Long
        get() = getLong(KEEP_ALIVE_TIMEOUT)

    val keepAliveFailuresAllowed: Long
        get() = getLong(KEEP_ALIVE_FAILURES_ALLOWED)

    val typeDictionaryFragmentSize: Int
        get() = getInt(TYPE_DICTIONARY_FRAGMENT_SIZE)

    /**
     * This is the row's primary key, and also the id through which SERVER_SETTINGS resolves the
     * owning OPCServerSettingsRecord.
     */
    val serverSettingsId: Long
        get() = getLong(SERVER_SETTINGS_ID)

    val isFailoverEnabled: Boolean
        get() = getBoolean(FAILOVER_ENABLED)

    val failoverThreshold: Int
        get() = getInt(FAILOVER_THRESHOLD)

    val failoverDiscoveryUrl: String
        get() = getString(FAILOVER_DISCOVERY_URL) ?: ""

    val failoverEndpointUrl: String
        get() = getString(FAILOVER_ENDPOINT_URL) ?: ""

    val failoverHostOverride: String
        get() = getString(FAILOVER_HOST_OVERRIDE) ?: ""

    /**
     * This is a fixed value: browsing always starts at the objects folder, whatever is stored in
     * the row.
     */
    val browseOrigin: BrowseOrigin
        get() = BrowseOrigin.OBJECTS_FOLDER

    /**
     * This and certificateValidationEnabled are constants with no backing column. Dictionary
     * support always reads false and certificate validation always reads true.
     */
    val deprecatedDataTypeDictionarySupportEnabled: Boolean
        get() = false

    val certificateValidationEnabled: Boolean
        get() = true

    companion object {
        /**
         * META is declared first because every field below is constructed with it. Companion
         * initializers run in source order, so a field placed above it would be built against an
         * uninitialized META.
         */
        @JvmStatic
        val META: RecordMeta<OpcUaNextConnectionSettingsRecord> = RecordMeta(
            OpcUaNextConnectionSettingsRecord::class.java,
            "OpcUaConnectionSettings2"
        )

        /**
         * The default is false, so a newly created row reads as not yet upgraded until a caller
         * sets isUpgraded.
         */
        @JvmStatic
        val UPGRADED: BooleanField = BooleanField(META, "Upgraded").setDefault(false)

        @JvmStatic
        val SERVER_SETTINGS_ID: LongField = LongField(META, "ServerSettingsId", SFieldFlags.SPRIMARY_KEY)

        /**
         * This is the reference to the parent server settings. It is joined on SERVER_SETTINGS_ID
         * rather than on a column of its own, so setting that id is what links the two records.
         */
        @JvmStatic
        val SERVER_SETTINGS: ReferenceField<OPCServerSettingsRecord> = ReferenceField(
            META,
            OPCServerSettingsRecord.META,
            "ServerSettings",
            SERVER_SETTINGS_ID
        )

        @JvmStatic
        val ENABLED: BooleanField = BooleanField(META, "Enabled").setDefault(true)

        @JvmStatic
        val DISCOVERY_URL: StringField = StringField(META, "DiscoveryUrl")

        @JvmStatic
        val ENDPOINT_URL: StringField = StringField(META, "EndpointUrl")

        @JvmStatic
        val SECURITY_POLICY: EnumField<SecurityPolicy> = EnumField(META, "SecurityPolicy", SecurityPolicy::class.java)

        @JvmStatic
        val SECURITY_MODE: EnumField<MessageSecurityMode> = EnumField(META, "SecurityMode", MessageSecurityMode::class.java)

        @JvmStatic
        val USERNAME: StringField = StringField(META, "Username")

        @JvmStatic
        val PASSWORD: EncodedStringField = EncodedStringField(META, "Password")

        @JvmStatic
        val HOST_OVERRIDE: StringField = StringField(META, "HostOverride")

        @JvmField
        val CONNECT_TIMEOUT: IntField = IntField(META, "ConnectTimeout").setDefault(5000)

        @JvmField
        val ACKNOWLEDGE_TIMEOUT: IntField = IntField(META, "AcknowledgeTimeout").setDefault(5000)

        @JvmStatic
        val REQUEST_TIMEOUT: IntField = IntField(META, "RequestTimeout").setDefault(60000)

        @JvmField
        val SESSION_TIMEOUT: IntField = IntField(META, "SessionTimeout").setDefault(120000)

        @JvmStatic
        val MAX_PER_OPERATION: IntField = IntField(META, "MaxPerOperation").setDefault(8192)

        @JvmStatic
        val MAX_REFERENCES_PER_NODE: IntField = IntField(META, "MaxReferencesPerNode").setDefault(8192)

        @JvmStatic
        val MAX_PENDING_PUBLISH_REQUESTS: IntField =
            IntField(META, "MaxPendingPublishRequests").setDefault(2)

        @JvmStatic
        val MAX_NOTIFICATIONS_PER_PUBLISH: IntField =
            IntField(META, "MaxNotificationsPerPublish").setDefault(65535)

        /**
         * 0x2000000 is 33,554,432, which is 32 MiB. The array and string length limits below both
         * default to 0x800000, which is 8,388,608.
         */
        @JvmStatic
        val MAX_MESSAGE_SIZE: IntField = IntField(META, "MaxMessageSize").setDefault(0x2000000)

        @JvmStatic
        val MAX_ARRAY_LENGTH: IntField = IntField(META, "MaxArrayLength").setDefault(0x800000)

        @JvmStatic
        val MAX_STRING_LENGTH: IntField = IntField(META, "MaxStringLength").setDefault(0x800000)

        @JvmStatic
        val TYPE_DICTIONARY_FRAGMENT_SIZE: IntField =
            IntField(META, "TypeDictionaryFragmentSize").setDefault(8192)

        /**
         * This column is exposed by the keepAliveInterval property, not by a property named after
         * frequency.
         */
        @JvmStatic
        val KEEP_ALIVE_FREQUENCY: LongField = LongField(META, "KeepAliveFrequency").setDefault(15000L)

        @JvmStatic
        val KEEP_ALIVE_TIMEOUT: LongField = LongField(META, "KeepAliveTimeout").setDefault(10000L)

        @JvmStatic
        val KEEP_ALIVE_FAILURES_ALLOWED: IntField =
            IntField(META, "KeepAliveFailuresAllowed").setDefault(1)

        /**
         * Failover defaults to disabled, with a threshold of 3. Its URL and host-override columns
         * have no default, so their getters return empty strings until those columns are set.
         */
        val FAILOVER_ENABLED: BooleanField = BooleanField(META, "FailoverEnabled").setDefault(false)

        val FAILOVER_THRESHOLD: IntField = IntField(META, "FailoverThreshold").setDefault(3)

        val FAILOVER_DISCOVERY_URL: StringField = StringField(META, "FailoverDiscoveryUrl")

        val FAILOVER_ENDPOINT_URL: StringField = StringField(META, "FailoverEndpointUrl")

        val FAILOVER_HOST_OVERRIDE: StringField = StringField(META, "FailoverHostOverride")
    }
}
