package com.garvozo.ignition.gateway.opcua.server.api

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField
import com.garvozo.ignition.gateway.localdb.persistence.Category
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.localdb.persistence.StringField
import org.apache.wicket.validation.IValidator
import org.apache.wicket.validation.ValidationError
import fenmevik.dataset.SFieldFlags

/**
 * Contains the settings common to all devices.
 */
@Suppress("UNUSED")
open class DeviceSettingsRecord : PersistentRecord() {

    /**
     * All instances share one static META, so subclasses needing their own table must override
     * this.
     */
    override fun getMeta(): RecordMeta<*> {
        return META
    }

    /**
     * The record identity field of the instance.
     */
    val id: Long
        get() = getLong(ID)

    /**
     * The `typeId` of the device profile.
     */
    var type: String
        get() = getString(TYPE)
        set(value) {
            // Type is mandatory and hidden from the form, so it must be set in code before the
            // record is saved.
            setString(TYPE, value)
        }

    /**
     * The name of the device.
     */
    var name: String
        get() = getString(NAME)
        set(value) {
            setString(NAME, value)
        }

    /**
     * An optional description of the device.
     */
    var description: String?
        get() = getString(DESCRIPTION)
        set(description) {
            setString(DESCRIPTION, description)
        }

    /**
     * Controls whether this device will be started up when the server starts.
     */
    var enabled: Boolean
        get() = getBoolean(ENABLED)
        set(enabled) {
            setBoolean(ENABLED, enabled)
        }

    /**
     * Field definitions live here so they are created once and registered against META at class
     * load.
     */
    companion object {
        @JvmField
        val META: RecordMeta<DeviceSettingsRecord> = RecordMeta(
            DeviceSettingsRecord::class.java,
            "DeviceSettings"
        )

        /**
         * The record identity field of the instance.
         */
        @JvmField
        val ID = IdentityField(META)

        /**
         * The name of the device.
         */
        @JvmField
        val NAME: StringField = StringField(
            META,
            "Name",
            SFieldFlags.SMANDATORY,
            SFieldFlags.SDESCRIPTIVE
        ).apply {
            // Device names are unique across all device records.
            isUnique = true
            // Rejects any name containing a backslash; null or non-string values pass this check
            // and are left to the mandatory flag.
            addValidator(IValidator<String> { validatable ->
                val value: Any? = validatable.value
                val s = value as? String
                if (s != null && s.contains("\\"))
                    validatable.error(ValidationError("Name must not contain backslash characters."))
            })
        }

        /**
         * The `typeId` of the device profile.
         */
        @JvmField
        val TYPE = StringField(
            META,
            "Type",
            SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE
        ).apply {
            // Hidden because the type is chosen when the device is created, not edited afterwards.
            formMeta.isVisible = false
        }

        /**
         * An optional description of the device.
         */
        @JvmField
        val DESCRIPTION = StringField(META, "Description", SFieldFlags.SDESCRIPTIVE).apply {
            // Defaults to empty rather than null, although the getter still permits null.
            default = ""
        }

        /**
         * Controls whether this device will be started up when the server starts.
         */
        @JvmField
        val ENABLED = BooleanField(META, "Enabled", SFieldFlags.SDESCRIPTIVE).apply {
            // New devices start when the server starts unless disabled.
            default = true
        }

        /**
         * Groups settings into common device settings.
         */
        @JvmField
        val GENERAL_CATEGORY: Category = Category("DeviceSettingsRecord.Category.General", 1000).include(
            NAME,
            DESCRIPTION,
            ENABLED
        )
    }
}
