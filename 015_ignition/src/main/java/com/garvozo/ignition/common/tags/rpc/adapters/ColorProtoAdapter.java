/*
 * Encodes an AWT Color as a single packed ARGB integer and restores it with alpha enabled, so
 * transparency survives the round trip.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.protocolbuffers.tags.ColorProto.ColorPB;
import com.garvozo.ignition.common.tags.rpc.TagProto;

import java.awt.Color;

public class ColorProtoAdapter implements TagProto.Adapter<ColorPB, Color> {
    @Override
    public ColorPB parse(ByteString serialized) throws Exception {
        return ColorPB.parseFrom(serialized);
    }

    @Override
    public ColorPB encode(Color value, TagProto.EncodeContext context) throws Exception {
        // getRGB packs alpha together with red, green and blue, so a colour with alpha 128 keeps
        // alpha 128 after decoding.
        return ColorPB.newBuilder()
            .setRgb(value.getRGB())
            .build();
    }

    @Override
    public Color decode(ColorPB message, TagProto.DecodeContext context) throws Exception {
        // Passing true makes the constructor read the top byte as alpha instead of forcing the
        // colour opaque.
        return new Color(message.getRgb(), true);
    }
}
