package com.garvozo.ignition.drivers.bacnet

import com.garvozo.ignition.gateway.opcua.util.FixedContextLogger
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
import com.serotonin.bacnet4j.LocalDevice
import com.serotonin.bacnet4j.RemoteDevice
import com.serotonin.bacnet4j.event.DeviceEventAdapter
import org.slf4j.LoggerFactory

/**
 * Event listener of one local device: logs each I-Am it receives, tagged with the local device.
 */
class IAmReceivedLogger internal constructor(
    private val localDevice: LocalDevice
) : DeviceEventAdapter() {

    /**
     * The logger is named after LocalDeviceManager, not this class, so its level follows that
     * logger's configuration; every line carries the local device.
     */
    private val logger: FixedContextLogger =
        LoggerFactory.getLogger(LocalDeviceManager::class.java).toFixedContextLogger("local-device" to localDevice.toString())

    override fun iAmReceived(d: RemoteDevice) {
        logger.debug("I-Am received from device {} at {}", d.instanceNumber, d.address)
    }
}
