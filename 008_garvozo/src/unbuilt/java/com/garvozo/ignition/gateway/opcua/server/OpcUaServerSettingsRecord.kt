/*
 * Defines a stored settings record for the OPC UA server. The companion's META names the record
 * type "OpcUaServerSettings". Each field object is built against META with a column name, a
 * default and sometimes form visibility. The instance accessors read and write values through the
 * inherited typed getters and setters, keyed by those field objects, and Category objects group
 * the fields into four sections. Companion properties initialize in declaration order, so META
 * must come first, AUTH_PROFILE_ID must come before AUTH_PROFILE, and every field must come before
 * any category that includes it, or the later reference would see null.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.common.model.PlatformEdition
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField
import com.garvozo.ignition.gateway.localdb.persistence.Category
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField
import com.garvozo.ignition.gateway.localdb.persistence.IntField
import com.garvozo.ignition.gateway.localdb.persistence.LongField
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField
import com.garvozo.ignition.gateway.localdb.persistence.StringField
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord
import fenmevik.dataset.SFieldFlags

/**
 * Each accessor pair passes one companion field object to the typed call that matches it; for
 * example, getBindPort reads BIND_PORT with getInt because BIND_PORT is an IntField.
 */
class OpcUaServerSettingsRecord : PersistentRecord() {
    /**
     * Every instance returns the same shared META, so all records have one field layout.
     */
    override fun getMeta(): RecordMeta<*> = META

    fun getId(): Long = getLong(ID)
    fun setId(id: Long) = setLong(ID, id)

    fun getBindPort(): Int = getInt(BIND_PORT)
    fun setBindPort(bindPort: Int) = setInt(BIND_PORT, bindPort)

    fun getBindAddressList(): String = getString(BIND_ADDRESS_LIST)
    fun setBindAddressList(bindAddressList: String) = setString(BIND_ADDRESS_LIST, bindAddressList)

    fun getEndpointAddressList(): String = getString(ENDPOINT_ADDRESS_LIST)
    fun setEndpointAddressList(endpointAddressList: String) = setString(ENDPOINT_ADDRESS_LIST, endpointAddressList)

    fun getBackupBindAddressList(): String = getString(BACKUP_BIND_ADDRESS_LIST)
    fun setBackupBindAddressList(backupBindAddressList: String) = setString(BACKUP_BIND_ADDRESS_LIST, backupBindAddressList)

    fun getBackupEndpointAddressList(): String = getString(BACKUP_ENDPOINT_ADDRESS_LIST)
    fun setBackupEndpointAddressList(backupEndpointAddressList: String) = setString(BACKUP_ENDPOINT_ADDRESS_LIST, backupEndpointAddressList)

    fun getSecurityPolicyList(): String = getString(SECURITY_POLICY_LIST)
    fun setSecurityPolicyList(securityPolicyList: String) = setString(SECURITY_POLICY_LIST, securityPolicyList)

    fun getAnonymousAccessAllowed(): Boolean = getBoolean(ANONYMOUS_ACCESS_ALLOWED)
    fun setAnonymousAccessAllowed(anonymousAccessAllowed: Boolean) = setBoolean(ANONYMOUS_ACCESS_ALLOWED, anonymousAccessAllowed)

    /**
     * Holds the raw profile key; AUTH_PROFILE is constructed over this same field rather than a
     * separate one.
     */
    fun getAuthProfileId(): Long = getLong(AUTH_PROFILE_ID)
    fun setAuthProfileId(authProfileId: Long) = setLong(AUTH_PROFILE_ID, authProfileId)

    fun getExposedTagsEnabled(): Boolean = getBoolean(EXPOSED_TAGS_ENABLED)
    fun setExposedTagsEnabled(exposedTagsEnabled: Boolean) = setBoolean(EXPOSED_TAGS_ENABLED, exposedTagsEnabled)

    fun getReadOnlyWhenInactiveNode(): Boolean = getBoolean(READ_ONLY_WHEN_INACTIVE_NODE)
    fun setReadOnlyWhenInactiveNode(readOnlyWhenInactiveNode: Boolean) = setBoolean(READ_ONLY_WHEN_INACTIVE_NODE, readOnlyWhenInactiveNode)

