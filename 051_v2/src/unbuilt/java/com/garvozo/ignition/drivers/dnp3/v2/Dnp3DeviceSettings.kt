/*
 * Defines the stored settings record for one DNP3 device connection and gives each stored column a
 * typed Kotlin property. The companion object declares the columns with their defaults and
 * validators, then groups them into categories. Each getter reads its column and converts the
 * value, and each setter converts it back before writing. Unsigned numbers go into the next wider
 * signed column type, durations into milliseconds, and the unsolicited event classes into a
 * comma-separated string. META must be built first because every column is built against it, and
 * the categories come last because they include columns that already exist.
 */
package com.garvozo.ignition.drivers.dnp3.v2

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField
import com.garvozo.ignition.gateway.localdb.persistence.Category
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

import kotlin.jvm.JvmField

import org.apache.wicket.validation.validator.RangeValidator

import fenmevik.dataset.SFieldFlags

class Dnp3DeviceSettings : PersistentRecord() {
    /**
     * Every instance returns the one companion META, so all records share the same column
     * definitions.
     */
    override fun getMeta(): RecordMeta<*> = META

    var hostname: String
        get() = getString(HOSTNAME)
        set(value) = setString(HOSTNAME, value)

    /**
     * The value is stored as an Int, which holds the whole 0..65535 range. toUShort keeps only the
     * low 16 bits, so a value outside the range checked by PORT's validator would wrap; for
     * example, 65536 would read back as 0u.
     */
    var port: UShort
        get() = getInt(PORT).toUShort()
        set(value) = setInt(PORT, value.toInt())

    /**
     * Uses the same Int-backed 16-bit conversion as port; the column default is 3.
     */
    var sourceAddress: UShort
        get() = getInt(SOURCE_ADDRESS).toUShort()
        set(value) = setInt(SOURCE_ADDRESS, value.toInt())

    /**
     * Uses the same Int-backed 16-bit conversion as port; the column default is 4.
     */
    var destinationAddress: UShort
        get() = getInt(DESTINATION_ADDRESS).toUShort()
        set(value) = setInt(DESTINATION_ADDRESS, value.toInt())

    /**
     * The value is stored as whole milliseconds, so the setter drops any sub-millisecond part:
     * Duration.ofNanos(1_500_000) is saved as 1 and reads back as 1 ms. toMillis throws
     * ArithmeticException if the duration has too many milliseconds to fit in a Long.
     */
    var responseTimeout: Duration
        get() = Duration.ofMillis(getLong(RESPONSE_TIMEOUT))
        set(value) = setLong(RESPONSE_TIMEOUT, value.toMillis())

    var keepAliveTimeout: Duration
        get() = Duration.ofMillis(getLong(KEEP_ALIVE_TIMEOUT))
        set(value) = setLong(KEEP_ALIVE_TIMEOUT, value.toMillis())

    /**
     * The poll periods use the same millisecond storage. The integrity poll defaults to one hour
     * and each class poll defaults to ten seconds.
     */
    var integrityPollPeriod: Duration
        get() = Duration.ofMillis(getLong(INTEGRITY_POLL_PERIOD))
        set(value) = setLong(INTEGRITY_POLL_PERIOD, value.toMillis())

    var class1PollPeriod: Duration
        get() = Duration.ofMillis(getLong(CLASS1_POLL_PERIOD))
        set(value) = setLong(CLASS1_POLL_PERIOD, value.toMillis())

    var class2PollPeriod: Duration
        get() = Duration.ofMillis(getLong(CLASS2_POLL_PERIOD))
        set(value) = setLong(CLASS2_POLL_PERIOD, value.toMillis())

    var class3PollPeriod: Duration
        get() = Duration.ofMillis(getLong(CLASS3_POLL_PERIOD))
        set(value) = setLong(CLASS3_POLL_PERIOD, value.toMillis())

    /**
     * The value is kept as text instead of three boolean columns. Reading never fails on malformed
     * text, because parsing drops entries it does not recognise.
     */
    var unsolicitedEventClasses: EventClasses
        get() = getString(UNSOLICITED_EVENT_CLASSES).parseEventClasses()
        set(value) = setString(UNSOLICITED_EVENT_CLASSES, value.toParseableString())

