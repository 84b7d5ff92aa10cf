/*
 * Decodes an array whose element type and length are fixed at construction. It fills one
 * preallocated array from either ';'-separated text or back-to-back binary elements, using a
 * single element decoder for each element. Every call writes into and returns the same array
 * object, so a later decode overwrites the values from an earlier one. createEncoder goes the
 * other way and wraps the element decoder's encoder in an ArrayEncoder.
 */
package com.garvozo.ignition.common.xmlserialization.encoding;

import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.StringDecodingTable;

import java.io.DataInput;
import java.io.IOException;
import java.lang.reflect.Array;

/**
 * A Decoder that fills an array by decoding each element with an element decoder.
 * In string form, the elements are separated by ';'.
 *
 */
public class ArrayDecoder implements Decoder<Object> {
    
    Decoder<?> elementDecoder;
    /**
     * Created once in the constructor from the given component class, so a primitive class yields
     * a primitive array, and Array.set unwraps each decoded value into it.
     */
    Object array;
    
    public ArrayDecoder(Decoder<?> elementDecoder, Class<?> clazz, int len) {
        this.elementDecoder = elementDecoder;
        this.array = Array.newInstance(clazz, len);
    }
    
    @Override
    public Object stringToObject(String s, DeserializationContext context) throws IOException {
        // An empty string leaves the array as it was instead of decoding one empty element.
        if( s.length() != 0 ) {
            int i = 0;
            int j;
            int index = 0;
            String sub = null;
            // For "a;b" the loop decodes "a" into slot 0 and moves i to 2. No ';' follows, so the
            // tail "b" goes into slot 1. More tokens than the array length make Array.set throw,
            // and fewer tokens leave the later slots unchanged.
            for( j = s.indexOf(';'); j >= 0; j = s.indexOf(';', i)) {
                sub = s.substring(i, j);
                Array.set(array, index++, elementDecoder.stringToObject(sub, context));
                i = j + 1;
            }
            sub = s.substring(i);
            Array.set(array, index, elementDecoder.stringToObject(sub, context));
        }
        
        return array;
    }

    @Override
    public Object binaryToObject(DataInput input, DeserializationContext context, StringDecodingTable stringTable) throws IOException {
        // No count is read here, so the stream must hold exactly as many elements as the array was
        // built with.
        int len = Array.getLength(array);
        for( int i = 0; i < len; i++ ) {
            Array.set(array, i, elementDecoder.binaryToObject(input, context, stringTable));
        }
        return array;
    }
    
    public Object getArray( ) {
        return array;
    }

    @Override
    public Encoder createEncoder(Object object) {
        // The element encoder is created with no object because ArrayEncoder points it at each
        // element through resetObject. The cast requires that encoder to implement
        // ArrayElementEncoder.
        return new ArrayEncoder( (ArrayElementEncoder)elementDecoder.createEncoder(null), object);
    }
}
