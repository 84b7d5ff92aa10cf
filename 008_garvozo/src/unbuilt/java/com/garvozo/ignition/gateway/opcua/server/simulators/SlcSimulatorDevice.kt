/*
 * Builds the tag set of a simulated device laid out like SLC data files, with output, input,
 * status, bit, timer, counter, control, integer and float tables. The addSimTags override of
 * AbstractSimulatorDevice's hook passes every tag, in a fixed order, to the supplied addTag
 * callback. The nested SlcSimulatorDeviceType singleton is the factory for these devices and
 * declares no settings record.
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
import com.garvozo.ignition.gateway.opcua.server.simulators.tags.SineTag
import com.garvozo.ignition.gateway.opcua.server.simulators.tags.WritableTag
import com.garvozo.xopc.driver.api.tags.DriverTag

/**
 * Simulator that emulates a SLC PLC
 * @param deviceType the [DeviceType] of the device
 * @param deviceContext the [DeviceContext] associated with this device
 * @see SlcSimulatorDeviceType
 */
class SlcSimulatorDevice(deviceType: DeviceType, deviceContext: DeviceContext) :
    AbstractSimulatorDevice(deviceType, deviceContext) {

    /**
     * Add SLC simulator tags
     * @param addTag function for adding new tags to the tags object
     */
    override fun addSimTags(addTag: (tag: DriverTag) -> Unit) {
        //output tags 0:0-7
        (0..7).forEach {
            // The index goes into the name and, as a Short, into the second argument, so index 3
            // gives "O0/O0:3" paired with 3; the I1, S2 and B3 loops below follow the same
            // pattern.
            addTag(WritableTag("O0/O0:%s".format(it), it.toShort()))
        }
        //input status 1:0-7
        (0..7).forEach {
            addTag(WritableTag("I1/I1:%s".format(it), it.toShort()))
        }
        //status s2:0-9
        (0..9).forEach {
            addTag(WritableTag("S2/S2:%s".format(it), it.toShort()))
        }
        //bit b3:0-9
        (0..9).forEach {
            addTag(WritableTag("B3/B3:%s".format(it), it.toShort()))
        }
        //timer t4:0-9
        (0..9).forEach {
            // Each timer element yields five tags under "T4/T4:n/": PRE and ACC get the index as a
            // Short, and DN, EN and TT get false, so ten elements give 50 tags.
            addTag(WritableTag("T4/T4:$it/T4:$it.PRE", it.toShort()))
            addTag(WritableTag("T4/T4:$it/T4:$it.ACC", it.toShort()))
            addTag(WritableTag("T4/T4:$it/T4:$it.DN", false))
            addTag(WritableTag("T4/T4:$it/T4:$it.EN", false))
            addTag(WritableTag("T4/T4:$it/T4:$it.TT", false))
        }
        //counter c5:0-9
        (0..9).forEach {
            // Each counter element yields eight tags, two Shorts and six Booleans, giving 80 tags
            // in total; the leaf is built as "C5" + index + suffix, so element 2 gives
            // "C5/C5:2/C52.PRE".
            addTag(WritableTag("C5/C5:$it/C5$it.PRE", it.toShort()))
            addTag(WritableTag("C5/C5:$it/C5$it.ACC", it.toShort()))
            addTag(WritableTag("C5/C5:$it/C5$it.CU", false))
            addTag(WritableTag("C5/C5:$it/C5$it.CD", false))
            addTag(WritableTag("C5/C5:$it/C5$it.DN", false))
            addTag(WritableTag("C5/C5:$it/C5$it.OV", false))
            addTag(WritableTag("C5/C5:$it/C5$it.UN", false))
            addTag(WritableTag("C5/C5:$it/C5$it.UA", false))
        }
        //control tags r6:0-9
        (0..9).forEach {
            // Unlike the timer and counter words, LEN and POS start at 0 rather than the index,
            // and the eight flags start at false, so ten elements give 100 tags.
            addTag(WritableTag("R6/R6:$it/R6:$it.LEN", 0.toShort()))
            addTag(WritableTag("R6/R6:$it/R6:$it.POS", 0.toShort()))
            addTag(WritableTag("R6/R6:$it/R6:$it.EN", false))
            addTag(WritableTag("R6/R6:$it/R6:$it.EU", false))
            addTag(WritableTag("R6/R6:$it/R6:$it.DN", false))
            addTag(WritableTag("R6/R6:$it/R6:$it.EM", false))
            addTag(WritableTag("R6/R6:$it/R6:$it.ER", false))
            addTag(WritableTag("R6/R6:$it/R6:$it.UL", false))
            addTag(WritableTag("R6/R6:$it/R6:$it.IN", false))
            addTag(WritableTag("R6/R6:$it/R6:$it.FD", false))
        }
        //Integer: 16-bit signed int n7:0-9
        (0..9).forEach {
            addTag(WritableTag("N7/N7:$it", 0.toShort()))
        }
        // Floating point f8:0-9
        addTag(SineTag("F8/F8:0", 1000, 100.0, 0.0))
        addTag(SineTag("F8/F8:1", 5000, 100.0, 0.0))
        addTag(SineTag("F8/F8:2", 10000, 100.0, 0.0))
        addTag(SineTag("F8/F8:3", 30000, 100.0, 0.0))
        addTag(SineTag("F8/F8:4", 60000, 100.0, 0.0))
        addTag(RampTag("F8/F8:5", 10000, 1.0, 0.0))
        addTag(RampTag("F8/F8:6", 15000, 2.0, 0.0))
        addTag(RampTag("F8/F8:7", 20000, 3.0, 0.0))
        addTag(RampTag("F8/F8:8", 40000, 4.0, 0.0))
        addTag(RampTag("F8/F8:9", 60000, 5.0, 0.0))
    }

    /**
     * Device type for the SLC simulator; it has no settings record
     */
    object SlcSimulatorDeviceType : DeviceType(
        "SLCSimulator",
        "opcua.SlcSimulator.nameKey",
        "opcua.SlcSimulator.descriptionKey"
    ) {

        /**
         * The settings argument is never read, so every call returns a new device bound to this
         * singleton type.
         */
        override fun createDevice(context: DeviceContext, settings: DeviceSettingsRecord): Device {
            return SlcSimulatorDevice(this, context)
        }

        /**
         * Returning null here and from the foreign-key hook below matches a type with no settings
         * record.
         */
        override fun getSettingsRecordType(): RecordMeta<out PersistentRecord>? {
            return null
        }

        override fun getSettingsRecordForeignKey(): ReferenceField<*>? {
            return null
        }

        /**
         * This returns false unconditionally, whatever the context.
         */
        override fun isEnabled(): Boolean {
            return false
        }

    }
}
