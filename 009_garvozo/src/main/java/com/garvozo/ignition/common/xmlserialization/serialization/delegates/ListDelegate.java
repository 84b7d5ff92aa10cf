/*
 * Serializes List objects as an element whose "cls" attribute names the list's class. Each child
 * records a call of List.add with one item, in iteration order. startObject is overridden so that
 * lists from Collections.unmodifiableList are recorded as ArrayList. The add Method is looked up
 * once in the constructor and reused for every item.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoders;
import com.garvozo.ignition.common.xmlserialization.serialization.DefaultObjectSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * An improved version of {@link DefaultObjectSerializationDelegate}
 * that 'fixes' certain issues with java classes that are lists.
 */
public class ListDelegate extends DefaultObjectSerializationDelegate {


    /**
     * The class of an unmodifiable view, taken once from a throwaway LinkedList, lets startObject
     * recognise lists of that class or any subclass of it.
     */
    private static final Class<?> UNMODIFIABLE_LIST =
            Collections.unmodifiableList(new LinkedList()).getClass();

    Method addMethod;

    public ListDelegate() {
        try {
            // The method is looked up on the List interface, and a failed lookup is rethrown
            // unchecked, so the delegate cannot be constructed without it.
            addMethod = List.class.getMethod("add", Object.class);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }


    protected Element startObject(XMLSerializationContext context, Object obj) throws SerializationException {
        Element elm = new Element(obj, elementName);

        Class<?> clazz = obj.getClass();
        // Read-only views are recorded as ArrayList, a class that the recorded add calls can fill,
        // instead of the view's own class.
        if (UNMODIFIABLE_LIST.isAssignableFrom(clazz)) {
            clazz = ArrayList.class;
        }
        elm.setAttribute("cls", Encoders.forClass(clazz));

        return elm;
    }

    public Element serialize(XMLSerializationContext context, Object obj) throws SerializationException {
        Element elm = startObject(context, obj);
        serializeElements(context, elm, (List) obj);
        return elm;
    }

    protected void serializeElements(XMLSerializationContext context, Element elm, List list) throws SerializationException {
        Iterator iter = list.iterator();

        while (iter.hasNext()) {
            // There is one child per item, in the list's iterator order, so element order is kept;
            // an empty list yields an element with no children.
            elm.addChild(writeCall(context, addMethod, iter.next()));
        }
    }


}
