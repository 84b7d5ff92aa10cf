/*
 * Receives error callbacks from a BACnet4J local device and turns each one into a warning log
 * entry. Unimplemented vendor services are logged with their vendor id, service number and byte
 * queue. Exceptions and throwables are logged with their stack traces.
 */
package com.garvozo.ignition.drivers.bacnet

import com.garvozo.ignition.gateway.opcua.util.FixedContextLogger
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
import com.serotonin.bacnet4j.event.ExceptionListener
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import com.serotonin.bacnet4j.util.sero.ByteQueue
import org.slf4j.LoggerFactory

class LocalDeviceExceptionLogger internal constructor(name: String) : ExceptionListener {

    /**
     * Built from the logger of LocalDeviceManager's class, with the pair ("local-device", name) as
     * its fixed context.
     */
    val logger: FixedContextLogger =
        LoggerFactory.getLogger(LocalDeviceManager.javaClass).toFixedContextLogger("local-device" to name)

    override fun unimplementedVendorService(vendorId: UnsignedInteger?, serviceNumber: UnsignedInteger?, queue: ByteQueue?) {
        logger.warn("Received unimplemented vendor service: vendor id={}, service number={}, bytes (with context id)={}", vendorId, serviceNumber, queue)
    }

    override fun receivedException(e: Exception?) {
        logger.warn("receivedException", e)
    }

    override fun receivedThrowable(t: Throwable?) {
        logger.warn("receivedThrowable", t)
    }
}
