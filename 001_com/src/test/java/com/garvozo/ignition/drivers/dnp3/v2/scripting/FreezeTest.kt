/*
 * Checks that freeze rejects out-of-range indexes, times and intervals with
 * IllegalArgumentException before sending, and that valid arguments reach the channel. The
 * channel's failure then comes back inside the Result rather than being thrown. The channel is
 * never enabled and association 1024 is never added to it, so every real send fails.
 */
package com.garvozo.ignition.drivers.dnp3.v2.scripting

import io.stepfunc.dnp3.AssociationId
import io.stepfunc.dnp3.ConnectStrategy
import io.stepfunc.dnp3.EndpointList
import io.stepfunc.dnp3.FunctionCode
import io.stepfunc.dnp3.LinkErrorMode
import io.stepfunc.dnp3.MasterChannel
import io.stepfunc.dnp3.MasterChannelConfig
import io.stepfunc.dnp3.RequestException
import io.stepfunc.dnp3.Runtime
import io.stepfunc.dnp3.RuntimeConfig
import io.stepfunc.dnp3.Variation

import kotlinx.coroutines.runBlocking

import org.joou.Unsigned.ushort
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class FreezeTest {

    private val runtime = Runtime(RuntimeConfig())
    private val channel = MasterChannel.createTcpChannel(
        runtime, LinkErrorMode.CLOSE, MasterChannelConfig(ushort(1)),
        EndpointList("localhost:20000"), ConnectStrategy(), { },
    )
    private val association = AssociationId(ushort(1024))

    /**
     * Each test instance builds its own runtime and channel, so each is shut down after its test.
     */
    @AfterEach
    fun shutdown() = runtime.shutdown()

    private fun send(indexes: List<Int>, timeAndInterval: Pair<Long, Long>? = null) = runBlocking {
        freeze(channel, association, FunctionCode.FREEZE_AT_TIME, Variation.GROUP20_VAR0, indexes, timeAndInterval)
    }

    @Test
    fun badArgumentsThrowBeforeTheRequestIsSent() {
        // 65536 is one past the largest 16-bit index; the whole list is rejected even though 0 is
        // valid.
        assertThrows(IllegalArgumentException::class.java) { send(listOf(0, 65536)) }
        assertThrows(IllegalArgumentException::class.java) { send(listOf(-1)) }
        assertThrows(IllegalArgumentException::class.java) { send(listOf(1), -1L to 0L) }
        // 2^32 is one above the largest 32-bit interval.
        assertThrows(IllegalArgumentException::class.java) { send(listOf(1), 0L to 0x1_0000_0000L) }

        // Valid arguments reach the channel, whose failure comes back as the Result.
        val sent = send(listOf(0, 1, 2, 300, 65535), 0L to 0xFFFFFFFFL)
        // 65535 and 0xFFFFFFFF are the largest index and interval accepted, so both bounds pass
        // the checks.
        assertInstanceOf(RequestException::class.java, sent.exceptionOrNull())
    }
}
