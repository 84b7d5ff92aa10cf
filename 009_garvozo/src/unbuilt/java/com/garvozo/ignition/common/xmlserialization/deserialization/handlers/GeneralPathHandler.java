/*
 * Rebuilds a java.awt.geom.GeneralPath from a winding rule followed by a run of drawing commands.
 * The input is either a space-separated text body or a byte-tagged binary stream. Both paths
 * create the path with the winding rule first and then replay each command in order with moveTo,
 * lineTo, quadTo, curveTo or closePath, so the result keeps the segment order of the input. The
 * handler only names its "gp" element and returns the static DECODER, whose createEncoder points
 * to GeneralPathDelegate for the reverse direction.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.StringDecodingTable;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.GeneralPathDelegate;

import java.awt.geom.GeneralPath;
import java.io.DataInput;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class GeneralPathHandler extends AbstractBodyDecoderHandler {
    public GeneralPathHandler() {
        super("gp");
    }

    @Override
    public Decoder<?> getBodyDecoder() {
        return  DECODER;
    }

    public static Decoder<GeneralPath> DECODER = new Decoder<GeneralPath>() {
        @Override
        public GeneralPath stringToObject(String str, DeserializationContext context) throws IOException {
            // StringUtils.split merges runs of spaces and drops empty tokens, so extra spacing in
            // the body does not shift the token indices.
            String[] input = StringUtils.split(str, ' ');

            // Token 0 is the winding rule and commands start at index 1. For example, "1 M 0 0 L
            // 10 0 Z" gives rule 1, then moveTo(0,0), lineTo(10,0) and closePath.
            int windingRule = Integer.parseInt(input[0]);
            GeneralPath path = new GeneralPath(windingRule);

            // i is advanced inside the loop, once for the letter and once for each number read, so
            // each command consumes exactly its own operands. A list cut short throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 1; i < input.length; ) {
                String cmdStr = input[i++];
                // This is only checked when assertions are enabled; otherwise only the first
                // character of the token is used.
                assert cmdStr.length() == 1;
                switch (cmdStr.charAt(0)) {
                    case 'M': // moveTo
                        // x and y declared here stay in scope for the later cases of the switch,
                        // which is why L, Q and C assign them without declaring them.
                        float x = Float.parseFloat(input[i++]);
                        float y = Float.parseFloat(input[i++]);
                        path.moveTo(x, y);
                        break;
                    case 'L': //  lineTo
                        x = Float.parseFloat(input[i++]);
                        y = Float.parseFloat(input[i++]);
                        path.lineTo(x, y);
                        break;
                    // Q takes four numbers: one control point and then the end point.
                    case 'Q': {
                        float c1x = Float.parseFloat(input[i++]);
                        float c1y = Float.parseFloat(input[i++]);
                        x = Float.parseFloat(input[i++]);
                        y = Float.parseFloat(input[i++]);
                        path.quadTo(c1x, c1y, x, y);
                        break;
                    }
                    // C takes six numbers: two control points and then the end point.
                    case 'C': {
                        float c1x = Float.parseFloat(input[i++]);
                        float c1y = Float.parseFloat(input[i++]);
                        float c2x = Float.parseFloat(input[i++]);
                        float c2y = Float.parseFloat(input[i++]);
                        x = Float.parseFloat(input[i++]);
                        y = Float.parseFloat(input[i++]);
                        path.curveTo(c1x, c1y, c2x, c2y, x, y);
                        break;
                    }
                    case 'Z':
                        path.closePath();
                        break;
                }

            }

            return path;
        }

        @Override
        public GeneralPath binaryToObject(DataInput input, DeserializationContext context, StringDecodingTable stringTable) throws IOException {
            // In binary form the winding rule is one unsigned byte, followed by a series of
            // command bytes, each followed by its floats.
            int windingRule = input.readUnsignedByte();

            GeneralPath path = new GeneralPath(windingRule);

            // Commands repeat until the byte 0xFF; if the stream ends first, readUnsignedByte
            // throws EOFException. Codes 0 to 4 mean moveTo, lineTo, quadTo, curveTo and
            // closePath, which read 2, 2, 4, 6 and 0 floats.
            for (int cmd = input.readUnsignedByte(); cmd != 0xFF; cmd = input.readUnsignedByte()) {
                switch (cmd) {
                    case 0:  {
                        float x = input.readFloat();
                        float y = input.readFloat();
                        path.moveTo(x, y);
                        break;
                    }
                    case 1:  {
                        float x = input.readFloat();
                        float y = input.readFloat();
                        path.lineTo(x, y);
                        break;
                    }
                    case 2: {
                        float c1x = input.readFloat();
                        float c1y = input.readFloat();
                        float x = input.readFloat();
                        float y = input.readFloat();
                        path.quadTo(c1x, c1y, x, y);
                        break;
                    }
                    case 3: {
                        float c1x = input.readFloat();
                        float c1y = input.readFloat();
                        float c2x = input.readFloat();
                        float c2y = input.readFloat();
                        float x = input.readFloat();
                        float y = input.readFloat();
                        path.curveTo(c1x, c1y, c2x, c2y, x, y);
                        break;
                    }
                    // closePath reads no operands, and as the last case it needs no break.
                    case 4:
                        path.closePath();
                }
            }

            return path;
        }

        @Override
        public Encoder createEncoder(GeneralPath object) {
            return new GeneralPathDelegate.GeneralPathEncoder(object);
        }
    };

}
