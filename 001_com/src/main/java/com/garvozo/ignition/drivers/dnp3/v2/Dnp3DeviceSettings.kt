/*
 * Stores the settings for one DNP3 device as a local-database record, and keeps it tied to a
 * DeviceSettingsRecord through a primary-key column. Each Kotlin property reads or writes one
 * column declared in the companion object and converts between the stored type (Int, Long, String
 * or enum) and the type callers use (UShort, UByte, UInt, Duration, EventClasses or CommandMode).
 * The column objects are built against META, which getMeta also returns, so the persistence layer
 * sees one schema. Defaults are set on the columns rather than on the properties.
 */
package com.garvozo.ignition.drivers.dnp3.v2

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField
import com.garvozo.ignition.gateway.localdb.persistence.EnumField
import com.garvozo.ignition.gateway.localdb.persistence.IntField
import com.garvozo.ignition.gateway.localdb.persistence.LongField
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField
import com.garvozo.ignition.gateway.localdb.persistence.StringField
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord

import io.stepfunc.dnp3.CommandMode
import io.stepfunc.dnp3.EventClasses

import java.time.Duration

import fenmevik.dataset.SFieldFlags

class Dnp3DeviceSettings : PersistentRecord() {


    var hostname: String
        get() = getString(HOSTNAME)
        set(value) {
            setString(HOSTNAME, value)
        }

    /**
     * The column holds an Int, and toUShort keeps only the low 16 bits, so a stored 70000 reads
     * back as 4464.
     */
    var port: UShort
        get() = getInt(PORT).toUShort()
        set(value) {
            setInt(PORT, value.toInt())
        }

    /**
     * The same 16-bit narrowing as port applies: a stored -1 reads back as 65535.
     */
    var sourceAddress: UShort
        get() = getInt(SOURCE_ADDRESS).toUShort()
        set(value) {
            setInt(SOURCE_ADDRESS, value.toInt())
        }

    var destinationAddress: UShort
        get() = getInt(DESTINATION_ADDRESS).toUShort()
        set(value) {
            setInt(DESTINATION_ADDRESS, value.toInt())
        }

    /**
     * The value is stored as whole milliseconds, so finer precision is lost: a Duration of 1.5 ms
     * is saved as 1 and reads back as 1 ms. toMillis throws ArithmeticException for durations too
     * large for a Long.
     */
    var responseTimeout: Duration
        get() = Duration.ofMillis(getLong(RESPONSE_TIMEOUT))
        set(value) {
            setLong(RESPONSE_TIMEOUT, value.toMillis())
        }

    var keepAliveTimeout: Duration
        get() = Duration.ofMillis(getLong(KEEP_ALIVE_TIMEOUT))
        set(value) {
            setLong(KEEP_ALIVE_TIMEOUT, value.toMillis())
        }

    var integrityPollPeriod: Duration
        get() = Duration.ofMillis(getLong(INTEGRITY_POLL_PERIOD))
        set(value) {
            setLong(INTEGRITY_POLL_PERIOD, value.toMillis())
        }

    var class1PollPeriod: Duration
        get() = Duration.ofMillis(getLong(CLASS1_POLL_PERIOD))
        set(value) {
            setLong(CLASS1_POLL_PERIOD, value.toMillis())
        }

    var class2PollPeriod: Duration
        get() = Duration.ofMillis(getLong(CLASS2_POLL_PERIOD))
        set(value) {
            setLong(CLASS2_POLL_PERIOD, value.toMillis())
        }

    var class3PollPeriod: Duration
        get() = Duration.ofMillis(getLong(CLASS3_POLL_PERIOD))
        set(value) {
            setLong(CLASS3_POLL_PERIOD, value.toMillis())
        }

    /**
     * The classes are kept as text and not as three booleans. Reading parses that text each time,
     * so a malformed stored value never throws.
     */
    var unsolicitedEventClasses: EventClasses
        get() = parseEventClasses(getString(UNSOLICITED_EVENT_CLASSES))
        set(value) {
            setString(UNSOLICITED_EVENT_CLASSES, value.toParseableString())
        }

