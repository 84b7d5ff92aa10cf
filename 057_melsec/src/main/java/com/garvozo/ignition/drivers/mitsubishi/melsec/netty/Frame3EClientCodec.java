/*
 * Converts Frame3ERequest objects to bytes and builds Frame3EResponse objects from a Netty byte
 * stream. decode waits for the 9-byte header, checks its fixed value, reads the data length from
 * it, and decodes only once the whole frame is buffered. Any exception raised in the pipeline is
 * logged and the channel is closed.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec.netty;

import com.garvozo.ignition.drivers.mitsubishi.melsec.frames.Frame3ERequest;
import com.garvozo.ignition.drivers.mitsubishi.melsec.frames.Frame3EResponse;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageCodec;
import io.netty.util.ReferenceCountUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Frame3EClientCodec extends ByteToMessageCodec<Frame3ERequest> {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    protected void encode(ChannelHandlerContext ctx, Frame3ERequest msg, ByteBuf out) throws Exception {
        new Frame3ERequest.Serializer().encode(msg, out);
        // Drops one reference to the request's data buffer once it has been written to out.
        ReferenceCountUtil.safeRelease(msg.getRequestData());
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
        if (msg.readableBytes() >= 9) {
            Frame3EResponse.validateFixedValue(msg, false);

            // Uses get rather than read so the reader index stays put until the whole frame is
            // present; this is an unsigned little-endian 16-bit value at offsets 7 and 8. Example:
            // a value of 2 needs 11 readable bytes.
            int responseDataLength = msg.getUnsignedShortLE(msg.readerIndex() + 7);

            // 9 = header up to and including the length field
            // responseDataLength
            if (msg.readableBytes() >= 9 + responseDataLength) {
                // Only this call consumes bytes from msg.
                Frame3EResponse response = Frame3EResponse.decode(msg);
                out.add(response);
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.error("Exception caught, closing channel.", cause);

        // Closing drops the connection, so any partly buffered frame is abandoned rather than
        // resynchronized.
        ctx.close();
    }

}
