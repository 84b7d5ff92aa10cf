/*
 * Defines a simulator device that adds nothing to its base class except a fixed set of 74 tags,
 * which it hands one by one to the addTag callback passed into addSimTags. The tags fall into six
 * groups by path prefix: constant read-only values, writable values with zero or false starting
 * values, and four generated kinds built from numeric arguments. The nested singleton type object
 * builds the devices, binding each new instance to itself and the given context. That type also
 * reports no settings record type and no foreign key, and its isEnabled is false.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField
import com.garvozo.ignition.gateway.opcua.server.api.Device
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord
import com.garvozo.ignition.gateway.opcua.server.api.DeviceType
import com.garvozo.ignition.gateway.opcua.server.simulators.tags.RampTag
import com.garvozo.ignition.gateway.opcua.server.simulators.tags.RandomTag
import com.garvozo.ignition.gateway.opcua.server.simulators.tags.RealisticTag
import com.garvozo.ignition.gateway.opcua.server.simulators.tags.SineTag
import com.garvozo.ignition.gateway.opcua.server.simulators.tags.WritableTag
import com.garvozo.xopc.driver.api.tags.DriverTag
import com.garvozo.xopc.driver.api.tags.StaticDriverTag

import org.eclipse.milo.opcua.stack.core.BuiltinDataType

/**
 * Takes no settings record of its own; the type and context go straight to
 * AbstractSimulatorDevice.
 */