    // Stored as a comma-separated list of class numbers (1-3); anything else is ignored.
    private fun parseEventClasses(value: String?): EventClasses = value
        .orEmpty()
        .split(",")
        .mapNotNull { it.trim().toIntOrNull() }
        .filter { it in 1..3 }
        .toSet()
        .let {
            // The set removes duplicates, and each flag only checks membership. "2, 2, x, 5"
            // therefore gives class 2 alone, and a null or empty value gives all three flags
            // false.
            EventClasses(
                it.contains(1),
                it.contains(2),
                it.contains(3)
            )
        }

    /**
     * joinToString uses its default ", " separator, which parseEventClasses handles by trimming.
     * For example, classes 1 and 3 give "1, 3", which parses back to the same flags. If no class
     * is set, the result is "", the same as the column default.
     */
    private fun EventClasses.toParseableString() = buildList {
        if (class1) add(1)
        if (class2) add(2)
        if (class3) add(3)
    }.joinToString()

    /**
     * The stored enum is cast to CommandMode, so this getter only works when the column holds a
     * CommandMode value.
     */
    var analogOutputCommandMode: CommandMode
        get() = getEnum(ANALOG_OUTPUT_COMMAND_MODE) as CommandMode
        set(value) {
            setEnum(ANALOG_OUTPUT_COMMAND_MODE, value)
        }

    var analogOutputReadAfterOperate: Boolean
        get() = getBoolean(ANALOG_OUTPUT_READ_AFTER_OPERATE)
        set(value) {
            setBoolean(ANALOG_OUTPUT_READ_AFTER_OPERATE, value)
        }

    /**
     * The delay uses the same millisecond storage as the other Duration properties and defaults to
     * zero.
     */
    var analogOutputReadAfterOperateDelay: Duration
        get() = Duration.ofMillis(getLong(ANALOG_OUTPUT_READ_AFTER_OPERATE_DELAY))
        set(value) {
            setLong(ANALOG_OUTPUT_READ_AFTER_OPERATE_DELAY, value.toMillis())
        }


    var binaryOutputCommandMode: CommandMode
        get() = getEnum(BINARY_OUTPUT_COMMAND_MODE) as CommandMode
        set(value) {
            setEnum(BINARY_OUTPUT_COMMAND_MODE, value)
        }

    var binaryOutputReadAfterOperate: Boolean
        get() = getBoolean(BINARY_OUTPUT_READ_AFTER_OPERATE)
        set(value) {
            setBoolean(BINARY_OUTPUT_READ_AFTER_OPERATE, value)
        }

    var binaryOutputReadAfterOperateDelay: Duration
        get() = Duration.ofMillis(getLong(BINARY_OUTPUT_READ_AFTER_OPERATE_DELAY))
        set(value) {
            setLong(BINARY_OUTPUT_READ_AFTER_OPERATE_DELAY, value.toMillis())
        }

    /**
     * This property reads and writes the BINARY_OUTPUT_TCC column; NUL is used when nothing else
     * is stored.
     */
    var tcc: TCC
        get() = getEnum(BINARY_OUTPUT_TCC) as TCC
        set(value) {
            setEnum(BINARY_OUTPUT_TCC, value)
        }
    /**
     * This property reads and writes the BINARY_OUTPUT_OT column and is either LATCH or PULSE;
     * LATCH is the default.
     */
    var ot: OT
        get() = getEnum(BINARY_OUTPUT_OT) as OT
        set(value) {
            setEnum(BINARY_OUTPUT_OT, value)
        }

    /**
     * toUByte keeps only the low 8 bits of the stored Int, so 300 reads back as 44.
     */
    var count: UByte
        get() = getInt(BINARY_OUTPUT_COUNT).toUByte()
        set(value) {
            setInt(BINARY_OUTPUT_COUNT, value.toInt())
        }

    /**
     * The value is stored in a Long column, and toUInt keeps the low 32 bits. Values up to
     * 4294967295 come back unchanged; 4294967296 reads as 0.
     */
    var onTime: UInt
        get() = getLong(BINARY_OUTPUT_ON_TIME).toUInt()
        set(value) {
            setLong(BINARY_OUTPUT_ON_TIME, value.toLong())
        }

    /**
     * This property uses the same Long storage and 32-bit narrowing as onTime, with a default of
     * 0.
     */
    var offTime: UInt
        get() = getLong(BINARY_OUTPUT_OFF_TIME).toUInt()
        set(value) {
            setLong(BINARY_OUTPUT_OFF_TIME, value.toLong())
        }

