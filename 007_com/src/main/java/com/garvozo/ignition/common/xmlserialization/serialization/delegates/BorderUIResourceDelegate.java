/*
 * Serializes a Border wrapper as a one-argument constructor call whose argument is the object's
 * private delegate field, read by reflection instead of through an accessor.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.DefaultObjectSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import javax.swing.border.Border;

import org.apache.commons.io.IOExceptionWithCause;
import org.apache.commons.lang3.reflect.FieldUtils;

public class BorderUIResourceDelegate extends DefaultObjectSerializationDelegate {

    public BorderUIResourceDelegate() {
        super(new String[]{"delegate"});
    }

    @Override
    protected Element serializeConstructor(XMLSerializationContext context, Object obj) throws SerializationException {
        Object[] values;
        try {
            // forceAccess true lets readField read the private field. An IllegalAccessException is
            // wrapped twice, first in an IOExceptionWithCause and then in a
            // SerializationException.
            values = new Object[]{FieldUtils.readField(obj, "delegate", true)};
        } catch (IllegalAccessException e) {
            throw new SerializationException(new IOExceptionWithCause(e));
        }
        return writeConstructor(context, new Class<?>[]{Border.class}, values);
    }
}
