/*
 * Defines a stored settings record for a FINS device reached over UDP. Each Kotlin property reads
 * and writes one column through a matching field object declared in the companion, so a property
 * and its field must stay paired. The companion creates META first, then a primary key that the
 * device-settings reference is built on, then each setting with its default and validator, and
 * last three categories grouping those fields. The order of declarations matters: every field is
 * built against META, and companion properties are initialised top to bottom.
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

class FinsUdpDeviceSettings : PersistentRecord() {
    /**
     * Only the two address properties are nullable; every other property is a primitive and
     * depends on the record's typed getter for its value.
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

    /**
     * The TIMEOUT field holds this between 1 and 60000, with 2000 as the default.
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

    /**
     * Every instance returns the same shared META, so all rows of this type share one set of field
     * definitions.
     */
    override fun getMeta(): RecordMeta<*> = META

    companion object {
        @JvmField
        val META: RecordMeta<FinsUdpDeviceSettings> =
            RecordMeta(FinsUdpDeviceSettings::class.java, "FinsUdpDeviceSettings")

        /**
         * DEVICE_SETTINGS below is built on this field, so the key column also carries the link to
         * the device-settings record.
         */
        @JvmField
        val DEVICE_SETTINGS_ID: LongField =
            LongField(META, "DeviceSettingsId", SPRIMARY_KEY)

        /**
         * The reference is hidden from the form, so users see only the settings fields, not the
         * link itself.
         */
        @JvmField
        val DEVICE_SETTINGS: ReferenceField<DeviceSettingsRecord> =
            ReferenceField(META, DeviceSettingsRecord.META, "DeviceSettings", DEVICE_SETTINGS_ID)
                .apply { formMeta.isVisible = false }

        @JvmField
        val BIND_ADDRESS: StringField =
            StringField(META, "BindAddress", SMANDATORY)

        @JvmField
        val BIND_PORT: IntField =
            IntField(META, "BindPort", SMANDATORY).apply {
                // The default is 9600, and RangeValidator bounds are inclusive: 65535 is accepted
                // and 0 is rejected.
                default = 9600
                addValidator(RangeValidator(1, 65535))
            }

        @JvmField
        val REMOTE_ADDRESS: StringField =
            StringField(META, "RemoteAddress", SMANDATORY)

        @JvmField
        val REMOTE_PORT: IntField =
            IntField(META, "RemotePort", SMANDATORY).apply {
                // Uses the same default and range as BIND_PORT, so local and remote ports start
                // out equal.
                default = 9600
                addValidator(RangeValidator(1, 65535))
            }

        @JvmField
        val TIMEOUT: LongField =
            LongField(META, "Timeout", SMANDATORY).apply {
                // A Long field, so its validator takes Long bounds (1L to 60000L) to match the
                // field's type.
                default = 2000L
                addValidator(RangeValidator(1L, 60000L))
            }

        @JvmField
        val SOURCE_NETWORK: IntField =
            IntField(META, "SourceNetwork", SMANDATORY).apply {
                // Each source and destination address part is limited to 0 to 255, which fits one
                // unsigned byte, and defaults to 0.
                default = 0
                addValidator(RangeValidator(0, 255))
            }

        @JvmField
        val SOURCE_NODE: IntField =
            IntField(META, "SourceNode", SMANDATORY).apply {
                default = 0
                addValidator(RangeValidator(0, 255))
            }

        @JvmField
        val SOURCE_UNIT: IntField =
            IntField(META, "SourceUnit", SMANDATORY).apply {
                default = 0
                addValidator(RangeValidator(0, 255))
            }

        @JvmField
        val DESTINATION_NETWORK: IntField =
            IntField(META, "DestinationNetwork", SMANDATORY).apply {
                default = 0
                addValidator(RangeValidator(0, 255))
            }

        @JvmField
        val DESTINATION_NODE: IntField =
            IntField(META, "DestinationNode", SMANDATORY).apply {
                default = 0
                addValidator(RangeValidator(0, 255))
            }

        @JvmField
        val DESTINATION_UNIT: IntField =
            IntField(META, "DestinationUnit", SMANDATORY).apply {
                default = 0
                addValidator(RangeValidator(0, 255))
            }

        @JvmField
        val CONCURRENT_REQUESTS: IntField =
            IntField(META, "ConcurrentRequests", SMANDATORY).apply {
                // The default of 2 sits inside the allowed range of 1 to 8.
                default = 2
                addValidator(RangeValidator(1, 8))
            }

        /**
         * setDefault returns the field, so it can be assigned directly; no range validator is
         * added, so only the mandatory flag constrains this value.
         */
        @JvmField
        val MAX_REQUEST_SIZE: IntField =
            IntField(META, "MaxRequestSize", SMANDATORY).setDefault(240)

        /**
         * Like MAX_REQUEST_SIZE, this has a default (0) but no range validator.
         */
        @JvmField
        val MAX_GAP_SIZE: IntField =
            IntField(META, "MaxGapSize", SMANDATORY).setDefault(0)

        @JvmField
        val WRITE_PRIORITY_RATIO: IntField =
            IntField(META, "WritePriorityRatio", SMANDATORY).apply {
                // The default of 5 sits in the middle of the allowed range of 1 to 10.
                default = 5
                addValidator(RangeValidator(1, 10))
            }

        @JvmField
        val CONNECTIVITY_CATEGORY: Category = Category(
            "FinsUdpDeviceSettings.Category.Connectivity",
            1001,
        ).apply {
            // Groups the socket endpoints and the timeout; these fields must already be
            // initialised above, or include would receive null.
            include(
                BIND_ADDRESS,
                BIND_PORT,
                REMOTE_ADDRESS,
                REMOTE_PORT,
                TIMEOUT,
            )
        }

        @JvmField
        val FINS_SETTINGS_CATEGORY: Category = Category(
            "FinsUdpDeviceSettings.Category.FinsSettings",
            1002,
        ).apply {
            // Groups the six address bytes, in source-then-destination order.
            include(
                SOURCE_NETWORK,
                SOURCE_NODE,
                SOURCE_UNIT,
                DESTINATION_NETWORK,
                DESTINATION_NODE,
                DESTINATION_UNIT,
            )
        }

        @JvmField
        val REQUEST_OPTIMIZATION_CATEGORY: Category = Category(
            "FinsUdpDeviceSettings.Category.RequestOptimization",
            1003,
        ).apply {
            // Lists WRITE_PRIORITY_RATIO last, although its property sits before maxRequestSize in
            // the class body.
            include(
                CONCURRENT_REQUESTS,
                MAX_REQUEST_SIZE,
                MAX_GAP_SIZE,
                WRITE_PRIORITY_RATIO,
            )
        }
    }
}
