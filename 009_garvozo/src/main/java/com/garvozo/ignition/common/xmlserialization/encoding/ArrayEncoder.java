/*
 * Writes each element of an array through one reusable element encoder. Before asking that encoder
 * for text, binary bytes or a byte count, it calls resetObject to point it at the current element.
 * In text the elements are joined by ';', which matches the split that ArrayDecoder performs. In
 * binary they are written back to back with no count or separator, so the reader must already know
 * the length.
 */
package com.garvozo.ignition.common.xmlserialization.encoding;

import com.garvozo.ignition.common.xmlserialization.serialization.StringEncodingTable;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;

/**
 * Encodes each element of an array with a shared element encoder.
 * In string form, the elements are separated by ';'.
 */
public class ArrayEncoder implements Encoder {

    /**
     * Shared by all elements, so each use has to come right after resetObject, or it would encode
     * whichever element it was last given.
     */
    ArrayElementEncoder elementEncoder;
    Object array;

    public ArrayEncoder(ArrayElementEncoder ae, Object array) {
        this.elementEncoder = ae;
        this.array = array;
    }

    public int getCodecType() {
        throw new UnsupportedOperationException();
    }

    public void objectToString(Writer out, XMLSerializationContext context) throws IOException {

        int len = Array.getLength(array);
        Object elm;
        for (int i = 0; i < len; i++) {
            elm = Array.get(array, i);
            elementEncoder.resetObject(elm);
            elementEncoder.objectToString(out, context);
            // The separator goes only between elements: three elements give "a;b;c", and an empty
            // array writes nothing.
            if (i < len - 1) {
                out.write(";");
            }
        }
    }

    public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable) throws IOException {
        int len = Array.getLength(array);
        Object elm;
        for (int i = 0; i < len; i++) {
            elm = Array.get(array, i);
            elementEncoder.resetObject(elm);
            elementEncoder.objectToBinary(out, context, stringTable);
        }
    }

    /**
     * Sums the sizes reported by the element encoder, one element at a time, and adds no bytes for
     * a count, matching what objectToBinary writes.
     */
    public int getBinaryLength() {
        int ret = 0;
        int len = Array.getLength(array);
        Object elm;
        for (int i = 0; i < len; i++) {
            elm = Array.get(array, i);
            elementEncoder.resetObject(elm);
            ret += elementEncoder.getBinaryLength();
        }
        return ret;
    }

    public void resetObject(Object obj) {
        throw new UnsupportedOperationException();
    }
}
