/*
 * Defines a persistent settings record for a FINS-over-TCP device, with typed Kotlin properties
 * backed by field descriptors declared once in the companion object. Each property reads and
 * writes through its descriptor, so values live in the record's storage rather than in Kotlin
 * backing fields. The descriptors carry defaults, mandatory flags and range validators, and the
 * companion's init block then sorts them into three categories. A reference field ties each
 * record, through the shared DeviceSettingsId key, to a DeviceSettingsRecord.
 */
package com.garvozo.ignition.drivers.omron.fins.settings

import com.garvozo.ignition.gateway.localdb.persistence.Category
import com.garvozo.ignition.gateway.localdb.persistence.IntField
import com.garvozo.ignition.gateway.localdb.persistence.LongField
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField
import com.garvozo.ignition.gateway.localdb.persistence.StringField
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord

import kotlin.jvm.JvmField

import org.apache.wicket.validation.validator.RangeValidator

import fenmevik.dataset.SFieldFlags.SMANDATORY
import fenmevik.dataset.SFieldFlags.SPRIMARY_KEY

class FinsTcpDeviceSettings : PersistentRecord() {

    /**
     * Every instance returns the same companion META, so all records of this class share one field
     * layout.
     */
    override fun getMeta(): RecordMeta<*> {
        return META
    }

    /**
     * Nullable because the getter passes through whatever getString returns for HOSTNAME, even
     * though that field is flagged SMANDATORY.
     */
    var hostname: String?
        get() = getString(HOSTNAME)
        set(value) = setString(HOSTNAME, value)

    var port: Int
        get() = getInt(PORT)
        set(value) = setInt(PORT, value)

    /**
     * LOCAL_ADDRESS is not mandatory and defaults to null, so callers must handle a null here.
     */
    var localAddress: String?
        get() = getString(LOCAL_ADDRESS)
        set(value) = setString(LOCAL_ADDRESS, value)

    /**
     * Stored through a LongField, unlike the Int properties, and validated to 1..60000 with a
     * default of 2000.
     */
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

    companion object {
        // @JvmField on a companion property makes it a static field of FinsTcpDeviceSettings, so
        // Java code reads FinsTcpDeviceSettings.META directly; every field below passes META to
        // register itself with it.
        @JvmField
        val META = RecordMeta(
            FinsTcpDeviceSettings::class.java,
            "FinsTcpDeviceSettings"
        )

        // The number passed to each Category differs per category (1001, 1002, 1003); the string
        // is a key, not display text.
        @JvmField
        val CONNECTIVITY_CATEGORY = Category("FinsTcpDeviceSettings.Category.Connectivity", 1001)

        @JvmField
        val FINS_SETTINGS_CATEGORY = Category("FinsTcpDeviceSettings.Category.FinsSettings", 1002)

        @JvmField
        val REQUEST_OPTIMIZATION_CATEGORY =
            Category("FinsTcpDeviceSettings.Category.RequestOptimization", 1003)

        // primary key and reference field
        @JvmField
        val DEVICE_SETTINGS_ID = LongField(META, "DeviceSettingsId", SPRIMARY_KEY)

        // Built from DEVICE_SETTINGS_ID, which must be declared above it because companion
        // properties initialize top to bottom and it would otherwise still be null here; its form
        // metadata is set not visible.
        @JvmField
        val DEVICE_SETTINGS: ReferenceField<DeviceSettingsRecord> =
            ReferenceField(META, DeviceSettingsRecord.META, "DeviceSettings", DEVICE_SETTINGS_ID).apply {
                formMeta.setVisible(false)
            }

        @JvmField
        val HOSTNAME = StringField(META, "Hostname", SMANDATORY)

        // A value of 0 or 70000 fails RangeValidator(1, 65535); with no input the default is 9600.
        @JvmField
        val PORT = IntField(META, "Port", SMANDATORY).apply {
            setDefault(9600)
            addValidator(RangeValidator(1, 65535))
        }

        @JvmField
        val LOCAL_ADDRESS = StringField(META, "LocalAddress").apply {
            setDefault(null)
        }

        @JvmField
        val TIMEOUT = LongField(META, "Timeout", SMANDATORY).apply {
            setDefault(2000L)
            addValidator(RangeValidator(1L, 60000L))
        }

        // This and the other five source and destination fields all share the same rule: default
        // 0, accepted range 0..255 inclusive.
        @JvmField
        val SOURCE_NETWORK = IntField(META, "SourceNetwork", SMANDATORY).apply {
            setDefault(0)
            addValidator(RangeValidator(0, 255))
        }

        @JvmField
        val SOURCE_NODE = IntField(META, "SourceNode", SMANDATORY).apply {
            setDefault(0)
            addValidator(RangeValidator(0, 255))
        }

        @JvmField
        val SOURCE_UNIT = IntField(META, "SourceUnit", SMANDATORY).apply {
            setDefault(0)
            addValidator(RangeValidator(0, 255))
        }

        @JvmField
        val DESTINATION_NETWORK = IntField(META, "DestinationNetwork", SMANDATORY).apply {
            setDefault(0)
            addValidator(RangeValidator(0, 255))
        }

        @JvmField
        val DESTINATION_NODE = IntField(META, "DestinationNode", SMANDATORY).apply {
            setDefault(0)
            addValidator(RangeValidator(0, 255))
        }

        @JvmField
        val DESTINATION_UNIT = IntField(META, "DestinationUnit", SMANDATORY).apply {
            setDefault(0)
            addValidator(RangeValidator(0, 255))
        }

        // Accepts 1..8, so 0 is rejected rather than read as unlimited; default is 2.
        @JvmField
        val CONCURRENT_REQUESTS = IntField(META, "ConcurrentRequests", SMANDATORY).apply {
            setDefault(2)
            addValidator(RangeValidator(1, 8))
        }

        // Unlike most fields here, this one and MAX_GAP_SIZE get a default but no validator, so
        // any Int, negatives included, passes at this level.
        @JvmField
        val MAX_REQUEST_SIZE = IntField(META, "MaxRequestSize", SMANDATORY).apply {
            setDefault(240)
        }

        @JvmField
        val MAX_GAP_SIZE = IntField(META, "MaxGapSize", SMANDATORY).apply {
            setDefault(0)
        }

        // Accepts 1..10 with a default of 5.
        @JvmField
        val WRITE_PRIORITY_RATIO = IntField(META, "WritePriorityRatio", SMANDATORY).apply {
            setDefault(5)
            addValidator(RangeValidator(1, 10))
        }

        // Runs after every property initializer above it, so each include call receives fully
        // built fields; moving this block above the field declarations would pass nulls. Within
        // each category the fields are listed in the order given.
        init {
            CONNECTIVITY_CATEGORY.apply {
                include(
                    HOSTNAME,
                    PORT,
                    LOCAL_ADDRESS,
                    TIMEOUT
                )
            }

            FINS_SETTINGS_CATEGORY.apply {
                include(
                    SOURCE_NETWORK,
                    SOURCE_NODE,
                    SOURCE_UNIT,
                    DESTINATION_NETWORK,
                    DESTINATION_NODE,
                    DESTINATION_UNIT
                )
            }

            REQUEST_OPTIMIZATION_CATEGORY.apply {
                include(
                    CONCURRENT_REQUESTS,
                    MAX_REQUEST_SIZE,
                    MAX_GAP_SIZE,
                    WRITE_PRIORITY_RATIO
                )
            }
        }
    }
}
