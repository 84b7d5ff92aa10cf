/*
 * A persistent record holding the settings for an OPC UA client connection, with one row per row
 * of the referenced OPCServerSettingsRecord, keyed by that record's id. Each property reads or
 * writes one typed field descriptor declared in the companion object. String getters turn a stored
 * null into "", and the security policy and mode getters fall back to None. The companion builds
 * META first, then the fields that register against it, then an init block that adjusts form
 * behaviour, then the categories that group fields for the settings form. Since companion
 * initializers run top to bottom, that order must hold.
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

import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaSubscriptionManager
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode

import fenmevik.dataset.SFieldFlags

class OpcUaConnectionSettingsRecord : PersistentRecord(), OpcUaConnectionSettings {
    /**
     * Every instance returns the same shared META, so the persistence layer maps all rows through
     * the one definition built in the companion.
     */
    override fun getMeta(): RecordMeta<*> = META

    override var isEnabled: Boolean
        get() = getBoolean(ENABLED)
        set(value) { setBoolean(ENABLED, value) }

    var version: Int
        get() = getInt(VERSION)
        set(value) { setInt(VERSION, value) }

    /**
     * Read-only through the interface. Writes go through setHostOverride below, which accepts
     * null. A stored null reads back here as "".
     */
    override val hostOverride: String
        get() = getString(HOST_OVERRIDE) ?: ""

    override var keepAliveFailuresAllowed: Long
        get() = getLong(KEEP_ALIVE_FAILURES_ALLOWED)
        set(value) { setLong(KEEP_ALIVE_FAILURES_ALLOWED, value) }

    override var keepAliveInterval: Long
        get() = getLong(KEEP_ALIVE_INTERVAL)
        set(value) { setLong(KEEP_ALIVE_INTERVAL, value) }

    override var keepAliveTimeout: Long
        get() = getLong(KEEP_ALIVE_TIMEOUT)
        set(value) { setLong(KEEP_ALIVE_TIMEOUT, value) }

    override var discoveryUrl: String
        get() = getString(DISCOVERY_URL) ?: ""
        set(value) { setString(DISCOVERY_URL, value) }

    override var endpointUrl: String
        get() = getString(ENDPOINT_URL) ?: ""
        set(value) { setString(ENDPOINT_URL, value) }

    override var connectTimeout: Long
        get() = getLong(CONNECT_TIMEOUT)
        set(value) { setLong(CONNECT_TIMEOUT, value) }

    override var acknowledgeTimeout: Long
        get() = getLong(ACKNOWLEDGE_TIMEOUT)
        set(value) { setLong(ACKNOWLEDGE_TIMEOUT, value) }

    override var requestTimeout: Long
        get() = getLong(REQUEST_TIMEOUT)
        set(value) { setLong(REQUEST_TIMEOUT, value) }

    override var sessionTimeout: Long
        get() = getLong(SESSION_TIMEOUT)
        set(value) { setLong(SESSION_TIMEOUT, value) }

    override var maxPerOperation: Int
        get() = getInt(MAX_PER_OPERATION)
        set(value) { setInt(MAX_PER_OPERATION, value) }

    override var maxReferencesPerNode: Int
        get() = getInt(MAX_REFERENCES_PER_NODE)
        set(value) { setInt(MAX_REFERENCES_PER_NODE, value) }

    override var maxPendingPublishRequests: Int
        get() = getInt(MAX_PENDING_PUBLISH_REQUESTS)
        set(value) { setInt(MAX_PENDING_PUBLISH_REQUESTS, value) }

    override var maxNotificationsPerPublish: Int
        get() = getInt(MAX_NOTIFICATIONS_PER_PUBLISH)
        set(value) { setInt(MAX_NOTIFICATIONS_PER_PUBLISH, value) }

    override var maxMessageSize: Int
        get() = getInt(MAX_MESSAGE_SIZE)
        set(value) { setInt(MAX_MESSAGE_SIZE, value) }

    override var maxArrayLength: Int
        get() = getInt(MAX_ARRAY_LENGTH)
        set(value) { setInt(MAX_ARRAY_LENGTH, value) }

    override var maxStringLength: Int
        get() = getInt(MAX_STRING_LENGTH)
        set(value) { setInt(MAX_STRING_LENGTH, value) }

    /**
     * SECURITY_POLICY declares no default, so a new record with no stored value reads
     * SecurityPolicy.None.
     */
    override var securityPolicy: SecurityPolicy
        get() = getEnum(SECURITY_POLICY) ?: SecurityPolicy.None
        set(value) { setEnum(SECURITY_POLICY, value) }

    /**
     * Same fallback as securityPolicy: with no stored value, the getter returns
     * MessageSecurityMode.None.
     */
    override var securityMode: MessageSecurityMode
        get() = getEnum(SECURITY_MODE) ?: MessageSecurityMode.None
        set(value) { setEnum(SECURITY_MODE, value) }

    override var typeDictionaryFragmentSize: Int
        get() = getInt(TYPE_DICTIONARY_FRAGMENT_SIZE)
        set(value) { setInt(TYPE_DICTIONARY_FRAGMENT_SIZE, value) }

    /**
     * Read-only here. The setUsername method further down accepts null, and a null is read back as
     * "".
     */
    override val username: String
        get() = getString(USERNAME) ?: ""

    /**
     * PASSWORD also has a field default of "", so this getter returns "" both for a new record and
     * for a stored null.
     */
    override val password: String
        get() = getString(PASSWORD) ?: ""

    override var isFailoverEnabled: Boolean
        get() = getBoolean(FAILOVER_ENABLED)
        set(value) { setBoolean(FAILOVER_ENABLED, value) }

    override var failoverThreshold: Int
        get() = getInt(FAILOVER_THRESHOLD)
        set(value) { setInt(FAILOVER_THRESHOLD, value) }

    override var failoverDiscoveryUrl: String
        get() = getString(FAILOVER_DISCOVERY_URL) ?: ""
        set(value) { setString(FAILOVER_DISCOVERY_URL, value) }

    override var failoverEndpointUrl: String
        get() = getString(FAILOVER_ENDPOINT_URL) ?: ""
        set(value) { setString(FAILOVER_ENDPOINT_URL, value) }

    override var failoverHostOverride: String
        get() = getString(FAILOVER_HOST_OVERRIDE) ?: ""
        set(value) { setString(FAILOVER_HOST_OVERRIDE, value) }

    /**
     * Unlike the policy and mode getters, this one has no elvis fallback. The value comes from the
     * stored enum, whose field default is OBJECTS_FOLDER.
     */
    override val browseOrigin: BrowseOrigin
        get() = getEnum(BROWSE_ORIGIN)

    override val certificateValidationEnabled: Boolean
        get() = getBoolean(CERTIFICATE_VALIDATION_ENABLED)

    /**
     * These accessors have no override keyword, so they are not members of
     * OpcUaConnectionSettings. They are reachable only through this record type.
     */
    fun getKeyStoreAlias(): String = getString(KEY_STORE_ALIAS) ?: ""

    fun getKeyStoreAliasPassword(): String = getString(KEY_STORE_ALIAS_PASSWORD) ?: ""

    /**
     * The primary key is also the foreign key used by SERVER_SETTINGS. Setting it ties this record
     * to one server settings row.
     */
    fun getServerSettingsId(): Long = getLong(SERVER_SETTINGS_ID)

    fun setServerSettingsId(id: Long) {
        setLong(SERVER_SETTINGS_ID, id)
    }

    fun setUsername(username: String?) {
        setString(USERNAME, username)
    }

    fun setPassword(password: String?) {
        setString(PASSWORD, password)
    }

    fun setHostOverride(hostOverride: String?) {
        setString(HOST_OVERRIDE, hostOverride)
    }

    companion object {
        /**
         * META must be the first companion member. Every field constructor below receives it, and
         * a field declared above it would read a not-yet-initialized value.
         */
        @JvmField
        val META = RecordMeta(
            OpcUaConnectionSettingsRecord::class.java,
            "OpcUaConnectionSettings"
        )

        @JvmField
        val SERVER_SETTINGS_ID = LongField(
            META, "ServerSettingsId", SFieldFlags.SPRIMARY_KEY
        )

        @JvmField
        val SERVER_SETTINGS = ReferenceField(
            META, OPCServerSettingsRecord.META, "ServerSettings", SERVER_SETTINGS_ID
        )

        /**
         * New records start at version 1. The field is hidden from the form, so only code changes
         * it.
         */
        @JvmField
        val VERSION = IntField(META, "Version").setDefault(1)

        @JvmField
        val ENABLED = BooleanField(META, "Enabled").setDefault(true)

        @JvmField
        val DISCOVERY_URL = StringField(META, "DiscoveryUrl")

        @JvmField
        val ENDPOINT_URL = StringField(META, "EndpointUrl")

        @JvmField
        val SECURITY_POLICY = EnumField(META, "SecurityPolicy", SecurityPolicy::class.java)

        @JvmField
        val SECURITY_MODE = EnumField(META, "SecurityMode", MessageSecurityMode::class.java)

        @JvmField
        val USERNAME = StringField(META, "Username")

        /**
         * EncodedStringField stores the value in encoded form rather than as plain text. The
         * PasswordEditorSource set in the init block controls how it is edited.
         */
        @JvmField
        val PASSWORD = EncodedStringField(META, "Password").setDefault("")

        @JvmField
        val HOST_OVERRIDE = StringField(META, "HostOverride")

        /**
         * These four timeouts are declared as IntField, with defaults of 5000, 5000, 60000 and
         * 120000. The getters and setters above read and write them as Long.
         */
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

        @JvmField
        val MAX_NOTIFICATIONS_PER_PUBLISH = IntField(META, "MaxNotificationsPerPublish")
            .setDefault(OpcUaSubscriptionManager.DEFAULT_MAX_NOTIFICATIONS_PER_PUBLISH.toInt())

        /**
         * 32 * 1024 * 1024 = 33,554,432.
         */
        @JvmField
        val MAX_MESSAGE_SIZE = IntField(META, "MaxMessageSize").setDefault(32 * 1024 * 1024)

        /**
         * The default for this field and MAX_STRING_LENGTH is Int.MAX_VALUE, which is
         * 2,147,483,647, the largest value the field can hold.
         */
        @JvmField
        val MAX_ARRAY_LENGTH = IntField(META, "MaxArrayLength").setDefault(Int.MAX_VALUE)

        @JvmField
        val MAX_STRING_LENGTH = IntField(META, "MaxStringLength").setDefault(Int.MAX_VALUE)

        @JvmField
        val TYPE_DICTIONARY_FRAGMENT_SIZE = IntField(META, "TypeDictionaryFragmentSize")
            .setDefault(8192)

        /**
         * The three keep-alive settings are LongFields with defaults of 1, 15000 and 10000.
         */
        @JvmField
        val KEEP_ALIVE_FAILURES_ALLOWED = LongField(META, "KeepAliveFailuresAllowed").setDefault(1L)

        @JvmField
        val KEEP_ALIVE_INTERVAL = LongField(META, "KeepAliveInterval").setDefault(15_000L)

        @JvmField
        val KEEP_ALIVE_TIMEOUT = LongField(META, "KeepAliveTimeout").setDefault(10_000L)

        @JvmField
        val BROWSE_ORIGIN = EnumField(META, "BrowseOrigin", BrowseOrigin::class.java)
            .setDefault(BrowseOrigin.OBJECTS_FOLDER)

        @JvmField
        val CERTIFICATE_VALIDATION_ENABLED = BooleanField(META, "CertificateValidationEnabled").setDefault(true)

        /**
         * The key store alias defaults to "client". The password for that alias is an
         * EncodedStringField that also has a non-empty default.
         */
        @JvmField
        val KEY_STORE_ALIAS = StringField(META, "KeyStoreAlias").setDefault("client")

        @JvmField
        val KEY_STORE_ALIAS_PASSWORD = EncodedStringField(META, "KeyStoreAliasPassword").setDefault("password")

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

        /**
         * This block must stay below every field it touches. Companion initializers and init
         * blocks run in textual order, so a field declared later would still be null here.
         */
        init {
            // Hiding these six fields removes them from the generated form only. They are still
            // stored and can still be set in code.
            SERVER_SETTINGS.formMeta.setVisible(false)
            VERSION.formMeta.setVisible(false)
            DISCOVERY_URL.formMeta.setVisible(false)
            ENDPOINT_URL.formMeta.setVisible(false)
            SECURITY_POLICY.formMeta.setVisible(false)
            SECURITY_MODE.formMeta.setVisible(false)
            // Both encoded secrets share the same PasswordEditorSource instance for their form
            // editor.
            PASSWORD.formMeta.setEditorSource(PasswordEditorSource.getSharedInstance())
            KEY_STORE_ALIAS_PASSWORD.formMeta.setEditorSource(PasswordEditorSource.getSharedInstance())
        }

        /**
         * The categories are declared after the init block and group only the visible fields.
         * VERSION, SERVER_SETTINGS, both primary URLs, the policy and the mode belong to none of
         * them.
         */
        @JvmField
        val MAIN = Category("OpcUaConnectionSettingsRecord.Category.Main", 0)
            .include(ENABLED)

        @JvmField
        val AUTHENTICATION_CATEGORY = Category("OpcUaConnectionSettingsRecord.Category.Authentication", 1001)
            .include(USERNAME, PASSWORD)

        @JvmField
        val ADVANCED_CATEGORY = Category("OpcUaConnectionSettingsRecord.Category.Advanced", 1002, true).include(
            HOST_OVERRIDE,
            CONNECT_TIMEOUT,
            ACKNOWLEDGE_TIMEOUT,
            REQUEST_TIMEOUT,
            SESSION_TIMEOUT,
            MAX_PER_OPERATION,
            MAX_REFERENCES_PER_NODE,
            MAX_PENDING_PUBLISH_REQUESTS,
            MAX_NOTIFICATIONS_PER_PUBLISH,
            MAX_MESSAGE_SIZE,
            MAX_ARRAY_LENGTH,
            MAX_STRING_LENGTH,
            TYPE_DICTIONARY_FRAGMENT_SIZE,
            KEEP_ALIVE_FAILURES_ALLOWED,
            KEEP_ALIVE_INTERVAL,
            KEEP_ALIVE_TIMEOUT,
            BROWSE_ORIGIN
        )

        @JvmField
        val FAILOVER_CATEGORY = Category("OpcUaConnectionSettingsRecord.Category.Failover", 1003, true).include(
            FAILOVER_ENABLED,
            FAILOVER_THRESHOLD,
            FAILOVER_DISCOVERY_URL,
            FAILOVER_ENDPOINT_URL,
            FAILOVER_HOST_OVERRIDE
        )

        @JvmField
        val SECURITY_CATEGORY = Category("OpcUaConnectionSettingsRecord.Category.Security", 1004, true).include(
            CERTIFICATE_VALIDATION_ENABLED, KEY_STORE_ALIAS, KEY_STORE_ALIAS_PASSWORD
        )
    }
}
