/*
 * Serializes a Map as an element built by the inherited startObject, with one child per entry.
 * Each child records a call of Map.put with the entry's key and value. The put Method is looked up
 * once in the constructor and shared by all entries.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.DefaultObjectSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

public class MapDelegate extends DefaultObjectSerializationDelegate {

    Method putMethod;

    public MapDelegate() {
        try {
            // A failed lookup is rethrown unchecked, so the delegate cannot be built without the
            // put method.
            putMethod = Map.class.getMethod("put", Object.class, Object.class);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }


    public Element serialize(XMLSerializationContext context, Object obj) throws SerializationException {
        Element elm = startObject(context, obj);
        serializeElements(context, elm, (Map) obj);
        return elm;
    }

    protected void serializeElements(XMLSerializationContext context, Element elm, Map map) throws SerializationException {
        // Children follow the map's entry-set iteration order, and an empty map yields an element
        // with no children.
        Iterator<Map.Entry> iter = map.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry entry = iter.next();
            elm.addChild(writeCall(context, putMethod, entry.getKey(), entry.getValue()));
        }
    }


}
