package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;

import java.io.IOException;

/**
 *  A generic Decoder that takes a delimiter string, splits it at the delimeters, delegates to a method
 *  that turns the array into an object. Derived classes are responsible for the
 *  arrayToObject() method to finish the decoding.
 */
public abstract class AbstractDelimitedStringDecoder<T> implements Decoder<T> {

    protected int numElements;
    protected String[] elements;
    protected char delimiter;
    protected int index;

    protected AbstractDelimitedStringDecoder(int numElements) {
        this(numElements, ';');
    }

    protected AbstractDelimitedStringDecoder(int numElements, char delimiter) {
        this.numElements = numElements;
        this.delimiter = delimiter;
    }

    /**
     * Splits at every delimiter and keeps empty pieces, so "3;;4" gives ["3", "", "4"]. With more
     * than numElements - 1 delimiters, writing past the array throws
     * ArrayIndexOutOfBoundsException. With fewer, the trailing slots stay null.
     */
    @Override
    public T stringToObject(String s, DeserializationContext context)
            throws IOException {

        String[] elements = new String [numElements];
        int index = 0;
        String sub;
        int i = 0;
        // i is where the current piece starts, and each delimiter found closes one piece.
        for (int j = s.indexOf(delimiter); j >= 0; j = s.indexOf(delimiter, i)) {
            sub = s.substring(i, j);
            elements[index++] = sub;
            i = j + 1;
        }
        // Get the tail that comes after the final delimiter
        sub = s.substring(i);
        // The tail is always stored, so an empty string becomes a single empty element.
        elements[index] = sub;

        return arrayToObject(elements, context);
    }

    /**
     *  Derived classes should implement this method to do the actual conversion.
     */
    protected abstract T arrayToObject(String[] elements, DeserializationContext context) throws IOException;
}
