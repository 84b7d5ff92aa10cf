/*
 * Carries FINS frames over UDP, one frame per datagram, with no handshake, so the source and
 * destination nodes come straight from configuration. open binds a datagram channel to the local
 * endpoint. write addresses each frame to the PLC's endpoint, and the inbound handler passes
 * datagrams from that endpoint to the shared onFrame.
 */
package com.garvozo.omron.fins.client.udp

import com.garvozo.omron.fins.client.FinsClient
import com.garvozo.omron.fins.client.FinsUdpClientConfig
import com.garvozo.omron.fins.client.awaitChannel
import io.netty.bootstrap.Bootstrap
import io.netty.buffer.ByteBuf
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.socket.DatagramPacket
import io.netty.channel.socket.nio.NioDatagramChannel
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope

/**
 * FINS over UDP: each datagram holds one FINS frame. The client binds its local endpoint and
 * takes only datagrams from the PLC's endpoint.
 */
class FinsUdpClient(
    private val config: FinsUdpClientConfig,
    coroutineScope: CoroutineScope,
) : FinsClient(config.timeout, coroutineScope) {

    /**
     * Built once and used both as the recipient of every packet and as the sender that incoming
     * datagrams must match.
     */
    private val remote = InetSocketAddress(config.remoteAddress, config.remotePort.toInt())

    override fun source() = Triple(config.sourceNetwork, config.sourceNode, config.sourceUnit)

    override fun destination() = Triple(config.destinationNetwork, config.destinationNode, config.destinationUnit)

    override suspend fun open(): Channel {
        val bootstrap = Bootstrap()
            .group(config.eventLoopGroup)
            .channel(NioDatagramChannel::class.java)
            .handler(object : SimpleChannelInboundHandler<DatagramPacket>() {
                override fun channelRead0(ctx: ChannelHandlerContext, msg: DatagramPacket) {
                    // Uses InetSocketAddress equality, address and port, so datagrams from any
                    // other port or address are dropped.
                    if (msg.sender() == remote) {
                        onFrame(msg.content())
                    }
                }
            })
        // A blank bind address binds the wildcard address on bindPort.
        val local = if (config.bindAddress.isBlank()) {
            InetSocketAddress(config.bindPort.toInt())
        } else {
            InetSocketAddress(config.bindAddress, config.bindPort.toInt())
        }
        return bootstrap.bind(local).awaitChannel()
    }

    override fun write(channel: Channel, frame: ByteBuf) {
        // The frame becomes the packet content as it is, without a copy.
        channel.writeAndFlush(DatagramPacket(frame, remote))
    }
}
