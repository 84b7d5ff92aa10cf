package com.garvozo.ignition.drivers.bacnet.scripting

import com.garvozo.ignition.drivers.bacnet.BacnetIpDevice
import com.serotonin.bacnet4j.service.unconfirmed.TimeSynchronizationRequest
import com.serotonin.bacnet4j.type.constructed.DateTime
import kotlinx.coroutines.CoroutineScope
import java.util.GregorianCalendar

/**
 * Sends a `TimeSynchronizationRequest(DateTime)` to the specified device, with the
 * current date and time.
 *
 * @param device the BACnet Device
 */
internal class SynchronizeTimeTask(
    private val device: BacnetIpDevice
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val client = device.client.get()
        // The default calendar uses the JVM's time zone, so the device receives the host's local
        // wall-clock time.
        val gc = GregorianCalendar.getInstance() as GregorianCalendar
        // The time is captured once before sending, so the device clock ends up behind by the send
        // delay.
        val dateTime = DateTime(gc)
        // TimeSynchronizationRequest is an unconfirmed service, so no reply is awaited after
        // sending.
        val request = TimeSynchronizationRequest(dateTime)
        // No result is checked, so a device that ignores the request goes unnoticed here.
        client.send(request)
    }
}
