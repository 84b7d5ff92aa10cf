/*
 * Rebuilds java.util.BitSet values from a "bitset" element, either from a text body of '0' and '1'
 * characters or from a binary stream of 64-bit words. An element with no body yields an empty
 * BitSet. Encoding is delegated to the matching BitSetDelegate encoder.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.StringDecodingTable;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.BitSetDelegate;

import java.io.DataInput;
import java.io.IOException;
import java.util.BitSet;

/**
 *  This handler deserializes to java.util.bitset objects.
 */
public class BitSetHandler extends AbstractBodyDecoderHandler {

    public BitSetHandler() {
        super("bitset");
    }

    @Override
    public Decoder<?> getBodyDecoder() {
        return DECODER;
    }

    @Override
    protected Object createNoBodyObject() {
        // The base handler's endElement calls this when no body arrived, so an empty element
        // decodes to a BitSet with no bits set.
        return new BitSet();
    }

    @Override
    public boolean supportsNestedElements() {
        return true;
    }

    @Override
    public DeserializationHandler clone() {
        return new BitSetHandler();
    }

    public static Decoder<BitSet> DECODER = new Decoder<BitSet>() {

        @Override
        public BitSet stringToObject(String str, DeserializationContext context) throws IOException {
            BitSet bs = new BitSet(str.length());
            for (int c = 0; c < str.length(); c++) {
                // Character position maps directly to bit index, and any character other than '1'
                // leaves the bit clear: "1011" sets bits 0, 2 and 3.
                if ('1' == str.charAt(c)) {
                    bs.set(c);
                }
            }
            return bs;
        }

        @Override
        public BitSet binaryToObject(DataInput input, DeserializationContext context, StringDecodingTable stringTable)
                throws IOException {
            int units = input.readInt(); //units are 64 bit longs. So the total number of bits is units * 64
            // A negative word count is rejected before any longs are read, and a count of zero
            // yields an empty set.
            if (units < 0) {
                throw new IOException("Invalid bitset length: " + units);
            }
            BitSet bs = new BitSet();
            for (int u = 0; u < units; u++) {
                long value = input.readLong();
                for (int i = 0; i < 64; i++) {
                    if (((value >> i) & 1) == 1) {
                        // Bit i of word u becomes bit u*64+i. For example, two words holding 5 and
                        // then 1 set bits 0, 2 and 64.
                        bs.set(u * 64 + i);
                    }
                }
            }
            return bs;
        }

        @Override
        public Encoder createEncoder(BitSet object) {
            return new BitSetDelegate.BitSetEncoder(object);
        }
    };
}
