/*
 * Builds a fixed, hard-coded set of simulated tags for a generic simulator device. addSimTags
 * overrides the base class hook and receives an addTag callback, and each call below hands that
 * callback one DriverTag. The path prefix before the slash sorts the tags into six groups:
 * ReadOnly, Writeable, Random, Ramp, Sine and Realistic. Adding, removing or renaming a tag means
 * editing this method directly.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators

import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.simulators.tags.RampTag
import com.garvozo.ignition.gateway.opcua.server.simulators.tags.RandomTag
import com.garvozo.ignition.gateway.opcua.server.simulators.tags.RealisticTag
import com.garvozo.ignition.gateway.opcua.server.simulators.tags.SineTag
import com.garvozo.ignition.gateway.opcua.server.simulators.tags.WritableTag
import com.garvozo.xopc.driver.api.tags.DriverTag
import com.garvozo.xopc.driver.api.tags.StaticDriverTag
import org.eclipse.milo.opcua.stack.core.OpcUaDataType

class GenericSimulatorDevice(
    deviceContext: DeviceContext,
) : AbstractSimulatorDevice(deviceContext) {
    /**
     * Every path below is distinct. For static and writable tags, the Kotlin type of the value
     * passed in decides the boxed type the tag receives.
     */
    override fun addSimTags(addTag: (DriverTag) -> Unit) {
        // Kotlin boxes false and true as Boolean, so these two become Boolean tags.
        addTag(StaticDriverTag("ReadOnly/ReadOnlyBoolean1", false))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyBoolean2", true))
        // toShort() and toLong() are needed because a bare 1 is an Int literal. Without the
        // conversion, these tags would silently carry Integer values like the ReadOnlyInteger
        // group.
        addTag(StaticDriverTag("ReadOnly/ReadOnlyShort1", 1.toShort()))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyShort2", 2.toShort()))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyInteger1", 1))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyInteger2", 2))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyInteger3", 3))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyInteger4", 4))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyInteger5", 5))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyLong1", 1.toLong()))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyLong2", 2.toLong()))
        // 1.1 is a Double literal and toFloat() narrows it to Float. Dropping the call would turn
        // this into a second Double tag.
        addTag(StaticDriverTag("ReadOnly/ReadOnlyFloat1", 1.1.toFloat()))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyFloat2", 1.2.toFloat()))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyDouble1", 1.1))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyDouble2", 1.2))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyString1", "ABCDEFG"))
        addTag(StaticDriverTag("ReadOnly/ReadOnlyString2", "ZYXWVUT"))

        // Writable tags start at the zero value of their type: false, 0 as Short, Int or Long, 0.0
        // as Float or Double, or an empty string. The explicit conversions matter here for the
        // same reason as in the read-only group.
        addTag(WritableTag("Writeable/WriteableBoolean1", false))
        addTag(WritableTag("Writeable/WriteableBoolean2", false))
        addTag(WritableTag("Writeable/WriteableShort1", 0.toShort()))
        addTag(WritableTag("Writeable/WriteableShort2", 0.toShort()))
        addTag(WritableTag("Writeable/WriteableInteger1", 0))
        addTag(WritableTag("Writeable/WriteableInteger2", 0))
        addTag(WritableTag("Writeable/WriteableInteger3", 0))
        addTag(WritableTag("Writeable/WriteableInteger4", 0))
        addTag(WritableTag("Writeable/WriteableInteger5", 0))
        addTag(WritableTag("Writeable/WriteableLong1", 0.toLong()))
        addTag(WritableTag("Writeable/WriteableLong2", 0.toLong()))
        addTag(WritableTag("Writeable/WriteableFloat1", 0.toFloat()))
        addTag(WritableTag("Writeable/WriteableFloat2", 0.toFloat()))
        addTag(WritableTag("Writeable/WriteableDouble1", 0.toDouble()))
        addTag(WritableTag("Writeable/WriteableDouble2", 0.toDouble()))
        addTag(WritableTag("Writeable/WriteableString1", ""))
        addTag(WritableTag("Writeable/WriteableString2", ""))

        // These tags get no initial value to infer a type from, so the OpcUaDataType argument
        // fixes it. Boolean, Int16, Int32, Int64 and Double match the Boolean, Short, Integer,
        // Long and Double names, and there is no Float or String tag in this group. The integer
        // argument differs per tag, for example 10000 for RandomBoolean1 and 5000 for
        // RandomBoolean2.
        addTag(RandomTag("Random/RandomBoolean1", OpcUaDataType.Boolean, 10000))
        addTag(RandomTag("Random/RandomBoolean2", OpcUaDataType.Boolean, 5000))
        addTag(RandomTag("Random/RandomShort1", OpcUaDataType.Int16, 5000))
        addTag(RandomTag("Random/RandomShort2", OpcUaDataType.Int16, 2500))
        addTag(RandomTag("Random/RandomInteger1", OpcUaDataType.Int32, 1000))
        addTag(RandomTag("Random/RandomInteger2", OpcUaDataType.Int32, 500))
        addTag(RandomTag("Random/RandomLong1", OpcUaDataType.Int64, 10000))
        addTag(RandomTag("Random/RandomLong2", OpcUaDataType.Int64, 6000))
        addTag(RandomTag("Random/RandomDouble1", OpcUaDataType.Double, 10000))
        addTag(RandomTag("Random/RandomDouble2", OpcUaDataType.Double, 4000))

        // Each ramp tag takes an integer followed by two doubles. The underscore in 75_000 is only
        // Kotlin digit grouping, so the value passed is 75000. Ramp2, Ramp7 and Ramp9 pass
        // negative last arguments.
        addTag(RampTag("Ramp/Ramp0", 75_000, 10.0, 0.0))
        addTag(RampTag("Ramp/Ramp1", 10_000, 1.0, 0.0))
        addTag(RampTag("Ramp/Ramp2", 15_000, 2.0, -25.0))
        addTag(RampTag("Ramp/Ramp3", 20_000, 3.0, 10.0))
        addTag(RampTag("Ramp/Ramp4", 40_000, 4.0, 0.0))
        addTag(RampTag("Ramp/Ramp5", 60_000, 5.0, 0.0))
        addTag(RampTag("Ramp/Ramp6", 12_500, 6.0, 0.0))
        addTag(RampTag("Ramp/Ramp7", 17_500, 7.0, -5.0))
        addTag(RampTag("Ramp/Ramp8", 30_000, 8.0, 10.0))
        addTag(RampTag("Ramp/Ramp9", 50_000, 9.0, -10.0))

        // Sine tags take the same argument shape as the ramp tags. Sine0 and Sine5, Sine1 and
        // Sine6, and Sine3 and Sine8 pass identical arguments and differ only by path.
        addTag(SineTag("Sine/Sine0", 60_000, 100.0, 0.0))
        addTag(SineTag("Sine/Sine1", 10_000, 10.0, 0.0))
        addTag(SineTag("Sine/Sine2", 15_000, 25.0, 25.0))
        addTag(SineTag("Sine/Sine3", 20_000, 50.0, 10.0))
        addTag(SineTag("Sine/Sine4", 40_000, 100.0, 0.0))
        addTag(SineTag("Sine/Sine5", 60_000, 100.0, 0.0))
        addTag(SineTag("Sine/Sine6", 10_000, 10.0, 0.0))
        addTag(SineTag("Sine/Sine7", 15_000, 25.0, 5.0))
        addTag(SineTag("Sine/Sine8", 20_000, 50.0, 10.0))
        addTag(SineTag("Sine/Sine9", 40_000, 100.0, 15.0))

        // Every tag in this group is Double and passes the same Int arguments, -50 and 50. Only
        // the integer argument after the type varies: it rises by 500 from Realistic1 (500) to
        // Realistic9 (4500), and Realistic0 uses 5000.
        addTag(RealisticTag("Realistic/Realistic0", OpcUaDataType.Double, 5000, -50, 50))
        addTag(RealisticTag("Realistic/Realistic1", OpcUaDataType.Double, 500, -50, 50))
        addTag(RealisticTag("Realistic/Realistic2", OpcUaDataType.Double, 1000, -50, 50))
        addTag(RealisticTag("Realistic/Realistic3", OpcUaDataType.Double, 1500, -50, 50))
        addTag(RealisticTag("Realistic/Realistic4", OpcUaDataType.Double, 2000, -50, 50))
        addTag(RealisticTag("Realistic/Realistic5", OpcUaDataType.Double, 2500, -50, 50))
        addTag(RealisticTag("Realistic/Realistic6", OpcUaDataType.Double, 3000, -50, 50))
        addTag(RealisticTag("Realistic/Realistic7", OpcUaDataType.Double, 3500, -50, 50))
        addTag(RealisticTag("Realistic/Realistic8", OpcUaDataType.Double, 4000, -50, 50))
        addTag(RealisticTag("Realistic/Realistic9", OpcUaDataType.Double, 4500, -50, 50))
    }
}
