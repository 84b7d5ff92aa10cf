/*
 * Stores the OPC UA client connection settings for one server settings row as a local-database
 * record and serves them through the OpcUaConnectionSettings interface. Each column is a field
 * descriptor built in the companion object against META. The getters and setters read and write
 * those columns through PersistentRecord's typed accessors, and the String getters turn null into
 * an empty string. The companion's init block hides the connection columns from the generated form
 * and gives the password its editor, and the categories group the remaining columns for that form.
 * Browse origin and certificate validation are fixed in code rather than stored.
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

open class OpcUaNextConnectionSettingsRecord : PersistentRecord(), OpcUaConnectionSettings {

    /**
     * Every instance returns the shared companion META, so all records of this class map to the
     * record type named "OpcUaConnectionSettings2".
     */
    override fun getMeta() = META

    // Main

    override var isEnabled: Boolean
        get() = getBoolean(ENABLED)
        set(enabled) { setBoolean(ENABLED, enabled) }

    /**
     * Primary-key column that is also the key of the SERVER_SETTINGS reference, which links this
     * record to an OPCServerSettingsRecord. No setter is declared for it in this class.
     */
    val serverSettingsId: Long
        get() = getLong(SERVER_SETTINGS_ID)

    // Authentication

    override fun getUsername(): String {
        // When getString yields null, the elvis fallback returns an empty string instead. The same
        // rule holds for every String getter in this class, so callers of these getters never
        // receive null.
        return getString(USERNAME)?: ""
    }

    override fun getPassword(): String {
        return getString(PASSWORD)?: ""
    }

    // Advanced

    override fun getHostOverride(): String {
        return getString(HOST_OVERRIDE)?: ""
    }

    override fun getRequestTimeout(): Long {
        return getLong(REQUEST_TIMEOUT)
    }

    override fun getMaxPerOperation(): Int {
        return getInt(MAX_PER_OPERATION)
    }

    override fun getMaxReferencesPerNode(): Int {
        return getInt(MAX_REFERENCES_PER_NODE)
    }

    override fun getMaxPendingPublishRequests(): Int {
        return getInt(MAX_PENDING_PUBLISH_REQUESTS)
    }

    override fun getMaxNotificationsPerPublish(): Int {
        return getInt(MAX_NOTIFICATIONS_PER_PUBLISH)
    }

    override fun getMaxMessageSize(): Int {
        return getInt(MAX_MESSAGE_SIZE)
    }

    override fun getMaxArrayLength(): Int {
        return getInt(MAX_ARRAY_LENGTH)
    }

    override fun getMaxStringLength(): Int {
        return getInt(MAX_STRING_LENGTH)
    }

    override fun getTypeDictionaryFragmentSize(): Int {
        return getInt(TYPE_DICTIONARY_FRAGMENT_SIZE)
    }

    override fun getKeepAliveInterval(): Long {
        // Reads the KeepAliveFrequency column even though the getter is named for an interval, so
        // renaming either side must keep this mapping intact.
        return getLong(KEEP_ALIVE_FREQUENCY)
    }

    override fun getKeepAliveTimeout(): Long {
        return getLong(KEEP_ALIVE_TIMEOUT)
    }

    override fun getKeepAliveFailuresAllowed(): Long {
        return getLong(KEEP_ALIVE_FAILURES_ALLOWED)
    }

    // Failover

    override fun isFailoverEnabled(): Boolean {
        return getBoolean(FAILOVER_ENABLED)
    }

    override fun getFailoverDiscoveryUrl(): String {
        return getString(FAILOVER_DISCOVERY_URL)?: ""
    }

    override fun getFailoverEndpointUrl(): String {
        return getString(FAILOVER_ENDPOINT_URL)?: ""
    }

    override fun getFailoverHostOverride(): String {
        return getString(FAILOVER_HOST_OVERRIDE)?: ""
    }

    override fun getFailoverThreshold(): Int {
        return getInt(FAILOVER_THRESHOLD)
    }

    // OpcUaConnectionSettings

    override fun getDiscoveryUrl(): String {
        return getString(DISCOVERY_URL)?: ""
    }

    /**
     * Discovery URL, endpoint URL, security policy and security mode are hidden from the form in
     * the companion init block. These setters are how they get written.
     */
    fun setDiscoveryUrl(discoveryUrl: String) {
        setString(DISCOVERY_URL, discoveryUrl)
    }

    override fun getEndpointUrl(): String {
        return getString(ENDPOINT_URL)?: ""
    }

    fun setEndpointUrl(endpointUrl: String) {
        setString(ENDPOINT_URL, endpointUrl)
    }

    override fun getBrowseOrigin(): BrowseOrigin {
        // Not backed by any column: every record reports the objects folder as its browse origin,
        // whatever data is stored.
        return BrowseOrigin.OBJECTS_FOLDER
    }

    override fun getConnectTimeout(): Long {
        return getLong(CONNECT_TIMEOUT)
    }

    override fun getAcknowledgeTimeout(): Long {
        return getLong(ACKNOWLEDGE_TIMEOUT)
    }

    override fun getSessionTimeout(): Long {
        return getLong(SESSION_TIMEOUT)
    }

    override fun getSecurityPolicy(): SecurityPolicy {
        return getEnum(SECURITY_POLICY)
    }

    fun setSecurityPolicy(securityPolicy: SecurityPolicy) {
        setEnum(SECURITY_POLICY, securityPolicy)
    }

    override fun getSecurityMode(): MessageSecurityMode {
        return getEnum(SECURITY_MODE)
    }

    fun setSecurityMode(securityMode: MessageSecurityMode) {
        setEnum(SECURITY_MODE, securityMode)
    }

    override fun getCertificateValidationEnabled(): Boolean {
        // Constant true, so certificate validation cannot be switched off through this record.
        return true
    }

    /**
     * Boolean column that defaults to false. It sits in none of the categories below and is not
     * hidden in the init block.
     */
    var isUpgraded: Boolean
        get() = getBoolean(UPGRADED)
        set(upgraded) { setBoolean(UPGRADED, upgraded) }

    companion object {

        /**
         * Must stay first in the companion. Companion properties are initialised in source order,
         * and every field below passes META to its constructor, so moving this lower would hand
         * them a null reference.
         */
        @JvmStatic
        val META = RecordMeta(OpcUaNextConnectionSettingsRecord::class.java, "OpcUaConnectionSettings2")

        @JvmStatic
        val UPGRADED = BooleanField(META, "Upgraded").setDefault(false)

        // Main
        @JvmStatic
        val SERVER_SETTINGS_ID = LongField(META, "ServerSettingsId", SFieldFlags.SPRIMARY_KEY)
        /**
         * Ties SERVER_SETTINGS_ID to OPCServerSettingsRecord.META. Because that id is also this
         * record's primary key, each server settings id has at most one connection settings
         * record.
         */
        @JvmStatic
        val SERVER_SETTINGS = ReferenceField(META, OPCServerSettingsRecord.META, "ServerSettings", SERVER_SETTINGS_ID)
        @JvmStatic
        val ENABLED = BooleanField(META, "Enabled").setDefault(true)

        // Connectivity
        @JvmStatic
        val DISCOVERY_URL = StringField(META, "DiscoveryUrl")
        @JvmStatic
        val ENDPOINT_URL = StringField(META, "EndpointUrl")
        @JvmStatic
        val SECURITY_POLICY = EnumField(META, "SecurityPolicy", SecurityPolicy::class.java)
        @JvmStatic
        val SECURITY_MODE = EnumField(META, "SecurityMode", MessageSecurityMode::class.java)

        // Authentication
        @JvmStatic
        val USERNAME = StringField(META, "Username")
        @JvmStatic
        val PASSWORD = EncodedStringField(META, "Password")

        @JvmStatic
        val HOST_OVERRIDE = StringField(META, "HostOverride")

        /**
         * Connect, acknowledge and session timeouts belong to no category below and are not hidden
         * in the init block. REQUEST_TIMEOUT, by contrast, is listed in the advanced category.
         */
        @JvmField
        val CONNECT_TIMEOUT = IntField(META, "ConnectTimeout").setDefault(5000)
        @JvmField
        val ACKNOWLEDGE_TIMEOUT = IntField(META, "AcknowledgeTimeout").setDefault(5000)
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
        /**
         * The default comes from the Milo subscription manager constant, narrowed with toInt so it
         * fits an IntField.
         */
        @JvmStatic
        val MAX_NOTIFICATIONS_PER_PUBLISH = IntField(META, "MaxNotificationsPerPublish").setDefault(OpcUaSubscriptionManager.DEFAULT_MAX_NOTIFICATIONS_PER_PUBLISH.toInt())
        /**
         * 1 shl 25 is 33,554,432. The array and string length limits below use 1 shl 23, which is
         * 8,388,608.
         */
        @JvmStatic
        val MAX_MESSAGE_SIZE = IntField(META, "MaxMessageSize").setDefault(1 shl 25)
        @JvmStatic
        val MAX_ARRAY_LENGTH = IntField(META, "MaxArrayLength").setDefault(1 shl 23)
        @JvmStatic
        val MAX_STRING_LENGTH = IntField(META, "MaxStringLength").setDefault(1 shl 23)
        @JvmStatic
        val TYPE_DICTIONARY_FRAGMENT_SIZE = IntField(META, "TypeDictionaryFragmentSize").setDefault(8192)

        @JvmStatic
        val KEEP_ALIVE_FREQUENCY = LongField(META, "KeepAliveFrequency").setDefault(15000L)
        @JvmStatic
        val KEEP_ALIVE_TIMEOUT = LongField(META, "KeepAliveTimeout").setDefault(10000L)
        @JvmStatic
        val KEEP_ALIVE_FAILURES_ALLOWED = IntField(META, "KeepAliveFailuresAllowed").setDefault(1)

        // Failover
        val FAILOVER_ENABLED = BooleanField(META, "FailoverEnabled").setDefault(false)
        val FAILOVER_THRESHOLD = IntField(META, "FailoverThreshold").setDefault(3)
        val FAILOVER_DISCOVERY_URL = StringField(META, "FailoverDiscoveryUrl")
        val FAILOVER_ENDPOINT_URL = StringField(META, "FailoverEndpointUrl")
        val FAILOVER_HOST_OVERRIDE = StringField(META, "FailoverHostOverride")

        /**
         * Runs after every field above exists but before the categories below, because companion
         * initialisers run in source order. Moving it above a field it touches would dereference a
         * null field. Of the hidden fields, only SERVER_SETTINGS has no setter in this class.
         */
        init {
            SERVER_SETTINGS.formMeta.isVisible = false
            DISCOVERY_URL.formMeta.isVisible = false
            ENDPOINT_URL.formMeta.isVisible = false
            SECURITY_POLICY.formMeta.isVisible = false
            SECURITY_MODE.formMeta.isVisible = false
            PASSWORD.formMeta.editorSource = PasswordEditorSource.getSharedInstance()
        }

        /**
         * Each Category groups fields under a resource key string for the form. MAIN holds only
         * ENABLED, so the URL, security and timeout columns are not grouped here.
         */
        @JvmField
        val MAIN = Category("ConnectionSettingsRecord.Category.Main", 0)
            .include(ENABLED)

        @JvmField
        val AUTHENTICATION_CATEGORY = Category("ConnectionSettingsRecord.Category.Authentication", 1001)
            .include(USERNAME, PASSWORD)

        /**
         * Collects the tuning columns read by the getters in the Advanced section of the class,
         * from host override through the keep-alive settings.
         */
        @JvmField
        val ADVANCED_CATEGORY = Category("ConnectionSettingsRecord.Category.Advanced", 1002, true)
            .include(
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
                KEEP_ALIVE_FAILURES_ALLOWED
            )

        /**
         * Groups all five failover columns, matching the five failover getters above, so the
         * failover switch, threshold, URLs and host override appear together.
         */
        @JvmField
        val FAILOVER_CATEGORY = Category("ConnectionSettingsRecord.Category.Failover", 1003, true).include(
            FAILOVER_ENABLED,
            FAILOVER_THRESHOLD,
            FAILOVER_DISCOVERY_URL,
            FAILOVER_ENDPOINT_URL,
            FAILOVER_HOST_OVERRIDE
        )
    }
}
