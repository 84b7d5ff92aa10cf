/*
 * Defines the stored schema for OPC UA server settings as a persistent record. The companion
 * object holds one RecordMeta, named OpcUaServerSettings, and one field descriptor per column,
 * each registered against that META. Defaults and the mandatory flag are set when each descriptor
 * is built. Each instance property reads or writes its column through the PersistentRecord getters
 * and setters, keyed by the matching descriptor.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField
import com.garvozo.ignition.gateway.localdb.persistence.IntField
import com.garvozo.ignition.gateway.localdb.persistence.LongField
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField
import com.garvozo.ignition.gateway.localdb.persistence.StringField
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord

import fenmevik.dataset.SFieldFlags.SMANDATORY

class OpcUaServerSettingsRecord() : PersistentRecord() {
    /**
     * Every instance returns the same companion META, so all records share one schema.
     */
    override fun getMeta(): RecordMeta<*> = META

    companion object {
        @JvmField
        val META = RecordMeta(OpcUaServerSettingsRecord::class.java, "OpcUaServerSettings")

        @JvmField
        val ID = IdentityField(META)

        /**
         * BindPort is mandatory and defaults to 62541 for new records.
         */
        @JvmField
        val BIND_PORT: IntField = IntField(META, "BindPort", SMANDATORY).apply { setDefault(62541) }

        @JvmField
        val BIND_ADDRESS_LIST: StringField = StringField(META, "BindAddressList", SMANDATORY).apply {
            setDefault("localhost")
        }

        @JvmField
        val ENDPOINT_ADDRESS_LIST: StringField = StringField(META, "EndpointAddressList", SMANDATORY).apply {
            // The default is stored as one comma-separated string of two angle-bracketed tokens,
            // exactly as written.
            setDefault("<hostname>, <localhost>")
        }

        @JvmField
        val SECURITY_POLICY_LIST: StringField = StringField(META, "SecurityPolicyList", SMANDATORY).apply {
            setDefault("Basic256Sha256")
        }

        @JvmField
        val BACKUP_BIND_ADDRESS_LIST: StringField = StringField(META, "BackupBindAddressList", SMANDATORY).apply {
            setDefault("localhost")
        }

        @JvmField
        val BACKUP_ENDPOINT_ADDRESS_LIST: StringField = StringField(META, "BackupEndpointAddressList", SMANDATORY).apply {
            setDefault("<hostname>, <localhost>")
        }

        /**
         * Unlike the apply form above, this chains setDefault directly, which relies on setDefault
         * returning the BooleanField itself.
         */
        @JvmField
        val READ_ONLY_WHEN_INACTIVE_NODE: BooleanField = BooleanField(META, "ReadOnlyWhenInactiveNode").setDefault(false)

        /**
         * This field has neither the mandatory flag nor a default, so the column may be unset.
         */
        @JvmField
        val MASTER_APPLICATION_URI: StringField = StringField(META, "MasterApplicationUri")

        @JvmField
        val BACKUP_APPLICATION_URI: StringField = StringField(META, "BackupApplicationUri")

        @JvmField
        val ANONYMOUS_ACCESS_ALLOWED: BooleanField = BooleanField(META, "AnonymousAccessAllowed").apply { setDefault(false) }

        /**
         * This mandatory key has no default, so a record needs an explicit value before it is
         * saved.
         */
        @JvmField
        val AUTH_PROFILE_ID: LongField = LongField(META, "AuthProfileId", SMANDATORY)

        /**
         * The reference resolves to a UserSourceProfileRecord through the key held in
         * AUTH_PROFILE_ID, so both fields describe one link.
         */
        @JvmField
        val AUTH_PROFILE: ReferenceField<UserSourceProfileRecord> = ReferenceField(META, UserSourceProfileRecord.META, "AuthProfile", AUTH_PROFILE_ID)

        @JvmField
        val EXPOSED_TAGS_ENABLED: BooleanField = BooleanField(META, "ExposedTagsEnabled").setDefault(false)

        /**
         * MaxSessionCount is optional and defaults to 100.
         */
        @JvmField
        val MAX_SESSION_COUNT: IntField = IntField(META, "MaxSessionCount").setDefault(100)
    }

    /**
     * The id reads and writes the IdentityField column.
     */
    var id: Long
        get() = getLong(ID)
        set(value) = setLong(ID, value)

    var bindPort: Int
        get() = getInt(BIND_PORT)
        set(value) = setInt(BIND_PORT, value)

    var bindAddressList: String
        get() = getString(BIND_ADDRESS_LIST)
        set(value) = setString(BIND_ADDRESS_LIST, value)

    var endpointAddressList: String
        get() = getString(ENDPOINT_ADDRESS_LIST)
        set(value) = setString(ENDPOINT_ADDRESS_LIST, value)

    var backupBindAddressList: String
        get() = getString(BACKUP_BIND_ADDRESS_LIST)
        set(value) = setString(BACKUP_BIND_ADDRESS_LIST, value)

    var backupEndpointAddressList: String
        get() = getString(BACKUP_ENDPOINT_ADDRESS_LIST)
        set(value) = setString(BACKUP_ENDPOINT_ADDRESS_LIST, value)

    /**
     * An unset column reads as an empty string, so callers of this property never see null.
     */
    var masterApplicationUri: String
        get() = getString(MASTER_APPLICATION_URI) ?: ""
        set(value) = setString(MASTER_APPLICATION_URI, value)

    /**
     * The same empty-string fallback applies here, because BackupApplicationUri is also optional
     * with no default.
     */
    var backupApplicationUri: String
        get() = getString(BACKUP_APPLICATION_URI) ?: ""
        set(value) = setString(BACKUP_APPLICATION_URI, value)

    var securityPolicyList: String
        get() = getString(SECURITY_POLICY_LIST)
        set(value) = setString(SECURITY_POLICY_LIST, value)

    var anonymousAccessAllowed: Boolean
        get() = getBoolean(ANONYMOUS_ACCESS_ALLOWED)
        set(value) = setBoolean(ANONYMOUS_ACCESS_ALLOWED, value)

    /**
     * This is the raw key behind AUTH_PROFILE; changing it changes which profile the reference
     * resolves to.
     */
    var authProfileId: Long
        get() = getLong(AUTH_PROFILE_ID)
        set(value) = setLong(AUTH_PROFILE_ID, value)

    var exposedTagsEnabled: Boolean
        get() = getBoolean(EXPOSED_TAGS_ENABLED)
        set(value) = setBoolean(EXPOSED_TAGS_ENABLED, value)

    var maxSessionCount: Int
        get() = getInt(MAX_SESSION_COUNT)
        set(value) = setInt(MAX_SESSION_COUNT, value)

    var readOnlyWhenInactiveNode: Boolean
        get() = getBoolean(READ_ONLY_WHEN_INACTIVE_NODE)
        set(value) = setBoolean(READ_ONLY_WHEN_INACTIVE_NODE, value)
}
