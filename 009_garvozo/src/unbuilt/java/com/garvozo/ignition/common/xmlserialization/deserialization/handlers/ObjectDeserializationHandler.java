/*
 * Builds an arbitrary object for an "o" element by reflection: the "cls" attribute names the
 * class, and nested "ctor" or "c" sub-elements construct it or call methods on it. Child objects
 * that finish between a sub-element's start and end are gathered into args. At the sub-element's
 * end they become the arguments of the constructor or method named by its attributes, and the
 * per-call state is reset. If no sub-element created an instance, endElement falls back to the
 * public no-argument constructor.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.AbstractDeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.AttributesMap;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ObjectDeserializationHandler extends AbstractDeserializationHandler {
    /**
     * Set in startElement; every reflective lookup below depends on it.
     */
    protected Class clazz;
    /**
     * Arguments for the sub-element in progress, kept in arrival order and cleared at the end of
     * each sub-element.
     */
    protected List<Object> args = new ArrayList<Object>();
    protected String methodName;
    /**
     * Parameter types from the "s" attribute; they must match exactly for getConstructor or
     * getMethod to succeed.
     */
    protected Class[] methodSig;


    @Override
    public void startElement(String name, AttributesMap attr, DeserializationContext context) throws Exception {
        clazz = attr.getClass("cls");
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
        // An object built by a "ctor" or created before a "c" is kept. Otherwise newInstance needs
        // an accessible no-argument constructor.
        if (object == null) {
            setObject(clazz.newInstance());
        }
    }

    @Override
    public void endObject(Object obj) {
        args.add(obj);
    }

    @Override
    public void endSubElement(String name, DeserializationContext context) throws Exception {
        // This local array shadows the args field, so this.args still refers to the list.
        Object[] args = new Object[this.args.size()];

        for (int i = 0; i < this.args.size(); i++) {
            args[i] = this.args.get(i);
        }

        if (name.equals("ctor")) {
            // Lookup and construction errors are not caught here and pass to the caller, unlike
            // the method invocation below.
            Constructor ctor = clazz.getConstructor(methodSig);

            setObject(ctor.newInstance(args));
        } else if (name.equals("c")) {
            Method method = clazz.getMethod(methodName, methodSig);
            // A failing call is recorded as a warning and parsing continues. The message looks
            // like "Error invoking [Point]java.awt.Point[x=0,y=0].setLocation(1,2)".
            try {
                method.invoke(object, args);
            } catch (Exception ex) {
                StringBuilder sb = new StringBuilder();
                sb.append("Error invoking [").append(object.getClass().getSimpleName()).append("]");
                sb.append(object.toString()).append(".").append(method.getName()).append("(");
                for (int i = 0; i < args.length; i++) {
                    sb.append(args[i]);
                    if (i < args.length - 1)
                        sb.append(",");


                }
                sb.append(")");
                context.getWarnings().add(new SerializationException(sb.toString(), ex));
            }
        }

        // This reset runs for any sub-element name, so arguments from one call never carry into
        // the next.
        this.args.clear();
        methodName = null;
        methodSig = null;
    }

    @Override
    public void startSubElement(String name, AttributesMap attributes, DeserializationContext context) throws Exception {
        if (name.equals("ctor")) {
            methodSig = attributes.getSignature("s");
        } else if (name.equals("c")) {
            // A method call needs a target, so the no-argument constructor runs before the first
            // "c" when no "ctor" came first.
            if (object == null) {
                setObject(clazz.newInstance());
            }

            methodName = attributes.getString("m");
            methodSig = attributes.getSignature("s");
        }
    }

    @Override
    public String getElementName() {
        return "o";
    }

    @Override
    public DeserializationHandler clone() {
        return new ObjectDeserializationHandler();
    }

    @Override
    public boolean supportsNestedElements() {
        return true;
    }
}
