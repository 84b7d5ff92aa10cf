/*
 * Lists the value kinds that Decoders.getDecoder maps to a shared decoder.
 */
package com.garvozo.ignition.common.xmlserialization.encoding;

public enum CodecType {

    Byt,
    Shrt,
    Int,
    Lng,
    Flt,
    Dbl,
    Bool,
    Dte,
    Str,
    Clazz,
    Signature,
    Color,
    UUID,
    QualityCode
}
