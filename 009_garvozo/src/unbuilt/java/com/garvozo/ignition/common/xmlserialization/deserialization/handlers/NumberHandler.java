/*
 * Maps one of six numeric mode codes to both an element name and a matching body decoder, so a
 * single class serves byte, short, int, long, float and double elements. The mode passed to the
 * constructor fixes both for the life of the instance.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoders;

import java.util.HashMap;
import java.util.Map;

public class NumberHandler extends AbstractBodyDecoderHandler {
    public static final int MODE_BYTE = 0;
    public static final int MODE_SHORT = 1;
    public static final int MODE_INT = 2;
    public static final int MODE_LONG = 3;
    public static final int MODE_FLOAT = 4;
    public static final int MODE_DOUBLE = 5;

    /**
     * Filled once by the static block before any instance exists, and keyed by the mode constants
     * above.
     */
    private static Map<Integer, String> names = new HashMap<Integer, String>();


    static {
        names.put(MODE_BYTE, "byt");
        names.put(MODE_SHORT, "shrt");
        names.put(MODE_INT, "int");
        names.put(MODE_LONG, "lng");
        names.put(MODE_FLOAT, "flt");
        names.put(MODE_DOUBLE, "dbl");
    }

    private int mode;

    public NumberHandler(int mode) {
        // An unknown mode gives a null name. The assert catches this only when assertions are on;
        // otherwise getBodyDecoder throws later. For example, MODE_LONG (3) gives element "lng"
        // and LONG_DECODER.
        super(names.get(mode));
        this.mode = mode;
        assert elementName != null;
    }

    @Override
    public Decoder<?> getBodyDecoder() {
        switch (mode) {
            case MODE_BYTE:
                return Decoders.BYTE_DECODER;
            case MODE_SHORT:
                return Decoders.SHORT_DECODER;
            case MODE_INT:
                return Decoders.INT_DECODER;
            case MODE_LONG:
                return Decoders.LONG_DECODER;
            case MODE_FLOAT:
                return Decoders.FLOAT_DECODER;
            case MODE_DOUBLE:
                return Decoders.DOUBLE_DECODER;
        }
        // Reached only for a mode outside 0 to 5.
        throw new IllegalArgumentException("Unk mode: " + mode);
    }
}
