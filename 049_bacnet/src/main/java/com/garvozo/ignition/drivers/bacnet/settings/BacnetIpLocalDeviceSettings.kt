/*
 * Defines the persistent record that stores the settings of one local BACnet/IP device in the
 * local database. The companion object builds the RecordMeta and then each field bound to it, with
 * its flags, defaults and form validators, and it groups the fields in one Category. Each instance
 * property reads or writes its value through the record's typed get and set calls, keyed by those
 * field objects. The getters for bindAddress, broadcastAddress and bbmdAddress turn a stored null
 * into an empty string.
 */
package com.garvozo.ignition.drivers.bacnet.settings

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField
import com.garvozo.ignition.gateway.localdb.persistence.Category
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField
import com.garvozo.ignition.gateway.localdb.persistence.IntField
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.localdb.persistence.StringField
import org.apache.wicket.validation.validator.RangeValidator
import fenmevik.dataset.SFieldFlags

class BacnetIpLocalDeviceSettings : PersistentRecord() {

    /**
     * Every instance returns the same shared META, which ties it to the field definitions in the
     * companion object.
     */
    public override fun getMeta(): RecordMeta<*> = META

    var id: Long
        get() = getLong(ID)
        set(id) = setLong(ID, id)

    var deviceName: String
        get() = getString(DEVICE_NAME)
        set(deviceName) = setString(DEVICE_NAME, deviceName)

    /**
     * An unset address reads back as an empty string rather than null, as do broadcastAddress and
     * bbmdAddress.
     */
    var bindAddress: String
        get() = getString(BIND_ADDRESS) ?: ""
        set(bindAddress) = setString(BIND_ADDRESS, bindAddress)

    var bindPort: Int
        get() = getInt(BIND_PORT)
        set(bindPort) = setInt(BIND_PORT, bindPort)

    var broadcastAddress: String
        get() = getString(BROADCAST_ADDRESS) ?: ""
        set(broadcastAddress) = setString(BROADCAST_ADDRESS, broadcastAddress)

    var networkPrefixLength: Int
        get() = getInt(NETWORK_PREFIX_LENGTH)
        set(networkPrefixLength) = setInt(NETWORK_PREFIX_LENGTH, networkPrefixLength)

    var deviceNumber: Int
        get() = getInt(DEVICE_NUMBER)
        set(deviceNumber) = setInt(DEVICE_NUMBER, deviceNumber)

    var networkNumber: Int
        get() = getInt(NETWORK_NUMBER)
        set(networkNumber) = setInt(NETWORK_NUMBER, networkNumber)

    var foreignDeviceRegistrationEnabled: Boolean
        get() = getBoolean(FOREIGN_DEVICE_REGISTRATION_ENABLED)
        set(value) = setBoolean(FOREIGN_DEVICE_REGISTRATION_ENABLED, value)

    var bbmdAddress: String
        get() = getString(BBMD_ADDRESS) ?: ""
        set(bbmdAddress) = setString(BBMD_ADDRESS, bbmdAddress)

    var bbmdPort: Int
        get() = getInt(BBMD_PORT)
        set(bbmdPort) = setInt(BBMD_PORT, bbmdPort)

    companion object {
        // META is declared first because every field constructor below receives it and companion
        // properties initialize in declaration order; if it were moved lower, the fields would be
        // given a null META. @JvmField exposes each of these as a static field to Java callers.
        @JvmField
        val META: RecordMeta<BacnetIpLocalDeviceSettings> =
            RecordMeta(BacnetIpLocalDeviceSettings::class.java, "BacnetIpLocalDeviceSettings")

        @JvmField
        val ID: IdentityField = IdentityField(META)

        // The device name is mandatory and descriptive, and setUnique(true) flags it as unique
        // across records.
        @JvmField
        val DEVICE_NAME: StringField =
            StringField(META, "DeviceName", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE)
                .apply { setUnique(true) }

        @JvmField
        val BIND_ADDRESS: StringField =
            StringField(META, "BindAddress", SFieldFlags.SMANDATORY)

        // The port defaults to 47808, and the form accepts only 1 to 65535, the range of a UDP
        // port number.
        @JvmField
        val BIND_PORT: IntField =
            IntField(META, "BindPort", SFieldFlags.SMANDATORY)
                .apply { setDefault(47808) }
                .apply { formMeta.addValidator(RangeValidator(1, 65535)) }

        @JvmField
        val BROADCAST_ADDRESS: StringField =
            StringField(META, "BroadcastAddress", SFieldFlags.SMANDATORY)

        @JvmField
        val NETWORK_PREFIX_LENGTH: IntField =
            IntField(META, "NetworkPrefixLength", SFieldFlags.SMANDATORY)
                .apply { setDefault(24) }
                .apply { formMeta.addValidator(RangeValidator(0, 32)) }

        @JvmField
        val DEVICE_NUMBER: IntField =
            IntField(META, "DeviceNumber", SFieldFlags.SMANDATORY)
                .apply { setDefault(1000) }

        @JvmField
        val NETWORK_NUMBER: IntField =
            IntField(META, "NetworkNumber", SFieldFlags.SMANDATORY)
                .apply { setDefault(1) }

        // This field and the two BBMD fields below carry no mandatory flag, unlike all the fields
        // above, so a record can leave them unset; registration itself defaults to false.
        @JvmField
        val FOREIGN_DEVICE_REGISTRATION_ENABLED: BooleanField =
            BooleanField(META, "ForeignDeviceRegistrationEnabled")
                .setDefault(false)

        @JvmField
        val BBMD_ADDRESS: StringField =
            StringField(META, "BbmdAddress")

        @JvmField
        val BBMD_PORT: IntField =
            IntField(META, "BbmdPort")
                .setDefault(47808)

        // The category groups all ten editable fields, leaving out ID.
        @JvmField
        val General: Category =
            Category("BacnetIpLocalDeviceSettings.Category.LocalDeviceSettings", 1001)
                .include(
                    DEVICE_NAME,
                    BIND_ADDRESS,
                    BIND_PORT,
                    BROADCAST_ADDRESS,
                    NETWORK_PREFIX_LENGTH,
                    DEVICE_NUMBER,
                    NETWORK_NUMBER,
                    FOREIGN_DEVICE_REGISTRATION_ENABLED,
                    BBMD_ADDRESS,
                    BBMD_PORT
                )
    }
}
