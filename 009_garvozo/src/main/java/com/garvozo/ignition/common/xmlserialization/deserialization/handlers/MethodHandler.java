/*
 * Resolves a reflected Method from a class name, a method name and a parameter signature. These
 * are read either as three text fields or as two string-table ids followed by a binary signature.
 * Both paths look the class up through the context's class name map and then call Class.getMethod,
 * so only public methods, declared or inherited, can be found. Every failure leaves as an
 * IOException, with non-IO errors wrapped so the cause is kept.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.StringDecodingTable;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoders;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.MethodDelegate;

import java.io.DataInput;
import java.io.IOException;
import java.lang.reflect.Method;

import org.apache.commons.io.IOExceptionWithCause;

/**
 * A deserialization handler that handles the leaf node
 * and builds a Method object
 */
public class MethodHandler extends AbstractBodyDecoderHandler {
    public MethodHandler() {
        super("method");
    }

    @Override
    public Decoder<?> getBodyDecoder() {
        return DECODER;
    }

    /**
     * The count 3 and the '|' character go to the base decoder. Index 0 is the class name, index 1
     * the method name and index 2 the encoded parameter signature.
     */
    public static Decoder<Method> DECODER = new AbstractDelimitedStringDecoder<Method>(3, '|') {
        @Override
        protected Method arrayToObject(String[] array, DeserializationContext context) throws IOException {
            try {
                Class clazz = context.getClassNameMap().classForName(array[0]);
                String name = array[1];
                // The shared signature decoder turns the field into parameter types. getMethod
                // needs the exact types, so a wrong or missing entry fails with
                // NoSuchMethodException.
                Class[] sig = Decoders.SIGNATURE_DECODER.stringToObject(array[2], context);

                return clazz.getMethod(name, sig);
            } catch (Exception ex) {
                // IOExceptions pass through unchanged, and any other lookup or reflection error is
                // wrapped, so callers only have to handle IOException.
                if (ex instanceof IOException)
                    throw (IOException) ex;
                throw new IOExceptionWithCause(ex);
            }
        }

        @Override
        public Method binaryToObject(DataInput input, DeserializationContext context, StringDecodingTable stringTable) throws IOException {
            try {
                int classNameId = input.readInt();
                int methodNameId = input.readInt();

                // The signature sits in the stream right after the two ids, so it is read before
                // either name is resolved. This keeps every read in stream order.
                Class[] sig = Decoders.SIGNATURE_DECODER.binaryToObject(input, context, stringTable);

                String className = stringTable.getString(classNameId);
                Class clazz = context.getClassNameMap().classForName(className);

                String methodName = stringTable.getString(methodNameId);
                return clazz.getMethod(methodName, sig);
            } catch (Exception ex) {
                if (ex instanceof IOException)
                    throw (IOException) ex;
                throw new IOExceptionWithCause(ex);
            }
        }

        @Override
        public Encoder createEncoder(Method object) {
            return new MethodDelegate.MethodEncoder(object);
        }
    };


}
