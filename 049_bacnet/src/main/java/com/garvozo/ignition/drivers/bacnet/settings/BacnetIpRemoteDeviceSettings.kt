/*
 * Stores the settings of one remote BACnet/IP device as a record in the gateway's local database.
 * Each record is keyed by the id of a generic device settings row and points to a local BACnet
 * device record. Each Kotlin property reads or writes one column through a typed field constant in
 * the companion object. The companion creates META first because every field constructor takes it,
 * so the order of declarations there matters. Defaults and range validators on the fields set the
 * starting values of new records and limit what the settings form accepts.
 */
package com.garvozo.ignition.drivers.bacnet.settings

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField
import com.garvozo.ignition.gateway.localdb.persistence.IntField
import com.garvozo.ignition.gateway.localdb.persistence.LongField
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField
import com.garvozo.ignition.gateway.localdb.persistence.StringField
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord
import org.apache.wicket.validation.validator.RangeValidator
import fenmevik.dataset.SFieldFlags

class BacnetIpRemoteDeviceSettings : PersistentRecord() {
    /**
     * Returns the shared companion META, which holds every field declared below, so the
     * persistence layer can map this record's columns.
     */
    override fun getMeta(): RecordMeta<*> = META

    var deviceSettingsId: Long
        get() = getLong(DEVICE_SETTINGS_ID)
        set(value) = setLong(DEVICE_SETTINGS_ID, value)

    var localDeviceId: Long
        get() = getLong(LOCAL_BACNET_DEVICE_SETTINGS_ID)
        set(value) = setLong(LOCAL_BACNET_DEVICE_SETTINGS_ID, value)

    /**
     * A null column reads as an empty string, so callers always get a non-null String even before
     * an address is saved.
     */
    var remoteAddress: String
        get() = getString(REMOTE_ADDRESS) ?: ""
        set(value) = setString(REMOTE_ADDRESS, value)

    var remotePort: Int
        get() = getInt(REMOTE_PORT)
        set(value) = setInt(REMOTE_PORT, value)

    var remoteDeviceNumber: Int
        get() = getInt(REMOTE_DEVICE_NUMBER)
        set(value) = setInt(REMOTE_DEVICE_NUMBER, value)

    var writePriority: Int
        get() = getInt(WRITE_PRIORITY)
        set(value) = setInt(WRITE_PRIORITY, value)

    var covEnabled: Boolean
        get() = getBoolean(COV_ENABLED)
        set(value) = setBoolean(COV_ENABLED, value)

    var covHeartbeatInterval: Long
        get() = getLong(COV_HEARTBEAT_INTERVAL)
        set(value) = setLong(COV_HEARTBEAT_INTERVAL, value)

    var covSubscriptionLifetime: Long
        get() = getLong(COV_SUBSCRIPTION_LIFETIME)
        set(value) = setLong(COV_SUBSCRIPTION_LIFETIME, value)

    var confirmedNotificationsEnabled: Boolean
        get() = getBoolean(CONFIRMED_NOTIFICATIONS_ENABLED)
        set(value) = setBoolean(CONFIRMED_NOTIFICATIONS_ENABLED, value)

    var discoveryTimeout: Long
        get() = getLong(DISCOVERY_TIMEOUT)
        set(value) = setLong(DISCOVERY_TIMEOUT, value)

    companion object {
        @JvmField
        val META: RecordMeta<BacnetIpRemoteDeviceSettings> = RecordMeta(
            BacnetIpRemoteDeviceSettings::class.java,
            "BacnetIpRemoteDeviceSettings"
        )

        @JvmField
        val DEVICE_SETTINGS_ID: LongField = LongField(META, "DeviceSettingsId", SFieldFlags.SPRIMARY_KEY)
        // Uses DEVICE_SETTINGS_ID as its key column, so the primary key also serves as the link to
        // the DeviceSettingsRecord. It is hidden from the form because that link is not edited by
        // hand.
        @JvmField
        val DEVICE_SETTINGS: ReferenceField<DeviceSettingsRecord> = ReferenceField(
            META, DeviceSettingsRecord.META, "DeviceSettings", DEVICE_SETTINGS_ID
        ).apply { formMeta.isVisible = false }

        @JvmField
        val LOCAL_BACNET_DEVICE_SETTINGS_ID: LongField =
            LongField(META, "LocalBacnetDeviceSettingsId", SFieldFlags.SMANDATORY)
        // Shares LOCAL_BACNET_DEVICE_SETTINGS_ID as its key column and is flagged mandatory. The
        // cast restores the declared reference type on the value that addFlag returns.
        @JvmField
        val LOCAL_BACNET_DEVICE_SETTINGS: ReferenceField<BacnetIpLocalDeviceSettings> = ReferenceField(
            META, BacnetIpLocalDeviceSettings.META, "LocalBacnetDeviceSettings", LOCAL_BACNET_DEVICE_SETTINGS_ID
        ).addFlag(SFieldFlags.SMANDATORY) as ReferenceField<BacnetIpLocalDeviceSettings>

        @JvmField
        val REMOTE_ADDRESS: StringField = StringField(META, "RemoteAddress", SFieldFlags.SMANDATORY)
        @JvmField
        val REMOTE_PORT: IntField =
            IntField(META, "RemotePort", SFieldFlags.SMANDATORY).apply {
                // New records default to 47808, and the validator limits input to the usable port
                // range 1 to 65535.
                setDefault(47808)
                formMeta.addValidator(RangeValidator(1, 65535))
            }
        @JvmField
        val REMOTE_DEVICE_NUMBER: IntField =
            IntField(META, "RemoteDeviceNumber", SFieldFlags.SMANDATORY).apply {
                setDefault(1)
            }
        @JvmField
        val WRITE_PRIORITY: IntField =
            IntField(META, "WritePriority", SFieldFlags.SMANDATORY).apply {
                setDefault(8)
                // Write priorities are limited to the 16 levels of the BACnet priority array, with
                // 8 as the default.
                formMeta.addValidator(RangeValidator(1, 16))
            }

        @JvmField
        val COV_ENABLED: BooleanField = BooleanField(META, "CovEnabled").setDefault(true)
        @JvmField
        val COV_HEARTBEAT_INTERVAL: LongField = LongField(META, "CovHeartbeatInterval").apply {
            setDefault(5L)
            // The upper bound is 10 × 24 × 60 × 60 = 864000, and 0 is allowed.
            formMeta.addValidator(RangeValidator(0L, 10L * 24L * 60L * 60L))
        }
        @JvmField
        val COV_SUBSCRIPTION_LIFETIME: LongField = LongField(META, "CovSubscriptionLifetime").apply {
            // The default is 15 × 60 = 900, and the maximum is 24 × 60 × 60 = 86400.
            setDefault(15L * 60L)
            formMeta.addValidator(RangeValidator(0L, 24L * 60L * 60L))
        }

        @JvmField
        val CONFIRMED_NOTIFICATIONS_ENABLED: BooleanField =
            BooleanField(META, "ConfirmedNotificationsEnabled").setDefault(false)

        @JvmField
        val DISCOVERY_TIMEOUT: LongField = LongField(META, "DiscoveryTimeout").apply {
            setDefault(5L)
            // The minimum of 1 rejects zero and negative values, while Long.MAX_VALUE leaves no
            // practical upper limit.
            formMeta.addValidator(RangeValidator(1L, Long.MAX_VALUE))
        }
    }
}
