/*
 * Defines a persisted settings record for a FINS-over-UDP device, with each setting stored as a
 * typed field in the gateway's local database. Each Kotlin property reads and writes its value
 * through a field descriptor held in the companion object, so the property and its descriptor must
 * stay paired. The companion also sets defaults and range validators, links the record to a shared
 * DeviceSettingsRecord through a common id, and groups the fields into three categories. Companion
 * values are created in the order they are declared, and later ones reference earlier ones.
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

class FinsUdpDeviceSettings : PersistentRecord() {
    /**
     * Every instance returns the single shared META, so the persistence layer resolves the same
     * field set for every record of this type.
     */
    override fun getMeta(): RecordMeta<*> = META

    /**
     * Declared nullable even though BIND_ADDRESS is flagged mandatory, so callers must still
     * handle an absent value; the same holds for remoteAddress.
     */
    public var bindAddress: String?
        get() = getString(BIND_ADDRESS)
        set(value) { setString(BIND_ADDRESS, value) }

    public var bindPort: Int
        get() = getInt(BIND_PORT)
        set(value) { setInt(BIND_PORT, value) }

    public var remoteAddress: String?
        get() = getString(REMOTE_ADDRESS)
        set(value) { setString(REMOTE_ADDRESS, value) }

    public var remotePort: Int
        get() = getInt(REMOTE_PORT)
        set(value) { setInt(REMOTE_PORT, value) }

    /**
     * The value is bounded to 1..60000 by the validator on TIMEOUT and defaults to 2000; no unit
     * is fixed here.
     */
    public var timeout: Long
        get() = getLong(TIMEOUT)
        set(value) { setLong(TIMEOUT, value) }

    /**
     * The source and destination network, node and unit values are each limited to 0..255 by their
     * validators, which is the range of one unsigned byte.
     */
    public var sourceNetwork: Int
        get() = getInt(SOURCE_NETWORK)
        set(value) { setInt(SOURCE_NETWORK, value) }

    public var sourceNode: Int
        get() = getInt(SOURCE_NODE)
        set(value) { setInt(SOURCE_NODE, value) }

    public var sourceUnit: Int
        get() = getInt(SOURCE_UNIT)
        set(value) { setInt(SOURCE_UNIT, value) }

    public var destinationNetwork: Int
        get() = getInt(DESTINATION_NETWORK)
        set(value) { setInt(DESTINATION_NETWORK, value) }

    public var destinationNode: Int
        get() = getInt(DESTINATION_NODE)
        set(value) { setInt(DESTINATION_NODE, value) }

    public var destinationUnit: Int
        get() = getInt(DESTINATION_UNIT)
        set(value) { setInt(DESTINATION_UNIT, value) }

    /**
     * Accepted values are 1..8 and the default is 2; a value such as 9 is rejected by the
     * validator on CONCURRENT_REQUESTS.
     */
    public var concurrentRequests: Int
        get() = getInt(CONCURRENT_REQUESTS)
        set(value) { setInt(CONCURRENT_REQUESTS, value) }

    public var writePriorityRatio: Int
        get() = getInt(WRITE_PRIORITY_RATIO)
        set(value) { setInt(WRITE_PRIORITY_RATIO, value) }

    public var maxRequestSize: Int
        get() = getInt(MAX_REQUEST_SIZE)
        set(value) { setInt(MAX_REQUEST_SIZE, value) }

    public var maxGapSize: Int
        get() = getInt(MAX_GAP_SIZE)
        set(value) { setInt(MAX_GAP_SIZE, value) }

    companion object {
        /**
         * META must be declared first, because every field below passes it to its constructor;
         * moving a field above it would hand that field a null META while the class is being
         * initialized.
         */
        @JvmField
        val META: RecordMeta<FinsUdpDeviceSettings> = RecordMeta(FinsUdpDeviceSettings::class.java, "FinsUdpDeviceSettings")

        /**
         * This primary key is also the key column that DEVICE_SETTINGS uses, so the two records
         * share one id.
         */
        @JvmField
        val DEVICE_SETTINGS_ID: LongField = LongField(META, "DeviceSettingsId", SFieldFlags.SPRIMARY_KEY)

        /**
         * Declared after DEVICE_SETTINGS_ID because it takes that field as its key; it is hidden
         * from the generated form, so users never edit the link directly.
         */
        @JvmField
        val DEVICE_SETTINGS: ReferenceField<DeviceSettingsRecord> = ReferenceField(META, DeviceSettingsRecord.META, "DeviceSettings", DEVICE_SETTINGS_ID).also {
            it.formMeta.isVisible = false
        }

        @JvmField
        val BIND_ADDRESS: StringField = StringField(META, "BindAddress", SFieldFlags.SMANDATORY)

        /**
         * Defaults to 9600, and the RangeValidator accepts only 1..65535, so 0 or 70000 fails
         * validation.
         */
        @JvmField
        val BIND_PORT: IntField = IntField(META, "BindPort", SFieldFlags.SMANDATORY).apply {
            setDefault(9600)
            addValidator(RangeValidator(1, 65535))
        }

        @JvmField
        val REMOTE_ADDRESS: StringField = StringField(META, "RemoteAddress", SFieldFlags.SMANDATORY)

        @JvmField
        val REMOTE_PORT: IntField = IntField(META, "RemotePort", SFieldFlags.SMANDATORY).apply {
            setDefault(9600)
            addValidator(RangeValidator(1, 65535))
        }

        @JvmField
        val TIMEOUT: LongField = LongField(META, "Timeout", SFieldFlags.SMANDATORY).apply {
            setDefault(2000L)
            addValidator(RangeValidator(1L, 60000L))
        }

        @JvmField
        val SOURCE_NETWORK: IntField = IntField(META, "SourceNetwork", SFieldFlags.SMANDATORY).apply {
            setDefault(0)
            addValidator(RangeValidator(0, 255))
        }

        @JvmField
        val SOURCE_NODE: IntField = IntField(META, "SourceNode", SFieldFlags.SMANDATORY).apply {
            setDefault(0)
            addValidator(RangeValidator(0, 255))
        }

        @JvmField
        val SOURCE_UNIT: IntField = IntField(META, "SourceUnit", SFieldFlags.SMANDATORY).apply {
            setDefault(0)
            addValidator(RangeValidator(0, 255))
        }

        @JvmField
        val DESTINATION_NETWORK: IntField = IntField(META, "DestinationNetwork", SFieldFlags.SMANDATORY).apply {
            setDefault(0)
            addValidator(RangeValidator(0, 255))
        }

        @JvmField
        val DESTINATION_NODE: IntField = IntField(META, "DestinationNode", SFieldFlags.SMANDATORY).apply {
            setDefault(0)
            addValidator(RangeValidator(0, 255))
        }

        @JvmField
        val DESTINATION_UNIT: IntField = IntField(META, "DestinationUnit", SFieldFlags.SMANDATORY).apply {
            setDefault(0)
            addValidator(RangeValidator(0, 255))
        }

        @JvmField
        val CONCURRENT_REQUESTS: IntField = IntField(META, "ConcurrentRequests", SFieldFlags.SMANDATORY).apply {
            setDefault(2)
            addValidator(RangeValidator(1, 8))
        }

        /**
         * setDefault returns the field itself, which allows this chained form; unlike the fields
         * around it, no range validator is added here or on MAX_GAP_SIZE.
         */
        @JvmField
        val MAX_REQUEST_SIZE: IntField = IntField(META, "MaxRequestSize", SFieldFlags.SMANDATORY).setDefault(240)

        @JvmField
        val MAX_GAP_SIZE: IntField = IntField(META, "MaxGapSize", SFieldFlags.SMANDATORY).setDefault(0)

        /**
         * Accepted values are 1..10 with a default of 5, so 0 and 11 are both rejected.
         */
        @JvmField
        val WRITE_PRIORITY_RATIO: IntField = IntField(META, "WritePriorityRatio", SFieldFlags.SMANDATORY).apply {
            setDefault(5)
            addValidator(RangeValidator(1, 10))
        }

        /**
         * The categories come after all the fields they include, so each include call receives
         * fully built descriptors; the three categories together list every field except the key
         * and the hidden reference.
         */
        @JvmField
        val CONNECTIVITY_CATEGORY: Category = Category(
            "FinsUdpDeviceSettings.Category.Connectivity",
            1001
        ).apply {
            include(BIND_ADDRESS, BIND_PORT, REMOTE_ADDRESS, REMOTE_PORT, TIMEOUT)
        }

        @JvmField
        val FINS_SETTINGS_CATEGORY: Category = Category(
            "FinsUdpDeviceSettings.Category.FinsSettings",
            1002
        ).apply {
            include(
                SOURCE_NETWORK, SOURCE_NODE, SOURCE_UNIT,
                DESTINATION_NETWORK, DESTINATION_NODE, DESTINATION_UNIT
            )
        }

        @JvmField
        val REQUEST_OPTIMIZATION_CATEGORY: Category = Category(
            "FinsUdpDeviceSettings.Category.RequestOptimization",
            1003
        ).apply {
            include(CONCURRENT_REQUESTS, MAX_REQUEST_SIZE, MAX_GAP_SIZE, WRITE_PRIORITY_RATIO)
        }
    }
}
