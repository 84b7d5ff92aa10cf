/*
 * Carries FINS frames over TCP, each wrapped in a 16-byte header of magic, length, command and
 * error code. open connects through netty, sends the node address request and suspends until the
 * handler reads the PLC's answer. It then stores the assigned client node and the PLC's node,
 * which source and destination put into later frame headers. write wraps each outgoing frame in a
 * frame-send message. The handler checks the magic, fails the handshake on a nonzero error code
 * and passes frame-send payloads to the shared onFrame.
 */
package com.garvozo.omron.fins.client.tcp

import com.garvozo.omron.fins.client.FinsClient
import com.garvozo.omron.fins.client.FinsTcpClientConfig
import com.garvozo.omron.fins.client.awaitChannel
import io.netty.bootstrap.Bootstrap
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.codec.LengthFieldBasedFrameDecoder
import java.io.IOException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * FINS over TCP. Each message starts with "FINS", its length and a command: the client first sends
 * its node address (command 0) and the PLC answers with the client's and its own node (command 1);
 * FINS frames then travel as command 2.
 */
class FinsTcpClient(
    private val config: FinsTcpClientConfig,
    coroutineScope: CoroutineScope,
) : FinsClient(config.timeout, coroutineScope) {

    /**
     * Starts at the configured node, which may be 0, and is replaced by the node the PLC assigns
     * in each open.
     */
    @Volatile
    private var clientNode: UByte = config.sourceNode

    /**
     * The PLC's node from the handshake. destination uses it only when the configured destination
     * node is 0.
     */
    @Volatile
    private var serverNode: UByte = config.destinationNode

    override fun source() = Triple(config.sourceNetwork, clientNode, config.sourceUnit)

    /**
     * Example: with a configured destination node of 0 and a handshake server node of 10, the
     * destination node is 10. A configured 5 stays 5 whatever the PLC reports.
     */
    override fun destination() = Triple(
        config.destinationNetwork,
        if (config.destinationNode.toInt() != 0) config.destinationNode else serverNode,
        config.destinationUnit,
    )

    override suspend fun open(): Channel {
        // Created for each open call, so one connection's answer or failure never completes
        // another connection's wait.
        val handshake = CompletableDeferred<Pair<UByte, UByte>>()

        val bootstrap = Bootstrap()
            .group(config.eventLoopGroup)
            .channel(NioSocketChannel::class.java)
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, config.timeout.toMillis().toInt())
            .option(ChannelOption.TCP_NODELAY, true)
            .handler(object : ChannelInitializer<Channel>() {
                override fun initChannel(ch: Channel) {
                    // The length field sits at offset 4 and is 4 bytes long, and it counts only
                    // the bytes after it. So a message with length 12 is 20 bytes in all.
                    ch.pipeline().addLast(LengthFieldBasedFrameDecoder(MAX_MESSAGE, 4, 4))
                    ch.pipeline().addLast(MessageHandler(handshake))
                }
            })
        // Only the local address is fixed; port 0 lets the system choose the port.
        if (!config.localAddress.isNullOrBlank()) {
            bootstrap.localAddress(config.localAddress, 0)
        }

        val channel = bootstrap.connect(config.hostname, config.port.toInt()).awaitChannel()
        try {
            val request = Unpooled.buffer(20)
            writeHeader(request, length = 12, command = COMMAND_NODE_ADDRESS_SEND)
            // Sends the configured node, not clientNode, so each reconnect makes the same request,
            // for example 0 for an assigned node.
            request.writeInt(config.sourceNode.toInt())
            channel.writeAndFlush(request).awaitChannel()

            // If no answer comes, the timeout raises a TimeoutException, and the catch below
            // closes the channel.
            val (client, server) = withTimeoutOrNull(config.timeout.toMillis()) { handshake.await() }
                ?: throw TimeoutException("no FINS node address answer within ${config.timeout.toMillis()} ms")
            // Stored before open returns, so the first send on this connection already uses the
            // assigned nodes.
            clientNode = client
            serverNode = server
            return channel
        } catch (t: Throwable) {
            channel.close()
            throw t
        }
    }

    override fun write(channel: Channel, frame: ByteBuf) {
        // The length counts the command and error code fields plus the frame. Example: an 18-byte
        // frame gives length 26 and a 34-byte message.
        val message = Unpooled.buffer(16 + frame.readableBytes())
        writeHeader(message, length = 8 + frame.readableBytes(), command = COMMAND_FRAME_SEND)
        message.writeBytes(frame)
        // The frame's bytes have been copied into message, so the frame is released here.
        frame.release()
        channel.writeAndFlush(message)
    }

    private fun writeHeader(buffer: ByteBuf, length: Int, command: Int) {
        buffer.writeInt(MAGIC)
        buffer.writeInt(length)
        buffer.writeInt(command)
        buffer.writeInt(0) // error code
    }

    private inner class MessageHandler(
        private val handshake: CompletableDeferred<Pair<UByte, UByte>>,
    ) : SimpleChannelInboundHandler<ByteBuf>() {

        override fun channelRead0(ctx: ChannelHandlerContext, msg: ByteBuf) {
            // A message without the magic closes the connection. The close listener set in connect
            // then fails every pending command.
            if (msg.readInt() != MAGIC) {
                ctx.close()
                return
            }
            // The frame decoder has already used this length to hand this handler exactly one
            // message.
            msg.skipBytes(4) // length
            val command = msg.readInt()
            val error = msg.readInt()
            when {
                error != 0 -> {
                    val cause = IOException("FINS/TCP error code 0x%08X".format(error))
                    handshake.completeExceptionally(cause)
                    ctx.close()
                }
                command == COMMAND_NODE_ADDRESS_ANSWER -> {
                    // Only the low byte of each 4-byte node field is kept.
                    val client = msg.readInt().toUByte()
                    val server = msg.readInt().toUByte()
                    handshake.complete(client to server)
                }
                // msg is now positioned at the FINS header, as onFrame expects. Other commands are
                // ignored.
                command == COMMAND_FRAME_SEND -> onFrame(msg)
            }
        }

        override fun channelInactive(ctx: ChannelHandlerContext) {
            // Lets open fail at once when the connection closes before the answer. After the
            // handshake, completing the deferred again has no effect.
            handshake.completeExceptionally(IOException("connection closed"))
            super.channelInactive(ctx)
        }

        override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
            handshake.completeExceptionally(cause)
            ctx.close()
        }
    }

    private companion object {
        const val MAGIC = 0x46494E53 // "FINS"
        const val COMMAND_NODE_ADDRESS_SEND = 0
        const val COMMAND_NODE_ADDRESS_ANSWER = 1
        const val COMMAND_FRAME_SEND = 2
        const val MAX_MESSAGE = 16 + 2048
    }
}
