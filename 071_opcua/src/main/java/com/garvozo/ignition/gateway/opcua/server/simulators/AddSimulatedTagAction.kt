package com.garvozo.ignition.gateway.opcua.server.simulators

import com.garvozo.xopc.driver.api.tags.DriverTag

/**
 * Adds one simulated tag to the device: into the tag tree its nodes are built from, and to its tag
 * list.
 */
internal class AddSimulatedTagAction(private val device: AbstractSimulatorDevice) : (DriverTag) -> Unit {
    override fun invoke(tag: DriverTag) {
        // driverTags must be a MutableList at run time, or this cast throws ClassCastException.
        device.tagTree.addTag(tag)
        (device.driverTags as MutableList<DriverTag>).add(tag)
    }
}
