/*
 * Builds a simulated dairy-plant device whose only job is to register a fixed set of driver tags
 * under two path trees, "Overview" and "Refrigeration". The device class extends
 * AbstractSimulatorDevice and supplies addSimTags, which passes each tag it builds to the addTag
 * callback it receives. The nested DairyDemoSimulatorDeviceType object creates the device and
 * reports no settings record. Numbered groups are built in loops that turn a zero-based index into
 * a one-based label, so the first unit is named "1".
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
import com.garvozo.ignition.gateway.opcua.server.simulators.tags.RealisticTag
import com.garvozo.ignition.gateway.opcua.server.simulators.tags.WritableTag
import com.garvozo.xopc.driver.api.tags.DriverTag
import org.eclipse.milo.opcua.stack.core.BuiltinDataType

/**
 * Adds no state of its own; every tag definition lives in addSimTags.
 */
@Suppress("unused")
class DairyDemoSimulatorDevice(deviceType: DeviceType, deviceContext: DeviceContext) : AbstractSimulatorDevice(deviceType, deviceContext) {

    /**
     * Calls addTag once per tag in a fixed order, for 98 tags in all: 40 under Overview (4 + 6 +
     * 16 + 2 + 6 + 6) and 58 under Refrigeration (8 + 2×17 + 2×8).
     */
    override fun addSimTags(addTag: (DriverTag) -> Unit) {
        // Given an interval of 120_000 ms, which is two minutes, and an increment of 1.0, both as
        // named arguments.
        addTag(RampTag("Overview/CaseCount", intervalMillis = 120_000, increment=1.0))
        // initialValue is a Short for CurrentOrder and CurrentRun, while the other writable tags
        // here get a plain Int literal 0.
        addTag(WritableTag("Overview/CurrentOrder", initialValue = 0.toShort()))
        addTag(WritableTag("Overview/CurrentRun", initialValue = 0.toShort()))
        addTag(WritableTag("Overview/RunControl", initialValue = 0))

        // Yields AU 1 to AU 3, each with two fan HOA tags, for 6 tags.
        for (i in 0 until 3) {
            addTag(WritableTag("Overview/AU ${i+1}/Fan 1 HOA", initialValue = 0))
            addTag(WritableTag("Overview/AU ${i+1}/Fan 2 HOA", initialValue = 0))
        }
        for(i in 0 until 8) {
            // The third argument grows by 500 per motor, so Motor 1 gets 1000 and Motor 8 gets
            // 1000 + 7×500 = 4500, while the last two arguments stay 0 and 65 for every motor.
            addTag(RealisticTag("Overview/Motor ${i+1}/Amps", BuiltinDataType.Int32, 1000 + (i*500), 0, 65))
            addTag(WritableTag("Overview/Motor ${i+1}/HOA", initialValue = 0))
        }

        // Pallet Wrapper
        addTag(WritableTag("Overview/Pallet Wrapper/HOA", initialValue = 0))
        addTag(WritableTag("Overview/Pallet Wrapper/Pattern", initialValue = 0))

        // Palletizer
        for(i in 0 until 2) {
            addTag(WritableTag("Overview/Palletizer ${i+1}/HOA", initialValue = 0))
            addTag(WritableTag("Overview/Palletizer ${i+1}/Pattern", initialValue= 0))
            addTag(WritableTag("Overview/Palletizer ${i+1}/Type", initialValue= 0))
        }

        // Sensor
        for (i in 0 until 3) {
            // Humidity and Temperature of one sensor share the same third argument: 1000 for
            // Sensor 1, 1500 for Sensor 2 and 2000 for Sensor 3.
            addTag(RealisticTag("Overview/Sensor ${i+1}/Humidity", BuiltinDataType.Double, 1000 + (i*500), 0, 99))
            addTag(RealisticTag("Overview/Sensor ${i+1}/Temperature", BuiltinDataType.Double, 1000 + (i*500), 0, 99))
        }

        // Refrigeration
        addTag(RealisticTag("Refrigeration/accumulatorLevel", BuiltinDataType.Int32, 1000, 0, 100))
        addTag(RealisticTag("Refrigeration/ambientHum", BuiltinDataType.Float, 1000, 0, 100))
        addTag(RealisticTag("Refrigeration/ambientTemp", BuiltinDataType.Float, 1000, 0, 100))
        addTag(RealisticTag("Refrigeration/dischargePressure", BuiltinDataType.Float, 1000, 2, 60))
        addTag(RealisticTag("Refrigeration/dischargeTemp", BuiltinDataType.Int32, 1000, 0, 212))
        addTag(RealisticTag("Refrigeration/receiverLevel", BuiltinDataType.Int32, 1000, 0, 100))
        // These two valve tags use 60000 in place of the 1000 the neighbouring tags pass, with
        // last arguments 0 and 1.
        addTag(RealisticTag("Refrigeration/valveDischarge", BuiltinDataType.Int32, 60000, 0, 1))
        addTag(RealisticTag("Refrigeration/valveKing", BuiltinDataType.Int32, 60000, 0, 1))

        // Each compressor gets 17 tags. Two are writable and start at 0 (hoa and presSuctionSP),
        // and the other fifteen are Int32 RealisticTags.
        for(i in 0 until 2) {
            // Compressors
            addTag(WritableTag("Refrigeration/Compressor${i+1}/hoa", initialValue = 0))
            addTag(RealisticTag("Refrigeration/Compressor${i+1}/lineVoltage", BuiltinDataType.Int32, 1000, 0, 250))
            addTag(RealisticTag("Refrigeration/Compressor${i+1}/motorAmps", BuiltinDataType.Int32, 1000, 0, 100))
            addTag(RealisticTag("Refrigeration/Compressor${i+1}/percentLoaded", BuiltinDataType.Int32, 1000, 0, 100))
            addTag(RealisticTag("Refrigeration/Compressor${i+1}/powerAvgUsage", BuiltinDataType.Int32, 1000, 0, 150))
            addTag(RealisticTag("Refrigeration/Compressor${i+1}/powerDemand", BuiltinDataType.Int32, 1000, 0, 150))
            addTag(WritableTag("Refrigeration/Compressor${i+1}/presSuctionSP", initialValue = 0))
            addTag(RealisticTag("Refrigeration/Compressor${i+1}/pressureDischarge", BuiltinDataType.Int32, 1000, 0, 150))
            addTag(RealisticTag("Refrigeration/Compressor${i+1}/pressureInletOil", BuiltinDataType.Int32, 1000, 0, 200))
            addTag(RealisticTag("Refrigeration/Compressor${i+1}/pressureInletOilFilter", BuiltinDataType.Int32, 1000, 0, 200))
            addTag(RealisticTag("Refrigeration/Compressor${i+1}/pressureSuction", BuiltinDataType.Int32, 1000, 0, 75))
            addTag(RealisticTag("Refrigeration/Compressor${i+1}/tempDischarge", BuiltinDataType.Int32, 1000, 0, 160))
            addTag(RealisticTag("Refrigeration/Compressor${i+1}/tempInletOil", BuiltinDataType.Int32, 1000, 0, 210))
            addTag(RealisticTag("Refrigeration/Compressor${i+1}/tempOilSep", BuiltinDataType.Int32, 1000, 0, 190))
            addTag(RealisticTag("Refrigeration/Compressor${i+1}/tempSuction", BuiltinDataType.Int32, 1000, 0, 185))
            addTag(RealisticTag("Refrigeration/Compressor${i+1}/tonnageCurrent", BuiltinDataType.Int32, 1000, 0, 300))
            addTag(RealisticTag("Refrigeration/Compressor${i+1}/tonnageIdeal", BuiltinDataType.Int32, 1000, 0, 300))
        }

        // Each tower gets 8 tags, all RealisticTags and none writable, including the three pump
        // tags under "Pumps". makeup is the only Int32 tag here; the rest are Float.
        for(i in 0 until 2) {
            // Cooling Towers
            addTag(RealisticTag("Refrigeration/Tower${i+1}/fanSpeed", BuiltinDataType.Float, 1000, 100, 2000))
            addTag(RealisticTag("Refrigeration/Tower${i+1}/makeup", BuiltinDataType.Int32, 1000, 2, 180_000))
            addTag(RealisticTag("Refrigeration/Tower${i+1}/mmOH", BuiltinDataType.Float, 1000, 100, 2100))
            addTag(RealisticTag("Refrigeration/Tower${i+1}/pH", BuiltinDataType.Float, 1000, 100, 2200))
            addTag(RealisticTag("Refrigeration/Tower${i+1}/temp", BuiltinDataType.Float, 1000, 0, 212))
            addTag(RealisticTag("Refrigeration/Tower${i+1}/Pumps/bromineHOA", BuiltinDataType.Float, 1000, 2, 181_000))
            addTag(RealisticTag("Refrigeration/Tower${i+1}/Pumps/chemHOA", BuiltinDataType.Float, 1000, 2, 181_000))
            addTag(RealisticTag("Refrigeration/Tower${i+1}/Pumps/circHOA", BuiltinDataType.Float, 1000, 2, 181_000))
        }
    }

    /**
     * Serves as the DeviceType singleton, built with the id "DairyDemoSimulator" and two
     * localisation keys, and passed to each device it creates.
     */
    object DairyDemoSimulatorDeviceType : DeviceType(
        "DairyDemoSimulator",
        "opcua.DairyDemoSimulator.nameKey",
        "opcua.DairyDemoSimulator.descriptionKey",
    ) {

        /**
         * Ignores settings and passes this object as the device's type, so every device it creates
         * shares the same type instance.
         */
        override fun createDevice(context: DeviceContext, settings: DeviceSettingsRecord): Device {
            return DairyDemoSimulatorDevice(this, context)
        }

        /**
         * Returns null, meaning no settings record type is declared for this device.
         */
        override val settingsRecordType: RecordMeta<out PersistentRecord>?
            get() = null

        /**
         * Returns null, which fits the absence of a settings record type.
         */
        override val settingsRecordForeignKey: ReferenceField<*>?
            get() = null

        /**
         * Always returns false.
         */
        override val isEnabled: Boolean
            get() = false
    }
}
