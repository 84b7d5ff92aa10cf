/*
 * Rebuilds byte arrays from a "gzbarr" element, either from a text body that is Base64-decoded and
 * gunzipped or from a binary stream holding a length followed by that many raw bytes. There is no
 * createNoBodyObject override here, so an element without a body reaches the base class exception.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.StringDecodingTable;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.ByteArrayDelegate;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;

/**
 *  This handler deserializes byte arrays. <br/>
 *  *  http://www.w3.org/TR/xmlschema-2/#base64Binary <br/>
 *  *  http://www.ietf.org/rfc/rfc2045.txt, section 6.8. <br/>
 */
public class ByteArrayHandler extends AbstractBodyDecoderHandler {

    public ByteArrayHandler() {
        super("gzbarr");
    }

    @Override
    public Decoder<?> getBodyDecoder() {
        return DECODER;
    }

    @Override
    public boolean supportsNestedElements() {
        return true;
    }

    @Override
    public DeserializationHandler clone() {
        return new ByteArrayHandler();
    }

    public static final Decoder<byte[]> DECODER = new Decoder<byte[]>() {

        @Override
        public byte[] stringToObject(String str, DeserializationContext context) throws IOException {
            // Both the Base64 decoding and the gunzip step happen in this one helper call.
            return Base64.decodeAndGunzip(str);
        }

        @Override
        public byte[] binaryToObject(DataInput input, DeserializationContext context, StringDecodingTable stringTable)
                throws IOException {

            int len = input.readInt();
            if (len < 0) {
                throw new IOException("Invalid byte array length: " + len);
            }
            // The buffer and the initial output capacity are capped at 8192 bytes, so a large
            // declared length grows memory only as bytes are actually read. A len of 0 skips the
            // loop and returns an empty array.
            int chunkSize = Math.min(len, 8192);
            ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
            byte[] buffer = new byte [ chunkSize ];
            int remaining = len;
            while (remaining > 0) {
                // Bytes are read in chunks of at most the buffer size: a len of 20000 reads 8192,
                // 8192, then 3616 bytes. readFully throws EOFException if the stream ends early.
                int n = Math.min(remaining, buffer.length);
                input.readFully(buffer, 0, n);
                out.write(buffer, 0, n);
                remaining -= n;
            }
            return out.toByteArray();
        }

        @Override
        public Encoder createEncoder(byte[] object) {
            return new ByteArrayDelegate.ByteArrayEncoder(object);
        }
    };
}
