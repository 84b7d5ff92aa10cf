/*
 * Resolves one enum constant from the "cls" and "n" attributes of an element that has no body and
 * no children. All the work happens in startElement, and the other callbacks do nothing.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.AbstractDeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.AttributesMap;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;

public class EnumHandler extends AbstractDeserializationHandler {
    @Override
    public void onBody(Object body) {

    }

    @Override
    public Decoder<?> getBodyDecoder() {
        return null;
    }

    @Override
    public void endElement(DeserializationContext context) throws Exception {

    }

    @Override
    public String getElementName() {
        return "enum";
    }

    @Override
    public void startElement(String name, AttributesMap attributes, DeserializationContext context) throws Exception {
        Class clazz = attributes.getClass("cls");
        String enumName = attributes.getString("n");


        // For example, cls java.time.DayOfWeek with n MONDAY yields DayOfWeek.MONDAY. Enum.valueOf
        // throws IllegalArgumentException when the class has no constant with that name, and
        // NullPointerException when either attribute comes back null.
        setObject(Enum.valueOf(clazz, enumName));
    }

    @Override
    public boolean supportsNestedElements() {
        return false;
    }

    @Override
    public DeserializationHandler clone() {
        // Cloning is refused, so this handler cannot be duplicated for each element.
        throw new UnsupportedOperationException();
    }
}