class GenericSimulatorDevice(deviceType: DeviceType, deviceContext: DeviceContext):
    AbstractSimulatorDevice(deviceType, deviceContext) {

    /**
     * Tags go to addTag in the order written here, and no result is returned, so whatever addTag
     * does with each tag is up to the caller. Each group's literal types fix the value type of the
     * tag.
     */
    override fun addSimTags(addTag: (DriverTag) -> Unit) {
        addTag(StaticDriverTag("ReadOnly/ReadOnlyBoolean1", false))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyBoolean2", true))
        // The toShort() call is what makes the value a Short; a bare 1 would be a Kotlin Int and
        // the tag would duplicate the Integer ones.
        addTag(StaticDriverTag("ReadOnly/ReadOnlyShort1", 1.toShort()))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyShort2", 2.toShort()))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyInteger1", 1))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyInteger2", 2))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyInteger3", 3))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyInteger4", 4))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyInteger5", 5))
        // The L, f and unsuffixed decimal literals give Long, Float and Double values, so each
        // pair covers a distinct numeric type.
        addTag(StaticDriverTag("ReadOnly/ReadOnlyLong1", 1L))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyLong2", 2L))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyFloat1", 1.1f))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyFloat2", 1.2f))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyDouble1", 1.1))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyDouble2", 1.2))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyString1", "ABCDEFG"))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyString2", "ZYXWVUT"))

        // Starting values match the Kotlin type of the matching ReadOnly pair, for example
        // 0.toShort() for Short and 0L for Long, so each writable tag keeps the same type as its
        // read-only counterpart.
        addTag(WritableTag("Writeable/WriteableBoolean1", false))
        addTag(WritableTag("Writeable/WriteableBoolean2", false))
        addTag(WritableTag("Writeable/WriteableShort1", 0.toShort()))
        addTag(WritableTag("Writeable/WriteableShort2", 0.toShort()))
        addTag(WritableTag("Writeable/WriteableInteger1", 0))
        addTag(WritableTag("Writeable/WriteableInteger2", 0))
        addTag(WritableTag("Writeable/WriteableInteger3", 0))
        addTag(WritableTag("Writeable/WriteableInteger4", 0))
        addTag(WritableTag("Writeable/WriteableInteger5", 0))
        addTag(WritableTag("Writeable/WriteableLong1", 0L))
        addTag(WritableTag("Writeable/WriteableLong2", 0L))
        addTag(WritableTag("Writeable/WriteableFloat1", 0f))
        addTag(WritableTag("Writeable/WriteableFloat2", 0f))
        addTag(WritableTag("Writeable/WriteableDouble1", 0.0))
        addTag(WritableTag("Writeable/WriteableDouble2", 0.0))
        addTag(WritableTag("Writeable/WriteableString1", ""))
        addTag(WritableTag("Writeable/WriteableString2", ""))

        // Here the data type comes from the BuiltinDataType argument rather than from a literal.
        // The third argument is a plain Int, so 10* 1000 is 10000, and 5* 1000 is 5000.
        addTag(RandomTag("Random/RandomBoolean1", BuiltinDataType.Boolean, 10* 1000))
        addTag(RandomTag("Random/RandomBoolean2", BuiltinDataType.Boolean, 5* 1000))
        addTag(RandomTag("Random/RandomShort1", BuiltinDataType.Int16, 5* 1000))
        // 2500 and 500 below are written out directly; both are still Int values, like the
        // products above.
        addTag(RandomTag("Random/RandomShort2", BuiltinDataType.Int16, 2500))
        addTag(RandomTag("Random/RandomInteger1", BuiltinDataType.Int32, 1* 1000))
        addTag(RandomTag("Random/RandomInteger2", BuiltinDataType.Int32, 500))
        addTag(RandomTag("Random/RandomLong1", BuiltinDataType.Int64, 10* 1000))
        addTag(RandomTag("Random/RandomLong2", BuiltinDataType.Int64, 6* 1000))
        addTag(RandomTag("Random/RandomDouble1", BuiltinDataType.Double, 10* 1000))
        addTag(RandomTag("Random/RandomDouble2", BuiltinDataType.Double, 4* 1000))

        // Each ramp takes one Int and two Doubles; only the second Double is ever negative here,
        // for example -25.0 on Ramp2.
        addTag(RampTag("Ramp/Ramp0", 75000, 10.0, 0.0))
        addTag(RampTag("Ramp/Ramp1", 10000, 1.0, 0.0))
        addTag(RampTag("Ramp/Ramp2", 15000, 2.0, -25.0))
        addTag(RampTag("Ramp/Ramp3", 20000, 3.0, 10.0))
        addTag(RampTag("Ramp/Ramp4", 40000, 4.0, 0.0))
        addTag(RampTag("Ramp/Ramp5", 60000, 5.0, 0.0))
        addTag(RampTag("Ramp/Ramp6", 12500, 6.0, 0.0))
        addTag(RampTag("Ramp/Ramp7", 17500, 7.0, -5.0))
        addTag(RampTag("Ramp/Ramp8", 30000, 8.0, 10.0))
        addTag(RampTag("Ramp/Ramp9", 50000, 9.0, -10.0))

        // Sine0 and Sine5 get the same arguments (60000, 100.0, 0.0), as do Sine1 and Sine6, so
        // those pairs differ only in their paths.
        addTag(SineTag("Sine/Sine0", 60000, 100.0, 0.0))
        addTag(SineTag("Sine/Sine1", 10000, 10.0, 0.0))
        addTag(SineTag("Sine/Sine2", 15000, 25.0, 25.0))
        addTag(SineTag("Sine/Sine3", 20000, 50.0, 10.0))
        addTag(SineTag("Sine/Sine4", 40000, 100.0, 0.0))
        addTag(SineTag("Sine/Sine5", 60000, 100.0, 0.0))
        addTag(SineTag("Sine/Sine6", 10000, 10.0, 0.0))
        addTag(SineTag("Sine/Sine7", 15000, 25.0, 5.0))
        addTag(SineTag("Sine/Sine8", 20000, 50.0, 10.0))
        addTag(SineTag("Sine/Sine9", 40000, 100.0, 15.0))

        // All ten take Double and the same Int bounds of -50 and 50. The Int argument is 5000 for
        // Realistic0, then runs from 500 to 4500 in steps of 500.
        addTag(RealisticTag("Realistic/Realistic0", BuiltinDataType.Double, 5000, -50, 50))
        addTag(RealisticTag("Realistic/Realistic1", BuiltinDataType.Double, 500, -50, 50))
        addTag(RealisticTag("Realistic/Realistic2", BuiltinDataType.Double, 1000, -50, 50))
        addTag(RealisticTag("Realistic/Realistic3", BuiltinDataType.Double, 1500, -50, 50))
        addTag(RealisticTag("Realistic/Realistic4", BuiltinDataType.Double, 2000, -50, 50))
        addTag(RealisticTag("Realistic/Realistic5", BuiltinDataType.Double, 2500, -50, 50))
        addTag(RealisticTag("Realistic/Realistic6", BuiltinDataType.Double, 3000, -50, 50))
        addTag(RealisticTag("Realistic/Realistic7", BuiltinDataType.Double, 3500, -50, 50))
        addTag(RealisticTag("Realistic/Realistic8", BuiltinDataType.Double, 4000, -50, 50))
        addTag(RealisticTag("Realistic/Realistic9", BuiltinDataType.Double, 4500, -50, 50))
    }

    /**
     * Being an object, there is one instance, and every device it creates holds that same instance
     * as its type.
     */
    object GenericSimulatorDeviceType : DeviceType(
        "Simulator",
        "opcua.GenericSimulator.nameKey",
        "opcua.GenericSimulator.descriptionKey"
    ) {

        /**
         * Fixed to false as a constant, not read from settings.
         */
        override val isEnabled = false

        /**
         * The settings argument is ignored, so every device created here is the same whatever
         * record is passed in.
         */
        override fun createDevice(context: DeviceContext, settings: DeviceSettingsRecord): Device {
            return GenericSimulatorDevice(this, context)
        }

        /**
         * Returns null here and null again in getSettingsRecordForeignKey below, so the type
         * declares neither a record type nor a link to one.
         */
        override fun getSettingsRecordType(): RecordMeta<out PersistentRecord>? {
            return null
        }

        override fun getSettingsRecordForeignKey(): ReferenceField<*>? {
            return null
        }
    }
}
