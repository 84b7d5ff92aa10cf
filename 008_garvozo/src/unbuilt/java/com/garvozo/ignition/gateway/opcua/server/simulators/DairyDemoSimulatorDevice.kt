/*
 * Builds the fixed tag set of a simulated dairy-demo device, covering packaging-line overview
 * points and refrigeration compressor and tower points. addSimTags receives a callback and hands
 * it every tag, one call per tag, in the order written; loops stamp out numbered copies of each
 * group. The nested DairyDemoSimulatorDeviceType object builds the device from a context and
 * ignores the settings record. It exposes null for its settings record type and foreign key, and
 * false for isEnabled.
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
 * Holds no state of its own; both constructor arguments go straight to AbstractSimulatorDevice.
 */
class DairyDemoSimulatorDevice(deviceType: DeviceType, deviceContext: DeviceContext) :
    AbstractSimulatorDevice(deviceType, deviceContext) {
    /**
     * Every tag path below is a literal or format string, so editing a string renames that tag.
     * Groups differ in spacing, such as "AU 1" against "Compressor1", and keeping each group as
     * written keeps its names stable.
     */
    override fun addSimTags(addTag: (DriverTag) -> Unit) {
        // The only RampTag here; its second argument is a Long literal, and the last two are
        // Doubles.
        addTag(RampTag("Overview/CaseCount", 120000L, 1.0, 0.0))
        // The Short type argument makes the literal 0 a Short, while RunControl below uses Int.
        addTag(WritableTag<Short>("Overview/CurrentOrder", 0))
        addTag(WritableTag<Short>("Overview/CurrentRun", 0))
        addTag(WritableTag<Int>("Overview/RunControl", 0))

        // Indexes 0..2 print as 1..3, giving six tags from "Overview/AU 1/Fan 1 HOA" to
        // "Overview/AU 3/Fan 2 HOA".
        for (au in 0..2) {
            addTag(WritableTag<Int>(String.format("Overview/AU %s/Fan 1 HOA", au + 1), 0))
            addTag(WritableTag<Int>(String.format("Overview/AU %s/Fan 2 HOA", au + 1), 0))
        }

        for (motor in 0..7) {
            // The third argument grows by 500 per motor: index 3 gives "Overview/Motor 4/Amps"
            // with 1000 + 3 * 500 = 2500. Indexes 0..7 cover Motor 1 to Motor 8, ending at 4500.
            addTag(RealisticTag<Int>(String.format("Overview/Motor %s/Amps", motor + 1), BuiltinDataType.Int32, 1000 + motor * 500, 0, 65))
            addTag(WritableTag<Int>(String.format("Overview/Motor %s/HOA", motor + 1), 0))
        }

        addTag(WritableTag<Int>("Overview/Pallet Wrapper/HOA", 0))
        addTag(WritableTag<Int>("Overview/Pallet Wrapper/Pattern", 0))

        // Two palletizers, each with HOA, Pattern and Type, make six writable Int tags.
        for (palletizer in 0..1) {
            addTag(WritableTag<Int>(String.format("Overview/Palletizer %s/HOA", palletizer + 1), 0))
            addTag(WritableTag<Int>(String.format("Overview/Palletizer %s/Pattern", palletizer + 1), 0))
            addTag(WritableTag<Int>(String.format("Overview/Palletizer %s/Type", palletizer + 1), 0))
        }

        for (sensor in 0..2) {
            // Humidity and Temperature of one sensor share the same third argument, 1000, 1500 or
            // 2000 for sensors 1 to 3.
            addTag(RealisticTag<Double>(String.format("Overview/Sensor %s/Humidity", sensor + 1), BuiltinDataType.Double, 1000 + sensor * 500, 0, 99))
            addTag(RealisticTag<Double>(String.format("Overview/Sensor %s/Temperature", sensor + 1), BuiltinDataType.Double, 1000 + sensor * 500, 0, 99))
        }

        addTag(RealisticTag<Int>("Refrigeration/accumulatorLevel", BuiltinDataType.Int32, 1000, 0, 100))
        addTag(RealisticTag<Float>("Refrigeration/ambientHum", BuiltinDataType.Float, 1000, 0, 100))
        addTag(RealisticTag<Float>("Refrigeration/ambientTemp", BuiltinDataType.Float, 1000, 0, 100))
        addTag(RealisticTag<Float>("Refrigeration/dischargePressure", BuiltinDataType.Float, 1000, 2, 60))
        addTag(RealisticTag<Int>("Refrigeration/dischargeTemp", BuiltinDataType.Int32, 1000, 0, 212))
        addTag(RealisticTag<Int>("Refrigeration/receiverLevel", BuiltinDataType.Int32, 1000, 0, 100))
        // Both valve tags take 60000 as their third argument where their neighbours take 1000, and
        // 0 and 1 as their last two arguments.
        addTag(RealisticTag<Int>("Refrigeration/valveDischarge", BuiltinDataType.Int32, 60000, 0, 1))
        addTag(RealisticTag<Int>("Refrigeration/valveKing", BuiltinDataType.Int32, 60000, 0, 1))

        // Each pass adds seventeen tags, two writable and fifteen RealisticTag, so both
        // compressors give thirty-four.
        for (compressor in 0..1) {
            addTag(WritableTag<Int>(String.format("Refrigeration/Compressor%s/hoa", compressor + 1), 0))
            addTag(RealisticTag<Int>(String.format("Refrigeration/Compressor%s/lineVoltage", compressor + 1), BuiltinDataType.Int32, 1000, 0, 250))
            addTag(RealisticTag<Int>(String.format("Refrigeration/Compressor%s/motorAmps", compressor + 1), BuiltinDataType.Int32, 1000, 0, 100))
            addTag(RealisticTag<Int>(String.format("Refrigeration/Compressor%s/percentLoaded", compressor + 1), BuiltinDataType.Int32, 1000, 0, 100))
            addTag(RealisticTag<Int>(String.format("Refrigeration/Compressor%s/powerAvgUsage", compressor + 1), BuiltinDataType.Int32, 1000, 0, 150))
            addTag(RealisticTag<Int>(String.format("Refrigeration/Compressor%s/powerDemand", compressor + 1), BuiltinDataType.Int32, 1000, 0, 150))
            // presSuctionSP is writable, unlike the pressure tags around it.
            addTag(WritableTag<Int>(String.format("Refrigeration/Compressor%s/presSuctionSP", compressor + 1), 0))
            addTag(RealisticTag<Int>(String.format("Refrigeration/Compressor%s/pressureDischarge", compressor + 1), BuiltinDataType.Int32, 1000, 0, 150))
            addTag(RealisticTag<Int>(String.format("Refrigeration/Compressor%s/pressureInletOil", compressor + 1), BuiltinDataType.Int32, 1000, 0, 200))
            addTag(RealisticTag<Int>(String.format("Refrigeration/Compressor%s/pressureInletOilFilter", compressor + 1), BuiltinDataType.Int32, 1000, 0, 200))
            addTag(RealisticTag<Int>(String.format("Refrigeration/Compressor%s/pressureSuction", compressor + 1), BuiltinDataType.Int32, 1000, 0, 75))
            addTag(RealisticTag<Int>(String.format("Refrigeration/Compressor%s/tempDischarge", compressor + 1), BuiltinDataType.Int32, 1000, 0, 160))
            addTag(RealisticTag<Int>(String.format("Refrigeration/Compressor%s/tempInletOil", compressor + 1), BuiltinDataType.Int32, 1000, 0, 210))
            addTag(RealisticTag<Int>(String.format("Refrigeration/Compressor%s/tempOilSep", compressor + 1), BuiltinDataType.Int32, 1000, 0, 190))
            addTag(RealisticTag<Int>(String.format("Refrigeration/Compressor%s/tempSuction", compressor + 1), BuiltinDataType.Int32, 1000, 0, 185))
            addTag(RealisticTag<Int>(String.format("Refrigeration/Compressor%s/tonnageCurrent", compressor + 1), BuiltinDataType.Int32, 1000, 0, 300))
            addTag(RealisticTag<Int>(String.format("Refrigeration/Compressor%s/tonnageIdeal", compressor + 1), BuiltinDataType.Int32, 1000, 0, 300))
        }

        // Each pass adds eight Float or Int tags under "Refrigeration/TowerN", with the three HOA
        // pump tags nested one level deeper under "Pumps".
        for (tower in 0..1) {
            addTag(RealisticTag<Float>(String.format("Refrigeration/Tower%s/fanSpeed", tower + 1), BuiltinDataType.Float, 1000, 100, 2000))
            addTag(RealisticTag<Int>(String.format("Refrigeration/Tower%s/makeup", tower + 1), BuiltinDataType.Int32, 1000, 2, 180000))
            addTag(RealisticTag<Float>(String.format("Refrigeration/Tower%s/mmOH", tower + 1), BuiltinDataType.Float, 1000, 100, 2100))
            addTag(RealisticTag<Float>(String.format("Refrigeration/Tower%s/pH", tower + 1), BuiltinDataType.Float, 1000, 100, 2200))
            addTag(RealisticTag<Float>(String.format("Refrigeration/Tower%s/temp", tower + 1), BuiltinDataType.Float, 1000, 0, 212))
            addTag(RealisticTag<Float>(String.format("Refrigeration/Tower%s/Pumps/bromineHOA", tower + 1), BuiltinDataType.Float, 1000, 2, 181000))
            addTag(RealisticTag<Float>(String.format("Refrigeration/Tower%s/Pumps/chemHOA", tower + 1), BuiltinDataType.Float, 1000, 2, 181000))
            addTag(RealisticTag<Float>(String.format("Refrigeration/Tower%s/Pumps/circHOA", tower + 1), BuiltinDataType.Float, 1000, 2, 181000))
        }
    }

    /**
     * A singleton object, so every caller shares this one type instance.
     */
    object DairyDemoSimulatorDeviceType :
        DeviceType("DairyDemoSimulator", "opcua.DairyDemoSimulator.nameKey", "opcua.DairyDemoSimulator.descriptionKey") {
        /**
         * The settings argument is unused, so every device built here gets the same tag set.
         */
        override fun createDevice(context: DeviceContext, settings: DeviceSettingsRecord): Device =
            DairyDemoSimulatorDevice(this, context)

        /**
         * Returns null, giving this type no settings record type.
         */
        override val settingsRecordType: RecordMeta<out PersistentRecord>?
            get() = null

        /**
         * Declared without override, this only returns null and reads no state.
         */
        val settingsRecordForeignKey: ReferenceField<*>?
            get() = null

        /**
         * Also declared without override; it returns false on every read.
         */
        val isEnabled: Boolean
            get() = false
    }
}