    var autoTimeSync: Boolean
        get() = getBoolean(AUTO_TIME_SYNC)
        set(value) {
            setBoolean(AUTO_TIME_SYNC, value)
        }

    var octetStringsAreStrings: Boolean
        get() = getBoolean(OCTET_STRINGS_ARE_STRINGS)
        set(value) {
            setBoolean(OCTET_STRINGS_ARE_STRINGS, value)
        }

    var appLayerDebugLogging: Boolean
        get() = getBoolean(APP_LAYER_DEBUG_LOGGING)
        set(value) {
            setBoolean(APP_LAYER_DEBUG_LOGGING, value)
        }

    var physLayerDebugLogging: Boolean
        get() = getBoolean(PHYS_LAYER_DEBUG_LOGGING)
        set(value) {
            setBoolean(PHYS_LAYER_DEBUG_LOGGING, value)
        }


    /**
     * The record returns the companion's META, the same object every column below was built with.
     */
    override fun getMeta(): RecordMeta<*> {
        return META
    }

    companion object {
        /**
         * Kotlin runs the companion's initializers from top to bottom. META must stay first,
         * because every column below passes it in, and a column declared above it would get null.
         */
        @JvmField
        val META: RecordMeta<Dnp3DeviceSettings> = RecordMeta(
            Dnp3DeviceSettings::class.java,
            "Dnp3DeviceSettings"
        )

        /**
         * This column is the primary key, and DEVICE_SETTINGS below reuses it.
         */
        @JvmField
        val DEVICE_SETTINGS_ID: LongField =
            LongField(META, "DeviceSettingsId", SFieldFlags.SPRIMARY_KEY)

        /**
         * The reference is built on DEVICE_SETTINGS_ID, so it must be declared after that column.
         * Both columns then share one key value.
         */
        @JvmField
        val DEVICE_SETTINGS: ReferenceField<DeviceSettingsRecord> =
            ReferenceField(
                META, DeviceSettingsRecord.META,
                "DeviceSettings",
                DEVICE_SETTINGS_ID
            )

        /**
         * The hostname is mandatory and has no default, so a new record has no usable hostname
         * until one is set.
         */
        @JvmField
        val HOSTNAME: StringField = StringField(META, "Hostname", SFieldFlags.SMANDATORY)

        /**
         * The default 20000 fits in the UShort range that the port property converts to.
         */
        @JvmField val PORT = IntField(META, "Port", SFieldFlags.SMANDATORY).apply {
            setDefault(20000)
        }

        @JvmField val SOURCE_ADDRESS = IntField(META, "SourceAddress", SFieldFlags.SMANDATORY).apply {
            setDefault(3)
        }

        @JvmField val DESTINATION_ADDRESS = IntField(META, "DestinationAddress", SFieldFlags.SMANDATORY).apply {
            setDefault(4)
        }

        /**
         * Durations are stored in milliseconds, so the 5-second default is stored as 5000.
         */
        @JvmField
        val RESPONSE_TIMEOUT = LongField(META, "ResponseTimeout", SFieldFlags.SMANDATORY).apply {
            setDefault(Duration.ofSeconds(5).toMillis())
        }

        @JvmField
        val KEEP_ALIVE_TIMEOUT = LongField(META, "KeepAliveTimeout", SFieldFlags.SMANDATORY).apply {
            // One hour is stored as 3600000 ms.
            setDefault(Duration.ofHours(1).toMillis())
        }

        @JvmField
        val INTEGRITY_POLL_PERIOD = LongField(META, "IntegrityPollPeriod", SFieldFlags.SMANDATORY).apply {
            // The integrity poll also defaults to one hour (3600000 ms), while the class polls
            // below default to 10 seconds (10000 ms).
            setDefault(Duration.ofHours(1).toMillis())
        }

        @JvmField
        val CLASS1_POLL_PERIOD = LongField(META, "Class1PollPeriod", SFieldFlags.SMANDATORY).apply {
            setDefault(Duration.ofSeconds(10).toMillis())
        }

        @JvmField
        val CLASS2_POLL_PERIOD = LongField(META, "Class2PollPeriod", SFieldFlags.SMANDATORY).apply {
            setDefault(Duration.ofSeconds(10).toMillis())
        }
        @JvmField
        val CLASS3_POLL_PERIOD = LongField(META, "Class3PollPeriod", SFieldFlags.SMANDATORY).apply {
            setDefault(Duration.ofSeconds(10).toMillis())
        }
        /**
         * This column has no mandatory flag. Its empty default parses to no unsolicited classes.
         */
        @JvmField
        val UNSOLICITED_EVENT_CLASSES = StringField(META, "UnsolicitedEventClasses").apply {
            setDefault("")
        }

        /**
         * Analog and binary outputs both default to CommandMode.DIRECT_OPERATE, but each is stored
         * in its own column.
         */
        @JvmField
        val ANALOG_OUTPUT_COMMAND_MODE = EnumField(META, "AnalogOutputCommandMode", CommandMode::class.java).apply {
            setDefault(CommandMode.DIRECT_OPERATE)
        }

        @JvmField
        val ANALOG_OUTPUT_READ_AFTER_OPERATE =
            BooleanField(META, "AnalogOutputReadAfterOperate").apply {
                setDefault(false)
            }

        /**
         * Zero milliseconds means no wait before the read after an operate.
         */
        @JvmField
        val ANALOG_OUTPUT_READ_AFTER_OPERATE_DELAY =
            LongField(META, "AnalogOutputReadAfterOperateDelay", SFieldFlags.SMANDATORY).apply {
                setDefault(0)
            }

        @JvmField
        val BINARY_OUTPUT_COMMAND_MODE = EnumField(META, "BinaryOutputCommandMode", CommandMode::class.java).apply {
            setDefault(CommandMode.DIRECT_OPERATE)
        }

        @JvmField
        val BINARY_OUTPUT_READ_AFTER_OPERATE =
            BooleanField(META, "BinaryOutputReadAfterOperate").apply {
                setDefault(false)
            }

        @JvmField
        val BINARY_OUTPUT_READ_AFTER_OPERATE_DELAY =
            LongField(META, "BinaryOutputReadAfterOperateDelay", SFieldFlags.SMANDATORY).apply {
                setDefault(0)
            }

        /**
         * The default matches the first constant of TCC.
         */
        @JvmField
        val BINARY_OUTPUT_TCC = EnumField(META, "BinaryOutputTCC", TCC::class.java).apply {
            setDefault(TCC.NUL)
        }

        @JvmField
        val BINARY_OUTPUT_OT = EnumField(META, "BinaryOutputOT", OT::class.java).apply {
            setDefault(OT.LATCH)
        }

        /**
         * The default count of 1 is within the 0..255 range that the count property narrows to.
         */
        @JvmField
        val BINARY_OUTPUT_COUNT = IntField(META, "BinaryOutputCount", SFieldFlags.SMANDATORY).apply {
            setDefault(1)
        }

        /**
         * The on and off times default to zero, and their columns store a full Long even though
         * the properties expose them as UInt.
         */
        @JvmField
        val BINARY_OUTPUT_ON_TIME = LongField(META, "BinaryOutputOnTime", SFieldFlags.SMANDATORY).apply {
            setDefault(0)
        }

        @JvmField
        val BINARY_OUTPUT_OFF_TIME = LongField(META, "BinaryOutputOffTime", SFieldFlags.SMANDATORY).apply {
            setDefault(0)
        }

        /**
         * This flag is the only boolean column here that defaults to true.
         */
        @JvmField
        val AUTO_TIME_SYNC = BooleanField(META, "AutoTimeSync").apply {
            setDefault(true)
        }

        @JvmField
        val OCTET_STRINGS_ARE_STRINGS =
            BooleanField(META, "OctetStringsAreStrings").apply {
                setDefault(false)
            }

        @JvmField
        val APP_LAYER_DEBUG_LOGGING =
            BooleanField(META, "AppLayerDebugLogging").apply {
                setDefault(false)
            }

        @JvmField
        val PHYS_LAYER_DEBUG_LOGGING =
            BooleanField(META, "PhysLayerDebugLogging").apply {
                setDefault(false)
            }
    }

    /**
     * These are the values the tcc property accepts; BINARY_OUTPUT_TCC stores them as enum values.
     */
    enum class TCC {
        NUL,
        CLOSE,
        TRIP
    }

    /**
     * These are the values the ot property accepts; BINARY_OUTPUT_OT stores them.
     */
    enum class OT {
        LATCH,
        PULSE
    }

}
