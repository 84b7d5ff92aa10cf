/*
 * Sends a UTC time synchronization request to one BACnet device through that device's client. The
 * class is a suspend function of a coroutine scope, and its body never uses the scope.
 */
package com.garvozo.ignition.drivers.bacnet.scripting

import com.garvozo.ignition.drivers.bacnet.BacnetIpDevice
import com.serotonin.bacnet4j.service.unconfirmed.UTCTimeSynchronizationRequest
import com.serotonin.bacnet4j.type.constructed.DateTime
import kotlinx.coroutines.CoroutineScope
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * Sends a `UTCTimeSynchronizationRequest(DateTime)` to the specified
 * device.
 *
 * @param device the Bacnet Device
 */
internal class SynchronizeTimeUtcTask(
    private val device: BacnetIpDevice
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val client = device.client.get()
        // The calendar is created in the UTC zone each time invoke runs, so every call sends the
        // current UTC time, not the time the task was built.
        val gc = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC")) as GregorianCalendar
        val dateTime = DateTime(gc)
        val request = UTCTimeSynchronizationRequest(dateTime)
        client.send(request)
    }
}
