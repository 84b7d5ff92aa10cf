/*
 * Rebuilds an EnumSet from an element whose "cls" attribute names the enum type and whose nested
 * child elements each yield one constant. startElement validates the type and publishes an empty
 * set at once. Every finished child object then arrives through endObject and is added to that
 * same set, so the result fills in place and nothing is left to do at the end of the element.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.AbstractDeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.AttributesMap;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;

import java.util.EnumSet;

import org.apache.commons.lang3.SerializationException;

public class EnumSetHandler extends AbstractDeserializationHandler {
    /**
     * Raw-typed and created in startElement; endObject relies on startElement having run first.
     */
    EnumSet set;
    Class enumType;

    @Override
    public void startElement(String name, AttributesMap attr, DeserializationContext context) throws Exception {
        // A null Class means the name could not be resolved, so the raw string is read again only
        // to report it in the message.
        enumType = attr.getClass("cls");
        if (enumType == null) {
            String className = attr.getString("cls");
            String msg = String.format("Deserializing an enum set; set type \"%s\" not found.", className);
            throw new SerializationException(msg);
        }
        // EnumSet.noneOf needs an enum class, so this check turns a wrong type into a clear
        // SerializationException before it is used.
        if (!enumType.isEnum()) {
            String msg = String.format("Deserializing an enum set; set type \"%s\" is not an enum type.", enumType.getName());
            throw new SerializationException(msg);
        }
        set = EnumSet.noneOf(enumType);
        setObject(set);
    }

    @Override
    public void endObject(Object obj) {
        // EnumSet rejects a null element with NullPointerException and rejects a constant of
        // another enum type with ClassCastException.
        set.add(obj);
    }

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
        return "enumset";
    }

    @Override
    public boolean supportsNestedElements() {
        return true;
    }

    @Override
    public DeserializationHandler clone() {
        return new EnumSetHandler();
    }
}
