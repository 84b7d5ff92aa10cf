/*
 * Declares a fixed set of simulated dairy plant tags under Overview and Refrigeration folders,
 * addressed by slash-separated paths. The base device calls addSimTags with a callback, and each
 * tag is handed to that callback in the order written here. Repeated equipment comes from loops
 * over zero-based indices, and names are formatted with n + 1, so the first unit is numbered 1.
 * Tags are writable with an initial value, ramping, or realistic with a data type and three
 * numeric arguments.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators

import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.simulators.tags.RampTag
import com.garvozo.ignition.gateway.opcua.server.simulators.tags.RealisticTag
import com.garvozo.ignition.gateway.opcua.server.simulators.tags.WritableTag
import com.garvozo.xopc.driver.api.tags.DriverTag
import org.eclipse.milo.opcua.stack.core.OpcUaDataType

class DairyDemoSimulatorDevice(deviceContext: DeviceContext) : AbstractSimulatorDevice(deviceContext) {

    /**
     * Every path built here is distinct, and nothing in this method checks for a repeated path if
     * one is added.
     */
    override fun addSimTags(addTag: (DriverTag) -> Unit) {
        // insert tags from dairy demo...
        addTag(RampTag("Overview/CaseCount", 120000, 1.0, 0.0))
        // The Short literal gives CurrentOrder and CurrentRun a Short initial value, while
        // RunControl and every other writable tag here start from an Int 0.
        addTag(WritableTag("Overview/CurrentOrder", 0.toShort()))
        addTag(WritableTag("Overview/CurrentRun", 0.toShort()))
        addTag(WritableTag("Overview/RunControl", 0))

        // AU
        (0 until 3).forEach { n ->
            addTag(WritableTag("Overview/AU %s/Fan 1 HOA".format(n + 1), 0))
            // Three iterations produce six tags, AU 1 through AU 3, each with two fan HOA values.
            addTag(WritableTag("Overview/AU %s/Fan 2 HOA".format(n + 1), 0))
        }

        // Motor
        (0 until 8).forEach { n ->
            addTag(RealisticTag("Overview/Motor %s/Amps".format(n + 1), OpcUaDataType.Int32, 1000 + n * 500, 0, 65))
            // Each motor pairs the Amps tag above with a writable HOA. The third Amps argument
            // grows by 500 per motor, so Motor 1 gets 1000 and Motor 8 gets 1000 + 7 * 500 = 4500.
            addTag(WritableTag("Overview/Motor %s/HOA".format(n + 1), 0))
        }
        // Pallet Wrapper
        addTag(WritableTag("Overview/Pallet Wrapper/HOA", 0))
        addTag(WritableTag("Overview/Pallet Wrapper/Pattern", 0))
        // Palletizer
        (0 until 2).forEach { n ->
            addTag(WritableTag("Overview/Palletizer %s/HOA".format(n + 1), 0))
            addTag(WritableTag("Overview/Palletizer %s/Pattern".format(n + 1), 0))
            // Two palletizers each get HOA, Pattern and Type, which are all writable Int tags
            // starting at 0.
            addTag(WritableTag("Overview/Palletizer %s/Type".format(n + 1), 0))
        }
        // Sensor
        (0 until 3).forEach { n ->
            addTag(RealisticTag("Overview/Sensor %s/Humidity".format(n + 1), OpcUaDataType.Double, 1000 + n * 500, 0, 99))
            // The sensors use the same 1000 + n * 500 step as the motors, giving 1000, 1500 and
            // 2000 for Sensors 1 to 3. Both readings are Double, with 0 and 99 as their last
            // arguments.
            addTag(RealisticTag("Overview/Sensor %s/Temperature".format(n + 1), OpcUaDataType.Double, 1000 + n * 500, 0, 99))
        }
        // Refrigeration
        // Realistic
        addTag(RealisticTag("Refrigeration/accumulatorLevel", OpcUaDataType.Int32, 1000, 0, 100))
        addTag(RealisticTag("Refrigeration/ambientHum", OpcUaDataType.Float, 1000, 0, 100))
        addTag(RealisticTag("Refrigeration/ambientTemp", OpcUaDataType.Float, 1000, 0, 100))
        addTag(RealisticTag("Refrigeration/dischargePressure", OpcUaDataType.Float, 1000, 2, 60))
        addTag(RealisticTag("Refrigeration/dischargeTemp", OpcUaDataType.Int32, 1000, 0, 212))
        addTag(RealisticTag("Refrigeration/receiverLevel", OpcUaDataType.Int32, 1000, 0, 100))
        // Both valve tags pass 60000 as the third argument instead of the 1000 used by the other
        // refrigeration readings, and 0 and 1 as their last pair.
        addTag(RealisticTag("Refrigeration/valveDischarge", OpcUaDataType.Int32, 60000, 0, 1))
        addTag(RealisticTag("Refrigeration/valveKing", OpcUaDataType.Int32, 60000, 0, 1))
        // Compressor (n)
        (0 until 2).forEach { n ->
            // Writable
            addTag(WritableTag("Refrigeration/Compressor%s/hoa".format(n + 1), 0))
            // Realistic
            addTag(RealisticTag("Refrigeration/Compressor%s/lineVoltage".format(n + 1), OpcUaDataType.Int32, 1000, 0, 250))
            // Compressor paths have no space before the number, unlike the Motor and Sensor paths,
            // so an address must read Compressor1 and not Compressor 1.
            addTag(RealisticTag("Refrigeration/Compressor%s/motorAmps".format(n + 1), OpcUaDataType.Int32, 1000, 0, 100))
            addTag(RealisticTag("Refrigeration/Compressor%s/percentLoaded".format(n + 1), OpcUaDataType.Int32, 1000, 0, 100))
            addTag(RealisticTag("Refrigeration/Compressor%s/powerAvgUsage".format(n + 1), OpcUaDataType.Int32, 1000, 0, 150))
            addTag(RealisticTag("Refrigeration/Compressor%s/powerDemand".format(n + 1), OpcUaDataType.Int32, 1000, 0, 150))
            // Writable
            addTag(WritableTag("Refrigeration/Compressor%s/presSuctionSP".format(n + 1), 0))
            // Realistic
            addTag(RealisticTag("Refrigeration/Compressor%s/pressureDischarge".format(n + 1), OpcUaDataType.Int32, 1000, 0, 150))
            // Each compressor contributes seventeen tags: hoa and presSuctionSP are writable, and
            // the other fifteen are realistic Int32 tags.
            addTag(RealisticTag("Refrigeration/Compressor%s/pressureInletOil".format(n + 1), OpcUaDataType.Int32, 1000, 0, 200))
            addTag(RealisticTag("Refrigeration/Compressor%s/pressureInletOilFilter".format(n + 1), OpcUaDataType.Int32, 1000, 0, 200))
            addTag(RealisticTag("Refrigeration/Compressor%s/pressureSuction".format(n + 1), OpcUaDataType.Int32, 1000, 0, 75))
            addTag(RealisticTag("Refrigeration/Compressor%s/tempDischarge".format(n + 1), OpcUaDataType.Int32, 1000, 0, 160))
            addTag(RealisticTag("Refrigeration/Compressor%s/tempInletOil".format(n + 1), OpcUaDataType.Int32, 1000, 0, 210))
            addTag(RealisticTag("Refrigeration/Compressor%s/tempOilSep".format(n + 1), OpcUaDataType.Int32, 1000, 0, 190))
            addTag(RealisticTag("Refrigeration/Compressor%s/tempSuction".format(n + 1), OpcUaDataType.Int32, 1000, 0, 185))
            addTag(RealisticTag("Refrigeration/Compressor%s/tonnageCurrent".format(n + 1), OpcUaDataType.Int32, 1000, 0, 300))
            addTag(RealisticTag("Refrigeration/Compressor%s/tonnageIdeal".format(n + 1), OpcUaDataType.Int32, 1000, 0, 300))
        }
        // Tower (n)
        (0 until 2).forEach { n ->
            // Realistic
            addTag(RealisticTag("Refrigeration/Tower%s/fanSpeed".format(n + 1), OpcUaDataType.Float, 1000, 100, 2000))
            // makeup passes 2 and 180000 as its last pair, which is far wider than the other tower
            // readings.
            addTag(RealisticTag("Refrigeration/Tower%s/makeup".format(n + 1), OpcUaDataType.Int32, 1000, 2, 180000))
            addTag(RealisticTag("Refrigeration/Tower%s/mmOH".format(n + 1), OpcUaDataType.Float, 1000, 100, 2100))
            addTag(RealisticTag("Refrigeration/Tower%s/pH".format(n + 1), OpcUaDataType.Float, 1000, 100, 2200))
            addTag(RealisticTag("Refrigeration/Tower%s/temp".format(n + 1), OpcUaDataType.Float, 1000, 0, 212))
            // Realistic
            addTag(RealisticTag("Refrigeration/Tower%s/Pumps/bromineHOA".format(n + 1), OpcUaDataType.Float, 1000, 2, 181000))
            // The three pump HOA tags are realistic Float tags, not writable ones like the
            // compressor hoa, so each tower ends with eight tags in all.
            addTag(RealisticTag("Refrigeration/Tower%s/Pumps/chemHOA".format(n + 1), OpcUaDataType.Float, 1000, 2, 181000))
            addTag(RealisticTag("Refrigeration/Tower%s/Pumps/circHOA".format(n + 1), OpcUaDataType.Float, 1000, 2, 181000))
        }
    }
}