    var analogOutputCommandMode: CommandMode
        get() = getEnum(ANALOG_OUTPUT_COMMAND_MODE)
        set(value) = setEnum(ANALOG_OUTPUT_COMMAND_MODE, value)

    var analogOutputReadAfterOperate: Boolean
        get() = getBoolean(ANALOG_OUTPUT_READ_AFTER_OPERATE)
        set(value) = setBoolean(ANALOG_OUTPUT_READ_AFTER_OPERATE, value)

    var binaryOutputCommandMode: CommandMode
        get() = getEnum(BINARY_OUTPUT_COMMAND_MODE)
        set(value) = setEnum(BINARY_OUTPUT_COMMAND_MODE, value)

    var binaryOutputReadAfterOperate: Boolean
        get() = getBoolean(BINARY_OUTPUT_READ_AFTER_OPERATE)
        set(value) = setBoolean(BINARY_OUTPUT_READ_AFTER_OPERATE, value)

    /**
     * The getter and setter both use the generic getEnum/setEnum, with the enum type taken from
     * the property; the column default is TCC.NUL.
     */
    var tcc: TCC
        get() = getEnum(BINARY_OUTPUT_TCC)
        set(value) = setEnum(BINARY_OUTPUT_TCC, value)

    var ot: OT
        get() = getEnum(BINARY_OUTPUT_OT)
        set(value) = setEnum(BINARY_OUTPUT_OT, value)

    /**
     * The value is stored in an Int column. toUByte keeps only the low 8 bits, so 256 would read
     * back as 0; the column's validator allows only 0..0xFF, and the default is 1.
     */
    var count: UByte
        get() = getInt(BINARY_OUTPUT_COUNT).toUByte()
        set(value) = setInt(BINARY_OUTPUT_COUNT, value.toInt())

    /**
     * The column is a Long because 0xFFFFFFFF is larger than Int.MAX_VALUE. toUInt keeps the low
     * 32 bits, so 4294967295L reads back as UInt.MAX_VALUE, and the setter's toLong never yields a
     * negative number.
     */
    var onTime: UInt
        get() = getLong(BINARY_OUTPUT_ON_TIME).toUInt()
        set(value) = setLong(BINARY_OUTPUT_ON_TIME, value.toLong())

    var offTime: UInt
        get() = getLong(BINARY_OUTPUT_OFF_TIME).toUInt()
        set(value) = setLong(BINARY_OUTPUT_OFF_TIME, value.toLong())

    var appLayerDebugLogging: Boolean
        get() = getBoolean(APP_LAYER_DEBUG_LOGGING)
        set(value) = setBoolean(APP_LAYER_DEBUG_LOGGING, value)

    var physLayerDebugLogging: Boolean
        get() = getBoolean(PHYS_LAYER_DEBUG_LOGGING)
        set(value) = setBoolean(PHYS_LAYER_DEBUG_LOGGING, value)

    /**
     * These values are the only choices the BINARY_OUTPUT_TCC column can hold.
     */
    enum class TCC { NUL, CLOSE, TRIP }
    enum class OT { LATCH, PULSE }

    // Comma-separated class numbers; anything not 1..3 is ignored.
    private fun String?.parseEventClasses(): EventClasses {
        // For null input, orEmpty gives "", which splits into [""]. toIntOrNull drops that entry,
        // so null or empty text yields no classes. For example, "2, 1,2,x" gives {1, 2}, and toSet
        // removes the duplicate 2.
        val classes = orEmpty().split(",")
            .mapNotNull { it.trim().toIntOrNull() }
            .filter { it in 1..3 }
            .toSet()
        // Each flag depends only on whether its number is in the set, so the order of numbers in
        // the text does not matter.
        return EventClasses(classes.contains(1), classes.contains(2), classes.contains(3))
    }

    /**
     * The numbers are written in ascending order. joinToString's default ", " separator gives, for
     * example, "1, 3", which the parser's trim accepts, so a value survives a set followed by a
     * get. A value with all flags false becomes "", the same as the column default.
     */
    private fun EventClasses.toParseableString() = buildList {
        if (class1) add("1")
        if (class2) add("2")
        if (class3) add("3")
    }.joinToString()

