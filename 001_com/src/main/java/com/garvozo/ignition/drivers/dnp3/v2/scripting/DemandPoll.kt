package com.garvozo.ignition.drivers.dnp3.v2.scripting

import com.garvozo.ignition.drivers.dnp3.v2.Dnp3Device

import io.stepfunc.dnp3.Classes
import io.stepfunc.dnp3.Nothing
import io.stepfunc.dnp3.Request

import kotlinx.coroutines.future.await

/**
 * Reads the given classes from the outstation once. The response goes to the device's read
 * handlers like that of a poll, so the values land in its address spaces; a failed read comes back
 * as a failed Result.
 */
suspend fun demandPoll(device: Dnp3Device, classes: Classes): Result<Nothing> {
    // Class 0 is static data; classes 1 to 3 are event classes.
    val request = Request.classRequest(
        classes.class0,
        classes.events.class1,
        classes.events.class2,
        classes.events.class3,
    )

    // Failures while sending or awaiting the read become a failed Result rather than an exception.
    return runCatching { device.masterChannel.read(device.associationId, request).await() }
}
