/*
 * Builds a simulated device that exposes a fixed, SLC-style tree of tags. The nested type object
 * supplies the device type's metadata and creates instances bound to itself. addSimTags passes
 * every tag, in a fixed order, to the callback it is given. Most tags are writable: word tags
 * start at their element index or zero, and bit tags start false. The F8 group instead uses
 * SineTag and RampTag entries.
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

class SlcSimulatorDevice(
    deviceType: DeviceType,
    deviceContext: DeviceContext
) : AbstractSimulatorDevice(deviceType, deviceContext) {

    /**
     * The singleton type describes this device and acts as its factory; the strings are passed to
     * DeviceType as its identifier and its name and description keys.
     */
    object SlcSimulatorDeviceType : DeviceType(
        "SLCSimulator",
        "opcua.SlcSimulator.nameKey",
        "opcua.SlcSimulator.descriptionKey"
    ) {
        /**
         * Returning null for both the record type and the foreign key means this type declares no
         * settings record of its own.
         */
        override fun getSettingsRecordType(): RecordMeta<out PersistentRecord>? = null

        override fun getSettingsRecordForeignKey(): ReferenceField<*>? = null

        /**
         * Returns false unconditionally, whatever the context.
         */
        override fun isEnabled(): Boolean = false

        /**
         * The settings record is ignored, so every device built here has the same tag set; each
         * call returns a new instance tied to this type object.
         */
        override fun createDevice(
            context: DeviceContext,
            settings: DeviceSettingsRecord
        ): Device {
            return SlcSimulatorDevice(this, context)
        }
    }

    /**
     * Hands 286 tags to addTag: 8 in O0, 8 in I1, 10 each in S2, B3, N7 and F8, 50 in T4, 80 in C5
     * and 100 in R6.
     */
    override fun addSimTags(addTag: (DriverTag) -> Unit) {
        for (ii in 0..7) {
            // For example, ii = 5 yields the path "O0/O0:5" and the Short value 5.
            addTag.invoke(WritableTag("O0/O0:%s".format(ii), ii.toShort()))
        }

        for (ii in 0..7) {
            addTag.invoke(WritableTag("I1/I1:%s".format(ii), ii.toShort()))
        }

        for (ii in 0..9) {
            addTag.invoke(WritableTag("S2/S2:%s".format(ii), ii.toShort()))
        }

        for (ii in 0..9) {
            addTag.invoke(WritableTag("B3/B3:%s".format(ii), ii.toShort()))
        }

        // Each T4 element adds five tags under its own folder, for example "T4/T4:3/T4:3.PRE". PRE
        // and ACC take the index as a Short, and the three bit members take false.
        for (ii in 0..9) {
            addTag.invoke(WritableTag("T4/T4:%s/T4:%s.PRE".format(ii, ii), ii.toShort()))
            addTag.invoke(WritableTag("T4/T4:%s/T4:%s.ACC".format(ii, ii), ii.toShort()))
            addTag.invoke(WritableTag("T4/T4:%s/T4:%s.DN".format(ii, ii), false))
            addTag.invoke(WritableTag("T4/T4:%s/T4:%s.EN".format(ii, ii), false))
            addTag.invoke(WritableTag("T4/T4:%s/T4:%s.TT".format(ii, ii), false))
        }

        // Each C5 element follows the same layout with eight members: PRE and ACC take the index,
        // and six booleans take false.
        for (ii in 0..9) {
            addTag.invoke(WritableTag("C5/C5:%s/C5:%s.PRE".format(ii, ii), ii.toShort()))
            addTag.invoke(WritableTag("C5/C5:%s/C5:%s.ACC".format(ii, ii), ii.toShort()))
            addTag.invoke(WritableTag("C5/C5:%s/C5:%s.CU".format(ii, ii), false))
            addTag.invoke(WritableTag("C5/C5:%s/C5:%s.CD".format(ii, ii), false))
            addTag.invoke(WritableTag("C5/C5:%s/C5:%s.DN".format(ii, ii), false))
            addTag.invoke(WritableTag("C5/C5:%s/C5:%s.OV".format(ii, ii), false))
            addTag.invoke(WritableTag("C5/C5:%s/C5:%s.UN".format(ii, ii), false))
            addTag.invoke(WritableTag("C5/C5:%s/C5:%s.UA".format(ii, ii), false))
        }

        for (ii in 0..9) {
            // Unlike the T4 and C5 words, LEN and POS start at 0 rather than at the index.
            addTag.invoke(WritableTag("R6/R6:%s/R6:%s.LEN".format(ii, ii), 0.toShort()))
            addTag.invoke(WritableTag("R6/R6:%s/R6:%s.POS".format(ii, ii), 0.toShort()))
            addTag.invoke(WritableTag("R6/R6:%s/R6:%s.EN".format(ii, ii), false))
            addTag.invoke(WritableTag("R6/R6:%s/R6:%s.EU".format(ii, ii), false))
            addTag.invoke(WritableTag("R6/R6:%s/R6:%s.DN".format(ii, ii), false))
            addTag.invoke(WritableTag("R6/R6:%s/R6:%s.EM".format(ii, ii), false))
            addTag.invoke(WritableTag("R6/R6:%s/R6:%s.ER".format(ii, ii), false))
            addTag.invoke(WritableTag("R6/R6:%s/R6:%s.UL".format(ii, ii), false))
            addTag.invoke(WritableTag("R6/R6:%s/R6:%s.IN".format(ii, ii), false))
            addTag.invoke(WritableTag("R6/R6:%s/R6:%s.FD".format(ii, ii), false))
        }

        for (ii in 0..9) {
            // Every N7 word is given 0, not its index.
            addTag.invoke(WritableTag("N7/N7:%s".format(ii), 0.toShort()))
        }

        // F8:0 to F8:4 differ only in the second argument, which grows from 1000 to 60000; F8:5 to
        // F8:9 are RampTag entries.
        addTag.invoke(SineTag("F8/F8:0", 1000, 100.0, 0.0))
        addTag.invoke(SineTag("F8/F8:1", 5000, 100.0, 0.0))
        addTag.invoke(SineTag("F8/F8:2", 10000, 100.0, 0.0))
        addTag.invoke(SineTag("F8/F8:3", 30000, 100.0, 0.0))
        addTag.invoke(SineTag("F8/F8:4", 60000, 100.0, 0.0))
        addTag.invoke(RampTag("F8/F8:5", 10000, 1.0, 0.0))
        addTag.invoke(RampTag("F8/F8:6", 15000, 2.0, 0.0))
        addTag.invoke(RampTag("F8/F8:7", 20000, 3.0, 0.0))
        addTag.invoke(RampTag("F8/F8:8", 40000, 4.0, 0.0))
        addTag.invoke(RampTag("F8/F8:9", 60000, 5.0, 0.0))
    }
}
