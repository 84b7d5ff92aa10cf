/*
 * Defines a stored settings record for a FINS TCP device, which refers to a DeviceSettingsRecord
 * through its own primary key. Each Kotlin property reads and writes its value through a field
 * descriptor in the companion object. Those descriptors hold the storage names, mandatory flags,
 * defaults and range validators, and three categories group them for the settings form. Companion
 * values are initialized in declaration order, so META has to come before every field that takes
 * it, and the categories have to come after the fields they include.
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

import fenmevik.dataset.SFieldFlags

class FinsTcpDeviceSettings : PersistentRecord() {

    /**
     * Every instance returns the one shared META, so all records of this class report the same
     * record type and field set.
     */
    override fun getMeta(): RecordMeta<*> = META

    /**
     * Each accessor below holds no value of its own and calls the inherited typed getter or setter
     * with a companion descriptor, so the property's type must match the descriptor's kind (Int
     * with IntField, Long with LongField, String with StringField).
     */
    var hostname: String?
        get() = getString(HOSTNAME)
        set(value) = setString(HOSTNAME, value)

    var port: Int
        get() = getInt(PORT)
        set(value) = setInt(PORT, value)

    var localAddress: String?
        get() = getString(LOCAL_ADDRESS)
        set(value) = setString(LOCAL_ADDRESS, value)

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
        @JvmField
        val META = RecordMeta(
            FinsTcpDeviceSettings::class.java,
            "FinsTcpDeviceSettings"
        )

        // This id is both this record's primary key and the column that DEVICE_SETTINGS uses to
        // point at a DeviceSettingsRecord, so it must be declared before that reference.
        @JvmField
        val DEVICE_SETTINGS_ID: LongField = LongField(
            META,
            "DeviceSettingsId",
            SFieldFlags.SPRIMARY_KEY
        )

        @JvmField
        val DEVICE_SETTINGS: ReferenceField<DeviceSettingsRecord> = ReferenceField(
            META,
            DeviceSettingsRecord.META,
            "DeviceSettings",
            DEVICE_SETTINGS_ID
        ).apply {
            // The reference is hidden on the generated form, so the link is not shown for editing
            // there.
            formMeta.setVisible(false)
        }

        @JvmField
        val HOSTNAME: StringField = StringField(
            META,
            "Hostname",
            SFieldFlags.SMANDATORY
        )

        @JvmField
        val PORT: IntField = IntField(
            META,
            "Port",
            SFieldFlags.SMANDATORY
        ).apply {
            // The default of 9600 lies inside the 1 to 65535 range checked below, while 0 is
            // rejected.
            setDefault(9600)
            addValidator(RangeValidator(1, 65535))
        }

        // This is the only field with no SMANDATORY flag, and its default is null, so it may be
        // left empty.
        @JvmField
        val LOCAL_ADDRESS: StringField = StringField(
            META,
            "LocalAddress"
        ).setDefault(null)

        @JvmField
        val TIMEOUT: LongField = LongField(
            META,
            "Timeout",
            SFieldFlags.SMANDATORY
        ).apply {
            // The default of 2000 falls inside the allowed 1 to 60000, while 0 and negatives fail
            // validation.
            setDefault(2000L)
            addValidator(RangeValidator(1L, 60000L))
        }

        // FINS Address settings
        @JvmField
        val SOURCE_NETWORK: IntField = IntField(
            META,
            "SourceNetwork",
            SFieldFlags.SMANDATORY
        ).apply {
            // Every one of the six address parts defaults to 0 and is limited to 0 to 255, so each
            // fits in one unsigned byte.
            setDefault(0)
            addValidator(RangeValidator(0, 255))
        }

        @JvmField
        val SOURCE_NODE: IntField = IntField(
            META,
            "SourceNode",
            SFieldFlags.SMANDATORY
        ).apply {
            setDefault(0)
            addValidator(RangeValidator(0, 255))
        }

        @JvmField
        val SOURCE_UNIT: IntField = IntField(
            META,
            "SourceUnit",
            SFieldFlags.SMANDATORY
        ).apply {
            setDefault(0)
            addValidator(RangeValidator(0, 255))
        }

        @JvmField
        val DESTINATION_NETWORK: IntField = IntField(
            META,
            "DestinationNetwork",
            SFieldFlags.SMANDATORY
        ).apply {
            setDefault(0)
            addValidator(RangeValidator(0, 255))
        }

        @JvmField
        val DESTINATION_NODE: IntField = IntField(
            META,
            "DestinationNode",
            SFieldFlags.SMANDATORY
        ).apply {
            setDefault(0)
            addValidator(RangeValidator(0, 255))
        }

        @JvmField
        val DESTINATION_UNIT: IntField = IntField(
            META,
            "DestinationUnit",
            SFieldFlags.SMANDATORY
        ).apply {
            setDefault(0)
            addValidator(RangeValidator(0, 255))
        }

        // Request optimization settings
        @JvmField
        val CONCURRENT_REQUESTS: IntField = IntField(
            META,
            "ConcurrentRequests",
            SFieldFlags.SMANDATORY
        ).apply {
            // The allowed range is 1 to 8, and the default of 2 sits inside it.
            setDefault(2)
            addValidator(RangeValidator(1, 8))
        }

        // This field has a default of 240 and no validator attached here, unlike the ranged fields
        // around it.
        @JvmField
        val MAX_REQUEST_SIZE: IntField = IntField(
            META,
            "MaxRequestSize",
            SFieldFlags.SMANDATORY
        ).setDefault(240)

        // Like MAX_REQUEST_SIZE, it carries a default of 0 and no validator.
        @JvmField
        val MAX_GAP_SIZE: IntField = IntField(
            META,
            "MaxGapSize",
            SFieldFlags.SMANDATORY
        ).setDefault(0)

        @JvmField
        val WRITE_PRIORITY_RATIO: IntField = IntField(
            META,
            "WritePriorityRatio",
            SFieldFlags.SMANDATORY
        ).apply {
            // The range is 1 to 10 with a default of 5.
            setDefault(5)
            addValidator(RangeValidator(1, 10))
        }

        // Categories for form organization
        @JvmField
        val CONNECTIVITY_CATEGORY: Category = Category(
            "FinsTcpDeviceSettings.Category.Connectivity",
            1001
        ).apply {
            // The three include lists cover 4, 6 and 4 fields, so each of the 14 property-backed
            // fields is in exactly one category, and DEVICE_SETTINGS_ID and DEVICE_SETTINGS are in
            // none.
            include(
                HOSTNAME,
                PORT,
                LOCAL_ADDRESS,
                TIMEOUT
            )
        }

        @JvmField
        val FINS_SETTINGS_CATEGORY: Category = Category(
            "FinsTcpDeviceSettings.Category.FinsSettings",
            1002
        ).apply {
            // All six address fields are listed here, source parts first and then destination
            // parts.
            include(
                SOURCE_NETWORK,
                SOURCE_NODE,
                SOURCE_UNIT,
                DESTINATION_NETWORK,
                DESTINATION_NODE,
                DESTINATION_UNIT
            )
        }

        @JvmField
        val REQUEST_OPTIMIZATION_CATEGORY: Category = Category(
            "FinsTcpDeviceSettings.Category.RequestOptimization",
            1003
        ).apply {
            // This group lists the optimization fields in a different order from the properties
            // above.
            include(
                CONCURRENT_REQUESTS,
                MAX_REQUEST_SIZE,
                MAX_GAP_SIZE,
                WRITE_PRIORITY_RATIO
            )
        }
    }
}
