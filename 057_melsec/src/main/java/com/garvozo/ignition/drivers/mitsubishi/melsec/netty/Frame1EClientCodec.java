/*
 * Converts Frame1ERequest objects to bytes and builds Frame1EResponse objects from a Netty byte
 * stream. encode serializes each request and remembers how many data bytes its response should
 * carry. decode combines that remembered length with the response's end code to decide when a full
 * response is buffered. Because the length comes from the last encoded request, each response must
 * arrive before the next request is encoded.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec.netty;

import com.garvozo.ignition.drivers.mitsubishi.melsec.frames.Frame1ERequest;
import com.garvozo.ignition.drivers.mitsubishi.melsec.frames.Frame1EResponse;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageCodec;
import io.netty.util.ReferenceCountUtil;

import java.util.List;

public class Frame1EClientCodec extends ByteToMessageCodec<Frame1ERequest> {

    /**
     * Written by encode and read by decode, which may run on different threads, hence volatile;
     * stays zero until a request has been written.
     */
    private volatile int expectedResponseDataLength = 0;

    @Override
    protected void encode(ChannelHandlerContext ctx, Frame1ERequest msg, ByteBuf out) throws Exception {
        new Frame1ERequest.Serializer().encode(msg, out);
        // Drops one reference to the request's data buffer once it has been written to out.
        ReferenceCountUtil.safeRelease(msg.getRequestData());
        // Stored after serializing so that the next decode knows how many data bytes follow the
        // header and end code.
        expectedResponseDataLength = msg.getExpectedResponseDataLength();
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
        // msg will contain the response header and the end code (one byte each),
        // the expectedResponseDataLength doesn't include either of them
        // so:
        // 1E response total length = (2 + expectedResponseDataLength)

        if (msg.readableBytes() >= 2) {
            int calculatedResponseDataLength;
            // Get the end code
            byte endCode = msg.getByte(msg.readerIndex() + 1);
            // Picks the data length from the end code: zero uses the remembered length, 0x5b
            // expects two bytes, and any other code expects none. Example: a remembered length of
            // 4 with end code 0 needs 6 readable bytes.
            if (endCode == 0) {
                calculatedResponseDataLength = expectedResponseDataLength;
            } else if (endCode == 0x5b) {
                calculatedResponseDataLength = 2;
            } else {
                calculatedResponseDataLength = 0;
            }

            // With fewer bytes readable, nothing is consumed or added, so the decoder is called
            // again when more bytes arrive.
            if (msg.readableBytes() >= 2 + calculatedResponseDataLength) {
                Frame1EResponse response = Frame1EResponse.decode(calculatedResponseDataLength, msg);
                out.add(response);
            }
        }
    }

}
