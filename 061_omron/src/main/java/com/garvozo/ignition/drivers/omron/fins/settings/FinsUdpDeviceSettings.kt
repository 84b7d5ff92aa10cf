/*
 * Defines the persisted settings record for a FINS-over-UDP device. The companion object declares
 * one field descriptor per column, all registered against a shared RecordMeta. The instance
 * properties read and write those columns through the PersistentRecord accessors. The record is
 * linked to a generic DeviceSettingsRecord through its primary key.
 */
package com.garvozo.ignition.drivers.omron.fins.settings

import com.garvozo.ignition.gateway.localdb.persistence.IntField
import com.garvozo.ignition.gateway.localdb.persistence.LongField
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField
import com.garvozo.ignition.gateway.localdb.persistence.StringField
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord

import kotlin.jvm.JvmField

import fenmevik.dataset.SFieldFlags.SMANDATORY
import fenmevik.dataset.SFieldFlags.SPRIMARY_KEY

/**
 * Properties hold no state of their own; each getter and setter passes straight through to record
 * storage keyed by its companion field.
 */
class FinsUdpDeviceSettings : PersistentRecord() {
    companion object {
        /**
         * META must stay first because companion members initialize in textual order, and every
         * field below passes META to its constructor.
         */
        @JvmField
        val META = RecordMeta(FinsUdpDeviceSettings::class.java, "FinsUdpDeviceSettings")

        /**
         * Primary key column; the reference field below is built on it, so it must be declared
         * before that reference.
         */
        @JvmField
        val DEVICE_SETTINGS_ID = LongField(META, "DeviceSettingsId", SPRIMARY_KEY)

        /**
         * Links this record to a DeviceSettingsRecord row by reusing DEVICE_SETTINGS_ID as the
         * join key, so each FINS settings row belongs to exactly one generic device settings row.
         */
        @JvmField
        val DEVICE_SETTINGS: ReferenceField<DeviceSettingsRecord> =
            ReferenceField(META, DeviceSettingsRecord.META, "DeviceSettings", DEVICE_SETTINGS_ID)

        /**
         * Both address fields are mandatory but, unlike every other column, get no default, so a
         * caller must supply them before the record is complete.
         */
        @JvmField
        val BIND_ADDRESS = StringField(META, "BindAddress", SMANDATORY)

        /**
         * Local and remote ports both default to 9600.
         */
        @JvmField
        val BIND_PORT = IntField(META, "BindPort", SMANDATORY).apply { setDefault(9600) }

        @JvmField
        val REMOTE_ADDRESS = StringField(META, "RemoteAddress", SMANDATORY)

        @JvmField
        val REMOTE_PORT = IntField(META, "RemotePort", SMANDATORY).apply { setDefault(9600) }

        /**
         * Declared as a LongField with a Long default (2000L), so the value must be read through
         * getLong rather than getInt.
         */
        @JvmField
        val TIMEOUT = LongField(META, "Timeout", SMANDATORY).apply { setDefault(2000L) }

        /**
         * Source and destination network, node and unit all default to 0.
         */
        @JvmField
        val SOURCE_NETWORK = IntField(META, "SourceNetwork", SMANDATORY).apply { setDefault(0) }

        @JvmField
        val SOURCE_NODE = IntField(META, "SourceNode", SMANDATORY).apply { setDefault(0) }

        @JvmField
        val SOURCE_UNIT = IntField(META, "SourceUnit", SMANDATORY).apply { setDefault(0) }

        @JvmField
        val DESTINATION_NETWORK = IntField(META, "DestinationNetwork", SMANDATORY).apply { setDefault(0) }

        @JvmField
        val DESTINATION_NODE = IntField(META, "DestinationNode", SMANDATORY).apply { setDefault(0) }

        @JvmField
        val DESTINATION_UNIT = IntField(META, "DestinationUnit", SMANDATORY).apply { setDefault(0) }

        @JvmField
        val CONCURRENT_REQUESTS = IntField(META, "ConcurrentRequests", SMANDATORY).apply { setDefault(2) }

        /**
         * Here setDefault's return value is assigned directly, which compiles against the declared
         * IntField type. The fields that use apply also yield the field itself, so both forms
         * produce the same descriptor.
         */
        @JvmField
        val MAX_REQUEST_SIZE: IntField = IntField(META, "MaxRequestSize", SMANDATORY).setDefault(240)

        @JvmField
        val MAX_GAP_SIZE: IntField = IntField(META, "MaxGapSize", SMANDATORY).setDefault(0)

        @JvmField
        val WRITE_PRIORITY_RATIO = IntField(META, "WritePriorityRatio", SMANDATORY).apply { setDefault(5) }
    }

    /**
     * Returning the shared META lets the persistence layer resolve every column above against one
     * metadata instance.
     */
    override fun getMeta(): RecordMeta<*> = META

    /**
     * Declared nullable, matching the String? type of the accessor. The port and numeric
     * properties below are non-null Int or Long.
     */
    var bindAddress: String?
        get() = getString(BIND_ADDRESS)
        set(value) = setString(BIND_ADDRESS, value)

    var bindPort: Int
        get() = getInt(BIND_PORT)
        set(value) = setInt(BIND_PORT, value)

    var remoteAddress: String?
        get() = getString(REMOTE_ADDRESS)
        set(value) = setString(REMOTE_ADDRESS, value)

    var remotePort: Int
        get() = getInt(REMOTE_PORT)
        set(value) = setInt(REMOTE_PORT, value)

    var timeout: Long
        get() = getLong(TIMEOUT)
        set(value) = setLong(TIMEOUT, value)

    var sourceNetwork: Int
        get() = getInt(SOURCE_NETWORK)
        set(value) = setInt(SOURCE_NETWORK, value)

    var sourceNode: Int
        get() = getInt(SOURCE_NODE)
        set(value) = setInt(SOURCE_NODE, value)

    var sourceUnit: Int
        get() = getInt(SOURCE_UNIT)
        set(value) = setInt(SOURCE_UNIT, value)

    var destinationNetwork: Int
        get() = getInt(DESTINATION_NETWORK)
        set(value) = setInt(DESTINATION_NETWORK, value)

    var destinationNode: Int
        get() = getInt(DESTINATION_NODE)
        set(value) = setInt(DESTINATION_NODE, value)

    var destinationUnit: Int
        get() = getInt(DESTINATION_UNIT)
        set(value) = setInt(DESTINATION_UNIT, value)

    var concurrentRequests: Int
        get() = getInt(CONCURRENT_REQUESTS)
        set(value) = setInt(CONCURRENT_REQUESTS, value)

    var writePriorityRatio: Int
        get() = getInt(WRITE_PRIORITY_RATIO)
        set(value) = setInt(WRITE_PRIORITY_RATIO, value)

    var maxRequestSize: Int
        get() = getInt(MAX_REQUEST_SIZE)
        set(value) = setInt(MAX_REQUEST_SIZE, value)

    var maxGapSize: Int
        get() = getInt(MAX_GAP_SIZE)
        set(value) = setInt(MAX_GAP_SIZE, value)
}
