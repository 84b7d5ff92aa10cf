package com.garvozo.ignition.drivers.dnp3.v2.util

import java.util.concurrent.ExecutionException

/**
 * Returns the cause of an [ExecutionException] if it has one, otherwise this throwable.
 */
fun Throwable.unwrap() =
    if (this is ExecutionException) {
        // Falls back to the exception itself when no cause is set, so a Throwable is always
        // returned.
        cause ?: this
    } else {
        this
    }
