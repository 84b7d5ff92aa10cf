package com.garvozo.omron.fins.client

import com.garvozo.omron.fins.FinsCommand
import com.garvozo.omron.fins.FinsResponse
import com.garvozo.omron.fins.ResponseCode
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A FINS client: it frames commands with the FINS header, matches each response to its command by
 * the service id (SID) and connects again on the next command after the connection was lost.
 */
abstract class FinsClient(
    private val timeout: Duration,
    protected val coroutineScope: CoroutineScope,
) {

    /**
     * The status is written under the connect lock and by netty's close listener, and read from
     * any thread.
     */
    @Volatile
    var status: String = "Disconnected"
        protected set

    private class Pending(val command: FinsCommand, val response: CompletableDeferred<FinsResponse>)

    /**
     * Keyed by SID, which is always from 0 to 255.
     */
    private val pending = ConcurrentHashMap<Int, Pending>()
    private val nextSid = AtomicInteger()
    /**
     * The mutex makes concurrent connect calls open only one channel. A caller waiting behind
     * another caller finds its channel active.
     */
    private val connectLock = Mutex()

    @Volatile
    private var channel: Channel? = null

    /** The FINS addresses (network, node, unit) this client sends from and to. */
    protected abstract fun source(): Triple<UByte, UByte, UByte>
    protected abstract fun destination(): Triple<UByte, UByte, UByte>

    /** Opens the transport; returns the open channel. */
    protected abstract suspend fun open(): Channel

    /** Writes one FINS frame (header, command code and parameters) to [channel]. */
    protected abstract fun write(channel: Channel, frame: ByteBuf)

    suspend fun connect() {
        connectLock.withLock {
            if (channel?.isActive == true) return
            status = "Connecting"
            try {
                channel = open().also { ch ->
                    ch.closeFuture().addListener { onClosed(ch) }
                }
                status = "Connected"
            } catch (t: Throwable) {
                status = "Disconnected"
                throw t
            }
        }
    }

    suspend fun disconnect() {
        connectLock.withLock {
            channel?.close()?.awaitChannel()
            channel = null
            status = "Disconnected"
        }
        // Pending commands are failed after the lock is released. The close also triggers
        // onClosed, which fails them too.
        failPending(IllegalStateException("disconnected"))
    }

    /**
     * Sends [command] and waits for its response, connecting first if the client is not connected.
     *
     * @throws TimeoutException when no response comes within the configured timeout.
     */
    suspend fun send(command: FinsCommand): FinsResponse {
        val ch = channel?.takeIf { it.isActive } ?: run {
            connect()
            channel ?: throw IllegalStateException("not connected")
        }

        // The SID is a single header byte, so the counter is masked to 0-255. This stays in range
        // even after the Int counter wraps to negative.
        val sid = nextSid.getAndIncrement() and 0xFF
        val entry = Pending(command, CompletableDeferred())
        // Once the SIDs wrap, a command still waiting on the same SID is failed instead of being
        // left to wait or getting the wrong answer.
        pending.put(sid, entry)?.response?.completeExceptionally(IllegalStateException("SID $sid reused"))

        val frame = Unpooled.buffer()
        val (dna, da1, da2) = destination()
        val (sna, sa1, sa2) = source()
        // The header is 10 bytes, ICF through SID.
        frame.writeByte(0x80) // ICF: command, response required
        frame.writeByte(0x00) // RSV
        frame.writeByte(0x02) // GCT: gateways permitted
        frame.writeByte(dna.toInt())
        frame.writeByte(da1.toInt())
        frame.writeByte(da2.toInt())
        frame.writeByte(sna.toInt())
        frame.writeByte(sa1.toInt())
        frame.writeByte(sa2.toInt())
        frame.writeByte(sid)
        command.encode(frame)

        try {
            write(ch, frame)
            // withTimeoutOrNull gives null on a timeout, and that null is turned into the
            // TimeoutException.
            return withTimeoutOrNull(timeout.toMillis()) { entry.response.await() }
                ?: throw TimeoutException("no response to SID $sid within ${timeout.toMillis()} ms")
        } finally {
            // remove(sid, entry) removes only this command's entry, so a later command that reuses
            // the SID keeps its own.
            pending.remove(sid, entry)
        }
    }

    /** Completes the command a received FINS frame (header first) answers. */
    protected fun onFrame(frame: ByteBuf) {
        // 14 bytes is the shortest answer: the 10-byte header, MRC, SRC and a 2-byte end code.
        if (frame.readableBytes() < 14) return
        // The 9 bytes from ICF through SA2 are skipped to reach the SID.
        frame.skipBytes(9)
        val sid = frame.readUnsignedByte().toInt()
        val mrc = frame.readUnsignedByte().toUByte()
        val src = frame.readUnsignedByte().toUByte()
        val entry = pending[sid] ?: return
        // An answer whose command code differs from the pending command's, such as a late reply to
        // an earlier command with the same SID, is dropped.
        if (entry.command.mainRequestCode != mrc || entry.command.subRequestCode != src) return
        val code = ResponseCode.decode(frame)
        // A decode failure fails only that command and does not escape into netty's pipeline.
        try {
            entry.response.complete(entry.command.decodeResponse(code, frame))
        } catch (e: Exception) {
            entry.response.completeExceptionally(e)
        }
    }

    private fun onClosed(ch: Channel) {
        if (channel === ch) {
            channel = null
            status = "Disconnected"
        }
        failPending(IllegalStateException("connection closed"))
    }

    private fun failPending(cause: Throwable) {
        pending.values.forEach { it.response.completeExceptionally(cause) }
    }
}

/** Waits for a netty operation; the channel it ran on when it succeeded. */
internal suspend fun ChannelFuture.awaitChannel(): Channel = suspendCancellableCoroutine { cont ->
    addListener {
        // On success this resumes with the future's channel. On failure it throws the netty cause.
        if (isSuccess) cont.resume(channel()) else cont.resumeWithException(cause())
    }
}
