package com.garvozo.ignition.common.xmlserialization.encoding;

/**
 * An extension of the {@link Encoder} interface that indicates the codec type
 *
 */
public interface AttributeEncoder extends Encoder {

    /**
     * Reports the kind of encoding as an int; ArrayEncoder throws instead.
     */
    public int getCodecType();
}
