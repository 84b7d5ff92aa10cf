package com.garvozo.ignition.common.xmlserialization.encoding;

/**
 * The CodecType enumeration represents the kind of encoding used for attribute 
 * values.
 *
 */
public enum CodecType {

    /**
     * Decoders.getDecoder maps each constant to a decoder; add a case there for a new constant.
     */
    Byt, Shrt, Int, Lng, Flt, Dbl, Bool, Dte, Str, Clazz, Signature, Color, UUID;
}
