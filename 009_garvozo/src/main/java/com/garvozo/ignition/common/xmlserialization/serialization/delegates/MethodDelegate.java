/*
 * Encodes a reflective Method under the element name "method" by its declaring class, its name and
 * its parameter types. The class name comes from the context's class-name map rather than from the
 * Class itself. In both text and binary forms the parameter list is written by the Encoders
 * signature support, so the binary length depends on that encoder.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoders;
import com.garvozo.ignition.common.xmlserialization.serialization.StringEncodingTable;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;

public class MethodDelegate extends AbstractEncoderDelegate<Method> {

    public MethodDelegate() {
        super("method");
    }

    public Encoder newEncoder(Method object) {
        return new MethodEncoder(object);
    }

    public static class MethodEncoder implements Encoder {

        Method method;

        public MethodEncoder(Method method) {
            this.method = method;
        }

        public void objectToString(Writer out, XMLSerializationContext context) throws IOException {
            // The text form is class|name|signature, and the signature text comes from
            // SignatureEncoder.classArrayToString using the same class-name map.
            out.write(context.getClassNameMap().getName(method.getDeclaringClass()));
            out.write("|");
            out.write(method.getName());
            out.write("|");
            out.write(Encoders.SignatureEncoder.classArrayToString(method.getParameterTypes(), context.getClassNameMap()));
        }

        public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable) throws IOException {
            // The class name and method name are stored as string-table ids, two 4-byte ints,
            // followed by whatever the signature encoder writes.
            String className = context.getClassNameMap().getName(method.getDeclaringClass());
            int classNameId = stringTable.getStringId(className);
            int nameId = stringTable.getStringId(method.getName());
            Encoder signatureEncoder = Encoders.forSignature(method.getParameterTypes());

            out.writeInt(classNameId);
            out.writeInt(nameId);
            signatureEncoder.objectToBinary(out, context, stringTable);
        }

        public int getBinaryLength() {
            // A new signature encoder is built here just as in objectToBinary. The 8 bytes cover
            // the two ids, so if the signature encoder reports 12 bytes the total is 20.
            Encoder signatureEncoder = Encoders.forSignature(method.getParameterTypes());
            return 8 + signatureEncoder.getBinaryLength();
        }


    }

}
