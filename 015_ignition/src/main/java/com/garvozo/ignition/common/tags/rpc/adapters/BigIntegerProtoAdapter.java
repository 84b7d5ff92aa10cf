/*
 * Carries a BigInteger over tag RPC as its two's-complement big-endian bytes. toByteArray and the
 * BigInteger(byte[]) constructor both use that form, so the value round-trips exactly.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.protocolbuffers.tags.BigIntegerProto;
import com.garvozo.ignition.common.tags.rpc.TagProto;

import java.math.BigInteger;

public class BigIntegerProtoAdapter implements TagProto.Adapter<BigIntegerProto.BigIntegerPB, BigInteger> {
    @Override
    public BigIntegerProto.BigIntegerPB parse(ByteString serialized) throws Exception {
        return BigIntegerProto.BigIntegerPB.parseFrom(serialized);
    }

    @Override
    public BigIntegerProto.BigIntegerPB encode(BigInteger value, TagProto.EncodeContext context) throws Exception {
        // For example, 255 becomes the two bytes 0x00 0xFF, where the leading zero keeps it
        // positive, and -1 becomes the single byte 0xFF.
        return BigIntegerProto.BigIntegerPB.newBuilder()
            .setValue(ByteString.copyFrom(value.toByteArray()))
            .build();
    }

    @Override
    public BigInteger decode(BigIntegerProto.BigIntegerPB message, TagProto.DecodeContext context) throws Exception {
        return new BigInteger(message.getValue().toByteArray());
    }
}
