/*
 * Reads status, database revision, object lists, property lists and object names and descriptions
 * from one remote BACnet/IP device through a shared bacnet4j LocalDevice. A client comes from the
 * companion's discover, which sends a Who-Is to one address and blocks until the remote device is
 * known or the timeout passes. The instance methods then send ReadProperty requests to that
 * device. Blocking future waits and batched reads run on Dispatchers.IO. Errors propagate to the
 * caller, except in readDatabaseRevision, which falls back to 0.
 */
package com.garvozo.ignition.drivers.bacnet

import com.serotonin.bacnet4j.LocalDevice
import com.serotonin.bacnet4j.RemoteDevice
import com.serotonin.bacnet4j.npdu.ip.IpNetworkUtils
import com.serotonin.bacnet4j.service.acknowledgement.AcknowledgementService
import com.serotonin.bacnet4j.service.acknowledgement.ReadPropertyAck
import com.serotonin.bacnet4j.service.confirmed.ConfirmedRequestService
import com.serotonin.bacnet4j.service.confirmed.ReadPropertyRequest
import com.serotonin.bacnet4j.service.unconfirmed.UnconfirmedRequestService
import com.serotonin.bacnet4j.service.unconfirmed.WhoIsRequest
import com.serotonin.bacnet4j.type.Encodable
import com.serotonin.bacnet4j.type.constructed.ObjectPropertyReference
import com.serotonin.bacnet4j.type.constructed.SequenceOf
import com.serotonin.bacnet4j.type.enumerated.DeviceStatus
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.CharacterString
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import com.serotonin.bacnet4j.util.RequestUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.lang3.tuple.Pair
import org.slf4j.LoggerFactory
import java.io.IOException
import kotlin.time.Duration

class BacnetIpClient(val localDevice: LocalDevice, val remoteDevice: RemoteDevice) {

    /**
     * The generic getValue casts the ack value to DeviceStatus, so a value of any other type fails
     * at the return.
     */
    suspend fun readSystemStatus(): DeviceStatus {
        val service = ReadPropertyRequest(remoteDevice.objectIdentifier, PropertyIdentifier.systemStatus)

        val ack = send<ReadPropertyAck>(service)

        return ack.getValue()
    }

    /**
     * Any failure, whether a timeout, an error response or an unexpected value type, is logged and
     * turned into 0u instead of being thrown.
     */
    suspend fun readDatabaseRevision(): UInt {
        return try {
            val service = ReadPropertyRequest(remoteDevice.objectIdentifier, PropertyIdentifier.databaseRevision)
            val ack = send<ReadPropertyAck>(service)
            ack.getValue<UnsignedInteger>().intValue().toUInt()
        } catch (t: Throwable) {
            logger.warn("Error reading database-revision property, defaulting to 0.", t)
            0u
        }
    }

    suspend fun readObjectList(): List<ObjectIdentifier> {
        val references = withContext(Dispatchers.IO) {
            RequestUtils.readProperties(
                localDevice,
                remoteDevice,
                listOf(ObjectPropertyReference(remoteDevice.objectIdentifier, PropertyIdentifier.objectList)),
                false,
                null
            )
        }

        // Only one reference is requested, so only the first result is read. A value that is not a
        // SequenceOf gives an empty list, and entries that are not ObjectIdentifier are dropped.
        return (references.first().value as? SequenceOf<*>)?.values?.filterIsInstance<ObjectIdentifier>() ?: emptyList()
    }

    suspend fun readPropertyLists(objectIds: List<ObjectIdentifier>): List<List<PropertyIdentifier>> {
        val references = withContext(Dispatchers.IO) {
            val references = objectIds.map {
                ObjectPropertyReference(it, PropertyIdentifier.propertyList)
            }

            RequestUtils.readProperties(localDevice, remoteDevice, references, false, null)
        }

        // Each result maps to one inner list, and a failed or non-sequence read gives an empty
        // one. The outer list lines up with objectIds only while readProperties returns results in
        // request order.
        return references.map {
            (it.value as? SequenceOf<*>)?.values?.filterIsInstance<PropertyIdentifier>() ?: emptyList()
        }
    }

    /**
     * localDevice.send returns a future at once, and get blocks until the acknowledgement or an
     * error arrives, so the wait runs on the IO dispatcher. Reified T lets get<T> cast the
     * acknowledgement to the caller's expected type.
     */
    suspend inline fun <reified T : AcknowledgementService> send(service: ConfirmedRequestService): T {
        val serviceFuture = localDevice.send(remoteDevice, service)
        return withContext(Dispatchers.IO) {
            serviceFuture.get<T>()
        }
    }

    /**
     * Unconfirmed services get no acknowledgement, so nothing is awaited.
     */
    fun send(service: UnconfirmedRequestService) {
        localDevice.send(remoteDevice, service)
    }

    suspend fun readObjectNamesAndDescriptions(objectIds: List<ObjectIdentifier>): List<kotlin.Pair<String, String>> {
        val references = withContext(Dispatchers.IO) {
            val references = objectIds.flatMap {
                listOf(
                    ObjectPropertyReference(it, PropertyIdentifier.objectName),
                    ObjectPropertyReference(it, PropertyIdentifier.description)
                )
            }

            // Each object gets two references, name then description. For example, 3 objects give
            // 6 results, which pair into 3 name/description pairs.
            RequestUtils.readProperties(localDevice, remoteDevice, references, false, null)
        }

        // Results arrive as consecutive name/description entries per object.
        return references.windowed(2, 2, partialWindows = false)
            .map { refs: List<Pair<ObjectPropertyReference, Encodable>> ->
                val (nameRef, descRef) = refs

                // A missing or non-string value becomes an empty string, so one bad property does
                // not fail the whole batch.
                val name = (nameRef.value as? CharacterString)?.value ?: ""
                val description = (descRef.value as? CharacterString)?.value ?: ""

                name to description
            }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(BacnetIpClient::class.java)

        @Throws(IOException::class)
        fun discover(
            localDevice: LocalDevice,
            remoteAddress: String,
            remotePort: Int,
            remoteDeviceNumber: Int,
            timeout: Duration
        ): BacnetIpClient {
            logger.debug("Starting discovery, searching for device number=$remoteDeviceNumber @ $remoteAddress:$remotePort...")

            try {
                val address = IpNetworkUtils.toAddress(remoteAddress, remotePort)
                // The low and high Who-Is limits are both remoteDeviceNumber, so only that
                // instance number is asked to answer. The request goes straight to the given
                // address.
                localDevice.send(address, WhoIsRequest(remoteDeviceNumber, remoteDeviceNumber))

                LocalDeviceManager.maybeRestartBroadcastDiscovery(localDevice)

                // The index call waits on the remote-device future for at most the timeout in
                // milliseconds, blocking the calling thread.
                val remoteDevice = localDevice.getRemoteDevice(remoteDeviceNumber)[timeout.inWholeMilliseconds]

                return BacnetIpClient(localDevice, remoteDevice)
            } catch (e: Exception) {
                // Any exception from parsing the address, sending or waiting is rethrown as an
                // IOException, with the original exception as its cause.
                throw IOException("device discovery timed out after ${timeout.inWholeMilliseconds}ms", e)
            }
        }
    }
}
