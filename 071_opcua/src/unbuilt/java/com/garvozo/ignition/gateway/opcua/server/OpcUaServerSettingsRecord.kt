/*
 * Stores the OPC UA server's settings as one persistent record, with each typed property reading
 * or writing its column through the PersistentRecord accessors keyed by the field descriptors in
 * the companion object. The companion builds META first, and every field registers itself against
 * it, so the descriptors and their defaults and validators exist once the class is loaded. The
 * four Category objects then group the port, addresses, security policies, authentication, session
 * limits and backup-node settings for the settings form. Two validators check input: one on the
 * port range and one on each entry of the security policy list.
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
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord

import java.io.Serializable

import org.apache.wicket.validation.IValidatable
import org.apache.wicket.validation.IValidator
import org.apache.wicket.validation.ValidationError
import org.apache.wicket.validation.validator.RangeValidator
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy

import fenmevik.dataset.SFieldFlags

class OpcUaServerSettingsRecord() : PersistentRecord() {

    /**
     * Returns the shared META so the persistence layer resolves this record's columns through the
     * same descriptors that the properties use.
     */
    override fun getMeta(): RecordMeta<*> {
        return META
    }

    var id: Long
        get() = getLong(ID)
        set(value) {
            setLong(ID, value)
        }

    var bindPort: Int
        get() = getInt(BIND_PORT)
        set(value) {
            setInt(BIND_PORT, value)
        }
    var bindAddressList: String
        get() = getString(BIND_ADDRESS_LIST)
        set(value) {
            setString(BIND_ADDRESS_LIST, value)
        }
    var endpointAddressList: String
        get() = getString(ENDPOINT_ADDRESS_LIST)
        set(value) {
            setString(ENDPOINT_ADDRESS_LIST, value)
        }
    var backupBindAddressList: String
        get() = getString(BACKUP_BIND_ADDRESS_LIST)
        set(value) {
            setString(BACKUP_BIND_ADDRESS_LIST, value)
        }
    var backupEndpointAddressList: String
        get() = getString(BACKUP_ENDPOINT_ADDRESS_LIST)
        set(value) {
            setString(BACKUP_ENDPOINT_ADDRESS_LIST, value)
        }
    /**
     * A null column becomes an empty string, so callers never see null here; the same applies to
     * the backup URI below.
     */
    var masterApplicationUri: String
        get() = getString(MASTER_APPLICATION_URI) ?: ""
        set(value) {
            setString(MASTER_APPLICATION_URI, value)
        }
    var backupApplicationUri: String
        get() = getString(BACKUP_APPLICATION_URI) ?: ""
        set(value) {
            setString(BACKUP_APPLICATION_URI, value)
        }
    var securityPolicyList: String
        get() = getString(SECURITY_POLICY_LIST)
        set(value) {
            setString(SECURITY_POLICY_LIST, value)
        }

    var anonymousAccessAllowed: Boolean
        get() = getBoolean(ANONYMOUS_ACCESS_ALLOWED)
        set(value) {
            setBoolean(ANONYMOUS_ACCESS_ALLOWED, value)
        }
    /**
     * Holds the raw key; AUTH_PROFILE below resolves it to a UserSourceProfileRecord, and the form
     * exposes that reference rather than this number.
     */
    var authProfileId: Long
        get() = getLong(AUTH_PROFILE_ID)
        set(value) {
            setLong(AUTH_PROFILE_ID, value)
        }

    var exposedTagsEnabled: Boolean
        get() = getBoolean(EXPOSED_TAGS_ENABLED)
        set(value) {
            setBoolean(EXPOSED_TAGS_ENABLED, value)
        }
    var maxSessionCount: Int
        get() = getInt(MAX_SESSION_COUNT)
        set(value) {
            setInt(MAX_SESSION_COUNT, value)
        }
    var readOnlyWhenInactiveNode: Boolean
        get() = getBoolean(READ_ONLY_WHEN_INACTIVE_NODE)
        set(value) {
            setBoolean(READ_ONLY_WHEN_INACTIVE_NODE, value)
        }

    companion object {
        @JvmField
        val META = RecordMeta(OpcUaServerSettingsRecord::class.java, "OpcUaServerSettings")

        @JvmField
        val ID = IdentityField(META)

        @JvmField
        val BIND_PORT = IntField(META, "BindPort", SFieldFlags.SMANDATORY).apply {
            // The range check is inclusive, so 1 and 65535 pass and 0 fails.
            setDefault(62541)
            addValidator(RangeValidator(1, 65535))
        }

        @JvmField
        val BIND_ADDRESS_LIST =
            StringField(
                META, "BindAddressList", SFieldFlags.SMANDATORY
            ).apply {
                setDefault("localhost")
                // The condition is evaluated once, when the companion is initialised, so a later
                // change to edition or licence state does not re-show the field; the same test
                // hides the other three address fields.
                if (PlatformEdition.isEdge() && OpcUaModule.isLicensed() && !OpcUaModule.isIiotEdition()) {
                    formMeta.isVisible = false
                }
            }

        @JvmField
        val ENDPOINT_ADDRESS_LIST =
            StringField(
                META, "EndpointAddressList", SFieldFlags.SMANDATORY
            ).apply {
                // The placeholder text is stored literally as the default and is not expanded by
                // this record.
                setDefault("<hostname>, <localhost>")
                if (PlatformEdition.isEdge() && OpcUaModule.isLicensed() && !OpcUaModule.isIiotEdition()) {
                    formMeta.isVisible = false
                }
            }

        @JvmField
        val SECURITY_POLICY_LIST = StringField(
            META, "SecurityPolicyList", SFieldFlags.SMANDATORY
        ).apply {
            setDefault("Basic256Sha256")

            addValidator(
                object : IValidator<String>, Serializable {
                    override fun validate(validatable: IValidatable<String>) {
                        // A null value becomes an empty string, which yields an empty list and
                        // therefore no errors.
                        val value = validatable.value as? String ?: ""

                        fun commaSeparatedList(v: String): List<String> {
                            // Splits on commas, trims, and drops blank entries, so
                            // "Basic256Sha256, None," gives ["Basic256Sha256", "None"].
                            return v.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                        }

                        val list = commaSeparatedList(value)

                        // Each rejected entry adds its own error, so every invalid name is
                        // reported, not just the first.
                        for (spNameOrUri in list) {
                            try {
                                // Only the result of the lookup is checked; any exception, not
                                // just an unknown name, counts as invalid.
                                SecurityPolicy.valueOf(spNameOrUri)
                            } catch (e: Exception) {
                                validatable.error(
                                    ValidationError("invalid SecurityPolicy: $spNameOrUri")
                                )
                            }
                        }
                    }
                }
            )
        }

        @JvmField
        val BACKUP_BIND_ADDRESS_LIST = StringField(
            META, "BackupBindAddressList", SFieldFlags.SMANDATORY
        ).apply {
            setDefault("localhost")
            if (PlatformEdition.isEdge() &&
                OpcUaModule.isLicensed() &&
                !OpcUaModule.isIiotEdition()
            ) {
                formMeta.isVisible = false
            }
        }

        @JvmField
        val BACKUP_ENDPOINT_ADDRESS_LIST = StringField(
            META, "BackupEndpointAddressList", SFieldFlags.SMANDATORY
        ).apply {
            setDefault("<hostname>, <localhost>")
            if (PlatformEdition.isEdge() && OpcUaModule.isLicensed() && !OpcUaModule.isIiotEdition()) {
                formMeta.isVisible = false
            }
        }

        /**
         * Here setDefault's return value is assigned directly instead of using apply; this also
         * happens for EXPOSED_TAGS_ENABLED and MAX_SESSION_COUNT.
         */
        @JvmField
        val READ_ONLY_WHEN_INACTIVE_NODE = BooleanField(
            META, "ReadOnlyWhenInactiveNode"
        ).setDefault(false)

        @JvmField
        val MASTER_APPLICATION_URI =
            StringField(
                META, "MasterApplicationUri"
            )

        @JvmField
        val BACKUP_APPLICATION_URI =
            StringField(
                META, "BackupApplicationUri"
            )

        @JvmField
        val ANONYMOUS_ACCESS_ALLOWED = BooleanField(
            META, "AnonymousAccessAllowed"
        ).apply {
            setDefault(false)
        }

        @JvmField
        val AUTH_PROFILE_ID = LongField(
            META, "AuthProfileId", SFieldFlags.SMANDATORY
        )

        /**
         * Binds AUTH_PROFILE_ID as the foreign key to a UserSourceProfileRecord, so the mandatory
         * ID must name an existing profile.
         */
        @JvmField
        val AUTH_PROFILE = ReferenceField(
            META, UserSourceProfileRecord.META, "AuthProfile", AUTH_PROFILE_ID
        )

        @JvmField
        val EXPOSED_TAGS_ENABLED = BooleanField(
            META, "ExposedTagsEnabled"
        ).setDefault(false)

        @JvmField
        val MAX_SESSION_COUNT = IntField(
            META, "MaxSessionCount"
        ).setDefault(100)

        /**
         * ID and AUTH_PROFILE_ID are in no category, so they are not laid out as form fields; the
         * numbers 1000 to 1003 differ for each group.
         */
        @JvmField
        val CATEGORY_ENDPOINT = Category(
            "OpcUaServerSettingsRecord.Category.Endpoint", 1000
        ).apply {
            include(
                BIND_PORT,
                BIND_ADDRESS_LIST,
                ENDPOINT_ADDRESS_LIST,
                SECURITY_POLICY_LIST,
            )
        }

        @JvmField
        val CATEGORY_AUTH = Category(
            "OpcUaServerSettingsRecord.Category.Auth", 1001
        ).apply {
            include(
                ANONYMOUS_ACCESS_ALLOWED,
                AUTH_PROFILE
            )
        }

        @JvmField
        val CATEGORY_ADVANCED = Category(
            "OpcUaServerSettingsRecord.Category.Advanced", 1002, true
        ).apply {
            include(
                EXPOSED_TAGS_ENABLED,
                MAX_SESSION_COUNT,
            )
        }

        @JvmField
        val CATEGORY_REDUNDANCY = Category(
            "OpcUaServerSettingsRecord.Category.Redundancy", 1003, true
        ).apply {
            include(
                BACKUP_BIND_ADDRESS_LIST,
                BACKUP_ENDPOINT_ADDRESS_LIST,
                READ_ONLY_WHEN_INACTIVE_NODE,
                MASTER_APPLICATION_URI,
                BACKUP_APPLICATION_URI,
            )
        }
    }
}