    companion object {
        @JvmField
        val META: RecordMeta<OpcUaServerSettingsRecord> = RecordMeta(
            OpcUaServerSettingsRecord::class.java, "OpcUaServerSettings"
        )

        @JvmField
        val ID: IdentityField = IdentityField(META)

        @JvmField
        val BIND_PORT: IntField = IntField(META, "BindPort").apply {
            // A record whose port is never set falls back to 62541.
            setDefault(62541)
        }

        @JvmField
        val BIND_ADDRESS_LIST: StringField = StringField(META, "BindAddressList").apply {
            setDefault("localhost")
            // PlatformEdition.isEdge() is checked only once, when the companion initializes; on
            // that edition the field is only hidden from the form and still keeps its localhost
            // default.
            if (PlatformEdition.isEdge()) {
                formMeta.setVisible(false)
            }
        }

        @JvmField
        val ENDPOINT_ADDRESS_LIST: StringField = StringField(META, "EndpointAddressList").apply {
            setDefault("<hostname>, <localhost>")
            if (PlatformEdition.isEdge()) {
                formMeta.setVisible(false)
            }
        }

        @JvmField
        val SECURITY_POLICY_LIST: StringField = StringField(META, "SecurityPolicyList").apply {
            setDefault("Basic256Sha256")
        }

        @JvmField
        val BACKUP_BIND_ADDRESS_LIST: StringField = StringField(META, "BackupBindAddressList").apply {
            setDefault("localhost")
            if (PlatformEdition.isEdge()) {
                formMeta.setVisible(false)
            }
        }

        @JvmField
        val BACKUP_ENDPOINT_ADDRESS_LIST: StringField = StringField(META, "BackupEndpointAddressList").apply {
            setDefault("<hostname>, <localhost>")
            if (PlatformEdition.isEdge()) {
                formMeta.setVisible(false)
            }
        }

        // Here setDefault is chained and its result is assigned, which works because it returns
        // the BooleanField; the apply form used for the other fields discards that return value.
        @JvmField
        val READ_ONLY_WHEN_INACTIVE_NODE: BooleanField = BooleanField(META, "ReadOnlyWhenInactiveNode").setDefault(false)

        @JvmField
        val ANONYMOUS_ACCESS_ALLOWED: BooleanField = BooleanField(META, "AnonymousAccessAllowed").apply {
            setDefault(false)
        }

        // This is the only field marked SMANDATORY, and it has no default, unlike the other value
        // fields.
        @JvmField
        val AUTH_PROFILE_ID: LongField = LongField(META, "AuthProfileId", SFieldFlags.SMANDATORY)

        // Ties AUTH_PROFILE_ID to UserSourceProfileRecord.META; the auth category lists this
        // reference, not the raw id.
        @JvmField
        val AUTH_PROFILE: ReferenceField<UserSourceProfileRecord> = ReferenceField(META, UserSourceProfileRecord.META, "AuthProfile", AUTH_PROFILE_ID)

        @JvmField
        val EXPOSED_TAGS_ENABLED: BooleanField = BooleanField(META, "ExposedTagsEnabled").setDefault(false)

        // ID and AUTH_PROFILE_ID are in no category, so AUTH_PROFILE_ID is grouped only through
        // AUTH_PROFILE.
        @JvmField
        val CATEGORY_ENDPOINT: Category = Category("OpcUaServerSettingsRecord.Category.Endpoint", 1000).apply {
            include(
                BIND_PORT,
                BIND_ADDRESS_LIST,
                ENDPOINT_ADDRESS_LIST,
                SECURITY_POLICY_LIST
            )
        }

        @JvmField
        val CATEGORY_AUTH: Category = Category("OpcUaServerSettingsRecord.Category.Auth", 1001).apply {
            include(
                ANONYMOUS_ACCESS_ALLOWED,
                AUTH_PROFILE
            )
        }

        // Advanced and Redundancy pass a third argument of true, which Endpoint and Auth leave
        // out.
        @JvmField
        val CATEGORY_ADVANCED: Category = Category("OpcUaServerSettingsRecord.Category.Advanced", 1002, true).apply {
            include(
                EXPOSED_TAGS_ENABLED
            )
        }

        // Groups both backup address lists with READ_ONLY_WHEN_INACTIVE_NODE, all of which are
        // declared above and so are already initialized here.
        @JvmField
        val CATEGORY_REDUNDANCY: Category = Category("OpcUaServerSettingsRecord.Category.Redundancy", 1003, true).apply {
            include(
                BACKUP_BIND_ADDRESS_LIST,
                BACKUP_ENDPOINT_ADDRESS_LIST,
                READ_ONLY_WHEN_INACTIVE_NODE
            )
        }
    }
}