    companion object {
        // META must be initialised before every column below. Companion properties initialise in
        // declaration order, and each column passes META to its constructor.
        @JvmField
        val META = RecordMeta(Dnp3DeviceSettings::class.java, "Dnp3DeviceSettings")

        // This is the primary key column of the record, and DEVICE_SETTINGS reuses it as its key
        // column.
        @JvmField
        val DEVICE_SETTINGS_ID = LongField(META, "DeviceSettingsId", SFieldFlags.SPRIMARY_KEY)

        // Points this record at a DeviceSettingsRecord, using DEVICE_SETTINGS_ID as the
        // referencing column. setVisible(false) keeps the field off the generated form.
        @JvmField
        val DEVICE_SETTINGS = ReferenceField<DeviceSettingsRecord>(
            META,
            DeviceSettingsRecord.META,
            "DeviceSettings",
            DEVICE_SETTINGS_ID
        ).apply {
            formMeta.setVisible(false)
        }

        @JvmField
        val HOSTNAME = StringField(META, "Hostname", SFieldFlags.SMANDATORY)

        @JvmField
        val PORT = IntField(META, "Port", SFieldFlags.SMANDATORY).apply {
            // Wicket's RangeValidator includes both bounds, so 0 and 65535 pass and 65536 fails.
            addValidator(RangeValidator(0, 0xFFFF))
            setDefault(20000)
        }

        @JvmField
        val SOURCE_ADDRESS = IntField(META, "SourceAddress", SFieldFlags.SMANDATORY).apply {
            addValidator(RangeValidator(0, 0xFFFF))
            setDefault(3)
        }

        @JvmField
        val DESTINATION_ADDRESS = IntField(META, "DestinationAddress", SFieldFlags.SMANDATORY).apply {
            addValidator(RangeValidator(0, 0xFFFF))
            setDefault(4)
        }

        @JvmField
        val RESPONSE_TIMEOUT = LongField(META, "ResponseTimeout", SFieldFlags.SMANDATORY).apply {
            // The default is stored in milliseconds, so 5 seconds becomes 5000. The validator only
            // rejects negative values.
            setDefault(Duration.ofSeconds(5).toMillis())
            addValidator(RangeValidator(0L, Long.MAX_VALUE))
        }

        @JvmField
        val KEEP_ALIVE_TIMEOUT = LongField(META, "KeepAliveTimeout", SFieldFlags.SMANDATORY).apply {
            setDefault(Duration.ofHours(1).toMillis())
            addValidator(RangeValidator(0L, Long.MAX_VALUE))
        }

        @JvmField
        val INTEGRITY_POLL_PERIOD = LongField(META, "IntegrityPollPeriod", SFieldFlags.SMANDATORY).apply {
            setDefault(Duration.ofHours(1).toMillis())
            addValidator(RangeValidator(0L, Long.MAX_VALUE))
        }

        @JvmField
        val CLASS1_POLL_PERIOD = LongField(META, "Class1PollPeriod", SFieldFlags.SMANDATORY).apply {
            setDefault(Duration.ofSeconds(10).toMillis())
            addValidator(RangeValidator(0L, Long.MAX_VALUE))
        }

        @JvmField
        val CLASS2_POLL_PERIOD = LongField(META, "Class2PollPeriod", SFieldFlags.SMANDATORY).apply {
            setDefault(Duration.ofSeconds(10).toMillis())
            addValidator(RangeValidator(0L, Long.MAX_VALUE))
        }

        @JvmField
        val CLASS3_POLL_PERIOD = LongField(META, "Class3PollPeriod", SFieldFlags.SMANDATORY).apply {
            setDefault(Duration.ofSeconds(10).toMillis())
            addValidator(RangeValidator(0L, Long.MAX_VALUE))
        }

        // This column is not mandatory. Its default "" parses to no unsolicited classes.
        @JvmField
        val UNSOLICITED_EVENT_CLASSES = StringField(META, "UnsolicitedEventClasses").apply {
            setDefault("")
        }

        @JvmField
        val ANALOG_OUTPUT_COMMAND_MODE = EnumField(META, "AnalogOutputCommandMode", CommandMode::class.java).apply {
            setDefault(CommandMode.DIRECT_OPERATE)
        }

        @JvmField
        val ANALOG_OUTPUT_READ_AFTER_OPERATE = BooleanField(META, "AnalogOutputReadAfterOperate").apply {
            setDefault(false)
        }

        @JvmField
        val BINARY_OUTPUT_COMMAND_MODE = EnumField(META, "BinaryOutputCommandMode", CommandMode::class.java).apply {
            setDefault(CommandMode.DIRECT_OPERATE)
        }

        @JvmField
        val BINARY_OUTPUT_READ_AFTER_OPERATE = BooleanField(META, "BinaryOutputReadAfterOperate").apply {
            setDefault(false)
        }

        @JvmField
        val BINARY_OUTPUT_TCC = EnumField(META, "BinaryOutputTCC", TCC::class.java).apply {
            setDefault(TCC.NUL)
        }

        @JvmField
        val BINARY_OUTPUT_OT = EnumField(META, "BinaryOutputOT", OT::class.java).apply {
            setDefault(OT.LATCH)
        }

        @JvmField
        val BINARY_OUTPUT_COUNT = IntField(META, "BinaryOutputCount", SFieldFlags.SMANDATORY).apply {
            // The range 0..255 matches exactly what the count property's toUByte can represent
            // without wrapping.
            addValidator(RangeValidator(0, 0xFF))
            setDefault(1)
        }

        @JvmField
        val BINARY_OUTPUT_ON_TIME = LongField(META, "BinaryOutputOnTime", SFieldFlags.SMANDATORY).apply {
            setDefault(0L)
            // 0xFFFFFFFF equals UInt.MAX_VALUE, so every value that passes validation converts
            // back through toUInt without wrapping.
            addValidator(RangeValidator(0L, 0xFFFFFFFFL))
        }

        @JvmField
        val BINARY_OUTPUT_OFF_TIME = LongField(META, "BinaryOutputOffTime", SFieldFlags.SMANDATORY).apply {
            setDefault(0L)
            addValidator(RangeValidator(0L, 0xFFFFFFFFL))
        }

        @JvmField
        val APP_LAYER_DEBUG_LOGGING = BooleanField(META, "AppLayerDebugLogging").apply {
            setDefault(false)
        }

        @JvmField
        val PHYS_LAYER_DEBUG_LOGGING = BooleanField(META, "PhysLayerDebugLogging").apply {
            setDefault(false)
        }

        // Categories
        @JvmField
        val CONNECTIVITY_CATEGORY = Category("Dnp3DeviceSettings.Category.Connectivity", 1001).apply {
            include(HOSTNAME, PORT, SOURCE_ADDRESS, DESTINATION_ADDRESS, RESPONSE_TIMEOUT, KEEP_ALIVE_TIMEOUT)
        }

        @JvmField
        val DATA_ACQUISITION_CATEGORY = Category("Dnp3DeviceSettings.Category.DataAcquisition", 1002).apply {
            include(INTEGRITY_POLL_PERIOD, CLASS1_POLL_PERIOD, CLASS2_POLL_PERIOD, CLASS3_POLL_PERIOD, UNSOLICITED_EVENT_CLASSES)
        }

        @JvmField
        val ANALOG_OPERATION_CATEGORY = Category("Dnp3DeviceSettings.Category.AnalogOperation", 1003, true).apply {
            include(ANALOG_OUTPUT_COMMAND_MODE, ANALOG_OUTPUT_READ_AFTER_OPERATE)
        }

        @JvmField
        val BINARY_OPERATION_CATEGORY = Category("Dnp3DeviceSettings.Category.BinaryOperation", 1004, true).apply {
            include(
                BINARY_OUTPUT_COMMAND_MODE,
                BINARY_OUTPUT_READ_AFTER_OPERATE,
                BINARY_OUTPUT_TCC,
                BINARY_OUTPUT_OT,
                BINARY_OUTPUT_COUNT,
                BINARY_OUTPUT_ON_TIME,
                BINARY_OUTPUT_OFF_TIME
            )
        }

        // This category lists its two columns through two separate include calls, while the other
        // categories pass all their columns to a single include call.
        @JvmField
        val LOGGING_CATEGORY = Category("Dnp3DeviceSettings.Category.Logging", 1005, true).apply {
            include(APP_LAYER_DEBUG_LOGGING)
            include(PHYS_LAYER_DEBUG_LOGGING)
        }
    }
}
